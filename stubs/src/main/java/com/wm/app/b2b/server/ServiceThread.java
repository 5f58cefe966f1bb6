/* Stand-in for the host: a service invocation to be run on a pool thread (ThreadManager.runTarget). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class ServiceThread extends Thread {
    private final NSName service;
    private final Session session;
    private final User user;
    private final IData pipeline;
    private ProtocolInfoIf protocolInfo;
    private volatile IData output;

    /** session: the Session to run in (a new one when null or not a Session), its user or the creator's user. */
    public ServiceThread(NSName service, Object session, IData pipeline) {
        super("ServiceThread " + service);
        this.service = service;
        this.session = session instanceof Session ? (Session) session : new Session(String.valueOf(service));
        User u = this.session.getUser();
        this.user = u != null ? u : Service.getUser();
        this.pipeline = pipeline;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info) {
        this.protocolInfo = info;
    }

    public void run() {
        InvokeState previous = InvokeState.getCurrentState();
        InvokeState state = new InvokeState();
        state.setUser(user);
        state.setSession(session);
        state.setProtocolInfoIf(protocolInfo);
        InvokeState.setCurrentState(state);
        try {
            output = Service.doInvoke(service, pipeline);
        } catch (Throwable t) {
            Server.log("Error", "service " + service + " failed on " + Thread.currentThread().getName() + ": " + t);
        } finally {
            InvokeState.setCurrentState(previous);
        }
    }

    public IData getOutput() {
        return output;
    }
}
