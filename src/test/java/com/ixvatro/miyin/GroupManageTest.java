/*
 * Builds a three-member group with GroupCreateTest's helpers and then, as Alice the owner, edits
 * it in three visits, each checked by the GROUP lines the peers receive. The first visit removes
 * Carol and renames the group. The second adds her through the picker and drops her again before
 * finishing. The last closes the group from the chat list. longPress opens a view's context menu
 * without a window, and remove uses it to take a member's remove item. Lines are read with
 * Peer.expect, which drops the lines before the match, so each step expects its lines in the order
 * the server sends them.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvatro.Contaction;
import com.ixvatro.miyin.ui.GroupMemberActivity;
import com.ixvatro.miyin.ui.MainListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The owner manages a group: removes a member and renames it, renames it (a member added and dropped again is not sent), closes it. */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** The menu item that a long press on a view offers. */
	static android.view.MenuItem longPress(View v, int item) {
		// The builder collects whatever items the view's context-menu listener adds when
		// createContextMenu runs below.
		ContextMenuBuilder menu = new ContextMenuBuilder(v.getContext());
		View root = v;
		while (root.getParent() != null) root = (View) root.getParent();
		// A long click asks the view's parent chain to show a context menu, so the topmost view is
		// given a FrameLayout parent to answer it.
		new FrameLayout(v.getContext()).addView(root); // a parent that the menu is asked through
		v.performLongClick();
		v.createContextMenu(menu);
		// Returns null when the listener added no item with that id.
		return menu.findItem(item);
	}

	/** Long-presses the member with this account and takes "remove". */
	static void remove(GroupMemberActivity manage, String account) {
		GridView grid = manage.findViewById(R.id.group_member_gridview);
		ListAdapter a = grid.getAdapter();
		// Each grid item is an Integer contact id that Contaction.getPhoneNum turns into an
		// account; if no member matches, nothing is selected, and every matching member gets item
		// 202.
		for (int i = 0; i < a.getCount(); i++)
			if (account.equals(Contaction.getPhoneNum((Integer) a.getItem(i))))
				manage.onContextItemSelected(longPress(a.getView(i, null, grid).findViewById(R.id.avatar_imageView), 202));
	}

	@Test
	public void removesRenamesAndCloses() throws Exception {
		int port = StandInServer.start();
		try (Peer bob = new Peer(port, GroupCreateTest.BOB); Peer carol = new Peer(port, GroupCreateTest.CAROL)) {
			MainListAct list = GroupCreateTest.chatList(bob, carol);
			Activity chat = GroupCreateTest.create(list, true, "Team");
			// The creation lines are consumed here, so the expect calls below see only the lines
			// the edits cause.
			bob.expect("GROUP");
			carol.expect("GROUP");

			// Carol removed and the group renamed in one visit: she loses the group, Bob is told both
			chat.findViewById(R.id.avatar_imageView).performClick();
			GroupMemberActivity manage = (GroupMemberActivity) AppRun.run(1000);
			remove(manage, GroupCreateTest.CAROL);
			((EditText) manage.findViewById(R.id.group_theme)).setText("Team 1");
			manage.findViewById(R.id.finish_button).performClick();
			AppRun.run(1500);
			assertTrue(manage.isFinishing());
			// Both edits of one visit go out: Carol gets "4", and Bob gets "3" with Carol's
			// account and then "5" with the new name, in that order.
			assertEquals("4", carol.expect("GROUP")[2]);
			String[] g = bob.expect("GROUP");
			assertEquals("3" + GroupCreateTest.CAROL, g[2] + g[3]);
			g = bob.expect("GROUP");
			assertEquals("5Team 1", g[2] + Peer.text(g[4]));

			// Carol picked again and dropped before finishing, and a new name: only the name goes out
			chat.findViewById(R.id.avatar_imageView).performClick();
			manage = (GroupMemberActivity) AppRun.run(1000);
			GridView grid = manage.findViewById(R.id.group_member_gridview);
			// The last grid cell is the add cell, and its member_add_textView opens the contact
			// picker.
			grid.getAdapter().getView(grid.getCount() - 1, null, grid).findViewById(R.id.member_add_textView).performClick();
			Activity users = AppRun.run(1000);
			ListView rows = users.findViewById(R.id.contact_favorite_listView);
			for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++)
				((CompoundButton) rows.getAdapter().getView(i, null, rows).findViewById(R.id.isReceiver_button)).setChecked(true);
			users.findViewById(R.id.add_button).performClick();
			// The picker's result intent is handed to manage through its shadow, and
			// AppRun.current is pointed back at manage so the next AppRun.run carries on from the
			// group screen.
			shadowOf(manage).receiveResult(users.getIntent(), Activity.RESULT_OK, shadowOf(users).getResultIntent());
			AppRun.current = manage;
			remove(manage, GroupCreateTest.CAROL);
			((EditText) manage.findViewById(R.id.group_theme)).setText("Team 2");
			manage.findViewById(R.id.finish_button).performClick();
			AppRun.run(1500);
			assertTrue(manage.isFinishing());
			g = bob.expect("GROUP");
			assertEquals("5Team 2", g[2] + Peer.text(g[4]));
			// Carol was added and removed again before finishing, so only the rename reaches Bob,
			// and Carol gets nothing within 300 ms.
			assertEquals(null, carol.next(300));

			// closed from the chat list: Bob loses it
			list.findViewById(R.id.mainlist_style_button).performClick();
			ListView sessions = list.findViewById(R.id.main_list_id);
			assertTrue(ContactsTest.rows(sessions).contains("Team 2"));
			// Group chats are the only sessions here, so row 0 is the group; item 208 closes it,
			// Bob gets "4" and the list is left empty.
			list.onContextItemSelected(longPress(sessions.getAdapter().getView(0, null, sessions), 208));
			AppRun.run(1500);
			assertEquals("4", bob.expect("GROUP")[2]);
			assertEquals(0, sessions.getAdapter().getCount());
		}
	}
}
