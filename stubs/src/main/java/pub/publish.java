/* Stand-in for the host: built-in services pub.publish:publish and pub.publish:reply, delivering a document to the services subscribed to its type. */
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
        // No _env is added to the document, unlike the host's publish, which fills in the
        // envelope, so a subscriber finds no replyTo for reply to use.
        String docType = NSName.create((String) type).getFullName();
        IData document = doc == null ? IDataFactory.create() : (IData) doc;
        for (Namespace.Subscription s : Namespace.current().getSubscriptions(docType)) {
            Object node = Namespace.current().getNode(s.trigger());
            if (!(node instanceof Trigger)) {
                Server.log("Error", "subscription of " + s.service() + " to " + docType + ": " + s.trigger() + " is not a trigger");
                continue;
            }
            hand((Trigger) node, docType, s.service(), IDataUtil.deepClone(document), delay);
        }
    }

    /**
     * In: receivedDocumentEnvelope (the _env of the document replied to: its replyTo names the trigger that
     * waits for the reply, its tag is copied to the reply's _env), documentTypeName, document,
     * delayUntilServiceSuccess (as publish). The reply goes to that trigger's subscriptions of the type only; a
     * missing replyTo, or a trigger without such a subscription, is an error.
     */
    public static void reply(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IData env = IDataUtil.getIData(c, "receivedDocumentEnvelope");
        Object type = IDataUtil.get(c, "documentTypeName"), doc = IDataUtil.get(c, "document");
        boolean delay = "true".equalsIgnoreCase(String.valueOf(IDataUtil.get(c, "delayUntilServiceSuccess")));
        c.destroy();
        IDataCursor ec = env == null ? null : env.getCursor();
        String replyTo = ec == null ? null : IDataUtil.getString(ec, "replyTo");
        Object tag = ec == null ? null : IDataUtil.get(ec, "tag");
        if (ec != null) ec.destroy();
        Object trigger = replyTo == null ? null : Namespace.current().getNode(replyTo);
        if (!(trigger instanceof Trigger)) throw new ServiceException("the document replied to names no trigger to reply to: " + replyTo);
        if (!(type instanceof String) || !(doc == null || doc instanceof IData)) throw new ServiceException("documentTypeName or document is missing or not valid");
        String docType = NSName.create((String) type).getFullName();
        IData reply = IDataUtil.deepClone((IData) doc);
        IDataCursor rc = reply.getCursor();
        IDataUtil.put(rc, "_env", IDataFactory.create(new Object[][] {{"tag", tag}}));
        rc.destroy();
        boolean found = false;
        for (Trigger.Condition cond : ((Trigger) trigger).getConditions()) {
            if (!cond.documentType().equals(docType)) continue;
            hand((Trigger) trigger, docType, cond.service(), IDataUtil.deepClone(reply), delay);
            found = true;
        }
        if (!found) throw new ServiceException("trigger " + replyTo + " does not subscribe to " + docType);
    }

    private static void hand(Trigger trigger, String docType, String service, IData copy, boolean delay) {
        if (delay) Service.runOnSuccess(() -> trigger.deliver(docType, service, copy));
        else trigger.deliver(docType, service, copy);
    }
}
