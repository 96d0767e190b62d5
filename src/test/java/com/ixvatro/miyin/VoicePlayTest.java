/*
 * Bob sends a two-second voice item, and the test opens the chat and reads its single row through
 * row and icon. It plays, pauses and resumes the item while a ShadowAudioTrack listener sums the
 * PCM bytes written. It then checks the stored read state, the STATE message Bob receives, the
 * read icon and the byte total, and drives HCAudioPlayer's PCM calls by hand. Last, it destroys
 * the chat with the app's task on top and requires that no call-state listener remains.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.Session;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.viewholder.ChatMessageViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/** A voice item from another account: its row, play, pause, resume to the end, the unread mark cleared and the sender told. */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** The row of the chat's only item, drawn afresh. */
	static ChatMessageViewHolder row(ListView list) {
		// The holder is taken from the row's tag, so the adapter must store it there. The null
		// convert view means no earlier row is passed in for reuse.
		return (ChatMessageViewHolder) list.getAdapter().getView(0, null, list).getTag();
	}

	static int icon(ChatMessageViewHolder h) {
		// Drawables are compared by the resource id Robolectric recorded when creating them, not
		// as objects.
		return shadowOf(h.record_message_imageView.getDrawable()).getCreatedFromResId();
	}

	/** Two seconds of AMR-NB 12.2, base64: the header and 100 frames. */
	static String twoSeconds() {
		// 6 header bytes plus 100 frames of 32 bytes make 3206 bytes. At the standard 20 ms per
		// AMR frame, 100 frames last 2 s. Only each frame's first byte is set; the rest stay zero.
		byte[] amr = new byte[6 + 100 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += 32) amr[i] = 0x3c;
		return Base64.getEncoder().encodeToString(amr);
	}

	@Test
	public void playsPausesResumesAndMarksRead() throws Exception {
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
		Activity guide = RegisterTest.register("5551230021", "Alice");
		try (Peer bob = new Peer(MiyinPreference.getServerPort(), "08525551230022").register()) {
			bob.send("SEND", "1", "1", "08525551230021", twoSeconds());
			AppRun.run(1500);
			int sid = Session.getInstance(null).getSessionIdByAccount(bob.account);
			ActivityController<DetailListAct> c = Robolectric.buildActivity(DetailListAct.class,
					new Intent(guide, DetailListAct.class).putExtra(DetailListAct.KEY_SESSIONID, sid)).setup();
			AppRun.current = c.get();
			Activity chat = AppRun.run(1000);
			ListView list = (ListView) chat.findViewById(R.id.detail_list_id);
			ChatMessageViewHolder h = row(list);
			assertEquals("2''", h.record_message_textView.getText().toString());
			assertEquals(R.drawable.conversation_play_unread, icon(h));

			// play: the item is read and Bob is told; pause and resume
			h.message_content_layout.performClick();
			AppRun.run(800);
			assertEquals(HCAudioPlayer.PLAY_STATE_PLAYING, HCAudioPlayer.GetPlayerState());
			// The adapter item's conversationId links the row to the state Conversation stores for
			// it.
			assertEquals(1, Conversation.getInstance(null).getContentState(((MessageBean) list.getAdapter().getItem(0)).conversationId));
			String[] state;
			// Skips other STATE messages until the third field is "7". The loop itself has no
			// count limit.
			do state = bob.expect("STATE"); while (!state[2].equals("7"));
			row(list).message_content_layout.performClick();
			AppRun.run(500);
			assertEquals(HCAudioPlayer.PLAY_STATE_PAUSE, HCAudioPlayer.GetPlayerState());
			// row(list) asks the adapter again, so the unchecked button shows that the pause
			// reached the adapter's data.
			assertTrue(!row(list).playBtn.isChecked());
			int paused = played.get();
			row(list).message_content_layout.performClick();
			AppRun.run(2500);

			// the end: stopped, the row shows the read mark, two seconds of PCM reached the speaker
			assertEquals(HCAudioPlayer.PLAY_STATE_STOP, HCAudioPlayer.GetPlayerState());
			assertEquals(R.drawable.conversation_play_read, icon(row(list)));
			// 2 s × 8000 samples/s × 2 bytes = 32000 bytes. paused < played shows that the resume
			// added audio after the pause, and both numbers appear in the failure message.
			assertTrue(paused + " " + played, paused < played.get() && played.get() == 2 * 8000 * 2);

			// the PCM sink as the library drives it: a second create with the same parameters keeps the
			// playing track, only the given length of a buffer is played, a started thread is not started again
			HCAudioPlayer p = HCAudioPlayer.getInstance(chat);
			// Called twice with the same arguments, with play started in between; both return 1,
			// and PcmPlaying must still report the track as playing.
			assertEquals(1, p.CreatePcmPlayer(3, 8000, 1, 16, 8000, 1));
			p.PcmPlayerPlay();
			assertEquals(1, p.CreatePcmPlayer(3, 8000, 1, 16, 8000, 1));
			assertEquals(1, p.PcmPlaying());
			// Only 320 of the 4000 bytes count, so the total goes from 32000 to 32320.
			p.WriteDataToPcmPlayer(new byte[4000], 320);
			assertEquals(2 * 8000 * 2 + 320, played.get());
			// No assertion follows these calls; they pass if they do not throw.
			p.CreateThreadRun();
			p.ThreadStart();
			p.PcmPlayerStop();

			// the screen closed (the app's task on top): no call listener of it is left
			ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
			top.topActivity = chat.getComponentName();
			shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
			c.pause().stop().destroy();
			// Counts LISTEN_CALL_STATE listeners still registered with the telephony shadow after
			// destroy.
			assertEquals(0, VoiceRecordTest.callListeners(chat));
		}
	}
}
