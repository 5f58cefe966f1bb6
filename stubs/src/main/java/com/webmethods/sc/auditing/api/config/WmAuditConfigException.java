/* Stand-in for the shared auditing configuration API: the checked exception for an audit logger configuration that cannot be used. */
package com.webmethods.sc.auditing.api.config;

public class WmAuditConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public WmAuditConfigException(String message) {
        super(message);
    }
}
