/*
 * Sets up a chat in which Ann, a peer account, has sent three items with ids 1, 2 and 3: a text, a
 * picture and a voice clip. It favourites them through each bubble's long-press menu. chat()
 * builds the chat screen through an ActivityController kept in a static field, so that
 * favourites() can pause and resume the same screen after the remark screen. pick() and choose()
 * drive the menu by entry title. The test checks that each favourited item shows its star and that
 * removing one clears only its own star.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvatro.Session;
import com.ixvatro.miyin.ui.AddFavortieActivity;
import com.ixvatro.miyin.ui.DetailListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import standin.server.StandInServer;

/** Favourites from a chat's item menu: a text, a picture and a voice item with a remark get their star; one is removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	/**
	 * Kept so favourites() can pause and resume this very chat after the remark screen has covered
	 * it.
	 */
	static ActivityController<DetailListAct> chat;

	@After
	public void stop() {
		AppRun.finish();
	}

	/** Bob (this install) has a chat in which Ann sent a text, a picture and a 2-second voice item; it is opened. */
	static DetailListAct chat() throws Exception {
		RegisterTest.register("5550002222", "Bob");
		Peer ann = new Peer(StandInServer.start(), "08525550001111").register().profile("Ann", "", "");
		// A 60 by 40 PNG and an AMR stream are built in memory to send as the picture and voice
		// payloads.
		ByteArrayOutputStream png = new ByteArrayOutputStream(), amr = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		amr.write("#!AMR\n".getBytes());
		byte[] frame = new byte[13]; // 20 ms at 4.75 kbit/s, silent
		frame[0] = 4;
		// 100 frames of 20 ms make the 2 seconds, so the stream is the 6-byte header plus 1300
		// bytes of frames.
		for (int i = 0; i < 100; i++) amr.write(frame);
		Base64.Encoder b64 = Base64.getEncoder();
		// The second field is the message id and the third the item type: 0 for text, 2 for
		// picture and 1 for voice, as these payloads show.
		ann.send("SEND", "1", "0", "08525550002222", Peer.b64("hello"), "");
		ann.send("SEND", "2", "2", "08525550002222", b64.encodeToString(png.toByteArray()), "");
		ann.send("SEND", "3", "1", "08525550002222", b64.encodeToString(amr.toByteArray()), "");
		AppRun.run(2000);
		// The chat is opened by the session id the app stored for Ann's account.
		int sid = Session.getInstance(null).getSessionIdByAccount(ann.account);
		chat = Robolectric.buildActivity(DetailListAct.class, new Intent().putExtra(DetailListAct.KEY_SESSIONID, sid)).setup();
		AppRun.current = chat.get();
		return (DetailListAct) AppRun.run(500);
	}

	/** The row of the chat's item at a position (oldest first). */
	static View row(Activity chat, int pos) {
		AppRun.run(300);
		ListView list = (ListView) chat.findViewById(R.id.detail_list_id);
		// ListView children cover only the rows on screen, so the position is taken relative to
		// the first visible row; an off-screen row gives null.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static View bubble(Activity chat, int pos) {
		return row(chat, pos).findViewById(R.id.message_content_layout);
	}

	/** Long-presses a view and picks the entry of its context menu with this title. */
	static void pick(View v, int title) {
		// Fails at once if the view has no long-click handler.
		assertTrue(v.performLongClick());
		choose(v.getContext().getString(title));
	}

	/** Picks the entry of the context menu on screen with this title. */
	static void choose(String title) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = d.getListView().getAdapter();
		// Entries are matched on their shown text, so the menu's order doesn't matter.
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		// A missing title fails the test instead of clicking some other entry.
		throw new AssertionError("no menu entry " + title);
	}

	/** Favourites the three items of the chat, the voice one with the remark "meeting". */
	static DetailListAct favourites() throws Exception {
		DetailListAct chat = chat();
		for (int i = 0; i < 3; i++) pick(bubble(chat, i), R.string.detail_longclick_menu_favorites);
		// After the three picks, the screen on top has to be the remark screen, which is filled in
		// for the voice item.
		Activity remark = AppRun.run(500);
		assertEquals(AddFavortieActivity.class, remark.getClass());
		((EditText) remark.findViewById(R.id.remark_edit)).setText("meeting");
		remark.findViewById(R.id.save_fovorites_button).performClick();
		// The remark screen was opened over this chat, and pausing then resuming gives the chat
		// its onResume before the stars are read.
		AppRun.current = FavoritesTest.chat.pause().resume().get(); // back in the chat
		return chat;
	}

	@Test
	public void addsAndRemovesFavourites() throws Exception {
		DetailListAct chat = favourites();
		for (int i = 0; i < 3; i++) assertEquals(View.VISIBLE, star(chat, i));
		pick(bubble(chat, 0), R.string.detail_longclick_menu_cancel_favorites);
		// Only item 0's star goes away; item 1 keeps its own.
		assertEquals(View.GONE, star(chat, 0));
		assertEquals(View.VISIBLE, star(chat, 1));
	}

	private static int star(Activity chat, int pos) {
		return row(chat, pos).findViewById(R.id.collect_imageView).getVisibility();
	}
}
