/*
 * Collects a remark for one conversation and saves it as a favorite. startMe puts the conversation
 * id into an intent, and onCreate reads it back with -1 as the default when it is absent. The save
 * button passes that id and the typed remark to Conversation.setAddFavorite and then closes the
 * screen.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvatro.Conversation;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;

public class AddFavortieActivity extends BaseActivity implements ICallBackListener{
	public static final String TAG = "AddFavortieActivity";
	public static final String KEY_ID = "converSationId";
	private Button saveButton = null;
	private EditText editText = null;
	private int converSationId = -1;
	
	/**
	 * Opens the screen through the caller's simpleStartActivity, with the id stored under KEY_ID.
	 */
	public static void startMe(int converSationId, BaseActivity activity){
		Intent intent = new Intent();
		intent.putExtra(KEY_ID, converSationId);
		activity.simpleStartActivity(AddFavortieActivity.class, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(Skin.getLayout("add_favorties_layout"));
		this.converSationId = this.getIntent().getIntExtra(KEY_ID, -1);
		initData();
	}

	@Override
	protected void initData() {
		saveButton = (Button)this.findViewById(Skin.getViewId("save_fovorites_button"));
		editText = (EditText) this.findViewById(Skin.getViewId("remark_edit"));
		saveButton.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onViewClick(View v) {
		int id = v.getId();
		if(id == Skin.getViewId("save_fovorites_button")){
			String remark = editText.getText().toString();
			if(TextUtils.isEmpty(remark)){
				remark = "";
			}
			// The id is whatever onCreate read, so a launch without KEY_ID sends -1 here.
			Conversation.setAddFavorite(converSationId, remark); 
			finish();
		
		}
	}

	/**
	 * No callback commands are handled here; every command returns null.
	 */
	@Override
	public Object excute(int cmdCode, Object params) {
		return null;
	}

}
