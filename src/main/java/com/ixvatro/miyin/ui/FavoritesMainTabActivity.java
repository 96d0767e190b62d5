/*
 * Loads all favorite conversations on a background thread, sorts them by content type and then
 * builds three tabs for voice, image and text, each receiving its share. onResume opens a progress
 * dialog and starts FavoriteDataInitThread only while pDialog is null, so loading runs once per
 * activity instance. The thread fills three maps keyed by contact id and then posts to mHandler.
 * On the main thread, mHandler dismisses the dialog and calls initData to add the tabs, passing
 * each map as a serializable extra.
 */
package com.ixvatro.miyin.ui;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixvatro.Conversation;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.SystemTools;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesMainTabActivity extends TabActivity {

	private final String tab_voice = "tab_voice";
	private final String tab_image = "tab_image";
	private final String tab_text = "tab_text";
	
	/**
	 * Intent extra key shared with the tab activities and FavoritesDataActivity for the favorite
	 * data they receive.
	 */
	public static final String FAVORITE_DATA = "favorite_data";
	private ProgressDialog pDialog = null;
	private Conversation mConversation = null;
	
	/**
	 * The worker thread writes these maps, and initData reads them after the thread's message
	 * arrives; each map goes from a contact id to that contact's conversation ids of one content
	 * type.
	 */
	private HashMap<Integer, ArrayList<Integer>> favoriteVoiceMap = new HashMap<Integer, ArrayList<Integer>>();
	private HashMap<Integer, ArrayList<Integer>> favoriteImageMap = new HashMap<Integer, ArrayList<Integer>>();
	private HashMap<Integer, ArrayList<Integer>> favoriteTextMap = new HashMap<Integer, ArrayList<Integer>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("favorites_tab"));
        
	}

	private View createIndicatorView(LayoutInflater layoutInflater,TabWidget widge,int iconSelector){
        // Inflated with the tab widget as parent for its layout parameters but not attached,
        // because addTab places the indicator itself.
        View view = layoutInflater.inflate(Skin.getLayoutId("favorites_tab_item"), widge, false);
        ImageView itemView = (ImageView) view.findViewById(Skin.getViewId("favorites_type_item"));
        itemView.setImageResource(iconSelector);
        
        return view;
    }
	
	@Override
	protected void onResume() {
		if(pDialog == null){
			pDialog = SystemTools.openProgressDialog(this,
			getString(R.string.preference_favorite_button),
			getString(R.string.loading_favorite_msg), false);
			pDialog.show();
		
			mConversation = Conversation.getInstance(null);
			new FavoriteDataInitThread().start();
		}
		
		super.onResume();
	}
	
	/**
	 * Created while the activity is constructed, so it delivers on the main thread, where views
	 * may be touched.
	 */
	private Handler mHandler = new Handler(){

		@Override
        public void handleMessage(Message msg){
            
            // The message content is not used; the arrival of any message means loading is done.
            pDialog.dismiss();
            initData();
            
            super.handleMessage(msg);
        }
	};
	
    private void initData(){
		TabHost tabHost = getTabHost();

	
		TabWidget widge = getTabWidget();
		LayoutInflater layoutInflater = getLayoutInflater();
		TabHost.TabSpec spec=null;
		Intent intent = null;
	
		//——语音TAB——
		spec = tabHost.newTabSpec(tab_voice);
        spec.setIndicator(createIndicatorView(layoutInflater, widge, Skin.getDrawableId("favorites_tab_voice_selector")));
		
		intent = new Intent();
		intent.putExtra(FAVORITE_DATA, favoriteVoiceMap);
        intent.setClass(this, FavoritesVoiceActivity.class);
		spec.setContent(intent);
		
		// Tabs are added in the order voice, image, text.
		tabHost.addTab(spec);
		
		//图片TAB
		spec = tabHost.newTabSpec(tab_image);
		spec.setIndicator(createIndicatorView(layoutInflater, widge, Skin.getDrawableId("favorites_tab_image_selector")));
		intent = new Intent();
		intent.putExtra(FAVORITE_DATA, favoriteImageMap);
		intent.setClass(this, FavoritesImageActivity.class);
		spec.setContent(intent);
		
		tabHost.addTab(spec);
		
		//文字TAB
		spec = tabHost.newTabSpec(tab_text);
		spec.setIndicator(createIndicatorView(layoutInflater, widge, Skin.getDrawableId("favorites_tab_text_selector")));
		intent = new Intent();
		intent.putExtra(FAVORITE_DATA, favoriteTextMap);
		intent.setClass(this, FavoritesTextActivity.class);
		spec.setContent(intent);
		
		tabHost.addTab(spec);
		
	}
	
	private class FavoriteDataInitThread extends Thread{
		
		@Override
		public void run() {
			//获取所有收藏会话对应的contactionId
			int[] contactionIds = mConversation.getFavoriteContactionIds();
			
			// For example, a contact with favorites 10 (text) and 11 (image) gives the text map
			// {id:[10]}, the image map {id:[11]} and no voice entry; ids of any other content type
			// are dropped.
			for(int contactionId : contactionIds){
				int[] conversationIds = mConversation.getFavoriteConversationIds(contactionId);
				
				//根据contactionId和conversationIds将数据添加到Map中
				ArrayList<Integer> voiceConversation = new ArrayList<Integer>();
				ArrayList<Integer> imageConversation = new ArrayList<Integer>();
				ArrayList<Integer> textConversation = new ArrayList<Integer>();
				
				for(int conversationId : conversationIds){
					int contentType = mConversation.getContentType(conversationId);
					switch(contentType){
					case MessageBean.MSG_TYPE_TEXT:
						textConversation.add(conversationId);
						break;
					case MessageBean.MSG_TYPE_RECORD:
						voiceConversation.add(conversationId);
						break;
					case MessageBean.MSG_TYPE_IMAGE:
						imageConversation.add(conversationId);
						break;
					}
				}
				
				// Only non-empty lists are stored, so a contact appears in a tab's map only if it
				// has at least one favorite of that type.
				if(voiceConversation.size() > 0){
					favoriteVoiceMap.put(contactionId, voiceConversation);
				}
				
				if(imageConversation.size() > 0){
					favoriteImageMap.put(contactionId, imageConversation);
				}
				
				if(textConversation.size() > 0){
					favoriteTextMap.put(contactionId, textConversation);
				}
			}
			
			// Sent after all contacts are processed, so initData sees complete maps.
			mHandler.sendEmptyMessage(0);
		}
	}
}
