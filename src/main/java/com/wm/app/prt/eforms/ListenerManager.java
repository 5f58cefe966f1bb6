/*
 * Keeps a static registry of content-repository managers, one per config file in the WmPRT package
 * config directory, and attaches or detaches repository listeners on them for process models. init
 * starts a background thread that waits for server startup and makes sure the HTTP listener port
 * and its service nodes exist, then loads each config file into repoIndex keyed by friendly name.
 * addListeners resolves each eForm of a fragment to an EFormCRManager, which shares one
 * EFormListener among its models through a modelIndex, or to a CSPContentManager, which lists
 * models per docType. removeListeners undoes this for one model, dropping the shared listener only
 * once no model is left, and destroy disconnects every repository and empties the registry.
 */
package com.wm.app.prt.eforms;

import com.sag.eform.repo.EContentRepository;
import com.sag.eform.repo.IContentRepository;
import com.sag.eform.repo.JSR170ContentRepository;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTEFormInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.lang.ns.NSName;
import com.wm.util.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jcr.RepositoryException;

public final class ListenerManager
{
	/**
	 * Port key passed to PortManager; the five service names below are the nodes that init adds to
	 * this port.
	 */
	private static final String EFORM_LISTENER = "HTTPListener@15006";
	private static final String EFORM_UPDATE = "wm.prt.eforms:update";
	private static final String EFORM_CONNECT = "wm.server:connect";
	private static final String EFORM_DISCONNECT = "wm.server:disconnect";
	private static final String EFORM_PING = "wm.server:ping";
	private static final String ECONTENT_UPDATE = "wm.econtent.econtent:update";

	/**
	 * Friendly name to manager. init fills it, the add, remove and restart methods read it, and
	 * destroy empties it; getRepoIndex hands out this same map.
	 */
	private static ConcurrentMap<String, CRManager> repoIndex = new ConcurrentHashMap<String,CRManager>();
	/**
	 * Content docType to the CSPContentManager serving it. addListeners puts entries before the
	 * eForm is validated, and the CSP branch of removeListeners drops an entry once its last model
	 * is gone.
	 */
	private static Map<String, CSPContentManager> cspDocSet = new ConcurrentHashMap<String, CSPContentManager>();

	/**
	 * Only static members, so no instances are made.
	 */
	private ListenerManager()
	{
	}

	/**
	 * The port setup waits on Server.waitForStartup in its own thread, so init does not block on
	 * it, while the config files below are loaded at once on the calling thread.
	 */
	public static void init()
	{
		Runnable checkListener = new Runnable()
		{
			public void run()
			{
				try
				{
					Server.waitForStartup();

					// Enable EForm and ECM service node
					if (!PortManager.isPortEnabled(EFORM_LISTENER))
					{
						PortManager.addPort(EFORM_LISTENER);
					}

					NSName nsName = NSName.create(EFORM_UPDATE);
					// hasListener checks only the update node; the other four node names are not
					// checked one by one.
					boolean hasListener = PortManager.containsNode(EFORM_LISTENER, nsName);
					String[] nodes = PortManager.getNodes(EFORM_LISTENER);

					int size = 0;

					if (nodes != null)
					{
						size = nodes.length;
					}

					/*
					 * Need to make sure that the following update nodes are enabled
					 */
					if (!hasListener || nodes == null)
					{
						PortManager.addNode(EFORM_LISTENER, EFORM_UPDATE);
						PortManager.addNode(EFORM_LISTENER, EFORM_CONNECT);
						PortManager.addNode(EFORM_LISTENER, EFORM_DISCONNECT);
						PortManager.addNode(EFORM_LISTENER, EFORM_PING);
						PortManager.addNode(EFORM_LISTENER, ECONTENT_UPDATE);
					}
					/*
					 * Check for hasListener and also number of nodes in the listener.
					 * If the listener already has at least 5 nodes, no need to add update nodes.
					 */
					else if (hasListener && size < 5)
					{
						PortManager.addNode(EFORM_LISTENER, EFORM_UPDATE);
						PortManager.addNode(EFORM_LISTENER, EFORM_CONNECT);
						PortManager.addNode(EFORM_LISTENER, EFORM_DISCONNECT);
						PortManager.addNode(EFORM_LISTENER, EFORM_PING);
						PortManager.addNode(EFORM_LISTENER, ECONTENT_UPDATE);
					}

				}
				catch (Exception e)
				{
					// A failure here is only recorded as startup message 858 and logged; it cannot
					// reach init, which has already returned on its own thread.
					HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 858);
					MessageLogger.exceptionGeneral(858, e);
				}
			}
		};

