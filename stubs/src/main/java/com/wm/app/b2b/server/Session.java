/* Stand-in for the host: a session, with a unique id and the user it runs as. */
package com.wm.app.b2b.server;

import java.util.UUID;

public class Session {
    private final String name;
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private volatile User user;

    public Session(String name) {
        this.name = name;
    }

    public Object getSessionID() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String toString() {
        return name + " (" + id + ")";
    }
}
