/*
 * Placeholder entry point: the constructor and main do nothing.
 */
package com.wm.app.prt.test;

public class TestDebug {

	public TestDebug() {
	}

	public static void main(String[] argv) {
	}

}
