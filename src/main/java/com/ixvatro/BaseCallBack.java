/*
 * Base for the singleton bridges: holds a listener list that subclasses fill through
 * addCallBackListener and notify through excuteCallBackListener, which drops any listener whose
 * call throws.
 */
package com.ixvatro;

import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.util.ArrayList;

/**
 * 回调父类
 */
public class BaseCallBack {
	private static final String TAG = "BaseCallBack";
	protected ArrayList<ICallBackListener> mCallBackListeners;
	
	protected BaseCallBack(){
		mCallBackListeners = new ArrayList<ICallBackListener>();
	}
	
	public void addCallBackListener(ICallBackListener callBackListener){
		if (callBackListener != null){
			if (!mCallBackListeners.contains(callBackListener)){
				mCallBackListeners.add(callBackListener);
			}
		}
	}
	
	/**
	 * 初始化清空监听器
	 */
	public void clearCallBackListener(){
		mCallBackListeners.clear();
	}
	
	public void removeCallBackListener(ICallBackListener callBackListener){
		if (mCallBackListeners.contains(callBackListener)){
			mCallBackListeners.remove(callBackListener);
		}
	}
	
	/**
	 * Walks from last to first, so removing a failing listener does not shift the indices still to
	 * visit. With isNeedReturn, only the newest listener that doesn't throw is called: for [A, B,
	 * C] where C throws, C is removed, B's result is returned and A is never called.
	 */
	protected Object excuteCallBackListener(int callbackCode, Object object, boolean isNeedReturn){
		Object ret = null;
		if (isNeedReturn){
			int size = mCallBackListeners.size();
			for(int i=size-1; i>=0; i--){
				try{
					ret = mCallBackListeners.get(i).excute(callbackCode, object);
					//直接界面回调
					break;
				} catch (Exception e) {
					mCallBackListeners.remove(i);
				}
			}
		} else {
			int size = mCallBackListeners.size();
			for(int i=size-1; i>=0; i--){
				try{
					mCallBackListeners.get(i).excute(callbackCode, object);
				} catch (Exception e) {
					mCallBackListeners.remove(i);
					Log.e(TAG, "excuteCallBackListener error", e);
				}
			}
		}
		
		return ret;
	}
	
}
