/*
 * Draws a ring or pie over an optional grey full circle, sweeping from the top by an angle of
 * progress over max. Progress is either set directly or animated from the clock. startCartoom
 * records a start time, and each onDraw derives progress from the elapsed milliseconds and
 * schedules the next frame until max is reached.
 */
package com.ixvatro.miyin.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.miyin.R;

/**
 * 语音播放的圆形进度条；Cartoom 为进度动画，单位毫秒
 */
public class RoundProgressBar extends View {
	private int mMax;
	private int mProgress = 0;
	private boolean mFill;
	private boolean mShowBottom;
	private float mInsideInterval;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	/** 动画的起点时间（当前时间减去起始进度），0 表示没有动画 */
	private long mStartTime = 0;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mFill = a.getBoolean(R.styleable.RoundProgressBar_fill, false);
		float width = a.getDimension(R.styleable.RoundProgressBar_Paint_Width, 3 * getResources().getDisplayMetrics().density);
		mPaint.setColor(a.getColor(R.styleable.RoundProgressBar_Paint_Color, 0xff2f8fd8));
		mShowBottom = a.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, true);
		mInsideInterval = a.getDimension(R.styleable.RoundProgressBar_Inside_Interval, 0);
		a.recycle();
		mPaint.setStyle(mFill ? Paint.Style.FILL : Paint.Style.STROKE);
		mPaint.setStrokeWidth(width);
		mBottomPaint.setStyle(mPaint.getStyle());
		mBottomPaint.setStrokeWidth(width);
		mBottomPaint.setColor(0xffd0d0d0);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void startCartoom(int max, int start) {
		mMax = max;
		mProgress = start;
		// Back-dating the start by the initial progress makes elapsed time equal progress. For
		// example, startCartoom(5000, 1000) at uptime 20000 stores 19000, so at 21500 progress is
		// 2500 and the arc sweeps 180 degrees.
		mStartTime = SystemClock.uptimeMillis() - start;
		invalidate();
	}

	public void stopCartoom() {
		mStartTime = 0;
		mProgress = 0;
		invalidate();
	}

	// true 停在当前进度，false 从当前进度继续
	public void pauseCartoom(boolean pause) {
		// Resuming back-dates the start by the progress already shown, so the animation continues
		// from where it stopped rather than jumping ahead by the time spent paused.
		mStartTime = pause ? 0 : SystemClock.uptimeMillis() - mProgress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStartTime != 0) {
			mProgress = (int) (SystemClock.uptimeMillis() - mStartTime);
			// Clamping to max and clearing mStartTime ends the animation; otherwise another frame
			// is requested about every 40 ms.
			if (mProgress >= mMax) {
				mProgress = mMax;
				mStartTime = 0;
			} else {
				postInvalidateDelayed(40);
			}
		}
		// A stroke is centred on the oval's edge, so half its width is inset to keep it inside the
		// view; fill mode needs only the configured interval.
		float inset = mInsideInterval + (mFill ? 0 : mPaint.getStrokeWidth() / 2);
		mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		if (mShowBottom) {
			canvas.drawArc(mOval, 0, 360, mFill, mBottomPaint);
		}
		// Skipping a max of zero or less avoids a division by zero, and progress above max still
		// draws only a full circle.
		if (mMax > 0) {
			canvas.drawArc(mOval, -90, 360f * Math.min(mProgress, mMax) / mMax, mFill, mPaint);
		}
	}
}
