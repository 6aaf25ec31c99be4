/*
 * One static call that wraps android.util.Base64.encodeToString, so it works only where the
 * Android runtime is present.
 */
package com.pelvenia.mitgun;

import android.util.Base64;

/**
 * Base64 text of binary data, as the server expects it: standard alphabet,
 * no line breaks.
 */
public class Base64_old {

	public static String encodeBytes(byte[] source) {
		return Base64.encodeToString(source, Base64.NO_WRAP);
	}
}
