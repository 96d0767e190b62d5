/*
 * Drives the app's update path against StandInServer. A 20000-byte package is served, the tabs
 * show the "new" marker, and the first offer already asks the download service to start. The
 * helper asked pops queued start or stop requests from the shadow application until one names
 * VersionUpdateService. The helper download runs that service by hand until it asks to stop, then
 * reads notification 1011. The download is then repeated after deleting the file and after
 * stopping the server, and finally the service is started with a null intent.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.service.VersionUpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.server.FileServer;
import standin.server.StandInServer;

/** The server offers a newer version: "new" on the tab, the download from the preferences with its notification and the installer; it fails for a missing file, with the server gone, and a restart with no intent starts nothing. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** The next start (or stop) of the download service that the app asked for; null when none. */
	static Intent asked(boolean stop) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each pass pops one intent. Intents for other services are dropped on the way, so a later
		// call never sees them.
		for (Intent i; (i = stop ? app.getNextStoppedService() : app.getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(VersionUpdateService.class.getName())) return i;
		return null;
	}

	/** Runs the download service as the system would for the start the app asked for, until it stops; its notification. */
	static Notification download() {
		Context app = RuntimeEnvironment.getApplication();
		// The start the app asked for is consumed here, so a click must come before each call.
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(VersionUpdateService.class, asked(false)).create().startCommand(0, 1);
		// Polls up to 50 times at 200 ms each, about 10 s, for the service to ask to stop. A
		// timeout ends the loop without failing, and the notification read next is then whatever
		// 1011 holds.
		for (int i = 0; i < 50 && asked(true) == null; i++) AppRun.run(200);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1011);
	}

	@Test
	public void showsNewDownloadsAndFails() throws Exception {
		Activity guide = RegisterTest.register("5551230031", "Alice");
		byte[] apk = new byte[20000];
		// After the cast, byte i holds i mod 256 (300 becomes 44). This gives a varied body whose
		// exact copy the comparison below can check.
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		Files.write(FileServer.dir.resolve("MiYin_3.0.1.apk"), apk);
		// Set before the click that enters the tabs, so the offer the tabs see already carries
		// this link to the file just written.
		StandInServer.updateUrl = "http://127.0.0.1:" + MiyinPreference.getServerPort() + "/MiYin_3.0.1.apk";
		guide.findViewById(R.id.into_miyin_button).performClick();
		TabActivity tabs = (TabActivity) AppRun.run(3000);
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.textView_new).getVisibility());
		// the first offer starts the download at once; later the preferences' row
		assertEquals(StandInServer.updateUrl, asked(false).getStringExtra(VersionUpdateService.URL_TAG));
		tabs.getTabHost().setCurrentTab(3);
		Activity prefs = tabs.getCurrentActivity();
		assertEquals(View.VISIBLE, prefs.findViewById(R.id.preference_setting_new_version).getVisibility());
		prefs.findViewById(R.id.preference_settings_resion).performClick();
		Notification n = download();
		assertEquals(prefs.getString(R.string.download_app_success_info), String.valueOf(shadowOf(n).getContentText()));
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved name is MiYin_3.0.0.apk although the served file is 3.0.1, so the local name
		// does not follow the link's file name.
		assertEquals(Config.APP_DOWNLOAD_PATH + "MiYin_3.0.0.apk", install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// a file the server no longer has (404) fails, and its error page is not saved as the package
		Files.delete(FileServer.dir.resolve("MiYin_3.0.1.apk"));
		prefs.findViewById(R.id.preference_settings_resion).performClick();
		n = download();
		assertEquals(prefs.getString(R.string.download_app_fail_info), String.valueOf(shadowOf(n).getContentText()));
		// The same path still holds the first download's bytes, so the failed attempt left the
		// earlier package as it was.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// with the server gone the download fails
		StandInServer.stop();
		prefs.findViewById(R.id.preference_settings_resion).performClick();
		n = download();
		assertEquals(prefs.getString(R.string.download_app_fail_info), String.valueOf(shadowOf(n).getContentText()));

		// the system restarting the killed service brings no intent: nothing to download
		Robolectric.buildService(VersionUpdateService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
		assertEquals(prefs.getString(R.string.download_app_url_fail), ShadowToast.getTextOfLatestToast());
	}
}
