/*
 * Shows the about screen from the skin's "about" layout, fills in a version label and opens the
 * site named by the website string resource when the company info view is tapped.
 */
package com.ixvatro.miyin.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.SystemTools;

public class AboutMiyinActivity extends BaseActivity {

	private TextView versionText = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("about"));
		initData();
	}

	@Override
	protected void initData() {
		this.findViewById(Skin.getViewId("companyInfo")).setOnClickListener(mOnClickListener);
		this.versionText = (TextView) this.findViewById(Skin.getViewId("about_version"));
		// The version label is this fixed literal, not a value read from the installed package.
		versionText.setText("v3.0.0");
	}

	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if(id == Skin.getViewId("companyInfo")){
			SystemTools.openUrl("http://" + getString(R.string.website), this);
		}
	}

}
