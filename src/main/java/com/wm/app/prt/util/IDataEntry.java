package com.wm.app.prt.util;

/**
 * One key and value of an IData as read from a version-4.0 stream by IDataFastBinCoder; the
 * decoder reuses one instance for every entry.
 */
public class IDataEntry {
	/**
	 * The decoder reuses one instance, so copy the key and value before the next entry is read.
	 */
	private String key;
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
