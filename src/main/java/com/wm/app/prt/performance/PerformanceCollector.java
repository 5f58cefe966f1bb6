/*
 * Process-wide store for timing samples, held in static concurrent collections so many threads can
 * add entries without locks. Instance CPU intervals and database times go into queues; instance,
 * step, business logic and transition times go into paired start and end maps, where entries for
 * the same interval share a key so a reader can pair them. The add methods record whether or not
 * collection is enabled, so callers check isPerfCollectionEnabled first. Getters hand out the live
 * collections, and clearTimes empties them all.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * This class will manage the storage of all performance statistics.
 */
public final class PerformanceCollector {
	/** Set by wm.prt.performance:setCollection; read by the engine's threads at each point they record. */
	private static volatile boolean perfCollectionEnabled = false;
	/**
	 * Complete intervals, one ModelPerformanceData each; the single add sets both times at once.
	 */
	private static Queue instanceCPUTimes = new ConcurrentLinkedQueue();
	// map keys are pids
	private static ConcurrentMap instanceStartTimes = new ConcurrentHashMap();	
	/**
	 * Start maps keep the first start recorded per key and end maps the last end recorded, so a
	 * repeated start is ignored and a repeated end replaces the earlier one.
	 */
	private static ConcurrentMap instanceEndTimes = new ConcurrentHashMap();
	// map keys are pid:sid:sidIter
	private static ConcurrentMap stepStartTimes = new ConcurrentHashMap();	
	/**
	 * The iteration is part of the key, so a step run more than once gets one entry per iteration;
	 * a null sid or sidIter becomes the text null in the key.
	 */
	private static ConcurrentMap stepEndTimes = new ConcurrentHashMap();
	// map keys are pid:sid:sidIter
	private static ConcurrentMap bizLogicStartTimes = new ConcurrentHashMap();	
	/**
	 * Same key format as the step maps, so one step's step and business logic timings share a key
	 * across the two pairs.
	 */
	private static ConcurrentMap bizLogicEndTimes = new ConcurrentHashMap();
	// map keys are pid:srcTgt:sidIter
	private static ConcurrentMap transitionStartTimes = new ConcurrentHashMap();	
	/**
	 * The middle part of the key is the transition's source-target string instead of a step id.
	 */
	private static ConcurrentMap transitionEndTimes = new ConcurrentHashMap();
	private static Queue databaseExecutionTimes = new ConcurrentLinkedQueue();
	private static Queue databaseConnectionTimes = new ConcurrentLinkedQueue();
	
	private PerformanceCollector() {
		
	}
	
	public static boolean isPerfCollectionEnabled() {
		return perfCollectionEnabled;
	}

	public static void setPerfCollectionEnabled(boolean perfCollectionEnabled) {
		PerformanceCollector.perfCollectionEnabled = perfCollectionEnabled;
	}

	public static void addInstanceCPUTime(String pid, ModelIdentifier modelIdentifier, Date startTime, Date endTime) {
		instanceCPUTimes.add(new ModelPerformanceData(pid, modelIdentifier, startTime, endTime));
	}
	
	public static void addInstanceCPUTimes(List times) {
		// ConcurrentLinkedQueue.addAll throws NullPointerException on a null element; other
		// elements are added as given, with no type check.
		instanceCPUTimes.addAll(times);
	}
	
	public static void addInstanceStartTime(String pid, ModelIdentifier modelIdentifier, Date startTime) {
		// A null pid records nothing here, while the step, business logic and transition methods
		// build their keys from a null pid as the text null.
		if(pid != null) {
			instanceStartTimes.putIfAbsent(pid, new ModelPerformanceData(pid, modelIdentifier, startTime, null));
		}
	}
	
	public static void addInstanceStartTimes(Map times) {
		// Bulk adds use putAll, which overwrites existing keys, unlike the single start methods
		// that keep the first value.
		instanceStartTimes.putAll(times);
	}
	
	public static void addInstanceEndTime(String pid, ModelIdentifier modelIdentifier, Date endTime) {
		if(pid != null) {
			instanceEndTimes.put(pid, new ModelPerformanceData(pid, modelIdentifier, null, endTime));
		}
	}
	
	public static void addInstanceEndTimes(Map times) {
		instanceEndTimes.putAll(times);
	}
	
	public static void addStepStartTime(String pid, String sid, Integer sidIter, ModelIdentifier modelIdentifier, Date startTime) {
		stepStartTimes.putIfAbsent((pid + ':' + sid + ":" + sidIter),
			new StepPerformanceData(pid, sid, sidIter, modelIdentifier, startTime, null));
	}
	
	public static void addStepStartTimes(Map times) {
		stepStartTimes.putAll(times);
	}
	
