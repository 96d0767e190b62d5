/*
 * Singleton bridge to a native network layer: startVmsNet runs the native connect routine on a new
 * background thread, and the private callback methods relay connect and disconnect events to
 * registered listeners, report connectivity from the stored Context, and schedule processNetEvent
 * on mMainHandler. getInstance must run first, on a thread with a Looper, because the Handler
 * field binds to the constructing thread and callbackCheckNetwork reads the static context that
 * getInstance sets.
 */
package com.ixvatro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixvatro.miyin.monitor.NetworkChangeReceiver;
import com.ixvatro.miyin.obverser.ICallBackListener;

public class StartNet extends BaseCallBack {
	private static final String TAG = "StartNet";

	private static StartNet mStartNet;
	/**
	 * Replaced on every getInstance call, so network checks use the Context of the most recent
	 * caller.
	 */
	private static Context mContext = null;
	private Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs the native event step on the handler's thread, then takes back one step of the
			// accumulated delay under the same lock that callbackVmsThreadConvert holds.
			processNetEvent();
			synchronized (StartNet.this) {
				delayTime -= delayStep;
			}
		}
	};
	/**
	 * Pending delay in milliseconds: it grows by one step for each scheduled event and shrinks by
	 * one step for each handled event.
	 */
	long delayTime = 0;
	int delayStep = 200;
	
	public static StartNet getInstance(Context context, ICallBackListener listener){
		if (mStartNet == null) {
			mStartNet = new StartNet();
		}
		// Each call adds another listener to the shared instance.
		mStartNet.addCallBackListener(listener);
		mContext = context;
		return mStartNet;
	}
	
	/**
     * 启动线程负责接管vms网络模型处理流程
     * @param ip           服务器地址
     * @param port         端口
	 */
	public void startVmsNet(final String ip, final int port){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				startNetForParam(ip, port);
			}
		});
		thread.start();
		
	}
	
	public void startVmsNet(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				startNet();
			}
		});
		thread.start();
	}

	/**
	 * 网络线程连接成功
	 */
	private void callbackVmsConntected(){
		excuteCallBackListener(ICallBackListener.CMD_VMS_CONNTECTED, null, false);
	}
	
	/**
	 * c层掉线问题
	 */
	private void callbackVmsDiscontected(int modelID){
		excuteCallBackListener(ICallBackListener.CMD_VMS_DISCONTECTED, modelID, false);
	}
	
	/**
	 * 设置线程切换(回调)
	 */
	private synchronized void callbackVmsThreadConvert(){
		// Each request queued before earlier ones are handled is posted one step later. Three
		// quick calls from zero post at 200, 400 and 600 ms. A sum that is zero or negative is
		// reset to one step.
		delayTime += delayStep;
		delayTime = delayTime > 0 ? delayTime : delayStep;
		mMainHandler.sendEmptyMessageDelayed(1, delayTime);
	}
	
	/**
	 * 判断网络是否可用
	 * @return int 0:无网络 1：有网络
	 */
	private int callbackCheckNetwork(){
		return NetworkChangeReceiver.networkStateCheck(mContext) ? 1 : 0;
	}

	public native static int setNetState(int iNetType);// 设置网络标识

	/******************** JAVA调用C层 ******************/
    /**
     * VMS网络模型处理流程
     * @param ip           服务器地址
     * @param port         端口
     * @return VMS_RESULT_BAD_PARAM 参数错误返回
     *                VMS_RESULT_BAD_CMD 连备份域都无法连接，说明网络不通，需要用户确认网络环境后才继续进行下一步
     *                VMS_RESULT_LOGIN_OK 账号密码认证成功
     *                VMS_RESULT_LOGIN_AUTH 访问备份域错误，账号密码认证失败
     *                VMS_RESULT_LOGIN_OUT 登录备份域错误，可以进入备份域，但是登录不了，管理员可以处理GM（重置密码，解锁等）
     * */
    public native int startNetForParam(String ip, int port);
    
    /**
     * @return 0为联网, 1为飞行模式, 2为无网络
     */
    private native int startNet();
    
    private native int processNetEvent();
    /**
     * 关闭网络
     * */
    public native void stopVmsNet();
}
