/* Stand-in for the host: the namespace of services (found by reflection), document types and triggers. */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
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

    /** Registers a subscription line, creating the trigger and document type nodes when new. */
    public void addSubscription(String trigger, String documentType, String service) {
        NSName t = NSName.create(trigger), d = NSName.create(documentType), s = NSName.create(service);
        nodes.putIfAbsent(t.getFullName(), new NSTrigger(t));
        nodes.putIfAbsent(d.getFullName(), new NSRecord(d));
        subscriptions.add(new Subscription(t.getFullName(), d.getFullName(), s.getFullName()));
    }

    public List<Subscription> getSubscriptions(String documentType) {
        String d = NSName.create(documentType).getFullName();
        List<Subscription> out = new ArrayList<>();
        for (Subscription s : subscriptions) if (s.documentType().equals(d)) out.add(s);
        return out;
    }
}
