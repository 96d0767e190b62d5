/*
 * Shows favorited images from every contact as thumbnails. The constructor flattens the map of
 * per-contact id lists into one list of conversation ids. getItemId yields that id, and getItem
 * turns it into an image path through the native Conversation call. Each bind loads a thumbnail in
 * the background through ImageViewAsyncTask.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvatro.Conversation;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.async.ImageViewAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 收藏夹图片查询适配器
 */
public class FavoritesImageAdapter extends BaseAdapter {
	/** 上下文对象 */
	private Context mContext = null;
	private Conversation mConversation = null;
	/** 收藏夹所有对话Id集合 */
	private ArrayList<Integer> allConversationList = new ArrayList<Integer>();
	
	public FavoritesImageAdapter(Context mContext,
			HashMap<Integer, ArrayList<Integer>> favoriteImageMap) {
		super();
		this.mContext = mContext;
		// Row order follows HashMap iteration, which is unspecified, so it need not match the
		// order in which entries were added.
		Iterator<Map.Entry<Integer, ArrayList<Integer>>> iter = favoriteImageMap.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry<Integer, ArrayList<Integer>> entry = iter.next();
			allConversationList.addAll(entry.getValue());
		}
		mConversation = Conversation.getInstance(null);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (allConversationList != null){
			count = allConversationList.size();
		}
		return count;
	}

	@Override
	public String getItem(int position) {
		// The item id is the conversation id, not the position, so the image path is looked up
		// from it.
		return mConversation.nativeGetImagePath((int)getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return allConversationList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.favorite_image_adapter, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String path = getItem(position);
		// A new load starts only when cancelTask returns true; otherwise the view keeps whatever
		// task it already has.
		if (ImageViewAsyncTask.cancelTask(path, viewHolder.imageView)) {
			ImageViewAsyncTask task = new ImageViewAsyncTask(viewHolder.imageView, path, new ImageViewAsyncTask.ImagePageInterface() {

				@Override
				public Bitmap loadBitmap(String path) {
					// Thumbnails are scaled down to Config.DEFAULT_PREVIEW_IMAGE_MAX_LENGTH.
					return CommonUtil.extractThumbnailForPath(path, Config.DEFAULT_PREVIEW_IMAGE_MAX_LENGTH);
				}
			});
			task.execute(0);
		}
		return convertView;
	}
	
	private class ViewHolder{
		/** 收藏相片 */
		private ImageView imageView = null;
		
		public ViewHolder(View view){
			imageView = (ImageView) view.findViewById(R.id.favorites_image);
		}
	}
	
	/**
	 * 获取全部对话Id
	 * @return
	 */
	public ArrayList<Integer> getAllConversationId(){
		return this.allConversationList;
	}
	
	/**
	 * 移除数据
	 * @param conversationId
	 */
	public void removeImageData(Integer conversationId){
		Conversation.setDeleteFavorite(conversationId);
		// The parameter is an Integer, so this calls remove(Object) and drops the first matching
		// id rather than the item at that index.
		this.allConversationList.remove(conversationId);
		notifyDataSetChanged();
	}
}
