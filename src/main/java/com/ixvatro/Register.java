/*
 * Singleton that forwards native phone-number and account registration results to listeners and
 * logs each one.
 */
package com.ixvatro;

import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

public class Register extends BaseCallBack {
	private static final String TAG = "Register";
	private static Register mRegister;

	/**
	 * Adds the listener on every call without clearing earlier ones.
	 */
	public static Register getInstance(ICallBackListener callBackListener){
		if(mRegister == null){
			mRegister = new Register();
		}
		mRegister.addCallBackListener(callBackListener);
		return mRegister;
	}
	
	/**
	 * The phone-number step reports a String result and the register step an int error code, each
	 * under its own command.
	 */
	public void callbackRegPhoneNum(String result){
		excuteCallBackListener(ICallBackListener.CMD_REG_PHONE_NUM,result,false);
		Log.d(TAG,"callbackRegPhoneNum:"+result);
	}
	
	public void callbackRegister(int error){
		excuteCallBackListener(ICallBackListener.CMD_REGISTER,error,false);
		Log.d(TAG,"callbackRegister:"+error);
	}
	
	/*
	 * 注册
	 * */
	public native int setRegPhoneNum(String phoneNum);
	public native int setRegister(String phoneNum,String checkcode,String username,String password);
}
