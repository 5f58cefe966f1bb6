/* Stand-in for the host: a user that services run as. */
package com.wm.app.b2b.server;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
