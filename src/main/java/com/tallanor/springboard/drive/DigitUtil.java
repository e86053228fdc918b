/*
 * Static string helpers: a check for plain digit strings, a check for decimals with one inner
 * point, and a hex MD5 digest of the input after a fixed prefix.
 */
package com.tallanor.springboard.drive;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitUtil {

	/* 0-9-. */
	public static boolean isDecimal( String text ) {
		if ( text == null || text.length() < 1 ) {// 空字符串
			return false;
		}

		try {
			int index = text.indexOf( "." );// 第一个点的位置
			if ( index > 0 ) {

				if ( text.lastIndexOf( "." ) > index ) {
					return false;
				}

				return DigitUtil.isDigits( text.replace( ".", "" ) );
			}
		} catch ( Exception ex ) {
			// ignore
		}
		return false;
	}

	/* 0-9 */
	public static boolean isDigits( String text ) {
		if ( text == null || text.length() < 1 ) {// 空字符串
			return false;
		}
		Pattern regex = Pattern.compile( "^[0-9]*$" );
		Matcher match = regex.matcher( text );
		return match.matches();
	}

	/**
	 * Digests "TCN" plus the input as UTF-8. Each of the 16 bytes is masked to 0-255 and written
	 * as two lowercase hex digits, with a zero padding values below 0x10. Byte -1 gives "ff" and
	 * byte 5 gives "05", so the result always has 32 characters.
	 */
	public static String md5Hex(final String str) {
		byte messageDigest[] = null;
		String before = "TCN";
		before += str;
		try {
			MessageDigest alga = MessageDigest.getInstance( "MD5" );

			messageDigest = alga.digest( before.getBytes( "UTF-8" ) ); // 进行MD5加密返回16个字节
		} catch ( NoSuchAlgorithmException e ) {
			throw new RuntimeException( "NoSuchAlgorithmException", e );
		} catch ( UnsupportedEncodingException e ) {
			throw new RuntimeException( "UnsupportedEncodingException", e );
		}

		// If you just want the 32 character signature text
		StringBuilder sb = new StringBuilder( messageDigest.length * 2 );

		for ( byte i : messageDigest ) {
			int iVal = i & 0xFF;
			if ( iVal < 0x10 )
				sb.append( "0" );

			sb.append( Integer.toHexString( iVal ) );
		}

		return sb.toString();
	}
}
