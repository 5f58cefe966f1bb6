package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * The context for performance measurement. This class serves as the container
 * for environment information (e.g. settings) such as model environments and
 * JDBC pools.
 *
 */
public class PerformanceEnvironment 
{
	/**
	 * Model run-time environment settings. The key is the 
	 * com.wm.app.prt.model.ModelIdentifier for which the settings
	 * are valid. The value is a Map of com.wm.app.prt.performance.ModelEnvironment
	 * objects for that ModelIdentifer. Each ModelEnvironment object is keyed
	 * by its server name.  
	 */
	private final Map modelEnvs;

	/**
	 * The set of target JDBC databases to be used for updating performance
	 * results, keyed by server name. 
	 */
	private final Map jdbcPool;
	
	/**
	 * Constructs an empty PerformanceEnvironment.
	 *
	 */
	public PerformanceEnvironment()
	{
		modelEnvs = new HashMap();
		jdbcPool = new HashMap();
	}
	
	/**
	 * Add a DBEnvironment to the environment, keyed by its server name.
	 * An existing entry for the same server name is replaced.
	 * 
	 * @param dbEnv
	 */
	public void addJDBCPool(DBEnvironment dbEnv)
	{
		// A null server name is accepted as a key because the map is a HashMap.
		jdbcPool.put(dbEnv.getServerName(),dbEnv);
	}
	
	/**
	 * Gets the Map of JDBC pool that has been previously
	 * associated with this PerformanceEnvironment. The entries
	 * are keyed by server name.
	 * 
	 * @return A Map of JDBC pools that been associated with this
	 *         PerformanceEnvironment. If there is no JDBCs for this environment, an 
	 *         empty Map will be returned.    
	 */	
	public Map getJDBCPools()
	{
		// The live map is returned, so callers can change the pools held here.
		return jdbcPool;
	}	
	
	/**
	 * Add a ModelEnvironment to the environment. The environment is stored
	 * under its model identifier and server name; if an environment for the
	 * same model and server already exists, the new one is ignored.
	 * 
	 * @param modelEnv
	 */
	public void addModelEnv(ModelEnvironment modelEnv)
	{
		// The outer map is keyed by ModelIdentifier, so lookup depends on its equals and hashCode.
		Map servers = (Map) modelEnvs.get(modelEnv.getModelIdentifier());
		if (servers == null)
		{
		    servers = new HashMap();
		    modelEnvs.put(modelEnv.getModelIdentifier(),servers);
		}
		
		// The first environment for a model and server wins; this differs from addJDBCPool, which
		// replaces.
		if (!servers.containsKey(modelEnv.getServerName()))
		{
		    servers.put(modelEnv.getServerName(), modelEnv);
		}
	}

	
	/**
	 * Gets the Map of ModelEnvironments that have been previously
	 * associated with this PerformanceEnvironment for the given model. The entries
	 * are keyed by server name.
	 * 
	 * @return A Map of ModelEnvironments for the model, or null if no
	 *         ModelEnvironment has been added for it.    
	 */
	public Map getModelEnvs(ModelIdentifier modelIdentifier)
	{
		// Returns null rather than an empty map for an unknown model; the inner map is live and
		// changes here affect this environment.
		return (Map) modelEnvs.get(modelIdentifier);
	}
}
