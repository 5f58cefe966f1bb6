/*
 * Gathers runtime settings from the running server into performance objects. getJDBCPool reads the
 * pool behind the "ProcessEngine" functional alias. getModelEnvironment reads the subscription and
 * transition triggers named by a process model's first fragment. Settings that cannot be read stay
 * at -1 instead of causing a failure, and the private constructor makes the class a static holder.
 */
package com.wm.app.prt.performance;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;

public final class EnvironmentCollector
{
	private EnvironmentCollector()
	{
	}
	
	public static DBEnvironment getJDBCPool()
	{
		// -1 marks a setting that could not be read, either because a service call failed or
		// because its key was absent.
		long minConn = -1;
		long maxConn = -1;
		long idleTimeout = -1;
		String minConnStr = null;
		String maxConnStr = null;
		String idleTimeoutStr = null;
		
		IData input = IDataFactory.create( new Object[][] {
			{ "function", "ProcessEngine" }
		});
		
		try
		{
			// The two calls run in sequence: the functional-alias service returns the pool name
			// under "function.pool", and that name becomes the "pool" input to getPoolAlias.
			IData getFunctionalAliasOut = IntegrationServer.invoke("wm.server.jdbcpool:getFunctionalAlias", input);
			IDataCursor getFunctionalAliasOutCur = getFunctionalAliasOut.getCursor();
			String functionPool = IDataUtil.getString(getFunctionalAliasOutCur, "function.pool");
			getFunctionalAliasOutCur.destroy();
			
			input = IDataFactory.create( new Object[][] {
				{ "pool", functionPool }
			});
			
			IData getPoolAliasOut = IntegrationServer.invoke("wm.server.jdbcpool:getPoolAlias", input);
			IDataCursor getPoolAliasOutCur = getPoolAliasOut.getCursor();
			minConnStr = IDataUtil.getString(getPoolAliasOutCur, "pool.mincon");
			maxConnStr = IDataUtil.getString(getPoolAliasOutCur, "pool.maxcon");
			idleTimeoutStr = IDataUtil.getString(getPoolAliasOutCur, "pool.idle");
			getPoolAliasOutCur.destroy();
		}
		catch (ProcessException e)
		{
			// A failed invoke is printed and swallowed, which leaves the strings null so that the
			// -1 defaults are returned.
			e.printStackTrace();
		}
		
		// Long.parseLong throws NumberFormatException for a non-numeric value, and nothing here
		// catches it.
		if (minConnStr != null)
			minConn = Long.parseLong(minConnStr);
		if (maxConnStr != null)
			maxConn = Long.parseLong(maxConnStr);
		if (idleTimeoutStr != null)
			idleTimeout = Long.parseLong(idleTimeoutStr);
		
		// The server name comes from StorageJDBC, not from the pool data.
		return new DBEnvironment(StorageJDBC.getServerId(), minConn, maxConn, idleTimeout);
	}
	
	public static ModelEnvironment getModelEnvironment(ModelIdentifier modelIdentifier)
	{
		// Both trigger names come from the first fragment indexed for this model identifier.
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		
		ModelEnvironment modelEnvironment = new ModelEnvironment(modelIdentifier);
		modelEnvironment.setServerName(StorageJDBC.getServerId());
		modelEnvironment.setSubscriptionTrigger(getTriggerProperties(frag.getSubscriptionTriggerName()));
		modelEnvironment.setTransitionTrigger(getTriggerProperties(frag.triggerName));
		
		return modelEnvironment;
	}
	
	private static ModelEnvironment.TriggerProperties getTriggerProperties(String triggerName)
	{
		// -1 remains for any value the trigger type does not supply. A JMS trigger gives only the
		// thread limit, a messaging Trigger gives all three values, and any other node leaves all
		// three at -1.
		long maxExecutionThreads = -1;
		long queueCapacity = -1;
		long queueRefillLevel = -1;
		
		NSTrigger trigger = (NSTrigger) Namespace.current().getNode(triggerName);
		
		if (trigger instanceof JMSTrigger)
		{
			JMSTrigger jmsTrig = (JMSTrigger)trigger;
			maxExecutionThreads = jmsTrig.getMaxConcurrentThreads();
		}
		else if (trigger instanceof Trigger)
		{
			Trigger messagingTrig = (Trigger)trigger;
			maxExecutionThreads = messagingTrig.getMaxConcurrentThreads();
			// Queue capacity and refill level are taken from the trigger's maximum and minimum
			// document prefetch counts.
			queueCapacity = messagingTrig.getMaxDocsPrefetch();
			queueRefillLevel = messagingTrig.getMinDocsPrefetch();
		}
		
		return new ModelEnvironment.TriggerProperties(
			triggerName, maxExecutionThreads, queueCapacity, queueRefillLevel);
	}
}
