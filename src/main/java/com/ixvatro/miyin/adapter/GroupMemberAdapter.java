/*
 * Backs an adapter view of group chat members, keeping three lists of contact ids: members already
 * in the session, members added in this screen, and original members removed in this screen.
 * Positions run through the original list first and then the new list. The new list may end with a
 * sentinel -1 tile, which renders as an add button while the group is below 19 members. addMember
 * and removeMember keep the three lists and the tile consistent, while getNewMemberIds and
 * getDeleteMemberIds report the net change with the tile left out. Online ids arriving through
 * excute decide the enabled flag used when each avatar is loaded.
 */
package com.ixvatro.miyin.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Session;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MenuCode.ContentMenuCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.customviews.AvatarClickListener;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.MiyinUserActivity;
import com.ixvatro.miyin.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description 对话界面手动创建某个群聊窗口，显示成员列表使用的adapter
 * @projectName Miyin
 */
public class GroupMemberAdapter extends BaseAdapter {

	public static final String TAG = "GroupMemberAdapter";
	private BaseActivity mBaseActivity = null;
	private Session mSession = null;
	private Contaction mContaction = null;
	/**
	 * Session members at construction, minus the current user; they are shown first, and addMember
	 * can put back one that removeMember took out.
	 */
	private ArrayList<Integer> mContactIdList = new ArrayList<Integer>();/** 原群成员列表 */
	/**
	 * When the tile is present it is kept as the last element, which getRealCount relies on.
	 */
	private ArrayList<Integer> mNewContactIdList = new ArrayList<Integer>();/** 新加入或邀请成员列表（包括手动添加成员界面后选择的人员） */
	/**
	 * addMember takes an original member back out of this list when it is picked again, so the
	 * list holds only net removals.
	 */
	private ArrayList<Integer> mDeleteContactIdList = new ArrayList<Integer>(); /** 被移除掉成员ID */
	private int mSessionId = 0;
	/**
	 * Used as a set of online contact ids: excute stores null values, and only containsKey is
	 * read.
	 */
	private HashMap<Integer, Integer> onlineContactMap = new HashMap<Integer, Integer>();
	
	/**是否具有添加成员和删除成员权限，true：能添加、删除成员；否则不可以*/
	private boolean isManager = false;
	
	/**是否手动创建群聊操作,true：手动创建操作， 否则为邀请成员操作*/
	private boolean isBuildNewGroup = false;
	/**
	 * The add tile is offered only while the member count is below this cap.
	 */
	private final int LARGEST_MEMBER = 19;
	/**
	 * Being an Integer, this sentinel makes List.remove(Object) remove the value rather than an
	 * index.
	 */
	private final Integer ADD_MEMBER_TAG = -1;
	private final String SELF_NUM; /** 当前用户号码 */
	
	/**
	 * A positive sessionId means an existing group: members come from the Session, and the tile
	 * appears only for managers. Otherwise a new group is built from contactIds, and the tile is
	 * added regardless of isManager. contactIds is read only in that second case.
	 */
	public GroupMemberAdapter(BaseActivity baseActivity, Session session, Contaction _contaction,int _sessionId,int[] contactIds, boolean _isManager){
		mSessionId = _sessionId;
		mBaseActivity = baseActivity;
		isManager = _isManager;
		mContaction = _contaction;
		mSession = session;
		Setting setting = Setting.getInstance(null);
     	SELF_NUM = setting.getPhoneNum();
     	if(mSessionId > 0){
     		checkMemberOnlineSatte(); //只有非创建时才获取成员在线状态；
     		int sessionContactionIds[] = mSession.getSessionContactionIds(mSessionId);
        	// Example: a session with 18 ids gets the tile, and one with 19 does not.
        	if(sessionContactionIds.length <LARGEST_MEMBER){ //群成员未达到上限,并且有操作权限时，显示增加成员图标
        		if(isManager){
        			mNewContactIdList.add(ADD_MEMBER_TAG);
        		}
        	}
        	for(int contactId : sessionContactionIds){
        		if(!isSelfPhoneNum(contactId)){ //不添加自己
        			mContactIdList.add(contactId);
        		}	
    	}
		}else{
			// Building mode lets addMember run for non-managers and marks every avatar as enabled
			// in getView.
			isBuildNewGroup = true;
			for(int contactId : contactIds){
				if(!isSelfPhoneNum(contactId)){
					mNewContactIdList.add(contactId);
				}
			}
			if(contactIds.length <LARGEST_MEMBER){
				mNewContactIdList.add(ADD_MEMBER_TAG);
			}
		}
	}
	/**
	 * For an existing session; contactIds is passed as null, which the main constructor reads only
	 * when sessionId is not positive.
	 */
	public GroupMemberAdapter(BaseActivity baseActivity,  Session session, Contaction _contaction,int sessionId, boolean _isManager) {
		this(baseActivity,session,  _contaction,sessionId,null,_isManager);
	}
	@Override
	public int getCount() {
		// The tile takes a position of its own, so it is included here.
		return mContactIdList.size() + mNewContactIdList.size();
	}
	/**
	 * 剔除私信号ADD_MEMBER_TAG的长度，获取实际成员
	 * @return
	 */
	public int getRealCount(){
		int groupSize = getCount();
		// The tile is only ever appended, so checking the last element is enough. Example: 3
		// originals and 2 new ids plus the tile give getCount 6 and getRealCount 5.
		if(mNewContactIdList.size() > 0 && mNewContactIdList.get(mNewContactIdList.size() - 1) == ADD_MEMBER_TAG){
			groupSize--;
		}
		return groupSize;
	}
	
