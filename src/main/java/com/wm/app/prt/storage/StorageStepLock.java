package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;

/**
 * An Object that encapsulates the direct acts upon prt step locks in Storage.
 */
public class StorageStepLock extends StorageLock
{
	/**
	 * String sql insert statement for use with PreparedStatement
	 */
	private static final String INS_LOCK_STEP = "insert into PRTSTEPLOCK (LOCKID,LOCKSTART,SERVERID) values (?,?,?)";

	/**
	 * String sql delete statement for use with PreparedStatement
	 */
	private static final String DEL_LOCK_STEP = "delete from PRTSTEPLOCK where LOCKID = ?";

	/**
	 * String sql delete statement for use with PreparedStatement
	 */
	private static final String DEL_ALL_LOCK_STEP = "delete from PRTSTEPLOCK where SERVERID = ? and LOCKID not like '%||Running'";

	/**
	 * String sql select statement for use with PreparedStatement
	 */
	private static final String SEL_LOCK_STEP = "select LOCKID from PRTSTEPLOCK where LOCKID = ?";

	
	/**
	 * Constructor for use as proxy to Storage.
	 * 
	 * @param lockId
	 * 			  String identifier of lock
	 */
	public StorageStepLock(String lockId)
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
	public StorageStepLock(String pid, String sid)
	{
		// The lock id is built by StorageLock.createLockId from the process id and server id, so
		// it matches locks made through the other constructor.
		super(createLockId(pid, sid));
	}	


	/**
	 * Creates a global lock on a Process step.
	 * 
	 * @param lockId
	 *            The lock id
	 * @throws ProcessException
	 *             if a lock already exists
	 * @throws ISRuntimeException
	 *             if any other error.
	 * @return void
	 */
	public static void acquire(String lockId) throws ProcessException, ISRuntimeException
	{
	    // A null connection is passed, unlike the process lock, so the insert does not join any
	    // connection or transaction the caller holds.
	    acquire(INS_LOCK_STEP, "INS_LOCK_STEP", lockId, null);
	} // acquire

	/**
	 * Acquire a lock on a step from Storage
	 * 
	 * @throws ProcessException
	 *             if a lock already exists
	 * @throws ISRuntimeException
	 *             if any other error.
	 * @return void
	 */
	public void acquire() throws ProcessException, ISRuntimeException
	{
	    acquire(this.lockId);
	} // acquire

	/**
	 * Checks to see if step is locked. Returns true if it is locked, otherwise false.
	 * 
	 * @param lockId
	 *            The lock id
	 * @throws ISRuntimeException
	 *             if any other error.
	 * @return boolean
	 */
	public static boolean isLocked(String lockId) throws ISRuntimeException
	{
	    // True only when a row with exactly this LOCKID exists in PRTSTEPLOCK.
	    return isLocked(SEL_LOCK_STEP, "SEL_LOCK_STEP", lockId);
	} // isLocked

	/**
	 * Release a lock on a step from Storage
	 * 
	 * @param lockId
	 *            The lock id
	 * @throws ISRuntimeException
	 *             if any other error.
	 * @return void
	 */
	public static void release(String lockId) throws ISRuntimeException
	{
	    // Deletes by LOCKID alone, whichever server inserted the row.
	    release(DEL_LOCK_STEP, "DEL_LOCK_STEP", lockId);
	} // release

	/**
	 * Release this step lock from Storage.
	 * 
	 * @throws ISRuntimeException
	 *             if any other error.
	 * @return void
	 */
	@Override
	public void release() throws ISRuntimeException
	{
	    release(this.lockId);
	} // release

	/**
	 * Release all locks on steps on this server from Storage
	 * 
	 * @throws ISRuntimeException
	 *             if any other error.
	 * @return void
	 */
	public static void releaseAll() throws ISRuntimeException
	{
	    // Skips rows whose LOCKID matches the pattern ending in Running, so those locks stay in
	    // place when this server's other step locks are cleared.
	    releaseAll(DEL_ALL_LOCK_STEP, "DEL_ALL_LOCK_STEP");
	} // releaseAll
}
