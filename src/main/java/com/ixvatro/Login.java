/*
 * Singleton that forwards native login, logout and version-check results to listeners. The update
 * callback also stores in static fields that a newer version exists and where to download it.
 */
package com.ixvatro;

import com.ixvatro.miyin.obverser.ICallBackListener;

public class Login extends BaseCallBack {
	private static final String TAG = "Login";
	
	/* 
	 * 判断是否有新版本
	 */
	public static boolean HAVE_NEW_VERSION = false;
	
	/* 
	 * 下载最新版本url
	 */
	public static String DOWNLOAD_APP_URL = null;
	
	private static Login mLogin;

	/**
	 * Adds the listener on every call without clearing earlier ones, unlike HCAudioRecord.
	 */
	public static Login getInstance(ICallBackListener callBackListener){
		if(mLogin == null){
			mLogin = new Login();
		}
		mLogin.addCallBackListener(callBackListener);
		return mLogin;
	}
	public void callbackLoginState(int state){
		excuteCallBackListener(ICallBackListener.CMD_LOGIN_STATE,state,false);
	}
	
	 // 用户注销
	public void netLogindeactivateCallBack(int error){
		excuteCallBackListener(ICallBackListener.CMD_LOGINDEACTIVATE_STATE,error,false);
    }
	/**
	 * This class only ever sets the flag to true; the URL is overwritten by each callback.
	 */
	public void netCheckUpdateVersionCallback(String url){
		HAVE_NEW_VERSION = true;
		DOWNLOAD_APP_URL = url;
		excuteCallBackListener(ICallBackListener.CMD_CHECKVERSION_STATE,url,false);
    }
	/*
	 * 登陆
	 * */
	public native int setLogin(String phoneNum,String logincheckcode,String password);
	
	public native int netLogindeactivate();
	
	public native int netCheckUpdateVersion(String tag);
}
