package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.TreeMap;

/** Monitoring services: the settings of a model as the engine runs it. */
public final class monitor {

	/**
	 * The quality of service of a model version (Storage.getModelQoS), in the fields wm.prt.model:QoSChange
	 * takes: in ModelID, ModelVersion; out LoggingLevel, EventLoggingLevel, LogTransitions, VolatileTracking,
	 * VolatileTransitions, OptimizeLocally, EnableResubmission (StepID, EnableResubmissionValue; one a step) and
	 * message, which says whether the model is deployed here or the defaults are given.
	 */
	public static void getModelQoS(IData pipeline) throws ServiceException {
		// Both ids are read before the try, so a missing one fails with its own ServiceException,
		// not through rethrow.
		ModelIdentifier mid = new ModelIdentifier(ServiceUtils.getRequiredParam(pipeline, "ModelID"), ServiceUtils.getRequiredParam(pipeline, "ModelVersion"));
		try {
			QualityOfService qos = Storage.getModelQoS(mid);
			String name = mid.getModelId() + " version " + mid.getModelVersion();
			// Sorted by step id, one entry for each id, so a step id returned twice is listed
			// once.
			TreeMap<String, IData> resubmission = new TreeMap<String, IData>();
			// For an undeployed model no steps are asked for and EnableResubmission is an empty
			// array.
			for (Object step : qos.isDefaultValues() ? List.of() : ModelIndexer.getSteps(mid)) {
				String sid = ((BaseStep) step).getStepId();
				resubmission.put(sid, IDataFactory.create(new Object[][] { { "StepID", sid }, { "EnableResubmissionValue", String.valueOf(qos.getEnableResubmissionValue(sid)) } }));
			}
			// Outputs are written only after every step is read, so a failure above leaves no
			// partial output.
			IDataCursor c = pipeline.getCursor();
			IDataUtil.put(c, "LoggingLevel", String.valueOf(qos.getLoggingLevel()));
			IDataUtil.put(c, "EventLoggingLevel", String.valueOf(qos.getEventLoggingLevel()));
			IDataUtil.put(c, "LogTransitions", String.valueOf(qos.isLogTransitions()));
			IDataUtil.put(c, "VolatileTracking", String.valueOf(qos.isVolatileTracking()));
			IDataUtil.put(c, "VolatileTransitions", String.valueOf(qos.isVolatileTransitions()));
			IDataUtil.put(c, "OptimizeLocally", String.valueOf(qos.isOptimizeLocally()));
			IDataUtil.put(c, "EnableResubmission", resubmission.values().toArray(new IData[0]));
			IDataUtil.put(c, "message", qos.isDefaultValues() ? "Model " + name + " is not deployed here: default quality of service" : "Quality of service of model " + name);
			c.destroy();
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.monitor", "getModelQoS");
		}
	}
}
