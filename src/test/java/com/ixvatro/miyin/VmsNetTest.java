/*
 * Runs VMSNet end to end against StandInServer. The anonymous listener turns each callback code
 * into a string and appends it to got, and await pumps the main looper until got holds enough
 * entries. The command file is written into VMSNet's home folder before netCmdSetInit reads it.
 * Each command is then sent, and stopping the server must produce the lost event.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.almelin.vms2_net.VMSNet;
import com.ixvatro.miyin.obverser.ICallBackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/**
 * The README's VMSNet example: VMSNet against the stand-in server runs a two-line command file from its
 * home folder and prints what its listener gets: connected, both replies, and lost once the server stops.
 */
@RunWith(RobolectricTestRunner.class)
public class VmsNetTest {
	/**
	 * Written by the listener callback and read by await and the assertions, in arrival order.
	 */
	private final List<String> got = new ArrayList<>();

	@Test
	public void connectsRunsCommandFileAndSeesLoss() throws Exception {
		AppRun.install(StandInServer.start());
		VMSNet net = VMSNet.getInstan(new ICallBackListener() {
			@Override
			public Object excute(int code, Object obj) {
				// Any code other than the two connection codes counts as a command result and gets
				// the "result: " prefix.
				String s = code == VMSNet.VMS_CONNTECTED ? "connected" : code == VMSNet.VMS_DISCONTECTED ? "lost" : "result: " + obj;
				System.out.println("VMSNet listener: " + s);
				return got.add(s);
			}
		});
		new File(net.homeDir()).mkdirs();
		Files.write(new File(net.homeDir(), "cmds.txt").toPath(),
				"REGCODE\t008613800000000\nVERSION\tvms3.0.0\n".getBytes(StandardCharsets.UTF_8));
		net.startVmsNet();
		await(1);
		assertEquals("connected", got.get(0));

		assertEquals(2, net.netCmdSetInit("cmds.txt"));
		// netCmdSetNext gives one command's fields per call until null, and the fields are joined
		// with tabs before sending.
		for (String[] cmd; (cmd = net.netCmdSetNext()) != null;) net.executeNetCmd(String.join("\t", cmd));
		await(3);
		assertTrue(got.get(1).matches("result: REGCODE\t008613800000000\t\\S+"));
		assertEquals("result: VERSION\t", got.get(2));

		StandInServer.stop();
		await(4);
		assertEquals("lost", got.get(3));
		net.endVmsNet();
	}

	/** Runs the main looper until the listener has got n events, or 10 s. */
	private void await(int n) throws InterruptedException {
		// Up to 500 rounds of 100 ms looper time plus 20 ms of real sleep, which gives other
		// threads time to post their callbacks. A timeout does not fail here; the following
		// got.get then throws instead.
		for (int i = 0; i < 500 && got.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
