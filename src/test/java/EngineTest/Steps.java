package EngineTest;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Step services of the models the engine tests build in code; each records its run
 * (PRTSamples.trace) with the note "key=<Doc/key>".
 */
public final class Steps {
	/**
	 * Run counts per note, "key=<Doc/key>"; Boom, Flaky and Transient all add to the same count
	 * for a key.
	 */
	private static final Map<String, Integer> attempts = new ConcurrentHashMap<>();

	public static void Record(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, note(pipeline));
	}

	/** Fails with a ServiceException (not retryable). */
	public static void Boom(IData pipeline) throws ServiceException {
		PRTSamples.trace.record(pipeline, note(pipeline) + " attempt " + count(pipeline) + " throws");
		throw new ServiceException("boom");
	}

	/** Throws the retryable ISRuntimeException on the first two calls for a key, then succeeds. */
	public static void Flaky(IData pipeline) throws ServiceException {
		int n = count(pipeline);
		PRTSamples.trace.record(pipeline, note(pipeline) + " attempt " + n);
		// Attempts 1 and 2 throw and the third returns; a key that Boom or Transient already
		// counted starts further on.
		if (n <= 2) throw new ISRuntimeException("transient failure " + n);
	}

	/** Always throws the retryable ISRuntimeException. */
	public static void Transient(IData pipeline) throws ServiceException {
		count(pipeline);
		throw new ISRuntimeException("transient failure");
	}

	/** How many times the services above ran for the key (Doc/key). */
	public static int attempts(String key) {
		return attempts.getOrDefault("key=" + key, 0);
	}

	private static int count(IData pipeline) {
		String n = note(pipeline);
		// Counted under the note up to its first space; merge returns the new total, which is 1 on
		// a key's first run.
		return attempts.merge(n.contains(" ") ? n.substring(0, n.indexOf(' ')) : n, 1, Integer::sum);
	}

	private static String note(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IData doc = IDataUtil.getIData(c, "Doc");
		c.destroy();
		// Without Doc or Doc/key the note is "key=null", so all such runs share one count.
		return "key=" + get(doc, "key");
	}

	private static String get(IData d, String key) {
		if (d == null) return null;
		IDataCursor c = d.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}
}
