package com.wm.app.prt.storage;

/**
 * One entry of an instance's suspension list: a step that was held back while the instance was
 * suspended and is to be run again on resume (a row of PRTSTEPSUSPENSION).
 */
public class StepSuspension
{
	private final String instanceId;

	private final String stepId;

	/**
	 * Server that pushed the entry; null when not known.
	 */
	private final String serverId;

	/**
	 * Stores the values as given with no checks. serverId may be null when the pushing server is
	 * not known.
	 */
	public StepSuspension(String instanceId, String stepId, String serverId)
	{
		this.instanceId = instanceId;
		this.stepId = stepId;
		this.serverId = serverId;
	}

	public String getInstanceId()
	{
		return instanceId;
	}

	public String getStepId()
	{
		return stepId;
	}

	public String getServerId()
	{
		return serverId;
	}

	/**
	 * The step id, so a printed list shows the suspended steps.
	 */
	public String toString()
	{
		// Returns null when the entry was built with a null step id.
		return stepId;
	}
}
