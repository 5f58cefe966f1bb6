/*
 * A task whose step type label is the string "Send Task".
 */
package com.wm.app.prt.model;

public class SendTask extends Task
{

	public String getStepType()
	{
		return "Send Task";
	}

}
