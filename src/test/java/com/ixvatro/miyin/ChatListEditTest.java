/*
 * Tests the chat list's long-press menu and tools. Alice gets three private chats and is added to
 * two groups by Bob. Bob's chat is locked and unlocked, Carol's is deleted and both groups are
 * left. Multi-delete and the new message and new group buttons come last. Settings and chat
 * results are delivered to the list by hand, and AppRun.current is reset to the tab host after
 * each screen. Group exits are checked through the GROUP messages Bob's peer receives.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainListAct;
import com.ixvatro.miyin.ui.MiyinUserActivity;
import com.ixvatro.miyin.ui.SendActivity;
import com.ixvatro.miyin.ui.SettingInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The chat list's long-press menu and tools: lock with a new password and unlock, delete, exit groups, multi-delete, new message and group. */
@RunWith(RobolectricTestRunner.class)
public class ChatListEditTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** The row of the list or grid that shows this name. */
	static View row(AdapterView<?> list, String name) {
		// Only child views that exist are searched, so this returns null both for a removed row
		// and for one scrolled off screen.
		for (int i = 0; i < list.getChildCount(); i++) if (ChatListTest.find(list.getChildAt(i), name) != null) return list.getChildAt(i);
		return null;
	}

	/** Long-presses the view and picks the menu item. */
	static void menu(Activity a, View v, int item) {
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		// The menu is built from the view directly and the selection is handed to the activity,
		// without a real long press.
		v.createContextMenu(m);
		a.onContextItemSelected(m.findItem(item));
	}

	/** Types into the password dialog on screen and confirms. */
	static void password(String text) {
		// Acts on the last dialog shown, so a password dialog must be the newest one.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.password_edit)).setText(text);
		d.findViewById(R.id.yes_button).performClick();
		AppRun.run(300);
	}

	@Test
	public void locksDeletesExitsAndUsesTools() throws Exception {
		Activity guide = RegisterTest.register("5551230031", "Alice");
		String alice = "08525551230031";
		int port = MiyinPreference.getServerPort();
		try (Peer bob = new Peer(port, "08525551230032").register(); Peer carol = new Peer(port, "08525551230033").register();
				Peer dave = new Peer(port, "08525551230034").register()) {
			for (Peer p : new Peer[] {bob, carol, dave}) {
				p.profile(p == bob ? "Bob" : p == carol ? "Carol" : "Dave", "", "");
				p.send("SEND", "1", "0", alice, Peer.b64("from " + p.account));
			}
			bob.send("GCREATE", Peer.b64("Team"), "", alice);
			String gid = bob.expect("GCREATE")[1];
			bob.send("GCREATE", Peer.b64("Crew"), "", alice);
			String crew = bob.expect("GCREATE")[1];
			AppRun.run(1000);
			MainListAct list = ChatListTest.chatList(guide);
			Activity tabs = AppRun.current;
			AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.main_grid_id);
			// Three private chats plus two groups.
			assertEquals(5, grid.getCount());

			// lock Bob's chat: with no password yet, the settings page asks for one twice
			menu(list, row(grid, "Bob"), 206);
			Activity set = AppRun.run(500);
			assertEquals(SettingInfoActivity.class, set.getClass());
			// The same password is entered twice, as entry and confirmation, after which the
			// settings page finishes.
			for (int i = 0; i < 2; i++) {
				((EditText) set.findViewById(R.id.password_edit)).setText("secret1");
				set.findViewById(R.id.setting_safe_save_button).performClick();
			}
			assertTrue(set.isFinishing());
			// The settings result is passed to the list by hand, which then marks the chat as
			// locked.
			shadowOf(list).receiveResult(set.getIntent(), Activity.RESULT_OK, shadowOf(set).getResultIntent());
			AppRun.current = tabs;
			AppRun.run(300);
			assertEquals(View.VISIBLE, row(grid, "Bob").findViewById(R.id.lock_tag).getVisibility());

			// opening it asks for the password: a wrong one keeps it closed, the right one shows it
			ChatListTest.click(row(grid, "Bob"), "Bob");
			Activity chat = AppRun.run(500);
			assertEquals(DetailListAct.class, chat.getClass());
			// A wrong password keeps the chat's items hidden. The right one shows Bob's text.
			password("wrong12");
			assertFalse(AppRun.screen(chat).contains("from " + bob.account));
			password("secret1");
			assertTrue(AppRun.screen(chat).contains("from " + bob.account));
			chat.finish();
			AppRun.current = tabs;
			// unlock it with the password
			menu(list, row(grid, "Bob"), 207);
			password("secret1");
			assertEquals(View.GONE, row(grid, "Bob").findViewById(R.id.lock_tag).getVisibility());

			// delete Carol's chat; exit the group, and Bob is told
			menu(list, row(grid, "Carol"), 202);
			AppRun.run(500);
			assertNull(row(grid, "Carol"));
			menu(list, row(grid, "Team"), 208);
			AppRun.run(1000);
			assertNull(row(grid, "Team"));
			String[] g;
			// Bob may receive other GROUP notices first, so they are skipped until one has "3" in
			// its third field. Its group id and member account are then checked.
			do g = bob.expect("GROUP"); while (!g[2].equals("3"));
			assertEquals(gid, g[1]);
			assertEquals(alice, g[3]);
			// exit the other group, locked with the password, from inside its chat while the app has been locked
			// again in the background: cancelling the password keeps it, the list's menu asks again and leaves it
			menu(list, row(grid, "Crew"), 206);
			ChatListTest.click(row(grid, "Crew"), "Crew");
			chat = AppRun.run(500);
			// Marks the app as locked, as if it had been sent to the background.
			BaseActivity.isLock = true;
			chat.onOptionsItemSelected(new RoboMenuItem(107));
			assertTrue(chat.isFinishing());
			// Exiting from the chat finishes it. Its result makes the list ask for the password,
			// and cancelling keeps the group.
			shadowOf(list).receiveResult(chat.getIntent(), shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
			AppRun.current = tabs;
			Dialog asked = ShadowDialog.getLatestDialog();
			asked.findViewById(R.id.cancel_button).performClick();
			AppRun.run(300);
			assertTrue(row(grid, "Crew") != null);
			menu(list, row(grid, "Crew"), 208);
			// The list's own exit asks again with a new dialog, and the right password removes the
			// group.
			assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());
			password("secret1");
			AppRun.run(1000);
			assertNull(row(grid, "Crew"));
			do g = bob.expect("GROUP"); while (!g[2].equals("3"));
			assertEquals(crew, g[1]);

			// multi-delete: select all, keep Bob, delete the rest
			list.findViewById(R.id.conversation_multiple).performClick();
			AppRun.run(300);
			list.findViewById(R.id.multiple_all_select).performClick();
			AppRun.run(300);
			// Clicking Bob's row in multiple-choice mode clears its tick, so only Bob survives the
			// delete.
			ChatListTest.click(row(grid, "Bob"), "Bob");
			AppRun.run(300);
			list.findViewById(R.id.multiple_delete_yes).performClick();
			AppRun.run(1000);
			assertEquals(1, grid.getCount());
			assertTrue(row(grid, "Bob") != null && row(grid, "Dave") == null);
			// Leaving multiple-choice mode brings the list's tool bar back.
			assertEquals(View.VISIBLE, list.findViewById(R.id.mainlist_tool_layout).getVisibility());

			// new message and new group
			list.findViewById(R.id.new_message).performClick();
			assertEquals(SendActivity.class.getName(), next(list).getComponent().getClassName());
			list.findViewById(R.id.new_group).performClick();
			assertEquals(MiyinUserActivity.class.getName(), next(list).getComponent().getClassName());
		}
	}

	/**
	 * Checks the activity's started intents first, then those started from the application
	 * context.
	 */
	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null ? i : shadowOf(a.getApplication()).getNextStartedActivity();
	}
}
