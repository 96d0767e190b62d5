/*
 * Builds on FavoritesTest.favourites(), which leaves a text, a picture and a voice item from Ann
 * favourited, with the remark "meeting" on the voice item. It then opens the favourites tabs
 * directly. Tab 0 holds voice, tab 1 pictures and tab 2 text. Each tab's grid groups entries by
 * contact, and tapping a cell opens that contact's entries. The text tab shows how a removal
 * travels back: the entries screen ends with RESULT_OK, and the tab, given that result, shows its
 * empty tip.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.miyin.ui.FavoritesMainTabActivity;
import com.ixvatro.miyin.ui.ShowPicActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The favourites' tabs: contacts with counts, a voice entry with its remark played, a text entry removed, a picture saved. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesBrowseTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void browsesPlaysRemovesAndSaves() throws Exception {
		FavoritesTest.favourites();
		TabActivity fav = (TabActivity) (AppRun.current = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), FavoritesMainTabActivity.class)));
		AppRun.run(1500);

		// voice: Ann with 1; her entry shows the remark, unread until it plays
		Activity voice = tab(fav, 0);
		// The name line and the count line may come in either order, and the regex accepts both.
		assertTrue(AppRun.screen(voice), AppRun.screen(voice).matches("(?s).*: Ann\n.*: 1\n.*|(?s).*: 1\n.*: Ann\n.*"));
		Activity data = open(voice, R.id.favorites_user_gridview);
		View row = row(data);
		assertEquals("meeting", ((TextView) row.findViewById(R.id.favorites_data_remark)).getText().toString());
		// Compares the resource the icon was created from, the unread play icon, rather than its
		// pixels.
		assertEquals(R.drawable.conversation_play_unread, shadowOf(((ImageView) row.findViewById(R.id.record_normal_state)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.message_content_layout).performClick();
		// The row is fetched again because the click may have redrawn the list.
		assertEquals(View.VISIBLE, row(data).findViewById(R.id.record_play_layout).getVisibility());

		// text: removing Ann's only entry empties the tab on the way back
		AppRun.current = fav;
		Activity text = tab(fav, 2);
		data = open(text, R.id.favorites_user_gridview);
		FavoritesTest.pick(row(data).findViewById(R.id.message_content_layout), R.string.detail_longclick_menu_cancel_favorites);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Both down and up are dispatched, as a real back press sends the pair.
		data.dispatchKeyEvent(back);
		data.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
		// Robolectric doesn't pass the result to the opener by itself, so it is delivered by hand
		// with the request intent and the result data.
		shadowOf(text).receiveResult(data.getIntent(), Activity.RESULT_OK, shadowOf(data).getResultIntent());
		assertEquals(View.VISIBLE, text.findViewById(R.id.favorites_not_have_tips).getVisibility());

		// picture: the viewer saves a copy
		AppRun.current = fav;
		Activity pic = open(tab(fav, 1), R.id.favorites_image_gridview);
		assertEquals(ShowPicActivity.class, pic.getClass());
		pic.findViewById(R.id.picSave_button).performClick();
		String saved = ShadowToast.getTextOfLatestToast();
		// The toast text holds the saved path from its first '/' onward, and that path must name a
		// real file.
		assertTrue(saved, new File(saved.substring(saved.indexOf('/'))).isFile());
	}

	private static Activity tab(TabActivity fav, int index) {
		fav.getTabHost().setCurrentTab(index);
		// The tab's activity is created when the tab is switched to, and the short run lets it
		// load before it is returned.
		AppRun.run(300);
		return fav.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the first cell of a tab's grid and follows the screen it opens. */
	private static Activity open(Activity tab, int grid) {
		AdapterView<?> g = (AdapterView<?>) tab.findViewById(grid);
		// Taps position 0 with its id but no view.
		g.performItemClick(null, 0, g.getItemIdAtPosition(0));
		return AppRun.run(800);
	}

	private static View row(Activity data) {
		// Lets the list draw before its first child is read, since getChildAt gives null while
		// nothing is drawn.
		AppRun.run(300);
		return ((ListView) data.findViewById(R.id.favorites_data_list)).getChildAt(0);
	}
}
