/*
 * Collects a nickname and an optional avatar after sign-up, sends both through Setting, and waits
 * with a progress dialog for the result. Avatar picks arrive through excute as a file path from
 * SelectPic, and the save result arrives through excute as well. On success the nickname is
 * stored, this screen closes and the next one opens.
 */
package com.ixvatro.miyin.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.SelectPic;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.SystemTools;

/**
 * 注册成功后设置昵称和头像，保存成功后进入应用
 */
public class InitialInfoAct extends BaseActivity implements ICallBackListener {

	private EditText mNickEdit = null;
	private ImageView mHeadImg = null;
	private SelectPic mSelectPic = null;
	private Setting mSetting = null;
	private ProgressDialog mProgressDialog = null;
	/** 选取的头像数据，未选取时为null */
	private byte[] mAvatarBytes = null;
	private String mNickName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("initialinfo"));
		initData();
	}

	@Override
	protected void initData() {
		mSetting = Setting.getInstance(this);
		mSelectPic = new SelectPic(this, this, Config.HEAD_IMG_HEIGHT, Config.HEAD_IMG_WIDTH);
		mNickEdit = (EditText) findViewById(Skin.getViewId("nichengEdit"));
		mHeadImg = (ImageView) findViewById(Skin.getViewId("headimg"));
		findViewById(Skin.getViewId("fromcamara")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("fromphotos")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("into_miyin_button")).setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if (id == Skin.getViewId("fromcamara")) {
			mSelectPic.getPicFromCameraPick();
		} else if (id == Skin.getViewId("fromphotos")) {
			mSelectPic.getPicFromPhotoPick();
		} else if (id == Skin.getViewId("into_miyin_button")) {
			// The trimmed name is kept in a field because the success branch stores it later, when
			// the result arrives.
			mNickName = mNickEdit.getText().toString().trim();
			if (TextUtils.isEmpty(mNickName)) {
				Toast.makeText(this, R.string.nickNameAlert, Toast.LENGTH_SHORT).show();
			} else if (netConnectState()) {
				// When no picture was chosen, mAvatarBytes is still null and is sent as null.
				hideSoftKeyboard(mNickEdit);
				// 结果由回调160返回
				mSetting.setModifySelfInfo(mAvatarBytes, mNickName);
				// Besides showing progress, the dialog marks a pending request, and the result
				// handler checks for it.
				mProgressDialog = SystemTools.openProgressDialog(this, getString(R.string.finishReg),
						getString(R.string.setAvatarUpdata), false);
				mProgressDialog.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSelectPic.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		case CMD_GET_SELECT_PHOTO:
		case CMD_GET_TAKE_PHOTO:
		case CMD_CLIP_PHOTO: {
			String path = (String) params;
			// The full decoded image is compressed to JPEG bytes for upload and recycled at once.
			// The round preview is loaded separately from the same path at a smaller size.
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				mAvatarBytes = CommonUtil.getImageBytes(bitmap);
				bitmap.recycle();
				mHeadImg.setImageBitmap(CommonUtil.roundCornerAvatarLoad(this, path, true));
			}
			break;
		}
		case CMD_MODIFY_USER_INFO: // 修改个人信息结果
			// A result that arrives with no dialog open, such as a repeat, is ignored. Clearing
			// the field below makes any later repeats ignored too.
			if (mProgressDialog == null) {
				break;
			}
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// Only RESULT_SUCCESS stores the name and leaves. Any other code shows a failure toast
			// and keeps the screen open for another try.
			if ((Integer) params == RESULT_SUCCESS) {
				MiyinPreference.setUserNickName(mNickName);
				Toast.makeText(this, R.string.setInfoSuccess, Toast.LENGTH_SHORT).show();
				// 同启动界面：第一次进入先显示引导界面
				if (MiyinPreference.getFirstIntoFlag()) {
					MiyinPreference.setFirstIntoFlag();
					MiYinIntroduceActivity.startMe(this, true);
				} else {
					simpleStartActivity(MainTabActivity.class);
				}
				// finish removes this screen, so back from the next screen does not return to it.
				finish();
			} else {
				Toast.makeText(this, R.string.setUpdateFail, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return null;
	}
}
