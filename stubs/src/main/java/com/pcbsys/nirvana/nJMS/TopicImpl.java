/* Stand-in for the messaging realm's JMS client: a topic, named as the channel it stands for. */
package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;

public class TopicImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public TopicImpl(String name) {
        this.name = name;
    }

    public boolean equals(Object o) {
        return o instanceof TopicImpl && ((TopicImpl) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "topic " + name;
    }
}
