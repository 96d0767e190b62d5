/*
 * Presents a grid of app functions and opens the matching screen when one is tapped. initData
 * gives FunctionAdapter an array of function ids. The click listener reads the id back from the
 * tapped position and switches on it, so an id added to the array does nothing until it also gets
 * a case in the switch.
 */
package com.ixvatro.miyin.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixvatro.miyin.adapter.FunctionAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.customviews.Skin;

public class AppFunctionActivity extends BaseActivity {
	
	/**
	 * These values serve both as grid items and as switch keys in the click listener.
	 */
	public static final int FUNCTION_FAVORITE = 0;            //收藏
	public static final int FUNCTION_DELAY_MSG = 1;      //延迟发送
	
	private GridView mFunctionList = null;
	
	private FunctionAdapter mAdapter = null;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast relies on the adapter returning, for each position, the Integer id it was
			// built with.
			int functionId = (Integer) parent.getItemAtPosition(position);
			switch (functionId) {
			 case FUNCTION_FAVORITE:
				 simpleStartActivity(FavoritesMainTabActivity.class);
				break;

			case FUNCTION_DELAY_MSG:
				simpleStartActivity(DelayedDeliverListAct.class);
				break;
			// Ids without a case are ignored.
			default:
				break;
			}
		}};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("app_function_layout"));
		menuExit = true;
		initData();
	}

	@Override
	protected void initData() {
		Integer[] functionIds = new Integer[]{FUNCTION_FAVORITE, FUNCTION_DELAY_MSG };
		mFunctionList = (GridView) this.findViewById(Skin.getViewId("function_list"));
		// A transparent selector hides the grid's press highlight.
		mFunctionList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new FunctionAdapter(this, functionIds);
		mFunctionList.setAdapter(mAdapter);
		mFunctionList.setOnItemClickListener(itemClickListener);
		
	}

	@Override
	protected void onViewClick(View v) {
		
	}

}
