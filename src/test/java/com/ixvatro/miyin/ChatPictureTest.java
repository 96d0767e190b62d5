/*
 * Drives a picture chat both ways. A peer account, Bob, sends a picture item over the server, and
 * the test opens the chat from the chat list and checks that the image is drawn. It then feeds a
 * 2000 by 1500 JPEG back as the gallery's answer and reads what Bob receives. The received ITEM
 * line carries the item type at index 3 and the Base64 picture at index 5, so the scaling is
 * checked on the bytes that left the app rather than on the screen.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

/** Pictures in a chat: one received shows, one picked from the gallery is scaled to 960 and sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatPictureTest {
	@After
	public void stop() {
		// Runs after every test, a failing one too, so the next test starts without this one's app
		// state.
		AppRun.finish();
	}

	@Test
	public void showsReceivedAndSendsGalleryPicture() throws Exception {
		Activity guide = RegisterTest.register("5551230021", "Alice");
		String alice = "08525551230021";
		try (Peer bob = new Peer(MiyinPreference.getServerPort(), "08525551230022").register()) {
			bob.profile("Bob", "", "");
			// Message id 1 with type 2, the same type the sent item must carry below.
			bob.send("SEND", "1", "2", alice, ChatListTest.picture());
			AppRun.run(1000);
			ChatListTest.click(ChatListTest.chatList(guide).findViewById(R.id.main_grid_id), "Bob");
			Activity chat = AppRun.run(1500);
			assertEquals(DetailListAct.class, chat.getClass());
			ListView items = (ListView) chat.findViewById(R.id.detail_list_id);
			ImageView shown = (ImageView) items.getChildAt(0).findViewById(R.id.image_message_imageView);
			assertNotNull(shown.getDrawable());

			// the gallery hands back a big picture
			File big = new File(Config.CAMERA_PATH, "gallery.jpg");
			// The folder under Config.CAMERA_PATH may not exist yet, and without mkdirs the stream
			// can't be opened.
			big.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(big)) {
				Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			chat.findViewById(R.id.func_photo_textView).performClick();
			Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
			String[] item = bob.expect("ITEM");
			assertEquals("2", item[3]);
			byte[] jpeg = Base64.getDecoder().decode(item[5]);
			Bitmap got = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// Of 2000 by 1500, the longer side (2000) has to arrive as 960.
			assertEquals(960, Math.max(got.getWidth(), got.getHeight()));
			AppRun.run(1000);
			// Two rows: Bob's picture and the one just sent.
			assertEquals(2, items.getAdapter().getCount());
			String s = AppRun.screen(chat);
			assertTrue(s, s.contains(chat.getString(R.string.msg_send_state_receive)));
		}
	}
}
