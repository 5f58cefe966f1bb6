package ISReceive;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Correlation service of the ISReceive model. */
public final class Util {

	/** In: Document (and the model, step and document names). Out: ProcessCorrelationID, the document's String field. */
	public static void Correlate(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		// The correlation id is null when Document or its String field is missing.
		IDataUtil.put(c, "ProcessCorrelationID", Steps.field(IDataUtil.getIData(c, "Document"), "String"));
		c.destroy();
	}
}
