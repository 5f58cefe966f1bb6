package com.wm.app.prt;

import com.webmethods.sc.mws.MWSLibrary;
import com.wm.app.b2b.server.Server;
import com.wm.app.prt.audit.OptimizeLogging;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.FailedProcessAuditCache;
import com.wm.app.prt.util.JMSUtils;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 *
 * This is a utility class to save the status of PRT/PWC column health
 * checks.
 *
 */
public class HealthCheck {

	/*
	 * Statuses that the health check can be
	 */
	public static final int STATUS_GREEN = 1;
	public static final int STATUS_YELLOW = 2;
	public static final int STATUS_RED = 3;

	/*
	 * Messages that we store and pass back to PWC on startup.
	 */
	private static ConcurrentMap startupMessages = new ConcurrentHashMap();

	/*
	 * Message sources to use in addStartupMessage().
	 */
	public final static Integer MESSAGE_SOURCE_OPTIMIZE = 1758;
	public final static Integer MESSAGE_SOURCE_BUSINESS_CALENDARS =
			1759;
	public final static Integer MESSAGE_SOURCE_EFORM_LISTENER =
			1764;
	public final static Integer MESSAGE_SOURCE_RESTART_TIMERS =
			1761;
	public final static Integer MESSAGE_SOURCE_MESSAGING_PUSH =
			1762;
	public final static Integer MESSAGE_SOURCE_STORAGE = 1763;
	public final static Integer MESSAGE_SOURCE_JMS = 1760;

	/**
	 * Cached contents of LatestVersion.properties; filled lazily by getLatestDBVersion when empty,
	 * so a missing or unreadable file is retried on every lookup.
	 */
	private static Properties dbVersion = new Properties();
	/**
	 * Version shown to the user in the ProcessAudit mismatch message; it is not the value the
	 * check compares against.
	 */
	private static int processAuditDBVersion = 0;
	private static int processEngineDBVersion = 0;

	/**
	 * Make sure you cannot instantiate this class - use static methods only
	 */
	private HealthCheck() {
	}

	/**
	 * Save the passed message in the list of messages for its source.
	 * 
	 * @param source
	 *            the message source, used as the map key
	 * @param message
	 *            the message number
	 * @param ary
	 *            the message arguments
	 */
	public static void addStartupMessage(Integer source, int message,
			Object... ary) {
		/*
		 * Look for existing messages for the passed source.
		 */
		List<HealthCheckMessages> messages = (List<HealthCheckMessages>) startupMessages
				.get(source);
		// A null list means this source has no messages yet. Two threads can both see null here,
		// so the list is published with putIfAbsent below.
		if (messages == null) {
			/*
			 * If there are no entries, create a new list and put it into the
			 * map. We use putIfAbsent since there is no way to tell if the
			 * source value exists in the map (get/put is not atomic)
			 */
			messages = new LinkedList();
			List<HealthCheckMessages> ret = (List<HealthCheckMessages>) startupMessages
					.putIfAbsent(source, messages);
			// Another thread stored a list first; use that one so that neither thread's messages
			// are lost.
			if (ret != null) {
				messages = ret;
			}
		}

		/*
		 * We already have the right list (determined by the source)., just add
		 * the object to it.
		 */
		HealthCheckMessages prtMessage = new HealthCheckMessages(message, ary);
		// The lists are plain LinkedLists, so two threads adding to the same source at once are
		// not synchronized.
		messages.add(prtMessage);
	}

	/**
	 * Return a Map of Startup message lists. The key is the message source.
	 */
	public static Map getStartupMessages() {
		// This returns the live map, not a copy. Callers see later additions and can change the
		// stored lists.
		return startupMessages;
	}

	/**
	 * Verify the Optimize logging properties
	 */
	public static HealthCheckStatus statusOptimize(Locale locale) {
		/*
		 * Now, handle getting the status of the logging.
		 */
		File cfg = Server.getResources().getPackageConfigDir("WmPRT");
		File cnf = new File(cfg, "prt.cnf");

		Properties props = new Properties();

		/*
		 * Load prt.cnf if it exists; read errors are ignored.
		 */
		if (cnf.exists()) {
			try {
				// If load throws, the stream is never closed, and the check runs with whatever
				// properties were read before the failure.
				FileInputStream file = new FileInputStream(cnf);
				props.load(file);
				file.close();
			} catch (IOException e) {
			}
		}
		// When prt.cnf is missing or unreadable, an empty Properties is passed, so OptimizeLogging
		// decides the status from defaults.
		return OptimizeLogging.checkStatus(locale, props);
	}

