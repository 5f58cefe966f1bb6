package com.wm.app.prt;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.FileUtils;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ModelManager {

	//  In-Memory set of fragments obtained from packages during startup.
	private static Map packageInfo = new HashMap();      // Map<pkgName, null | Map<absolutePath, Object[]>>
												// ..where a fileInfo Object[4] holds modelId, modelVer, fragId, lastModified
	//  grouping of fragments by model.  
	//  When a modelId/Version/Name is requested
	//  this structure is used to find the particular fragment and load it.
	private static Map modelInfo = new HashMap();        // Map<ModelIdentifier, Map<fragID,Object[]>>
												// ..where an object[2] holds the packageName and the file.

	private static ConcurrentMap inDoubtDetection = new ConcurrentHashMap();

	private static final NSName RESOLVER_SVC		= NSName.create("wm.prt.duplicate:checkDuplicates");
	
	// strings used as keys in memory and datafiles
	private static final String KEY_FRAGMENT		= "fragment";
	private static final String KEY_TIMESTAMP		= "timestamp";

	//  name of the folder under the config folder in which files are placed
	private static final String KEY_WMPRT			= "wmprt";

	private ModelManager() {
	}


	public static void readAllPackages() throws IOException, ProcessException {
		com.wm.app.b2b.server.Package[]	pkgArray;
		pkgArray = PackageManager.getAllPackages();
		for ( int i = 0; i < pkgArray.length; i++ ) {
			String pkg = pkgArray[i].getName();

			JL.logGeneral( 5, 80, new Object[] { pkg } );
			rereadPackage(pkg);

		}
	}



	
	/**
	 * Process any fragments that are registered to a package
	 * and subsequently remove the registration;
	 * 
	 * Done in preparation for re-reading of the fragments; returns
	 * a map containing a list of the removed fragment files;
	 */
	private static Map removeFiles( Map pkgFiles ) throws ProcessException {
		Map info = new HashMap();

		// if we have fragments under a package, remove them and the package registration
		if(null != pkgFiles) {
			java.util.List deleted = new java.util.ArrayList();

			// use entry set to handle removal during iteration
			Iterator iter = pkgFiles.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String filePath = (String)entry.getKey();
				Object[] fileInfo = (Object[])entry.getValue();

				ModelIdentifier modelIdentifier = new ModelIdentifier( (String)fileInfo[0], (String)fileInfo[1] );
				String fid = (String)fileInfo[2];

				// remove the fragment from the model manager
				ModelManager.removeFragment( modelIdentifier, fid );
				deleted.add( (new File(filePath)).getName() );
			}

			info.put( "MissingFragments", deleted.toArray(new String[deleted.size()]) );
		}

		return info;
	}



	/**
	 * Re-reads the fragments associated with given package name.
	 * Only valid fragments that are new or modified cause changes.
	 * Fragments that are deleted are removed from the model manager.
	 * Fragments that are unchanged are left alone.
	 *
	 * @param name name of package to deal with
	 * @return Map with info about the operation
	 */
	public static Map rereadPackage( String name ) throws IOException, ProcessException {
		// find the fragments that were known to this package
		HashMap pkgFiles = (HashMap) packageInfo.get( name );

		// if package has no resources, remove package and any fragments previously registered
        Resources resources = new Resources(Server.getResources());
        resources.getPackagesDir();
		File cfg = resources.getPackageConfigDir( name );
		File prt = new File(cfg, ModelManager.KEY_WMPRT);
		// With no wmprt folder, the package is kept as a key with a null value and everything it
		// registered before is dropped.
		if ( !prt.exists() ) {
			packageInfo.put( name, null );
			return ModelManager.removeFiles( pkgFiles );
		}

		// A package seen for the first time gets an empty file map, so the deletion pass below has
		// nothing to remove.
		if (null == pkgFiles) {
			pkgFiles = new HashMap();
			packageInfo.put( name, pkgFiles );
		}

		// use to maintain list of files
		java.util.List newFrags = new java.util.ArrayList();
		java.util.List oldFrags = new java.util.ArrayList();
		java.util.List modFrags = new java.util.ArrayList();
		java.util.List delFrags = new java.util.ArrayList();

		// first, process those files under the package xml folder
		//  do this as otherwise we could "remove" from the server model manager a fragment that was just added
		String[] xml = prt.list();
		// Work on a copy so that every entry still left in it after the loop below is a fragment
		// whose file is gone from the folder.
		HashMap clone = (HashMap) pkgFiles.clone();

		if (null != xml) {
			for(int i=0; i < xml.length; ++i) {
				if(xml[i].endsWith(".xml")) {
					File file = new File(prt, xml[i]);
					String path = file.getAbsolutePath();
					Object[] info = (Object[]) clone.get(path);
					// if we have not read the fragment file or it has changed, read fragment
					if ((null == info) || (((Long)info[3]).longValue() < file.lastModified())) {

						JL.logGeneral( 5, 83, new Object[] { xml[i] } );
						// if we fail, log the problem but allow the processing of other files to continue
						try {

							// The file is listed as new or modified before the read, so a file
							// whose read fails is still listed. The failure is only logged.
							if ( null == info ) {
								newFrags.add( file.getName() );
							} else {
								modFrags.add( file.getName() );
							}

							// read the fragment from file and add to the model indexer
							PRTFragmentDef frag = ModelManager.readFragFile(path);
							frag.packageName = name;
							// a file that now holds another fragment (model, version or id) drops the one it held
							FragmentIdentifier was = info == null ? null : new FragmentIdentifier(new ModelIdentifier((String) info[0], (String) info[1]), (String) info[2]);
							if (was != null && !was.equals(new FragmentIdentifier(frag.getModelIdentifier(), frag.fragmentId))) {
								Map files = (Map) ModelManager.modelInfo.get(was.getModelIdentifier());
								if (files != null)
									files.remove(was.getFragmentId()); // so that removeFragment leaves the file alone
								ModelManager.removeFragment(was.getModelIdentifier(), was.getFragmentId());
							}
							ModelIndexer.add(frag);

							ModelIdentifier modelIdentifier = frag.getModelIdentifier();

							// remove any cached endpoint information for this model - to be reloaded when needed
							ModelIndexer.removeEndpointReference( modelIdentifier );

							// let storage know there is a model defined
							Storage.setModelExists( modelIdentifier, true );
							Storage.setModelDefinition( modelIdentifier, file );

							// refresh the cached QoS for this model
							Storage.refreshQoSCache( modelIdentifier );

							// register the fragment with its package and file
							ModelManager.addFragFileToPackage( name, frag, file );
							Map map = (Map) ModelManager.modelInfo.get(modelIdentifier);
							if (null == map) {
								map = new HashMap();
								ModelManager.modelInfo.put(modelIdentifier, map);
							}
							map.put(frag.fragmentId, new Object[] { name, file });
						}
						catch (ProcessException p) {
							MessageLogger.exceptionGeneral( 84, p, new Object[] { path } );
						}
					}
					else { // otherwise, the fragment has not changed (ie, we can leave this fragment alone)
                        oldFrags.add( file.getName() );
					}

					// as the current file has been dealt with (in some manner!), remove the file
					clone.remove(path);
				}
			}
		}

		// any remaining fragments in the clone have been deleted from the package
		//  so remove them from the server as well
		if (! clone.isEmpty()) {
			JL.logGeneral( 5, 86, new Object[] { String.valueOf(clone.size()), name } );
			Iterator iter = clone.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String path = (String)entry.getKey();
				Object[] info = (Object[])entry.getValue();

				ModelIdentifier modelIdentifier = new ModelIdentifier( (String)info[0], (String)info[1] );
				String fid = (String)info[2];

				// remove any cached endpoint information for this model - to be reloaded when needed
				ModelIndexer.removeEndpointReference( modelIdentifier );

				// remove the fragment from the model manager
				ModelManager.removeFragment( modelIdentifier, fid );
				delFrags.add( (new File(path)).getName() );
			}
		}


		// create and return a map containing some information about the operation
		// ...populate array fields with files that were dealt with
		String[] emptyArray = new String[] { };
		Map returnInfo = new HashMap();
		returnInfo.put( "NewFragments", newFrags.toArray( emptyArray ) );
		returnInfo.put( "ModifiedFragments", modFrags.toArray( emptyArray ) );
		returnInfo.put( "ExistingFragments", oldFrags.toArray( emptyArray ) );
		returnInfo.put( "MissingFragments", delFrags.toArray( emptyArray ) );
		return returnInfo;
	}



	/**
	 * Reads a modeling fragment from the file system.
	 *
	 * @param path is a String defining the path to the file to load from.
	 * @return PRTFragmentDef object read; throws exceptions otherwise
	 * @throws ProcessException if problem occurs
	 */
	public static PRTFragmentDef readFragFile( String path ) throws ProcessException {
		IData wrap;

		File file = new File(path);
		if (!file.exists()) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_DNE, com.wm.util.ArrayUtils.ary(path));
		} else if (!file.canRead()) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOREAD, com.wm.util.ArrayUtils.ary(path));
		} else {
			try {
				wrap = IDataCodingUtil.readXmlFile(path);
			} catch (ProcessException ioe) {
				MessageLogger.exceptionGeneral( 87, ioe, new Object[] { path } );
				throw new ProcessException(ioe, PRTExceptionConstants.EXC_FRAG_READERR, path);
			}
		}

		IDataCursor wrapCursor = wrap.getCursor();
		PRTFragmentDef frag = (PRTFragmentDef) IDataUtil.get(wrapCursor, ModelManager.KEY_FRAGMENT);
		wrapCursor.destroy();
		if (frag == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOFRAG, com.wm.util.ArrayUtils.ary(path));
		}

		return frag;
	}

	
	
	/**
	 * Removes the fragment from the model manager and, if it is registered
	 * with a package, unregisters it and deletes its file from the package.
	 * 
	 * @param mid is a ModelIdentifier of the model to which fragment belongs
	 * @param fid is a string containing the Fragment ID to remove
	 * @throws ProcessException if problem occurs
	 */
	public static void removeFragment( ModelIdentifier mid, String fid ) throws ProcessException {
		JL.logGeneral( 5, 88, new Object[] { fid } );

		// first the model manager!
			// upon a remove, if the model no longer exists we need to update storage
		FragmentIdentifier fragId = new FragmentIdentifier(mid, fid);
		// A return value of 3 from the indexer is taken to mean that the model has no fragments
		// left, so storage is told the model no longer exists.
		if (ModelIndexer.remove(fragId) == ModelIndexer.NO_MORE_FRAGS) {
			Storage.setModelExists(mid, false);
		}

		// then the package
		Map map = (Map) ModelManager.modelInfo.get(mid);
		// The fragment is unregistered from its package and its file is deleted only when the
		// model map knows the fragment. Otherwise only the indexer entry is removed.
		Object[] info = (null == map ? null : (Object[]) map.get(fid));
		if (null != info) {
			String pkg = (String) info[0];
			File xml = (File) info[1];
	
			Map pkgMap = (Map) ModelManager.packageInfo.get(pkg);
			if (null != pkgMap) {
				pkgMap.remove(xml.getAbsolutePath());
			}
	
			// remove from the package and mod manager, then delete the actual file
			map.remove( fid );
			if ((null != xml) && (xml.exists())) {
				JL.logGeneral( 5, 89, new Object[] { xml.getName() } );
				// The return value of delete is ignored, so a file that cannot be deleted stays on
				// disk while its registration is gone.
				xml.delete();
			}
		}
	}

	

	/**
	 * Saves the given fragment to a file in the package's config folder and
	 * registers it with the model manager, storage and the package.
	 * 
	 * @param pkg is a String containing the name of the package involved
	 * @param file is a String containing the name of the file to be involved
	 * @param frag is a PRTFragmentDef object to add
	 * @throws ProcessException if problem occurs
	 */
	public static void addFragment( String pkg, String file, PRTFragmentDef frag ) throws ProcessException {
		JL.logGeneral( 5, 90, new Object[] { pkg, file } );


		File cfg = Server.getResources().getPackageConfigDir( pkg );
		File prt = new File(cfg, ModelManager.KEY_WMPRT);

		// make sure substructure exists for our files
		if (!prt.exists()) {
			// If the folder cannot be created, the call logs and returns without throwing. Callers
			// cannot tell this apart from success.
			if (!prt.mkdirs()) {
				JL.logGeneral( 5, 91, new Object[] { prt } );
				return;
			}
		}

		// the file to hold the fragment
		File xml = new File(prt, file);

		// check validity of the path: if the canonical path of the file is not found in the canonical path of the directory,
		// then this file might come from a manipulated name
		try {
			// Rejects names that resolve outside the wmprt folder, such as names containing "..".
			// An I/O failure while resolving the path is reported as a write error.
			FileUtils.validateFile(xml.getCanonicalPath(), prt.getCanonicalPath(), false );
		} catch (IOException e) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_WRITEERR, xml);
		}
		// A file that does not exist yet passes this check, because it will be created by the
		// save.
		if ((xml.exists()) && (!xml.canWrite())) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_NOWRITE, xml);
		}

		// write the fragment to the file
		frag.packageName = pkg;
		ModelManager.saveFragment( xml, frag );

		// maintain the model manager
		ModelIndexer.add( frag );

		// register the package and file for the fragment under its model
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		Map map = (Map) ModelManager.modelInfo.get(modelIdentifier);
		if (null == map) {
			map = new HashMap();
			ModelManager.modelInfo.put(modelIdentifier, map);
		}
		map.put(frag.fragmentId, new Object[] { pkg, xml });

		// let storage know there is a model defined
		Storage.setModelExists( modelIdentifier, true );
		Storage.setModelDefinition( modelIdentifier, xml );

		// associate the fragment with info about its package
		ModelManager.addFragFileToPackage( pkg, frag, xml );

	}

	
	
	/**
	 * utility used to add fragment identification data to the package structure - this is
	 * handy method as we need to update this info when reading fragments as well as when
	 * adding new fragments.
	 */
	private static void addFragFileToPackage( String packageName, PRTFragmentDef frag, File fragFile ) {
		HashMap pkgFiles = (HashMap) ModelManager.packageInfo.get(packageName);
		if (null == pkgFiles) {
			pkgFiles = new HashMap();	// in memory (for now, not file based!
			ModelManager.packageInfo.put(packageName, pkgFiles);
		}
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		String path = fragFile.getAbsolutePath();
		
		//  Object[4]:
		//  0 - model id
		//  1 - model ver
		//  2 - fragment id
		//  3 - last save
		pkgFiles.put(path,
			new Object[] {
				modelIdentifier.getModelId(),
				modelIdentifier.getModelVersion(),
				frag.fragmentId,
				Long.valueOf(fragFile.lastModified())
			});
	}

	
	
	/**
	 * Wraps the fragment and a timestamp in an IData and persists it as XML
	 * to the given file, or to the file registered for the fragment if no
	 * file is given.
	 *
	 * @param file is a File object to which the fragment is to be persisted.
	 * @param frag is a PRTFragmentDef object to add
	 * @throws ProcessException if problem occurs
	 */
	public static void saveFragment( File file, PRTFragmentDef frag ) throws ProcessException {
		IData save = IDataFactory.create();
		IDataCursor saveCursor = save.getCursor();
		IDataUtil.put( saveCursor, ModelManager.KEY_FRAGMENT, frag );
		IDataUtil.put( saveCursor, ModelManager.KEY_TIMESTAMP, new Date() );
		saveCursor.destroy();

		// formulate a file path..
		File fragFile = file;

		try {
			// With no file given, the path comes from the model map. A fragment that was never
			// registered causes an NPE here, which is turned into a write error.
			if (fragFile == null) {
				Map map = (Map) ModelManager.modelInfo.get(frag.getModelIdentifier());
				Object[] info = (Object[]) map.get(frag.fragmentId);
				fragFile = (File) info[1];
			}
		} catch (Exception ex) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_WRITEERR, fragFile);
		}

		// update the folder to contain our fragment
		try {
			IDataCodingUtil.writeXmlFile( fragFile.getAbsolutePath(), save );
		} catch (ProcessException ioe) {
			throw new ProcessException(PRTExceptionConstants.EXC_FRAG_WRITEERR, fragFile);
		}
	}

	
	
	
	/**
	 * Handles the enabling and disabling of model execution, tracking
	 * and instance logging.
	 *
	 * @param req is an IData object containing the request to act on
	 * @throws ProcessException if problem occurs
	 */
	public static void handleModelControl( IData req ) throws ProcessException {
		IDataCursor reqCursor = req.getCursor();
		String emid = (String)IDataUtil.get( reqCursor, "EnableModelID" );
		String eModelVersion = (String)IDataUtil.get( reqCursor, "EnableModelVersion" );
		Boolean eUpdateRunningInstances = IDataUtil.getBoolean( reqCursor, "EnableModelUpdateRunningInstances" );
		
		String dmid = (String)IDataUtil.get( reqCursor, "DisableModelID" );
		String dModelVersion = (String)IDataUtil.get( reqCursor, "DisableModelVersion" );
		
		String etmid = (String)IDataUtil.get( reqCursor, "EnableTrackingModelID" );
		String etModelVersion = (String)IDataUtil.get( reqCursor, "EnableTrackingModelVersion" );
		
		String dtmid = (String)IDataUtil.get( reqCursor, "DisableTrackingModelID" );
		String dtModelVersion = (String)IDataUtil.get( reqCursor, "DisableTrackingModelVersion" );

		String elmid = (String)IDataUtil.get( reqCursor, "EnableLoggingModelID" );		
		String dlmid = (String)IDataUtil.get( reqCursor, "DisableLoggingModelID" );
		
		reqCursor.destroy();

		// Empty strings become null so that an omitted field produces a null ModelIdentifier part
		// rather than an empty one.
		emid = StringUtils.convertEmptyToNull(emid);
		eModelVersion = StringUtils.convertEmptyToNull(eModelVersion);
		ModelIdentifier eModelIdentifier = new ModelIdentifier( emid, eModelVersion );
		
		dmid = StringUtils.convertEmptyToNull(dmid);
		dModelVersion = StringUtils.convertEmptyToNull(dModelVersion);
		ModelIdentifier dModelIdentifier = new ModelIdentifier( dmid, dModelVersion );

		Storage.setModelEnabled( eModelIdentifier, dModelIdentifier );


		etmid = StringUtils.convertEmptyToNull(etmid);
		etModelVersion = StringUtils.convertEmptyToNull(etModelVersion);
		ModelIdentifier etModelIdentifier = new ModelIdentifier( etmid, etModelVersion );
		
		dtmid = StringUtils.convertEmptyToNull(dtmid);
		dtModelVersion = StringUtils.convertEmptyToNull(dtModelVersion);
		ModelIdentifier dtModelIdentifier = new ModelIdentifier( dtmid, dtModelVersion );
		
		Storage.setModelTrackingEnabled( etModelIdentifier, dtModelIdentifier );

		elmid = StringUtils.convertEmptyToNull(elmid);
		// Instance logging is set per model id only, so the version is always null.
		ModelIdentifier elModelIdentifier = new ModelIdentifier( elmid, null );
		
		dlmid = StringUtils.convertEmptyToNull(dlmid);
		ModelIdentifier dlModelIdentifier = new ModelIdentifier( dlmid, null );
		
		Storage.setModelInstanceLoggingEnabled( elModelIdentifier, dlModelIdentifier );


		// Running instances are updated only for the model being enabled, and only when the flag
		// is explicitly true.
		if((eUpdateRunningInstances != null) && eUpdateRunningInstances) {
			updateRunningInstances(eModelIdentifier);
		}
	}

	
	
	/**
	 * Marks the instances affected by a version change of the given model
	 * to change to the model's first fragment and QoS.
	 *
	 * @param modelIdentifier is a ModelIdentifer to perform operation on
	 * @throws ProcessException if problem occurs
	 */
	private static void updateRunningInstances( ModelIdentifier modelIdentifier)  throws ProcessException {
		// A null identifier, for example when no enable id was given, means there is nothing to
		// update.
		if(!modelIdentifier.isNull()) {
			// look up the fragment and QoS the instances are changed to
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid( modelIdentifier );
			QualityOfService qos = Storage.getModelQoS( modelIdentifier );

			// get the instances affected by the version change
			Set pidsToUpdate = StorageMemory.getPidsForModelVersionChange(modelIdentifier);

			// pass each instance off to the instance manager to mark the version change
			Iterator iter = pidsToUpdate.iterator();
			while(iter.hasNext()) {
				InstanceManager.markInstanceChangeVersion((String)iter.next(), frag, qos, false);
			}			
		}
	}

	public static boolean isInDoubtDetection( String triggerName, boolean isTriggeredByJMS ) {
		// Decisions are cached per trigger name and never evicted, so later changes to a trigger's
		// settings are not seen.
		Boolean inDoubt = (Boolean)inDoubtDetection.get(triggerName);
		if (inDoubt != null) { 	// we have an entry use it!!!
			return inDoubt.booleanValue();
		}

		// Defaults to false. A trigger that cannot be looked up, for example because construction
		// throws, is cached as false.
		inDoubt = false;

		// the trigger uses in-doubt detection only if its resolver service is the duplicate check service
		if(isTriggeredByJMS) {
			try {
				JMSTriggerFacade trigger = new JMSTriggerFacade(triggerName); 
				
				if(trigger.getInDoubtDetection()) {
					NSName resolverService = trigger.getResolverServiceName();
					if((resolverService != null) && (resolverService.equals(RESOLVER_SVC))) {
						inDoubt = true;
					} 
				} 
			}
			catch(Exception e) {
				// do nothing
			}
		} else {
			try {
				TriggerFacade trigger = new TriggerFacade(triggerName);
				
				if(trigger.isInDoubtDetection()) {
					NSName resolverService = trigger.getResolverServiceName();
					if((resolverService != null) && (resolverService.equals(RESOLVER_SVC))) {
						inDoubt = true;
					} 
				} 
			}
			catch(Exception e) {
				// do nothing
			}
		}
		
		// cache decision of relevance in memory
		inDoubtDetection.putIfAbsent (triggerName, inDoubt);
		
		return inDoubt;
	}
	
	
	
	/**
	 * Processes Suspend/Resume for all Endpoint Triggers for a given model.
	 *
	 * @param modelIdentifier is a ModelIdentifier to perform operation on
	 * @param suspendFlag is a boolean value indicating if model  is suspended: true: suspend, else false: resume.
	 * @return boolean indicating if operation was a success (true: Success, else Failure)
	 * @throws ProcessException if problem occurs
	 */
	public static boolean suspendOrResumeInputTrigger( ModelIdentifier modelIdentifier, boolean suspendFlag ) throws ProcessException {
		try {
			// 10 means suspend and 11 means resume. The action code selects the flag StorageMemory
			// passes to the fragment lookup.
			int act = 0;
			if(suspendFlag) {
				act = 10;
			} else {
				act = 11;
			}
			// get the fragments for the model id
			Set fragsforMid = ModelIndexer.fragIdsForMid(modelIdentifier.getModelId(), StorageMemory.getSuspendResumeAllFlag(act));
			
			Set triggerstoSuspend = new HashSet();
			Set jmsTriggerstoSuspend = new HashSet();
			// Compile a set of all input triggers to suspend/Resume
			Iterator iter = fragsforMid.iterator();
			while(iter.hasNext()) {
				Map frags = (Map)iter.next();
				
				Iterator<PRTFragmentDef> iter2 = frags.values().iterator();
				while(iter2.hasNext()) {
					PRTFragmentDef frag = iter2.next();
					String inputTrigger = frag == null ? null : frag.getSubscriptionTriggerName();
					if(inputTrigger != null) {
						
						if(frag.usesJMS) {
							// Sets already ignore duplicates, so each trigger name ends up in its
							// set once whichever branch runs.
							if (jmsTriggerstoSuspend.isEmpty()) {
								jmsTriggerstoSuspend.add(inputTrigger);
							} else {
								if (!jmsTriggerstoSuspend.contains(inputTrigger)) {
									jmsTriggerstoSuspend.add(inputTrigger);
								}
							}
						}
						else {
							if (triggerstoSuspend.isEmpty()) {
								triggerstoSuspend.add(inputTrigger);
							} else {
								if (!triggerstoSuspend.contains(inputTrigger)) {
									triggerstoSuspend.add(inputTrigger);
								}
							}
						}
					}
				}
			}

			// Action suspend/resume on each Input Trigger found
			if(!triggerstoSuspend.isEmpty()) {
				Iterator iter1 = triggerstoSuspend.iterator();
				while(iter1.hasNext()) {
					TriggerFacade triggFac = null;
					// A trigger that cannot be resolved is skipped, so one bad name does not stop
					// the others.
					try {
						triggFac = new TriggerFacade((String)iter1.next());
					}
					catch(Exception e) {
						// do nothing if exception we'll goto the next one!!!
						continue;
					}
					// Only enabled triggers without an error state are changed, and processing and
					// retrieval are suspended or resumed together.
					if(triggFac.isExecuteEnabled() && (!isTriggerError(triggFac.getTriggerName()))) {
						triggFac.setProcessingSuspended(suspendFlag, true, true);
						triggFac.setRetrievalSuspended(suspendFlag, true, true);
					} 
				}
			}
			// action suspend/resume on each JMS Input Trigger 
			if (!jmsTriggerstoSuspend.isEmpty()) {
				Iterator iter1 = jmsTriggerstoSuspend.iterator();
				while(iter1.hasNext()) {
					JMSTriggerFacade jmstriggFac = null;
					try {
						jmstriggFac = new JMSTriggerFacade((String)iter1.next());
					}
					catch(Exception e) {
						// do nothing if exception we'll goto the next one!!!
						continue;
					}
					
					// JMS triggers with a recorded last error are left untouched.
					if(jmstriggFac.isEnabled() && (jmstriggFac.getLastError() == null)) {
						if(suspendFlag) {
							jmstriggFac.suspendTrigger();
						} else {
							jmstriggFac.resumeTrigger();
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			// Any failure is logged with its stack and rethrown, so this method never returns
			// false.
			JL.logGeneral( 8, 3, new Object[] { FwException.stack(e) } );
			throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
		}
	}
	
	
	/**
	 * See if the trigger is in an "error" state.
	 *
	 * @param triggerName name of trigger to be processed
	 * @return boolean indicating whether trigger is in error state
	 */
	private static boolean isTriggerError(String triggerName) {
		try {
			// get status of Trigger
			TriggerManagementUtil tmu = new TriggerManagementUtil(triggerName);
			// Only whether the status lookup throws matters here. The returned data is not used.
			tmu.getRetrievalAndProcessingStatusAsData();	
		} catch (Exception e) {
			// Failing to read the status counts as being in error, so such triggers are not
			// suspended or resumed.
			return true;
		}
		
		return false;
	}

}
