/*
 * Settings screen: onCreate wires every row and toggle to the shared click listener and sets each
 * toggle from its stored state, and initData fills in the password label and the avatar. Taps are
 * routed by onViewClick. Screen results come back through onActivityResult, and SelectPic gets the
 * first look at them. Asynchronous results arrive through excute: the logoff outcome and the
 * new-version notice. Logoff runs as confirm dialog, then progress dialog, then
 * netLogindeactivate, then excute, which either wipes local data and ends the process or shows a
 * toast. optPasswordType is written by initPasswordText and read when the password row is tapped.
 */
package com.ixvatro.miyin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.Contaction;
import com.ixvatro.Login;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.SelectPic;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.SystemTools;

import java.io.File;

/**
 * 功能设置界面
 */
public class PreferenceSettingAct extends BaseActivity implements ICallBackListener {

	public final String TAG = PreferenceSettingAct.class.getSimpleName();

	private ToggleButton soundRemindButton = null; // 声音提醒
	private ToggleButton shakeRemindButton = null; // 震动提醒
	private ToggleButton launchRemindButton = null; // 开启时提醒

	private TextView settingSafeText = null;
	private TextView newVersionText = null;

	private ImageView headImg = null;

	private SelectPic mSelectPic;

	/**
	 * Assigned in initData, which onCreate runs before any click can arrive. The toggle handlers
	 * and onActivityResult depend on it.
	 */
	private Setting mSetting = null;
	/**
	 * Holds the last toast so that showToast and onDestroy can cancel it.
	 */
	private Toast toast = null;

	/**
	 * Created only after the logoff confirmation. It stays on screen until excute handles
	 * CMD_LOGINDEACTIVATE_STATE.
	 */
	private ProgressDialog pDialog = null;

	/** 标识进入密码设置界面点击时的状态，2为设置密码，3为修改密码 */
	private int optPasswordType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Login.getInstance(this);
		setContentView(Skin.getLayout("preference_setting"));
		menuExit = true;

		// Built with the head-image height and width. onActivityResult offers every result to it
		// before its own handling.
		mSelectPic = new SelectPic(this, this, Config.HEAD_IMG_HEIGHT, Config.HEAD_IMG_WIDTH);
		findViewById(Skin.getViewId("preference_settings_about")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("preference_function_instruction")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("preference_logoff_button")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("user_profile_setting")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("preference_setting_password_protect")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("preference_settings_resion")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("preference_settings_theme")).setOnClickListener(mOnClickListener);
		settingSafeText = (TextView) findViewById(Skin.getViewId("setting_safe_text"));

		newVersionText = (TextView) findViewById(Skin.getViewId("preference_setting_new_version"));
		// The flag is read only once, here. A new version found later is shown by the
		// CMD_CHECKVERSION_STATE branch of excute.
		if (Login.HAVE_NEW_VERSION) {
			newVersionText.setVisibility(View.VISIBLE);
		}

		headImg = (ImageView) findViewById(Skin.getViewId("preferenceSettingHeadimg"));
		
		findViewById(Skin.getViewId("go_chatBg_button")).setOnClickListener(mOnClickListener);

		soundRemindButton = (ToggleButton) findViewById(Skin.getViewId("sound_remind_button"));
		shakeRemindButton = (ToggleButton) findViewById(Skin.getViewId("shake_remind_button"));
		launchRemindButton = (ToggleButton) findViewById(Skin.getViewId("launch_remind_button"));

		soundRemindButton.setOnClickListener(mOnClickListener);
		shakeRemindButton.setOnClickListener(mOnClickListener);
		launchRemindButton.setOnClickListener(mOnClickListener);

