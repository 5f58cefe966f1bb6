package MessagingTest;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.tn.CMPipeline;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services of the partner-document and messaging tests: step services record their runs
 * (PRTSamples.trace) with the note "conv=<ConversationID> error=<ErrorType> id=<order/id>";
 * receivers keep what they got.
 */
public final class Steps {
	/** The pipelines Got received, the documents Deliver delivered, the conversations Unhandled saw. */
	public static final List<IData> GOT = new CopyOnWriteArrayList<>(), DELIVERED = new CopyOnWriteArrayList<>(), UNHANDLED = new CopyOnWriteArrayList<>();

	/**
	 * Missing paths show as "null" in the note.
	 */
	public static void Record(IData pipeline) {
		PRTSamples.trace.record(pipeline, "conv=" + get(pipeline, "ProcessData/ConversationID") + " error=" + get(pipeline, "ErrorType") + " id=" + get(pipeline, "order/id"));
	}

	/** Stages the pipeline for content mapping and back (noting whether it came back as it was), then makes the output document Invoice. */
	public static void Invoice(IData pipeline) throws ServiceException {
		// prt2cm and cm2prt work on the pipeline itself, so the state before them is copied for
		// the comparison.
		IData before = IDataUtil.deepClone(pipeline);
		CMPipeline.prt2cm(pipeline);
		// Staged means prt2cm moved ProcessData under PRTCMInternal.
		boolean staged = get(pipeline, "ProcessData") == null && get(pipeline, "PRTCMInternal/ProcessData") != null;
		CMPipeline.cm2prt(pipeline);
		String conv = get(pipeline, "ProcessData/ConversationID");
		// cm=true only when staging happened and the round trip left the same pairs, compared
		// through flat so key order does not count.
		PRTSamples.trace.record(pipeline, "conv=" + conv + " cm=" + (staged && flat(before).equals(flat(pipeline))));
		// The invoice's conversation is derived from the order's, e.g. "C7" gives "INV-C7".
		IData in = IDataFactory.create(new Object[][] { { "DocType", "MT_INV" }, { "SenderID", "seller" }, { "ReceiverID", "buyer" }, { "ConversationID", "INV-" + conv } });
		IData out = Service.doInvoke(NSName.create("wm.tn.doc:create"), in);
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "Invoice", IDataWmPathProcessor.getNode(out, "bizdoc"));
		c.destroy();
	}

	/** The delivery service of the Invoice output. */
	public static void Deliver(IData pipeline) {
		DELIVERED.add(pipeline);
	}

	public static void Got(IData pipeline) {
		GOT.add(pipeline);
	}

	public static void Unhandled(IData pipeline) {
		UNHANDLED.add(pipeline);
	}

	/** Makes the output document result of the JMS model. */
	public static void Result(IData pipeline) {
		Record(pipeline);
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "result", IDataFactory.create(new Object[][] { { "id", get(pipeline, "order/id") } }));
		c.destroy();
	}

	/** Answers the question it got (over JMS, or published with an _env naming replyTo) through EventPublish.reply. */
	public static void Answer(IData pipeline) throws ServiceException {
		IData src = JMSUtils.getPipe(pipeline);
		// When getPipe hands back the pipeline itself, the question is taken to be the pipeline's
		// first value, the published document.
		if (src == pipeline) {
			IDataCursor c = pipeline.getCursor();
			c.first();
			src = (IData) c.getValue();
			c.destroy();
		}
		try {
			EventPublish.reply(src, IDataFactory.create(new Object[][] { { "text", "re: " + get(src, "text") } }), "MessagingTest.Docs:answer");
		} catch (ProcessException e) {
			// Wrapped because the service declares only ServiceException.
			throw new ServiceException(e);
		}
	}

	public static String get(IData d, String path) {
		Object v = IDataWmPathProcessor.getNode(d, path);
		return v == null ? null : v.toString();
	}

	/** The pairs of a record, nested ones too, whatever their order. */
	public static Object flat(Object v) {
		// Arrays become lists of their flattened elements and byte arrays become their text, so
		// equals compares contents.
		if (v instanceof Object[]) return Arrays.stream((Object[]) v).map(Steps::flat).toList();
		if (v instanceof byte[]) return Arrays.toString((byte[]) v);
		// Other non-record values are returned as they are.
		if (!(v instanceof IData)) return v;
		// Sorted keys make field order irrelevant; a repeated key keeps its last value.
		TreeMap<String, Object> m = new TreeMap<>();
		IDataCursor c = ((IData) v).getCursor();
		while (c.next()) m.put(c.getKey(), flat(c.getValue()));
		c.destroy();
		return m;
	}
}
