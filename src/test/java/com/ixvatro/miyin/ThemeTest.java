/*
 * Opens the themes screen from the preferences tab of a registered account, with mobile data set
 * so downloads ask first. The server's skin list is checked against the file server's skin.json.
 * The blue skin is downloaded after confirmation, its installer intent is checked, and the package
 * is then installed in Robolectric's package manager. A resume makes blue the chosen skin, and a
 * tap brings back the default. The skins helper renders the grid as names with "*" after the
 * chosen one, so each state is one string comparison.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.ui.ThemeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.server.FileServer;

/** The themes screen from the preferences: the server's skins, a download and its installer, then the default skin chosen. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** The names of the skins shown, and which one is marked chosen ("*"). */
	static String skins(GridView grid) {
		StringBuilder sb = new StringBuilder();
		// Each item's view is built fresh from the adapter, so the text reflects the adapter's
		// current data rather than drawn rows.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			sb.append(((TextView) v.findViewById(R.id.theme_name_textview)).getText())
					.append(v.findViewById(R.id.theme_selected_imageView).getVisibility() == View.VISIBLE ? "* " : " ");
		}
		return sb.toString();
	}

	@Test
	public void listsDownloadsInstallsAndChoosesDefault() throws Exception {
		Activity guide = RegisterTest.register("5551230051", "Alice");
		BackgroundTest.mobileData(); // no network change broadcast: the library asked for the network when it connected
		// Leaving the guide opens the tabs.
		guide.findViewById(R.id.into_miyin_button).performClick();
		TabActivity tabs = (TabActivity) AppRun.run(3000);
		tabs.getTabHost().setCurrentTab(3);
		tabs.getCurrentActivity().findViewById(Skin.getViewId("preference_settings_theme")).performClick();
		// The preference click starts the activity through the application, so the recorded intent
		// is opened by hand.
		AppRun.current = AppRun.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Activity theme = AppRun.run(1500);
		assertEquals(ThemeActivity.class, theme.getClass());
		GridView grid = (GridView) theme.findViewById(R.id.theme_gridView);
		// Three skins are listed, with the default marked as chosen.
		assertEquals("Default* blue green ", skins(grid));
		// The app saved the server's skin list under Theme_PATH unchanged, apart from surrounding
		// whitespace.
		assertEquals(Files.readString(FileServer.dir.resolve("skin.json")).trim(), Files.readString(new File(Config.Theme_PATH + "skin.json").toPath()).trim());

		// blue: download (confirmed off Wi-Fi), then its installer
		grid.performItemClick(null, 1, 0);
		// Off Wi-Fi the tap asks first; the positive button starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.run(1500);
		File apk = new File(Config.Theme_PATH + "blue.apk");
		// The downloaded file matches the served one byte for byte.
		assertArrayEquals(Files.readAllBytes(FileServer.dir.resolve("blue.apk")), Files.readAllBytes(apk.toPath()));
		// With the apk present, the same tap starts the installer instead of a download.
		grid.performItemClick(null, 1, 0);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		// the installer installs it and returns: blue is chosen; then the default skin is chosen again
		PackageInfo blue = new PackageInfo();
		blue.packageName = "com.ixvatro.miyin.skin.blue";
		blue.applicationInfo = new ApplicationInfo();
		blue.applicationInfo.packageName = blue.packageName;
		// The package takes the skin's package name, as the installer would install it.
		shadowOf(theme.getPackageManager()).installPackage(blue);
		// Resuming the screen, as a return from the installer would, lets it see the installed
		// package and mark blue.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(theme);
		assertEquals("Default blue* green ", skins(grid));
		// Position 0, the default skin, is chosen again.
		grid.performItemClick(null, 0, 0);
		assertEquals("Default* blue green ", skins(grid));
	}
}
