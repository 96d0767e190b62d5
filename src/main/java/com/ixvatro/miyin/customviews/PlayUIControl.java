/*
 * Drives voice-message playback in a conversation list and keeps each row's play widgets matching
 * it. onRecordButtonClick updates the shared current-message id, elapsed-time counters and
 * mPlayState, then has HCAudioPlayer start (through a 50 ms handler retry), pause or resume.
 * initUI reads that same state when a row is bound, to draw a read or unread icon, a running
 * progress ring or a paused one. Stop events from the player come back through excute, which
 * resets the state and forwards them to the caller's listener. A phone-state listener pauses
 * playback on call-state changes until removePhoneCallEven is called.
 */
package com.ixvatro.miyin.customviews;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;
import com.ixvatro.miyin.viewholder.PlayButtonViewHolder;

/**
 * @file PlayUIControl.java
 * @brief 录音到用播放的UI控制
 */
public class PlayUIControl implements ICallBackListener {
	public static final String TAG = "PlayUIControl";

	private Activity mParentActivity = null;
	private Context mContext = null;
	/**
	 * Id of the message being played or last played: -1 before any click and set to 0 by a stop
	 * callback. initUI treats only this id as the active row.
	 */
	private int mPlayMsgId = -1;
	/**
	 * Milliseconds already played before the latest start or resume. Playing 2000 ms, pausing,
	 * then resuming leaves 2000 here.
	 */
	private int mCurrentProcess = 0;
	/**
	 * Wall-clock millis of the latest start or resume; the live position is mCurrentProcess plus
	 * the time since this.
	 */
	private long mStartPlayTime = 0;
	/** 播放状态：0 播放，1 暂停，2 停止 */
	private int mPlayState = -1;
	private HCAudioPlayer mHcAudioPlayer = null;
	private ICallBackListener mCallBackListener = null;
	private TelephonyManager telephoneManager = null;
	private PhoneStateListener mPhoneStateListener = null;
	private Conversation mConversation = null;

