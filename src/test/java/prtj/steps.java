package prtj;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Services of the form, task, rule and case tests: Record records its run (PRTSamples.trace) with
 * the pipeline's fields but ProcessData as the note, e.g. "Doc={key=1} Discount={percent=10}";
 * discount is a ruleset (project prtj.steps): a Doc amount over 100 gets Discount 10 percent;
 * Capture keeps what it gets.
 */
public final class steps {
	public static void Record(IData pipeline) {
		StringBuilder note = new StringBuilder();
		IDataCursor c = pipeline.getCursor();
		// Keys appear in pipeline order, separated by spaces. ProcessData is left out, and nested
		// documents are rendered in braces.
		while (c.next())
			if (!c.getKey().equals("ProcessData")) note.append(note.length() == 0 ? "" : " ").append(c.getKey()).append('=').append(render(c.getValue()));
		c.destroy();
		PRTSamples.trace.record(pipeline, note.toString());
	}

	/** The messages Capture took, rendered, e.g. "JMSMessage={header={...},body={...}}". */
	public static final java.util.List<String> CAPTURED = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Records the pipeline it gets (a JMS trigger's message), rendered, in CAPTURED. */
	public static void Capture(IData pipeline) {
		CAPTURED.add(render(pipeline));
	}

	public static void discount(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IDataCursor d = IDataUtil.getIData(c, "Doc").getCursor();
		// A missing Doc or amount throws, and so does a non-numeric amount. An amount of 100 gives
		// 0 percent, and 100.5 gives 10.
		double amount = Double.parseDouble(IDataUtil.getString(d, "amount"));
		d.destroy();
		IDataUtil.put(c, "Discount", IDataFactory.create(new Object[][] { { "percent", amount > 100 ? "10" : "0" } }));
		c.destroy();
	}

	private static String render(Object v) {
		// Non-IData values, arrays included, go through String.valueOf, so an array prints as its
		// type and hash.
		if (!(v instanceof IData)) return String.valueOf(v);
		StringBuilder sb = new StringBuilder("{");
		IDataCursor c = ((IData) v).getCursor();
		while (c.next()) sb.append(sb.length() > 1 ? "," : "").append(c.getKey()).append('=').append(render(c.getValue()));
		c.destroy();
		return sb.append('}').toString();
	}
}
