/*
 * Bridges a native networking library to Java: the static block loads it, the private constructor
 * runs native init once, and getInstan returns the one shared instance while appending the
 * caller's listener. startVmsNet runs native startNet on a new thread. callbackVmsThreadConvert
 * posts an empty message, and mMainHandler then runs processNetEvent on its own thread. Connection
 * changes and results reach every listener through runCallBack, and the getters supply server,
 * port, account and directory settings.
 */
package com.almelin.vms2_net;

import android.os.Handler;
import android.os.Message;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.util.ArrayList;

public class VMSNet {
	private static VMSNet mVmsNet = null;
	public static final int VMS_DISCONTECTED = 0;
	public static final int VMS_CONNTECTED = 1;
	public static final int VMS_SHOWRESULT = 2;
	
	private Thread mNetThread;

	private boolean isRunning = false;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * first calls getInstan, and that thread must have a Looper.
	 */
	private Handler mMainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d("vmsnet", "start process net event");
			processNetEvent();

		}

	};
	public native  String[] netCmdSetNext();
	public native int netCmdSetInit(String fileName);
	public native int init();
	public native int processNetEvent();
	public native int executeNetCmd(String cmd);

	private VMSNet() {
		init();
	}

	private ArrayList<ICallBackListener> mICallBackListeners = new ArrayList<ICallBackListener>();

	public static VMSNet getInstan(ICallBackListener iCallBackListener) {

		if (null == mVmsNet) {
			mVmsNet = new VMSNet();
		}
		mVmsNet.mICallBackListeners.add(iCallBackListener);
		return mVmsNet;
	}

	/**
	 * Listeners are called in the order they were added. The payload is null for a connection, a
	 * boxed error code for a disconnection, and the result string for VMS_SHOWRESULT.
	 */
	public void runCallBack(int cmdCode, Object object) {
		int callbacksize = mICallBackListeners.size();
		for (int i = 0; i < callbacksize; i++) {
			mICallBackListeners.get(i).excute(cmdCode, object);
		}
	}
	
	static
	{
		 System.loadLibrary("hxvmsnet");	
	}
	
	public void startVmsNet() {

		mNetThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// isRunning becomes true only once the new thread starts, so it can still read
				// false right after startVmsNet returns.
				isRunning = true;
				Log.d("vmsnet", "==---net run---==");
				startNet();
			}

		});
		Log.d("vmsnet", "-start net thread-");
		mNetThread.start();
	
	}

	public void endVmsNet() {
		mNetThread.interrupt();
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * 网络连接状态通知回调方法
	 */

	public void callbackVmsConntected() {
		runCallBack(VMS_CONNTECTED, null);
		Log.d("vmsnet", "=====connected=======");
	}

	public void callbackVmsDiscontected(int errorcode) {
		runCallBack(VMS_DISCONTECTED, errorcode);
		Log.d("vmsnet", "=====disconnected=======");
	}

	/**
	 * 网络线程开启后，因Android的特殊性，不允许网络事件直接在网络线程内处理，需由主线程处理，
	 * 因此 处理网络事件时候，手机通过主线程执行，不允许在网络线程内执行
	 */
	private void callbackVmsThreadConvert() {
		Message msg = new Message();
		Log.d("vmsnet", "convert thread");
		mMainHandler.sendMessage(msg);
	}
  
	/**
	 * 读取配置函数回调接口部分  
	 */
	public String getServerHost() {
		Log.d("vmsnet", "getServerHost");
		return MiyinPreference.getServer();
	}

	public int getServerPort() {
		Log.d("vmsnet", "getServerPort");
		return MiyinPreference.getServerPort();
	}
	
	public String getAccountId() {
		Log.d("vmsnet", "getAccountId");
		return MiyinPreference.getUserPhone();
	}

	public int checkNetAvaliable() {
		Log.d("vmsnet", "checkNetAvaliable");
		return 1;
	}
 
	public void showResult(String results) {
		Log.d("vmsnet", "showResult: "+results);
		runCallBack(VMS_SHOWRESULT, results);
	}
 
	public String homeDir() { 
		return Config.NETTEST_PATH;
	} 
	
	private  native int startNet();
}
