/* Stand-in for the host: the namespace of services (found by reflection), document types and triggers. */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Namespace {
    /** A trigger's subscription: documents of a type go to a service. */
    public record Subscription(String trigger, String documentType, String service) {}

    private static final Namespace CURRENT = new Namespace();

    private final ConcurrentHashMap<String, NSNode> nodes = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public static Namespace current() {
        return CURRENT;
    }

    public NSNode getNode(NSName name) {
        if (name == null) return null;
        NSNode node = nodes.get(name.getFullName());
        if (node != null) return node;
        try {
            return findService(name);
        } catch (LinkageError e) {
            return null;
        }
    }

    public NSNode getNode(String name) {
        return getNode(NSName.create(name));
    }

    public boolean nodeExists(NSName name) {
        return getNode(name) != null;
    }

    public void putNode(NSNode node) {
        nodes.put(node.getNSName().getFullName(), node);
    }

    /** The service "a.b:c" as public static method c(IData) of class a.b (not initialised yet), or null. */
    public NSService findService(NSName name) {
        NSNode known = nodes.get(name.getFullName());
        if (known != null) return known instanceof NSService ? (NSService) known : null;
        if (name.getInterfaceName().isEmpty() || !name.getFullName().contains(":")) return null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Namespace.class.getClassLoader();
        try {
            Class<?> cls = Class.forName(name.getInterfaceName(), false, loader);
            Method m = cls.getMethod(name.getNodeName(), IData.class);
            if (!Modifier.isStatic(m.getModifiers())) return null;
            NSService svc = new NSService(name, m);
            NSNode prev = nodes.putIfAbsent(name.getFullName(), svc);
            return prev instanceof NSService ? (NSService) prev : svc;
        } catch (ClassNotFoundException | NoSuchMethodException | NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * Registers a subscription line: the trigger (a messaging Trigger, created when new) delivers documents of
     * the type to the service; settings (see Trigger.configure) apply to the whole trigger. Throws
     * IllegalArgumentException when the name belongs to another kind of node or a setting is bad.
     */
    public void addSubscription(String trigger, String documentType, String service, Map<String, String> settings) {
        NSName t = NSName.create(trigger), d = NSName.create(documentType), s = NSName.create(service);
        NSNode node = nodes.computeIfAbsent(t.getFullName(), k -> new Trigger(t));
        if (!(node instanceof Trigger)) throw new IllegalArgumentException(t + " is already a " + node.getClass().getSimpleName());
        nodes.putIfAbsent(d.getFullName(), new NSRecord(d));
        ((Trigger) node).addCondition(d.getFullName(), s.getFullName());
        subscriptions.add(new Subscription(t.getFullName(), d.getFullName(), s.getFullName()));
        ((Trigger) node).configure(settings);
    }

    /**
     * Registers a JMS trigger line: the trigger (created when new, on the connection alias) receives from the
     * destination and routes the messages its filter (setting "filter", none: every message) accepts to the
     * service; the other settings (see JMSTrigger.configure) apply to the whole trigger.
     */
    public void addJMSTrigger(String trigger, String alias, String destination, String service, Map<String, String> settings) {
        NSName t = NSName.create(trigger);
        NSNode node = nodes.computeIfAbsent(t.getFullName(), k -> new JMSTrigger(t, alias));
        if (!(node instanceof JMSTrigger)) throw new IllegalArgumentException(t + " is already a " + node.getClass().getSimpleName());
        JMSTrigger jt = (JMSTrigger) node;
        if (!jt.getAliasName().equals(alias)) throw new IllegalArgumentException("JMS trigger " + t + " already uses alias " + jt.getAliasName());
        Map<String, String> rest = new LinkedHashMap<>(settings);
        jt.addRoute(destination, NSName.create(service).getFullName(), rest.remove("filter"));
        jt.configure(rest);
    }

    /** The JMS triggers that receive from the destination. */
    public List<JMSTrigger> getJMSTriggers(String destination) {
        List<JMSTrigger> out = new ArrayList<>();
        for (NSNode n : nodes.values()) if (n instanceof JMSTrigger && ((JMSTrigger) n).listensTo(destination)) out.add((JMSTrigger) n);
        return out;
    }

    public List<Subscription> getSubscriptions(String documentType) {
        String d = NSName.create(documentType).getFullName();
        List<Subscription> out = new ArrayList<>();
        for (Subscription s : subscriptions) if (s.documentType().equals(d)) out.add(s);
        return out;
    }
}
