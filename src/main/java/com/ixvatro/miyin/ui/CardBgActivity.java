/*
 * Lets the user pick a card background, either from a downloadable grid or from a local photo. The
 * grid shows ids from Setting.getCardBgList, and tapping one either requests its file or stores
 * the id through MiyinPreference.setCardBgId. Album, camera and clip results reach excute or
 * onActivityResult, are written to cardLocalBg.jpg under Config.CAMERA_PATH, and id 0 is stored.
 * excute also refreshes the grid on CMD_REQUEST_BG.
 */
package com.ixvatro.miyin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ImageSourceListAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.SelectPic;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.NetUtil;
import com.ixvatro.miyin.util.SystemTools;

public class CardBgActivity extends BaseActivity implements ICallBackListener{

	private Contaction mContaction = null;
	private Setting mSetting = null;

	private int outY = 0;
	private final int outX = 400;
	
	private SelectPic mSelectPic;
	private ImageSourceListAdapter mDataListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("card_bg_layout"));
		// initData must run first because initGridView reads mSetting and mContaction. The update
		// request comes last so that a CMD_REQUEST_BG reply finds the adapter already built.
		initData();
		initGridView();
		this.mSetting.setRequestUpdateCardBg();
	}
	
	private void initGridView() {
		this.mDataListAdapter = new ImageSourceListAdapter(this, mContaction, Skin.getLayoutId("card_bg_item"), true);
		int[] bgBgIds = mSetting.getCardBgList();
		GridView themeGridView = (GridView) this.findViewById(Skin.getViewId("card_bg_gridView"));
		themeGridView.setAdapter(mDataListAdapter);
		themeGridView.setOnItemClickListener(itemClickListener);
		// A null or empty list is skipped here; a later CMD_REQUEST_BG may fill the grid.
		if (bgBgIds != null && bgBgIds.length > 0) {
			mDataListAdapter.setDataList(bgBgIds);
		}
		
	}

	@Override
	protected void initData() {
		mContaction = Contaction.getInstance(null, this);
		mSetting = Setting.getInstance(this);
		// 120 dp is converted to pixels for this device and passed to SelectPic together with the
		// fixed outX.
		outY = SystemTools.dip2px(this, 120);
		mSelectPic = new SelectPic(this, this, outY, outX);
		this.findViewById(Skin.getViewId("album_selector_button")).setOnClickListener(mOnClickListener);
		this.findViewById(Skin.getViewId("camera_selector_button")).setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if(id == Skin.getViewId("album_selector_button")){
			mSelectPic.getPicFromPhotoPick();
		}else if(id == Skin.getViewId("camera_selector_button")){
			mSelectPic.getPicFromCameraPick();
		}
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		case CMD_REQUEST_BG:
			int[] cargBgIds = mSetting.getCardBgList();
			if (cargBgIds != null && cargBgIds.length > 0) {
				mDataListAdapter.setDataList(cargBgIds);
			}
			break;
			
		case CMD_GET_SELECT_PHOTO:
		case CMD_GET_TAKE_PHOTO:
		// All three photo commands carry a file path in params. The picture is copied to one fixed
		// file, so each pick replaces the previous local background.
		case CMD_CLIP_PHOTO:{
			String picPath = (String)params;
			String cardLocalBg = Config.CAMERA_PATH + "cardLocalBg" + ".jpg";
			FileUtil.copyFile(picPath, cardLocalBg);
			MiyinPreference.setCardBgId(0);
			// The grid redraws against the newly stored id.
			this.mDataListAdapter.notifyDataSetChanged();
		}
			break;
		}

		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A clipped photo comes back as a bitmap in the "data" extra rather than as a path, so it
		// is saved here as a JPEG at quality 80. Every other result is passed on to SelectPic.
		if(requestCode == SelectPic.REQUEST_CODE_CLIP_PICKED && resultCode == Activity.RESULT_OK){
			Bitmap photo = data.getExtras().getParcelable("data");
			final String filePath = Config.CAMERA_PATH + "cardLocalBg" + ".jpg";
			CommonUtil.saveBitmapToImageFile(photo, filePath, Bitmap.CompressFormat.JPEG, 80);
			// The bitmap is recycled only after saving, because it cannot be used once recycled.
			photo.recycle();
			MiyinPreference.setCardBgId(0);
			this.mDataListAdapter.notifyDataSetChanged();
		}else{
			mSelectPic.onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This field is initialised at construction, so it already exists when initGridView attaches
	 * it during onCreate.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Integer photoId = mDataListAdapter.getItem(position);
			// A background that is not yet downloaded, other than Config.Original_Bg_Id, must be
			// downloaded first; any other item is applied at once. For example, a new id that is
			// not downloading, with the service connected but no Wi-Fi, shows the confirm dialog
			// and starts nothing until the user confirms.
			if(!mDataListAdapter.sessionBgDownloaded(photoId) && photoId.intValue() != Config.Original_Bg_Id){
				if (mDataListAdapter.sessionBgDownloading(photoId)) {
					Toast.makeText(CardBgActivity.this, R.string.downloading, Toast.LENGTH_SHORT).show();
				} else {
					if (MiyinApplication.isConnectService) {
						if (NetUtil.isWifiActive(CardBgActivity.this)) {
							mDataListAdapter.setDownloadingView(photoId);
							mSetting.setRequestBgFile(photoId);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(CardBgActivity.this);	
							builder.setMessage(getString(R.string.downloadDataBy2GConfirm));
							builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											mDataListAdapter.setDownloadingView(photoId);
											mSetting.setRequestBgFile(photoId);
										}
							});
							// Cancel has no listener, so nothing is marked or requested.
							builder.setNegativeButton(getString(R.string.cancel),null);
							builder.show();
						}
					} else {
						Toast.makeText(CardBgActivity.this, R.string.notNetToDownload, Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				MiyinPreference.setCardBgId(photoId);
				CardBgActivity.this.mDataListAdapter.notifyDataSetChanged();
			}
		}
	};
}
