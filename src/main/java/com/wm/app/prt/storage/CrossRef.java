package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StartNoneEvent;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.List;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The class "CrossRef" creates and manages the "external to internal id"
 * correlations.
 * <p>
 * Methods "lookup" and "map" are the methods for retrieving and creating
 * correlations in "WMPRTXREF" table - or in memory.
 * 
 */
@SuppressWarnings("rawtypes")
public class CrossRef
{
    private static final String      WM_PRT_XREF  = "WmPRTXref";
    /**
     * GROUP_IS correlation type for "isExternalId"
     */
    public static final int          GROUP_IS     = 0;
    /**
     * GROUP_TN correlation type for "transmitId"
     */
    public static final int          GROUP_TN     = 1;

    /**
     * Container of cross reference synch vars
     * <p>
     * keys: String(cid), values: Object
     */
    private static ConcurrentMap  cids         = new ConcurrentHashMap();

    private static final String      SQL_SEL      = "select INSTANCEID from WMPRTXREF where EXTERNALID = ? and XREFGROUP = ?";
    private static final String      SQL_DEL      = "delete from WMPRTXREF where INSTANCEID like ?";
    private static final String      SQL_INS      = "insert into WMPRTXREF (EXTERNALID,XREFGROUP,INSTANCEID,CREATETIME) values (?,?,?,?)";
    private static final String      SQL_UPD      = "update WMPRTXREF set INSTANCEID = ? where EXTERNALID = ? and XREFGROUP = ?";
    private static final String      SQL_SEL_LIKE = "select INSTANCEID from WMPRTXREF where EXTERNALID like ? and XREFGROUP = ?";

    /**
     * Constructor
     */
    private CrossRef()
    {
    }

    /**
     * Get a unique synchronization variable for a CID from a map. If this CID
     * was not previously used for synchronization purposes - a new synch var is
     * created to syncronize on this CID.
     * 
     * @param cid
     *            a correlation id
     * @return a synch variable
     */
    private static Object getSyncVar(String cid)
    {
        // putIfAbsent makes concurrent callers with the same cid share one lock object; the fresh
        // object is returned only when this call inserted it.
        Object lock = new Object();
        Object ret = CrossRef.cids.putIfAbsent(cid, lock);
        if (ret != null) {
            return ret;
        } else {
            return lock;
        }
    }

    /**
     * Remove from CrossRef sync variables map
     */
    public static void removeSyncVar(String cid)
    {
		// Once removed, a later getSyncVar for this cid creates a new lock, so a thread still
		// holding the old one no longer excludes new callers.
		CrossRef.cids.remove(cid);
    }

    /**
     * Insert correlation
     * 
     * @param conn -
     *            connection to PE data base
     * @param grp -
     *            correlation group
     * @param eid -
     *            correlation id
     * @param pid -
     *            process id
     * @throws ProcessException
     * @throws SQLException
     */
    private static void performInsert(Connection conn, int grp, String eid, String pid, boolean volatileTracking) throws ProcessException, SQLException
    {
    	// The model's quality of service decides in-memory versus database storage even when the
    	// caller did not ask for volatile tracking. With no fragment for the pid, only the
    	// caller's flag counts.
    	PRTFragmentDef frag = null;
    	if(conn != null) {
    		// With a connection, the fragment lookup goes through the caller's connection; map
    		// passes null on its volatile path.
    		frag = ModelIndexer.getFirstFragforPid(pid, conn);
    	}else {
    		frag = ModelIndexer.getFirstFragforPid(pid);
    	}
        boolean volatileTrackingFromPid = false;
    	if(frag != null) {
    		QualityOfService qos = Storage.getModelQoS(frag.getModelIdentifier());
    	    volatileTrackingFromPid = qos.isVolatileTracking();
    	}
        // In-memory correlations skip the table insert and also the custom id audit and save done
        // below for GROUP_TN.
        if(volatileTracking || volatileTrackingFromPid) {
        	// store xref in memory
        	StorageMemory.updateCrossRef(grp, eid, pid);
        	return;
        }
        PreparedStatement stmt_ins = StorageJDBC.getStatementFromProcessEngine(conn, CrossRef.SQL_INS, "SQL_INS");
        stmt_ins.setString(1, eid);
        stmt_ins.setInt(2, grp);
        stmt_ins.setString(3, pid);
        stmt_ins.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        // No commit happens here; map commits after this returns.
        StorageJDBC.executeUpdate(conn, stmt_ins, false, CrossRef.WM_PRT_XREF, 0);
        // Only transmit-id correlations are recorded as the process's custom id.
        if (grp == GROUP_TN) {
            AuditLogging.logCustomId(pid, eid);
            Storage.saveCustomID(pid, eid);
        }
    }

