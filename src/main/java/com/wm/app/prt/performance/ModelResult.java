/*
 * Breaks one model's CPU time into business logic, transition and PE time, and prints each part's
 * share of the total. Callers first feed per-label totals with updateModelResults, keyed by model
 * identifier, then call computeModelResultTotalTime once over the map to derive PE-only time and
 * the total. They may then sum all models with computeOverallModelResult, and format reports each
 * part with its percentage.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ModelResult {
	private ModelIdentifier modelIdentifier;
	private long totalTime = 0l;
	private long bizLogicTime = 0l;
	private long transitionTime = 0l;
	private long peTime = 0l;
	
	public ModelResult() {
	}
	
	public ModelResult(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}
	
	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}
	
	public long getTotalTime() {
		return totalTime;
	}

	public long getBizLogicTime() {
		return bizLogicTime;
	}

	public long getTransitionTime() {
		return transitionTime;
	}

	public long getPeTime() {
		return peTime;
	}

	public IData format() {
		DecimalFormat decFormat = new DecimalFormat("#0.00");
		// Float division does not throw when totalTime is 0; the percentages come out non-finite
		// instead. With business logic 600 of a 1150 ms total the share prints as 52.17%.
		float bizLogicPerc = (((float)bizLogicTime)/totalTime) * 100.0f;
		float transitionPerc = (((float)transitionTime)/totalTime) * 100.0f;
		float pePerc = (((float)peTime)/totalTime) * 100.0f;
		IData output = IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		
		IDataUtil.put(outputCur, "Business Logic Time [cpu] (ms)", bizLogicTime + "   (" + decFormat.format(bizLogicPerc) + "%)");
		IDataUtil.put(outputCur, "Transition Time [cpu] (ms)", transitionTime + "   (" + decFormat.format(transitionPerc) + "%)");
		IDataUtil.put(outputCur, "PE Time [cpu] (ms)", peTime + "   (" + decFormat.format(pePerc) + "%)");
		IDataUtil.put(outputCur, "Total Time [cpu] (ms)", String.valueOf(totalTime));
		
		outputCur.destroy();
		return output;
	}

	public static void computeModelResultTotalTime(Map modelResults) {
		Iterator iter = modelResults.values().iterator();
		while(iter.hasNext()) {
			ModelResult modelResult = (ModelResult)iter.next();
			// peTime arrives holding the whole instance time, which includes business logic, so
			// that part is taken out. With instance 1000, business logic 600 and transition 150
			// this leaves PE 400 and a total of 400 + 600 + 150 = 1150; a second call would
			// subtract again, so call it once per map.
			modelResult.peTime = modelResult.peTime - modelResult.bizLogicTime;
			modelResult.totalTime = modelResult.peTime + modelResult.bizLogicTime + 
				modelResult.transitionTime;
		}		
	}
	
	public static ModelResult computeOverallModelResult(Collection modelResults) {
		// The overall result has no model identifier and adds each field across models, so its
		// parts keep the same meaning as the per-model parts.
		ModelResult overallModelResult = new ModelResult();
		Iterator iter = modelResults.iterator();
		while(iter.hasNext()) {
			ModelResult modelResult = (ModelResult)iter.next();
			overallModelResult.peTime += modelResult.peTime;
			overallModelResult.bizLogicTime += modelResult.bizLogicTime;
			overallModelResult.transitionTime += modelResult.transitionTime;	
			overallModelResult.totalTime += modelResult.totalTime;
		}
		
		return overallModelResult;
	}
	
	public static void updateModelResults(Map modelResults, ModelIdentifier modelIdentifier, String label, long totalTime) {
		// A model seen for the first time gets a new zeroed entry, even when the label matches
		// none of the three below.
		ModelResult modelResult = (ModelResult)modelResults.get(modelIdentifier);
		if(modelResult == null) {
			modelResult = new ModelResult(modelIdentifier);
			modelResults.put(modelIdentifier, modelResult);
		}
		
		// Each label replaces its field instead of adding to it, so the caller passes the full
		// total for that label.
		if("Instance".equals(label)) {
			modelResult.peTime = totalTime;
		} else if("Business Logic".equals(label)) {
			modelResult.bizLogicTime = totalTime;
		} else if("Transition".equals(label)) {
			modelResult.transitionTime = totalTime;
		}
	}
}
