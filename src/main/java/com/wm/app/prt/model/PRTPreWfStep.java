/*
 * A deprecated step whose single transition output points at a target step on the "workflow"
 * server, derived from the step's own id.
 */
package com.wm.app.prt.model;

public class PRTPreWfStep extends PRTStepDef
{

	// constructor

	public PRTPreWfStep()
	{
			// represents step immediately downstream
   outputs = new PRTStepOutputDef[1];
   outputs[0] = new PRTTransitionOutputDef();
	}

	// overrides

	public void setStepId(String stepId)
	{
		// Strips the length of PREWF_STR from the id, so "PREWF_S2" targets step "S2"; the cast
		// needs outputs[0] to stay a PRTTransitionOutputDef.
		super.setStepId(stepId);
		((PRTTransitionOutputDef)outputs[0]).targetStepId = stepId.substring(PREWF_STR.length());
    ((PRTTransitionOutputDef)outputs[0]).targetServerId = "workflow";
	}

	public boolean isDeprecated()
	{
		return true;
	}

}
