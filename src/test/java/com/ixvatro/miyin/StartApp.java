package com.ixvatro.miyin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The start command (README): the stand-in server on a free loopback port, the app pointed at it, the
 * launcher activity opened as the system would, then the screen that shows after the splash, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppRun.install(StandInServer.start());
		Activity shown = AppRun.launch(4000);
		System.out.println("\n=== screen ===\n" + AppRun.screen(shown));
		StandInServer.stop();
	}
}
