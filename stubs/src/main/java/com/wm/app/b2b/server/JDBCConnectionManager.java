/* Stand-in for the host: JDBC connections for the functional aliases (settings jdbc.<alias>.url/user/password). */
package com.wm.app.b2b.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCConnectionManager {
    /** A new connection for the alias (ProcessEngine, ProcessAudit, CentralUsers); the caller closes it. */
    public static Connection getConnection(String alias) throws SQLException {
        String url = Server.getSetting("jdbc." + alias + ".url");
        if (url == null || url.isBlank()) throw new SQLException("no JDBC functional alias " + alias + " (setting jdbc." + alias + ".url)");
        String user = Server.getSetting("jdbc." + alias + ".user");
        String password = Server.getSetting("jdbc." + alias + ".password");
        return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
    }
}
