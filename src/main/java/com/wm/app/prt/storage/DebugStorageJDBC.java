/*
 * Stores the process debugger's state in relational tables through JDBC: runs, process instances,
 * steps, step contexts, breakpoints, tracks and subprocess containers. Each public method opens
 * its own process-engine connection, binds its arguments to one of the SQL strings declared at the
 * end of the class, runs the statement, commits any write and releases the connection in a finally
 * block. Rows are tied together by run id and by process, parent and child ids, so status reads
 * and eligibility checks can walk a tree of process instances. A SQLException is usually logged
 * and swallowed, so the caller gets the default result, unless checkProcessEngineDBStatus reports
 * false; then the connection is dropped from the pool and an ISRuntimeException is thrown.
 */
package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.debugger.DebugStatus;
import com.wm.app.prt.debugger.DebugStep;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.debugger.StepId;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and there is no instance state. Connection handling
 * (connectToProcessEngine, getStatementFromProcessEngine, checkProcessEngineDBStatus,
 * removeConnectionFromPool, disposeProcessEngineConnection) is called without qualification and is
 * not defined here, so it comes from StorageJDBC.
 */
public class DebugStorageJDBC extends StorageJDBC
{
  /**
   * Column labels passed to ResultSet getters. Each value must match a column that the query being
   * read actually selects; for example STEPIN holds the column label selected by
   * SEL_DEBUGSTEP_STEPIN, not the name of the constant.
   */
  private static final String STEPID = "STEPID";
  private static final String RUNID = "RUNID";
  private static final String PARENTIID = "PARENTPROCIID";
  private static final String PARENTMODELID = "PARENTMODELID";
  private static final String PROCESSIID = "PROCESSIID";
  private static final String MODELID = "MODELID";
  private static final String STEPIN = "SETSTEPIN";
  private static final String STEPOVER = "SETSTEPOVER";
  private static final String ISELIGIBLE = "ISELIGIBLE";
  private static final String STATUS = "STATUS";
  private static final String STARTTIME = "STARTTIME";
  private static final String ENDTIME = "ENDTIME";
  private static final String SUBPROCESSIID = "SUBPROCESSIID";
  private static final String PARENTSTEPID = "PARENTSTEPID";
  private static final String CHILDIID = "CHILDPROCIID";
  private static final String CHILDSTEPID = "CHILDSTEPID";
  private static final String TRACKID = "TRACKID";
  private static final String SEQUENCE = "SORTSEQUENCE";
  private static final String LOOPITERATION = "LOOPITERATION";
  private static final String STEPITERATION = "STEPITERATION";
  private static final String HASLOOP = "HASLOOP";
  private static final String ISCAFSTEP = "ISCAFSTEP";
  private static final String ERRORSTACKTRACE = "ERRORSTACKTRACE";
  private static final String TIMEOUTTYPE = "TIMEOUTTYPE";

  /**
   * Used only by addProcess, to copy the parent instance's model id into the new process row.
   */
  private static final String SEL_PROC_MODELID = "select MODELID from PRTDEBUGPROCESS where PROCESSIID = ?";

