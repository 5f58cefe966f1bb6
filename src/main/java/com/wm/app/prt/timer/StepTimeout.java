/*
 * Schedules, cancels and fires timeouts for single steps, covering both a step's own timeout and a
 * boundary timer event attached to a step. createStepTimer stores a TimerEntry, or reuses one
 * already stored, and start schedules its expiry on the in-process timer thread. A StepTimeout is
 * rebuilt from a stored entry, and pop checks the debugger before dispatching through
 * invokeHandleTimeout. handle then kills an interrupted step, runs the timeout or boundary
 * transitions and removes the entry. Boundary timer entries are keyed by the event's id with
 * iteration 1, while a step's own entries use the step id and its iteration. A static map shared
 * by every instance turns event ids back into attached step ids.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepDispatcherContext;
import com.wm.app.prt.StepInvoke;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StepTimeout extends Timeout
{
    /**
     * For a boundary timer this is the step the event is attached to, not the event's own id.
     */
    protected final String stepId;
    private final Date expires;
    private final IData pipe;
    private final BoundaryTimerEvent timerEvent;
    /**
     * The key is the model identifier's string with the timer event id appended, and the value is
     * the attached step id. It is shared across all instances and models and is filled by
     * loadMapping.
     */
    private static ConcurrentMap<String,String> attachedToStepMap = new ConcurrentHashMap<String,String>();
    /**
     * The caller supplies an already resolved step id; timerEvent is null for a step's own
     * timeout.
     */
    public StepTimeout (
        String processId,
        ModelIdentifier modelIdentifier,
        String stepId,
        BoundaryTimerEvent timerEvent,
        Date expires,
        IData pipe)
    {
        super(processId, modelIdentifier);
        this.stepId = stepId;
        this.timerEvent = timerEvent;
        this.expires = expires;
        this.pipe = pipe;
    }

    /**
     * Rebuilds a timeout from a stored entry and restores its pipeline from the step's saved
     * state.
     */
    public StepTimeout (
        TimerEntry timerEntry)
    {
        super(timerEntry.getProcessId(),
              timerEntry.getModelIdentifier());

        // A boundary timer's entry carries the timer event's id, mapped here to the step it is
        // attached to; a step's own timeout is stored under the step's id and has no event.
        String attached = getAttachedToStepId(timerEntry.getModelIdentifier(), timerEntry.getStepId());
        this.stepId = attached != null ? attached : timerEntry.getStepId();
        this.timerEvent = attached != null ? getBoundaryTimerEvent(timerEntry.getStepId()) : null;
        this.expires = timerEntry.getExpires();
        // This must run after stepId is assigned, because getStepPipe reads this.stepId rather
        // than the entry's id; the pipe is null if the lookup fails.
        this.pipe = getStepPipe(timerEntry);
    }

    public String toString()
    {
        return super.toString() + ",Type=Step, SID=" + stepId + ",Expires=" + expires;
    }

    public Date getExpires()
    {
        return expires;
    }

    public IData getPipe()
    {
        return pipe;
    }
    
    
    /**
     * The boundary timer event with this id, looked up in every fragment of the model.
     */
    private BoundaryTimerEvent getBoundaryTimerEvent(String timerStepId){
        BaseStep evt = ModelIndexer.findStepFromFrags(modelIdentifier, timerStepId, null);
        // Returns null when the id is unknown or names a step that is not a boundary timer.
        return evt instanceof BoundaryTimerEvent ? (BoundaryTimerEvent) evt : null;
    }
    
    /**
     * Restores the step's saved pipeline from its stored StepState, its fragment and the model's
     * QoS. Any exception yields null, so the timeout can still be built and fired without a pipe.
     */
    private IData getStepPipe(TimerEntry timerEntry) {

        try {
            QualityOfService qos = Storage.getModelQoS(this.modelIdentifier);
            boolean volatileTracking = qos.isVolatileTracking();
            StepState stepState = Storage
                    .getStepState(timerEntry.getProcessId(), this.stepId, volatileTracking);
            PRTFragmentDef frag = ModelIndexer.getFragmentForStep(this.modelIdentifier, this.stepId);
            return StepDispatcherContext.getPipe(timerEntry.getProcessId(), this.stepId, qos,
                    stepState, frag);
        } catch (Exception x) {
            return null;
        }
    }
    /**
     * It synchronizes on the class, the same lock start uses. Because put overwrites keys,
     * reloading a model repeatedly gives the same map.
     */
    private synchronized static void loadMapping(ModelIdentifier mid){
        // the steps of every fragment of the model, each looked up in the fragment that holds it
        for (Object o : ModelIndexer.getSteps(mid))
        {
            List<BoundaryEvent> boundaryEvents = ((BaseStep) o).getBoundaryEvents();
            // A step whose boundary event list is null is skipped.
            for (int i = 0; boundaryEvents != null && i < boundaryEvents.size(); i++){
                BoundaryEvent evt = boundaryEvents.get(i);
                if(evt instanceof BoundaryTimerEvent){
                    // When the attached id is not a step of the model, the mapping points at the
                    // id with "_Start" appended instead.
                    String sid = evt.getAttachedToStepId();
                    attachedToStepMap.put(mid.toString()+evt.getStepId(), ModelIndexer.getFragmentForStep(mid, sid) != null ? sid : sid+"_Start");
                }
            }
        }
    }
    /**
     * A miss reloads the whole model's mapping once; if the id is still unknown afterwards (a
     * step's own timeout), null is returned.
     */
    private static String getAttachedToStepId(ModelIdentifier mid, String timerStepid){
        String sid = attachedToStepMap.get(mid.toString()+timerStepid);
        // Misses are not recorded, so each lookup for a step's own timeout id reloads the model's
        // mapping again.
        if(sid==null){
            loadMapping(mid);    
        }
        return  attachedToStepMap.get(mid.toString()+timerStepid);
    }
    /**
     * The entry must already be stored before this is called; both createStepTimer variants call
     * setTimerEntry before start when they create an entry.
     */
    public synchronized static void start(TimerEntry timerEntry)
    {
        ModelIdentifier mid = timerEntry.getModelIdentifier();
        String pid = timerEntry.getProcessId();
        String sid = timerEntry.getStepId();
        MessageLogger.logExecution(mid, pid, 5, 124, pid, sid, timerEntry.getExpires().toString());
        // Only the expiry date is handed to the timer thread, not the entry.
        schedule(timerEntry.getExpires());
    }

    public static void stop(String processId, String stepId, Integer stepIter, boolean volatileTracking) 
            throws ProcessException {
        
        ModelIdentifier mid = Storage.getModelId(processId);
        // When the process has no model id, nothing is logged and no entry is removed.
        if (mid == null) {
            return;
        }

        // For a boundary timer id the logged step is the attached step; for a step's own id the
        // lookup yields null.
        MessageLogger.logExecution(mid, processId, 5, 1309, processId,getAttachedToStepId(mid,stepId));            

        // stepId and stepIter must match the stored key, so a boundary timer is stopped with the
        // event's id and iteration 1.
        Storage.removeTimerEntry(processId, stepId, stepIter, volatileTracking, STEP_TIMEOUT_TYPE);

    }

    /**
     * For a boundary timer in a debugged process, this can return without dispatching, leaving the
     * timeout to the debugger. Otherwise it dispatches with classification "stepTimeout", the
     * resolved step id and the restored pipe.
     */
    public synchronized void pop()
    {
        MessageLogger.logExecution(modelIdentifier, processId, 5, 1302, processId, stepId);
        try{
            if (timerEvent != null && Storage.isDebug(this.processId, this.modelIdentifier)) {
                   // the boundary event joins the run on a copy of its step's track, so it can stop
                   DebugController.getInstance().addStepInNewTrack(processId, modelIdentifier.getModelId(), timerEvent.getStepId(), null, null, processId, stepId);
                   // a stopped timer waits for the debugger (the timer thread pops it again until it is handled)
                   if (DebugController.getInstance().isStepEligible(processId, timerEvent.getStepId(), 0, 1)) {
                      return;
                   }
                   if(DebugController.getInstance().shouldInterrupt(
                           processId, timerEvent.getStepId(), "0", "1", false)){
                      storeContextForDebug();
                      return;
                   }
            }
        }catch(Exception x){
             // A failure in the debugger checks is logged, and the timeout is still dispatched
             // below.
             MessageLogger.exceptionDebugger(5004,
                                                x,
                                                processId,timerEvent.getStepId()); 
        }
        invokeHandleTimeout(processId, this.stepId,timerEvent, modelIdentifier, "stepTimeout",pipe);
        
    }
    /**
     * Registers the timeout with the debugger as an eligible step, using loop iteration "0" and
     * step iteration "1". The context targets the attached step and is keyed by the event's id. It
     * is reached only when timerEvent is non-null.
     */
    private void storeContextForDebug(){

        DebugStepContext dctx = new DebugStepContext();
        dctx.setProcessId(processId);
        dctx.setModelId(modelIdentifier.getModelId());
        dctx.setModelVersion(modelIdentifier.getModelVersion());
        dctx.setTargetStepId(stepId);
        dctx.setUseOptVolTracking(true);
        dctx.setInputExec(true);
        dctx.setEvent(timerEvent);
        dctx.setLoopIteration("0");
        dctx.setStepIteration("1");
        dctx.setTimeoutType("stepTimeout");
        DebugController.getInstance().markEligibleStep(processId,timerEvent.getStepId(), dctx,"0","1");
      
    }

    /**
     * Renders the same text as toString.
     */
    public synchronized String render()
    {
        return toString();
    }

    /**
     * Applies an expired timeout. sid is the step, which is the attached step for a boundary
     * timer, and timerEvent is null for the step's own timeout.
     */
    public static void handle (
        ModelIdentifier modelIdentifier,
        String pid,
        String sid,
        BoundaryTimerEvent timerEvent,
        IData inPipe)
        throws ProcessException
    {
        MessageLogger.logExecution(modelIdentifier, pid, 5, 432, pid, sid);
        PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
        BaseStep stepDef = frag.getStep(sid);
        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        boolean volatileTracking = qos.isVolatileTracking();
        ProcessData stack=Storage.getProcessStack(pid, volatileTracking);
        boolean isDebug = stack != null && stack.isDebug();
        
        StepState stepState = Storage.getStepState(pid, sid, volatileTracking);
        String logsid = stepDef.getLogSid();

        // The iteration is one less than the try count, so a step on its first try (try count 1)
        // uses iteration 0 in the entry lookup, the audit and the transitions.
        Integer stepIter = stepState.getTryCount() - 1;

        // The StepTimeout exception record is added to the pipe before the entry check, so it is
        // built even when the method then returns.
        inPipe = ExceptionTransition.addExceptionInfoToPipe(
                     inPipe,
                     "StepTimeout",
                     logsid,
                     stepIter,
                     null);

        // A missing entry means the timeout was consumed: its step ended (and removed it) or
        // another thread or node handled it, so returning here avoids running the transitions
        // twice. Boundary timers always use iteration 1.
        if (timerEvent != null) {
            if ( !Storage.hasTimerEntry(pid, timerEvent.getStepId(), 1, volatileTracking, STEP_TIMEOUT_TYPE) ) {
                return; 
            }
        }else {
            if ( !Storage.hasTimerEntry(pid, sid, stepIter, volatileTracking, STEP_TIMEOUT_TYPE) ) {
                return; 
            }
        }
        // Only an interrupting timer stops the running activity; a non-interrupting one lets it
        // run on beside the event's paths.
        boolean interrupting = timerEvent == null || timerEvent.isCancelActivity();
        if (interrupting) {
            // The step is killed before any transition is taken.
            StepInvoke.killStep(pid, stepDef);
        }
        if (timerEvent != null) {
            String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(sid, pid, timerEvent, stack, frag);
            // set the containedStepDef only when the step has a container
            BaseStep containedStepDef = stepDef.getContainerId() != null ? stepDef : null; 
            BoundaryEventHandler.handleTransitions(frag,boundaryEventPid,containedStepDef,timerEvent, inPipe, qos, isDebug);
            // The entry is removed only after the transitions succeed; if handleTransitions throws
            // a ProcessException, the entry stays stored.
            Storage.removeTimerEntry(pid, timerEvent.getStepId(), 1, qos.isVolatileTracking(), STEP_TIMEOUT_TYPE);
        }else{
            // The expiry is audited under the step's log id and iteration before a transition is
            // chosen.
            AuditStep.logStepExpire(qos, modelIdentifier, pid, logsid,stepIter, true, stepDef.getIsStart());

            // the step's timeout transition, else the process's, else the error transition; with
            // none the instance fails
            PRTTransitionOutputDef timerOutput = stepDef.getStepOrProcTimeoutTrans();
            if (timerOutput == null) {
                timerOutput = stepDef.getErrorTransitionPrioritized();
            }
            if (timerOutput == null) {
                // With no usable transition, the entry is removed before the instance is asked to
                // fail, and the interrupted cleanup at the end is skipped.
                Storage.removeTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), STEP_TIMEOUT_TYPE);
                InstanceManager.requestFail(pid, modelIdentifier, frag.escalateUnhandledFailures(), inPipe);
                return;
            }

            TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, stepIter, logsid, timerOutput); 

            EventPublish.sendTx(pid,
                    modelIdentifier,
                    frag,
                    logsid,
                    frag.fragmentId,
                    timerOutput.targetStepId,
                    timerOutput.destination,
                    inPipe,
                    qos.isVolatileTransitions(),
                    true,
                    stepIter);

            // Runs after the transition is sent, so the step's unfollowed paths are handled as
            // dead paths.
            StepDispatcherAgent.handleDeadPath(false, true, false, false, null,
                    pid, stepDef, qos, isDebug);

            // The entry is removed only after the transition, the audit log and the dead-path
            // handling complete.
            Storage.removeTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), STEP_TIMEOUT_TYPE);

        }

        // an interrupted step's other timers end with it, and its delayed events are dequeued
        if (interrupting) {
            BoundaryEventHandler.interrupted(pid, stepDef, stepIter, qos.isVolatileTracking());
        }
    }

    /**
     * Creates a step's own timer. Only the "relative" type creates anything: "absolute" and a
     * missing type just log, and any other type does nothing.
     */
    public static void createStepTimer(String pid, PRTFragmentDef frag, BaseStep stepDef,
            Integer stepIter, IData pipe) throws ProcessException
    {
        ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        String sid = stepDef.getStepId();
        String timerType = stepDef.getStepTimeoutType();
        boolean volTracking = Storage.getModelQoS(pid).isVolatileTracking();
        ModelIdentifier mid = frag.getModelIdentifier();
        if (timerType != null)
        {
            if(timerType.equals("relative")){
                MessageLogger.logExecution(modelIdentifier, pid, 5, 449, pid, sid);
                // The lookup and expiry give three cases. With no entry and no expiry, it logs and
                // returns. With no entry but an expiry, it stores a new entry. With an entry
                // already stored, it restarts that entry with its stored expiry and ignores the
                // computed one.
                TimerEntry entry = Storage.getTimerEntry(pid,sid,stepIter, volTracking, STEP_TIMEOUT_TYPE);
                Date expires = TimeoutUtils.computeStepExpiration(pipe, stepDef);
                if (entry == null && expires == null) {
                    MessageLogger.logExecution(modelIdentifier, pid, 5, 1300, pid, sid);
                    return;
                }
    
                if(entry == null){
                    entry = new TimerEntry(pid, sid, stepIter, mid, expires, STEP_TIMEOUT_TYPE);
                    Storage.setTimerEntry(entry, volTracking);
                }
                start(entry);
            }else if(timerType.equals("absolute")){
                MessageLogger.logExecution(modelIdentifier, pid, 5, 451, pid, sid); 
            }

        }else{
            MessageLogger.logExecution(modelIdentifier, pid, 5, 149, pid, sid); 
        }

    }

    /**
     * Creates a boundary timer entry keyed by the event's id with iteration 1; sid is used only in
     * the log messages.
     */
    public static void createStepTimer(String pid, String sid, PRTFragmentDef frag,
            BoundaryTimerEvent timerEvent, IData pipe) throws ProcessException
    {
            
        ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        boolean volTracking = Storage.getModelQoS(modelIdentifier).isVolatileTracking();
        
        MessageLogger.logExecution(modelIdentifier, pid, 5, 449, pid, sid); 
        
        Date expires = TimeoutUtils.computeStepExpiration(pipe, timerEvent);
        
        // Unlike the step variant, a null expiry returns here before any stored entry is looked
        // up, so an existing entry is not restarted.
        if (expires == null) {
            MessageLogger.logExecution(modelIdentifier, pid, 5, 1300, pid, sid); 
            return;
        }
        
        TimerEntry entry = Storage.getTimerEntry(pid, timerEvent.getStepId(), 1, volTracking, STEP_TIMEOUT_TYPE);
        
        // An entry that already exists keeps its original expiry.
        if (entry == null) {
            entry = new TimerEntry(pid, timerEvent.getStepId(), 1, modelIdentifier, expires, STEP_TIMEOUT_TYPE);
            Storage.setTimerEntry(entry, volTracking);
        }
        
        start(entry);
    }

}
