/*
 * A developer screen that edits the server address and port stored in MiyinPreference, and can
 * copy the app's database file out. initData fills both fields from preferences. The yes button
 * saves them, finishes the screen and opens MiyinMainAct. The copy button copies vms2.db from the
 * data directory to the download path.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.Log;

public class SettingServiceActivity extends BaseActivity {
    private EditText ipEditText = null;
    private EditText portEditText = null;
    private Button yesBtn = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.dev_setting_ip_layout);
        initData();
    }
    
    @Override
    protected void initData() {
        yesBtn = (Button)findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(mOnClickListener);
        findViewById(R.id.copy_btn).setOnClickListener(mOnClickListener);
        ipEditText = (EditText)findViewById(R.id.edittext_ip);
        ipEditText.setText(MiyinPreference.getServer());
        portEditText = (EditText)findViewById(R.id.edittext_port);
        // The port is stored as an int, so it is turned into text for the field.
        portEditText.setText(MiyinPreference.getServerPort() + "");
    }

    @Override
    protected void onViewClick(View v) {
        switch(v.getId()) {
            case R.id.yes_btn :
                // The address is saved as typed after trimming; only the port is parsed.
                String ip = ipEditText.getText().toString().trim();
                int port;
                try {
                    port = Integer.parseInt(portEditText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // No whole decimal number in the port field: nothing is saved and the screen
                    // stays open.
                    break;
                }
                Log.d(TAG, "设置IP为：" + ip);
                // Both values are saved before MiyinMainAct is opened, so the new screen reads the
                // new server settings.
                MiyinPreference.setServer(ip);
                MiyinPreference.setServerPort(port);
                finish();
                Intent intent=new Intent();
                // The extra uses this class's TAG as both its key and its value.
                intent.putExtra(TAG, TAG);
                simpleStartActivity(MiyinMainAct.class, intent);             
                break;
          case R.id.copy_btn :
              FileUtil.copyFile(MiyinPreference.getDataDirPath() + "/vms2.db", Config.APP_DOWNLOAD_PATH + "vms2.db");
              break;
          default:
              break;
        }
    }

    public static final String TAG = "SettingServiceActivity";
}