		// Toggles start from the stored values, and onViewClick writes each change back.
		soundRemindButton.setChecked(Setting.getVoiceAlertState());
		shakeRemindButton.setChecked(Setting.getVibrationAlertState());
		launchRemindButton.setChecked(MiyinPreference.getLaunch());

		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance brought to the front gets its password label and avatar refreshed in
		// the same way as a fresh one.
		initData();
	}

	@Override
	protected void initData() {
		initPasswordText();
		Contaction.getInstance(this, this);
		mSetting = Setting.getInstance(this);
		// Keeps the current image if the stored path is empty or does not name an existing file
		// (see setAvatarImage).
		setAvatarImage(mSetting.nativeGetSelfHeadiconPath());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// a chat locked from the chat list may have set the password while this tab was away
		initPasswordText();
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending toast so it does not stay on screen after this activity is gone.
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onViewClick(View v) {

		// The ids come from Skin at run time, not from compile-time constants, so they are
		// compared in an if-chain instead of a switch.
		final int viewId = v.getId();
		
		// 点击编辑用户数据
		if (viewId == Skin.getViewId("user_profile_setting")) {
			ContactContentActivity.startMeForResult(ActivityRequestCode.REQUEST_CONTACT_CONTENT, 0, false, ContactContentActivity.MODEL_CARD, this);
		}
		
		// 功能设置---退出登录
		else if (viewId == Skin.getViewId("preference_logoff_button")) {

			// Without a connection the tap is ignored and no dialog opens.
			if (netConnectState() == false)
				return;
			
			DialogInterface.OnClickListener yesBtnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					pDialog = SystemTools.openProgressDialog(PreferenceSettingAct.this
							, getString(R.string.preference_logoff_dialog_yes)
							, getString(R.string.preference_logoff_dialog_context)
							, false);
					pDialog.show();
					Login mLogin = Login.getInstance(PreferenceSettingAct.this);
					// The result comes back later through excute with CMD_LOGINDEACTIVATE_STATE.
					mLogin.netLogindeactivate();
				}

			};
			
			DialogInterface.OnClickListener cancelBtnClickListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			
			String title = getString(R.string.preference_logoff_dialog_title);
			String message = getString(R.string.preference_logoff_info);
			AlertDialog dialog = SystemTools.openBuilderDialog(this, title, message, 
					 true,
					 R.string.preference_logoff_dialog_yes, R.string.cancel,
					 yesBtnClickListener,
					 cancelBtnClickListener);
			dialog.show();
		}
		
		// 功能设置---关于密语
		else if (viewId == Skin.getViewId("preference_settings_about")) {
			simpleStartActivity(AboutMiyinActivity.class);
		}
		else if (viewId == Skin.getViewId("preference_settings_theme")) {
			simpleStartActivity(ThemeActivity.class);
		}
		
		// 功能设置---安全设置---密码设置
		else if (viewId == Skin.getViewId("preference_setting_password_protect")) {
			
			// The type passed here depends on the label: SETTING_TYPE_SAFE when no local password
			// exists, CHANGE_SAFE otherwise.
			SettingInfoActivity.startMe(this, optPasswordType, "", ActivityRequestCode.SETTING_SAFE_REQUEST_CODE);
		
		}

		// 功能设置---提醒---声音提醒
		else if (viewId == Skin.getViewId("sound_remind_button")) {
			// The ToggleButton has already flipped by the time the click fires, so isChecked is
			// the new state.
			if (soundRemindButton.isChecked()) {
				mSetting.setOpenVoiceAlert();
			} else {
				mSetting.setCloseVoiceAlert();
			}
		}
		// 功能设置---提醒---震动提醒
		else if (viewId == Skin.getViewId("shake_remind_button")) {
			if (shakeRemindButton.isChecked()) {
				mSetting.setOpenVibrationAlert();
			} else {
				mSetting.setCloseVibrationAlert();
			}
		}
		// 功能设置---提醒---开启时提醒
		else if (viewId == Skin.getViewId("launch_remind_button")) {
			MiyinPreference.setLaungh(launchRemindButton.isChecked());
		}

		// 功能设置---新版本下载
		else if (viewId == Skin.getViewId("preference_settings_resion")) {
			CommonUtil.downloadNewVersionApp(getApplicationContext());
		}

		// 功能设置---聊天背景设置
		else if (viewId == Skin.getViewId("go_chatBg_button")) {
			ImageSourceActivity.startMe(this);
		}
		
		// 密语玩法简介
		else if (viewId == Skin.getViewId("preference_function_instruction")) {
			MiYinIntroduceActivity.startMe(this, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When SelectPic consumes the result, the method returns without running the switch or
		// super.onActivityResult.
		if (mSelectPic.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		// Non-OK results also return early, which skips super.onActivityResult as well.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case ActivityRequestCode.REQUEST_CONTACT_CONTENT:
			// The avatar is reloaded only when the result carries a true "ContactContentActivity"
			// extra.
			if(data != null && data.getBooleanExtra("ContactContentActivity", false)) {
				setAvatarImage(mSetting.nativeGetSelfHeadiconPath());
			}
			break;
		// 2: the password screen, set or changed
		case ActivityRequestCode.SETTING_SAFE_REQUEST_CODE:
			initPasswordText();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化密码显示文字
	 */
	private void initPasswordText() {

		// A null or empty password counts as not set.
		String password = Setting.getLocalPassword();

		if (TextUtils.isEmpty(password)) {
			settingSafeText.setText(R.string.preference_setting_safe);
			optPasswordType = SettingInfoActivity.SETTING_TYPE_SAFE;
		} else {
			settingSafeText.setText(R.string.preference_change_safe);
			optPasswordType = SettingInfoActivity.CHANGE_SAFE;
		}
	}

	/**
	 * 设置用户头像
	 * 
	 * @param path 头像文件路径
	 */
	private void setAvatarImage(String path) {

		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = new File(path);
		// A path that names a directory fails isFile, so the image stays unchanged. The same
		// happens for a missing file.
		if (!file.exists() || !file.isFile()) {
			return;
		}
		Bitmap bitmap = CommonUtil.roundCornerAvatarLoad(this, path, true);
		headImg.setImageBitmap(bitmap);
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {

		// 注销是否成功
		case CMD_LOGINDEACTIVATE_STATE: {
			// params is unboxed as an Integer. A value above 0 means success; 0 or below falls
			// through to the failure toast.
			int check = (Integer) params;
			pDialog.dismiss();

			if (pDialog != null) {
				pDialog.dismiss();
			}
			if (check > 0) {
				// The service is unbound and stopped before its files are deleted.
				doUnbindService();
				doStopService();

				// 删除所有data
				FileUtil.deleteAllFile(Config.NETTEST_PATH, Config.USER_PATH);
				// The parent of the files dir is derived here. For example, "/data/data/pkg/files"
				// cuts at its last separator to "/data/data/pkg/", and the databases folder and
				// vmsSetting.dat are resolved from there.
				String fileDir = getFilesDir().toString();
				int index = fileDir.lastIndexOf(File.separator);
				fileDir = fileDir.substring(0, index + 1);
				FileUtil.deleteAllFile(fileDir + "databases");
				FileUtil.deleteAllFile(MiyinPreference.getDataDirPath());
				FileUtil.deletefile(fileDir + "vmsSetting.dat");
				// The process ends here, so on success the break below is never reached.
				System.exit(0);

			} else {

				showToast(this.getResources().getString(R.string.preference_logoff_fail_tips), Toast.LENGTH_SHORT);
			}
		}
			break;

		// 显示新版本提示
		case CMD_CHECKVERSION_STATE: {
			// Guarded because this callback may arrive before onCreate has found the view.
			if (newVersionText != null) {
				newVersionText.setVisibility(View.VISIBLE);
			}

			break;
		}
		default:
			break;
		}
		// Every command returns null.
		return null;
	}

	/**
	 * Cancels the previous toast first, so repeated messages replace each other instead of
	 * queuing.
	 */
	private void showToast(String context, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), context, duration);
		toast.show();
	}

}
