/* Stand-in for the host: invokes services by name, keeping a per-thread stack of the services being invoked. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Service {
    private static final ThreadLocal<ArrayDeque<NSService>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<List<Runnable>> ON_SUCCESS = ThreadLocal.withInitial(ArrayList::new);

    /** Runs the service on this thread with the pipeline; returns the output pipeline. */
    public static IData doInvoke(NSName name, IData pipeline) throws ServiceException {
        if (name == null) throw new ServiceException("no service name given");
        NSService svc;
        try {
            svc = Namespace.current().findService(name);
        } catch (Throwable t) {
            throw new ServiceException("service " + name + " cannot be loaded: " + t);
        }
        if (svc == null) throw new ServiceException("unknown service " + name.getFullName());
        IData pipe = pipeline == null ? IDataFactory.create() : pipeline;

        InvokeState state = InvokeState.getCurrentState();
        boolean ownState = state == null;
        if (ownState) state = InvokeState.startAsAdministrator(name.getFullName());
        state.clearError();
        ArrayDeque<NSService> stack = STACK.get();
        stack.push(svc);
        boolean ok = false;
        try {
            IData out = svc.invoke(pipe);
            ok = true;
            return out;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause() == null ? e : e.getCause();
            state.recordError(t, pipe);
            if (t instanceof ServiceException) throw (ServiceException) t;
            if (t instanceof ISRuntimeException) throw (ISRuntimeException) t; // transient: callers retry it
            throw new ServiceException(t);
        } catch (Throwable t) {
            state.recordError(t, pipe);
            throw new ServiceException(t);
        } finally {
            stack.pop();
            if (stack.isEmpty()) {
                STACK.remove();
                List<Runnable> pending = ON_SUCCESS.get();
                ON_SUCCESS.remove();
                if (ok) for (Runnable r : pending) r.run();
                else if (!pending.isEmpty()) Server.log("Warning", "service " + name + " failed: " + pending.size() + " delayed publish(es) dropped");
                if (ownState) InvokeState.setCurrentState(null);
            }
        }
    }

    public static IData doInvoke(String ifc, String svc, IData pipeline) throws ServiceException {
        return doInvoke(NSName.create(ifc + ":" + svc), pipeline);
    }

    /** Runs the service on a pool thread, in this thread's session; errors go to the server log. */
    public static void doThreadInvoke(NSName name, IData pipeline) {
        ThreadManager.runTarget(new ServiceThread(name, getSession(), pipeline));
    }

    /** The service that invoked the current one, or null. */
    public static String getParentServiceName() {
        ArrayDeque<NSService> stack = STACK.get();
        if (stack.size() < 2) return null;
        Iterator<NSService> it = stack.iterator();
        it.next();
        return it.next().toString();
    }

    static NSService currentService() {
        return STACK.get().peek();
    }

    /** Runs the action when the outermost service on this thread returns successfully (now, if none runs). */
    public static void runOnSuccess(Runnable action) {
        if (STACK.get().isEmpty()) action.run();
        else ON_SUCCESS.get().add(action);
    }

    /** The invoking thread's session (a Session), or null when the thread runs no service. */
    public static Object getSession() {
        InvokeState s = InvokeState.getCurrentState();
        return s == null ? null : s.getSession();
    }

    /** The invoking thread's user; Administrator by default. */
    public static User getUser() {
        InvokeState s = InvokeState.getCurrentState();
        if (s != null && s.getUser() != null) return s.getUser();
        if (s != null && s.getSession() != null && s.getSession().getUser() != null) return s.getSession().getUser();
        return UserManager.getUser(UserManager.ADMINISTRATOR);
    }
}
