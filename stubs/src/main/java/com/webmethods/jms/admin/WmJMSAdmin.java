/* Stand-in for the JMS provider's admin API: an admin connection to a broker that creates topics and grants client groups send and receive permissions. */
package com.webmethods.jms.admin;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class WmJMSAdmin {
    /** A broker's state: its topics and each client group's permissions ("send:" or "receive:" + topic). */
    static final class Broker {
        final String name;
        final Set<String> topics = new LinkedHashSet<>();
        final Set<String> permissions = new HashSet<>();

        Broker(String name) {
            this.name = name;
        }
    }

    private final Broker broker;
    private final String clientGroup, user;
    private boolean closed;

    WmJMSAdmin(Broker broker, String clientGroup, String user) {
        this.broker = broker;
        this.clientGroup = clientGroup;
        this.user = user;
    }

    public boolean topicExists(String topic) throws WmJMSAdminException {
        synchronized (check()) {
            return broker.topics.contains(topic);
        }
    }

    /** Creates the topic; an existing one is an error. */
    public void createTopic(String topic) throws WmJMSAdminException {
        if (topic == null || topic.isBlank()) throw new WmJMSAdminException("a topic needs a name");
        synchronized (check()) {
            if (!broker.topics.add(topic)) throw new WmJMSAdminException("topic " + topic + " already exists on " + broker.name);
        }
    }

    public void addSendPermission(String group, String topic) throws WmJMSAdminException {
        grant("send:", group, topic);
    }

    public void addReceivePermission(String group, String topic) throws WmJMSAdminException {
        grant("receive:", group, topic);
    }

    public boolean hasSendPermission(String group, String topic) throws WmJMSAdminException {
        synchronized (check()) {
            return broker.permissions.contains(group + "\u0000send:" + topic);
        }
    }

    public boolean hasReceivePermission(String group, String topic) throws WmJMSAdminException {
        synchronized (check()) {
            return broker.permissions.contains(group + "\u0000receive:" + topic);
        }
    }

    private void grant(String kind, String group, String topic) throws WmJMSAdminException {
        if (group == null || group.isBlank()) throw new WmJMSAdminException("no client group given");
        synchronized (check()) {
            if (!broker.topics.contains(topic)) throw new WmJMSAdminException("topic " + topic + " does not exist on " + broker.name);
            broker.permissions.add(group + "\u0000" + kind + topic);
        }
    }

    public synchronized void close() {
        closed = true;
    }

    private synchronized Broker check() throws WmJMSAdminException {
        if (closed) throw new WmJMSAdminException("admin connection to " + broker.name + " is closed");
        return broker;
    }

    public String toString() {
        return "JMS admin of " + broker.name + (user == null ? "" : " as " + user) + (clientGroup == null ? "" : " in " + clientGroup);
    }
}
