/*
 * List adapter that shows contact ids from the shared Contaction model. It runs in a plain mode,
 * with invite buttons for non-app users, or in a selection mode, where checkboxes fill a
 * caller-owned map capped at maxCount. The adapter registers itself with Contaction as a listener,
 * so update and search-result events arrive through excute, which posts them to mHandler; the
 * handler replaces mContactIds and refreshes the list. searchContact switches between the full
 * list and MiYinSearch results, and mIsSearchMode decides whether search results are accepted.
 */
package com.ixvatro.miyin.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.MiYinSearch;
import com.ixvatro.miyin.util.SystemTools;

import java.util.HashMap;

public class ContactAdapter extends BaseAdapter implements ICallBackListener {

	private BaseActivity mParentActivity = null;
	/**回调接口*/
	private ICallBackListener mCallback = null;
	/** 接收列表*/
	private HashMap<Integer, ContactBean> mSeletorReceiver = null;
	/** 限制人数*/
	private int mMaxCount;
	/** 上下文*/
	private Context mContext;
	//数据模型
	private Contaction mContaction;
	/** 联系人列表*/
	private int[] mContactIds;
	/** 搜索实体类，用于搜索过滤*/
	private MiYinSearch mSearchForFliter = null;
	/** 是否是选择模式*/
	private boolean mIsSeletorMode = false;
	/** 是否搜索模式*/
	private boolean mIsSearchMode = false;
	
	public ContactAdapter(BaseActivity actFun, ICallBackListener listener, boolean isSeletorMode, HashMap<Integer, ContactBean> seletorReceiver, int maxCount){
		mParentActivity = actFun;
		mCallback = listener;
		mIsSeletorMode = isSeletorMode;
		mSeletorReceiver = seletorReceiver;
		mMaxCount = maxCount;
		// The activity also serves as the Context for the model, the search and the toasts.
		mContext = mParentActivity;
		// 获取数据模型
		mContaction = Contaction.getInstance(this, mContext);
		mSearchForFliter = new MiYinSearch(mContaction,null,this);
		// 选择模式取 0，否则取 1
		mContactIds = mContaction.getContactionIdsByPingYin(null, mIsSeletorMode ? 0 : 1);
	}
	
	@Override
	public int getCount() {
		// The row count follows whichever id array is current; the handler and searchContact
		// replace that array as a whole.
		return mContactIds.length;
	}

