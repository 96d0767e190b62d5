/*
 * Shows contacts on two pages, favorites at page 0 and all contacts at page 1, either as a plain
 * contact list or, when started through startMe, as a recipient picker that hands the chosen map
 * back to the caller. onCreate reads the intent, inflates both pages, builds one adapter per page
 * and then wires the pager, whose page changes keep the two toggle buttons and the count title in
 * step. A pull on either list goes through onRefreshHandler, which starts a background update
 * check that is also handed mHandler. excute forwards CMD_UPDATE_CONTACT_OK to mHandler, so the
 * toast and list work run on the handler's thread. The two refreshing flags and the two timestamps
 * are shared by these handlers to drop repeated updates and toasts.
 */
package com.ixvatro.miyin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.Contaction;
import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ContactAdapter;
import com.ixvatro.miyin.adapter.ContactFavoritesAdapter;
import com.ixvatro.miyin.adapter.ContactPagerAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.bean.ContactUpdateBean;
import com.ixvatro.miyin.customviews.PullRefreshListView;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.util.HashMap;

public class ContactMainActivity extends BaseActivity implements ICallBackListener {

	public final static String TAG = "ContactMainActivity";

	/**
	 * mHandler answers this code by asking Contaction for a contact sync.
	 */
	private final int WHAT_CONTACTION_REQUEST_SYNC = 10;

	/**
	 * Extra keys for the launching intent; KEY_SELECTOR also names the map in the result intent
	 * built by onViewClick.
	 */
	public static final String KEY_IS_SELECT = "isSelect";
	public static final String KEY_SELECTOR = "selector";
	public static final String KEY_MAX_COUNT = "maxCount";
	public static final String KEY_IS_ONLY_MIYIN = "isOnlyMiyin";

	// 是否启用选择模式
	private boolean mIsSelectMode = false;

	// 选择收件人Title初始化使用
	private TextView selectContactTitle = null;

	// 已选择的收件人
	private HashMap<Integer, ContactBean> mSeletorReceiver;
	// 最大可选收件人数量
	private int mMaxCount;

	/**
	 * 以选择模式启动当前Activity
	 * 
	 * @param activity
	 * @param requestCode
	 * @param isSelect
	 *            未使用，总是以选择模式启动
	 */
	public static void startMe(Activity activity, int requestCode,
			boolean isSelect, HashMap<Integer, ContactBean> receivers,
			int maxCount) {
		// The receivers map travels as a Serializable extra and comes back under the same key when
		// the add button finishes this activity.
		Intent intent = new Intent(activity, ContactMainActivity.class);
		// 是否选择模式
		intent.putExtra(KEY_IS_SELECT, true);
		// 选择联系人
		intent.putExtra(KEY_SELECTOR, receivers);
		// 选择的最大值
		intent.putExtra(KEY_MAX_COUNT, maxCount);

		activity.startActivityForResult(intent, requestCode);
	}

	private EditText searchEdit = null;

	/**
	 * Index 0 is the favorites page and index 1 the all-contacts page, matching the pager
	 * positions and the page_0 and page_1 toggle buttons.
	 */
	private View[] mPagers;

	private ToggleButton mPagers_0_selector = null;

	private ToggleButton mPagers_1_selector = null;

	private TextView mContactTitle;

	private PullRefreshListView mFavoriteContactListView = null;

	private ContactFavoritesAdapter mFavoriteContactAdaptet;
	private PullRefreshListView mAllContactListView = null;

