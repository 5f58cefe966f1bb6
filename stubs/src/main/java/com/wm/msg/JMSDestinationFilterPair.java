/* Stand-in for the host: a destination (queue or topic name) a JMS trigger receives from. */
package com.wm.msg;

public class JMSDestinationFilterPair {
    private final String destinationName;

    public JMSDestinationFilterPair(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String toString() {
        return destinationName;
    }
}
