/* Stand-in message server of the MiYin app: contacts (see StandInServer). Which synced numbers are
 * accounts, their profiles, and each account's photo album. */
package standin.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class Contacts {
	/** CONTACTS account...: a CONTACT line for each that is an account, then CONTACTS count */
	static void sync(Client c, String[] f) {
		int n = 0;
		for (int i = 1; i < f.length; i++) {
			Account a = StandInServer.accounts.get(f[i]);
			if (a == null) continue;
			c.send(profile("CONTACT", a));
			n++;
		}
		c.send("CONTACTS", String.valueOf(n));
	}

	/** INFO account: its profile and album (used 0 when it is no account) */
	static void info(Client c, String[] f) {
		Account a = StandInServer.accounts.get(f[1]);
		if (a == null) {
			c.send("INFO", f[1], "0", "0", "", "", "", "", "");
			return;
		}
		List<String> photos = new ArrayList<>();
		synchronized (a.photos) {
			for (Map.Entry<String, byte[]> e : a.photos.entrySet()) photos.add(e.getKey() + ":" + StandInServer.b64(e.getValue()));
		}
		List<String> line = new ArrayList<>(List.of(profile("INFO", a)));
		line.add(String.join(",", photos));
		c.send(line.toArray(new String[0]));
	}

	/** PHOTO add name b64 / PHOTO del name: the album of the account logged in */
	static void photo(Client c, Account me, String[] f) {
		if (me != null && f[1].equals("add")) me.photos.put(f[2], Base64.getDecoder().decode(f[3]));
		if (me != null && f[1].equals("del")) me.photos.remove(f[2]);
		c.send("PHOTO", me != null ? "1" : "0");
	}

	/** robot 0: this server has no assistant accounts */
	private static String[] profile(String verb, Account a) {
		return new String[] {verb, a.account, "1", "0", StandInServer.b64(a.nickname),
				StandInServer.b64(a.signature), StandInServer.b64(a.avatar), a.location};
	}
}
