/* Stand-in message server of the MiYin app: its files over HTTP on the server's own port (see
 * StandInServer): a connection that opens with "GET /name HTTP/1.x" gets the file name of the folder
 * dir and is closed. dir starts with the skin catalog (skin.json, the format ThemeActivity reads, and
 * a plain placeholder file for each skin's apk); a newer app version is put there and named by updateUrl. */
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileServer {
	/** the folder served */
	public static volatile Path dir;

	static {
		try {
			dir = Files.createTempDirectory("standin-files");
			StringBuilder list = new StringBuilder("{\"updateCode\":1,\"skinList\":[{\"value\":\"default\",\"packageName\":\"\",\"displayName\":\"Default\"}");
			for (String s : new String[] {"blue", "green"}) {
				list.append(",{\"value\":\"").append(s).append("\",\"packageName\":\"com.ixvatro.miyin.skin.").append(s)
						.append("\",\"displayName\":\"").append(s).append("\",\"user\":\"MiYin\",\"createDate\":\"2013-01-01\"}");
				Files.write(dir.resolve(s + ".apk"), ("placeholder of the skin package " + s).getBytes(StandardCharsets.UTF_8));
			}
			Files.write(dir.resolve("skin.json"), list.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Answers the request line's file: 200 with its bytes, or 404. */
	static void answer(OutputStream out, String requestLine) throws IOException {
		String[] r = requestLine.split(" ");
		Path f = dir.resolve(r.length > 1 ? r[1].replaceFirst("^/+", "") : "").normalize();
		boolean ok = f.startsWith(dir) && Files.isRegularFile(f);
		byte[] b = ok ? Files.readAllBytes(f) : new byte[0];
		out.write(((ok ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(b);
		out.flush();
	}
}
