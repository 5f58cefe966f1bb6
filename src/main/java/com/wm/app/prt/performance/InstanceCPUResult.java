/*
 * Totals CPU time per process instance from timed intervals and writes the totals as CSV.
 * computeInstanceCPUResultsByInstance walks a queue of ModelPerformanceData, creates one
 * InstanceCPUResult per pid and adds each later interval for that pid into its totalTime in place.
 * exportToCSV then writes a collection of these results one row each, with the column header only
 * before the first row.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.util.FileUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

public class InstanceCPUResult {
	private final String pid;
	private final ModelIdentifier modelIdentifier;
	/**
	 * Not final because computeInstanceCPUResultsByInstance adds later intervals straight into
	 * this field of a result already in its map.
	 */
	private long totalTime = 0l;
	
	public InstanceCPUResult(String pid, ModelIdentifier modelIdentifier, long totalTime) {
		this.pid = pid;
		this.modelIdentifier = modelIdentifier;		
		this.totalTime = totalTime;
	}
	
	public String getPid() {
		return pid;
	}
	
	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	
	/**
	 * Expects a queue of ModelPerformanceData; results are keyed by pid, and the model identifier
	 * comes from the first entry seen for each pid. An empty queue gives an empty map. An interval
	 * without both times adds nothing.
	 */
	public static Map computeInstanceCPUResultsByInstance(Queue instanceCPUTimes) {
		Map returnResults = new HashMap();
		Iterator iter = instanceCPUTimes.iterator();
		while(iter.hasNext()) {
			ModelPerformanceData perfData = (ModelPerformanceData)iter.next();			
			InstanceCPUResult instanceResult = (InstanceCPUResult)returnResults.get(perfData.getPid());
			if(instanceResult == null) {
				// Negative interval times are clamped to zero, so one pid with intervals of 30, -5
				// and 20 ms totals 30 + 0 + 20 = 50.
				returnResults.put(perfData.getPid(), new InstanceCPUResult(perfData.getPid(), perfData.getModelIdentifier(), Math.max(perfData.computeTime(), 0)));
			} else {
				instanceResult.totalTime += Math.max(perfData.computeTime(), 0);
			}
		}
		
		return returnResults;
	}
	
	public String toCSV(boolean withHeader) {
		if(withHeader) {
			// Header and row are joined with '\n', so a header call yields two lines in one
			// string.
			return getHeader() + '\n' + getDetail();
		} else {
			return getDetail();
		}
	}
	
	protected String getHeader() {
		return "InstanceID,ModelID,ModelVersion,TotalTime";		
	}
	
	protected String getDetail() {
		return pid + ',' + modelIdentifier.getModelId() + ',' + 
			modelIdentifier.getModelVersion() + ',' + totalTime;
	}

    public static void exportToCSV(String fileName, String validDirName, Collection collData) throws IOException, ProcessException {
    	// validate the target file against the allowed directory before writing
        FileUtils.validateFile(fileName, validDirName, true);    	
    	PrintWriter csvFile = new PrintWriter(fileName);  	
    	// True for the first row only, so the header line appears once; an empty collection leaves
    	// an empty file, created or truncated by the PrintWriter.
    	boolean withHeader = true;	
    	Iterator iter = collData.iterator();    	
    	while(iter.hasNext()) {
    		InstanceCPUResult result = (InstanceCPUResult)iter.next();
			csvFile.println(result.toCSV(withHeader));
			withHeader = false;
    	}
    	csvFile.close();    	  	
    }
}
