/*
 * Builds a serializable snapshot of one message from a Conversation, using the conversation id as
 * the message id. Type, state, contact, time, content and favourite flag are each read from
 * Conversation, and the contact name from Contaction.
 */
package com.ixvatro.miyin.bean;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;

import java.io.Serializable;

public class MessageBean implements Serializable {
	public static final String TAG = "MessageBean";
	private static final long serialVersionUID = 2L;
	public static final int MSG_TYPE_TEXT = 0, MSG_TYPE_RECORD = 1,MSG_TYPE_IMAGE = 2,MSG_TYPE_LOCATION=7, MSG_TYPE_CARD = 8,
			MSG_TYPE_UNKOWN = 9;
	public static final int MSG_TYPE_ADD_GROUP_MEMBER=11;
	public static final int MSG_STATE_REV_UNREAD = 0, MSG_STATE_REV_READED = 1, MSG_STATE_NOT_SEND = 2, MSG_STATE_SENT = 3,
			MSG_STATE_SENDING = 4, MSG_STATE_CANNEL = 5,MSG_STATE_RECEIVE=6,MSG_STATE_SEND_READED=7;

	public int conversationId,msgType = 0,msgLength = 0,msgState = MSG_STATE_REV_UNREAD;

	public long dateTime = 0;

	public String content = null;

	public int contactId;

	public boolean isCollect;

	public boolean isReceive;
	/** 联系人名字 **/
	public String contactName;

	public static MessageBean parseMessageBean(int conversationId, Conversation conversation) {
		MessageBean msgBean = new MessageBean();
		msgBean.conversationId = conversationId;
		msgBean.msgType = conversation.getContentType(conversationId);
		msgBean.msgState = conversation.getContentState(conversationId);
		msgBean.contactId = conversation.getContactionId(conversationId);
		msgBean.contactName = Contaction.getCaption(msgBean.contactId);
		// Only the two received states (0 and 1) set isReceive; every other state, including
		// MSG_STATE_RECEIVE, leaves it false.
		switch (msgBean.msgState) {
		case MSG_STATE_REV_UNREAD:
		case MSG_STATE_REV_READED:
			msgBean.isReceive = true;
			break;
		default:
			msgBean.isReceive = false;
			break;
		}
		// Conversation gives seconds; casting to long before multiplying keeps a value such as
		// 1,700,000,000 s from overflowing int when it becomes 1,700,000,000,000 ms.
		msgBean.dateTime = (long) conversation.getContentTime(conversationId) * 1000;
		// content holds the file path for audio and image messages and the text for text and card
		// messages; other types such as location leave it null.
		switch (msgBean.msgType) {
		case MSG_TYPE_RECORD:
			msgBean.content = conversation.nativeGetAudioPath(conversationId);
			msgBean.msgLength = conversation.getAudioTimeLength(conversationId);
			break;
		case MSG_TYPE_IMAGE:
			msgBean.content = conversation.nativeGetImagePath(conversationId);
			break;
		case MSG_TYPE_CARD:
		case MSG_TYPE_TEXT:
			msgBean.content = conversation.getContentText(conversationId);
			if (msgBean.msgType == MessageBean.MSG_TYPE_CARD) {
				// For a card, contactId is replaced by the id Contaction.getContactionId returns
				// for the card's text.
				msgBean.contactId = Contaction.getContactionId(msgBean.content);
			}
			break;
		default:
			break;
		}
		int isCollect = conversation.getIsFavorited(conversationId);
		if (isCollect > 0) {
			msgBean.isCollect = true;
		} else {
			msgBean.isCollect = false;
		}
		return msgBean;
	}
}
