/*
 * Phone-number registration screen. The user accepts the terms, picks a country and enters a
 * number. The get-code button validates the input, saves country and number, starts a one-second
 * countdown on mHandler and requests a code through Register. The confirm button submits the
 * 4-character code. Results return through excute: CMD_REG_PHONE_NUM shows the returned text when
 * the country code is not "86", and CMD_REGISTER either logs in and opens InitialInfoAct or shows
 * the error. The flags reflush, second and mIsVerifing are shared between the click handler, the
 * handler and excute. The back key asks for confirmation before leaving.
 */
package com.ixvatro.miyin.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.Register;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MessageCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.SystemTools;

/**
 * 注册类
 */
public class RegisterAct extends BaseActivity implements ICallBackListener {

	/**
	 * Kept after setContentView because the country spinner is looked up through it.
	 */
	private View parentView = null;

	private Button getValideCodeButton = null;

	private Register mRegister = null;
	private Setting mSetting = null;

	/**
	 * Set when a code is submitted and cleared by CMD_REGISTER. It blocks a second submit in
	 * between.
	 */
	private boolean mIsVerifing = false;
	/**
	 * Recomputed by getValidCode on each request: true only when the saved country code equals
	 * "86".
	 */
	private boolean mIsChinaPhone = true;
	/**
	 * True while the countdown runs. Clearing it makes the next handler tick stop and reset.
	 */
	private boolean reflush = false;
	/**
	 * Remaining countdown time in milliseconds. It drops by 1000 per tick and is reset to 60000
	 * when the countdown ends.
	 */
	private int second = 60 * 1000;
	/**
	 * Text from CMD_REG_PHONE_NUM for non-"86" numbers. It is reused as the first line of the
	 * failure message.
	 */
	private String validcodeStr = null;

	private ProgressBar mGettingCode_ProgressBar;
	private TextView mValidcodeRemark;
	private TextView mRegisterRemark;
	private EditText mValidCode_editText;
	private EditText phoneEdit;
	private Spinner mSpinner;
	private ToggleButton mAllowArticleButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentView = Skin.getLayoutView("register", this);
		setContentView(parentView);

		setOnCancelKeyCallback(cancelKeyCallback);

		mRegister = Register.getInstance(this);
		mSetting = Setting.getInstance(this);
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void initData() {

		getValideCodeButton = (Button) findViewById(Skin.getViewId("get_validcode_button"));
		getValideCodeButton.setOnClickListener(mOnClickListener);

		findViewById(Skin.getViewId("validcodeok")).setOnClickListener(mOnClickListener);
		mAllowArticleButton = (ToggleButton) findViewById(Skin.getViewId("allow_toggleButton"));
		findViewById(Skin.getViewId("allowarticleid")).setOnClickListener(mOnClickListener);

		mSpinner = (Spinner) parentView.findViewById(Skin.getViewId("spinner_country"));
		// Restores the spinner position saved by setUserCountry in onViewClick.
		mSpinner.setSelection(MiyinPreference.getUserCountryIndex());

		mValidCode_editText = (EditText) findViewById(Skin.getViewId("validCodeEdit"));
		phoneEdit = (EditText) findViewById(Skin.getViewId("phonecode"));
		phoneEdit.setOnFocusChangeListener(new FocusListener());
		String phoneString = MiyinPreference.getUserPhone();
		if(!TextUtils.isEmpty(phoneString)) {
			phoneEdit.setText(phoneString);
		}
		mGettingCode_ProgressBar = (ProgressBar) findViewById(Skin.getViewId("gettingCode_progressBar"));
		mValidcodeRemark = (TextView) findViewById(Skin.getViewId("validcodeRemark_textView"));
		mRegisterRemark = (TextView) findViewById(Skin.getViewId("registerRemark_textView"));
		// Starts at 60, the same as the initial value of second.
		mRegisterRemark.setText(getString(R.string.validcodeTip, 60));
	}

