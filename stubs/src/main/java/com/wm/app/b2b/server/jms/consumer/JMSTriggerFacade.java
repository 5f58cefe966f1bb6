/* Stand-in for the host: the management view of a JMS trigger (settings, routing rules, enable, suspend, resume). */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.util.List;

public class JMSTriggerFacade {
    private final JMSTrigger trigger;

    public JMSTriggerFacade(String triggerName) throws JMSSubsystemException {
        Object node = triggerName == null ? null : Namespace.current().getNode(triggerName);
        if (!(node instanceof JMSTrigger)) throw new JMSSubsystemException("no JMS trigger " + triggerName);
        trigger = (JMSTrigger) node;
    }

    public void enableTrigger() {
        trigger.enable();
    }

    public boolean isEnabled() {
        return trigger.isEnabled();
    }

    /** Holds back the trigger's messages until resumeTrigger. */
    public void suspendTrigger() {
        trigger.setSuspended(true);
    }

    public void resumeTrigger() {
        trigger.setSuspended(false);
    }

    public boolean getInDoubtDetection() {
        return trigger.getInDoubtDetection();
    }

    public NSName getResolverServiceName() {
        return trigger.getResolverServiceName();
    }

    public Object getLastError() {
        return trigger.getLastError();
    }

    public List getRoutingRules() {
        return trigger.getRoutingRules();
    }
}
