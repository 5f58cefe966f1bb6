/* Stand-in for the host: built-in services wm.server.jdbcpool:getFunctionalAlias and getPoolAlias, from the JDBC settings of config/server.cnf. */
package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class jdbcpool {
    /** In: function (a functional alias such as ProcessEngine). Out: function.pool, the pool it uses: here one pool per alias, of the same name. */
    public static void getFunctionalAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String function = IDataUtil.getString(c, "function");
        // The pool always has the alias's own name here, and exists only when jdbc.<function>.url
        // is set; the host assigns each alias a pool, whose name can differ.
        if (function == null || Server.getSetting("jdbc." + function + ".url") == null) {
            c.destroy();
            throw new ServiceException("no JDBC functional alias " + function);
        }
        IDataUtil.put(c, "function.pool", function);
        c.destroy();
    }

    /**
     * In: pool. Out: pool.url, pool.uid, and pool.mincon, pool.maxcon, pool.idle (ms) when server.cnf sets
     * jdbc.<pool>.mincon, .maxcon, .idle; the stand-in's connections are not pooled, so it has no limits of its own.
     */
    public static void getPoolAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pool = IDataUtil.getString(c, "pool");
        String url = pool == null ? null : Server.getSetting("jdbc." + pool + ".url");
        if (url == null) {
            c.destroy();
            throw new ServiceException("no JDBC pool " + pool);
        }
        IDataUtil.put(c, "pool.url", url);
        IDataUtil.put(c, "pool.uid", Server.getSetting("jdbc." + pool + ".user"));
        for (String k : new String[] { "mincon", "maxcon", "idle" }) {
            String v = Server.getSetting("jdbc." + pool + "." + k);
            if (v != null) IDataUtil.put(c, "pool." + k, v.trim());
        }
        c.destroy();
    }
}