  /**
   * Inserts one PRTDEBUGPROCESS row for an instance. When ppid is given, the parent's model id is
   * looked up first, so the row carries both the parent instance id and the parent model id; with
   * a null ppid both parent columns are stored as null. If the parent has no row yet, pmid stays
   * null and the insert still goes ahead. The lookup and the insert share one connection and one
   * commit.
   */
  public static void addProcess(String pid, String runid, String mid, String ppid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      JL.logDebugger(8,4);
      conn = connectToProcessEngine();

      String pmid = null;
      // Only child instances need the lookup; a root instance has no parent model to record.
      if (ppid != null) {
        stmt = getStatementFromProcessEngine(conn, SEL_PROC_MODELID, "SEL_PROC_MODELID");
        stmt.setString(1, ppid);
        ResultSet set = stmt.executeQuery();
        // Only the first matching row is read; a parent process id is expected to have a single
        // process row.
        if (set.next())
          pmid = set.getString(MODELID);
      }

      // The five bindings follow INS_PROC's column list: PROCESSIID, RUNID, MODELID,
      // PARENTPROCIID, PARENTMODELID. Changing one order without the other writes values into the
      // wrong columns.
      stmt = getStatementFromProcessEngine(conn, INS_PROC, "INS_PROC");
      stmt.setString(1, pid);
      stmt.setString(2, runid);
      stmt.setString(3, mid);
      stmt.setString(4, ppid);
      stmt.setString(5, pmid);

      stmt.executeUpdate();
      // The insert is committed here. An exception before this point goes to the catch without
      // this method committing anything.
      conn.commit();
    } catch (SQLException sqle) {
      // Failure rule shared by most methods: when the database is reported down, the pooled
      // connection is discarded and the error reaches the caller as an ISRuntimeException; any
      // other SQL error is only logged.
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      // The error is swallowed here, so the caller cannot tell that the process row was not
      // written.
      MessageLogger.exceptionDebugger(4, sqle, new Object[0]);
    } finally {
      // Runs on success, on a logged error and on the ISRuntimeException path alike, so every exit
      // releases the connection.
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Returns one readable description per process row of the run, for example "processId: P1
   * modelId: M1 parentIid: null" for a root instance, because string concatenation renders a null
   * column as "null". The list is empty when the run has no processes or when a logged SQL error
   * occurs.
   */
  public static List<String> getAllProcessesForRun(String runid) {
    List<String> processes = new ArrayList<String>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    try {
      JL.logDebugger(8,5);
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_PROCESSES_FOR_RUN, "GET_PROCESSES_FOR_RUN");
      stmt.setString(1, runid);
      set = stmt.executeQuery();
      while (set.next()) {
        String pid = set.getString(PROCESSIID);
        String mid = set.getString(MODELID);
        String ppid = set.getString(PARENTIID);
        processes.add("processId: " + pid + " modelId: " + mid + " parentIid: " + ppid);
      }
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(5, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return processes;
  }

  /**
   * Records the start of an instance: starttime is milliseconds since the epoch, stored as a
   * Timestamp together with the new status. If no row has that PROCESSIID, the update changes
   * nothing and no error follows.
   */
  public static final void updateProcessStart(String pid, long starttime, int status)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      JL.logDebugger(8,6);
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_PROCESS_START, "UPD_PROCESS_START");
      stmt.setTimestamp(1, new Timestamp(starttime));
      stmt.setInt(2, status);
      stmt.setString(3, pid);

      stmt.executeUpdate();
      conn.commit();
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(6, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Mirror of updateProcessStart for ENDTIME. A status written here replaces whatever
   * updateProcessStart stored.
   */
  public static final void updateProcessEnd(String pid, long endtime, int status)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      JL.logDebugger(8,7);
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_PROCESS_END, "UPD_PROCESS_END");
      stmt.setTimestamp(1, new Timestamp(endtime));
      stmt.setInt(2, status);
      stmt.setString(3, pid);

      stmt.executeUpdate();
      conn.commit();
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(7, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Inserts a new step row in its initial state. SORTSEQUENCE is -1 and both times are the epoch
   * (Timestamp 0) until updateStepStart and updateStepEnd set them. When the step has a parent in
   * another process, the parent's row is updated in the same transaction to point back at this
   * step (as in addStepParent). Returns true only after the commit succeeds.
   */
  public static boolean addStep(DebugStep step)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, INS_STEP, "INS_STEP");
      stmt.setString(1, step.getProcessId());
      stmt.setString(2, step.getStepId().getBaseId());
      // SUBPROCESSIID receives the container process id. The later per-iteration statements
      // (GET_STEP, UPD_STEP_*, INS_STEP_PIPE, UPD_DEBUGSTEP_ISELIGIBLE) all match on this column,
      // so callers must pass the same container id to find the row again.
      stmt.setString(3, step.getContainerProcessId());
      stmt.setString(4, step.getTrackId());
      stmt.setInt(5, -1);
      stmt.setString(6, step.getParentIid());
      stmt.setString(7, step.getParentStepId());
      stmt.setString(8, step.getRunId());
      stmt.setTimestamp(9, new Timestamp(0L));
      stmt.setTimestamp(10, new Timestamp(0L));
      // Loop iteration, step iteration and SUBPROCESSIID, together with process and step id, form
      // the key the later lookups use. A row written with loop "0" and step "1" is found only when
      // exactly those strings are passed back.
      stmt.setString(11,step.getStepId().getLoopIter());
      stmt.setString(12,step.getStepId().getStepIter());
      stmt.setBoolean(13,step.getStepId().isHasLoop());
      stmt.executeUpdate();

      // Logged once the step row is inserted, before the parent back link is written and before
      // the commit.
      JL.logDebugger(8, 8, new Object[] { step.getStepId().getBaseId(), step.getProcessId() });

      // The back link is written onto the parent step row, keyed by parent step id and parent
      // process id; a parent in the same process (an inline sub-process) gets none, or the row
      // would name its own process as child.
      if (step.getParentIid() != null && !step.getParentIid().equals(step.getProcessId())) {
        // UPD_DEBUGSTEP_CHILD binds the child step and process ids first, then the parent step id
        // and parent process id in its where clause. It does not filter on iterations, so every
        // iteration row of the parent step receives the link.
        stmt = getStatementFromProcessEngine(conn, UPD_DEBUGSTEP_CHILD, "UPD_DEBUGSTEP_CHILD");
        stmt.setString(1, step.getStepId().getBaseId());
        stmt.setString(2, step.getProcessId());
        stmt.setString(3, step.getParentStepId());
        stmt.setString(4, step.getParentIid());
        stmt.executeUpdate();
      }

      conn.commit();
      // The only path that returns true. Any logged SQLException falls through to return false.
      return true;
    }
    catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(82, sqle, new Object[] { step.getStepId().getBaseId(), step.getProcessId() });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }

    return false;
  }

  /**
   * Sets the parent of a step row that already exists, then, as addStep does, writes the back link
   * onto the parent's row when the parent belongs to another process. UPD_STEP_PARENT matches on
   * process and step id only, so every iteration and container row of the step gets the same
   * parent. Both updates commit together, so the forward link and the back link never appear one
   * without the other.
   */
  public static void addStepParent(DebugStep step) {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = connectToProcessEngine();
      String parentPid = step.getParentIid();
      String parentSid = step.getParentStepId();
      String pid = step.getProcessId();
      String sid = step.getStepId().getBaseId();

      // UPD_STEP_PARENT sets the parent columns first and then names the child row in its where
      // clause, so the bindings run parent, parent, child, child.
      stmt = getStatementFromProcessEngine(conn, UPD_STEP_PARENT, "UPD_STEP_PARENT");
      stmt.setString(1, parentPid);
      stmt.setString(2, parentSid);
      stmt.setString(3, pid);
      stmt.setString(4, sid);
      stmt.executeUpdate();

      // When the parent is in the same process, no back link is written, for the same reason given
      // in addStep.
      if (!pid.equals(parentPid)) {
        stmt = getStatementFromProcessEngine(conn, UPD_DEBUGSTEP_CHILD, "UPD_DEBUGSTEP_CHILD");
        stmt.setString(1, sid);
        stmt.setString(2, pid);
        stmt.setString(3, parentSid);
        stmt.setString(4, parentPid);
        stmt.executeUpdate();
      }

      conn.commit();
      // Logged only after the commit succeeds, so a logged error never follows this message.
      JL.logDebugger(8, 42, new Object[] { pid, sid, parentPid, parentSid });
    }
    catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(73, sqle, new Object[] { step.getStepId().getBaseId(), step.getProcessId() });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Loads one step by its full key (step id, process id, loop iteration, step iteration, container
   * id) and returns a DebugStep built from the stored parent, child, track and run ids plus the
   * model id from the process row. Returns null when no row matches or a SQL error is logged.
   * Under SQL equality a null key argument never matches, so passing null for any key part always
   * gives null; isEligibleStep instead substitutes defaults.
   */
  public static DebugStep getStep(String pid, String stepid, String loopIter, String stepIter, String subprocessId) {
    DebugStep step = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    try {
      JL.logDebugger(8,9, new Object[] { pid, stepid });

      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, GET_STEP, "GET_STEP");
      // At most one row is fetched; if the key has duplicate rows, the first one the database
      // returns is used.
      stmt.setMaxRows(1);
      stmt.setString(1, stepid);
      stmt.setString(2, pid);
      stmt.setString(3,loopIter);
      stmt.setString(4,stepIter);
      stmt.setString(5,subprocessId);
      set = stmt.executeQuery();
      if (set.next()) {
        String cid = set.getString(SUBPROCESSIID);
        String ppid = set.getString(PARENTIID);
        String pstepid = set.getString(PARENTSTEPID);
        String trackid = set.getString(TRACKID);
        String runid = set.getString(RUNID);

        boolean hasLoop = set.getBoolean(HASLOOP);

        String modelid = null;
        // A second query on the same connection reads the instance's model id. If the process row
        // is missing, modelid stays null and the step is still built.
        stmt = getStatementFromProcessEngine(conn, GET_MODELID, "GET_MODELID");
        stmt.setMaxRows(1);
        stmt.setString(1, pid);
        set = stmt.executeQuery();
        if (set.next()) {
          modelid = set.getString(MODELID);
        }

        // The constructor receives the iterations but takes no loop flag, so hasLoop reaches the
        // StepId only through the setter below. The iteration values come from the arguments,
        // which equal the stored ones because they matched.
        step = new DebugStep(pid, cid, modelid, stepid, trackid, ppid, pstepid, runid, loopIter, stepIter);
        step.getStepId().setLoopIter(loopIter);
        step.getStepId().setStepIter(stepIter);
        step.getStepId().setHasLoop(hasLoop);

      }

    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(53, sqle, new Object[] { stepid, pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return step;
  }

  /**
   * Finds any row for the step in the instance that is currently marked eligible, whatever its
   * iteration or container. Unlike getStep, the loop and step iterations are read from the row, so
   * the caller learns which iteration is waiting. Only the first matching row is used.
   */
  public static DebugStep getEligibleStep(String pid, String stepid) {
    DebugStep step = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    try {
      JL.logDebugger(8,46, new Object[] { pid, stepid });

      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, GET_ELIGIBLE_STEP, "GET_ELIGIBLE_STEP");
      stmt.setMaxRows(1);
      stmt.setString(1, stepid);
      stmt.setString(2, pid);
      // ISELIGIBLE is bound as a parameter (true) rather than written into the SQL, leaving the
      // boolean representation to the JDBC driver.
      stmt.setBoolean(3, true);
      set = stmt.executeQuery();
      if (set.next()) {
        String cid = set.getString(SUBPROCESSIID);
        String ppid = set.getString(PARENTIID);
        String pstepid = set.getString(PARENTSTEPID);
        String trackid = set.getString(TRACKID);
        String runid = set.getString(RUNID);
        boolean hasLoop = set.getBoolean(HASLOOP);
        String loopIter = set.getString(LOOPITERATION);
        String stepIter = set.getString(STEPITERATION);

        String modelid = null;

        stmt = getStatementFromProcessEngine(conn, GET_MODELID, "GET_MODELID");
        stmt.setMaxRows(1);
        stmt.setString(1, pid);
        set = stmt.executeQuery();
        if (set.next()) {
          modelid = set.getString(MODELID);
        }

        step = new DebugStep(pid, cid, modelid, stepid, trackid, ppid, pstepid, runid, loopIter, stepIter);
        step.getStepId().setLoopIter(loopIter);
        step.getStepId().setStepIter(stepIter);
        step.getStepId().setHasLoop(hasLoop);
      }

    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(77, sqle, new Object[] { stepid, pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return step;
  }

  /**
   * Stores the encoded output pipeline in the EVENT column of an existing step row; INS_STEP_PIPE
   * is an update, so the row must already exist from addStep or nothing is written.
   * parentProcessId fills PROCESSIID and processId fills SUBPROCESSIID. Returns silently when
   * parentProcessId, stepId or outPipe is null.
   */
  public static void addStepPipeData(String parentProcessId, String processId, String stepId, int loopItr, Integer stepItr, IData outPipe)
    throws ProcessException, RuntimeException
  {
    PreparedStatement stmt;
    Connection conn = null;

    if ((parentProcessId == null) || (stepId == null) || (outPipe == null)) {
      return;
    }

    try
    {
      JL.logDebugger(8, 10, new Object[] { stepId, parentProcessId });

      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, INS_STEP_PIPE, "INS_STEP_PIPE");
      // An encoding failure throws ProcessException, which is not caught here and reaches the
      // caller; the finally block still releases the connection.
      byte[] evtBytes = IDataCodingUtil.wrappedBinEncode(outPipe);

      stmt.setBytes(1, evtBytes);
      stmt.setString(2, parentProcessId);
      stmt.setString(3, stepId);
      // The int loop iteration becomes its decimal text (2 becomes "2"), which has to equal the
      // LOOPITERATION string that addStep stored for the row.
      stmt.setString(4, new Integer(loopItr).toString());
      // stepItr is dereferenced, so callers must pass a non-null value.
      stmt.setString(5,stepItr.toString());
      stmt.setString(6, processId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException se)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(54, se, new Object[] { stepId, parentProcessId });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Reads back what addStepPipeData stored, using the same key layout: parentProcessId matches
   * PROCESSIID and processId matches SUBPROCESSIID. Returns null when a guard fails, no row
   * matches, the EVENT column is null or a SQL error is logged. The decoded object is cast to
   * IData, so the column is expected to hold only pipelines written by addStepPipeData.
   */
  public static IData getStepPipeData(String parentProcessId, String processId, String stepId, String loopItr, String stepItr)
    throws ProcessException, RuntimeException
  {
    IData returnPipe = null;
    PreparedStatement stmt;
    Connection conn = null;

    if ((parentProcessId == null) || (stepId == null)) {
      return returnPipe;
    }

    // Logged before the try, so this message appears even when the connection cannot be opened.
    JL.logDebugger(8, 11, new Object[] { parentProcessId, stepId });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_STEP_PIPE, "GET_STEP_PIPE");
      stmt.setMaxRows(1);
      stmt.setString(1, parentProcessId);
      stmt.setString(2, stepId);
      stmt.setString(3,loopItr);
      stmt.setString(4,stepItr);
      stmt.setString(5, processId);

      ResultSet set = stmt.executeQuery();

      if (set.next()) {
        // Column 1 is EVENT, the only column GET_STEP_PIPE selects.
        byte[] bytes = set.getBytes(1);
        if (bytes != null)
          returnPipe = (IData)IDataCodingUtil.wrappedBinDecode(bytes);
      }
    }
    catch (SQLException se)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(83, se, new Object[] { stepId, parentProcessId });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }
    return returnPipe;
  }

  /**
   * Reads the event from the step's context row. Loop and step iteration are not part of this
   * lookup, so only the first matching row is used. Null when the context holds no Event (timer
   * contexts).
   */
  public static Event getStepInputPipeData(String processId, String stepId)
    throws ProcessException, RuntimeException
  {
    Event returnPipe = null;
    PreparedStatement stmt;
    Connection conn = null;

    if ((processId == null) || (stepId == null)) {
      return returnPipe;
    }

    JL.logDebugger(8, 44, new Object[] { processId, stepId });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_STEP_INPUT_PIPE, "GET_STEP_INPUT_PIPE");
      // Without a limit, several context rows for the step (one per iteration) could come back;
      // only the first is wanted.
      stmt.setMaxRows(1);
      stmt.setString(1, processId);
      stmt.setString(2, stepId);

      ResultSet set = stmt.executeQuery();
      if (set.next()) {
        byte[] bytes = set.getBytes(1);
        // a timer context holds its BoundaryTimerEvent (or null), which has no input pipeline
        Object event = bytes == null ? null : IDataCodingUtil.wrappedBinDecode(bytes);
        if (event instanceof Event)
          returnPipe = (Event) event;
      }
    }
    catch (SQLException se)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(83, se, new Object[] { stepId, processId });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }
    return returnPipe;
  }

  /**
   * Replaces the EVENT of the step's context rows with the encoded event. The update filters only
   * on process and step id, so every iteration's context row for that step receives the same
   * event. Does nothing when processId or stepId is null.
   */
  public static void setStepInputPipeData(String processId, String stepId , Event event)
    throws ProcessException, RuntimeException
  {
    PreparedStatement stmt;
    Connection conn = null;

    if ((processId == null) || (stepId == null)) {
      return;
    }

    JL.logDebugger(8, 44, new Object[] { processId, stepId });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SET_STEP_INPUT_PIPE, "SET_STEP_INPUT_PIPE");
      stmt.setMaxRows(1);

      // An encoding failure throws ProcessException to the caller before anything is written.
      byte[] bytes = IDataCodingUtil.wrappedBinEncode(event);

      stmt.setBytes(1, bytes);
      stmt.setString(2, processId);
      stmt.setString(3, stepId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException se)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(83, se, new Object[] { stepId, processId });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }
 }

  /**
   * Lists the child process instances linked from the instance's steps, each once. Steps without a
   * child yield null in the distinct column, which is skipped; the contains check keeps the
   * first-seen order while still removing repeats. Returns an empty list for an instance with no
   * children or after a logged error.
   */
  public static List<String> getProcessChildren(String pid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    List children = new ArrayList();
    try {
      JL.logDebugger(8,12, new Object[] { pid });
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, GET_PROCESS_CHILDREN, "GET_PROCESS_CHILDREN");
      stmt.setString(1, pid);
      set = stmt.executeQuery();

      while (set.next()) {
        String childid = set.getString(CHILDIID);
        if ((childid != null) && 
          (!children.contains(childid))) {
          children.add(childid);
        }
      }

    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(55, sqle, new Object[] { pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return children;
  }

  /**
   * Creates the run row with the current time as the second value. INS_RUN names no columns, so
   * the values follow the table's column order. PRTDEBUGRUN.STARTTIME is the column cleanUpTables
   * compares against its cutoff date.
   */
  public static void addRun(String runid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      JL.logDebugger(8,13);

      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, INS_RUN, "INS_RUN");
      stmt.setString(1, runid);
      stmt.setTimestamp(2, new Timestamp(new Date().getTime()));
      stmt.executeUpdate();
      conn.commit();
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(13, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Links an instance to its run in PRTDEBUGROOT; this link is what getRunId and cleanUpInstance
   * later follow. Returns without writing when either id is null.
   */
  public static void addInstanceToRun(String pid, String runid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((pid == null) || (runid == null)) {
      return;
    }

    try
    {
      JL.logDebugger(8,14);
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, INS_ROOT, "INS_ROOT");
      stmt.setString(1, pid);
      stmt.setString(2, runid);
      stmt.executeUpdate();

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(14, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Opens a connection and delegates to the private overload. The connection is opened outside the
   * try, so a failure to connect is not handled by this method's catch.
   */
  public static String getRunId(String pid)
  {
    String runId = null;
    Connection conn = connectToProcessEngine();
    try {
      runId = getRunId(conn, pid);
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(15, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
    return runId;
  }

  /**
   * Works on the caller's connection and lets SQLException escape to the caller's handler, so
   * addContext can read the run id inside the same transaction as its insert. Returns the first
   * RUNID mapped to the instance, or null when the instance has no root row.
   */
  private static String getRunId(Connection conn, String pid) throws SQLException
  {
    String runid = null;
    PreparedStatement stmt;
    JL.logDebugger(8,15);
    stmt = getStatementFromProcessEngine(conn, SEL_ROOT_RUNID, "SEL_ROOT_RUNID");

    stmt.setMaxRows(1);
    stmt.setString(1, pid);
    ResultSet set = stmt.executeQuery();
    if (set.next()) {
      runid = set.getString(1);
    }

    return runid;
  }

  /**
   * Records that container instance containerid belongs to process pid within runId. The three
   * values follow PRTDEBUGSUBPROCESS's column order because INS_CONTAINER names no columns.
   * Returns without writing when containerid or pid is null; runId may be null.
   */
  public static void addContainerToProcess(String containerid, String pid, String runId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((containerid == null) || (pid == null)) {
      return;
    }

    try
    {
      JL.logDebugger(8,16, new Object[] { pid });
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, INS_CONTAINER, "INS_CONTAINER");
      stmt.setString(1, containerid);
      stmt.setString(2, pid);
      stmt.setString(3, runId);
      stmt.executeUpdate();

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(56, sqle, new Object[] { pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Maps a container instance id back to the process that owns it (the first matching row), or
   * null when the container was never recorded.
   */
  public static String getContainerProcess(String containerIid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    String pid = null;

    try {
      JL.logDebugger(8,17, new Object[] { containerIid });

      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_CONTAINER_PID, "SEL_CONTAINER_PID");

      stmt.setMaxRows(1);
      stmt.setString(1, containerIid);
      set = stmt.executeQuery();

      if (set.next())
        pid = set.getString(1);
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(57, sqle, new Object[] { pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return pid;
  }

  /**
   * SEL_SUBPROCESS_PID orders containers newest first by INSERTTIME, and only the first row is
   * read, so the set holds at most one id: the container most recently recorded for the process.
   * The set is empty when the process has no containers.
   */
  public static HashSet<String> getSubprocessIds(String processIid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    HashSet<String> pids = new HashSet<String>();

    try {
      JL.logDebugger(8,17, new Object[] { processIid });

      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_SUBPROCESS_PID, "SEL_SUBPROCESS_PID");

      stmt.setString(1, processIid);
      set = stmt.executeQuery();

      if (set.next()) {
        String pid = set.getString(1);
        pids.add(pid);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(57, sqle, new Object[] { pids });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return pids;
  }

  /**
   * Replaces all breakpoints of a run. The delete is committed on its own before any insert, so if
   * the batch then fails the run is left with no breakpoints rather than the old set. Each map
   * entry is a model id mapped to its step ids; for example {M1: {S1, S2}} becomes the rows (run,
   * M1, S1) and (run, M1, S2).
   */
  public static void addBreakpoints(String runid, Map<String,Set<String>> breakpoints)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      JL.logDebugger(8,18);
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, DEL_OLD_BREAKPOINTS, "DEL_OLD_BREAKPOINTS");
      stmt.setString(1, runid);
      stmt.executeUpdate();
      conn.commit();

      // A single prepared statement is reused; all three parameters are set again before each
      // addBatch, so no value carries over from the previous row.
      stmt = getStatementFromProcessEngine(conn, INS_BREAKPOINTS, "INS_BREAKPOINTS");
      for (String mid : breakpoints.keySet()) {
        Set<String> sids = breakpoints.get(mid);
        for (String sid : sids) {
          stmt.setString(1, runid);
          stmt.setString(2, mid);
          stmt.setString(3, sid);
          stmt.addBatch();
        }
      }

      // All inserts run as one batch and are committed together.
      stmt.executeBatch();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(18, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Returns true when a breakpoint row exists for the model and step. The value passed as pid is
   * matched against RUNID in SEL_BREAKPOINTS, so callers must pass the run id there. SQL errors
   * are handled inside, so the declared SQLException is not thrown by this code.
   */
  public static boolean getBreakpointForStep(String pid, String mid, String sid)
    throws SQLException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    boolean hasBreakpoint = false;
    try {
      JL.logDebugger(8,19, new Object[] { pid, sid, mid });

      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_BREAKPOINTS, "SEL_BREAKPOINTS");
      stmt.setString(1, pid);
      stmt.setString(2, mid);
      stmt.setString(3, sid);
      stmt.setMaxRows(1);
      set = stmt.executeQuery();
      if (set.next())
        hasBreakpoint = true;
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(58, sqle, new Object[] { pid, sid, mid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return hasBreakpoint;
  }

  /**
   * Groups a run's breakpoints by model id into a map of step-id lists. Rows arrive ordered by
   * MODELID descending; within one model the step order is whatever the database returns. For rows
   * (M2, S1), (M2, S4), (M1, S3) the result is {M2: [S1, S4], M1: [S3]}. Writing the list back on
   * every row is harmless because it is the same list object.
   */
  public static Map<String,LinkedList<String>> getBreakpointsAsMap(String runId) throws SQLException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    Map breakpoints = new HashMap();
    try {
      JL.logDebugger(8,20);
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, SEL_ALL_BREAKPOINTS, "SEL_ALL_BREAKPOINTS");
      stmt.setString(1, runId);
      set = stmt.executeQuery();
      while (set.next()) {
        String mid = set.getString(MODELID);
        String sid = set.getString(STEPID);
        Object bpts = (LinkedList)breakpoints.get(mid);
        if (bpts == null) {
          bpts = new LinkedList();
        }
        ((LinkedList)bpts).add(sid);
        breakpoints.put(mid, bpts);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(20, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return breakpoints;
  }

  /**
   * Inserts a track for the run with its initial stop and go flags. INS_TRACK names no columns;
   * the binding order TRACKID, RUNID, STOPFLAG, GOFLAG matches the column list that CLONE_TRACK
   * spells out. Returns without writing when runId or trackId is null.
   */
  public static void addTrack(String runId, String trackId, boolean stopFlag, boolean goFlag)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((runId == null) || (trackId == null)) {
      return;
    }

    JL.logDebugger(8,21, new Object[] { runId, trackId, new Boolean(stopFlag), new Boolean(goFlag) });

    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, INS_TRACK, "INS_TRACK");
      stmt.setString(1, trackId);
      stmt.setString(2, runId);
      stmt.setBoolean(3, stopFlag);
      stmt.setBoolean(4, goFlag);
      stmt.executeUpdate();

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(59, sqle, new Object[] { runId, trackId, new Boolean(stopFlag), new Boolean(goFlag) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Copies the run id and both flags of oldTrackId into new rows under newTrackId with one
   * insert-select. If the old track has no row, nothing is inserted; because the select does not
   * filter by run, an old track id present in several runs yields one new row per run.
   */
  public static void cloneTrack(String newTrackId, String oldTrackId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((newTrackId == null) || (oldTrackId == null)) {
      return;
    }

    JL.logDebugger(8,43, new Object[] { oldTrackId, newTrackId });

    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, CLONE_TRACK, "CLONE_TRACK");
      stmt.setString(1, newTrackId);
      stmt.setString(2, oldTrackId);
      stmt.executeUpdate();

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(74, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Counts the run's tracks. Returns 0 for a null runId, for a run without tracks and after a
   * logged error.
   */
  public static int countTracks(String runId)
  {
    int tracks = 0;
    Connection conn = null;
    PreparedStatement stmt = null;

    if (runId == null) {
      return tracks;
    }

    JL.logDebugger(8,22, new Object[] { runId });
    try
    {
      conn = connectToProcessEngine();

      stmt = getStatementFromProcessEngine(conn, COUNT_TRACKS, "COUNT_TRACKS");
      stmt.setString(1, runId);
      ResultSet set = stmt.executeQuery();
      if (set.next())
      {
        tracks = set.getInt(1);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(84, sqle, new Object[] { runId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return tracks;
  }

  /**
   * Reads the stop flag of one track in one run. Returns false for null arguments, a missing row
   * or a logged error, so a caller cannot tell an unset track from one whose flag is false.
   */
  public static boolean getStopFlag(String runId, String trackId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    boolean stopFlag = false;

    if ((runId == null) || (trackId == null)) {
      return stopFlag;
    }

    JL.logDebugger(8,23, new Object[] { runId });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_TRACK_STOPFLAG, "SEL_TRACK_STOPFLAG");
      stmt.setString(1, runId);
      stmt.setString(2, trackId);
      ResultSet set = stmt.executeQuery();
      if (set.next())
        stopFlag = set.getBoolean(1);
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(60, sqle, new Object[] { runId });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }

    return stopFlag;
  }

  /**
   * Sets the stop flag of an existing track. Nothing is inserted when the track is missing, so the
   * flag is only stored after addTrack or cloneTrack has created the row.
   */
  public static void setStopFlag(String runId, String trackId, boolean stopFlag)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((runId == null) || (trackId == null)) {
      return;
    }

    try
    {
      JL.logDebugger(8,24, new Object[] { runId, trackId, new Boolean(stopFlag) });
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_TRACK_STOPFLAG, "UPD_TRACK_STOPFLAG");
      stmt.setBoolean(1, stopFlag);
      stmt.setString(2, runId);
      stmt.setString(3, trackId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(61, sqle, new Object[] { runId, trackId, new Boolean(stopFlag) });
    }
    finally
    {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Go-flag counterpart of getStopFlag, with the same defaults: false for null arguments, no row
   * or a logged error.
   */
  public static boolean getGoFlag(String runId, String trackId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    boolean goFlag = false;

    if ((runId == null) || (trackId == null)) {
      return goFlag;
    }

    try
    {
      JL.logDebugger(8,25, new Object[] { runId });
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_TRACK_GOFLAG, "SEL_TRACK_GOFLAG");
      stmt.setString(1, runId);
      stmt.setString(2, trackId);
      ResultSet set = stmt.executeQuery();
      if (set.next()) {
        goFlag = set.getBoolean(1);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(62, sqle, new Object[] { runId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return goFlag;
  }

  /**
   * Go-flag counterpart of setStopFlag; an update only, so it has no effect on a track that has no
   * row.
   */
  public static void setGoFlag(String runId, String trackId, boolean goFlag)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((runId == null) || (trackId == null)) {
      return;
    }

    JL.logDebugger(8,26, new Object[] { runId, trackId, new Boolean(goFlag) });

    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_TRACK_GOFLAG, "UPD_TRACK_GOFLAG");
      stmt.setBoolean(1, goFlag);
      stmt.setString(2, runId);
      stmt.setString(3, trackId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(63, sqle, new Object[] { runId, trackId, new Boolean(goFlag) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Collects every track's stop flag for the run into a map keyed by track id. Should a track id
   * occur twice, the later row overwrites the earlier. The map is empty for a null runId or after
   * a logged error.
   */
  public static Map<String, Boolean> getStopFlags(String runId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    Map stopFlags = new HashMap();

    if (runId == null) {
      return stopFlags;
    }
    try
    {
      JL.logDebugger(8,23, new Object[] { runId });
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_TRACK_STOPFLAGS, "SEL_TRACK_STOPFLAGS");
      stmt.setString(1, runId);
      ResultSet set = stmt.executeQuery();
      while (set.next()) {
        String track = set.getString(1);
        boolean stopFlag = set.getBoolean(2);
        stopFlags.put(track, Boolean.valueOf(stopFlag));
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(60, sqle, new Object[] { runId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return stopFlags;
  }

  /**
   * Go-flag counterpart of getStopFlags, built the same way from SEL_TRACK_GOFLAGS.
   */
  public static Map<String, Boolean> getGoFlags(String runId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    Map goFlags = new HashMap();

    if (runId == null) {
      return goFlags;
    }

    try
    {
      JL.logDebugger(8,25, new Object[] { runId });
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_TRACK_GOFLAGS, "SEL_TRACK_GOFLAGS");
      stmt.setString(1, runId);
      ResultSet set = stmt.executeQuery();
      while (set.next()) {
        String track = set.getString(1);
        boolean goFlag = set.getBoolean(2);
        goFlags.put(track, Boolean.valueOf(goFlag));
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(62, sqle, new Object[] { runId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return goFlags;
  }

  /**
   * Sets SETSTEPIN on every row of the step within the instance, across all iterations and
   * containers, whereas setStepOver narrows to one iteration pair.
   */
  public static void setStepIn(String stepId, String instanceId, boolean stepIn)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,30, new Object[] { instanceId, stepId, new Boolean(stepIn) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_DEBUGSTEP_STEPIN, "UPD_DEBUGSTEP_STEPIN");
      stmt.setBoolean(1, stepIn);
      stmt.setString(2, stepId);
      stmt.setString(3, instanceId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(67, sqle, new Object[] { instanceId, stepId, new Boolean(stepIn) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Sets SETSTEPOVER on the rows of one loop and step iteration of the step; the container id is
   * not part of this match.
   */
  public static void setStepOver(String stepId, String instanceId, String loopIter, String stepIter,boolean stepOver)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,31, new Object[] { instanceId, stepId, new Boolean(stepOver) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_DEBUGSTEP_STEPOVER, "UPD_DEBUGSTEP_STEPOVER");
      stmt.setBoolean(1, stepOver);
      stmt.setString(2, stepId);
      stmt.setString(3, instanceId);
      stmt.setString(4,loopIter);
      stmt.setString(5,stepIter);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(68, sqle, new Object[] { instanceId, stepId, new Boolean(stepOver) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Marks one step iteration as eligible and stores its context; setIsEligible does both on a
   * single connection so that they commit together. The argument order differs from
   * setIsEligible's, which expects subprocessId after the flag. context must not be null, because
   * addContext reads its event.
   */
  public static void setEligible(String processId, String subprocessId, String stepId, String loopIter,String stepIter , DebugStepContext context)
  {
    setIsEligible(processId,  stepId, loopIter, stepIter , true,subprocessId, context);
  }

  /**
   * Clears eligibility for one iteration and deletes the matching context rows in the same
   * transaction; no context is needed for this path.
   */
  public static void setIneligible(String processId, String subprocessId, String stepId, String loopIter,String stepIter)
  {
    setIsEligible(processId,  stepId, loopIter, stepIter, false, subprocessId, null);
  }

  /**
   * The flag update and the context insert or delete share one connection and a single commit, so
   * a step is never left eligible without its context row, or ineligible with a stale one, by a
   * failed call. The flag matches the full five-part key, while the context delete ignores the
   * container id.
   */
  private static void setIsEligible(String processId,  String stepId, String loopIter,String stepIter, boolean isEligible , String subprocessId, DebugStepContext context)

  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,32, new Object[] { processId, stepId, new Boolean(isEligible) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_DEBUGSTEP_ISELIGIBLE, "UPD_DEBUGSTEP_ISELIGIBLE");
      stmt.setBoolean(1, isEligible);
      stmt.setString(2, stepId);
      stmt.setString(3, processId);
      stmt.setString(4, loopIter);
      stmt.setString(5, stepIter);
      stmt.setString(6,subprocessId);

      stmt.executeUpdate();

      // Eligibility is the only thing that selects the branch: true stores context (using the
      // context object's own iterations), false deletes by the given iterations.
      if (isEligible)
        addContext(conn,processId, stepId, context);
      else
        removeContext(conn,processId, stepId, loopIter ,stepIter);

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(69, sqle, new Object[] { processId, stepId, new Boolean(isEligible) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Reads the eligibility flag of one step iteration, filling in defaults for empty key parts: a
   * null or empty loopIter becomes "0", stepIter becomes "1", and subprocId becomes processId. For
   * example ("P1", "S1", null, "", null) looks up loop "0", step "1", container "P1". Returns
   * false when processId or stepId is null, when no row matches, and after an SQL error, which
   * this method does not log.
   */
  public static boolean isEligibleStep(String processId, String stepId, String loopIter , String stepIter,String subprocId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    if ((processId == null) || (stepId == null)) {
      return false;
    }

    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_DEBUGSTEP_ISELIGIBLE, "SEL_DEBUGSTEP_ISELIGIBLE");
      stmt.setString(1, processId);
      stmt.setString(2, stepId);
      stmt.setString(3,(loopIter==null || loopIter.length()==0)?"0":loopIter);
      stmt.setString(4,(stepIter==null || stepIter.length()==0)?"1":stepIter);
      stmt.setString(5,(subprocId==null || subprocId.length()==0)?processId:subprocId);

      ResultSet set = stmt.executeQuery();

      boolean isEligible = false;
      if (set.next()) {
        isEligible = set.getBoolean(1);
      }

      // Returning from inside the try still runs the finally block, so the connection is released
      // on this path too.
      return isEligible;
    }
    catch (SQLException se) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
    }
    finally {
      disposeProcessEngineConnection(conn, null);
    }

    return false;
  }

  /**
   * Writes a context row on the caller's connection and never commits; setIsEligible commits it
   * together with the flag. The run id is read through the same connection. If encoding the event
   * fails, the error is logged and rethrown as ISRuntimeException, which the caller's SQLException
   * handler does not catch, so that caller's commit is skipped.
   */
  private static void addContext(Connection conn, String processId, String stepId, DebugStepContext context) throws SQLException
  {
    PreparedStatement stmt = null;

    if ((processId == null) || (stepId == null)) {
      return;
    }

    JL.logDebugger(8,27, new Object[] { processId, stepId });

    String runId = getRunId(conn, processId);

    byte[] evtBytes = null;
    try
    {
      evtBytes = IDataCodingUtil.wrappedBinEncode(context.getEvent());
    } catch (ProcessException e) {
      MessageLogger.exceptionDebugger(27, e, new Object[] { processId, stepId });
      throw new ISRuntimeException(e);
    }

    stmt = getStatementFromProcessEngine(conn, INS_CONTEXT, "INS_CONTEXT");
    stmt.setString(1, processId);
    stmt.setString(2, stepId);
    // runId is null when the instance has no root row; the context is still inserted with that
    // null.
    stmt.setString(3, runId);
    // The context's own process id goes into TARGETIID, separate from the PROCESSIID key that
    // locates the row.
    stmt.setString(4, context.getProcessId());
    stmt.setString(5, context.getTargetStepId());
    stmt.setString(6, context.getModelId());
    stmt.setString(7, context.getModelVersion());
    stmt.setBoolean(8, context.isUseOptVolTracking());
    stmt.setBoolean(9, context.isInputExec());
    stmt.setBytes(10, evtBytes);
    // The iterations stored are the context's own, not the arguments setIsEligible matched on, so
    // the two must agree for removeContext and getContext to find this row.
    stmt.setString(11, context.getLoopIteration());
    stmt.setString(12,context.getStepIteration());
    stmt.setString(13, context.getTimeoutType());
    stmt.executeUpdate();
  }

  /**
   * Deletes the context rows of one iteration pair on the caller's connection, without committing.
   * Under SQL equality a null iteration matches nothing, so such a call deletes no rows.
   */
  private static void removeContext(Connection conn, String processId, String stepId, String loopIter, String stepIter) throws SQLException
  {
    PreparedStatement stmt = null;

    if ((processId == null) || (stepId == null)) {
      return;
    }

    JL.logDebugger(8,29, new Object[] { processId, stepId });

    stmt = getStatementFromProcessEngine(conn, DEL_CONTEXT, "DEL_CONTEXT");
    stmt.setString(1, processId);
    stmt.setString(2, stepId);
    stmt.setString(3,loopIter);
    stmt.setString(4,stepIter);
    stmt.executeUpdate();
  }

  /**
   * Rebuilds the stored context of one step iteration, or returns null when there is none or a SQL
   * error is logged. Columns are read by position in SEL_CONTEXT's select order, apart from
   * TIMEOUTTYPE, which is read by label. The event stays unset when the column is null. A decoding
   * failure throws ProcessException to the caller.
   */
  public static DebugStepContext getContext(String processId, String stepId , String loopIter, String stepIter) throws ProcessException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    DebugStepContext context = null;

    if ((processId == null) || (stepId == null)) {
      return context;
    }

    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_CONTEXT, "SEL_CONTEXT");

      JL.logDebugger(8,28, new Object[] { processId, stepId });
      stmt.setString(1, processId);
      stmt.setString(2, stepId);
      stmt.setString(3,loopIter);
      stmt.setString(4,stepIter);
      ResultSet set = stmt.executeQuery();
      if (set.next()) {
        context = new DebugStepContext();
        context.setProcessId(set.getString(1));
        context.setTargetStepId(set.getString(2));
        context.setModelId(set.getString(3));
        context.setModelVersion(set.getString(4));
        context.setUseOptVolTracking(set.getBoolean(5));
        context.setInputExec(set.getBoolean(6));
        byte[] bytes = set.getBytes(7);
        if (bytes != null) {
          Object event = IDataCodingUtil.wrappedBinDecode(bytes);
          context.setEvent(event);
        }
        // The iterations come from the arguments; the selected LOOPITERATION and STEPITERATION
        // columns hold the same values because they were matched.
        context.setLoopIteration(loopIter);
        context.setStepIteration(stepIter);
        context.setTimeoutType(set.getString(TIMEOUTTYPE));
      }
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(65, sqle, new Object[] { processId, stepId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return context;
  }

  /**
   * Clears every step row of the instance and container that is currently eligible: ISELIGIBLE is
   * set to false where it is true. Context rows are left as they are.
   */
  public static void cleanupIsEligible(String processId , String subId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,50, new Object[] { processId , subId});
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, CLEANUP_DEBUGSTEP_ISELIGIBLE, "CLEANUP_DEBUGSTEP_ISELIGIBLE");
      stmt.setBoolean(1, false);
      stmt.setBoolean(2,true);
      stmt.setString(3, processId);
      stmt.setString(4,subId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(80, sqle, new Object[] { processId, subId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Reads SETSTEPIN for the step in the instance. Every iteration row matches and the loop keeps
   * the last value read; with no ORDER BY, which row that is depends on the database. Returns
   * false when no row matches or after a logged error.
   */
  public static boolean getStepIn(String stepId, String instanceId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    boolean stepIn = false;
    JL.logDebugger(8,33, new Object[] { instanceId, stepId });
    try {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_DEBUGSTEP_STEPIN, "SEL_DEBUGSTEP_STEPIN");
      stmt.setString(1, stepId);
      stmt.setString(2, instanceId);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        stepIn = rs.getBoolean(STEPIN);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(70, sqle, new Object[] { instanceId, stepId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return stepIn;
  }

  /**
   * Same pattern as getStepIn, narrowed to one loop and step iteration; with several containers
   * the last row read wins.
   */
  public static boolean getStepOver(String stepId, String instanceId, String loopIter, String stepIter)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    boolean stepOver = false;
    JL.logDebugger(8,34, new Object[] { instanceId, stepId });
    try {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_DEBUGSTEP_STEPOVER, "SEL_DEBUGSTEP_STEPOVER");
      stmt.setString(1, stepId);
      stmt.setString(2, instanceId);
      stmt.setString(3,loopIter);
      stmt.setString(4,stepIter);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        stepOver = rs.getBoolean(STEPOVER);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(71, sqle, new Object[] { instanceId, stepId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return stepOver;
  }

  /**
   * Returns the TRACKID of the last matching step row read, or null when the step has no row in
   * the instance.
   */
  public static String getTrackId(String stepId, String instanceId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    String trackId = null;
    JL.logDebugger(8,45, new Object[] { instanceId, stepId });
    try {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_DEBUGSTEP_TRACKID, "SEL_DEBUGSTEP_TRACKID");
      stmt.setString(1, stepId);
      stmt.setString(2, instanceId);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        trackId = rs.getString(TRACKID);
      }
    }
    catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(76, sqle, new Object[] { instanceId, stepId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return trackId;
  }

  /**
   * Searches depth first: returns true as soon as any step row of this instance is eligible;
   * otherwise it collects the non-empty child instance ids and checks each of them the same way.
   * The recursion runs inside the try, so every level keeps its own connection open until its
   * children return. Returns false when nothing is eligible anywhere below, or after a logged
   * error.
   */
  public static boolean hasEligibleSteps(String processIid) {
    Connection conn = null;
    PreparedStatement stmt = null;
    JL.logDebugger(8,35, new Object[] { processIid });
    try {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, SEL_STEP_HASELIGIBLE, "SEL_STEP_HASELIGIBLE");
      stmt.setString(1, processIid);
      ResultSet rs = stmt.executeQuery();
      List children = new ArrayList(0);
      while (rs.next()) {
        boolean isEligible = rs.getBoolean(ISELIGIBLE);
        String child = rs.getString(CHILDIID);
        if (isEligible)
          return true;
        if ((child != null) && (child.length() > 0)) {
          children.add(child);
        }
      }
      // No eligible step here: look recursively through the child processes
      Iterator iterator = children.iterator();
      // Plain iteration over the collected children; the first child that reports an eligible step
      // ends the whole search.
      do { if (!iterator.hasNext()) break; String child = (String)iterator.next();
        if (hasEligibleSteps(child)) {
          return true;
        }
      }
      while (true);
    }
    catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(72, sqle, new Object[] { processIid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return false;
  }

  /**
   * Lists steps in the run that are flagged as CAF steps and carry the status value fixed in
   * GET_RUNNING_CAF_STEPS. Each entry is {process id, step id, model id}; the model id comes from
   * joining the process row, so a step whose process row is missing does not appear.
   */
  public static List<String[]> getRunningCAFSteps(String runId) {
    Connection conn = null;
    PreparedStatement stmt = null;
    List cafsteps = new ArrayList();

    if (runId == null) {
      return cafsteps;
    }

    try
    {
      JL.logDebugger(10, 51, new Object[] { runId });
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_RUNNING_CAF_STEPS, "GET_RUNNING_CAF_STEPS");
      stmt.setString(1, runId);
      ResultSet set = stmt.executeQuery();

      while (set.next()) {
        String pid = set.getString(PROCESSIID);
        String sid = set.getString(STEPID);
        String mid = set.getString(MODELID);

        String[] step = { pid, sid, mid };
        cafsteps.add(step);
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(81, sqle, new Object[] { runId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return cafsteps;
  }

  /**
   * Records the start of one step iteration: start time, status and CAF flag, and gives the row
   * the next sort position, computed in SQL as the instance's highest SORTSEQUENCE plus one. pid
   * is bound twice, once for that subquery and once for the row key. Because addStep inserts -1,
   * the first step started in a fresh instance gets 0 and the next gets 1; restarting the same row
   * moves it to a new, higher position.
   */
  public static void updateStepStart(long start, int status, String pid, String stepId, String loopIter, String stepIter, boolean isCAF,String subId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,36, new Object[] { pid, stepId, new Integer(status) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_STEP_START, "UPD_STEP_START");
      stmt.setTimestamp(1, new Timestamp(start));
      stmt.setInt(2, status);
      stmt.setBoolean(3, isCAF);
      stmt.setString(4, pid);
      stmt.setString(5, stepId);
      stmt.setString(6, pid);
      stmt.setString(7, loopIter);
      stmt.setString(8, stepIter);
      stmt.setString(9, subId);

      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(73, sqle, new Object[] { pid, stepId, new Integer(status) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Records the end time and final status of one step iteration, matched by the full five-part
   * key.
   */
  public static void updateStepEnd(long end, int status, String pid, String stepId, String loopIter, String stepIter,String subId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,37, new Object[] { pid, stepId, new Integer(status) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_STEP_END, "UPD_STEP_END");
      stmt.setTimestamp(1, new Timestamp(end));
      stmt.setInt(2, status);
      stmt.setString(3, stepId);
      stmt.setString(4, pid);
      stmt.setString(5,loopIter);
      stmt.setString(6,stepIter);
      stmt.setString(7, subId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(74, sqle, new Object[] { pid, stepId, new Integer(status) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Changes only the status of one step iteration; times and sort position are left as they are.
   */
  public static void updateStepStatus(int status, String pid, String stepId, String loopIter, String stepIter,String subId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,38, new Object[] { pid, stepId, new Integer(status) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_STEP_STATUS, "UPD_STEP_STATUS");
      stmt.setInt(1, status);
      stmt.setString(2, stepId);
      stmt.setString(3, pid);
      stmt.setString(4,loopIter);
      stmt.setString(5,stepIter);
      stmt.setString(6, subId);
      stmt.executeUpdate();
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(75, sqle, new Object[] { pid, stepId, new Integer(status) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Updates the loop flag of one step iteration after insertion, for when it is known only once
   * the step runs.
   */
  public static void updateStepHasLoop(boolean hasLoop, String pid, String stepId, String loopIter, String stepIter,String subId)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8, 2, new Object[] { pid, stepId, new Boolean(hasLoop) });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, UPD_STEP_HASLOOP, "UPD_STEP_HASLOOP");
      stmt.setBoolean(1, hasLoop);
      stmt.setString(2, stepId);
      stmt.setString(3, pid);
      stmt.setString(4,loopIter);
      stmt.setString(5,stepIter);
      stmt.setString(6, subId);
      stmt.executeUpdate();

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(52, sqle, new Object[] { pid, stepId, new Boolean(hasLoop) });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Stores the full printed stack trace of error on one step iteration. The text is turned into
   * bytes with the platform default charset, and getDebugStatus turns it back with the same
   * default, so both must run with the same charset. error must not be null.
   */
  public static void addStepErrorStackTrace(String pid, String stepId,  String loopIter, String stepIter, String subId ,Throwable error)
          throws ProcessException
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8, 47, new Object[] { pid, stepId ,loopIter ,stepIter,subId});

    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn,UPD_STEP_ERRORTRACE , "UPD_STEP_ERRORTRACE");
      String stackTrace = getStackTrace(error);
      stmt.setBytes(1,stackTrace.getBytes());
      stmt.setString(2, stepId);
      stmt.setString(3, pid);
      stmt.setString(4,loopIter);
      stmt.setString(5,stepIter);
      stmt.setString(6, subId);
      stmt.executeUpdate();

      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(78, sqle, new Object[] { pid, stepId,loopIter ,stepIter,subId});
    }
    finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Captures printStackTrace output, including any cause chain, as one string.
   */
  public static String getStackTrace(Throwable aThrowable)
  {
    Writer result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    aThrowable.printStackTrace(printWriter);
    return result.toString();
  }

  /**
   * Builds a shorter trace: the fixed prefix, the throwable's toString, then one own stack frame
   * per line using the system line separator. Unlike getStackTrace, causes are not included.
   */
  public static String getCustomStackTrace(Throwable aThrowable) {
    StringBuilder result = new StringBuilder("BOO-BOO: ");
    result.append(aThrowable.toString());
    String NEW_LINE = System.getProperty("line.separator");

    result.append(NEW_LINE);
    for (StackTraceElement element : aThrowable.getStackTrace()) {
      result.append(element);
      result.append(NEW_LINE);
    }
    return result.toString();
  }

  /**
   * Resolves the instance's run and deletes every row of that run, in all the debugger's tables
   * (they have no foreign keys, so the run row alone would leave the rest behind). The run id
   * lookup uses its own connection before this one is opened; an unknown instance deletes nothing.
   */
  public static void cleanUpInstance(String pid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,39, new Object[] { pid });

    try
    {
      // A null result means the instance was never linked to a run; the early return still passes
      // through the finally block with a null connection.
      String runid = getRunId(pid);
      if (runid == null) {
        return;
      }

      conn = connectToProcessEngine();
      // Deletes in RUN_TABLES order, ending with the run row, and commits once, so a failure part
      // way leaves nothing deleted by this call. Each statement gets its own name, DEL_RUN0
      // through DEL_RUN7.
      for (int i = 0; i < DEL_RUN.length; i++) {
        stmt = getStatementFromProcessEngine(conn, DEL_RUN[i], "DEL_RUN" + i);
        stmt.setString(1, runid);
        stmt.executeUpdate();
      }
      conn.commit();
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(76, sqle, new Object[] { pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Deletes runs started before the given date, then the rows of every other debugger table whose
   * run no longer exists. The order matters: the orphan deletes only see runs removed by the first
   * statement because all run in one transaction.
   */
  public static void cleanUpTables(Date beforeDate)
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,40);

    try {
      // The Calendar only carries the date's milliseconds through to the Timestamp.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(beforeDate);

      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, DEL_ALL_TABLES, "DEL_ALL_TABLES");
      stmt.setTimestamp(1, new Timestamp(calendar.getTimeInMillis()));
      stmt.executeUpdate();

      // DEL_ORPHANS covers every table except PRTDEBUGRUN itself, which the first statement
      // already handled.
      for (int i = 0; i < DEL_ORPHANS.length; i++) {
        stmt = getStatementFromProcessEngine(conn, DEL_ORPHANS[i], "DEL_ORPHANS" + i);
        stmt.executeUpdate();
      }

      conn.commit();
    } catch (SQLException sqle) {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(40, sqle, new Object[0]);
    } finally {
      disposeProcessEngineConnection(conn, null);
    }
  }

  /**
   * Collects the step ids of all rows in the instance that are currently eligible. The query also
   * selects the iteration columns, but only STEPID is read, so iterations do not reach the result
   * and repeats collapse as far as StepId equality allows.
   */
  public static Set<StepId> getEligibleSteps(String pid)
  {
    Set steps = new HashSet();

    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,35, new Object[] { pid });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_ELIGIBLE_STEPS, "GET_ELIGIBLE_STEPS");
      stmt.setString(1, pid);
      stmt.setBoolean(2, true);
      ResultSet rs = stmt.executeQuery();

      while (rs.next())
      {
        String sid = rs.getString(STEPID);
        steps.add(StepId.make(sid));
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(72, sqle, new Object[] { pid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return steps;
  }

  /**
   * Returns the steps of the instance whose stored context names targetStepId as its target step,
   * as recorded by addContext.
   */
  public static Set<StepId> getAttachedToSteps(String processId, String targetStepId)
  {
    Set steps = new HashSet();

    Connection conn = null;
    PreparedStatement stmt = null;

    JL.logDebugger(8,49, new Object[] { processId, targetStepId });
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_ATTACHEDTO_STEPS, "GET_ATTACHEDTO_STEPS");
      stmt.setString(1, processId);
      stmt.setString(2, targetStepId);
      ResultSet rs = stmt.executeQuery();

      while (rs.next())
      {
        String sid = rs.getString(STEPID);
        steps.add(StepId.make(sid));
      }
    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(79, sqle, new Object[] { processId, targetStepId });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return steps;
  }

  /**
   * Assembles a DebugStatus: the process row first, then every step row of the instance. The
   * DebugStatus exists before the try, so after a logged error the caller receives whatever was
   * added before the failure.
   */
  public static DebugStatus getDebugStatus(String processIid)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
    DebugStatus ds = new DebugStatus(processIid);
    try
    {
      conn = connectToProcessEngine();
      stmt = getStatementFromProcessEngine(conn, GET_PROCESS, "GET_PROCESS");
      stmt.setMaxRows(1);
      stmt.setString(1, processIid);
      set = stmt.executeQuery();

      JL.logDebugger(10,41, new Object[] { processIid });
      if (set.next()) {
        String mid = set.getString(MODELID);
        String ppid = set.getString(PARENTIID);
        String pmid = set.getString(PARENTMODELID);
        int status = set.getInt(STATUS);
        Timestamp tsstart = set.getTimestamp(STARTTIME);
        Timestamp tsend = set.getTimestamp(ENDTIME);

        // A null timestamp becomes 0, which equals the epoch placeholder that addStep writes for
        // steps that have not started or ended.
        long start = 0L; long end = 0L;
        if (tsstart != null)
          start = tsstart.getTime();
        if (tsend != null) {
          end = tsend.getTime();
        }
        ds.addProcessStatus(processIid, mid, ppid, pmid, start, end, status);
      }

      stmt = getStatementFromProcessEngine(conn, GET_STEPS, "GET_STEPS");
      // Under JDBC, 0 means no row limit, so all of the instance's steps are read.
      stmt.setMaxRows(0);
      stmt.setString(1, processIid);
      set = stmt.executeQuery();
      while (set.next()) {
        String sid = set.getString(STEPID);
        String subprocIid = set.getString(SUBPROCESSIID);
        String childIid = set.getString(CHILDIID);
        boolean isEligible = set.getBoolean(ISELIGIBLE);
        boolean isCAFStep = set.getBoolean(ISCAFSTEP);
        int sequence = set.getInt(SEQUENCE);
        int status = set.getInt(STATUS);
        Timestamp tsstart = set.getTimestamp(STARTTIME);
        Timestamp tsend = set.getTimestamp(ENDTIME);
        String loopIter = set.getString(LOOPITERATION);
        String stepIter = set.getString(STEPITERATION);

        long start = 0L; long end = 0L;
        if (tsstart != null)
          start = tsstart.getTime();
        if (tsend != null) {
          end = tsend.getTime();
        }

        // The bytes are written by addStepErrorStackTrace and decoded here with the same default
        // charset.
        byte[] bytes = set.getBytes(ERRORSTACKTRACE);
        String errorTrace=null;

        // A decoding problem is logged and errorTrace stays null; the step is still added to the
        // status.
        if(bytes!=null) {
          try {
             errorTrace =new String(bytes);
          }
          catch (Exception e) {
            MessageLogger.exceptionDebugger(48, e, new Object[]{processIid,sid});
          }
        }

        ds.addStepStatus(sid, subprocIid, isEligible, isCAFStep, childIid, sequence, start, end, status,loopIter ,stepIter,errorTrace);
      }

    }
    catch (SQLException sqle)
    {
      if (!checkProcessEngineDBStatus(conn)) {
        removeConnectionFromPool(conn, "ProcessEngine");
        throw new ISRuntimeException(new Exception(JL.debugger(1)));
      }
      MessageLogger.exceptionDebugger(77, sqle, new Object[] { processIid });
    } finally {
      disposeProcessEngineConnection(conn, null);
    }

    return ds;
  }

  private static final String INS_PROC = "insert into PRTDEBUGPROCESS (PROCESSIID, RUNID, MODELID, PARENTPROCIID, PARENTMODELID) values (?, ?, ?, ?, ?)";
  private static final String GET_PROCESSES_FOR_RUN = "select * from PRTDEBUGPROCESS where RUNID = ?";
  private static final String UPD_PROCESS_START = "update PRTDEBUGPROCESS set STARTTIME = ?, STATUS = ? where PROCESSIID = ?";
  private static final String UPD_PROCESS_END = "update PRTDEBUGPROCESS set ENDTIME = ?, STATUS = ? where PROCESSIID = ?";
  /**
   * The thirteen placeholders follow this column list, which is exactly the order addStep binds
   * them in.
   */
  private static final String INS_STEP = "insert into PRTDEBUGSTEP (PROCESSIID, STEPID, SUBPROCESSIID, TRACKID, SORTSEQUENCE, PARENTPROCIID, PARENTSTEPID, RUNID, STARTTIME, ENDTIME, LOOPITERATION, STEPITERATION, HASLOOP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * Matches the parent row only by step and process id, so all of its iteration rows receive the
   * child link.
   */
  private static final String UPD_DEBUGSTEP_CHILD = "update PRTDEBUGSTEP set CHILDSTEPID = ?, CHILDPROCIID = ? where STEPID = ? and PROCESSIID = ?";
  private static final String UPD_STEP_PARENT = "update PRTDEBUGSTEP set PARENTPROCIID = ?, PARENTSTEPID = ? where PROCESSIID = ? and STEPID = ?";
  /**
   * The five-part key that identifies one step iteration within one container.
   */
  private static final String GET_STEP = "select * from PRTDEBUGSTEP where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String GET_MODELID = "select * from PRTDEBUGPROCESS where PROCESSIID = ?";
  private static final String GET_ELIGIBLE_STEP = "select * from PRTDEBUGSTEP where STEPID = ? and PROCESSIID = ? and ISELIGIBLE = ?";
  /**
   * Despite its name this is an update: it writes EVENT into an existing step row.
   */
  private static final String INS_STEP_PIPE = "update PRTDEBUGSTEP set EVENT = ? where PROCESSIID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String GET_STEP_PIPE = "select EVENT from PRTDEBUGSTEP where PROCESSIID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  /**
   * Context lookup without iterations; getStepInputPipeData caps it at one row.
   */
  private static final String GET_STEP_INPUT_PIPE = "select EVENT from PRTDEBUGCONTEXT where PROCESSIID = ? and STEPID = ?";
  private static final String SET_STEP_INPUT_PIPE = "update PRTDEBUGCONTEXT set Event=? where PROCESSIID = ? and STEPID = ?";
  private static final String GET_PROCESS_CHILDREN = "select distinct CHILDPROCIID from PRTDEBUGSTEP where PROCESSIID = ?";
  /**
   * Positional inserts: INS_RUN, INS_ROOT and INS_CONTAINER name no columns, so their values
   * follow each table's column order.
   */
  private static final String INS_RUN = "insert into PRTDEBUGRUN values (?, ?)";
  private static final String INS_ROOT = "insert into PRTDEBUGROOT values (?, ?)";
  private static final String SEL_ROOT_RUNID = "select RUNID from PRTDEBUGROOT where INSTANCEID = ?";
  private static final String INS_CONTAINER = "insert into PRTDEBUGSUBPROCESS values (?, ?, ?)";
  private static final String SEL_CONTAINER_PID = "select PROCESSIID from PRTDEBUGSUBPROCESS where SUBPROCESSIID = ?";
  /**
   * Ordered newest first so that getSubprocessIds, which reads a single row, gets the latest
   * container.
   */
  private static final String SEL_SUBPROCESS_PID = "select SUBPROCESSIID, INSERTTIME from PRTDEBUGSUBPROCESS where PROCESSIID = ? order by INSERTTIME desc";
  private static final String INS_BREAKPOINTS = "insert into PRTDEBUGBREAKPOINTS (RUNID, MODELID, STEPID) VALUES (?, ?, ?)";
  private static final String DEL_OLD_BREAKPOINTS = "delete from PRTDEBUGBREAKPOINTS where RUNID = ?";
  /**
   * The first parameter is the run id, whatever name the calling method uses for it.
   */
  private static final String SEL_BREAKPOINTS = "SELECT STEPID FROM PRTDEBUGBREAKPOINTS WHERE RUNID = ? AND MODELID = ? AND STEPID = ?";
  private static final String SEL_ALL_BREAKPOINTS = "SELECT * FROM PRTDEBUGBREAKPOINTS WHERE RUNID = ? ORDER BY MODELID DESC";
  private static final String INS_TRACK = "insert into PRTDEBUGTRACK values (?, ?, ?, ?)";
  /**
   * The new track id is a literal in the select list; run and flags are copied from every row with
   * the old id.
   */
  private static final String CLONE_TRACK = "insert into PRTDEBUGTRACK (TRACKID, RUNID, STOPFLAG, GOFLAG) select ?, RUNID, STOPFLAG, GOFLAG from PRTDEBUGTRACK where TRACKID = ?";
  private static final String COUNT_TRACKS = "select count(*) from PRTDEBUGTRACK where RUNID = ?";
  private static final String SEL_TRACK_STOPFLAG = "select STOPFLAG from PRTDEBUGTRACK where RUNID = ? and TRACKID = ?";
  private static final String UPD_TRACK_STOPFLAG = "update PRTDEBUGTRACK set STOPFLAG = ? where RUNID = ? and TRACKID = ?";
  private static final String SEL_TRACK_GOFLAG = "select GOFLAG from PRTDEBUGTRACK where RUNID = ? and TRACKID = ?";
  private static final String UPD_TRACK_GOFLAG = "update PRTDEBUGTRACK set GOFLAG = ? where RUNID = ? and TRACKID = ?";
  private static final String SEL_TRACK_STOPFLAGS = "select TRACKID, STOPFLAG from PRTDEBUGTRACK where RUNID = ?";
  private static final String SEL_TRACK_GOFLAGS = "select TRACKID, GOFLAG from PRTDEBUGTRACK where RUNID = ?";
  private static final String UPD_DEBUGSTEP_STEPIN = "update PRTDEBUGSTEP set SETSTEPIN = ? where STEPID = ? and PROCESSIID = ?";
  private static final String UPD_DEBUGSTEP_STEPOVER = "update PRTDEBUGSTEP set SETSTEPOVER = ? where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ?";
  private static final String UPD_DEBUGSTEP_ISELIGIBLE = "update PRTDEBUGSTEP set ISELIGIBLE = ? where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String SEL_DEBUGSTEP_ISELIGIBLE = "select ISELIGIBLE from PRTDEBUGSTEP where PROCESSIID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String INS_CONTEXT = "insert into PRTDEBUGCONTEXT (PROCESSIID, STEPID, RUNID, TARGETIID, TARGETSTEPID, MODELID, MODELVERSION, USEOPTVOLTRACKING, INPUTEXEC, EVENT, LOOPITERATION, STEPITERATION, TIMEOUTTYPE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String DEL_CONTEXT = "delete from PRTDEBUGCONTEXT where PROCESSIID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ?";
  private static final String SEL_CONTEXT = "select TARGETIID, TARGETSTEPID, MODELID, MODELVERSION, USEOPTVOLTRACKING, INPUTEXEC, EVENT, LOOPITERATION, STEPITERATION, TIMEOUTTYPE from PRTDEBUGCONTEXT where PROCESSIID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ?";
  /**
   * Bound as (false, true): rows currently true become false.
   */
  private static final String CLEANUP_DEBUGSTEP_ISELIGIBLE = "update PRTDEBUGSTEP set ISELIGIBLE = ? where ISELIGIBLE = ? and PROCESSIID = ? and SUBPROCESSIID = ?";
  private static final String SEL_DEBUGSTEP_STEPIN = "select SETSTEPIN from PRTDEBUGSTEP where STEPID = ? and PROCESSIID = ?";
  private static final String SEL_DEBUGSTEP_STEPOVER = "select SETSTEPOVER from PRTDEBUGSTEP where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ?";
  private static final String SEL_DEBUGSTEP_TRACKID = "select TRACKID from PRTDEBUGSTEP where STEPID = ? and PROCESSIID = ?";
  private static final String SEL_STEP_HASELIGIBLE = "select ISELIGIBLE, CHILDPROCIID from PRTDEBUGSTEP where PROCESSIID = ?";
  private static final String GET_RUNNING_CAF_STEPS = "select s.PROCESSIID, s.STEPID, p.MODELID from PRTDEBUGSTEP s, PRTDEBUGPROCESS p where s.RUNID = ? and s.ISCAFSTEP = 1 and s.STATUS = 1 and s.PROCESSIID = p.PROCESSIID";
  /**
   * The subquery takes the maximum over all of the instance's rows, including the one being
   * updated.
   */
  private static final String UPD_STEP_START = "update PRTDEBUGSTEP set STARTTIME = ?, STATUS = ?, ISCAFSTEP = ?, SORTSEQUENCE = (SELECT (MAX(PDS.SORTSEQUENCE) + 1) FROM PRTDEBUGSTEP PDS WHERE PDS.PROCESSIID = ?)where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String UPD_STEP_END = "update PRTDEBUGSTEP set ENDTIME = ?, STATUS = ? where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String UPD_STEP_STATUS = "update PRTDEBUGSTEP set STATUS = ? where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String UPD_STEP_HASLOOP = "update PRTDEBUGSTEP set HASLOOP = ? where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  private static final String UPD_STEP_ERRORTRACE = "update PRTDEBUGSTEP set ERRORSTACKTRACE = ? where STEPID = ? and PROCESSIID = ? and LOOPITERATION = ? and STEPITERATION = ? and SUBPROCESSIID = ?";
  /** The tables of a run's rows, the run's own last. */
  private static final String[] RUN_TABLES = { "PRTDEBUGCONTEXT", "PRTDEBUGBREAKPOINTS", "PRTDEBUGSTEP", "PRTDEBUGTRACK", "PRTDEBUGPROCESS",
      "PRTDEBUGSUBPROCESS", "PRTDEBUGROOT", "PRTDEBUGRUN" };
  /**
   * One delete by run id per entry of RUN_TABLES, filled by the static block below. RUN_TABLES
   * must stay declared above this array and the block, since static initialisers run in textual
   * order.
   */
  private static final String[] DEL_RUN = new String[RUN_TABLES.length];
  /**
   * One entry shorter than RUN_TABLES because PRTDEBUGRUN is what the orphan deletes are checked
   * against.
   */
  private static final String[] DEL_ORPHANS = new String[RUN_TABLES.length - 1];
  static {
    for (int i = 0; i < RUN_TABLES.length; i++) {
      DEL_RUN[i] = "delete from " + RUN_TABLES[i] + " where RUNID = ?";
      // Since PRTDEBUGRUN is the last entry of RUN_TABLES, the bound i < length - 1 leaves out
      // exactly that table.
      if (i < DEL_ORPHANS.length)
        DEL_ORPHANS[i] = "delete from " + RUN_TABLES[i] + " where RUNID not in (select RUNID from PRTDEBUGRUN)";
    }
  }
  /**
   * Deletes only from the run table; the orphan deletes in cleanUpTables then clear the other
   * tables.
   */
  private static final String DEL_ALL_TABLES = "delete from PRTDEBUGRUN where STARTTIME < ?";
  private static final String GET_ELIGIBLE_STEPS = "select STEPID, LOOPITERATION, STEPITERATION from PRTDEBUGSTEP where PROCESSIID = ? and ISELIGIBLE = ?";
  /**
   * Finds the context rows that point at a given target step within the process.
   */
  private static final String GET_ATTACHEDTO_STEPS = "select STEPID from PRTDEBUGCONTEXT where PROCESSIID = ? and TARGETSTEPID = ?";
  private static final String GET_PROCESS = "select * from PRTDEBUGPROCESS where PROCESSIID = ?";
  private static final String GET_STEPS = "select * from PRTDEBUGSTEP where PROCESSIID = ?";
}
