/*
 * Entry screen that routes the user once startup work is done. In development builds it hands off
 * to SettingServiceActivity unless that screen sent the user here. Otherwise it starts and binds
 * the service and posts what_finish, delayed with the splash layout on the first run of the
 * process and immediate after that. The handler checks for an SD card, then opens the
 * introduction, the tab screen or registration, and finishes. onDestroy removes a message still
 * pending.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.InitMiYinData;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;

/**
 * @Description:第一个界面，显示软件开始图片
 */
public class MiyinMainAct extends BaseActivity {
    public static final String TAG = "MiyinMainAct";

    /**
     * Message code posted from onCreate and handled by mHandler.
     */
    private final int what_finish = 1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 进入应用程序前先检查是否存在SDcard
            if (!SystemTools.isExistSdCard()) {
                Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                switch (msg.what) {
                case what_finish:
                    Setting setting = Setting.getInstance(null);            
                    if (setting.isRegister()) {
                        //如果第一次进入先弹出引导界面引导界面
                        if (MiyinPreference.getFirstIntoFlag()) {
                            MiyinPreference.setFirstIntoFlag();
                            MiYinIntroduceActivity.startMe(MiyinMainAct.this, true);
                        }
                        else {
                            simpleStartActivity(MainTabActivity.class);
                        }
                    }
                    else {
                        // Unregistered clients always go to registration, whether or not it is the
                        // first entry.
                        simpleStartActivity(RegisterAct.class);
                    }
                    finish();
                    break;
                default:
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*获取程序进入类型后执行
          第一启动，显示图片等待，查询客户端是否注册
          第二次启动跳过*/
        Log.i(TAG, "onCreate ");
        super.onCreate(savedInstanceState, false);
        isLock = true;

        String setService = getIntent().getStringExtra("SettingServiceActivity");
        // A dev build started without the SettingServiceActivity extra goes to that screen; a
        // launch that carries the extra continues normally.
        if (Config.isDev && setService == null) {
            finish();
            simpleStartActivity(SettingServiceActivity.class);
        } else {
            //创建启动蜜音所需服务
            doStartService();
            doBindService();
            //进入主程序
            if (MiyinApplication.isFirstRun) {
                setContentView(Skin.getLayout("main"));
                MiyinApplication.isFirstRun = false;
                // Waits 2000 ms, leaving the splash image on screen before routing.
                mHandler.sendEmptyMessageDelayed(what_finish, 2000);
                Log.d(TAG, "isFirstRun");
            } else {
                // Later launches route at once, with no layout set.
                mHandler.sendEmptyMessage(what_finish);
                Log.d(TAG, "reRun");
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on the first.
        InitMiYinData.init();       
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void onDestroy() {
        // A splash left before its two seconds opens no further screen.
        mHandler.removeMessages(what_finish);
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

}
