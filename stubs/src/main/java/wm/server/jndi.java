/* Stand-in for the host: built-in service wm.server.jndi:getJNDIAliasData, a JNDI provider alias's settings (jndi.<alias>.<field> in config/server.cnf). */
package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class jndi {
    /**
     * In: jndiAliasName. Out: providerURL and initialContextFactory (default the messaging realm's,
     * com.pcbsys.nirvana.nSpace.NirvanaContextFactory). An alias without providerURL is unknown: an error.
     */
    public static void getJNDIAliasData(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "jndiAliasName");
        String url = alias == null ? null : Server.getSetting("jndi." + alias + ".providerURL");
        if (url == null) {
            c.destroy();
            throw new ServiceException("unknown JNDI alias " + alias);
        }
        String factory = Server.getSetting("jndi." + alias + ".initialContextFactory");
        IDataUtil.put(c, "providerURL", url.trim());
        IDataUtil.put(c, "initialContextFactory", factory == null ? "com.pcbsys.nirvana.nSpace.NirvanaContextFactory" : factory.trim());
        c.destroy();
    }
}
