package com.brarobex.android.utils.string;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/**
	 * Reads the stream to its end and closes it. A null charset reads the bytes as UTF-8.
	 */
	public static String getString(InputStream input, String charset) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, length);
			}
		} finally {
			input.close();
		}
		// The bytes are decoded only after the whole stream is read, so a multi-byte character
		// split across two 1024-byte reads stays whole.
		return output.toString(charset != null ? charset : "UTF-8");
	}
}
