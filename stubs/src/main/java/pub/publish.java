/* Stand-in for the host: built-in service pub.publish:publish, delivering a document to the services subscribed to its type. */
package pub;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class publish {
    /**
     * In: documentTypeName, document, optional delayUntilServiceSuccess ("true": deliver only once the
     * outermost service on this thread has returned successfully). Each subscribing trigger takes a copy of
     * the document for its service (Trigger.deliver): the service gets it, on a pool thread, in a new
     * pipeline under the document type's full name, with protocol property "trgr" naming the trigger, once
     * the trigger's retrieval and processing are not suspended. Errors go to the server log.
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
            Object node = Namespace.current().getNode(s.trigger());
            if (!(node instanceof Trigger)) {
                Server.log("Error", "subscription of " + s.service() + " to " + docType + ": " + s.trigger() + " is not a trigger");
                continue;
            }
            Trigger trigger = (Trigger) node;
            IData copy = IDataUtil.deepClone(document);
            if (delay) Service.runOnSuccess(() -> trigger.deliver(docType, s.service(), copy));
            else trigger.deliver(docType, s.service(), copy);
        }
    }
}
