package com.obnevo.puzzlefeedblind.util;

/**
 * Standard-alphabet Base64 with padding. decode skips line breaks and other characters outside
 * the alphabet, so a server reply with a trailing newline still decodes.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String src) {
		return java.util.Base64.getMimeDecoder().decode(src);
	}
}
