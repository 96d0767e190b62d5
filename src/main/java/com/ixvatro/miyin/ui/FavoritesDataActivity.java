/*
 * Lists one contact's favorite messages, lets the user cancel favorites, and reports the removed
 * ids back to the caller. startMe packs the mode, contact id and conversation id list into the
 * intent. onCreate unpacks them, and initData builds the header count and the
 * FavoritesDataAdapter. Cancelling from the context menu removes the item through the adapter and
 * recounts. On back, the ids the adapter collected as deleted, if there are any, are returned as a
 * RESULT_OK result together with the contact id.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.FavoritesDataAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.customviews.Skin;

import java.util.ArrayList;

public class FavoritesDataActivity extends BaseActivity {

	public static final String FAVORITES_DATA_MODE = "mode";
	public static final String FAVORITES_DATA_CONTACTION_ID = "contactionId";
	public static final String FAVORITES_DATA_DELETE = "delete_favorites_data";
	
	private FavoritesDataAdapter mAdapter = null;
	private boolean isVoiceMode = false;
	/**
	 * Defaults to 0 when the extra is missing; FavoritesTextActivity ignores a result whose
	 * contact id is not above 0.
	 */
	private int contactionId = 0;
	/**
	 * Conversation ids of this contact's favorites, handed to the adapter at construction; its
	 * size drives the header count.
	 */
	private ArrayList<Integer> mConversationList = null;
	private TextView numText = null;
	
	/**
	 * 启动Activity
	 * @param activity
	 * @param requestCode
	 * @param isVoiceMode : true为语音 fasle为图文消息
	 * @param contactionId
	 * @param conversationList
	 */
	public static void startMe(BaseActivity activity, int requestCode, int contactionId, ArrayList<Integer> conversationList, boolean isVoiceMode){
		Intent intent = new Intent();
		intent.putExtra(FAVORITES_DATA_MODE, isVoiceMode);
		intent.putExtra(FAVORITES_DATA_CONTACTION_ID, contactionId);
		intent.putExtra(FavoritesMainTabActivity.FAVORITE_DATA, conversationList);
		activity.simpleStartActivityForResult(FavoritesDataActivity.class, requestCode, intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("favorites_data_layout"));
		
		setOnCancelKeyCallback(cancelKeyCallback);
		
		Intent intent = getIntent();
		isVoiceMode = intent.getBooleanExtra(FAVORITES_DATA_MODE, false);
		contactionId = intent.getIntExtra(FAVORITES_DATA_CONTACTION_ID, 0);
		// The cast matches the ArrayList<Integer> that startMe stores under this key.
		mConversationList = (ArrayList<Integer>) intent.getSerializableExtra(FavoritesMainTabActivity.FAVORITE_DATA);
	
		initData();
	}
	
	/**
	 * 初始化数据  加载页面控件 传入数据
	 */
	@Override
	protected void initData() {
		numText = (TextView) findViewById(Skin.getViewId("favorites_data_user_name"));
		String text = Contaction.getCaption(contactionId);
		// The header is the contact caption followed by the count tip; for example, a list of 3
		// ids gives the caption and then the tip formatted with 3.
		text += getString(R.string.favorites_num_tips, mConversationList.size());
		numText.setText(text);
		
		ListView listView = (ListView) findViewById(Skin.getViewId("favorites_data_list"));
		mAdapter = new FavoritesDataAdapter(this, mConversationList, isVoiceMode);
		listView.setAdapter(mAdapter);
	}
	
	/** 
	 * 标题栏按钮处理
	 */
	@Override
	protected void onViewClick(View v) {
	}

	/**
	 * 长按会话条目功能处理
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MenuCode.ContentMenuCode.MENU_CANCEL_FAVORITES:
			// Here the group id carries the conversation id itself, not a list position; the
			// header is then rebuilt from the current size of mConversationList.
			int conversationId = item.getGroupId();
			mAdapter.removeFavoriteItem(conversationId);
			
			String text = Contaction.getCaption(contactionId);
			text += getString(R.string.favorites_num_tips, mConversationList.size());
			numText.setText(text);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		mAdapter.removePhoneCallEven();
		super.onDestroy();
	}
	
	private OnCancelKeyCallback cancelKeyCallback = new OnCancelKeyCallback() {
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			
			// The result is set when a tracked, uncancelled back press is released, so it is in
			// place before the activity finishes; with no deletions no result is set. Returning
			// false leaves the key for further handling.
			if (keyCode == KeyEvent.KEYCODE_BACK
	                   && event.isTracking()
	                   && !event.isCanceled()) {
				//判断是否有删除
				ArrayList<Integer> conversationIds = mAdapter.getDeleteConversationIds();
				if(conversationIds.size() > 0){
					Intent intent = new Intent();
					intent.putExtra(FAVORITES_DATA_DELETE, conversationIds);
					intent.putExtra(FAVORITES_DATA_CONTACTION_ID, contactionId);
					setResult(RESULT_OK, intent);
				}
			}
			return false;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;
			
			// Only the first down event of a back press starts tracking, which onKeyUp then checks
			// through isTracking; repeated events are not consumed.
			if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
	            // Tell the framework to start tracking this event
	            event.startTracking();
	            
	            result = true;
	        }
			
			return result;
		}
	};

}
