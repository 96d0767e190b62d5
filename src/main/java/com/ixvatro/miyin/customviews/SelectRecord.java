/*
 * Drives press-to-record voice input: RecordButtonControl reports touch events into excute, which
 * starts or stops HCAudioRecord and shows a popup, and HCAudioRecord reports its state changes
 * back into the same excute. Depending on mRecordType, recording either writes to
 * Config.RECORD_TEMP_FILE_NAME or streams to mSessionId. The flags isPreperRecord,
 * isAudioRecording and mIsRecordCancel follow one press from button-down through the recorder's
 * RECORDING and STOP states, and they decide whether the caller receives CMD_RECORD_RESULT. A
 * call-state listener cancels an active recording when the phone rings, and a screen wake lock is
 * held from press to release. Recorder start, popup animation and the delayed popup dismissal are
 * all posted through mHandler.
 */
package com.ixvatro.miyin.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.ixvatro.HCAudioPlayer;
import com.ixvatro.HCAudioRecord;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;

public class SelectRecord implements ICallBackListener {
	protected static final String TAG = "SelectRecord";
	/**
	 * Static and shared by all instances; it is set only when a file-mode recording stops without
	 * being cancelled.
	 */
	public static String TEMP_RECORD_FILE;
	/**
	 * Static, so one wake lock is shared across instances; acquireWakeLock creates one only when
	 * none exists.
	 */
	private static PowerManager.WakeLock mWakeLock;
	// 是否取消录音
	private boolean mIsRecordCancel = false;
	/**
	 * True from the button press until the recorder reports RECORDING; while this flag or
	 * isAudioRecording is set, a new press shows a toast instead of starting a recording.
	 */
	boolean isPreperRecord = false;
	boolean isAudioRecording = false;
	// 控制录音按钮状态
	private RecordButtonControl mRecordButtonControl;
	private BaseActivity mParentActivity;
	// 该回调用于录音过程中处理信息
	private ICallBackListener mCallBackListener;
	private int mRecordType;
	private int mSessionId;
	private TelephonyManager telephoneManager;
	private PhoneStateListener mPhoneStateListener;

	public SelectRecord(BaseActivity activity, ICallBackListener callBack, int recordType, int sessionId) {
		mParentActivity = activity;
		mCallBackListener = callBack;
		mRecordType = recordType;
		mSessionId = sessionId;
		mRecordButtonControl = new RecordButtonControl(mParentActivity, this);
		setPhoneCallEven();
		// Field initializers, including screenH, screenW and mHandler declared further down, run
		// before this body, so these assignments are not overwritten; the sizes are used to
		// measure the button view here.
		screenH = SystemTools.getScreenHeight(mParentActivity);
		screenW = SystemTools.getScreenWidth(mParentActivity);
		mRecordButtonControl.getView().measure(screenW, screenH);

	}

	private void setIsRecordCancel(boolean flag) {
		mIsRecordCancel = flag;
	}

