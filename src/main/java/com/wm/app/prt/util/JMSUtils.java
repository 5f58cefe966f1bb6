/*
 * Unpacks incoming JMS envelopes (a pipeline holding JMSMessage, or the message itself, with
 * header, properties and body, and body/data inside) and builds the same shape for outgoing
 * messages. It also wraps server JMS and admin calls used when the process engine starts. getPipe
 * and getPipeNoHeader first ask triggeredByJMS whether the running service came from a non-EDA JMS
 * trigger, and only then replace the pipeline with body/data. init() reads the
 * PE_NONTRANSACTIONAL_ALIAS report and sets the shared isMessagingEnabled flag. It then creates
 * PEBroadcastTopic and PERestartTopic through the JNDI or broker path and enables the broadcast
 * and restart triggers.
 */
package com.wm.app.prt.util;

import com.webmethods.jms.admin.WmJMSAdmin;
import com.webmethods.jms.admin.WmJMSAdminException;
import com.webmethods.jms.admin.WmJMSAdminFactory;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSRoutingRule;
import com.wm.passman.PasswordManagerException;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;
import com.wm.util.security.WmSecureString;

import java.util.Iterator;
import java.util.List;

/**
   Class JMSUtils - Repackage the incoming and outgoing envelope of JMS.
   Also some of wrapper method of Proprietary Interface.
   */
public final class JMSUtils 
{
	/**
	 * Set by init() from the non-transactional alias report: false when the alias is disabled
	 * ("enabled" false) or has no report; when false, init() leaves the broadcast and restart
	 * triggers alone and control events are published locally (EventPublish).
	 */
	public static boolean isMessagingEnabled = true;

    /**
     * Holds only static helpers, so instances are never created.
     */
    private JMSUtils()
    {
    }

    // Check if this is a JMS message, and if so, return the Document payload
    public static IData getPipe(IData pipe)
    {
	    // Both conditions must hold: a JMS trigger started the service and the pipe carries
	    // body/data. The result is that data document with the JMS header added under "_env";
	    // otherwise the caller's pipeline comes back unchanged.
	    if (isJMSMessage(pipe)) {
		    return getJMSBodyData(pipe);
	    } else {
		    return pipe;
	    }
    }
    
    // Check if this is a JMS message, and if so, return the Document alone without header data
    public static IData getPipeNoHeader(IData pipe)
    {
	    // Same decision as getPipe, but the returned document has no "_env" entry, so document
	    // processing sees only the payload.
	    if (isJMSMessage(pipe)) {
		    // only return the document data and no header data
		    return getJMSBodyDataOnly(pipe);
	    } else {
		    return pipe;
	    }
    }
    
    /**
     * The trigger check comes first, so the pipeline is only inspected for an invocation started
     * by a JMS trigger. A JMS-triggered pipe with no body/data is still treated as a plain
     * pipeline.
     */
    private static boolean isJMSMessage(IData pipe) {
	    boolean isJMSMessage = false;
	    if (triggeredByJMS() == true) {
		    if (getJMSBodyDataOnly(pipe) != null) {
			isJMSMessage = true;
		    }
	    }
	    return isJMSMessage;
    }
    
	/**
	 * Returns the connection alias of the named trigger only when its namespace node is a
	 * JMSTrigger; a null name or any other node (instanceof is false for null) gives null.
	 */
	public static String getJMSAliasConnection(String triggerName) {
		String jmsConnectionAlias = null;
		if (triggerName != null) {
			NSTrigger trigger = (NSTrigger)Namespace.current().getNode(triggerName);
			if (trigger instanceof JMSTrigger) {
				// check "jmsConnection"
				jmsConnectionAlias = ((JMSTrigger)trigger).getAliasName();
			}
		}
		return jmsConnectionAlias;
	}
	
