/*
 * Loads bitmaps from file paths or drawable resource ids on one background thread per key and
 * caches them as soft references keyed by the path or the id as a string. loadPhoto returns a
 * cached bitmap at once, or null after starting or joining a load. While a key is loading, later
 * requests queue their callbacks in ImageCallbackPool instead of starting another thread. The
 * worker posts a DataPage to mHandler, which calls the first requester's callback, then the queued
 * ones, then frees the key in threadPool so a later miss can load again.
 */
package com.ixvatro.miyin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.MiyinApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsyncImageLoader {
	
	
	/**
	 * Soft references let the garbage collector drop cached bitmaps under memory pressure; such
	 * entries then read as misses.
	 */
	public HashMap<String, SoftReference<Bitmap>> imageCache = null;
	public interface ImageCallback{
		Bitmap imageSpecialOpertion(Bitmap bitmap);
		void imageLoaded(Bitmap bitmap);
	}

	/**
	 * Holds the running loader thread per cache key; its presence means a load for that key is
	 * under way.
	 */
	private ConcurrentHashMap<String, Thread> threadPool = null;					//线程池
	private ConcurrentHashMap<String, CopyOnWriteArrayList<ImageCallback>> ImageCallbackPool = null;
	
	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		threadPool = new ConcurrentHashMap<String, Thread>();
		ImageCallbackPool = new ConcurrentHashMap<String, CopyOnWriteArrayList<ImageCallback>>();
	}
	
	
	/**
	 *	通过imageKey在缓存中获取Bitmap数据
	 * @param imageKey
	 * @return Bitmap
	 */
	private Bitmap loadCacheData(String imageKey){
		Bitmap cacheData = null;
		if(imageCache.containsKey(imageKey)){
			SoftReference<Bitmap> softReference = imageCache.get(imageKey);
			cacheData = softReference.get();
			// A recycled bitmap cannot be drawn, so it is treated like a cleared reference and
			// loaded again.
			if(cacheData != null && cacheData.isRecycled())//如果有缓存，但已经被回收了，做为没有缓存处理
				cacheData = null;
		}
		return cacheData;
	}
	
	
	/*	通过SD路径获取Bitmap对象
	*	@param imagePath 图片路径
	*	@param tagetLength 目标边长
	*	@param imageCallback  相关业务逻辑操作接口
	*	An empty path loads the default face from the resources.
	*/
	public Bitmap loadPhotoByPath(String imagePath, int tagetLength, ImageCallback imageCallback)
	{
		return TextUtils.isEmpty(imagePath) ? loadPhotoById(MiyinApplication.getBaseAppContext(), R.drawable.reg_defaultface_big, tagetLength, imageCallback)
				: loadPhoto(imagePath, 0, null, tagetLength, imageCallback);
	}
	
	
	/*	通过资源Id获取Bitmap对象
	*	@param context 资源ID对应资源所在的上下文
	*	@param resourcefaceId 资源ID
	*	@param tagetLength 目标边长
	*	@param imageCallback  相关业务逻辑操作接口
	*/
	public Bitmap loadPhotoById(Context context, int resourcefaceId, int tagetLength, ImageCallback imageCallback)
	{
		// The id's decimal string serves both as the cache key and, in load type 1, as the value
		// parsed back into the resource id.
		return loadPhoto(String.valueOf(resourcefaceId), 1, context, tagetLength, imageCallback);
	}
	
	
	
	/**
	 	通过路径或资源ID获取Bitmap对象
	 * @param id 		图片路径或资源ID
	 * @param load_type           1-通过资源Id获取Bitmap,0-通过路径获取Bitmap
	 * @param context 	资源ID对应资源所应在上线文
	 * @param tagetLength 		目标边长
	 * @param imageCallback  相关业务逻辑操作接口
	 * @return Bitmap对象
	 */
	private synchronized Bitmap loadPhoto(final String id, final int load_type, final Context context, final int tagetLength, final ImageCallback imageCallback){
		//查缓存
		Bitmap bit= null;
		String imageKey = id;
		if(TextUtils.isEmpty(id)){	
			imageKey = String.valueOf(R.drawable.reg_defaultface_big);
		}
		bit = loadCacheData(imageKey);
		if(bit == null){
			if(threadPool.containsKey(imageKey)){
				CopyOnWriteArrayList<ImageCallback> list = ImageCallbackPool.get(imageKey);
				if (list == null){
					list= new CopyOnWriteArrayList<ImageCallback>();
				}
				list.add(imageCallback);
				ImageCallbackPool.put(imageKey, list);
			}				
			else
			{
				final String s = imageKey;
				Thread thread = new Thread(){
					@Override
					public void run() {
						Log.d("AsyncImageLoad", "图片ID："+s);
						Bitmap photo;
						//通过ID获取Bitmap
						if(load_type == 1){
							photo = CommonUtil.extractThumbnailForID(context.getResources(), Integer.parseInt(s), tagetLength);
						}
						else{
							photo = CommonUtil.extractThumbnailForPath(s, tagetLength);
						}
						// The transform runs once, with the first requester's callback, and its
						// result is the bitmap every queued caller receives.
						if(imageCallback != null)
							photo = imageCallback.imageSpecialOpertion(photo);							
	
						SoftReference<Bitmap>	sr = new SoftReference<Bitmap>(photo);
						// imageCache is a plain HashMap, so the worker writes it under the same
						// lock the synchronized methods use.
						synchronized (AsyncImageLoader.this) {
							imageCache.put(s, sr);
						}
						
						DataPage dataPage = new DataPage();
						dataPage.tag = s;
						dataPage.bitmap = sr.get();
						dataPage.imageCallback = imageCallback;
						
						Message message = mHandler.obtainMessage(load_type, dataPage);
						mHandler.sendMessage(message);
					}
				};
				threadPool.put(imageKey, thread);
				thread.start();
				bit = null;
			}
		}
		
		return bit;
	}
	
	
	/**
	 * Carries the key, the loaded bitmap and the first requester's callback from the worker thread
	 * to mHandler.
	 */
	private class DataPage{
		private String tag = null;
		private Bitmap bitmap = null;
		private ImageCallback imageCallback = null;
	}
	
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			DataPage dataPage = (DataPage) message.obj;	
			Bitmap loadedBitmap = dataPage.bitmap;
			ImageCallback imgCallback = dataPage.imageCallback;
			dataPage.bitmap = null;
			// The first requester is called even with a null bitmap, while queued callbacks are
			// called only when loading produced one.
			if(imgCallback != null)
				imgCallback.imageLoaded(loadedBitmap);
			String imagePath = dataPage.tag;
			CopyOnWriteArrayList<ImageCallback> list =  ImageCallbackPool.get(imagePath);	
			ImageCallbackPool.remove(imagePath);	
			if(list != null && loadedBitmap != null){
				Iterator<ImageCallback> iter = list.iterator();
				 while (iter.hasNext()){
					 ImageCallback callback = iter.next();
					 callback.imageLoaded(loadedBitmap);
				}
				ImageCallbackPool.remove(imagePath);
			}
			// Removing the entry last lets a later cache miss for this key start a new load
			// instead of queueing behind a finished one.
			threadPool.remove(dataPage.tag);
		}
	};

	
	/**
	 * 	清除缓存数据
	 */
	public synchronized void clearAllCache(){ 
		Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = imageCache.entrySet().iterator();
		while (iter.hasNext()) { 
			Map.Entry<String, SoftReference<Bitmap>> entry = iter.next(); 
			SoftReference<Bitmap> sr = entry.getValue(); 
			Bitmap bit = sr.get();
			// Recycling frees pixel memory at once, so any view still showing one of these bitmaps
			// must not draw it afterwards.
			if(bit!=null && !bit.isRecycled())
				bit.recycle();
			sr.clear();
		} 
		imageCache.clear();
    } 
		
	/**
	 * 	清除ID为id的缓存数据
	 * @param id 资源ID
	 */
	public synchronized void clearCache(int id){
		// 缓存的键是资源ID的字符串形式
		String key = String.valueOf(id);
		// Only resource-id entries are reachable here; entries keyed by a file path are removed
		// only by clearAllCache.
		if(imageCache.containsKey(key)){
			SoftReference<Bitmap> sr = imageCache.get(key);
			Bitmap bit = sr.get();
			if(bit!=null && !bit.isRecycled())
				bit.recycle();
			sr.clear();
			imageCache.remove(key);
		}
	}
	
}
