package AuditTest;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Step, correlation and subscriber services of the models the audit tests build in code. The step
 * services record their run (PRTSamples.trace) with the note "key=<Doc/key>".
 */
public final class Steps {
	/** The monitoring events delivered to Receive: documents of type (the document type) and event. */
	public static final List<IData> EVENTS = new CopyOnWriteArrayList<>();

	/** Records the run and sets Doc/total to twice Doc/amount, when there is one. */
	public static void Work(IData pipeline) {
		// A missing Doc gives a detached empty document: the trace shows key=null and nothing
		// reaches the pipeline.
		IData doc = doc(pipeline, "Doc");
		IDataCursor d = doc.getCursor();
		PRTSamples.trace.record(pipeline, "key=" + IDataUtil.getString(d, "key"));
		String amount = IDataUtil.getString(d, "amount");
		// amount "21" gives total 42, an Integer; a non-numeric amount throws
		// NumberFormatException.
		if (amount != null) IDataUtil.put(d, "total", Integer.valueOf(2 * Integer.parseInt(amount)));
		d.destroy();
	}

	/** Adds one to Doc/count, an Integer. */
	public static void Count(IData pipeline) {
		IDataCursor d = doc(pipeline, "Doc").getCursor();
		Object n = IDataUtil.get(d, "count");
		// A missing count, or one that is not an Integer such as the String "3", restarts at 1.
		IDataUtil.put(d, "count", Integer.valueOf(n instanceof Integer ? (Integer) n + 1 : 1));
		d.destroy();
	}

	/** Records the run and fails. */
	public static void Boom(IData pipeline) throws ServiceException {
		// The run is recorded before the throw, so a failed run still shows in the trace.
		PRTSamples.trace.record(pipeline, "key=" + IDataUtil.getString(doc(pipeline, "Doc").getCursor(), "key"));
		throw new ServiceException("boom");
	}

	/** The correlation service: the document's key is the correlation id. */
	public static void Correlate(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		// With no Document, or no key in it, ProcessCorrelationID is null.
		IDataUtil.put(c, "ProcessCorrelationID", IDataUtil.getString(doc(pipeline, "Document").getCursor(), "key"));
		c.destroy();
	}

	/** Subscriber of the monitoring events: keeps each one. */
	public static void Receive(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		// Only the pipeline's first entry is kept, its key being the document type; an empty
		// pipeline adds nothing.
		if (c.first()) EVENTS.add(IDataFactory.create(new Object[][] { { "type", c.getKey() }, { "event", c.getValue() } }));
		c.destroy();
	}

	private static IData doc(IData pipeline, String name) {
		IDataCursor c = pipeline.getCursor();
		IData d = IDataUtil.getIData(c, name);
		c.destroy();
		// A new empty document is not put into the pipeline, so writes to it are lost.
		return d == null ? IDataFactory.create() : d;
	}
}
