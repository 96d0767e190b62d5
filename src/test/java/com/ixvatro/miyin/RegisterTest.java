package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.Setting;
import com.ixvatro.miyin.ui.InitialInfoAct;
import com.ixvatro.miyin.ui.MainTabActivity;
import com.ixvatro.miyin.ui.MiYinIntroduceActivity;
import com.ixvatro.miyin.ui.RegisterAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/**
 * Registration, its first profile, the tabs, and login on the next start, through the stand-in server.
 * One test a class: each class runs in a fresh JVM, as a fresh install (the app's singletons keep
 * Handlers of the first main looper, which Robolectric replaces between tests).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	/** Opens registration with the terms accepted, a country other than +86 and the number typed. */
	static Activity registration(String number) throws Exception {
		// launch opens the launcher activity and waits the given milliseconds past the splash; a
		// fresh install must show registration.
		Activity a = AppRun.launch(3000);
		assertEquals(RegisterAct.class, a.getClass());
		((ToggleButton) a.findViewById(R.id.allow_toggleButton)).setChecked(true);
		((Spinner) a.findViewById(R.id.spinner_country)).setSelection(1);
		((EditText) a.findViewById(R.id.phonecode)).setText(number);
		return a;
	}

	/** Asks for a code and returns the one the server sent, as the screen shows it. */
	static String code(Activity a) {
		a.findViewById(R.id.get_validcode_button).performClick();
		AppRun.run(1500);
		CharSequence remark = ((TextView) a.findViewById(R.id.validcodeRemark_textView)).getText();
		// \b keeps a four-digit run inside a longer number in the remark from matching.
		Matcher m = Pattern.compile("\\b(\\d{4})\\b").matcher(remark);
		assertTrue(remark.toString(), m.find());
		return m.group(1);
	}

	static void confirm(Activity a, String code) {
		((EditText) a.findViewById(R.id.validCodeEdit)).setText(code);
		a.findViewById(R.id.validcodeok).performClick();
	}

	/** Registers a fresh install with a number and gives it a nickname: it lands on the tabs (after the guide). */
	static Activity register(String number, String nick) throws Exception {
		AppRun.install(StandInServer.start());
		Activity a = registration(number);
		confirm(a, code(a));
		// An accepted code leads to the first-profile screen.
		Activity info = AppRun.run(1500);
		assertEquals(InitialInfoAct.class, info.getClass());
		((EditText) info.findViewById(R.id.nichengEdit)).setText(nick);
		info.findViewById(R.id.into_miyin_button).performClick();
		// The nickname is sent and the run returns the next screen, which the test expects to be
		// the guide.
		return AppRun.run(1500);
	}

	@Test
	public void registersSetsNicknameAndLogsInAgain() throws Exception {
		Activity guide = register("5551234567", "Alice");
		assertEquals(MiYinIntroduceActivity.class, guide.getClass());
		assertEquals("0852" + "5551234567", Setting.getInstance(null).getPhoneNum());
		assertEquals("Alice", Setting.getInstance(null).getSelfNickname());
		// The server counts the full number, with the prefix, as logged in.
		assertTrue(StandInServer.isOnline("0852" + "5551234567"));
		// the second start of the same install goes straight to the tabs and logs in again
		StandInServer.stop();
		int port = StandInServer.start();
		// The app is pointed at the new port, so the login below can only come from the stored
		// account.
		AppRun.install(port);
		assertEquals(MainTabActivity.class, AppRun.launch(4000).getClass());
		assertTrue(StandInServer.isOnline("08525551234567"));
	}
}
