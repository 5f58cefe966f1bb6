/*
 * Start event whose step type label is "Start Signal Event".
 */
package com.wm.app.prt.model;

public class StartSignalEvent extends StartEvent {

	public String getStepType() {
		return "Start Signal Event";
	}
	
}
