/*
 * Builds the face table from R.array.face once per process. Each name gives one char code and one
 * drawable id at the same index, so mCodes.charAt(i) and mIds[i] always describe face i. A face is
 * inserted into text, and shown, as that single char covered by an ImageSpan.
 */
package com.ixvatro.miyin.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ixvatro.miyin.R;

import java.util.ArrayList;

/**
 * 表情表：R.array.face 列出表情图片名，名字即表情在文字中的编码（如 e00d 为字符 U+E00D）
 */
public class Face {
	private static Face instance = null;
	private Resources mRes = null;
	/** 表情编码 */
	private String mCodes = "";
	/** 表情图片id */
	private int[] mIds = null;

	private Face(Context ctx) {
		// Using the application context's resources keeps the singleton from holding an activity.
		mRes = ctx.getApplicationContext().getResources();
		String[] names = mRes.getStringArray(R.array.face);
		mIds = new int[names.length];
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			codes.append((char) Integer.parseInt(names[i], 16));
			mIds[i] = SystemTools.getIdForName(names[i], R.drawable.class);
		}
		mCodes = codes.toString();
	}

	public static synchronized Face getInstance(Context ctx) {
		if (instance == null) {
			instance = new Face(ctx);
		}
		return instance;
	}

	public int getFaceCount() {
		return mIds.length;
	}

	public ArrayList<Drawable> getFaceForIndex(int start, int end) {
		ArrayList<Drawable> list = new ArrayList<Drawable>();
		// The end is clamped to the face count; for example, start 20 and end 40 with 30 faces
		// gives 10 drawables.
		for (int i = start; i < end && i < mIds.length; i++) {
			list.add(mRes.getDrawable(mIds[i]));
		}
		return list;
	}

	// 光标前一个字符或表情的起始位置，负数表示无可删
	public int delete(String text, int cursor) {
		// Every face is one char, so stepping back one position removes a face or a plain
		// character alike.
		return cursor - 1;
	}

	public void addFace(Editable e, int cursor, int faceIndex) {
		// Out-of-range indexes are ignored.
		if (faceIndex < 0 || faceIndex >= mIds.length) {
			return;
		}
		SpannableString s = new SpannableString(mCodes.substring(faceIndex, faceIndex + 1));
		s.setSpan(getSpan(faceIndex), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		e.insert(cursor, s);
	}

	public CharSequence getFaceString(String text) {
		if (text == null) {
			return "";
		}
		SpannableString s = new SpannableString(text);
		for (int i = 0; i < text.length(); i++) {
			// Each char is looked up linearly in mCodes, and chars that are not face codes stay
			// plain text.
			int index = mCodes.indexOf(text.charAt(i));
			if (index >= 0) {
				s.setSpan(getSpan(index), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}

	private ImageSpan getSpan(int index) {
		Drawable d = mRes.getDrawable(mIds[index]);
		// ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return new ImageSpan(d);
	}
}
