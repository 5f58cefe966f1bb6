package SplitAndJoin;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Step services of the SplitAndJoin model: each records its run (PRTSamples.trace) with the start document's id. */
public final class Steps {

	public static void GenericStep(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** As GenericStep, after a short wait (50 ms), so the paths through it arrive later. */
	public static void WaitStep(IData pipeline) throws ServiceException {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// An interrupted wait fails the step, and no run is recorded.
			throw new ServiceException(e);
		}
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	private static String note(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IData doc = IDataUtil.getIData(c, "FirstDoc");
		c.destroy();
		// Without FirstDoc the note is null and the log line has no note part.
		if (doc == null) return null;
		IDataCursor d = doc.getCursor();
		String id = IDataUtil.getString(d, "id");
		d.destroy();
		return "FirstDoc/id=" + id;
	}
}
