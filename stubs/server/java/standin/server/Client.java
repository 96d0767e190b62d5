/* Stand-in message server of the MiYin app: one connection of an app (see StandInServer). */
package standin.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Client extends Thread {
	final Socket socket;
	private final Writer out;
	/** account logged in on this connection, or null */
	volatile String account;

	Client(Socket socket) throws IOException {
		this.socket = socket;
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		setDaemon(true);
	}

	@Override
	public void run() {
		StandInServer.clients.add(this);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("GET ")) { // HTTP: one file (FileServer), after the request's headers
					for (String h; (h = in.readLine()) != null && !h.isEmpty();) continue;
					FileServer.answer(socket.getOutputStream(), line);
					break;
				}
				String[] p = line.split("\t", -1);
				String[] f = Arrays.copyOf(p, Math.max(p.length, 16));
				Arrays.fill(f, p.length, f.length, "");
				try {
					StandInServer.dispatch(this, f);
				} catch (RuntimeException e) {
					send("ERROR", f[0]);
				}
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			logout();
			StandInServer.clients.remove(this);
			close();
		}
	}

	synchronized void send(String... fields) {
		try {
			out.write(String.join("\t", fields) + "\n");
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	void login(String acct) {
		logout();
		account = acct;
		StandInServer.online.put(acct, this);
	}

	void logout() {
		if (account != null) StandInServer.online.remove(account, this);
		account = null;
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