	private ContactAdapter mAllContactAdaptet;
	/**
	 * Each flag is set by a pull on its page and cleared by mHandler when it handles a contact
	 * update; while either is set, a further pull starts no new update thread.
	 */
	private boolean mAllContactRefreshing = false;
	private boolean mFavoriteContactRefreshing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("contact_main"));
		// Paired with doUnbindService in onDestroy.
		doBindService();

		findViewById(Skin.getViewId("mainlist_style_button")).setVisibility(
				View.GONE);

		searchEdit = (EditText) findViewById(Skin.getViewId("fast_search_edittext"));
		searchEdit.addTextChangedListener(searchEditWatcher);

		// 选择联系人
		mIsSelectMode = getIntent().getBooleanExtra(KEY_IS_SELECT, false);

		// In select mode the same map is given to both adapters and later returned by onViewClick;
		// otherwise mSeletorReceiver stays null and refresh stays enabled.
		if (mIsSelectMode) {
			// 选择收件人界面

			// 按钮事件
			findViewById(Skin.getViewId("add_button"))
					.setOnClickListener(mOnClickListener);

			// Callers must pass a non-null map, because refreshSelectTitle reads its size right
			// away.
			mSeletorReceiver = (HashMap<Integer, ContactBean>) getIntent()
					.getSerializableExtra(KEY_SELECTOR);
			// Falls back to Config.MAX_RECEIVER_NUM when the caller sends no limit.
			mMaxCount = getIntent().getIntExtra(KEY_MAX_COUNT, Config.MAX_RECEIVER_NUM);

			selectContactTitle = (TextView) findViewById(Skin
					.getViewId("select_contact_title"));

			// 刷新收件人数量
			refreshSelectTitle();

		} else {
			// 联系人界面
			findViewById(Skin.getViewId("select_receiver_layout")).setVisibility(
					View.GONE);
			menuExit = true;
		}

		// Must be found before the page init methods, since both write the count into this view.
		mContactTitle = (TextView) findViewById(Skin
				.getViewId("contact_num_textview"));

		mPagers_0_selector = (ToggleButton) findViewById(Skin
				.getViewId("page_0"));
		mPagers_1_selector = (ToggleButton) findViewById(Skin
				.getViewId("page_1"));

		LayoutInflater mLi = getLayoutInflater();

		mPagers = new View[2];
		mPagers[0] = mLi.inflate(R.layout.contact_favorite, null);
		mPagers[1] = mLi.inflate(R.layout.contact_all, null);

		initContactFavorite(mPagers[0]);

		initContactAll(mPagers[1]);

		// Runs last because it needs both pages, both adapters and the toggle buttons.
		initPager();
	}

	@Override
	protected void onStart() {
		// Recounts on every start, using whichever page's toggle is checked.
		refreshTitle();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void handleServiceMessage(Message message) {
		super.handleServiceMessage(message);
		switch (message.what) {
		case CMD_UPDATE_CONTACT_OK:
			Log.d(TAG, "handleServiceMessage CMD_UPDATE_CONTACT_OK");
			// Updates within 300 ms of the last handled one are ignored; with one at 0 ms, a
			// second at 200 ms is dropped and one at 350 ms notifies both adapters.
			if (System.currentTimeMillis() - refreshDataTime > 300) {
				refreshDataTime = System.currentTimeMillis();
				if (mAllContactAdaptet != null) {
					mAllContactAdaptet.notifyDataSetChanged();
				}
				if (mFavoriteContactAdaptet != null) {
					mFavoriteContactAdaptet.notifyDataSetChanged();
				}

				refreshDataTime = System.currentTimeMillis();

				refreshTitle();
			}
			break;

		default:
			break;
		}
	}

	private void refreshTitle() {
		String titleText = "";
		// The page 0 toggle decides the page; when it is unchecked the all-contacts count is
		// shown.
		if (mPagers_0_selector.isChecked()) {
			// 收藏的联系人界面
			titleText = getString(R.string.contact_favorite_title, ""
					+ mFavoriteContactAdaptet.getCount());

		} else {
			// 全部联系人界面
			titleText = getString(R.string.contact_all_title, ""
					+ mAllContactAdaptet.getCount());
		}

		mContactTitle.setText(titleText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// 按输入内容过滤当前页的联系人
	private TextWatcher searchEditWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String fliter = s.toString();
			// The filter goes only to the visible page's adapter, so text typed on one page does
			// not filter the other.
			if (mPagers_1_selector.isChecked()) {
				// 全部联系人界面
				mAllContactAdaptet.searchContact(fliter);

			} else {
				// 收藏的联系人界面
				mFavoriteContactAdaptet.searchContact(fliter);

			}
		}

	};
	private long refreshToastTime = 0;
	private long refreshDataTime = 0;

	private void initContactFavorite(View mView) {

		mFavoriteContactListView = (PullRefreshListView) mView
				.findViewById(Skin.getViewId("contact_favorite_listView"));

		mFavoriteContactListView.setOnRefreshHandler(onRefreshHandler);

		// 选择收件人模式
		if (mIsSelectMode) {
			mFavoriteContactListView.setRefreshEnable(false);
		}

		mFavoriteContactAdaptet = new ContactFavoritesAdapter(this, this,
				mIsSelectMode, null, mSeletorReceiver, mMaxCount);

		mFavoriteContactListView.setAdapter(mFavoriteContactAdaptet);

		mFavoriteContactListView.setOnItemClickListener(mListItemClickListener);

		// initContactAll and initPager overwrite this text later in onCreate.
		mContactTitle.setText(getString(R.string.contact_favorite_title, ""
				+ mFavoriteContactAdaptet.getCount()));
	}

	private void initContactAll(View mView) {
		mAllContactListView = (PullRefreshListView) mView
				.findViewById(Skin.getViewId("contact_all_listView"));

		mAllContactListView.setOnRefreshHandler(onRefreshHandler);

		// 选择收件人模式
		if (mIsSelectMode) {
			mAllContactListView.setRefreshEnable(false);
		}
		mAllContactAdaptet = new ContactAdapter(this, this, mIsSelectMode,
				mSeletorReceiver, mMaxCount);

		mAllContactListView.setAdapter(mAllContactAdaptet);

		mAllContactListView.setOnItemClickListener(mListItemClickListener);

		mContactTitle.setText(getString(R.string.contact_all_title, ""
				+ mAllContactAdaptet.getCount()));
	}

	private void initPager() {
		ViewPager mViewPager = (ViewPager) findViewById(Skin
				.getViewId("viewpagerLayout"));

		ContactPagerAdapter mContactPagerAdapter = new ContactPagerAdapter(
				mPagers);
		mViewPager.setAdapter(mContactPagerAdapter);
		// Starts on the favorites page, so page 0's toggle is checked to match.
		int currentPage = 0;
		// 初始显示的是收藏的联系人
		mViewPager.setCurrentItem(currentPage);
		mPagers_0_selector.setChecked(true);

		// 刷新标题
		mContactTitle.setText(getString(R.string.contact_favorite_title, ""
				+ mFavoriteContactAdaptet.getCount()));
		// 设置监听
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Position 0 means favorites and any other position means all contacts; the header
				// reset is skipped in select mode, where pulling is disabled.
				boolean pageSelect = false;
				if (position == 0) {
					pageSelect = true;
					// 选择收件人模式
					if (!mIsSelectMode) {
						mFavoriteContactListView.resetHeadView();
					}

				} else {
					// 选择收件人模式
					if (!mIsSelectMode) {
						mAllContactListView.resetHeadView();
					}
				}

				mPagers_0_selector.setChecked(pageSelect);
				mPagers_1_selector.setChecked(!pageSelect);

				// 刷新标题
				refreshTitle();
			}

		});



	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_UPDATE_CONTACT_OK:
				// Whole update is skipped within 3000 ms of the last handled one, flags included;
				// with updates at 0 ms and 2000 ms the second neither toasts nor completes a
				// pending refresh.
				if (System.currentTimeMillis() - refreshToastTime > 3000) {
					Toast.makeText(ContactMainActivity.this,
							R.string.ContactupdateNext, Toast.LENGTH_SHORT)
							.show();
					refreshToastTime = System.currentTimeMillis();

					if (mAllContactRefreshing) {
						mAllContactListView.onRefreshComplete();

						// 主线程中刷新数据
						if (mAllContactAdaptet != null) {
							mAllContactAdaptet.notifyDataSetChanged();
						}
					}
					if (mFavoriteContactRefreshing) {
						mFavoriteContactListView.onRefreshComplete();

						// 主线程中刷新数据
						if (mFavoriteContactAdaptet != null) {
							mFavoriteContactAdaptet.notifyDataSetChanged();
						}

					}

					// Both flags are cleared even if only one page was refreshing, which lets the
					// next pull start a new update thread.
					mAllContactRefreshing = false;
					mFavoriteContactRefreshing = false;
				}

				break;

			case WHAT_CONTACTION_REQUEST_SYNC:
				Log.d(TAG, "contactionRequestSync");
				Contaction.contactionRequestSync();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The all-contacts list is matched by id; any other list is treated as the favorites
			// list.
			int vid = parent.getId();
			// 选择联系人模式,点击Item触发CheckBox
			if (mIsSelectMode) {

				if (vid == R.id.contact_all_listView) {
					// Relies on the adapter storing its ViewHolder as the row's tag; clicking the
					// checkbox lets the adapter apply its own selection rules.
					ContactAdapter.ViewHolder viewHolder = (ContactAdapter.ViewHolder) view
							.getTag();

					viewHolder.isReceiver_checkbox.performClick();

				} else {
					ContactFavoritesAdapter.ViewHolder viewHolder = (ContactFavoritesAdapter.ViewHolder) view
							.getTag();
					viewHolder.checkBox.performClick();
				}

			} else {

				// The adapter's item id is narrowed to int and used as the contact id.
				long itemId = parent.getAdapter().getItemId(position);

				int conationId = (int) itemId;

				// Favorites rows always open the chat; all-contacts rows open contact details when
				// contactionIsJQr returns less than 1.
				if (vid == R.id.contact_all_listView
						&& Contaction.getInstance(null, ContactMainActivity.this)
								.contactionIsJQr(conationId) < 1) {
					// 非密语用户进入联系人详情
					ContactContentActivity.startMe(conationId, true, ContactContentActivity.MODEL_CONTACT_INFO,
							ContactMainActivity.this);
				} else {
					
					// 密语用户进入聊天详情
					ContactBean bean = (ContactBean) parent.getAdapter().getItem(position);
					// The chat session is looked up by the contact's phone number.
					int sessionId = Session.getInstance(null).getSessionIdByAccount(bean.phone);
					DetailListAct.startMe(ContactMainActivity.this, sessionId);
				}

			}

		}
	};

	@Override
	protected void initData() {

	}

	@Override
	protected void onViewClick(View v) {

		int vid = v.getId();

		// 添加收件人
		if (vid == Skin.getViewId("add_button")) {

			// Returns the selection map under KEY_SELECTOR to the caller of startMe.
			setResult(RESULT_OK, new Intent().putExtra(KEY_SELECTOR,
					mSeletorReceiver));
			this.finish();
		}

	}

	@Override
	public Object excute(int cmd, Object obj) {
		switch (cmd) {
		
		// 联系人更新，刷新列表界面
		case CMD_UPDATE_CONTACT_OK:
			mHandler.sendEmptyMessage(CMD_UPDATE_CONTACT_OK);
			break;
			
		// 更新收件人
		case CMD_CONTACT_CHECKBOX_SELECT:

			refreshSelectTitle();
			
			break;
		}

		return null;
	}

	/**
	 * Redraws both lists so checkbox states match the map, then shows the number of selected
	 * recipients from the map's size.
	 */
	private void refreshSelectTitle() {
		if(mAllContactAdaptet != null){
			mAllContactAdaptet.notifyDataSetChanged();
		}
		if(mFavoriteContactAdaptet != null){
			mFavoriteContactAdaptet.notifyDataSetChanged();
		}
		selectContactTitle.setText(getString(R.string.receiveMan_select, ""
				+ mSeletorReceiver.size()));
	}

	// 刷新列表
	private Handler onRefreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Without a service connection both lists get refreshErr, a centered toast is shown
			// and no update thread starts.
			if (!MiyinApplication.isConnectService) {
				mAllContactListView.refreshErr();
				mFavoriteContactListView.refreshErr();

				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.disConnect_tips, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {

				// 初始化联系人列表 ,开线程
				if (!mAllContactRefreshing && !mFavoriteContactRefreshing) {
					// At most one check thread is started while no refresh is pending; a pull on
					// the other page during that time only sets that page's flag.
					new Thread() {
						@Override
						public void run() {
							ContactUpdateBean.checkUpdate(
									ContactMainActivity.this, mHandler);
						}
					}.start();
				}

				// The flag is set for the visible page only, so mHandler completes just the lists
				// that were pulled.
				if (mPagers_0_selector.isChecked()) {

					mFavoriteContactRefreshing = true;

				} else if (mPagers_1_selector.isChecked()) {

					mAllContactRefreshing = true;
				}

				super.handleMessage(msg);
			}
		}
	};

}
