/* Stand-in for the host: the JMS side of an invoke state (which JMS trigger delivered the message). */
package com.wm.app.b2b.server.jms;

public class JMSInvokeState {
    private final String triggerName;

    public JMSInvokeState(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getJMSTriggerName() {
        return triggerName;
    }
}
