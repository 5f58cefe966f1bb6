/*
 * Transition metadata with a subprocess step iteration, which is appended to the type id and
 * carried through IData as a decimal string.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class SubprocessTransitionMetaData extends TransitionMetaData {

	private int subprocessStepIter = EventIdentifier.DFLT_SUBPROCESS_STEP_ITER;

	public SubprocessTransitionMetaData() throws ProcessException {
		super();
	}

	public int getSubprocessStepIter() {
		return subprocessStepIter;
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		this.subprocessStepIter = subprocessStepIter;
	}

	/**
	 * Example: base id "TX-FROM-s1" with step iter 4 gives "TX-FROM-s1:4". At the default of -1
	 * the suffix is left off.
	 */
	public String getTypeId() {
		return (subprocessStepIter == EventIdentifier.DFLT_SUBPROCESS_STEP_ITER)
				? super.getTypeId()
				: super.getTypeId() + ':' + subprocessStepIter;
	}

	/**
	 * Returns the base transition id without the step suffix; createEventIdentifier uses it as the
	 * event type.
	 */
	public String getTransitionTypeId() {
		return super.getTypeId();
	}

	public IData getIData() {
		IData emdData = super.getIData();
		IDataCursor emdDataCur = emdData.getCursor();
		emdDataCur.insertAfter("subprocessStepIter",
				Integer.toString(subprocessStepIter));
		emdDataCur.destroy();
		return emdData;
	}

	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();

		if (dataCur.first("subprocessStepIter")) {
			subprocessStepIter =
					Integer.parseInt((String) dataCur.getValue());
		}
		dataCur.destroy();
	}
}
