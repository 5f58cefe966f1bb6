/* Stand-in for the partner-document system: built-in services wm.tn.doc:receive (store a received document and hand it to the receive services of config/tn.cnf) and wm.tn.doc:create. */
package wm.tn;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.TNSettings;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class doc {
    /**
     * In: bizdoc (a BizDocEnvelope or a record of its fields), or the fields themselves (DocType, SenderID, ReceiverID,
     * ConversationID, DocumentID, UserStatus, Attributes, Content, InternalID; see BizDocEnvelope.create). The document
     * is stored (under a new InternalID when its own is taken), then each service of the setting receive.services in
     * config/tn.cnf is invoked, in order, on this thread, with a new pipeline holding only bizdoc (the stored
     * envelope); a failing service is logged and the next one still runs.
     * Out: bizdoc, InternalID, services (the services that ran without error), errors (one line per failed service, only when some failed).
     */
    public static void receive(IData pipeline) throws ServiceException {
        BizDocEnvelope env = build(pipeline);
        List<String> services;
        try {
            services = TNSettings.list(TNSettings.load(), "receive.services");
            if (BizDocStore.contains(env.getInternalId())) env = env.copyAsNew();
            BizDocStore.insertDocument(env, true);
        } catch (IOException | DatastoreException e) {
            throw new ServiceException(e);
        }
        String id = env.getInternalId();
        env = BizDocStore.getDocument(id);
        List<String> ok = new ArrayList<>(), errors = new ArrayList<>();
        // The receive.services list stands in for the host's processing rules, which choose one
        // rule per document rather than running every listed service in turn.
        for (String svc : services) {
            try {
                Service.doInvoke(NSName.create(svc), IDataFactory.create(new Object[][] {{"bizdoc", env}}));
                ok.add(svc);
            } catch (ServiceException | RuntimeException e) {
                errors.add(svc + ": " + e.getMessage());
                Server.log("Error", "received document " + id + ": service " + svc + " failed: " + e.getMessage());
            }
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "bizdoc", env);
        IDataUtil.put(c, "InternalID", id);
        IDataUtil.put(c, "services", ok.toArray(new String[0]));
        if (!errors.isEmpty()) IDataUtil.put(c, "errors", errors.toArray(new String[0]));
        c.destroy();
    }

    /** In: as receive. Out: bizdoc, a new envelope that is neither stored nor handed on (e.g. a step's output document). */
    public static void create(IData pipeline) throws ServiceException {
        BizDocEnvelope env = build(pipeline);
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "bizdoc", env);
        c.destroy();
    }

    private static BizDocEnvelope build(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        Object b = IDataUtil.get(c, "bizdoc");
        c.destroy();
        if (b instanceof BizDocEnvelope) return (BizDocEnvelope) b;
        if (b != null && !(b instanceof IData)) throw new ServiceException("bizdoc is not a document: " + b.getClass().getName());
        try {
            return BizDocEnvelope.create(b != null ? (IData) b : pipeline);
        } catch (IOException | RuntimeException e) {
            throw new ServiceException(e);
        }
    }
}
