/*
 * Hosts the conversation list, shown as a list or a grid over one shared MainListAdapter, and
 * swaps to MainListSearchAdapter while the search box holds text. Search results come back through
 * excute and pass through mHandler before reaching the search adapter. Multi-select mode is
 * toggled through the adapter, and it hides this screen's toolbar and, through
 * MainTabActivity.callback, the tab bar; back leaves that mode first. Service messages refresh the
 * list and show or hide the offline tip.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.miyin.adapter.MainListAdapter;
import com.ixvatro.miyin.adapter.MainListSearchAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MessageCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.MiYinSearch;

/**
 * 会话列表（主界面第一个Tab）：列表/九宫格样式、快速搜索、新建消息、新建群、多项删除
 */
public class MainListAct extends BaseActivity implements ICallBackListener {

	private MainListAdapter mAdapter = null;
	private MainListSearchAdapter mSearchAdapter = null;
	private MiYinSearch mSearch = null;
	private ListView mListView = null;
	private GridView mGridView = null;
	private EditText mSearchEdit = null;
	private View mToolLayout = null;
	private boolean mSearching = false;

	/** 搜索结果在工作线程返回，转到主线程更新列表 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null result becomes an empty array, and msg.what carries the command code from
			// excute, which decides whether contacts or conversations are updated.
			int[] ids = msg.obj == null ? new int[0] : (int[]) msg.obj;
			if (msg.what == CMD_SEARCH_CONTACTION) {
				mSearchAdapter.updateContactIds(ids);
			} else {
				mSearchAdapter.updateConversationIds(ids);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("mainlist"));
		menuExit = true;
		initData();
	}

	@Override
	protected void initData() {
		mListView = (ListView) findViewById(Skin.getViewId("main_list_id"));
		mGridView = (GridView) findViewById(Skin.getViewId("main_grid_id"));
		mToolLayout = findViewById(Skin.getViewId("mainlist_tool_layout"));
		findViewById(Skin.getViewId("new_message")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("new_group")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("conversation_multiple")).setOnClickListener(mOnClickListener);
		findViewById(Skin.getViewId("mainlist_style_button")).setOnClickListener(mOnClickListener);
		mSearchEdit = (EditText) findViewById(Skin.getViewId("fast_search_edittext"));
		mSearchEdit.addTextChangedListener(searchEditWatcher);

		// 适配器从界面中取parent_layout下的多项删除工具栏
		mAdapter = new MainListAdapter(this, this);
		// The saved style is applied before showList, so the first layout already matches it.
		mAdapter.changeListStyle(MiyinPreference.getMainListStyle());
		mSearchAdapter = new MainListSearchAdapter(this);
		mSearch = new MiYinSearch(Contaction.getInstance(null, this), Conversation.getInstance(null), this);
		showList();
		showDisconnectTip(!MiyinApplication.isConnectService);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从会话中返回时未读数、最后消息可能已变化
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 搜索时用列表显示搜索结果，否则按保存的样式显示会话列表或九宫格
	 */
	private void showList() {
		// For example, while searching in grid style, listStyle is true, so the grid is hidden
		// with no adapter and the list shows search results. With no text in grid style, the grid
		// gets mAdapter and the list gets none.
		boolean listStyle = mSearching || MiyinPreference.getMainListStyle();
		mListView.setVisibility(listStyle ? View.VISIBLE : View.GONE);
		mGridView.setVisibility(listStyle ? View.GONE : View.VISIBLE);
		// 重新设置适配器清空回收的旧样式条目
		mGridView.setAdapter(listStyle ? null : mAdapter);
		// mAdapter is never attached to both views at once.
		mListView.setAdapter(mSearching ? mSearchAdapter : listStyle ? mAdapter : null);
	}

