/* Stand-in for the JMS provider's admin API: a failed admin operation. */
package com.webmethods.jms.admin;

public class WmJMSAdminException extends Exception {
    private static final long serialVersionUID = 1L;

    public WmJMSAdminException(String message) {
        super(message);
    }
}