	@Override
	protected void onViewClick(View v) {
		final int viewId = v.getId();
		// 获取验证码
		if (viewId == Skin.getViewId("get_validcode_button")) {
			if (!mAllowArticleButton.isChecked()) {
				Toast.makeText(this, R.string.allowarticle_tip, Toast.LENGTH_SHORT).show();
			} else {

				// Leading zeros of each word are stripped before the length check. For example,
				// "00123456" becomes "123456" (length 6, accepted), while "012345" becomes "12345"
				// (length 5, rejected). Lengths 6 through 12 pass.
				String phoneTemp = phoneEdit.getText().toString().replaceAll("\\b0+", "");
				if (TextUtils.isEmpty(phoneTemp) || (phoneTemp.length() <= 5 || phoneTemp.length() > 12)) { // 手机号为空或长度不符时提示
					Toast.makeText(this, R.string.phoneEmptyTip, Toast.LENGTH_SHORT).show();
				} else {
					if (MiyinApplication.isConnectService == false) // 未连接服务器则提示
					{
						Toast.makeText(this, R.string.disConnectServer_registerTip, Toast.LENGTH_SHORT).show();
					} else {
						String countryCode = mSpinner.getSelectedItem().toString();
						// Keeps the text after '+' and drops the last character. An item such as
						// "China (+86)" yields "86".
						countryCode = countryCode.substring(countryCode.indexOf("+") + 1, countryCode.length() - 1);
						MiyinPreference.setUserCountry(countryCode, mSpinner.getSelectedItemPosition());
						MiyinPreference.setUserPhone(phoneTemp);
						getValideCodeButton.setEnabled(false);
						getValideCodeButton.setTextColor(Skin.getColor("register_button_off"));
						reflush = true;
						// The first message runs at once, showing 60 seconds and scheduling the
						// next tick.
						mHandler.sendMessage(mHandler.obtainMessage());
						getValidCode();
					}
				}
			}
		}

		// 确认验证码
		else if (viewId == Skin.getViewId("validcodeok")) {
			if (mIsVerifing) {
				Toast.makeText(this, R.string.validcodeVerifing, Toast.LENGTH_LONG).show();
			} else {
				String validCodeString = mValidCode_editText.getText().toString().trim();
				// The code must be exactly 4 characters after trimming.
				if (TextUtils.isEmpty(validCodeString) || validCodeString.length() != 4) {
					Toast.makeText(this, R.string.validcodeError, Toast.LENGTH_LONG).show();
				} else {
					// The phone number comes from Setting, not from the edit field.
					mRegister.setRegister(mSetting.getPhoneNum(), validCodeString, Config.VESION,
							"devtoken");
					mIsVerifing = true;
					mGettingCode_ProgressBar.setVisibility(View.VISIBLE);
					mValidcodeRemark.setText(R.string.validcodeVerifing);
				}
			}
		}
		// 查看密语服务协议
		else if (viewId == Skin.getViewId("allowarticleid")) {
			simpleStartActivity(TermsOfServiceAct.class);
		}
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		// 取验证码
		case CMD_REG_PHONE_NUM: {
			// For "86" numbers the returned text is not shown.
			if (!mIsChinaPhone) {
				validcodeStr = (String) params;
				mValidcodeRemark.setText(validcodeStr);
				mValidcodeRemark.setVisibility(View.VISIBLE);
			}
		}
			break;
		// 验证
		case CMD_REGISTER: {
			int check = (Integer) params;
			mIsVerifing = false;
			// Success stops the countdown, asks the service to log in, and replaces this screen
			// with InitialInfoAct.
			if (check == RESULT_SUCCESS) {
				reflush = false;
				sendMessage2Service(MessageCode.MSG_LOGIN, 0, 0, null);
				simpleStartActivity(InitialInfoAct.class);
				finish();
			} else {
				// mIsVerifing is already false at this point, so the user can correct the code and
				// submit again.
				String failInfoStr = "";
				if (!mIsChinaPhone) {
					failInfoStr = validcodeStr + "\n";
				}
				failInfoStr = failInfoStr + getString(R.string.validcodeError);
				mValidcodeRemark.setText(failInfoStr);
				mGettingCode_ProgressBar.setVisibility(View.GONE);
			}
			break;
		}
		}
		return null;
	}

	/**
	 * 获取验证码
	 */
	private void getValidCode() {

		final String countryCode = MiyinPreference.getUserCountry();
		final String phoneNum = MiyinPreference.getUserPhone();

		mIsChinaPhone = countryCode.equals("86");
		// Left-pads the country code to four digits. For example, "86" gives "000086".substring(2)
		// = "0086", and "1" gives "0001".
		String countryCode4 = "0000" + countryCode;
		countryCode4 = countryCode4.substring(countryCode.length());
		// The number sent is the four-digit prefix followed by the saved phone, for example "0086"
		// + "13800000000".
		mRegister.setRegPhoneNum(countryCode4 + phoneNum);
	}

	/**
	 * Each tick shows second/1000 and then subtracts 1000. Tracing from 60000: it shows 60, 59,
	 * and so on down to 0. After showing 0, second becomes -1000 and the reset branch runs, so the
	 * button is re-enabled after about 60 seconds.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String timeStr = getString(R.string.validcodeTip, second / 1000);
			mRegisterRemark.setText(timeStr);
			mRegisterRemark.setVisibility(View.VISIBLE);
			second -= 1000;
			// Also ends early when reflush was cleared by a successful registration or by a lost
			// connection. Either way it restores the button and hides the remark.
			if (second < 0 || !reflush) {
				second = 60 * 1000;
				reflush = false;
				getValideCodeButton.setEnabled(true);
				getValideCodeButton.setTextColor(Skin.getColor("register_button_on"));
				mRegisterRemark.setVisibility(View.GONE);
				return;
			}
			if (reflush) {
				// On disconnect, reflush is cleared but one more tick is still scheduled, and that
				// tick takes the reset branch above.
				if (MiyinApplication.isConnectService == false) {
					reflush = false;
					Toast.makeText(getApplicationContext(), R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT)
							.show();
				}
				mHandler.sendMessageDelayed(mHandler.obtainMessage(), 1000);
			}
			super.handleMessage(msg);
		}
	};

	private OnCancelKeyCallback cancelKeyCallback = new OnCancelKeyCallback() {
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Tracks the first back press and consumes it, so onKeyUp can decide what to do.
			// Repeats of a held key are not consumed here.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				event.startTracking();
				return true;
			}
			return false;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Only the release of a tracked, uncanceled back press opens the confirmation dialog.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
				AlertDialog dialog = SystemTools.openBuilderDialog(RegisterAct.this, getString(R.string.importContactExit),
						getString(R.string.canel_register_info), true, R.string.yes, R.string.cancel,
						yesBtnClickListener, cancelBtnClickListener);
				dialog.show();
				return true;
			}
			return false;
		}
	};

	private DialogInterface.OnClickListener yesBtnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			exit();
		}
	};

	private DialogInterface.OnClickListener cancelBtnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	private class FocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Hides the soft keyboard when the phone field loses focus.
			if(!hasFocus)
				hideSoftKeyboard(phoneEdit);
		}
		
	}
}
