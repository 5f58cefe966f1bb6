/* Stand-in for the partner-document system: built-in service wm.tn.delivery:deliver, storing a document and running its delivery service. */
package wm.tn;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.IOException;

public class delivery {
    /**
     * In: bizdoc (a BizDocEnvelope, or a record of its fields), optional serviceName (the delivery service). A document
     * not stored yet is stored; the service, when named, is invoked on this thread with a new pipeline holding bizdoc
     * (wm.tn.doc:receive as the service hands the document back in as a received one). Out: DeliveryStatus "DELIVERED";
     * a failed service is a ServiceException.
     */
    public static void deliver(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        Object b = IDataUtil.get(c, "bizdoc");
        String svc = IDataUtil.getString(c, "serviceName");
        c.destroy();
        BizDocEnvelope env;
        try {
            if (b instanceof BizDocEnvelope) env = (BizDocEnvelope) b;
            else if (b instanceof IData) env = BizDocEnvelope.create((IData) b);
            else throw new ServiceException(b == null ? "bizdoc is missing" : "bizdoc is not a document: " + b.getClass().getName());
            if (!env.isPersisted()) BizDocStore.insertDocument(env, true);
        } catch (IOException | DatastoreException e) {
            throw new ServiceException(e);
        }
        if (svc != null && !svc.isBlank()) {
            try {
                Service.doInvoke(NSName.create(svc.trim()), IDataFactory.create(new Object[][] {{"bizdoc", env}}));
            } catch (RuntimeException e) {
                throw new ServiceException(e);
            }
        }
        c = pipeline.getCursor();
        IDataUtil.put(c, "DeliveryStatus", "DELIVERED");
        c.destroy();
    }
}