    /**
     * The trigger name comes from the current invocation; with no trigger the result is false. Any
     * node that is not a dispatcher Trigger counts as JMS, except a JMSTrigger whose first routing
     * rule calls wm.prt.dispatch:handleEDAEvent.
     */
    public static boolean triggeredByJMS()
    {
        boolean triggeredByJMS = false;
        String triggerName = IntegrationServer.getTriggerName();
        if (triggerName != null) {
            NSTrigger trigger = (NSTrigger)Namespace.current().getNode(triggerName);
            triggeredByJMS = !(trigger instanceof Trigger);
            if (trigger instanceof JMSTrigger) {
                // check the routing service
                JMSTrigger jmsTrig = (JMSTrigger)trigger;
                // Only the rule at index 0 is consulted; later rules that route to handleEDAEvent
                // do not change the result.
                if (jmsTrig.getRoutingRules().size() > 0) {
                    JMSRoutingRule routingRule = (JMSRoutingRule)jmsTrig.getRoutingRules().get(0);
                    if (routingRule.getServiceName() != null && 
                        routingRule.getServiceName().getFullName().equals("wm.prt.dispatch:handleEDAEvent")) {
                        // this is an EDA starting point — it isn't a JMS origin
                        triggeredByJMS = false;
                    }
                }
            }
        }
        return triggeredByJMS;
    }
    
	/**
	 * Applies the same decision as triggeredByJMS to a trigger named by the caller rather than the
	 * one running the current service.
	 */
	public static boolean debugTriggeredByJMS(String triggerName)
	{
		boolean triggeredByJMS = false;
		NSTrigger trigger = (NSTrigger)Namespace.current().getNode(triggerName);
		triggeredByJMS = !(trigger instanceof Trigger);
		if (trigger instanceof JMSTrigger) {
			// check the routing service
			JMSTrigger jmsTrig = (JMSTrigger)trigger;
			if (jmsTrig.getRoutingRules().size() > 0) {
				JMSRoutingRule routingRule = (JMSRoutingRule)jmsTrig.getRoutingRules().get(0);
				if (routingRule.getServiceName() != null && 
					routingRule.getServiceName().getFullName().equals("wm.prt.dispatch:handleEDAEvent")) {
					// this is an EDA starting point — it isn't a JMS origin
					triggeredByJMS = false;
				}
			}
		}
		return triggeredByJMS;
	}
    
    /**
     * Returns the source of the first routing rule filter that fits the document type, or "" when
     * none fits. Filters starting with "%properties/type/%" (and null filters) are skipped. Any
     * other filter that does not start with the documentType clause is returned at once. A
     * documentType filter must contain the clause for the wrapped type.
     */
    public static String getFilter(String triggerName, boolean isSignal, String dtd)
    {
        if ((triggerName != null) && (dtd != null)) {
            // Signals travel under the Signal document type, with the real type carried inside the
            // body. Example: isSignal with dtd "a:B" needs a filter containing both documentType =
            // "wm.prt.dispatch:Signal" and %body/data/DocType% L_EQUALS "a:B".
            String wrappedDoc = isSignal ? "wm.prt.dispatch:Signal" : dtd;
            String dtdStr = "%properties/documentType% = \"" + wrappedDoc +"\"";
            try {
                JMSTriggerFacade facade = new JMSTriggerFacade(triggerName);
                List routingRules = facade.getRoutingRules();
                Iterator iter = routingRules.iterator();
                while (iter.hasNext()) {
                    JMSRoutingRule rule = (JMSRoutingRule)iter.next();
                    String filter = rule.getFilter().getSource();
                    if ((filter != null) && !filter.startsWith("%properties/type/%")) {
                        if (!filter.startsWith("%properties/documentType%")) {
                            // routing rule based on recordId or any other sort of filtering
                            return filter;
                        } else if (filter.indexOf(dtdStr) != -1) {
                            if (!isSignal) {
                                return filter;
                            } else {
                                String innerDoc = "%body/data/DocType% L_EQUALS \"" + dtd +"\"";
                                if (filter.indexOf(innerDoc) != -1) {
                                    return filter;
                                }
                            }
                        }
                    }
                }
            } catch (JMSSubsystemException e) {
                // A failure to load the trigger's rules is reported the same way as no match, with
                // the empty string.
                return "";
            }
            return "";
        } else {
            return "";
        }
    }