	/**
	 * Verify the CentralUsers pool has a driver config, and the MWS library
	 * has been initialized
	 */
	public static HealthCheckStatus statusBusinessCalendars(Locale locale) {
		String message = "";
		IJDBCConnPoolConfig poolConfig = null;
		IJDBCDriverConfig driverConfig = null;
		int status = STATUS_GREEN;

		try {
			// An SQLException here is treated the same as having no pool, which gives yellow
			// rather than red.
			poolConfig = StorageJDBC.getPoolConfig("CentralUsers");
			driverConfig = StorageJDBC.getDriverConfig(poolConfig);
		} catch (SQLException e) {
			// No Business Calendars are supported
			poolConfig = null;
			driverConfig = null;
		}
		// A missing driver config means business calendars are simply not configured, so this is a
		// warning and the MWS check is skipped.
		if (driverConfig == null) {
			/*
			 * No Business Calendars defined
			 */
			status = STATUS_YELLOW;
			message = MessageUtil.getGeneralMsg(locale,
					1765);
			return new HealthCheckStatus(status, message);
		}

		// Red only when a config exists but the library is not up. If the config exists and the
		// library is initialized, the status stays green with an empty message.
		if (!MWSLibrary.isInitialized()) {
			/*
			 * We have pool/driver config data but module is not initialized
			 */
			status = STATUS_RED;
			message = MessageUtil.getGeneralMsg(locale,
					1766);
		}
		return new HealthCheckStatus(status, message);
	}

	/**
	 * Verifies the control triggers are enabled
	 */
	public static HealthCheckStatus statusControlTriggers(Locale locale) {
		boolean triggerEnabled = JMSUtils
				.isTriggerEnabled("wm.prt.status:BroadcastTrigger");
		if (!triggerEnabled) {
			return new HealthCheckStatus(
					STATUS_RED,
					MessageUtil
							.getGeneralMsg(
									locale,
									1771,
									"wm.prt.status:BroadcastTrigger"));
		}

		triggerEnabled = JMSUtils
				.isTriggerEnabled("wm.prt.status:RestartTrigger");
		if (!triggerEnabled) {
			return new HealthCheckStatus(
					STATUS_RED,
					MessageUtil
							.getGeneralMsg(
									locale,
									1771,
									"wm.prt.status:RestartTrigger"));
		}

		// Check that control trigger is activated
		triggerEnabled = IntegrationServer
				.isTriggerEnabled("wm.prt.status:controlTrigger");
		if (!triggerEnabled) {
			return new HealthCheckStatus(
					STATUS_RED,
					MessageUtil
							.getGeneralMsg(
									locale,
									1771,
									"wm.prt.status:controlTrigger"));
		}

		return new HealthCheckStatus(STATUS_GREEN, "");
	}

	/**
	 * Verifies the ProcessEngine database is up and its version is current.
	 */
	public static HealthCheckStatus statusDBProcessEngine(Locale locale) {
		if (!StorageJDBC.checkProcessEngineDBStatus())
			return new HealthCheckStatus(STATUS_RED,
					MessageUtil.getGeneralMsg(locale,
							1773));
		// The version check runs only once the database is reachable. The message then shows the
		// latest known version and the value set through setProcessEngineDBVersion.
		if (!checkProcessEngineDBVersion()) {
			Object[] versions = new Object[] {
					dbVersion.getProperty("ProcessEngine"), processEngineDBVersion };
			return new HealthCheckStatus(STATUS_RED, MessageUtil.getGeneralMsg(locale,
					1781, versions));
		}

		return new HealthCheckStatus(STATUS_GREEN, "");
	}

	/**
	 * Verifies the ProcessAudit database is up, its version is current and
	 * the failed process audit cache is usable and empty.
	 */
	public static HealthCheckStatus statusDBProcessAudit(Locale locale) {
		if (!StorageJDBC.checkProcessAuditDBStatus())
			return new HealthCheckStatus(STATUS_RED,
					MessageUtil.getGeneralMsg(locale,
							1774));
		if (!checkProcessAuditDBVersion()) {
			Object[] versions = new Object[] {
					dbVersion.getProperty("ProcessAudit"), processAuditDBVersion };
			return new HealthCheckStatus(STATUS_RED, MessageUtil.getGeneralMsg(locale,
					1782, versions));
		}
		if (!FailedProcessAuditCache.checkCacheStatus())
			return new HealthCheckStatus(STATUS_RED,
					MessageUtil.getGeneralMsg(locale,
							1784));
		// A reachable, current database is still red while any failed audit entries remain cached.
		if (FailedProcessAuditCache.size() > 0)
			return new HealthCheckStatus(STATUS_RED,
					MessageUtil.getGeneralMsg(locale,
							1785));

		return new HealthCheckStatus(STATUS_GREEN, "");
	}

