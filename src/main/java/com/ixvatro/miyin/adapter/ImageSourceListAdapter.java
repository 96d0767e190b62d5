/*
 * Supplies a list of backgrounds for either contact cards or chats, with a built-in default at
 * position 0 followed by the photo ids given to setDataList. Each row shows a round-cornered
 * thumbnail and one status overlay. The overlay is a selected mark for the background in use,
 * nothing once the large image exists or for the default, a downloading indicator for ids passed
 * to setDownloadingView, or a download label otherwise. setDownloadingView, sessionBgDownloading
 * and getView share the downloading list, and getView drops an id from it once that id's large
 * file is found.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;

import java.util.ArrayList;

/**
 * 主题背景列表源
 * @ClassName: ImageSourceListAdapter
 */
public class ImageSourceListAdapter extends BaseAdapter{

	/** 父类面板 */
	private Context mContext = null;
	/** 好友管理实例 */
	private Contaction mContaction = null;
	/** 用于打开不同的模板 */
	private int mLayoutId = 0;
	/**是否是名片背景设置，否则设置聊天背景*/
	private boolean isCardBg = false;
	/** 要显示的条目列表 */
	private ArrayList<Integer> mDataList = new ArrayList<Integer>(); 
	/**
	 * The default entry is added here too, so the list is never empty even before setDataList
	 * runs.
	 */
	public ImageSourceListAdapter(Context context,Contaction contaction,int layoutId, boolean _isCardBg){
		mDataList.add(Config.Original_Bg_Id);
		mContext = context;
		mContaction = contaction;
		mLayoutId = layoutId;
		isCardBg = _isCardBg;
	}

	
	/**
	 * Replaces every entry but keeps the default at position 0; an empty array leaves only the
	 * default.
	 */
	public void setDataList(int[] photoIds){
		mDataList.clear();
		mDataList.add(Config.Original_Bg_Id); //添加一个默认主题；
		for(int i : photoIds){
			mDataList.add(i);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The id stays marked until getView finds its large file on disk.
	 */
	public void setDownloadingView(int photoId){
		mDownloadingList.add(photoId);
		notifyDataSetChanged();
	}
	public boolean sessionBgDownloading(int photoId){
		boolean result = false;
		if(mDownloadingList.contains(photoId)){
			result = true;
		}
		return result;
	}
	/**
	 * This checks for the large file, not the thumbnail file that getView decodes.
	 */
	public boolean sessionBgDownloaded(int photoId){
		boolean resutl = false;
		String path = Config.CAMERA_PATH + mContaction.getPhotoLargeFilename(photoId);
		if(path != null && FileUtil.fileExists(path)){
			resutl = true;
		}
		return resutl;
	}
	
	private ArrayList<Integer> mDownloadingList = new ArrayList<Integer>();
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Integer getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView= LayoutInflater.from(parent.getContext()).inflate(mLayoutId, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		final Integer photoId = getItem(position);
		Bitmap bgListBitmap = null;
		// The default entry comes from a bundled drawable rather than a file, with a card variant
		// when isCardBg is set.
		if(photoId == Config.Original_Bg_Id){
			int originalBgId = Skin.getDrawableId("b");
			if(isCardBg){
				originalBgId = Skin.getDrawableId("default_card_bg_list");
			}
			Bitmap tempBit = BitmapFactory.decodeResource(mContext.getResources(), originalBgId);
			// The source bitmap is recycled after rounding with radius 7, since only the rounded
			// result is shown.
			bgListBitmap = CommonUtil.toRoundCorner(tempBit,7);
			tempBit.recycle();
		}else{
			String imagePath = Config.CAMERA_PATH + mContaction.getPhotoFileName(photoId);
			if(FileUtil.fileExists(imagePath)){
				Bitmap tempBit = BitmapFactory.decodeFile(imagePath);
				// A file cut off while written, or broken, decodes to null.
				if(tempBit != null){
					bgListBitmap = CommonUtil.toRoundCorner(tempBit,7);
					tempBit.recycle();
				}
			}
		}
		// A missing or unreadable thumbnail file leaves bgListBitmap null, which clears any image
		// left from a recycled row.
		viewHolder.theme_imageView.setImageBitmap(bgListBitmap);
		// Every overlay is reset first, so a recycled row does not keep another entry's state.
		viewHolder.theme_downState_textView.setVisibility(View.GONE);
		viewHolder.theme_selected_imageView.setVisibility(View.GONE);
		viewHolder.theme_downloading_layout.setVisibility(View.GONE);
		viewHolder.theme_state_info_layout.setVisibility(View.VISIBLE);
		int usingId = 0;
		if(isCardBg){
			usingId = MiyinPreference.getCardBgId();
		}else{
			usingId = MiyinPreference.getCurrentChatBgId();
		}
		// The selected mark takes precedence, so an id in use is not pruned from the downloading
		// list here.
		if(usingId == photoId){
			viewHolder.theme_selected_imageView.setVisibility(View.VISIBLE);
		}else if(sessionBgDownloaded(photoId) || photoId == Config.Original_Bg_Id){
			// photoId is an Integer, so remove(Object) drops the value rather than treating it as
			// an index.
			mDownloadingList.remove(photoId);
			viewHolder.theme_state_info_layout.setVisibility(View.GONE);		
		}else{
			if(mDownloadingList.contains(photoId)){
				viewHolder.theme_downloading_layout.setVisibility(View.VISIBLE);
			}else{
				viewHolder.theme_downState_textView.setVisibility(View.VISIBLE);
				viewHolder.theme_downState_textView.setText(R.string.download);
			}
		}
		return convertView;
	}
	private class ViewHolder{
		/** 缩略图显示控件 */
		public ImageView theme_imageView;
		/** 下载状态显示 */
		public TextView theme_downState_textView;
		/** 选中状态显示 */
		public ImageView theme_selected_imageView;
		/** 正在下载状态显示控件 */
		public View theme_downloading_layout;
		/** 提示信息显示布局 */
		public View theme_state_info_layout;
		public ViewHolder(View view){
			theme_imageView = (ImageView)view.findViewById(R.id.theme_imageView);
			theme_downState_textView = (TextView)view.findViewById(R.id.theme_downState_textView);
			theme_selected_imageView = (ImageView)view.findViewById(R.id.theme_selected_imageView);
			theme_downloading_layout = view.findViewById(R.id.theme_downloading_layout);
			theme_state_info_layout = view.findViewById(R.id.theme_state_info_layout);
		}
	}
	
}
