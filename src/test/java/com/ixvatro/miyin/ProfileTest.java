package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvatro.Setting;
import com.ixvatro.miyin.adapter.ContactAvatarAdapter;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.PreferenceSettingAct;
import com.ixvatro.miyin.ui.SettingInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** The own card: nickname, signature, avatar, album and location, as another account then sees them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * The peer's full number: the 0852 prefix that registration puts before a typed number, then a
	 * number one above the 5550003001 registered here.
	 */
	static final String PEER = "08525550003002";

	@After
	public void stop() {
		AppRun.finish();
	}

	/** Chooses an item of the context menu that a view builds. */
	static void menu(Activity a, View v, int item) {
		// Filling the platform's internal menu builder through createContextMenu runs the view's
		// own context-menu code, so the items are the ones the activity really adds.
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		v.createContextMenu(m);
		// The item with that id is handed to the activity's selection handler, as a long press and
		// a choice would.
		a.onContextItemSelected(m.findItem(item));
	}

	/** Types into an edit screen and saves; with done, waits until the server's answer closes it. */
	static Activity save(Activity edit, String text, boolean done) {
		// Every field edit here uses this one edit screen, so a wrong screen fails at once rather
		// than at a missing view.
		assertEquals(SettingInfoActivity.class, edit.getClass());
		((EditText) edit.findViewById(R.id.normal_edit)).setText(text);
		edit.findViewById(R.id.setting_safe_save_button).performClick();
		// With done false the condition is already true and nothing is waited for; with done true
		// it waits until the server's reply finishes the screen.
		BackgroundTest.until(() -> !done || edit.isFinishing());
		// This proves that a refusal left the screen open and an accepted save closed it.
		assertEquals(done, edit.isFinishing());
		return edit;
	}

	@Test
	public void editsOwnCardThatAnotherAccountSees() throws Exception {
		RegisterTest.register("5550003001", "Amy");
		PreferenceSettingAct prefs = BackgroundTest.open(PreferenceSettingAct.class);
		prefs.findViewById(R.id.user_profile_setting).performClick();
		// run returns an Activity, used here as the card that the profile entry opened.
		Activity card = AppRun.run(500);
		assertEquals(ContactContentActivity.class, card.getClass());

		// an empty nickname is refused with its tip; "Ann", then "Amy" again, and "hi" are saved once the server has them
		card.findViewById(R.id.change_nick_button).performClick();
		// The refused empty nickname keeps this edit screen open, so the next save reuses it.
		Activity edit = save(AppRun.run(300), "", false);
		assertEquals(card.getString(R.string.setNickNameTip), ShadowToast.getTextOfLatestToast());
		BackgroundTest.back(card, save(edit, "Ann", true));
		card.findViewById(R.id.change_nick_button).performClick();
		BackgroundTest.back(card, save(AppRun.run(300), "Amy", true));
		card.findViewById(R.id.change_signature_button).performClick();
		BackgroundTest.back(card, save(AppRun.run(300), "hi", true));
		assertEquals("Amy", ((TextView) card.findViewById(R.id.user_name)).getText().toString());
		assertEquals("hi", ((TextView) card.findViewById(R.id.signature)).getText().toString());

		// the avatar from the gallery
		View avatar = card.findViewById(R.id.avatar_imageView);
		avatar.performClick();
		menu(card, avatar, 212);
		// pick hands a 100 by 100 image of one colour to the card as the gallery's answer.
		BackgroundTest.pick(card, 100, 100, 0xcc3333);
		// The card reports the changed avatar through a result intent whose TAG extra is true.
		BackgroundTest.until(() -> shadowOf(card).getResultIntent() != null);
		assertTrue(shadowOf(card).getResultIntent().getBooleanExtra(ContactContentActivity.TAG, false));

		// two album photos, the first deleted again: the grid holds one and the add tile
		GridView grid = card.findViewById(R.id.avatar_show_gridview);
		for (int colour : new int[] {0x33cc33, 0x3333cc}) {
			// The add tile is the adapter's last item, so each pass fetches it again after the
			// previous photo was added.
			View add = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.avatar_add_textView);
			add.performClick();
			menu(card, add, 212);
			BackgroundTest.pick(card, 100, 100, colour);
			AppRun.run(500);
		}
		// Two photos plus the add tile.
		assertEquals(3, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.contact_content_avatar);
		first.performLongClick();
		menu(card, first, 214);
		AppRun.run(500);
		assertEquals(2, grid.getAdapter().getCount());
		// The add tile's item is -1, and it now follows the one photo left.
		assertEquals(-1, grid.getAdapter().getItem(1));
		// the album given again as a whole (no screen of the own card does this): the photo and the add tile
		int photo = (Integer) grid.getAdapter().getItem(0);
		((ContactAvatarAdapter) grid.getAdapter()).replaceData(new int[] {photo});
		// One photo id in gives a count of 2, so the adapter appends the add tile itself.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(photo, grid.getAdapter().getItem(0));
		assertEquals(-1, grid.getAdapter().getItem(1));
		// the one left becomes the avatar
		String icon = Setting.getInstance(null).getSelfHeadiconPath();
		View left = grid.getAdapter().getView(0, null, grid).findViewById(R.id.contact_content_avatar);
		left.performLongClick();
		menu(card, left, 213);
		// The path was read before the choice, so the wait ends as soon as the stored avatar path
		// changes.
		BackgroundTest.until(() -> !icon.equals(Setting.getInstance(null).getSelfHeadiconPath()));
		assertFalse(icon.equals(Setting.getInstance(null).getSelfHeadiconPath()));

		// location on: one fix goes to the server
		((ToggleButton) card.findViewById(R.id.place_switch_button)).setChecked(true);
		LocationManager lm = (LocationManager) card.getSystemService(Context.LOCATION_SERVICE);
		// Every provider gets the same location, so whichever one the app listens to reports it.
		for (String provider : lm.getAllProviders()) {
			Location fix = new Location(provider);
			fix.setLatitude(22.5);
			fix.setLongitude(114.25);
			shadowOf(lm).simulateLocation(fix);
		}
		// This waits until the app has stored its own location; the further run gives the upload
		// time to reach the server.
		BackgroundTest.until(() -> MiyinPreference.getSelfLocation() != null);
		AppRun.run(300);

		// another account's card of A
		try (Peer b = new Peer(StandInServer.start(), PEER)) {
			// The peer registers as its own account, then asks for the info of A's full number.
			b.register().send("INFO", "08525550003001");
			String[] info = b.expect("INFO");
			assertEquals("Amy", Peer.text(info[4]));
			assertEquals("hi", Peer.text(info[5]));
			// Fields 4 to 8 are, as read here, nickname, signature, avatar, location and album;
			// the avatar only has to be present.
			assertFalse(info[6].isEmpty());
			assertEquals("22.5,114.25", info[7]);
			// One album photo is left after the deletion, so the album field holds one
			// comma-separated entry.
			assertEquals(1, info[8].split(",").length);
		}
	}
}
