/*
 * Gathers diagnostic material for one process instance into a zip stream that the caller owns.
 * Most save methods write a temporary file to one shared directory, copy it into the zip as an
 * entry and delete it. saveInstanceLog instead copies the live log file and keeps it. Every save
 * method catches its own failure and returns the stack trace text, or null on success. addErrors
 * then writes the non-null texts as one more entry. Temporary files have fixed names, so each is
 * created and removed within a single save call.
 */
package com.wm.app.prt.util;

import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import wm.prt.dashboard;
import wm.prt.debug;

public class DiagnosticData {
	/**
	 * Every temporary file is created in this directory, the WmPRT package's pub directory.
	 */
	private static final File DIAG_DIR = Server.getResources().getPackagePubDir("WmPRT");

	/**
	 * Rows are ordered by deployment version, newest first, so reading only the first row gives
	 * the latest deployment of that model version.
	 */
	private static final String GET_PROCESS_FILE = "select PROCESSFILE from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? order by DEPLOYMENTVERSION desc";

	private static byte[] getProcessBlob(String processKey, String modelVersion) throws Exception {
		byte[] process = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;

		try {
			conn = StorageJDBC.connectToProcessAudit();
			stmt = StorageJDBC.getStatementFromProcessAudit(conn, GET_PROCESS_FILE, "GET_PROCESS_FILE");
			stmt.setString(1, processKey);
			stmt.setString(2, modelVersion);
			set = stmt.executeQuery();

			// Only the first row is read; with no row, process stays null, and getProcessFile
			// turns that into FileNotFoundException.
			if (set.next()) {
				Blob b = set.getBlob(1);
				// Blob positions start at 1, and the length is cast to int to size the array.
				process = b.getBytes(1L, (int) b.length());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure, so the connection and result set are handed back
			// either way.
			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}
		return process;
	}

	private static File getProcessFile(String instanceId) throws Exception {
		ModelIdentifier model = Storage.getModelId(instanceId);
		String processKey = model.getModelId();
		String modelVersion = model.getModelVersion();

		// Get the process definition XML blob and write to file
		byte[] process = null;
		FileOutputStream fos = null;
		// file name is the part of the process key after the first '/'
		String processName = processKey.substring(processKey.indexOf('/') + 1);
		// For a process key a/b the file is b.process; a key with no '/' gives indexOf -1, so the
		// whole key is used.
		File file = new File(DIAG_DIR, processName + ".process");

		try {
			process = getProcessBlob(processKey, modelVersion);
			if (process == null)
				throw new FileNotFoundException("no process definition stored for " + processKey + " version " + modelVersion);
			fos = new FileOutputStream(file);
			fos.write(process);
		} catch (Exception e) {
			// A missing blob throws before the file is created, so no empty file is left behind.
			file = null;
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return file;
	}

	public static String saveProcessFile(String pid, ZipOutputStream out) {
		File f = null;

		try {
			f = getProcessFile(pid);

			if (f != null) {
				writeToZip(out, f, true);
			}
		} catch (Exception e) {
			// Errors come back as stack-trace text rather than being thrown; null means the file
			// was added, as in the other save methods.
			return FwException.stack(e);
		}
		return null;
	}

	private static File getModelQoS(String instanceID) throws Exception {
		File file = null;

		// These reads happen before the try, so their exceptions go straight to saveModelQoS,
		// which returns them as text.
		QualityOfService qos = Storage.getModelQoS(instanceID);
		String volatileTracking = Boolean.toString(qos.isVolatileTracking());
		String volatileTransitions = Boolean.toString(qos.isVolatileTransitions());
		String optimizeLocally = Boolean.toString(qos.isOptimizeLocally());
		String expressPipeline = dashboard.getExpressPipeline(instanceID);

		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();

		try {
			ModelIdentifier modelIdentifier = Storage.getModelId(instanceID);
			IDataUtil.put(pipeCursor, "ModelID", modelIdentifier.getModelId());
			IDataUtil.put(pipeCursor, "ModelVersion", modelIdentifier.getModelVersion());
			IDataUtil.put(pipeCursor, "VolatileTracking", volatileTracking);
			IDataUtil.put(pipeCursor, "VolatileTransitions", volatileTransitions);
			IDataUtil.put(pipeCursor, "OptimizeLocally", optimizeLocally);
			IDataUtil.put(pipeCursor, "ExpressPipeline", expressPipeline);
	
			// The monitor service is given the collected values, and its message output is removed
			// so it is not printed to the file.
			Service.doInvoke("wm.prt.monitor", "getModelQoS", pipe);
			IDataUtil.remove(pipeCursor, "message");
		} finally {
			// Only the cursor is destroyed here; the pipe itself is printed below.
			pipeCursor.destroy();
		}

		file = new File(DIAG_DIR, "QoS_settings.txt");

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// Prints everything the pipe holds after the service call, with an empty heading.
			dashboard.printToFile(out, pipe, "");
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return file;
	}

	public static String saveModelQoS(String pid, ZipOutputStream out) {
		File f = null;

		try {
			f = getModelQoS(pid);

			if (f != null) {
				writeToZip(out, f, true);
			}
			return null;
		} catch (Exception e) {
			return FwException.stack(e); 
		}
	}

	private static File getPEVersion() throws Exception {
		File file = null;
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "package", "WmPRT");
		pipeCursor.destroy();
		// packageInfo writes its output into the same pipe, so the cursor is reopened after the
		// call to read version and patchlist.
		Service.doInvoke("wm.server.packages", "packageInfo", pipe);
		pipeCursor = pipe.getCursor();
		String version = IDataUtil.getString(pipeCursor, "version");
		IData[] fixName = IDataUtil.getIDataArray(pipeCursor, "patchlist");
		pipeCursor.destroy();

		IData outpipe = IDataFactory.create();
		pipeCursor = outpipe.getCursor();
		// Only the patch list goes into this pipe; the version is written first as plain text.
		IDataUtil.put(pipeCursor, "Fix", fixName);
		pipeCursor.destroy();

		file = new File(DIAG_DIR, "WmPRT_version.txt");

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);

			// write package and version
			StringBuffer buf = new StringBuffer("Package :WmPRT\n");
			buf.append("Version :" + version);
			// String.getBytes uses the platform default charset.
			out.write(buf.toString().getBytes());

			// write fix applied to file
			dashboard.printToFile(out, outpipe, "\n\n===Fix applied===\n");
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return file;
	}

