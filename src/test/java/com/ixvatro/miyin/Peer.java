/*
 * A test-side account that talks to StandInServer's tab-separated line protocol over a loopback
 * socket. The constructor starts a daemon reader thread that splits each incoming line on tabs and
 * queues its fields; next and expect take from that queue, and send writes one line. register asks
 * for a code, registers with it, keeps the password and logs in, so a Peer can be used with a
 * fresh account or logged in again with the same password. Tests open Peers with
 * try-with-resources, and close ends the socket and with it the reader thread.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A second account for the tests: speaks the stand-in server's line protocol (core.h) over loopback. */
public class Peer implements AutoCloseable {
	public final String account;
	public String password;
	private final Socket socket;
	private final Writer out;
	/**
	 * Filled only by the reader thread and drained by next and expect; each element holds one
	 * line's fields.
	 */
	private final BlockingQueue<String[]> lines = new LinkedBlockingQueue<>();

	/** Connects to the server as account ("00CC"+number). */
	public Peer(int port, String account) throws IOException {
		this.account = account;
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread t = new Thread(() -> {
			try {
				// The limit of -1 keeps trailing empty fields, so "GINFO\tg\tname\t" becomes four
				// fields with "" last and field positions do not shift.
				for (String l; (l = in.readLine()) != null;) lines.add(l.split("\t", -1));
			} catch (IOException e) {
				// closed
			}
		}, "peer-" + account);
		// As a daemon, the thread never keeps the JVM alive; once the socket is closed the read
		// fails and the loop ends.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Synchronized so that lines sent from two threads do not interleave; every line is flushed at
	 * once.
	 */
	public synchronized void send(String... fields) throws IOException {
		out.write(String.join("\t", fields) + "\n");
		out.flush();
	}

	/** The next line from the server (its fields), or null after the time. */
	public String[] next(long millis) throws InterruptedException {
		return lines.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The next line with this verb, dropping the lines before it; fails after 5 s without one. */
	public String[] expect(String verb) throws InterruptedException {
		// Lines with other verbs are consumed and lost, so callers must expect lines in the order
		// the server sends them.
		for (String[] f; (f = next(5000)) != null;) if (f[0].equals(verb)) return f;
		throw new AssertionError("no " + verb + " from the server");
	}

	/** Registers with the code that the server sends back, then logs in. */
	public Peer register() throws Exception {
		send("REGCODE", account);
		// Field 2 of the reply is decoded, and the code is the first standalone run of four digits
		// in it.
		Matcher m = Pattern.compile("\\b\\d{4}\\b").matcher(text(expect("REGCODE")[2]));
		assertTrue(m.find());
		send("REGISTER", account, m.group(), "vms:android:comm:comm:vms3.0.0", "devtoken");
		// The password from field 3 of the reply is kept so that login, and any later login, can
		// send it.
		password = expect("REGISTER")[3];
		return login();
	}

	public Peer login() throws Exception {
		send("LOGIN", account, password, "vms:android:comm:comm:vms3.0.0");
		assertEquals("1", expect("LOGIN")[1]);
		return this;
	}

	/** Nickname, signature and location ("lat,lon") of this account. */
	public Peer profile(String nick, String sign, String loc) throws Exception {
		send("PROFILE", "nick", b64(nick), "sign", b64(sign), "loc", b64(loc));
		assertEquals("1", expect("PROFILE")[1]);
		return this;
	}

	public static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String text(String b64) {
		return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
