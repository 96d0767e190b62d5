/*
 * Shows the terms of service by loading the bundled softserver.html asset into a WebView. initData
 * and onViewClick are empty, so a new intent only passes through super.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.customviews.Skin;

public class TermsOfServiceAct extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Skin.getLayout("termsofservice"));
        final WebView webView = (WebView)findViewById(Skin.getViewId("webView_detail"));
        webView.loadUrl("file:///android_asset/softserver.html");
    }

    @Override
    protected void initData() {
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData();
    }

    @Override
    protected void onViewClick(View v) {
    }
}
