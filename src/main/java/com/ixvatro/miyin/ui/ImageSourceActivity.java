/*
 * Shows the chat backgrounds in a grid and lets the user pick one or supply an image from the
 * album or camera. SelectPic handles the camera, album and crop results and reports the chosen
 * file path back through excute, which copies the file into place and marks it current. Tapping a
 * background that is not stored yet starts a download through Setting, asking first when Wi-Fi is
 * not active. The grid reloads when the background list command arrives.
 */
package com.ixvatro.miyin.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ImageSourceListAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.SelectPic;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.NetUtil;

/**
 * Chat background picker, the twin of CardBgActivity. A downloadable background or the user's own
 * image (id 0, chatLocalBg.jpg) is stored as the current chat background; the caller redraws on
 * request code 8.
 */
public class ImageSourceActivity extends BaseActivity implements ICallBackListener {

	private Contaction mContaction = null;
	private Setting mSetting = null;
	private SelectPic mSelectPic;
	private ImageSourceListAdapter mDataListAdapter;

	public static void startMe(BaseActivity act) {
		act.simpleStartActivityForResult(ImageSourceActivity.class, ActivityRequestCode.REQUEST_CHANGE_CHAT_BG_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("image_source"));
		initData();
		initGridView();
		// The grid shows the list cached now; excute reloads it on command 163.
		mSetting.setRequestUpdateSessionBg();
	}

	private void initGridView() {
		mDataListAdapter = new ImageSourceListAdapter(this, mContaction, Skin.getLayoutId("image_source_item"), false);
		GridView gridView = (GridView) findViewById(Skin.getViewId("theme_gridView"));
		gridView.setAdapter(mDataListAdapter);
		gridView.setOnItemClickListener(itemClickListener);
		refreshList();
	}

	/**
	 * A null or empty list leaves the adapter's current data untouched, so a failed reload does
	 * not blank the grid.
	 */
	private void refreshList() {
		int[] bgIds = mSetting.getSessionBgList();
		if (bgIds != null && bgIds.length > 0) {
			mDataListAdapter.setDataList(bgIds);
		}
	}

	@Override
	protected void initData() {
		mContaction = Contaction.getInstance(null, this);
		mSetting = Setting.getInstance(this);
		int length = Config.DEFAULT_SESSION_BG_MAX_LENGTH;
		mSelectPic = new SelectPic(this, this, length, length);
		mSelectPic.setCropMinLength(Config.SESSION_BG_MIN_LENGTH);
		findViewById(Skin.getViewId("album_selector_button")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("camera_selector_button")).setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if (id == Skin.getViewId("album_selector_button")) {
			mSelectPic.getPicFromPhotoPick();
		} else if (id == Skin.getViewId("camera_selector_button")) {
			mSelectPic.getPicFromCameraPick();
		}
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		case CMD_REQUEST_BG:
			refreshList();
			break;
		// params is the picked image's file path.
		case CMD_GET_SELECT_PHOTO:
		case CMD_GET_TAKE_PHOTO:
		case CMD_CLIP_PHOTO:
			// Every pick overwrites the same file, so only one user background exists at a time.
			// Id 0 then makes it current, and the grid is redrawn so its items reflect the new
			// current id.
			FileUtil.copyFile((String) params, Config.CAMERA_PATH + Config.CHAT_LOCAL_BG + ".jpg");
			MiyinPreference.setCurrentChatBgId(0);
			mDataListAdapter.notifyDataSetChanged();
			break;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SelectPic sees every result first, so its camera, album and crop requests lead back into
		// excute with the image path.
		mSelectPic.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// photoId is final because the dialog's listener below still uses it after this method
			// returns.
			final Integer photoId = mDataListAdapter.getItem(position);
			// Downloaded items and the default (-1) are selected at once; anything else is
			// downloaded first.
			if (mDataListAdapter.sessionBgDownloaded(photoId) || photoId.intValue() == Config.Original_Bg_Id) {
				MiyinPreference.setCurrentChatBgId(photoId);
				mDataListAdapter.notifyDataSetChanged();
			} else if (mDataListAdapter.sessionBgDownloading(photoId)) {
				Toast.makeText(ImageSourceActivity.this, R.string.downloading, Toast.LENGTH_SHORT).show();
			} else if (!MiyinApplication.isConnectService) {
				Toast.makeText(ImageSourceActivity.this, R.string.notNetToDownload, Toast.LENGTH_SHORT).show();
			} else if (NetUtil.isWifiActive(ImageSourceActivity.this)) {
				mDataListAdapter.setDownloadingView(photoId);
				mSetting.setRequestBgFile(photoId);
			} else {
				// On other networks the same two steps run only after the user confirms; cancel
				// does nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(ImageSourceActivity.this);
				builder.setMessage(getString(R.string.downloadDataBy2GConfirm));
				builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDataListAdapter.setDownloadingView(photoId);
						mSetting.setRequestBgFile(photoId);
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
			}
		}
	};
}
