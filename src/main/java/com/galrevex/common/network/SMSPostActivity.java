/*
 * Keeps an SMS text prefix in a static field set through its setter.
 */
package com.galrevex.common.network;

public class SMSPostActivity {
	static String smsPrefix;

	public static void setSMSPrefix(String prefix) { smsPrefix = prefix; }
}
