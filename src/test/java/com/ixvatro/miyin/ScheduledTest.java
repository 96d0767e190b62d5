/*
 * Schedules three items to a peer from the delayed-delivery list, then cancels two and waits for
 * the third to be delivered. The helper schedule fills the scheduling screen and passes its result
 * back to the list, while state runs the app briefly and reads one row's state text. Rows are
 * checked both for a countdown that changes and for the cancelled and sent labels. The peer Bob
 * reads the delivered frame, and the sent row is finally deleted from the list's menu.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.ui.DelayDeliverContentActivity;
import com.ixvatro.miyin.ui.DelayedDeliverListAct;
import com.ixvatro.miyin.ui.SendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.server.StandInServer;

/** Scheduled messages to a typed number: listed counting down; a text and a picture cancelled, a text delivered at its time, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** Builds a scheduled item to a typed number for time t (epoch s, a whole minute): a text, or a picture file's path. */
	static SendActivity schedule(Activity list, String number, String content, long t) {
		list.findViewById(R.id.delay_build_button).performClick();
		// The build button opens the scheduling screen, which the run returns.
		SendActivity send = (SendActivity) AppRun.run(500);
		((TextView) send.findViewById(R.id.select_user_AutoCompleteTextView)).setText(number);
		// A content starting with "/" is taken as a picture path and passed with request 301, as
		// the photo picker would.
		if (content.startsWith("/")) send.excute(301, content); // as the photo picker hands it over
		else {
			((TextView) send.findViewById(R.id.text_input_EditText)).setText(content);
			send.findViewById(R.id.send_button).performClick();
		}
		((TextView) send.findViewById(R.id.ddSelectedDateBtn)).setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(t * 1000)));
		((TextView) send.findViewById(R.id.ddSelectedTimeBtn)).setText(new SimpleDateFormat("HH:mm").format(new Date(t * 1000)));
		send.findViewById(R.id.send_data_button).performClick();
		// An accepted item finishes the screen, and its result is delivered to the list by hand as
		// a return would deliver it.
		if (send.isFinishing()) shadowOf(list).receiveResult(send.getIntent(), Activity.RESULT_OK, null);
		AppRun.current = list;
		return send;
	}

	private static String state(ListView rows, int pos) {
		// The 300 ms run lets the list redraw its rows before the text is read.
		AppRun.run(300);
		return ((TextView) rows.getChildAt(pos).findViewById(R.id.delay_state)).getText().toString();
	}

	@Test
	public void schedulesListsCancelsAndDelivers() throws Exception {
		RegisterTest.register("5550004444", "Ann");
		Peer bob = new Peer(StandInServer.start(), "08525550003333").register();
		Activity list = AppRun.current = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DelayedDeliverListAct.class));
		ListView rows = (ListView) list.findViewById(R.id.delay_main_list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.delay_explain_textview).getVisibility());

		// a text at the next whole minute at least 70 s ahead (the screen refuses under 60 s), a picture two minutes later
		long t = (System.currentTimeMillis() / 1000 + 129) / 60 * 60;
		File pic = new File(Config.CAMERA_PATH, "scheduled.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// An 80 by 60 PNG in the camera folder serves as the picture to schedule.
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(schedule(list, "5550003333", "see you", t).isFinishing());
		assertTrue(schedule(list, "5550003333", pic.getPath(), t + 120).isFinishing());
		assertTrue(schedule(list, "5550003333", "later", t + 180).isFinishing());
		assertEquals(View.VISIBLE, rows.getVisibility());
		// All three accepted items are listed.
		assertEquals(3, rows.getCount());
		String countdown = state(rows, 0);
		AppRun.run(1500);
		// After 1.5 s the first row's countdown text has changed.
		assertNotEquals(countdown, state(rows, 0));
		String sent = list.getString(R.string.delay_state_sent), cancelled = list.getString(R.string.delay_content_cannel);

		// "later" cancelled on its own screen, the picture from the list's menu
		rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		Activity view = AppRun.run(500);
		assertEquals(DelayDeliverContentActivity.class, view.getClass());
		view.findViewById(R.id.delayeddeliver_cancel_button).performClick();
		AppRun.current = list;
		assertEquals(cancelled, state(rows, 2));
		// The long-click listener is called directly with the row's view and id.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		// choose picks the list dialog's entry with this text.
		FavoritesTest.choose(list.getString(R.string.cancel));
		assertEquals(cancelled, state(rows, 1));

		// at its time Bob gets the text, and the row shows it sent
		String[] item = null;
		// The loop allows 160 s, more than the at most 129 s until t, and keeps the app running
		// while it waits.
		for (long end = System.currentTimeMillis() + 160000; item == null && System.currentTimeMillis() < end;) {
			AppRun.run(500);
			// next(0) drains every frame already received without waiting, and only an ITEM frame
			// is kept.
			for (String[] f; (f = bob.next(0)) != null;) if (f[0].equals("ITEM")) item = f;
		}
		assertEquals("see you", Peer.text(item[5]));
		// Field 4 is read as the delivery time in epoch seconds and must not be before t.
		assertTrue(Double.parseDouble(item[4]) >= t);
		assertEquals(cancelled, state(rows, 0)); // sorted by state: cancelled 5, delivered 6
		assertEquals(sent, state(rows, 2));

		// a sent one is deleted from the list's menu
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		FavoritesTest.choose(list.getString(R.string.delete_text));
		AppRun.run(300);
		// The deleted sent row leaves the two cancelled ones.
		assertEquals(2, rows.getCount());
	}
}
