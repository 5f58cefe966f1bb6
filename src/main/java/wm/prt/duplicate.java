package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Duplicate detection of published documents, switched by watt.prt.checkDuplicates: a model's input
 * trigger then has in-doubt detection with this resolver (ModelIndexer), the engine records the
 * envelope uuid (_env/uuid) of each document such a trigger hands to a step of a persisted instance
 * (PRTUUIDPIDXREF, kept as long as the instance's data), and the host asks the resolver about a
 * document it delivers again.
 */
public final class duplicate {
	public static final String RESOLVER = "wm.prt.duplicate:checkDuplicates";

	/**
	 * The trigger's resolver: in, the document under its type's name, as the trigger's service gets
	 * it; out, status: DUPLICATE when an instance took a document of its uuid, IN_DOUBT when it has no
	 * uuid or the database cannot tell, else (and with watt.prt.checkDuplicates false) NEW.
	 */
	public static void checkDuplicates(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		// The document is the pipeline's first entry, whatever its key.
		Object doc = c.first() ? c.getValue() : null;
		// NEW stays the answer whenever checking is off.
		String uuid = uuid(doc instanceof IData ? (IData) doc : null), status = "NEW";
		try {
			if (PRTProperties.checkDuplicates)
				status = uuid == null ? "IN_DOUBT" : StorageJDBC.getDocumentUuidInstance(uuid) != null ? "DUPLICATE" : "NEW";
		} catch (ISRuntimeException e) {
			// A failed lookup also answers IN_DOUBT, so a document is never reported NEW without a
			// database answer.
			status = "IN_DOUBT";
		}
		IDataUtil.put(c, "status", status);
		c.destroy();
	}

	/** Records the document a step of a persisted instance takes, when it came by a trigger with this resolver. */
	public static void taken(String pid, ModelIdentifier mid, String sid, IData doc) {
		String uuid = PRTProperties.checkDuplicates ? uuid(doc) : null, trigger = uuid == null ? null : IntegrationServer.getTriggerName();
		// Nothing is recorded with checking off, without a uuid, outside a trigger, or for a
		// trigger without in-doubt detection. The JMS origin is passed along to that check.
		if (trigger == null || !ModelManager.isInDoubtDetection(trigger, JMSUtils.triggeredByJMS()))
			return;
		try {
			StorageJDBC.addDocumentUuid(uuid, pid, mid, sid);
		} catch (ISRuntimeException e) {
			// A failed record is only logged, so the step still takes the document.
			MessageLogger.exceptionGeneral(105, e, false, new Object[] { uuid, pid });
		}
	}

	/**
	 * This returns null when the document, its _env or its uuid is missing.
	 */
	private static String uuid(IData doc) {
		IDataCursor c = doc == null ? null : doc.getCursor();
		IData env = c == null ? null : IDataUtil.getIData(c, "_env");
		if (c != null) c.destroy();
		IDataCursor ec = env == null ? null : env.getCursor();
		String uuid = ec == null ? null : IDataUtil.getString(ec, "uuid");
		if (ec != null) ec.destroy();
		return uuid;
	}
}
