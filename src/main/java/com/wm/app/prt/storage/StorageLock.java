package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.util.ArrayUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * This serves as a base class for handling locks between processes. It
 * handles locking for cleaning up the storage as well as locking for one
 * cluster server from executing a step at the same time as another cluster
 * server.
 */
public abstract class StorageLock
{
	/***
	 * configurable parameter of maximum number of database retries to acquire
	 * the lock.
	 * Taken from the watt.prt.maxdbretries property
	 */
	private static int maxDBRetries = Integer.parseInt("360");

	/***
	 * configurable parameter of sleep interval, in seconds, between
	 * attempts to acquire the lock.
	 * Taken from the watt.prt.sleepInterval property
	 */
	private static int sleepInterval = Integer.parseInt("1");
	
	/**
	 * The name of the table that holds the locks on process step
	 */
	private static final String PRT_PROC_STEP_LOCK = "PRTProcStepLock";

	/**
	 * The amount of time that a lock can be held until it's
	 * considered expired.
	 */
	private static final long lockExpiry = 1000*60*60*1;

	/**
	 * Obj extending this class needs to set this to the object
	 * that's trying to be locked
	 */
	protected final String lockId;

	/**
	 * Initialize the process lock functionality
	 * @param props the configuration values.
	 */
	public static void init(Properties props) {
		// Acquire and use the Max Number of Integer Parameter
		String value = props.getProperty("watt.prt.maxdbretries", "360");
		try {
			maxDBRetries = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			maxDBRetries = Integer.parseInt("360");
		}

		// Acquire and use the Sleep Interval Integer Parameter
		value = props.getProperty("watt.prt.sleepInterval", "1");
		try {
			sleepInterval = Math.max(0, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			sleepInterval = Integer.parseInt("1");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param lockId of the object that needs to be locked.
	 */
	public StorageLock(String lockId) {
		this.lockId = lockId;
	}	

	/**
	 * Method for acquiring lock using the db to synchronise. The lockId must be
	 * the object being locked.
	 */
	protected static void acquire(String sql, String stmtKey, String lockId, Connection con) throws ProcessException, ISRuntimeException {
		// A null connection makes each attempt open and dispose its own pooled connection; a
		// connection passed in is reused on every attempt and never closed here.
		Connection conn = con;
		PreparedStatement stmt = null;
		boolean isConnectionDisposable = false;
		int numTry = 1;

		while (true)
		{
			if (conn == null) {							
				conn = StorageJDBC.connectToProcessEngine();				
				isConnectionDisposable = true;
			}									

			try {					
				stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, stmtKey);
				stmt.setString(1, lockId);
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setString(3, StorageJDBC.getServerId());

				// acquire the lock
				StorageJDBC.executeUpdate(conn, stmt, true, PRT_PROC_STEP_LOCK, 0);
				break; // if operation succeeded, break from while loop
			}
			catch (SQLException e) {	
				// Check DB status and retry
				if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
					// The current connection may have been terminated and have to be removed
					StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
					
					// If the database is unreachable the connection is dropped from the pool and
					// the caller fails at once, without using the remaining retries.
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				else {
					JL.logGeneral(8, 527, new Object[] {lockId, Integer.valueOf(numTry), Integer.valueOf(maxDBRetries)});
				}
			}
			finally {				
				if (isConnectionDisposable) {
					StorageJDBC.disposeProcessEngineConnection(conn, null);
					conn = null;
				}
			}
			
			// numTry is compared before it is incremented, so exactly maxDBRetries attempts are
			// made before the ProcessException is thrown.
			if (maxDBRetries > 0 && numTry++ == maxDBRetries) {
				throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, ArrayUtils.ary(lockId));
			}
			
			// wait for sleepInterval, before retrying the acquire		
			try {
				Thread.sleep(sleepInterval*1000L);
			} catch (InterruptedException e) {
				throw new ProcessException(e, PRTExceptionConstants.EXC_TO_SLEEPFAIL, e.getLocalizedMessage());
			}
		}	// end of while loop
	}

	/**
	 * A method that returns wether the object is locked.
	 */
	protected static boolean isLocked(String sql, String stmtKey, String lockId) throws ISRuntimeException {
		Connection conn = null;
		ResultSet qry = null;
		PreparedStatement stmt = null;
		int numExceptions = 0;
		
		// Each lookup is tried at most twice. wrapDBException is called on the first SQL failure
		// while the database is reachable, and if it rethrows no second try happens.
		while(numExceptions < 2) {
			try
			{
				conn = StorageJDBC.connectToProcessEngine();
				stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, stmtKey);
				stmt.setString(1, lockId);
				qry = StorageJDBC.executeQuery(stmt, PRT_PROC_STEP_LOCK);
				if (qry.next()) {
					return true;
				}
				
				return false;
			} catch (SQLException e) {				
				// Check DB status and retry
				if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
					// The current connection may have been terminated and have to be removed
					StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
					
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}							
				else {
					numExceptions++;
					StorageJDBC.wrapDBException(e);
				}
					
			} finally { 
				StorageJDBC.disposeProcessEngineConnection(conn, qry);
			}
		}
		
