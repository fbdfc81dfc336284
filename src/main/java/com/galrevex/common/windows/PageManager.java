package com.galrevex.common.windows;

import java.util.*;

/**
 * ScreenManager's constructor empties this shared stack.
 */
public class PageManager {
	/** the pages shown as { layout, data }, the current one on top */
	public static final Stack<Object[]> stack = new Stack<>();

	public static int getStackSize() { return stack.size(); }
}
