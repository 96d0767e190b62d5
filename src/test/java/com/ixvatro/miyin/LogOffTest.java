/*
 * Covers the two ways the app ends itself, exit from the options menu and log off from the
 * settings, both confirmed in an alert dialog. NoExit is installed as the security manager after
 * registration, so System.exit records its status and throws instead of stopping the test JVM.
 * Exit is checked synchronously on the main looper and must also stop MiYinService. Log off
 * finishes in the background, so the test polls for the status, then checks that the server no
 * longer has the account online and that local files are gone. It finally launches the app again
 * and expects registration.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.service.MiYinService;
import com.ixvatro.miyin.ui.PreferenceSettingAct;
import com.ixvatro.miyin.ui.RegisterAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;

import standin.server.StandInServer;

/**
 * Exit from the options menu and log off. Both end the process with System.exit(0): here a security
 * manager takes the call instead (Robolectric runs the app inside the test's JVM) and notes the status.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOffTest {
	static final String A = "08525550005001";

	/**
	 * checkPermission allows everything, so installing this manager blocks nothing but exit;
	 * status is volatile because exit may be called on another thread while BackgroundTest.until
	 * reads it.
	 */
	static class NoExit extends SecurityManager {
		volatile Integer status;

		@Override
		public void checkPermission(Permission perm) {}

		@Override
		public void checkExit(int s) {
			// The status is noted before the throw, so the test can read it even though the exit
			// never completes.
			status = s;
			throw new SecurityException("System.exit(" + s + ")");
		}
	}

	@After
	public void stop() {
		try {
			AppRun.finish();
		} finally {
			// The manager is removed even if AppRun.finish throws, so no later test in the same
			// JVM inherits it.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void exitsThenLogsOffToAFreshInstall() throws Exception {
		RegisterTest.register("5550005001", "Ann");
		Application app = RuntimeEnvironment.getApplication();
		PreferenceSettingAct prefs = BackgroundTest.open(PreferenceSettingAct.class);
		NoExit exit = new NoExit();
		System.setSecurityManager(exit);

		// exit: confirmed, the service stops and the process ends
		shadowOf(prefs).clickMenuItem(MenuCode.OptionsMenuCode.MENU_ID_CLOSE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		try {
			// The confirmed exit runs when the main looper is idled, and its SecurityException
			// comes out of idle(); if no exception comes, the test fails.
			shadowOf(Looper.getMainLooper()).idle();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), exit.status);
		}
		assertEquals(new ComponentName(app, MiYinService.class), shadowOf(app).getNextStoppedService().getComponent());

		// log off: confirmed, the server lets the account go, the app's data is wiped and the process ends
		exit.status = null;
		// The directory is shown to exist first, so its absence afterwards is due to log off.
		assertTrue(new File(Config.CAMERA_PATH).isDirectory());
		prefs.findViewById(R.id.preference_logoff_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BackgroundTest.until(() -> exit.status != null);
		assertEquals(Integer.valueOf(0), exit.status);
		assertFalse(StandInServer.isOnline(A));
		assertFalse(new File(Config.CAMERA_PATH).exists());
		assertFalse(new File(MiyinPreference.getDataDirPath(), "vmsSetting.dat").exists());

		// the next start is a fresh install: registration
		AppRun.service = null;
		assertEquals(RegisterAct.class, AppRun.launch(3000).getClass());
	}
}
