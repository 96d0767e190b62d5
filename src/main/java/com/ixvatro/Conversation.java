/*
 * Exposes a native message store to Java as a singleton. Its native methods read and change
 * messages, favorites, pages, and scheduled or segmented-audio items, and its callback methods
 * turn message events into listener notifications through the base class. The constructor calls
 * setConversationCallback and fetches the Session singleton. Each callback packs its ids into an
 * array payload, and callbackReceiveConversationItem deletes some content types instead of
 * reporting them. The nativeGet path helpers prefix bare file names with the camera folder, which
 * is also the folder callbackDataFilePathFolder returns.
 */
package com.ixvatro;

import android.text.TextUtils;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.obverser.ICallBackListener;

import java.io.File;

/**
 * 
 * 微米短信（私信？）
 *
 */
public class Conversation extends BaseCallBack {
	private static final String TAG = "Conversation";
	private Session mSession = null;

	private static Conversation mConversation = null;

	private Conversation() {
		setConversationCallback();
		mSession = Session.getInstance(null);
	}

	/**
	 * Creates the instance on first use. Each call with a non-null listener adds it once, since
	 * the base class skips duplicates.
	 */
	public static Conversation getInstance(ICallBackListener callBackListener) {
		if (mConversation == null) {
			mConversation = new Conversation();
		}
		if (callBackListener != null) {
			mConversation.addCallBackListener(callBackListener);
		}
		return mConversation;
	}
	//获取缩略图路径
	public native String getImagePath(int id);
	//获取音频路径
	public native String getAudioPath(int id);
	//设置回调
	private native int setConversationCallback();
	//检索ID
	public native int[] getConversationIdsByFilter(String filter);
	//删除MSG
	public native int deleteConversationItem(int id);

	public native int deleteScheduledConverssationIds(int id);

	public native int[] getScheduledConversationIds();

	//获取session id
	public native int getConversationSessionId(int id);
	//获取联系人 id
	public native int getContactionId(int id);

	public static native int getAudioDataPlayLen(byte[] buf);
	//获取音频时间长度
	public native int getAudioTimeLength(int id);

	public static native int setAddSegmentAudioDataToConversationItem(int id,byte[] data,int pos);

	public static native int setCreateSegmentAudioConversationItem(int id);

	public static native int setConversationItemSendCancel(int id);
	//删除元素
	public static native void deleteConversationItemsBydays(int days);

	public static native int setContextReaded(int id) ;

	public native int setContextState(int id,int value);

	public native int setTurnConversationItem(int[] idList, int sessionid);

	public native int setTurnConversationItemByAccounts(String[] accountList, int sessionid);

	public native int setNewSessionConversationItem(int sessionId, int conversationType, byte[] conversationcontent);

	public native int setNewContactionConversationItem(int id, int[] idlist, byte[] fileBuffer);

	public native int setNewContactionConversationItem(int id, int[] idlist, byte[] fileBuffer, double scheduledTime);//支持定时短信

	public native int setNewAccountConversationItem(int id, String[] phoneNumberTo, byte[] buffer, double scheduledTime);

	public native int setNewAccountConversationItem(int id, String[] phoneNumberTo, byte[] buffer);

	public native int setNewSessionConversationItem(int fromType, int conversationType, byte[] buffer, double scheduledTime);

	//喜爱好友ID
	public native int[] getFavoriteContactionIds();

	public static native int getVmsMsgUnreadCount();

	public static native int getNoticationUnreadCount();
	
	public static native int setAddFavorite(int id, String value);
	
	public static native int setDeleteFavorite(int id);
	
	public native String getFavoriteRemark(int id);
	
	public native int[] getFavoriteConversationIds();
	
    //Native FavoriteInfo
	public native int[] getFavoriteConversationIds(int id);
	
	public native int getFavoriteCountByContaction(int id);
	
	public native int getIsFavorited(int id);
	
	public native int getConversationPageRowsCount();
	
	public native int getConversationTotalCount(int pageId);
	
	public native int[] getConversationPageConversationIds(int pagesize, int pageIndex);
	
	public native String getContentText(int fieldRow);
	
