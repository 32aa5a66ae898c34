/*
 * Encoding only, with no decoder: each loop step packs up to three bytes into a 24-bit int and
 * writes four alphabet characters or padding.
 */
package ru.zendavex.utill;

/**
 * Base64 (RFC 4648, standard alphabet, "=" padding, no line breaks), as image URLs carry the
 * encoded size: ImageLoaderHelper.getUrl.
 */
public class Base64 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64() {
		// static only
	}

	/**
	 * Encodes every 3 bytes as 4 characters; a last group of 1 or 2 bytes is padded with "==" or
	 * "=". For example {0x31, 0x32} ("12") gives "MTI=".
	 */
	public static String encode(byte[] data) {
		// The capacity is exact: two bytes give (2 + 2) / 3 * 4 = 4 characters, and an empty array
		// gives "".
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// The & 0xff mask stops negative bytes from sign-extending into the upper bits of the
			// group.
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			int group = (b0 << 16) | (b1 << 8) | b2;

			sb.append(ALPHABET[(group >> 18) & 0x3f]);
			sb.append(ALPHABET[(group >> 12) & 0x3f]);
			// For "12" the group is 0x313200, whose six-bit fields 12, 19, 8 give "MTI"; the
			// missing third byte turns the last character into "=".
			sb.append(i + 1 < data.length ? ALPHABET[(group >> 6) & 0x3f] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[group & 0x3f] : '=');
		}
		return sb.toString();
	}
}
