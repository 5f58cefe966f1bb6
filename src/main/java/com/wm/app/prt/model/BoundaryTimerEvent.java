/*
 * Boundary event driven by a timer definition. It stores the definition in its IData form as the
 * TimerEventDefinition object itself rather than as a string.
 */
package com.wm.app.prt.model;

import com.wm.app.prt.model.timer.TimerEventDefinition;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class BoundaryTimerEvent extends BoundaryEvent {

	private TimerEventDefinition timerEventDef = null;
	
	public BoundaryTimerEvent() {
		super();
	}
	
	public BoundaryTimerEvent(boolean cancelActivity, TimerEventDefinition timerEventDef     ) {
		super(cancelActivity);
		this.timerEventDef = timerEventDef;
	}

	@Override
    public String getStepType () {
    	return "Boundary Timer Event";
    }
	
	public TimerEventDefinition getTimerEventDef() {
		return timerEventDef;
	}
	
	public void setTimerEventDef(TimerEventDefinition def) {
		timerEventDef = def;
	}
	
	/**
	 * Overrides the true default from BoundaryEvent, so this event does not need its activity to
	 * be running.
	 */
	@Override
	public boolean isActivityRunningRequired() {
			return false;
	}
        
 	@Override
	public IData getIData () {

		//read values from attributes of superclasses
		IData idata = super.getIData();
		IDataCursor idc = idata.getCursor();

		//save fields specific to this class
		IDataUtil.put(idc,"timerEventDef", getTimerEventDef());

		idc.destroy();
		return idata;
	}
	
	@Override
	public void setIData(IData idata) {		
		//write field values to superclass attributes
		super.setIData(idata);
		// A missing timerEventDef key leaves the current definition, which is null after the
		// no-argument constructor. A present value is cast back to TimerEventDefinition.
		IDataCursor idc = idata.getCursor();;

		//set specific fields of this class
		if (idc.first("timerEventDef"))
			setTimerEventDef((TimerEventDefinition) idc.getValue());

		idc.destroy();
	}
}
