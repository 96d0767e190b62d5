/*
 * Gives the app's activities shared plumbing: by default each one binds to MiYinService on create,
 * exchanges Messenger messages with it, and unbinds on destroy. When the bind completes, the
 * connection wraps the binder in mServiceMessenger and sends MSG_REGISTER_CLIENT with
 * mClientMessenger as replyTo, so replies reach handleServiceMessage on the main thread. Before
 * unbinding, it sends MSG_UNREGISTER_CLIENT in the same way. Each create or new intent clears all
 * notifications, and each stop tells the service, one second later, that the activity went to the
 * back. It also offers activity-start helpers, a key-callback chain, soft-keyboard helpers, an
 * exit menu and a password dialog.
 */
package com.ixvatro.miyin.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.helper.NotificationHelper;
import com.ixvatro.miyin.service.MiYinService;
import com.ixvatro.miyin.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Basic Activity object.
 */
public abstract class BaseActivity extends Activity implements ActivityInterface {

	private static final String TAG = "BaseActivity";

	/**
	 * Shared by all instances and fetched once, by the first activity that runs initBaseData.
	 */
	private static NotificationManager notificationManager;
	public static boolean isLock = true;

	/**
	 * Subclasses put their setup here; nothing in this class calls it.
	 */
	protected abstract void initData();
	/**
	 * Receives every click that goes through mOnClickListener.
	 */
	protected abstract void onViewClick(View v);

	/**
	 * When true, onCreateOptionsMenu adds the exit item, so a subclass must set it before the menu
	 * is first built.
	 */
	protected boolean menuExit = false;
	
	/** 监听Key事件的集合 */
	protected ArrayList<OnCancelKeyCallback> onCancelKeyCallbackList = new ArrayList<OnCancelKeyCallback>(); 

	/**
	 * One listener to share across many views; each click is passed on to onViewClick, where
	 * subclasses tell the views apart.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onViewClick(v);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds to the service by default; a subclass that must not bind calls the two-argument
		// form with false instead.
		onCreate(savedInstanceState, true);
	}
	
	/**
	 * 
	 * @param savedInstanceState
	 * @param isBindService     标示是否绑定Service
	 */
	protected void onCreate(Bundle savedInstanceState, boolean isBindService) {
		super.onCreate(savedInstanceState);

		// Runs before the bind, so notifications are cleared even when isBindService is false.
		initBaseData();
		if (isBindService) {
			//bindService
			doBindService();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An activity that is reused and handed a new intent clears notifications again, as a
		// fresh create would.
		initBaseData();
	}

	/**
	 * <p>
	 * initBaseData: 初始化基本的数据
	 * </p>
	 */
	private void initBaseData() {
		if (notificationManager == null) {
		    notificationManager = (NotificationManager) 
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// Cancels every notification this app has posted, each time an activity is created or gets
		// a new intent.
		notificationManager.cancelAll();
	}
	
	protected void onStop() {
        // Tells the service the activity has left the foreground. The one-second delay runs on a
        // Timer thread, and if the service messenger is null by then, the message is dropped
        // without a log.
        Message message = Message.obtain(null, MessageCode.MSG_PROCESS_BACK, 0, 0, null);
        sendDelayMessage2Service(message, 1000);

		super.onStop();
	};

	protected void onDestroy() {
		//unbindService
		doUnbindService();
		super.onDestroy();
	};

	/**
	 * 在 newActivity 中不需要传递参数时使用
	 * 
	 * @param newActivity 指定要开启的 activity
	 */
	public void simpleStartActivity(Class<?> newActivity) {
	    // A requestCode of -1 makes startActivityForResult behave as a plain start, and no result
	    // comes back.
	    simpleStartActivityForResult(newActivity, -1);
	}

	/**
	 * 在 newActivity 中需要传递参数时使用
	 * 
	 * @param newActivity 指定要开启的 activity
	 * @param bundle 传递到 newActivity 中的参数
	 */
	public void simpleStartActivity(Class<?> newActivity, Intent bundle) {
	    simpleStartActivityForResult(newActivity, -1, bundle);
	}

	/**
	 * 在 newActivity 中不需要传递参数时使用
	 * 
	 * @param newActivity 指定要开启的 activity
	 * @param requestCode 返回时使用的 requestCode
	 */
	public void simpleStartActivityForResult(Class<?> newActivity, int requestCode) {
	    // An empty Intent is passed, so all four start methods end in the same call.
	    simpleStartActivityForResult(newActivity, requestCode, new Intent());
	}

	/**
	 * 在 newActivity 中需要传递参数时使用
	 * 
	 * @param newActivity 指定要开启的 activity
	 * @param requestCode 返回时使用的 requestCode
	 * @param bundle 传递到 newActivity 中的参数
	 */
	public void simpleStartActivityForResult(Class<?> newActivity, int requestCode, Intent bundle) {
	    // The caller's Intent is used as is and its target class is overwritten, so any component
	    // set on it earlier is replaced.
	    bundle.setClass(this, newActivity);
	    startActivityForResult(bundle, requestCode);
	}

    /**
     * Send a Message to the bound service, if the service messenger is ready.
     * 
     * @param what
     * @param arg1
     * @param arg2
     * @param data
     */
    public void sendMessage2Service(int what, int arg1, int arg2, Object data) {
        // Messages sent before onServiceConnected, or after a disconnect, are logged and dropped,
        // not queued.
        if (mServiceMessenger != null) {
            Message msg = Message.obtain(null, what, arg1, arg2, data);
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "error When send message to Service", e);
            }
        } else {
            Log.v(TAG, "When send message to Service, service messenger is not ready - " + what+","+data);
        }
    }
    
