/*
 * Turns touches on the record button into commands for the caller's ICallBackListener and draws
 * the button's pressed, released and offline looks. A press sends CMD_ACTION_DOWN. Moves and
 * releases are forwarded only after the caller reports recording through setRecording; a release
 * becomes CMD_ACTION_UP or CMD_ACTION_CANCEL depending on the cancel tag and the enabled flag.
 * Without a connection, presses are refused with a toast. isRecording is cleared on each release,
 * by setEnabled and by onReceiveSmsOrRing.
 */
package com.ixvatro.miyin.customviews;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.obverser.ICallBackListener;

/**
 * @file RecordButtonControl.java
 * @brief 录音按钮控制类
 */
public class RecordButtonControl {
	public final int button_style_down = 0; //按下样式
	public final int button_style_up = 1; //弹起样式

	private BaseActivity mActivity = null;
	private TextView mRecordTextView = null;
	private ICallBackListener mCallBack = null;

	private CharSequence stateUpText = null;
	private CharSequence stateDownText = null;
	private ColorStateList downTextColor = null;
	private ColorStateList upTextColor = null;
	private ColorStateList notEnableTextColor = null;

	/**
	 * When false, the button is drawn greyed and presses only show a toast.
	 */
	private boolean networkState = true; //连接状态
	private boolean enable = true;
	private boolean isRecording = false;
	private boolean isCancel = false;

	private Toast toast = null;

	/**
	 * 构造函数
	 * @param context
	 * @param callBack
	 */
	public RecordButtonControl(BaseActivity context, ICallBackListener callBack) {
		this.mActivity = context;
		this.mCallBack = callBack;

		mRecordTextView = (TextView) mActivity.findViewById(R.id.record_button);

		mRecordTextView.setOnTouchListener(new MyOnTouchListener());

		stateUpText = context.getText(R.string.record_btn_up_text);
		stateDownText = context.getText(R.string.record_btn_down_text);

		Resources res = context.getResources();
		downTextColor = res.getColorStateList(R.color.recoed_btn_down_color);
		upTextColor = res.getColorStateList(R.color.recoed_btn_up_color);
		notEnableTextColor = res.getColorStateList(R.color.deep_gray);

		setNetworkState(MiyinApplication.isConnectService);
	}

	/**
	 * @function getView
	 * @brief 获得录音按钮
	 * @return
	 */
	public View getView() {
		return mRecordTextView;
	}

	/**
	 * @function setNetworkState
	 * @brief 设置连接状态：false表示无网络连接
	 * @param networkState
	 */
	public void setNetworkState(boolean networkState) {
		this.networkState = networkState;
		setButtonDraw(button_style_up);
	}

	/**
	 * @function setRecording
	 * @brief 设置当前录音状态
	 * @param isRecording
	 */
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	/**
	 * @function setEnabled
	 * @brief 设置按钮是否可点击
	 * @param enable
	 */
	public void setEnabled(boolean enable) {
		// Disabling cancels any recording on the caller's side. Both enabling and disabling clear
		// the recording flag.
		if(!enable && mCallBack != null)
			mCallBack.excute(ICallBackListener.CMD_ACTION_CANCEL, null);

		isRecording = false;
		this.enable = enable;
	}

	/**
	 * @function setCannelRecordTag
	 * @brief 设备是否取消录音
	 * @param isCannel
	 */
	public void setCannelRecordTag(boolean isCannel) {
		isCancel = isCannel;
	}

	/**
	 * @function onReceiveSmsOrRing
	 * @brief 处理电话或信息接入时的情况
	 */
	public void onReceiveSmsOrRing() {
		// Only an active recording is interrupted: flags reset, the button is redrawn released and
		// CMD_ACTION_SMS_OR_RING is sent. Otherwise nothing happens.
		if(isRecording) { //如果正在录音
			isRecording = false;
			isCancel = false;
			setButtonDraw(button_style_up);
			if(mCallBack != null)
				mCallBack.excute(ICallBackListener.CMD_ACTION_SMS_OR_RING, null);
		}
	}

	/**
	 * 设置按钮的状态
	 * @param buttonStyle
	 */
	private void setButtonDraw(int buttonStyle) {
		// Padding is saved and reapplied because setBackgroundResource can replace it with the new
		// drawable's padding.
		int bottom = mRecordTextView.getPaddingBottom();
		int top = mRecordTextView.getPaddingTop();
		int left = mRecordTextView.getPaddingLeft();
		int right = mRecordTextView.getPaddingRight();

		if(networkState) { //如果网络处于连接状态
			if(buttonStyle == button_style_down) {
				mRecordTextView.setBackgroundResource(R.drawable.button_on);
				mRecordTextView.setTextColor(downTextColor);
				mRecordTextView.setText(stateDownText);
			}else {
				mRecordTextView.setBackgroundResource(R.drawable.button_off);
				mRecordTextView.setTextColor(upTextColor);
				mRecordTextView.setText(stateUpText);
			}
		}else {
			//由于整个界面都显色，不再详细的显示
			mRecordTextView.setBackgroundResource(R.drawable.button_off);
			mRecordTextView.setTextColor(notEnableTextColor);
			mRecordTextView.setText(stateUpText);
		}

		mRecordTextView.setPadding(left, top, right, bottom);
	}


	/**
	 * @class MyOnTouchListener
	 * @brief 录音按钮触摸事件监听
	 */
	private class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(!networkState) { //如果网络断开连接
					Toast.makeText(mActivity, R.string.disConnectServer_editTip, Toast.LENGTH_SHORT).show();
					// Not consuming the down event means the rest of this gesture is not delivered
					// to this listener.
					return false;
				}

				setButtonDraw(button_style_down);
				if(toast != null) { //如果正在弹出提示文字，则清空并不弹出
					toast.cancel();
					toast = null;
				}

				if(mCallBack != null)
					mCallBack.excute(ICallBackListener.CMD_ACTION_DOWN, null);

				break;
			case MotionEvent.ACTION_MOVE:
				if(!networkState) { //如果网络断开了连接
					// At most one toast is built during an offline drag; the next press cancels
					// it.
					if(toast == null) {
						toast = Toast.makeText(mActivity, R.string.disConnectServer_editTip, Toast.LENGTH_SHORT);
						toast.show();
					}
					return false;
				}

				if(isRecording && mCallBack != null) {
					// x then y, as boxed floats relative to the button.
					Object[] obj = new Object[2];
					obj[0] = event.getX();
					obj[1] = event.getY();
					mCallBack.excute(ICallBackListener.CMD_ACTION_MOVE, obj);
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(isRecording && mCallBack != null) {
					// A release ends the recording normally only if no cancel is flagged and the
					// button is still enabled. A system ACTION_CANCEL is treated like a lift.
					if(!isCancel && enable) {
						mCallBack.excute(ICallBackListener.CMD_ACTION_UP, null);
					}else {
						mCallBack.excute(ICallBackListener.CMD_ACTION_CANCEL, null);
					}
				}

				isRecording = false;
				isCancel = false;
				setButtonDraw(button_style_up);

				break;
			}

			// Consuming every event keeps the move and up events coming to this listener.
			return true;
		}

	}
}
