/* Stand-in for the host: a JMS trigger (connection alias, destinations, routing rules, enabled/suspended state, last error). */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JMSTrigger extends NSTrigger {
    private final String aliasName;
    private final List<JMSDestinationFilterPair> destinations = new CopyOnWriteArrayList<>();
    private final List<JMSRoutingRule> routingRules = new CopyOnWriteArrayList<>();
    private final List<Runnable> stateListeners = new CopyOnWriteArrayList<>();
    private volatile long maxConcurrentThreads = 1;
    private volatile boolean inDoubtDetection;
    private volatile NSName resolverService;
    private boolean enabled = true;   // guarded by this
    private boolean suspended;        // guarded by this
    private volatile Object lastError;

    public JMSTrigger(NSName name, String aliasName) {
        super(name);
        this.aliasName = aliasName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs() {
        return new ArrayList<>(destinations);
    }

    /** The routing rules (JMSRoutingRule) in declaration order. */
    public List getRoutingRules() {
        return new ArrayList<>(routingRules);
    }

    public long getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    public boolean getInDoubtDetection() {
        return inDoubtDetection;
    }

    public NSName getResolverServiceName() {
        return resolverService;
    }

    /** Adds a destination (once) and a routing rule for the service with the filter (null: every message). */
    public void addRoute(String destinationName, String service, String filter) {
        synchronized (destinations) {
            if (destinations.stream().noneMatch(d -> d.getDestinationName().equals(destinationName)))
                destinations.add(new JMSDestinationFilterPair(destinationName));
        }
        routingRules.add(new JMSRoutingRule(NSName.create(service), filter));
    }

    public boolean listensTo(String destinationName) {
        return destinations.stream().anyMatch(d -> d.getDestinationName().equals(destinationName));
    }

    /**
     * Settings from a subscriptions line: enabled, inDoubtDetection (true/false), resolverService (a service
     * name), maxConcurrentThreads (a whole number). Throws IllegalArgumentException for an unknown key or a bad value.
     */
    public void configure(Map<String, String> settings) {
        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = e.getValue().trim();
            switch (e.getKey()) {
                case "enabled", "inDoubtDetection" -> {
                    if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) bad.add("bad value for " + e.getKey() + ": " + v);
                    else if (e.getKey().equals("enabled")) synchronized (this) { enabled = Boolean.parseBoolean(v); }
                    else inDoubtDetection = Boolean.parseBoolean(v);
                }
                case "resolverService" -> resolverService = v.isEmpty() ? null : NSName.create(v);
                case "maxConcurrentThreads" -> {
                    try {
                        long n = Long.parseLong(v);
                        if (n < 1) throw new NumberFormatException();
                        maxConcurrentThreads = n;
                    } catch (NumberFormatException x) {
                        bad.add("bad value for " + e.getKey() + ": " + v);
                    }
                }
                default -> bad.add("unknown setting " + e.getKey());
            }
        }
        if (!bad.isEmpty()) throw new IllegalArgumentException(String.join("; ", bad));
    }

    /** Enabled: the trigger takes messages (a suspended one holds them back). */
    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** Enabled and not suspended: messages go to the routing rules' services now. */
    public synchronized boolean isActive() {
        return enabled && !suspended;
    }

    /** The error that stopped the trigger (e.g. its destination or alias failed), or null. */
    public Object getLastError() {
        return lastError;
    }

    public void setLastError(Object error) {
        lastError = error;
    }

    /** Runs the action after each change of enabled or suspended state (e.g. to deliver held messages on resume). */
    public void addStateListener(Runnable action) {
        stateListeners.add(action);
    }

    /** Enables the trigger and clears a suspension. */
    void enable() {
        synchronized (this) {
            enabled = true;
            suspended = false;
        }
        changed("enabled");
    }

    void setSuspended(boolean suspend) {
        synchronized (this) {
            suspended = suspend;
        }
        changed(suspend ? "suspended" : "resumed");
    }

    private void changed(String what) {
        Server.log("Info", "JMS trigger " + this + " " + what);
        for (Runnable r : stateListeners) {
            try {
                r.run();
            } catch (RuntimeException e) {
                Server.log("Error", "JMS trigger " + this + ": state listener failed: " + e);
            }
        }
    }
}
