/*
 * Reacts to each broadcast by checking whether wifi or mobile data is connected and passing 1 or 0
 * to StartNet.setNetState. It holds a wake lock through SystemTools while connected and while the
 * service runs. networkStateCheck stores its answer in the static hasNetwork, which hasNetwork()
 * returns to other code without querying the system.
 */
package com.ixvatro.miyin.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixvatro.StartNet;
import com.ixvatro.miyin.service.MiYinService;
import com.ixvatro.miyin.util.SystemTools;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static String networkType = "";
	private static boolean hasNetwork = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		networkStateCheck(context);

		int netState;
		if (networkStateCheck(context)) {
			netState = 1;
		} else {
			netState = 0;
		}
		// notify network state
		StartNet.setNetState(netState);

		// acquire CPU wake lock when connected, release it when the network is lost.
		if (netState == 1 && MiYinService.serviceIsRunning) {
			SystemTools.acquireWakeLock(context);
		} else if (netState == 0) {
			SystemTools.releaseWakeLock();
		}
	}

	/**
	 * check whether a wifi or mobile network is connected; the state is only
	 * cleared while the phone is idle
	 * 
	 * @param context
	 * @return hasNetwork
	 */
	public static boolean networkStateCheck(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetInfo != null && wifiNetInfo.isAvailable()
				&& wifiNetInfo.isConnected()) {
			hasNetwork = true;
		} else if (mobNetInfo != null && mobNetInfo.isAvailable()
				&& mobNetInfo.isConnected()) {
			hasNetwork = true;
		} else {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				hasNetwork = false;
			}
		}
		return hasNetwork;
	}

	public String getNetworkType() {
		return networkType;
	}

	public static boolean hasNetwork() {
		return hasNetwork;
	}

}
