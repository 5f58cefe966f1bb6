/*
 * A gateway whose step type label is the string "Parallel Gateway".
 */
package com.wm.app.prt.model;

public class ParallelGateway extends Gateway
{

	public String getStepType()
	{
		return "Parallel Gateway";
	}


}
