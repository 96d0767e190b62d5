/*
 * Hosts the main screen as four tabs, each running its own activity, with icon-and-text indicators
 * built by createIndicatorView. onCreate and onNewIntent first open a chat detail screen when the
 * incoming intent carries a session id. onCreate then sets the skinned layout, stores this
 * instance in the static callback and builds the tabs. onResume asks Login for a version check at
 * most once, guarded by application-wide flags. excute, reached through callback, marks the
 * settings tab as having a new version, may start the download, and hides or shows the tab strip.
 */
package com.ixvatro.miyin.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixvatro.Login;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Log;

/*
 * 
 * 主界面切屏
 */
public class MainTabActivity extends TabActivity implements ICallBackListener {
    private static final String TAG = "MainTabActivity";
    /**
     * Tag strings passed to newTabSpec, one per tab in the order they are added.
     */
    private final String tab_talk = "tab_talk";
    private final String tab_contacts = "tab_contacts";
    private final String tab_function = "tab_function";
    private final String tab_setting = "tab_setting";
    /**
     * Indicator of the settings tab, kept so excute can reveal its new-version mark after the tabs
     * exist; null until addTab runs.
     */
    private View preferenceTabView = null;
    /**
     * Set only inside onResume, so once non-null this instance never asks for the version check
     * again.
     */
    private Login mLogin = null;
    /**
     * Tab strip that excute hides or shows; assigned in addTab.
     */
    private TabWidget widge = null;

