/* Stand-in for the host: the users known to the host; a name seen for the first time becomes a user. */
package com.wm.app.b2b.server;

import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    public static final String ADMINISTRATOR = "Administrator";
    private static final ConcurrentHashMap<String, User> USERS = new ConcurrentHashMap<>();

    public static User getUser(String name) {
        return name == null ? null : USERS.computeIfAbsent(name, User::new);
    }
}
