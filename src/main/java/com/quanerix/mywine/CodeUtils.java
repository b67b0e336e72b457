/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * or null if the algorithm or charset is unavailable.
 */
package com.quanerix.mywine;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodeUtils {
	public static final String CHARSET = "UTF-8";

	public static String MD5Encode(String input) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes(CHARSET));
			byte[] bytes = messageDigest.digest();
			StringBuffer md5sb = new StringBuffer("");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i];
				// Java bytes are signed; adding 256 maps -1 to 255, which prints as ff.
				if (b < 0)
					b = 256 + b;
				// Values under 16 get a leading zero, so 10 becomes 0a and every byte yields two
				// characters.
				if (b < 16)
					md5sb.append("0");
				md5sb.append(Integer.toHexString(b));
			}
			return md5sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
