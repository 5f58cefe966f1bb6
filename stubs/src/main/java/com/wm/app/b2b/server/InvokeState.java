/* Stand-in for the host: the per-thread state of service invocation (user, session, protocol, last error). */
package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.data.IData;
import com.wm.lang.ns.NSService;

public class InvokeState {
    private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();

    private User user;
    private Session session;
    private ProtocolInfoIf protocolInfo;
    private ErrorInfo errorInfo;
    private Throwable errorCause;
    private JMSInvokeState jmsState;
    private IAuditRuntime auditRuntime;

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    public static void setCurrentState(InvokeState state) {
        if (state == null) CURRENT.remove();
        else CURRENT.set(state);
    }

    /** A new state, made this thread's: Administrator, in a new session of that name that Administrator runs. */
    static InvokeState startAsAdministrator(String sessionName) {
        InvokeState state = new InvokeState();
        state.setUser(UserManager.getUser(UserManager.ADMINISTRATOR));
        Session session = new Session(sessionName);
        session.setUser(state.getUser());
        state.setSession(session);
        setCurrentState(state);
        return state;
    }

    /** The service being invoked on this thread, or null. */
    public static NSService getCurrentService() {
        return Service.currentService();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfo;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info) {
        this.protocolInfo = info;
    }

    public JMSInvokeState getJMSInvokeState() {
        return jmsState;
    }

    public void setJMSInvokeState(JMSInvokeState state) {
        this.jmsState = state;
    }

    /** The audit runtime kept for this invocation, or null before one was set. */
    public IAuditRuntime getAuditRuntime() {
        return auditRuntime;
    }

    public void setAuditRuntime(IAuditRuntime runtime) {
        this.auditRuntime = runtime;
    }

    /** The error of the last service that failed on this thread since the last invoke began, or null. */
    public ErrorInfo getErrorInfoFormatted() {
        return errorInfo;
    }

    void clearError() {
        errorInfo = null;
        errorCause = null;
    }

    /** Records a failure; an outer service failing with (a wrapper of) the recorded error keeps the innermost record. */
    void recordError(Throwable t, IData pipeline) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c == errorCause) return;
        }
        errorCause = t;
        errorInfo = new ErrorInfo(t, user, session, pipeline);
    }
}
