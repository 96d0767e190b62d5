/*
 * Adapter for the main conversation list. It maps each list position to a session id through pages
 * of ids fetched from Session and builds a fresh ChatInfoBean for a row each time getItem runs.
 * Long-press menus, row clicks and the multi-select toolbar all act on the deleteSession map of
 * pending ids. Encrypted sessions need the local password while the parent activity's isLock is
 * set. Deletions run on DeleteSessionItemThread, and mHandler then refreshes the list, closes the
 * progress dialog and clears deleteSession.
 */
package com.ixvatro.miyin.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Session;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MenuCode.ContentMenuCode;
import com.ixvatro.miyin.bean.ChatInfoBean;
import com.ixvatro.miyin.customviews.AvatarClickListener;
import com.ixvatro.miyin.customviews.MultipleDeletePart;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.GroupMemberActivity;
import com.ixvatro.miyin.ui.SettingInfoActivity;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.SystemTools;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 会话列表适配器
 */
public class MainListAdapter extends BaseAdapter implements ICallBackListener {
	
	/**
	 * 拥有父界面引用
	 */
	private Context mContext = null;
	/**
	 * The same object as mContext; its isLock flag decides whether encrypted sessions need a
	 * password before they are selected, deleted or exited.
	 */
	private BaseActivity mParentActivity = null;
	/**
	 * Receives CMD_MULTIPLE_DELETE after a batch delete has started.
	 */
	private ICallBackListener mCallbackListener = null;
	/** 会话业务类 **/
	private Session mSession = null;
	/** 会话分页数量 **/
	private int mPageRowNum = 0;
	/** 会话总数量 **/
	private int mTotalMsgNum = 0;
	/** 当前会话分页索引 **/
	private int mCurrentPageIndex = -1;
	/** 当前选中的会话item */
	private ChatInfoBean mCurrentSelectBean;
	/** 每页会话 **/
	private int[] mSesseionIds;
	/** 解密码dialog **/
	private Dialog mPasswordDialog = null;
	/**需要删除的会话**/
	private HashMap<Integer, ChatInfoBean> deleteSession = new HashMap<Integer, ChatInfoBean>();
	/**未被选择项**/
	private ArrayList<Integer> notSelectIndexList = null;
	/**删除操作progressdialog**/
	private ProgressDialog progressDialog = null;
	/**密码验证后的操作类型**/
	private final int CANCEL_LOCK = 0;
	/**
	 * Operation codes handed to PasswordDialogYesBtnEvent, which runs the matching branch once the
	 * password matches.
	 */
	private final int EXIT_CONVERSATION = 1;
	private final int EXIT_GROUP = 2;
	private final int SELECT_ENCRYPT_ITEM = 3;
	private final int SELECT_ALL_ENCRYPT_ITEM = 4;
	
	/**删除完成消息**/
	private final int DELETE_CONVERSATION = 10;
	/**
	 * Message codes sent by DeleteSessionItemThread; the handler treats only the batch code
	 * differently, by leaving multi-select mode.
	 */
	private final int MULTIPLE_DELETE_CONVERSATION = 11;
	/**长按KEY KEY_POSTION中存放的是当前条目的索引**/
	private static final int KEY_POSTION = R.id.tag_key_postion;
	/** 是否显示多项选择框 **/
	private boolean showCheckBox = false;
	/** 是否为列表样式，样式是否已切换 **/
	private boolean listStyle = false;
	/**
	 * Set by changeListStyle and cleared by the first ViewHolder.initState call that runs
	 * afterwards.
	 */
	private boolean changeStyle = false;
	/**
	 * The bean of the row last clicked through mItemOnClickListener.
	 */
	public ChatInfoBean conversationBean;
	/**多项删除工具栏**/
	private MultipleDeletePart mMultipleDeletePart = null;
	// 长按上下文菜单
    private OnCreateContextMenuListener menuChoiceListener = new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			
			// The same ContextMenu object can be reused, so without clearing, items from an
			// earlier long press would be added again.
			menu.clear();// 先清空，否则重复出现
			// 记录当前上下文的索引值
            // 这个就是MainListAdapter中的getView()参数中的position，相当于从头到尾按顺序排列的列表的项的索引值
            int index = (Integer) v.getTag(KEY_POSTION);  
            Resources res = mContext.getResources();
            // Kept in a field because onContextItemSelected and the password dialogs act on this
            // bean after the menu closes.
            mCurrentSelectBean = getItem(index);
            String nickMat ;//群聊天不可用时，当前项显示不可用字样
           // A disabled group shows the disabled label in the header instead of its name.
           if(mCurrentSelectBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP && !mCurrentSelectBean.enableGroup)
        	   nickMat = res.getString(R.string.detail_group_disable);
            else
            	nickMat = mCurrentSelectBean.displayName;
            menu.setHeaderTitle(res.getString(R.string.mainlist_longclick_menu_title) + "-" + nickMat);
            if (!mCurrentSelectBean.encrypt) {
            	// The menu group id carries the list position; onContextItemSelected reads it back
            	// with getGroupId to find the session.
            	menu.add(index, ContentMenuCode.MENU_ENCRYPT, 0, res.getString(R.string.mainlist_longclick_menu_encrypt));
			} else {
				menu.add(index, ContentMenuCode.MENU_UNENCRYPT, 0, res.getString(R.string.mainlist_longclick_menu_unencrypt));
			}
            
