/* Stand-in for the host: the retrieval and processing status of a messaging trigger. */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

public class TriggerManagementUtil {
    private final String triggerName;

    public TriggerManagementUtil(String triggerName) {
        this.triggerName = triggerName;
    }

    /**
     * triggerName, executeEnabled, retrievalState and processingState ("active" or "suspended"), and the
     * document counts waitingDocuments (not retrieved), queuedDocuments (retrieved) and runningDocuments.
     * Throws ServiceException when there is no such trigger or it is in error: a subscribed service is missing.
     */
    public IData getRetrievalAndProcessingStatusAsData() throws ServiceException {
        Trigger t;
        try {
            t = TriggerFacade.find(triggerName);
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e.getMessage());
        }
        for (Trigger.Condition c : t.getConditions())
            if (Namespace.current().findService(NSName.create(c.service())) == null)
                throw new ServiceException("trigger " + triggerName + " is in error: service " + c.service() + " not found");
        int[] counts = t.getDocumentCounts();
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        c.insertAfter("triggerName", t.getNSName().getFullName());
        c.insertAfter("executeEnabled", String.valueOf(t.isExecuteEnabled()));
        c.insertAfter("retrievalState", t.isRetrievalSuspended() ? "suspended" : "active");
        c.insertAfter("processingState", t.isProcessingSuspended() ? "suspended" : "active");
        c.insertAfter("waitingDocuments", String.valueOf(counts[0]));
        c.insertAfter("queuedDocuments", String.valueOf(counts[1]));
        c.insertAfter("runningDocuments", String.valueOf(counts[2]));
        c.destroy();
        return out;
    }
}
