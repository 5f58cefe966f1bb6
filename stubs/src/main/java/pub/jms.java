/* Stand-in for the host: built-in services pub.jms:send and pub.jms:reply, delivering messages in-process to the JMS triggers receiving from the destination. */
package pub;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class jms {
    /** A JMS trigger's messages not yet run (service, pipeline) and how many of its services run now. */
    private static final class Inbox {
        final ArrayDeque<Object[]> waiting = new ArrayDeque<>();
        int running;
    }

    private static final Map<JMSTrigger, Inbox> INBOXES = new ConcurrentHashMap<>();

    /**
     * In: connectionAliasName (an alias of wm.server.jms:getConnectionAliasReport, not disabled), destinationName,
     * destinationType (QUEUE, the default, or TOPIC, which must exist on the alias's provider: bound in its JNDI
     * provider, or a topic of its broker), JMSMessage (header, properties, body). The header gets JMSMessageID,
     * JMSDestination and JMSTimestamp. A JMS trigger receiving from the destination takes the message when one of
     * its routing rules accepts it (JMSRoutingRule.accepts), and runs the first such rule's service with a pipeline
     * holding a copy under JMSMessage: a queue's message goes to the first such trigger only, a topic's to each.
     * The service runs on a pool thread, at most the trigger's maxConcurrentThreads at once; a suspended trigger,
     * or a disabled one receiving from a queue, holds its messages until it is active (a disabled trigger misses
     * a topic's messages); a message no trigger takes is dropped, with a line in the server log. Out: JMSMessage, as sent.
     */
    public static void send(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "connectionAliasName"), dest = IDataUtil.getString(c, "destinationName");
        boolean topic = "TOPIC".equalsIgnoreCase(IDataUtil.getString(c, "destinationType"));
        IData given = IDataUtil.getIData(c, "JMSMessage");
        c.destroy();
        if (given == null || dest == null || dest.isBlank()) throw new ServiceException((given == null ? "JMSMessage" : "destinationName") + " is missing");
        IData report = wm.server.jms.report(alias);
        if ("false".equalsIgnoreCase(get(report, "enabled"))) throw new ServiceException("JMS connection alias " + alias + " is disabled");
        if (topic) checkTopic(report, dest);
        IData msg = IDataUtil.deepClone(given);
        IDataCursor h = header(msg).getCursor();
        IDataUtil.put(h, "JMSMessageID", "ID:" + UUID.randomUUID());
        IDataUtil.put(h, "JMSDestination", dest);
        IDataUtil.put(h, "JMSTimestamp", String.valueOf(System.currentTimeMillis()));
        h.destroy();
        boolean taken = false;
        for (JMSTrigger t : Namespace.current().getJMSTriggers(dest)) {
            JMSRoutingRule rule = null;
            for (Object r : t.getRoutingRules()) if (rule == null && ((JMSRoutingRule) r).accepts(msg)) rule = (JMSRoutingRule) r;
            if (rule == null || (topic && !t.isEnabled())) continue;
            take(t, rule.getServiceName(), IDataUtil.deepClone(msg));
            taken = true;
            if (!topic) break;
        }
        // The message is dropped here, whereas a JMS provider keeps a queue message until some
        // consumer receives it.
        if (!taken) Server.log("Warning", "JMS message on " + dest + " taken by no JMS trigger: " + get(msg, "properties"));
        c = pipeline.getCursor();
        IDataUtil.put(c, "JMSMessage", msg);
        c.destroy();
    }

    /**
     * In: JMSMessage (the reply), requestHeader (the header of the message replied to: its JMSReplyTo names the
     * queue the reply goes to, its JMSCorrelationID, else its JMSMessageID, becomes the reply's
     * JMSCorrelationID), connectionAliasName (default PE_NONTRANSACTIONAL_ALIAS). Sent as send does. Out: JMSMessage.
     */
    public static void reply(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IData req = IDataUtil.getIData(c, "requestHeader");
        IData msg = IDataUtil.getIData(c, "JMSMessage");
        String replyTo = req == null ? null : get(req, "JMSReplyTo");
        if (replyTo == null || msg == null) {
            c.destroy();
            throw new ServiceException(msg == null ? "JMSMessage is missing" : "the message replied to names no JMSReplyTo");
        }
        String corr = get(req, "JMSCorrelationID");
        IDataCursor h = header(msg).getCursor();
        IDataUtil.put(h, "JMSCorrelationID", corr != null ? corr : get(req, "JMSMessageID"));
        h.destroy();
        if (IDataUtil.getString(c, "connectionAliasName") == null) IDataUtil.put(c, "connectionAliasName", "PE_NONTRANSACTIONAL_ALIAS");
        IDataUtil.put(c, "destinationName", replyTo);
        IDataUtil.put(c, "destinationType", "QUEUE");
        c.destroy();
        send(pipeline);
    }

    /** A topic must be bound in the alias's JNDI provider (associationType 0) or exist on its broker (1). */
    private static void checkTopic(IData report, String topic) throws ServiceException {
        try {
            if ("1".equals(get(report, "associationType"))) {
                if (!com.webmethods.jms.admin.WmJMSAdminFactory.create(get(report, "nwm_brokerHost"), get(report, "nwm_brokerName")).topicExists(topic))
                    throw new ServiceException("topic " + topic + " does not exist on broker " + get(report, "nwm_brokerHost"));
                return;
            }
            IData jndi = IDataFactory.create(new Object[][] {{"jndiAliasName", get(report, "jndi_jndiAliasName")}});
            wm.server.jndi.getJNDIAliasData(jndi);
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, get(jndi, "initialContextFactory"));
            env.put(Context.PROVIDER_URL, get(jndi, "providerURL"));
            new InitialContext(env).lookup(topic);
        } catch (NamingException | com.webmethods.jms.admin.WmJMSAdminException e) {
            throw new ServiceException("topic " + topic + " not found: " + e.getMessage());
        }
    }

    private static void take(JMSTrigger t, NSName service, IData msg) {
        Inbox box = INBOXES.computeIfAbsent(t, k -> {
            k.addStateListener(() -> pump(k));
            return new Inbox();
        });
        synchronized (box) {
            box.waiting.add(new Object[] {service, IDataFactory.create(new Object[][] {{"JMSMessage", msg}})});
        }
        pump(t);
    }

    /** Starts the waiting messages the trigger may run now, each on a pool thread with the trigger in its invoke state. */
    private static void pump(JMSTrigger t) {
        Inbox box = INBOXES.get(t);
        List<Object[]> start = new ArrayList<>();
        synchronized (box) {
            while (t.isActive() && box.running < t.getMaxConcurrentThreads() && !box.waiting.isEmpty()) {
                start.add(box.waiting.poll());
                box.running++;
            }
        }
        String name = t.getNSName().getFullName();
        for (Object[] m : start) {
            ThreadManager.runTarget(new Thread("JMS trigger " + name + " -> " + m[0]) {
                public void run() {
                    InvokeState state = new InvokeState();
                    state.setUser(UserManager.getUser(UserManager.ADMINISTRATOR));
                    state.setSession(new Session("JMS trigger " + name));
                    state.getSession().setUser(state.getUser());
                    state.setJMSInvokeState(new JMSInvokeState(name));
                    InvokeState.setCurrentState(state);
                    try {
                        Service.doInvoke((NSName) m[0], (IData) m[1]);
                    } catch (ServiceException | RuntimeException e) {
                        Server.log("Error", "JMS trigger " + name + ": service " + m[0] + " failed: " + e.getMessage());
                    } finally {
                        InvokeState.setCurrentState(null);
                        synchronized (box) {
                            box.running--;
                        }
                        pump(t);
                    }
                }
            });
        }
    }

    /** The message's header record, created when missing. */
    private static IData header(IData msg) {
        IDataCursor c = msg.getCursor();
        IData header = IDataUtil.getIData(c, "header");
        if (header == null) IDataUtil.put(c, "header", header = IDataFactory.create());
        c.destroy();
        return header;
    }

    private static String get(IData d, String key) {
        IDataCursor c = d.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v == null ? null : v.toString();
    }
}
