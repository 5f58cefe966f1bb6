/* Stand-in for the host: the formatted description of a service failure, itself an IData document. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorInfo implements IData {
    private final IData data = IDataFactory.create();

    /** error, errorType, errorDump, user, ssnid, threadID, time and the pipeline the service failed with. */
    public ErrorInfo(Throwable t, User user, Session session, IData pipeline) {
        StringWriter dump = new StringWriter();
        t.printStackTrace(new PrintWriter(dump));
        IDataCursor c = data.getCursor();
        c.insertAfter("error", t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString());
        c.insertAfter("errorType", t.getClass().getName());
        c.insertAfter("errorDump", dump.toString());
        if (user != null) c.insertAfter("user", user.getName());
        if (session != null) c.insertAfter("ssnid", session.getSessionID());
        c.insertAfter("threadID", Thread.currentThread().getName());
        c.insertAfter("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS").format(new Date()));
        c.insertAfter("pipeline", pipeline);
        c.destroy();
    }

    public IDataCursor getCursor() {
        return data.getCursor();
    }

    /** Sets the failing pipeline; null removes it. */
    public void setPipeline(Object pipeline) {
        IDataCursor c = data.getCursor();
        if (pipeline == null) IDataUtil.remove(c, "pipeline");
        else IDataUtil.put(c, "pipeline", pipeline);
        c.destroy();
    }

    public String toString() {
        return data.toString();
    }
}
