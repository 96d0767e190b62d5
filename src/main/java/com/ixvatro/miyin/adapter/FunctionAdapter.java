/*
 * Renders the app's function menu. Each Integer function id is mapped to a label, a background
 * selector and a top drawable. The ids are constants from AppFunctionActivity, and only the
 * favorites and delayed-message ids get styling.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.ui.AppFunctionActivity;

/**
 * 功能列表adapter
 */
public class FunctionAdapter extends ArrayAdapter<Integer> {
	/** 上下文对象  */
	private Context mContext = null;
	
	public FunctionAdapter(Context context, Integer[] objects) {
		// Resource 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view.
		super(context, 0, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.function_list_adapter, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		int functionId = getItem(position);
		// Ids other than the two constants fall to default and change nothing, so a recycled view
		// keeps the styling it had before.
		switch (functionId) {
			// 收藏夹
			case AppFunctionActivity.FUNCTION_FAVORITE:
				viewHolder.functionItem.setText(R.string.preference_favorite_button);
				viewHolder.functionItem.setBackgroundResource(R.drawable.function_favorite_bg_selector);
				viewHolder.functionItem.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.function_favorite_drawtop_selector, 0, 0);
				viewHolder.functionItem.invalidate();
				break;
				
			// 定时
			case AppFunctionActivity.FUNCTION_DELAY_MSG:
				viewHolder.functionItem.setText(R.string.preference_timer_button);
				viewHolder.functionItem.setBackgroundResource(R.drawable.function_delay_bg_selector);
				viewHolder.functionItem.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.function_delay_drawtop_selector, 0, 0);
				viewHolder.functionItem.invalidate();
				break;
				
			default:
				break;
		}
		return convertView;
	}
	
	/**
	 * ViewHolder
	 */
	private class ViewHolder{
		private TextView functionItem = null;
		
		public ViewHolder(View view){
			functionItem = (TextView) view.findViewById(R.id.function_item_textview);
		}
	}

}
