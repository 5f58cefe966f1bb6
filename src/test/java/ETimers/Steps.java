package ETimers;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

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
		String ms = get(pipeline, "Doc/sleepMs") != null ? get(pipeline, "Doc/sleepMs") : get(pipeline, "sleepMs");
		PRTSamples.trace.record(pipeline, note(pipeline) + " sleeps");
		try {
			Thread.sleep(Long.parseLong(ms));
		} catch (InterruptedException e) {
			PRTSamples.trace.record(pipeline, note(pipeline) + " interrupted");
			throw new ServiceException("interrupted");
		}
		PRTSamples.trace.record(pipeline, note(pipeline) + " woke");
	}

	/** Fails with a ServiceException unless Doc/fail is "false". */
	public static void Boom(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, note(pipeline) + (!"false".equals(get(pipeline, "Doc/fail")) ? " throws" : ""));
		if (!"false".equals(get(pipeline, "Doc/fail"))) {
			throw new ServiceException("boom");
		}
	}

	/** Puts req {n: the step's try count, key: Doc/key}: the document a subprocess starts with. */
	public static void Req(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "req", IDataFactory.create(new Object[][] { { "n", get(pipeline, "ProcessData/TryCount") }, { "key", get(pipeline, "Doc/key") } }));
		c.destroy();
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** Puts result {value: "<step>#<req/n>"}: what a subprocess returns. */
	public static void Result(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "result", IDataFactory.create(new Object[][] { { "value", get(pipeline, "ProcessData/ProcessStepID") + "#" + get(pipeline, "req/n") } }));
		c.destroy();
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	private static String note(IData pipeline) {
		String key = get(pipeline, "Doc/key") != null ? get(pipeline, "Doc/key") : get(pipeline, "req/key");
		return "key=" + key + " ex=" + get(pipeline, "ExceptionTransitionInfo/ExceptionType") + " res=" + get(pipeline, "result/value");
	}

	private static String get(IData pipeline, String path) {
		Object v = PRTExpressionEval.getFieldUsingPath(pipeline, path);
		return v == null ? null : v.toString();
	}
}
