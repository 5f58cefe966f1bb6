package com.wm.app.prt.model;

public class PRTPostWfStep extends PRTStepDef
{

	// Constructor

	public PRTPostWfStep()
	{
    transitionInputs.add( new PRTTransitionInputDef() );
	}
	
	// overrides

	public void setStepId(String stepId)
	{
		// The source step id is the step id minus its first 8 characters. Ids shorter than 8
		// throw.
		super.setStepId(stepId);
		((PRTTransitionInputDef) transitionInputs.get(0)).setSourceStepId( stepId.substring(8) );
	}

	public boolean isDeprecated()
	{
		return true;
	}
}
