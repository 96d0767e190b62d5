/*
 * Checks three refused schedulings after a registration. The new-message screen opened with the
 * delay panel at the present minute refuses to send. On the scheduling screen built from the
 * delayed list, an empty receiver is refused with its tip, and so is the present minute with a
 * real receiver. Each refusal leaves its screen open, and the latest toast tells which rule
 * refused it.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixvatro.miyin.ui.DelayedDeliverListAct;
import com.ixvatro.miyin.ui.SendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Scheduling refused: the new-message screen's delay under a minute ahead, and a scheduled message without a receiver or at the present minute. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRefusalsTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void refusesShortDelayAndNoReceiver() throws Exception {
		RegisterTest.register("5550005555", "Ann");
		// The screen is opened directly and set as AppRun.current, so later runs follow it.
		Activity send = AppRun.current = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SendActivity.class));
		((TextView) send.findViewById(R.id.select_user_AutoCompleteTextView)).setText("5550006666");
		((TextView) send.findViewById(R.id.text_input_EditText)).setText("soon");
		// send_button takes the typed text as the content before the delay is set, as
		// ScheduledTest.schedule does.
		send.findViewById(R.id.send_button).performClick();
		send.findViewById(R.id.set_delay_button).performClick(); // the panel opens at the present minute
		send.findViewById(R.id.send_data_button).performClick();
		assertEquals(send.getString(R.string.DelayTimeMinTip), ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());

		Activity list = AppRun.current = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DelayedDeliverListAct.class));
		// The time is 600 s ahead, so only the empty receiver can cause this refusal.
		SendActivity build = ScheduledTest.schedule(list, "", "nobody", System.currentTimeMillis() / 1000 + 600);
		assertEquals(send.getString(R.string.noSelectReceiveMan), ShadowToast.getTextOfLatestToast());
		assertFalse(build.isFinishing());

		// the scheduling screen refuses the present minute too
		SendActivity now = ScheduledTest.schedule(list, "5550006666", "now", System.currentTimeMillis() / 1000);
		assertEquals(send.getString(R.string.DelayTimeMinTip), ShadowToast.getTextOfLatestToast());
		assertFalse(now.isFinishing());
	}
}
