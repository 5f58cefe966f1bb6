/*
 * Runs the timeout on a join step of a process instance. createJoinTimer works out the expiry for
 * "relative" timeouts and stores a TimerEntry keyed by process, step, step iteration and the join
 * type. start then logs that entry and schedules it. When the timer fires, pop checks that the
 * entry still exists and lets the debugger park the timeout. Otherwise it passes control to
 * invokeHandleTimeout as "joinTimeout". handle runs under the step lock and re-checks the entry
 * against the step's current try count. It then advances the try count and removes the entry. It
 * picks the exit in this order: timeout transition, boundary error event, error transition, or
 * else a request to fail the instance.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepDispatcherContext;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.util.ArrayUtils;

import java.util.Date;

public class JoinTimeout extends Timeout {

	/**
	 * Together with processId, the step id and iteration are the key that pop uses to look up the
	 * stored join entry.
	 */
	private final String   stepId;
	private final Integer stepIter;
	private final Date     expires;
  
	public JoinTimeout( String           processId,
			                ModelIdentifier  modelIdentifier,
			                String           stepId,
			                Integer          stepIter,
			                Date             expires )
	{
		super(processId, modelIdentifier);
		this.stepId   = stepId;
		this.stepIter = stepIter;
		this.expires  = expires;
	}
	
	/**
	 * Rebuilds a timer from a stored entry, taking its process, model, step, iteration and expiry.
	 */
	public JoinTimeout( TimerEntry entry )
	{
		this( entry.getProcessId(),
			  entry.getModelIdentifier(),
			  entry.getStepId(),
			  entry.getStepIter(),
			  entry.getExpires() );
	}
  
	public String toString()
	{
		return super.toString() + ",Type=Join, SID=" + this.stepId + ",ITER=" + this.stepIter + ",Expires=" + this.expires;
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
	 * Only the expiry reaches schedule; this method does not write the entry, so callers store it
	 * first. Because it is static synchronized, calls from every join timer share the class lock.
	 */
	public static synchronized void start(TimerEntry entry) {
  
		ModelIdentifier mid = entry.getModelIdentifier();
		String pid = entry.getProcessId();
		String sid = entry.getStepId();
 
		// The expiry must be non-null here; createJoinTimer returns before it creates an entry
		// whose expiry is null.
		MessageLogger.logExecution(mid, pid, 5, 124, pid, sid, entry.getExpires().toString());
		schedule(entry.getExpires());
	}
	
	
	/**
	 * Join timer has popped. 
	 */
	public synchronized void pop() {
  
		MessageLogger.logExecution(this.modelIdentifier, this.processId, 5, 1303, this.processId, this.stepId);
		boolean isdebug = false;
		try {
			// A missing entry means the timeout was already handled or removed, so this pop is
			// dropped. If the lookup itself throws, the error is logged and handling continues as
			// if the entry existed.
			if (Storage.hasTimerEntry(this.processId, this.stepId, this.stepIter, Storage.getModelQoS(this.modelIdentifier).isVolatileTracking(), JOIN_TIMEOUT_TYPE)) {
				//ok
			} else {
				return;
			}
		} catch (ProcessException x) {
			MessageLogger.exceptionExecutionStep(this.processId, this.stepId, this.stepIter, 122, x, new Object[]{this.processId, this.stepId});			
		}
		try {
			if ( Storage.isDebug(this.processId, this.modelIdentifier) ) {
				// When the debugger interrupts here, the context is stored and the timeout is not
				// handled now; it is resumed later from that stored context. A stopped timer waits
				// (the timer thread pops it again until it is handled).
				if ( DebugController.getInstance().isStepEligible( this.processId, this.stepId, 0, this.stepIter.intValue() ) ) {
					return;
				}
				// Loop iteration is always "0" for join timeouts; storeContextForDebug uses the
				// same keys, so later checks match.
				isdebug = DebugController.getInstance().shouldInterrupt( this.processId, this.stepId, "0", String.valueOf(this.stepIter), false );
				if ( isdebug ) {
					storeContextForDebug();
					return;
				}
			}
		} catch (Exception debugE) {		
			// Debugger errors are only logged, and control falls through to the normal timeout
			// handling.
			MessageLogger.exceptionDebugger(5004, debugE, this.processId, this.stepId);
		}
		// The step iteration is not passed on; handle reads the step's current try count from
		// storage instead.
		invokeHandleTimeout( this.processId, this.stepId, null, this.modelIdentifier, "joinTimeout", null);		
	}    
	
	/**
	 * Records a debugger context that resumes the timeout at this step, with loop "0" and this
	 * timer's iteration, the same keys that pop checks.
	 */
	private void storeContextForDebug() {
		
		DebugStepContext dctx = new DebugStepContext();
		dctx.setProcessId(this.processId);
		dctx.setModelId((this.modelIdentifier).getModelId());
		dctx.setModelVersion((this.modelIdentifier).getModelVersion());
	    dctx.setTargetStepId( this.stepId );
	    dctx.setUseOptVolTracking(true);
	    dctx.setInputExec( true );
	    dctx.setEvent(null);
	    dctx.setLoopIteration("0");
	    dctx.setStepIteration(String.valueOf(this.stepIter));
	    dctx.setTimeoutType("joinTimeout");
        DebugController.getInstance().markEligibleStep( this.processId, this.stepId, dctx, "0", String.valueOf(this.stepIter) );				
	}
  
	public synchronized String render() {  
		return toString();
	}

	/**
	 * Handles an expired join for step sid. The step is locked for the whole body, and the finally
	 * block unlocks it even after an early return or an exception. Nothing is done unless an entry
	 * exists for the step's current try count, so a pop that arrives after the count has moved on
	 * does nothing.
	 */
	public static void handle(ModelIdentifier modelIdentifier, String pid, String sid) throws ProcessException
	{
		MessageLogger.logExecution(modelIdentifier, pid, 5, 431, pid, sid);
  
		QualityOfService qos             = Storage.getModelQoS(modelIdentifier);
		boolean          volatileTracking = qos.isVolatileTracking();
		ProcessData      stack           = Storage.getProcessStack(pid, volatileTracking);
		// When no process stack is stored, the instance is treated as not debugging.
		boolean          isdebug         = stack != null && stack.isDebug(); 
		
		try {
			Storage.setStepLocked(pid, sid);
  
			StepState stepState = Storage.getStepState(pid, sid, volatileTracking);
			// This count is captured before the increment below; it is the key for removing the
			// entry and the try value in the audit, the pipeline and sendTx.
			Integer tryCount = stepState.getTryCount();
  
			if (Storage.hasTimerEntry(pid, sid, tryCount, volatileTracking, JOIN_TIMEOUT_TYPE)) {
  
				PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
				BaseStep   step = frag.getStep(sid);
				IData pipe = null;
				String logsid = step.getLogSid();
  
				AuditStep.logStepExpire(qos, modelIdentifier, pid, logsid, tryCount, true, step.getIsStart());
  
				// debug support
				if ( isdebug )  {
					String loopCounter = "0";
					// If reading a counter fails, it falls back to loop "0" and try "1".
					try { loopCounter = String.valueOf(stepState.getLoopCounter()); } catch (Exception ex) {loopCounter = "0";}
					String stepCounter = "1";   
					try {
					     stepCounter = String.valueOf(stepState.getTryCount()); 				
					} catch (Exception ex) {stepCounter = "1";}
					DebugController.getInstance().logStepStatus( pid, sid, loopCounter, stepCounter, false, new Date().getTime(), 0l, 1 );
                    DebugController.getInstance().logStepStatus( pid, sid, loopCounter, stepCounter, false, 0l, new Date().getTime(), 64 ); 
				}
  
				// The count is advanced and saved before the entry is removed. For example,
				// tryCount 2 becomes 3 and the entry keyed by 2 is removed, so a repeated call
				// looks up 3, finds no entry and exits.
				stepState.setTryCount(stepState.getTryCount() + 1);
  
				Storage.saveStepState(stepState, volatileTracking);
  
				// remove timer entry
				Storage.removeTimerEntry(pid, sid, tryCount, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);
      
				//Default output
				pipe = StepDispatcherContext.getPipe(pid, sid, qos, stepState, frag);
      
				// Tags the pipeline with "JoinTimeout", the log step id and the try count from
				// before the increment.
				pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "JoinTimeout", logsid, tryCount, null);
      
				// if the step has a timeout transition defined, do that.
				// if the step has a ERROR transition defined but not a timeout
				//  		transition, do that.
				// if neither of those are found... default behavior is to just throw fault and terminate.
				boolean takeTimeoutTransition = false;
      
				// These flags only choose the handleDeadPath arguments at the end; logtrans is
				// cleared for process-error transitions so that no transition log is written.
				boolean takeStepErrorTransition = false;
  
				boolean logtrans = true;
  
				// Get PRT Transition Output
				PRTTransitionOutputDef transOutputDef = step.getStepOrProcTimeoutTrans();
				// A transition can come back here even when the step's own getTimeoutTransition is
				// null; in that case neither flag is set and the last handleDeadPath call runs.
				if(transOutputDef == null)
				{
					// Handle Boundary Error Event
					BoundaryErrorEvent boundaryEvent = BoundaryEventHandler.getBoundaryErrorEvent(step);
					// A boundary error event comes before any error transition and ends handling
					// here. By this point the try count has already been saved and the entry
					// removed.
					if(boundaryEvent != null)
					{
						String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(sid, pid, boundaryEvent, stack, frag);
						// Only a step that sits inside a container is passed as the contained
						// step.
						BaseStep containedStepDef = step.getContainerId() != null ? step : null;
						BoundaryEventHandler.handleTransitions(frag, boundaryEventPid, containedStepDef, boundaryEvent, pipe, qos, isdebug);
						return;
					}
					// no timeout transition, get error transition
					transOutputDef = step.getErrorTransitionPrioritized();
					// With no timeout transition, boundary event or error transition, the expiry
					// is logged and the instance is failed with the pipeline. The fragment decides
					// whether unhandled failures escalate.
					if (transOutputDef==null) {
						// no timeout transition, no error transition, Time Out 
						MessageLogger.exceptionExecutionStep(pid, sid, tryCount, 1312, new ProcessException(PRTExceptionConstants.EXC_PT_JOINTIMEOUT, ArrayUtils.ary(modelIdentifier.getModelId(), pid, sid)), new Object[]{pid, sid});
						InstanceManager.requestFail(pid, modelIdentifier, frag.escalateUnhandledFailures(), pipe);
		                return;
					} else {
						if (transOutputDef.type==PRTTransitionOutputDef.STEP_ERROR) {
							takeStepErrorTransition = true;
						}
						// Compensating and container-error transitions are logged against the
						// container id instead of the step.
						if (transOutputDef.type==PRTTransitionOutputDef.COMPENSATING||transOutputDef.type==PRTTransitionOutputDef.CONTAINER_ERROR) {
							logsid = step.getContainerId(); // pseudo-step
							takeStepErrorTransition = true;
						}
						if (transOutputDef.type==PRTTransitionOutputDef.PROCESS_ERROR) {
							// this is a loop container
							logtrans = false; // no log transition here!
						}						
					}
				} else {
					// timeout transition specified
					if(step.getTimeoutTransition() != null){
						takeTimeoutTransition = true;
					}
				}
  
				// the live paths waiting at the join go on as the one path the join's exit takes
				int live = Math.max(StepDispatcher.liveTracks(pid, sid, null, volatileTracking), 0);
				// dequeue and destroy externally queued events
				Storage.dequeueStepEvents(pid, sid, qos.isVolatileTracking());
				
				if(logtrans)
				{
					TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, tryCount, logsid, transOutputDef);
				}
  
				// If the transition is from a loop container, continue from the container's start step
				String pipeSid = sid;
				// step is reassigned here, so the handleDeadPath calls below act on the
				// container's start step. The exception info keeps logsid, which is the container
				// id set above, but uses the start step's try count.
				if(transOutputDef.type == PRTTransitionOutputDef.COMPENSATING) // the pseudo-container step!
				{
					// build the pipeline from the container's start step
					step          = step.getContainerStartStep();
					pipeSid          = step.getStepId();
					stepState = Storage.getStepState(pid, pipeSid, volatileTracking);
                    pipe          = StepDispatcherContext.getPipe(pid, pipeSid, qos, stepState, frag);
                    pipe          = ExceptionTransition.addExceptionInfoToPipe(pipe, "JoinTimeout",  logsid, stepState.getTryCount(), null);
				}

				// The track count is adjusted before the transition event is sent.
				InstanceManager.updateTrack(pid, 1 - live, volatileTracking, frag, qos, pipe);
				EventPublish.sendTx(pid, modelIdentifier, frag, pipeSid, frag.fragmentId, transOutputDef.targetStepId, transOutputDef.destination, pipe, qos.isVolatileTransitions(), true, tryCount);
      
				// The three handleDeadPath calls differ only in their first two arguments. A
				// timeout transition skips the job, a step or container error abandons, and any
				// other transition does neither.
				if(takeTimeoutTransition)
				{
					StepDispatcherAgent.handleDeadPath(false /*abandon*/, true /*skip job*/, false /*no remove process entry */, false, null, pid, step, qos, isdebug); 
					return;
				}
      
				if(takeStepErrorTransition)
				{
					StepDispatcherAgent.handleDeadPath(true /*abandon*/, false /*skip job*/, false /*no remove process entry*/, false, null, pid, step, qos, isdebug); 
					return;
				}
      
				StepDispatcherAgent.handleDeadPath(false /*abandon*/, false /*no skip job*/, false /*no remove process entry*/, false, null, pid, step, qos, isdebug); 
			}
		} finally {
			Storage.setStepUnlocked(pid, sid);
		}
	}
  
	/**
	 * Only "relative" timeouts get a timer. An existing entry for the same step and iteration is
	 * rescheduled with its stored expiry rather than recomputed. Any timeout type other than
	 * "relative", "absolute" or null does nothing, not even logging.
	 */
	public static void createJoinTimer(String pid, PRTFragmentDef frag, BaseStep step, Integer stepIter, IData pipe, QualityOfService qos) throws ProcessException {
  
		ModelIdentifier modelIdentifier = frag.getModelIdentifier(); 

		String sid = step.getStepId(); 
		String timerType = step.getTimeoutType();
  
		if (timerType!=null) {
  
			if (timerType.equals("relative")) {					

				MessageLogger.logExecution(modelIdentifier, pid, 5, 448, pid, sid);							

				TimerEntry timerEntry = Storage.getTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);

				if (timerEntry==null) {
  
					// A null expiry means no deadline could be worked out; this is logged, and
					// nothing is stored or scheduled.
					Date expires = TimeoutUtils.computeJoinExpiration(pipe, step);
					
					if(expires == null)
					{
						MessageLogger.logExecution(modelIdentifier, pid, 5, 1300, pid, sid);
						return;
					}
					timerEntry = new TimerEntry( pid, sid, stepIter, modelIdentifier, expires, JOIN_TIMEOUT_TYPE );					
					Storage.setTimerEntry(timerEntry, qos.isVolatileTracking());		
				}
				// Reached whether the entry was just stored or already existed.
				start(timerEntry); 
			} else if (timerType.equals("absolute")) {
  
				// absolute timeouts are only logged, no timer is scheduled
				MessageLogger.logExecution(modelIdentifier, pid, 5, 451, pid, sid);
			}
		} else {
			MessageLogger.logExecution(modelIdentifier, pid, 5, 148, pid, sid);
		}
	}	
}
