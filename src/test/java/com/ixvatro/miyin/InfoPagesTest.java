/*
 * Builds the information screens one at a time with Robolectric and checks their texts and the
 * intent each button starts. The app's service is started first because the pages bind it. About
 * shows the version and opens the website. The terms page loads an asset file into a WebView. The
 * five-page introduction guide behaves differently depending on FLAG_INTO. The functions grid
 * opens favourites and scheduled messages. Started activities are read through the shadow's
 * getNextStartedActivity, which takes them from the queue in order, so each check sees only the
 * intent from the click just before it.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.ixvatro.miyin.ui.AboutMiyinActivity;
import com.ixvatro.miyin.ui.AppFunctionActivity;
import com.ixvatro.miyin.ui.DelayedDeliverListAct;
import com.ixvatro.miyin.ui.FavoritesMainTabActivity;
import com.ixvatro.miyin.ui.MainTabActivity;
import com.ixvatro.miyin.ui.MiYinIntroduceActivity;
import com.ixvatro.miyin.ui.TermsOfServiceAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

/** About, terms of service, the introduction guide and the functions tab: their texts and what their buttons start. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void pagesShowTheirTextsAndStartWhatTheirButtonsName() throws Exception {
		// the app's service, which the pages bind
		AppRun.install(StandInServer.start());
		AppRun.startService();

		// about: the version, and the website in the browser
		Activity a = Robolectric.buildActivity(AboutMiyinActivity.class).setup().get();
		String screen = AppRun.screen(a);
		// The version is compared with a literal, the same version that Peer sends in its client
		// strings.
		assertTrue(screen.contains("v3.0.0") && screen.contains(a.getString(R.string.app_name)));
		a.findViewById(R.id.companyInfo).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://" + a.getString(R.string.website), web.getDataString());

		// terms of service: the shipped page
		a = Robolectric.buildActivity(TermsOfServiceAct.class).setup().get();
		assertTrue(AppRun.screen(a).contains(a.getString(R.string.termsTitle)));
		// Both the URL the WebView last loaded and the asset file itself are checked, so the page
		// has to be named correctly and shipped with the app.
		assertEquals("file:///android_asset/softserver.html", shadowOf((WebView) a.findViewById(R.id.webView_detail)).getLastLoadedUrl());
		try (InputStream in = a.getAssets().open("softserver.html")) {
			// The asset is read as UTF-8 and has to contain the page's title phrase.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("服务条款"));
		}

		// the introduction guide: five pages, the last one's button enters the app
		a = Robolectric.buildActivity(MiYinIntroduceActivity.class).setup().get();
		View into = a.findViewById(R.id.into_miyin_button);
		assertTrue(AppRun.screen(a).contains(a.getString(R.string.introduce_title1)));
		// The enter button is invisible until the last page; index 4 is the fifth of the five
		// pages.
		assertEquals(View.INVISIBLE, into.getVisibility());
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpagerLayout);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		assertTrue(AppRun.screen(a).contains(a.getString(R.string.introduce_title5)));
		into.performClick();
		assertEquals(MainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Entering starts MainTabActivity and finishes the guide.
		assertTrue(a.isFinishing());

		// opened again from the settings: the button only goes back
		a = Robolectric.buildActivity(MiYinIntroduceActivity.class,
				new Intent().putExtra(MiYinIntroduceActivity.FLAG_INTO, false)).setup().get();
		((ViewPager) a.findViewById(R.id.viewpagerLayout)).setCurrentItem(4);
		a.findViewById(R.id.into_miyin_button).performClick();
		// With FLAG_INTO false, the same button starts nothing and only finishes the guide.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());

		// the functions tab: favourites and scheduled messages
		a = Robolectric.buildActivity(AppFunctionActivity.class).setup().get();
		screen = AppRun.screen(a);
		assertTrue(screen.contains(a.getString(R.string.preference_favorite_button)) && screen.contains(a.getString(R.string.preference_timer_button)));
		GridView grid = (GridView) a.findViewById(R.id.function_list);
		// getChildAt needs the grid laid out, which setup() has done; position 0 opens favourites
		// and position 1 opens scheduled messages.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(FavoritesMainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(DelayedDeliverListAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
