package com.wm.app.prt.storage.cache;

/**
 * Helpers for audit record values.
 */
public final class AuditUtil {

	private AuditUtil() {
	}

	/**
	 * Cuts a value to at most maxLength characters so it fits its column; null stays null. A cut
	 * never splits a surrogate pair.
	 */
	public static String trimField(String value, int maxLength) {
		if (value == null || value.length() <= maxLength) {
			return value;
		}
		int end = Math.max(maxLength, 0);
		// Ending right after a high surrogate would leave half a pair, so step back one. The
		// result then has maxLength - 1 chars: "ab" plus an emoji, cut to 3, gives "ab".
		if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(0, end);
	}
}
