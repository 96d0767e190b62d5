/*
 * Shows a user's photo ids as avatar cells in a single-row GridView, where the value -1 marks an
 * add-photo cell rather than a real photo. In card mode the list holds at most 8 entries, and the
 * add cell is kept last while there is room for it. Tapping the add cell or long-pressing a photo
 * opens a context menu. The host activity must forward onActivityResult and onContextItemSelected
 * to this adapter. SelectPic returns the picked image through excute, which sends its bytes to
 * Setting. Any change in the item count resizes the grid.
 */
package com.ixvatro.miyin.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MenuCode.ContentMenuCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.customviews.SelectPic;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.SystemTools;

import java.util.ArrayList;

public class ContactAvatarAdapter extends ArrayAdapter<Integer> implements ICallBackListener {
	/**
	 * Sentinel stored among the photo ids; getView draws it as the add button instead of loading a
	 * photo file.
	 */
	private final int ADD_BUTTON_TAG = -1;
	
	private Setting mSetting = null;
    private SelectPic mSelectPic = null; //控制头像照相、从相册选择
    private Contaction mContaction = null;
    private int mMode = 0;
    private BaseActivity mParentActivity = null;
    /**
     * Set by selectpicContentMenu and read in excute to choose whether a picked image is added to
     * the photo list or becomes the avatar; excute resets it after each image result.
     */
    private boolean setPhoto = false; //true -- 添加照片， false -- 设置头像
    private ICallBackListener mCallBackListener = null;
    /**
     * Count at the last grid resize, letting notifyDataSetChanged skip the layout work when only
     * contents changed.
     */
    private int mOldCount = 0;
    private GridView mGridView = null;
    
    public static final int PHOTO_NUM_MAX = 8;
    public ContactAvatarAdapter(BaseActivity parentActivity, ICallBackListener callBackListener, ArrayList<Integer> list, int mode){
    	super(parentActivity, 0, list);
    	mSetting = Setting.getInstance(this);
    	mParentActivity = parentActivity;
        mCallBackListener = callBackListener;
        mMode = mode;
        mSelectPic = new SelectPic(parentActivity, this, Config.HEAD_IMG_HEIGHT, Config.HEAD_IMG_WIDTH);
        mContaction = Contaction.getInstance(null, parentActivity);
        // Example: card mode with 5 ids gets the add cell and becomes 6 items. Contact-info mode
        // gets one only when the list is empty, and getView then draws it invisible.
        if((list.size() < PHOTO_NUM_MAX && mMode == ContactContentActivity.MODEL_CARD) || ((list.size() <=0 && mMode == ContactContentActivity.MODEL_CONTACT_INFO))){
        	list.add(ADD_BUTTON_TAG); //-1表示添加照片按钮
        }
        mOldCount = list.size();
        // The grid is looked up in the parent activity's layout, so that layout must already be
        // set before this adapter is built.
        mGridView = (GridView) mParentActivity.findViewById(Skin.getViewId("avatar_show_gridview"));
        onDrawGridView();
    }
    
    public class ViewHolder{
        public ImageView avatar;
        public TextView addAvatarButton;
        public ViewHolder(View view)
        {
            avatar = null;
            addAvatarButton = null;
            avatar = (ImageView)(view.findViewById(Skin.getViewId("contact_content_avatar")));  
            addAvatarButton = (TextView)(view.findViewById(Skin.getViewId("avatar_add_textView")));  
        }
        
        public void init(){
        	avatar.setVisibility(View.GONE);
        	addAvatarButton.setVisibility(View.GONE);
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parentView){
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = Skin.getLayout("contact_content_list_adapter");
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Recycled views keep the visibility of their previous cell, so both children are hidden
		// first and only the one needed is shown again.
		viewHolder.init();
		int photoId = getItem(position);
		if(photoId == ADD_BUTTON_TAG){
			if(mMode == ContactContentActivity.MODEL_CARD){
				viewHolder.addAvatarButton.setVisibility(View.VISIBLE);
				viewHolder.addAvatarButton.setOnClickListener(addAvatarClickListener);
			}else{
				viewHolder.addAvatarButton.setVisibility(View.INVISIBLE);
			}
		}else{
			String photoPath = Config.CAMERA_PATH + mContaction.getPhotoFileName(photoId);
			viewHolder.avatar.setVisibility(View.VISIBLE);
			// The position stored here becomes the menu group id in optAvatarContextMenu, which is
			// how onContextItemSelected finds the pressed photo.
			viewHolder.avatar.setTag(position);
			if(mMode == ContactContentActivity.MODEL_CARD){
				viewHolder.avatar.setLongClickable(true);
				viewHolder.avatar.setOnLongClickListener(avatarLongClickListener);
			}
			Bitmap avatarBitmap = CommonUtil.roundCornerAvatarLoad(mParentActivity, photoPath, true);
			viewHolder.avatar.setImageBitmap(avatarBitmap);
			
		}
        return convertView;
	}
	
