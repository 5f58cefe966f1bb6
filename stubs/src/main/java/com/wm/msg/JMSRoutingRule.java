/* Stand-in for the host: a JMS trigger's routing rule, sending the messages its filter accepts to a service. */
package com.wm.msg;

import com.wm.lang.ns.NSName;

public class JMSRoutingRule {
    /** The rule's filter; its source is null when the rule takes every message. */
    public static class Ret_getFilter {
        private final String source;

        public Ret_getFilter(String source) {
            this.source = source;
        }

        /** The filter text, e.g. %properties/documentType% = "a:B"; null for none. */
        public String getSource() {
            return source;
        }
    }

    private final NSName serviceName;
    private final Ret_getFilter filter;

    public JMSRoutingRule(NSName serviceName, String filterSource) {
        this.serviceName = serviceName;
        this.filter = new Ret_getFilter(filterSource == null || filterSource.isBlank() ? null : filterSource.trim());
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public Ret_getFilter getFilter() {
        return filter;
    }

    public String toString() {
        return serviceName + (filter.getSource() == null ? "" : " if " + filter.getSource());
    }
}
