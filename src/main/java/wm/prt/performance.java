package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.performance.DBEnvironment;
import com.wm.app.prt.performance.EnvironmentCollector;
import com.wm.app.prt.performance.InstanceCPUResult;
import com.wm.app.prt.performance.ModelEnvironment;
import com.wm.app.prt.performance.ModelPerformanceData;
import com.wm.app.prt.performance.ModelResult;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.performance.PerformanceData;
import com.wm.app.prt.performance.PerformanceEnvironment;
import com.wm.app.prt.performance.PerformanceResult;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performance data services: switch the collection of the engine's times on or off
 * (PerformanceCollector), and the results computed from the times collected.
 */
public final class performance {

	/**
	 * enabled ("true" or "false"); clear ("true": the times collected so far are dropped first).
	 * Out: enabled, as now set.
	 */
	public static void setCollection(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String enabled = IDataUtil.getString(c, "enabled");
		try {
			// Checked before clear, so an invalid enabled drops no times. Both checks ignore case,
			// as parseBoolean does.
			if (!"true".equalsIgnoreCase(enabled) && !"false".equalsIgnoreCase(enabled)) {
				throw new ServiceException("enabled must be true or false, not " + enabled);
			}
			// Times are dropped before the switch, so with clear and enabled true, collection
			// starts from nothing.
			if ("true".equalsIgnoreCase(IDataUtil.getString(c, "clear"))) {
				PerformanceCollector.clearTimes();
			}
			PerformanceCollector.setPerfCollectionEnabled(Boolean.parseBoolean(enabled));
			// Echoes the collector's state as read back, not the input.
			IDataUtil.put(c, "enabled", String.valueOf(PerformanceCollector.isPerfCollectionEnabled()));
		} finally {
			c.destroy();
		}
	}

	/**
	 * The results of the times collected so far. Out: Enabled; Instance, Step, Business Logic and
	 * Transition, each over all runs on the wall clock (PerformanceResult: count and incomplete
	 * ones, max, min, average; Instance also the total time and the throughput); Models, a document
	 * per model (ModelID, ModelVersion, its CPU time split into business logic, transition and
	 * engine time as ModelResult gives it, and its Environment, the settings of its triggers);
	 * Overall, the split over all models; Instances, the CPU time of each instance
	 * (InstanceCPUResult); JDBC Pool, the settings of the ProcessEngine pool.
	 */
	public static void getResults(IData pipeline) throws ServiceException {
		// Filled in order by Business Logic, Transition and the per-model CPU times below; the
		// total time is computed only after all three.
		Map models = new HashMap();
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "Enabled", String.valueOf(PerformanceCollector.isPerfCollectionEnabled()));
		// Instance and Step pass no models map, so their wall-clock times are never summed per
		// model.
		IDataUtil.put(c, "Instance", result(PerformanceCollector.getInstanceStartTimes(), PerformanceCollector.getInstanceEndTimes(), null, null).format(true));
		IDataUtil.put(c, "Step", result(PerformanceCollector.getStepStartTimes(), PerformanceCollector.getStepEndTimes(), null, null).format(false));
		IDataUtil.put(c, "Business Logic",
				result(PerformanceCollector.getBizLogicStartTimes(), PerformanceCollector.getBizLogicEndTimes(), models, "Business Logic").format(false));
		IDataUtil.put(c, "Transition",
				result(PerformanceCollector.getTransitionStartTimes(), PerformanceCollector.getTransitionEndTimes(), models, "Transition").format(false));

		Map<ModelIdentifier, Long> cpu = new HashMap<ModelIdentifier, Long>();
		List<IData> instances = new ArrayList<IData>();
		for (Object o : InstanceCPUResult.computeInstanceCPUResultsByInstance(PerformanceCollector.getInstanceCPUTimes()).values()) {
			InstanceCPUResult r = (InstanceCPUResult) o;
			// CPU time adds up over a model's instances: 120 and 80 ms give 200 for that model.
			cpu.merge(r.getModelIdentifier(), Long.valueOf(r.getTotalTime()), Long::sum);
			instances.add(IDataFactory.create(new Object[][] { { "InstanceID", r.getPid() }, { "ModelID", r.getModelIdentifier().getModelId() },
					{ "ModelVersion", r.getModelIdentifier().getModelVersion() }, { "Total Time [cpu] (ms)", String.valueOf(r.getTotalTime()) } }));
		}
		// The CPU totals go under the "Instance" label, one update a model.
		cpu.forEach((mid, t) -> ModelResult.updateModelResults(models, mid, "Instance", t.longValue()));
		// Must follow every updateModelResults call, or the total misses a label.
		ModelResult.computeModelResultTotalTime(models);

		PerformanceEnvironment env = new PerformanceEnvironment();
		env.addJDBCPool(EnvironmentCollector.getJDBCPool());
		List<IData> perModel = new ArrayList<IData>();
		for (Object o : models.values()) {
			ModelResult r = (ModelResult) o;
			IData doc = r.format();
			IDataCursor dc = doc.getCursor();
			// With ModelVersion inserted first and ModelID before it, the two head the document in
			// the order ModelID, ModelVersion.
			dc.insertBefore("ModelVersion", r.getModelIdentifier().getModelVersion());
			dc.insertBefore("ModelID", r.getModelIdentifier().getModelId());
			// A model with times but no loaded fragment gets no Environment and adds nothing to
			// env; it still counts in Overall.
			if (ModelIndexer.getFirstFragforMid(r.getModelIdentifier()) != null) {
				ModelEnvironment me = EnvironmentCollector.getModelEnvironment(r.getModelIdentifier());
				env.addModelEnv(me);
				IDataUtil.put(dc, "Environment", me.format());
			}
			dc.destroy();
			perModel.add(doc);
		}
		IDataUtil.put(c, "Models", perModel.toArray(new IData[perModel.size()]));
		IDataUtil.put(c, "Overall", ModelResult.computeOverallModelResult(models.values()).format());
		IDataUtil.put(c, "Instances", instances.toArray(new IData[instances.size()]));
		for (Object o : env.getJDBCPools().values()) {
			IDataUtil.put(c, "JDBC Pool", ((DBEnvironment) o).format());
		}
		c.destroy();
	}

	/**
	 * The result over the intervals recorded (a start and the end of the same key); the complete
	 * ones are summed per model under label into models, when given.
	 */
	private static PerformanceResult result(Map starts, Map ends, Map models, String label) {
		PerformanceResult res = new PerformanceResult();
		Map<ModelIdentifier, Long> sums = new HashMap<ModelIdentifier, Long>();
		for (Object o : starts.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			ModelPerformanceData start = (ModelPerformanceData) e.getValue();
			// An interval ends under the same key it started with.
			ModelPerformanceData end = (ModelPerformanceData) ends.get(e.getKey());
			PerformanceData run = new PerformanceData(start.getStartTime(), end == null ? null : end.getEndTime());
			long t = run.computeTime();
			// A negative time counts as an incomplete run: time, start and end go in as -1 and
			// nothing is summed.
			res.update(t < 0 ? -1 : t, t < 0 ? -1 : run.getStartTime().getTime(), t < 0 ? -1 : run.getEndTime().getTime());
			if (t >= 0) {
				// Complete times add up per model: 100 and 250 ms for one model give a single
				// update of 350.
				sums.merge(start.getModelIdentifier(), Long.valueOf(t), Long::sum);
			}
		}
		if (models != null) {
			// One update a model under label, after all intervals are summed.
			sums.forEach((mid, t) -> ModelResult.updateModelResults(models, mid, label, t.longValue()));
		}
		return res;
	}
}
