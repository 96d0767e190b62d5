package com.ixvatro;

import android.text.TextUtils;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.obverser.ICallBackListener;

/**
 * Singleton that forwards native-layer events to registered listeners under codes 10 to 13.
 */
public class Session extends BaseCallBack {
	
	private static final String TAG = "Session";

	private static Session mSession;

	/**
	 * Lazily creates the single instance. A null listener only returns it; each non-null listener
	 * is passed to addCallBackListener on every call.
	 */
	public static Session getInstance(ICallBackListener listener) {
		if (mSession == null) {
			mSession = new Session();
		}
		if (listener != null) {
			mSession.addCallBackListener(listener);
		}
		return mSession;
	}
	
	private Session() {
		super();
		// Runs once, when the singleton is first built, so native callbacks are bound to this one
		// instance.
		setContactionCallback();//为C层设置回调
	}
	
	/**
	 * 设置接口到C层
	 */
	private native void setContactionCallback();
	/********************************** C调用JAVA ************************************/
	/**
	 * 添加群成员结果
	 * @param sessionid
	 * @param contactionid
	 * @param result
	 * @param errorMsg
	 */
	public void callbackAddSessionMemberResult(int sessionid, int contactionid, int result, String errorMsg){
		// Code 10 payload is an Object[] in the order sessionid, contactionid, result, errorMsg,
		// with the ints boxed; listeners must read it in that order.
		Object[] objects = new Object[]{sessionid, contactionid, result, errorMsg};
		excuteCallBackListener(ICallBackListener.CMD_SESSION_MEMBER_CHANGE_RESULT, objects, false);
	}
	
	/**
	 * 1.新建群组. 通知更新会话列表
	 * 2.添加群组. 通知更新会话列表
	 * 3.删除群组. 通知更新会话列表
	 * 4.更新群组. 通知更新会话列表
	 * 5.更新单聊信息.
	 * @param type
	 * @param sessionid
	 */
	public void callbackUpdateData(int type, int sessionid){
		// Code 11 sends a plain int[] {type, sessionid}, not an Object[], so listeners must cast
		// accordingly.
		int[] objects = new int[]{type, sessionid};
		excuteCallBackListener(ICallBackListener.CMD_SESSION_UPDATE_DATA, objects, false);
	}
	
	/**
	 * 群成员状态更新，比如在线或掉线事件
	 * @param sessionid
	 * @param ids
	 */
	public void callbackOnLineContactionIds(int sessionid, int[] ids){
		// Code 12 payload mixes a boxed Integer at index 0 and an int[] of ids at index 1.
		Object[] objects = new Object[]{sessionid, ids};
		excuteCallBackListener(ICallBackListener.CMD_ONLINE_CONTACTIONIDS, objects, false);
	}
	
	/**
	 * 群组信息更新请求
	 * @param sessionId
	 * @param result
	 * @param contactionid
	 */
	public void callbackGroupRefreshRsp(int sessionId, int result, int contactionid){
		// Code 13 sends int[] {sessionId, result, contactionid}.
		int[] objects = new int[]{sessionId, result, contactionid};
		excuteCallBackListener(ICallBackListener.CMD_GROUP_REFRESH_RSP, objects, false);
	}

	/********************************** JAVA调用C************************************/
	/**
	 * 会话列表中提取需要在会话列表中显示的内容
	 * @param 会话在内存中的索引号 
	 * @return ret
	 * */
	public native String getContentText(int sessionIndex);
	
	/**
	 * 会话列表中提取需要在会话列表中显示的时间值
	 * @param 会话在内存中的索引号 
	 * @return ret
	 * */
	public native double getContentTime(int sessionIndex);
	
	/**
	 * 会话列表中提取需要在会话列表中显示的内容类型值
	 * @param 会话在内存中的索引号 
	 * @return ret
	 * */
	public native int getContentType(int sessionIndex);
	
	/**
	 * 根据会话的索引号，获取会话类型
	 * @param 会话在内存中的索引号 
	 * @return ret
	 * */
	public native int getSessionType(int sessionIndex);
	
	/** 删除会话
	 * @param 会话在内存中的索引号 
	 * @return ret
	 * */
	public native int deleteSessionItem(int sessionIndex);
	
	/**
	 * 设置退出群组
	 * @param 群组id
	 * @return ret
	 * */
	public  native int setExitSession(int sessionid);
	