	public native int getContentType(int id);
	
	public native int getContentState(int id);
	
	public native double getContentTime(int id);
	
	public native double getContentScheduledTime(int id);
	
	public native int[] getConversationsAllShowDateIds(int id);
	
	/***
	 * 路径不含目录时补全为相机目录下的路径
	 */
	public String nativeGetImagePath(int conversationid){
		String path = getImagePath(conversationid);
		if (path!=null){
			int pos = path.indexOf(File.separator);
			if (pos < 0){
				path = Config.CAMERA_PATH + path;
			}
		}
		return path;
	}
	
	
	/**
	 * Applies the same directory rule to the audio path.
	 */
	public String nativeGetAudioPath(int conversationid){
		String path = getAudioPath(conversationid);
		if (path!=null){
			int pos = path.indexOf(File.separator);
			if (pos < 0){
				path = Config.CAMERA_PATH + path;
			}
		}
		return path;
	}
	
	/**
	 * 系统回调点
	 */
	
	/**
	 * 回调发送消息点
	 * @param sessionid
	 * @param conversationid
	 * @param OSSPATH
	 * @param unregister_account_list
	 * @param online_account_list
	 * @param offline_account_list
	 */
	public void callbackSendMsgRsp(int[] sessionid, int[] conversationid,  String OSSPATH, String unregister_account_list, String online_account_list, String offline_account_list){
		// Listeners receive one Object[] in a fixed order (sessionid array, conversationid array,
		// OSSPATH, then the unregistered, online and offline account strings) and must read it by
		// index.
		Object[] objects = new Object[]{sessionid, conversationid, OSSPATH, unregister_account_list, online_account_list, offline_account_list};
		excuteCallBackListener(ICallBackListener.CMD_SEND_MSG_RSP, objects, false);
	}
	

	/**
	 * 接收消息点
	 * @param sessionid
	 * @param conversationid
	 */
	public void callbackReceiveConversationItem(int sessionid, int conversationid){
		// Decides whether the UI hears about the item. Content type 8 is kept only if its contact
		// has a non-empty caption, type 7 is always deleted, and any other type passes. For
		// example, a type 8 item whose contact caption is "" is deleted and no listener is called.
		boolean isNeedUI = true;
		int contentType = getContentType(conversationid);
		if (contentType == 8){
			//消息类型为联系人信息
			int contaction_id = getContactionId(conversationid);
			//通过账户转换为联系人姓名
			String mCaption = Contaction.getCaption(contaction_id);
			if (mCaption == null || TextUtils.isEmpty(mCaption)){
				//如果联系人姓名为空
				deleteConversationItem(conversationid);
				isNeedUI = false;
			}
		} else if (contentType == 7){
			deleteConversationItem(conversationid);
			isNeedUI = false;
		}
		if (isNeedUI){
			// The payload is int[]{sessionid, conversationid}, the same layout that
			// callbackSendConversationItem uses.
			int[] param = new int[]{sessionid, conversationid};
			excuteCallBackListener(ICallBackListener.CMD_RECEIVE_CONVERSATION_ITEM, param, false);
		}
	}
	
	/**
	 * 发送消息并添加到消息列表里窗口
	 * @param sessionid
	 * @param conversationid
	 */
	public void callbackSendConversationItem(int sessionid, int conversationid){
		int[] param = new int[]{sessionid, conversationid};
		excuteCallBackListener(ICallBackListener.CMD_SEND_CONVERSATION_ITEM, param, false);
	}
	
	/**
	 * 信息状态
	 * @param sessionid
	 * @param conversationid
	 * @param contextstate
	 */
	public void callbackConversationItemContentState(int sessionid, int conversationid, int contextstate){
		// The payload adds the new state as a third element: {sessionid, conversationid,
		// contextstate}.
		int[] param = new int[]{sessionid, conversationid, contextstate};
		excuteCallBackListener(ICallBackListener.CMD_CONVERSATION_ITEM_CONTENT_STATE, param, false);
	}
	
	/**
	 * Path回调点
	 * @return
	 */
	public static String callbackDataFilePathFolder(){
		return Config.CAMERA_PATH;
	}
	
}
