/*
 * Shows favorite images in a grid, or a tip view when there are none. The map from the intent,
 * contact id to image conversation ids, feeds a FavoritesImageAdapter. A tap opens the image
 * viewer over all conversation ids, and a long press opens a menu to cancel one favorite. When the
 * last item is removed, the grid is hidden and the tip is shown.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.FavoritesImageAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.bean.ShowPictureBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesImageActivity extends BaseActivity {

	private FavoritesImageAdapter mAdapter = null;
	private HashMap<Integer, ArrayList<Integer>> favoriteImageMap = null;
	private View mNotHaveFavoriteTips = null;
	private GridView mDataGridView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Skin.getLayout("favorites_image_layout"));
	
		Intent intent = getIntent();
		favoriteImageMap = (HashMap<Integer, ArrayList<Integer>>)intent.getSerializableExtra(FavoritesMainTabActivity.FAVORITE_DATA);
		initData();
	}
	
	@Override
	protected void initData() {
		mNotHaveFavoriteTips = findViewById(Skin.getViewId("favorites_not_have_tips"));
		mDataGridView = (GridView) findViewById(Skin.getViewId("favorites_image_gridview"));
		
		// A null or empty map leaves the adapter null, and no click or long-press listener is
		// attached to the grid.
		if(favoriteImageMap != null && favoriteImageMap.size() > 0){
			mAdapter = new FavoritesImageAdapter(this, favoriteImageMap);
			mDataGridView.setAdapter(mAdapter);
			mDataGridView.setOnItemClickListener(itemClickListener);
			mDataGridView.setOnItemLongClickListener(itemLongClickListener);
			
			mDataGridView.setVisibility(View.VISIBLE);
		} else {
			mNotHaveFavoriteTips.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onViewClick(View v) {
	}
	
	/**
	 * 上下文菜单功能点击处理
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MenuCode.ContentMenuCode.MENU_CANCEL_FAVORITES:
			int conversationId = item.getGroupId();
			// The group id carries the conversation id that contextMenu took from
			// adapter.getItemId.
			mAdapter.removeImageData(conversationId);
			
			if(mAdapter.getCount() <= 0){
				mNotHaveFavoriteTips.setVisibility(View.VISIBLE);
				mDataGridView.setVisibility(View.GONE);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * 长按GridView 创建上下文菜单事件
	 */
	private View.OnCreateContextMenuListener contextMenu = new View.OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// The view passed here is the grid, and its tag holds the position the long-press
			// listener stored just before showContextMenu.
			int selectItem = (Integer)v.getTag();
			// The group id is the adapter's item id for that position, which onContextItemSelected
			// reads back.
			menu.add((int)mAdapter.getItemId(selectItem), MenuCode.ContentMenuCode.MENU_CANCEL_FAVORITES, 0, R.string.detail_longclick_menu_cancel_favorites);
			menu.setHeaderTitle(R.string.detail_longclick_menu_favorites);
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position travels through the tag because the context menu callback receives only
			// the grid view.
			mDataGridView.setTag(position);
			mDataGridView.setOnCreateContextMenuListener(contextMenu);
			mDataGridView.showContextMenu();
			return true;
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ShowPictureBean mShowPictureBean = new ShowPictureBean();
			// The viewer gets every conversation id in adapter order plus the tapped position; for
			// example, tapping the third cell gives selectedPicIndex 2.
			mShowPictureBean.conversationIdList = mAdapter.getAllConversationId();
			mShowPictureBean.selectedPicIndex = position;
			CommonUtil.showImage(mShowPictureBean, FavoritesImageActivity.this);
		}
	};
	
}
