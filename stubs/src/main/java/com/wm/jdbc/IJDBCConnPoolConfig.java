/* Stand-in for the host's JDBC pool settings of a functional alias (StorageJDBC.getPoolConfig); the engine only tests it for null. */
package com.wm.jdbc;

public interface IJDBCConnPoolConfig {
}
