/*
 * Starts from the contacts tab with a peer placed at 22.1,114.0 and works on two contact cards:
 * this device's own card, reached from the settings tab, and the peer's card, reached from the
 * all-contacts list. A simulated device fix of 22.0,114.0 gives the own place, leaving 0.1 degree
 * of latitude to turn into a distance. The chat button on the card and a tap on the usual-contacts
 * row must land on the same session id. Finally the server is stopped and the own card is opened
 * again, to see how it reports a place it can no longer resolve.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.ContactMainActivity;
import com.ixvatro.miyin.ui.DetailListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The own place from the location switch, the peer's card with the distance between, a chat with it, and the own card offline. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/**
	 * Read afresh on each call, so the until loops below see text that the card fills in later.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a row of a list that the contacts tab shows and returns the screen it opens. */
	private static Activity tap(ListView list, int row) {
		// Adapter positions count the header views, so data row 0 sits after them.
		int pos = list.getHeaderViewsCount() + row;
		// The row view comes from the adapter itself, so the tap works whether or not the list has
		// laid the row out.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		return AppRun.run(1500);
	}

	@Test
	public void cardShowsPeerAndDistanceAndChatOpens() throws Exception {
		ContactMainActivity c = ContactsTest.contacts("22.1,114.0");
		// the own card from the settings tab: location sharing on, one fix from the device
		TabActivity tabs = (TabActivity) AppRun.current;
		// Tab 3 is the settings tab whose activity is looked up by name on the next line.
		tabs.getTabHost().setCurrentTab(3);
		tabs.getLocalActivityManager().getActivity("tab_setting").findViewById(R.id.user_profile_setting).performClick();
		Activity own = AppRun.run(1500);
		assertEquals(ContactContentActivity.class, own.getClass());
		own.findViewById(R.id.place_switch_button).performClick();
		LocationManager lm = (LocationManager) own.getSystemService(Context.LOCATION_SERVICE);
		// Every provider gets the same fix, so the card receives it whichever provider it listens
		// to.
		for (String p : lm.getAllProviders()) {
			Location fix = new Location(p);
			fix.setLatitude(22.0);
			fix.setLongitude(114.0);
			shadowOf(lm).simulateLocation(fix);
		}
		ContactsTest.until(() -> MiyinPreference.getSelfLocation() != null);
		// The stored form is latitude, a comma, then longitude.
		assertEquals("22.0,114.0", MiyinPreference.getSelfLocation());

		// the peer's card from all contacts: name, nickname and signature from the server, 0.1° of latitude away
		Activity card = tap((ListView) c.findViewById(R.id.contact_all_listView), 0);
		assertEquals(ContactContentActivity.class, card.getClass());
		assertEquals("Bob", text(card, R.id.user_name));
		assertEquals(card.getString(R.string.preference_nick1, "Bobby"), text(card, R.id.nick_textview));
		assertEquals("Gone fishing", text(card, R.id.signature));
		ContactsTest.until(() -> !text(card, R.id.distance_textview).isEmpty());
		// One degree of latitude is about 111.2 km, so 0.1 degree gives 11.1 km; the longitudes
		// are equal and add nothing.
		assertEquals(card.getString(R.string.distance_kilometer_text, "11.1"), text(card, R.id.distance_textview));

		// "chat" opens the single session with the peer, the same one a tap on the usual contact opens
		card.findViewById(R.id.gotoChat_button).performClick();
		Activity chat = AppRun.run(1500);
		assertEquals(DetailListAct.class, chat.getClass());
		int session = chat.getIntent().getIntExtra(DetailListAct.KEY_SESSIONID, 0);
		assertTrue(session > 0);
		Activity again = tap((ListView) c.findViewById(R.id.contact_favorite_listView), 0);
		// A second screen, yet it carries the same session as the card's chat.
		assertNotSame(chat, again);
		assertEquals(session, again.getIntent().getIntExtra(DetailListAct.KEY_SESSIONID, 0));

		// the peer's profile update left the own card's location row in place
		assertEquals(View.VISIBLE, own.findViewById(R.id.location_layout).getVisibility());

		// with the server gone, the own card's stored place can't be turned into text: it says so
		StandInServer.stop();
		// Waits until the app has seen the loss before the own card is opened again.
		ContactsTest.until(() -> !MiyinApplication.isConnectService);
		AppRun.current = tabs;
		tabs.getLocalActivityManager().getActivity("tab_setting").findViewById(R.id.user_profile_setting).performClick();
		Activity offline = AppRun.run(1500);
		assertNotSame(own, offline);
		ContactsTest.until(() -> !text(offline, R.id.place_textview).isEmpty());
		assertEquals(offline.getString(R.string.location_fresh_fail), text(offline, R.id.place_textview));
	}
}