	/** 播放声音 */
	private final int what_play = 1;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object. A
	 * what_play message carries the content path and is re-posted every 50 ms until the player is
	 * stopped or canStartPlay allows a new start.
	 */
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case what_play:
            	if(HCAudioPlayer.GetPlayerState() == HCAudioPlayer.PLAY_STATE_STOP ||
            			HCAudioPlayer.canStartPlay()) {
            		mHcAudioPlayer.startPlay((String)msg.obj);
            	}else {
            		mHandler.sendMessageDelayed(obtainMessage(what_play, msg.obj), 50);
            	}
                break;
            default:
                break;
            }
        }
    };

	/**
	 * Registers this object as the player's state listener and with Conversation, and starts
	 * listening for calls, so removePhoneCallEven must be called when the page goes away.
	 */
	public PlayUIControl(Activity parentActivity, ICallBackListener callBackListener) {
		mContext = parentActivity;
		mParentActivity = parentActivity;
		mCallBackListener = callBackListener;
		mHcAudioPlayer = HCAudioPlayer.getInstance(mContext);
		mHcAudioPlayer.setPlayStateListener(this);
		mConversation = Conversation.getInstance(this);
		setPlayState(HCAudioPlayer.PLAY_STATE_STOP);
		setPhoneCallEven();
	}

	/**
	 * @function	setPlayState
	 * @brief 设置当前的播放状态，在录音播放到打电话时候播放暂停的时候使用
	 * @param state
	 */
	private void setPlayState(int state) {
		mPlayState = state;
	}

	/**
	 * @function 	setPhoneCallEven
	 * @brief 设置电话监听，在录音播放到打电话时候播放暂停的时候使用
	 */
	private void setPhoneCallEven() {
		telephoneManager = (TelephonyManager)mParentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		telephoneManager.listen(mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				// Any call-state change during playback pauses it and banks the elapsed time, the
				// same bookkeeping as a pause click. Paused or stopped playback is left as is.
				if(mPlayState == HCAudioPlayer.PLAY_STATE_PLAYING) {
					setPlayState(HCAudioPlayer.PLAY_STATE_PAUSE);
					mHcAudioPlayer.Pause();
					mCurrentProcess += (System.currentTimeMillis() - mStartPlayTime);
				}
			};
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * @function 	removePhoneCallEven
	 * @brief 取消电话监听，在页面销毁时调用
	 */
	public void removePhoneCallEven() {
		telephoneManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * @function 	initUI
	 * @brief 初始化ui操作
	 * @param holder
	 * @param parent
	 * @param conversationId
	 * @param length
	 */
	public void initUI(PlayButtonViewHolder holder, View parent, int conversationId, int length, boolean readButton) {
		// length is treated as seconds: it is shown with the '' label and multiplied by 1000 for a
		// progress maximum in milliseconds.
		setContentLayoutWidth(parent, length);
		holder.record_message_textView.setText(length + "''");
		holder.record_message_textView.setVisibility(View.VISIBLE);

		// Rows other than the active message show only the static icon. The unread icon appears
		// only when readButton is set and Conversation still reports the message unread.
		if(mPlayMsgId != conversationId) { //不是当前消息正在播放的消息
			holder.record_message_imageView.setVisibility(View.VISIBLE);
			holder.record_message_play_layout.setVisibility(View.GONE);

			int contentState = mConversation.getContentState(conversationId);
			if(readButton && contentState == MessageBean.MSG_STATE_REV_UNREAD) {
				holder.record_message_imageView.setImageResource(R.drawable.conversation_play_unread);
			}else {
				holder.record_message_imageView.setImageResource(R.drawable.conversation_play_read);
			}

			return ;
		}

		switch (mPlayState) {
		case HCAudioPlayer.PLAY_STATE_STOP:
			holder.record_message_imageView.setVisibility(View.VISIBLE);
			holder.record_message_play_layout.setVisibility(View.GONE);
			holder.record_message_imageView.setImageResource(R.drawable.conversation_play_read);

			break;
		case HCAudioPlayer.PLAY_STATE_PLAYING:
			holder.record_message_imageView.setVisibility(View.GONE);
			holder.record_message_play_layout.setVisibility(View.VISIBLE);
			holder.playBtn.setChecked(true);

			// Position is banked time plus time since the last start. For example, 2000 ms banked
			// and a resume 1500 ms ago gives 3500, so a rebound row restarts its animation at the
			// right point.
			int currentProcess = (int) (mCurrentProcess + (System.currentTimeMillis() - mStartPlayTime));
			holder.mRoundProgressBar.stopCartoom();
			holder.mRoundProgressBar.startCartoom(length * 1000, currentProcess);

			break;
		case HCAudioPlayer.PLAY_STATE_PAUSE:
			holder.record_message_imageView.setVisibility(View.GONE);
			holder.record_message_play_layout.setVisibility(View.VISIBLE);

			holder.playBtn.setChecked(false);

			holder.mRoundProgressBar.setMax(length * 1000);
			holder.mRoundProgressBar.setProgress(mCurrentProcess);
			holder.mRoundProgressBar.pauseCartoom(true);

			break;
		}
	}

	/**
	 * @function 	setContentLayoutWidth
	 * @param contentLayout
	 * @param length
	 */
	private void setContentLayoutWidth(View contentLayout, int length) {
		if(length <= 1)
			return ;

		int screenWidth = SystemTools.getScreenWidth(mParentActivity);
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Rounds 10 dp to pixels. At density 2.0, px is 20 and width is 80 + length*10, e.g. 130
		// for 5 seconds, capped at 70% of the screen (756 on a 1080-pixel screen).
		int px = (int) (10 * scale + 0.5f);
		int width = px * 4 + length * 10;
		if(width > (screenWidth * 7 / 10)) {
			width = screenWidth * 7 / 10;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(params);
	}

	/**
	 * @function 	onRecordButtonClick
	 * @brief 播放按钮点击事件处理
	 * @param messageInfo
	 */
	public void onRecordButtonClick(MessageBean messageInfo) {
		if(messageInfo.msgLength == 0 || TextUtils.isEmpty(messageInfo.content)) {
			return ;
		}

		// A start still queued from an earlier click is dropped; this click decides what plays.
		mHandler.removeMessages(what_play);

		// A different message stops any playback, resets the timing and marks the new message read
		// if its id is positive and it was unread.
		if(mPlayMsgId != messageInfo.conversationId) {
			if(mPlayState != HCAudioPlayer.PLAY_STATE_STOP) {
				HCAudioPlayer.Stop();
			}

			mPlayMsgId = messageInfo.conversationId;
			mCurrentProcess = 0;
			mStartPlayTime = System.currentTimeMillis();

			if(mPlayMsgId > 0 && messageInfo.msgState == MessageBean.MSG_STATE_REV_UNREAD) { //正在播放的消息id置为已读
				Log.d(TAG, "设置为已读状态");
				Conversation.setContextReaded(mPlayMsgId);
			}

			// The state becomes playing before the delayed start, so rows rebound in between
			// already draw a running ring.
			setPlayState(HCAudioPlayer.PLAY_STATE_PLAYING);

			mHandler.sendMessageDelayed(mHandler.obtainMessage(what_play, messageInfo.content), 50);
			return ;
		}

		//如果按下的同一条消息
		if(mPlayState == HCAudioPlayer.PLAY_STATE_PLAYING) { //暂停
			setPlayState(HCAudioPlayer.PLAY_STATE_PAUSE);
			mHcAudioPlayer.Pause();
			mCurrentProcess += (System.currentTimeMillis() - mStartPlayTime);
		}else if(mPlayState == HCAudioPlayer.PLAY_STATE_PAUSE) { //开始
			mStartPlayTime = System.currentTimeMillis();

			setPlayState(HCAudioPlayer.PLAY_STATE_PLAYING);

			// On resume, if the player itself reports stopped, the clip is queued again through
			// the retry handler; otherwise Play(false) is called on the existing player.
			if(HCAudioPlayer.GetPlayerState() == HCAudioPlayer.PLAY_STATE_STOP) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(what_play, messageInfo.content), 50);
			}else {
				mHcAudioPlayer.Play(false);
			}
		}else { //播放
			// Same message while stopped: it restarts from zero with fresh timing.
			mPlayMsgId = messageInfo.conversationId;
			mCurrentProcess = 0;
			mStartPlayTime = System.currentTimeMillis();

			setPlayState(HCAudioPlayer.PLAY_STATE_PLAYING);

			mHandler.sendMessageDelayed(mHandler.obtainMessage(what_play, messageInfo.content), 50);
		}
	}

	/**
	 * @function 	stopPlayRecord
	 * @brief 停止录音播放
	 */
	public void stopPlayRecord() {
		mHcAudioPlayer.PcmPlayerStop();
	}

	/**
	 * @function 	getPlayRecordConversationId
	 * @brief 获得当前正在播放的记录的ID
	 * @return
	 */
	public int getPlayRecordConversationId() {
		return mPlayMsgId;
	}

	//回调函数
	@Override
	public Object excute(int cmdCode, Object obj) {
		// Only stop notifications are handled. The caller's listener runs before mPlayMsgId is
		// cleared, so getPlayRecordConversationId still returns the stopped message during that
		// callback.
		switch (cmdCode) {
		case CMD_PLAY_STATE:
			Integer state = (Integer)obj;
			if(state == HCAudioPlayer.PLAY_STATE_STOP) {
				setPlayState(HCAudioPlayer.PLAY_STATE_STOP);
				mCallBackListener.excute(CMD_PLAY_STATE, obj);
				mPlayMsgId = 0;
			}
			break;
		}

		return null;
	}

}
