package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Model control services: the receivers of the model control documents, published under their
 * own names through the package's control trigger. Invoked directly, each takes the document's
 * fields in the pipeline.
 */
public final class model {

	/**
	 * Changes the quality of service of a model version: ModelID, ModelVersion, LoggingLevel (1 to
	 * 5, at least the model's minimum), EventLoggingLevel, LogTransitions and EnableResubmission
	 * (StepID, EnableResubmissionValue) for the steps it names. The fragments of the model take the
	 * settings, from which the cached QoS is rebuilt; reading the model's files again restores theirs.
	 */
	public static void QoSChange(IData pipeline) throws ServiceException {
		// The control document under its type name, or the pipeline when invoked directly.
		IData req = dispatch.document(pipeline, ModelConstants.EVT_QOS);
		try {
			QualityOfService qos = new QualityOfService(req);
			// Validation runs before any fragment changes, so a rejected request leaves every
			// fragment as it was.
			qos.validateInContext();
			IDataCursor c = req.getCursor();
			// Null leaves the logpipe of every step unchanged.
			IData[] resubmission = IDataUtil.getIDataArray(c, "EnableResubmission");
			c.destroy();
			String[] fids = ModelIndexer.fragIdsForModel(qos.getModelIdentifier());
			for (int i = 0; fids != null && i < fids.length; i++) {
				PRTFragmentDef frag = ModelIndexer.getFragment(qos.getModelIdentifier(), fids[i]);
				frag.logLevel = qos.getLoggingLevel();
				frag.eventLoggingLevel = qos.getEventLoggingLevel();
				frag.logTransitions = qos.isLogTransitions();
				for (int j = 0; resubmission != null && j < resubmission.length; j++) {
					IDataCursor rc = resubmission[j].getCursor();
					String sid = IDataUtil.getString(rc, "StepID");
					rc.destroy();
					// Each entry is tried on every fragment; a step id no fragment holds changes
					// nothing.
					BaseStep step = frag.getStep(sid);
					if (step != null) {
						// The entry only supplies the step id; the value comes from qos.
						step.logpipe = qos.getEnableResubmissionValue(sid);
					}
				}
			}
			// Rebuilt only after every fragment holds the new settings.
			Storage.refreshQoSCache(qos.getModelIdentifier());
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.model", "QoSChange");
		}
	}

	/**
	 * Enables and disables model versions, their tracking and (per model id) their instance logging
	 * (ModelManager.handleModelControl): EnableModelID/Version, DisableModelID/Version,
	 * EnableTrackingModelID/Version, DisableTrackingModelID/Version, EnableLoggingModelID,
	 * DisableLoggingModelID, and EnableModelUpdateRunningInstances (true: the running instances of
	 * the model's other versions are marked to change to the enabled one when resumed).
	 */
	public static void EnableRequest(IData pipeline) throws ServiceException {
		try {
			// The document key is this service's own name.
			ModelManager.handleModelControl(dispatch.document(pipeline, "wm.prt.model:EnableRequest"));
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.model", "EnableRequest");
		}
	}
}
