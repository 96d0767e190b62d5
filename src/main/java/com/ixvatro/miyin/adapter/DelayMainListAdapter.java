/*
 * Shows the scheduled (delayed) messages as list rows, each with recipient name, scheduled time,
 * content summary and send state. Conversation ids are loaded from the conversation store, sorted
 * by the given comparator and mapped to positions. For each row, getView turns the position into
 * an id and builds a bean from conversation, session and contact lookups. When a pending row has
 * send-time text, a Handler loop redraws the whole list once per second until stopFlush is called
 * or the list empties.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.DelayMainListComparator;
import com.ixvatro.miyin.bean.DelayedDeliverBean;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.Skin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DelayMainListAdapter extends BaseAdapter {

	private Resources res = null;

	/**
	 * Conversation ids in comparator order, so position n maps to the nth id. It stays null until
	 * the first non-null id array arrives, and getCount reports 0 meanwhile.
	 */
	private ArrayList<Integer> scheduledConversationIds = null;

	private Conversation mConversation = null;
	private Contaction mContaction = null;
	private Session mSession = null;

	private DelayMainListComparator adapterSort = null;

	/**
	 * One buffer is shared by all rows for the recipient name, so it is cleared before each use.
	 */
	final private StringBuffer strBuffer = new StringBuffer();
	final private String timeStrFormat = "yyyy-MM-dd HH:mm";

	private SimpleDateFormat dataFormat = null;

	public static final String TAG = "DelayMainListAdapter";

	/**
	 * True while a once-per-second redraw is queued. openFlush sets it; stopFlush and an empty
	 * list clear it.
	 */
	private boolean runFlush = false;
	// Refreshes the list every second while flushing is on and there are items
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getCount() > 0 && runFlush) {
				notifyDataSetChanged();
				// A fresh message is queued because the one being handled is still in dispatch.
				msg = mHandler.obtainMessage();
				mHandler.sendMessageDelayed(msg, 1000);
			} else {
				runFlush = false;
			}
			super.handleMessage(msg);
		}
	};

	public DelayMainListAdapter(Context context, Conversation conversation,
			Contaction contaction, Session session,
			DelayMainListComparator adapterSort) {
		res = context.getResources();
		this.mConversation = conversation;
		this.mContaction = contaction;
		this.mSession = session;
		this.adapterSort = adapterSort;
		dataFormat = new SimpleDateFormat(timeStrFormat);
		// Ids are loaded here so getCount is correct before the first layout pass.
		getAllId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View viewObj = null;
		if (getCount() <= 0) {
			return viewObj;
		}
		// Only a newly inflated row builds a ViewHolder; a recycled row reuses the one stored in
		// its tag.
		if (convertView == null) {

			viewObj = Skin.getLayout("delayeddeliver_mainlist_adapter");
			ViewHolder holder = new ViewHolder(viewObj);
			viewObj.setTag(holder);
		} else {
			viewObj = convertView;
		}
		ViewHolder holder = (ViewHolder) viewObj.getTag();
		// The position is turned into a conversation id, and getItem is then called with that id
		// rather than the position.
		int conversationId = (int) getItemId(position);
		DelayedDeliverBean delayeddelivertBean = (DelayedDeliverBean) getItem(conversationId);

		// The name is preferred over the nick; if both are empty the row shows an empty name.
		strBuffer.delete(0, strBuffer.length());
		if (!TextUtils.isEmpty(delayeddelivertBean.name)) {
			strBuffer.append(delayeddelivertBean.name);
		} else if (!TextUtils.isEmpty(delayeddelivertBean.nick)) {
			strBuffer.append(delayeddelivertBean.nick);
		}
		holder.addresseeTextView.setText(strBuffer.toString());
		// delayedTime holds seconds and Date needs milliseconds, e.g. 1700 becomes 1,700,000. The
		// multiply is done in long.
		holder.dateTextView.setText(dataFormat.format(new Date(
				delayeddelivertBean.delayedTime * 1000)));
		setLastMsg(holder, delayeddelivertBean);
		switch (delayeddelivertBean.sendState) {
		// 延时发送
		case MessageBean.MSG_STATE_NOT_SEND:
		case MessageBean.MSG_STATE_SENT:
			// An empty result selects the return-receipt text. Any other result is shown and
			// starts the per-second redraw so the text is recomputed each second.
			String time = delayeddelivertBean.computeSendTime();
			if (!time.equals("")) {
				holder.delayStateTextView.setText(time);
				openFlush();
			} else {
				holder.delayStateTextView
						.setText(res.getString(R.string.delay_build_return_receipt));
			}
			break;
		case MessageBean.MSG_STATE_CANNEL:
			// 已取消
			holder.delayStateTextView
					.setText(res.getString(R.string.delay_content_cannel));
			break;
		case MessageBean.MSG_STATE_RECEIVE:
		case MessageBean.MSG_STATE_SEND_READED:
			holder.delayStateTextView.setText(res.getString(R.string.delay_state_sent));
			break;
		default:
			// Any other state shows no text, so a recycled row keeps none of the previous one's.
			holder.delayStateTextView.setText("");
			break;
		}
		return viewObj;
	}

	/**
	 * Fills the content line by content type: text shows the stored text, record and image show
	 * fixed labels, and any other type shows the unknown-type label.
	 */
	private void setLastMsg(ViewHolder holder,
			DelayedDeliverBean delayeddelivertBean) {
		int msgType = mConversation.getContentType(delayeddelivertBean.conversationId);
		switch (msgType) {
		case MessageBean.MSG_TYPE_TEXT:
			holder.contentTextView.setText(mConversation
					.getContentText(delayeddelivertBean.conversationId));
			break;
		case MessageBean.MSG_TYPE_RECORD:
			holder.contentTextView
					.setText(res.getString(R.string.msgTypeRecord));
			break;
		case MessageBean.MSG_TYPE_IMAGE:
			holder.contentTextView.setText(res.getString(R.string.msgTypePic));
			break;
		default:
			holder.contentTextView.setText(res.getString(R.string.msgTypeUnKnow));
			break;
		}
	}

	@Override
	public int getCount() {
		return null != scheduledConversationIds ? scheduledConversationIds
				.size() : 0;
	}

	@Override
	public Object getItem(int conversationId) {
		DelayedDeliverBean delayeddelivertBean = new DelayedDeliverBean();
		delayeddelivertBean.conversationId = conversationId;
		delayeddelivertBean.delayedTime = (long) mConversation
				.getContentScheduledTime(conversationId);
		delayeddelivertBean.buildTime = (long) mConversation
				.getContentTime(conversationId);
		delayeddelivertBean.sendState = mConversation.getContentState(conversationId);
		int sessionId = mConversation.getConversationSessionId(conversationId);
		int[] contactionIds = mSession.getSessionContactionIds(sessionId);
		if (null != contactionIds && contactionIds.length > 0) {
			int contactionId = contactionIds[0];
			delayeddelivertBean.name = mContaction.getAddressbookName(contactionId);
			delayeddelivertBean.nick = mContaction.getNickName(contactionId);
		}

		return delayeddelivertBean;
	}

	@Override
	public long getItemId(int position) {
		// Any position past the end, or a missing list, yields id 0.
		return (null != scheduledConversationIds && position < scheduledConversationIds
				.size()) ? scheduledConversationIds.get(position) : 0;
	}

	/**
	 * Reloads and re-sorts the ids, then redraws. Call this after scheduled messages change.
	 */
	public void flushData() {
		getAllId();
		this.notifyDataSetChanged();
	}

	private void getAllId() {
		int[] ids = mConversation.getScheduledConversationIds();
		// A null id array leaves the previous list in place.
		if (null != ids) {
			scheduledConversationIds = new ArrayList<Integer>(ids.length);
			for (int id : ids) {
				scheduledConversationIds.add(id);
			}
			Collections.sort(scheduledConversationIds, adapterSort);
		}
	}

	/**
	 * The flag stops each redrawn row from starting a second loop. The first tick is sent at once,
	 * and the handler queues the later ones a second apart.
	 */
	public void openFlush() {
		if (!runFlush) {
			Message msg = mHandler.obtainMessage();
			mHandler.sendMessage(msg);
			runFlush = true;
		}
	}

	/**
	 * This only clears the flag; the next queued tick sees it and ends the loop without redrawing.
	 */
	public void stopFlush() {
		runFlush = false;
	}

	/**
	 * Caches a row's four text views, found by skin view ids, so getView does not search the
	 * layout on each call.
	 */
	public class ViewHolder {
		public TextView delayStateTextView = null;
		public TextView dateTextView = null;
		public TextView addresseeTextView = null;
		public TextView contentTextView = null;

		public ViewHolder(View view) {
			delayStateTextView = (TextView) view.findViewById(Skin
					.getViewId("delay_state"));
			dateTextView = (TextView) view.findViewById(Skin
					.getViewId("delay_date"));
			addresseeTextView = (TextView) view.findViewById(Skin
					.getViewId("addressee_name"));
			contentTextView = (TextView) view.findViewById(Skin
					.getViewId("delay_content"));
		}
	}
}
