/* Stand-in for the host: the management view of a messaging trigger (settings, suspending and resuming retrieval and processing). */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

public class TriggerFacade {
    private final Trigger trigger;

    /** Throws IllegalArgumentException when no messaging trigger has the name. */
    public TriggerFacade(String triggerName) {
        trigger = find(triggerName);
    }

    static Trigger find(String triggerName) {
        Object node = triggerName == null ? null : Namespace.current().getNode(triggerName);
        if (!(node instanceof Trigger)) throw new IllegalArgumentException("no trigger " + triggerName);
        return (Trigger) node;
    }

    public String getTriggerName() {
        return trigger.getNSName().getFullName();
    }

    public NSName getResolverServiceName() {
        return trigger.getResolverServiceName();
    }

    public boolean isExecuteEnabled() {
        return trigger.isExecuteEnabled();
    }

    public boolean isInDoubtDetection() {
        return trigger.isInDoubtDetection();
    }

    /**
     * Suspends (true) or resumes (false) running the documents the trigger has retrieved; on resume the held
     * ones are delivered. The host has no cluster and keeps the state in memory like the documents it holds,
     * so applyToCluster and persist change nothing.
     */
    public void setProcessingSuspended(boolean suspend, boolean applyToCluster, boolean persist) {
        trigger.setProcessingSuspended(suspend);
    }

    /** Suspends (true) or resumes (false) retrieving documents published for the trigger; see setProcessingSuspended. */
    public void setRetrievalSuspended(boolean suspend, boolean applyToCluster, boolean persist) {
        trigger.setRetrievalSuspended(suspend);
    }
}
