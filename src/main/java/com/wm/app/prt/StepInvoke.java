package com.wm.app.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.util.timer.TimerThread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread class used for invoking services during step processing
 */
public class StepInvoke extends Thread {

	private final StepDispatcherAgent sda;
	private final String svc;
	private final IData input;
	private IData output = null;
	private final Object waitObject;
	private boolean alive = true;
	private boolean available = false;
	private ProtocolInfoIf protocolInfoIf;
	private static ConcurrentMap stepThreads = new ConcurrentHashMap();

	public StepInvoke(StepDispatcherAgent sda, String stepId, String svc, IData input, ProtocolInfoIf protocolInfoIf) {
		this.sda = sda;
		this.svc = svc;
		this.input = input;
		waitObject = new Object();
		this.protocolInfoIf = protocolInfoIf;
		setName(stepId);
	}

	public IData getOutput() {
		synchronized (waitObject) {
			// Interrupts are swallowed, so this waits until run() sets available. killStep's
			// interrupt therefore does not end the wait early.
			while (!available) {
				try {
					waitObject.wait();
				} catch (InterruptedException e) {
				}
			}
			// In a cluster, a finished invocation whose activity is no longer marked running is
			// treated as reset, and its output is discarded as null.
			if(Storage.isInCluster && ! Storage.isActivityRunning(sda.ctx.getPid(), sda.ctx.getStepDef())) {// if the activity is reset, then kill the thread
				killThread();
			}
			if(alive) {
				return output;
			} else {
				return null;
			}
		}
	}

	public void run() {
		// The whole invocation runs while holding waitObject. A caller in getOutput is parked in
		// wait() and released by notifyAll in the finally block, even after an error.
		synchronized (waitObject) {
			try {
				Session session = TimerThread.getSession();
				User user = TimerThread.getUser();
				session.setUser(user);
				// A new invoke state is installed only when this thread has no service session
				// yet.
				if (Service.getSession() == null) {
					InvokeState invokeState = new InvokeState();
					invokeState.setUser(user);
					invokeState.setSession(session);
					invokeState.setProtocolInfoIf(protocolInfoIf);
					InvokeState.setCurrentState(invokeState);
				}
				BaseStep sdef = sda.ctx.getStepDef();

				output = IntegrationServer.invokeWrapper(
						sda.ctx.getPid(), sda.ctx.getSid(), sda.ctx.getStepIter(),
						svc, input, sdef.getStepRetryCount(), sdef.getStepRetryInterval());

			} catch (ProcessException | RuntimeException ex) {
				// An unchecked failure is a service failure too, so it reaches the error handler
				// rather than looking like an empty result. When the error handler does not accept
				// the failure, the thread is marked dead, so getOutput returns null.
				ProcessException pex = ex instanceof ProcessException ? (ProcessException) ex
						: new ProcessException(ex, PRTExceptionConstants.EXC_SVCERR, svc);
				if (!sda.handleServiceError(pex, svc, input)) {
					killThread();
				}
			} finally {
				available = true;
				waitObject.notifyAll();
			}
		}
	}

	public void killThread() {
		this.alive = false;
	}

	/** Whether the invocation was stopped (killStep): its output, or failure, no longer counts. */
	public boolean isKilled() {
		return !alive;
	}

	private static String getThreadName(String pid, String sid) {
		return pid + sid;
	}

	/**
	 * @param sda - stepDispatcherAgent
	 * @param svc - Service to be invoked
	 * @param pipe - Input pipeline
	 */
	public static void addStepInvoke(StepDispatcherAgent sda, String svc, IData pipe, ProtocolInfoIf protocolInfoIf) {
		StepInvoke stepInvoke = new StepInvoke(sda, sda.ctx.getSid(), svc, pipe, protocolInfoIf);
		String threadName = getThreadName(sda.ctx.getPid(), sda.ctx.getSid());
		// The key is pid + sid concatenated without a separator. A later invocation for the same
		// key replaces the earlier one.
		stepThreads.put(threadName, stepInvoke);
		sda.ctx.setStepInvoke(stepInvoke);
		if(Storage.isInCluster && !Storage.isActivityRunning(sda.ctx.getPid(), sda.ctx.getStepDef())) {
			Storage.setActivityRunning(sda.ctx.getPid(), sda.ctx.getStepDef());
		}
	}

	/**
	 * @param pid - PID
	 * @param sdef - Step definition
	 * @param thread - StepInvoke thread
	 */
	public static void removeStepInvoke(String pid, BaseStep sdef, StepInvoke thread) {
		// The two-argument remove deletes the entry only if it still maps to this thread, so a
		// newer invocation for the same pid/sid is kept. The key is built from the step id, as in
		// addStepInvoke.
		stepThreads.remove(getThreadName(pid, sdef.getStepId()), thread);
		// a step with message or signal boundary events stays marked until it ends (StepDispatcherAgent)
		if(Storage.isInCluster && !sdef.isActivityRunningRequired() && Storage.isActivityRunning(pid, sdef)) {
			Storage.setActivityFinished(pid, sdef, false);
		}
	}

	public static void killStep(String pid, BaseStep sdef) {
		String threadName = getThreadName(pid, sdef.getStepId());
		StepInvoke stepInvoke = (StepInvoke)stepThreads.get(threadName);
		if (stepInvoke != null) {
			stepInvoke.killThread();
			// Marks the thread dead before interrupting it, so any output it produces is
			// discarded.
			stepInvoke.interrupt();
			MessageLogger.logExecution(pid,
					5,
					140,
					pid,
					sdef.getLogSid());
		} else if (Storage.isInCluster && Storage.isActivityRunning(pid, sdef)) {
			// if we can't find the local invoker, tell the cluster its finished
			Storage.setActivityFinished(pid, sdef, false);
		}
	}
}
