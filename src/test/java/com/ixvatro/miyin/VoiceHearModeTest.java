/*
 * Checks that the hear mode picked from a chat's menu survives closing and reopening the chat, and
 * that switching back during playback moves output to the loudspeaker. A ShadowAudioTrack data
 * listener stores the volume control stream of each track written to, so stream always holds the
 * stream of the latest audio. Bob first sends a two-second voice item, so the chat has one row to
 * play.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;

import com.ixvatro.Session;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.DetailListAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/** The earpiece mode chosen in a chat's menu holds after the chat is reopened; switching back while playing goes to the loudspeaker. */
@RunWith(RobolectricTestRunner.class)
public class VoiceHearModeTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void earpieceHoldsAfterReopening() throws Exception {
		// Stays -1 until any audio is written, so a play that never starts matches neither stream
		// constant.
		AtomicInteger stream = new AtomicInteger(-1);
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> stream.set(track.getAudioAttributes().getVolumeControlStream()));
		Activity guide = RegisterTest.register("5551230061", "Alice");
		try (Peer bob = new Peer(MiyinPreference.getServerPort(), "08525551230062").register()) {
			bob.send("SEND", "1", "1", "08525551230061", VoicePlayTest.twoSeconds());
			AppRun.run(1500);
			Intent open = new Intent(guide, DetailListAct.class).putExtra(DetailListAct.KEY_SESSIONID,
					Session.getInstance(null).getSessionIdByAccount(bob.account));
			AppRun.current = AppRun.open(open);
			Activity chat = AppRun.run(1000);
			// The same menu item id is clicked again further down to switch back.
			shadowOf(chat).clickMenuItem(104);
			// Finishing the chat and reopening it with the same intent means the mode has to
			// survive a fresh activity, not just a live one.
			chat.finish();

			// reopened: playback goes to the earpiece (voice call stream, in-call mode)
			AppRun.current = AppRun.open(open);
			chat = AppRun.run(1000);
			ListView list = (ListView) chat.findViewById(R.id.detail_list_id);
			VoicePlayTest.row(list).message_content_layout.performClick();
			AppRun.run(500);
			AudioManager am = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
			assertEquals(AudioManager.STREAM_VOICE_CALL, stream.get());
			assertEquals(AudioManager.MODE_IN_CALL, am.getMode());

			// back to the loudspeaker while playing: it plays on from the start on the music stream
			shadowOf(chat).clickMenuItem(104);
			AppRun.run(500);
			// The mode check uses the same AudioManager as before, so it sees the change made by
			// the second menu click.
			assertEquals(AudioManager.STREAM_MUSIC, stream.get());
			assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		}
	}
}
