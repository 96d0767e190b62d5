/*
 * Long-running Android service that starts the network link when created and passes network and
 * login events on to bound screens. Screens bind, receive the binder of mServiceMessenger, and
 * register their own reply Messenger; the service then sends message codes to every registered
 * client. Network objects call back through excute, which takes the wake lock, logs in once
 * connected, requests a contact update after a successful login, and raises new-message alerts.
 * The contact update runs on a worker thread, and its completion is posted to mHandler before the
 * service rebroadcasts it to clients.
 */
package com.ixvatro.miyin.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.Login;
import com.ixvatro.Session;
import com.ixvatro.Setting;
import com.ixvatro.StartNet;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MessageCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.ContactUpdateBean;
import com.ixvatro.miyin.helper.NotificationHelper;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;

import java.util.ArrayList;

public class MiYinService extends Service implements ICallBackListener {
	public static final String TAG = "MiYinService";
		/**
		 * Static flag set true in onCreate and false in onDestroy, so other classes can tell
		 * whether an instance is alive.
		 */
		public static boolean serviceIsRunning = false;
		
	/**
	 * Ensures credentials are handed to Login only once. A login state other than 1 resets it to
	 * false, so the next connect event or MSG_LOGIN tries again.
	 */
	private boolean haveLogin = false;
	/**
	 * Ensures the wake lock is taken only on the first connect event, even when the connection
	 * drops and comes back.
	 */
	private boolean haveAcquireWakeLock = false;
	
	private Setting mSetting;
	private Contaction mContaction;
	private Session mSession;
	private NotificationHelper mNotificationHelper;
	private Login mLogin;
	private StartNet mStartNet;
	private Conversation mConversation;
	
