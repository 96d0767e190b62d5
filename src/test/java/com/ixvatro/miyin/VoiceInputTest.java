/*
 * Builds SendActivity directly after starting StandInServer and the app's service, types text,
 * opens the function menu and taps voice-to-text. The recognizer dialog must contain exactly one
 * view whose text mentions "unavailable", and cancelling it must leave the typed text unchanged.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ixvatro.miyin.ui.SendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.server.StandInServer;

/** Voice-to-text from the input's function menu: the recognizer says it is unavailable, the typed text stays. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void recognizerSaysUnavailableAndKeepsText() throws Exception {
		AppRun.install(StandInServer.start());
		AppRun.startService();
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are looked up.
		Activity a = Robolectric.buildActivity(SendActivity.class).setup().get();
		EditText box = (EditText) a.findViewById(R.id.text_input_EditText);
		box.setText("你好");
		a.findViewById(R.id.funcswitch).performClick(); // the function menu
		assertEquals(View.VISIBLE, a.findViewById(R.id.input_tools_menu_layout).getVisibility());
		a.findViewById(R.id.func_recognizer_textView).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches a substring regardless of case, so the search finds any
		// view whose text contains the word.
		dialog.getWindow().getDecorView().findViewsWithText(found, "unavailable", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		dialog.cancel();
		assertFalse(dialog.isShowing());
		assertEquals("你好", box.getText().toString());
	}
}