	public int getNewMemberLength(){
		// ADD_MEMBER_TAG is an Integer, so remove(Object) drops the tile itself rather than an
		// index. The tile is appended again only if it was there; a full group has none.
		boolean hasAddTile = mNewContactIdList.remove(ADD_MEMBER_TAG);
		int newMemberLength = mNewContactIdList.size();
		if(hasAddTile){
			mNewContactIdList.add(ADD_MEMBER_TAG);
		}
		return newMemberLength;
	}
	
	/**
	 * 获取邀请成员ID数组
	 * @return
	 */
	public int[] getNewMemberIds(){
		// The tile goes back only if it was there; a full group has none.
		boolean hasAddTile = mNewContactIdList.remove(ADD_MEMBER_TAG);
		int[] newMemberIds = new int[mNewContactIdList.size()];
		for(int i = 0; i < mNewContactIdList.size(); i++){
			newMemberIds[i] = mNewContactIdList.get(i);
		}
		if(hasAddTile){
			mNewContactIdList.add(ADD_MEMBER_TAG);
		}
		return newMemberIds;
	}
	
	/**
	 * 获取被剔除成员长度
	 * @return
	 */
	public int getDeleteMemberLength(){
		return mDeleteContactIdList.size();
	}
	
	
	/**
	 * 获取被剔除用户ID数组
	 * @return
	 */
	public int[] getDeleteMemberIds(){
		int[] deleteMemberIds = new int[mDeleteContactIdList.size()];
		for(int i = 0; i < mDeleteContactIdList.size(); i++){
			deleteMemberIds[i] = mDeleteContactIdList.get(i);
		}
		return deleteMemberIds;
	}
	
