package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JDBC access to the engine's databases, reached through the host's functional aliases
 * ProcessEngine and ProcessAudit. Connections come from a small pool per alias, with autocommit
 * off; each connect hands out a fresh handle for one use, and disposing the handle rolls back
 * whatever was not committed and returns the connection to the pool. A handle disposed or removed
 * once refuses any further use, so a second dispose, even one that comes after the connection was
 * handed to someone else, does nothing. Prepared statements are cached per pooled connection under
 * the caller's key.
 *
 * The second half holds the persistent operations behind the Storage facade for instances whose
 * tracking is not volatile. Each opens its own connection, commits, and throws ISRuntimeException
 * when the database fails (with message 518 when it cannot be reached).
 */
public class StorageJDBC
{
	/**
	 * The alias names double as the COMPONENT values readVersion looks up in PRTDBVERSION.
	 */
	public static final String PROCESS_ENGINE = "ProcessEngine";
	public static final String PROCESS_AUDIT = "ProcessAudit";

	/** Flags of WMPROCESSDEFINITION for getModelFlag/setModelFlag. */
	public static final String MODEL_EXISTS = "DEPLOYED";
	public static final String MODEL_ENABLED = "ENABLED";
	public static final String MODEL_TRACKING = "TRACKING";
	public static final String MODEL_INSTANCE_LOGGING = "INSTANCELOGGING";

	/**
	 * At most 16 idle connections per alias; a connection given back to a full pool is closed.
	 */
	private static final int MAX_IDLE = 16;
	/**
	 * A connection idle for longer than 5000 ms is checked with isValid before reuse; a fresher
	 * one is handed out unchecked.
	 */
	private static final long VALIDATE_AFTER = 5000L;
	/**
	 * Indexed by the op of executeUpdate and failed, so the order 0 insert, 1 update, 2 select, 3
	 * delete must stay.
	 */
	private static final String[] OPERATIONS = { "insert into", "update", "select from", "delete from" };

	/**
	 * Guarded by synchronized (idle). Each deque is used from its front only, so the connection
	 * given back last is reused first.
	 */
	private static final Map<String, Deque<Idle>> idle = new HashMap<String, Deque<Idle>>();
	/**
	 * Keyed by the pooled connection, not by the proxy, so statements outlive a lease; discard
	 * drops them.
	 */
	private static final Map<Connection, Map<String, PreparedStatement>> statements = new ConcurrentHashMap<Connection, Map<String, PreparedStatement>>();
	/**
	 * Aliases whose connect failure was logged. A successful connect removes the alias, so its
	 * next failure is logged again.
	 */
	private static final Set<String> unreachable = ConcurrentHashMap.newKeySet();
	/**
	 * Striped monitors for enqueueStepEvent: on this server a step's enqueues run one at a time,
	 * and steps that share a stripe also wait on each other.
	 */
	private static final Object[] queueLocks = new Object[64];
	private static String hostName;

	static {
		for (int i = 0; i < queueLocks.length; i++) {
			queueLocks[i] = new Object();
		}
	}

	/**
	 * since is when the connection went back to the pool.
	 */
	private record Idle(Connection conn, long since) {}

	private record PoolConfig(String alias, String url) implements IJDBCConnPoolConfig {}

	private record DriverConfig(String url, String driver) implements IJDBCDriverConfig {}

	/**
	 * One use of a pooled connection, handed out as a java.sql.Connection proxy. Released once;
	 * afterwards every call but close fails.
	 */
	private static final class Lease implements InvocationHandler
	{
		final String alias;
		final Connection real;
		boolean released;

		Lease(String alias, Connection real) {
			this.alias = alias;
			this.real = real;
		}

		/**
		 * True only for the first caller. dispose and removeConnectionFromPool act only on true,
		 * so a handle is given back once.
		 */
		synchronized boolean release() {
			boolean was = released;
			released = true;
			return !was;
		}