	/**
	 * 选择更换头像的菜单;
	 * @param v
	 * @param isSetPhoto
	 * @param title
	 * */
	public void selectpicContentMenu(View v, boolean isSetPhoto, String title) {
		// The title travels on the view's tag because AddAvatarContextMenu only receives the view.
		setPhoto = isSetPhoto;
		v.setTag(title);
		v.setOnCreateContextMenuListener(new AddAvatarContextMenu());
		v.showContextMenu();
	}
	
    public class AddAvatarContextMenu implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			String title = String.valueOf(v.getTag());
			menu.setHeaderTitle(title);
			menu.add(0, ContentMenuCode.MENU_CAMERA_AVATAR, 0, mParentActivity.getString(R.string.func_camera));
    		menu.add(0, ContentMenuCode.MENU_PHOTO_AVATAR, 0, mParentActivity.getString(R.string.func_photo));
		}
    	
    }
	
	public void replaceData(int[] data){
		clear();
		for(int value : data){
			add(value);
		}
		// Only the add cell itself: add() in mode 1 would append a second one after it.
		if(getCount() <= 0){
			super.add(ADD_BUTTON_TAG);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// A width and column count based on the old count would leave cells clipped or gaps, so
		// the grid is resized only when the number of items changed.
		if(mOldCount != getCount()){
			onDrawGridView();
		}
		mOldCount = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public void add(Integer object) {
		if(mMode == ContactContentActivity.MODEL_CARD){
			// The add cell is moved to the end after the new photo. With 6 photos plus the add
			// cell (7), adding gives 7 photos plus the add cell (8); the next add gives 8 photos
			// and no add cell. An empty list (replaceData clears it first) has no add cell.
			if(getCount() > 0 && getItem(getCount() - 1) == ADD_BUTTON_TAG){
				super.remove(ADD_BUTTON_TAG);
			}
			super.add(object);
			if(getCount() < PHOTO_NUM_MAX)
				super.add(ADD_BUTTON_TAG);
			notifyTipShow();
		}else{
			// Outside card mode the sentinel is dropped when a real photo arrives and is not
			// re-added.
			super.remove(ADD_BUTTON_TAG);
			super.add(object);
		}
		notifyDataSetChanged();
	}

	@Override
	public void remove(Integer object) {
		// ArrayAdapter.remove matches by value, so this removes the entry equal to the photo id,
		// not the item at an index.
		super.remove(object);
		// Example: with 8 photos and no add cell, deleting one leaves 7, and the add cell is
		// appended back to give 8 items.
		if(mMode == ContactContentActivity.MODEL_CARD && getCount() < PHOTO_NUM_MAX ){
			int lastItem = getItem(getCount() - 1);
			if(lastItem != ADD_BUTTON_TAG){
				super.add(ADD_BUTTON_TAG);
			}
			// Also when the add cell was already last, so deleting the only photo shows the tip.
			notifyTipShow();
		}
		notifyDataSetChanged();
	}
	
	private void notifyTipShow(){
		// A count above 1 means at least one photo sits beside the add cell; otherwise the
		// listener is told with true that only one cell is left.
		if(getCount() > 1){
			mCallBackListener.excute(CMD_SELF_PHOTO_CHANGE, false);
		}else{
			mCallBackListener.excute(CMD_SELF_PHOTO_CHANGE, true);
		}
	}
	
	@Override
	public Object excute(int cmdCode, Object data) {
		switch (cmdCode) {
		case CMD_MODIFY_USER_INFO://同意更改头像
			// On a successful avatar change, the path Setting reports for the local avatar file is
			// passed up to the owning listener.
			if(((Integer) data) == RESULT_SUCCESS){//表示成功
				String selfAvatarLoaclPath = mSetting.nativeGetSelfHeadiconPath();
				mCallBackListener.excute(CMD_MODIFY_USER_INFO, selfAvatarLoaclPath);
			}
			break;
		case CMD_MODIFY_USER_PHOTOLIST:
			((Integer) data).intValue();
			break;
		case CMD_GET_SELECT_PHOTO://从相册中选择头像
		case CMD_GET_TAKE_PHOTO://个人头像
		case CMD_CLIP_PHOTO://相机拍照
			Bitmap bitmap = null;
			// For these three commands the data is the file path of the picked or cropped image.
			String path = String.valueOf(data);
			bitmap = BitmapFactory.decodeFile(path);
			if(bitmap != null){
				// The image bytes are taken before recycle, since the bitmap cannot be used
				// afterwards.
				byte[] b = CommonUtil.getImageBytes(bitmap);
				bitmap.recycle();
				// Adding to the photo list needs the service connection; otherwise, and for avatar
				// picks, the bytes are sent as the new avatar.
				if(setPhoto && MiyinApplication.isConnectService){
					// Setting returns the id of the stored photo, and add places it before the add
					// cell.
					int photoId = mSetting.setAddSelfPhoto(b);
					add(photoId);
				}else{
					mSetting.setModifySelfInfo(b, null);
				}
			}
			// Reset even when decoding failed, so the next pick defaults to changing the avatar.
			setPhoto = false;
			break;
		}
		return null;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSelectPic.onActivityResult(requestCode, resultCode, data);
	}

	public void onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ContentMenuCode.MENU_CAMERA_AVATAR:// 从相机中选择头像
			// Each camera, album or set-avatar action first checks the service connection and
			// shows a short toast when it is down.
			if(MiyinApplication.isConnectService){
				mSelectPic.getPicFromCameraPick();
			}else{
				Toast.makeText(mParentActivity, R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT).show();
			}
			break;
		case ContentMenuCode.MENU_PHOTO_AVATAR:// 从相册中选择头像
			if(MiyinApplication.isConnectService){
				mSelectPic.getPicFromPhotoPick();
			}else{
				Toast.makeText(mParentActivity, R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT).show();
			}
			break;				
		case ContentMenuCode.MENU_SETTING_AVATAR:
			if(MiyinApplication.isConnectService){
				int photoId = getItem(item.getGroupId());
				// Reads the stored file of the long-pressed photo and uploads its bytes as the
				// avatar, the same way excute does for a new image.
				String photoPath = Config.CAMERA_PATH + mContaction.getPhotoFileName(photoId);
				Log.d(ContactAvatarAdapter.class.getSimpleName(), "相册图片路径：" + photoPath);
				Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
				if(bitmap != null){
					byte[] b = CommonUtil.getImageBytes(bitmap);
					bitmap.recycle();
					mSetting.setModifySelfInfo(b, null);
				}
			}else{
				Toast.makeText(mParentActivity, R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT).show();
			}
			break;
		case ContentMenuCode.MENU_DELETE_AVATAR:
			// the group id carries the item position, not the photo id
			int photoId = getItem(item.getGroupId());
			// The photo is deleted through Setting first, then its entry is removed locally, which
			// may bring back the add cell.
			mSetting.setDelSelfPhoto(photoId);
			remove(photoId);
			break;
		}
	}
	
	private void onDrawGridView(){
		// One column per item at 55dp each, so the row grows sideways. Example: 4 items give 4
		// columns and a width of dip2px(220).
		mGridView.setNumColumns(getCount());
		int layoutWidth = SystemTools.dip2px(mParentActivity, getCount() * 55);
		mGridView.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private View.OnClickListener addAvatarClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opened in add-photo mode, so the picked image is appended to the list instead of
			// replacing the avatar.
			selectpicContentMenu(v, true, mParentActivity.getString(R.string.contact_add_avatar));
		}
	};
	
	private View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			v.setOnCreateContextMenuListener(new optAvatarContextMenu());
			v.showContextMenu();
			// Returning true consumes the long press so no click follows it.
			return true;
		}
	};
    
	public class optAvatarContextMenu implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Reads the position that getView stored on the image view.
			int index = (Integer) v.getTag();
			menu.setHeaderTitle(mParentActivity.getString(R.string.contact_add_avatar));
			menu.add(index, ContentMenuCode.MENU_SETTING_AVATAR, 0, mParentActivity.getString(R.string.contact_setup_avatar));
			menu.add(index, ContentMenuCode.MENU_DELETE_AVATAR, 0, mParentActivity.getString(R.string.delete_text));
		}
	}
}
