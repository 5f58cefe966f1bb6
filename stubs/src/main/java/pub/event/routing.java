/* Stand-in for the host: built-in service pub.event.routing:send, delivering an event to the services subscribed to its event type. */
package pub.event;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class routing {
    /**
     * In: documentTypeName (the document type of the event type, e.g.
     * EventTypes.WebM.Process._2_0:ProcessInstanceChange), event (the event: evt:Header with evt:Type, evt:Body).
     * The event goes, as pub.publish:publish delivers a document, to the services subscribed to documentTypeName.
     */
    public static void send(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        Object type = IDataUtil.get(c, "documentTypeName");
        Object event = IDataUtil.get(c, "event");
        c.destroy();
        if (!(event instanceof IData)) throw new ServiceException("event is missing or not a document");
        pub.publish.publish(IDataFactory.create(new Object[][] { { "documentTypeName", type }, { "document", event } }));
    }
}