	private void setPhoneCallEven() {

		telephoneManager = (TelephonyManager) mParentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener stays registered until removePhoneCallEven. Only ringing during an active
		// recording cancels it.
		telephoneManager.listen(mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					if (isAudioRecording) { // 录音中因电话响等其他原因取消录音
						mRecordButtonControl.onReceiveSmsOrRing();
					}
					break;
				default:
					break;
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Unregisters the call-state listener; InputPart calls this when it discards this instance.
	 */
	public void removePhoneCallEven() {
		telephoneManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	public void setNetState(boolean state) {
		mRecordButtonControl.setNetworkState(state);
	}

	public void setEnable(boolean enable) {
		mRecordButtonControl.setEnabled(enable);
	}

	public void dismissRecordWindow() {
		if (mRecordPopupWindow != null) {
			mRecordPopupWindow.dismiss();
		}
	}

	public void setRecordButtonVisibility(boolean visibility) {
		if (visibility) {
			mRecordButtonControl.getView().setVisibility(View.VISIBLE);
		} else {
			mRecordButtonControl.getView().setVisibility(View.GONE);
		}
	}

	private void startRecord() {
		Log.d(TAG, "startRecord");
		// Example: a second press while the first start is still pending finds isPreperRecord true
		// and only shows recordDataDealing.
		if (!isAudioRecording && !isPreperRecord) {
			isPreperRecord = true;
			mRecordButtonControl.setRecording(isPreperRecord);
			setIsRecordCancel(false);
			// The caller is told about button-down before the popup is shown and before the
			// recorder is started.
			mCallBackListener.excute(CMD_RECORD_BUTTON_DOWN, null);
			if (mRecordPopupWindow == null) {
				mRecordPopupWindow = new RecordPopupWindow(mParentActivity,
						mParentActivity.findViewById(R.id.parent_layout));
			}
			// A dismiss still pending from the previous stop would close this recording's popup.
			mHandler.removeMessages(what_stop_dismiss);
			mRecordPopupWindow.show();
			// The recorder itself is started later, on the handler, after the popup is already
			// showing.
			mHandler.sendEmptyMessage(what_start_record);
			// Any playback still running is stopped so it does not continue during recording.
			if (HCAudioPlayer.GetPlayerState() != HCAudioPlayer.PLAY_STATE_STOP) {
				HCAudioPlayer.Stop();
			}
		} else {
			Toast.makeText(mParentActivity, R.string.recordDataDealing, Toast.LENGTH_SHORT).show();
		}
	}

	private final int what_start_record_animation = 1;
	private final int what_start_record = 3;
	private final int what_stop_record = 4;
	private final int what_stop_dismiss = 5;
	private HCAudioRecord mHcAudioRecord;
	private RecordPopupWindow mRecordPopupWindow;

	/**
	 * Created with no Looper argument, so it delivers on the thread that constructed this object.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case what_start_record_animation:
				Log.d(TAG, "what_start_record_animation");
				mRecordPopupWindow.startAnimation();
				break;
			case what_start_record:
				if (mHcAudioRecord == null)
					mHcAudioRecord = HCAudioRecord.getInstance(SelectRecord.this);
				if (mRecordType == HCAudioRecord.RECORD_TYPE_FILE) {
					mHcAudioRecord.StartRecord(mRecordType, Config.RECORD_TEMP_FILE_NAME);
				} else {// 推流
					mHcAudioRecord.StartRecord(mRecordType, mSessionId);
				}
				break;
			case what_stop_record:
				stopRecordUI();
				break;
			case what_stop_dismiss:
				if (mRecordPopupWindow != null) {
					mRecordPopupWindow.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	private void stopRecordUI() {
		mCallBackListener.excute(CMD_RECORD_BUTTON_UP, mIsRecordCancel);
		// The 600 ms delay keeps the popup visible briefly after release; startRecord removes this
		// message if a new press comes first.
		mHandler.sendEmptyMessageDelayed(what_stop_dismiss, 600);
	}

	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mParentActivity.getSystemService(Context.POWER_SERVICE);
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while the button is held.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Reused buffer that receives the button's screen position on each move event.
	 */
	private int[] mRecordBtnCoordinate = new int[2];
	private int screenH = -1;
	private int screenW = -1;

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		case CMD_RECORD_STATE: { // 录音状态变化
			Integer recordState = (Integer) params;
			switch (recordState) {
			case HCAudioRecord.RECORD_STATE_RECORDING: // 录音中
				isAudioRecording = true;
				isPreperRecord = false;
				Log.w(TAG, "RECORD_STATE_RECORDING,mIsRecordCancel:" + mIsRecordCancel);
				// If the finger was released before the recorder reached RECORDING, the UP branch
				// has already set the cancel flag, so the recorder is stopped as soon as it starts
				// and no animation is shown.
				if (mIsRecordCancel) { // 录音过程中，已取消。
					if (mHcAudioRecord != null) {
						mHcAudioRecord.StopRecord();
					}
				} else {
					mHandler.sendEmptyMessage(what_start_record_animation);
				}
				break;
			case HCAudioRecord.RECORD_STATE_STOP: { // 录音停止
				isAudioRecording = false;
				Log.w(TAG, "RECORD_STATE_STOP,isAudioRecording:" + isAudioRecording + ",isShortClick:" + isPreperRecord
						+ ",mIsRecordCancel:" + mIsRecordCancel);
				// Only an uncancelled stop reports a result, and it always passes
				// RECORD_TEMP_FILE_NAME; a cancelled stop just clears the flag for the next press.
				if (!mIsRecordCancel) {

					if (mRecordType == HCAudioRecord.RECORD_TYPE_FILE) // 录音文件式，设置这个录音的路径
						TEMP_RECORD_FILE = Config.RECORD_TEMP_FILE_NAME;

					mCallBackListener.excute(CMD_RECORD_RESULT, Config.RECORD_TEMP_FILE_NAME);
				} else {// 重置标志。
					setIsRecordCancel(false);
				}
			}
				break;
			default:
				break;
			}
		}
			break;
		case CMD_ACTION_MOVE: { // 录音时手指移动
			Object[] objs = (Object[]) params;
			// params is an Object[] of two Floats relative to the button; adding the button's
			// screen position turns them into screen coordinates for the popup hit test.
			float x = (Float) objs[0];
			float y = (Float) objs[1];

			mRecordButtonControl.getView().getLocationOnScreen(mRecordBtnCoordinate);
			x += mRecordBtnCoordinate[0];
			y += mRecordBtnCoordinate[1];
			// A finger inside the popup area sets recordState(false) and the button's cancel tag;
			// moving back out reverses both.
			if (mRecordPopupWindow.isPopupWindowScope(x, y)) {
				mRecordPopupWindow.recordState(false);
				mRecordButtonControl.setCannelRecordTag(true);
			} else {
				mRecordPopupWindow.recordState(true);
				mRecordButtonControl.setCannelRecordTag(false);
			}
		}
			break;
		case CMD_ACTION_DOWN: { // 开始录音
			acquireWakeLock();
			startRecord();
		}
			break;

		// Cancel and ring/SMS set the cancel flag, then fall through into the UP handling, so all
		// three share one stop path.
		case CMD_ACTION_CANCEL:
		case CMD_ACTION_SMS_OR_RING:
			setIsRecordCancel(true);
		case CMD_ACTION_UP: // 结束录音
			Log.d(TAG, "录音结束");
			if (isAudioRecording && null != mHcAudioRecord) {
				mHcAudioRecord.StopRecord();
				Log.d(TAG, "文件式录音结束");
			} else {
				setIsRecordCancel(true);
				Log.d(TAG, "实时式录音结束");
			}
			// In split mode, a cancelled recording also has cancelRecord called on the recorder.
			if (mIsRecordCancel && mRecordType == HCAudioRecord.RECORD_TYPE_SPLIT && mHcAudioRecord != null) {
				mHcAudioRecord.cancelRecord();
			}
			releaseWakeLock();
			stopRecordUI();
			break;
		default:
			break;
		}
		// Every command returns 1.
		return 1;
	}

}
