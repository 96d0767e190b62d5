/*
 * Lets the user pick contacts from a list. startMe packs the maximum count, group mode and
 * excluded ids into the intent; onCreate reads them and initData builds a ContactFavoritesAdapter
 * that shares the mSeletorReceiver map. The adapter also gets this activity as a listener, so
 * CMD_CONTACT_CHECKBOX_SELECT refreshes the selected-count title. Text typed in the search box
 * filters the adapter. The add button either starts GroupMemberActivity with the selected ids
 * (group mode) or returns the map as the result.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ContactFavoritesAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.customviews.PullRefreshListView;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @Description:号码选择界面
 */
public class MiyinUserActivity extends BaseActivity implements ICallBackListener{
    /**
     * Set in initData; null until then, which onDestroy checks.
     */
    private ContactFavoritesAdapter mAdapter = null;
    /**
     * Decides what the add button does: start group building, or return the selection to the
     * caller.
     */
    private boolean isBuildGroup = false;
    private static final String KEY_MAX_COUNT = "maxCount";
    private static final String KEY_ADD_MODE = "addMode";
    public static final String KEY_SELECTOR = "selector";
    public static final String KEY_EXCLUDE_IDS = "exclude_ids"; //排除的用户ID
    /**
     * Upper limit on selections, passed to the adapter; 1 when the extra is missing.
     */
    private int mMaxCount;
    /**
     * Keyed by Integer id. This same map is handed to the adapter, and its size drives the title
     * and the result.
     */
    private HashMap<Integer, ContactBean> mSeletorReceiver;// 所有的接受者,用于保存所有的接收人
    private TextView selectContactTitle = null; //当前的选择

    /**
     * @param maxCount : 选择人员最大数
     * @param requestCode : 回应码
     * @param isBuildGroup : 是否创建群还是普通点对点
     * @param excludeIds : 排除的用户ID
     * @param baseActivity : 调用函数者
     */
    public static void startMe(int maxCount, int requestCode, boolean isBuildGroup, ArrayList<Integer> excludeIds, BaseActivity baseActivity) {
        Intent intent = new Intent();
        intent.putExtra(KEY_MAX_COUNT, maxCount);
        intent.putExtra(KEY_ADD_MODE, isBuildGroup);
        intent.putExtra(KEY_EXCLUDE_IDS, excludeIds);
        baseActivity.simpleStartActivityForResult(MiyinUserActivity.class, requestCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Skin.getLayout("miyin_user_list"));

        // Created before initData, because the adapter constructor and refreshTitle both use it.
        mSeletorReceiver = new HashMap<Integer, ContactBean>();
        mMaxCount = getIntent().getIntExtra(KEY_MAX_COUNT, 1);
        isBuildGroup = getIntent().getBooleanExtra(KEY_ADD_MODE, false);
        initData();

    }

    @Override
    protected void initData() {
        findViewById(Skin.getViewId("mainlist_style_button")).setVisibility(View.GONE);
        //快速搜索按钮
        EditText searchEditText = (EditText) findViewById(Skin.getViewId("fast_search_edittext"));
        searchEditText.addTextChangedListener(searchEditWatch);
        hideSoftKeyboard(searchEditText);
        
        PullRefreshListView listView = (PullRefreshListView) findViewById(Skin.getViewId("contact_favorite_listView"));
        // getIntegerArrayListExtra gives null when startMe was not used to add KEY_EXCLUDE_IDS.
        mAdapter = new ContactFavoritesAdapter(this, this, true, getIntent().getIntegerArrayListExtra(KEY_EXCLUDE_IDS), mSeletorReceiver, mMaxCount); 
        listView.setAdapter(mAdapter);

        // 列表不能下拉刷新
        listView.setRefreshEnable(false);
        TextView title = (TextView) findViewById(Skin.getViewId("contact_num_textview"));
        // The count is read once at build time and is not updated when a search filters the list.
        title.setText(getString(R.string.contact_favorite_title, mAdapter.getCount()));
        selectContactTitle = (TextView) findViewById(Skin.getViewId("select_contact_title")); // 已选择的号码
        // Shows the count of the initially empty map, so the title starts at 0.
        refreshTitle();

        findViewById(Skin.getViewId("add_button")).setOnClickListener(mOnClickListener); // 确定
    }

    @Override
    protected void onViewClick(View v) {
        int viewId = v.getId();
        if (viewId == Skin.getViewId("add_button")) {
            if (isBuildGroup) {
                Iterator<Integer> iter = mSeletorReceiver.keySet().iterator();
                int i = 0;
                // Sized to the selection. For example, selecting ids 3 and 9 gives a two-element
                // array in the map's iteration order, which HashMap does not fix.
                int[] contactionIds = new int[mSeletorReceiver.size()];
                while (iter.hasNext()) {
                    contactionIds[i++] = iter.next();
                }
                
                GroupMemberActivity.startMeForBuildGroup(this, contactionIds);
                finish();
            } else {
                Log.d("MiyinUserActivity", "选中的人列表长度：" + mSeletorReceiver.size());
                // HashMap is Serializable, so the whole map goes back under KEY_SELECTOR for
                // onActivityResult.
                setResult(RESULT_OK, new Intent().putExtra(KEY_SELECTOR, mSeletorReceiver));
                finish();
            }
        } 
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Guards against a destroy that happens before initData created the adapter.
        if (mAdapter != null) {
            mAdapter.closeLocationOpt();
        }
        super.onDestroy();
    }

    private TextWatcher searchEditWatch = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        @Override
        public void afterTextChanged(Editable s) {
                String fliter = s.toString();
                // Called after every edit, including one that clears the box to an empty string.
                mAdapter.searchContact(fliter);
        }
    };

    @Override
    public Object excute(int cmdCode, Object params) {
        switch (cmdCode) {
        case CMD_CONTACT_CHECKBOX_SELECT:
            // 更新选择人数标题
            refreshTitle();
            break;
        default:
            break;
        }
        return null;
    }

    private void refreshTitle() {
        // The count is turned into a string with + "" before formatting; for example, three
        // selected contacts pass "3".
        selectContactTitle.setText(getString(R.string.receiveMan_select, mSeletorReceiver.size() + ""));
    }

}
