/*
 * Lists each contact that has favorites, with an avatar, a caption and a favorite count. Rows come
 * from a snapshot array of the map's keys. getItemId gives the contact id and getItem gives that
 * contact's list of conversation ids. removeUserFavoriteData edits the map and rebuilds the key
 * snapshot when a contact's list becomes empty.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 收藏夹用户adapter
 */
public class FavoritesUserDataAdapter extends BaseAdapter  {

	private Context mContext = null;
	private HashMap<Integer, ArrayList<Integer>> mFavoriteDataMap = null;
	/**
	 * A snapshot of the map keys that fixes the row order; it must be rebuilt whenever a key is
	 * removed, or positions would point at contacts that are gone.
	 */
	private Integer[] mContactionIds = null;
	private Contaction mContaction = null;
	
	public FavoritesUserDataAdapter(Context context, HashMap<Integer, ArrayList<Integer>> favoriteDataMap) {
		mContext = context;
		this.mFavoriteDataMap = favoriteDataMap;
		mContaction = Contaction.getInstance(null, this.mContext);
		mContactionIds = mFavoriteDataMap.keySet().toArray(new Integer[mFavoriteDataMap.size()]);
	}
	@Override
	public int getCount() {
		int count = 0;
		if (mContactionIds != null){
			count = mContactionIds.length;
		}
		return count;
	}

	@Override
	public ArrayList<Integer> getItem(int position) {
		return mFavoriteDataMap.get(mContactionIds[position]);
	}

	@Override
	public long getItemId(int position) {
		return mContactionIds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Bitmap avatarBit = null;
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.favorites_user_adapter, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Integer contactionId = (int) getItemId(position);
		// A positive result from contactionIsJQr selects the fixed miyinangel drawable instead of
		// the contact's stored head icon path.
		boolean isRobot = mContaction.contactionIsJQr(contactionId) > 0 ? true : false;
		if (isRobot){
			avatarBit = CommonUtil.roundCornerAvatarLoad(mContext, R.drawable.miyinangel, true);
		} else {
			avatarBit = CommonUtil.roundCornerAvatarLoad(mContext, mContaction.nativeGetHeadiconPath(contactionId), true);
		}
		String caption =Contaction.getCaption(contactionId);
		viewHolder.userName.setText(caption);
		int msgCount = getItem(position).size();
		String msgCountStr = "";
		// Counts above 99 show a fixed placeholder: 100 favorites shows the placeholder, while 99
		// shows "99".
		if (msgCount > 99){
			msgCountStr = "···";
		} else {
			msgCountStr =String.valueOf(getItem(position).size());
		}
		viewHolder.favoriteCount.setText(msgCountStr);
		viewHolder.avatar.setImageBitmap(avatarBit);
		
		return convertView;
	}
	
	private class ViewHolder{
		/** 联系人头像 */
		private ImageView avatar = null;
		/** 联系人名字 */
		private TextView userName = null;
		/** 收藏数量 */
		private TextView favoriteCount = null;
		
		public ViewHolder(View view){
			avatar = (ImageView) view.findViewById(R.id.favorites_avatar);
			favoriteCount = (TextView) view.findViewById(R.id.favorites_num);
			userName = (TextView) view.findViewById(R.id.user_name);
		}
	}
	
	/**
	 * 移除当前的人物的数据
	 * @param contactId 联系人Id
	 * @param conversationIds 此联系人的所有消息Id
	 */
	public void removeUserFavoriteData(int contactId, ArrayList<Integer> conversationIds){
		// HashMap.get returns the stored list itself, so the removals below edit the map's list in
		// place.
		ArrayList<Integer> value = mFavoriteDataMap.get(contactId);
		for (int conversationId : conversationIds){
			value.remove(Integer.valueOf(conversationId));
		}
		// While entries remain, the key set is unchanged and the snapshot stays valid; only
		// removing the key forces a rebuild.
		if (value.size() > 0){
			mFavoriteDataMap.put(contactId, value);
		} else {
			mFavoriteDataMap.remove(Integer.valueOf(contactId));
			mContactionIds = mFavoriteDataMap.keySet().toArray(new Integer[mFavoriteDataMap.size()]);
		}
		notifyDataSetChanged();
	}

}
