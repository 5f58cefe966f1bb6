package com.wm.app.prt.debugger;

/**
 * Metadata class representing a ProcessStep's ID
 * 
 * The goal of this class is to simplify the process of what kind of ID is being dealt with
 * 
 */

public class StepId
{
	/**
	 * The full Id of the current step.
	 */
	private String id;
	/**
	 * The id, modified if needed to take into account start/end and presub/postsub markers.
	 */
	private String baseId;

	/**
	 * Is this a container?
	 */
	private boolean isContainer = false;

	/**
	 * Is this a BPMN node (an id without an underscore)?
	 */
	private boolean isBpmn   = false;
	
	/**
	 * Is this a start or Pre-Submit marker node?
	 */
	private boolean isWmStart = false;
	/**
	 * Is this an end or Post-Submit marker node?
	 */
	private boolean isWmEnd   = false;
	/**
	 * Does this step loop?
	 */
	private boolean hasLoop = false;
	
	private String stepIter = "1";
	private String loopIter = "0";

	/**
	 * Defaults to loop iteration 0 and step iteration 1.
	 */
	public static StepId make(String fullStepId)
	{
		return StepId.make(fullStepId, "0","1");
	}

	public static StepId make(String fullStepId, int lIter,int sIter)
	{
		return StepId.make(fullStepId,Integer.toString(lIter),Integer.toString(sIter));
	}
	public static StepId make(String fullStepId, String lIter, String sIter)
	{
		// Returns null, not an exception, for a null or empty id.
		return fullStepId != null && fullStepId.length() > 0 ? 
				 new StepId(fullStepId,lIter,sIter) : null;
	}

	private StepId(String fullStepId, String lIter, String sIter)
	{
		this.id = fullStepId;
		this.baseId = fullStepId;
		this.loopIter = lIter;		
		this.stepIter = sIter;
		// Any id whose first character is "C" counts as a container, whatever else it holds.
		if (id.startsWith("C")) this.isContainer = true;
		if (id.contains("_")){
			this.isBpmn = false;
			// For "X_Start" or "X_End" the base is the part before the first underscore, e.g.
			// "S3_Start" gives "S3".
			if (id.endsWith("Start")){
				this.isWmStart = true;
				this.baseId = id.substring(0,id.indexOf("_"));
			}else if (id.endsWith("End")){
				this.isWmEnd = true;
				this.baseId = id.substring(0,id.indexOf("_"));
			}else // handle presub/postsub
			if (id.startsWith("PRESUB")){
				this.isWmStart = true;
				this.baseId = id.substring(id.indexOf("_")+1);
			}else if (id.startsWith("POSTSUB")){
				this.isWmEnd = true;
				this.baseId = id.substring(id.indexOf("_")+1);
			}
		}else {
			this.baseId = id;
			this.isBpmn = true;
		}
	}

	public String getId()
	{
		return this.id;
	}

	/**
	 * Get the ID of the step without its start/end or presub/postsub marker
	 */
	public String getBaseId()
	{
		return this.baseId;
	}


	/**
	 * Does this Id represent a BPMN Extension Node?
	 */ 
	public boolean isBpmn()
	{
		return this.isBpmn;
	}

	/**
	 * Is this a Container?
	 */
	public boolean isContainer()
	{
		return this.isContainer;
	}

	/**
	 * Is this a start or Presub marker node?
	 */
	public boolean isWmStart()
	{
		return this.isWmStart;
	}

	/**
	 * Is this an end or Postsub marker node?
	 */
	public boolean isWmEnd()
	{
		return this.isWmEnd;
	}

	@Override
	public boolean equals(Object o)
	{

		boolean equals = false;
		if (o != null)
		{
			// A plain String with the same full id also counts as equal, so equality is not
			// symmetric.
			if ((o instanceof java.lang.String) && this.id.equals(o)) equals = true;
			else if ((o instanceof com.wm.app.prt.debugger.StepId) && this.id.equals(((StepId)o).getId())) equals = true;
		}
		return equals;
	}
	/**
	 * Agrees with equals: the full id only (also the hash of an equal String).
	 */
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
	public boolean isHasLoop() {
		return hasLoop;
	}
	public void setHasLoop(boolean hasLoop) {
		this.hasLoop = hasLoop;
	}
	@Override
	public String toString(){
		// Example: "S3_Start" with loop 0 and iteration 1 prints "S3_Start:loop0:iter1".
		return this.id+":loop"+this.loopIter+":iter"+this.stepIter;
	}
	public String getStepIter() {
		return stepIter;
	}
	public void setStepIter(String stepIter) {
		this.stepIter = stepIter;
	}
	public String getLoopIter() {
		return loopIter;
	}
	public void setLoopIter(String loopIter) {
		this.loopIter = loopIter;
	}
}
