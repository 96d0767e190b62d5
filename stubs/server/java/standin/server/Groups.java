/* Stand-in message server of the MiYin app: groups (see StandInServer). A group has an id, a name,
 * an icon, an owner and members (the owner among them). The owner adds, removes and renames; a
 * member leaves, and the owner's leaving closes the group. Each member is told of a change with
 * GROUP gid kind account b64(name) b64(icon) owner members, now or at its next login (Relay). */
package standin.server;

import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class Groups {
	private static final AtomicLong ids = new AtomicLong();
	private static final Map<String, Groups> groups = new ConcurrentHashMap<>();
	final String id, owner;
	String name = "";
	byte[] icon = new byte[0];
	final Set<String> members = new LinkedHashSet<>();

	private Groups(String id, String owner) {
		this.id = id;
		this.owner = owner;
	}

	/** GCREATE b64(name) b64(icon) accounts: each member gets kind 1, then the owner the answer */
	static synchronized void create(Client c, Account me, String[] f) {
		if (me == null) {
			c.send("GCREATE", "", "0");
			return;
		}
		Groups g = new Groups("g" + ids.incrementAndGet(), me.account);
		g.name = StandInServer.text(f[1]);
		g.icon = Base64.getDecoder().decode(f[2]);
		g.members.add(me.account);
		for (String a : f[3].split(",")) if (!a.isEmpty()) g.members.add(a);
		groups.put(g.id, g);
		for (String a : g.members) g.tell(a, "1", me.account);
		c.send("GCREATE", g.id, "1");
	}

	/** GADD gid accounts: the new members get kind 1, the others kind 2 for each */
	static synchronized void add(Client c, Account me, String[] f) {
		Groups g = owned(me, f[1]);
		if (g != null) for (String a : f[2].split(","))
			if (!a.isEmpty() && g.members.add(a)) for (String m : g.members) g.tell(m, m.equals(a) ? "1" : "2", a);
		c.send("GADD", f[1], g != null ? "1" : "0");
	}

	/** GDEL gid accounts: each removed member gets kind 4, the others kind 3 */
	static synchronized void del(Client c, Account me, String[] f) {
		Groups g = owned(me, f[1]);
		if (g != null) for (String a : f[2].split(",")) if (!a.equals(g.owner)) g.leave(a);
		c.send("GDEL", f[1], g != null ? "1" : "0");
	}

	/** GINFO gid b64(name) b64(icon): new name, and icon unless empty; each member gets kind 5 */
	static synchronized void info(Client c, Account me, String[] f) {
		Groups g = owned(me, f[1]);
		if (g != null) {
			g.name = StandInServer.text(f[2]);
			if (!f[3].isEmpty()) g.icon = Base64.getDecoder().decode(f[3]);
			for (String m : g.members) g.tell(m, "5", me.account);
		}
		c.send("GINFO", f[1], g != null ? "1" : "0");
	}

	/** GEXIT gid: a member leaves; the owner closes the group, the others get kind 4 */
	static synchronized void exit(Account me, String[] f) {
		Groups g = me == null ? null : groups.get(f[1]);
		if (g == null || !g.members.contains(me.account)) return;
		if (!g.owner.equals(me.account)) {
			g.leave(me.account);
			return;
		}
		groups.remove(g.id);
		for (String m : g.members) if (!m.equals(me.account)) g.tell(m, "4", me.account);
	}

	private static Groups owned(Account me, String id) {
		Groups g = groups.get(id);
		return g != null && me != null && g.owner.equals(me.account) ? g : null;
	}

	private void leave(String a) {
		if (!members.remove(a)) return;
		tell(a, "4", a);
		for (String m : members) tell(m, "3", a);
	}

	private void tell(String to, String kind, String account) {
		Relay.deliver(to, "GROUP", id, kind, account, StandInServer.b64(name), StandInServer.b64(icon), owner,
				String.join(",", members));
	}
}
