/* Stand-in message server of the MiYin app: the catalogs of card and chat backgrounds (see
 * StandInServer). Plain placeholder pictures made here, one colour each: a thumbnail and a large one. */
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Backgrounds {
	/** catalog -> colours of its entries, named 1, 2, ... */
	private static final Map<String, int[]> CATALOGS = Map.of(
			"card", new int[] {0x3366cc, 0xcc6633, 0x339966},
			"chat", new int[] {0xf0e0b0, 0xb0e0f0, 0xe0c0f0});

	/** BGLIST type: each entry's name and thumbnail */
	static void list(Client c, String[] f) {
		int[] colours = CATALOGS.getOrDefault(f[1], new int[0]);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < colours.length; i++) entries.add((i + 1) + ":" + StandInServer.b64(png(90, 60, colours[i])));
		c.send("BGLIST", f[1], String.join(",", entries));
	}

	/** BGFILE type name: the large picture */
	static void file(Client c, String[] f) {
		int[] colours = CATALOGS.getOrDefault(f[1], new int[0]);
		int i = f[2].matches("\\d{1,3}") ? Integer.parseInt(f[2]) - 1 : -1;
		byte[] large = i >= 0 && i < colours.length ? png(480, f[1].equals("card") ? 240 : 800, colours[i]) : new byte[0];
		c.send("BGFILE", f[1], f[2], StandInServer.b64(large));
	}

	private static byte[] png(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, rgb);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
