package ISReceive;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Step services of the ISReceive model (A on Document1, B on Document2, D on Document3, which B
 * publishes): each records its run (PRTSamples.trace) with the String field of its document.
 */
public final class Steps {

	/**
	 * Document1 may be absent or lack String; the note then reads "Document1/String=null" and the
	 * step still records its run.
	 */
	public static void A_EstablishXref(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, "Document1/String=" + field(doc(pipeline, "Document1"), "String"));
	}

	/** Puts Document3-Out (String of Document2, Number 3), which the step publishes for D. */
	public static void B_CreateForSend(IData pipeline) throws ServiceException {
		String s = field(doc(pipeline, "Document2"), "String");
		IDataCursor c = pipeline.getCursor();
		// Number is the text "3", not an integer; s may be null, in which case Document3-Out still
		// has both keys.
		IDataUtil.put(c, "Document3-Out", IDataFactory.create(new Object[][] { { "String", s }, { "Number", "3" } }));
		c.destroy();
		PRTSamples.trace.record(pipeline, "Document2/String=" + s);
	}

	public static void C_PrintPipe(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, "Document1/String=" + field(doc(pipeline, "Document1"), "String"));
	}

	public static void D_PrintPipe(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, "Document3-In/String=" + field(doc(pipeline, "Document3-In"), "String"));
	}

	/**
	 * Returns null when the pipeline has no IData under name.
	 */
	static IData doc(IData pipeline, String name) {
		IDataCursor c = pipeline.getCursor();
		IData d = IDataUtil.getIData(c, name);
		c.destroy();
		return d;
	}

	static String field(IData doc, String name) {
		// A missing document yields null, so callers record "=null" rather than failing.
		if (doc == null) return null;
		IDataCursor c = doc.getCursor();
		String v = IDataUtil.getString(c, name);
		c.destroy();
		return v;
	}
}
