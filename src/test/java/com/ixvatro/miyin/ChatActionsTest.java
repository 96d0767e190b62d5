/*
 * Tests the long-press menu on a chat's items, forwarding, multi-delete, the clipboard and the
 * default picture. A peer sends Alice three texts and a picture before the chat is opened from the
 * chat list. menu builds the context menu of one item's bubble and hands the chosen entry to the
 * activity. text reads an item's message text. Forwarding is checked at Carol's peer and through
 * the SMS intent the app starts; its link is then fetched from the server.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.SendActivity;
import com.ixvatro.miyin.util.AsyncImageLoader;
import com.ixvatro.miyin.util.SystemTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Long-press actions on received items (copy, delete, forward to a typed account and a number with no account) and multi-delete; paste from an empty clipboard and the default face for an empty picture path. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** Long-presses the bubble of the item at this position and picks the menu item. */
	static void menu(Activity chat, ListView items, int position, int item) {
		// Child views are indexed from the first visible row, so the position must be on screen.
		View bubble = items.getChildAt(position - items.getFirstVisiblePosition()).findViewById(R.id.message_content_layout);
		bubble.performLongClick();
		ContextMenuBuilder m = new ContextMenuBuilder(chat);
		// The context menu is built from the bubble explicitly, and the selection is passed to the
		// activity the way the system would after a long press.
		bubble.createContextMenu(m);
		chat.onContextItemSelected(m.findItem(item));
		AppRun.run(500);
	}

	static String text(ListView items, int position) {
		return ((TextView) items.getChildAt(position - items.getFirstVisiblePosition()).findViewById(R.id.text_message_textView)).getText().toString();
	}

	@Test
	public void copiesDeletesForwardsAndMultiDeletes() throws Exception {
		Activity guide = RegisterTest.register("5551230041", "Alice");
		String alice = "08525551230041";
		int port = MiyinPreference.getServerPort();
		try (Peer bob = new Peer(port, "08525551230042").register(); Peer carol = new Peer(port, "08525551230043").register()) {
			bob.profile("Bob", "", "");
			// Three text items, then one picture item with different fields, so the chat ends with
			// four entries.
			for (String t : new String[] {"first", "second", "third"}) bob.send("SEND", "1", "0", alice, Peer.b64(t));
			String picture = ChatListTest.picture();
			bob.send("SEND", "2", "2", alice, picture);
			AppRun.run(1000);
			ChatListTest.click(ChatListTest.chatList(guide).findViewById(R.id.main_grid_id), "Bob");
			Activity chat = AppRun.run(1500);
			assertEquals(DetailListAct.class, chat.getClass());
			ListView items = (ListView) chat.findViewById(R.id.detail_list_id);
			assertEquals(4, items.getAdapter().getCount());

			// pasting from an empty clipboard gives no text; copy the first text, then delete it
			assertEquals("", SystemTools.pasteText(chat));
			menu(chat, items, 0, 200);
			ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("first", clip.getText().toString());
			// Deleting the first item leaves "second", "third" and the picture, so the picture is
			// now at position 2.
			menu(chat, items, 0, 202);
			assertEquals(3, items.getAdapter().getCount());
			assertEquals("second", text(items, 0));

			// forward the picture to Carol's number and to a number with no account: the SMS composer opens for it
			menu(chat, items, 2, 203);
			Activity send = AppRun.current;
			assertEquals(SendActivity.class, send.getClass());
			// The first number belongs to Carol's account; the second has no account.
			for (String number : new String[] {"5551230043", "5559999999"}) {
				((TextView) send.findViewById(R.id.select_user_AutoCompleteTextView)).setText(number);
				send.findViewById(R.id.addOrDeleteReceiver_imageView).performClick();
			}
			send.findViewById(R.id.send_data_button).performClick();
			// Carol's peer receives the forwarded item from Alice with the same type field and the
			// same picture data.
			String[] item = carol.expect("ITEM");
			assertEquals(alice, item[2]);
			assertEquals("2", item[3]);
			assertEquals(picture, item[5]);
			// The loop below polls the application itself, because AppRun.run would consume the
			// SMS intent without keeping it.
			AppRun.current = chat;
			Intent sms = null;
			for (long end = System.currentTimeMillis() + 3000; sms == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				Intent i = shadowOf(chat.getApplication()).getNextStartedActivity();
				if (i != null && Intent.ACTION_SENDTO.equals(i.getAction())) sms = i;
			}
			// Only the number with no account gets an SMS composer addressed to its account form.
			assertEquals("smsto:08525559999999", sms.getDataString());
			// its text holds the server's link to the picture
			Matcher link = Pattern.compile("http://\\S+").matcher(sms.getStringExtra("sms_body"));
			assertTrue(link.find());
			try (InputStream in = new URL(link.group()).openStream()) {
				// The link serves exactly the picture's bytes as they were sent.
				assertArrayEquals(Base64.getDecoder().decode(picture), in.readAllBytes());
			}

			// multi-delete the two texts left
			chat.onOptionsItemSelected(new RoboMenuItem(105));
			AppRun.run(300);
			// Ticks the two texts left, so only the picture should remain after deleting.
			for (int i = 0; i < 2; i++) items.getChildAt(i).findViewById(R.id.multiple_choice_checkbox).performClick();
			chat.findViewById(R.id.multiple_delete_yes).performClick();
			AppRun.run(1000);
			assertEquals(1, items.getAdapter().getCount());
			// Leaving multiple-choice mode brings the title bar back.
			assertEquals(View.VISIBLE, chat.findViewById(R.id.title_layout).getVisibility());
		}

		// the picture loader given an empty path loads the default face
		Bitmap[] face = new Bitmap[1];
		new AsyncImageLoader().loadPhotoByPath("", 240, new AsyncImageLoader.ImageCallback() {
			public Bitmap imageSpecialOpertion(Bitmap bitmap) { return bitmap; }
			public void imageLoaded(Bitmap bitmap) { face[0] = bitmap; }
		});
		// Up to 20 runs of 100 ms for the asynchronous callback to fill face.
		for (int i = 0; i < 20 && face[0] == null; i++) AppRun.run(100);
		// Only the width is compared with the default face resource, which is enough to tell it
		// from another bitmap.
		assertEquals(BitmapFactory.decodeResource(guide.getResources(), R.drawable.reg_defaultface_big).getWidth(), face[0].getWidth());
	}
}
