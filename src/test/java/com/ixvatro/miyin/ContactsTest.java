/*
 * Builds a fixed world for contact tests and checks the contacts screen against it. A peer account
 * for PEER is registered and given a profile on a fresh server. An in-memory content provider,
 * registered under the ContactsContract authority, serves the address book. This device then
 * registers, and contacts() returns the contacts tab once its usual list has rows. rows() flattens
 * each list row into its visible texts so a whole list compares as one string, and until()
 * advances the app clock for loads that finish later; ContactCardTest reuses both.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.helper.DBHelper;
import com.ixvatro.miyin.ui.ContactMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Address-book sync after login, both contact lists, invite, the filter and picking, the copy into the local table: a peer account,
 * an address book with the peer, a number that is no account and a contact without a name.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * One number with an account, one without, and one whose address-book entry has no name.
	 */
	static final String PEER = "5550000001", OTHER = "5550000002", NONAME = "5550000003";

	/** The phone's address book: ContactsContract data rows (a name row and a phone row a contact). */
	public static class AddressBook extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
		 * starts empty until onCreate fills it.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			// Only these columns exist, so any projection or selection naming another one fails in
			// SQLite.
			db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INT, data_version INT, mimetype TEXT, display_name TEXT, data1 TEXT, data2 INT DEFAULT 2)");
			// The third entry has an empty name, so it gets a phone row only; the all-contacts
			// check below expects it listed by number.
			String[][] book = {{"Bob", PEER}, {"Carol", OTHER}, {"", NONAME}};
			for (int i = 0; i < book.length; i++) {
				// raw_contact_id is the 1-based entry index, which ties each name row to its phone
				// row.
				if (!book[i][0].isEmpty()) row(i + 1, "name", book[i][0], book[i][0]);
				row(i + 1, "phone_v2", book[i][0], book[i][1]);
			}
			return true;
		}

		private void row(int raw, String type, String name, String data) {
			// The two mimetypes are the ones ContactsContract uses for structured names and phone
			// numbers, so the app's lookups tell the rows apart.
			db.execSQL("INSERT INTO data(raw_contact_id,data_version,mimetype,display_name,data1) VALUES(?,1,?,?,?)",
					new Object[] {raw, "vnd.android.cursor.item/" + type, name, data});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the Uri and passes the caller's projection, selection, arguments and order
			// straight to SQLite, so every address-book Uri reads the same table.
			return db.query("data", projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@After
	public void stop() {
		AppRun.finish();
	}

	/** The peer "Bobby" at lat,lon peerLoc, the address book, then this device registered: its contacts tab. */
	static ContactMainActivity contacts(String peerLoc) throws Exception {
		// The peer is closed as soon as its profile is set; the nickname, signature and place are
		// still served afterwards, as ContactCardTest's checks show.
		try (Peer peer = new Peer(StandInServer.start(), "0852" + PEER)) {
			peer.register().profile("Bobby", "Gone fishing", peerLoc);
		}
		// Registered before this device registers, since the address-book sync after login reads
		// it.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		Activity guide = RegisterTest.register("5551234567", "Alice");
		guide.findViewById(R.id.into_miyin_button).performClick();
		TabActivity tabs = (TabActivity) AppRun.run(3000);
		// Tab 1 is the contacts tab fetched by name below.
		tabs.getTabHost().setCurrentTab(1);
		ContactMainActivity c = (ContactMainActivity) tabs.getLocalActivityManager().getActivity("tab_contacts");
		// The null check covers the time before the tab has inflated its views, and the row check
		// waits for the sync to fill the list.
		until(() -> c.findViewById(R.id.contact_favorite_listView) != null && rows(c.findViewById(R.id.contact_favorite_listView)).length() > 0);
		return c;
	}

	/** Runs the app until done holds, for at most 20 s of its clock. */
	static void until(BooleanSupplier done) {
		// The condition is checked before each run, so one that already holds costs nothing. If it
		// never holds, the loop just ends and the caller's assert reports it.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) AppRun.run(0);
	}

	/** The visible texts of each row that a list's adapter draws, a line a row. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Header rows are skipped, so the string holds data rows only.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// An invisible view hides its whole subtree, so hidden labels never reach the compared
		// text.
		if (v.getVisibility() != View.VISIBLE) return;
		// Each text ends with '|'; for example, a row showing a name and a signature starts
		// "Bob|Gone fishing|".
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		// The guard tests for ViewGroup first, so a plain view ends the recursion without a cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	@Test
	public void syncShowsBothListsInvitesFiltersAndPicks() throws Exception {
		ContactMainActivity c = contacts("22.0,114.0");
		ListView usual = c.findViewById(R.id.contact_favorite_listView), all = c.findViewById(R.id.contact_all_listView);
		// usual contacts: the one number that is an account, with its signature
		assertTrue(rows(usual), rows(usual).matches("Bob\\|Gone fishing\\|[^\n]*\n"));
		assertEquals(c.getString(R.string.contact_favorite_title, "1"), ((TextView) c.findViewById(R.id.contact_num_textview)).getText().toString());
		// all contacts by name, the nameless one by its number; invite for those that are no account
		String invite = c.getString(R.string.contact_content_invite_text);
		// The nameless contact appears under its stored number, 0852 followed by NONAME. Carol and
		// it show the invite text where Bob shows his nickname.
		assertEquals("Bob|+852 " + PEER + "|Bobby|\nCarol|+852 " + OTHER + "|" + invite + "|\n0852" + NONAME + "|+852 " + NONAME + "|" + invite + "|\n",
				rows(all));
		View carol = all.getAdapter().getView(all.getHeaderViewsCount() + 1, null, all);
		carol.findViewById(R.id.invite_button).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The invite goes to the stored form of Carol's number, not the displayed "+852" form.
		assertEquals("smsto:0852" + OTHER, sms.getDataString());
		assertEquals(c.getString(R.string.invite_text), sms.getStringExtra("sms_body"));

		// the filter narrows the page shown, an empty one restores it
		((ViewPager) c.findViewById(R.id.viewpagerLayout)).setCurrentItem(1);
		EditText search = c.findViewById(R.id.fast_search_edittext);
		search.setText("car");
		// The filter result lands after setText returns, so the test waits until fewer than the
		// three rows remain.
		until(() -> all.getAdapter().getCount() - all.getHeaderViewsCount() < 3);
		assertTrue(rows(all), rows(all).matches("Carol\\|[^\n]*\n"));
		search.setText("");
		// Clearing the filter restores all three rows with no wait.
		assertEquals(3, all.getAdapter().getCount() - all.getHeaderViewsCount());

		// picking one at most: a contact already chosen stays chosen when its row is drawn again
		HashMap<Integer, ContactBean> chosen = new HashMap<>();
		ContactBean bob = (ContactBean) usual.getAdapter().getItem(usual.getHeaderViewsCount());
		// Keyed by contact id, the form in which the screen receives the choice under
		// KEY_SELECTOR.
		chosen.put(bob.id, bob);
		Activity pick = Robolectric.buildActivity(ContactMainActivity.class, new Intent().putExtra(ContactMainActivity.KEY_IS_SELECT, true)
				.putExtra(ContactMainActivity.KEY_SELECTOR, chosen).putExtra(ContactMainActivity.KEY_MAX_COUNT, 1)).setup().get();
		ListView pickUsual = pick.findViewById(R.id.contact_favorite_listView);
		View row = pickUsual.getAdapter().getView(pickUsual.getHeaderViewsCount(), null, pickUsual);
		// The row is drawn fresh from the adapter, so its checked state can only come from the map
		// passed in.
		assertTrue(((CompoundButton) row.findViewById(R.id.isReceiver_button)).isChecked());

		// the address book copied into the local table: no one marked a favourite, and the filter narrows by sort key
		ContactBean.initContactDataFromSystemContacts(c);
		// No entry copied from the address book is marked favourite.
		assertEquals(0, ContactBean.getFavoriteContacts(c).getCount());
		// The sort keys are overwritten with the names so the filter below matches plain text, and
		// "aro" then hits Carol only.
		DBHelper.getSqLiteDBInstance(c).execSQL("update tb_contact set sort_key=name");
		assertEquals(1, ContactBean.getContacts("aro", c).getCount());
	}
}
