/*
 * Sets up state for the whole process: loading the class loads the native vmsbus2 library, and
 * onCreate sets up exception catching and preferences, stores the application context and checks
 * the SD card. Its public static flags are shared by all code in the process; BaseActivity reads
 * isConnectService to decide whether network actions may go ahead.
 */
package com.ixvatro.miyin.base;

import android.app.Application;
import android.content.Context;

import com.ixvatro.miyin.monitor.SdCardChangeReceiver;

public class MiyinApplication extends Application {
	
	private static Context baseAppContext;
        
    public static boolean isFirstRun = true;
    public static boolean isOpeningUI = false;
    public static int chatingSessionId = -1;
    
    // 当前service与服务器之间的连接情况
    public static boolean isConnectService = false;
    
    public static boolean isCheckedVersion = false;
    
	static{  
		System.loadLibrary("vmsbus2");//将libvmsbus2.so动态库加载进来
    }  
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Init the uncaughtExceptionHandler
        UncaughtExceptionCaught.getInstance(this);
        
        // Load the setting
        MiyinPreference.initPreference(this);
        
        baseAppContext = getApplicationContext();
        
        SdCardChangeReceiver.checkSdcardState();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    
    /**
     * Null until onCreate has run.
     */
    public static Context getBaseAppContext() {
        return baseAppContext;
    }
}
