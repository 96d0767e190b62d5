/*
 * Tests the chat list with chats from Bob and Carol: names, unread counts, the list style with
 * last items, a live redraw, and search. It also holds helpers for the other tests. chatList
 * leaves the guide and returns the list hosted in the tab activity. find and click locate visible
 * text views depth-first. picture builds the base64 JPEG that peers send. Counts are asserted
 * against AppRun.screen lines such as ": 2\n", with the screen text as the failure message.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.miyin.adapter.MainListSearchAdapter;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/** The chat list with two chats: names, last items and unread counts, list style, refresh, and search. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** The list shown on the chat tab, after the guide. */
	static MainListAct chatList(Activity guide) {
		// The guide's button opens the tab host, and the list is the activity group's current
		// child.
		guide.findViewById(R.id.into_miyin_button).performClick();
		Activity tabs = AppRun.run(1500);
		return (MainListAct) ((ActivityGroup) tabs).getCurrentActivity();
	}

	/** A small picture as base64 JPEG bytes. */
	static String picture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An ARGB_8888 bitmap of 40 × 30 pixels, compressed as JPEG at quality 90.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** Clicks the visible text view that shows text under root. */
	static void click(View root, String text) {
		TextView t = find(root, text);
		assertTrue(text, t != null);
		t.performClick();
	}

	static TextView find(View v, String text) {
		// Searches depth-first and returns the first match. Invisible views and everything under
		// them are skipped.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void showsRefreshesAndSearches() throws Exception {
		Activity guide = RegisterTest.register("5551230011", "Alice");
		String alice = "08525551230011";
		int port = MiyinPreference.getServerPort();
		try (Peer bob = new Peer(port, "08525551230012").register(); Peer carol = new Peer(port, "08525551230013").register()) {
			bob.profile("Bob", "", "");
			carol.profile("Carol", "", "");
			bob.send("SEND", "1", "0", alice, Peer.b64("lunch at noon"));
			bob.send("SEND", "2", "2", alice, picture());
			carol.send("SEND", "1", "0", alice, Peer.b64("one"));
			carol.send("SEND", "2", "0", alice, Peer.b64("two"));
			carol.send("SEND", "3", "0", alice, Peer.b64("three"));
			AppRun.run(1000);
			MainListAct list = chatList(guide);
			String s = AppRun.screen(list);
			// Bob sent two items and Carol three, so the unread counts appear as the screen lines
			// ": 2" and ": 3".
			assertTrue(s, s.contains("Bob") && s.contains("Carol") && s.contains(": 2\n") && s.contains(": 3\n"));

			// list style: last items and times
			list.findViewById(R.id.mainlist_style_button).performClick();
			AppRun.run(300);
			s = AppRun.screen(list);
			assertTrue(s, s.contains("three") && s.contains(list.getString(R.string.msgTypePic)));
			assertTrue(MiyinPreference.getMainListStyle());

			// a new item while the list is shown redraws it
			carol.send("SEND", "4", "0", alice, Peer.b64("four"));
			AppRun.run(1000);
			s = AppRun.screen(list);
			// Carol's fourth item replaces "three" as her last item and raises her count to 4.
			assertTrue(s, s.contains("four") && s.contains(": 4\n") && !s.contains("three"));

			// search finds the text under its own label (the chat's last item is a picture) and opens the chat
			EditText search = (EditText) list.findViewById(R.id.fast_search_edittext);
			// Matches Bob's earlier text although his last item is a picture. Carol has no match
			// and drops out.
			search.setText("noon");
			AppRun.run(1000);
			s = AppRun.screen(list);
			assertTrue(s, s.contains("lunch at noon") && !s.contains("Carol"));
			// a search list given the chat results before any contact results shows and hands out the row
			int found = (Integer) ((ListView) list.findViewById(R.id.main_list_id)).getAdapter().getItem(0);
			// A new adapter given only conversation ids still returns the id for row 0 and builds
			// a row showing the matched text.
			MainListSearchAdapter early = new MainListSearchAdapter(list);
			early.updateConversationIds(new int[] {found});
			assertEquals(found, early.getItem(0));
			assertTrue(find(early.getView(0, null, null), "lunch at noon") != null);
			Activity tabs = AppRun.current;
			click(list.findViewById(R.id.main_list_id), "lunch at noon");
			Activity chat = AppRun.run(1000);
			assertEquals(DetailListAct.class, chat.getClass());
			assertTrue(AppRun.screen(chat).contains("lunch at noon"));
			chat.finish();
			AppRun.current = tabs;

			// an empty search shows the chats again
			search.setText("");
			AppRun.run(500);
			s = AppRun.screen(list);
			assertTrue(s, s.contains("Carol") && s.contains("four") && !s.contains("lunch at noon"));
			assertFalse(s.contains(": 2\n"));
		}
	}
}