			if (mCurrentSelectBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
				String exitGroupHint = mContext.getString(R.string.menu_exit_group);
				if (mCurrentSelectBean.enableGroup) {
					// Only an enabled group is checked for ownership; a count above 0 from
					// getSelfIsGroupCreater switches the label to closing the group.
					int sessionid = (int)getItemId(index);
					boolean isOwner = mSession.getSelfIsGroupCreater(sessionid) > 0; 
					if (isOwner){
						exitGroupHint = mContext.getString(R.string.menu_close_group);
					}
					
				}
				// Group sessions get an exit or close item and other chat types get delete, so at
				// most two items appear.
				menu.add(index, ContentMenuCode.MENU_EXIT_GROUP, 0, exitGroupHint);
			}else {
				menu.add(index, ContentMenuCode.MENU_DELETE, 0, res.getString(R.string.mainlist_longclick_menu_delete));
			}
        }
    };
    
    /**
     * Receives completion messages from DeleteSessionItemThread. For either code it refreshes the
     * list, dismisses and drops the progress dialog, and empties deleteSession, so every pending
     * id is cleared, not just the deleted one.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what ==MULTIPLE_DELETE_CONVERSATION){
				
				showCheckBox = false;
			}
			//调用adapter刷新件listview视图
			MainListAdapter.this.notifyDataSetChanged();
			// Each path that starts a DeleteSessionItemThread opens progressDialog first, so it is
			// set when this runs.
			progressDialog.dismiss();
			progressDialog = null;
			deleteSession.clear();
			super.handleMessage(msg);
		};
	};
	
    /**
     * Reads the page size and total count once here. Later refreshes of the total happen only in
     * notifyDataSetChanged. The toolbar is bound to the activity's parent_layout with this adapter
     * as its callback.
     */
    public MainListAdapter(BaseActivity baseActivity, ICallBackListener callbackListener) {
    	mContext = baseActivity;
		mParentActivity = baseActivity;
		mCallbackListener = callbackListener;
		mMultipleDeletePart= new MultipleDeletePart(baseActivity.findViewById(R.id.parent_layout), this);
		mSession = Session.getInstance(this);
		mPageRowNum = mSession.getSessionPageRowsCount();
		mTotalMsgNum = mSession.getSessionTotalCount();
	}

    /**
     * Recycled rows keep their ViewHolder in the view tag. The position is stored under
     * KEY_POSTION on the row, name and avatar views so that the shared listeners can look the item
     * up again.
     */
    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder = null;
    	if (convertView == null) 
    	{
    		holder = new ViewHolder();
    		convertView = holder.init();
		} 
    	else 
    	{
    		holder = (ViewHolder) convertView.getTag();
		}
    	// Clears per-row state left by the row this view showed before, such as the avatar click,
    	// lock tag and checkbox.
    	holder.initState();
    	holder.nameTextView.setTag(R.id.tag_key_postion, index);
    	holder.avatarImageView.setTag(R.id.tag_key_postion, index);
    	//在convertView中存放长按时参数,存放当前item的key
        convertView.setTag(R.id.tag_key_postion,index); 
    	ChatInfoBean chatInfoBean = getItem(index);
    	
    	// The checkbox state is rebuilt from deleteSession on each draw, so the map, not the
    	// widget, holds the selection.
    	if (showCheckBox) {
			// 多选项删除CheckBox
    		if (deleteSession.containsKey(chatInfoBean.sessionId)) {
    			holder.multipleCheckBox.setChecked(true);
			}else {
				holder.multipleCheckBox.setChecked(false);
			}
			holder.multipleCheckBox.setVisibility(View.VISIBLE);
			// The bean rides on the checkbox tag so checkBoxClickListener knows which session was
			// tapped.
			holder.multipleCheckBox.setTag(chatInfoBean);
			holder.multipleCheckBox.setOnClickListener(checkBoxClickListener);
			
		}
    	
		// For encrypted sessions the preview text is replaced with a fixed placeholder. The lock
		// icon shows whether the parent activity is currently locked.
		if (chatInfoBean.encrypt) {// 加密标志
			// 显示加密标识
			holder.lockTagImageview.setVisibility(View.VISIBLE);
			if (mParentActivity.isLock)
				// 锁
				holder.lockTagImageview.setBackgroundResource(R.drawable.locktag_off);
			else
				// 开关
				holder.lockTagImageview.setBackgroundResource(R.drawable.locktag_on);

			chatInfoBean.lastMsg = mParentActivity.getString(R.string.mainlist_encrypt);
		}
		//非选中，添加长按事件
		if (!showCheckBox) {
			// The long-press menu is attached only outside multi-select; in that mode a long press
			// does nothing.
			convertView.setOnCreateContextMenuListener(menuChoiceListener);
			
		} 
		else {
			// 多项删除时去除上下文菜单事件
			convertView.setOnCreateContextMenuListener(null);
		}
		// 会话点击事件
		convertView.setOnClickListener(mItemOnClickListener);
		holder.nameTextView.setOnClickListener(mItemOnClickListener);
		//头像点击事件
		holder.avatarImageView.setOnClickListener(mItemOnClickListener);
				
		// In grid style the avatar takes up much of the cell, so it gets the long-press menu as
		// well.
		if (!listStyle) {
			//九宫格方式添加头像的长按事件
			holder.avatarImageView.setOnCreateContextMenuListener(menuChoiceListener);
		}else{
			holder.avatarImageView.setOnCreateContextMenuListener(null);
		}
		// 昵称
		holder.nameTextView.setText(chatInfoBean.displayName);
		// 待查看新消息数
		if (chatInfoBean.newMsgCount <= 0) {
			holder.msgCountTextView.setVisibility(View.GONE);
		} else {
			holder.msgCountTextView.setVisibility(View.VISIBLE);
			// Counts above 99 are shown as an ellipsis; for example 150 shows "···" and 42 shows
			// "42".
			String msgCount = chatInfoBean.newMsgCount > 99 ? "···"
					: String.valueOf(chatInfoBean.newMsgCount);
			holder.msgCountTextView.setText(msgCount);
		}
		//判断chattype为2时为小天使（小精灵）
		if (chatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_FRIEND) {// 单人聊天头像
			Bitmap bm = null;
			if (!TextUtils.isEmpty(chatInfoBean.avatarPath)) {
				// 存在头像
				bm = CommonUtil.roundCornerAvatarLoad(mContext, chatInfoBean.avatarPath, true);
			} else {
				bm = CommonUtil.roundCornerAvatarLoad(mContext ,R.drawable.reg_defaultface_big, true);
			}
			
			holder.avatarImageView.setImageBitmap(bm);
			//查看头像事件
			if (chatInfoBean.contactIds != null && chatInfoBean.contactIds.length > 0 && !showCheckBox) {
				if(listStyle)
				holder.avatarImageView.setOnClickListener(new AvatarClickListener(chatInfoBean.contactIds[0], true, ContactContentActivity.MODEL_CONTACT_INFO, mParentActivity));
			}
		} else if (chatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {// 群聊天头像
			Bitmap bm = null;
			// Group icons come from Session by session id. An empty path falls back to the bundled
			// group face.
			String image = mSession.getGroupIconPath(chatInfoBean.sessionId);
			if (TextUtils.isEmpty(image)) {
				bm = CommonUtil.roundCornerAvatarLoad(mContext, R.drawable.ic_face_group, true);
			}else {
				bm = CommonUtil.roundCornerAvatarLoad(mContext, image, true);
			}
			holder.avatarImageView.setImageBitmap(bm);
			//群成员界面事件
			if (chatInfoBean.enableGroup && !showCheckBox) {
				if(listStyle)
				holder.avatarImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The session id is resolved again at click time through getItemId, using
						// the position captured when the row was drawn.
						GroupMemberActivity.startMe(mParentActivity, (int)getItemId(index));
						
					}
				});
			}
			
		}else if (chatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_ANGLE) {
			Bitmap bm = null;
			bm = CommonUtil.roundCornerAvatarLoad(mContext ,Skin.getDrawableId("miyinangel"), true);						
			holder.avatarImageView.setImageBitmap(bm);
		}
		// Date and preview views come from the list layout, so they are set only in list style;
		// the date is hidden while checkboxes show.
		if (listStyle){
			holder.contentTextView.setTag(R.id.tag_key_postion, index);
			if(showCheckBox){
				holder.dateTextView.setVisibility(View.GONE);
			}else{
				holder.dateTextView.setVisibility(View.VISIBLE);
			}
			holder.contentTextView.setOnClickListener(mItemOnClickListener);
			// 会话时间
			holder.dateTextView.setText(chatInfoBean.dateTime);
			// 会话内容
			holder.contentTextView.setText(chatInfoBean.lastMsg);
		}
		return convertView;
    }

	/**
	 * The total comes from Session, cached until the next notifyDataSetChanged.
	 */
	@Override
	public int getCount() {
		
		return mTotalMsgNum;
	}

	@Override
	public ChatInfoBean getItem(int position) {
		
		// A new bean is parsed from Session on each call, so changes made to a returned bean are
		// not kept by the adapter.
		int sessionId = (int) getItemId(position);
		return ChatInfoBean.parseChatInfoBean(mSession, sessionId, mContext);
	}

	/**
	 * Only one page of ids is cached, and it is fetched again when the page changes; mPageRowNum
	 * must be above zero. Example with 20 rows per page: position 45 gives page 2 and slot 5, so
	 * the id is mSesseionIds[5] of page 2.
	 */
	@Override
	public long getItemId(int position) {
		//position映射到不同的会话实体
		int pageIndex = position / mPageRowNum;
		if (mCurrentPageIndex != pageIndex) {
			
			mCurrentPageIndex = pageIndex;
			//获取当前页的会话id列表
			mSesseionIds = mSession.getSessionPageSessionIds(mCurrentPageIndex);
		}
		return mSesseionIds[position % mPageRowNum];
	}
    
    
	/**
	 * Reloads the total and the cached page before the base class redraws, so rows read current
	 * session data.
	 */
	public void notifyDataSetChanged() {
    	//刷新适配器
		mTotalMsgNum = mSession.getSessionTotalCount();
		mSesseionIds = mSession.getSessionPageSessionIds(mCurrentPageIndex);
		super.notifyDataSetChanged();
	}
	
    /**
     * The group id is the list position stored by the context menu. It returns true for the four
     * handled items and false for any other item id.
     */
    public boolean onContextItemSelected(MenuItem item) {//响应长按选择事件
		
	    // 这个就是MainListAdapter中的getView()参数中的position，相当于从头到尾按顺序排列的列表的项的索引值
        int id = item.getGroupId();    
        int chatId = (int) getItemId(id);  
        switch (item.getItemId()/*得到菜单项标识*/) {        
	        // Removing encryption always asks for the password, whether or not the activity is
	        // locked.
	        case ContentMenuCode.MENU_UNENCRYPT:{//取消加密
	        	mPasswordDialog = mParentActivity.passwordInputDialog(mParentActivity,
						new PasswordDialogYesBtnEvent(mCurrentSelectBean, CANCEL_LOCK), 
						passwordDialogCancelBtnEvent);
				// 只有需要解密
				return true;
			}
			// A session already in deleteSession shows a toast instead of starting a second exit.
			// An encrypted session while locked asks for the password first.
			case ContentMenuCode.MENU_EXIT_GROUP:{// 退出群组
				// 修改本地列表删除该会话，并且删除数据库中的会话
				if (deleteSession.containsKey(chatId)) {

					Toast.makeText(mParentActivity, R.string.delete_conversation_tips, Toast.LENGTH_SHORT).show();
					// 如果正在删除该条目，则不能点击跳转
				} else if (mCurrentSelectBean.encrypt && mParentActivity.isLock) {
					//如果是加密聊天并且锁定状态，则弹出输入密码
					mPasswordDialog = mParentActivity.passwordInputDialog(mParentActivity, 
							new PasswordDialogYesBtnEvent(mCurrentSelectBean, EXIT_GROUP), 
							passwordDialogCancelBtnEvent);
				} else {
					//退出/解散群聊天
					exitGroup(mCurrentSelectBean);

				}
				// Any path through the exit branch counts as handled.
				return true;
			}
	        case ContentMenuCode.MENU_DELETE:{// 删除会话 
	          
				// 修改本地列表删除该会话，并且删除数据库中的会话
				if (deleteSession.containsKey(chatId)) {

					Toast.makeText(mParentActivity, R.string.delete_conversation_tips, Toast.LENGTH_SHORT).show();
					// 如果正在删除该条目，则不能点击跳转
				} else if (mCurrentSelectBean.encrypt && mParentActivity.isLock) {
					//如果是加密聊天并且锁定状态，则弹出输入密码
					mPasswordDialog = mParentActivity.passwordInputDialog(mParentActivity, 
							new PasswordDialogYesBtnEvent(mCurrentSelectBean, EXIT_CONVERSATION), 
							passwordDialogCancelBtnEvent);
				} else {
					//删除会话
					exitConversation(mCurrentSelectBean);

				}
				// Same three-way check as exit, but the work goes to exitConversation.
				return true;
			}
			case ContentMenuCode.MENU_ENCRYPT:{// 加密
			 	// Without a local password the settings screen is opened, and the session is marked
			 	// encrypted only once a password is saved there (excute 400).
			 	String password = Setting.getLocalPassword();
	        	if(TextUtils.isEmpty(password))
	        	{
	        		SettingInfoActivity.startMe(mParentActivity, SettingInfoActivity.SETTING_TYPE_SAFE, String.valueOf(item.getGroupId()), ActivityRequestCode.SETTING_SAFE_REQUEST_CODE);
	      
	        	}
	        	else
	        	{
	        		mSession.setSessionPassworded(mCurrentSelectBean.sessionId);
	        	}
				// The refresh runs in both branches; without a password the icon only changes
				// after the password-saved callback.
				notifyDataSetChanged();
				return true;
			}
		
        }
		return false;
	}
    /***
	 * 退出或解散群聊天
	 */
	public void exitGroup(ChatInfoBean bean) {
		// The session is marked pending before the thread starts, so repeated menu choices on it
		// show the in-progress toast. A group owner gets the close-group title and everyone else
		// gets the exit title.
		Resources res = mParentActivity.getResources();
		// 加入要删除的列表中
		deleteSession.put(bean.sessionId, bean);
		String title = "";
		if(bean.enableGroup){
			// 获取自己是否为群主
			boolean isOwner = mSession.getSelfIsGroupCreater(bean.sessionId) >  0;
			if(isOwner){
				title = res.getString(R.string.menu_close_group);
			}else{
				title = res.getString(R.string.menu_exit_group);
			}
		}
		else{
			title = res.getString(R.string.menu_exit_group);
		}
		
		// The dialog cannot be cancelled; it stays up until mHandler dismisses it after the thread
		// finishes.
		progressDialog = SystemTools.openProgressDialog(mParentActivity,title, 
				res.getString(R.string.delete_conversation_tips), true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		new DeleteSessionItemThread(bean.sessionId,bean.chatType).start();

	}
	
	/**
	 * Entry point for callers that know only a session id. It builds a minimal group bean from
	 * Session so the lock check and exitGroup(bean) work without a list position.
	 */
	public void exitGroup(int sessionId){
		//退出群组对于未解锁的会话，需要解密后删除
		
		ChatInfoBean bean = new ChatInfoBean();
		// The id becomes pending only in exitGroup(bean), after any password check, so a cancelled
		// password leaves the session as it was.
		bean.sessionId = sessionId;
		// Enable and encrypt flags count as true when Session returns a value above 0.
		bean.enableGroup = mSession.getSessionEnable(sessionId)> 0;
		bean.encrypt = mSession.getSessionPassworded(bean.sessionId) > 0;
		bean.chatType = ChatInfoBean.CHAT_TYPE_GROUP;
		if(bean.encrypt && mParentActivity.isLock){
			mPasswordDialog = mParentActivity.passwordInputDialog(mParentActivity, 
					new PasswordDialogYesBtnEvent(bean, EXIT_GROUP), 
					passwordDialogCancelBtnEvent);
		}
		else {
			exitGroup(bean);
		}
		
		
	}
	/**
	 * 删除会话 clearSessionItem
	 */
	private void exitConversation(ChatInfoBean bean) {
		// Same flow as exitGroup with a fixed delete title; the thread's chat type decides between
		// deleting and exiting.
		Resources res = mParentActivity.getResources();
		// 加入要删除的列表中
		deleteSession.put(bean.sessionId, bean);
		progressDialog = SystemTools.openProgressDialog(mParentActivity, 
				res.getString(R.string.mainlist_longclick_menu_delete), 
				res.getString(R.string.delete_conversation_tips), true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new DeleteSessionItemThread(bean.sessionId,bean.chatType).start();

	}
	
	/**
	 * Commands come from the multi-select toolbar and from other screens via the ICallBackListener
	 * codes. It always returns null.
	 */
	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
			case CMD_MULTIPLE_DELETE:{//确定清除会话，删除选中项
				// deleteMultiple only starts the thread; the toolbar is hidden and the listener
				// told right away, while the handler later leaves checkbox mode.
				deleteMultiple();
				mMultipleDeletePart.setVisibility(View.GONE);
				mCallbackListener.excute(CMD_MULTIPLE_DELETE, null);
				break;
			}
			case CMD_MULTIPLE_ALL_SELECT:{//全部选中
				// selectAll adds every selectable session and returns the positions it skipped;
				// one password prompt then covers all of them.
				notSelectIndexList = selectAll();
				if(notSelectIndexList != null && notSelectIndexList.size()>0){
					mPasswordDialog = mParentActivity.passwordInputDialog(mParentActivity, 
							new PasswordDialogYesBtnEvent(mCurrentSelectBean, SELECT_ALL_ENCRYPT_ITEM), 
							passwordDialogCancelBtnEvent);
				}
				mMultipleDeletePart.updateBottomTools(mContext, 
						deleteSession.size(), this.getCount());
				break;
			}
			case CMD_MULTIPLE_CANEL:{//取消全部
				cancelSelectAll();
				mMultipleDeletePart.updateBottomTools(mContext, 
						deleteSession.size(), this.getCount());
				break;
			}
			case CMD_GROUP_REFRESH_RSP:{//破解成功后选中当前所点击项
				notifyDataSetChanged();
				break;
			}
			case CMD_SETTING_PASSWORD_SUCCESS:{//加密后改变图标
				//加密
				int position = Integer.parseInt(String.valueOf(params));
				int conversationId = (int) getItemId(position);
				mSession.setSessionPassworded(conversationId);
				notifyDataSetChanged();
				break;
			}
			case CMD_SESSION_UPDATE_DATA:{//密码正确的项
				notifyDataSetChanged();
			}
		}
		return null;
	}
	
	/**
	 * 多项删除
	 */
	public void showMultiple(boolean flag){
		// Toggling the mode also shows or hides the toolbar and redraws every row so the
		// checkboxes appear or disappear.
		showCheckBox = flag;
		if (showCheckBox) {
			mMultipleDeletePart.setVisibility(View.VISIBLE);
		}else {
			mMultipleDeletePart.setVisibility(View.GONE);
		}
		// The toolbar counts selected sessions against the total.
		mMultipleDeletePart.updateBottomTools(mContext, deleteSession.size(), this.getCount());
		notifyDataSetChanged();
	}
	
	/**
	 * 全选，用来存放加密需要输入密码的项
	 */
	private ArrayList<Integer> selectAll(){
		// Walks every position and parses a bean for each one. Example: five sessions, two of them
		// encrypted while locked, gives three added to deleteSession and a returned list of those
		// two positions. Outside multi-select it returns an empty list.
		ArrayList<Integer> notSelect = new ArrayList<Integer>();
		if (showCheckBox) 
		{
			int totle = this.getCount();
			for (int i = 0; i < totle; i++) 
			{
				ChatInfoBean bean = getItem(i);
				if (bean.encrypt && mParentActivity.isLock) 
				{
					notSelect.add(i);
				}
				else
				{
					deleteSession.put(bean.sessionId, bean);
				}
			}
			notifyDataSetChanged();
			return notSelect;
		}
		return notSelect;
	}
	
	/**
	 * 根据未选中条目列表进行遍历，添加到删除队列
	 */
	public void selectForIndex(ArrayList<Integer> list){
		// Adds the sessions at the given positions once the password has been accepted; a null
		// list or inactive mode does nothing.
		if (showCheckBox && list != null) 
		{
			for (int index : list) 
			{
				ChatInfoBean bean = getItem(index);
				deleteSession.put(bean.sessionId, bean);
			}
			mMultipleDeletePart.updateBottomTools(mContext, 
					deleteSession.size(), this.getCount());
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * 删除多项
	 */
	private void deleteMultiple() {
		//批量删除
		if (showCheckBox) {
			// The thread gets an array copy of the map's values, so it does not iterate
			// deleteSession while the UI thread can change or clear it.
			progressDialog = SystemTools.openProgressDialog(mParentActivity, 
					mParentActivity.getString(R.string.multiple_title), 
					mParentActivity.getString(R.string.multiple_message), false);
			progressDialog.show();
			new DeleteSessionItemThread(deleteSession.values().toArray(new ChatInfoBean[deleteSession.size()])).start();
		}
		
	}

	/**
	 * 取消选择全部 
	 */
	public void cancelSelectAll() {
		// Only clears when checkboxes are showing.
		if (showCheckBox) {
			deleteSession.clear();
			notifyDataSetChanged();
		}
	}
	/**
	 * 批量删除的数目
	 * @return
	 */
	public int getDeleteSessionSize() {
		return deleteSession.size();
	}
	/**
	 * 切换显示样式
	 * @param listTag listTag is true  listStyle
	 */
	public void changeListStyle(boolean listTag){
		// Setting changeStyle makes the next initState look up views from the other layout.
		listStyle = listTag;
		changeStyle = true;
		notifyDataSetChanged();
	}
	
	/**
	 * 删除中会话项
	 */
	private class DeleteSessionItemThread extends Thread{
		/**删除的会话id**/
		private int sessionId = 0;
		/**
		 * Set only by the batch constructor; sessionId and chatType serve the single-item
		 * constructor.
		 */
		private ChatInfoBean[] beans = null;
		/**用来判断是群聊天和单聊天项（为1时退出群聊）**/
		private int chatType = 0;
		/**是否为多项批量删除**/
		private boolean isMultiple = false;
		
		/**
		 * 构造函数，用来删除一项
		 * @param sessionId
		 */
		public DeleteSessionItemThread(int sessionId ,int chatType) {
			this.sessionId = sessionId;
			this.chatType = chatType;
			isMultiple = false;
		}

		/**
		 * 构造函数用来批量删除
		 * @param beans
		 */
		public DeleteSessionItemThread(ChatInfoBean[] beans) {
			this.beans = beans;
			isMultiple = true;

		}

		@Override
		public void run() {
			// Runs the Session calls off the UI thread and reports back only through mHandler.
			if (isMultiple) {
				for(ChatInfoBean bean:beans){
					// chatType is overwritten for each bean so deleteItem chooses exit or delete
					// per session.
					chatType =  bean.chatType;
					deleteItem(bean.sessionId);
				}
				//删除完毕后发送一条删除消息，通知adapter绘制删除后的界面，消除progressDialog
				Message msg = mHandler.obtainMessage();
				msg.what = MULTIPLE_DELETE_CONVERSATION;
				mHandler.sendMessage(msg);
			} else {
				int deleteType = deleteItem(sessionId);
				
				//发送一条删除消息，通知adapter绘制删除后的界面，消除progressDialog
				Message msg = mHandler.obtainMessage();
				msg.what = DELETE_CONVERSATION;
				// arg1 holds the session id and arg2 the result of deleteItem (1 deleted, 2 exited
				// group).
				msg.arg1 = sessionId;
				msg.arg2 = deleteType;
				mHandler.sendMessage(msg);
			}
		}
		/**
		 * 删除一条会话
		 */
		private int deleteItem(int sessionid) {
			int deleteType;
			// Group sessions are marked exited instead of deleted; any other chat type is deleted
			// through deleteSessionItem.
			if(chatType == ChatInfoBean.CHAT_TYPE_GROUP){//群聊的退出
				mSession.setExitSession(sessionid);
				deleteType = 2;
			}
			else{
				mSession.deleteSessionItem(sessionid);
				deleteType = 1;
			}
			return deleteType;
			
		}
	}

	/**密码输入对话框下的监听事件
	 */
	private class PasswordDialogYesBtnEvent implements OnClickListener {
		/**密码验证通过后的操作类型**/
		private int optType = -1;
		private ChatInfoBean bean = null;

		/**
		 * bean is the session the operation applies to; for SELECT_ALL_ENCRYPT_ITEM it is not
		 * read, since the stored positions are used instead.
		 */
		public PasswordDialogYesBtnEvent(ChatInfoBean bean , int optType) {
			this.bean = bean;
			this.optType = optType;
		}

		@Override
		public void onClick(View v) {
			
			// The entered text is compared with the stored local password; empty input shows a
			// toast and keeps the dialog open.
			EditText editText = (EditText) mPasswordDialog.findViewById(R.id.password_edit);
			String oldPass = Setting.getLocalPassword();
			String alreadyPass = editText.getText().toString();
			if (TextUtils.isEmpty(alreadyPass)) 
			{
				//输入密码条目为空
				Toast.makeText(mParentActivity, 
						R.string.preference_setting_safe_empty,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// On a match the dialog closes before the operation runs, so any progress dialog the
			// operation opens appears on its own.
			if (alreadyPass != null && alreadyPass.equals(oldPass)) 
			{
				
				mParentActivity.hideSoftKeyboard(editText);
				mPasswordDialog.dismiss();
				//根据操作类型执行相应操作
				switch (optType) {
					// Removes the session's encryption mark in Session, then redraws.
					case CANCEL_LOCK:{
						mSession.setSessionCancelPassworded(bean.sessionId);
						mParentActivity.hideSoftKeyboard(editText);
						notifyDataSetChanged();
						break;
					}
					
					case EXIT_CONVERSATION:{
						//弹出删除会话提示，并且删除指定项
						exitConversation(bean);
						break;
					}
					case EXIT_GROUP:{
						exitGroup(bean);
						break;
					}
					case SELECT_ENCRYPT_ITEM:{
						deleteSession.put(bean.sessionId, bean);
						mMultipleDeletePart.updateBottomTools(mContext, 
								deleteSession.size(), MainListAdapter.this.getCount());
						notifyDataSetChanged();
						
						break;
					}
					// Uses notSelectIndexList stored by the select-all command.
					case SELECT_ALL_ENCRYPT_ITEM:{
						mParentActivity.hideSoftKeyboard(editText);
						mPasswordDialog.dismiss();
						mParentActivity.isLock = false;
						selectForIndex(notSelectIndexList);
						break;
					}
				}
				// One correct password clears isLock on the parent activity, so later encrypted
				// sessions skip the prompt until it is set again.
				mParentActivity.isLock = false;
			} 
			else 
			{
				//解密失败，密码错误，提醒再次输入密码
				editText.setText("");
				Toast.makeText(mParentActivity, 
						R.string.preference_setting_safe_err, 
						Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 * 密码确认窗口取消
	 */
	private OnClickListener passwordDialogCancelBtnEvent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Cancelling changes nothing: no session was added to deleteSession before the prompt.
			EditText editText = (EditText) mPasswordDialog.findViewById(R.id.password_edit);
			mParentActivity.hideSoftKeyboard(editText);
			mPasswordDialog.dismiss();
		}
	};
	
	/**
	 * 会话点击事件
	 */
	private OnClickListener mItemOnClickListener= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//多选模式下切换选中状态，否则进入会话界面
			int index = (Integer) v.getTag(KEY_POSTION);
			conversationBean  = getItem(index);
			if (showCheckBox) {
				// In multi-select a click toggles the row; adding goes through checkBoxChecked so
				// encrypted rows still ask for the password.
				if (deleteSession.containsKey(conversationBean.sessionId)) {
					deleteSession.remove(conversationBean.sessionId);
				}
				else {
					checkBoxChecked(conversationBean);
				}
				notifyDataSetChanged();
				mMultipleDeletePart.updateBottomTools(mContext, deleteSession.size(), MainListAdapter.this.getCount());
			}
			else {
				// Outside multi-select the click opens the conversation's detail screen.
				DetailListAct.startMe(mParentActivity, conversationBean.sessionId);
			}
			
		}
	};
	/**
	 * The CheckBox has already toggled itself when this runs. A newly checked box is unchecked
	 * again and checkBoxChecked decides, so a password prompt can refuse it; the redraw then sets
	 * the box from deleteSession.
	 */
	private OnClickListener checkBoxClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ChatInfoBean bean = (ChatInfoBean)(v.getTag());
			CheckBox curBox = (CheckBox)v;
			if(curBox.isChecked()){
				curBox.setChecked(false);
				checkBoxChecked(bean);
				
			}
			else {

				// Unchecking removes the session directly without a redraw, since the box already
				// shows the right state.
				deleteSession.remove(bean.sessionId);
			}
			mMultipleDeletePart.updateBottomTools(mContext, deleteSession.size(), MainListAdapter.this.getCount());
		}
	};
	
	/**
	 * 判断当前选中项是否加密，加密需要输入密码，否则选中
	 * @param bean
	 */
	private void checkBoxChecked(ChatInfoBean bean){
		// Encrypted sessions while locked go through the password dialog, which adds the session
		// only on success.
		if (mParentActivity.isLock && bean.encrypt) {
			//判断当前会话是否加密
			mPasswordDialog = mParentActivity.passwordInputDialog(mParentActivity, 
					new PasswordDialogYesBtnEvent(bean, SELECT_ENCRYPT_ITEM), 
					passwordDialogCancelBtnEvent);
		}
		else {
			
			//不需要解密就加入到正在删除列表
			deleteSession.put(bean.sessionId, bean);
		}
		notifyDataSetChanged();
		
	}

	/**
	 * 返回checkbox状态
	 */
	public boolean getShowCheckBoxMode() {
		return showCheckBox ;
	}
	
	
	
	/**
	 * Inflates both the list and grid layouts for each new row and returns the one for the current
	 * style. The preview and date views are always taken from the list layout.
	 */
	private class ViewHolder
	{
		public View listView;
		public View gridView;
		public TextView nameTextView;
		public TextView dateTextView;
		public EditText contentTextView;
		public TextView msgCountTextView;
		public CheckBox multipleCheckBox;
		public ImageView lockTagImageview;
		public ImageView avatarImageView;
		public View init(){
			LayoutInflater inflater = mParentActivity.getLayoutInflater();
			listView = inflater.inflate(R.layout.mainlist_style_listview_item, null);
			gridView = inflater.inflate(R.layout.mainlist_style_gridview_item, null);
			View view = listStyle ? listView : gridView;
			msgCountTextView = (TextView) view.findViewById(R.id.msgCount_textView);
			nameTextView = (TextView) view.findViewById(R.id.name_textview);
			avatarImageView = (ImageView) view.findViewById(R.id.avatar_imageView);
			lockTagImageview = (ImageView) view.findViewById(R.id.lock_tag);
			multipleCheckBox = (CheckBox) view.findViewById(R.id.multiple_choice_checkbox);
			dateTextView = (TextView) listView.findViewById(R.id.date_textView);
			contentTextView = (EditText) listView.findViewById(R.id.content_textView);
			view.setTag(this);
			return view;
		}
		/**
		 * After a style switch the holder's views are looked up again in the layout for the new
		 * style before the per-row reset.
		 */
		public void initState(){
			if (changeStyle) {
				View view = listStyle ? listView : gridView;
				msgCountTextView = (TextView) view.findViewById(R.id.msgCount_textView);
				nameTextView = (TextView) view.findViewById(R.id.name_textview);
				avatarImageView = (ImageView) view.findViewById(R.id.avatar_imageView);
				lockTagImageview = (ImageView) view.findViewById(R.id.lock_tag);
				multipleCheckBox = (CheckBox) view.findViewById(R.id.multiple_choice_checkbox);
				changeStyle = false;
			}
			// Resets click, image and visibility so a recycled view does not keep the previous
			// row's avatar handler, lock tag or checkbox.
			avatarImageView.setOnClickListener(null);
			avatarImageView.setImageResource(R.drawable.reg_defaultface_big);
			msgCountTextView.setVisibility(View.VISIBLE);
			lockTagImageview.setVisibility(View.GONE);
			multipleCheckBox.setVisibility(View.GONE);
			
			
		}
	}
}
