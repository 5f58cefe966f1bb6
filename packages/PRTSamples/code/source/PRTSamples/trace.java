package PRTSamples;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of the sample step services: each run of a step adds its model, step, instance, try
 * count and a note (the last 10000 are kept), and writes a line to the server log.
 */
public final class trace {
	private static final List<IData> RECORDS = new ArrayList<>();

	/** Records the step run whose pipeline (ProcessData) is given; not a service. */
	public static void record(IData pipeline, String note) {
		IDataCursor c = pipeline.getCursor();
		IData pd = IDataUtil.getIData(c, "ProcessData");
		c.destroy();
		// A pipeline without ProcessData is still recorded, with null model, step, instance and
		// try.
		IDataCursor p = (pd == null ? IDataFactory.create() : pd).getCursor();
		IData r = IDataFactory.create(new Object[][] { { "model", IDataUtil.getString(p, "ProcessModelID") },
				{ "step", IDataUtil.getString(p, "ProcessStepID") }, { "instance", IDataUtil.getString(p, "ProcessInstanceID") },
				{ "try", IDataUtil.getString(p, "TryCount") }, { "note", note } });
		p.destroy();
		// Step services can run on several threads at once; list takes the same lock.
		synchronized (RECORDS) {
			RECORDS.add(r);
			// The add past 10000 drops the oldest record, so the list never holds more than 10000.
			if (RECORDS.size() > 10000) RECORDS.remove(0);
		}
		// Reads the fields back from r, so the log line shows what was stored.
		IDataCursor rc = r.getCursor();
		JournalLogger.log("INFO", "PRTSamples: " + IDataUtil.getString(rc, "model") + " step " + IDataUtil.getString(rc, "step") + " ran for instance "
				+ IDataUtil.getString(rc, "instance") + (note == null ? "" : ": " + note));
		rc.destroy();
	}

	/** In: optional model, instance. Out: records (model, step, instance, try, note), oldest first. */
	public static void list(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String model = IDataUtil.getString(c, "model"), instance = IDataUtil.getString(c, "instance");
		List<IData> out = new ArrayList<>();
		synchronized (RECORDS) {
			for (IData r : RECORDS) {
				IDataCursor rc = r.getCursor();
				// A null filter matches every record; a given one matches only an equal value,
				// never a record whose value is null.
				if ((model == null || model.equals(IDataUtil.getString(rc, "model"))) && (instance == null || instance.equals(IDataUtil.getString(rc, "instance"))))
					out.add(r);
				rc.destroy();
			}
		}
		// The array holds the stored IData objects themselves, not copies.
		IDataUtil.put(c, "records", out.toArray(new IData[0]));
		c.destroy();
	}
}
