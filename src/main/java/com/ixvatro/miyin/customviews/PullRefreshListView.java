/*
 * Adds a pull-down header to a ListView that starts a refresh once it is dragged far enough. While
 * the list sits at its first item, touch moves take the state from DONE or ERROR to
 * PULL_TO_REFRESH and then RELEASE_TO_REFRESH, and the header's top padding follows a third of the
 * drag. Releasing in RELEASE_TO_REFRESH enters REFRESHING and sends ON_REFRESH to the handler
 * given to setOnRefreshHandler. The owner ends the refresh with onRefreshComplete, which hides the
 * header one second later, or with refreshErr, which hides it at once.
 */
package com.ixvatro.miyin.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.util.SystemTools;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {
	public static final int ON_REFRESH = 0x80000000;
	private final int RELEASE_TO_REFRESH = 0;
	private final int PULL_TO_REFRESH = 1;
	private final int REFRESHING = 2;
	private final int DONE = 3;
	private final int ERROR = 4;

	private LayoutInflater inflater = null;

	private LinearLayout headView = null;

	private TextView tipsTextview = null;

	private ProgressBar refreshProgressBar = null;

	private RotateAnimation animation = null;

	/**
	 * Measured header height in pixels. Together with padding, it sets both how far the header is
	 * hidden and how far the user must drag.
	 */
	private int headContentHeight;

	private static final int RATIO = 3;

	private boolean isRecored = true;

	private int startY = 0;

	private int state;

	private boolean isRefreshable;

	private int firstItemIndex;

	private int padding = 0;

	private Handler refreshHandler = null;

	public PullRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The header is measured before layout so its height is known. It is then hidden with negative
	 * top padding and added as a non-selectable header at position 0.
	 */
	private void init(Context context) {

		padding = SystemTools.dip2px(context, 20);

		inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(
				R.layout.listview_refresh_head_layout, null);
		refreshProgressBar = (ProgressBar) headView
				.findViewById(R.id.refresh_progressbar);
		refreshProgressBar.setVisibility(View.INVISIBLE);
		tipsTextview = (TextView) headView
				.findViewById(R.id.refresh_state_textview);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();

		resetHeadView();

		headView.invalidate();

		addHeaderView(headView, null, false);

		this.setOnScrollListener(this);

		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		state = DONE;
		isRefreshable = true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {

		// Drag tracking starts only when this is 0, that is, when the header row is at the top.
		firstItemIndex = firstVisiableItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Refresh handling is skipped while disabled or refreshing, but every event still reaches
		// the ListView below.
		if (isRefreshable && state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Releasing short of the threshold hides the header again; releasing past it
				// starts the refresh.
				if (state == PULL_TO_REFRESH) {
					resetHeadView();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					onRefresh();
				}

				isRecored = false;
				startY = 0;

				break;
			case MotionEvent.ACTION_MOVE:

				int tempY = (int) event.getY();

				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}

				// Moves within 12 pixels of the start are ignored as jitter. startY 0 means no
				// start is recorded yet, and it is then taken from this event.
				if (startY == 0 
						|| Math.abs(startY - tempY) < 12) {
					if (startY == 0) {
						startY = tempY;
					}
					break;
				}

				if (state != REFRESHING && isRecored) {

					if (state == RELEASE_TO_REFRESH) {

						setSelection(0);

						// Threshold example: with a 60 px header and padding 40 px (20 dp at
						// density 2), the drag must reach (60 + 80) * 3 = 420 px to arm the
						// refresh. Falling back below that returns to PULL_TO_REFRESH.
						if (((tempY - startY) / RATIO < headContentHeight + padding * 2)
								&& (tempY - startY) > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					if (state == PULL_TO_REFRESH) {
						setSelection(0);

						if ((tempY - startY) / RATIO >= headContentHeight + padding * 2) {
							state = RELEASE_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					if ((state == DONE || state == ERROR)
							&& (tempY - startY) > 0) {
						state = PULL_TO_REFRESH;
						changeHeaderViewByState();
					}

					if (state == PULL_TO_REFRESH) {
						// Top padding starts at -(height + padding) and grows by a third of the
						// drag. With the numbers above, a 300 px drag gives -60 + 100 - 40 = 0.
						headView.setPadding(
								0,
								-1 * headContentHeight
										+ (tempY - startY) / RATIO - padding,
								0, padding);
					} else if (state == RELEASE_TO_REFRESH) {
						headView.setPadding(0,
								(tempY - startY) / RATIO - headContentHeight
										- padding, 0, padding);
					}
				}

				break;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Runs one second after a completed refresh to hide the header and allow pulling again.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			resetHeadView();
			isRefreshable = true;
			super.handleMessage(msg);
		};
	};

	private void changeHeaderViewByState() {
		Message msg;

		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextview.setText(R.string.pull_refresh_contact_allow);
			break;

		case PULL_TO_REFRESH:
			tipsTextview.setText(R.string.pull_refresh_contact_title);
			break;

		case REFRESHING:
			// The header opens fully and further pulls are blocked until onRefreshComplete or
			// refreshErr.
			headView.setPadding(0, padding, 0, padding);
			isRefreshable = false;
			refreshProgressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_refresh_contact_running);
			break;

		case DONE:
			refreshProgressBar.setVisibility(View.INVISIBLE);
			tipsTextview.setText(R.string.pull_refresh_contact_finish);

			msg = mHandler.obtainMessage();
			mHandler.sendMessageDelayed(msg, 1000);

			break;
		case ERROR:
			refreshProgressBar.setVisibility(View.INVISIBLE);
			tipsTextview.setText(R.string.pull_refresh_contact_allow);

			resetHeadView();
			break;
		}
	}

	public void setRefreshEnable(boolean enableFalg) {
		isRefreshable = enableFalg;
	}

	public void setOnRefreshHandler(Handler onRefreshHandler) {
		refreshHandler = onRefreshHandler;
	}

	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState();
	}

	public void refreshErr() {
		state = ERROR;
		changeHeaderViewByState();
	}

	public void resetHeadView() {
		// Leaves an in-progress refresh open, so completion paths set a new state first.
		if (state == REFRESHING) {
			return;
		}
		
		headView.setPadding(0, -1 * headContentHeight - padding, 0, padding);
		isRefreshable = true;
	}

	private void onRefresh() {
		if (refreshHandler != null) {
			refreshHandler.sendEmptyMessage(ON_REFRESH);
		} else {
			// With no handler there is nothing to wait for, so the refresh finishes at once.
			onRefreshComplete();
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();

		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		// The height spec is exact only for a fixed positive layout height and unconstrained
		// otherwise, so the header gets its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

}