		Thread thread = new Thread(checkListener);

		thread.start();

		// Every entry in the config directory is offered to the factory; entries for which it
		// returns null are skipped.
		File cfg = Server.getResources().getPackageConfigDir("WmPRT");
		String[] fileNameList = cfg.list();
		if (fileNameList != null)
		{
			for (int lp = 0; lp < fileNameList.length; lp++)
			{
				String fileName = fileNameList[lp];

				if (fileName == null)
				{
					continue;
				}

				CRManager crManager = CRManagerFactory.createNewInstance(fileName);
				if (crManager != null)
				{
					try
					{
						crManager.readCRFile();
					}
					catch (Exception e)
					{
						HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 851,
								ArrayUtils.ary(e.getMessage(), null, fileName));

						MessageLogger.exceptionGeneral(851, e, new Object[] { null, crManager.getFriendlyName() });
					}
					finally
					{
						// Registering in finally keeps a manager in repoIndex even when readCRFile
						// throws; a later file with the same friendly name replaces the earlier
						// entry.
						repoIndex.put(crManager.getFriendlyName(), crManager);
					}
				}
			}
		}
	}

	/**
	 * Only EFormCRManager entries are restarted; an unknown name or a CSP manager gives false.
	 */
	public static boolean restartListeners(String eFormName)
	{
		CRManager crManager = repoIndex.get(eFormName);
		boolean status = false;
		if (crManager instanceof EFormCRManager)
		{
			status = restartEFormCR(eFormName, crManager, status);
		}
		return status;
	}

	/**
	 * Restarts a listener for each enabled model under every doc type; status is carried across
	 * all doc types and ends as the result of the last enabled model, or false after an exception,
	 * while disabled models leave it unchanged. E.g. models A (enabled, restart ok) then B
	 * (disabled) end with status true.
	 */
	private static boolean restartEFormCR(String eFormName, CRManager crManager, boolean status)
	{
		EFormCRManager eFormCRManager = (EFormCRManager) crManager;
		ConcurrentMap<EFormDocType, List<ModelIdentifier>> eFormMap = eFormCRManager.getEFormDocs();

		// An empty map is reported as 861 but the loop simply does nothing, so the incoming
		// status, false from restartListeners, is returned.
		if (eFormMap.isEmpty())
		{
			Throwable e = new Throwable(MessageUtil.getGeneralMsg(862));
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 861,
					ArrayUtils.ary(e, null, eFormName));

			MessageLogger.exceptionGeneral(861, e, new Object[] { null, eFormName });
		}

		for (Map.Entry<EFormDocType, List<ModelIdentifier>> entry : eFormMap.entrySet())
		{
			EFormDocType eFormDocType = entry.getKey();
			List<ModelIdentifier> modelIdentifiers = entry.getValue();
			boolean modelsDisabled = false;
			for (ModelIdentifier modelIdentifier : modelIdentifiers)
			{
				try
				{
					if (Storage.isModelEnabled(modelIdentifier))
					{
						status = restartEFormListener(eFormCRManager, eFormDocType, modelIdentifier, eFormName);
						modelsDisabled = false;
					}
					else
					{
						modelsDisabled = true;
					}
				}
				catch (ProcessException e)
				{
					e.printStackTrace();
					status = false;
					modelsDisabled = false;
				}
				catch (Exception ex)
				{
					MessageLogger.exceptionGeneral(851, ex, new Object[] { modelIdentifier.getModelId(), null });
					status = false;
					modelsDisabled = false;
				}
			}
			// modelsDisabled reflects only the last model in the list, as each enabled or failing
			// model resets it; message 864 is added when that last model is disabled and status is
			// still false at that point.
			if (modelsDisabled)
			{
				if (!status)
				{
					HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 864, eFormName);
				}
			}
		}
		return status;
	}

	/**
	 * Builds a fresh listener for the model, clears the model's old registration and attaches the
	 * new listener when storeListener accepts it. Returns true even when storeListener declines,
	 * and false only after an exception.
	 */
	private static boolean restartEFormListener(EFormCRManager eFormCRManager, EFormDocType eFormDocType, ModelIdentifier modelIdentifier, String eFormName)
	{
		boolean status = true;
		String docType = eFormDocType.getDocType();
		String templateName = eFormDocType.getTemplateName();
		String docName = eFormDocType.getDocName();
		boolean usesJMS = eFormDocType.usesJMS();
		String jmsDestination = EventPublish.getJMSDestination(modelIdentifier);
		try
		{
			//Stopping Old eform listener and managing new eform listener
			EFormListener oldListener = eFormCRManager.getListener();
			// The old signal type is read before removeListeners, which clears the manager's
			// listener when this model was the last one in its modelIndex.
			EFormListener.SignalType type = null;
			if (oldListener != null)
			{
				type = oldListener.getSignalType();
			}

			JSR170ContentRepository repo = eFormCRManager.getRepo();
			removeListeners(modelIdentifier, eFormName);
			EFormListener listener = new EFormListener(repo, docType, templateName, docName, modelIdentifier, jmsDestination, usesJMS);

			// Carry over the signal type of the old listener
			if (type != null)
			{
				listener.setSignal(type);
			}

			// the model's own eForm input says whether it wants the signal, also when no listener
			// is left to carry the type over
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
			// The signal flag comes from the model's first fragment; no fragment, or an entry that
			// is not a PRTEFormInputDef, counts as false.
			Object eFormDef = frag == null ? null : frag.getEFormIndex().get(eFormName);
			if (storeListener(modelIdentifier, listener, eFormCRManager, eFormDef instanceof PRTEFormInputDef && ((PRTEFormInputDef) eFormDef).isSignal))
			{
				String listeningPath = eFormCRManager.getListeningPath();
				// Unlike handleEFormListener, this attaches the listener without checking
				// getRepoListenerStatus.
				repo.addListener(listeningPath, true, listener);
				eFormCRManager.setEFormListenerStatus(true);

				HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 850,
						ArrayUtils.ary(modelIdentifier.getModelId(), listeningPath, eFormName));
				JL.logGeneral(5, 850, new Object[] { modelIdentifier.getModelId(), listeningPath, eFormName });
			}
		}
		catch (RepositoryException e)
		{
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 861,
					ArrayUtils.ary(e.getMessage(), modelIdentifier.getModelId(), eFormName));
			MessageLogger.exceptionGeneral(861, e, new Object[] { modelIdentifier.getModelId(), eFormName });
			status = false;
		}
		catch (Exception e)
		{
			// Other exceptions are dropped without a log entry and only show up as a false result.
			status = false;
		}
		return status;
	}

	/**
	 * Walks every eForm in the fragment; a name not found in repoIndex that contains ';' is
	 * treated as "cspName;listener" and resolved by the part before the first ';'. An eForm whose
	 * repository is unknown (or a content server named without its listener) or fails is reported
	 * and skipped; the others are still registered.
	 */
	public static void addListeners(PRTFragmentDef frag) throws Exception
	{
		// Raw map: keys are cast to String and values to PRTEFormInputDef below, so other types
		// fail with ClassCastException.
		Map eForms = frag.getEFormIndex();
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();

		if (eForms == null || eForms.isEmpty())
		{
			return;
		}

		Iterator<Map.Entry> iter = eForms.entrySet().iterator();

		while (iter.hasNext())
		{

			Map.Entry entry = iter.next();
			String eFormName = (String) entry.getKey();
			PRTEFormInputDef eFormDef = (PRTEFormInputDef) entry.getValue();
			String docName = eFormDef.docName;
			String docType = eFormDef.docType;
			String templateName = eFormDef.template;
			String cspListenerName = "";
			String cspName = "";

			boolean isSignal = eFormDef.isSignal;
			boolean usesJMS = frag.usesJMS;

			CRManager eFormCRManager = repoIndex.get(eFormName);

			// E.g. "repo;lst" not found as a whole gives cspName "repo" for the lookup while
			// cspListenerName keeps "repo;lst" for the CSP listener.
			if (eFormCRManager == null && eFormName.contains(";"))
			{
				int index = eFormName.indexOf(";");
				cspListenerName = eFormName;
				// Get the CSP repoName alone
				cspName = eFormName.substring(0, index);
				eFormCRManager = repoIndex.get(cspName);

				// Add the current pub contentType to corresponding CSP Manager
				// map. This re-fills the cspDocSet.
				if (eFormCRManager instanceof CSPContentManager)
				{
					// Keyed by docType, so a later CSP eForm with the same docType replaces the
					// earlier manager.
					getCSPDocMap().put(docType, (CSPContentManager) eFormCRManager);
				}
			}

			// && binds tighter than ||: skip when nothing matched, or when a CSP manager matched
			// the full name directly, since cspListenerName then stays empty.
			if (eFormCRManager == null || eFormCRManager instanceof CSPContentManager && cspListenerName.isEmpty())
			{
				HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 853,
						ArrayUtils.ary(modelIdentifier.getModelId(), eFormName));

				JL.logGeneral(2, 853, new Object[] { modelIdentifier.getModelId(), eFormName });
				continue;
			}

			if (eFormCRManager instanceof EFormCRManager)
			{
				try
				{
					String jmsDestination = EventPublish.getJMSDestination(modelIdentifier);

					handleEFormListener((EFormCRManager) eFormCRManager, docType, docName, templateName, modelIdentifier, eFormName, usesJMS, jmsDestination, isSignal);
				}
				catch (RepositoryException exc)
				{
					// handleEFormListener has already logged it; the other eForms go on
					continue;
				}
				catch (Exception repoEx)
				{
					// Any other exception ends the loop and propagates, so later eForms of this
					// fragment are not registered.
					throw repoEx;
				}

			}
			else if (eFormCRManager instanceof CSPContentManager)
			{
				handleCSPListener((CSPContentManager) eFormCRManager, docType, modelIdentifier, cspListenerName, isSignal);
			}
		}

	}

	/**
	 * Records the model under docType in the manager's CSPDocs, creating the list when absent and
	 * skipping duplicates, then asks the manager to add the listener under the full
	 * "name;listener" string.
	 */
	private static void handleCSPListener(CSPContentManager eFormCRManager, String docType, ModelIdentifier modelIdentifier, String listenerName, boolean isSignal) throws Exception
	{
		List<ModelIdentifier> modelIdentifiers = eFormCRManager.getCSPDocs().get(docType);

		if (modelIdentifiers != null)
		{
			if (!modelIdentifiers.contains(modelIdentifier))
			{
				modelIdentifiers.add(modelIdentifier);
			}
		}
		else
		{
			modelIdentifiers = new ArrayList<ModelIdentifier>();
			modelIdentifiers.add(modelIdentifier);
			eFormCRManager.getCSPDocs().put(docType, modelIdentifiers);
		}

		eFormCRManager.addCSPListener(docType, listenerName, isSignal);
	}

	/**
	 * Records the model under an EFormDocType built from the four values, creating the list when
	 * absent and skipping duplicates, then tries to make a new listener the manager's shared one.
	 */
	private static void handleEFormListener(EFormCRManager eFormCRManager, String docType, String docName, String templateName, ModelIdentifier modelIdentifier, String eFormName,
			boolean usesJMS, String jmsDestination, boolean isSignal) throws Exception
	{

		EFormDocType eFormDocType = new EFormDocType(docType, templateName, docName, usesJMS);
		List<ModelIdentifier> modelIdentifiers = eFormCRManager.getEFormDocs().get(eFormDocType);

		if (modelIdentifiers != null)
		{
			if (!modelIdentifiers.contains(modelIdentifier))
			{
				modelIdentifiers.add(modelIdentifier);
			}
		}
		else
		{
			modelIdentifiers = new ArrayList<ModelIdentifier>();
			modelIdentifiers.add(modelIdentifier);
			eFormCRManager.getEFormDocs().put(eFormDocType, modelIdentifiers);
		}

		try
		{
			JSR170ContentRepository repo = eFormCRManager.getRepo();
			// Clears this model's earlier registration first; if it was the only model, the shared
			// listener is detached too, so storeListener can install the new one.
			removeListeners(modelIdentifier, eFormName);

			EFormListener listener = new EFormListener(repo, docType, templateName, docName, modelIdentifier, jmsDestination, usesJMS);

			if (storeListener(modelIdentifier, listener, eFormCRManager, isSignal))
			{
				String listeningPath = eFormCRManager.getListeningPath();
				// The repository listener is added only while getRepoListenerStatus is false;
				// otherwise the accepted listener is only reported with 865.
				if (!eFormCRManager.getRepoListenerStatus())
				{
					repo.addListener(listeningPath, true, listener);

					HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 850,
							ArrayUtils.ary(modelIdentifier.getModelId(), listeningPath, eFormName));
					JL.logGeneral(5, 850, new Object[] { modelIdentifier.getModelId(), listeningPath, eFormName });
					eFormCRManager.setEFormListenerStatus(true);
				}
				else
				{
					HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 865,
							ArrayUtils.ary(modelIdentifier.getModelId(), listeningPath, eFormName));
				}
			}
		}
		catch (RepositoryException e)
		{
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 855,
					ArrayUtils.ary(e.getMessage(), modelIdentifier.getModelId(), eFormName));
			MessageLogger.exceptionGeneral(855, e, new Object[] { modelIdentifier.getModelId(), eFormName });
			// Rethrown after logging so addListeners can skip this eForm and go on.
			throw e;
		}
	}

	/**
	 * Returns true only when the model is not yet indexed and the manager has no listener; the new
	 * listener then becomes the shared one and the model is indexed under its docType. In every
	 * other case the model is merged into the current listener and false is returned, so callers
	 * do not attach the new object.
	 */
	private static boolean storeListener(ModelIdentifier modelIdentifier, EFormListener listener, EFormCRManager eFormCRManager, boolean isSignal)
	{

		ConcurrentMap modelIndex = eFormCRManager.getModelIndex();
		String docType = (String)modelIndex.get(modelIdentifier);
		EFormListener currentListener = eFormCRManager.getListener();

		boolean status = false;

		if (docType == null)
		{
			if (currentListener == null)
			{
				if (isSignal)
				{
					listener.setSignal(EFormListener.SignalType.isSignal);
				}
				eFormCRManager.setEFormListener(listener);
				modelIndex.put(modelIdentifier, listener.getDocType());
				status = true;
			}
			else
			{
				checkIfListenerExists(modelIdentifier, listener, modelIndex, currentListener, isSignal);
			}
		}
		else
		{
			checkIfListenerExists(modelIdentifier, listener, modelIndex, currentListener, isSignal);
		}

		return status;
	}

	/**
	 * One shared listener serves one docType. A model with another docType is reported as 857
	 * together with every model currently indexed, and is not added. With the same docType the
	 * model is indexed, and the signal type becomes isBoth when the incoming flag differs from it:
	 * isPubDoc with a signal model, or isSignal with a non-signal model. Other pairs keep the
	 * current type.
	 */
	private static void checkIfListenerExists(ModelIdentifier modelIdentifier, EFormListener listener, ConcurrentMap modelIndex, EFormListener currentListener, boolean isSignal)
	{

		if (!currentListener.getDocType().equals(listener.getDocType()))
		{
			Object[] ids = modelIndex.keySet().toArray();
			StringBuffer modelIDs = new StringBuffer("");

			for (int lp = 0; lp < ids.length; lp++)
			{
				modelIDs.append(" [MID= ");
				modelIDs.append(ids[lp]);
				modelIDs.append("] ");
			}

			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 857,
					ArrayUtils.ary(modelIdentifier.getModelId(), modelIDs.toString()));

			JL.logGeneral(2, 857, new Object[] { modelIdentifier.getModelId(), modelIDs.toString() });
		}
		else
		{
			/*
			 * In case of signal type already there, need to check whether it is
			 * submitted doc/pub doc. Based on that need to set bothIsSignal(new
			 * Incoming one)
			 */
			EFormListener.SignalType type = currentListener.getSignalType();
			if (isSignal)
			{
				switch (type)
				{
					case isPubDoc:
						currentListener.setSignal(EFormListener.SignalType.isBoth);
						break;
					default:

				}
			}
			else
			{
				switch (type)
				{
					case isSignal:
						currentListener.setSignal(EFormListener.SignalType.isBoth);
						break;
					default:

				}
			}
			modelIndex.put(modelIdentifier, listener.getDocType());
		}
	}

	/**
	 * Resolves the name the same way addListeners does, including the "name;listener" split.
	 * Errors raised inside both manager branches are caught and logged here.
	 */
	public static void removeListeners(ModelIdentifier modelIdentifier, String eFormCfg) throws RepositoryException
	{
		CRManager crManager = repoIndex.get(eFormCfg);
		String cspListenerName = null;
		String cspName = null;

		if (crManager == null && eFormCfg.contains(";"))
		{
			int index = eFormCfg.indexOf(";");
			cspListenerName = eFormCfg;
			cspName = eFormCfg.substring(0, index);
			crManager = repoIndex.get(cspName);
		}

		if (crManager != null)
		{
			if (crManager instanceof EFormCRManager)
			{
				EFormCRManager eFormCRManager = (EFormCRManager) crManager;
				ConcurrentMap modelIndex = eFormCRManager.getModelIndex();
				EFormListener listener = eFormCRManager.getListener();

				/*
				 * Check against modelIndex to remove the ModelIdentifier
				 */
				if (listener != null)
				{
					try
					{
						// The model is removed before the emptiness check; e.g. an index holding
						// only this model becomes empty, so the listener is removed from the
						// repository and cleared on the manager.
						modelIndex.remove(modelIdentifier);
						JSR170ContentRepository repo = eFormCRManager.getRepo();
						if (repo != null && modelIndex.isEmpty())
						{
							repo.removeListener(listener);
							eFormCRManager.setEFormListener(null);

							HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 854,
									ArrayUtils.ary(modelIdentifier.getModelId(), eFormCRManager.getListeningPath(), eFormCfg));
							JL.logGeneral(5, 854,
									new Object[] { modelIdentifier.getModelId(), eFormCRManager.getListeningPath(), eFormCfg });
						}
					}
					catch (Exception e)
					{
						HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 852,
								ArrayUtils.ary(e.getMessage(), modelIdentifier.getModelId(), eFormCfg));
						MessageLogger.exceptionGeneral(852, e, new Object[] { modelIdentifier.getModelId(), eFormCfg });
					}
				}
			}
			else if (crManager instanceof CSPContentManager)
			{
				CSPContentManager cspManager = (CSPContentManager) crManager;

				try
				{
					/*
					 * Look up the content listener on the CSPContentClass
					 * and reset it to No
					 */
					EContentRepository repo = cspManager.getRepo();
					// cspListenerName stays null when the name matched repoIndex directly.
					// content[0] is used as the docType key and content[1] as the name passed to
					// updateListener.
					String[] content = cspManager.getContentInfo(cspListenerName);
					if (content != null)
					{
						List<ModelIdentifier> modelIndex = cspManager.getCSPDocs().get(content[0]);

						if (modelIndex != null)
						{
							modelIndex.remove(modelIdentifier);
							if (modelIndex.isEmpty())
							{
								// No model uses this content type any more
								getCSPDocMap().remove(content[0]);
								repo.updateListener(content[1], "No");
							}
						}
					}
				}
				catch (Exception e)
				{
					// Do not rethrow the exception
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the single-name removal for each key of the eForm map; a RepositoryException for one
	 * name is logged and the loop continues with the next.
	 */
	public static void removeListeners(ModelIdentifier modelIdentifier, Map eForms)
	{
		if (eForms == null || eForms.isEmpty())
		{
			return;
		}

		Iterator iter = eForms.keySet().iterator();
		String eFormCfg;

		while (iter.hasNext())
		{
			eFormCfg = (String) iter.next();

			try
			{
				removeListeners(modelIdentifier, eFormCfg);
			}
			catch (RepositoryException e)
			{
				HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 852,
						ArrayUtils.ary(e.getMessage(), modelIdentifier.getModelId(), eFormCfg));
				MessageLogger.exceptionGeneral(852, e, new Object[] { modelIdentifier.getModelId(), eFormCfg });
			}
		}
	}

	/**
	 * Returns the live map itself, so changes made by callers change the registry.
	 */
	public static ConcurrentMap<String, CRManager> getRepoIndex()
	{
		return repoIndex;
	}

	/**
	 * Returns the live docType map itself, so changes made by callers change it.
	 */
	public static Map<String, CSPContentManager> getCSPDocMap()
	{
		return cspDocSet;
	}

	/**
	 * Disconnects each manager's repository, clears the modelIndex of eForm managers and finally
	 * empties repoIndex; cspDocSet is left as it is.
	 */
	public static void destroy()
	{
		if (repoIndex != null && !repoIndex.isEmpty())
		{
			IContentRepository repo;
			Iterator iter = repoIndex.keySet().iterator();
			String eFormCFG;

			while (iter.hasNext())
			{
				eFormCFG = (String) iter.next();
				CRManager crManager = repoIndex.get(eFormCFG);

				try
				{
					repo = crManager.getRepo();
					if (repo != null)
					{
						// A failing disconnect is logged below, and the loop still clears this
						// manager's model index and goes on to the next one.
						repo.disconnect();
					}
				}
				catch (Exception e)
				{
					HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER, 851,
							ArrayUtils.ary(e.getMessage(), null, eFormCFG));
					MessageLogger.exceptionGeneral(851, e, new Object[] { null, eFormCFG });
				}
				if (crManager instanceof EFormCRManager)
				{
					// Remove any processing slots from the modelIndex
					((EFormCRManager) crManager).getModelIndex().clear();
				}
			}

			repoIndex.clear();
		}
	}
}