	public static void addStepEndTime(String pid, String sid, Integer sidIter, ModelIdentifier modelIdentifier, Date endTime) {
		stepEndTimes.put((pid + ':' + sid + ":" + sidIter),
			new StepPerformanceData(pid, sid, sidIter, modelIdentifier, null, endTime)); 
	}
	
	public static void addStepEndTimes(Map times) {
		stepEndTimes.putAll(times);
	}
	
	public static void addBizLogicStartTime(String pid, String sid, Integer sidIter, ModelIdentifier modelIdentifier, Date startTime) {
		bizLogicStartTimes.putIfAbsent(pid + ':' + sid + ":" + sidIter,
			new StepPerformanceData(pid, sid, sidIter, modelIdentifier, startTime, null));
	}
	
	public static void addBizLogicStartTimes(Map times) {
		bizLogicStartTimes.putAll(times);
	}
	
	public static void addBizLogicEndTime(String pid, String sid, Integer sidIter, ModelIdentifier modelIdentifier, Date endTime) {
		bizLogicEndTimes.put(pid + ':' + sid + ":" + sidIter,
			new StepPerformanceData(pid, sid, sidIter, modelIdentifier, null, endTime)); 
	}
	
	public static void addBizLogicEndTimes(Map times) {
		bizLogicEndTimes.putAll(times);
	}
	
	public static void addTransitionStartTime(String pid, String srcTgt, Integer sidIter, ModelIdentifier modelIdentifier, Date startTime) {
		transitionStartTimes.putIfAbsent(pid + ':' + srcTgt + ":" + sidIter,
			new StepPerformanceData(pid, srcTgt, sidIter, modelIdentifier, startTime, null));
	}
	
	public static void addTransitionStartTimes(Map times) {
		transitionStartTimes.putAll(times);
	}
	
	public static void addTransitionEndTime(String pid, String srcTgt, Integer sidIter, ModelIdentifier modelIdentifier, Date endTime) {
		transitionEndTimes.put(pid + ':' + srcTgt + ":" + sidIter,
			new StepPerformanceData(pid, srcTgt, sidIter, modelIdentifier, null, endTime)); 
	}
	
	public static void addTransitionEndTimes(Map times) {
		transitionEndTimes.putAll(times);
	}
	
	public static void addDatabaseExecutionTime(String table, int operation, Date startTime, Date endTime) {
		databaseExecutionTimes.add(new DBPerformanceData(table, operation, startTime, endTime));
	}
	
	public static void addDatabaseExecutionTimes(List times) {
		databaseExecutionTimes.addAll(times);
	}
	
	public static void addDatabaseConnectionTime(Date startTime, Date endTime) {
		// Connection times carry no table or operation, so plain PerformanceData holds them.
		databaseConnectionTimes.add(new PerformanceData(startTime, endTime));
	}
	
	public static void addDatabaseConnectionTimes(List times) {
		databaseConnectionTimes.addAll(times);
	}
	
	public static Queue getInstanceCPUTimes() {
		// The live queue is returned, so a reader sees entries added after the call and sees them
		// vanish when clearTimes runs.
		return instanceCPUTimes;
	}
	
	public static Map getInstanceStartTimes() {
		return instanceStartTimes;
	}
	
	public static Map getInstanceEndTimes() {
		return instanceEndTimes;
	}
	
	public static Map getStepStartTimes() {
		return stepStartTimes;
	}
	
	public static Map getStepEndTimes() {
		return stepEndTimes;
	}
	
	public static Map getBizLogicStartTimes() {
		return bizLogicStartTimes;
	}
	
	public static Map getBizLogicEndTimes() {
		return bizLogicEndTimes;
	}
	
	public static Map getTransitionStartTimes() {
		return transitionStartTimes;
	}
	
	public static Map getTransitionEndTimes() {
		return transitionEndTimes;
	}
	
	public static Queue getDatabaseExecutionTimes() {
		return databaseExecutionTimes;
	}
	
	public static Queue getDatabaseConnectionTimes() {
		return databaseConnectionTimes;
	}
	
    public static void clearTimes() {
    	// Each collection is cleared in turn, so a value recorded while this runs may survive in a
    	// collection already cleared.
    	instanceCPUTimes.clear();
    	instanceStartTimes.clear();
    	instanceEndTimes.clear();
    	stepStartTimes.clear();
    	stepEndTimes.clear();
    	bizLogicStartTimes.clear();
    	bizLogicEndTimes.clear();
    	transitionStartTimes.clear();
    	transitionEndTimes.clear();
    	databaseExecutionTimes.clear();
    	databaseConnectionTimes.clear();
    }
}
