/*
 * Stand-in message server of the MiYin app (the real server is not available here), loopback only.
 * In-process: StandInServer.start() binds 127.0.0.1 on a free port and returns it, stop() ends it;
 * alone: java standin.server.StandInServer [port]. Accounts live in memory. The same port serves
 * files over HTTP (FileServer): the app version that updateUrl names, the skin catalog.
 *
 * Protocol (also in stubs/native/vmsbus2/core.h): TCP, one message per line, fields separated by
 * tabs, the first field is the verb. Accounts ("00CC"+number), codes, numbers and ids are plain;
 * free text (UTF-8) and binary are base64, "" for empty. Replies carry the verb of their request.
 *   client -> server                      server -> client
 *   PING                                  PONG
 *   REGCODE account                       REGCODE account b64(text holding a fresh 4-digit code)
 *   REGISTER account code version token   REGISTER result(1 ok, 0 wrong code) account password
 *   LOGIN account password version        LOGIN result(1 ok, 0 refused) b64(nick) b64(sign) b64(icon)
 *   PROFILE key b64 [key b64 ...]         PROFILE result(1 ok, 0 not logged in) keys(comma list)
 *                                         keys: nick, sign, icon (image bytes), loc ("lat,lon")
 *   LOGOUT                                LOGOUT result(1)
 *   VERSION tag                           VERSION url ("" = no newer version)
 *   SEND cid type accounts b64(c) gid   SEND cid result(1 ok, 0 not logged in) unregistered online offline
 *                                         b64(text for the unregistered: a link http://host:port/name
 *                                         to the content on the server's file serving; "" none)
 *                                         cid: the sender's item id, gid its group's ("" none); type
 *                                         and content (c) as the app's (text: UTF-8, no NUL);
 *                                         accounts and lists: comma lists.
 *                                         Then each account gets ITEM id from type time(epoch s)
 *                                         b64(content) gid, now or after its next LOGIN, and the sender
 *                                         STATE cid 6 once it is handed over (queued the same way)
 *   READ id                               (the sender of item id gets STATE cid 7)
 *   SCHED cid time type accounts b64(c)   SCHED cid result(1 held, 0 not logged in); held until time
 *                                         (epoch s), then relayed as the sender's SEND (its answer
 *                                         queued for the sender while offline)
 *   UNSCHED cid                           UNSCHED cid result(1 dropped, 0 sent already or unknown)
 *   ONLINE token accounts                 ONLINE token online-accounts (comma lists)
 *   CONTACTS account [account ...]        CONTACT account 1 robot(1/0) b64(nick) b64(sign) b64(icon) loc
 *                                         for each that is an account, then CONTACTS count
 *   INFO account                          INFO account used(1/0) robot b64(nick) b64(sign) b64(icon) loc
 *                                         photos (comma list of name:b64(image))
 *   PHOTO add name b64(image) | del name  PHOTO result(1 ok, 0 not logged in)   (own album)
 *   BGLIST type                           BGLIST type entries (comma list of name:b64(thumbnail))
 *                                         type: card or chat, the server's background catalogs
 *   BGFILE type name                      BGFILE type name b64(large picture)
 *   GCREATE b64(name) b64(icon) accounts  GCREATE gid result(1 ok, 0 refused)
 *   GADD gid accounts | GDEL gid accounts GADD / GDEL gid result   (the owner adds, removes members)
 *   GINFO gid b64(name) b64(icon)         GINFO gid result   (the owner renames; icon "": unchanged)
 *   GEXIT gid                             (leaves; the owner's leaving closes the group)
 *                                         Each member of a changed group gets GROUP gid kind account
 *                                         b64(name) b64(icon) owner members (comma list with the
 *                                         owner), queued like ITEM, before the answer. kind: 1 you are a
 *                                         member now, 2 account joined, 3 account left or was removed,
 *                                         4 you were removed or it was closed, 5 name or icon changed
 *   GET /name HTTP/1.x (and headers)      HTTP/1.0 200 with the file name of FileServer.dir (404 if
 *                                         none), then the connection closes
 *   (unknown verb)                        ERROR verb
 */
