/*
 * Starts MiYinService whenever this receiver gets a broadcast, but only if the launch setting in
 * MiyinPreference is on.
 */
package com.ixvatro.miyin.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.service.MiYinService;

public class LaunchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MiyinPreference.getLaunch()) {
			Intent serviceIntent = new Intent(context, MiYinService.class);
			context.startService(serviceIntent);
		}
	}

}
