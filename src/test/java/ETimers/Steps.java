package ETimers;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Step services of the timer, boundary-event, error, subprocess and signal models the tests build
 * in code (TimersAndErrorsTest, SubprocessesTest). Each records its run (PRTSamples.trace) with the
 * note "key=<Doc/key or req/key> ex=<ExceptionTransitionInfo/ExceptionType> res=<result/value>"
 * and, for Sleep, what it did.
 */
public final class Steps {

	public static void Record(IData pipeline) {
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** Sleeps Doc/sleepMs, else the service input sleepMs; an interrupt (a stopped step) ends it early. */
	public static void Sleep(IData pipeline) throws ServiceException {
		// Doc/sleepMs wins over the service input; with neither, parseLong(null) throws
		// NumberFormatException.
		String ms = get(pipeline, "Doc/sleepMs") != null ? get(pipeline, "Doc/sleepMs") : get(pipeline, "sleepMs");
		PRTSamples.trace.record(pipeline, note(pipeline) + " sleeps");
		try {
			Thread.sleep(Long.parseLong(ms));
		} catch (InterruptedException e) {
			// The trace then shows "sleeps" and "interrupted" but never "woke".
			PRTSamples.trace.record(pipeline, note(pipeline) + " interrupted");
			throw new ServiceException("interrupted");
		}
		PRTSamples.trace.record(pipeline, note(pipeline) + " woke");
	}

	/** Fails with a ServiceException unless Doc/fail is "false". */
	public static void Boom(IData pipeline) throws ServiceException {
		// Only the exact string "false" lets the step pass; a missing fail throws, so the note
		// says "throws".
		PRTSamples.trace.record(pipeline, note(pipeline) + (!"false".equals(get(pipeline, "Doc/fail")) ? " throws" : ""));
		if (!"false".equals(get(pipeline, "Doc/fail"))) {
			throw new ServiceException("boom");
		}
	}

	/** Puts req {n: the step's try count, key: Doc/key}: the document a subprocess starts with. */
	public static void Req(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		// n is ProcessData/TryCount as a string, or null when absent.
		IDataUtil.put(c, "req", IDataFactory.create(new Object[][] { { "n", get(pipeline, "ProcessData/TryCount") }, { "key", get(pipeline, "Doc/key") } }));
		c.destroy();
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** Puts result {value: "<step>#<req/n>"}: what a subprocess returns. */
	public static void Result(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		// Step S2 with req/n "3" gives the value "S2#3".
		IDataUtil.put(c, "result", IDataFactory.create(new Object[][] { { "value", get(pipeline, "ProcessData/ProcessStepID") + "#" + get(pipeline, "req/n") } }));
		c.destroy();
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** Input mapping of a dynamic call activity: CAChild once for each req/n 1 and 2 (into a), and once for 3 (into b). */
	public static void Fan(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		// Two entries: CAChild runs twice with outputs into a (n 1 and 2) and once into b (n 3).
		IDataUtil.put(c, "CallActivityModelInstances", new IData[] { call("a", reqs(pipeline, 1, 2)), call("b", reqs(pipeline, 3)) });
		c.destroy();
	}

	private static IData call(String into, IData[] reqs) {
		IData[] pipes = new IData[reqs.length];
		for (int i = 0; i < reqs.length; i++)
			pipes[i] = IDataFactory.create(new Object[][] { { "req", reqs[i] } });
		return IDataFactory.create(new Object[][] { { "callActivityModelId", "CAChild" }, { "outputPipelineName", into }, { "pipelines", pipes } });
	}

	/** Puts req as a list of three documents {n: 1..3, key: Doc/key}: the children a dynamic subprocess starts. */
	public static void Reqs(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "req", reqs(pipeline, 1, 2, 3));
		c.destroy();
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	private static IData[] reqs(IData pipeline, int... ns) {
		IData[] reqs = new IData[ns.length];
		for (int i = 0; i < ns.length; i++)
			reqs[i] = IDataFactory.create(new Object[][] { { "n", String.valueOf(ns[i]) }, { "key", get(pipeline, "Doc/key") } });
		return reqs;
	}

	/** Records the result values of the lists a, b and result a join put together: "a=[K#1, K#2] b=[K#3] result=null". */
	public static void Collect(IData pipeline) {
		StringBuilder note = new StringBuilder(note(pipeline));
		for (String list : new String[] { "a", "b", "result" }) {
			Object v = PRTExpressionEval.getFieldUsingPath(pipeline, list);
			List<String> values = new ArrayList<>();
			for (int i = 0; v instanceof IData[] && i < ((IData[]) v).length; i++)
				values.add(get(((IData[]) v)[i], list.equals("result") ? "value" : "result/value"));
			// A list that is absent, or not a document list, prints as null.
			note.append(' ').append(list).append('=').append(v instanceof IData[] ? values : null);
		}
		PRTSamples.trace.record(pipeline, note.toString());
	}

	private static String note(IData pipeline) {
		// Doc/key first; a child process has only req/key.
		String key = get(pipeline, "Doc/key") != null ? get(pipeline, "Doc/key") : get(pipeline, "req/key");
		return "key=" + key + " ex=" + get(pipeline, "ExceptionTransitionInfo/ExceptionType") + " res=" + get(pipeline, "result/value");
	}

	private static String get(IData pipeline, String path) {
		Object v = PRTExpressionEval.getFieldUsingPath(pipeline, path);
		// Any value prints through toString; a missing one stays null and shows as "null" in
		// notes.
		return v == null ? null : v.toString();
	}
}
