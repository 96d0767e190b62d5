/*
 * Shows the list of scheduled messages and lets the user open, delete or cancel one, or build a
 * new one. initData connects a DelayMainListAdapter to the list view and runs again on every new
 * intent; the adapter is sorted by a comparator over the shared Conversation. A long press stores
 * the row position in a ListContextMenu, and every menu item carries that position as its group
 * id. onContextItemSelected maps the position back to a conversation id and edits the Conversation
 * store. Results from the build and content screens, and the content-state callback through
 * excute, call adapter.flushData to reload the rows.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.DelayMainListAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.DelayMainListComparator;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.bean.DelayedDeliverBean;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;

/**
 * Implements ICallBackListener so that state-change commands delivered to excute can reload the
 * list.
 */
public class DelayedDeliverListAct extends BaseActivity implements ICallBackListener{
	private TextView delayExplainTextView = null;
	private ListView listView = null;
	private DelayMainListAdapter adapter = null;
	private DelayMainListComparator adapterSort = null;
	private Conversation mConversation = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Skin.getLayout("delayeddeliver"));
        initData();
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	initData();
    }
    @Override
	protected void initData() {
		mConversation = Conversation.getInstance(this);
		Contaction contaction = Contaction.getInstance(this,
				getApplicationContext());
		Session session = Session.getInstance(this);
		// Every call, including the one from onNewIntent, creates a new comparator and adapter and
		// replaces the list's adapter and listeners, so the rows come from the current store.
		adapterSort = new DelayMainListComparator(mConversation);
		delayExplainTextView = (TextView)findViewById(Skin.getViewId("delay_explain_textview"));
		listView = (ListView)findViewById(Skin.getViewId("delay_main_list"));
		adapter = new DelayMainListAdapter(this, mConversation,
				contaction, session, adapterSort);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// An empty list shows the explanation text instead, whenever the data change.
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setEmptyView(delayExplainTextView);
		findViewById(Skin.getViewId("delay_build_button")).setOnClickListener(mOnClickListener);
	}
    @Override
	protected void onResume() {
		if (adapter != null) {
			// Redraws the rows each time the screen comes back to the foreground.
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
    @Override
	protected void onPause() {
		adapter.stopFlush();
		super.onPause(); 
	}
	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if (id == Skin.getViewId("delay_build_button")) {
			// Building a scheduled message needs a live service connection; without one only a
			// short toast is shown and SendActivity is not started.
			if (!MiyinApplication.isConnectService) {
				Toast.makeText(this, R.string.disConnectServer_editTip,
						Toast.LENGTH_SHORT).show();
			} else {
				SendActivity.startMeForBuildDelay(this);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The group id holds the list position set in ListContextMenu, and getItemId turns it back
		// into a conversation id; for example, a long press on row 2 gives group id 2 and the id
		// of the conversation shown on that row.
		int conversationId = (int) adapter.getItemId(item.getGroupId());
		switch (item.getItemId()) {
		// Both cases change the Conversation store first and then call flushData so the list is
		// rebuilt from it.
		case MenuCode.ContentMenuCode.MENU_DELETE:
			mConversation.deleteConversationItem(conversationId);
			adapter.flushData();// 刷新列表数据 
			break;
			/* 删除定时消息 */
		case MenuCode.ContentMenuCode.MENU_CANCEL_SEND:
			mConversation.deleteScheduledConverssationIds(conversationId); 
			adapter.flushData();// 刷新列表数据
			break;
		default:
			result = false;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled screen leaves the list untouched and the
		// superclass is not called.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Both the build screen and the content screen can change scheduled messages, so
			// either result reloads the list; other request codes only redraw it.
			case ActivityRequestCode.REQUEST_BUILE_DELAY_CODE:
			case ActivityRequestCode.REQUEST_CONTENT_DELAY_CODE:
				if(adapter!=null) {
					adapter.flushData();
				}
				break;
			}
			adapter.notifyDataSetChanged();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    @Override
	public Object excute(int cmd, Object param) {
		switch (cmd) {
		// A content-state change reported through the callback reloads the list; any other cmd is
		// ignored, and null is always returned.
		case CMD_CONVERSATION_ITEM_CONTENT_STATE:
			if (adapter != null) {
				adapter.flushData();
			}
			break;
		}
		return null;
	}
	/*
	 * for ContextMenu
	 */
	public class ListContextMenu implements View.OnCreateContextMenuListener {
		/**
		 * List position of the long-pressed row, set by the constructor; each long press creates a
		 * new instance.
		 */
		private int index = Integer.MIN_VALUE;

		public ListContextMenu(int index) {
			this.index = index;
		}

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			/* 长按定时消息 */
			int conversationId = (int) adapter.getItemId(index);
			DelayedDeliverBean bean = (DelayedDeliverBean) adapter
					.getItem(conversationId);
			String sendTime = bean.computeSendTime();

			String name = bean.name;
			// Falls back to nick when name is null or empty.
			if (bean.name == null || "".equals(bean.name)) {
				name = bean.nick;
			}
			menu.setHeaderTitle(name);
			// 状态为2或3的信息只有在发送时间为空时才加上删除选项
			if (bean.sendState != MessageBean.MSG_STATE_NOT_SEND && bean.sendState != MessageBean.MSG_STATE_SENT
					|| sendTime.equals("")) {
				// The group id is the row position, which onContextItemSelected converts back to a
				// conversation id.
				menu.add(index, MenuCode.ContentMenuCode.MENU_DELETE, 0,
						DelayedDeliverListAct.this.getResources().getString(
								R.string.delete_text));
			} else
				menu.add(index, MenuCode.ContentMenuCode.MENU_CANCEL_SEND, 0, DelayedDeliverListAct.this.getString(R.string.cancel));
		}
	}
	/* 列表条目的点击动作处理 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (adapter != null) {
				// Starts the detail screen for a result, so that onActivityResult reloads the list
				// under REQUEST_CONTENT_DELAY_CODE.
				int conversationId = (int) adapter.getItemId(position);
				DelayedDeliverBean bean = (DelayedDeliverBean) adapter.getItem(conversationId);
				Intent intent = new Intent();
				intent.putExtra("MessageBean", bean);
				simpleStartActivityForResult(DelayDeliverContentActivity.class,ActivityRequestCode.REQUEST_CONTENT_DELAY_CODE,intent);
			}
		}
	};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The context menu listener is replaced on every long press so that the menu is built
			// for this position; returning true consumes the long press.
			listView.setOnCreateContextMenuListener(new ListContextMenu(position));
			listView.showContextMenu();
			return true;
		}
	};
}
