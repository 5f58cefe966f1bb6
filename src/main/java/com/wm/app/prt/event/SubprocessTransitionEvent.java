/*
 * Transition event whose metadata is a SubprocessTransitionMetaData, so it also carries a
 * subprocess step iteration. The accessors cast the inherited metadata to that class.
 * getTransitionTypeId gives the type id without the step suffix.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;

public class SubprocessTransitionEvent extends TransitionEvent {

	public SubprocessTransitionEvent() throws ProcessException {
		super(new SubprocessTransitionMetaData());
	}

	public SubprocessTransitionEvent(SubprocessTransitionMetaData metadata) {
		super(metadata);
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		((SubprocessTransitionMetaData) metadata).setSubprocessStepIter(
				subprocessStepIter);
	}

	public int getSubprocessStepIter() {
		return ((SubprocessTransitionMetaData) metadata).getSubprocessStepIter();
	}

	public String getTransitionTypeId() {
		return ((SubprocessTransitionMetaData) metadata).getTransitionTypeId();
	}
}
