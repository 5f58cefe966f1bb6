/*
 * Supplies English-locale lookups with the base debugger messages, overriding nothing.
 */
package com.wm.app.prt.resources;

public class DebuggerMessageBundle_en extends DebuggerMessageBundle {
}
