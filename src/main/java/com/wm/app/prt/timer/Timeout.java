/*
 * Base class for timer-driven timeouts. It holds the process id and model, maps a stored
 * TimerEntry's type code to the matching subclass, and schedules wakeups on the in-process timer
 * thread. An expired timeout is dispatched to the wm.prt.dispatch:handleTimeout service with a
 * pipeline describing it, either on a counted service thread or on the calling thread. Dispatch is
 * skipped for completed instances.
 */
package com.wm.app.prt.timer;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.timer.TimerThread;

import java.util.Date;

public abstract class Timeout implements ITimeout
{
    protected String processId;
    protected ModelIdentifier modelIdentifier;
    /**
     * Type codes stored in a TimerEntry; getTimeout uses them to choose the subclass.
     */
    public static final Integer PROCESS_TIMEOUT_TYPE = 1;
    public static final Integer JOIN_TIMEOUT_TYPE = 2;
    public static final Integer STEP_TIMEOUT_TYPE = 3;

    public Timeout(
        String processId,
        ModelIdentifier modelIdentifier)
    {
        this.processId = processId;
        this.modelIdentifier = modelIdentifier;
    }
    
    public abstract String render();

    /**
     * Builds the handler pipeline and invokes the handleTimeout service for process pid. Failures
     * are logged and swallowed rather than thrown.
     */
    public void invokeHandleTimeout(String pid ,
                                    String sid,
                                    BoundaryTimerEvent timerEvent,
                                    ModelIdentifier modelIdentifier, 
                                    String classification,
                                    IData inPipe)
    {
        try
        {
            boolean volatileTracking = Storage.getModelQoS(pid).isVolatileTracking();
            ProcessStatus status = Storage.getStatus(pid, false, volatileTracking);
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
            // The completion test takes its flag from the model's first fragment and uses false
            // when the model has no fragment.
            if (status.isCompleted(frag != null ? frag.isFailedNotEscalatedConsideredComplete() : false))
            {
                return;
            }
            
            // The handleTimeout service receives the instance id, model id and version, step id,
            // timer event, saved pipeline and classification under these keys.
            IData pipe = IDataFactory.create();
            IDataCursor pipeCursor = pipe.getCursor();
            IDataUtil.put(pipeCursor, "ProcessInstanceID", pid);
            IDataUtil.put(pipeCursor, "ProcessModelID", modelIdentifier.getModelId());
            IDataUtil.put(pipeCursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
            IDataUtil.put(pipeCursor, "StepID", sid);
            IDataUtil.put(pipeCursor, "TimerEvent", timerEvent);
            IDataUtil.put(pipeCursor, "Pipeline", inPipe);
            IDataUtil.put(pipeCursor, "Classification", classification);
            
            pipeCursor.destroy();
            // When the current thread has no session, an invoke state is set up that borrows the
            // timer thread's user and session before the service is invoked.
            if (Service.getSession() == null){
                InvokeState is = new InvokeState();
                is.setUser(TimerThread.getUser());
                is.setSession(TimerThread.getSession());
                InvokeState.setCurrentState(is);
            }
            // Runs the handler on its own service thread when a timer thread is available (the
            // thread is counted here and released by handleTimeout, which TimerThread marks);
            // otherwise it runs on the calling thread.
            if (PRTProperties.isTimerThreadAvail())
            {
                PRTProperties.incrementTimerThreadPool();
                IDataCursor threadCursor = pipe.getCursor();
                IDataUtil.put(threadCursor, "TimerThread", "true");
                threadCursor.destroy();
                ServiceThread st = new ServiceThread(NSName.create("wm.prt.dispatch:handleTimeout"), Service
                                    .getSession(), pipe);
                try {
                    ThreadManager.runTarget(st);
                } catch (RuntimeException e) {
                    // If the service thread cannot be started, the slot counted above is released
                    // here. The rethrown exception is then logged by the outer catch.
                    PRTProperties.decrementTimerThreadPool();
                    throw e;
                }
            }
            else
            {
                IntegrationServer.invoke("wm.prt.dispatch:handleTimeout", pipe);
            }
            
        }
        catch (Exception x)
        {
            // The log entry uses this instance's processId, and the timeout is not retried here.
            MessageLogger.exceptionExecutionStep(processId,
                                                 sid,
                                                 null, 
                                                 122,
                                                 x,
                                                 new Object[]{processId, sid});
        }
    }

    /**
     * Asks the in-process timer thread to wake at the given time.
     */
    protected static void schedule(Date when)
    {
        TimerThread.getInProcess().schedule(when);
    }
    
    /**
     * Returns the Timeout corresponding to a TimerEntry, or null if none could be built.
     */
    public static Timeout getTimeout(TimerEntry timerEntry)
    {
        Timeout timeout = null;
        try{
            Integer timeoutType = timerEntry.getTimeoutType();
            if (timeoutType==PROCESS_TIMEOUT_TYPE)
            {
                timeout = new ProcessTimeout(timerEntry);
            }
            else if (timeoutType == JOIN_TIMEOUT_TYPE)
            {
                timeout = new JoinTimeout(timerEntry);
            }
            else if (timeoutType == STEP_TIMEOUT_TYPE)
            {
                timeout = new StepTimeout(timerEntry);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return timeout;
    }

    /**
     * Both step and debug output build on this text, which the subclass toString extends.
     */
    public String toString()
    {
        return "Timeout: PID=" + processId + ",MID=" + modelIdentifier.getModelId() + ",Version="
                + modelIdentifier.getModelVersion();
    }
}