    /**
     * Static handle assigned in onCreate so other components can send commands through excute. It
     * points at the last created instance, and onDestroy clears it while it still points here.
     */
    public static ICallBackListener callback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The chat launch is requested before the tabs are built, so a session id in the launch
        // intent opens DetailListAct alongside the tab screen.
        startNewChat(getIntent());
        super.onCreate(savedInstanceState);
        // Stays true while this screen exists; onDestroy sets it back to false.
        MiyinApplication.isOpeningUI = true;
        setContentView(Skin.getLayout("main_tab"));
        // Registered before addTab, which is why excute checks preferenceTabView for null before
        // using it.
        callback = this;
        addTab();

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // An intent delivered to an existing instance can still open a chat; the tabs are not
        // rebuilt here.
        startNewChat(intent);
        super.onNewIntent(intent);    
        
    }

    private void startNewChat(Intent intent){
        // -1 marks a missing extra. For example, key_sessionId 7 starts DetailListAct with 7,
        // while an intent without it starts nothing.
        int sessionId = intent.getIntExtra("key_sessionId", -1);

        if (sessionId!= -1) {
            Intent newMsgIntent = new Intent();
            newMsgIntent.setClass(this, DetailListAct.class);
            newMsgIntent.putExtra("key_sessionId", sessionId);
            startActivity(newMsgIntent);
        }
    }
    

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 登录成功后检查版本信息
        if (MiyinApplication.isConnectService && !MiyinApplication.isCheckedVersion) {           
            // isCheckedVersion is set before the request, so a later resume of this or another
            // instance skips the check.
            if (mLogin == null) {
                MiyinApplication.isCheckedVersion = true;
                mLogin = Login.getInstance(this);
                mLogin.netCheckUpdateVersion(Config.VESION);
            }            
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        MiyinApplication.isOpeningUI = false;
        // Cleared only while it still points here, so a newer instance that already replaced it
        // keeps its registration.
        if (callback == this) {
            callback = null;
        }
        super.onDestroy();
    }

    /* Tabhost添加选项卡的方法 */
    private void addTab() {
        TabHost tabHost = getTabHost();// 事先写好一个主界面的XML文件，使用getTabHost()方法载入。
        widge = getTabWidget();// 使用这个方法可以得到一个TabWidget对象。
        LayoutInflater inflater = getLayoutInflater();

        // 模块一 
        TabSpec tab1 = tabHost.newTabSpec(tab_talk);
        tab1.setIndicator(createIndicatorView(inflater, widge, Skin.getDrawableId("tab_talk_icon_seletor"),
                R.string.tab_talk));
        Intent talkIntent = new Intent();
        talkIntent.setClass(this, MainListAct.class);
        tab1.setContent(talkIntent);
        tabHost.addTab(tab1);

        // 模块二
        TabSpec tab2 = tabHost.newTabSpec(tab_contacts);
        tab2.setIndicator(createIndicatorView(inflater, widge, Skin.getDrawableId("tab_contacts_icon_seletor"),
                R.string.tab_contacts));
        Intent contactIntent = new Intent();
        contactIntent.setClass(this, ContactMainActivity.class);
        tab2.setContent(contactIntent);
        tabHost.addTab(tab2);

        // 模块三
        TabSpec tab3 = tabHost.newTabSpec(tab_function);
        tab3.setIndicator(createIndicatorView(inflater, widge, Skin.getDrawableId("tab_function_icon_seletor"),
                R.string.tab_function));
        Intent functionIntent = new Intent();
        functionIntent.setClass(this, AppFunctionActivity.class);
        tab3.setContent(functionIntent);
        tabHost.addTab(tab3);

        // 模块四
        TabSpec tab4 = tabHost.newTabSpec(tab_setting);
        preferenceTabView = createIndicatorView(inflater, widge, Skin.getDrawableId("tab_setting_icon_seletor"),
                R.string.tab_setting);
        // When the new version is already known at build time, the mark is shown at once;
        // otherwise excute can reveal it later.
        if (Login.HAVE_NEW_VERSION) {
            View newView = preferenceTabView.findViewById(Skin.getViewId("textView_new"));
            newView.setVisibility(View.VISIBLE);
        }
        tab4.setIndicator(preferenceTabView);
        Intent PreferenceSettingIntent = new Intent();
        PreferenceSettingIntent.setClass(this, PreferenceSettingAct.class);
        tab4.setContent(PreferenceSettingIntent);
        tabHost.addTab(tab4);
    }

    private View createIndicatorView(LayoutInflater inflater, TabWidget widge, int tabStyle, int tabName) {
        // 生成View并设置图片与文字
        View tabIndicatorView = inflater.inflate(Skin.getLayoutId("main_tab_item"), widge, false);
        TextView indicatorTxt = (TextView) tabIndicatorView.findViewById(Skin.getViewId("textView_tabItem"));
        // tabStyle is a drawable resource id placed in the top slot, above the label; 0 leaves the
        // other sides empty.
        indicatorTxt.setCompoundDrawablesWithIntrinsicBounds(0, tabStyle, 0, 0);
        indicatorTxt.setText(tabName);
        return tabIndicatorView;
    }

    @Override
    public Object excute(int cmdCode, Object params) {
        switch (cmdCode) {
        case CMD_CHECKVERSION_STATE:
            // Null before addTab has run, so the mark is skipped while the download prompt below
            // still runs.
            if (preferenceTabView != null) {
                View newView = preferenceTabView.findViewById(Skin.getViewId("textView_new"));
                newView.setVisibility(View.VISIBLE);
            }
            // 提示版本更新
            String appVersion = Config.VESION;
            // Prompt is true whenever the running version differs from the one stored, and a
            // changed version is stored first.
            boolean prompt = true;
            String newVersion = MiyinPreference.getAppVersion();
            if (!appVersion.equals(newVersion)) { // 新版本
                MiyinPreference.setAppVersion(appVersion);
            } else { // 相同版本
                // Same version: the stored flag decides. For example, stored "1.0" with
                // Config.VESION "1.1" prompts once and clears the flag; the next command with
                // "1.1" reads false and does not prompt.
                prompt = MiyinPreference.getShowVersionFlag();
            }
            if (prompt) {
                // Cleared before the download so the same version is offered only once.
                MiyinPreference.setShowVersionFlag(false); // 相同版本只显示一次
                CommonUtil.downloadNewVersionApp(getApplicationContext());
            }
            break;
        case CMD_MAINTAGACTIVITY_TAG_GONE:
            widge.setVisibility(View.GONE);
            break;
        case CMD_MAINTAGACTIVITY_TAG_VISIBLE:
            widge.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
        // Every command returns null.
        return null;
    }
}
