/*
 * Backs a search-results list that shows matching contacts first and matching conversations after
 * them, both supplied as int id arrays through updateContactIds and updateConversationIds.
 * getCount and getItem treat the two arrays as one sequence: positions below the contact count
 * index contacts, and the rest index conversations offset by that count. getView fills a recycled
 * row using the Contaction, Conversation and Session singletons fetched in the constructor, and
 * stores a type and a payload in view tags under R.id.tag_key_type and R.id.tag_key_data. The two
 * click listeners read those tags back to open the contact, group-member or conversation screens,
 * so what getView stores must match what each listener casts it to.
 */
package com.ixvatro.miyin.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.bean.ChatInfoBean;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.GroupMemberActivity;
import com.ixvatro.miyin.util.CommonUtil;

public class MainListSearchAdapter extends BaseAdapter {

	/**
	 * ListView中的item类型id
	 */
	private final int TYPE_CONTACT = 0;
	/**
	 * Written under R.id.tag_key_type on conversation avatars; contactOnclickListener treats any
	 * type other than TYPE_CONTACT as a conversation and reads a ChatInfoBean from tag_key_data.
	 */
	private final int TYPE_CONVERSATION = 1;

	private BaseActivity mParentActivity = null;

	private int[] mContactIds = new int[0];
	private int[] mConversationIds = null;

	private Contaction mContaction = null;
	private Conversation mConversation = null;
	private Session mSession = null;

	/**
	 * The three singletons are fetched once here and reused for every row; the activity serves
	 * both as the inflater context and as the context the click listeners start screens from.
	 */
	public MainListSearchAdapter(BaseActivity parentActivity) {
		super();

		mParentActivity = parentActivity;
		mSession = Session.getInstance(null);
		mContaction = Contaction.getInstance(null, mParentActivity);
		mConversation = Conversation.getInstance(null);
	}

