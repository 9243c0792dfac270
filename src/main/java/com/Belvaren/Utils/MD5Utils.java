/*
 * MD5 as hex: each digest byte is masked to 0..255 and printed as two lowercase digits, so the
 * result is always 32 characters.
 */
package com.Belvaren.Utils;

import java.security.MessageDigest;

public class MD5Utils {

	/** 文本UTF-8字节的MD5，小写十六进制 */
	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