		synchronized boolean isReleased() {
			return released;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
				// These use the proxy's identity, never the pooled connection, so equals, hashCode
				// and toString still work after release.
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				case "toString": return alias + " connection" + (isReleased() ? " (released)" : "");
				// close gives the connection back to the pool instead of closing it.
				case "close": dispose((Connection) proxy, null); return null;
				case "isClosed": if (isReleased()) return true; break;
				default: break;
			}
			// A stale handle fails here instead of reaching a connection that may now be leased to
			// another caller.
			if (isReleased()) {
				throw new SQLException(alias + " connection used after it was released");
			}
			try {
				return method.invoke(real, args);
			} catch (InvocationTargetException e) {
				// Unwrapped so callers get the SQLException the Connection method declares.
				throw e.getCause();
			}
		}
	}

	//
	//*** Connections ***
	//

	public static Connection connectToProcessEngine() {
		return connect(PROCESS_ENGINE);
	}

	public static Connection connectToProcessAudit() {
		return connect(PROCESS_AUDIT);
	}

	public static PreparedStatement getStatementFromProcessEngine(Connection conn, String sql, String key) throws SQLException {
		return statement(conn, sql, key);
	}

	public static PreparedStatement getStatementFromProcessAudit(Connection conn, String sql, String key) throws SQLException {
		return statement(conn, sql, key);
	}

	/** Closes the given ResultSet or Statement, rolls back and returns the connection; null and repeated calls are fine. */
	public static void disposeProcessEngineConnection(Connection conn, Object stmtOrRs) {
		dispose(conn, stmtOrRs);
	}

	public static void disposeProcessAuditConnection(Connection conn, Object stmtOrRs) {
		dispose(conn, stmtOrRs);
	}

	/** Drops a connection that failed, and the idle connections of its alias, instead of pooling them. */
	public static void removeConnectionFromPool(Connection conn, String alias) {
		// A connection that is not a lease is not closed here; only the idle connections of the
		// alias are.
		Lease lease = lease(conn);
		if (lease != null && lease.release()) {
			discard(lease.real);
		}
		// Every idle connection of the alias is closed too, so the next connect opens a new one.
		synchronized (idle) {
			Deque<Idle> pool = idle.remove(lease != null ? lease.alias : alias);
			if (pool != null) {
				pool.forEach(i -> discard(i.conn()));
			}
		}
	}

	public static boolean checkProcessEngineDBStatus() {
		return checkStatus(PROCESS_ENGINE);
	}

	public static boolean checkProcessAuditDBStatus() {
		return checkStatus(PROCESS_AUDIT);
	}

	/** Whether the database answers on this connection; false for null or a released one. */
	public static boolean checkProcessEngineDBStatus(Connection conn) {
		try {
			// A released handle throws from isValid, which turns into false here; 5 is the timeout
			// in seconds.
			return conn != null && conn.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	/** Closes the idle connections, e.g. at shutdown. */
	public static void closeIdleConnections() {
		// Leased connections are left alone; they go into a new pool when disposed.
		synchronized (idle) {
			idle.values().forEach(pool -> pool.forEach(i -> discard(i.conn())));
			idle.clear();
		}
	}

	/** Runs the query; a failure names the table. */
	public static ResultSet executeQuery(PreparedStatement stmt, String table) throws SQLException {
		try {
			return stmt.executeQuery();
		} catch (SQLException e) {
			throw failed(e, 2, table);
		}
	}

	/**
	 * Runs the update and, with commit, commits it (rolling back on failure). op tells what the
	 * statement does, for the message of a failure: 0 insert, 1 update, 2 select, 3 delete.
	 * Returns the row count.
	 */
	public static int executeUpdate(Connection conn, PreparedStatement stmt, boolean commit, String table, int op) throws SQLException {
		// A failed update is rolled back only with commit; otherwise the caller's transaction is
		// left as it is. The message reads e.g. "cannot insert into PRTPROCESS: " plus the
		// driver's text, and it keeps the SQL state and error code.
		try {
			int rows = stmt.executeUpdate();
			if (commit) {
				conn.commit();
			}
			return rows;
		} catch (SQLException e) {
			if (commit) {
				try {
					conn.rollback();
				} catch (SQLException ignore) {
					// the original failure is reported
				}
			}
			throw failed(e, op, table);
		}
	}

	/** Logs a database failure that the caller retries. */
	public static void wrapDBException(SQLException e) {
		MessageLogger.exceptionGeneral(512, e, false, new Object[0]);
	}

	public static void wrapDBException(ProcessException e) {
		MessageLogger.exceptionGeneral(512, e, false, new Object[0]);
	}

	/** This server's id in lock, iteration and state rows: watt.prt.serverId, else the host name. */
	public static String getServerId() {
		// The property is read on each call; the host name is looked up only once, with localhost
		// when it cannot be found.
		String id = System.getProperty("watt.prt.serverId");
		if (id != null && !id.isBlank()) {
			return id.trim();
		}
		synchronized (StorageJDBC.class) {
			if (hostName == null) {
				try {
					hostName = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					hostName = "localhost";
				}
			}
			return hostName;
		}
	}

	/** The pool settings of an alias, or null when the alias gives no connection. */
	public static IJDBCConnPoolConfig getPoolConfig(String alias) throws SQLException {
		Connection conn = connect(alias);
		try {
			// The connection is borrowed only for its URL and given back in finally, also when
			// getMetaData throws.
			return conn == null ? null : new PoolConfig(alias, conn.getMetaData().getURL());
		} finally {
			dispose(conn, null);
		}
	}

	/** The JDBC driver of a pool, or null when there is no pool or no driver for its URL. */
	public static IJDBCDriverConfig getDriverConfig(IJDBCConnPoolConfig poolConfig) {
		// Only configs made by getPoolConfig carry a URL; any other gives null.
		if (!(poolConfig instanceof PoolConfig pool)) {
			return null;
		}
		try {
			return new DriverConfig(pool.url(), DriverManager.getDriver(pool.url()).getClass().getName());
		} catch (SQLException e) {
			return null;
		}
	}

	/** The version in PRTDBVERSION, 0 when it cannot be read; also given to HealthCheck. */
	public static int getProcessEngineDBVersion() {
		int version = readVersion(PROCESS_ENGINE);
		// HealthCheck gets the value even when it is 0.
		HealthCheck.setProcessEngineDBVersion(version);
		return version;
	}

	public static int getProcessAuditDBVersion() {
		int version = readVersion(PROCESS_AUDIT);
		HealthCheck.setProcessAuditDBVersion(version);
		return version;
	}

	private static Connection connect(String alias) {
		Idle found;
		// Only the poll holds the pool lock; validating and opening run outside it.
		synchronized (idle) {
			Deque<Idle> pool = idle.get(alias);
			found = pool == null ? null : pool.pollFirst();
		}
		try {
			Connection real = found == null ? null : found.conn();
			// Only a connection idle past VALIDATE_AFTER is tested. When the test fails, all idle
			// connections of the alias are closed along with it.
			if (real != null && System.currentTimeMillis() - found.since() > VALIDATE_AFTER && !real.isValid(2)) {
				removeConnectionFromPool(null, alias);
				discard(real);
				real = null;
			}
			if (real == null) {
				real = JDBCConnectionManager.getConnection(alias);
				// Autocommit is off on every pooled connection, so nothing is saved until commit.
				real.setAutoCommit(false);
			}
			unreachable.remove(alias);
			// Each connect gets a new handle, so a handle that was given back cannot touch the
			// next lease.
			return (Connection) Proxy.newProxyInstance(StorageJDBC.class.getClassLoader(), new Class<?>[] { Connection.class }, new Lease(alias, real));
		} catch (SQLException e) {
			// logged once until the alias connects again
			if (unreachable.add(alias)) {
				MessageLogger.exceptionGeneral(512, e, false, new Object[0]);
			}
			// An unreachable alias gives null, not an exception; inProcessEngine turns that into
			// message 518.
			return null;
		}
	}

	private static Lease lease(Connection conn) {
		// Only this class's proxies count as leases; any other connection gives null.
		if (conn != null && Proxy.isProxyClass(conn.getClass()) && Proxy.getInvocationHandler(conn) instanceof Lease lease) {
			return lease;
		}
		return null;
	}

	private static PreparedStatement statement(Connection conn, String sql, String key) throws SQLException {
		Lease lease = lease(conn);
		// A connection that is not a lease gets a fresh statement, which is not cached.
		if (lease == null) {
			if (conn == null) {
				throw new SQLException("no database connection");
			}
			return conn.prepareStatement(sql);
		}
		if (lease.isReleased()) {
			throw new SQLException(lease.alias + " connection used after it was released");
		}
		Map<String, PreparedStatement> cache = statements.computeIfAbsent(lease.real, c -> new ConcurrentHashMap<String, PreparedStatement>());
		// The SQL text is part of the key, so two SQL strings under one key never share a
		// statement.
		String cacheKey = key + '\n' + sql;
		PreparedStatement stmt = cache.get(cacheKey);
		// A cached statement closed by dispose is prepared again.
		if (stmt == null || stmt.isClosed()) {
			stmt = lease.real.prepareStatement(sql);
			cache.put(cacheKey, stmt);
		}
		return stmt;
	}

	private static void dispose(Connection conn, Object stmtOrRs) {
		try {
			// The ResultSet or Statement is closed first; failures there do not stop the
			// connection from going back.
			if (stmtOrRs instanceof ResultSet set) {
				set.close();
			} else if (stmtOrRs instanceof Statement stmt) {
				stmt.close();
			}
		} catch (SQLException ignore) {
			// closing is best effort
		}
		Lease lease = lease(conn);
		if (lease == null) {
			if (conn != null) {
				// A connection that is not a lease is closed, not pooled.
				discard(conn);
			}
			return;
		}
		// A second dispose of the same handle ends here, even after the connection has gone to
		// another lease.
		if (!lease.release()) {
			return;
		}
		try {
			// Rolled back so the next lease starts without uncommitted work; a connection that
			// cannot roll back is closed instead.
			lease.real.rollback();
		} catch (SQLException e) {
			discard(lease.real);
			return;
		}
		synchronized (idle) {
			Deque<Idle> pool = idle.computeIfAbsent(lease.alias, a -> new ArrayDeque<Idle>());
			if (pool.size() < MAX_IDLE) {
				pool.addFirst(new Idle(lease.real, System.currentTimeMillis()));
				return;
			}
		}
		// Reached only when the pool is full, and the close happens outside the pool lock.
		discard(lease.real);
	}

	private static void discard(Connection real) {
		// Its cached statements go with it, so the map keeps no closed connection.
		statements.remove(real);
		try {
			if (!real.isClosed()) {
				real.rollback();
			}
		} catch (SQLException ignore) {
			// closed below anyway
		}
		try {
			real.close();
		} catch (SQLException ignore) {
			// nothing left to do
		}
	}

	private static boolean checkStatus(String alias) {
		Connection conn = connect(alias);
		try {
			return checkProcessEngineDBStatus(conn);
		} finally {
			dispose(conn, null);
		}
	}

	private static SQLException failed(SQLException e, int op, String table) {
		// An op outside 0 to 3 reads as "use".
		String what = op >= 0 && op < OPERATIONS.length ? OPERATIONS[op] : "use";
		return new SQLException("cannot " + what + " " + table + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
	}

	private static final String SEL_VERSION = "select VERSION from PRTDBVERSION where COMPONENT = ?";

	private static int readVersion(String alias) {
		Connection conn = connect(alias);
		ResultSet set = null;
		try {
			// A null connection makes statement throw, so an unreachable alias also reads as 0.
			PreparedStatement stmt = statement(conn, SEL_VERSION, "SEL_VERSION");
			stmt.setString(1, alias);
			set = stmt.executeQuery();
			return set.next() ? set.getInt(1) : 0;
		} catch (SQLException e) {
			return 0;
		} finally {
			dispose(conn, set);
		}
	}

	//
	//*** Timer entries (TimerThread reads them through a ResultSet) ***
	//

	private static final String SEL_TIMERS = "select INSTANCEID,STEPID,STEPITERATION,MODELID,MODELVERSION,EXPIRES,TIMEOUTTYPE from PRTTIMERENTRY";
	private static final String SEL_ALL_TIMERS = SEL_TIMERS + " order by EXPIRES";
	private static final String SEL_EXPIRED_TIMERS = SEL_TIMERS + " where EXPIRES <= ? order by EXPIRES";
	/**
	 * <=> is null-safe equality. For a process entry (STEPID null), iteration and type are not
	 * compared. A step entry matches on both, and a null iteration matches only a null one.
	 */
	private static final String SEL_TIMER = SEL_TIMERS + " where INSTANCEID = ? and STEPID <=> ? and (STEPID is null or (STEPITERATION <=> ? and TIMEOUTTYPE = ?))";
	private static final String DEL_TIMER = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID <=> ? and (STEPID is null or (STEPITERATION <=> ? and TIMEOUTTYPE = ?))";
	private static final String INS_TIMER = "insert into PRTTIMERENTRY (INSTANCEID,STEPID,STEPITERATION,MODELID,MODELVERSION,EXPIRES,TIMEOUTTYPE,SERVERID) values (?,?,?,?,?,?,?,?)";
	/**
	 * Entries that have already expired are left out.
	 */
	private static final String SEL_NEXT_EXPIRY = "select min(EXPIRES) from PRTTIMERENTRY where EXPIRES >= ?";

	/** All stored timer entries by expiry, or null when they cannot be read. */
	public static ResultSet getAllTimerEntries(Connection conn) {
		try {
			// The caller owns the ResultSet and its connection; the statement stays cached.
			return statement(conn, SEL_ALL_TIMERS, "SEL_ALL_TIMERS").executeQuery();
		} catch (SQLException e) {
			wrapDBException(e);
			return null;
		}
	}

	/** The stored timer entries expiring at or before now, or null when they cannot be read. */
	public static ResultSet getExpiredTimerEntries(Connection conn, long now) {
		try {
			PreparedStatement stmt = statement(conn, SEL_EXPIRED_TIMERS, "SEL_EXPIRED_TIMERS");
			stmt.setTimestamp(1, new Timestamp(now));
			return stmt.executeQuery();
		} catch (SQLException e) {
			wrapDBException(e);
			return null;
		}
	}

	/** The entry of the next row, or null at the end, for a null set or when reading fails. */
	public static TimerEntry getNextEntry(ResultSet set) {
		try {
			return set != null && set.next() ? timerEntry(set) : null;
		} catch (SQLException e) {
			wrapDBException(e);
			return null;
		}
	}

	private static TimerEntry timerEntry(ResultSet set) throws SQLException {
		int iter = set.getInt(3);
		// wasNull tells a null iteration from 0.
		Integer stepIter = set.wasNull() ? null : Integer.valueOf(iter);
		// valueOf keeps the small type codes identical to the Timeout constants TimerEntry compares with ==
		return new TimerEntry(set.getString(1), set.getString(2), stepIter, new ModelIdentifier(set.getString(4), set.getString(5)),
				new Date(set.getTimestamp(6).getTime()), Integer.valueOf(set.getInt(7)));
	}

	/** Stores a timer entry in place of the one with the same key; an entry without expiry is not stored (false). */
	public static boolean setTimerEntry(TimerEntry entry) {
		if (entry.getExpires() == null) {
			return false;
		}
		ModelIdentifier mid = entry.getModelIdentifier();
		// Delete and insert commit together, so a key holds one entry and a failure keeps the old
		// one.
		return inProcessEngine(conn -> {
			update(conn, DEL_TIMER, "DEL_TIMER", entry.getProcessId(), entry.getStepId(), entry.getStepIter(), entry.getTimeoutType());
			update(conn, INS_TIMER, "INS_TIMER", entry.getProcessId(), entry.getStepId(), entry.getStepIter(),
					mid == null ? null : mid.getModelId(), mid == null ? null : mid.getModelVersion(),
					entry.getExpires(), entry.getTimeoutType(), getServerId());
			return true;
		});
	}

	/** The timer entry of a process (stepId null) or of a step or join iteration, or null. */
	public static TimerEntry getTimerEntry(String pid, String sid, Integer stepIter, int timeoutType) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_TIMER, "SEL_TIMER", pid, sid, stepIter, timeoutType)) {
				return set.next() ? timerEntry(set) : null;
			}
		});
	}

	public static void removeTimerEntry(String pid, String sid, Integer stepIter, int timeoutType) {
		inProcessEngine(conn -> update(conn, DEL_TIMER, "DEL_TIMER", pid, sid, stepIter, timeoutType));
	}

	/** The earliest expiry at or after now of the stored entries, or null. */
	public static Date getNextExpiry(long now) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_NEXT_EXPIRY, "SEL_NEXT_EXPIRY", new Timestamp(now))) {
				Timestamp next = set.next() ? set.getTimestamp(1) : null;
				return next == null ? null : new Date(next.getTime());
			}
		});
	}

	//
	//*** Suspensions ***
	//

	private static final String SEL_SUSPENSIONS = "select SEQ,STEPID,SERVERID from PRTSTEPSUSPENSION where INSTANCEID = ? order by SEQ";
	/**
	 * SEQ is left to the database; SEL_SUSPENSIONS orders by it.
	 */
	private static final String INS_SUSPENSION = "insert into PRTSTEPSUSPENSION (INSTANCEID,STEPID,SERVERID) values (?,?,?)";
	private static final String DEL_SUSPENSION_SEQ = "delete from PRTSTEPSUSPENSION where SEQ = ?";
	private static final String DEL_SUSPENSIONS = "delete from PRTSTEPSUSPENSION where INSTANCEID = ? and (? is null or STEPID = ?)";

	/** The suspended steps of an instance, oldest first; empty when there are none. */
	public static List<StepSuspension> getSuspensionList(String pid) {
		return inProcessEngine(conn -> {
			List<StepSuspension> list = new ArrayList<StepSuspension>();
			try (ResultSet set = query(conn, SEL_SUSPENSIONS, "SEL_SUSPENSIONS", pid)) {
				while (set.next()) {
					list.add(new StepSuspension(pid, set.getString(2), set.getString(3)));
				}
			}
			return list;
		});
	}

	public static void insertSuspension(String pid, String sid) {
		inProcessEngine(conn -> update(conn, INS_SUSPENSION, "INS_SUSPENSION", pid, sid, getServerId()));
	}

	/** As insertSuspension(String, String), on the caller's connection and not committed. */
	public static void insertSuspension(Connection conn, String pid, String sid) throws SQLException {
		executeUpdate(conn, bind(conn, INS_SUSPENSION, "INS_SUSPENSION", pid, sid, getServerId()), false, "PRTSTEPSUSPENSION", 0);
	}

	/** Removes and returns the oldest suspension of an instance, or null when none is left. */
	public static StepSuspension popSuspension(String pid) {
		return inProcessEngine(conn -> {
			// for update locks the instance's suspension rows until commit, so a concurrent
			// popSuspension waits for this one to finish.
			try (ResultSet set = query(conn, SEL_SUSPENSIONS + " for update", "SEL_SUSPENSIONS_FOR_UPDATE", pid)) {
				if (!set.next()) {
					return null;
				}
				update(conn, DEL_SUSPENSION_SEQ, "DEL_SUSPENSION_SEQ", set.getLong(1));
				return new StepSuspension(pid, set.getString(2), set.getString(3));
			}
		});
	}

	/** Removes the suspensions of a step, or of every step when sid is null. */
	public static int deleteSuspensions(String pid, String sid) {
		// sid is bound twice, so a null one matches every step.
		return inProcessEngine(conn -> update(conn, DEL_SUSPENSIONS, "DEL_SUSPENSIONS", pid, sid, sid));
	}

	//
	//*** Process context, status, iterations and track count ***
	//

	private static final String STACK_COLUMNS = "ROOTINSTANCEID,PARENTINSTANCEIDSTACK,PARENTINSTANCEID,PARENTMODELID,PARENTMODELVERSION,"
			+ "PARENTSTEPIDSTACK,PARENTSTEPID,PARENTSTEPTYPE,REQUIREDDOCS,SUBPROCESSINDEX,NEEDSREPLY,SUBPROCESSSTEPITERSTACK,"
			+ "SUBPROCESSLOOPITERSTACK,RETRYCOUNT,ISDEBUG,CREATETIME";
	/**
	 * replace into swaps out a row with the same pid. The 23 markers are 7 head values, then the
	 * 16 STACK_COLUMNS.
	 */
	private static final String INS_PROCESS = "replace into PRTPROCESS (INSTANCEID,STATUS,MODELID,MODELVERSION,SERVERID,CURRENTTIME,CUSTOMID,"
			+ STACK_COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String SEL_STACK = "select " + STACK_COLUMNS + ",CUSTOMID from PRTPROCESS where INSTANCEID = ?";
	private static final String SEL_STATUS = "select STATUS from PRTPROCESS where INSTANCEID = ?";
	private static final String UPD_STATUS = "update PRTPROCESS set STATUS = ?, CURRENTTIME = ?, SERVERID = ? where INSTANCEID = ?";
	private static final String SEL_MODEL = "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?";
	private static final String SEL_SUBPROCESSES = "select INSTANCEID from PRTPROCESS where PARENTINSTANCEID = ? and PARENTSTEPID = ? order by CREATETIME";
	private static final String UPD_CUSTOMID = "update PRTPROCESS set CUSTOMID = ? where INSTANCEID = ?";
	private static final String SEL_CUSTOMID = "select CUSTOMID from PRTPROCESS where INSTANCEID = ?";
	private static final String SEL_XREF_CUSTOMID = "select EXTERNALID from WMPRTXREF where INSTANCEID = ? and XREFGROUP = 1 order by CREATETIME desc";
	private static final String[] DEL_PROCESS = {
		"delete from PRTSTEPSTATE where INSTANCEID = ?",
		"delete from PRTSTEPSUSPENSION where INSTANCEID = ?",
		"delete from PRTSTEPQUEUE where INSTANCEID = ?",
		"delete from WMPRTSTORE where INSTANCEID = ?",
		"delete from PRTTIMERENTRY where INSTANCEID = ?",
		"delete from PRTUUIDPIDXREF where INSTANCEID = ?",
		"delete from WMPRTXREF where INSTANCEID = ?",
		"delete from PRTPROCESS where INSTANCEID = ?"
	};
	private static final String DEL_ITERATION = "delete from PRTINSTANCEITER where INSTANCEID = ? and LASTITERATION = ?";
	private static final String INS_ITERATION = "insert into PRTINSTANCEITER (INSTANCEID,LASTITERATION,SERVERID) values (?,?,?) on duplicate key update SERVERID = VALUES(SERVERID)";
	private static final String SEL_ITERATION = "select max(LASTITERATION) from PRTINSTANCEITER where INSTANCEID = ?";
	private static final String UPD_TRACK = "insert into WMPRTSTORE (INSTANCEID,TRACKCOUNT) values (?,?) on duplicate key update TRACKCOUNT = TRACKCOUNT + VALUES(TRACKCOUNT)";
	private static final String SEL_TRACK = "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?";

	/** Writes a new process context (a row replacing any with the same pid); stack may be null. */
	public static void insertProcess(String pid, ModelIdentifier mid, ProcessData stack, int status) {
		// The first 7 arguments follow the column list of INS_PROCESS; the 16 from stackValues
		// follow STACK_COLUMNS.
		Object[] args = new Object[23];
		Object[] head = { pid, status, mid == null ? null : mid.getModelId(), mid == null ? null : mid.getModelVersion(), getServerId(),
				new Timestamp(System.currentTimeMillis()), stack == null ? null : stack.getCustomID() };
		System.arraycopy(head, 0, args, 0, head.length);
		System.arraycopy(stackValues(stack), 0, args, head.length, 16);
		inProcessEngine(conn -> update(conn, INS_PROCESS, "INS_PROCESS", args));
	}

	/** The context of a process, or null when it has no row. */
	public static ProcessData getProcessStack(String pid) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_STACK, "SEL_STACK", pid)) {
				if (!set.next()) {
					return null;
				}
				// Indexes follow STACK_COLUMNS, with CUSTOMID as 17. PARENTINSTANCEID and
				// PARENTSTEPID (3 and 7) are not read, since they copy the heads of their stacks.
				String pmid = set.getString(4);
				Timestamp created = set.getTimestamp(16);
				ProcessData stack = new ProcessData(set.getString(1), StringUtils.stringArrayFromString(set.getString(2), ' '),
						pmid == null ? null : new ModelIdentifier(pmid, set.getString(5)), StringUtils.stringArrayFromString(set.getString(6), ' '),
						set.getInt(8), StringUtils.stringArrayFromString(set.getString(9), ' '), set.getInt(10), set.getInt(11) != 0,
						StringUtils.integerArrayFromString(set.getString(12), ' '), StringUtils.integerArrayFromString(set.getString(13), ' '),
						set.getInt(14), created == null ? null : new Date(created.getTime()), set.getInt(15) != 0);
				stack.setCustomID(set.getString(17));
				return stack;
			}
		});
	}

	private static Object[] stackValues(ProcessData s) {
		if (s == null) {
			// These are the values of an instance without stack, in STACK_COLUMNS order: parent
			// step type 0, subprocess index -1, needs reply 1, retry count 1, not debug, created
			// now.
			return new Object[] { null, null, null, null, null, null, null, 0, null, -1, 1, null, null, 1, 0, new Timestamp(System.currentTimeMillis()) };
		}
		ModelIdentifier pmid = s.getParentModelId();
		String[] parents = s.getParentInstanceStack();
		String[] steps = s.getParentStepStack();
		// Stacks are stored space-joined, with their first element also in its own column, which
		// SEL_SUBPROCESSES filters on; e.g. parents {p2, p1} give "p2 p1" and PARENTINSTANCEID p2.
		return new Object[] { s.getRootInstance(), StringUtils.stringArrayToString(parents, ' '), parents == null || parents.length == 0 ? null : parents[0],
				pmid == null ? null : pmid.getModelId(), pmid == null ? null : pmid.getModelVersion(),
				StringUtils.stringArrayToString(steps, ' '), steps == null || steps.length == 0 ? null : steps[0], s.getParentStepType(),
				StringUtils.stringArrayToString(s.getRequiredDocs(), ' '), s.getSubprocessIndex(), s.isNeedsReply() ? 1 : 0,
				StringUtils.integerArrayToString(s.getSubprocessStepIterStack(), ' '), StringUtils.integerArrayToString(s.getSubprocessLoopIterStack(), ' '),
				s.getRetryCount(), s.isDebug() ? 1 : 0, s.getCreateTime() == null ? new Timestamp(System.currentTimeMillis()) : s.getCreateTime() };
	}

	/** The status code of a process, or null when it has no row. */
	public static Integer getProcessStatus(String pid) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_STATUS, "SEL_STATUS", pid)) {
				return set.next() ? Integer.valueOf(set.getInt(1)) : null;
			}
		});
	}

	/** Sets the status code (and the time of the change); false when the process has no row. */
	public static boolean updateProcessStatus(String pid, int status) {
		// The update also stamps the time and this server's id.
		return inProcessEngine(conn -> update(conn, UPD_STATUS, "UPD_STATUS", status, new Timestamp(System.currentTimeMillis()), getServerId(), pid) > 0);
	}

	/** The model of a process, or null when it has no row. */
	public static ModelIdentifier getModelId(String pid) {
		return inProcessEngine(conn -> getModelId(pid, conn));
	}

	/** The model of a process read on the caller's connection, which stays open. */
	public static ModelIdentifier getModelId(String pid, Connection conn) throws SQLException {
		try (ResultSet set = query(conn, SEL_MODEL, "SEL_MODEL", pid)) {
			return set.next() ? new ModelIdentifier(set.getString(1), set.getString(2)) : null;
		}
	}

	/** The instances started by a step of a parent instance, oldest first. */
	public static List<String> getSubprocesses(String parentPid, String parentSid) {
		return inProcessEngine(conn -> {
			List<String> pids = new ArrayList<String>();
			try (ResultSet set = query(conn, SEL_SUBPROCESSES, "SEL_SUBPROCESSES", parentPid, parentSid)) {
				while (set.next()) {
					pids.add(set.getString(1));
				}
			}
			return pids;
		});
	}

	/** Stores the custom id of a process; false when the process has no row yet. */
	public static boolean saveCustomId(String pid, String cid) {
		return inProcessEngine(conn -> update(conn, UPD_CUSTOMID, "UPD_CUSTOMID", cid, pid) > 0);
	}

	/** The custom id of a process, else its newest transmit-id correlation, else null. */
	public static String getCustomId(String pid) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_CUSTOMID, "SEL_CUSTOMID", pid)) {
				String cid = set.next() ? set.getString(1) : null;
				if (cid != null) {
					return cid;
				}
			}
			// This runs in the same transaction, and WMPRTXREF is read, newest first, only when
			// PRTPROCESS has no custom id.
			try (ResultSet set = query(conn, SEL_XREF_CUSTOMID, "SEL_XREF_CUSTOMID", pid)) {
				return set.next() ? set.getString(1) : null;
			}
		});
	}

	/** Removes every row of a process instance (pid "id:iteration") from the engine's tables. */
	public static void deleteProcess(String pid) {
		inProcessEngine(conn -> {
			// Dependent tables go first and PRTPROCESS last, all in one commit; each statement has
			// its own cache key.
			for (int i = 0; i < DEL_PROCESS.length; i++) {
				update(conn, DEL_PROCESS[i], "DEL_PROCESS" + i, pid);
			}
			// A pid with a colon after its first character also loses its PRTINSTANCEITER row,
			// keyed by the id and iteration AuditLogging takes from it.
			if (pid.indexOf(':') > 0) {
				update(conn, DEL_ITERATION, "DEL_ITERATION", AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid));
			}
			return null;
		});
	}

	/** Records an iteration of a plain process id. */
	public static void saveIteration(String pid, int iteration) {
		// Recording an iteration twice only updates its server id.
		inProcessEngine(conn -> update(conn, INS_ITERATION, "INS_ITERATION", pid, iteration, getServerId()));
	}

	/** The highest recorded iteration of a plain process id, or null. */
	public static Integer getLastIteration(String pid) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_ITERATION, "SEL_ITERATION", pid)) {
				int iter = set.next() ? set.getInt(1) : 0;
				// max over no rows gives NULL; both NULL and 0 read as no iteration.
				return set.wasNull() || iter == 0 ? null : Integer.valueOf(iter);
			}
		});
	}

	/** Adds delta to the track count of an instance (the first call stores delta) and returns the new count. */
	public static int updateTrack(String pid, int delta) {
		return inProcessEngine(conn -> {
			// The count is read back in the same transaction, so it includes this delta; e.g. no
			// row and delta 1 give 1, then delta -1 gives 0.
			update(conn, UPD_TRACK, "UPD_TRACK", pid, delta);
			try (ResultSet set = query(conn, SEL_TRACK, "SEL_TRACK", pid)) {
				set.next();
				return set.getInt(1);
			}
		});
	}

	//
	//*** Step state ***
	//

	private static final String SEL_STEPSTATE = "select NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?";
	private static final String UPS_STEPSTATE = "insert into PRTSTEPSTATE (INSTANCEID,STEPID,NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE,SERVERID) values (?,?,?,?,?,?) "
			+ "on duplicate key update NEXTSTEPITERATION = VALUES(NEXTSTEPITERATION), LOOPCOUNTER = VALUES(LOOPCOUNTER), JOINSTATE = VALUES(JOINSTATE), SERVERID = VALUES(SERVERID)";

	/** The saved state of a step (not dirty), or null when none was saved. */
	public static StepState getStepState(String pid, String sid) {
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, SEL_STEPSTATE, "SEL_STEPSTATE", pid, sid)) {
				if (!set.next()) {
					return null;
				}
				StepState state = new StepState(pid, sid);
				state.setTryCount(set.getInt(1));
				state.setLoopCounter(set.getInt(2));
				byte[] join = set.getBytes(3);
				if (join != null) {
					state.setJoinState((Map) IDataCodingUtil.wrappedBinDecode(join));
				}
				state.setDirty(false);
				return state;
			}
		});
	}

	public static void saveStepState(StepState state) {
		// The try count is kept in NEXTSTEPITERATION, which getStepState reads back as the try
		// count. The join state is stored binary encoded, or null when absent.
		inProcessEngine(conn -> update(conn, UPS_STEPSTATE, "UPS_STEPSTATE", state.getInstanceId(), state.getStepId(), state.getTryCount(),
				state.getLoopCounter(), state.getJoinState() == null ? null : IDataCodingUtil.wrappedBinEncode(state.getJoinState()), getServerId()));
	}

	//
	//*** Step queue: one row per event; the lowest POS of a step is the head of its queue ***
	//

	private static final String SEL_QUEUE = "select POS,EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? order by POS";
	private static final String SEL_QUEUE_LOCK = SEL_QUEUE + " for update";
	/**
	 * The head is every row at the lowest POS, in SEQ order.
	 */
	private static final String SEL_HEAD = "select SEQ,EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = "
			+ "(select min(POS) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?) order by SEQ";
	private static final String INS_QUEUE = "insert into PRTSTEPQUEUE (INSTANCEID,STEPID,POS,EVENTTYPE,SUBPROCESSINDEX,"
			+ "SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA) values (?,?,?,?,?,?,?,?,?)";
	private static final String DEL_QUEUE_SEQ = "delete from PRTSTEPQUEUE where SEQ = ?";

	/** Queues an event at the first position of the step's queue that does not hold its identifier yet, as StepQueue does. */
	public static void enqueueStepEvent(String pid, String sid, Event evt) {
		if (evt == null) {
			return;
		}
		EventIdentifier id = EventIdentifier.createEventIdentifier(evt);
		// floorMod keeps the index in range for a negative hash. The stripe orders this server's
		// enqueues for the step; the for update read locks the step's queue rows in the database.
		synchronized (queueLocks[Math.floorMod((pid + '\n' + sid).hashCode(), queueLocks.length)]) {
			inProcessEngine(conn -> {
				Map<Integer, Set<String>> positions = new HashMap<Integer, Set<String>>();
				int pos = -1;
				try (ResultSet set = query(conn, SEL_QUEUE_LOCK, "SEL_QUEUE_LOCK", pid, sid)) {
					while (set.next()) {
						positions.computeIfAbsent(set.getInt(1), p -> new HashSet<String>()).add(identifier(set).toString());
						pos = Math.max(pos, set.getInt(1));
					}
				}
				// pos is now one past the highest position, the slot used when every position
				// already holds the identifier.
				pos++;
				// Example: position 0 holds {A, B} and position 1 holds {A}; a B goes to 1, an A
				// to 2, any new identifier to 0, and an empty queue gives 0.
				for (Map.Entry<Integer, Set<String>> e : new TreeMap<Integer, Set<String>>(positions).entrySet()) {
					if (!e.getValue().contains(id.toString())) {
						pos = e.getKey();
						break;
					}
				}
				// Only the identifier goes into columns; the full event and its metadata are
				// stored encoded.
				return update(conn, INS_QUEUE, "INS_QUEUE", pid, sid, pos, id.getEventType(), id.getSubprocessIndex(), id.getSubprocessStepIter(),
						id.getSubprocessModelId(), IDataCodingUtil.wrappedBinEncode(evt),
						evt.getMetaData() == null ? null : IDataCodingUtil.wrappedXmlEncode(evt.getMetaData()));
			});
		}
	}

	/** The event types (with metadata) at the head of the step's queue, as StepQueue.getEventTypes. */
	public static Map getStepEventTypes(String pid, String sid) {
		// The head is rebuilt from its rows into a StepQueue on every call.
		return inProcessEngine(conn -> head(conn, pid, sid).queue.getEventTypes());
	}

	/** The events at the head of the step's queue matching the identifiers, all of them for a null set. */
	public static List<Event> getStepEventData(String pid, String sid, Set eventSet) {
		return inProcessEngine(conn -> head(conn, pid, sid).queue.getEventData(eventSet));
	}

	/** Removes the head of the step's queue. */
	public static void dequeueStepEvents(String pid, String sid) {
		dequeueStepEvents(pid, sid, (Set) null);
	}

	/** Removes the events matching the identifiers from the head of the step's queue, the whole head for a null set. */
	public static void dequeueStepEvents(String pid, String sid, Set eventSet) {
		inProcessEngine(conn -> {
			// StepQueue decides what leaves; afterwards the rows whose identifier it no longer
			// holds are deleted.
			Head head = head(conn, pid, sid);
			if (eventSet != null) {
				head.queue.dequeueEvents(eventSet);
			} else {
				head.queue.dequeueEvents();
			}
			return removeDequeued(conn, head);
		});
	}

	/** The head of a step's queue: its events in a StepQueue and the rows that hold them. */
	private static final class Head
	{
		final StepQueue queue;
		final Map<Long, Event> seqs = new HashMap<Long, Event>();

		Head(String pid, String sid) {
			queue = new StepQueue(pid, sid);
		}
	}

	private static Head head(Connection conn, String pid, String sid) throws SQLException, ProcessException {
		Head head = new Head(pid, sid);
		try (ResultSet set = query(conn, SEL_HEAD, "SEL_HEAD", pid, sid, pid, sid)) {
			while (set.next()) {
				Event evt = (Event) IDataCodingUtil.wrappedBinDecode(set.getBytes(2));
				head.seqs.put(set.getLong(1), evt);
				head.queue.enqueueEvent(evt);
			}
		}
		return head;
	}

	private static int removeDequeued(Connection conn, Head head) throws SQLException {
		Set<String> left = new HashSet<String>();
		for (Event evt : head.queue.getEventData((Set) null)) {
			left.add(EventIdentifier.createEventIdentifier(evt).toString());
		}
		int removed = 0;
		// Rows are matched by identifier string. Enqueue never puts one identifier twice at one
		// position, so each head row's identifier is unique.
		for (Map.Entry<Long, Event> e : head.seqs.entrySet()) {
			if (!left.contains(EventIdentifier.createEventIdentifier(e.getValue()).toString())) {
				removed += update(conn, DEL_QUEUE_SEQ, "DEL_QUEUE_SEQ", e.getKey());
			}
		}
		return removed;
	}

	private static EventIdentifier identifier(ResultSet set) throws SQLException {
		int index = set.getInt(3);
		// Null columns take the EventIdentifier defaults.
		index = set.wasNull() ? EventIdentifier.DFLT_SUBPROCESS_INDEX : index;
		int iter = set.getInt(4);
		iter = set.wasNull() ? EventIdentifier.DFLT_SUBPROCESS_STEP_ITER : iter;
		return new EventIdentifier(set.getString(2), index, iter, set.getString(5));
	}

	//
	//*** Model flags (WMPROCESSDEFINITION) ***
	//

	/** A flag of a model version, of the newest row of the model when the version is null; null when there is no row. */
	public static Boolean getModelFlag(String flag, ModelIdentifier mid) {
		// The column name is spliced in only after flagColumn accepts it. A null version matches
		// every version, and only the newest DEPLOYMENTVERSION row is read.
		String sql = "select " + flagColumn(flag) + " from WMPROCESSDEFINITION where PROCESSKEY = ? and (? is null or MODELVERSION = ?) order by DEPLOYMENTVERSION desc";
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, sql, sql, mid.getModelId(), mid.getModelVersion(), mid.getModelVersion())) {
				return set.next() ? Boolean.valueOf(set.getInt(1) != 0) : null;
			}
		});
	}

	/** Sets a flag of a model version (adding its row when missing), of every version of the model when the version is null. */
	public static void setModelFlag(String flag, ModelIdentifier mid, boolean on) {
		String column = flagColumn(flag);
		String upd = "update WMPROCESSDEFINITION set " + column + " = ? where PROCESSKEY = ? and (? is null or MODELVERSION = ?)";
		String ins = "insert into WMPROCESSDEFINITION (PROCESSKEY,MODELVERSION," + column + ") values (?,?,?)";
		inProcessEngine(conn -> {
			int rows = update(conn, upd, upd, on ? 1 : 0, mid.getModelId(), mid.getModelVersion(), mid.getModelVersion());
			// A missing version row is inserted with just key, version and flag; a versionless set
			// that matched no row adds nothing.
			return rows == 0 && mid.getModelVersion() != null ? update(conn, ins, ins, mid.getModelId(), mid.getModelVersion(), on ? 1 : 0) : rows;
		});
	}

	/** Keeps a model's definition (a fragment file) in WMPROCESSDEFINITION of the ProcessAudit database, where DiagnosticData reads it. */
	public static void setProcessFile(ModelIdentifier mid, byte[] file) {
		// This goes to ProcessAudit, not ProcessEngine, so there is no deadlock retry. A repeated
		// call replaces the file of the existing row, and DEPLOYMENTVERSION is 1 on insert.
		String sql = "insert into WMPROCESSDEFINITION (PROCESSKEY,MODELVERSION,DEPLOYMENTVERSION,PROCESSFILE) values (?,?,1,?) on duplicate key update PROCESSFILE = VALUES(PROCESSFILE)";
		Connection conn = connectToProcessAudit();
		try {
			// A null connection fails in statement and ends up as ISRuntimeException.
			update(conn, sql, sql, mid.getModelId(), mid.getModelVersion(), file);
			conn.commit();
		} catch (SQLException | RuntimeException e) {
			throw new ISRuntimeException(e);
		} finally {
			disposeProcessAuditConnection(conn, null);
		}
	}

	//
	//*** Published documents taken by instances (PRTUUIDPIDXREF), for duplicate detection ***
	//

	/** Records that a step of an instance took the document of the uuid; the first record of a uuid stays. */
	public static void addDocumentUuid(String uuid, String pid, ModelIdentifier mid, String sid) {
		// UUID = UUID changes nothing, so a repeat record succeeds and the first one stays.
		String sql = "insert into PRTUUIDPIDXREF (UUID,INSTANCEID,MODELID,MODELVERSION,STEPID) values (?,?,?,?,?) on duplicate key update UUID = UUID";
		inProcessEngine(conn -> update(conn, sql, sql, uuid, pid, mid.getModelId(), mid.getModelVersion(), sid));
	}

	/** The instance that took the document of the uuid, null when none did. */
	public static String getDocumentUuidInstance(String uuid) {
		String sql = "select INSTANCEID from PRTUUIDPIDXREF where UUID = ?";
		return inProcessEngine(conn -> {
			try (ResultSet set = query(conn, sql, sql, uuid)) {
				return set.next() ? set.getString(1) : null;
			}
		});
	}

	private static String flagColumn(String flag) {
		// The flag names are the column names spliced into SQL, so only these four pass.
		if (!List.of(MODEL_EXISTS, MODEL_ENABLED, MODEL_TRACKING, MODEL_INSTANCE_LOGGING).contains(flag)) {
			throw new IllegalArgumentException("no model flag " + flag);
		}
		return flag;
	}

	//
	//*** Helpers of the persistent operations ***
	//

	private interface Work<T>
	{
		T run(Connection conn) throws SQLException, ProcessException;
	}

	/**
	 * Runs work on a ProcessEngine connection and commits; a failure becomes an ISRuntimeException.
	 * Work the database rolled back to break a deadlock (SQL state 40001) runs again, up to 5 times.
	 */
	private static <T> T inProcessEngine(Work<T> work) {
		// Each attempt opens its own connection, and finally gives it back, rolled back, before a
		// retry. Work must be safe to run again: there are up to 4 retries, and the fifth deadlock
		// is thrown.
		for (int attempt = 1; ; attempt++) {
			Connection conn = connectToProcessEngine();
			try {
				if (conn == null) {
					// An alias that cannot connect becomes this SQLException. Since a null
					// connection never checks valid, it is reported below as message 518.
					throw new SQLException("no " + PROCESS_ENGINE + " connection");
				}
				T result = work.run(conn);
				conn.commit();
				return result;
			} catch (SQLException | ProcessException e) {
				if (attempt < 5 && e instanceof SQLException && "40001".equals(((SQLException) e).getSQLState())) {
					continue;
				}
				// A dead or missing connection is dropped, together with the alias's idle pool,
				// and reported as message 518; a live one gets the plain error.
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, PROCESS_ENGINE);
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518), e.getMessage());
				}
				throw new ISRuntimeException(e);
			} finally {
				disposeProcessEngineConnection(conn, null);
			}
		}
	}

	private static PreparedStatement bind(Connection conn, String sql, String key, Object... args) throws SQLException {
		PreparedStatement stmt = statement(conn, sql, key);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// A java.util.Date that is not a Timestamp is bound as a Timestamp, so setObject gets
			// a JDBC type.
			if (arg instanceof Date date && !(arg instanceof Timestamp)) {
				arg = new Timestamp(date.getTime());
			}
			// Every parameter is set on each call, because the statement is cached and reused.
			stmt.setObject(i + 1, arg);
		}
		return stmt;
	}

	private static ResultSet query(Connection conn, String sql, String key, Object... args) throws SQLException {
		// The caller closes the ResultSet; the statement stays cached.
		return bind(conn, sql, key, args).executeQuery();
	}

	private static int update(Connection conn, String sql, String key, Object... args) throws SQLException {
		return bind(conn, sql, key, args).executeUpdate();
	}
}
