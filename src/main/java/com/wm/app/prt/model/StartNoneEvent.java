/*
 * Start event whose step type label is "Start None Event".
 */
package com.wm.app.prt.model;

public class StartNoneEvent extends StartEvent {

	public String getStepType() {
		return "Start None Event";
	}
	
}