	/**
	 * 提取所有会话信息
	 * @param
	 * @return ret
	 * */
	public  native int getSessionPageRowsCount();

	public native int getSessionTotalCount();

	public native int[] getSessionPageSessionIds(int pageIndex);
	
	/**
	 * 新建会话
	 * @param 
	 * @return ret
	 * */
	public  native int setCreateNewSession(int contaction_id);
	
	/**
	 * 群聊：添加成员
	 * @param 
	 * @return ret
	 * */
	public  native int setAddSessionMember(int session_id,int[] id) ;
	
	/**
	 * 设置群聊：删除成员
	 * @param 
	 * @return ret
	 * */
	public  native int setDeleteSessionMember(int session_id,int[] ids);
	
	/**
	 * 会话模块与远端服务器同步的标志值（版本号(包括：自家版本号，及远程版本号），
	 * 会话更新的时间戳）
	 * @return ret
	 * */
	public  native int updateDatabaseSchema() ;

	/**
	 * 根据会话id取得会话内联系人id列表
	 * @param 
	 * @return ret
	 * */
	public native int[] getSessionContactionIds(int sessionId);
	
	/**
	 * 根据名称和头像创建群
	 * @param id
	 * @param name
	 * @param pix
	 * @return ret
	 */
	public native int setCreateGroup(int[] id,String name,byte[] pix);
	
	/**
	 * 返回群创建者ID
	 * @param sessionid
	 * @return ret
	 */
	public native int getGroupCreaterId(int sessionid);
	
	/**
	 * 判断某联系人是否为群创建者
	 * @param sessionid
	 * @param contaction_id
	 * @return
	 */
	public native int getIsGroupCreater(int sessionid,int contaction_id);
	/**
	 * 判断自己是否为群管理员
	 * @param sessionid
	 * @return ret
	 */
	public native int getSelfIsGroupCreater(int sessionid);
	
	/**
	 * 设置群字体和颜色
	 * @return ret
	 */
	public native int setSessionGrouptheme(int sessionid, String theme);

	public native String getSessionGrouptheme(int sessionid);
	
	
	/**
	 * 关闭群session
	 * @return ret
	 */
	public native int closeGroupSession(int sessionid);
	
	/**
	 * 打开群session
	 * @return ret
	 */
	public native int openGroupSession(int sessionid);
	/**
	 * 关闭密码框
	 * @return ret
	 */
	public native int setSessionPassworded(int sessionid);
	
	/**
	 * 是否打开密码框
	 * @return ret
	 */
	public native int getSessionPassworded(int sessionid);
	
	
	/**
	 * 取消关闭密码
	 * @return ret
	 */
	public native int setSessionCancelPassworded(int sessionid);
	
	/**
	 * 是否允许群成员拨打电话
	 * @return ret
	 */
	public native int getSessionEnable(int sessionid);
	
	/**
	 * UI设定未读条数
	 * @return ret
	 */
	public static native int setNewUnreadCount(int unread_count);
	
	/**
	 *未读条数
	 * @return ret
	 */
	public native int getUnreadCount(int Sessionid);
	
	/**
	 * 获得sessionId 通过phoneNumber
	 * */
	public native int getSessionIdByAccount(String account);
	
	
	/**
	 * 根据sessionId获取群icon路径
	 */
	public native String getSessionGroupIcon(int sessionId);
	
	/**
	 * 获得群头像路径
	 * @param sessionId
	 * @return
	 */
	public String getGroupIconPath(int sessionId){
		String iconPath = getSessionGroupIcon(sessionId);
		// Null or empty names are returned unchanged. Any other value is prefixed, even one that
		// already contains a separator. For example, "g1.png" becomes Config.CAMERA_PATH +
		// "g1.png".
		if (!TextUtils.isEmpty(iconPath)) {
			iconPath = Config.CAMERA_PATH + iconPath;
		}
		return iconPath;
	}
	
	/**
	 * 刷新网络某群的成员状态
	 * @param sessionId
	 * @return
	 */
	public native int refreshSessionMember(int sessionId);
	
	/**
	 * 返回某群中在线成员id
	 * @param sessionId
	 * @return
	 */
	public native int setRequestOnLineContactionIds(int sessionId);
	
	/**
	 * 创建群和修改群基本信息
	 * @param sessionId
	 * @param name
	 * @param pix
	 * @return
	 */
	public native int setModifyGroupInfo( int sessionId, String name, byte[] pix);

}
