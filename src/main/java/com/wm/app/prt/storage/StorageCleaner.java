package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.util.CronJob;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This utility class exists to remove completed and failed processes from
 * the storage table after a specified expiration time. It is meant to be
 * run as a cron job on a periodic basis.
 */
public class StorageCleaner implements Runnable
{
	/**
	 * SQL used for removing completed process data from different
	 * storage tables.
	 */
	private static final String[] DEL_COMPLETED_SQL = {
		"delete from PRTINSTANCEITER where (INSTANCEID, LASTITERATION) in (select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from WMPRTXREF where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from PRTSTEPSTATE where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from PRTSTEPSUSPENSION where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from PRTSTEPQUEUE where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from WMPRTSTORE where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from PRTTIMERENTRY where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from PRTUUIDPIDXREF where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
		"delete from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5)"
		};

	/**
	 * SQL used for removing failed process data from different
	 * storage tables.
	 */
	private static final String[] DEL_FAILED_SQL = {
		"delete from PRTINSTANCEITER where (INSTANCEID, LASTITERATION) in (select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from WMPRTXREF where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from PRTSTEPSTATE where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from PRTSTEPSUSPENSION where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from PRTSTEPQUEUE where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from WMPRTSTORE where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from PRTTIMERENTRY where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from PRTUUIDPIDXREF where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
		"delete from PRTPROCESS where CURRENTTIME < ? and STATUS = 3"
		};

	/**
	 * SQL to remove any orphan records from different storage tables
	 */
	private static final String[] DEL_ORPHAN_SQL = {
		"delete from PRTINSTANCEITER where (INSTANCEID, LASTITERATION) not in (select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) from PRTPROCESS)",
		"delete from WMPRTXREF where INSTANCEID not in (select INSTANCEID from PRTPROCESS)",
		"delete from PRTSTEPSTATE where INSTANCEID not in (select INSTANCEID from PRTPROCESS)",
		"delete from PRTSTEPSUSPENSION where INSTANCEID not in (select INSTANCEID from PRTPROCESS)",
		"delete from PRTSTEPQUEUE where INSTANCEID not in (select INSTANCEID from PRTPROCESS)",
		"delete from WMPRTSTORE where INSTANCEID not in (select INSTANCEID from PRTPROCESS)",
		"delete from PRTTIMERENTRY where INSTANCEID not in (select INSTANCEID from PRTPROCESS)",
		"delete from PRTUUIDPIDXREF where INSTANCEID not in (select INSTANCEID from PRTPROCESS)"
		};

	/**
	 * SQL to get completed process ids that meet the criteria for removal 
	 */
	private static final String SEL_COMPLETED_PID = "select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5)";

	/**
	 * SQL to get failed process ids that meet the criteria for removal 
	 */
	private static final String SEL_FAILED_PID = "select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3";

	/**
	 * SQL to get connector correlation ids that we wish to cleanup 
	 */
	private static final String SEL_COMPLETED_CID = "select EXTERNALID from WMPRTXREF where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))";

	/**
	 * SQL to get connector correlation ids of failed processes
	 * that we wish to cleanup
	 */
	private static final String SEL_FAILED_CID = "select EXTERNALID from WMPRTXREF where INSTANCEID in (select INSTANCEID from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)";

	/**
	 * The identifier used to acquire a lock on removal of any data.
	 * It is assumed that only one (PE Server, PE Cleanup Service) is
	 * performing cleanup on the database at any given time.
	 */
	public static final String LOCK_ID			= "StorageCleaner";

	/**
	 * The name of the stored procedure for cleaning the storage
	 * on storage tables only.
	 * 
	 * It will take 3 argument, the transaction date for completed processes, 
	 * for failed processes(optional), and an output parameter which will 
	 * be 0 when the SQL completes successfully otherwise non-zero.
	 */
	private static final String STORED_PROC_NAME = "PESTORAGECLEANER";

	/**
	 * The amount of time to hold completed processes
	 */
	private static long processExpire;

	/**
	 *
	 * All failed processes older than this are candidates for removal.
	 * 0 means no auto-deletion of failed processes is done.
	 *
	 */
	private static long failedProcessExpire;

	/**
	 * The timer for the cleanup task
	 **/
	private static com.wm.util.CronJob cleanerTask = null;

	/**
	 * The cleaner task
	 **/
	private static StorageCleaner cleaner = null;

