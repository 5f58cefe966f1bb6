package prtf;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Step and correlation services of the instance and model control tests (StatusControlTest): each
 * step records its run (PRTSamples.trace) with the note "key=<Start/key> go=<Go/note> v=<model
 * version> iter=<iteration> fixed=<fixed>".
 */
public final class steps {

	public static void rec(IData pipeline) {
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** Records its run, then fails unless the pipeline holds "fixed". */
	public static void failUnlessFixed(IData pipeline) throws ServiceException {
		String note = note(pipeline);
		PRTSamples.trace.record(pipeline, note);
		// A missing "fixed" is written into the note as "null", so this fails exactly when it is
		// absent.
		if (note.endsWith("fixed=null")) throw new ServiceException("not fixed");
	}

	/** The correlation id of a document is its field "key". */
	public static void correlate(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		// Without a Document, the correlation id put is null.
		IDataUtil.put(c, "ProcessCorrelationID", get(IDataUtil.getIData(c, "Document"), "key"));
		c.destroy();
	}

	private static String note(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IData start = IDataUtil.getIData(c, "Start"), go = IDataUtil.getIData(c, "Go"), pd = IDataUtil.getIData(c, "ProcessData");
		String fixed = IDataUtil.getString(c, "fixed");
		c.destroy();
		return "key=" + get(start, "key") + " go=" + get(go, "note") + " v=" + get(pd, "ProcessModelVersion") + " iter=" + get(pd, "ProcessIteration")
				+ " fixed=" + fixed;
	}

	private static String get(IData d, String key) {
		// A missing Start, Go or ProcessData gives null, which the note prints as "null".
		if (d == null) return null;
		IDataCursor c = d.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}
}
