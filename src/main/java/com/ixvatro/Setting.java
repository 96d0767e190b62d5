package com.ixvatro;

import android.text.TextUtils;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.io.File;

/**
 * Singleton like Session, but its constructor binds no native callback.
 */
public class Setting extends BaseCallBack{
	private static final String TAG = "Setting";
	
	private static Setting mSetting;
	
	/**
	 * Lazily creates the single instance; a null listener is not registered.
	 */
	public static Setting getInstance(ICallBackListener listener){
		if (mSetting == null) {
			mSetting = new Setting();
		}
		if (listener != null) {
			mSetting.addCallBackListener(listener);
		}
		return mSetting;
	}
	
	private Setting(){
		super();
	}
	
	/**
	 * 返回是否注册
	 * @return true 注册 false 未注册
	 */
	public boolean isRegister(){
		String phoneNum = getPhoneNum();
		String password = getPassword();
		// Counts as registered only when both phone number and password are non-null and
		// non-empty.
		if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(password)) {
			return false;
		}
		return true;
	}
	
	public static String callbackSettingFilePathFolder(){
		// Returns the same data directory as the database folder. The trailing "/" lets callers
		// append a file name directly.
		return MiyinPreference.getDataDirPath()+ "/";
	}
	
	public static String callbackLogFilePathFolder(){
		return Config.LOG_PATH;
	}
	
	/**
	 * 数据库文件路径
	 */
	public static String callbackDatabaseFilePathFolder(){
		return MiyinPreference.getDataDirPath()+ "/";
	}
	
	/**
	 * 修改个人信息回调
	 */
	public int callbackModifySelfInfo(int result){
		// The result is boxed as an Integer under code 160, and 1 is returned whatever the
		// listeners do.
		excuteCallBackListener(ICallBackListener.CMD_MODIFY_USER_INFO,result, false);
		return 1;
	}
	
	/**
	 * 照片路径自动加头像
	 * @return
	 */
	public String nativeGetSelfHeadiconPath(){
		String headiconPath = getSelfHeadiconPath();
		if (headiconPath != null) {
			// Only a bare file name gets the camera folder prefix, so "me.jpg" becomes
			// Config.CAMERA_PATH + "me.jpg". A path such as "/sdcard/me.jpg" is kept as is, and
			// null stays null.
			int index = headiconPath.indexOf(File.separator);
			if (index < 0) {
				headiconPath = Config.CAMERA_PATH + headiconPath;
			}
		}
		return headiconPath;
	}
	
	/**
	 * 删除或添加图片回调
	 * @param result
	 */
	public int callbackModifySelfPhotoList(int result){
		// Same contract as code 160: Integer result under code 161, always returns 1.
		excuteCallBackListener(ICallBackListener.CMD_MODIFY_USER_PHOTOLIST,result, false);
		return 1;
	}
	
	/**
	 * 请求背景下载回调
	 * @param type
	 */
	public void callbackRequestBg(int type){
		// The type is only logged. Listeners get code 163 with a null param, so they cannot tell
		// the types apart.
		Log.d(TAG, "回调编码：" + type);
		excuteCallBackListener(ICallBackListener.CMD_REQUEST_BG, null, false);
	}
	
	/**
	 * 设置版本号
	 */
	public native static void setVersion(String version);
	
	/**
	 * 获取版本号
	 * @return
	 */
	public native static String getVersion();
	
	/**
	 * 设置本地数据加密密码
	 * @param password
	 * @return
	 */
	public native static int setLocalPassword(String password);
	
	public native static String getLocalPassword();
	
	/**
	 * 获取会话背景文件
	 */
	public native int[] getSessionBgList();
	
	public native int[] getCardBgList();
	
	/**
	 * 设置自己所在位置
	 * @param postion
	 * @return
	 */
	public native int setSelfLocation(String postion);
	
	
	//********************************用户自己的信息**********************************//
	/**
	 * 设置签名
	 * @param signature
	 * @return
	 */
	public native int setSelfSignature(String signature);
	
	/**
	 * 获取自己的手机号码
	 * @return 手机号
	 */
	public native String getPhoneNum();
	
	/**
	 * 获取密码
	 * @return 密码
	 */
	public native String getPassword();
	
	/**
	 * 设置手机号码
	 * @param photoNum 手机号
	 * @return
	 */
	public native int setPhoneNum(String photoNum);
	
	/**
	 * 设置密码
	 * @param password 密码
	 * @return
	 */
	public native int setPassword(String password);
	
	/**
	 * 获取自己的昵称
	 * @return 昵称
	 */
	public native String getSelfNickname();
	
	/**
	 * 获取个人自己的签名
	 * @return 签名
	 */
	public native String getSelfSignature();
	
	/**
	 * 获取语音启用状态
	 * @return
	 */
	public native static boolean getVoiceAlertState();
	
	/**
	 * 获取震动启用状态
	 * @return
	 */
	public native static boolean getVibrationAlertState();
	
	/**
	 * 关闭震动提醒
	 * @return
	 */
	public native int setCloseVibrationAlert();
	
	/**
	 * 开启震动提醒告警
	 * @return
	 */
	public native int setOpenVibrationAlert();
	
	/**
	 * 禁用语音提醒
	 * @return
	 */
	public native int setCloseVoiceAlert();
	
	/**
	 * 开启语音提醒
	 * @return
	 */
	public native int setOpenVoiceAlert();
	
	/**
	 * 获取头像路径
	 * @return
	 */
	public native String getSelfHeadiconPath();
	
	/**
	 * 获取自己的随身相册列表
	 * @param buffer
	 * @return 照片列表
	 */
	public native static int[] getSelfPhotoList(int buffer);
	
	/**
	 * 随身相册中添加照片
	 * @param path 照片路径
	 * @return -1:文件读取失败 1:请求正常发出
	 */
	public native int setAddSelfPhoto(byte[] path);
	
	/**
	 * 随身相册中删除照片
	 * @param id 要删除照片对应编号
	 * @return
	 */
	public native int setDelSelfPhoto(int id);
	
	/**
	 * 更改个人信息
	 * @param icon 头像
	 * @param nickName 昵称
	 * @return
	 */
	public native int setModifySelfInfo(byte[] icon, String nickName);
	
	
	/**
	 * 列表切换
	 */
	public native void setRequestUpdateSessionBg();
	
	/**
	 * 名片切换背景
	 */
	public native void setRequestUpdateCardBg();
	
	public native void setRequestBgFile(int id);
}