	private void showDisconnectTip(boolean show) {
		findViewById(Skin.getViewId("disconnect_tip_layout")).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 多项删除时隐藏工具栏和Tab栏，底部显示删除工具栏
	 */
	private void showMultiple(boolean flag) {
		if (!flag) {
			// 退出时清空已选中的会话
			mAdapter.cancelSelectAll();
		}
		mAdapter.showMultiple(flag);
		showTools(!flag);
	}

	private void showTools(boolean show) {
		mToolLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		// callback is a static field that may not be set, in which case the tab bar is left as it
		// is.
		if (MainTabActivity.callback != null) {
			MainTabActivity.callback.excute(show ? CMD_MAINTAGACTIVITY_TAG_VISIBLE : CMD_MAINTAGACTIVITY_TAG_GONE, null);
		}
	}

	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if (id == Skin.getViewId("new_message")) {
			SendActivity.startMeForNewMessage(null, this, false);
		} else if (id == Skin.getViewId("new_group")) {
			MiyinUserActivity.startMe(Config.MAX_GROUP_NUM - 1, ActivityRequestCode.MIYIN_USER_REQUEST_CODE, true, null, this);
		} else if (id == Skin.getViewId("conversation_multiple")) {
			showMultiple(!mAdapter.getShowCheckBoxMode());
		} else if (id == Skin.getViewId("mainlist_style_button")) {
			// The flag is flipped and saved, then given to the adapter before showList re-attaches
			// it, so the visible view picks up the new item layout.
			boolean listStyle = !MiyinPreference.getMainListStyle();
			MiyinPreference.setMainListStyle(listStyle);
			mAdapter.changeListStyle(listStyle);
			showList();
		}
	}

	private TextWatcher searchEditWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String fliter = s.toString().trim();
			// Whitespace-only input counts as no search.
			boolean searching = fliter.length() > 0;
			// Views and adapters are swapped only when searching starts or stops. Each later
			// keystroke just reruns both searches.
			if (searching != mSearching) {
				mSearching = searching;
				// 结果分两次返回，先置空避免另一组为null
				mSearchAdapter.updateContactIds(new int[0]);
				mSearchAdapter.updateConversationIds(new int[0]);
				showList();
			}
			if (searching) {
				mSearch.searchContactForFliter(fliter);
				mSearch.searchConversationForFliter(fliter);
			}
		}
	};

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		case CMD_MULTIPLE_DELETE: // 多项删除已确定
			// After a confirmed delete the toolbar and tab bar come back; the adapter's check-box
			// state is not changed here.
			showTools(true);
			break;
		case CMD_SEARCH_CONTACTION:
		case CMD_SEARCH_CONVERSATION:
			// Results are re-posted to the handler with the command as what and the ids as obj.
			mHandler.obtainMessage(cmdCode, params).sendToTarget();
			break;
		}
		return null;
	}

	@Override
	public void handleServiceMessage(Message message) {
		switch (message.what) {
		case MessageCode.MSG_REFRESH_MAIN_LIST: // 收到新消息，刷新会话列表
			mAdapter.notifyDataSetChanged();
			break;
		case MessageCode.MSG_NET_CONNECT:
		case MessageCode.MSG_NET_DISCONNECT:
			// Both codes share one case, and the tip shows only on disconnect.
			showDisconnectTip(message.what == MessageCode.MSG_NET_DISCONNECT);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The adapter handles its own context menu items first, and unhandled ones go to the
		// default.
		return mAdapter.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// While check boxes are shown, back leaves multi-select and clears the selection instead
		// of leaving the screen.
		if (mAdapter.getShowCheckBoxMode()) {
			showMultiple(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results and results without data are ignored. When no session id is present, -1
		// is passed.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == ActivityRequestCode.DETAIL_REQUEST_CODE) {
				// 会话界面选择退出/解散群，返回会话id
				mAdapter.exitGroup(data.getIntExtra(DetailListAct.KEY_SESSIONID, -1));
			} else if (requestCode == ActivityRequestCode.SETTING_SAFE_REQUEST_CODE) {
				// 设置密码成功后加密长按的会话，param为其位置
				mAdapter.excute(CMD_SETTING_PASSWORD_SUCCESS, data.getStringExtra(SettingInfoActivity.TAG));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
