/* Stand-in message server of the MiYin app: relay of items between accounts (see StandInServer).
 * Online recipients get an item at once, the others at their next login (queued in memory, also
 * for numbers not registered yet); the sender gets the lists, then delivered and read states. */
package standin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class Relay {
	private static final AtomicLong ids = new AtomicLong();
	/** server item id -> {sender account, sender's item id}, until read */
	private static final Map<String, String[]> unread = new ConcurrentHashMap<>();
	/** messages for accounts not online, sent at their next login; also the lock of delivery */
	private static final Map<String, List<String[]>> outbox = new HashMap<>();

	/** SEND cid type accounts b64 gid: one item to each account (comma list), of the group gid ("" none);
	 * the answer goes to the sender's account (a scheduled item's sender may be offline at its time); for
	 * unregistered numbers it holds a text with the link where FileServer hands out the item's content */
	static void send(Client c, Account me, String[] f) {
		if (me == null) {
			c.send("SEND", f[1], "0", "", "", "");
			return;
		}
		List<String> to = new ArrayList<>(), unreg = new ArrayList<>(), on = new ArrayList<>(), off = new ArrayList<>();
		for (String a : f[3].split(",")) {
			if (a.isEmpty() || to.contains(a)) continue;
			to.add(a);
			(!StandInServer.accounts.containsKey(a) ? unreg : StandInServer.online.containsKey(a) ? on : off).add(a);
		}
		String sms = "";
		if (!unreg.isEmpty()) {
			String name = "m" + ids.incrementAndGet();
			try {
				Files.write(FileServer.dir.resolve(name), Base64.getDecoder().decode(f[4]));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			sms = "A MiYin message for you: http://" + c.socket.getLocalAddress().getHostAddress() + ":" + c.socket.getLocalPort() + "/" + name;
		}
		deliver(me.account, "SEND", f[1], "1", String.join(",", unreg), String.join(",", on), String.join(",", off), StandInServer.b64(sms));
		String time = String.valueOf(System.currentTimeMillis() / 1000.0);
		for (String a : to) {
			String id = String.valueOf(ids.incrementAndGet());
			unread.put(id, new String[] {me.account, f[1]});
			deliver(a, "ITEM", id, me.account, f[2], time, f[4], f[5]);
		}
	}

	/** READ id: the recipient has read an item */
	static void read(String[] f) {
		String[] s = unread.remove(f[1]);
		if (s != null) deliver(s[0], "STATE", s[1], "7");
	}

	/** ONLINE token accounts -> ONLINE token (the online ones) */
	static void online(Client c, String[] f) {
		List<String> on = new ArrayList<>();
		for (String a : f[2].split(",")) if (StandInServer.online.containsKey(a)) on.add(a);
		c.send("ONLINE", f[1], String.join(",", on));
	}

	/** to an account now when it is online, else at its next login; an item handed over is delivered */
	static void deliver(String account, String... msg) {
		synchronized (outbox) {
			Client c = StandInServer.online.get(account);
			if (c == null) outbox.computeIfAbsent(account, k -> new ArrayList<>()).add(msg);
			else handOver(c, msg);
		}
	}

	/** after a login: what waited for the account */
	static void login(Client c) {
		synchronized (outbox) {
			List<String[]> q = outbox.remove(c.account);
			if (q != null) for (String[] msg : q) handOver(c, msg);
		}
	}

	private static void handOver(Client c, String[] msg) {
		c.send(msg);
		String[] s = msg[0].equals("ITEM") ? unread.get(msg[1]) : null;
		if (s != null) deliver(s[0], "STATE", s[1], "6");
	}
}
