/* Stand-in for the host: the checked exception of the host's JMS side (e.g. an unknown JMS trigger). */
package com.wm.app.b2b.server.jms;

public class JMSSubsystemException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMSSubsystemException(String message) {
        super(message);
    }
}
