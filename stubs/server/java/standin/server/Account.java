/* Stand-in message server of the MiYin app: one account and its profile (see StandInServer). */
package standin.server;

class Account {
	final String account;
	volatile String password = "", nickname = "", signature = "", location = "";
	volatile byte[] avatar = new byte[0];

	Account(String account) {
		this.account = account;
	}
}
