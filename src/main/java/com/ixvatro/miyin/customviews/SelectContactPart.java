/*
 * Runs a recipient picker inside a parent activity's own layout: a text field with contact
 * autocomplete, a wrapped area of toggle buttons (one per chosen recipient) and a collapsed
 * one-line summary. Chosen recipients live in mSeletorReceiver, keyed by id. Type 3 entries are
 * typed-in numbers; every other type is an address-book contact. Every add or delete updates the
 * map, keeps mReceiverButtons in step and calls initReceiverLayout to rebuild the rows. Focus
 * changes on the text field switch between the full layout and the summary. getContactIds and
 * getContactAccount split the selection into contact ids and typed-in accounts, both leaving out
 * the user's own number.
 */
package com.ixvatro.miyin.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.bean.ContactSyncDataBean;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.ContactMainActivity;
import com.ixvatro.miyin.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SelectContactPart {
	protected  static final String TAG="SelectContactPart";

	/**
	 * True while the collapsed summary is shown, so initMiniReceiverLayout does not rebuild it
	 * twice and initReceiverLayout clears it.
	 */
	private boolean mIsMiniLayout = false;
	
	/**
	 * Set by initReceiverLayout and cleared after the next focus change, so the focus loss caused
	 * by detaching and re-adding the text field does not collapse the layout.
	 */
	private boolean mIsInitReceiverLayout = false;
	
	/**已选择联系人数目**/
	private int mSelectDelUserCount = 0;
	
	/**选择联系人按钮**/ 
	private ArrayList<ToggleButton> mReceiverButtons = new ArrayList<ToggleButton>();
	/**
	 * Upper bound on map size, checked before manual or autocomplete adds and passed on to the
	 * contact screen.
	 */
	private int mMaxCount = 0;
	/**
	 * True until the first focus change, so the text field's first focus does not pop up the soft
	 * keyboard.
	 */
	private boolean isCreat = true;
	/**
	 * Selected recipients keyed by id; it is also handed to ContactMainActivity, and callers can
	 * refresh the buttons from it through initReceiverLayout(true).
	 */
	public HashMap<Integer, ContactBean> mSeletorReceiver;
	private int mRequestCode_selectReceiver;
	private BaseActivity mParentActivity;
	private Context mContext;
	
	/**
	 * Looks up views by id in the parent activity, so the activity's content view must already
	 * hold these ids when this is constructed.
	 */
	public SelectContactPart(BaseActivity activity,int requestCode_selectReceiver,int maxCount) {
		mMaxCount = maxCount;
		mParentActivity = activity;
		mContext = activity.getApplicationContext();
		mSeletorReceiver = new HashMap<Integer, ContactBean>();
		mRequestCode_selectReceiver = requestCode_selectReceiver;
		/*******************获取页面控件开始****************************/
		mSelect_user_AutoCompleteTextView = (AutoCompleteTextView)mParentActivity.findViewById(R.id.select_user_AutoCompleteTextView);
		mReceiver_lable_textView = (TextView)mParentActivity.findViewById(R.id.receiver_lable_textView);
		mReceiver_layout = (LinearLayout)mParentActivity.findViewById(R.id.receiver_layout);
		
		mAddOrDeleteReceiver_imageView = (ImageView)mParentActivity.findViewById(R.id.addOrDeleteReceiver_imageView);
		mAddOrDeleteReceiver_imageView.setOnClickListener(mOnClickListener);

		mUser_number_tip_textView = (TextView)mParentActivity.findViewById(R.id.user_number_tip_textView);
		mContact_textList_layout= mParentActivity.findViewById(R.id.contact_textList_layout);
		mContact_textList_layout.setOnClickListener(mOnClickListener);
		
		mContact_list_textView = (TextView)mParentActivity.findViewById(R.id.contact_list_textView);
		initAutoCompleteTextView();
	}
	/**
	 * Returns the ids of address-book entries (type other than 3), or null when the selection has
	 * none.
	 */
	public int [] getContactIds(){//在联系人中选取
		Collection<ContactBean> contactBeans = mSeletorReceiver.values();
		ArrayList<Integer> idList = new ArrayList<Integer>();
		for (Iterator<ContactBean> iterator = contactBeans.iterator(); iterator.hasNext();) {
			ContactBean contactBean_temp = iterator.next();
			if(contactBean_temp.type!=3){
				idList.add(contactBean_temp.id);
			}
		}
		int size=idList.size();
		if(size>0){
			int[] ids = new int[size];
			int count = 0;
			for(int i=0;i<size;i++){
				int contactId = idList.get(i);
				String phoneNum = Contaction.getPhoneNum(contactId);
				String myPhone = new StringBuilder().append(
						MiyinPreference.getUserCountry()).append(MiyinPreference.getUserPhone()).toString();
				// Own number is the stored country code plus phone concatenated, compared as plain
				// strings against the contact's number.
				if(!phoneNum.equals(myPhone)){
					ids[count++]=contactId;
				}
			}
			// The user's own number is left out, so the array can be shorter than the selection.
			return Arrays.copyOf(ids, count);
		}else{
			return null;
		}
	}
	/**
	 * Text still in the field is first committed as a typed-in recipient, with no toast if it is a
	 * duplicate and without the max-count check. It returns country code plus number for each type
	 * 3 entry that is not the user's own number, or null if there are none.
	 */
	public String [] getContactAccount(){
		String inputNum = mSelect_user_AutoCompleteTextView.getText().toString();
		if(!TextUtils.isEmpty(inputNum)){
			addNewContact(inputNum,false);
		}
		Collection<ContactBean> contactBeans = mSeletorReceiver.values();
		ArrayList<String> idList = new ArrayList<String>();
		for (Iterator<ContactBean> iterator = contactBeans.iterator(); iterator.hasNext();) {
			ContactBean contactBean_temp = iterator.next();
			if(contactBean_temp.type==3){//不在联系人中选取
				// The typed number is split into country code and phone so that both forms are
				// joined the same way as the user's own number before comparing.
				String[] countryAndNum = ContactSyncDataBean.getCountryCodeAndPhone(contactBean_temp.phone, mContext);
				idList.add(new StringBuilder().append(countryAndNum[0]).append(countryAndNum[1]).toString());
			}
		}
		int size=idList.size();
		if(size>0){
			String[] accounts = new String[size];
			int count = 0;
			for(int i=0;i<size;i++){
				String phoneNum = idList.get(i);
				String myPhone = new StringBuilder().append(
						MiyinPreference.getUserCountry()).append(MiyinPreference.getUserPhone()).toString();
				if(!phoneNum.equals(myPhone)){
					accounts[count++]=phoneNum;
				}
			}
			return Arrays.copyOf(accounts, count);
		}else{
			return null;
		}
	}
	
	/**
	 * Commits any pending text through getContactAccount first, so the count includes what the
	 * user typed but did not add.
	 */
	public int getCount(){
		getContactAccount();
		return mSeletorReceiver.size();
	}
	/**
	 * Shared by the summary row, the add/delete image and every recipient toggle button; any view
	 * id not matched below is taken to be a toggle button.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.contact_textList_layout:
				// Expands the summary back to the full layout and focuses the field, which shows
				// the keyboard.
				mIsMiniLayout = false;
				mContact_textList_layout.setVisibility(View.GONE);
				mUser_number_tip_textView.setVisibility(View.GONE);
				mReceiver_layout.setVisibility(View.VISIBLE);
				mSelect_user_AutoCompleteTextView.requestFocus();
				break;
			case R.id.addOrDeleteReceiver_imageView:
				Log.d(TAG, "addOrDeleteReceiver_imageView "+mSelectDelUserCount);
				// When buttons are marked, the image acts as delete. Otherwise an empty field
				// opens the contact screen, and typed text is added as a number if there is room.
				if (mSelectDelUserCount > 0) {
					deleteReceiver();
				} else {
					String inputNum = mSelect_user_AutoCompleteTextView.getText().toString();
					if(TextUtils.isEmpty(inputNum)){
						ContactMainActivity.startMe(mParentActivity,mRequestCode_selectReceiver,true,mSeletorReceiver,mMaxCount);
					}else{
						if(mSeletorReceiver.size() < mMaxCount){
							addNewContact(inputNum, true);
						}else{
							Toast toast = Toast.makeText(
									mParentActivity,
									mContext.getString(R.string.receiveManCountTip1,mMaxCount),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, -10);
							toast.show();
							mSelect_user_AutoCompleteTextView.setText("");
						}
					}
				}
				break;
			default:
				// Counts checked buttons; drawable level 2 shows the delete state and level 1 the
				// add state.
				ToggleButton toggleButton = (ToggleButton) v;
				if (toggleButton.isChecked()) {
					mSelectDelUserCount ++;
				} else {
					mSelectDelUserCount --;
				}
				if (mSelectDelUserCount > 0) {
					mAddOrDeleteReceiver_imageView.getDrawable().setLevel(2);
				} else {
					mAddOrDeleteReceiver_imageView.getDrawable().setLevel(1);
				}
				break;
			}

		}

	};
	
	/**
	 * Removes every checked button and its map entry, then rebuilds the rows and resets the image
	 * to the add state.
	 */
	private void deleteReceiver() {
		for (int i=0; i<mReceiverButtons.size(); i++) {
			if (mReceiverButtons.get(i).isChecked()) {
				//删除selectedReceivers中的数据
				Integer contactId = (Integer) mReceiverButtons.get(i).getTag();
				mSeletorReceiver.remove(contactId);
				mReceiverButtons.remove(i);
				
				//因为每次删除控件后，都会重写初始化整个布局。所以只用简单删除就可以
				
				i--;
			}
		}
		mSelectDelUserCount = 0;
		initReceiverLayout(false);
		mAddOrDeleteReceiver_imageView.getDrawable().setLevel(1);
		mSelect_user_AutoCompleteTextView.requestFocus();
	}
	
	/**
	 * Warns about a repeated recipient and clears the field; when isShow is false the duplicate is
	 * dropped silently and the text stays.
	 */
	private void showToast(boolean isShow){
		if(isShow){
			Toast toast = Toast.makeText(mParentActivity,
					R.string.receiveManReSelectTip, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, -10);
			toast.show();
			mSelect_user_AutoCompleteTextView.setText("");
		}
	}
	
	/**
	 * Wraps a typed string as a type 3 entry whose name and phone are the string itself.
	 */
	private void addNewContact(String account,boolean isShow){
		ContactBean contactBean = new ContactBean();
		contactBean.name = account;
		contactBean.phone = account;
		contactBean.type = 3;//非联系人
		// The id is the current millisecond time cast to int, keeping the low 32 bits, so typed
		// entries get ids apart from contact ids only by chance of value.
		contactBean.id = (int) System.currentTimeMillis();
		addNewContact(contactBean,isShow);
	}
	
	/**
	 * Rejects a repeat either by id or, for typed entries, by an equal phone string; otherwise it
	 * stores the entry, adds a button, rebuilds the rows and clears the field.
	 */
	private void addNewContact(ContactBean contactBean,boolean isShow){
		if (!mSeletorReceiver.containsKey(contactBean.id)) {
			//phone校验：非联系人
			Collection<ContactBean> contactBeans = mSeletorReceiver.values();
			for (ContactBean contactBean_temp : contactBeans) {
				if(contactBean_temp.type==3&&contactBean_temp.phone.equals(contactBean.phone)){
					showToast(isShow);
					return;
				}
			}
			
			mSeletorReceiver.put(contactBean.id, contactBean);
			Log.d(TAG, "selete user:"+contactBean.name);
			ToggleButton toggleButton = buildToggleButton(contactBean.name, contactBean.id);
			mReceiverButtons.add(toggleButton);
			
			initReceiverLayout(false);
			
			mSelect_user_AutoCompleteTextView.setText("");
			mSelect_user_AutoCompleteTextView.requestFocus();
		}else{
			showToast(isShow);
		}
	}
	
	/**
	 * Wires the autocomplete adapter, the pick, delete-key and focus handlers, then hides the
	 * keyboard at start.
	 */
	private void initAutoCompleteTextView() {
		ContactAutoCompleteAdapter contactAutoCompleteAdapter = new ContactAutoCompleteAdapter();
		mSelect_user_AutoCompleteTextView.setAdapter(contactAutoCompleteAdapter);
		mSelect_user_AutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picks from the suggestion list obey the same max count as typed entries.
				if(mSeletorReceiver.size() < mMaxCount){
					ContactBean contactBean = (ContactBean) parent.getAdapter().getItem(position);
					addNewContact(contactBean, true);
				}else{
					Toast toast = Toast.makeText(
							mParentActivity,
							mContext.getString(R.string.receiveManCountTip1,
									mMaxCount), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, -10);
					toast.show();
					mSelect_user_AutoCompleteTextView.setText("");
				}
			}
		});
		
		//监听删除按钮
		mSelect_user_AutoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Backspace on an empty field works in two steps: the first press checks the last
				// button (its click raises the delete count), the second deletes every checked
				// button.
				if(keyCode == KeyEvent.KEYCODE_DEL && mSelect_user_AutoCompleteTextView.getText().length() == 0) {
			        if(event.getAction() == KeyEvent.ACTION_DOWN) {
			        	if (mSelectDelUserCount > 0) {
							deleteReceiver();
			        	}else{
			        		int buttonSize = mReceiverButtons.size();
			        		if(buttonSize>0){
			        			mReceiverButtons.get(buttonSize-1).performClick();
			        		}
			        	}
			        } 
			    }
			    // Returning false lets the field still handle the key itself.
			    return false;
			}
		});
		
		mSelect_user_AutoCompleteTextView.setOnFocusChangeListener(editFocusChangeListener);
		mParentActivity.hideSoftKeyboard(mSelect_user_AutoCompleteTextView);
	}
	
	/***
	 * 如果需要刷新联系人选项，请使用此方法
	 * */
	public void initReceiverLayout(boolean resetReceiverButtons) {
		// Rebuilds the rows from scratch. With resetReceiverButtons true, it first recreates the
		// buttons from the map and clears the delete count. Use true after changing the map
		// elsewhere.
		mIsMiniLayout = false;
		mIsInitReceiverLayout = true;
		if (resetReceiverButtons) {
			mReceiverButtons.clear();
			Set<Integer> set = mSeletorReceiver.keySet();
			for (Integer contactId : set) {
				ToggleButton toggleButton = buildToggleButton(mSeletorReceiver.get(contactId).name, contactId);
				mReceiverButtons.add(toggleButton);
			}
			mSelectDelUserCount = 0;
		}
		
		// The label and field are detached first because a view can be added to only one parent
		// and they are re-added to new rows below.
		removeViewFromParent(mReceiver_lable_textView);
		removeViewFromParent(mSelect_user_AutoCompleteTextView);
		
		mReceiver_layout.removeAllViews();
		
		int buttonCount = mReceiverButtons.size();
		LinearLayout currentLinearLayout = buildLinearLayout();
		//receiver_lable_textView
		currentLinearLayout.addView(mReceiver_lable_textView);
		mReceiver_layout.addView(currentLinearLayout);
		
		//父布局的宽高,故添加在视图继承关系之后。
		int parentWidth = mReceiver_layout.getWidth();
		int parentHeight = mReceiver_layout.getHeight();
		
		for(int i=0; i<buttonCount; i++){
			//每次添加按钮之前，测量当前linearLayout的大小，看是否放的下 这个按钮
			currentLinearLayout.measure(parentWidth, parentHeight);
			int currentLayoutWidth = currentLinearLayout.getMeasuredWidth();
			
			ToggleButton addToggleButton = mReceiverButtons.get(i);
			addToggleButton.measure(parentWidth, parentHeight);
			int addButtonWidth = addToggleButton.getMeasuredWidth();
			removeViewFromParent(addToggleButton);
			// Starts a new row when a button would overflow. Example: parent 600, row measuring
			// 450 and button 200 give 650 > 600, so the button opens a new row.
			if(currentLayoutWidth + addButtonWidth > parentWidth){
				//如果放不下，新启linearlayout
				currentLinearLayout = buildLinearLayout();
				mReceiver_layout.addView(currentLinearLayout);
			}
			currentLinearLayout.addView(addToggleButton);
		}
		//添加一行，还要判断剩余的空间是否放得下一个自动补齐组件，不能只放一个edittext
		currentLinearLayout.measure(parentWidth, parentHeight);
		int currentLayoutWidth = currentLinearLayout.getMeasuredWidth();
		// The field needs at least a third of the width. Example: parent 600, last row 450 gives
		// 200 + 450 = 650 > 600, so the field gets its own row.
		if(parentWidth/3 + currentLayoutWidth > parentWidth){
			currentLinearLayout = buildLinearLayout();
			mReceiver_layout.addView(currentLinearLayout);
		}
		
		initAutoCompleteTextViewLayout();
		//在最后一行添加autocomple..编辑器
		currentLinearLayout.addView(mSelect_user_AutoCompleteTextView);
	}
	
	/***初始化联系人小布局**/
	public void initMiniReceiverLayout(){
		// Does nothing when there are no buttons, so an empty selection keeps the full layout.
		if (!mIsMiniLayout) {
			int buttonCount = mReceiverButtons.size();
			mUser_number_tip_textView.setText(mContext.getString(R.string.userNumberTip, buttonCount));
			
			StringBuilder stringBuilder = new StringBuilder();
			for (ContactBean contactBean : mSeletorReceiver.values()) {
				stringBuilder.append(new StringBuilder()
						.append(contactBean.name).append(",").toString());
			}
			if (buttonCount > 0) {
				mIsMiniLayout = true;
				// Names were joined with a trailing comma, which is cut here: A and B become
				// "A,B," and then "A,B".
				mContact_list_textView.setText(stringBuilder.toString().substring(0, stringBuilder.length()-1));
				mReceiver_layout.setVisibility(View.GONE);
				mUser_number_tip_textView.setVisibility(View.VISIBLE);
				mContact_textList_layout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The contact id stored as the tag is how deleteReceiver finds the map entry to remove.
	 */
	private ToggleButton buildToggleButton(String name,int contactId){
		ToggleButton toggleButton = new ToggleButton(mParentActivity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(3, 0, 0, 0); 
		toggleButton.setLayoutParams(layoutParams);
		//设置联系人名称
		toggleButton.setTextOff(name);
		toggleButton.setTextOn(name);
		toggleButton.setText(name);
		toggleButton.setTextColor(mParentActivity.getResources().getColor(R.color.contract_name_color));
		toggleButton.setBackgroundResource(R.drawable.receiver_seletor);
		toggleButton.setOnClickListener(mOnClickListener);
		toggleButton.setTag(contactId);
		toggleButton.setSingleLine(true); 
		toggleButton.setEllipsize(TextUtils.TruncateAt.END); 
		return toggleButton;
	}
	
	private AutoCompleteTextView mSelect_user_AutoCompleteTextView;
	private TextView mReceiver_lable_textView;
	private LinearLayout mReceiver_layout;
	private ImageView mAddOrDeleteReceiver_imageView;
	//小布局
	private TextView mUser_number_tip_textView;
	private View mContact_textList_layout;
	private TextView mContact_list_textView;
	
	/**
	 * Assumes the current parent, if any, is a LinearLayout, which holds for the rows and the
	 * container built here.
	 */
	private void removeViewFromParent(View view){
		LinearLayout parentLinearLayout = (LinearLayout)view.getParent();
		if(parentLinearLayout!=null){
			parentLinearLayout.removeView(view);
		}
	}
	
	private LinearLayout buildLinearLayout(){
		LinearLayout linearLayout = new LinearLayout(mParentActivity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setPadding(0, 0, 0, 3);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		return linearLayout;
	}
	
	private void initAutoCompleteTextViewLayout(){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 with MATCH_PARENT lets the field take whatever width is left in its row.
		layoutParams.weight = 1.0f;
		layoutParams.setMargins(5, 0, 5, 0);
		mSelect_user_AutoCompleteTextView.setLayoutParams(layoutParams);
	}
	
	/**
	 * Feeds the autocomplete list with contact ids that ContactFilter delivers through excute;
	 * each row's bean is parsed from its id when shown.
	 */
	class ContactAutoCompleteAdapter extends BaseAdapter implements ICallBackListener,Filterable{
		private LayoutInflater mInflater;
		private ContactFilter mContactFilter;
		private Contaction mContaction;
		private int [] mContactIds;
		private int mCount;
		
		public ContactAutoCompleteAdapter(){
			mInflater = LayoutInflater.from(mContext);
			mContaction =Contaction.getInstance(null, mContext);
			mContactFilter = new ContactFilter(mContaction, this, 0);
		}
		
		@Override
		public int getCount() {
			// Stays 0 until the first filter result, so mContactIds is never read while still
			// null.
			return mCount;
		}

		@Override
		public ContactBean getItem(int position) {
			return ContactBean.parseContactBean(mContaction, (int)getItemId(position));
		}

		@Override
		public long getItemId(int position) {
			return mContactIds[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Reuses the holder stored in a recycled row's tag instead of inflating and looking up
			// the views again.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = viewHolder.init();
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ContactBean contactBean = getItem(position);
			viewHolder.nameTextView.setText(contactBean.name);
			viewHolder.phoneTextView.setText(ContactBean.formatPhoneNumber(contactBean.phone));
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return mContactFilter;
		}

		class ViewHolder {
			TextView nameTextView;
			TextView phoneTextView;

			public View init() {
				View view = mInflater.inflate(
						R.layout.contact_auto_complete_item, null);
				nameTextView = (TextView) view
						.findViewById(R.id.name_textView);
				phoneTextView = (TextView) view
						.findViewById(R.id.phone_textView);
				view.setTag(this);
				return view;
			}
		}

		@Override
		public Object excute(int cmdCode, Object params) {
			Log.d(TAG, "excute cmdCode:"+cmdCode+",params:"+params);
			switch (cmdCode) {
			// Replaces the whole result set with the new id array and refreshes the list.
			case CMD_CONTACT_FILTER:
				mContactIds = (int[])params;
				mCount = mContactIds.length;
				Log.d(TAG, "excute CMD_CONTACT_FILTER,count:"+mCount);
				this.notifyDataSetChanged();
				break;

			default:
				break;
			}
			return null;
		}
		
	}
	
	
	/**焦点改变监听**/
	private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Focus after the first one shows the keyboard. Losing focus, or the very first focus,
			// collapses to the summary, unless the focus change came from initReceiverLayout.
			if (hasFocus && !isCreat) {
				//弹出 软键盘
				mParentActivity.showSoftKeyboard(null, 100);
			} else {
				if (!mIsInitReceiverLayout) {
					mParentActivity.hideSoftKeyboard(mSelect_user_AutoCompleteTextView);
					//初始化联系人小布局
					initMiniReceiverLayout();
				}
			}
			isCreat = false;
			// Both flags are one-shot: they affect only the focus change right after they are set.
			mIsInitReceiverLayout = false;
		}
	};
}
