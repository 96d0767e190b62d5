/* Stand-in message server of the MiYin app: scheduled items (see StandInServer), held in memory until
 * their time, then relayed as a SEND of their sender (Relay). */
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class Scheduled {
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-scheduled");
		t.setDaemon(true);
		return t;
	});
	/** sender account + tab + the sender's item id -> its timer, until sent or dropped */
	private static final Map<String, Future<?>> held = new ConcurrentHashMap<>();

	/** SCHED cid time type accounts b64 */
	static void hold(Client c, Account me, String[] f) {
		if (me != null) {
			String key = me.account + "\t" + f[1];
			String[] send = {"SEND", f[1], f[3], f[4], f[5], ""};
			long delay = (long) (Double.parseDouble(f[2]) * 1000) - System.currentTimeMillis();
			synchronized (held) {
				held.put(key, timer.schedule(() -> {
					synchronized (held) {
						if (held.remove(key) == null) return;
					}
					Relay.send(c, me, send);
				}, delay, TimeUnit.MILLISECONDS));
			}
		}
		c.send("SCHED", f[1], me != null ? "1" : "0");
	}

	/** UNSCHED cid: a held item is not sent */
	static void drop(Client c, Account me, String[] f) {
		Future<?> t = me == null ? null : held.remove(me.account + "\t" + f[1]);
		if (t != null) t.cancel(false);
		c.send("UNSCHED", f[1], t != null ? "1" : "0");
	}
}
