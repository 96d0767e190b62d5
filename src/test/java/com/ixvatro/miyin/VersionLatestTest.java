/*
 * Registers an account, enters the main tabs and checks the case where no newer version is
 * offered. The fourth tab must carry no "new" marker, the preferences' update row must only toast
 * the "latest" string, and no start of the download service may have been asked for.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The server has no newer version: no "new" marker, and the preferences' update row says the app is the latest. */
@RunWith(RobolectricTestRunner.class)
public class VersionLatestTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void saysLatest() throws Exception {
		Activity guide = RegisterTest.register("5551230041", "Alice");
		guide.findViewById(R.id.into_miyin_button).performClick();
		TabActivity tabs = (TabActivity) AppRun.run(3000);
		assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.textView_new).getVisibility());
		tabs.getTabHost().setCurrentTab(3);
		tabs.getCurrentActivity().findViewById(R.id.preference_settings_resion).performClick();
		assertEquals(tabs.getString(R.string.download_app_latest), ShadowToast.getTextOfLatestToast());
		// asked(false) pops every queued service start until it finds one for
		// VersionUpdateService. Null therefore means no such start was queued at all, not just
		// none since the click.
		assertNull(VersionUpdateTest.asked(false));
	}
}