    // convert the business process message types to shorter versions for reporting.
    public static String convertMessageType(String nsn)
    {
	// Unlisted names come back unchanged, e.g. "wm.prt.model:QoSChange" becomes "QoS" while "x:Y"
	// stays "x:Y". nsn must not be null because equals is called on it.
	String messageType = nsn;

	if (nsn.equals("wm.prt.dispatch:CallActivityStart")) {
	    messageType = "CallActivityStart";
	} else if (nsn.equals("wm.prt.dispatch:CallActivityReturn")) {
	    messageType = "CallActivityReturn";
	} else if (nsn.equals("wm.prt.dispatch:SubprocessStart")) {
            messageType = "SubprocessStart";
        } else if (nsn.equals("wm.prt.dispatch:SubprocessReturn")) {
            messageType = "SubprocessReturn";
        } else if (nsn.equals("wm.prt.dispatch:SubprocessDone")) {
            messageType = "SubprocessDone";
        } else if (nsn.equals("wm.prt.model:QoSChange")) {
            messageType = "QoS";
        } else if (nsn.equals("wm.prt.status:ChangeCommand")) {
            messageType = "Status";
        } else if (nsn.equals("wm.prt.status:Restart")) {
            messageType = "Restart";
        } else if (nsn.equals("wm.prt.status:ChangeCommandBulk")) {
            messageType = "BulkStatus";
        } else if (nsn.equals("wm.prt.model:EnableRequest")) {
            messageType = "Enable";
        } else if (nsn.equals("wm.prt.status:CancelProcessTimer")) {
           messageType = "CancelProcessTimer";
        }
	return messageType;
    }

