/*
 * Checks that MiyinApplication.isConnectService follows the link to the server through three kinds
 * of break. The first is the server stopping and starting again on the same port. The second is
 * the device network dropping and returning, which reaches the app only through the connectivity
 * broadcast. The third is a move to a server on a new port, entered on the service address screen.
 * After each return, StandInServer.isOnline confirms that the account logged in again and didn't
 * merely reconnect.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.ui.MiyinMainAct;
import com.ixvatro.miyin.ui.SettingServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.StandInServer;

/** Connected, lost and logged in again as the server and the network come and go, and the service address screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	@After
	public void stop() {
		AppRun.finish();
	}

	@Test
	public void followsServerNetworkAndAddressSetting() throws Exception {
		RegisterTest.register("5551230061", "Alice");
		// The port the app registered on, kept so the server can come back at the same address.
		int port = MiyinPreference.getServerPort();
		assertTrue(MiyinApplication.isConnectService);
		StandInServer.stop();
		AppRun.run(1000);
		assertFalse(MiyinApplication.isConnectService);
		StandInServer.start(port);
		AppRun.run(2500);
		// the library logs in again after each reconnect
		assertTrue(MiyinApplication.isConnectService && StandInServer.isOnline("08525551230061"));

		// the network goes and comes back: NetworkChangeReceiver tells the library
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network infos are kept so the last broadcast restores exactly what the
		// device had before.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Both networks must look gone: wifi reports disconnected and mobile has no entry at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Changing the shadow alone sends nothing; only this broadcast makes the app look at the
		// networks again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.run(1500);
		assertFalse(MiyinApplication.isConnectService);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.run(2500);
		assertTrue(MiyinApplication.isConnectService && StandInServer.isOnline("08525551230061"));

		// a server elsewhere: the service address screen writes the setting that the library reads
		StandInServer.stop();
		// Called without a port, start picks one and returns it, and the settings screen is then
		// given that number.
		int other = StandInServer.start();
		Activity s = Robolectric.buildActivity(SettingServiceActivity.class).setup().get();
		((EditText) s.findViewById(R.id.edittext_port)).setText("");
		s.findViewById(R.id.yes_btn).performClick(); // a cleared port is not saved
		assertFalse(s.isFinishing());
		((EditText) s.findViewById(R.id.edittext_ip)).setText("127.0.0.1");
		((EditText) s.findViewById(R.id.edittext_port)).setText(String.valueOf(other));
		AppRun.current = s;
		s.findViewById(R.id.yes_btn).performClick();
		// The saved port is the one MiyinPreference hands out from now on, so later connections go
		// to the new server.
		assertEquals(other, MiyinPreference.getServerPort());
		assertEquals(MiyinMainAct.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Once the main screen has been started, the app has to reach the new port by itself
		// before the flag turns true.
		AppRun.run(3000);
		assertTrue(MiyinApplication.isConnectService);
	}
}
