/*
 * Follows one text exchange over the server between this install, Alice, and a peer, Bob. Bob's
 * first text arrives while no chat is open, so it must raise a notification, and that
 * notification's saved intent is replayed to open the tabs and then the chat. Bob's side is read
 * from the lines he receives: STATE lines carry a message id at index 1 and a state code at index
 * 2, and ITEM lines carry the sender at index 2 and Base64 text at index 5. The send state on
 * screen changes only when Bob's READ comes back.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;

import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text from another account: the notification, the chat it opens, a reply with an emoticon and the receipts both ways. */
@RunWith(RobolectricTestRunner.class)
public class ChatTextTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void receivesRepliesAndFollowsReceipts() throws Exception {
		Activity guide = RegisterTest.register("5551230001", "Alice");
		String alice = "08525551230001";
		try (Peer bob = new Peer(MiyinPreference.getServerPort(), "08525551230002").register()) {
			bob.profile("Bob", "", "");
			// Bob writes while Alice is on another screen: the notification
			bob.send("SEND", "1", "0", alice, Peer.b64("hello Alice"));
			assertEquals(alice, bob.expect("SEND")[4]);
			AppRun.run(1500);
			// The code for this text before any chat is open; once the chat shows it, the same
			// message id comes back with 7.
			assertEquals("6", bob.expect("STATE")[2]);
			Context app = RuntimeEnvironment.getApplication();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertTrue(String.valueOf(shadowOf(n).getContentTitle()), String.valueOf(shadowOf(n).getContentTitle()).contains("Bob"));
			assertEquals("hello Alice", String.valueOf(shadowOf(n).getContentText()));

			// tapping it opens the tabs and the chat, which shows the text and tells Bob it is read
			AppRun.current = AppRun.open(shadowOf(n.contentIntent).getSavedIntent());
			assertEquals(MainTabActivity.class, AppRun.current.getClass());
			Activity chat = AppRun.run(1500);
			assertEquals(DetailListAct.class, chat.getClass());
			assertTrue(AppRun.screen(chat), AppRun.screen(chat).contains("hello Alice") && AppRun.screen(chat).contains(app.getString(R.string.online)));
			String[] read = bob.expect("STATE");
			assertEquals("1", read[1]);
			assertEquals("7", read[2]);

			// an empty text is not sent; a reply goes to Bob and follows sent, delivered, read
			chat.findViewById(R.id.input_type_button).performClick();
			// Pressed with nothing typed. If this sent an item, the first ITEM Bob reads below
			// would be that one and the text check would fail.
			chat.findViewById(R.id.send_button).performClick();
			chat.findViewById(R.id.face_button).performClick();
			AppRun.run(300);
			ViewPager faces = (ViewPager) chat.findViewById(R.id.viewpagerLayout);
			for (int i = 0; i < faces.getChildCount(); i++) {
				// The pager keeps neighbouring pages as children too. Only the page whose left
				// edge equals the scroll offset is the one shown, and the first face of its grid
				// is tapped.
				if (faces.getChildAt(i).getLeft() == faces.getScrollX()) {
					((GridView) faces.getChildAt(i).findViewById(R.id.face_page_gridview)).performItemClick(null, 0, 0);
				}
			}
			((EditText) chat.findViewById(R.id.text_input_EditText)).getText().append(" hi Bob");
			chat.findViewById(R.id.send_button).performClick();
			String[] item = bob.expect("ITEM");
			assertEquals(alice, item[2]);
			// The first face is the character whose hex code is the face array's first entry,
			// followed by the typed text.
			assertEquals((char) Integer.parseInt(app.getResources().getStringArray(R.array.face)[0], 16) + " hi Bob", Peer.text(item[5]));
			AppRun.run(1000);
			String s = AppRun.screen(chat);
			assertTrue(s, s.contains("hi Bob") && s.contains(app.getString(R.string.msg_send_state_receive)));
			// item[1] is the id the app gave the reply, and Bob marks that id read.
			bob.send("READ", item[1]);
			AppRun.run(1000);
			s = AppRun.screen(chat);
			assertTrue(s, s.contains(app.getString(R.string.msg_send_state_readed)));

			// with the chat open, a new text shows at once and is read
			bob.send("SEND", "2", "0", alice, Peer.b64("still there?"));
			AppRun.run(1000);
			assertTrue(AppRun.screen(chat).contains("still there?"));
			String[] st;
			// Other STATE lines may arrive first, so they are skipped until message 2 reports 7.
			do st = bob.expect("STATE"); while (!st[1].equals("2") || !st[2].equals("7"));
		}
	}
}
