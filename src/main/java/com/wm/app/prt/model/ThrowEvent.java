/*
 * Abstract event with no members beyond those of Event.
 */
package com.wm.app.prt.model;

public abstract class ThrowEvent extends Event {

}
