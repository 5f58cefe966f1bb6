/*
 * Connects one named eForm content repository and ties it to state shared with every other manager
 * that points at the same repository and listening path. The settings come either from a
 * <friendlyName>.JCR XML file in the WmPRT package config directory or from constructor arguments.
 * readCRFile fills the connection fields and moves the password into the password manager. It then
 * calls checkIfJCRExists to join or create the shared entry, and getRepo to connect. getRepo and
 * isAlive drop a repository that is no longer live and open a new one, clearing the shared model
 * index and listener status. toIData and toDashboardIData turn the settings into IData for saving
 * and for display.
 */
package com.wm.app.prt.eforms;

import com.sag.eform.repo.JSR170ContentRepository;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerException;
import com.wm.app.b2b.server.Server;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EFormCRManager extends CRManager {

	private JSR170ContentRepository repo = null;
	private String path;
	private String listeningPath = "";
	private String templatePath = "";
	private final String friendlyName;
	private String ccsID = "";
	private EFormSharedJCRProps eFormSharedProps;
	private static ConcurrentMap<String, ConcurrentMap<String, EFormSharedJCRProps>> eFormRMIS = new ConcurrentHashMap<String, ConcurrentMap<String, EFormSharedJCRProps>>();
	/**
	 * Prefix of the password-manager handle, followed by the friendly name; a plain string in the
	 * file that contains it is treated as a marker for a stored password rather than as the
	 * password itself.
	 */
	private static final String EFORM_HANDLE = "eFormHandle_";

	/**
	 * Leaves the connection fields and shared state unset; readCRFile must run before getRepo,
	 * isAlive or the map getters are used, since they read the shared entry.
	 */
	public EFormCRManager(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public EFormCRManager(String friendlyName, String host, String port,
			String login, String password, String path, String listeningPath,
			String templatePath, String ccsID) {
		this.friendlyName = friendlyName;
		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
		this.path = path;
		// A null listening path becomes empty because checkIfJCRExists uses it as a
		// ConcurrentHashMap key, and that map does not accept null keys.
		this.listeningPath = listeningPath == null ? "" : listeningPath;
		this.templatePath = templatePath;
		this.ccsID = ccsID;
		// Joins or creates the shared entry only; no connection is opened until getRepo is called.
		checkIfJCRExists();
	}

	@Override
	public boolean readCRFile() throws Exception {
		boolean status = true;
		if (friendlyName != null && friendlyName.length() > 0) {
			File cfg = Server.getResources().getPackageConfigDir("WmPRT");
			StringBuffer eFormCRFile = new StringBuffer(friendlyName);
			eFormCRFile.append(".JCR");
			File eFormCRXML = new File(cfg, eFormCRFile.toString());

			boolean writeFile = false;
			try {
				IData pipe = IDataCodingUtil.getXmlCoder().readFromFile(eFormCRXML);
				IDataCursor pipeCursor = pipe.getCursor();

				host = IDataUtil.getString(pipeCursor, "host");
				port = IDataUtil.getString(pipeCursor, "port");
				path = IDataUtil.getString(pipeCursor, "path");
				login = IDataUtil.getString(pipeCursor, "login");
				Object encPassword = IDataUtil.get(pipeCursor, "password");
				// Example: friendly name "orders" gives the handle "eFormHandle_orders".
				String passHandle = EFORM_HANDLE + friendlyName;
				PasswordManager pm = OutboundPasswordStore.getSCPasswordManager();
				try {
					WmSecureString passString = pm.retrievePassword(passHandle);
					// A stored handle wins over the file. A plain string that still names the
					// handle is swapped for the encoded bytes, any other is dropped, and the file
					// is rewritten.
					if (passString != null) {
						password = passString.toString();
						if (encPassword instanceof String) {
							String pass = (String) encPassword;
							IDataUtil.remove(pipeCursor, "password");
							if (pass.contains(EFORM_HANDLE)) {
								IDataUtil.put(pipeCursor, "password", passString.toByteArray());
							}
							writeFile = true;
						}
					} else if(encPassword != null) {
						if (encPassword instanceof byte[]) {
							WmSecureString passEnc = new WmSecureString((byte[]) encPassword);
							pm.storePassword(passHandle, passEnc);
							password = passEnc.toString();
						} else if (encPassword instanceof String) {
							String pass = (String) encPassword;
							IDataUtil.remove(pipeCursor, "password");
							if (pass.contains(EFORM_HANDLE)) {
								// The file names a handle but nothing is stored under it, so the
								// password field keeps its earlier value and the entry is removed
								// from the file.
								MessageLogger.exceptionGeneral(863, new Throwable(), new Object[] {null, friendlyName});
							} else {
								// a plain-text password, first read: used now and kept as on later reads
								password = pass;
								pm.storePassword(passHandle, new WmSecureString(pass));
								IDataUtil.put(pipeCursor, "password", new WmSecureString(pass).toByteArray());
							}
							writeFile = true;
						}
					}
				} catch (PasswordManagerException ePass) {
					MessageLogger.exceptionGeneral(863, new Throwable(), new Object[] {null, friendlyName});
				}

				listeningPath = IDataUtil.getString(pipeCursor, "listeningPath");
				if (listeningPath == null) {
					listeningPath = "";
				}
				templatePath = IDataUtil.getString(pipeCursor, "templatePath");
				ccsID = IDataUtil.getString(pipeCursor, "ccsID");
				// Must come after host, port, path and listeningPath are read, since they form the
				// shared-state keys.
				checkIfJCRExists();
				pipeCursor.destroy();

				// The file is rewritten only when a plain-string password was replaced or dropped,
				// so later reads find the encoded bytes or no password entry.
				if (writeFile) {
					IDataCodingUtil.getXmlCoder().writeToFile(eFormCRXML, pipe);
				}
				// Connects at once; a failure here propagates out of readCRFile instead of
				// returning false.
				getRepo();
			} catch (IOException e) {
				MessageLogger.exceptionGeneral(
						856,
						e, new Object[] {null, friendlyName});
				status = false;
			}
		}
		return status;
	}

	@Override
	public JSR170ContentRepository getRepo() throws Exception {
		// Should check to see if the repo is still connected, if not try to
		// reconnect
		isAlive();
		// isAlive has already set repo to null if the connection was dead or its check threw, so
		// this test reconnects with the stored host, port, path, login and password.
		if (repo == null) {
			repo = new JSR170ContentRepository(host, port, path, login,
					password);
		}
		return repo;
	}

	/**
	 * Reads the entry shared with every manager on the same repository key and listening path, so
	 * it needs checkIfJCRExists to have run.
	 */
	public ConcurrentMap<EFormDocType, List<ModelIdentifier>> getEFormDocs() {
		return eFormSharedProps.getEFormDocs();
	}

	public ConcurrentMap getModelIndex() {
		return eFormSharedProps.getModelIndex();
	}

	public EFormListener getListener() {
		EFormListener listener = null;
		if (eFormSharedProps != null) {
			listener = eFormSharedProps.getEFormListener();
		}
		return listener;
	}

	/**
	 * Returns false and does nothing when there is no shared entry; passing null also sets the
	 * shared listener status to false, which every manager sharing the entry sees.
	 */
	public boolean setEFormListener(EFormListener listener) {
		boolean status = false;
		if (eFormSharedProps != null) {
			eFormSharedProps.setEFormListener(listener);
			if (listener == null) {
				eFormSharedProps.setlistenerStatus(status);
			}
			status = true;
		}
		return status;
	}

	public String getListeningPath() {
		return listeningPath;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Returns whether a repository is held after two stages: dropping a dead one, then possibly
	 * reopening it.
	 */
	public boolean isAlive() {
		ConcurrentMap modelIndex = getModelIndex();
		try {
			if (repo != null) {
				// A repository that reports not live, or whose check throws, is dropped along with
				// the shared model index, and the shared listener status turns false.
				if (!repo.isLive()) {
					repo = null;
					if (modelIndex != null) {
						modelIndex.clear();
					}
					if (eFormSharedProps != null) {
						eFormSharedProps.setlistenerStatus(false);
					}
				}
			}

		} catch (Exception e) {
			repo = null;
			if (modelIndex != null) {
				modelIndex.clear();
			}
			if (eFormSharedProps != null) {
				eFormSharedProps.setlistenerStatus(false);
			}
		}
		// Reopens only when the shared listener still holds a live repository; listener status is
		// set false on this path whether or not the reopen succeeds.
		if (repo == null && eFormSharedProps != null) {
			EFormListener listener = eFormSharedProps.getEFormListener();
			if (listener != null && listener.getRepo() != null &&
					listener.getRepo().isLive()) {
				try {
					repo = new JSR170ContentRepository(host, port, path, login,
							password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			eFormSharedProps.setlistenerStatus(false);
		}
		return (repo != null);
	}

	/**
	 * Gives the same settings as toIData, without the password, plus the listener's doc type and
	 * template, the shared model index keys, a live status and one entry per eForm doc type.
	 * Calling it runs isAlive, so it may reconnect or clear the shared model index.
	 */
	public IData toDashboardIData() {
		IData crManager = IDataFactory.create();
		IDataCursor cursor = crManager.getCursor();
		IDataUtil.put(cursor, "friendlyName", friendlyName);
		IDataUtil.put(cursor, "host", host);
		IDataUtil.put(cursor, "port", port);
		IDataUtil.put(cursor, "login", login);
		// Exclude password
		IDataUtil.put(cursor, "path", path);
		IDataUtil.put(cursor, "listeningPath", listeningPath);
		IDataUtil.put(cursor, "templatePath", templatePath);

		EFormListener listener = getListener();
		if (listener != null) {
			IDataUtil.put(cursor, "isDoc", listener.getDocType());
			IDataUtil.put(cursor, "template", listener.getTemplate());
		}

		ConcurrentMap modelIndex = getModelIndex();
		if (modelIndex != null && !modelIndex.isEmpty()) {
			IDataUtil.put(cursor, "models", modelIndex.keySet().toArray());
		}
		IDataUtil.put(cursor, "status", isAlive());
		ConcurrentMap<EFormDocType, List<ModelIdentifier>> eFormDocs = getEFormDocs();
		// keySet().toArray() never returns null, so eformDocArray is always present, and empty
		// when no doc types are registered.
		Object[] eFormDocKeys = eFormDocs.keySet().toArray();
		if (eFormDocKeys != null) {
			int length = eFormDocKeys.length;
			IData[] eFormDocArray = new IData[length];
			for (int lp = 0; lp < length; lp++) {
				EFormDocType eFormDocType = (EFormDocType) eFormDocKeys[lp];
				eFormDocArray[lp] = IDataFactory.create();
				IDataCursor eFormDocCursor = eFormDocArray[lp].getCursor();
				IDataUtil.put(eFormDocCursor, "docType",
						eFormDocType.getDocType());
				IDataUtil.put(eFormDocCursor, "template",
						eFormDocType.getTemplateName());
				List<ModelIdentifier> modelList = eFormDocs.get(eFormDocType);
				// Each entry carries the doc type, the template name and the models registered for
				// that doc type.
				IDataUtil.put(eFormDocCursor, "models", modelList.toArray());
				eFormDocCursor.destroy();
			}
			IDataUtil.put(cursor, "eformDocArray", eFormDocArray);
		}
		cursor.destroy();
		return crManager;
	}

	@Override
	public List<IData> toIData() {
		IData crManager = IDataFactory.create();
		IDataCursor cursor = crManager.getCursor();
		IDataUtil.put(cursor, "friendlyName", friendlyName);
		IDataUtil.put(cursor, "host", host);
		IDataUtil.put(cursor, "port", port);
		IDataUtil.put(cursor, "path", path);
		IDataUtil.put(cursor, "login", login);
		WmSecureString passwordString = new WmSecureString(password);
		IDataUtil.put(cursor, "password", passwordString.toByteArray());
		IDataUtil.put(cursor, "listeningPath", listeningPath);
		IDataUtil.put(cursor, "templatePath", templatePath);
		IDataUtil.put(cursor, "canBeReceive", "true");
		cursor.destroy();
		List<IData> crManagerList = new ArrayList<IData>();
		crManagerList.add(crManager);
		return crManagerList;
	}

	/**
	 * Picks the shared entry for this manager's repository and listening path, creating it if
	 * needed, and returns false on every path. The literal host is tried first; otherwise it is
	 * resolved to an address. A loopback address is replaced by the local host's own address, so a
	 * loopback name and the machine's own name can map to one key. If resolution fails, the
	 * literal host is kept.
	 */
	public boolean checkIfJCRExists() {
		String eFormRMI = "rmi://" + host + ":" + port + "/" + path;
		if (eFormRMIS.containsKey(eFormRMI)) {
			setEFormSharedProps(eFormRMI);
		} else {
			InetAddress address = null;
			try {
				address = InetAddress.getByName(host);
			} catch (UnknownHostException e1) {
			}

			// Resolve the host to an IP address so the same repository is
			// shared; on any lookup error fall back to the given host.
			String ipAddress;
			if (address != null) {
				boolean invalidLoopBack = false;
				if (address.isLoopbackAddress()) {
					try {
						address = InetAddress.getLocalHost();
					} catch (UnknownHostException e) {
						invalidLoopBack = true;
					}
				}
				if (invalidLoopBack) {
					ipAddress = host;
				} else {
					ipAddress = address.getHostAddress();
				}
			} else {
				ipAddress = host;
			}
			eFormRMI = "rmi://" + ipAddress + ":" + port + "/" + path;
			if (eFormRMIS.containsKey(eFormRMI)) {
				setEFormSharedProps(eFormRMI);
			} else {
				try {
					// Only when a new entry is created, the calling thread gets an
					// uncaught-exception handler. The handler clears the shared listener, then
					// disconnects and drops this manager's repository. It replaces any handler
					// that thread had, and errors while setting it are ignored.
					Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
							public void uncaughtException(Thread t, Throwable e) {
								setEFormListener(null);
								if (repo != null) {
									repo.disconnect();
								}
								repo = null;
							}
						});
				} catch (Exception e1) {}

				ConcurrentMap<String, EFormSharedJCRProps> sharedProps = new ConcurrentHashMap<String, EFormSharedJCRProps>();
				eFormSharedProps = new EFormSharedJCRProps();
				sharedProps.put(listeningPath, eFormSharedProps);
				// Stored under the resolved key only, so a later manager with the same literal
				// host misses the first lookup and resolves again before finding it.
				eFormRMIS.put(eFormRMI, sharedProps);
			}
		}
		return false;
	}

	/**
	 * False when no shared entry exists yet.
	 */
	public boolean getRepoListenerStatus() {
		boolean status = false;
		if (eFormSharedProps != null) {
			status = eFormSharedProps.getListenerStatus();
		}
		return status;
	}

	/**
	 * Requires eFormRMI to be present in eFormRMIS. Adds an entry when the repository key is known
	 * but the listening path is new, so managers on one repository with different listening paths
	 * keep separate state.
	 */
	private void setEFormSharedProps(String eFormRMI) {
		ConcurrentMap<String, EFormSharedJCRProps> sharedProps = eFormRMIS.get(eFormRMI);
		eFormSharedProps = sharedProps.get(listeningPath);
		if (eFormSharedProps == null) {
			eFormSharedProps = new EFormSharedJCRProps();
			sharedProps.put(listeningPath, eFormSharedProps);
		}
	}

	/**
	 * Does nothing before a shared entry exists.
	 */
	public void setEFormListenerStatus(boolean status) {
		if (eFormSharedProps != null) {
			eFormSharedProps.setlistenerStatus(status);
		}
	}
}
