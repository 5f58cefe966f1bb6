/*
 * Starts and stops the engine using the package's prt.cnf. Startup loads the properties, reads the
 * engine and audit database versions and migrates, releases process and step locks, runs the
 * remaining inits, loads all model packages, and then wakes the timer for the earliest stored
 * expiry. Shutdown stops the timer and the cleaner, releases the locks again, and closes logging
 * optimisation and listeners.
 */
package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.audit.AuditAdmin;
import com.wm.app.prt.audit.OptimizeLogging;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.storage.Migrate;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageCleaner;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageLock;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.util.timer.TimerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * The WmPRT package's startup and shutdown services.
 */
public final class admin {

	/**
	 * Reads config/prt.cnf of the package and runs the engine's inits in their order.
	 */
	public static void startup(IData pipeline) throws ServiceException {
		// This one Properties object is passed to several of the inits below.
		Properties props = new Properties();
		File cnf = new File(Server.getResources().getPackageConfigDir("WmPRT"), "prt.cnf");
		try (InputStream in = new FileInputStream(cnf)) {
			props.load(in);
			PRTProperties.init(props);
			StorageJDBC.getProcessEngineDBVersion();
			StorageJDBC.getProcessAuditDBVersion();
			Migrate.migrateDatabase();
			// Lock settings are initialised before any locks are released.
			StorageLock.init(props);
			StorageProcLock.releaseAll();
			StorageStepLock.releaseAll();
			StorageCleaner.init(props);
			AuditAdmin.init();
			TimerThread.initialiseInProcess(props);
			JMSUtils.init();
			OptimizeLogging.init(props);
			ListenerManager.init();
			ModelManager.readAllPackages();
			// the timer thread sleeps until something schedules it: wake it for the stored timers
			Date next = Storage.getNextExpiry(0);
			// A null expiry means no timer is stored, so nothing is scheduled.
			if (next != null)
				TimerThread.getInProcess().schedule(next);
		} catch (Exception e) {
			// A failure skips all later inits, and the inits that already ran are not undone.
			throw new ServiceException(e);
		}
	}

	/**
	 * Stops what startup started.
	 */
	public static void shutdown(IData pipeline) throws ServiceException {
		// The null check lets shutdown run even when no in-process timer exists.
		if (TimerThread.getInProcess() != null)
			TimerThread.getInProcess().shutdown();
		StorageCleaner.stop();
		StorageProcLock.releaseAll();
		StorageStepLock.releaseAll();
		OptimizeLogging.shutdown();
		ListenerManager.destroy();
	}
}
