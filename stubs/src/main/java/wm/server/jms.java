/* Stand-in for the host: built-in service wm.server.jms:getConnectionAliasReport, a JMS connection alias's settings (jms.<alias>.<field> in config/server.cnf). */
package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class jms {
    private static final String[] FIELDS = {"enabled", "associationType", "jndi_jndiAliasName", "isNirvana", "nwm_brokerHost", "nwm_brokerName",
        "nwm_clientGroup", "nwm_truststore", "nwm_encrypted", "user"};

    /**
     * In: aliasName. Out: aliasName and the alias's settings that are set: enabled (false: the alias is off),
     * associationType (0: JNDI, with jndi_jndiAliasName and isNirvana; 1: broker, with nwm_brokerHost,
     * nwm_brokerName, nwm_clientGroup, nwm_truststore, nwm_encrypted, user). An alias without associationType
     * is unknown: an error.
     */
    public static void getConnectionAliasReport(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "aliasName");
        IData report = report(alias);
        c.destroy();
        IDataUtil.merge(report, pipeline);
    }

    /** The report of the alias (see getConnectionAliasReport). */
    public static IData report(String alias) throws ServiceException {
        if (alias == null || Server.getSetting("jms." + alias + ".associationType") == null)
            throw new ServiceException("unknown JMS connection alias " + alias);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        c.insertAfter("aliasName", alias);
        for (String f : FIELDS) {
            String v = Server.getSetting("jms." + alias + "." + f);
            if (v != null) c.insertAfter(f, v.trim());
        }
        c.destroy();
        return out;
    }
}
