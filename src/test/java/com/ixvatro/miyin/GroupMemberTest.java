/*
 * Runs Bob's app as an ordinary member of groups that Alice, a Peer, creates and edits with
 * GCREATE, GINFO, GADD, SEND and GDEL. Carol is a second Peer member, so items that Bob sends out
 * can be checked. The steps share one chat list and one open chat, so their order matters. Bob's
 * chat is open while he is renamed, joined, sent to and finally removed. Then a second group is
 * created and both groups are left from the chat list. group() finds the reply of one kind for one
 * group among the other GROUP lines.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import standin.server.StandInServer;

/**
 * A member's side of a group that another account owns: the list, no edit controls, a rename, a join,
 * being removed while the chat is open, and leaving groups from the chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberTest {
	static final String ALICE = "08525550000010", BOB = "08525550000011", CAROL = "08525550000012", DAVE = "08525550000013";

	@After
	public void stop() {
		AppRun.finish();
	}

	/** The next GROUP line of this group and kind. */
	static String[] group(Peer p, String gid, String kind) throws Exception {
		// Loops over expect, so it fails after 5 s without a matching line, and the GROUP lines it
		// skips are gone for later reads; fields 1 and 2 are joined before comparing.
		String[] g;
		do g = p.expect("GROUP"); while (!(g[1] + g[2]).equals(gid + kind));
		return g;
	}

	@Test
	public void seesRenameJoinRemovalAndLeaves() throws Exception {
		int port = StandInServer.start();
		// Alice and Carol are peer sockets, while Bob is the app under test, so the group belongs
		// to another account.
		try (Peer alice = new Peer(port, ALICE).register(); Peer carol = new Peer(port, CAROL).register()) {
			RegisterTest.register("5550000011", "Bob").findViewById(R.id.into_miyin_button).performClick();
			TabActivity tabs = (TabActivity) AppRun.run(3000);
			MainListAct list = (MainListAct) tabs.getLocalActivityManager().getActivity("tab_talk");
			list.findViewById(R.id.mainlist_style_button).performClick();
			ListView sessions = list.findViewById(R.id.main_list_id);
			ByteArrayOutputStream icon = new ByteArrayOutputStream();
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
			// The GCREATE fields are the Base64 name, the icon's PNG bytes in Base64 and the
			// member accounts; field 1 of the server's reply is the group id that later commands
			// name.
			alice.send("GCREATE", Peer.b64("Team"), Base64.getEncoder().encodeToString(icon.toByteArray()), BOB + "," + CAROL);
			String gid = alice.expect("GCREATE")[1];
			AppRun.run(1500);
			assertTrue(ContactsTest.rows(sessions), ContactsTest.rows(sessions).contains("Team"));

			// not the owner: the members without edit controls
			sessions.getAdapter().getView(0, null, sessions).performClick();
			Activity chat = AppRun.run(1500);
			assertEquals(DetailListAct.class, chat.getClass());
			chat.findViewById(R.id.avatar_imageView).performClick();
			Activity members = AppRun.run(1000);
			// Bob is not the owner, so both the finish button and the settings layout are GONE.
			assertEquals(View.GONE, members.findViewById(R.id.finish_button).getVisibility());
			assertEquals(View.GONE, members.findViewById(R.id.group_info_setting_layout).getVisibility());
			members.finish();
			// The members screen is closed by hand, and AppRun.current goes back to the chat so
			// that later runs act on it.
			AppRun.current = chat;

			// renamed and joined by Dave while the chat is open
			alice.send("GINFO", gid, Peer.b64("Team 2"), "");
			alice.send("GADD", gid, DAVE);
			AppRun.run(1500);
			assertTrue(ContactsTest.rows(sessions).contains("Team 2"));
			String dave = Contaction.getCaption(Contaction.getContactionId(DAVE));
			// The expected toast is built from the same string resource, with Dave's caption
			// looked up through Contaction as the app shows it.
			assertEquals(chat.getString(R.string.detail_group_have_add_member, dave), ShadowToast.getTextOfLatestToast());

			// the group's items: one from Alice in the chat, one from here to each member
			alice.send("SEND", "1", "0", BOB, Peer.b64("hi team"), gid);
			AppRun.run(1500);
			assertTrue(AppRun.screen(chat), AppRun.screen(chat).contains("hi team"));
			chat.findViewById(R.id.input_type_button).performClick();
			((EditText) chat.findViewById(R.id.text_input_EditText)).setText("hi all");
			chat.findViewById(R.id.send_button).performClick();
			for (Peer p : new Peer[] {alice, carol}) {
				String[] item = p.expect("ITEM");
				// Every other member gets an ITEM with Bob in field 2, the Base64 text in field 5
				// and the group id in field 6.
				assertEquals(BOB + "hi all" + gid, item[2] + Peer.text(item[5]) + item[6]);
			}

			// removed: the open chat turns disabled
			alice.send("GDEL", gid, BOB);
			AppRun.run(1500);
			// After GDEL removes Bob, the open chat's input button is no longer clickable.
			assertFalse(chat.findViewById(R.id.input_type_button).isClickable());

			// leaving from the chat list: a group still held tells the others; the lost one just goes
			alice.send("GCREATE", Peer.b64("Two"), "", BOB + "," + CAROL);
			String two = alice.expect("GCREATE")[1];
			AppRun.run(1500);
			// The newest group is row 0, so item 208 is taken twice on row 0: first on "Two",
			// which Bob still holds, then on "Team", which he lost through GDEL.
			assertTrue(ContactsTest.rows(sessions).startsWith("Two"));
			for (int i = 0; i < 2; i++) {
				list.onContextItemSelected(GroupManageTest.longPress(sessions.getAdapter().getView(0, null, sessions), 208));
				AppRun.run(1500);
			}
			// Only the group Bob still held tells the others: Carol gets a "3" line for "Two" with
			// Bob's account, and the list ends up empty.
			assertEquals(BOB, group(carol, two, "3")[3]);
			assertEquals(0, sessions.getAdapter().getCount());
		}
	}
}
