package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;

import java.sql.Connection;

/**
 * An Object that encapsulates the direct acts upon prt process locks in Storage.
 */
public class StorageProcLock extends StorageLock
{
	/**
	 * String sql insert statement for use with PreparedStatement
	 */
	private static final String INS_LOCK_PROC = "insert into PRTPROCLOCK (LOCKID,LOCKSTART,SERVERID) values (?,?,?)";

	/**
	 * String sql delete statement for use with PreparedStatement
	 */
	private static final String DEL_LOCK_PROC = "delete from PRTPROCLOCK where LOCKID = ?";

	/**
	 * String sql delete statement for use with PreparedStatement
	 */
	private static final String DEL_ALL_LOCK_PROC = "delete from PRTPROCLOCK where SERVERID = ?";

	/**
	 * String sql select statement for use with PreparedStatement
	 */
	private static final String SEL_LOCK_PROC = "select LOCKID from PRTPROCLOCK where LOCKID = ?";

	/**
	 * String sql select statement for use with PreparedStatement
	 */
	private static final String SEL_LOCK_START = "select LOCKSTART from PRTPROCLOCK where LOCKID = ? and LOCKSTART <= ?";

	
	/**
	 * Constructor for use as proxy to Storage.
	 * 
	 * @param lockId
	 * 			  String identifier of lock
	 */
	public StorageProcLock(String lockId)
	{
		super(lockId);
	}

	/**
	 * Constructor for use as proxy to Storage.
	 * 
	 * @param pid 
	 * 			  String process instance id
	 * @param sid
	 * 			  String server id
	 */
	public StorageProcLock(String pid, String sid)
	{
		// The lock id is built by StorageLock.createLockId from the process id and server id, so
		// this lock matches one made with the same pair through the other constructor.
		super(createLockId(pid, sid));
	}	

	
	/**
	 * Creates a global lock on a Process instance.
	 * 
	 * @param lockId
	 *            The lock id
	 * @param conn
	 *            the Connection to use for the acquire
	 * @throws ProcessException
	 *             If a lock already exists
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return void
	 */
	public static void acquire(String lockId, Connection conn) throws ProcessException, ISRuntimeException
	{
	    // The statement name goes along with the SQL so the shared StorageLock code can identify
	    // which statement ran; it must match the constant it names.
	    acquire(INS_LOCK_PROC, "INS_LOCK_PROC", lockId, conn);
	} // acquire

	/**
	 * Acquire a lock on a Proc instance from Storage
	 * 
	 * @param conn
	 *            the Connection to use for the acquire
	 * @throws ProcessException
	 *             If a lock already exists
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return void
	 */
	public void acquire(Connection conn) throws ProcessException, ISRuntimeException
	{
	    // Uses the connection passed in, so the insert happens within whatever transaction that
	    // connection carries.
	    acquire(this.lockId, conn);
	} // acquire

	/**
	 * Checks to see if instance is locked. Returns true if it is locked, otherwise false.
	 * 
	 * @param lockId
	 *            The lock id
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return boolean
	 */
	public static boolean isLocked(String lockId) throws ISRuntimeException
	{
	    // True only when a row with exactly this LOCKID exists in PRTPROCLOCK.
	    return isLocked(SEL_LOCK_PROC, "SEL_LOCK_PROC", lockId);
	} // isLocked

	/**
	 * Checks to see if instance lock is expired.
	 * 
	 * @param lockId
	 *            The lock id
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return boolean
	 */
	public static boolean isLockExpired(String lockId) throws ISRuntimeException
	{
	    // The query only returns a row when LOCKSTART is at or before the bound cutoff, so a lock
	    // not yet that old counts as current.
	    return isLockExpired(SEL_LOCK_START, "SEL_LOCK_START", lockId);
	} // isLockExpired

	/**
	 * Release a lock on a Proc instance from Storage
	 * 
	 * @param lockId
	 *            The lock id
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return void
	 */
	public static void release(String lockId) throws ISRuntimeException
	{
	    // Deletes by LOCKID alone, whichever server inserted the row.
	    release(DEL_LOCK_PROC, "DEL_LOCK_PROC", lockId);
	} // release

	/**
	 * Release a lock on a Proc instance from Storage
	 * 
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return void
	 */
	@Override
	public void release() throws ISRuntimeException
	{
	    // Releases the id fixed at construction; a different id means a different row.
	    release(this.lockId);
	} // release

	/**
	 * Release all locks on Process instances on this server from Storage
	 * 
	 * @throws ISRuntimeException
	 *             If any other error.
	 * @return void
	 */
	public static void releaseAll() throws ISRuntimeException
	{
	    // Removes every process lock stored under this server's SERVERID, including any still in
	    // use on this server.
	    releaseAll(DEL_ALL_LOCK_PROC, "DEL_ALL_LOCK_PROC");
	} // releaseAll
}
