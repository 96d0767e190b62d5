/* Stand-in message server of the MiYin app: one account and its profile (see StandInServer). */
package standin.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class Account {
	final String account;
	volatile String password = "", nickname = "", signature = "", location = "";
	volatile byte[] avatar = new byte[0];
	/** photo album: name -> image bytes, in the order added */
	final Map<String, byte[]> photos = Collections.synchronizedMap(new LinkedHashMap<>());

	Account(String account) {
		this.account = account;
	}
}
