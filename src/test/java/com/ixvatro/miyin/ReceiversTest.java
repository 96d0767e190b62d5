/*
 * Sends the manifest's broadcasts to the Robolectric application and checks their effects. Boot
 * starts MiYinService only once the launch preference is set, the SD card receiver's static state
 * follows the mounted and removed broadcasts, and the SMS action has a receiver that takes a
 * broadcast without throwing. A second test throws from a fresh thread with dev-mode logging on
 * and finds the crash in the log file.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.monitor.SdCardChangeReceiver;
import com.ixvatro.miyin.service.MiYinService;
import com.ixvatro.miyin.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The manifest's receivers (boot, SD card, SMS) and the crash log of dev mode. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Test
	public void bootStartsServiceAsSetAndSdCardStateFollows() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it is idled before each check.
		shadowOf(Looper.getMainLooper()).idle();
		// With the launch preference not yet set, boot starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		MiyinPreference.setLaungh(true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MiYinService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// without the file: data of a device: Robolectric registers the manifest's filters by their actions alone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The environment's storage state is set to match each broadcast before it is sent.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SdCardChangeReceiver.isSdcardState());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SdCardChangeReceiver.isSdcardState());

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The SMS receiver only has to exist and handle the broadcast without throwing; nothing
		// else is checked.
		assertTrue(shadowOf(app).hasReceiverForIntent(sms));
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void crashGoesToTheLogFileInDevMode() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted and the receiver's state refreshed, so the log file can be written
		// under Config.LOG_PATH.
		SdCardChangeReceiver.checkSdcardState();
		Log.isLog = true; // dev mode (Log.isLog is Config.isDev)
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crash.start();
		// The uncaught-exception handler runs in the dying thread, so join returns only after it
		// has written the log.
		crash.join();
		String log = new String(Files.readAllBytes(Paths.get(Config.LOG_PATH, Log.LOG_NAME)), StandardCharsets.UTF_8);
		// The lambda is compiled inside this test method, so the logged stack trace carries the
		// method's name.
		assertTrue(log.contains("[UncaughtException]") && log.contains("crashGoesToTheLogFileInDevMode"));
	}
}