    // On startup handle JMS processing for the PE
    public static void init() throws ProcessException
    {
        String associationType = null;
        boolean isNirvana = false;
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        // Every later step depends on this alias; its report decides whether messaging is on and
        // which topic path runs.
        IDataUtil.put(inputCursor, "aliasName", "PE_NONTRANSACTIONAL_ALIAS");
        inputCursor.destroy();
        IData output;
		try {
			output = IntegrationServer.invoke("wm.server.jms:getConnectionAliasReport", input);
			IDataCursor outputCursor = output.getCursor();
			String messagingEnabled = IDataUtil.getString(output.getCursor(), "enabled");
			// Only a literal "false" in any case turns messaging off; a missing "enabled" value
			// gives null, which equalsIgnoreCase treats as not equal, so messaging stays on.
			isMessagingEnabled = !"false".equalsIgnoreCase(messagingEnabled);
			// Kept as a string and parsed below to choose between the JNDI path (0) and the broker
			// path (1).
			associationType = IDataUtil.getString(output.getCursor(), "associationType");
			outputCursor.destroy();
			isNirvana = IDataUtil.getBoolean(output.getCursor(), "isNirvana");
		} catch (ProcessException e) {
			// alias report not available: no messaging, skip the JMS setup
			isMessagingEnabled = false;
			// With no alias report, init ends here, so neither the topics nor the broadcast and
			// restart triggers are touched.
			return;
		}
        // associationType 0 means a JNDI alias and 1 a broker alias; any other value skips topic
        // creation but still reaches the trigger enabling below.
        if (Integer.parseInt(associationType) == 0) {
            // JNDI alias — is it on Nirvana?
            String jndi_jndiAliasName = IDataUtil.getString(output.getCursor(), "jndi_jndiAliasName");
            IData jndipipelineIn = IDataFactory.create();
            IDataCursor jndiCur = jndipipelineIn.getCursor();
            IDataUtil.put(jndiCur, "jndiAliasName", jndi_jndiAliasName);
            IData jndiPipeline;
			try {
				// If the JNDI alias data cannot be read, init returns before enabling the
				// triggers.
				jndiPipeline = IntegrationServer.invoke("wm.server.jndi:getJNDIAliasData", jndipipelineIn);
			} catch (ProcessException e) {
				// JNDI alias data not available, skip the JMS setup
				return;
			}
            String providerUrl = IDataUtil.getString(jndiPipeline.getCursor(), "providerURL");
            // Topics are only created here when the report flagged isNirvana; otherwise the JNDI
            // path creates nothing.
            createJNDITopics(providerUrl, isNirvana);
        } else if (Integer.parseInt(associationType) == 1) {
            // Broker alias
            String brokerHost = null;
            String brokerName = null;
            String clientGroup = null;
            String password = null;
            String user = null;
            String trustStore = null;
            String encrypted = null;
            // The report is fetched again outside the try, so a ProcessException here propagates
            // out of init.
            output = IntegrationServer.invoke("wm.server.jms:getConnectionAliasReport", input);
            IDataCursor outputCursor = output.getCursor();
            brokerHost = IDataUtil.getString(outputCursor, "nwm_brokerHost");
            brokerName = IDataUtil.getString(outputCursor, "nwm_brokerName");
            clientGroup = IDataUtil.getString(outputCursor, "nwm_clientGroup");
            trustStore = IDataUtil.getString(outputCursor, "nwm_truststore");
            encrypted = IDataUtil.getString(outputCursor, "nwm_encrypted");
            user = IDataUtil.getString(outputCursor, "user");
            // The stored password is only looked up when a user is configured; otherwise password
            // stays null and the admin connection is opened without credentials.
            if (StringUtils.neitherNullNorEmpty(user)) {
                password = getIdentityPassword();
            }
            outputCursor.destroy();
            createInternalTopics(brokerHost, brokerName, clientGroup, user, password, trustStore, encrypted);
        }

        // enable the triggers if messaging is enabled
        if (isMessagingEnabled == true) {
        	try {
            	// enable PE broadcast trigger and restart trigger
                JMSTriggerFacade jmsTrigger = new JMSTriggerFacade("wm.prt.status:BroadcastTrigger");
                jmsTrigger.enableTrigger();
                jmsTrigger = new JMSTriggerFacade("wm.prt.status:RestartTrigger");
                jmsTrigger.enableTrigger();
        	} catch (Exception e) {
                // ignore failures to enable the triggers
        	}
        }
    }
    /**
     * Opens an admin connection chosen by what is configured: user plus truststore uses the secure
     * factory call, user alone uses user and password, and no user uses host and broker name only.
     * It creates each internal topic only if it is missing, so repeated startups do not fail on
     * existing topics.
     */
    private static void createInternalTopics(String brokerHost, 
            String brokerName,
            String clientGroup, 
            String user, 
            String password, 
            String trustStore, 
            String encrypted) 
    {
        WmJMSAdmin jmsAdmin = null;
        try {
            try {
                if (StringUtils.neitherNullNorEmpty(user)) {
                    if (StringUtils.neitherNullNorEmpty(trustStore)) {
                        // Boolean.valueOf yields true only for "true" in any case; null or any
                        // other text means no encryption.
                        boolean encryptFlag = (encrypted == null) ? false : Boolean.valueOf(encrypted).booleanValue();
                        jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, "admin", user, password, trustStore, encryptFlag);
                    } else {
                        jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, "admin", user, password);
                    }
                } else {
                    jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName);
                }
                // create the internal topics if they don't already exist
                if (!jmsAdmin.topicExists("PEBroadcastTopic")) {
                    jmsAdmin.createTopic("PEBroadcastTopic");
                }
                if (!jmsAdmin.topicExists("PERestartTopic")) {
                    jmsAdmin.createTopic("PERestartTopic");
                }
            } finally {
                // The connection is closed in finally so it is released even when topic creation
                // throws, before the outer catch logs.
                if (jmsAdmin != null) {
                    jmsAdmin.close();
                }
            }
        } catch (WmJMSAdminException e) {
            // Admin failures are logged as message 831 and also recorded as a JMS startup message
            // for the health check. Execution then continues to the permission update.
            JL.logGeneral(2, 831, 
                    new Object[] { e.getLocalizedMessage()});
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_JMS, 831,
            		ArrayUtils.ary(e.getLocalizedMessage()));
        }
        // update the client group permissions on the internal topics
        updateClientGroupPermissions(brokerHost, brokerName, clientGroup, user, password, trustStore, encrypted);
    }
    // Get the Identity password for the non-transactional messaging alias
    private static String getIdentityPassword()
    {
        // The password handle is derived from the non-transactional alias name, matching the alias
        // that init reads.
        String inHandle = "wm.is.admin.jmsConnectionAlias.PE_NONTRANSACTIONAL_ALIAS";
        WmSecureString pwd = null;
        try {
            pwd = OutboundPasswordManager.retrievePassword(inHandle);
        } catch (PasswordManagerException e) {
            // no password available for inHandle
        }
        // A missing entry or a PasswordManagerException both end as null, which the admin factory
        // then receives as the password.
        if (pwd != null) {
            return new String(pwd.getChars());
        }
        return null;
    }
    // Update the client group permissions for the internal topics
    private static void updateClientGroupPermissions(
            String brokerHost, 
            String brokerName,
            String clientGroup,
            String user, 
            String password, 
            String trustStore, 
            String encrypted) 
    {
        // Connects with the same three-way choice as createInternalTopics and grants the alias's
        // client group send and receive rights on both internal topics.
        WmJMSAdmin jmsAdmin = null;
        try {
            try {
                if (StringUtils.neitherNullNorEmpty(user)) {
                    if (StringUtils.neitherNullNorEmpty(trustStore)) {
                        boolean encryptFlag = (encrypted == null) ? false : Boolean.valueOf(encrypted).booleanValue();
                        jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, "admin", user, password, trustStore, encryptFlag);
                    } else {
                        jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, "admin", user, password);
                    }
                } else {
                    jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName);
                }
                // ensure client group has permissions on the internal topics
                jmsAdmin.addReceivePermission(clientGroup, "PEBroadcastTopic");
                jmsAdmin.addSendPermission(clientGroup, "PEBroadcastTopic");
                jmsAdmin.addReceivePermission(clientGroup, "PERestartTopic");
                jmsAdmin.addSendPermission(clientGroup, "PERestartTopic");
            } finally {
                if (jmsAdmin != null) {
                    jmsAdmin.close();
                }
            }
        } catch (WmJMSAdminException e) {
            JL.logGeneral(2, 832, 
                    new Object[] { e.getLocalizedMessage()});
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_JMS, 832,
            		ArrayUtils.ary(e.getLocalizedMessage()));
        }

    }
    // Create the internal JMS topics, if using a JNDI alias on Nirvana
    private static void createJNDITopics(String providerUrl, boolean isNirvana)
    {
        // Only runs when the JNDI provider is flagged isNirvana. Any exception from NirvanaUtils
        // is ignored, so unlike the broker path no startup message is recorded.
        if (isNirvana) {
            // create the topics in Nirvana
            try {
                NirvanaUtils.createNirvanaDestination("PEBroadcastTopic", providerUrl);
                NirvanaUtils.createNirvanaDestination("PERestartTopic", providerUrl);
            } catch (Exception e) {
                // ignore failures to create the topics
            }
        }
    }

    // Get the body of the JMS message
    public static IData getJMSBodyData(IData pipe)
    {
        // Returns null when the message has no body. Otherwise it returns body/data with the
        // message header stored in it under "_env", so the data document itself is changed.
        IData body = getMessageBody(pipe);
        IData data = null;
        if (body != null) {
            IDataCursor bodyCursor = body.getCursor();
            data = IDataUtil.getIData(bodyCursor , "data");
            bodyCursor.destroy();
           // Add the header data that is stored in the JMS message for use in the PE service
            IData header = getHeader(pipe);
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put(dataCursor, "_env", header);
            dataCursor.destroy();
        }
        return data;
    }
    
    // Get the body data from JMS message and do not add the header for document processing
    private static IData getJMSBodyDataOnly(IData pipe)
    {
        // Reads body/data without touching it; isJMSMessage uses a non-null result as proof that
        // the pipe holds a JMS payload.
        IData body = getMessageBody(pipe);
        IData data = null;
        if (body != null) {
        	IDataCursor bodyCursor = body.getCursor();
            data = IDataUtil.getIData(bodyCursor , "data");
            bodyCursor.destroy();
        }
        return data;
    }
    
    /**
     * Accepts either a pipeline holding "JMSMessage" or the message document itself. Example:
     * {JMSMessage:{body:B}} and {body:B} both yield B.
     */
    private static IData getMessageBody(IData pipe)
    {
        IData body = null;
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();
        if (message == null) {
            message = pipe;
        }
        IDataCursor messageCursor = message.getCursor();
        body = IDataUtil.getIData(messageCursor, "body");
        messageCursor.destroy();
        return body;
    }

    // Get the properties of the JMS message
    public static IData getProperties(IData pipe)
    {
        // Uses the same JMSMessage-or-pipe fallback as getMessageBody and returns null when there
        // is no "properties" entry.
        IData properties = null;
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();
        if (message == null) {
            message = pipe;
        }
        IDataCursor messageCursor = message.getCursor();
        properties = IDataUtil.getIData(messageCursor, "properties");
        messageCursor.destroy();
        return properties;
    }

    // Get the header of the JMS message
    public static IData getHeader(IData pipe)
    {
        // Uses the same fallback and returns the "header" entry or null; getJMSBodyData copies
        // this into "_env".
        IData header = null;
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();
        if (message == null) {
            message = pipe;
        }
        IDataCursor messageCursor = message.getCursor();
        header = IDataUtil.getIData(messageCursor, "header");
        messageCursor.destroy();
        return header;
    }

    // Get the documentType String from a JMS message
    public static String getDocumentType(IData pipe)
    {
        // Unlike the other getters there is no fallback to the pipe, so a bare message document
        // without the JMSMessage wrapper yields null.
        String docType = null;
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();
        if (message != null) {
            IDataCursor messageCursor = message.getCursor();
            IData properties = IDataUtil.getIData(messageCursor, "properties");
            messageCursor.destroy();
            if (properties != null) {
                IDataCursor propertiesCursor = properties.getCursor();
                docType = IDataUtil.getString(propertiesCursor, "documentType");
                propertiesCursor.destroy();
            }
        }
        return docType;
    }

    // Detect if the dataType is an internal event type, i.e. one that doesn't use the flat structure
    public static boolean isInternalEventType(String dataType)
    {
        // Matches the same eleven names that convertMessageType shortens; dataType must not be
        // null.
        boolean isInternal = false;
        if (dataType.equals("wm.prt.model:QoSChange") ||
            dataType.equals("wm.prt.model:EnableRequest") ||
            dataType.equals("wm.prt.dispatch:CallActivityStart") ||
            dataType.equals("wm.prt.dispatch:CallActivityReturn") ||
            dataType.equals("wm.prt.dispatch:SubprocessStart") ||
            dataType.equals("wm.prt.dispatch:SubprocessDone") ||
            dataType.equals("wm.prt.dispatch:SubprocessReturn") ||
            dataType.equals("wm.prt.status:ChangeCommand") ||
            dataType.equals("wm.prt.status:ChangeCommandBulk") ||
            dataType.equals("wm.prt.status:CancelProcessTimer") ||
            dataType.equals("wm.prt.status:Restart")) {
            isInternal = true;
        }
        return isInternal;
    }

    // Construct a JMS message given a flat data document and a document type
    public static IData constructMessage(IData dataDocument, String dataType, IData properties)
    {
        // Internal event types are nested under a key equal to their type name; all other types
        // stay flat. Example: "wm.prt.model:QoSChange" gives body/data =
        // {"wm.prt.model:QoSChange": doc}, while a flat type gives body/data = doc.
        IData data = dataDocument;
        if (isInternalEventType(dataType)) {
            // internal events are packaged the conventional way
            data = IDataFactory.create();
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put(dataCursor, dataType, dataDocument);
            dataCursor.destroy();
        }
        IData body = IDataFactory.create();
        IDataCursor bodyCursor = body.getCursor();
        IDataUtil.put(bodyCursor, "data", data);
        bodyCursor.destroy();

        // Create header
        IData message = IDataFactory.create();
        IDataCursor messageCursor = message.getCursor();
        IData header = IDataFactory.create();
        // Only ProcessTransitionVol messages are marked NON_PERSISTENT; every other type gets an
        // empty header and so the default delivery mode.
        if (dataType.equals("wm.prt.dispatch:ProcessTransitionVol")) {
            IDataCursor headerCursor = header.getCursor();
            IDataUtil.put(headerCursor, "deliveryMode", "NON_PERSISTENT");
            headerCursor.destroy();
        }
        IDataUtil.put(messageCursor, "header", header);
        // The caller's properties document is stored as given, null included.
        IDataUtil.put(messageCursor, "properties", properties);
        IDataUtil.put(messageCursor, "body", body);
        messageCursor.destroy();
        return message;
    }

    // Construct a JMS message given a flat data document
    public static IData constructMessage(IData document)
    {
        // Builds only body/data, with no header or properties, in the shape that
        // getJMSBodyDataOnly and getMessageBody read back.
        IData body = IDataFactory.create();
        IDataCursor bodyCursor = body.getCursor();
        IDataUtil.put(bodyCursor, "data", document);
        bodyCursor.destroy();

        IData message = IDataFactory.create();
        IDataCursor messageCursor = message.getCursor();
        IDataUtil.put(messageCursor, "body", body);
        messageCursor.destroy();
        return message;
    }

    // get the transition queue name last component of destination for service transactional trigger
    public static String getTransitionQueueName(ModelIdentifier modelIdentifier)
    {
        // Slashes in the model id become underscores, e.g. model id "a/b" gives "a_b_TRANSQUEUE".
        return modelIdentifier.getModelId().replace('/','_') + "_TRANSQUEUE";
    }
    // get the subscription queue name last component of destination for subprocess trigger
    public static String getSubscriptionQueueName(ModelIdentifier modelIdentifier)
    {
        // Same rule with the subscription suffix, e.g. "a/b" gives "a_b_SUBQUEUE".
        return modelIdentifier.getModelId().replace('/','_') + "_SUBQUEUE";
    }
    
    /**
     * Reads trigger/enabled from the wm.server.jms:getTriggerReport service. Any exception,
     * including one from a report without a "trigger" document, is reported as disabled (false).
     */
    public static boolean isTriggerEnabled(String triggerName) {
        IData input = IDataFactory.create(new Object[][] { { "triggerName", triggerName } });
        
        try {
            IData getTriggerReport = Service.doInvoke("wm.server.jms", "getTriggerReport", input);

            IDataCursor getTriggerReportCur = getTriggerReport.getCursor();
            IData trigger = IDataUtil.getIData(getTriggerReportCur, "trigger");
            getTriggerReportCur.destroy();
            
            IDataCursor triggerCur = trigger.getCursor();
            boolean enabled = IDataUtil.getBoolean(triggerCur, "enabled");
            triggerCur.destroy();
            
            return enabled;
        } catch (Exception e) {
            return false;
        }
    }
}
