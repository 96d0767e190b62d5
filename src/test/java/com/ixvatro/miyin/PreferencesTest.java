/*
 * Registers Ann (A), opens the settings and drives them in order, with B as a Peer sending
 * messages. It first checks the alert settings: vibration without a ring, then silence at ring
 * volume 0, then a ring once volume and a sound are set. Next comes start on boot, off until its
 * button is clicked. The local password is set through a chat lock, with its refusals, then
 * changed from the settings. Finally B's locked chat is opened, and it only shows messages for the
 * current password. Each step reads state the one before left behind, such as the setting toggles,
 * the password and B's chat row, so the order cannot change.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvatro.Setting;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.service.MiYinService;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainListAct;
import com.ixvatro.miyin.ui.PreferenceSettingAct;
import com.ixvatro.miyin.ui.SettingInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** Alerts, start on boot, the local password (set, change, refusals) and the lock it puts on a chat. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	static final String A = "08525550004001", B = "08525550004002";

	@After
	public void stop() {
		AppRun.finish();
	}

	/** Types a password into the password screen and goes on. */
	static void enter(Activity edit, String password) {
		((EditText) edit.findViewById(R.id.password_edit)).setText(password);
		edit.findViewById(R.id.setting_safe_save_button).performClick();
	}

	static String info(Activity edit) {
		return ((TextView) edit.findViewById(R.id.info_text)).getText().toString();
	}

	@Test
	public void alertsBootLocalPasswordAndChatLock() throws Exception {
		RegisterTest.register("5550004001", "Ann");
		Application app = RuntimeEnvironment.getApplication();
		PreferenceSettingAct prefs = BackgroundTest.open(PreferenceSettingAct.class);

		// voice alert off, vibration on: a message outside its chat vibrates and plays no ring
		prefs.findViewById(R.id.sound_remind_button).performClick();
		assertFalse(Setting.getVoiceAlertState());
		assertTrue(Setting.getVibrationAlertState());
		AtomicInteger players = new AtomicInteger();
		// Counts every MediaPlayer created, so it must still be zero after a message with the
		// voice alert off.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		try (Peer b = new Peer(StandInServer.start(), B)) {
			b.register().send("SEND", "1", "0", A, Peer.b64("hello"));
			b.expect("SEND");
			Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
			// Waits on the vibrator because the message arrives through the service in the
			// background.
			BackgroundTest.until(() -> shadowOf(vibrator).getPattern() != null);
			assertArrayEquals(new long[] {1, 500}, shadowOf(vibrator).getPattern());
			assertEquals(0, players.get());

			// voice alert on: at ring volume 0 a message rings not; with the volume up and a sound set, the next one rings
			prefs.findViewById(R.id.sound_remind_button).performClick();
			ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
			b.send("SEND", "1", "0", A, Peer.b64("quiet"));
			// The notification with "quiet" shows that the message was handled before the player
			// count is read.
			BackgroundTest.until(() -> String.valueOf(shadowOf(notes.getNotification(R.string.notification_id)).getContentText()).contains("quiet"));
			assertEquals(0, players.get());
			((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
			RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, Uri.parse("content://media/internal/audio/media/1"));
			// Every media source gets a 60000 ms duration and no preparation delay, so the shadow
			// player can prepare and start.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			AtomicReference<ShadowMediaPlayer> ring = new AtomicReference<>();
			// The create listener is replaced, so only the player made for the next message is
			// captured.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> ring.set(shadow));
			b.send("SEND", "1", "0", A, Peer.b64("loud"));
			BackgroundTest.until(() -> ring.get() != null);
			assertEquals(ShadowMediaPlayer.State.STARTED, ring.get().getState());
		}

		// start on boot: off by default, then the boot broadcast starts the service
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRun.run(200);
		assertEquals(null, shadowOf(app).getNextStartedService());
		prefs.findViewById(R.id.launch_remind_button).performClick();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRun.run(200);
		assertEquals(new ComponentName(app, MiYinService.class), shadowOf(app).getNextStartedService().getComponent());

		// lock B's chat from the chat list: with no local password it asks for one first:
		// too short, two different entries, then the same twice
		MainListAct list = BackgroundTest.open(MainListAct.class);
		// The chat list shows either its list or its grid depending on the style, so the visible
		// one is used.
		AdapterView<?> rows = list.findViewById(((View) list.findViewById(R.id.main_list_id)).getVisibility() == View.VISIBLE ? R.id.main_list_id : R.id.main_grid_id);
		// Row 0 is B's chat, the only session, and item 206 locks it.
		ProfileTest.menu(list, rows.getAdapter().getView(0, null, rows), 206);
		Activity edit = AppRun.run(300);
		assertEquals(SettingInfoActivity.class, edit.getClass());
		enter(edit, "abc");
		// "abc" is too short, and the toast takes its limits 6 and 16 from the same format string.
		assertEquals(edit.getString(R.string.preference_setting_safe_fail, 6, 16), ShadowToast.getTextOfLatestToast());
		enter(edit, "abc123");
		enter(edit, "abc124");
		// Two different entries are refused with the text that asks for the password again.
		assertEquals(edit.getString(R.string.preference_setting_safe_again), info(edit));
		enter(edit, "abc123");
		enter(edit, "abc123");
		assertTrue(edit.isFinishing());
		assertEquals("abc123", Setting.getLocalPassword());
		BackgroundTest.back(list, edit);
		// the settings tab shown again reads its row anew
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(prefs);
		AppRun.current = prefs;
		assertEquals(prefs.getString(R.string.preference_change_safe), ((TextView) prefs.findViewById(R.id.setting_safe_text)).getText().toString());

		// change it: a wrong old one is refused, then the old one and the new one twice
		prefs.findViewById(R.id.preference_setting_password_protect).performClick();
		edit = AppRun.run(300);
		enter(edit, "wrong99");
		// A wrong old password keeps the screen open with the error text; the loop then sends the
		// old one and the new one twice.
		assertEquals(edit.getString(R.string.preference_setting_safe_err), info(edit));
		for (String p : new String[] {"abc123", "xyz789", "xyz789"}) enter(edit, p);
		assertTrue(edit.isFinishing());
		assertEquals("xyz789", Setting.getLocalPassword());
		BackgroundTest.back(prefs, edit);

		// opening B's locked chat asks for the password, a wrong one keeps it closed
		AppRun.current = list;
		rows.getAdapter().getView(0, null, rows).performClick();
		Activity chat = AppRun.run(500);
		assertEquals(DetailListAct.class, chat.getClass());
		// BaseActivity.isLock is static, so the lock state is read from the class.
		assertTrue(BaseActivity.isLock);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password_edit)).setText("abc123");
		dialog.findViewById(R.id.yes_button).performClick();
		ListView messages = chat.findViewById(R.id.detail_list_id);
		assertTrue(dialog.isShowing());
		// The changed password means "abc123" is refused: the dialog stays open and the list has
		// no adapter.
		assertEquals(null, messages.getAdapter());
		((EditText) dialog.findViewById(R.id.password_edit)).setText("xyz789");
		dialog.findViewById(R.id.yes_button).performClick();
		assertFalse(dialog.isShowing());
		// The current password closes the dialog and loads B's messages.
		assertTrue(messages.getAdapter().getCount() > 0);
	}
}
