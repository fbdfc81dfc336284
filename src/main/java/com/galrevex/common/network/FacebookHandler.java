/*
 * Stores a Facebook app ID in a static field through its setter.
 */
package com.galrevex.common.network;

public class FacebookHandler {
	static String fbAppID;

	public static void setFBAppID(String id) { fbAppID = id; }
}
