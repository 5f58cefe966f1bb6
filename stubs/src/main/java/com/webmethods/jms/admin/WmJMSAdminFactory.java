/* Stand-in for the JMS provider's admin API: opens admin connections to brokers, each broker's destinations and permissions held in memory. */
package com.webmethods.jms.admin;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WmJMSAdminFactory {
    private static final Map<String, WmJMSAdmin.Broker> BROKERS = new ConcurrentHashMap<>();

    /** An anonymous admin connection to broker brokerName (null or empty: the default broker) on brokerHost (host[:port]). */
    public static WmJMSAdmin create(String brokerHost, String brokerName) throws WmJMSAdminException {
        return new WmJMSAdmin(broker(brokerHost, brokerName), null, null);
    }

    /** An admin connection as user, in the client group. */
    public static WmJMSAdmin create(String brokerHost, String brokerName, Object sslContext, String clientGroup, String user, String password) throws WmJMSAdminException {
        return new WmJMSAdmin(broker(brokerHost, brokerName), clientGroup, user);
    }

    /** A secured admin connection as user: the trust store must be a readable file. */
    public static WmJMSAdmin create(String brokerHost, String brokerName, Object sslContext, String clientGroup, String user, String password,
                                    String trustStore, boolean encrypted) throws WmJMSAdminException {
        if (trustStore != null && !trustStore.isBlank() && !new File(trustStore).canRead())
            throw new WmJMSAdminException("cannot read trust store " + trustStore);
        return new WmJMSAdmin(broker(brokerHost, brokerName), clientGroup, user);
    }

    private static WmJMSAdmin.Broker broker(String host, String name) throws WmJMSAdminException {
        if (host == null || host.isBlank()) throw new WmJMSAdminException("no broker host given");
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (!h.contains(":")) h += ":6849";
        String key = h + "/" + (name == null ? "" : name.trim());
        return BROKERS.computeIfAbsent(key, WmJMSAdmin.Broker::new);
    }
}
