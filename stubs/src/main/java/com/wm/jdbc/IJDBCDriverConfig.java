/* Stand-in for the host's JDBC driver settings of a pool (StorageJDBC.getDriverConfig); the engine only tests it for null. */
package com.wm.jdbc;

public interface IJDBCDriverConfig {
}
