package com.wm.app.prt.util;

/**
 * Entry of an {@link IDataCoderHash} bucket chain.
 */
final class IDataCoderHashEntry {
	/**
	 * Key's hash code at insertion time, compared before the key itself.
	 */
	int hc;
	Object key;
	int value;
	IDataCoderHashEntry next;
}
