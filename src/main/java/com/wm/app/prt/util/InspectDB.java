/*
 * Builds a read-only diagnostic snapshot of one process instance by querying each runtime table
 * and audit table that holds its state. The results come back as a single IData, keyed by table
 * name. Each table helper runs one parameterised query on its own connection and turns every row
 * into an IData. A helper returns null when it finds no rows, so that table's key is left out. Any
 * query failure becomes an extra "Exception" row instead of a thrown error. After the parent
 * snapshot is built, the same per-table snapshot is taken for each inline subprocess, call
 * activity and reference subprocess that the audit data links to this instance and iteration, and
 * these are attached under a label.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.ErrorAudit;
import com.wm.app.prt.storage.cache.ProcessActionAudit;
import com.wm.app.prt.storage.cache.ProcessAudit;
import com.wm.app.prt.storage.cache.ProcessCustomAudit;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.storage.cache.ProcessStepLoopAudit;
import com.wm.app.prt.storage.cache.StepLoggedFieldAudit;
import com.wm.app.prt.storage.cache.StepLoopLoggedFieldAudit;
import com.wm.app.prt.storage.cache.StepMessageAudit;
import com.wm.app.prt.storage.cache.StepTransitionAudit;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper with no mutable state. Each query method gets and releases its own
 * connection, so the helpers do not depend on one another and can run in any order.
 */
public final class InspectDB {
	/**
	 * Output key for the step id column, shared by the step queue, step state, suspension, timer
	 * and UUID cross-reference rows.
	 */
	private static final String STEP_ID     = "stepId";

    /**
     * Output key for the server id column, shared by the instance-iteration, process, step state
     * and suspension rows.
     */
    private static final String SERVER_ID   = "serverId";

    // PRTINSTANCEITER RELATED BLOCK
    private static final String IT_SEL = "select LASTITERATION,SERVERID from PRTINSTANCEITER where INSTANCEID = ? order by LASTITERATION DESC";
    
    // PRTPROCESS RELATED BLOCK
    private static final String PS_SEL = "select STATUS,MODELID,MODELVERSION,SERVERID,CURRENTTIME,PARENTINSTANCEIDSTACK,PARENTINSTANCEID,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPID,REQUIREDDOCS,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,PARENTSTEPTYPE,ROOTINSTANCEID from PRTPROCESS where INSTANCEID = ? ";
    
    // PRTSTEPQUEUE RELATED BLOCK
    private static final String SQ_SEL = "select STEPID,POS,EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? order by STEPID";
    
    // PRTSTEPSTATE RELATED BLOCK
    private static final String SS_SEL = "select STEPID,NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE,SERVERID from PRTSTEPSTATE where INSTANCEID = ? order by STEPID";
    
    // PRTSTEPSUSPENSION RELATED BLOCK
    private static final String SU_SEL = "select STEPID,SERVERID from PRTSTEPSUSPENSION where INSTANCEID = ? order by STEPID";
    
    // PRTTIMERENTRY RELATED BLOCK
    private static final String TIMERENTRY_SEL = "select STEPID,STEPITERATION,EXPIRES from PRTTIMERENTRY where INSTANCEID = ? order by STEPID";
    
    // PRTUUIDPIDXREF RELATED BLOCK
    private static final String UUIDXREF_SEL = "select UUID,MODELID,MODELVERSION,STEPID,STEPITER,EXTERNALSTEP,AUDITSTATUS from PRTUUIDPIDXREF where INSTANCEID = ?";
    
    // PRTPROCLOCK RELATED BLOCK
    private static final String PL_SEL = "select LOCKID,LOCKSTART from PRTPROCLOCK where LOCKID like ?";
    
    // PRTSTEPLOCK RELATED BLOCK
    private static final String SL_SEL = "select LOCKID,LOCKSTART from PRTSTEPLOCK where LOCKID like ?";
    
    // WMPRTSTORE RELATED BLOCK
    private static final String STORE_SEL = "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?";
    
    // WMPRTXREF RELATED BLOCK
    private static final String XREF_SEL = "select EXTERNALID,XREFGROUP from WMPRTXREF where INSTANCEID = ?";
    
