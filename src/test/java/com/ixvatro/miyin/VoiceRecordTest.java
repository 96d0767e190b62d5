/*
 * Records from a synthetic microphone in a chat with Bob and checks what is sent, what is stored
 * and what the recording popup shows. tone replaces ShadowAudioRecord's source, touch sends single
 * touch events, held runs the main looper on real time without moving its clock, and callListeners
 * counts call-state listeners through a private shadow method. The test covers listener counts
 * across a stop and restart, a 2'' item reaching Bob, a ringing call cancelling a recording, and
 * two quick press, release, press sequences.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvatro.Conversation;
import com.ixvatro.Session;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

/** Holding the record button in a chat: the microphone's tone goes to the peer as a voice item; a ringing call cancels. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
	@After
	public void stop() {
		ShadowAudioRecord.clearSource();
		AppRun.finish();
	}

	/** The microphone: a 440 Hz tone, 8 kHz 16-bit mono. */
	static void tone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample count is kept across reads, so the sine wave continues between buffers
			// without a jump.
			long n;

			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				// Each sample is written low byte first. The i + 1 bound leaves a trailing odd
				// byte untouched, and amplitude 8000 fits in 16 bits.
				for (int i = off; i + 1 < off + len; i += 2, n++) {
					// Sample n falls at n/8000 s, so 440 Hz repeats about every 18.2 samples.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
					b[i] = (byte) s;
					b[i + 1] = (byte) (s >> 8);
				}
				// Always reports the full length as read, so the source never runs dry.
				return len;
			}
		});
	}

	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Uses the current uptime as both down time and event time, at (10, 10) in the view with
		// no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/** Runs the main looper's due work for the given real time, its clock held. */
	static void held(long millis) throws InterruptedException {
		// idle runs only tasks already due at the paused clock, so delayed tasks wait while real
		// time passes between the 20 ms sleeps.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many call-state listeners the screen has registered. */
	static int callListeners(Activity a) throws Exception {
		// The method is not public, so it is looked up by name and made accessible. A change to
		// its name or parameters in Robolectric makes this throw NoSuchMethodException.
		Method m = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		m.setAccessible(true);
		int n = 0;
		// The result is only known as an Iterable, so it is counted by walking it.
		for (Object l : (Iterable<?>) m.invoke(shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)), PhoneStateListener.LISTEN_CALL_STATE)) n++;
		return n;
	}

	@Test
	public void recordsSendsAndCancels() throws Exception {
		tone();
		Activity guide = RegisterTest.register("5551230011", "Alice");
		try (Peer bob = new Peer(MiyinPreference.getServerPort(), "08525551230012").register()) {
			int sid = Session.getInstance(null).getSessionIdByAccount(bob.account);
			ActivityController<DetailListAct> c = Robolectric.buildActivity(DetailListAct.class,
					new Intent(guide, DetailListAct.class).putExtra(DetailListAct.KEY_SESSIONID, sid)).setup();
			AppRun.current = c.get();
			Activity chat = AppRun.run(1000);
			View record = chat.findViewById(R.id.record_button);

			// the screen stopped and shown again (the app's task stays on top): its call listeners as before
			ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
			top.topActivity = chat.getComponentName();
			shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
			// The counts before and after a full stop and restart must match. Registering again on
			// resume without unregistering on stop would raise the second count.
			int listeners = callListeners(chat);
			c.pause().stop().restart().start().resume();
			assertEquals(listeners, callListeners(chat));

			// hold for about two seconds and release: Bob gets a voice item of 2''
			touch(record, MotionEvent.ACTION_DOWN);
			AppRun.run(1900);
			touch(record, MotionEvent.ACTION_UP);
			AppRun.run(1500);
			String[] item = bob.expect("ITEM");
			assertEquals("1", item[3]);
			// The sixth field carries the audio in base64. It is decoded to check the AMR header
			// and the length Conversation computes from it.
			byte[] amr = Base64.getDecoder().decode(item[5]);
			assertEquals("#!AMR\n", new String(amr, 0, 6, StandardCharsets.US_ASCII));
			// The length is in whole seconds, and the 1.9 s hold comes back as 2.
			assertEquals(2, Conversation.getAudioDataPlayLen(amr));
			AppRun.run(500);
			assertTrue(AppRun.screen(chat), AppRun.screen(chat).contains("2''"));
			assertEquals(1, Conversation.getInstance(null).getConversationTotalCount(sid));

			// a call rings while recording: nothing is sent, no item is left
			touch(record, MotionEvent.ACTION_DOWN);
			AppRun.run(1000);
			// The ringing state is set 1000 ms into the hold, and the release after it must send
			// nothing.
			shadowOf((TelephonyManager) chat.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
			AppRun.run(1500);
			touch(record, MotionEvent.ACTION_UP);
			AppRun.run(1500);
			// Drains every frame Bob receives within 500 ms waits and fails on any ITEM, printing
			// that frame.
			for (String[] f; (f = bob.next(500)) != null;) assertTrue(Arrays.toString(f), !f[0].equals("ITEM"));
			// Still 1, so only the first recording was stored.
			assertEquals(1, Conversation.getInstance(null).getConversationTotalCount(sid));

			// a short tap, stopped, and held again at once: the seconds count at their pace, the popup stays
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			TextView seconds = (TextView) popup.getContentView().findViewById(R.id.second_textView);
			touch(record, MotionEvent.ACTION_DOWN);
			held(1000);
			touch(record, MotionEvent.ACTION_UP);
			held(1500);
			touch(record, MotionEvent.ACTION_DOWN);
			held(1000);
			// held leaves the looper clock where it was, so this idleFor is the only looper time
			// the counter gets during this hold.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals("2''", seconds.getText().toString());
			assertTrue(popup.isShowing());
			touch(record, MotionEvent.ACTION_UP);
			AppRun.run(1500);

			// a short tap, stopped: no recording starts behind it, the next hold records
			touch(record, MotionEvent.ACTION_DOWN);
			held(1000);
			touch(record, MotionEvent.ACTION_UP);
			held(1500);
			AppRun.run(1500);
			touch(record, MotionEvent.ACTION_DOWN);
			AppRun.run(1000);
			touch(record, MotionEvent.ACTION_UP);
			AppRun.run(1500);
			// showedToast searches every toast shown during the test, so this string must never
			// have appeared, not only in this last step.
			assertFalse(ShadowToast.showedToast(chat.getString(R.string.recordDataDealing)));
		}
	}
}
