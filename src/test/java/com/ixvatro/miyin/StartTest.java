package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.ui.RegisterAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The launcher on a fresh install: the app from the manifest, the splash, then registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void freshInstallOpensRegistration() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MiyinApplication);
		AppRun.install(StandInServer.start());
		assertEquals(RegisterAct.class, AppRun.launch(3000).getClass());
		// screen renders the view tree as text, so a registration form is expected to list an
		// EditText.
		assertTrue(AppRun.screen(AppRun.current).contains("EditText"));
	}
}
