/*
 * Opens SendActivity in its delayed-send mode with a contact limit of 5, uses VoiceRecordTest's
 * tone as the microphone and records by holding the record button for 1.9 s. The file at
 * Config.RECORD_TEMP_FILE_NAME must start with the AMR header and the preview must read 2'', and
 * the preview then plays until it stops. Last, HCAudioRecord is driven directly to record into a
 * file in the activity's files dir.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.HCAudioPlayer;
import com.ixvatro.HCAudioRecord;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.ui.SendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Recording in the screen that builds a scheduled message: the recording file, its preview with the length, played. */
@RunWith(RobolectricTestRunner.class)
public class VoicePreviewTest {
	@After
	public void stop() {
		// Clears the microphone source that tone() installed, so no later recording reads it.
		ShadowAudioRecord.clearSource();
		AppRun.finish();
	}

	@Test
	public void recordsPreviewsAndPlays() throws Exception {
		VoiceRecordTest.tone();
		Activity guide = RegisterTest.register("5551230071", "Alice");
		AppRun.current = AppRun.open(new Intent(guide, SendActivity.class).putExtra(SendActivity.KEY_IS_DELAY, true)
				.putExtra(SendActivity.KEY_CONTACT_MAX_NUM, 5));
		Activity send = AppRun.run(1000);
		View record = send.findViewById(R.id.record_button);
		VoiceRecordTest.touch(record, MotionEvent.ACTION_DOWN);
		AppRun.run(1900);
		VoiceRecordTest.touch(record, MotionEvent.ACTION_UP);
		AppRun.run(1500);
		byte[] file = Files.readAllBytes(new File(Config.RECORD_TEMP_FILE_NAME).toPath());
		assertEquals("#!AMR\n", new String(file, 0, 6, StandardCharsets.US_ASCII));
		assertEquals("2''", ((TextView) send.findViewById(R.id.record_message_textView)).getText().toString());

		// the preview plays to its end
		send.findViewById(R.id.message_content_layout).performClick();
		AppRun.run(500);
		assertEquals(HCAudioPlayer.PLAY_STATE_PLAYING, HCAudioPlayer.GetPlayerState());
		AppRun.run(2500);
		assertEquals(HCAudioPlayer.PLAY_STATE_STOP, HCAudioPlayer.GetPlayerState());
		// The screen text is both the failure message and the text searched.
		assertTrue(AppRun.screen(send), AppRun.screen(send).contains("2''"));

		// a file recording goes to the path its caller gives
		File other = new File(send.getFilesDir(), "other.amr");
		HCAudioRecord recorder = HCAudioRecord.getInstance(null);
		assertTrue(recorder.StartRecord(HCAudioRecord.RECORD_TYPE_FILE, other.getPath()));
		AppRun.run(1000);
		recorder.StopRecord();
		AppRun.run(1500);
		// More than the 6 header bytes means some audio was written after the header.
		assertTrue(other.length() > 6);
	}
}
