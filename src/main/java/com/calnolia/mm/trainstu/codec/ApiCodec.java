/*
 * Static helpers for the push protocol: MD5 and byte-to-hex encoding, hex-to-byte decoding used to
 * build outgoing datagrams from hex strings, and splitting of 'key=value|key=value' text into a
 * map for pushed commands.
 */
package com.calnolia.mm.trainstu.codec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ApiCodec {
	private static char Hex[] =
	        { '0', '1', '2', '3',
	          '4', '5', '6', '7',
	          '8', '9', 'a', 'b',
	          'c', 'd', 'e', 'f' };

	private static char hexDigit(int d) {
		return Hex[d & 15];
	}

	public static String md5Hex(String strObj)
	                       throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(strObj.getBytes("UTF-8"));
		byte[] digest = m.digest();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Each digest byte becomes two lowercase hex digits, high nibble first, so the 16-byte
			// MD5 result gives 32 characters.
			buf.append(Character.forDigit((digest[i] & 0xf0) >> 4,16));
			buf.append(Character.forDigit((digest[i] & 0xf),16));
		}

		return buf.toString();
	}

	public static String toHex(byte[] bytes, int offset, int length) {
		StringBuffer buf = new StringBuffer(length*2);
		for (int i=offset; i < offset + length; i++) {
			// bytes[i] >> 4 sign-extends, so 0xAB gives -6, but hexDigit masks it to 10 and the
			// pair comes out as 'ab'; the caller must keep offset + length within the array.
			buf.append(hexDigit(bytes[i] >> 4));
			buf.append(hexDigit(bytes[i] & 0xf));
		}
		return buf.toString();
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	public static HashMap splitToMap(String text, String outerSeparator, String innerSeparator) {
		HashMap map = new HashMap();
		if (text == null || text.trim().length() == 0) {
			return map;
		}

		// Both separators are regular expressions, which is why parseKeyValues passes an escaped
		// pipe.
		String[] fields = text.split(outerSeparator);

		for (int i = 0; i < fields.length; i++) {
			// A field with no inner separator is skipped, and so is 'a=', because split drops its
			// empty tail; 'a=b=c' keeps only 'b'; a repeated key keeps its last value.
			String[] pair = fields[i].split(innerSeparator);
			if (pair == null || pair.length < 2)
				continue;
			map.put(pair[0],pair[1]);
		}
		return map;
	}

	public static HashMap parseKeyValues(String text) {
		return splitToMap(text,"\\|","=");
	}

	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len/2];
		// Two characters make one byte, so '0a' gives 10; an odd-length string makes charAt(i + 1)
		// throw.
		for (int i = 0; i < len; i+=2) {
			data[i/2] = (byte)
						((Character.digit(hex.charAt(i),16) << 4) +
						  Character.digit(hex.charAt(i+1),16));
		}
		return data;
	}
}
