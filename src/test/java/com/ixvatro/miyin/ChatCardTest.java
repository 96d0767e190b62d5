/*
 * Tests a contact card sent into a chat: Bob sends Alice Carol's account as a card item. It checks
 * the card's title in the chat and the contact screen it opens, then the chat menu's call entry.
 * The same card is then sent into a group that Bob creates. tabs and chat are put back into
 * AppRun.current by hand whenever the test leaves a screen itself.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.ContactContentActivity;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A received contact card opens that contact, also shows in a group chat; the chat's menu calls the peer. */
@RunWith(RobolectricTestRunner.class)
public class ChatCardTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void opensCardAndCallsPeer() throws Exception {
		Activity guide = RegisterTest.register("5551230051", "Alice");
		String alice = "08525551230051";
		int port = MiyinPreference.getServerPort();
		try (Peer bob = new Peer(port, "08525551230052").register(); Peer carol = new Peer(port, "08525551230053").register()) {
			bob.profile("Bob", "", "");
			carol.profile("Carol", "", "");
			carol.send("SEND", "1", "0", alice, Peer.b64("hi from Carol"));
			// The item's content is Carol's account. Its type field makes it show as a card with
			// Carol's name, as the assertion below checks.
			bob.send("SEND", "1", "8", alice, Peer.b64(carol.account));
			AppRun.run(1000);
			MainListAct list = ChatListTest.chatList(guide);
			// The tab host is kept so it can be made current again after the chat is closed.
			Activity tabs = AppRun.current;
			ChatListTest.click(list.findViewById(R.id.main_grid_id), "Bob");
			Activity chat = AppRun.run(1500);
			assertEquals(DetailListAct.class, chat.getClass());
			ListView items = (ListView) chat.findViewById(R.id.detail_list_id);
			// The screen text is the failure message, so a missing title shows what was on screen.
			assertTrue(AppRun.screen(chat), AppRun.screen(chat).contains(chat.getString(R.string.msg_card_title, "Carol")));
			items.getChildAt(0).findViewById(R.id.msg_info_card_layout).performClick();
			Activity contact = AppRun.run(1000);
			assertEquals(ContactContentActivity.class, contact.getClass());
			assertTrue(AppRun.screen(contact), AppRun.screen(contact).contains("Carol"));
			contact.finish();
			AppRun.current = chat;

			chat.onOptionsItemSelected(new RoboMenuItem(106));
			// The call intent has no component, so it is read straight from the application rather
			// than through AppRun.run.
			Intent call = shadowOf(chat.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:" + bob.account, call.getDataString());
			chat.finish();
			AppRun.current = tabs;

			// a card in a group chat shows too
			bob.send("GCREATE", Peer.b64("Team"), "", alice);
			// The group's id comes from the server's reply to Bob's create request, and the card
			// is then sent with it.
			String gid = bob.expect("GCREATE")[1];
			bob.send("SEND", "2", "8", alice, Peer.b64(carol.account), gid);
			AppRun.run(1000);
			ChatListTest.click(list.findViewById(R.id.main_grid_id), "Team");
			chat = AppRun.run(1500);
			// The group chat must show the same card title as the private chat did.
			assertTrue(AppRun.screen(chat), AppRun.screen(chat).contains(chat.getString(R.string.msg_card_title, "Carol")));
		}
	}
}
