/*
 * Runs the whole-process timeout of an instance, keyed by process id with a null step id and
 * iteration 0. createProcessTimer stores a TimerEntry, with the expiry either computed from the
 * fragment for "relative" timeouts or supplied by the caller, and start logs and schedules it.
 * restartProcessTimer schedules an entry again without storing anything. When the timer fires, pop
 * checks that the entry exists and lets the debugger park the timeout at the target step of the
 * fragment's timeout or error transition. Otherwise it passes control on as "processTimeout".
 * handle removes the entry and starts a new track on the timeout transition, or on the error
 * transition, or else fails the instance.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.util.ArrayUtils;

import java.util.Date;

public class ProcessTimeout extends Timeout {

	private final Date expires;
	
	public ProcessTimeout( String           processId,
			               ModelIdentifier  modelIdentifier,
			               Date             expires )
	{
		super(processId, modelIdentifier);
		this.expires  = expires;
	}
	
	/**
	 * The entry's step id and iteration are not kept; only process, model and expiry are.
	 */
	public ProcessTimeout( TimerEntry entry )
	{
		this( entry.getProcessId(),
			  entry.getModelIdentifier(),
			  entry.getExpires() );
	}
  
	public String toString()
	{
		return super.toString() + " Type=Process,Expires=" + this.expires;
	}
	
	/**
	 * Return time that this timer expires
	 * 
	 * @return time that this timer expires
	 */	
	public Date getExpires() {
		return expires;
	}
	
	/**
	 * Start a process timer
	 */
	public static synchronized void start(TimerEntry entry) {
		ModelIdentifier mid = entry.getModelIdentifier();
		String pid = entry.getProcessId();
 
		MessageLogger.logExecution(mid, pid, 5, 124, pid, "PROCESS", entry.getExpires().toString());
		schedule(entry.getExpires());
	}
	
	
	/**
	 * Process timer has popped. 
	 */
	public synchronized void pop() {
  
		MessageLogger.logExecution(this.modelIdentifier, this.processId, 5, 1301, this.processId);
		boolean isdebug = false;
		try {   
			// The lookup uses a null step and iteration 0, the same key that createProcessTimer
			// stores. If the lookup throws, the error is logged and handling continues.
			if ( Storage.hasTimerEntry(this.processId, null, 0, Storage.getModelQoS(this.modelIdentifier).isVolatileTracking(), PROCESS_TIMEOUT_TYPE) ) {
				//ok
			} else {
				return;
			}			
		} catch (ProcessException x) {
			MessageLogger.exceptionExecution(this.processId, 122, x, new Object[]{this.processId, "PROCESS"});
		}
		try {
			if ( Storage.isDebug(this.processId, this.modelIdentifier) ) {
				// The debugger follows the target step of the first fragment's timeout transition,
				// or of its error transition when there is no timeout transition.
				PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(this.modelIdentifier);
				PRTTransitionOutputDef transOutputDef = frag.timeout;
				if (transOutputDef==null) transOutputDef = frag.error;
				QualityOfService qos = Storage.getModelQoS(this.modelIdentifier);
				boolean volatileTracking = qos.isVolatileTracking();
				StepState stepState = Storage.getStepState( processId, transOutputDef.targetStepId, volatileTracking );
				String loopIter = "0";
				try { loopIter = String.valueOf(stepState.getLoopCounter()); } catch (Exception ex) {loopIter = "0";}
				String stepIter = "1";   
				try {
				     stepIter = String.valueOf(stepState.getTryCount()); 				
				} catch (Exception ex) {stepIter = "1";} 
				// The target step is registered as a new debugger track before the eligibility and
				// interrupt checks, which take the same loop and step values.
				DebugController.getInstance().addStepInNewTrack(
						processId, 
						this.modelIdentifier.getModelId(), 
						transOutputDef.targetStepId, 
						loopIter,
						stepIter,
						null, null, null, null, false);
				// a stopped timer waits (the timer thread pops it again until it is handled)
				if ( DebugController.getInstance().isStepEligible( this.processId, transOutputDef.targetStepId, Integer.parseInt(loopIter), Integer.parseInt(stepIter) ) ) {
					return;
				}
				isdebug = DebugController.getInstance().shouldInterrupt( this.processId, transOutputDef.targetStepId, loopIter, stepIter, false );
				if (isdebug) {
					storeContextForDebug();
					return;
				}
			}
		} catch (Exception debugE) {		
			// Any debugger failure is printed and logged, and the timeout then goes on to normal
			// handling.
			debugE.printStackTrace();
			MessageLogger.exceptionDebugger(5004, debugE, this.processId, "ProcessTimeout");
		}
		// No step id is passed, because the timeout belongs to the whole process.
		invokeHandleTimeout(this.processId, null, null, this.modelIdentifier, "processTimeout", null);	
	}
	
	/**
	 * Repeats the target-step and counter lookup from pop, so the stored context has the same
	 * step, loop and step iteration keys as the eligibility check. If a lookup throws
	 * ProcessException, it is logged and nothing is stored.
	 */
	private void storeContextForDebug() {
		try { 
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(this.modelIdentifier);
			PRTTransitionOutputDef transOutputDef = frag.timeout;
			if (transOutputDef==null) transOutputDef = frag.error;
			QualityOfService qos = Storage.getModelQoS(this.modelIdentifier);
			boolean volatileTracking = qos.isVolatileTracking();
			StepState stepState = Storage.getStepState( processId, transOutputDef.targetStepId, volatileTracking );
			String loopIter = "0";
			try { loopIter = String.valueOf(stepState.getLoopCounter()); } catch (Exception ex) {loopIter = "0";}
			String stepIter = "1";   
			try {
			     stepIter = String.valueOf(stepState.getTryCount()); 				
			} catch (Exception ex) {stepIter = "1";} 
			DebugStepContext dctx = new DebugStepContext();
			dctx.setProcessId(this.processId);
			dctx.setModelId((this.modelIdentifier).getModelId());
			dctx.setModelVersion((this.modelIdentifier).getModelVersion());
		    dctx.setTargetStepId( transOutputDef.targetStepId );
		    dctx.setUseOptVolTracking(true);
		    dctx.setInputExec( true );
		    dctx.setEvent(null);
		    dctx.setLoopIteration(loopIter);
		    dctx.setStepIteration(stepIter);
		    dctx.setTimeoutType("processTimeout");
	        DebugController.getInstance().markEligibleStep( this.processId, transOutputDef.targetStepId, dctx, loopIter, stepIter );						
		} catch (ProcessException e) {		
			MessageLogger.exceptionDebugger(5004, e, this.processId, "ProcessTimeout");
		}
	}
  
	public synchronized String render() {  
		return toString();
	}
	
	/**
	 * Process timer has popped, handle it.
	 * 
	 * @param modelIdentifier The model associated with this process timeout.
	 * @param pid The process timed out.
	 * @exception ProcessException 
	 */
	public static void handle(ModelIdentifier modelIdentifier, String pid)
	throws ProcessException
	{
		MessageLogger.logExecution(modelIdentifier, pid, 5, 433, pid);

		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();

		if(Storage.hasTimerEntry(pid, null, 0, volatileTracking, PROCESS_TIMEOUT_TYPE)) {
				PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

				// Remove the timer entry
				Storage.removeTimerEntry(pid, null, 0, qos.isVolatileTracking(), PROCESS_TIMEOUT_TYPE);

				//Get PRT Transition Output from the process timeout definition of the fragment
				PRTTransitionOutputDef transOutputDef = frag.timeout;

				//Check for the error transition 
				if(transOutputDef == null) {
					// check the error transition of the fragment
					transOutputDef = frag.error;
					// With neither a timeout nor an error transition, the failure is logged and
					// the instance is failed without a pipeline.
					if(transOutputDef == null) {
						MessageLogger.exceptionExecution(pid, 1312, 
								new ProcessException(PRTExceptionConstants.EXC_PT_PROCTIMEOUT,
											ArrayUtils.ary(modelIdentifier.getModelId(),pid)), new Object[]{pid, null});
						InstanceManager.requestFail(pid, modelIdentifier);
						return;
					}
				}
	      
				// Adds one track for the path that the transition below starts, before the event
				// is sent.
				InstanceManager.updateTrack(pid, 1, qos.isVolatileTracking(), frag, qos, null);
	      
				// Starts from no step pipeline; the exception info names "ProcessTimeout" with no
				// step and try 0.
				IData inPipe = ExceptionTransition.addExceptionInfoToPipe(null, "ProcessTimeout", null, 0, null);
	      
				String srcStepId  = null; //process-timeout-transition
	      
				// The event has no source step and a null try count, because the timeout is not
				// tied to any step.
				EventPublish.sendTx(pid, modelIdentifier, frag, srcStepId, frag.fragmentId, transOutputDef.targetStepId, 
						transOutputDef.destination, inPipe, qos.isVolatileTransitions(), true, null);
		}
	}

		
	/**
	 * Restart a process timer.
	 */
	public static void restartProcessTimer(TimerEntry timerEntry)
	{
		// Nothing is stored here, so the entry must already be in storage for handle to act when
		// the timer fires.
		start(timerEntry);
	}
	
	
	/**
	 * Compute process timeout and schedule when needed. 
	 * 
	 * @param pid
	 * @param frag
	 * @param qos
	 * @throws ProcessException
	 */		
	public static void createProcessTimer(String pid, PRTFragmentDef frag, QualityOfService qos)
	throws ProcessException
	{
		// Only "relative" timeouts are scheduled, and an entry that is already stored is reused
		// with its original expiry. Types other than "relative", "absolute" or null do nothing.
		ModelIdentifier modelIdentifier = frag.getModelIdentifier(); 
		String timerType = frag.getProcessTimeoutType();
		
		if (timerType!=null) {
			if (timerType.equals("relative"))
			{
				MessageLogger.logExecution(modelIdentifier, pid, 5, 450, pid);							

			    TimerEntry timerEntry = Storage.getTimerEntry(pid, null, 0, qos.isVolatileTracking(), PROCESS_TIMEOUT_TYPE);
				if(null == timerEntry) {
					// A null expiry means no deadline; this is logged and no entry is created or
					// scheduled.
					Date expires = TimeoutUtils.computeProcessExpiration(frag);
					if ( null == expires ) {
						MessageLogger.logExecution(modelIdentifier, pid, 5, 1300, pid, "PROCESS");
						return;
					}
					timerEntry = new TimerEntry( pid, null, Integer.valueOf(0), modelIdentifier, expires, PROCESS_TIMEOUT_TYPE );
					Storage.setTimerEntry(timerEntry, qos.isVolatileTracking());
				}
				start(timerEntry);					
			}  
			else if(timerType.equals("absolute")){  				
			 	// absolute timeouts are only logged, no timer is scheduled
			 	MessageLogger.logExecution(modelIdentifier, pid, 5, 451, pid, "process");  					 					 	
			}
		} else {
			MessageLogger.logExecution(modelIdentifier, pid, 5, 147, pid);
		}
	}
	
	
	/**
	 * Schedule a process timer with a given expiration time. 
	 * 
	 * @param pid
	 * @param expires
	 * @param modelIdentifier
	 * @param qos
	 * @throws ProcessException
	 */		
	public static void createProcessTimer(String pid, Date expires, ModelIdentifier modelIdentifier, QualityOfService qos) throws ProcessException
	{
		// The caller supplies the expiry directly and the timeout type is not checked. If an entry
		// already exists, its stored expiry is scheduled and the given date is ignored.
		MessageLogger.logExecution(modelIdentifier, pid, 5, 450, pid);							
		TimerEntry timerEntry = Storage.getTimerEntry(pid, null, 0, qos.isVolatileTracking(), PROCESS_TIMEOUT_TYPE);
		if(null == timerEntry)
		{
			timerEntry = new TimerEntry( pid, null, Integer.valueOf(0), modelIdentifier, expires, PROCESS_TIMEOUT_TYPE );
			Storage.setTimerEntry(timerEntry, qos.isVolatileTracking());
		}
		start(timerEntry);					
	}
}
