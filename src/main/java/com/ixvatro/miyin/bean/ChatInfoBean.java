/*
 * Builds one chat-list row from the Session and Contaction objects for a given session id: a
 * last-message preview, unread count, formatted time, encryption flag, chat type, contact ids and
 * display name. Group chats are named by their theme or by a member list, one-to-one chats by
 * their first contact.
 */
package com.ixvatro.miyin.bean;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ixvatro.Contaction;
import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.util.TimeUtil;

public class ChatInfoBean {
	public final static int CHAT_TYPE_FRIEND = 0;	//单聊
	public final static int CHAT_TYPE_GROUP = 1;	//群聊
	public final static int CHAT_TYPE_ANGLE = 2;	//天使
	
	public String displayName;						//展示名，群聊就是人名用逗号拼起来了
	public int sessionId;
	public int msgType = 0;							//消息类型
	public String lastMsg;							//最后一条消息
	public String dateTime;							//时间
	public int newMsgCount;							//新消息条数
	public String avatarPath;						//头像路径
	public boolean encrypt;							//是否加密
	public int chatType;							//聊天类型
	public int[] contactIds;						//联系人列表
	public boolean enableGroup;						//群聊是否可用 退群状态
	
	public static ChatInfoBean parseChatInfoBean(Session session, int sessionId, Context context)
	{
		Resources resources = context.getResources();
		ChatInfoBean chatInfoBean = new ChatInfoBean();
		chatInfoBean.sessionId = sessionId;
		// Only text messages show their actual content; record, image and card messages show
		// localized placeholder strings, and any other type shows the unknown string.
		chatInfoBean.msgType = session.getContentType(sessionId);
		switch(chatInfoBean.msgType)
		{
			case MessageBean.MSG_TYPE_TEXT :	//文本
				chatInfoBean.lastMsg = session.getContentText(sessionId);
				break;
			case MessageBean.MSG_TYPE_RECORD:		//语音
				chatInfoBean.lastMsg = resources.getString(R.string.msgTypeRecord);
				break;
			case MessageBean.MSG_TYPE_IMAGE:		//图片
				chatInfoBean.lastMsg = resources.getString(R.string.msgTypePic);
				break;
			case MessageBean.MSG_TYPE_CARD:		//名片
				chatInfoBean.lastMsg = resources.getString(R.string.func_business_card);
				break;
			default:
				chatInfoBean.lastMsg = resources.getString(R.string.msgTypeUnKnow);
				break;
		}
		chatInfoBean.newMsgCount = session.getUnreadCount(chatInfoBean.sessionId);
		// The session time is in seconds and is scaled to milliseconds; for example, 1.5 becomes
		// 1500 ms.
		chatInfoBean.dateTime = TimeUtil.getDatetimeCustom((long)(session.getContentTime(sessionId)*1000.0));
		chatInfoBean.encrypt = session.getSessionPassworded(chatInfoBean.sessionId) > 0;
		chatInfoBean.chatType = session.getSessionType(chatInfoBean.sessionId);
		chatInfoBean.contactIds = session.getSessionContactionIds(chatInfoBean.sessionId);
		Contaction contaction = Contaction.getInstance(null,context);
		StringBuilder displayNameBuilder = new StringBuilder();
		
		// A group that is enabled but has an empty theme and no contact ids ends up with an empty
		// display name.
		if(chatInfoBean.chatType == CHAT_TYPE_GROUP)
		{
			chatInfoBean.enableGroup = session.getSessionEnable(chatInfoBean.sessionId) > 0;
			if(chatInfoBean.enableGroup)
			{
				String groupName = session.getSessionGrouptheme(chatInfoBean.sessionId);
				if(TextUtils.isEmpty(groupName))
				{
					if(chatInfoBean.contactIds != null && chatInfoBean.contactIds.length > 0)
					{
						int userNum = chatInfoBean.contactIds.length;
						// The tip gets one more than the number of contact ids; for example, three
						// ids give a count of 4.
						displayNameBuilder.append(resources.getString(R.string.userNumTip, userNum + 1));
						displayNameBuilder.append(" ");
						// Names are added in reverse order, each followed by a full-width comma.
						// For example, ids [a, b] give the tip, a space, then "b，a".
						for(int i = userNum - 1; i >= 0; i-- )
						{
							 displayNameBuilder.append(Contaction.getCaption(chatInfoBean.contactIds[i])+"，");
						}
						// This removes the trailing full-width comma left after the last name.
						displayNameBuilder.deleteCharAt(displayNameBuilder.length() - 1);
					}
				}
				else
				{
					displayNameBuilder.append(groupName);
				}
			}
			else
				displayNameBuilder.append(resources.getString(R.string.detail_group_disable));
		}
		else
		{
			if(chatInfoBean.contactIds != null && chatInfoBean.contactIds.length > 0)
			{
				// Only the first contact is checked. A positive result turns the chat type into
				// CHAT_TYPE_ANGLE, and only non-group chats get an avatar path.
				int contactId = contaction.contactionIsJQr(chatInfoBean.contactIds[0]);
				if(contactId > 0)
				{
					chatInfoBean.chatType = CHAT_TYPE_ANGLE;	
				}
				displayNameBuilder.append(Contaction.getCaption(chatInfoBean.contactIds[0]));
				chatInfoBean.avatarPath = contaction.nativeGetHeadiconPath(chatInfoBean.contactIds[0]);
			}
		}
		chatInfoBean.displayName = displayNameBuilder.toString();
		return chatInfoBean;
	}
	

}
