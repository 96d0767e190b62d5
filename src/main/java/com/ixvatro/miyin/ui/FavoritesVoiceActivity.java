/*
 * Shows the favorited voice messages as a grid grouped by contact, using the map passed in the
 * starting intent. If the map is null or empty, a "no favorites" tip is shown instead. Tapping a
 * cell opens FavoritesDataActivity for that entry and waits for its result. Any deletions reported
 * in that result are removed from the adapter, and the tip replaces the grid once nothing is left.
 */
package com.ixvatro.miyin.ui;

import android.app.Activity;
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

public class FavoritesVoiceActivity extends BaseActivity {

	private FavoritesUserDataAdapter mAdapter = null;

	private HashMap<Integer, ArrayList<Integer>> favoriteVoiceMap = null;

	/**
	 * 提示没有收藏语音
	 */
	private View mNotHaveFavoriteTips = null;

	/**
	 * 收藏用户列表
	 */
	private GridView mDataGridView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("favorites_user_layout"));
		// The map arrives as a serializable extra; a missing extra leaves it null, which initData
		// treats the same as an empty map.
		favoriteVoiceMap = (HashMap<Integer, ArrayList<Integer>>) getIntent().getSerializableExtra("favorite_data");
		initData();
	}

	@Override
	protected void initData() {
		mNotHaveFavoriteTips = findViewById(Skin.getViewId("favorites_not_have_tips"));
		mDataGridView = (GridView) findViewById(Skin.getViewId("favorites_user_gridview"));
		// The adapter, click listener and grid are set up only when there is at least one entry;
		// otherwise mAdapter stays null and only the tip is made visible.
		if (favoriteVoiceMap != null && favoriteVoiceMap.size() > 0) {
			mAdapter = new FavoritesUserDataAdapter(this, favoriteVoiceMap);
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
	 * 点击收藏分类条目处理
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id is narrowed to int and passed together with the adapter item, and the
			// result comes back through onActivityResult under REQUEST_FAVORITE_CODE.
			FavoritesDataActivity.startMe(FavoritesVoiceActivity.this, ActivityRequestCode.REQUEST_FAVORITE_CODE, (int) id, mAdapter.getItem(position), true);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityRequestCode.REQUEST_FAVORITE_CODE && resultCode == Activity.RESULT_OK) {
			ArrayList<Integer> deleteConversationIds = (ArrayList<Integer>) data
					.getSerializableExtra("delete_favorites_data");
			// A missing contact id defaults to 0, which fails the contactId > 0 test, so nothing
			// is removed.
			int contactId = data.getIntExtra("contactionId", 0);
			if (deleteConversationIds != null && contactId > 0) {
				// 更新数据
				mAdapter.removeUserFavoriteData(contactId, deleteConversationIds);
			}
			// This is checked after the removal, so deleting the last remaining favorite swaps the
			// grid for the empty tip.
			if (mAdapter.getCount() <= 0) {
				mNotHaveFavoriteTips.setVisibility(View.VISIBLE);
				mDataGridView.setVisibility(View.GONE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
