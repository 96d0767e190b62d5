/*
 * Observer callback whose single method excute takes an integer command code and an untyped
 * payload and returns an untyped result. The interface also holds the shared constants: three
 * RESULT_ values from 0 to 2, and the CMD_ codes. The CMD_ codes are all distinct and grouped in
 * numeric ranges by feature, so an implementation can switch on cmd alone.
 */
package com.ixvatro.miyin.obverser;

/**
 * 观察者回调接口
 * 
 */
public interface ICallBackListener {
	int RESULT_FAIL = 0;
	int RESULT_SUCCESS = 1;
	int RESULT_CANNEL = 2;
	/**
	 * Register 成功的通知命令
	 */
	int CMD_REGISTER = 61;
	/**
	 * VMS连接成功通知广播消息码
	 */
	int CMD_VMS_CONNTECTED = 100;
	/**
	 * VMS断开，通知观察者消息码
	 */
	int CMD_VMS_DISCONTECTED = 101;
	/**
	 * 发送消息返回
	 */
	int CMD_SEND_MSG_RSP = 120;
	/**
	 * 接收到消息或录音
	 */
	int CMD_RECEIVE_CONVERSATION_ITEM = 121;
	/**
	 * CMD_CONVERSATION_ITEM消息状态改变，通知
	 */
	int CMD_CONVERSATION_ITEM_CONTENT_STATE = 122;
	/**
	 * 发送消息返回
	 */
	int CMD_SEND_CONVERSATION_ITEM = 123;
	/**
	 * 登入成功的通知命令
	 */
	int CMD_LOGIN_STATE = 90;
	/**
	 * 登出成功的通知命令
	 */

	int CMD_LOGINDEACTIVATE_STATE = 91;
	/**
	 * 检测到最新版本的通知命令
	 */
	int CMD_CHECKVERSION_STATE = 92;
	/**
	 * 通知播放录音
	 */
	int CMD_PLAY_STATE = 140;
	/**
	 * 系统录音文件状态
	 */
	int CMD_RECORD_STATE = 180;
	/**
	 * 系统录音文件内容
	 */
	int CMD_RECORD_DATA = 181;
	/**
	 * 发送REG_PHONE
	 */
	int CMD_REG_PHONE_NUM = 60;
	/**
	 * 某个时间段online的CONTACTIONS
	 */
	int CMD_ONLINE_CONTACTIONIDS = 12;
	/**
	 * session更新数据(名字和图片)
	 */
	int CMD_SESSION_UPDATE_DATA = 11;
	/**
	 * session更新成员
	 */
	int CMD_SESSION_MEMBER_CHANGE_RESULT = 10;
	/**
	 * 请求更新群信息
	 */
	int CMD_GROUP_REFRESH_RSP = 13;
	
	/**
	 * 滚动
	 */
	int CMD_CONTACT_FILTER=200;
	/**
	 * select 条目用字母选择
	 */
	int CMD_CONTACT_FILTER_STRING=202;
	
	/**  
	 * 发送联系人方式选择
	 */
	int CMD_CONTACT_CHECKBOX_SELECT = 203;
    /** 
     * 联系人头像刷新
     */
	int CMD_CONTACT_PHOTO_FRESH=204;
	/**
	 * Shares the 200 to 205 contact range with the filter, checkbox and photo refresh codes.
	 */
	int CMD_CONTACT_FRESH = 205;
    /** 
     * 联系人数据刷新
     */
    int CMD_UPDATE_CONTACT_OK = 201;
	/** 
	 * 修改用户信息
	 */
	int CMD_MODIFY_USER_INFO=160;
	/** 
	 * 修改用户相册
	 */
	int CMD_MODIFY_USER_PHOTOLIST= 161;
	/** 
	 * 修改用户背景
	 */
	int CMD_SELF_PHOTO_CHANGE= 162;
	/** 
	 * 我请求更换背景
	 */
	int CMD_REQUEST_BG= 163;
	
	/**
	 * 记录仪点击了放弃
	 */
	int CMD_RECORD_RESULT=262;
	
	/**
	 * SessionAddListAct--返回或不选择联系人发送
	 */
	int CMD_NOT_SELECT_PHOTO =220;
	/**
	 * 221 and 222 extend the 220s photo-selection group begun by CMD_NOT_SELECT_PHOTO.
	 */
	int CMD_GET_SELECT_PHOTO_ERROR =221;
	int CMD_GET_SELECT_PHOTO =222;
	
	/**
	 * SessionAddListAct--返回或不选择联系人拍照
	 */
	int CMD_NOT_TAKE_PHOTO =230;
	/**
	 * 231 and 235 belong to the 230s take-photo group begun by CMD_NOT_TAKE_PHOTO.
	 */
	int CMD_GET_TAKE_PHOTO = 231;
	int CMD_CLIP_PHOTO = 235;
	
	int CMD_ACTION_DEFAULT = 255;
	
	/** 
	 * 录音按下
	 */
	int CMD_RECORD_BUTTON_DOWN =260;
	/** 
	 * 录音松开
	 */
	int CMD_RECORD_BUTTON_UP =261;

	/**
	 * 250 to 254, with CMD_ACTION_DEFAULT at 255, form one action range.
	 */
	int CMD_ACTION_RECORD =250;
	int CMD_ACTION_TEXT =251;
	int CMD_ACTION_CAMERA =252;
	int CMD_ACTION_PHOTO =253;
	int CMD_ACTION_RECOGNIZER =254;
	
	/** 
	 * 滑动measage列表
	 */
	int CMD_ACTION_MOVE =270;
	/**
	 * 271 to 275 continue the 270s range begun by CMD_ACTION_MOVE.
	 */
	int CMD_ACTION_DOWN =271;
	int CMD_ACTION_UP =272;
	int CMD_ACTION_CANCEL = 273;
	int CMD_ACTION_SMS_OR_RING =274;
	int CMD_ACTION_END = 275;
	

	
	/**发送RPC消息*/
	int CMD_SEND_TEXT=300;
	/**发送照片RPC消息*/
	int CMD_SEND_PHOTO=301;
	/**发送语音预告消息*/
	int CMD_SEND_RECORD_PRE =302;
	/**发送语音*/
	int CMD_SEND_RECORD =303;
	
	/**多选删除*/
	int CMD_MULTIPLE_DELETE =304;
	/**多选全选*/
	int CMD_MULTIPLE_ALL_SELECT =305;
	int CMD_MULTIPLE_CANEL =306;
	
	/**语音编辑框的确定*/
	int CMD_RECORD_POPUP_WINDOW_OK = 290;
	

	/**
	 * Search codes 502 to 504 share the 500s with the two MAINTAGACTIVITY tag codes.
	 */
	int CMD_SEARCH_CONTACTION =502;

	int CMD_SEARCH_MIYIN_CONTACTION =503;
	int CMD_SEARCH_CONVERSATION =504;
	
	int CMD_MAINTAGACTIVITY_TAG_GONE =500;
	int CMD_MAINTAGACTIVITY_TAG_VISIBLE =501;
	
	/** 
	 * 设置密码成功
	 */
	int CMD_SETTING_PASSWORD_SUCCESS =400;
	
	/**
	 * The meaning of obj and of the returned Object depends on cmd.
	 */
	Object excute(int cmd, Object obj);

}
