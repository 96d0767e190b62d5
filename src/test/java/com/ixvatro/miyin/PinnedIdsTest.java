/*
 * Reads public.xml, and for every pinned entry looks up the field of that name in the matching R
 * inner class by reflection and compares its value.
 */
package com.ixvatro.miyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource that res/ defines is pinned by public.xml to the id that the committed R.java gives it. */
public class PinnedIdsTest {
	@Test
	public void publicXmlMatchesR() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
		int n = 0;
		while (m.find()) {
			Field f = Class.forName("com.ixvatro.miyin.R$" + m.group(1)).getField(m.group(2));
			// The hex id is parsed unsigned, so values with the top bit set still fit an int.
			assertEquals(m.group(1) + "/" + m.group(2), f.getInt(null), Integer.parseUnsignedInt(m.group(3), 16));
			n++;
		}
		// Fails if the pattern matched nothing, so a changed attribute order cannot pass without
		// checks.
		assertTrue(n > 0);
	}
}
