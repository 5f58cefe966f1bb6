package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Migrates the contents of the old PRTQUEUE and PRTQUEUECONTENT tables
 * to the PRTSTEPQUEUE table.
 */
public final class Migrate
{

	/**
	 * Obtains data from PRTQUEUE table.
	 */
	private static final String QM_MIGRATE_GET = "select INSTANCEID,STEPID,QUEUE from PRTQUEUE";
	
	/**
	 * Deletes records from PRTQUEUE table.
	 */
	private static final String QM_MIGRATE_DEL = "delete from PRTQUEUE";
	
	/**
	 * Retrieves event data from PRTQUEUECONTENT table.
	 */
	private static final String QC_MIGRATE_GET = "select EVENT from PRTQUEUECONTENT where INSTANCEID = ? and EVENTID = ?";
	
	/**
	 * Deletes records from PRTQUEUECONTENT
	 */
	private static final String QC_MIGRATE_DEL = "delete from PRTQUEUECONTENT";
	
	/**
	 * Inserts data into PRTSTEPQUEUE table.
	 */
	private static final String SQ_MIGRATE_INS = 
		"insert into PRTSTEPQUEUE (INSTANCEID,STEPID,POS,EVENTTYPE,SUBPROCESSINDEX," +
		"SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA) values (?,?,?,?,?,?,?,?,?)";
	
	
	/*
	 * Not instantiable.
	 */
	private Migrate()
	{ }

	
	/**
	 * Moves the queued events of the old queue tables to PRTSTEPQUEUE
	 * and empties the old tables.
	 */
	public static void migrateDatabase()
	{
		// Get connection to process engine database.
		Connection conn = null;
		// A failure to connect is swallowed, so conn may stay null and the migration below then
		// fails inside its own error handling.
		try {
			conn = StorageJDBC.connectToProcessEngine();
			if (conn == null) {
				return;
			}
		} catch (Exception e) {}
		
		// Migrate the contents of the old PRTQUEUE and PRTQUEUECONTENT tables
		// to the new PRTSTEPQUEUE table.
		try {
			// Rows are copied before the old tables are emptied; reversing the order would lose
			// queued events if copying failed.
			processQueue(conn);
			deleteQueue(conn);
		} catch (Exception e) {
			// A database that is no longer reachable drops the connection from the pool and raises
			// an error; any other failure is only logged.
			if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
				StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
				throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
			} else {
				MessageLogger.exceptionGeneral(512, e);
			}
		} finally {
			// Runs on every path, including the early return of the error branch, so the
			// connection is always handed back.
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	
	/*
	 * Migrates the contents stored in the PRTQUEUE table to the PRTSTEPQUEUE table.
	 */
	private static void processQueue(Connection conn) throws SQLException, ProcessException
	{
		// Migrate PRTQUEUE contents. Obtain a result set containing
		// the contents of PRTQUEUE.
		ResultSet set = null;
		// Any exception here, unlike one from the query itself, propagates to migrateDatabase.
		PreparedStatement stmt = conn.prepareStatement(QM_MIGRATE_GET);
		try {
			set = stmt.executeQuery();
		} catch (SQLException e) {
			// Nothing to migrate if the query fails.
			stmt.close();
			// The query failing, for instance when PRTQUEUE is absent, means there is nothing to
			// migrate and is not an error.
			return;
		}
		
		// Process each record in the result set of PRTQUEUE.
		try {
			while (set.next()) {
				String pid = set.getString(1);
				String sid = set.getString(2);
				
				// The QUEUE column contains the binary encoded
				// form of a StepQueue.
				byte[] stepQueueBytes = set.getBytes(3);
				com.wm.app.prt.StepQueue stepQueue = null;
				if (stepQueueBytes != null) {
					// The decoded type is the one in com.wm.app.prt, not the StepQueue of this
					// package.
					stepQueue = (com.wm.app.prt.StepQueue)IDataCodingUtil.wrappedBinDecode(stepQueueBytes);
				}
				
				// Process the queue content; a NULL queue holds none.
				if (stepQueue != null) {
					processQueueContent(conn, pid, sid, stepQueue);
				}
			}
		} finally {
			set.close();
			stmt.close();
		}
	}

	
	/*
	 * Migrates the contents stored in a StepQueue to the PRTSTEPQUEUE table.
	 */
	private static void processQueueContent(Connection conn, String pid, String sid, com.wm.app.prt.StepQueue stepQueue)
		throws SQLException, ProcessException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		
		// Get event data for each event in the StepQueue and migrate
		// to the PRTSTEPQUEUE table.
		stmt = StorageJDBC.getStatementFromProcessEngine(conn, QC_MIGRATE_GET, "QC_MIGRATE_GET");
		
		// Get the IData structures containing the queued events.
		IData queues[] = stepQueue.getQueues();
		
		// Access each top level entry in turn.
		for (int pos = 0; pos < queues.length; pos++) {
			// The array index becomes the POS column, so events of the first queue get position 0,
			// the next 1, and so on.
			IData queue = queues[pos];
			IDataCursor queueCur = queue.getCursor();
		
			// Loop over the top level entries of each queue.
			while(queueCur.next()) {
				// The keys of each queue entry are event identifiers, used as EVENTID when looking
				// up PRTQUEUECONTENT.
				String evtId = queueCur.getKey();
				
				// Obtain the event data from the PRTQUEUECONTENT table.
				stmt.setString(1, pid);
				stmt.setString(2, evtId);
				set = stmt.executeQuery();
				if (set.next()) {
					Blob eventBlob = set.getBlob(1);
					// The blob length is cast to int, so content over Integer.MAX_VALUE bytes
					// cannot be read in one call.
					byte[] eventBytes = eventBlob.getBytes(1,(int)eventBlob.length());
					
					Object event = null;
					if (eventBytes != null) {
						event = IDataCodingUtil.wrappedBinDecode(eventBytes);
						// Content that does not decode to an Event is skipped without an insert.
						if (event instanceof Event) {
							// Store the event data in PRTSTEPQUEUE table. A failed insert stops the
							// migration: the rows inserted so far are rolled back and the old tables kept.
							// The original encoded bytes are stored, not a re-encoding of the
							// decoded event.
							enqueueEvent(conn, pid, sid, pos, eventBytes, (Event)event);
						}
					}
				}
				// Closed inside the loop because the same statement is executed again for the next
				// key.
				set.close();
			}
			
			// Only destroyed after the whole cursor is read; an exception above leaves it open.
			queueCur.destroy();
		}
	}
	
	
	/*
	 * Inserts one record into table PRTSTEPQUEUE.
	 */
	private static void enqueueEvent(Connection conn, String pid, String sid, int pos, byte[] eventBytes, Event event)
		throws SQLException
	{
		PreparedStatement stmt = null;

		// Type, subprocess index, iteration and model id all come from this identifier.
		EventIdentifier eventId = EventIdentifier.createEventIdentifier(event);

		// Insert the event data into the PRTSTEPQUEUE table.
		stmt = StorageJDBC.getStatementFromProcessEngine(conn, SQ_MIGRATE_INS, "SQ_MIGRATE_INS");
		stmt.setString (1, pid);
		stmt.setString (2, sid);
		stmt.setInt    (3, pos);
		stmt.setString (4, eventId.getEventType());
		stmt.setInt    (5, eventId.getSubprocessIndex());			
		stmt.setInt	   (6, eventId.getSubprocessStepIter());
		stmt.setString (7, eventId.getSubprocessModelId());
		stmt.setBytes  (8, eventBytes);
		// Migrated events carry no metadata.
		stmt.setNull   (9, Types.VARCHAR);
		stmt.executeUpdate();
		// The rows are committed together with the emptying of PRTQUEUE (deleteQueue).
	}

	
	/*
	 * Deletes all records from PRTQUEUE and PRTQUEUECONTENT tables
	 */
	private static void deleteQueue(Connection conn)
	{
		try {
			// Delete all contents from PRTQUEUE
			PreparedStatement stmt = conn.prepareStatement(QM_MIGRATE_DEL);
			stmt.executeUpdate();
			// PRTQUEUE is committed before PRTQUEUECONTENT is touched, so a failure in between
			// leaves content rows with no queue rows.
			conn.commit();
			stmt.close();
			
			// Delete all records from PRTQUEUECONTENT
			stmt = conn.prepareStatement(QC_MIGRATE_DEL);
			stmt.executeUpdate();
			conn.commit();
			stmt.close();
		} catch (SQLException e) {
			// Errors while emptying the old tables are ignored.
			return;
		}
	}
}