    // PRA_PROCESS RELATED BLOCK
    private static final String SUBPROCESSES_SEL = "select distinct INSTANCEID, INSTANCEITERATION from PRA_PROCESS where PARENTINSTANCEID = ? and PARENTINSTANCEITERATION = ? and PARENTSTEPTYPE = ?";
    
    
	/**
	 * Private so that no instances can be made; every member is static.
	 */
	private InspectDB() {
        super();
    }
	
	/**
	 * Public entry point. The parent snapshot must be built first, because getSubprocesses adds
	 * its labelled child lists into that same IData. The result is never null: it always holds the
	 * ids, even when no table has rows.
	 */
	public static IData inspectDB(String instanceId, int instanceIter) {
		
		IData returnData = inspectProcessInstance(instanceId, instanceIter);
		// Adds a child-list key only for the categories whose query gave at least one row, whether
		// a child snapshot or an error row.
		getSubprocesses(instanceId, instanceIter, returnData);
		
		// The returned IData holds the parent's table keys and any child-list keys side by side at
		// the top level.
		return returnData;
		
	}
	
	/**
	 * Builds the per-table snapshot for one instance and iteration without looking for children.
	 * Runtime tables are queried by the combined pid. The instance-iteration table is queried by
	 * the bare instance id. The audit tables are read through the cache classes, which take the id
	 * and iteration separately.
	 */
	private static IData inspectProcessInstance(String instanceId, int instanceIter) {
		
		// Combined once and reused by every runtime-table helper below, so all of them query the
		// same key.
		String pid = AuditLogging.combineIds(instanceId, instanceIter);
		IData[] tableData;
		
        // This IData is the result; the cursor below is the only way entries are written into it.
        IData returnData = IDataFactory.create();
        IDataCursor returnDataCur = returnData.getCursor();
        
        // Written before any table is read, so that a snapshot with no rows at all still names the
        // instance it describes.
        IDataUtil.put(returnDataCur, "InstanceId", instanceId);
        IDataUtil.put(returnDataCur, "InstanceIteration", instanceIter);
        
		
		//// PRTPROCESS
		tableData = inspectPRTProcess(pid);
		// Same pattern for every table: a null result, meaning no rows, leaves the key out. An
		// error row counts as a row, so a failed query still shows up under its table's key.
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTProcess", tableData);
		}
		