	@Override
	public Integer getItem(int position) {
		// Positions past the original list index into the new list; with 3 originals, position 4
		// reads mNewContactIdList.get(1). The guards return 0 instead of throwing when the
		// matching list is empty.
		int contactId = 0;
		if(position >= mContactIdList.size()){
			if(mNewContactIdList.size() > 0){
				contactId = mNewContactIdList.get(position - mContactIdList.size());
			}
		}else{
			if(mContactIdList.size() > 0){
				contactId = mContactIdList.get(position);
			}
		}
		return contactId;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mBaseActivity);
			convertView = inflater.inflate(Skin.getLayoutId("group_member_adapter"),null);
			 viewHolder = new ViewHolder(convertView);
			 convertView.setTag(viewHolder);
		}else{
			 viewHolder = (ViewHolder)convertView.getTag();
		}
		// Every child starts hidden, so a recycled row never keeps the layout of the tile or
		// member it showed before.
		viewHolder.initState();
		int contactId = getItem(position);
		if(contactId == ADD_MEMBER_TAG){ //显示增加成员图标控件
			viewHolder.avatarImg.setVisibility(View.GONE);
			viewHolder.nameTextView.setVisibility(View.GONE);
			viewHolder.addMemberTextView.setVisibility(View.VISIBLE);
			viewHolder.addMemberTextView.setOnClickListener(addMemberClick);
		}else{
			viewHolder.avatarImg.setVisibility(View.VISIBLE);
			viewHolder.nameTextView.setVisibility(View.VISIBLE);
			viewHolder.addMemberTextView.setVisibility(View.GONE);
			viewHolder.addMemberTextView.setOnClickListener(null);
			String name = mContaction.getAddressbookName(contactId);
			if(TextUtils.isEmpty(name)){
				name = Contaction.getCaption(contactId);
			}
			viewHolder.nameTextView.setText(name);
			String headiconPath = mContaction.nativeGetHeadiconPath(contactId);
			// The flag is always true while building a new group; otherwise it needs both a
			// service connection and an online report for this contact.
			boolean enable = false;
			if(isBuildNewGroup || (MiyinApplication.isConnectService && onlineContactMap.containsKey(getItem(position)))){
				enable = true;
			}
			Bitmap avatarImg = CommonUtil.roundCornerAvatarLoad(mBaseActivity,headiconPath,enable);
			viewHolder.avatarImg.setImageBitmap(avatarImg);
			viewHolder.avatarImg.setOnClickListener(new AvatarClickListener(contactId, true, ContactContentActivity.MODEL_CONTACT_INFO, mBaseActivity));
			if(isManager){
				// The position tag is what ListContextMenu reads back as the menu group id.
				viewHolder.avatarImg.setTag(Integer.valueOf(position));
				viewHolder.avatarImg.setLongClickable(true);
				viewHolder.avatarImg.setOnLongClickListener(avatarLongClick);
			}else{
				viewHolder.avatarImg.setLongClickable(false);
				viewHolder.avatarImg.setOnLongClickListener(null);
			}
		}
		
		return convertView;
	}
	public class ViewHolder{
		public ImageView avatarImg = null; /** 用户头像显示控件 */
		public TextView addMemberTextView = null; /** 添加成员提示控件，点击响应成员选择界面 */
		public TextView nameTextView = null; /** 显示用户名称 */
		public ViewHolder(View view){
			avatarImg = (ImageView)view.findViewById(R.id.avatar_imageView);
			addMemberTextView = (TextView)view.findViewById(R.id.member_add_textView);
			nameTextView = (TextView)view.findViewById(R.id.member_name_textview);
		}
		/**
		 * 对控件恢复原始状态
		 */
		public void initState(){
			avatarImg.setVisibility(View.GONE);
			addMemberTextView.setVisibility(View.GONE);
			nameTextView.setVisibility(View.GONE);
		}
	}
	/**
	 * Only CMD_ONLINE_CONTACTIONIDS is handled; its params is an Object[] with the online ids as
	 * int[] at index 1. The ids are added without clearing earlier ones, so offlineState is what
	 * resets them. The method returns null for every code.
	 */
	public Object excute(int cmdCode,Object params){
		switch(cmdCode){
		case ICallBackListener.CMD_ONLINE_CONTACTIONIDS: //群成员在线状态返回
			Object objs[] = (Object[])params;
			int contactIds[] = (int[])objs[1]; /** 该群内在线用户ID */
			for(int i : contactIds){
				onlineContactMap.put(i,null);
			}
			notifyDataSetChanged();
			break;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * 删除成员
	 * @param contactId
	 */
	public void removeMember(int contactId){
		// Ignored for non-managers. The tile is dropped first so counts are real, then the id is
		// looked up in the original list before the new list.
		if(isManager){
			mNewContactIdList.remove(ADD_MEMBER_TAG);
			boolean isChange = false;
			boolean removeNewId = false;
			isChange = mContactIdList.remove(Integer.valueOf(contactId));
			if(!isChange){
				isChange = mNewContactIdList.remove(Integer.valueOf(contactId));
				removeNewId = true;
			}
			// removeNewId is set whenever the original list lacked the id, so this branch also
			// runs when neither list held it, and the tile is simply restored.
			if(isChange || removeNewId){
				// Only an original member is recorded, at most once, in the delete list.
				if(!removeNewId && !mDeleteContactIdList.contains(contactId)){
					mDeleteContactIdList.add(Integer.valueOf(contactId));
				}
				// Example: a full group of 19 has no tile; removing one member leaves 18, so the
				// tile returns.
				if(getRealCount() < LARGEST_MEMBER){  //群成员未达到上限
	        		if(isManager){
	        			mNewContactIdList.add(ADD_MEMBER_TAG);
	        		}
	        	}
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 添加成员
	 * @param contactIds
	 */
	public void addMember(Integer[] contactIds){
		// Runs for managers or while building a new group; nothing changes once the group is at
		// 19.
		if(isManager || isBuildNewGroup){
			int contactionIdsLength = getRealCount();
			if(contactionIdsLength < LARGEST_MEMBER){
				mNewContactIdList.remove(ADD_MEMBER_TAG);
				int index = 0;
				// The tile was just removed, so getCount here is the real member count. Example:
				// with 17 members and three picked ids, two are added, the third is dropped, and
				// no tile is appended.
				while(getCount() < LARGEST_MEMBER && index < contactIds.length){
					int newContactId = contactIds[index];
					if(!isSelfPhoneNum(newContactId)){
						// An id removed earlier in this screen goes back to the original list and
						// leaves the delete list, so it is reported neither as deleted nor as new.
						if(mDeleteContactIdList.contains(newContactId)){
							mDeleteContactIdList.remove(Integer.valueOf(newContactId));
							if(!mContactIdList.contains(newContactId)){
								mContactIdList.add(Integer.valueOf(newContactId));
							}
						}else{
							// This check skips only ids already in the new list.
							if(!mNewContactIdList.contains(newContactId)){
								mNewContactIdList.add(Integer.valueOf(newContactId));
							}
						}
					}
					index++;
				}
				if(getCount() < LARGEST_MEMBER){
					mNewContactIdList.add(ADD_MEMBER_TAG);
				}
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 全部成员离线
	 */
	public void offlineState(){
		// After this, avatars get the not-enabled flag unless a new group is being built.
		onlineContactMap.clear();
		notifyDataSetChanged();
	}
	/**
	 * 查询当前时间段内群成员状态,只有非创建时才获取
	 */
	public void checkMemberOnlineSatte(){
		// Nothing is requested without a service connection or while a new group is being built.
		if(MiyinApplication.isConnectService && !isBuildNewGroup){
			mSession.setRequestOnLineContactionIds(mSessionId);
		}
	}
	/**
	 * 判断contactId是否是已登录用户
	 * @param contactId
	 * @return
	 */
	private boolean isSelfPhoneNum(int contactId){
		boolean isSelf = false;
		// A contact with no phone number is never treated as the current user.
		String contactionNum = Contaction.getPhoneNum(contactId);
		if(contactionNum != null && contactionNum.equals(SELF_NUM))
			isSelf = true;
		return isSelf;
	}
	
	/**
	 * 长按后显示弹框，删除群成员
	 */
	private View.OnLongClickListener avatarLongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {
			// The menu listener is attached at long-press time and the menu opened at once.
			// Returning true consumes the long press, so the avatar's click listener does not also
			// fire.
			view.setOnCreateContextMenuListener(new ListContextMenu());
			view.showContextMenu();
			return true;
		}
	};
	public class ListContextMenu implements View.OnCreateContextMenuListener{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// The tag holds the adapter position set in getView. It becomes the group id of the
			// MENU_DELETE item, so the chosen member travels with the selection.
			int index = (Integer)v.getTag();
			menu.add(index, ContentMenuCode.MENU_DELETE, 0,
					mBaseActivity.getString(R.string.group_member_delete));
			menu.setHeaderTitle("");
		}
	}
	
	/**
	 * 邀请成员
	 */
	private View.OnClickListener addMemberClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only original members are counted here; the tile itself exists only below the cap.
			if(mContactIdList.size() < LARGEST_MEMBER){
				ArrayList<Integer> contactIds = null;
				if(getNewMemberLength() > 0){
					// The clone lets the tile be removed without touching the adapter's own lists;
					// with no new members, the original list object is passed as is.
					contactIds = (ArrayList<Integer>)mContactIdList.clone();
					contactIds.addAll(mNewContactIdList);
					contactIds.remove(ADD_MEMBER_TAG);
				}else{
					contactIds = mContactIdList;
				}
				MiyinUserActivity.startMe(LARGEST_MEMBER, ActivityRequestCode.MIYIN_USER_REQUEST_CODE, false, contactIds, mBaseActivity);
			}else{
				Toast.makeText(mBaseActivity, mBaseActivity.getString(R.string.group_member_largest), Toast.LENGTH_SHORT).show();
			}
		}
	};

}
