package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** What registration refuses: a wrong code, a short number, and a code asked for with the server gone. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRefusalsTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void wrongCodeShortNumberAndNoServer() throws Exception {
		AppRun.install(StandInServer.start());
		// Five digits are too short, so asking for a code only shows the phone tip.
		Activity a = RegisterTest.registration("12345");
		a.findViewById(R.id.get_validcode_button).performClick();
		assertEquals(a.getString(R.string.phoneEmptyTip), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.phonecode)).setText("5551234568");
		String code = RegisterTest.code(a);
		// Whichever code the server sent, the other of "0000" and "1111" is sure to be wrong.
		RegisterTest.confirm(a, code.equals("0000") ? "1111" : "0000");
		// The wrong code keeps registration in front.
		assertEquals(a, AppRun.run(1500));
		String remark = ((TextView) a.findViewById(R.id.validcodeRemark_textView)).getText().toString();
		assertTrue(remark, remark.endsWith(a.getString(R.string.validcodeError)));
		assertEquals("", Setting.getInstance(null).getPassword());

		StandInServer.stop();
		AppRun.run(1500);
		// The button is enabled again after the earlier request, so the next click really asks the
		// gone server.
		assertTrue(a.findViewById(R.id.get_validcode_button).isEnabled());
		a.findViewById(R.id.get_validcode_button).performClick();
		assertEquals(a.getString(R.string.disConnectServer_registerTip), ShadowToast.getTextOfLatestToast());
	}
}
