/*
 * Single-method callback that receives a raw byte array to parse.
 */
package com.pelvenia.mitgun.util;

public interface ResponseParser
{
	public void parseResponse(byte[] data);
}