package standin.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	/** Download URL of a newer app version, the answer to VERSION; empty: none. */
	public static volatile String updateUrl = "";

	static final Map<String, Account> accounts = new ConcurrentHashMap<>();
	/** connections by the account logged in on them */
	static final Map<String, Client> online = new ConcurrentHashMap<>();
	static final Set<Client> clients = ConcurrentHashMap.newKeySet();
	private static final Map<String, String> regCodes = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();
	private static ServerSocket server;

	/** Whether an account is logged in now (for the tests that run the app against this server). */
	public static boolean isOnline(String account) {
		return online.containsKey(account);
	}

	public static int start() throws IOException {
		return start(0);
	}

	public static synchronized int start(int port) throws IOException {
		if (server == null) {
			ServerSocket s = server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> {
				try {
					while (true) new Client(s.accept()).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}, "standin-server");
			t.setDaemon(true);
			t.start();
		}
		return server.getLocalPort();
	}

	public static synchronized void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException e) {
			// already closed
		}
		server = null;
		for (Client c : clients) c.close();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("stand-in server on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
		Thread.currentThread().join();
	}

	/** One message of a connection; f[0] is the verb, missing fields are "". Modules add their verbs here. */
	static void dispatch(Client c, String[] f) {
		Account me = c.account == null ? null : accounts.get(c.account);
		switch (f[0]) {
		case "PING":
			c.send("PONG");
			break;
		case "REGCODE": {
			String code = String.format("%04d", random.nextInt(10000));
			regCodes.put(f[1], code);
			c.send("REGCODE", f[1], b64("MiYin verification code: " + code));
			break;
		}
		case "REGISTER":
			if (!f[1].isEmpty() && regCodes.remove(f[1], f[2])) {
				Account a = accounts.computeIfAbsent(f[1], Account::new);
				a.password = String.format("%016x", random.nextLong());
				c.send("REGISTER", "1", f[1], a.password);
			} else {
				c.send("REGISTER", "0", f[1], "");
			}
			break;
		case "LOGIN": {
			Account a = accounts.get(f[1]);
			if (a != null && a.password.equals(f[2])) {
				c.login(a.account);
				c.send("LOGIN", "1", b64(a.nickname), b64(a.signature), b64(a.avatar));
				Relay.login(c);
			} else {
				c.send("LOGIN", "0");
			}
			break;
		}
		case "PROFILE": {
			List<String> keys = new ArrayList<>();
			for (int i = 1; i + 1 < f.length && !f[i].isEmpty(); i += 2) {
				keys.add(f[i]);
				if (me == null) continue;
				switch (f[i]) {
				case "nick": me.nickname = text(f[i + 1]); break;
				case "sign": me.signature = text(f[i + 1]); break;
				case "icon": me.avatar = Base64.getDecoder().decode(f[i + 1]); break;
				case "loc": me.location = text(f[i + 1]); break;
				}
			}
			c.send("PROFILE", me != null ? "1" : "0", String.join(",", keys));
			break;
		}
		case "LOGOUT":
			c.logout();
			c.send("LOGOUT", "1");
			break;
		case "VERSION":
			c.send("VERSION", updateUrl);
			break;
		case "SEND": Relay.send(c, me, f); break;
		case "SCHED": Scheduled.hold(c, me, f); break;
		case "UNSCHED": Scheduled.drop(c, me, f); break;
		case "READ": Relay.read(f); break;
		case "ONLINE": Relay.online(c, f); break;
		case "CONTACTS": Contacts.sync(c, f); break;
		case "INFO": Contacts.info(c, f); break;
		case "PHOTO": Contacts.photo(c, me, f); break;
		case "BGLIST": Backgrounds.list(c, f); break;
		case "BGFILE": Backgrounds.file(c, f); break;
		case "GCREATE": Groups.create(c, me, f); break;
		case "GADD": Groups.add(c, me, f); break;
		case "GDEL": Groups.del(c, me, f); break;
		case "GINFO": Groups.info(c, me, f); break;
		case "GEXIT": Groups.exit(me, f); break;
		default:
			c.send("ERROR", f[0]);
		}
	}

	static String b64(String s) {
		return b64(s.getBytes(StandardCharsets.UTF_8));
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static String text(String b64) {
		return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
	}
}
