/*
 * Shows a bitmap from a local file path in an ImageView, first from a process-wide map of soft
 * references keyed by that path, else by decoding the file, optionally rounding its corners and
 * caching it. When the file is absent and a URL is set, NetUtil downloads it to that path and
 * onDownloadOK runs setImage again. The shorter constructors leave mUrl and mFilePath null, so
 * these must be set before setImage does anything.
 */
package com.ixvatro.miyin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader  implements NetUtil.ICallBack{
	
	private final static String TAG = "ImageLoader";
	
	//头像缓存
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> avatarCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	
	ImageView mImageView;
	//图片url
	public String mUrl;
	//存储路径
	public String mFilePath;
	
	boolean mIsCache;

	/**
	 * Only a radius above zero rounds the corners; -1 or 0 leaves the bitmap as decoded.
	 */
	int mCornersR = -1;
	
	public ImageLoader(ImageView iv,
			String url,String filePath,boolean isCache,int cornersR) {
		super();
		this.mImageView = iv;
		this.mUrl = url;
		this.mFilePath = filePath;
		this.mIsCache = isCache;
		this.mCornersR = cornersR;
		
	}
	public ImageLoader(ImageView iv,boolean isCache) {
		this(iv,null,null,isCache,-1);
	}
	public ImageLoader(ImageView iv,boolean isCache,int roundCorner) {
		this(iv,null,null,isCache,roundCorner);
	}

	public void setImage(){
		if(!TextUtils.isEmpty(mFilePath)){
			Bitmap bmp = null;
			if (avatarCache.containsKey(mFilePath)) {
				// The garbage collector may have cleared the soft reference, leaving bmp null so
				// the file is read again.
				bmp = avatarCache.get(mFilePath).get();
			}
			
			if (null != bmp) {
				mImageView.setImageBitmap(bmp);
			}else {
					File avatarFile = new File(mFilePath);
					if (avatarFile.exists()) {
						bmp = BitmapFactory.decodeFile(
									mFilePath);
						if(mCornersR > 0){
							bmp = CommonUtil.toRoundCorner(bmp, mCornersR);
						}
						mImageView.setImageBitmap(bmp);
						// The key is the path alone, so a later request for the same path with
						// another radius gets whichever bitmap was cached first.
						if (mIsCache) {
							avatarCache.put(mFilePath,	new SoftReference<Bitmap>(bmp));
						}
					}else{
						if(!TextUtils.isEmpty(mUrl))
							NetUtil.downLoad(mUrl, mFilePath,this);
					}
				}
		}
	}
	@Override
	public void onDownloadStart() {
		Log.w(TAG, "onLoadedFail");
	}
	@Override
	public void onDownloadOK(String file_path) {
		Log.w(TAG, "onDownloadOK");
		setImage();
	}
	@Override
	public void onDownloadFail() {
		Log.w(TAG, "onLoadedFail");
	}
	@Override
	public void onDownloading() {
		Log.w(TAG, "onDownloading");
	}
	
	
}
