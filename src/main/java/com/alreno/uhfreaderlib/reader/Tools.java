package com.alreno.uhfreaderlib.reader;

public class Tools {

	/**
	 * Hex text to bytes, two digits a byte.
	 */
	public static byte[] HexString2Bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * The first length bytes as upper-case hex text.
	 */
	public static String Bytes2HexString(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			hex.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return hex.toString();
	}
}