    /**
     * Update correlation
     * 
     * @param conn -
     *            connection to PE data base
     * @param grp -
     *            correlation group
     * @param eid -
     *            correlation id
     * @param pid -
     *            process id
     * @throws SQLException
     */
    private static void performUpdate(Connection conn, int grp, String eid, String pid) throws SQLException
    {
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, CrossRef.SQL_UPD, "SQL_UPD");
        stmt.setString(1, pid);
        stmt.setString(2, eid);
        stmt.setInt(3, grp);
        StorageJDBC.executeUpdate(conn, stmt, true, CrossRef.WM_PRT_XREF, 1);
        if (grp == GROUP_TN) {
            AuditLogging.logCustomId(pid, eid);
            Storage.saveCustomID(pid, eid);
        }
    }

    /** returns the pid for this correlation, or null */
    private static String performSelect(Connection conn, int grp, String eid) throws SQLException
    {
        PreparedStatement stmt_sel = null;
        ResultSet set = null;
        try {
            stmt_sel = StorageJDBC.getStatementFromProcessEngine(conn, CrossRef.SQL_SEL, "SQL_SEL");
            stmt_sel.setString(1, eid);
            stmt_sel.setInt(2, grp);
            set = StorageJDBC.executeQuery(stmt_sel, CrossRef.WM_PRT_XREF);
            // Only the first matching row is used; the stored id is trimmed before use or
            // comparison.
            if (set.next())
                return set.getString(1).trim();
            else
                return null;
        } finally {
            if (set != null)
                try {
                    set.close();
                } catch (SQLException se) {
                    ;
                }
        }
    }

    /** looks up the pid for a correlation; database failures are re-thrown as exceptions */
    public static Result lookup(int grp, String eid, boolean volatileTracking) throws ProcessException,
            ISRuntimeException
    {
        // Calls for the same eid are serialised on that eid's lock, so a check followed by a map
        // on one eid cannot interleave.
        Result result = null;
        Object lock = getSyncVar(eid);
        synchronized (lock) {
        	// Volatile lookup reads memory only and ignores grp; null means no correlation.
        	if(volatileTracking) {
        		String selPid = StorageMemory.getCrossRef(eid);
        		if (selPid != null) {
        			result = new Result();
		            result.pid = selPid;
		        }
        		return result;
        	}
	        Connection conn = null;
            int exc = 0;
	        // Retry rule: a failure with the database down throws ISRuntimeException at once; with
	        // it up, the first failure is retried and the second throws ProcessException.
	        while(exc < 2) {  // at most two attempts
	        	try { 
		            conn = StorageJDBC.connectToProcessEngine();
		            String selPid = performSelect(conn, grp, eid);
		            if (selPid != null) {
		                result = new Result();
		                result.pid = selPid;
		            }
	        	} catch (Exception e) {
		            if (!StorageJDBC.checkProcessEngineDBStatus(conn)) { 
		        		StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
		        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
		        	}
		            if (exc + 1 == 2) {
		            	throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL); // if we got here, DB is up and the previous attempt failed; throw the exception
		            }
	                StorageJDBC.wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL));
	                exc++;
	                continue;
		        } finally {
		        	// The connection is released after every attempt, failed ones included, so
		        	// each retry reconnects.
		        	StorageJDBC.disposeProcessEngineConnection(conn, null) ;
		        }
                // Reached only after a successful attempt; result stays null when no row matched.
                return result;
	        }
        }
        return result;
    }

    /**
     * Attempt to map a (grp, MessageId) correlation to a ProcessID if the
     * correlation is not already mapped in the correlation table.
     * 
     * Throws a ProcessException for a malformed external id
     * 
     * Malformed eid example: Lookup eid > 300 bytes. Calls are synchronized
     * per eid.
     * 
     * If replace is set, an existing map to another pid is replaced.
     */
    public static Result map(int grp, String eid, String pid, boolean replace, boolean volatileTracking, ModelIdentifier mid) throws ProcessException,
                ISRuntimeException
    {
        // The 300 limit applies to the eid as given, with no trimming, unlike ids taken from a
        // correlation service.
        if (eid.length() > 300)
            throw new ProcessException(PRTExceptionConstants.EXC_SD_CIDLONG2, Integer.valueOf(eid.length()), Integer
                    .valueOf(300));
        Result result = null;
        Object lock = getSyncVar(eid);
        synchronized (lock) {
            if(volatileTracking) {
        		String selPid = StorageMemory.getCrossRef(eid);
        		if (selPid != null) {
        			result = new Result();
        			// An existing mapping is kept unless replace is set and the pid differs; a
        			// null pid with replace set counts as different.
        			if (replace && !selPid.equals(pid))
        			{
                        StorageMemory.updateCrossRef(grp, eid, pid);
        				result.pid = pid;
        				result.isnewpid = true;
        			}
        			else
        				result.pid = selPid;
        			return result;
		        }
        		try {
        			// A null pid means a new process: an id is generated and, when a model is
        			// given, registered for it before the correlation is stored.
        			if (pid==null) {
        				// generate a new pid
    	                pid = AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
    	                if(mid != null) {
    	                	StorageMemory.addMidByPid(pid, mid);
    	                }
                    }
        			performInsert(null, grp, eid, pid, volatileTracking);
        			result = new Result();
        			result.pid = pid;
        			result.isnewpid = true;
        		} catch (Exception se) { }
                return result;
	        }			
	        Connection conn = null;
            int exc = 0;
	        while(exc < 2) {  // at most two attempts
	        	try {
		            conn = StorageJDBC.connectToProcessEngine();
		            String selPid = performSelect(conn, grp, eid);
		            if (selPid != null) {
		                result = new Result();
		                if (replace && !selPid.equals(pid)) {
		                    performUpdate(conn, grp, eid, pid);
		                    result.pid = pid;
		                    result.isnewpid = true;
		                } else {
		                    result.pid = selPid;
	                    }
		                // A hit returns before the commit below; performUpdate commits its own update.
		                return result;
		            }
		            if (pid==null) {
		            	// generate a new pid
	                    pid = AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
	                    if(mid != null) {
	                    	StorageMemory.addMidByPid(pid, mid);
	                    }
		            }
	                performInsert(conn, grp, eid, pid, volatileTracking);
	                result = new Result();
	                result.pid = pid;
	                result.isnewpid = true;
	                // Commit covers the insert; if it fails, the retry sees the same pid but may
	                // already find the row on reselect.
	                conn.commit();
	        	} catch (Exception e) {
		            if (!StorageJDBC.checkProcessEngineDBStatus(conn)) { 
		        		StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
		        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
		        	}
		            if (exc + 1 == 2) {
		            	throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL); // if we got here, DB is up and the previous attempt failed; throw the exception
		            }
	                StorageJDBC.wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL));
	                exc++;
	                continue;
		        } finally {
		        	StorageJDBC.disposeProcessEngineConnection(conn, null) ;
		        }
                return result;
	        } 
        }
        return result;
    }

    /**
     * Memory entries are always removed first. Memory and database both remove every correlation
     * of exactly this pid.
     */
    public static boolean unmap(String pid, boolean volatileTracking) throws ProcessException, ISRuntimeException
    {
        boolean res = StorageMemory.deleteCrossRef(pid);
        if(volatileTracking) 
        	return true;
        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
 	    while(exc < 2) {  // at most two attempts
            try {
	            conn = StorageJDBC.connectToProcessEngine();
	            int dbRes;
        		stmt = StorageJDBC.getStatementFromProcessEngine(conn, CrossRef.SQL_DEL, "SQL_DEL");
        		stmt.setString(1, pid.replaceAll("[\\\\%_]", "\\\\$0"));
        		dbRes = StorageJDBC.executeUpdate(conn, stmt, true, CrossRef.WM_PRT_XREF, 3);
        		// True if either memory or the database held a mapping.
        		res = res || dbRes > 0;
        		return res;
            } catch (SQLException se) {
            	if (!StorageJDBC.checkProcessEngineDBStatus(conn)) { 
            		StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
            		throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            	}
            	if (exc + 1 == 2) {
            		throw new ProcessException(se, PRTExceptionConstants.EXC_CR_CONNFAIL); // if we got here, DB is up and the previous attempt failed; throw the exception
            	}
                StorageJDBC.wrapDBException(new ProcessException(se, PRTExceptionConstants.EXC_CR_DELFAIL, pid));
            } finally {
	        	StorageJDBC.disposeProcessEngineConnection(conn, null) ;
	        }
            exc++;
	    }
        return false; 
    }
    
    /**
     * Retrieve all Process IDs correlated with this custom ID
     * @return array of ProcessIDs or null
	 * */
    public static String[] getPidFromCid(String cid) throws ProcessException, ISRuntimeException
    {
        Connection conn = null;
        int exc = 0;
        PreparedStatement stmt_sel = null;
        ResultSet set = null;
        // Memory and database results are combined, so one pid can appear twice.
        String selPid = StorageMemory.getCrossRef(cid);
        List lst = new List();
        if(selPid != null)
        	lst.addElement(selPid);
        while(exc < 2) {
        	try {
	            conn = StorageJDBC.connectToProcessEngine();
	            stmt_sel = StorageJDBC.getStatementFromProcessEngine(conn, CrossRef.SQL_SEL_LIKE, "SQL_SEL_LIKE");
	            // cid is bound to a LIKE pattern, so any wildcard characters in it match as
	            // wildcards; only GROUP_TN rows are searched.
	            stmt_sel.setString(1, cid);
	            stmt_sel.setInt(2, GROUP_TN);
	            set = StorageJDBC.executeQuery(stmt_sel, CrossRef.WM_PRT_XREF);
	            while (set.next())
	            	lst.addElement(set.getString(1));
		        // An empty combined list returns null, not an empty array.
		        return lst.isEmpty() ? null : lst.getStrings();
        	} catch (Exception e) {
	            if (!StorageJDBC.checkProcessEngineDBStatus(conn)) { 
	        		StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
	        		throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
	        	}
	            if (exc + 1 == 2) {
	            	throw new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL); // if we got here, DB is up and the previous attempt failed; throw the exception
	            }
	            StorageJDBC.wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_CR_CONNFAIL));
	        } finally {
	        	StorageJDBC.disposeProcessEngineConnection(conn, set) ;
	        }
            exc++;
        }
        return null;
    }

    /**
     * Attempt to resolve a correlation ID based upon the Step properties of
     * type of step, document type and correlation service/field.
     * <p>
     * Start style steps map the correlation ID to the process; other steps
     * look up an existing correlation.
     * 
     * @param pid -
     *            process id
     * @param sdef -
     *            the step definition
     * @param docName -
     *            the document name
     * @param docType -
     *            the document type
     * @param doc -
     *            the document data
     * @param replace -
     *            flag determines if an existing correlation will be replaced
     * @param volatileTracking -
     *            flag determines if storing correlation in memory is required
     * @return a result block
     * @throws ProcessException
     * @throws ISRuntimeException
     */
    public static Result correlate(String pid, BaseStep sdef, String docName, String docType, IData doc,
            boolean replace, boolean volatileTracking) throws ProcessException,
            ISRuntimeException
    {
        Result result = null;
        String cid = null;
        int mapAs = 0;
        PRTFragmentDef frag = sdef.getFrag();
        ModelIdentifier modelIdentifier = frag.getModelIdentifier();
        String correlField = null;
        String correlSvc = null;
        // Start-none events skip the blank-property check; with no field or service they fall
        // through and return an empty Result.
        if(!(sdef instanceof StartNoneEvent)) {
	        correlField = sdef.getCorrelField();
	        correlSvc = sdef.getCorrelService();
	        if(StringUtils.isBlank(correlField) && StringUtils.isBlank(correlSvc)) {
	        	result = new Result();
	        	result.noCorrelationProperties = true;
	        	return result;
	        }
        }
        String sid = sdef.getStepId();
        // A correlation field takes precedence over a service when both are set.
        if (StringUtils.neitherNullNorEmpty(correlField)) {
        	MessageLogger.logExecution(modelIdentifier, pid, 5, 318, pid, sid, correlField);
            Object fieldVal = PRTExpressionEval.getFieldUsingPath(doc, correlField);
            if (fieldVal == null) {
                throw new ProcessException(PRTExceptionConstants.EXC_CR_NO_FIELD, correlField, docType);
            }
            // Any non-null field value becomes the cid through its string form; it is not trimmed
            // or length-checked here, map does that.
            cid = String.valueOf(fieldVal);
        } else if (StringUtils.neitherNullNorEmpty(correlSvc)) {
        	MessageLogger.logExecution(modelIdentifier, pid, 5, 300, pid, sid, correlSvc);
        	try {
	            IData pipe = invokeCorrelationService(modelIdentifier, frag.fragmentId, doc, sid, docName, docType, correlSvc);
	            cid = getCorrIdFromPipe(correlSvc, pipe);
	            IDataCursor pipeCursor = pipe.getCursor();
	            String mtn = IDataUtil.getString(pipeCursor, "CorrelateAsTN");
	            pipeCursor.destroy();
	            // Only the service can switch the group to GROUP_TN; field-based correlation stays
	            // GROUP_IS.
	            if ("true".equalsIgnoreCase(mtn)) {
		        	MessageLogger.logExecution(modelIdentifier, pid, 5, 303, pid, sid);
	                mapAs = GROUP_TN;
	            }
        	} catch (ProcessException pe) {
        		StepState stepState = Storage.getStepState(pid, sid, volatileTracking);
        		MessageLogger.exceptionExecutionStep(pid, sid, Integer.valueOf(stepState.getTryCount()), 307, pe, new Object[]{pid, sid, correlSvc});
        		throw pe;
        	}
        }

        if (cid != null) {
            // Start steps create or replace a mapping; other steps only look one up and never
            // create it.
            if (sdef.getIsStart()) {
                result = CrossRef.map(mapAs, cid, pid, replace, volatileTracking, modelIdentifier);
            } else {
                result = CrossRef.lookup(mapAs, cid, volatileTracking);
            }
            if (result != null ) {
            	MessageLogger.logExecution(modelIdentifier, pid, 5, 305, result.pid, sid);
            	// load the subprocess transition from the model
            	PRTTransitionOutputDef subprocessTran = null;
            	if(sdef instanceof BoundaryEvent) {         		
             		// For a boundary event, the attached step is searched with the "_Start" suffix
             		// first. A subprocess transition is read only when that fails and the plain id
             		// is found.
             		BaseStep attachedToStep = frag.getStep(((BoundaryEvent)sdef).getAttachedToStepId()+"_Start");
             		if(attachedToStep == null) {
             		    attachedToStep = frag.getStep(((BoundaryEvent)sdef).getAttachedToStepId());
             		    subprocessTran = attachedToStep.getSubprocessTransition();
             		}
             	}else {
             		subprocessTran = sdef.getSubprocessTransition();
             	}
            	if(subprocessTran != null) {
                    // A subprocess correlation key is the parent pid plus target step, e.g.
                    // "P1:S7". A second lookup replaces the first result, and a miss leaves an
                    // empty Result.
                    String subprocessCid = result.pid + ":" + subprocessTran.targetStepId;
	                result = CrossRef.lookup(mapAs, subprocessCid, volatileTracking);
	            }
            }
        }
        // Callers always get a Result; a null pid means no correlation was found.
        if(result == null)
        	result = new Result();
        return result;
    }


    
    private static IData invokeCorrelationService(ModelIdentifier modelIdentifier, String fid, IData doc, String sid,
            String docName, String docType, String svc) throws ProcessException
    {
        IData pipe = IDataFactory.create();
        IDataCursor pipeCursor = pipe.getCursor();
        IDataUtil.put(pipeCursor, "ProcessModelID", modelIdentifier.getModelId());
        IDataUtil.put(pipeCursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
        IDataUtil.put(pipeCursor, "LogicalServer", fid);
        IDataUtil.put(pipeCursor, "ProcessStepID", sid);
        IDataUtil.put(pipeCursor, "DocumentName", docName);
        IDataUtil.put(pipeCursor, "DocumentType", docType);
        IDataUtil.put(pipeCursor, "Document", doc);
        pipeCursor.destroy();
        // Any reply keys are read from the service's output pipeline, not from the input one.
        return IntegrationServer.invoke(svc, pipe);
    }

    private static String getCorrIdFromPipe(String svc, IData pipe) throws ProcessException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        String cid = IDataUtil.getString(pipeCursor, "ProcessCorrelationID");
        pipeCursor.destroy();
        // Blank ids become null, so correlation is skipped rather than stored under an empty key;
        // over-length ids fail after trimming.
        if (cid != null) {
            cid = cid.trim();
            if (cid.length() > 300)
                throw new ProcessException(PRTExceptionConstants.EXC_SD_CIDLONG, svc, Integer.valueOf(cid.length()),
                        Integer.valueOf(300));
            if (cid.length() == 0)
                cid = null;
        }
        return cid;
    }

    /**
     * The "Result" class is a container class for holding information
     * describing this operation.
     * 
     */
    public static class Result
    {
        /* the process id to use */
        public String pid = null;
        /* if true the pid is new */
        public boolean isnewpid = false;
        /* if true, PID version is changed */
        public boolean versionChanged = false;
        /* if true, step has no correlation field or service */
        public boolean noCorrelationProperties = false;

        /**
         * toString
         * 
         * @return formatted content of instance
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            buf.append(">>>");
            buf.append("pid=").append(this.pid);
            buf.append("; isnewpid=").append(this.isnewpid);
            buf.append("; versionChanged=").append(this.versionChanged);
            buf.append("; noCorrelationProperties=").append(this.noCorrelationProperties);
            buf.append("<<<");
            return buf.toString();
        }

    }
}