	public static String savePEVersion(ZipOutputStream out) {
		File f = null;

		try {
			f = getPEVersion();

			if (f != null) {
				writeToZip(out, f, true);
			}
			return null;
		} catch (Exception e) {
			return FwException.stack(e); 
		}
	}

	private static File getDBConfiguration() throws Exception {
		// Both schema versions are read before the file is opened, so a failure here leaves no
		// file behind.
		int PEDB_VERSION = StorageJDBC.getProcessEngineDBVersion();
		int PADB_VERSION = StorageJDBC.getProcessAuditDBVersion();
		File file = null;

		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "ProcessEngine Database version", Integer.toString(PEDB_VERSION));
		IDataUtil.put(pipeCursor, "ProcessAudit Database version", Integer.toString(PADB_VERSION));
		pipeCursor.destroy();

		file = new File(DIAG_DIR, "DB_config.txt");

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			dashboard.printToFile(out, pipe, "");
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return file;
	}

	public static String saveDBConfiguration(ZipOutputStream out) {
		File f = null;

		try {
			f = getDBConfiguration();

			if (f != null) {
				writeToZip(out, f, true);
			}
		} catch (Exception e) {
			return FwException.stack(e);
		}
		return null;
	}

	private static File getInspectDBOutput(String pid, int iteration) throws Exception {
		File file = null;
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "InstanceId", pid);
		IDataUtil.put(pipeCursor, "InstanceIteration", iteration);
		pipeCursor.destroy();

		// inspectDB is given the instance id and iteration in the pipe, and its output fills the
		// same pipe; the whole pipe is then written as XML.
		debug.inspectDB(pipe);
		// Convert the pipe to xml
		file = new File(DIAG_DIR, "inspectDB.xml");
		IDataCodingUtil.writeXmlFile(file.getAbsolutePath(), pipe);
		return file;
	}

	public static String saveInspectDBOutput(String pid, ZipOutputStream out) {
		File f = null;

		try {
			// AuditLogging splits pid into a process id and an iteration, which getInspectDBOutput
			// takes as separate arguments.
			f = getInspectDBOutput(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid));
			if (f != null) {
				writeToZip(out, f, true);
			}
		} catch (Exception e) {
			return FwException.stack(e); 
		}
		return null;
	}

	public static String saveInstanceLog(String pid, ZipOutputStream out) {
		boolean isLogging = false;
		File file = null;

		try {
			ModelIdentifier modelIdentifier = Storage.getModelId(pid);
			// A missing model identifier counts as logging disabled, so no log is added and null
			// is returned.
			isLogging = modelIdentifier == null ? false : Storage.isModelInstanceLoggingEnabled(modelIdentifier
					.getModelId());
		} catch (ProcessException e) {
			return FwException.stack(e);
		}

		if (isLogging) {
			file = Server.getResources().getPackageDir("WmPRT");
			file = new File(file, "log");
			// InstanceLogger writes a child instance's lines into its root instance's file
			ProcessData stack = Storage.getProcessStack(pid, false);
			// For a child instance whose root is R, the file read is R's log; with no stack or no
			// root, pid's own log is used.
			String logPid = stack != null && stack.getRootInstance() != null ? stack.getRootInstance() : pid;
			file = new File(file, AuditLogging.getProcessID(logPid) + ".log");

			// A missing log file is not an error, so the result is null and nothing is added.
			if (!file.exists()) {
				return null;
			}

			try {
				// delete is false because this is the live log file, not a temporary copy.
				writeToZip(out, file, false);
			} catch (Exception e) {
				return FwException.stack(e); 
			}
		}
		return null;
	}

	public static String saveModelPackage(String pid, ZipOutputStream out) {
		try {
			ModelIdentifier mid = Storage.getModelId(pid);
			// The package of the model's first fragment is zipped to a temporary file named after
			// the package, copied in, then deleted.
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
			String pkg = frag.packageName;
			File dest = new File(DIAG_DIR, pkg + ".zip");
			PackageReplicator.createPackageZip(pkg, dest, null, null);
			writeToZip(out, dest, true);
			return null;
		} catch (Exception e) {
			return FwException.stack(e); 
		}
	}

	// Adds the file as a new entry to the zip stream, optionally deleting it afterwards
	private static void writeToZip(ZipOutputStream out, File file, boolean delete) throws Exception {
		// Copies in 2048-byte chunks into an entry named after the file's simple name.
		// ZipOutputStream rejects a second entry with the same name, so each file name may appear
		// only once per zip.
		int BUFFER = 2048;

		// Construct buffered input stream
		byte[] data = new byte[BUFFER];
		FileInputStream fi = new FileInputStream(file);
		BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

		// Add to zip file
		ZipEntry entry = new ZipEntry(file.getName());

		try {
			// putNextEntry closes any entry still open, so calls can follow each other without an
			// explicit closeEntry; the zip stream stays open for the caller.
			out.putNextEntry(entry);
			int count;

			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			origin.close();  // close only input

			fi.close();

			// The delete sits in finally, so a temporary file is removed even when copying fails.
			if (delete) {
				file.delete();  // delete temp file
			}
		}
	}

	public static void addErrors(String[] errors, ZipOutputStream out) {
		// Null texts, which mean a save succeeded, are skipped. The rest are joined with no
		// separator. If none remain, the file is deleted and no errors.txt entry is added.
		File errorFile = new File(DIAG_DIR, "errors.txt");
		FileOutputStream err = null;
		boolean empty = true;

		try {
			err = new FileOutputStream(errorFile);

			for (String error : errors) {
				if (error == null) {
					continue;
				}
				err.write(error.getBytes());
				empty = false;
			}
			err.close();
			if (!empty) {
				writeToZip(out, errorFile, true);
			} else {
				errorFile.delete();
			}
		} catch (Exception e) {
			// ignore everything
		}
	}

	public static String getProcessName(String pid) {
		try {
			ModelIdentifier model = Storage.getModelId(pid);
			if (model == null) {
				return null;
			}
			String processKey = model.getModelId();
			// Same naming rule as getProcessFile: the text after the first '/', or the whole key
			// if there is none.
			return processKey.substring(processKey.indexOf('/') + 1);
		} catch (Exception e) { // do nothing
		}
		return null;
	}
}
