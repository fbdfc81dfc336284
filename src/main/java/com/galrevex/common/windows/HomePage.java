/*
 * Holds the home link that NetworkHandler records from a code-0 feed response.
 */
package com.galrevex.common.windows;

public class HomePage {
	public static String link;
}
