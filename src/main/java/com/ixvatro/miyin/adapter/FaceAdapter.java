/*
 * Feeds a list of face drawables to a grid, one cell per drawable, and inflates the item layout
 * only when no recycled view is offered.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvatro.miyin.R;

import java.util.ArrayList;

/**
 * 表情页adapter：每格一个表情，null 为空格
 */
public class FaceAdapter extends BaseAdapter {
	private Context mContext = null;
	/**
	 * The adapter keeps the caller's list itself, so changes to that list show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Drawable> mFaces = null;

	public FaceAdapter(Context context, ArrayList<Drawable> faces) {
		mContext = context;
		mFaces = faces;
	}

	@Override
	public int getCount() {
		return mFaces.size();
	}

	@Override
	public Drawable getItem(int position) {
		return mFaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell still holds its old image, so the drawable is set on every call. A null
		// entry clears the image and leaves an empty cell.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.input_face_page_adapter, null);
		}
		((ImageView) convertView.findViewById(R.id.face_image)).setImageDrawable(getItem(position));
		return convertView;
	}
}
