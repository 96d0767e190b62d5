/*
 * Shows the contacts that have favorite text messages in a grid, or a tip when there are none.
 * Tapping a contact opens FavoritesDataActivity in text mode with that contact's ids. Its result
 * lists the cancelled favorites, which are removed from the adapter, and the grid gives way to the
 * tip once it is empty.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixvatro.miyin.adapter.FavoritesUserDataAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.customviews.Skin;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesTextActivity extends BaseActivity {

	private FavoritesUserDataAdapter mAdapter = null;
	private HashMap<Integer, ArrayList<Integer>> favoriteTextMap = null;
	private View mNotHaveFavoriteTips = null;
	private GridView mDataGridView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Skin.getLayout("favorites_user_layout"));
		
		Intent intent = getIntent();
		favoriteTextMap = (HashMap<Integer, ArrayList<Integer>>)intent.getSerializableExtra(FavoritesMainTabActivity.FAVORITE_DATA);
		
		initData();
	}
	
	@Override
	protected void initData() {
		mNotHaveFavoriteTips = findViewById(Skin.getViewId("favorites_not_have_tips"));
		mDataGridView = (GridView) findViewById(Skin.getViewId("favorites_user_gridview"));
		
		if(favoriteTextMap != null && favoriteTextMap.size() > 0){			
			mAdapter = new FavoritesUserDataAdapter(this, favoriteTextMap);
			mDataGridView.setAdapter(mAdapter);	
			mDataGridView.setOnItemClickListener(itemClickListener);

			mDataGridView.setVisibility(View.VISIBLE);
		} else {
			mNotHaveFavoriteTips.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onViewClick(View v) {
	}
	
	/**
	 * 跳转到FavoritesDataActivity界面的回调处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == ActivityRequestCode.REQUEST_FAVORITE_CODE){
			if (resultCode == RESULT_OK) {
				ArrayList<Integer> deleteConversationIds = (ArrayList<Integer>) data
						.getSerializableExtra(FavoritesDataActivity.FAVORITES_DATA_DELETE);
				// A missing contact id reads as 0 and, like a null list, skips the removal.
				int contactId = data.getIntExtra(FavoritesDataActivity.FAVORITES_DATA_CONTACTION_ID, 0);
				
				if(deleteConversationIds != null && contactId > 0){
					mAdapter.removeUserFavoriteData(contactId, deleteConversationIds);
				}
				
				// Checked after any removal, so cancelling the last contact's favorites swaps the
				// grid for the tip.
				if(mAdapter.getCount() <= 0){
					mNotHaveFavoriteTips.setVisibility(View.VISIBLE);
					mDataGridView.setVisibility(View.GONE);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id is passed as the contact id and the adapter item as that contact's
			// conversation id list; false selects text rather than voice mode, and the request
			// code routes the result back to onActivityResult.
			FavoritesDataActivity.startMe(FavoritesTextActivity.this, ActivityRequestCode.REQUEST_FAVORITE_CODE, (int)id, mAdapter.getItem(position),false);
		}
	};
	
}
