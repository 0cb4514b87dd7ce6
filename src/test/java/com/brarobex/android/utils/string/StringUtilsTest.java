/*
 * Checks that StringUtils.getString reads a whole stream in the given charset, and reads UTF-8
 * when the charset is null.
 */
package com.brarobex.android.utils.string;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void readsTheWholeStreamInTheGivenCharsetOrUtf8() throws Exception {
		assertEquals("Kök", StringUtils.getString(
				new ByteArrayInputStream("Kök".getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1"));

		// Longer than one read, with two-byte characters across the read boundaries.
		StringBuilder text = new StringBuilder();
		// 1500 "ö" take 3000 UTF-8 bytes; with the "x" the stream is 3001 bytes long.
		for (int i = 0; i < 1500; i++) {
			text.append("ö");
		}
		text.append("x");
		assertEquals(text.toString(), StringUtils.getString(
				new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), null));
	}
}
