/*
 * A task whose step type label is the string "Service Task".
 */
package com.wm.app.prt.model;

public class ServiceTask extends Task
{

	public String getStepType()
	{
		return "Service Task";
	}


}
