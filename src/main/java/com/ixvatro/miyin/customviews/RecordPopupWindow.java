/*
 * Shows a centered popup with a frame animation and a seconds counter while a recording runs, and
 * swaps it to a cancel view on request. startAnimation resets the counter, starts the animation
 * and the first handler tick; each tick in handleMessage bumps the counter, updates the text and
 * schedules the next until mMaxCounter is reached or mIsRecording is cleared. stopAnimation and
 * dismiss clear mIsRecording, so a pending tick ends the chain. isPopupWindowScope lets a caller
 * test whether a screen touch lies on the popup's content.
 */
package com.ixvatro.miyin.customviews;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.util.SystemTools;

/**
 * @Desc: record popupwindow
 */
public class RecordPopupWindow {
	/**
	 * Message code used for every timer tick; removeMessages in startAnimation relies on this
	 * value.
	 */
	private final int what_record_timer = 0x001;
	private ImageView mRecordCannelImageView;
	private ImageView mRecordImageView;
	private TextView mRecordInfoTextView;
	private TextView mSecondTextView;
	private PopupWindow mPopupWindow;
	private View mParentView;
	private Context mContext;
	private AnimationDrawable mRecordAnimationDrawable;
	/**
	 * Read by each tick to decide whether to schedule the next; cleared by stopAnimation and
	 * dismiss.
	 */
	private boolean mIsRecording = false;
	boolean mIsShowing = false;

	private int mRecordCounter = 0;
	private int mMaxCounter;

	// handler: ticks the record counter roughly once per second while recording
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case what_record_timer:
				mRecordCounter++;
				setProcess(mRecordCounter);
				// With mMaxCounter of 60, ticks show 1 through 60, then the sixtieth calls
				// stopAnimation instead of rescheduling.
				if (mRecordCounter < mMaxCounter && mIsRecording) {
					mHandler.sendEmptyMessageDelayed(what_record_timer, 995);
				} else {
					stopAnimation();
				}
				break;

			default:
				break;
			}
		};
	};

	// popupwindow init
	public RecordPopupWindow(Context context, View parent) {
		mContext = context;
		mParentView = parent;
		mMaxCounter = Config.RECORD_MAX_LENGTH;
		initPopupWindow();
	}

	private void initPopupWindow() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.record_popupwindow, null);
		mRecordCannelImageView = (ImageView) view.findViewById(R.id.record_cannel_imageView);
		mRecordImageView = (ImageView) view.findViewById(R.id.record_Animation_imageView);
		mRecordImageView.setBackgroundResource(R.anim.record_anim);
		// The cast requires record_anim to be an animation-list drawable.
		mRecordAnimationDrawable = (AnimationDrawable) mRecordImageView.getBackground();

		mSecondTextView = (TextView) view.findViewById(R.id.second_textView);
		mRecordInfoTextView = (TextView) view.findViewById(R.id.cancel_record_textView);

		mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void show() {
		mRecordCounter = 0;
		setProcess(mRecordCounter);
		mSecondTextView.setText(R.string.recordWaitTip);
		mPopupWindow.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
		mIsShowing = true;
	}

	public boolean isPopupWindowScope(float touchX, float touchY) {
		boolean isInsideFlag = false;
		int width = SystemTools.getScreenWidth(mContext.getResources());
		int height = SystemTools.getScreenHeight(mContext.getResources());

		// The content is measured explicitly so its size is known even before the first layout.
		mPopupWindow.getContentView().measure(width, height);

		int measuredH = mPopupWindow.getContentView().getMeasuredHeight();
		int measuredW = mPopupWindow.getContentView().getMeasuredWidth();
		int[] location = new int[2];
		mPopupWindow.getContentView().getLocationOnScreen(location);
		// Strict comparisons treat the border as outside: at location (100, 200) with a 300x150
		// size, only x in (100, 400) and y in (200, 350) count.
		if (touchX > location[0] && touchX < location[0] + measuredW && touchY > location[1]
				&& touchY < location[1] + measuredH) {
			isInsideFlag = true;
		}
		return isInsideFlag;
	}

	public void recordState(boolean isRecordState) {
		if (isRecordState) {
			mRecordCannelImageView.setVisibility(View.GONE);
			mSecondTextView.setVisibility(View.VISIBLE);
			mRecordImageView.setVisibility(View.VISIBLE);
			mRecordInfoTextView.setText(R.string.recordCancel1);
		} else {
			mRecordImageView.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the seconds text's space, so the popup does not
			// change size between states.
			mSecondTextView.setVisibility(View.INVISIBLE);
			mRecordCannelImageView.setVisibility(View.VISIBLE);
			mRecordInfoTextView.setText(R.string.recordCancel2);
		}
	}

	public void startAnimation() {
		recordState(true);
		mRecordCounter = 0;
		mIsRecording = true;
		setProcess(mRecordCounter);
		// The first tick comes 400 ms after start. Each following tick is scheduled from
		// handleMessage. A tick still pending from the previous recording is removed first.
		mHandler.removeMessages(what_record_timer);
		mHandler.sendEmptyMessageDelayed(what_record_timer, 400);
		// Stopping first makes a running animation restart from its first frame, since start does
		// nothing while it is already running.
		if (mRecordAnimationDrawable.isRunning()) {
			mRecordAnimationDrawable.stop();
		}
		mRecordAnimationDrawable.start();
	}

	public void stopAnimation() {
		mIsRecording = false;
		if (mRecordAnimationDrawable.isRunning()) {
			mRecordAnimationDrawable.stop();
		}
		// Leaves the recording layout visible with the last seconds value still shown.
		recordState(true);
	}

	public void dismiss() {
		// A tick still queued is not removed here; it still increments once, sees mIsRecording
		// false and calls stopAnimation.
		mIsRecording = false;
		if (mRecordAnimationDrawable.isRunning()) {
			mRecordAnimationDrawable.stop();
		}
		mPopupWindow.dismiss();
		mIsShowing = false;
	}

	public void setProcess(int num) {
		// For 5 the text reads 5''.
		mSecondTextView.setText(num + "''");
	}

	public boolean isShowing() {
		return mIsShowing;
	}
}