		// Reached only if both tries fail without an exception escaping; the object is then
		// reported as unlocked.
		return false;		
	}

	/**
	 * A method that returns wether the the lock is currently expired
	 * The lock expiry was defaulted to 1 hr.
	 */
	protected static boolean isLockExpired(String sql, String stmtKey, String lockId) throws ISRuntimeException{
		Connection conn = null;
		ResultSet qry = null;
		PreparedStatement stmt  = null;
		int numExceptions = 0;
		
		while(numExceptions < 2) {
			try {			
				conn = StorageJDBC.connectToProcessEngine();
				stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, stmtKey);
				stmt.setString(1, lockId);
								
				// locks taken before this time are considered expired
				long expiredTime = System.currentTimeMillis() - lockExpiry;
				stmt.setTimestamp(2, new Timestamp(expiredTime));

				qry = StorageJDBC.executeQuery(stmt, PRT_PROC_STEP_LOCK);
				if (qry.next()) {
					return true;
				} else {
					return false;
				}
			} catch (SQLException e) {			
				// Check DB status and retry
				if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
					// The current connection may have been terminated and have to be removed
					StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
					
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}							
				else {
					numExceptions++;
					StorageJDBC.wrapDBException(e);
				}
			} finally {
				StorageJDBC.disposeProcessEngineConnection(conn, qry);
			}
		}
		
		return false;
	}

	/**
	 * The release method.
	 * @param lockId of the lock that needs to be released
	 */
	protected static void release(String sql, String stmtKey, String lockId) throws ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		int numExceptions = 0;
		
		while(numExceptions < 2) {
			try		
			{
				conn = StorageJDBC.connectToProcessEngine();
				stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, stmtKey);
				stmt.setString(1, lockId);	

				// remove the lock
				StorageJDBC.executeUpdate(conn, stmt, true, PRT_PROC_STEP_LOCK, 3);
				return;
			} catch (SQLException e) {
				// Check DB status and retry
				if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
					// The current connection may have been terminated and have to be removed
					StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
					
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}							
				else {
					numExceptions++;
					StorageJDBC.wrapDBException(e);
				}
			} finally {
				StorageJDBC.disposeProcessEngineConnection(conn, null);				
			}
		}
	}

	/**
	 * Implementations of this method should release the locks held for
	 * the object, typically by calling the static release method.
	 */
	public abstract void release() throws ISRuntimeException;		

	/**
	 * A method that releases all the locks held for this server.
	 */
	protected static void releaseAll(String sql, String stmtKey) throws ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		int numExceptions = 0;
		
		while(numExceptions < 2) {
			try
			{
				conn = StorageJDBC.connectToProcessEngine();
				// With no connection there is nothing to release, so this returns quietly instead
				// of failing server shutdown or startup.
				if (conn == null) {
					return;
				}
				stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, stmtKey);
				// Only rows tagged with this server's id, as written by acquire, are removed.
				stmt.setString(1, StorageJDBC.getServerId());
				// release the locks
				StorageJDBC.executeUpdate(conn, stmt, true, PRT_PROC_STEP_LOCK, 3);
				return;
			} catch (SQLException e) {
				// Check DB status and retry
				if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
					// The current connection may have been terminated and have to be removed
					StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
					
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}							
				else {
					numExceptions++;
					StorageJDBC.wrapDBException(e);
				}
			}
			finally {
				StorageJDBC.disposeProcessEngineConnection(conn, null);
			}
		}			
	}

	/**
	 * Creates a lock id from the given id and step id, joined by "||";
	 * "(nostep)" is used when no step id is given.
	 */
	protected static String createLockId(String pid, String sid) {
		// For example, pid "P1" and sid "S2" give "P1||S2", and a null sid gives "P1||(nostep)".
		// An id that itself contains "||" can make two different pairs give the same lock id.
		return pid+"||"+(sid == null ? "(nostep)" : sid);
	}
}