		//// PRTINSTANCEITER
		tableData = inspectPRTInstanceIter(instanceId);
		// Queried with the bare instance id rather than the pid, so the rows are not narrowed to
		// this iteration. They come back ordered by LASTITERATION, highest first.
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTInstanceIter", tableData);
		}
		
		//// PRTSTEPQUEUE
		tableData = inspectPRTStepQueue(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTStepQueue", tableData);
		}
		
		//// PRTSTEPSTATE
		tableData = inspectPRTStepState(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTStepState", tableData);
		}
		
		//// PRTSTEPSUSPENSION
		tableData = inspectPRTStepSuspension(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTStepSuspension", tableData);
		}
		
		//// PRTTIMERENTRY
		tableData = inspectPRTTimerEntry(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTTimerEntry", tableData);
		}
		
		//// PRTUUIDPIDXREF
		tableData = inspectPRTUUIDPIDXREF(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTUUIDPIDXREF", tableData);
		}
		
		//// PRTPROCLOCK
		tableData = inspectPRTProcLock(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTProcLock", tableData);
		}
		
		//// PRTSTEPLOCK
		tableData = inspectPRTStepLock(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRTStepLock", tableData);
		}
		
		//// WMPRTSTORE
		tableData = inspectWmPRTStore(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "WmPRTStore", tableData);
		}
		
		//// WMPRTXREF
		tableData = inspectWmPRTXRef(pid);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "WmPRTXRef", tableData);
		}
		
		//// PRA_PROCESS
		tableData = ProcessAudit.readFromDatabase(instanceId, instanceIter);
		// From here on, the audit data comes from the cache classes' own readFromDatabase methods.
		// A null from any of them leaves its key out, just as for the runtime tables.
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Process", tableData);
		}

		//// PRA_PROCESS_STEP
		tableData = ProcessStepAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Process_Step", tableData);
		}

		//// PRA_PROCESS_STEP_LOOP
		tableData = ProcessStepLoopAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Process_Step_Loop", tableData);
		}

		//// PRA_STEP_TRANSITION
		tableData = StepTransitionAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Step_Transition", tableData);
		}

		//// PRA_PROCESS_CUSTOM
		tableData = ProcessCustomAudit.readFromDatabase(instanceId);
		// Unlike the other audit reads, only the instance id is passed here; no iteration is
		// given.
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Process_Custom", tableData);
		}
		
		//// PRA_STEP_LOGGEDFIELD
		tableData = StepLoggedFieldAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Step_Logged_Field", tableData);
		}

		//// PRA_STEP_LOOP_LOGGEDFIELD
		tableData = StepLoopLoggedFieldAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Step_Loop_Logged_Field", tableData);
		}

		//// PRA_STEP_MESSAGE
		tableData = StepMessageAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Step_Message", tableData);
		}
		
		//// PRA_ERROR
		tableData = ErrorAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Error", tableData);
		}
		
		//// PRA_PROCESS_ACTION
		tableData = ProcessActionAudit.readFromDatabase(instanceId, instanceIter);
		if (tableData != null) {
			IDataUtil.put(returnDataCur, "PRA_Process_Action", tableData);
		}
		
		// Only the cursor is released here; the entries already put into returnData stay in it.
		returnDataCur.destroy();
		
		return returnData;
	}

	/**
	 * Returns one IData per PRTINSTANCEITER row for the instance, holding its last iteration and
	 * server id, in descending iteration order. Returns null when there are no rows.
	 */
	private static IData[] inspectPRTInstanceIter(String instanceId) {
		int lastIteration;
		String serverId;
		IData rowData;
		
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // Raw list that collects the row IData objects in query order and, on failure, one
        // trailing exception row.
        List returnRows = new LinkedList();

		try {

			// Connection comes from the process engine store. The finally block releases it
			// whether the query succeeds or fails.
			conn = StorageJDBC.connectToProcessEngine();
			stmt = StorageJDBC.getStatementFromProcessEngine(conn, IT_SEL,
					"INSPECT_IT_SEL");
			// The single placeholder binds the bare instance id.
			stmt.setString(1, instanceId);
			set = stmt.executeQuery();
			// Each row is copied into its own IData at once, so the result set can be released
			// before the rows are used.
			while (set.next()) {
				lastIteration = set.getInt(1);
				serverId = set.getString(2);
				rowData = IDataFactory.create(new Object[][] {
						{ "lastIteration", lastIteration },
						{ SERVER_ID,   serverId } });

				returnRows.add(rowData);
			}

		} catch (Exception e) {
			// Does not rethrow. Rows already read are kept and the exception row is appended after
			// them, so the caller gets partial data plus the failure.
			handleException(returnRows, e);
		} finally {
			// Runs on success and on failure alike. The connection and the result set are handed
			// back together.
			StorageJDBC.disposeProcessEngineConnection(conn, set);
		}  

		// Null rather than an empty array, so that inspectProcessInstance can tell whether to add
		// the table key.
		if (returnRows.isEmpty()) {
			return null;
		}

		// The list is copied into a typed IData array, because the output stores arrays and not
		// lists.
		IData returnData[] = new IData[returnRows.size()];
		returnRows.toArray(returnData);
		return returnData;
	}

	/**
	 * Reads the PRTPROCESS row for the pid. Numeric status and parent step type become "code
	 * (text)" strings, the stack and document columns are split on spaces into arrays, and
	 * timestamps become strings.
	 */
	private static IData[] inspectPRTProcess(String pid) {
        int status;
        String modelId;
        String modelVersion;
        String serverId;
        Timestamp currentTime;
        String parentInstanceIdStack;
        String parentInstanceId;
        String parentModelId;
        String parentModelVersion;
        String parentStepIdStack;
        String parentStepId;
        String requiredDocs;
        Timestamp createTime;
        int subprocessIndex;
        String subprocessStepIterStack;
        String subprocessLoopIterStack;
        int needsReply;
        int parentStepType;
        String rootInstanceId;

        ProcessStatus procStatus;
        IData rowData;
        String statusStr;
        String parentStepTypeStr;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // Normally holds at most one row for the pid, but the loop copies every row returned.
        List returnRows = new LinkedList();

        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, PS_SEL, "INSPECT_PS_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                status = set.getInt(1);
                modelId = set.getString(2);
                modelVersion = set.getString(3);
                serverId = set.getString(4);
                currentTime = set.getTimestamp(5);
                parentInstanceIdStack = set.getString(6);
                parentInstanceId = set.getString(7);
                parentModelId = set.getString(8);
                parentModelVersion = set.getString(9);
                parentStepIdStack = set.getString(10);
                parentStepId = set.getString(11);
                requiredDocs = set.getString(12);
                createTime = set.getTimestamp(13);
                subprocessIndex = set.getInt(14);
                subprocessStepIterStack = set.getString(15);
                subprocessLoopIterStack = set.getString(16);
                needsReply = set.getInt(17);
                parentStepType = set.getInt(18);
                rootInstanceId = set.getString(19);
                // Built only for its text form; the status code and pid are what it is given.
                procStatus = new ProcessStatus(pid, status);
                // Keeps both the raw code and its text, for example code 4 gives "4 (" plus the
                // ProcessStatus text plus ")".
                statusStr = status + " (" + procStatus.toString() + ")";
                // Same "code (text)" form for the parent step type, with the text taken from
                // ProcessData.stepTypeToString.
                parentStepTypeStr = parentStepType + " (" + ProcessData.stepTypeToString(parentStepType) + ")";
                // The stack and document columns are passed to StringUtils with a space separator.
                // The iteration stacks go to the integer variant. Timestamps use
                // Timestamp.toString, which gives the JDBC escape form yyyy-mm-dd
                // hh:mm:ss.fffffffff.
                rowData = IDataFactory.create(new Object[][] {
                        {"status",                      statusStr},
                        {"modelId",                     modelId},
                        {"modelVersion",                modelVersion},
                        {SERVER_ID,                     serverId},
                        {"currentTime",                 currentTime.toString()},
                        {"parentInstanceIdStack",       StringUtils.stringArrayFromString(parentInstanceIdStack, ' ')},
                        {"parentInstanceId",            parentInstanceId},
                        {"parentModelId",               parentModelId},
                        {"parentModelVersion",          parentModelVersion},
                        {"parentStepIdStack",           StringUtils.stringArrayFromString(parentStepIdStack, ' ')},
                        {"parentStepId",                parentStepId},
                        {"requiredDocs",                StringUtils.stringArrayFromString(requiredDocs, ' ')},
                        {"createTime",                  createTime.toString()},
                        {"subprocessIndex",             subprocessIndex},
                        {"subprocessStepIterStack",     StringUtils.integerArrayFromString(subprocessStepIterStack, ' ')},
                        {"subprocessLoopIterStack",     StringUtils.integerArrayFromString(subprocessLoopIterStack, ' ')},
                        {"needsReply",                  needsReply},
                        {"parentStepType",              parentStepTypeStr},
                        {"rootInstanceId",              rootInstanceId}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

	/**
	 * Returns the queued entries for the pid, ordered by step id. The stored binary event and XML
	 * metadata are decoded into IData so they can be read.
	 */
	private static IData[] inspectPRTStepQueue(String pid) {
        String stepId;
        int pos;
        String eventType;
        int subprocessIndex;
        int subprocessStepIter;
        String subprocessModelId;
        byte[] eventDataBytes;
        String eventMetaDataStr;

        IData rowData;
        Event eventData;
        EventMetaData eventMetaData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, SQ_SEL, "INSPECT_SQ_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                stepId = set.getString(1);
                // Position within the queue as stored; it is copied as is, with no NULL check.
                pos = set.getInt(2);
                eventType = set.getString(3);
                subprocessIndex = set.getInt(4);
                // getInt returns 0 for SQL NULL, so wasNull is checked right after the read. A
                // NULL index is shown as -1 and a stored 0 stays 0.
                if (set.wasNull()) {
                    subprocessIndex = -1;
                }
                subprocessStepIter = set.getInt(5);
                // Same NULL-to-minus-one mapping for the subprocess step iteration; wasNull must
                // be read before the next column is fetched.
                if (set.wasNull()) {
                    subprocessStepIter = -1;
                }
                subprocessModelId = set.getString(6);
                eventDataBytes = set.getBytes(7);
                eventMetaDataStr = set.getString(8);
                
                // Reset on every row, so a row with a NULL event column does not inherit the event
                // decoded for the row before it.
                eventData = null;
                if (eventDataBytes != null) {
                    // A decode failure or a failed cast jumps to the catch block. Rows already
                    // read are kept, the exception row is added, and later rows are not read.
                    eventData = (Event)IDataCodingUtil.wrappedBinDecode(eventDataBytes);
                }
                eventMetaData = null;
                if (eventMetaDataStr != null) {
                    // The metadata column is XML text, so it uses the XML decoder instead of the
                    // binary one used for the event column.
                    eventMetaData = (EventMetaData)IDataCodingUtil.wrappedXmlDecode(eventMetaDataStr);
                }
                // Event and metadata are stored as their IData forms, or as null when the column
                // was NULL.
                rowData = IDataFactory.create(new Object[][] {
                        {STEP_ID,               stepId},
                        {"pos",                 pos},
                        {"eventType",           eventType},
                        {"subprocessIndex",     subprocessIndex},
                        {"subprocessStepIter",  subprocessStepIter},
                        {"subprocessModelId",   subprocessModelId},
                        {"eventData",           (eventData != null ? eventData.getIData() : null)},
                        {"eventMetadata",       (eventMetaData != null ? eventMetaData.getIData() : null)}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

	/**
	 * Returns the step state rows for the pid, ordered by step id. The stored join state map is
	 * expanded into an array of IData, one per map entry.
	 */
	private static IData[] inspectPRTStepState(String pid) {
        String stepId;
        int nextStepIter;
        int loopCounter;
        byte[] joinStateBytes;
        String serverId;

        IData rowData;
        Map joinState;
        Iterator iter;
        List mapList;
        Map.Entry entry;
        Object key;
        Object value;
        IData mapEntry;
        IData joinStateData[];
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, SS_SEL, "INSPECT_SS_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                stepId = set.getString(1);
                nextStepIter = set.getInt(2);
                loopCounter = set.getInt(3);
                joinStateBytes = set.getBytes(4);
                serverId = set.getString(5);
                
                // Reset each row so a NULL join state column gives an empty array, not the
                // previous row's map.
                joinState = null;
                if (joinStateBytes != null) {
                    // The decoded object must be a HashMap; anything else fails the cast and ends
                    // the loop through the catch block.
                    joinState = (HashMap)IDataCodingUtil.wrappedBinDecode(joinStateBytes);
                }
                // A fresh list per row keeps one step's entries out of the next step's array.
                mapList = new LinkedList();
                if (joinState != null) {
                    iter = joinState.entrySet().iterator();
                    while (iter.hasNext()) {
                        entry = (Map.Entry)iter.next();
                        key = entry.getKey();
                        value = entry.getValue();
                        // Each entry becomes an IData whose only key is the entry key's string
                        // form. For example, a map with key 2 and value "done" gives one IData
                        // mapping "2" to "done". The entry order follows HashMap iteration, which
                        // is not defined.
                        mapEntry = IDataFactory.create(new Object[][] {{key.toString(), value.toString()}});
                        mapList.add(mapEntry);
                    }
                }
                // Always an array, even when empty, so every step state row has a joinState key.
                joinStateData = new IData[mapList.size()];
                mapList.toArray(joinStateData);
                rowData = IDataFactory.create(new Object[][] {
                        {STEP_ID,               stepId},
                        {"nextStepIteration",   nextStepIter},
                        {"loopCounter",         loopCounter},
                        {"joinState",           joinStateData},
                        {SERVER_ID,             serverId}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

	/**
	 * Returns the suspension rows for the pid as step id and server id pairs, ordered by step id,
	 * or null when there are none.
	 */
	private static IData[] inspectPRTStepSuspension(String pid) {
        String stepId;
        String serverId;

        IData rowData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, SU_SEL, "INSPECT_SU_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                stepId = set.getString(1);
                serverId = set.getString(2);
                rowData = IDataFactory.create(new Object[][] {
                        {STEP_ID,     stepId},
                        {SERVER_ID,   serverId}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

	/**
	 * Returns the timer rows for the pid, ordered by step id, with the expiry time as a timestamp
	 * string. Returns null when there are none.
	 */
	private static IData[] inspectPRTTimerEntry(String pid) {
        String stepId;
        int stepIteration;
        Timestamp expires;

        IData rowData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, TIMERENTRY_SEL, "INSPECT_TIMERENTRY_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                stepId = set.getString(1);
                stepIteration = set.getInt(2);
                expires = set.getTimestamp(3);
                rowData = IDataFactory.create(new Object[][] {
                        {STEP_ID,           stepId},
                        {"stepIteration",   (stepIteration > 0 ? stepIteration : null)},
                        {"expires",         expires.toString()}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

	/**
	 * Returns the UUID cross-reference rows for the pid. The query has no ORDER BY, so the rows
	 * come in whatever order the database returns.
	 */
	private static IData[] inspectPRTUUIDPIDXREF(String pid) {
        String uuid;
        String modelId;
        String modelVersion;
        String stepId;
        int stepIter;
        int externalStep;
        String auditStatus;

        IData rowData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, UUIDXREF_SEL, "INSPECT_UUIDXREF_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                uuid = set.getString(1);
                modelId = set.getString(2);
                modelVersion = set.getString(3);
                stepId = set.getString(4);
                // Step iteration and external step flag are copied as read; a SQL NULL in either
                // shows as 0.
                stepIter = set.getInt(5);
                externalStep = set.getInt(6);
                auditStatus = set.getString(7);
                rowData = IDataFactory.create(new Object[][] {
                        {"uuid",            uuid},
                        {"modelId",         modelId},
                        {"modelVersion",    modelVersion},
                        {STEP_ID,           stepId},
                        {"stepIter",        stepIter},
                        {"externalStep",    externalStep},
                        {"auditStatus",     auditStatus}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

	/**
	 * Process-level lock rows; the query and row building are shared with the step lock table.
	 */
	private static IData[] inspectPRTProcLock(String pid) {
		return inspectLockTable(pid, PL_SEL, "INSPECT_PL_SEL");
	}

	/**
	 * Step-level lock rows; this differs from the process lock helper only in the SQL and its
	 * description.
	 */
	private static IData[] inspectPRTStepLock(String pid) {
		return inspectLockTable(pid, SL_SEL, "INSPECT_SL_SEL");
	}

	/**
	 * Shared by both lock tables. The query uses a LIKE on the lock id, so a single instance can
	 * return several lock rows (one per locked step).
	 */
	private static IData[] inspectLockTable(String pid, String stmtStr, String stmtDesc) {

        String lockId;
        Timestamp lockStart;

        IData rowData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, stmtStr, stmtDesc);
            // For example, pid P binds the pattern P||%, which matches every lock id that begins
            // with P||.
            stmt.setString(1, pid + "||%");      // lock ids are pid||step (StorageLock.createLockId)
            set = stmt.executeQuery();
            while (set.next()) {
                lockId = set.getString(1);
                lockStart = set.getTimestamp(2);
                // Only the lock id and start time are copied; the lock start becomes its Timestamp
                // string form.
                rowData = IDataFactory.create(new Object[][] {
                        {"lockId",          lockId},
                        {"lockStart",       lockStart.toString()}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
	}

    /**
     * Returns the WMPRTSTORE track count rows for the pid, or null when there are none.
     */
    private static IData[] inspectWmPRTStore(String pid) {
        int trackCount;

        IData rowData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, STORE_SEL, "INSPECT_STORE_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                trackCount = set.getInt(1);
                rowData = IDataFactory.create(new Object[][] {
                        {"trackCount",      trackCount}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
    }
	
	/**
	 * Returns the external id and cross-reference group rows for the pid, or null when there are
	 * none.
	 */
	private static IData[] inspectWmPRTXRef(String pid) {
        String externalId;
        int xRefGroup;

        IData rowData;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List returnRows = new LinkedList();
        
        try {
            conn = StorageJDBC.connectToProcessEngine();
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, XREF_SEL, "INSPECT_XREF_SEL");
            stmt.setString(1, pid);
            set = stmt.executeQuery();
            while (set.next()) {
                externalId = set.getString(1);
                xRefGroup = set.getInt(2);
                rowData = IDataFactory.create(new Object[][] {
                        {"externalId",      externalId},
                        {"xRefGroup",      xRefGroup}
                });

                returnRows.add(rowData);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
        } finally {
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }  

        if (returnRows.isEmpty()) {
            return null;
        }

        IData returnData[] = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
    }

	/**
	 * Returns the combined ids of the child instances that were started by a given parent
	 * iteration and have the given parent step type; on a failed query, the error row last.
	 */
	private static List<Object> getListOfSubprocesses(String instanceId, int instanceIter, int parentStepType) {
		
		String retInstanceId;
		int retInstanceIter;
		String retPid;
		
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // Mixes element types: combined pid strings for the children found, plus one IData error
        // row if the query fails.
        List returnRows = new LinkedList();
        
        try {
            // Reads from the process audit store, not the process engine store used by the table
            // helpers, and releases through the matching audit dispose call.
            conn = StorageJDBC.connectToProcessAudit();
            stmt = StorageJDBC.getStatementFromProcessAudit(conn, SUBPROCESSES_SEL, "INSPECT_SUBPROCESSES_SEL");
            stmt.setString(1, instanceId);
            stmt.setInt(2, instanceIter);
            // The step type binds the third placeholder, so each call returns only one category of
            // child.
            stmt.setInt(3, parentStepType);
            set = stmt.executeQuery();
            while (set.next()) {
            	retInstanceId = set.getString(1);
            	retInstanceIter = set.getInt(2);
            	// Children are keyed the same way as the parent pid, so addSubprocessesToOutput
            	// can split them back into id and iteration.
            	retPid = AuditLogging.combineIds(retInstanceId, retInstanceIter);

                returnRows.add(retPid);
            }

        } catch (Exception e) {
            handleException(returnRows, e);
            // The early return still passes through finally, so the audit connection is released
            // before the partial list comes back.
            return returnRows;
        } finally {
            StorageJDBC.disposeProcessAuditConnection(conn, set);
        }  

        return returnRows;
	}
	
	/**
	 * Runs three queries in a fixed order: inline subprocesses, call activities, then reference
	 * subprocesses. Each category that has results goes under its own label in the parent's
	 * output. Children are only one level deep, because their snapshots come from
	 * inspectProcessInstance, which does not look for children of its own.
	 */
	private static void getSubprocesses(String instanceId, int instanceIter, IData returnData) {
		IDataCursor returnDataCur = returnData.getCursor();
		List<Object> subprocesses;
	
		subprocesses = getListOfSubprocesses(instanceId, instanceIter, ProcessData.STEP_TYPE_INLINE_SUBPROCESS);
		addSubprocessesToOutput(subprocesses, "Subprocesses", returnDataCur);
		
		subprocesses = getListOfSubprocesses(instanceId, instanceIter, ProcessData.STEP_TYPE_CALL_ACTIVITY);
		addSubprocessesToOutput(subprocesses, "Call Activities", returnDataCur);
		
		subprocesses = getListOfSubprocesses(instanceId, instanceIter, ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS);
		addSubprocessesToOutput(subprocesses, "Reference Subprocesses", returnDataCur);
		
		// Only the cursor is released; the labelled arrays stay in returnData.
		returnDataCur.destroy();
	}
	
	/**
	 * Turns each child pid into a full table snapshot of that child. The label key is added only
	 * when there is at least one entry, so an empty category leaves no key.
	 */
	private static void addSubprocessesToOutput(List<Object> subprocesses, String label, IDataCursor returnDataCur) {
		List<IData> subprocessesData = new LinkedList<IData>();
		IData subprocessData;
		IData subprocessesDataArray[];
		String subprocessId;
		
		for (Object row: subprocesses) {
			// the error row of a failed query is reported under the label as it is
			if (row instanceof IData) {
				subprocessesData.add((IData) row);
				continue;
			}
			// Any row that is not an error row is a combined pid string, as built in
			// getListOfSubprocesses.
			String pid = (String) row;
			subprocessId = AuditLogging.getProcessID(pid);
			// The pid is split back into its instance id and iteration, because
			// inspectProcessInstance takes them separately.
			subprocessData = inspectProcessInstance(subprocessId, AuditLogging.getIteration(pid));
			subprocessesData.add(subprocessData);
		}
		// With no children and no error there is nothing to add, and the label is left out of the
		// output.
		if (!subprocessesData.isEmpty()) {
			subprocessesDataArray = new IData[subprocessesData.size()];
	        subprocessesData.toArray(subprocessesDataArray);
	        IDataUtil.put(returnDataCur, label, subprocessesDataArray);
		}
	}
	
    /**
     * Records a failure as an ordinary row whose only key, "Exception", holds the stack text from
     * FwException.stack. Because it goes into the same list as the data rows, an empty result
     * turns non-null and the failure is reported under that table's key.
     */
    private static void handleException(List returnRows, Exception exc) {
        IData excData = IDataFactory.create(new Object[][] {
                {"Exception", FwException.stack(exc)}
        });

        returnRows.add(excData);
    }
}
