/*
 * Start event whose step type label is "Start Message Event".
 */
package com.wm.app.prt.model;

public class StartMessageEvent extends StartEvent {

	public String getStepType() {
		return "Start Message Event";
	}
	
}
