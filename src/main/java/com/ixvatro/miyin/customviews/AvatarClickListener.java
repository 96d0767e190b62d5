/*
 * Click handler for an avatar view: whatever view is clicked, it opens the contact content screen
 * by handing the contact id, detail flag, model value and activity stored at construction to
 * ContactContentActivity.startMe.
 */
package com.ixvatro.miyin.customviews;

import android.view.View;

import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.ui.ContactContentActivity;

public class AvatarClickListener implements View.OnClickListener
{
	private boolean canOpenDetail = false;
	private int mContactId = 0;
	private int model = 0;
	private BaseActivity mBaseActivity = null;
	
	public AvatarClickListener(int contactId, boolean canOpenDetail , int model , BaseActivity baseActivity)
	{
		this.mContactId = contactId;
		this.canOpenDetail = canOpenDetail;
		this.model = model;
		this.mBaseActivity = baseActivity;
	}

	@Override
	public void onClick(View v)
	{
		ContactContentActivity.startMe(mContactId, canOpenDetail,model , mBaseActivity);
	}

}
