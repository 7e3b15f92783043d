/*
 * Null-safe string helpers: join returns "" for a null or empty array, and isEmpty treats null
 * like an empty string.
 */
package com.ixrora.video360editor.util;

public class StringUtils {
	
	public static String join(String parts[], String glue) {

		String string = "";

		if (parts == null || (parts != null && parts.length == 0))
			return string;

		StringBuilder out = new StringBuilder();

		for (int i = 0; i < parts.length; i++) {
			out.append(parts[i]);
			// Glue goes only between parts: {"a","b","c"} joined with "," gives "a,b,c".
			if (i != parts.length - 1) {
				out.append(glue);
			}
		}

		return out.toString();
	}

	public static boolean isNotEmpty(String value) {
		return !(value == null || value.isEmpty());
	}

	public static boolean isEmpty(String value) {
		return !isNotEmpty(value);
	}
}