	/**
	 * Check if ProcessEngine DB version >= latest version
	 */
	public static boolean checkProcessEngineDBVersion() {
		boolean status = true;
		// If the latest version cannot be read, getLatestDBVersion returns 0, and this check
		// passes for any non-negative stored version.
		if (StorageJDBC.getProcessEngineDBVersion() < getLatestDBVersion("ProcessEngine"))
			status = false;
		
		return status;
	}
	
	/**
	 * Check if ProcessAudit DB version >= latest version
	 */
	public static boolean checkProcessAuditDBVersion() {
		boolean status = true;
		if (StorageJDBC.getProcessAuditDBVersion() < getLatestDBVersion("ProcessAudit"))
			status = false;
		
		return status;
	}
	
	/**
	 * Set the ProcessAudit DB version reported in the version message
	 */
	public static void setProcessAuditDBVersion(int version) {
		processAuditDBVersion = version;
	}
	
	/**
	 * Set the ProcessEngine DB version reported in the version message
	 */
	public static void setProcessEngineDBVersion(int version) {
		processEngineDBVersion = version;
	}

	/**
	 * getStatus dispatches on position, so each position must stay unique and match its case in
	 * the switch. An unmatched position returns null.
	 */
	public static enum HealthCheckEnum {
		CONTROL_TRIGGERS(0, 1775), 
		PE_DB(1,
				1776), 
		PA_DB(2,
				1777), 
		/**
		 * The message ids of OPTIMIZE and BUSINESS_CALENDARS are equal to MESSAGE_SOURCE_OPTIMIZE
		 * and MESSAGE_SOURCE_BUSINESS_CALENDARS.
		 */
		OPTIMIZE(3,
				1758), BUSINESS_CALENDARS(
				4, 1759);

		private final int position;
		private final int prtMessage;

		private HealthCheckEnum(int position, int prtMessage) {
			this.position = position;
			this.prtMessage = prtMessage;
		}

		public int getPRTMessage() {
			return this.prtMessage;
		}

		public int getPosition() {
			return this.position;
		}

		public HealthCheckStatus getStatus(Locale locale) {
			HealthCheckStatus status = null;
			switch (this.position) {
			case 0:
				status = statusControlTriggers(locale);
				break;
			case 1:
				status = statusDBProcessEngine(locale);
				break;
			case 2:
				status = statusDBProcessAudit(locale);
				break;
			case 3:
				status = statusOptimize(locale);
				break;
			case 4:
				status = statusBusinessCalendars(locale);
				break;
			}
			return status;
		}
	}

	public static class HealthCheckMessages {
		public int message;
		public Object[] array;

		public HealthCheckMessages(int message, Object[] array) {
			this.message = message;
			this.array = array;
		}

		public int getPRTMessage() {
			return this.message;
		}

		public Object[] getArray() {
			return this.array;
		}
	}

	public static class HealthCheckStatus {
		public int value;
		public String message;

		public HealthCheckStatus(int value, String message) {
			this.value = value;
			this.message = message;
		}
	}
	
	public static void loadDBVersion() {
		try {
			char separator = File.separatorChar;
			// Resolves to <parent of server home>/common/db/definition/LatestVersion.properties.
			File installDir = Server.getHomeDir().getParentFile();
			StringBuffer path = new StringBuffer(separator + "common");
			path.append(separator + "db");
			path.append(separator + "definition");
			path.append(separator + "LatestVersion.properties");
			File dbversionFile = new File(installDir, path.toString());
			if (dbversionFile.exists()) {
				// All errors are swallowed here. If load throws, the stream is not closed and
				// dbVersion may be partly filled, and a partly filled map is never reloaded.
				FileInputStream fis = new FileInputStream(dbversionFile);
				dbVersion.load(fis);
				fis.close();
			}
		} catch (Exception e) {
		}
	}
	
	public static int getLatestDBVersion(String component) {
		// An empty map triggers a reload, so the file is read again on every call while it is
		// absent.
		if (dbVersion.isEmpty()) {
			loadDBVersion();
		}
	
		int version = 0;
		try {
			// A missing key gives parseInt(null) and a non-numeric value fails to parse; both fall
			// through to 0.
			version = Integer.parseInt(dbVersion.getProperty(component));
		} catch (Exception e) {
		}
		
		return version;
	}
}
