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
		// The id is expected to start with POSTWF_STR and the rest names the source step;
		// "POSTWF_S1" gives "S1". A shorter id throws StringIndexOutOfBoundsException.
		super.setStepId(stepId);
		((PRTTransitionInputDef) transitionInputs.get(0)).setSourceStepId( stepId.substring(POSTWF_STR.length()) );
	}

	public boolean isDeprecated()
	{
		return true;
	}
}