	@Override
	public ContactBean getItem(int position) {
		// Builds a new ContactBean from the model on every call, looked up by the contact id
		// rather than by the position.
		return ContactBean.parseContactBean(mContaction, (int)getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		// Returns the contact id stored at that position, not the position itself.
		return mContactIds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = Skin.getLayout("contact_all_item");
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Hides the nickname and invite views first, so a recycled row does not keep them from the
		// contact it showed before.
		viewHolder.initState();
		
		ContactBean contactBean = getItem(position);
		viewHolder.nameTextView.setText(contactBean.name);
		viewHolder.nameTextView.setTag(contactBean);
		if (mIsSeletorMode) {
			viewHolder.isReceiver_checkbox.setVisibility(View.VISIBLE);
			ContactBean tempContactBean = mSeletorReceiver.get(contactBean.id);
			// The tag is set and the listener attached before setChecked, so any state change that
			// setChecked fires applies to this row's contact, not to the one the recycled view
			// showed before.
			viewHolder.isReceiver_checkbox.setTag(contactBean);
			viewHolder.isReceiver_checkbox.setOnCheckedChangeListener(checkboxChangeListener);
			viewHolder.isReceiver_checkbox.setChecked(tempContactBean != null);
		}else{
			viewHolder.isReceiver_checkbox.setVisibility(View.GONE);
		}
		
		
		viewHolder.phoneTextView.setText(ContactBean.formatPhoneNumber(Contaction.getPhoneNum(contactBean.id)));
		if (contactBean.type == ContactBean.TYPE_MIYIN_USER) {//miyin
			viewHolder.miyinUserNick.setText(mContaction.getNickName(contactBean.id));
			viewHolder.miyinUserNick.setVisibility(View.VISIBLE);
		}else{
			viewHolder.miyinUserNick.setVisibility(View.GONE);
			if (!mIsSeletorMode) {
				// Stores the position, which the click handler resolves against the id array that
				// is current when the button is clicked.
				viewHolder.inviteButton.setTag(position);
				viewHolder.inviteButton.setVisibility(View.VISIBLE);
				viewHolder.inviteButton.setOnClickListener(inviteButtonClickListener);
			}
		}
		return convertView;
	}
	
	@Override
	public Object excute(int command, Object param) {
		// No list change is applied here: events are posted to mHandler, which updates mContactIds
		// and notifies the list on its own thread.
		switch (command) {
		case CMD_UPDATE_CONTACT_OK://DataChanged(201)
			mHandler.sendEmptyMessage(CMD_UPDATE_CONTACT_OK);
			if (mCallback != null) {
				mCallback.excute(CMD_UPDATE_CONTACT_OK,null);
			}
			break;
		case CMD_SEARCH_CONTACTION://Search result(502)
			// Results are dropped while not in search mode. For example, a result for "z" that
			// arrives after the filter was cleared never reaches the handler.
			if (mIsSearchMode) {
				Message msg = mHandler.obtainMessage();
				msg.what = CMD_SEARCH_CONTACTION;
				msg.obj = param;
				mHandler.sendMessage(msg);
			}
			break;
		}
		return null;
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the adapter.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_UPDATE_CONTACT_OK:
				// Reloads the full list even while a search is active, replacing any filtered
				// result.
				mContactIds = mContaction.getContactionIdsByPingYin(null, mIsSeletorMode ? 0 : 1);
				notifyDataSetChanged();
				break;
			case CMD_SEARCH_CONTACTION:
				// Code 502 param must be an int[] of contact ids. A result still queued when the
				// filter was cleared is dropped, so it cannot replace the full list.
				if (mIsSearchMode) {
					mContactIds = (int[])msg.obj;
					notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public class ViewHolder{
		public TextView nameTextView;
		public TextView phoneTextView;
		public TextView miyinUserNick;
		public Button inviteButton;
		public CheckBox isReceiver_checkbox;
		public ViewHolder(View view){
			nameTextView = (TextView) view.findViewById(Skin.getViewId("name_textView"));
			phoneTextView = (TextView) view.findViewById(Skin.getViewId("phone_textView"));
			miyinUserNick = (TextView) view.findViewById(Skin.getViewId("miyin_user_nick_textView"));
			inviteButton = (Button) view.findViewById(Skin.getViewId("invite_button"));
			isReceiver_checkbox = (CheckBox) view.findViewById(Skin.getViewId("isReceiver_checkbox"));
		}
		
		public void initState(){
			miyinUserNick.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 搜索联系人
	 * @param fliter
	 */
	public void searchContact(String fliter){
		// A null or empty filter leaves search mode and restores the full list at once. Any other
		// text starts a search whose ids arrive later through excute.
		if (TextUtils.isEmpty(fliter)) {//没有搜索条件
			mIsSearchMode = false;
			mContactIds = mContaction.getContactionIdsByPingYin(null, mIsSeletorMode ? 0 : 1);
			notifyDataSetChanged();
		}else{
			mIsSearchMode = true;
			mSearchForFliter.searchContactForFliter(fliter);
		}
	}
	
	/**
	 * 邀请好友按钮点击事件
	 */
	private View.OnClickListener inviteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			SystemTools.sendSms(getItem(position).phone, mContext.getString(R.string.invite_text), mContext);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener checkboxChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ContactBean bean = (ContactBean)buttonView.getTag();
			if (isChecked) {
				// 已选中的联系人不受人数限制
				if (!mSeletorReceiver.containsKey(bean.id) && mSeletorReceiver.size() >= mMaxCount) {
					Toast.makeText(mContext, mContext.getString(R.string.receiveManCountTip1, mMaxCount), Toast.LENGTH_LONG).show();
					// Unchecking re-enters this listener with isChecked false, which removes
					// nothing and notifies mCallback before this call returns. With mMaxCount 3
					// and three other contacts already chosen, ticking a fourth shows the toast
					// and leaves three selected.
					buttonView.setChecked(false);
					return;
				}
				// Entries are keyed by contact id, so checking an already chosen contact again
				// replaces its entry instead of adding a second one.
				mSeletorReceiver.put(bean.id, bean);
			}else{
				mSeletorReceiver.remove(bean.id);
			}
			if (mCallback != null) {
				// Sent after every change, including the rejected one above, so the caller can
				// recount the map.
				mCallback.excute(CMD_CONTACT_CHECKBOX_SELECT, null);
			}
		}
	};
}
