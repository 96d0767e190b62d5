/*
 * Broadcast receiver that, on each broadcast, compares the intent's action with the SMS-received
 * action string.
 */
package com.ixvatro.miyin.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiveMonitor extends BroadcastReceiver {

	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction().equals(ACTION_SMS_RECEIVED);
	}

}
