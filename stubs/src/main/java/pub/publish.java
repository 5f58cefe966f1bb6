/* Stand-in for the host: built-in service pub.publish:publish, delivering a document to the services subscribed to its type. */
package pub;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class publish {
    /**
     * In: documentTypeName, document, optional delayUntilServiceSuccess ("true": deliver only once the
     * outermost service on this thread has returned successfully). Each subscribed service gets, on a
     * pool thread, a new pipeline holding a copy of the document under the document type's full name;
     * the protocol property "trgr" names the subscribing trigger. Errors go to the server log.
     */
    public static void publish(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        Object type = IDataUtil.get(c, "documentTypeName");
        Object doc = IDataUtil.get(c, "document");
        boolean delay = "true".equalsIgnoreCase(String.valueOf(IDataUtil.get(c, "delayUntilServiceSuccess")));
        c.destroy();
        if (!(type instanceof String) || ((String) type).isBlank()) throw new ServiceException("documentTypeName is missing");
        if (doc != null && !(doc instanceof IData)) throw new ServiceException("document is not a document: " + doc.getClass().getName());
        String docType = NSName.create((String) type).getFullName();
        IData document = doc == null ? IDataFactory.create() : (IData) doc;
        for (Namespace.Subscription s : Namespace.current().getSubscriptions(docType)) {
            IData pipe = IDataFactory.create();
            IDataCursor pc = pipe.getCursor();
            pc.insertAfter(docType, IDataUtil.deepClone(document));
            pc.destroy();
            Session session = new Session("trigger " + s.trigger());
            session.setUser(UserManager.getUser(UserManager.ADMINISTRATOR));
            ServiceThread t = new ServiceThread(NSName.create(s.service()), session, pipe);
            ProtocolInfoIf info = new ProtocolInfoIf();
            info.setProtocolProperty("trgr", s.trigger());
            t.setProtocolInfoIf(info);
            if (delay) Service.runOnSuccess(() -> ThreadManager.runTarget(t));
            else ThreadManager.runTarget(t);
        }
    }
}