	/**
	 * The flag if stored procedure should be used for storage cleanup
	 */
	private static boolean useStoredProcedure = false;

	/**
	 * The flag to check if the PESTORAGECLEANER stored procedure exists
	 */
	private static boolean checkedStoredProcedure = false;


	/**
	 * Initialize the storage cleanup functionality.
	 *
	 * Basic properties it reads are the following:
	 * 	watt.prt.cleanInterval (in seconds)
	 *	watt.prt.processExpire (in seconds)
	 *	watt.prt.failedProcessExpire (in seconds)
	 */
	public static void init(Properties props) {
		long cleanInterval = 0;

		// get clean interval
		String value = props.getProperty("watt.prt.cleanInterval", "600");
		try {
			cleanInterval = Long.parseLong(value)*1000;
		} catch (NumberFormatException ne) {
			cleanInterval = Long.parseLong("600")*1000;
		}

		if (cleanInterval <= 0) {
			JL.logGeneral(5, 520);
			return;
		}

		JL.logGeneral(5, 513, new Object[]{Long.valueOf(cleanInterval/1000)});

		// get process expiration time
		value = props.getProperty("watt.prt.processExpire", "60");
		try {
			processExpire = Long.parseLong(value)*1000;
		} catch (NumberFormatException nfe) {
			processExpire = Long.parseLong("60")*1000;
		}
		if (processExpire <= 0)
			processExpire = Long.parseLong("60")*1000;

		JL.logGeneral(5, 519, new Object[]{Long.valueOf(processExpire/1000)});

		// get failed expiration time
		value = props.getProperty("watt.prt.failedProcessExpire", "3600");
		try {
			failedProcessExpire = Long.parseLong(value)*1000;
		} catch (NumberFormatException nfe) {
			failedProcessExpire = Long.parseLong("3600")*1000;
		}

		if (failedProcessExpire <= 0) {
			failedProcessExpire = 0;
			JL.logGeneral(5, 523);
		} else {
			JL.logGeneral(5, 522, new Object[]{Long.valueOf(failedProcessExpire/1000)});
		}

		cleaner = new StorageCleaner();
		cleanerTask = new com.wm.util.CronJob("PE Storage Cleaner", cleaner, 0, cleanInterval, Scheduler.getCron(), true);
		Scheduler.scheduleTask(cleanerTask);
	}

	/**
	 * Stop the storage cleaner
	 */
	public static void stop() {
		if (cleanerTask != null) {
			Scheduler.cancelTask(cleanerTask);
			cleanerTask = null;
			cleaner = null;
		}
	}

