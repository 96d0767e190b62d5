/*
 * Wraps one partial wake lock created from the stored context's PowerManager, taken by
 * acquireWakeLock and given back by releaseWakeLock.
 */
package com.ixvatro.miyin.monitor;

import android.content.Context;
import android.os.PowerManager;

/**
 * 
 * Keeps the CPU awake with a partial wake lock, so background processes continue uninterrupted
 * 
 */
public class SuspendManager {

	private Context context = null;
	private PowerManager pm = null;
	private PowerManager.WakeLock wakeLock = null;

	public SuspendManager() {
	}

	public SuspendManager(Context context) {
		this.context = context;
	}

	public void acquireWakeLock() {
		// A second acquire while the lock exists does nothing, so acquires do not nest. The
		// context must be set first, by the constructor or setContext.
		if (wakeLock == null) {
			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
					.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// Clearing the field lets the next acquireWakeLock create and take a fresh lock.
			wakeLock = null;
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
