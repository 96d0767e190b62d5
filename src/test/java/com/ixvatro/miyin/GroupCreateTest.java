/*
 * Drives Alice's app through the new-group flow while Bob and Carol are connected as Peer sockets
 * to a StandInServer, then checks the GROUP line each peer receives and the row in Alice's chat
 * list. chatList builds Alice's install with both peers already registered, and create walks the
 * contact picker, the group screen and its icon and returns whatever screen follows. The test
 * calls create twice on the same list: first with nobody picked, then with every contact.
 * GroupManageTest reuses both helpers and these account constants.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.GroupMemberActivity;
import com.ixvatro.miyin.ui.MainListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

import standin.server.StandInServer;

/** A group from the chat list's new-group tool: named, with an icon, seen by all three members; none picked does nothing. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {
	/**
	 * BOB and CAROL put "0852" in front of ContactsTest's contact numbers, the same form as ALICE,
	 * so they compare directly with the account fields of GROUP lines.
	 */
	static final String ALICE = "08525551234567", BOB = "0852" + ContactsTest.PEER, CAROL = "0852" + ContactsTest.OTHER;

	@After
	public void stop() {
		AppRun.finish();
	}

	/** Bob and Carol as accounts in the address book of Alice's new install: its chat list. */
	static MainListAct chatList(Peer bob, Peer carol) throws Exception {
		// Both peers register before Alice's app does, so they are already accounts on the server
		// when her install starts.
		bob.register();
		carol.register();
		Robolectric.setupContentProvider(ContactsTest.AddressBook.class, ContactsContract.AUTHORITY);
		RegisterTest.register("5551234567", "Alice").findViewById(R.id.into_miyin_button).performClick();
		TabActivity tabs = (TabActivity) AppRun.run(3000);
		return (MainListAct) tabs.getLocalActivityManager().getActivity("tab_talk");
	}

	/** New group with every account picked (none: no pick), its name and an icon, then finish: the screen after. */
	static Activity create(MainListAct list, boolean pick, String name) throws Exception {
		list.findViewById(R.id.new_group).performClick();
		Activity users = AppRun.run(1000);
		ListView rows = users.findViewById(R.id.contact_favorite_listView);
		// Counting starts after the header rows so that getView sees only contact rows; with pick
		// false the condition fails at once and nothing gets checked.
		for (int i = rows.getHeaderViewsCount(); pick && i < rows.getAdapter().getCount(); i++)
			((CompoundButton) rows.getAdapter().getView(i, null, rows).findViewById(R.id.isReceiver_button)).setChecked(true);
		users.findViewById(R.id.add_button).performClick();
		GroupMemberActivity group = (GroupMemberActivity) AppRun.run(1000);
		((EditText) group.findViewById(R.id.group_theme)).setText(name);
		// A real 120x120 PNG is written under Config.CAMERA_PATH, so the path passed to excute
		// names a file that can be read.
		String icon = Config.CAMERA_PATH + "icon_pick.png";
		try (FileOutputStream out = new FileOutputStream(icon)) {
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		group.excute(231, icon); // the picture SelectPic hands back
		group.findViewById(R.id.finish_button).performClick();
		return AppRun.run(1500);
	}

	@Test
	public void createsNamedGroupWithIconForAllMembers() throws Exception {
		int port = StandInServer.start();
		try (Peer bob = new Peer(port, BOB); Peer carol = new Peer(port, CAROL)) {
			MainListAct list = chatList(bob, carol);
			// nobody picked: the group screen just closes
			Activity none = create(list, false, "Nobody");
			// With no member picked, the group screen finishes and Bob gets no line within 500 ms.
			assertTrue(none.isFinishing());
			assertNull(bob.next(500));

			Activity chat = create(list, true, "Team");
			assertEquals(DetailListAct.class, chat.getClass());
			assertTrue(AppRun.screen(chat), AppRun.screen(chat).contains("Team"));
			for (Peer p : new Peer[] {bob, carol}) {
				String[] g = p.expect("GROUP");
				// g[2] is "1", g[3] and g[6] are Alice's account and g[4] is the Base64 name that
				// Peer.text decodes; the same checks run for both peers.
				assertEquals(Arrays.asList("1", ALICE, "Team", ALICE), Arrays.asList(g[2], g[3], Peer.text(g[4]), g[6]));
				// Field 5 only has to be non-empty; its content is not compared.
				assertTrue(g[5].length() > 0);
				// Field 7 is the comma-separated member list, with Alice first and then Bob and
				// Carol in that order.
				assertEquals(Arrays.asList(ALICE, BOB, CAROL), Arrays.asList(g[7].split(",")));
			}
			list.findViewById(R.id.mainlist_style_button).performClick(); // the list style shows names
			assertTrue(ContactsTest.rows((ListView) list.findViewById(R.id.main_list_id)).contains("Team"));
		}
	}
}