	/**
	 * Storage Cleaner run process; removes expired process data from
	 * all the storage tables while holding the cleaner lock.
	 */
	@Override
	public void run() {
		long txnDate = System.currentTimeMillis();
		long start = txnDate;
		StorageProcLock lck = new StorageProcLock(LOCK_ID);
		boolean success = true;

		Connection conn = StorageJDBC.connectToProcessEngine();
		
		// Stored-procedure detection runs only on the first run; a procedure created or dropped
		// later is not picked up until the class is reloaded. The check opens its own connection,
		// separate from conn.
		if (!checkedStoredProcedure) {
			//Check if stored procedure is created, if yes, use it
			if (storedProcedureExists(STORED_PROC_NAME)) {
				useStoredProcedure = true;
			}
			checkedStoredProcedure = true;
		}
		
		// before acquiring lock on cleaner, check for expired lock on this process
		try {
			// A lock row older than the lock expiry is treated as abandoned by a dead holder and
			// removed, so a crashed cleaner cannot block cleanup forever. Any failure here is
			// ignored.
			if (StorageProcLock.isLockExpired(StorageCleaner.LOCK_ID)) {
				lck.release();
			}
		} catch (Exception e) {
			// ignore; the acquire below decides whether cleanup runs
		}

		// acquire lock in order to run exclusively
		try {			
			// acquire retries up to maxDBRetries times, sleeping between tries, so with the
			// defaults (360 tries, 1 second) a held lock can stall this run for about six minutes
			// before it gives up.
			lck.acquire(conn);
		} catch (Exception e) {
			// Nothing has been changed yet, so the run just logs and ends; the next cron tick
			// tries again.
			StorageJDBC.disposeProcessEngineConnection(conn, null);
			JL.logGeneral(2, 521, new Object[]{e.getLocalizedMessage()});
			return;
		}

		try {
			// get the list of processes to be removed from storage 
			Set<String> donePid = getCleanupPids(conn, txnDate);
			Set<String> doneCid = getCleanupCids(conn, txnDate);
			success = cleanupTables(conn, txnDate);

			// In-memory state is only cleared after the database delete committed; on rollback the
			// rows still exist and memory must keep matching them.
			if (success) {
				// must remove all correlation ids stored associate with the appropriate
				// connector sync var in CrossRef.removeSyncVar()
				Iterator<String> iter = doneCid.iterator();
				while (iter.hasNext()) {
					CrossRef.removeSyncVar(iter.next());
				}

				// cleanup correlation ids from memory
				StorageMemory.cleanupCorrIDs(donePid);

				//get rid of decached PIDS that are too old
				StorageMemory.cleanupExpiredDecachedPids(processExpire);
			}

			long end = System.currentTimeMillis();
			JL.logGeneral(5, 517, new Object[]{Long.valueOf(end-start)});
		}
		catch (SQLException e) {
			MessageLogger.exceptionGeneral(512, e);
			// The return inside catch still runs the finally block, so the connection is disposed
			// and the lock released on every path after acquire.
			return;
		} finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
			try {
				lck.release();
			} catch (ISRuntimeException ex) {
				MessageLogger.exceptionGeneral(512, ex);
			}
		}			
	}
	/** 
	 * Method to query the ProcessEngine database for a list
	 * of completed and failed process ids to be removed.
	 */
	private Set<String> getCleanupPids(Connection conn, long txnDate) throws SQLException {
		Set<String> returnSet = new HashSet<>();
		PreparedStatement pidSelectStmt = null;
		ResultSet procQry = null;

		pidSelectStmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_COMPLETED_PID, "SEL_COMPLETED_PID");
		// The cutoff is now minus the retention. For example, with processExpire 60000 ms and
		// txnDate 1,000,000 ms, processes whose CURRENTTIME is before 940,000 ms are selected.
		pidSelectStmt.setTimestamp(1, new Timestamp(txnDate - processExpire));
		procQry = StorageJDBC.executeQuery(pidSelectStmt, "PRTProcess");
		while(procQry.next()) {
			returnSet.add(procQry.getString(1));
		}

		procQry.close();
		procQry = null;

		// A failedProcessExpire of 0 means failed processes are never auto-deleted, so their ids
		// must not be collected either.
		if (failedProcessExpire > 0) {
		    pidSelectStmt =
			StorageJDBC.getStatementFromProcessEngine(conn, SEL_FAILED_PID,
								  "SEL_FAILED_PID");
		    pidSelectStmt.setTimestamp(1, new Timestamp(txnDate - failedProcessExpire));
		    procQry = StorageJDBC.executeQuery(pidSelectStmt, "PRTProcess");
		    while(procQry.next()) {
			returnSet.add(procQry.getString(1));
		    }
		    procQry.close();
		    procQry = null;
		}

		return returnSet;
	}

	/** 
	 * Method to query the ProcessEngine database for a list
	 * of connector correlation ids to be cleaned up.
	 */
	private Set<String> getCleanupCids(Connection conn, long txnDate) throws SQLException {
		Set<String> returnSet = new HashSet<>();
		PreparedStatement cidSelectStmt = null;
		ResultSet xrefQry = null;

		// These EXTERNALID values are the correlation ids later passed to CrossRef.removeSyncVar;
		// duplicates collapse in the set.
		cidSelectStmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_COMPLETED_CID, "SEL_COMPLETED_CID");
		cidSelectStmt.setTimestamp(1, new Timestamp(txnDate - processExpire));
		xrefQry = StorageJDBC.executeQuery(cidSelectStmt, "WmPRTXref");
		while (xrefQry.next()) {
			returnSet.add(xrefQry.getString(1));
		}

		xrefQry.close();
		xrefQry = null;

		if (failedProcessExpire > 0) {
			cidSelectStmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_FAILED_CID, "SEL_FAILED_CID");
			cidSelectStmt.setTimestamp(1, new Timestamp(txnDate - failedProcessExpire));
			xrefQry = StorageJDBC.executeQuery(cidSelectStmt, "WmPRTXref");
			while (xrefQry.next()) {
				returnSet.add(xrefQry.getString(1));
			}
			xrefQry.close();
			xrefQry = null;
		}
		
		return returnSet;
	}

	/**
	 * Method that removes all expired/failed process data from the storage tables.
	 */
	private boolean cleanupTables(Connection conn, long txnDate) {
		//Indicates whether the cleanup of storage tables was a success
		boolean success = true;

		try {
			// Autocommit is turned off so all deletes commit or roll back together; a partial
			// cleanup would leave child rows without a parent or the reverse.
			conn.setAutoCommit(false);

			if (useStoredProcedure) {
				//Call stored procedure  {Call PESTORAGECLEANER(?,?,?)}
				JL.logGeneral(5, 514);
				CallableStatement procRemoveStmt = conn
						.prepareCall("{ call "	+ STORED_PROC_NAME + "(?,?,?) }");
				procRemoveStmt.setTimestamp(1, new Timestamp(txnDate - processExpire));
				if (failedProcessExpire > 0) {
					procRemoveStmt.setTimestamp(2, new Timestamp(txnDate - failedProcessExpire));
				}
				else {
					// Passing SQL NULL for the failed cutoff tells the procedure to keep failed
					// processes, matching failedProcessExpire 0.
					procRemoveStmt.setNull(2, Types.TIMESTAMP);
				}
				procRemoveStmt.registerOutParameter(3, Types.INTEGER);

				procRemoveStmt.execute();

				int rc = procRemoveStmt.getInt(3);
				// A nonzero status is only logged; success stays true, the commit still runs and
				// in-memory cleanup still follows.
				if (rc != 0) {
					//If return code != 0, stored procedure finished with error
					MessageLogger.exceptionGeneral(514, new Exception(" status "+rc));
				}

				procRemoveStmt.close();
				procRemoveStmt = null;
			}
			else {
				//Delete all expired/failed data from different storage tables
				JL.logGeneral(5, 515);
				PreparedStatement stmt;
				
				//Delete completed process data 
				for (int i=0; i < DEL_COMPLETED_SQL.length; i++) {
					stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_COMPLETED_SQL[i], "DEL_COMPLETED_SQL"+Integer.toString(i));
					stmt.setTimestamp(1, new Timestamp(txnDate - processExpire));
					stmt.executeUpdate();
				}
				
				//Delete failed process data
				if (failedProcessExpire > 0) {
					for (int i=0; i < DEL_FAILED_SQL.length; i++) {
						stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_FAILED_SQL[i], "DEL_FAILED_SQL"+Integer.toString(i));
						stmt.setTimestamp(1, new Timestamp(txnDate - failedProcessExpire));
						stmt.executeUpdate();
					}
				}

				//Delete any orphan records from different storage tables
				for (int i=0; i < DEL_ORPHAN_SQL.length; i++) {
					stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_ORPHAN_SQL[i], "DEL_ORPHAN_SQL"+Integer.toString(i));
					stmt.executeUpdate();
				}
			}

			// One commit covers the completed, failed and orphan deletes, or the single procedure
			// call.
			conn.commit();
		} catch (SQLException e) {
			//Exception occurred, rollback and return failure
			MessageLogger.exceptionGeneral(512, e);
			success = false;
			try {
				conn.rollback();
			} catch (SQLException sqle) {
				MessageLogger.exceptionGeneral(512, sqle);
			}		
		}

		return success;
	}

	/**
	 * Returns true if the passed in stored procedure exists in the DB. Otherwise
	 * returns false
	 */
	private static boolean storedProcedureExists(String proc) {
		Connection conn = null;
		ResultSet procs = null;

		try {
			conn = StorageJDBC.connectToProcessEngine();
			if (conn == null) {
				//Unable to check stored procedure in DB
				return false;
			}

			DatabaseMetaData metaData = conn.getMetaData();
			// Null catalog and schema patterns search the procedure name in every schema the
			// driver exposes; any match counts as existing.
			procs = metaData.getProcedures(null, null, proc);

			if (!procs.next()) {
				//Stored procedure was not found in DB
				return false;
			}

		} catch (SQLException e) {
			MessageLogger.exceptionGeneral(512, e);
			return false;

		} finally {
			StorageJDBC.disposeProcessEngineConnection(conn, procs);
		}

		return true;
	}

}
