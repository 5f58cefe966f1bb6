/*
 * Holds only an empty main method, so running it does nothing.
 */
package com.wm.app.prt.test;

public class TestTimeout {
    public static void main(String args[]) throws Exception {
    }
}
