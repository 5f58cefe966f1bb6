package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.DebugHooks;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugRun;
import com.wm.app.prt.debugger.DebugStatus;
import com.wm.app.prt.debugger.DebugStep;
import com.wm.app.prt.debugger.StepId;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Debugger services: start an instance in debug mode, set breakpoints, step and resume a stopped
 * step, read its status and pipelines, and clean up. ProcessInstanceID is the instance's pid
 * (id:iteration); a stopped step is named by StepID, which may be left out when only one step of
 * the instance is stopped.
 */
public class debugger
{
	/**
	 * Starts an instance of a model in debug mode from a document: in ModelID, ModelVersion
	 * (default 1), DocumentType, Document and, optionally, StepID (the start step; else the start
	 * step that receives DocumentType); out ProcessInstanceID and StepID.
	 */
	public static void startDebug ( IData pipeline ) throws ServiceException
	{
		try
		{
			IDataCursor c = pipeline.getCursor();
			// ModelVersion is a string; when absent, DFLT_MODEL_VERSION is used.
			String version = IDataUtil.getString ( c, "ModelVersion" );
			ModelIdentifier mid = new ModelIdentifier ( ServiceUtils.getRequiredParam ( pipeline, "ModelID" ),
					version == null ? ModelConstants.DFLT_MODEL_VERSION : version );
			String docType = IDataUtil.getString ( c, "DocumentType" );
			IData doc = IDataUtil.getIData ( c, "Document" );
			String sid = IDataUtil.getString ( c, "StepID" );
			String[] fids = ModelIndexer.fragIdsForModel ( mid );
			// The search runs only when no StepID is given and ends with the first start step
			// found, in fragment order.
			for ( int i = 0; sid == null && fids != null && i < fids.length; i++ )
			{
				for ( Object s : ModelIndexer.getStepsForDoc ( mid, fids[i], docType, null, doc ) )
				{
					BaseStep step = ModelIndexer.getFragment ( mid, fids[i] ).getStep ( (String) s );
					// Steps that are not start steps, or not found in the fragment, are skipped.
					if ( sid == null && step != null && step.getIsStart() )
						sid = (String) s;
				}
			}
			// A null fragment covers both cases: no start step found, and a given StepID that no
			// fragment of the model holds.
			PRTFragmentDef frag = sid == null ? null : ModelIndexer.getFragmentForStep ( mid, sid );
			if ( frag == null )
				throw new ServiceException ( "No start step of model " + mid + " for step id " + sid + " or document type " + docType );

			ProcessData stack = new ProcessData();
			stack.setIsDebug ( true );
			// A debug instance always starts at iteration 1.
			String pid = AuditLogging.combineIds ( AuditLogging.newUniqueId(), 1 );
			QualityOfService qos = Storage.getModelQoS ( mid );
			// requestStart returns null when the model is disabled; then nothing is dispatched.
			if ( InstanceManager.requestStart ( frag, frag.getStep ( sid ), stack, pid, qos ) == null )
				throw new ServiceException ( "Model " + mid + " is disabled" );

			PublishedDocEvent evt = new PublishedDocEvent();
			evt.setDocType ( docType );
			// The document name is set only when the start step declares an input for this
			// document type.
			if ( frag.getStep ( sid ).getPublishedDocInputDef ( docType ) != null )
				evt.setDocName ( frag.getStep ( sid ).getPublishedDocInputDef ( docType ).docName );
			evt.setContent ( doc );
			evt.setInstanceId ( pid );
			evt.setModelId ( mid.getModelId() );
			evt.setModelVersion ( mid.getModelVersion() );
			evt.setTargetStepId ( sid );
			evt.setTrackCount ( 1 );
			StepDispatcher.dispatch ( evt, frag, qos.isOptimizeLocally(), qos, null, true );
			// The pid and step id are written to the same pipeline cursor opened at the start.
			IDataUtil.put ( c, "ProcessInstanceID", pid );
			IDataUtil.put ( c, "StepID", sid );
			c.destroy();
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "startDebug" );
		}
	}

	/**
	 * Replaces the breakpoints of the instance's debug run: in ProcessInstanceID and Breakpoints
	 * (a list of ModelID and StepID).
	 */
	public static void setBreakpoints ( IData pipeline ) throws ServiceException
	{
		try
		{
			DebugRun run = debugRun ( pipeline );
			IDataCursor c = pipeline.getCursor();
			IData[] bps = IDataUtil.getIDataArray ( c, "Breakpoints" );
			c.destroy();
			// A set per model, so a step named twice is stored once; step ids are reduced to their
			// base id.
			Map<String, Set<String>> breakpoints = new HashMap<String, Set<String>>();
			for ( int i = 0; bps != null && i < bps.length; i++ )
			{
				String mid = ServiceUtils.getRequiredParam ( bps[i], "ModelID" );
				if ( !breakpoints.containsKey ( mid ) )
					breakpoints.put ( mid, new HashSet<String>() );
				breakpoints.get ( mid ).add ( StepId.make ( ServiceUtils.getRequiredParam ( bps[i], "StepID" ) ).getBaseId() );
			}
			// The map replaces every breakpoint of the run, so an absent or empty Breakpoints list
			// clears them all.
			run.setAllBreakpoints ( breakpoints );
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "setBreakpoints" );
		}
	}

	/** Steps into the stopped step: in ProcessInstanceID, StepID; out StepID. */
	public static void stepInto ( IData pipeline ) throws ServiceException
	{
		step ( pipeline, "stepInto" );
	}

	/** Steps over the stopped step: in ProcessInstanceID, StepID; out StepID. */
	public static void stepOver ( IData pipeline ) throws ServiceException
	{
		step ( pipeline, "stepOver" );
	}

	/** Runs the stopped step and stops when its parent step ends: in ProcessInstanceID, StepID; out StepID. */
	public static void stepOut ( IData pipeline ) throws ServiceException
	{
		step ( pipeline, "stepOut" );
	}

	/**
	 * Resumes the stopped step (StepID given) or every stopped step of the instance, up to the
	 * next breakpoint: in ProcessInstanceID, StepID.
	 */
	public static void resume ( IData pipeline ) throws ServiceException
	{
		try
		{
			String pid = ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" );
			IDataCursor c = pipeline.getCursor();
			String sid = IDataUtil.getString ( c, "StepID" );
			c.destroy();
			// With StepID, only that step runs; without it, every stopped step of the root process
			// runs.
			if ( sid != null )
			{
				run ( stopped ( pid, sid ) );
				return;
			}
			// Each step is looked up again through stopped, so one no longer stopped when reached
			// throws, and later steps are not resumed.
			for ( StepId s : DebugStorageJDBC.getEligibleSteps ( root ( pid ) ) )
				run ( stopped ( pid, s.getBaseId() ) );
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "resume" );
		}
	}

	/**
	 * The debug status of an instance: in ProcessInstanceID; out Process (ProcessInstanceID,
	 * ModelID, ParentProcessInstanceID, ParentModelID, StartTime, EndTime, Status) and Steps.
	 */
	public static void getDebugStatus ( IData pipeline ) throws ServiceException
	{
		try
		{
			DebugStatus ds = DebugStorageJDBC.getDebugStatus ( ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" ) );
			IDataCursor c = pipeline.getCursor();
			DebugStatus.Process p = ds.getProcessStatus();
			// Process is left out of the pipeline when the instance has no process status.
			if ( p != null )
			{
				IDataUtil.put ( c, "Process", IDataFactory.create ( new Object[][] {
						{ "ProcessInstanceID", p.getProcessId() }, { "ModelID", p.getModelId() },
						{ "ParentProcessInstanceID", p.getParentProcessId() }, { "ParentModelID", p.getParentModelId() },
						{ "StartTime", p.getStart() }, { "EndTime", p.getEnd() }, { "Status", p.getStatus() } } ) );
			}
			List<DebugStatus.Step> steps = ds.getProcessSteps();
			IData[] out = new IData[steps.size()];
			for ( int i = 0; i < out.length; i++ )
			{
				DebugStatus.Step s = steps.get ( i );
				out[i] = IDataFactory.create ( new Object[][] {
						{ "StepID", s.getStepId() }, { "SubprocessInstanceID", s.getSubprocessId() },
						{ "LoopIteration", s.getLoopIter() }, { "StepIteration", s.getStepIter() },
						{ "IsEligible", s.isEligible() }, { "IsCAFStep", s.isCAFStep() },
						{ "ChildProcessInstanceID", s.getChildProcessId() }, { "Sequence", s.getSequence() },
						{ "StartTime", s.getStart() }, { "EndTime", s.getEnd() }, { "Status", s.getStatus() },
						{ "ErrorStackTrace", s.getErrorStackTrace() } } );
			}
			IDataUtil.put ( c, "Steps", out );
			c.destroy();
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "getDebugStatus" );
		}
	}

	/**
	 * The output pipeline of a step that ran: in ProcessInstanceID, StepID, LoopIteration
	 * (default 0), StepIteration (default 1), SubprocessInstanceID (the process the step ran in,
	 * default ProcessInstanceID); out pipeline.
	 */
	public static void getStepPipeline ( IData pipeline ) throws ServiceException
	{
		try
		{
			String pid = ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" );
			String sid = StepId.make ( ServiceUtils.getRequiredParam ( pipeline, "StepID" ) ).getBaseId();
			IDataCursor c = pipeline.getCursor();
			String loop = IDataUtil.getString ( c, "LoopIteration" );
			String iter = IDataUtil.getString ( c, "StepIteration" );
			String sub = IDataUtil.getString ( c, "SubprocessInstanceID" );
			// Defaults are passed as strings: loop "0", iteration "1", and the instance itself as
			// the subprocess.
			IDataUtil.put ( c, "pipeline", debugRun ( pipeline ).getStepPipeData ( pid, sid, loop == null ? "0" : loop,
					iter == null ? "1" : iter, sub == null ? pid : sub ) );
			c.destroy();
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "getStepPipeline" );
		}
	}

	/** The input pipeline of a stopped step: in ProcessInstanceID, StepID; out inputPipeline. */
	public static void getStepInputPipeline ( IData pipeline ) throws ServiceException
	{
		try
		{
			Event ev = inputEvent ( pipeline );
			IDataCursor c = pipeline.getCursor();
			// Which field holds the pipeline depends on the event type; setStepInputPipeline must
			// use the same mapping.
			IDataUtil.put ( c, "inputPipeline", ev instanceof TransitionEvent ? ((TransitionEvent) ev).getPipe()
					: ev instanceof PublishedDocEvent ? ((PublishedDocEvent) ev).getContent() : ev.getIData() );
			c.destroy();
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "getStepInputPipeline" );
		}
	}

	/**
	 * Replaces the input pipeline the stopped step runs with when resumed: in ProcessInstanceID,
	 * StepID, inputPipeline.
	 */
	public static void setStepInputPipeline ( IData pipeline ) throws ServiceException
	{
		try
		{
			Event ev = inputEvent ( pipeline );
			// An inputPipeline that is not an IData throws ClassCastException, which is rethrown
			// as a service error.
			IData pipe = (IData) ServiceUtils.getRequiredObject ( pipeline, "inputPipeline" );
			if ( ev instanceof TransitionEvent )
				((TransitionEvent) ev).setPipe ( pipe );
			else if ( ev instanceof PublishedDocEvent )
				((PublishedDocEvent) ev).setContent ( pipe );
			else
				ev.setIData ( pipe );
			String pid = ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" );
			// The changed event is stored back in the debug run so the resume runs with it.
			debugRun ( pipeline ).setStepInputPipeData ( pid, StepId.make ( ServiceUtils.getRequiredParam ( pipeline, "StepID" ) ).getBaseId(), ev );
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", "setStepInputPipeline" );
		}
	}

	/** Removes the instance's debug run: in ProcessInstanceID. */
	public static void cleanup ( IData pipeline ) throws ServiceException
	{
		DebugController.getInstance().cleanupInstance ( ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" ) );
	}

	/**
	 * how picks the step mode and names the service in errors.
	 */
	private static void step ( IData pipeline, String how ) throws ServiceException
	{
		try
		{
			IDataCursor c = pipeline.getCursor();
			DebugStep step = stopped ( ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" ), IDataUtil.getString ( c, "StepID" ) );
			// Any value other than stepInto and stepOver means stepOut.
			if ( how.equals ( "stepInto" ) )
				step.stepIn();
			else if ( how.equals ( "stepOver" ) )
				step.stepOver();
			else
				step.stepOut();
			// The mode is set on the step before it is run.
			run ( step );
			// The step id is returned as its base id.
			IDataUtil.put ( c, "StepID", step.getStepId().getBaseId() );
			c.destroy();
		}
		catch ( Exception e )
		{
			ServiceUtils.rethrow ( e, "wm.prt.debugger", how );
		}
	}

	/** Step rows, flags and contexts are keyed by the root process of a (container) process. */
	private static String root ( String pid )
	{
		// A process with no container is its own root.
		String root = DebugStorageJDBC.getContainerProcess ( pid );
		return root == null ? pid : root;
	}

	/** The stopped (eligible) step sid of the instance, or its only stopped step when sid is null. */
	private static DebugStep stopped ( String pid, String sid ) throws ServiceException
	{
		if ( sid == null )
		{
			Set<StepId> steps = DebugStorageJDBC.getEligibleSteps ( root ( pid ) );
			// With no StepID, exactly one stopped step is required; none or several is an error
			// that lists them.
			if ( steps.size() != 1 )
				throw new ServiceException ( ( steps.isEmpty() ? "No step is stopped" : "Several steps are stopped " + steps + ", name one in StepID" ) + " in " + pid );
			sid = steps.iterator().next().getBaseId();
		}
		// Stopped steps are keyed by the root process and the base step id.
		DebugStep step = DebugStorageJDBC.getEligibleStep ( root ( pid ), StepId.make ( sid ).getBaseId() );
		if ( step == null )
			throw new ServiceException ( "Step " + sid + " of " + pid + " is not stopped" );
		return step;
	}

	/**
	 * Runs the stopped step from its stored context (DebugHooks.resume: its event dispatched
	 * again, which the go flag its stop left lets pass once, or its timer handled).
	 */
	private static void run ( DebugStep step ) throws Exception
	{
		// resume returns false when the step has no stored context.
		if ( !DebugHooks.resume ( step ) )
			throw new ServiceException ( "Step " + step.getStepId().getBaseId() + " has no stored context to run with" );
	}

	/**
	 * The debug run of ProcessInstanceID; fails when there is none, for example after cleanup.
	 */
	private static DebugRun debugRun ( IData pipeline ) throws ServiceException
	{
		String pid = ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" );
		DebugRun run = DebugController.getInstance().getRun ( pid );
		if ( run == null )
			throw new ServiceException ( "No debug run for " + pid );
		return run;
	}

	/**
	 * The stored input event of the stopped step; fails when none is stored.
	 */
	private static Event inputEvent ( IData pipeline ) throws Exception
	{
		String sid = StepId.make ( ServiceUtils.getRequiredParam ( pipeline, "StepID" ) ).getBaseId();
		Event ev = debugRun ( pipeline ).getStepInputPipeData ( ServiceUtils.getRequiredParam ( pipeline, "ProcessInstanceID" ), sid );
		if ( ev == null )
			throw new ServiceException ( "Step " + sid + " has no stored input pipeline" );
		return ev;
	}
}
