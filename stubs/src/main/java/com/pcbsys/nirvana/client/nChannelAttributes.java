/* Stand-in for the messaging realm client: the attributes of a channel (name, type, cluster-wide, JMS engine). */
package com.pcbsys.nirvana.client;

public class nChannelAttributes implements Cloneable {
    private String name;
    private int type;
    private boolean clusterWide, jmsEngine;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setClusterWide(boolean clusterWide) {
        this.clusterWide = clusterWide;
    }

    public void useJMSEngine(boolean use) {
        this.jmsEngine = use;
    }

    public nChannelAttributes clone() {
        try {
            return (nChannelAttributes) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String toString() {
        return name + " (type " + type + (clusterWide ? ", cluster-wide" : "") + (jmsEngine ? ", JMS engine" : "") + ")";
    }
}
