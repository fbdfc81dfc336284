/*
 * Holds three Twitter settings (a URL, a format and a prefix) in static fields, each filled by its
 * own setter.
 */
package com.galrevex.common.network;

public class TwitterHandler {
	static String twitterURL;
	static String twitterFormat;
	static String twitterPrefix;

	public static void setTwitterURL(String url) { twitterURL = url; }

	public static void setTwitterFormat(String format) { twitterFormat = format; }

	public static void setTwitterPrefix(String prefix) { twitterPrefix = prefix; }
}
