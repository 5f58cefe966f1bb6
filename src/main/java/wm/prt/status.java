package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Instance control services: the receivers of the change events (StatusManager.createChangeEvent)
 * published as documents of their own names, through the package's control trigger, and sent to
 * the restart and broadcast triggers when messaging is on. Invoked directly, each takes the
 * document's fields in the pipeline.
 */
public final class status {

	/**
	 * Applies a change event to its instance: ProcessInstanceID (with or without its iteration),
	 * ProcessIteration, ProcessModelID and ProcessModelVersion (default: the instance's), Action (10
	 * suspend, 11 resume, 12 restart at TargetStepID with Pipeline, encoded or a document), Resubmit
	 * (true: the restart runs in a new iteration of an ended instance), Stop (true: stop the
	 * instance) and User. Output: Status and Instance, the instance's status afterwards and its pid.
	 */
	public static void ChangeCommand(IData pipeline) throws ServiceException {
		// Both go through change; the service name only picks the document key and the name in
		// errors.
		change(pipeline, "ChangeCommand");
	}

	/** As ChangeCommand; the receiver of the restart events (wm.prt.AACase). */
	public static void Restart(IData pipeline) throws ServiceException {
		change(pipeline, "Restart");
	}

	/**
	 * Suspends (Action 10) or resumes (11) the instances of ProcessModelID ("All": of every model)
	 * with the model's input triggers; User is audited. Output: Count, the instances changed.
	 */
	public static void ChangeCommandBulk(IData pipeline) throws ServiceException {
		// User is optional and passed on as null when absent.
		IData doc = document(pipeline, "ChangeCommandBulk");
		IDataCursor c = doc.getCursor();
		String user = IDataUtil.getString(c, "User");
		c.destroy();
		try {
			// A missing ProcessModelID or Action throws ServiceException, which the catch below
			// does not take, so it propagates as it is.
			int count = StatusManager.applyModelChange(ServiceUtils.getRequiredParam(doc, "ProcessModelID"),
					ServiceUtils.getRequiredObject(doc, "Action"), user);
			put(pipeline, "Count", String.valueOf(count));
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.status", "ChangeCommandBulk");
		}
	}

	/** Removes the process timer of ProcessInstanceID (with ProcessIteration when it has none). */
	public static void CancelProcessTimer(IData pipeline) throws ServiceException {
		try {
			StatusManager.cancelProcessTimer(document(pipeline, "CancelProcessTimer"));
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.status", "CancelProcessTimer");
		}
	}

	private static void change(IData pipeline, String svc) throws ServiceException {
		try {
			// The document key is "wm.prt.status:" followed by the service name, as in
			// "wm.prt.status:Restart".
			ProcessStatus stat = StatusManager.applyChangeEvent(document(pipeline, svc));
			// Status is the status object's string form; Instance is its pid.
			put(pipeline, "Status", stat.toString());
			put(pipeline, "Instance", stat.getPid());
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.status", svc);
		}
	}

	/** The document delivered under the type's name (this folder's service of the same name), else the pipeline. */
	private static IData document(IData pipeline, String svc) {
		return dispatch.document(pipeline, "wm.prt.status:" + svc);
	}

	private static void put(IData pipeline, String key, String value) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, key, value);
		c.destroy();
	}
}