	//用与服务向各个client通信的Messeager集合
	private ArrayList<Messenger> mClientMessengers = new ArrayList<Messenger>();
	//用于client向service通信的Messeager
	Messenger mServiceMessenger = new Messenger(new Handler(){
		// Register and unregister use msg.replyTo. A duplicate register adds the same Messenger
		// twice, and ArrayList.remove drops only one copy, so that client keeps getting each
		// broadcast until it unregisters again.
		public void handleMessage(Message msg){
			switch (msg.what) {
			case MessageCode.MSG_REGISTER_CLIENT:
				mClientMessengers.add(msg.replyTo);
				break;
			case MessageCode.MSG_UNREGISTER_CLIENT:
				mClientMessengers.remove(msg.replyTo);
				break;
			case MiYinService.WHAT_UPDATE_CONTACT:
				// The contact check runs off the handler thread and is given mHandler; the state
				// it returns is only logged.
				new Thread(){
					public void run() {
						Log.d(TAG, "MSG_UPDATE_CONTACT");
						int state = ContactUpdateBean.checkUpdate(MiYinService.this, mHandler);
						Log.d(TAG, "update contact state:"+state);
					};
				}.start();
				
				break;
			case MessageCode.MSG_LOGIN:
				runLogin();
				break;
			// 检查当前顶端activity的包名是不是本应用的
			// 如果不是则把isLock变量设为true
			case MessageCode.MSG_PROCESS_BACK:
				checkProcessBack();
				break;
			// Both chat-session codes are accepted here but do nothing.
			case MessageCode.MSG_GO_CHATING_SESSION:
			case MessageCode.MSG_EXIT_CHATING_SESSION:
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	});
	
	
	public static final int WHAT_CONTACTION_REQUEST_SYNC  = 10;
	public static final int WHAT_UPDATE_CONTACT = 20;
	/**
	 * Receives work posted from callbacks and from the contact check. CMD_UPDATE_CONTACT_OK is
	 * rebroadcast from here, so the client list is only walked on this handler's thread.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_CONTACTION_REQUEST_SYNC:
				Log.d(TAG, "contactionRequestSync执行");
				Contaction.contactionRequestSync();
				break;
			case CMD_UPDATE_CONTACT_OK:
				sendMessageToClient(CMD_UPDATE_CONTACT_OK);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Singletons are created before the network starts because Contaction and StartNet take this
	 * service as their callback listener. Dev builds connect to the host and port stored in
	 * preferences; other builds use the no-argument startVmsNet.
	 */
	public void onCreate() {
		Log.d(TAG, "onCreate");
		serviceIsRunning = true;
		haveAcquireWakeLock = false;
		mSetting = Setting.getInstance(this);
		mSession = Session.getInstance(this);
		mConversation = Conversation.getInstance(this);
		mContaction = Contaction.getInstance(this, this);
		mStartNet = StartNet.getInstance(this, this);
		if (Config.isDev) {
			Log.d(TAG, "连接IP为："+MiyinPreference.getServer());
			mStartNet.startVmsNet(MiyinPreference.getServer(), MiyinPreference.getServerPort());
		} else {
			mStartNet.startVmsNet();
		}
		
		mNotificationHelper = NotificationHelper.getInstance(this);
	};
	
	/**
	 * Releases the alarm player, stops the network, then drops the wake lock that was taken on
	 * connect.
	 */
	public void onDestroy() {
		serviceIsRunning = false;
		SystemTools.releaseAlarmRingPlayer();
		mStartNet.stopVmsNet();
		SystemTools.releaseWakeLock();
		super.onDestroy();
	};
	
	/**
	 * 调用bindService时调用
	 */
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// A client must send MSG_REGISTER_CLIENT with replyTo set to its own Messenger before it
		// receives any broadcasts.
		return mServiceMessenger.getBinder();
	}

	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Skips if already logged in. If the phone or password is empty, nothing is sent and haveLogin
	 * stays false. Setting haveLogin only means the credentials were handed over; the real outcome
	 * arrives later as CMD_LOGIN_STATE in excute.
	 */
	private void runLogin() {
		if (!haveLogin) {
			mLogin = Login.getInstance(this);
			String phone = mSetting.getPhoneNum();
			String password = mSetting.getPassword();
			Log.w(TAG,"runLogin phone:"+phone);
			if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)){
				// 设置登录要的账号和密码
				mLogin.setLogin(phone, password, Config.VESION);
				haveLogin = true;
				Log.d(TAG, "MSG_LOGIN");
			} else {
				Log.d(TAG, "user not register");
			}
		}
	}
	
	private void sendMessageToClient(int messageCode) {
		sendMessageToClient(messageCode, 0, 0, null);
	}
	
	/**
	 * 发送消息给界面
	 * @param messageCode
	 * @param obj
	 */
	private void sendMessageToClient(int messageCode, int arg1, int arg2, Object obj){
		// Walks backwards so removing a dead client does not shift entries still to be visited.
		// With three clients where index 1 throws RemoteException, indices 2, 1 and 0 are visited
		// and index 0 is still reached after the removal.
		for(int i=mClientMessengers.size()-1;i>=0;i--){
			try {
				mClientMessengers.get(i).send(Message.obtain(null, messageCode, arg1, arg2, obj));
			} catch (RemoteException e) {
				mClientMessengers.remove(i);
			}
		}
	}
	
	/**
	 * Callback entry used by the network objects; it always returns null.
	 */
	public Object excute(int cmdCode, Object params) {
		Log.d(TAG, "ICallBackListener excute cmdCode:"+cmdCode+",params:"+params);
		Message message = null;
		switch (cmdCode) {
		case CMD_RECEIVE_CONVERSATION_ITEM:
			// params is an int array whose first element is the session id. The notification,
			// vibration, ring and list refresh happen only when that session is not the one now
			// open.
			int sessionId  = ((int[]) params)[0];
			if (sessionId != MiyinApplication.chatingSessionId) {
				mNotificationHelper.showNewMsgNotification(mSession, sessionId);
				if (Setting.getVibrationAlertState()) {
					SystemTools.startVibrator(getApplicationContext(),
							Config.VIBRATOR_TIME);
				}
				
				if (Setting.getVoiceAlertState()) {
					SystemTools.playAlarmRing(getApplicationContext());
				}
				//通知界面更新conversation
				sendMessageToClient(MessageCode.MSG_REFRESH_MAIN_LIST);
			}
			break;
		case CMD_VMS_CONNTECTED:
			// 获取移动电源锁  
			if (!haveAcquireWakeLock) {
				SystemTools.acquireWakeLock(this);
				haveAcquireWakeLock = true;
			}
			
			//通知各个界面连接到服务器
			MiyinApplication.isConnectService = true;
			sendMessageToClient(MessageCode.MSG_NET_CONNECT);
			Log.d(TAG, "contenct state:CMD_VMS_CONNTECTED");
			//登录
			runLogin();
			//修正数据库
			mSession.updateDatabaseSchema();
			break;
		case CMD_VMS_DISCONTECTED:
			MiyinApplication.isConnectService = false;
			sendMessageToClient(MessageCode.MSG_NET_DISCONNECT);
			Log.d(TAG, "contenct state:CMD_VMS_DISCONTECTED");
			break;
		case CMD_LOGIN_STATE:
			Integer logicState  = (Integer)params;
			switch (logicState) {
			case 1: // 说明登陆成功
				// 登陆成功之后请求更新通讯录
				message = Message.obtain(null, WHAT_UPDATE_CONTACT, 0, 0, null);
				try {
					// The request goes through the service's own Messenger, so the worker thread
					// is started from the handler's WHAT_UPDATE_CONTACT case and not from inside
					// this callback.
					mServiceMessenger.send(message);
				} catch (RemoteException e){
					Log.e(TAG, "error When send message to Service", e);
				}
				break;
			default:
				// Any state other than 1 counts as a failed login and allows runLogin to send
				// credentials again.
				haveLogin = false;
				Log.d(TAG, "logic fail");
				break;
			}
			break;
		case CMD_SEND_MSG_RSP:
			// 返回无法注册列表
			Object[] rspData = (Object[])params;
			// rspData must hold at least four elements: index 3 is the comma-separated list and
			// index 2 is the request id.
			String unregisterList = (String) rspData[3];
			// 如果列表存在的话就发送短信
			if (!TextUtils.isEmpty(unregisterList)) {
				// For example, "a,b," becomes "a;b;" and then "a;b", the semicolon-separated form
				// that is passed to sendSms.
				unregisterList = unregisterList.replace(",", ";");
				if (unregisterList.endsWith(";")) {
					unregisterList = unregisterList.substring(0, unregisterList.length()-1);
				}
				String requestId = (String)rspData[2];
				SystemTools.sendSms(unregisterList, requestId, this);
			}
			break;
		case CMD_UPDATE_CONTACT_OK:
			// Posted to mHandler instead of broadcast directly, so the client list is only touched
			// on the handler's thread.
			mHandler.sendEmptyMessage(CMD_UPDATE_CONTACT_OK);
			break;

		default:
			break;
		}
		return null;
	}

	/**
	 * 首先判断当前顶端的activity与本应用是不是同一个应用
	 * 如果不是则把BaseActivity.isLock设为true
	 */
	private boolean checkProcessBack()
	{
		boolean returnRes = false;
		int first = 0;//第一个，即栈顶运行的任务  
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top activity of the top task and expects getRunningTasks(1) to return
		// at least one entry. Returns true when this app is in front; otherwise it sets the lock
		// flag and returns false. The MSG_PROCESS_BACK case ignores the result.
		ComponentName cName = am.getRunningTasks(1).get(first).topActivity;
		// 当前程序没在前台运行
		if (!cName.getPackageName().equals(this.getPackageName())){
			BaseActivity.isLock = true;
		} else {
			returnRes = true;
		}
		return returnRes;
	}

}