    public void sendMessage2Service(Message msg) {
        if (mServiceMessenger != null) {
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "error When send message to Service", e);
            }
        } else {
            Log.v(TAG, "When send message to Service, service messenger is not ready");
        }
    }
    
    /**
     * Each call makes a new Timer with its own thread, which ends after the send. The send happens
     * off the UI thread.
     */
    public void sendDelayMessage2Service(Message msg, long delayTime) {
        Timer sendTimer = new Timer();
        sendTimer.schedule(new DelaySendTimer(msg, sendTimer), delayTime);
    }
    
    /**
     * mServiceMessenger is read when run fires, not when the task is scheduled, so a bind that
     * completes within the delay still gets the message.
     */
    private class DelaySendTimer extends TimerTask {
        private Message msg = null;
        private Timer timer = null;
        
        public DelaySendTimer(Message msg, Timer timer) {
            this.msg = msg;
            this.timer = timer;
        }
        
        @Override
        public void run() {
            try {
                if (mServiceMessenger != null) {
                    mServiceMessenger.send(msg);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "error When send message to Service", e);
            }
            // Runs after a caught RemoteException too, so the timer thread stops even when the
            // send fails.
            timer.cancel();
        }
    }
	
	public void doStartService()
    {
		Intent intent = new Intent(this, MiYinService.class);
        startService(intent);
        Log.d(TAG, "doStartService");
    }
    
    public void doStopService()
    {
    	Intent intent = new Intent(this, MiYinService.class);
        stopService(intent);
        Log.d(TAG, "doStopService");
    }
    
    
    
	/**
	 * mIsBound turns true as soon as the bind is requested, while mServiceMessenger stays null
	 * until onServiceConnected, so senders must check the messenger, not mIsBound.
	 */
	private boolean mIsBound = false;
	private Messenger mServiceMessenger = null;
	private ServiceConnection mConnection = null;

	public void doBindService()
	{
		// A new connection object for each bind; doUnbindService hands this same object back to
		// unbindService.
		mConnection = new MiyinServiceConnection();
		getApplication().bindService(new Intent(this, MiYinService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	
	public void doUnbindService() {
		// The guard makes a second call, such as exit followed by onDestroy, do nothing instead of
		// unbinding twice.
		if (mIsBound) {
			// Detach our existing connection.
            if (mServiceMessenger != null) {
                // unregister client before unbindService
                Message msg = Message.obtain(null, MessageCode.MSG_UNREGISTER_CLIENT);
                // Uses the same mClientMessenger as the register message in onServiceConnected, so
                // both messages carry one reply address.
                msg.replyTo = mClientMessenger;
                sendMessage2Service(msg);
            }
            getApplication().unbindService(mConnection);
            mIsBound = false;
		}
	}

    /**
     * By default every reply is ignored; subclasses override this to react to service messages.
     */
    public void handleServiceMessage(Message message) {
        // nothing to do
    }
    
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without a view argument, isActive() is true if any view is active for input; the hide
        // uses the decor view's token, so it covers the whole window.
        if( imm.isActive() ){
              // Hides the keyboard of this window; a keyboard already hidden stays hidden.
              imm.hideSoftInputFromWindow( getWindow().getDecorView().getWindowToken(), 0 );
        }
    }
    
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // A null view is ignored and nothing is hidden.
        if(view != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    
    /**
     * Runs after delayTime ms on a Timer thread, giving the view time to get a window; the thread
     * ends after it. With a null view, only the toggle runs, with flag 0.
     */
    public void showSoftKeyboard(final View view, long delayTime) {
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				int flag = 0;
				if(view != null){
    	            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    	            flag = InputMethodManager.SHOW_FORCED;
    			}
				// Toggle flips the keyboard's current state; with HIDE_IMPLICIT_ONLY, a hide
				// happens only if the keyboard was not shown explicitly.
				imm.toggleSoftInput(flag, InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
    	    }
		}, delayTime);
    }
    
    /**
     * The Handler is built together with the activity on the main thread, so handleServiceMessage
     * runs there.
     */
    private Messenger mClientMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message message) {
            handleServiceMessage(message);
        }
    });
    
    private class MiyinServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service's binder; from this point sendMessage2Service delivers messages
            // instead of dropping them.
            mServiceMessenger = new Messenger(service);
            Message msg = Message.obtain(null, MessageCode.MSG_REGISTER_CLIENT);
            msg.replyTo = mClientMessenger;
            // Sends mClientMessenger as replyTo, the address on which replies reach
            // handleServiceMessage.
            sendMessage2Service(msg);
        }

        /**
         * mIsBound stays true here, so a later doUnbindService still unbinds but skips the
         * unregister message.
         */
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mServiceMessenger = null;
        }
    }

    // Override for active options menu
    public boolean onCreateOptionsMenu(Menu menu) {
    	if (menuExit) {
    		menu.add(0, MenuCode.OptionsMenuCode.MENU_ID_CLOSE, 0, R.string.exit)
    		.setIcon(R.drawable.opt_menu_exit_icon);
    	}
        return super.onCreateOptionsMenu(menu);
    }

    // Override for active options menu select listener
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The positive button clears notifications and ends the process through exit; the negative
        // one dismisses the dialog and acts as a back press.
        case MenuCode.OptionsMenuCode.MENU_ID_CLOSE:
        	AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
    		builder.setMessage(R.string.exitDialogTip);
    		builder.setTitle(R.string.exitDialogTitle);
    		builder.setPositiveButton(R.string.importContactExit,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							NotificationHelper.getInstance(
									getApplicationContext()).cancelNotify();
							dialog.dismiss();
							// unbindService
							exit();
						}
					});
			builder.setNegativeButton(R.string.cancelBack,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaseActivity.this.onBackPressed();
						}
					});
			builder.create().show();
            break;

        default:
            break;
        }
        
        // The superclass still receives every item, the close item included, after the dialog is
        // shown.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Order matters: unbinding first sends the unregister message while the messenger is still
     * set, then the service is stopped, then System.exit(0) ends the process, so this activity's
     * onDestroy is never reached.
     */
    public void exit() {
    	doUnbindService();
    	doStopService();
		System.exit(0);
    }
    
    /**
     * Returns false and shows a short toast when MiyinApplication.isConnectService is false;
     * otherwise returns true with no toast.
     */
    protected boolean netConnectState(){
    	if (!MiyinApplication.isConnectService) {
			Toast.makeText(this, R.string.disConnect_tips, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
    	
    	return true;
    }

	/**
	 * 父Activity的KeyDown监听事件
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Callbacks are asked in the order they were added, and null entries are skipped; the
		// first one to return true ends the loop and consumes the event. Example: if A returns
		// false and B returns true, A then B run, and onKeyDown returns true without calling
		// super.
		boolean isOver = false;
		for (OnCancelKeyCallback onCancelKeyCallback : onCancelKeyCallbackList) {
			if (onCancelKeyCallback != null)
				isOver = onCancelKeyCallback.onKeyDown(keyCode, event);
			if (isOver)
				break;
		}
		
		if (!isOver)
			return super.onKeyDown(keyCode, event);
		else
			return isOver;
	}
	
	/**
	 * 父Activity的KeyUp监听事件
	 * 
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The same chain as onKeyDown, run separately for key-up, so a callback that holds back
		// one half of a key press may let the other half reach super.
		boolean isOver = false;
		for (OnCancelKeyCallback onCancelKeyCallback : onCancelKeyCallbackList) {
			if (onCancelKeyCallback != null)
				isOver = onCancelKeyCallback.onKeyUp(keyCode, event);
			if (isOver)
				break;
		}
		
		if (!isOver)
			return super.onKeyUp(keyCode, event);
		else
			return isOver;
	}

	/**
	 * 设置传递Key监听事件的方法，采用遍历调用的方法，当callback当中onKeyDown或onKeyUp返回true
	 * 或者已经被遍历完毕之后，停止遍历之后，调用onKey事件的父类
	 * 
	 * @param onKeyDownCallback
	 */
	public void setOnCancelKeyCallback(OnCancelKeyCallback onKeyDownCallback) {
		// Appends without checking for null or duplicates, and nothing removes an entry, so a
		// callback added twice is asked twice.
		onCancelKeyCallbackList.add(onKeyDownCallback);
	}
	
	/**
	 * 返回键和下拉键的卡住策略
	 * 
	 */
	public interface OnCancelKeyCallback {
		
		/**
		 * 返回键和下拉键的卡住策略
		 * 
		 * @param keyCode		获取键值的Code
		 * @param event			获取键的事件
		 * @return				当前事件是否要卡在此页面，卡住则返回true。
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event);
		
		/**
		 * Same rule as onKeyDown, applied to key-up.
		 */
		public boolean onKeyUp(int keyCode, KeyEvent event);
	}
	
	/**
	 * Builds a dialog that cannot be cancelled from password_input_dialog, attaches the caller's
	 * listeners to its yes and cancel buttons, shows it and focuses the password field. The
	 * listeners receive the clicked View, not the dialog, so callers keep the returned Dialog in
	 * order to dismiss it.
	 */
	public Dialog passwordInputDialog(Context context,
			View.OnClickListener yesBtnClickListener,
			View.OnClickListener cancelBtnClickListener) {
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.password_input_dialog, null);
		EditText editText = (EditText)view.findViewById(R.id.password_edit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.password_checking_title);
		builder.setView(view);
		
		Dialog dialog = builder.create();
		
		// 密码判定按钮
		Button yesBtn = (Button)view.findViewById(R.id.yes_button);
		yesBtn.setOnClickListener(yesBtnClickListener);
		
		// 密码取消按钮
		Button cancelBtn = (Button)view.findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		
		dialog.show();
		editText.requestFocus();
		// The 300 ms delay gives the dialog window, just shown, time to take focus before the
		// keyboard is requested.
		showSoftKeyboard(editText, 300);
		
		return dialog;
	}
}
