/*
 * Caches whether an SD card is present in a static flag, refreshed by each received broadcast or
 * by an explicit checkSdcardState call.
 */
package com.ixvatro.miyin.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvatro.miyin.util.SystemTools;

/**
 * Keeps whether the SD card is mounted, so that every log line can check it cheaply.
 */
public class SdCardChangeReceiver extends BroadcastReceiver {

	/**
	 * Stays false until the first refresh, so callers see no card before then.
	 */
	private static boolean sdcardState = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		checkSdcardState();
	}

	public static void checkSdcardState() {
		sdcardState = SystemTools.isExistSdCard();
	}

	public static boolean isSdcardState() {
		return sdcardState;
	}
}
