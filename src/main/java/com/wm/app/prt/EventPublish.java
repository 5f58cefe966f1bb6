package com.wm.app.prt;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.IMessageThrow;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.LoggedElement;
import com.wm.app.prt.model.LoggedField;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.transport.TransportManager;
import com.wm.app.prt.util.EDAUtils;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.MiscUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final public class EventPublish
{
	private EventPublish()
	{}

	public static void broadcastControlEvent( IData evt, String nsn)
	  throws ProcessException
	{
		// Without messaging the control event is published here, to its service's subscription.
		if (!JMSUtils.isMessagingEnabled)
		{
			publishLocalEvent(evt, nsn);
			return;
		}
               // The properties are inserted into evt before the send, since the JMS transport
               // takes the destination, alias and type from the event; broadcasts are marked as
               // TOPIC.
               insertJMSPubProperties(null, "PEBroadcastTopic", evt, nsn, true);
               try
		{
			TransportManager.send("JMS","PEBroadcastTopic",nsn,evt);
		}
		catch (Exception e)
		{
			MessageLogger.exceptionGeneral(59, e);
			throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
		}
	}

	public static void sendControlEvent( IData evt, String nsn)
	  throws ProcessException
	{
		if (!JMSUtils.isMessagingEnabled)
		{
			publishLocalEvent(evt, nsn);
			return;
		}
               insertJMSPubProperties(null, "PERestartTopic", evt, nsn, true);
               try
		{
			TransportManager.send("JMS","PERestartTopic",nsn,evt);
		}
		catch (Exception e)
		{
			MessageLogger.exceptionGeneral(59, e);
			throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
		}
	}

	/**
	 * Since mid is already known in the test harness, we broadcast to the testharness topic (no subscription)
	 * The message is sent via JMS to the test harness broadcast topic.
	 */
	public static void broadcastTestHarnessEvent(String mid, IData evt)
	  throws ProcessException
	{
               // The properties name the document sent, as every other sender's do.
               insertJMSPubProperties(null, "PETestHarnessTopic", evt, "wm.prt.debug:ProcessComplete", true);
               try
		{
			TransportManager.send("JMS","PETestHarnessTopic","wm.prt.debug:ProcessComplete",evt);
		}
		catch (Exception e)
		{
			MessageLogger.exceptionGeneral(59, e);
			throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
		}
	}

	public static void publishLocalEvent( IData evt, String nsn)
	  throws ProcessException
	{
		tmSend(null,null,evt,nsn);
	}

	/**
	 * Publish the event to the given destination.
	 * @param evt
	 * @param nsn
	 * @param fd
	 * @param output
	 * @throws ProcessException
	 */
	public static void publish( IData evt, String nsn, PRTFragmentDef fd, PRTPublishedDocOutputDef output)
	  throws ProcessException
	{
		boolean usesJMS = fd.usesJMS;

		String destination = null;
		String connectionAlias = null;
		// An explicit output definition wins for destination and alias; the destination may still
		// be null and is then resolved later from the event type or the model's input trigger.
		if (output != null)
		{
			// The publisher has specified the destination and the connection alias which is to be used for publish, so use that
			destination = output.destination; // it can be null
			connectionAlias = output.connectionAlias;
		}
		
		// When no alias was given, one is derived from the fragment's input trigger.
		if ( connectionAlias == null )
		{
		  // Try getting the connection alias from the trigger name
		  connectionAlias = JMSUtils.getJMSAliasConnection( fd.inputTriggerName );
		}
		
		publish(evt, nsn, usesJMS, fd.getModelIdentifier(), connectionAlias, destination);
	}
	
	/**
	 * Publish to the given JMS destination, or locally if JMS is not used.
	 * The non-transactional connection alias is used for the JMS publish.
	 * @param evt
	 * @param nsn
	 * @param usesJMS
	 * @param modelIdentifier
	 * @param connectionAlias
	 * @param jmsDestination
	 * @throws ProcessException
	 */
	public static void publish(IData evt, String nsn, boolean usesJMS, ModelIdentifier modelIdentifier, String connectionAlias, String jmsDestination)
	  throws ProcessException
	{
		
		if (usesJMS)
		{
			String destination = jmsDestination;
			// these fragment event types use the non-transactional connection alias
			if (nsn.equals("wm.prt.dispatch:CallActivityStart") ||
				nsn.equals("wm.prt.dispatch:SubprocessStart") )
			{
        			destination = JMSUtils.getSubscriptionQueueName(modelIdentifier);
        			connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
			}
			else if ( nsn.equals("wm.prt.dispatch:ProcessTransition") ||
					nsn.equals("wm.prt.dispatch:CallActivityReturn") ||
					nsn.equals("wm.prt.dispatch:SubprocessReturn") ||
					nsn.equals("wm.prt.dispatch:SubprocessDone") )
			{
				destination = JMSUtils.getTransitionQueueName(modelIdentifier) ;
				connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
			}
			else
			{
				// if destination was provided, use it,
				// otherwise use the destination of the model's input trigger;
				// the given alias is kept (none: the non-transactional one)
			  if ( destination == null )
			  {
			    destination = getJMSDestination(modelIdentifier);
			  }
			}
			
			// The routing properties must be written into the event before sending, because the
			// transport reads destination and alias from the event itself; the destination type
			// here is always QUEUE.
			insertJMSPubProperties(connectionAlias, destination, evt, nsn, false);
			tmSend(destination,"JMS",evt,nsn);
		}
		else
		{
			// Without JMS the event is sent with no destination or transport, the same path
			// publishLocalEvent takes.
			tmSend(null,null,evt,nsn);
		}
	}
	
	public static String getJMSDestination(ModelIdentifier modelIdentifier)
	{
	      String destJMS = null;
        // Looks at the first fragment of the model only; its input trigger decides the
        // destination.
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
        String inputTriggerName = frag.getInputTriggerName();
        if (inputTriggerName != null)
        {
          // Only a JMS trigger carries destination filter pairs; any other trigger kind, or a
          // missing input trigger, falls through to the subscription queue default.
          NSTrigger trigger = (NSTrigger)(Object)Namespace.current().getNode(inputTriggerName);
          if ((Object)trigger instanceof JMSTrigger)
          {
            JMSTrigger jmsTrig = (JMSTrigger)(Object)trigger;
            ArrayList<JMSDestinationFilterPair> filterPairs = jmsTrig.getDestinationFilterPairs();
            if (filterPairs.size() > 0)
            {
              Iterator<JMSDestinationFilterPair> fpIter = filterPairs.iterator();
              JMSDestinationFilterPair fp = null;
              // Takes the destination of the first non-null pair and stops; later pairs are
              // ignored even if that first destination name is null, in which case the default
              // below still applies.
              while (fpIter.hasNext() && fp == null)
              {
                fp = fpIter.next();
                if (fp != null)
                {
                  destJMS = fp.getDestinationName();
                }
              }
            }
          }
        }
        // Default when no trigger destination was found: the model's subscription queue.
        if (destJMS == null)
        {
          destJMS = JMSUtils.getSubscriptionQueueName(modelIdentifier);
        }
        return destJMS;
	}

	/**
	 * Default publish using non-transactional connection factory
	 * @param evt
	 * @param nsn
	 * @param usesJMS
	 * @param modelIdentifier
	 * @param jmsDestination
	 * @throws ProcessException
	 */
	public static void publish( IData evt, String nsn, boolean usesJMS, ModelIdentifier modelIdentifier, String jmsDestination)
	  throws ProcessException
	{
	  publish(evt, nsn, usesJMS, modelIdentifier, null, jmsDestination);
	}

	public static void reply( IData src, IData evt, String nsn)
	  throws ProcessException
	{
		// a request that came over JMS is answered over JMS
		tmReply(src, JMSUtils.triggeredByJMS() ? TransportManager.JMS : null, evt, nsn);
	}

	public static void sendTx( String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String sourceStep, String sourceServer, String targetStep, String JMSDestination, IData pipe, boolean vol, boolean inputExec, Integer stepIter)
	  throws ProcessException
	{
		sendTx(pid, modelIdentifier, frag, sourceStep, sourceServer, targetStep, JMSDestination, pipe, vol, false, inputExec, stepIter);
	}

	public static void sendTx( String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String sourceStep, String sourceServer, String targetStep, String JMSDestination, IData pipe, boolean vol, boolean deadPath, boolean inputExec, Integer stepIter)
	  throws ProcessException
	{
		// Dead-path transitions are logged under a different message number than live ones; the
		// event itself differs only in its DeadPath flag.
		if (!deadPath)
		{
			MessageLogger.logExecution(modelIdentifier, pid, 5, 
			55, pid, sourceStep, targetStep);
		}
		else
		{
			MessageLogger.logExecution(modelIdentifier, pid, 5, 
			60, pid, sourceStep, targetStep);			
		}
		IData evt = IDataFactory.create();
		IDataCursor evtCursor = evt.getCursor();
		IDataUtil.put(evtCursor,"ProcessInstanceID",pid);
		IDataUtil.put(evtCursor,"ProcessModelID",modelIdentifier.getModelId());
		IDataUtil.put(evtCursor,"ProcessModelVersion",modelIdentifier.getModelVersion());
		IDataUtil.put(evtCursor,"SourceStepID",sourceStep);
		IDataUtil.put(evtCursor,"TargetStepID",targetStep);
		IDataUtil.put(evtCursor,"SourceServerID",sourceServer);
		IDataUtil.put(evtCursor,"DeadPath",deadPath);
		IDataUtil.put(evtCursor,"InputExec", inputExec);
		// If performance collection enabled, put stepIter in the doc.
		if (PerformanceCollector.isPerfCollectionEnabled() && stepIter != null)
		{
			IDataUtil.put(evtCursor, "StepIteration", stepIter);
		}

		if (pipe != null)
		{
			try
			{
				// The pipeline travels as an encoded byte array; if encoding fails the error is
				// logged and thrown, since the caller has already counted the transition's track.
				IDataUtil.put(evtCursor,"Pipeline",IDataCodingUtil.binEncode(pipe));
			}
			catch (Exception e)
			{
				MessageLogger.exceptionExecutionStep(pid, sourceStep, stepIter, 57, e, new Object[]{pid, sourceStep, targetStep});
				evtCursor.destroy();
				throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_ENCODE, "Pipeline");
			}
		}
		else
		{
			// A missing pipeline is sent as an empty byte array rather than left out, so receivers
			// always find a Pipeline entry.
			IDataUtil.put(evtCursor,"Pipeline",new byte[0]);
		}

		// determine the transport, either jms or null
		String transport = null;
		if (frag.usesJMS)
		{
			// A JMS transition with no explicit destination goes to the model's transition queue.
			if (JMSDestination == null)
			{
				JMSDestination = JMSUtils.getTransitionQueueName(modelIdentifier);
			}
			insertJMSTxProperties(targetStep, JMSDestination, evtCursor);
			transport = "JMS";
		}
		// The cursor is released before sending; the properties above must all be written first.
		evtCursor.destroy();
		// The start time, keyed by "source-target" (for example "S1-S4"), is recorded before the
		// send, as the receiver may record the end before the send returns; a transition whose send
		// fails stays incomplete.
		if (PerformanceCollector.isPerfCollectionEnabled() && stepIter != null)
		{
			PerformanceCollector.addTransitionStartTime(pid, sourceStep + "-" + targetStep, stepIter, modelIdentifier, new Date());
		}
		if (vol)
		{
			// Volatile transitions use a separate event name so they can be dispatched apart from
			// normal ones; without JMS the transport is null and the send is local.
			tmSend(targetStep,transport,evt,"wm.prt.dispatch:ProcessTransitionVol");
		}
		else
		{
			tmSend(targetStep,transport,evt,"wm.prt.dispatch:ProcessTransition");
		}
	}

	/**
	 * Insert JMS properties
	 * @param tgt
	 * @param JMSDestination
	 * @param evtCursor (of the event document)
	 */
	private static void insertJMSTxProperties(String tgt, String JMSDestination, IDataCursor evtCursor)
	{
	// Transitions always use the non-transactional connection alias
		String connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";

		// Pass the connection alias and destination name with the event
		IDataUtil.put(evtCursor,"connectionAliasName",connectionAlias);
		// The destination is passed inside the event under this key, together with JMS properties
		// the transport uses to select transitions by type and target step.
		IDataUtil.put(evtCursor,"_PRT_SUPER_SECRET_JMS_DESTINATION_KEY", JMSDestination);

		// Set the JMS properties up
		IData jmsProps = IDataFactory.create();
		IDataCursor propCursor = jmsProps.getCursor();
		IDataUtil.put(propCursor,"type","Transition");
		IDataUtil.put(propCursor,"TargetStepID",tgt);
		propCursor.destroy();

		IDataUtil.put(evtCursor, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", jmsProps);

	}

	/**
	 * Insert JMS properties
	 * @param connectionAlias
	 * @param destination
	 * @param evt the event document
	 * @param nsn
	 * @param asBroadcast
	 */
	private static void insertJMSPubProperties(String connectionAlias, String destination, IData evt, String nsn, boolean asBroadcast)
	{
		IDataCursor evtCursor = evt.getCursor();
		// A null alias defaults to the non-transactional one, so every published event carries an
		// alias.
		if ( connectionAlias == null )
		{
		  connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
		}

		// Pass the connection alias and destination name with the event
		IDataUtil.put(evtCursor,"connectionAliasName",connectionAlias);
		IDataUtil.put(evtCursor,"_PRT_SUPER_SECRET_JMS_DESTINATION_KEY", destination);
		if (asBroadcast)
		{
			IDataUtil.put(evtCursor,"_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", "TOPIC");
		}
		else
		{
		  IDataUtil.put(evtCursor,"_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", "QUEUE");
		}

		// Set the JMS properties up
		IData jmsProps = IDataFactory.create();
		IDataCursor propCursor = jmsProps.getCursor();
		IDataUtil.put(propCursor,"type",JMSUtils.convertMessageType(nsn));
		// the document sent; a signal's own type is its DocType in the body (JMSUtils.getFilter)
		IDataUtil.put(propCursor,"documentType",nsn);

		propCursor.destroy();


		IDataUtil.put(evtCursor, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", jmsProps);
		evtCursor.destroy();
	}


	/* ---------------------------------------------------------------- */
	/*  TM Interface                                                    */
	/* ---------------------------------------------------------------- */
	private static void tmSend( String dest, String xport, IData evt, String nsn)
	  throws ProcessException
	{
		// Every transport failure is logged and rethrown as ProcessException with the send-error
		// code, so callers see a single exception type.
		try
		{
			TransportManager.send(xport,dest,nsn,evt);
		}
		catch (Exception e)
		{
			MessageLogger.exceptionGeneral(59, e);
			throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
		}
	}

	private static void tmReply( IData src, String xport, IData evt, String nsn)
	  throws ProcessException
	{
		try
		{
			TransportManager.reply(xport,src,nsn,evt);
		}
		catch (Exception e)
		{
			MessageLogger.exceptionGeneral(59, e);
			throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
		}
	}


	/**
	  * Post a EDA event to the transport, throwing the provided event
	  * 
	  * @param evt The EDA event to throw.
	  * @param frag The step frag definition that holds the EDA event to throw.
	  * @param stepId The step id that holds the EDA event to throw.
	  * @throws ProcessException Processing Failure
	  */
	public static void publishEDAEvent( IData evt, PRTFragmentDef frag, String stepId)
	  throws ProcessException
	{
	  String namespaceName = null;
	  String localName = null;
	  String documentTypeName = null;

	  BaseStep step = frag.getStep(stepId);
	  // A step that does not throw a message leaves the event names null; the event is then still
	  // sent, with "{null}null" as its type name and a null document type.
	  if(step instanceof IMessageThrow){
	    IMessageThrow msgThrow = (IMessageThrow)step;
	    String edaEventName = msgThrow.getEdaEventName();

	    namespaceName = EDAUtils.getEDAEventNS(edaEventName);
	    localName = EDAUtils.getEDAEventLocalName(edaEventName);
	    documentTypeName = msgThrow.getDocType();    
	  }
	  
	  insertEDAPubProperties(evt, namespaceName, localName);
	  tmSend(null,"EDA",evt,documentTypeName);
	}
	
	/**
	 * Publish the EDA process change event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessInstanceChange(ModelIdentifier modelIdentifier,
	    String pid, int status, ProcessData stack, int eventLoggingLevel){
	  // Nothing is built or sent unless EDA publishing is enabled globally and the logging level
	  // allows this event kind; each publishEDA method applies the same gate with its own level
	  // check.
	  if( InstanceManager.isPublishEDAEvents() ==  false || 
	      EDAUtils.isPublishProcessChangeEvents(eventLoggingLevel) == false){
	    return;
	  }
	  
	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessInstanceChange");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessInstanceChange", 
	      createProcessInstanceChangeEvent(modelIdentifier,pid,Storage.getCustomID(pid),status,stack));
	  evtCur.destroy();

	  // Send failures are logged and swallowed so that a failed EDA notification never interrupts
	  // process execution; the same pattern holds in every publishEDA method.
	  try{
	    // The full event is only formatted for the log when execution logging at level 8 or model
	    // logging is on, since formatting the document costs time.
	    if( JL.isLogExecutionEnabled(8) || 
	        InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,62, pid, MiscUtils.formatIData(evt));
	    }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessInstanceChange");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecution(pid, 61, exc, new Object[]{pid,null});
	  }
	}
	
	/**
	 * Publish the EDA process step change event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessStepInstanceChange(ModelIdentifier modelIdentifier,
	      String pid, String sid, Integer stepIter, int status, int eventLoggingLevel){
	  publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, stepIter, status, null, null, eventLoggingLevel);
	}
	
	/**
        * Publish the EDA process step change event.
        * @param modelIdentifier
        * @param pid
        * @param eventLoggingLevel
        */
	public static void publishEDAProcessStepInstanceChange(ModelIdentifier modelIdentifier,
        String pid, String sid, Integer stepIter, int status, List<LoggedDocument> loggedFields, IData pipe, int eventLoggingLevel)
	{
	  if( InstanceManager.isPublishEDAEvents() == false || 
	    EDAUtils.isPublishStepChangeEvents(eventLoggingLevel) == false){
	    return;
	  }
	  
	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessStepInstanceChange");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessStepInstanceChange", 
	      createProcessStepInstanceChangeEvent(modelIdentifier,pid,sid,stepIter,status,Storage.getCustomID(pid),loggedFields,pipe));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,63, pid, sid, MiscUtils.formatIData(evt));
	  }
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessStepInstanceChange");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 61, exc, new Object[]{pid,sid});
	  }
	}

	/**
	 * Publish the EDA process step loop change event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessStepLoopInstanceChange(ModelIdentifier modelIdentifier,
	    String pid, String sid, Integer stepIter, Integer loopIter, int status, List<LoggedDocument> loggedFields, IData pipe, int eventLoggingLevel){
	  if( InstanceManager.isPublishEDAEvents() == false || 
	      EDAUtils.isPublishStepLoopChangeEvents(eventLoggingLevel) == false){
	    return;
	  }

	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessStepLoopInstanceChange");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessStepLoopInstanceChange", createProcessStepLoopInstanceChangeEvent(modelIdentifier,pid,Storage.getCustomID(pid),sid,stepIter,loopIter,status,loggedFields,pipe));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,64, pid, sid, MiscUtils.formatIData(evt));
	  }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessStepLoopInstanceChange");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 61, exc, new Object[]{pid,sid});
	  }
	}

	/**
	 * Publish the EDA process step instance transition event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessStepInstanceTransition(ModelIdentifier modelIdentifier,
	    String pid, String sourceStepId, Integer sourceStepIter, String targetStepId, int eventLoggingLevel){
	  if( InstanceManager.isPublishEDAEvents() == false || 
	      EDAUtils.isPublishStepTransitionEvents(eventLoggingLevel) == false){
	    return;
	  }

	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessStepInstanceTransition");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessStepInstanceTransition", 
	      createProcessStepInstanceTransitionEvent(modelIdentifier,pid,Storage.getCustomID(pid),sourceStepId,sourceStepIter,targetStepId));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,65, pid, sourceStepId, MiscUtils.formatIData(evt));
	  }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessStepInstanceTransition");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecutionStep(pid, sourceStepId, sourceStepIter, 61, exc, new Object[]{pid,sourceStepId});
	  }
	}
	
	/**
	 * Publish the EDA process instance log custom Id event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param customId
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessInstanceLogCustomId(ModelIdentifier modelIdentifier, 
	    String pid, String customId, int eventLoggingLevel){
	  if( InstanceManager.isPublishEDAEvents() == false || 
	      EDAUtils.isPublishLogCustomIdEvents(eventLoggingLevel) == false){
	    return;
	  }

	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessInstanceLogCustomId");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessInstanceLogCustomId", 
	      createProcessInstanceLogCustomIdEvent(modelIdentifier,pid,customId));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,66, pid, MiscUtils.formatIData(evt));
	  }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessInstanceLogCustomId");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecution(pid, 61, exc, new Object[]{pid,null});
	  }
	}

	/**
	 * Publish the EDA process instance log message  event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param sid
	 * @param stepIter
	 * @param briefMessage
	 * @param fullMessage
	 * @param type
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessInstanceLogMessage(ModelIdentifier modelIdentifier, String pid,
	    String sid, Integer stepIter, String briefMessage, String fullMessage, String type, int eventLoggingLevel){
	  if( InstanceManager.isPublishEDAEvents() == false ||
	      EDAUtils.isPublishLogMessageEvents(eventLoggingLevel) == false){
	    return;
	  }

	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessInstanceLogMessage");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessInstanceLogMessage", 
	      createProcessInstanceLogMessageEvent(modelIdentifier, pid, Storage.getCustomID(pid), sid, stepIter, briefMessage, fullMessage, type));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,67, pid, MiscUtils.formatIData(evt));
	  }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessInstanceLogMessage");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecution(pid, 61, exc, new Object[]{pid,null});
	  }
	}

	/**
	 * Publish the EDA process instance error event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param errorMessage
	 * @param errorStackTrace
	 * @param serviceName
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessInstanceError(ModelIdentifier modelIdentifier, String pid,
	    String errorMessage, String errorStackTrace, String serviceName, int eventLoggingLevel){
	  if( InstanceManager.isPublishEDAEvents() == false ||
	      EDAUtils.isPublishErrorEvents(eventLoggingLevel) == false){
	    return;
	  }

	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessInstanceError");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessInstanceError", 
	      createProcessInstanceErrorEvent(modelIdentifier, pid, Storage.getCustomID(pid), errorMessage, errorStackTrace, serviceName));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,68, pid, MiscUtils.formatIData(evt));
	  }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessInstanceError");
	  }catch(ProcessException exc){
	    // Error events use the extended logging overload with two extra flags, unlike the other
	    // EDA events.
	    MessageLogger.exceptionExecution(pid, 61, exc, true, false, new Object[]{pid,null});
	  }
	}

	/**
	 * Publish the EDA process step instance error event.
	 * @param modelIdentifier
	 * @param pid 
	 * @param sid
	 * @param stepIter
	 * @param errorMessage
	 * @param errorStackTrace
	 * @param serviceName
	 * @param eventLoggingLevel
	 */
	public static void publishEDAProcessStepInstanceError(ModelIdentifier modelIdentifier, String pid,
	    String sid, Integer stepIter, String errorMessage, String errorStackTrace, String serviceName, int eventLoggingLevel){
	  if( InstanceManager.isPublishEDAEvents() == false ||
	      EDAUtils.isPublishStepErrorEvents(eventLoggingLevel) == false){
	    return;
	  }

	  IData evt = IDataFactory.create();

	  insertEDAPubProperties(evt, "http://namespaces.softwareag.com/EDA/WebM/Process/2.0", "ProcessStepInstanceError");
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "ns:ProcessStepInstanceError", 
	      createProcessStepInstanceErrorEvent(modelIdentifier, pid, Storage.getCustomID(pid), sid, stepIter, errorMessage, errorStackTrace, serviceName));
	  evtCur.destroy();

	  try{
	    if( JL.isLogExecutionEnabled(8) || 
		InstanceLogger.isModelLogging(modelIdentifier)){
	      MessageLogger.logExecution(modelIdentifier, pid, 8,69, pid, sid, MiscUtils.formatIData(evt));
	  }	    
	    tmSend(null,"EDA",evt,"EventTypes.WebM.Process._2_0:ProcessStepInstanceError");
	  }catch(ProcessException exc){
	    MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 61, exc, true, false, new Object[]{pid,sid});
	    }
	}

	/**
	  * Add the event properties to be published as an EDA event
	  * 
	  * @param evt The ProcessEngine internal event data object where the event
	  *           properties are to be added.
	  * @param namespaceName The Namespace name for the EDA event type name
	  * @param localName The local name for the EDA event type name
	  */
	private static void insertEDAPubProperties(IData evt, String namespaceName, String localName){
	  IDataCursor evtCur = evt.getCursor();
	  IDataUtil.put(evtCur, "eventTypeName",  "{" + namespaceName + "}" + localName);
	  evtCur.destroy();
	}

	/**
	 * Create the body document for EDA ProcessInstanceChange event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param status
	 * @param stack
	 * @return
	 */	private static IData createProcessInstanceChangeEvent(ModelIdentifier modelIdentifier, String pid, String customID, 
	int status, ProcessData stack){
	      // The first fragment may be missing; the model and step docs then leave out their
	      // display names and use the default step type.
	      PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

	      IData event = IDataFactory.create();
	      IDataCursor eventCur = event.getCursor();
	      IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));

	      IData processInstance = createProcessInstanceDoc(pid,true,customID);   
	      String ppid = null; 
	      // The parent section is added only when the process data names a parent instance; the
	      // parent step type string comes from ProcessData and no frag is passed, so the parent
	      // model doc has no display name.
	      if( stack!=null && (ppid=stack.getParentInstance())!=null){
	        IDataCursor processInstanceCur = processInstance.getCursor();
	        IDataUtil.put(processInstanceCur, "ns:Parent", 
	              createParentDoc(stack.getParentModelId(), null, ppid, Storage.getCustomID(ppid), stack.getParentStep(), 
	                        stack.getParentSubprocessStepIter(), stack.getParentSubprocessLoopIter(), null, ProcessData.stepTypeToString(stack.getParentStepType())));
	        processInstanceCur.destroy();
	      }
	      
	      IDataUtil.put(eventCur, "ns:ProcessInstance", processInstance);
	      IDataUtil.put(eventCur, "ns:Status", convertStatusToString(status));
	      eventCur.destroy();
	      return event;
	}

	/**
	 * Create the body document for EDA ProcessStepChange event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param stepIter
	 * @param status
	 * @return
	 */
	private static IData createProcessStepInstanceChangeEvent(ModelIdentifier modelIdentifier, String pid, String sid, 
	      Integer stepIter, int status, String customID, List<LoggedDocument> loggedFields, IData pipe){
	      PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

	      IData event = IDataFactory.create();
	      IDataCursor eventCur = event.getCursor();
	      IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
	      IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));
	      IDataUtil.put(eventCur, "ns:ProcessStepModel", createProcessStepModelDoc(sid,getStepLabel(frag, sid),getStepType(frag, sid)));
	      IDataUtil.put(eventCur, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIter));

	      // Business data is attached only for status codes 1 and 2 and only when fields are
	      // configured; other statuses carry just the model, instance and status.
	      if ( ( loggedFields != null && !loggedFields.isEmpty() ) && (status == AuditStatus.STARTED_INT || status == AuditStatus.COMPLETED_INT) )
	      {
	          // only log the business data for status codes 1 and 2
	          IDataUtil.put(eventCur, "ns:BusinessData", createBusinessDataDoc(loggedFields, pipe));
	      }
	      
	      IDataUtil.put(eventCur, "ns:Status", convertStatusToString(status));
	      eventCur.destroy();
	      return event;
	}

	/**
	 * Create the body document for EDA ProcessStepLoopInstanceChange event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param stepIter
	 * @param loopIter
	 * @param status
	 * @return
	 */
	private static IData createProcessStepLoopInstanceChangeEvent(ModelIdentifier modelIdentifier, String pid,
			String customID, String sid, Integer stepIter, Integer loopIter,
			int status, List<LoggedDocument> loggedFields, IData pipe){
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

		IData event = IDataFactory.create();
		IDataCursor eventCur = event.getCursor();
		IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
		IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));
		IDataUtil.put(eventCur, "ns:ProcessStepModel", createProcessStepModelDoc(sid,getStepLabel(frag, sid),getStepType(frag, sid)));
		IDataUtil.put(eventCur, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIter));
		IDataUtil.put(eventCur, "ns:ProcessStepLoopInstance", createProcessStepLoopInstanceDoc(loopIter));

		// Same rule as the step change event: business data only for status codes 1 and 2 with a
		// non-empty field list.
		if ( ( loggedFields != null && !loggedFields.isEmpty() ) && (status == AuditStatus.STARTED_INT || status == AuditStatus.COMPLETED_INT) )
		{
                    // only log the business data for status codes 1 and 2
		    IDataUtil.put(eventCur, "ns:BusinessData", createBusinessDataDoc(loggedFields, pipe));
                }
		
		IDataUtil.put(eventCur, "ns:Status", convertStatusToString(status));
		eventCur.destroy();
		return event;
	}

	/**
	 * Create the body document for EDA ProcessStepInstanceTransition event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param sourceStepId
	 * @param sourceStepIter
	 * @param targetStepId
	 * @return
	 */
	private static IData createProcessStepInstanceTransitionEvent(ModelIdentifier modelIdentifier, String pid, String customID, 
	    String sourceStepId, Integer sourceStepIter, String targetStepId){
	  PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

	  IData event = IDataFactory.create();
	  IDataCursor eventCur = event.getCursor();
	  IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
	  IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));
	  IDataUtil.put(eventCur, "ns:ProcessSourceStepModel", createProcessStepModelDoc(
	      sourceStepId,getStepLabel(frag, sourceStepId),getStepType(frag, sourceStepId)));
	  IDataUtil.put(eventCur, "ns:ProcessSourceStepInstance", createProcessStepInstanceDoc(sourceStepIter));
	  IDataUtil.put(eventCur, "ns:ProcessTargetStepModel", createProcessStepModelDoc(
	      targetStepId,getStepLabel(frag, targetStepId),getStepType(frag, targetStepId)));
	  eventCur.destroy();
	  return event;
	}

	/**
	 * Create the body document for EDA ProcessInstanceLogCustomId event
	 * @param modelIdentifier
	 * @param pid
	 * @param customId
	 * @return
	 */
	private static IData createProcessInstanceLogCustomIdEvent(ModelIdentifier modelIdentifier, String pid, String customId){
	      PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

	      IData event = IDataFactory.create();
	      IDataCursor eventCur = event.getCursor();
	      IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
	      // Unlike the other events, the instance doc here leaves out the iteration.
	      IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,false,customId));
	      IDataUtil.put(eventCur, "ns:ProcessCustomId", createProcessCustomIdDoc(customId));
	      eventCur.destroy();
	      return event;
	}

	/**
	 * Create the body document for EDA ProcessInstanceLogMessage event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param sid
	 * @param stepIter
	 * @param briefMessage
	 * @param fullMessage
	 * @param type
	 * @return
	 */
	private static IData createProcessInstanceLogMessageEvent(ModelIdentifier modelIdentifier, String pid, 
	    String customID, String sid, Integer stepIter, String briefMessage, String fullMessage, String type){
	  
	  	PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

		IData event = IDataFactory.create();
		IDataCursor eventCur = event.getCursor();
		IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
		IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));   
		IDataUtil.put(eventCur, "ns:ProcessStepModel", createProcessStepModelDoc(sid,getStepLabel(frag, sid),getStepType(frag, sid)));
		IDataUtil.put(eventCur, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIter));
		IDataUtil.put(eventCur, "ns:ProcessActivity", createProcessActivityDoc(briefMessage,fullMessage,type));
		eventCur.destroy();
		return event;
	}

	/**
	 * Create the body document for EDA ProcessInstanceError event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param errorMessage
	 * @param errorStackTrace
	 * @param serviceName
	 * @return
	 */
	private static IData createProcessInstanceErrorEvent(ModelIdentifier modelIdentifier, String pid, String customID,
	      String errorMessage, String errorStackTrace, String serviceName){
	      PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

	  IData event = IDataFactory.create();
	  IDataCursor eventCur = event.getCursor();
	  IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
	  IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));   
	  IDataUtil.put(eventCur, "ns:ProcessError", createProcessErrorDoc(errorMessage, errorStackTrace, serviceName));
	  eventCur.destroy();
	  return event;
	}

	/**
	 * Create the body document for EDA ProcessStepInstanceError event
	 * @param modelIdentifier
	 * @param pid
	 * @param customID
	 * @param sid
	 * @param stepIter
	 * @param errorMessage
	 * @param errorStackTrace
	 * @param serviceName
	 * @return
	 */
	private static IData createProcessStepInstanceErrorEvent(ModelIdentifier modelIdentifier, String pid, String customID, String sid,
	      Integer stepIter, String errorMessage, String errorStackTrace, String serviceName){

	      PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
	  IData event = IDataFactory.create();
	  IDataCursor eventCur = event.getCursor();
	  IDataUtil.put(eventCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
	  IDataUtil.put(eventCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));      
	  IDataUtil.put(eventCur, "ns:ProcessStepModel", createProcessStepModelDoc(sid,getStepLabel(frag, sid),getStepType(frag, sid)));
	  IDataUtil.put(eventCur, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIter));
	  IDataUtil.put(eventCur, "ns:ProcessError", createProcessErrorDoc(errorMessage, errorStackTrace, serviceName));
	  eventCur.destroy();
	  return event;
	}




	/**
	 * Create the basic processModelDoc which is returned to the external system
	 * and the EDA processInstance doc.
	 * @param modelIdentifier
	 * @param frag
	 * @return
	 */
	private static IData createProcessModelDoc(ModelIdentifier modelIdentifier, PRTFragmentDef frag){
	      IData data = IDataFactory.create();
	      IDataCursor dataCur = data.getCursor();
	      IDataUtil.put(dataCur, "ns:ID", modelIdentifier.getModelId());
	      // The display name is optional: omitted when the first fragment cannot be found or has
	      // no model name, while ID and Version are always written.
	      if( frag!=null && frag.getModelName() != null )
	        IDataUtil.put(dataCur, "ns:DisplayName", frag.getModelName());
	      IDataUtil.put(dataCur, "ns:Version", modelIdentifier.getModelVersion());
	      dataCur.destroy();
	      return data;
	}

	/**
	 * Create basic processInstanceDoc which is returned to the external system
	 * and the EDA processInstance doc.
	 * @param pid
	 * @param includeIter
	 * @param customID
	 * @return
	 */
	private static IData createProcessInstanceDoc(String pid, boolean includeIter, String customID){
	      IData data = IDataFactory.create();
	      IDataCursor dataCur = data.getCursor();
	      // The published ID and iteration are both derived from pid through AuditLogging, so pid
	      // must be in the form AuditLogging can split.
	      IDataUtil.put(dataCur, "ns:ID", AuditLogging.getProcessID(pid));
              if (includeIter)
              {
                // getIteration must not return null here, since toString is called on its result
                // directly.
                IDataUtil.put(dataCur, "ns:Iteration", AuditLogging.getIteration(pid).toString());
              }
              // The display name is left out for a null or empty custom ID rather than published
              // blank.
              if (StringUtils.neitherNullNorEmpty(customID))
              {
                IDataUtil.put(dataCur, "ns:DisplayName", customID);  
              }
              dataCur.destroy();
	      return data;
	}

	/**
	 * Create basic parentDoc which is returned to the external system
	 * and the EDA processInstance doc.
	 * @param modelIdentifier
	 * @param frag
	 * @param pid
	 * @param customID
	 * @param sid
	 * @param stepIter
	 * @param stepLoopIter
	 * @param stepLabel
	 * @param stepType
	 * @return
	 */
        private static IData createParentDoc(ModelIdentifier modelIdentifier, PRTFragmentDef frag,
                      String pid, String customID, String sid, Integer stepIter, Integer stepLoopIter, String stepLabel,
                      String stepType){
              IData data = IDataFactory.create();
              IDataCursor dataCur = data.getCursor();
              // The frag here may be null, which drops the model display name; callers pass the
              // step label and type directly, since there is no fragment to read them from.
              IDataUtil.put(dataCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier,frag));
              IDataUtil.put(dataCur, "ns:ProcessInstance", createProcessInstanceDoc(pid,true,customID));
              IDataUtil.put(dataCur, "ns:ProcessStepModel", createProcessStepModelDoc(sid,stepLabel,stepType));
              IDataUtil.put(dataCur, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIter));
              IDataUtil.put(dataCur, "ns:ProcessStepLoopInstance", createProcessStepLoopInstanceDoc(stepLoopIter));
              dataCur.destroy();
              return data;
        }
	
	/**
	 * Create basic processStepModelDoc which is returned to the external system
	 * and the EDA processInstance doc.
	 * @param sid
	 * @param stepLabel
	 * @param stepType
	 * @return
	 */
	private static IData createProcessStepModelDoc(String sid, String stepLabel, String stepType){
	      IData data = IDataFactory.create();
	      IDataCursor dataCur = data.getCursor();
	      IDataUtil.put(dataCur, "ns:ID", sid);
	      // A null label omits the display name; the step type is always written, defaulting to
	      // "Step" through getStepType.
	      if( stepLabel != null )
	        IDataUtil.put(dataCur, "ns:DisplayName", stepLabel);
	      IDataUtil.put(dataCur, "ns:StepType", stepType);
	      dataCur.destroy();
	      return data;
	}

	/**
	 * Create basic processStepInstanceDoc which is returned to the external system
	 * and the EDA processInstance doc.
	 * @param iteration
	 * @return
	 */
	private static IData createProcessStepInstanceDoc(Integer iteration){
	      IData data = IDataFactory.create();
	      IDataCursor dataCur = data.getCursor();
	      // The iteration is stored even when null, unlike the optional display names.
	      IDataUtil.put(dataCur, "ns:Iteration", iteration);
	      dataCur.destroy();
	      return data;
	}

	/**
	 * Create basic processSteploopInstanceDoc which is returned to the external system
	 * and the EDA processInstance doc.
	 * @param iteration
	 * @return
	 */
	private static IData createProcessStepLoopInstanceDoc(Integer iteration){
              IData data = IDataFactory.create();
              IDataCursor dataCur = data.getCursor();
              IDataUtil.put(dataCur, "ns:Iteration", iteration);
              dataCur.destroy();
              return data;
	}

	/**
	* Create basic processBusinessDataDoc which is returned to the external system
	* and the EDA processInstance doc.
	* @param loggedFields
	* @param pipe
	* @return IData or null if no loggedFields or pipe specified
	*/
	private static IData createBusinessDataDoc(List<LoggedDocument> loggedFields, IData pipe){
        
	    // Returns null when there is nothing to pick or no pipeline to pick from; the step-change
	    // builders already guard on a non-empty list, so in practice a null pipe is what yields an
	    // absent ns:BusinessData value here.
	    if ( (loggedFields == null || loggedFields.isEmpty()) || pipe == null )
	    {
	        return null;
	    }
	  
	    IData data = IDataFactory.create();
	    IDataCursor dataCur = data.getCursor();
	    IDataCursor pipeCur = pipe.getCursor();

	    Object pipeElement;
            IData logDoc;
	    for (LoggedDocument loggedDocument : loggedFields)
	    {
	        // Step 1 - Get the appropriate pipeline element
	        // If LoggedDocument name is the special value "ScalarData" then it may be
	        // adding some LoggedField objects to the output pipeline
	        if ( "ScalarData".equals(loggedDocument.getName()) )
	        {
	            // The special name "ScalarData" means the logged fields sit directly at the top of
	            // the pipeline, so the whole pipeline is filtered rather than one named child.
	            pipeElement = pipe;
                }
	        else
	        {
	            // A name missing from the pipeline, or bound to something that is neither IData
	            // nor IData[], contributes nothing to the business data.
	            pipeElement = IDataUtil.get(pipeCur, loggedDocument.getName());
	        }
                // Step 2 - Grab only the fields of interest as per the logging configuration from
	        // the pipeline element
	        if ( pipeElement instanceof IData)
                {
                    logDoc = getRootLevelLoggedDoc((IData) pipeElement, loggedDocument);
                    if ( logDoc != null )
                    {
                        // add to output in the order found
                        dataCur.insertAfter(loggedDocument.getEventTypeIdLocal(), logDoc);
                    }
                }
                else if(pipeElement instanceof IData[])
                {
                    // The output array keeps the input length, so positions line up with the
                    // source array; an element that filters to null stays null in its slot. A
                    // 3-element input with the middle element null yields [doc, null, doc].
                    IData[] logDocArray = new IData[((IData[])pipeElement).length];
                    for(int i = 0;i<((IData[])pipeElement).length;i++)
                    {
                        logDoc = getRootLevelLoggedDoc(((IData[])pipeElement)[i], loggedDocument);
                        if ( logDoc != null )
                        {
                            logDocArray[i] = logDoc;
                        }
                    }
                    // An array entry is always added, even when every slot is null, unlike the
                    // single-document case above.
                    dataCur.insertAfter(loggedDocument.getEventTypeIdLocal(), logDocArray);
                }
            }
            pipeCur.destroy();
	    dataCur.destroy();
	   
	    return data;
	}
	
        /**
         * Converts the PRT  status code to a String to be included in the
         * EDA event published.
         * @param status
         * @return
         */
        private static String convertStatusToString( int status ){
          // Unknown codes fall back to their decimal text, for example a code 42 with no mapping
          // is published as "42", so the status field is never null.
          String statusStr =  AuditStatus.codeToString(status);
          if( statusStr==null){
                  statusStr = String.valueOf(status);
          }
          return statusStr;
        }
        
        /* 
         * Create a root level doc that contains the root level logged doc element as a child.
         * Add the @name and @xmlns attributes in this root level logged doc.
         */
        private static IData getRootLevelLoggedDoc(IData doc, LoggedDocument loggedDocument){
          IData logDoc = getLoggedDoc(doc, loggedDocument);
          if( logDoc != null ){
            // Write in the root level attributes
            IDataCursor logDocCur = logDoc.getCursor();

            String namespaceTag = "@xmlns";
            // Append the prefix on to the root element 
            if (loggedDocument.getEventTypeIdPrefix() != null) {
                // With a prefix the namespace goes under "@xmlns:prefix", for example prefix "p"
                // gives key "@xmlns:p"; without one it becomes the default "@xmlns".
                namespaceTag = namespaceTag + ':' + loggedDocument.getEventTypeIdPrefix();
            }
            IDataUtil.put(logDocCur, namespaceTag, loggedDocument.getEventTypeIdNamespace());
            IDataUtil.put(logDocCur, "@name", loggedDocument.getName());              
            logDocCur.destroy();          

            return logDoc;
          }else{
            return null;
          }	  
        }
        
        /* 
         * Create a logged version of the original doc by removing all fields which 
         * are not specifically listed in the loggedDoc object.
         */
        private static IData getLoggedDoc(IData doc, LoggedDocument loggedDocument){
          // Null only for a null source doc; any non-null doc gives a non-null, possibly empty,
          // result.
          if( doc==null ){
            return null;	    
          }else{
            IData logDoc = IDataFactory.create();
            IDataCursor logDocCur = logDoc.getCursor();
            List<LoggedElement> fields = loggedDocument.getFields();	    
            for (LoggedElement loggedElement :  fields){
                // Each logged element is looked up by its name as a path, and the result is stored
                // under that same name, so the output mirrors the configured names rather than the
                // source structure.
                Object fieldValue = PRTExpressionEval.getFieldUsingPath(doc, loggedElement.getName()); 
          	// A nested logged document is only recursed into when the value found is itself an
          	// IData; a scalar or array found at that path is dropped.
          	if( loggedElement instanceof LoggedDocument){
          	  if( fieldValue instanceof IData){
          	    IData subDoc = getLoggedDoc((IData)fieldValue, (LoggedDocument)loggedElement);
          	    // A nested doc that exists in the source is always added, even if none of its
          	    // listed fields were present, because getLoggedDoc returns an empty IData rather
          	    // than null for a non-null input.
          	    if( subDoc !=null ){
          		IDataUtil.put(logDocCur, loggedElement.getName(), subDoc);
          	    }                
          	  }
          	}else if( loggedElement instanceof LoggedField){
                  // Only the data field value is logged.
                  // Check value != null to avoid adding empty elements
                  if (fieldValue != null)
                  {
          	      IDataUtil.put(logDocCur, loggedElement.getName(), fieldValue);
                  }
          	}
            }
            logDocCur.destroy();
           	    
            return logDoc;
          }
        }
        
        /**
         * Create basic processCustomIdDoc to be the body of the ProcessInstanceLogCustomId event
         * @param customId
         * @return
         */
        private static IData createProcessCustomIdDoc(String customId){
            IData data = IDataFactory.create();
            IDataCursor dataCur = data.getCursor();
            IDataUtil.put(dataCur, "ns:CustomId", customId);
            dataCur.destroy();
            return data;
        }
        
        /**
         * Create basic processActivityDoc which is returned to the external system
         * and the EDA processInstanceLogMessage doc.
         * @param briefMessage
         * @param fullMessage
         * @param type
         * @return
         */
        private static IData createProcessActivityDoc(String briefMessage, String fullMessage, String type ){
            IData data = IDataFactory.create();
            IDataCursor dataCur = data.getCursor();
            IDataUtil.put(dataCur, "ns:BriefMessage", briefMessage);
            IDataUtil.put(dataCur, "ns:FullMessage", fullMessage);
            IDataUtil.put(dataCur, "ns:Type", type);
            dataCur.destroy();
            return data;
        }

        /**
         * Create basic processErrorDoc which is returned to the external system
         * and the EDA processErrorDoc doc.
         */
        private static IData createProcessErrorDoc( String errorMessage, 
			String errorStackTrace, String serviceName ){
          IData data = IDataFactory.create();
          IDataCursor dataCur = data.getCursor();
          IDataUtil.put(dataCur, "ns:ErrorMessage", errorMessage);
          IDataUtil.put(dataCur, "ns:ErrorStackTrace", errorStackTrace);	  
          IDataUtil.put(dataCur, "ns:ServiceName", serviceName);
          dataCur.destroy();
          return data;
        }

        /**
         * The frag holds the label sought.
         * @param frag
         * @param sid
         * @return
         */
        private static String getStepLabel(PRTFragmentDef frag, String sid){
  	  // Null when the fragment or step is not found, which leads the caller to omit the display
  	  // name.
  	  String stepLabel = null;
  	  if( frag!=null ){
              BaseStep stepDef = frag.getStep(sid);
              if( stepDef != null ){
              	stepLabel = stepDef.getStepLabel();
              }
  	  }
  	  return stepLabel;
        }

        /**
         * The frag holds the type sought.
         * @param frag
         * @param sid
         * @return
         */
        private static String getStepType(PRTFragmentDef frag, String sid){
  	  // Falls back to the generic "Step" when the fragment or the step definition cannot be found,
  	  // so a step type is always published.
  	  String stepType = "Step";
  	  if( frag!=null ){
              BaseStep stepDef = frag.getStep(sid);
              if( stepDef != null ){
              	stepType = stepDef.getStepType();
              }
  	  }
  	  return stepType;
        }
}