	@Override
	public int getCount() {
		// The conversation array stays null until updateConversationIds is called; a null array
		// counts as empty here. The contact array starts empty, since getItem and getView read it.
		int contactCount = mContactIds == null ? 0 : mContactIds.length;
		int conversationCount = mConversationIds == null ? 0
				: mConversationIds.length;

		return contactCount + conversationCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the raw id boxed as an Integer, not a bean, and 0 when the position is past the
		// contacts and the conversation array is empty. Example: with 2 contacts and 3
		// conversations, position 3 returns mConversationIds[1].
		int resultId = 0;
		if (position < mContactIds.length) {
			resultId = mContactIds[position];
		} else if (mConversationIds.length > 0) {
			resultId = mConversationIds[position - mContactIds.length];
		}

		return resultId;
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal positions, so an id changes whenever either array is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a newly inflated row gets a new holder; a recycled row reuses the holder kept in
		// its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mParentActivity).inflate(
					R.layout.search_all_adapter, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Clears what a previous row may have left behind (name, content and lock visibility,
		// click listeners), so a recycled contact row does not keep a conversation's listener, and
		// the reverse.
		viewHolder.initView();

		ChatInfoBean chatInfoBean = null;
		String displayName = null;
		String footText = null;
		String imagePath = null;

		if (position < mContactIds.length) {
			int contactId = mContactIds[position];

			displayName = Contaction.getCaption(contactId);
			String phoneNum = Contaction.getPhoneNum(contactId);
			// A positive getUsed result for the contact's phone number selects the visible,
			// clickable avatar; otherwise the avatar is hidden and the row gets tags but no row
			// listeners.
			int used = mContaction.getUsed(phoneNum);

			if (used > 0) {
				imagePath = mContaction.nativeGetHeadiconPath(contactId);
				viewHolder.avatarImageView.setTag(R.id.tag_key_type,
						TYPE_CONTACT);
				viewHolder.avatarImageView.setTag(R.id.tag_key_data,
						contactId);
				viewHolder.avatarImageView.setVisibility(View.VISIBLE);

				viewHolder.mainLayout.setOnClickListener(contactOnclickListener);
				viewHolder.nameTextView
						.setOnClickListener(contactOnclickListener);
			} else {
				viewHolder.avatarImageView.setVisibility(View.INVISIBLE);
			}

			// Type and id tags are written for every contact row, clickable or not.
			viewHolder.mainLayout.setTag(R.id.tag_key_type, TYPE_CONTACT);
			viewHolder.mainLayout.setTag(R.id.tag_key_data, contactId);

			viewHolder.nameTextView.setTag(R.id.tag_key_type, TYPE_CONTACT);
			viewHolder.nameTextView.setTag(R.id.tag_key_data, contactId);
		} else if (mConversationIds.length > 0) {
			int conversationId = mConversationIds[position
					- mContactIds.length];
			// Each conversation id maps to a session, and ChatInfoBean resolves that session's
			// name, avatar path, chat type and encrypt flag.
			int sessionId = mConversation
					.getConversationSessionId(conversationId);
			chatInfoBean = ChatInfoBean.parseChatInfoBean(mSession, sessionId,
					mParentActivity);

			imagePath = chatInfoBean.avatarPath;
			displayName = chatInfoBean.displayName;

			// 匹配消息自身的类型 msgType: 0 文本, 2 图片, 1 语音
			int msgType = mConversation.getContentType(conversationId);
			if (msgType == MessageBean.MSG_TYPE_TEXT) {
				footText = mConversation.getContentText(conversationId);
			} else if (msgType == MessageBean.MSG_TYPE_IMAGE) {
				footText = mParentActivity
						.getString(R.string.msgTypePic);
			} else if (msgType == MessageBean.MSG_TYPE_RECORD) {
				footText = mParentActivity
						.getString(R.string.msgTypeRecord);
			} else {
				footText = mParentActivity
						.getString(R.string.msgTypeUnKnow);
			}

			// The lock icon is shown only for encrypted chats, and initView hides it again before
			// reuse. BaseActivity.isLock true selects locktag_off; false selects locktag_on.
			if (chatInfoBean.encrypt) {
				viewHolder.lockImageView.setVisibility(View.VISIBLE);

				if (BaseActivity.isLock) {
					viewHolder.lockImageView
							.setImageResource(R.drawable.locktag_off);
				} else {
					viewHolder.lockImageView
							.setImageResource(R.drawable.locktag_on);
				}
			}

			viewHolder.contentTextView.setText(footText);
			viewHolder.contentTextView.setVisibility(View.VISIBLE);
			// The conversation avatar carries the whole ChatInfoBean so that
			// contactOnclickListener can route it to the group members or to the first contact.
			viewHolder.avatarImageView.setTag(R.id.tag_key_type,
					TYPE_CONVERSATION);
			viewHolder.avatarImageView.setTag(R.id.tag_key_data, chatInfoBean);
			viewHolder.avatarImageView.setVisibility(View.VISIBLE);

			// Only the data tag is set on these views, because conversationOnclickListener reads
			// nothing else.
			viewHolder.mainLayout.setTag(R.id.tag_key_data, chatInfoBean);
			viewHolder.mainLayout
					.setOnClickListener(conversationOnclickListener);

			viewHolder.nameTextView.setTag(R.id.tag_key_data, chatInfoBean);
			viewHolder.nameTextView
					.setOnClickListener(conversationOnclickListener);

			viewHolder.contentTextView.setTag(R.id.tag_key_data, chatInfoBean);
			viewHolder.contentTextView
					.setOnClickListener(conversationOnclickListener);
		}

		// With no avatar path, a bundled drawable is chosen instead: the group icon, the angel
		// icon, or the default face for other chat types and for every contact row. All of them go
		// through roundCornerAvatarLoad with the same flag.
		if (TextUtils.isEmpty(imagePath)) {
			if (chatInfoBean != null) {
				// chatType: 1 群聊, 2 秘音天使
				if (chatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
					viewHolder.avatarImageView.setImageBitmap(CommonUtil
							.roundCornerAvatarLoad(mParentActivity,
									R.drawable.ic_face_group, true));
				} else if (chatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_ANGLE) {
					viewHolder.avatarImageView
							.setImageBitmap(CommonUtil.roundCornerAvatarLoad(
									mParentActivity, R.drawable.miyinangel,
									true));
				} else {
					viewHolder.avatarImageView.setImageBitmap(CommonUtil
							.roundCornerAvatarLoad(mParentActivity,
									R.drawable.reg_defaultface_big, true));
				}
			} else {
				viewHolder.avatarImageView.setImageBitmap(CommonUtil
						.roundCornerAvatarLoad(mParentActivity,
								R.drawable.reg_defaultface_big, true));
			}
		} else {
			viewHolder.avatarImageView.setImageBitmap(CommonUtil
					.roundCornerAvatarLoad(mParentActivity, imagePath, true));
		}

		// Set on every row, including contact rows whose avatar is hidden; the listener dispatches
		// on the avatar's type tag.
		viewHolder.avatarImageView.setOnClickListener(contactOnclickListener);

		viewHolder.nameTextView.setText(displayName);

		return convertView;
	}

	/**
	 * ListView Item 的ViewHolder
	 */
	private class ViewHolder {
		private View mainLayout = null;
		private ImageView lockImageView = null;
		private ImageView avatarImageView = null;
		private TextView nameTextView = null;
		private TextView contentTextView = null;

		public ViewHolder(View view) {
			mainLayout = view.findViewById(R.id.content_layout);
			avatarImageView = (ImageView) view
					.findViewById(R.id.avatar_imageView);
			lockImageView = (ImageView) view.findViewById(R.id.lock_tag);
			nameTextView = (TextView) view.findViewById(R.id.name_textview);
			contentTextView = (TextView) view
					.findViewById(R.id.content_edittext);
		}

		public void initView() {
			nameTextView.setText("");
			contentTextView.setVisibility(View.GONE);
			lockImageView.setVisibility(View.GONE);

			mainLayout.setOnClickListener(null);
			nameTextView.setOnClickListener(null);
			contentTextView.setOnClickListener(null);
		}
	};

	/**
	 * The array is stored as given, not copied, and the whole list is redrawn.
	 */
	public void updateContactIds(int[] contactIds) {
		mContactIds = contactIds;
		notifyDataSetChanged();
	}

	public void updateConversationIds(int[] conversationIds) {
		mConversationIds = conversationIds;
		notifyDataSetChanged();
	}

	/**
	 * Opens the conversation detail screen for the session held in the clicked view's
	 * ChatInfoBean.
	 */
	private View.OnClickListener conversationOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChatInfoBean chatInfoBean = (ChatInfoBean) v
					.getTag(R.id.tag_key_data);
			DetailListAct.startMe(mParentActivity, chatInfoBean.sessionId);
		}
	};

	/**
	 * Shared by avatars and contact rows. TYPE_CONTACT opens contact info for the int id. Any
	 * other type holds a ChatInfoBean: a group chat opens the member list, and any other chat
	 * opens the first entry of its contactIds.
	 */
	private View.OnClickListener contactOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int type = (Integer) v.getTag(R.id.tag_key_type);

			if (type == TYPE_CONTACT) {
				int contactId = (Integer) v.getTag(R.id.tag_key_data);
				ContactContentActivity.startMe(contactId, true, ContactContentActivity.MODEL_CONTACT_INFO,
						mParentActivity);
			} else {
				ChatInfoBean chatInfoBean = (ChatInfoBean) v
						.getTag(R.id.tag_key_data);
				if (chatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
					GroupMemberActivity.startMe(mParentActivity,
							chatInfoBean.sessionId);
				} else {
					ContactContentActivity.startMe(chatInfoBean.contactIds[0],
							true, ContactContentActivity.MODEL_CONTACT_INFO, mParentActivity);
				}
			}
		}
	};

}
