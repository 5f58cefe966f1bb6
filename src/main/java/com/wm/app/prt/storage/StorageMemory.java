package com.wm.app.prt.storage;

import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the state data of processes and steps in simple in-memory data
 * structures.
 */
public final class StorageMemory {
  private static final String PRT_STR = "PRT";

  private static ConcurrentMap stepQueue = new ConcurrentHashMap();

  private static ConcurrentMap stepStatusParent = new ConcurrentHashMap();

  private static ConcurrentMap processStatus = new ConcurrentHashMap();
  //maps process iids to ModelIdentifiers, used for suspend/resume
  private static ConcurrentMap midbyPid = new ConcurrentHashMap();

  private static ConcurrentMap<String, ProcessData> stackMap = new ConcurrentHashMap();

  private static ConcurrentMap<String, ConcurrentMap> subprocesses = new ConcurrentHashMap<String, ConcurrentMap>();

  private static ConcurrentMap processTrack = new ConcurrentHashMap();

  private static ConcurrentMap<String, Map<String, TimerEntry>> joinTimerEntries = new ConcurrentHashMap<String, Map<String, TimerEntry>>();

  //implied singleton by instance iid
  private static ConcurrentMap<String, TimerEntry> processTimerEntries = new ConcurrentHashMap<String, TimerEntry>();

  private static ConcurrentMap<String, Map<String, TimerEntry>> stepTimerEntries = new ConcurrentHashMap<String, Map<String, TimerEntry>>();

  private static ConcurrentMap xrefMap = new ConcurrentHashMap();//correlation ID to process ID;

  protected static ConcurrentMap lastIteration = new ConcurrentHashMap();
  //maps process iids to new FragmentModelVersion
  private static ConcurrentMap versionChange = new ConcurrentHashMap();

  private static ConcurrentMap decachedPids = new ConcurrentHashMap();

  private static boolean suspendAllFlag = false;//set when suspend applies to all models
  private static boolean resumeAllFlag = false;//set when resume applies to all models


  /* don't allow instantiation */
  private StorageMemory() {
  }

  /**
   * Enqueues a specified event for a specified step.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step to which the event is being enqueued.
   * @param evt
   *          Event being enqueued.
   */
  public static void enqueueStepEvent(String pid, String sid, Event evt) {
    // Look for step queue
    ConcurrentMap instanceQueues = (ConcurrentMap) stepQueue.get(pid);

    // If instance doesn't have step queues yet, create new map
    if (instanceQueues == null) {
      instanceQueues = new ConcurrentHashMap();

      // putIfAbsent resolves the race between two first enqueues for the same pid. The map that is
      // already stored wins, and this thread's new map is dropped.
      ConcurrentMap ret = (ConcurrentMap) stepQueue.putIfAbsent(pid,
          instanceQueues);

      if (ret != null) {
        instanceQueues = ret;
      }
    }

    // Look for step queue for specified step id
    StepQueue queue = (StepQueue) instanceQueues.get(sid);

    // Create step queue if never used before
    if (queue == null) {
      queue = new StepQueue(pid, sid);
      // The step queue is stored with putIfAbsent. The queue that is already stored wins.
      StepQueue ret = (StepQueue) instanceQueues.putIfAbsent(sid, queue);

      if (ret != null) {
        queue = ret;
      }
    }

    // Enqueue event
    queue.enqueueEvent(evt);
  }

  /**
   * Dequeues all of the events for a specified step.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which events are being dequeued.
   */
  public static void dequeueStepEvents(String pid, String sid) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    // Dequeue events if queue is non-null
    if (queue != null) {
      queue.dequeueEvents();
    }
  }

  /**
   * Dequeues all of the events for a specified step with a specified iteration.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which events are being dequeued.
   * @param stepIter
   *          Iteration number of the step.
   */
  public static void dequeueStepEvents(String pid, String sid, int stepIter) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    // Dequeue events if queue is non-null
    if (queue != null) {
      queue.dequeueEvents(stepIter);
    }
  }

  /**
   * Dequeues all of the events matching a set of event filters.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which events are being dequeued.
   * @param eventSet
   *          Set of event filters for events to be dequeued.
   */
  public static void dequeueStepEvents(String pid, String sid, Set eventSet) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    // Dequeue events if queue is non-null
    if (queue != null) {
      queue.dequeueEvents(eventSet);
    }
  }

  /**
   * Dequeues all of the events for a specified step and lowers the process
   * instance's track count by the number of live events dequeued.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which events are being dequeued.
   */
  public static void dequeueAllStepEvents(String pid, String sid) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    // Dequeue events if queue is non-null
    if (queue != null) {
      // Only live events lower the track count. Nothing is subtracted when the queue held none, so
      // the count stays in step with the events that were counted when enqueued.
      int liveCount = queue.dequeueAllEvents();

      if (liveCount > 0) {
        updateTrack(pid, -liveCount);
      }
    }
  }

  public static Map getStepEventTypes(String pid, String sid) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    if (queue != null) {
      return queue.getEventTypes();
    }

    return new HashMap();
  }

  /**
   * Gets types of events that have been queued for a specific step whose iteration
   * matches the specified iteration.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which event types are returned.
   * @param stepIter
   *          Iteration number of the step.
   *
   * @return Map of the queued event types for the specified step and
   *         iteration, or an empty map if the step has no queue.
   */
  public static Map getStepEventTypes(String pid, String sid, int stepIter) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    if (queue != null) {
      return queue.getEventTypes(stepIter);
    }

    return new HashMap();
  }

  public static List<Event> getStepEventData(String pid, String sid, Set eventSet) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    if (queue != null) {
      return queue.getEventData(eventSet);
    }

    return new ArrayList();
  }


  /**
   * Gets data that has been enqueued for a specific step whose iteration matches
   * the specified iteration.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which data is being returned.
   * @param stepIter
   *          Iteration number of the step.
   *
   * @return List containing all data enqueued for the specified step and
   *         iteration.
   */
  public static List<Event> getStepEventData(String pid, String sid, int stepIter) {
    // Look for step queue
    StepQueue queue = getStepQueue(pid, sid);

    if (queue != null) {
      return queue.getEventData(stepIter);
    }

    return new ArrayList();
  }

  /**
   * Returns the StepQueue object associated with the specified step.
   *
   * @param pid
   *          Id of the process instance containing the step.
   * @param sid
   *          Id of the step for which events are being dequeued.
   *
   * @return Step's StepQueue object or null if none.
   */
  private static StepQueue getStepQueue(String pid, String sid) {
    // Look for step queue
    ConcurrentMap instanceQueues = (ConcurrentMap) stepQueue.get(pid);

    // Return the step's queue if the instance has step queues
    if (instanceQueues != null) {
      return (StepQueue) instanceQueues.get(sid);
    }

    return null;
  }

  public static StepState getStepState(String pid, String sid) {
    // Volatile storage doesn't support persistent step locks
    StepState state = null;
    // Look for step state
    ConcurrentMap stepStatus = (ConcurrentMap) stepStatusParent.get(pid);

    if (stepStatus == null) {
      stepStatus = new ConcurrentHashMap();

      ConcurrentMap ret = (ConcurrentMap) stepStatusParent.putIfAbsent(pid,
          stepStatus);

      if (ret != null) {
        stepStatus = ret;
      }
    }

    // A state that has never been saved is built fresh and is not stored. Changes reach the map
    // only through saveStepState.
    state = (StepState) stepStatus.get(sid);

    if (state == null) {
      state = new StepState(pid, sid);
    }

    return state;
  }

  public static void saveStepState(StepState state) { // Save
    ConcurrentMap stepStatus = (ConcurrentMap) stepStatusParent.get(state.getInstanceId());

    if (stepStatus == null) {
      stepStatus = new ConcurrentHashMap();

      ConcurrentMap ret = (ConcurrentMap) stepStatusParent.putIfAbsent(
          state.getInstanceId(), stepStatus);

      if (ret != null) {
        stepStatus = ret;
      }
    }

    stepStatus.put(state.getStepId(), state);
  }

  /**
   * Retrieves the ProcessStatus object for a specified process instance.
   *
   * @param pid
   *          Id of process instance whose status is being retrieved.
   * @param getLock
   *          Whether to acquire the status lock.
   *
   * @return Process instance's ProcessStatus object.
   */
  public static ProcessStatus getStatus(String pid, boolean getLock) {
    // Volatile storage doesn't support persistent locks

    ProcessStatus stat = (ProcessStatus) processStatus.get(pid);

    if (stat == null) {
      // An unknown pid gets a fresh status, STAT_UNK. putIfAbsent makes concurrent callers
      // share one object: a thread that loses the race adopts the winner's status.
      stat = new ProcessStatus(pid, ProcessStatus.STAT_UNK);

      ProcessStatus ret = (ProcessStatus) processStatus.putIfAbsent(pid, stat);

      if (ret != null) {
        stat = ret;
      }
    }

    if (getLock) {
      acquireStatusLock(stat);
    }

    return stat;
  }

  public static void releaseStatus(ProcessStatus stat, boolean save) {
    // Volatile storage doesn't support persistent locks

    if (stat.getLock() != null) {
      // Clears the lock and wakes every thread waiting for it in acquireStatusLock. The status is
      // stored back only when a lock was present and save is true.
      synchronized (stat) {
        stat.setLock(null);
        stat.notifyAll();
      }

      if (save) {
        processStatus.put(stat.getPid(), stat);
      }
    }
  }

  public static void createProcessContext(String pid, ProcessData stack) {
    // Create new status record
    ProcessStatus stat = new ProcessStatus(pid, ProcessStatus.STAT_RUN);

    // Lock it and save it
    acquireStatusLock(stat);
    releaseStatus(stat, true);

    // Save process stack
    setProcessStack(pid, stack);
  }

  /**
   * Gets a process instance's ProcessData object.
   *
   * @param pid
   *          Id of the process instance whose stack is being retrieved.
   *
   * @return Process instance's ProcessData object.
   */
  public static ProcessData getProcessStack(String pid) {
    return (ProcessData) stackMap.get(pid);
  }

  /**
   * Saves a process's ProcessData object.
   *
   * @param pid
   *          Id of process instance whose stack is being set.
   * @param stack
   *          ProcessData to be saved.
   */
  public static void setProcessStack(String pid, ProcessData stack) {
    stackMap.put(pid, stack);
  }

  /**
   * Saves the id of a subprocess to a step running in a particular instance.
   *
   * @param parentInstanceId
   *          iid of process instance
   * @param parentStepId
   *          id of step enclosing subprocess
   * @param spid
   *          iid of subprocess to be added
   */
  public static void addSubprocess(String parentInstanceId,
      String parentStepId, String spid) {
    ConcurrentMap subprocessBySid = subprocesses.get(parentInstanceId);

    if (subprocessBySid == null) {
      subprocessBySid = new ConcurrentHashMap();

      ConcurrentMap ret = subprocesses.putIfAbsent(parentInstanceId,
          subprocessBySid);

      if (ret != null) {
        subprocessBySid = ret;
      }
    }

    // Each step of a parent instance keeps its own list of subprocess iids. A step may start
    // several, and duplicates are not filtered out.
    List<String> subprocessList = (List<String>) subprocessBySid.get(parentStepId);

    if (subprocessList == null) {
      subprocessList = new ArrayList<String>();

      List ret = (List) subprocessBySid.putIfAbsent(parentStepId,
          subprocessList);

      if (ret != null) {
        subprocessList = ret;
      }
    }

    // Add subprocess id to list and save
    subprocessList.add(spid);
  }

  /**
   * Gets subprocess ids from a process instance.
   *
   * @param parentInstanceId
   *          iid of parent process instance
   * @param parentStepId
   *          id of step enclosing subprocess
   *
   * @return List of subprocess ids
   */
  public static List<String> getSubprocesses(String parentInstanceId,
      String parentStepId) {
    ConcurrentMap subprocessBySid = subprocesses.get(parentInstanceId);

    if (subprocessBySid != null) {
      List<String> subprocessList = (List<String>) subprocessBySid.get(parentStepId);

      if (subprocessList != null) {
        return subprocessList;
      }
    }

    // A fresh empty list is returned when nothing is recorded. Adding to it does not register a
    // subprocess.
    return new ArrayList<String>();
  }

  //
  //*** Tracking methods ***
  //

  public static int updateTrack(String pid, int delta) {
    // The first call for a pid stores delta as the starting value. Later calls add to it. For
    // example, delta 2 on a new pid gives 2, then delta -1 gives 1. The returned value is the
    // count after the change.
    AtomicInteger changeAI = new AtomicInteger(delta);
    AtomicInteger current = (AtomicInteger) processTrack.putIfAbsent(pid, changeAI);
    int trackCount;

    if (current == null) {
      trackCount = delta;
    } else {
      trackCount = current.addAndGet(delta);
    }

    return trackCount;
  }

  /**
   * Gets the current active thread count for a specified process instance.
   *
   * @param pid
   *          Id of process instance whose thread count is being fetched.
   *
   * @return Process instance's active thread count.
   */
  public static int getProcessThreadCount(String pid) {
    // Expects updateTrack to have run for this pid. Unboxing the value for a pid with no entry
    // fails rather than returning 0.
    return ((AtomicInteger) processTrack.get(pid)).intValue();
  }

  /**
   * Returns whether a timer entry exists for a particular process instance or
   * step.
   *
   * @param processId
   *          Id of process instance to which timer entry belongs
   * @param stepId
   *          Id of step (join, step) to which timer entry belongs
   * @param stepIter
   *          Iteration number of step (join, step) to which timer entry belongs
   * @param timeoutType
   *          Type of the timeout .. process, join, or step
   *
   * @return Whether timer entry exists (true, false)
   */
  public static boolean hasTimerEntry(String processId, String stepId,
      Integer stepIter, int timeoutType) {
    // Get timer entry
    if (getTimerEntry(processId, stepId, stepIter, timeoutType) != null) {
      return true;
    }

    return false;
  }

  /**
   * Returns a timer entry.
   *
   * @param processId
   *          Id of process instance to which timer entry belongs
   * @param stepId
   *          Id of step (join, step) to which timer entry belongs
   * @param stepIter
   *          Iteration number of step (join, step) to which timer entry belongs
   * @param timeoutType
   *          Type of the timeout .. process, join, or step
   *
   * @return Timer entry or null if none.
   */
  public static TimerEntry getTimerEntry(String processId, String stepId,
      Integer stepIter, int timeoutType) {
    // A null stepId always means the single process timer, whatever timeoutType says. Join and
    // step timers are keyed by "stepId:stepIter", e.g. "S1:3". A null stepIter yields "S1:null",
    // which is a separate key.
    if (stepId == null) { // Do process timer entry
      return processTimerEntries.get(processId);
    } else if (timeoutType == Timeout.JOIN_TIMEOUT_TYPE.intValue()) { // Do join timer entry
      ConcurrentMap<String, TimerEntry> map = (ConcurrentMap) joinTimerEntries.get(processId);

      if (map != null) {
        String key = stepId + ":" + stepIter;

        return map.get(key);
      }
    } else if (timeoutType == Timeout.STEP_TIMEOUT_TYPE.intValue()) { // Do step timer entry
      ConcurrentMap<String, TimerEntry> map = (ConcurrentMap) stepTimerEntries.get(processId);

      if (map != null) {
        String key = stepId + ":" + stepIter;

        return map.get(key);
      }
    }

    // Also reached for any timeout type other than join or step.
    return null;
  }

  /**
   * Returns a list containing all timer entries.
   *
   * @return List of TimerEntry.
   */
  public static List<TimerEntry> getAllTimerEntries() {
    // Entries are collected into a HashSet, so an entry present in more than one map is returned
    // once.
    Set<TimerEntry> timerSet = new HashSet<TimerEntry>();

    timerSet.addAll(processTimerEntries.values());

    Collection<Map<String, TimerEntry>> map = joinTimerEntries.values();
    Iterator<Map<String, TimerEntry>> iter = map.iterator();

    while (iter.hasNext()) {
      Map<String, TimerEntry> joinEntry = iter.next();

      timerSet.addAll(joinEntry.values());
    }

    map = stepTimerEntries.values();
    iter = map.iterator();

    while (iter.hasNext()) {
      Map<String, TimerEntry> stepEntry = iter.next();

      timerSet.addAll(stepEntry.values());
    }

    return new ArrayList<TimerEntry>(timerSet);
  }

  /**
   * Returns a list containing all expired timer entries.
   *
   * @param now
   *          Current time in milliseconds
   *
   * @return List of TimerEntry.
   */
  public static List<TimerEntry> getExpiredTimerEntries(long now) {
    Set<TimerEntry> timerSet = new HashSet<TimerEntry>();

    timerSet.addAll(getAllTimerEntries());

    Iterator<TimerEntry> timerSetIter = timerSet.iterator();

    while (timerSetIter.hasNext()) {
      TimerEntry entry = timerSetIter.next();

      // An entry whose expiry equals now counts as expired. For example, with expires at 1000 and
      // now at 1000, the entry is kept in the result.
      if (entry.getExpires().getTime() > now) {
        timerSetIter.remove();
      }
    }

    return new ArrayList<TimerEntry>(timerSet);
  }

  /**
   * Returns the next expiry date for all outstanding timer entries.
   *
   * @param now
   *          Current time in milliseconds
   *
   * @return Date of next expiring timer entry, or null if there is none.
   */
  public static Date getNextExpiry(long now) {
    SortedSet<Date> expire = new TreeSet<Date>();
    Set<TimerEntry> timerSet = new HashSet<TimerEntry>();

    timerSet.addAll(StorageMemory.getAllTimerEntries());

    for (TimerEntry entry : timerSet) {
      // Entries at or after now count as upcoming, so an entry expiring exactly at now is both
      // expired and the next expiry. Earlier, overdue entries are ignored here.
      if (entry.getExpires().getTime() >= now) {
        expire.add(entry.getExpires());
      }
    }

    if (expire.isEmpty()) {
      return null;
    } else {
      return expire.first();
    }
  }

  /**
   * Saves a timer entry.
   *
   * @param entry
   *          Timer entry being saved
   */
  public static void setTimerEntry(TimerEntry entry) {
    // The timer's key must match the key getTimerEntry and removeTimerEntry build from the same
    // stepId, stepIter and type. Entries with any other type are not stored.
    if (entry.getStepId() == null) { // Put entry for process timer entry
      processTimerEntries.put(entry.getProcessId(), entry);
    } else {
      int timeoutType = entry.getTimeoutType();

      if (timeoutType == Timeout.JOIN_TIMEOUT_TYPE.intValue()) { // Put join timer entry
        ConcurrentMap<String, TimerEntry> map = (ConcurrentMap) joinTimerEntries.get(entry.getProcessId());

        if (map == null) {
          map = new ConcurrentHashMap<String, TimerEntry>();

          ConcurrentMap<String, TimerEntry> ret = (ConcurrentMap<String, TimerEntry>) joinTimerEntries.putIfAbsent(entry.getProcessId(), map);

          if (ret != null) {
            map = ret;
          }
        }

        String key = entry.getStepId() + ":" + entry.getStepIter();

        map.put(key, entry);
      } else if (timeoutType == Timeout.STEP_TIMEOUT_TYPE.intValue()) { // Put step timer entry
        ConcurrentMap<String, TimerEntry> map = (ConcurrentMap) stepTimerEntries.get(entry.getProcessId());

        if (map == null) {
          map = new ConcurrentHashMap<String, TimerEntry>();

          ConcurrentMap<String, TimerEntry> ret = (ConcurrentMap<String, TimerEntry>) stepTimerEntries.putIfAbsent(entry.getProcessId(), map);

          if (ret != null) {
            map = ret;
          }
        }

        String key = entry.getStepId() + ":" + entry.getStepIter();

        map.put(key, entry);
      }
    }
  }

  /**
   * Removes a timer entry.
   *
   * @param processId
   *          Id of process instance to which timer entry belongs
   * @param stepId
   *          Id of step (join, step) to which timer entry belongs
   * @param stepIter
   *          Iteration number of step (join, step) to which timer entry belongs
   * @param timeoutType
   *          Type of entry .. process, join, or step
   */
  public static void removeTimerEntry(String processId, String stepId,
      Integer stepIter, int timeoutType) {
    if (stepId == null) { // Remove process timer entry
      processTimerEntries.remove(processId);
    } else if (timeoutType == Timeout.JOIN_TIMEOUT_TYPE.intValue()) { // Remove join timer entry
      ConcurrentMap<String, TimerEntry> map = (ConcurrentMap) joinTimerEntries.get(processId);

      if (map != null) {
        String key = stepId + ":" + stepIter;

        map.remove(key);
      }
    } else if (timeoutType == Timeout.STEP_TIMEOUT_TYPE.intValue()) { // Remove step timer entry
      ConcurrentMap<String, TimerEntry> map = (ConcurrentMap) stepTimerEntries.get(processId);

      if (map != null) {
        String key = stepId + ":" + stepIter;

        map.remove(key);
      }
    }
  }

  //
  //*** Private methods ***
  //

  /**
   * Put a thread into the waiting state while another thread is holding the
   * process instance's status lock.
   *
   * @param status
   *          ProcessStatus to be locked.
   *
   * @return true
   */
  private static boolean acquireStatusLock(ProcessStatus status) {
    // The status lock is not a monitor held by this thread. It is a String naming its owner: the
    // thread name plus "st". A thread counts as the owner when the lock starts with its own name,
    // so re-entry by the same thread does not wait.
    String threadName = Thread.currentThread().getName();

    boolean interrupted = false;

    // Waits on the status object's monitor until the holder's releaseStatus clears the lock and
    // notifies; an interrupt does not end the wait, it is passed on once the lock is taken.
    synchronized (status) {
      while ((status.getLock() != null)
          && !((String) status.getLock()).startsWith(threadName)) {
        try {
          status.wait();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }

      // Return solid lock
      if (status.getLock() == null) {
        // Threads whose names lack the PRT prefix are renamed to PRT plus a unique id. This gives
        // every lock owner a distinct name, so the prefix test above cannot match another thread
        // by accident.
        if (!threadName.startsWith(PRT_STR)) {
          threadName = PRT_STR + AuditLogging.newUniqueId();
          // update thread name
          Thread.currentThread().setName(threadName);
        }

        // Obtain it
        status.setLock(threadName + "st");
      }
    }

    if (interrupted) {
      Thread.currentThread().interrupt();
    }

    // We made it
    return true;
  }

  //
  //*** Event Correlation methods ***
  //

  public static String getCrossRef(String eid) {
    return (String) xrefMap.get(eid);// get instance given custom ID
  }

  /**
   * update cross reference map. no error check is needed because it is assumed
   * that a reference does not exist unless it is created properly. If you do a
   * lookup and get a null when you previously created the entry, then your
   * assumption is wrong, but needs to be handled in calling method, not here.
   * Can't safely do any correction in this method anyway (e.g. remove bad
   * entries...).
   *
   * @param grp Cross reference group; 1 also logs and saves the custom ID
   * @param eid The event ID that matches a custom ID
   * @param pid The process instance ID
   */
  public static void updateCrossRef(int grp, String eid, String pid) {
    // Only group 1 also writes an audit record and saves the custom ID persistently. Every group
    // updates the in-memory map.
    if (grp == 1) { // log this
      // do publish id add
      AuditLogging.logCustomId(pid, eid);
      Storage.saveCustomID(pid, eid);
    }

    xrefMap.put(eid, pid);
  }
  
  public static boolean deleteCrossRef(String pid) {
    // Removes every correlation ID that points at pid; false for a non instance or one already deleted.
    return xrefMap.values().removeIf(value -> value.equals(pid));
  }  

  public static void addNewIter(String pid, int iter) {
    // allow for no iter to be passed in by caller
    if (StringUtils.neitherNullNorEmpty(pid)) {
      // lastIteration is keyed by the process id without the iteration. cleanupCommonCache removes
      // it by first stripping the iteration through getProcessID.
      lastIteration.put(pid, iter);
    }
  }

  /**
   * Gets the last iteration for a process instance ID.
   *
   * @param pid
   *          Id of process instance whose iteration is being fetched.
   *
   * @return Last iteration, or 1 if none is recorded.
   */
  public static int getLastIter(String pid) {
    try {
      // A pid with no recorded iteration unboxes null and throws. That exception is turned into
      // the default 1.
      return (Integer) lastIteration.get(pid);
    } catch (Exception ex) {
      return 1;//default return first iteration since there is no iter.
    }
  }

  public static void updateCorrelation(String pid, String oldpid, int iter) {
    try {
      String key = null;
      Iterator entryIter = xrefMap.entrySet().iterator();

      while (entryIter.hasNext()) {
        Map.Entry entry = (Map.Entry) entryIter.next();

        // Only the first correlation ID pointing at oldpid is redirected. Its new value is the
        // combined id of pid and iter, e.g. pid "P" with iter 2 gives "P:2".
        if (entry.getValue().equals(oldpid)) { //find the iid just deleted
          key = (String) entry.getKey();
          break;
        }
      }

      if (key != null) { // point this entry at the new iteration
        if (xrefMap.containsKey(key)) {
          xrefMap.put(key, AuditLogging.combineIds(pid, iter));
        }
      }
    } catch (Exception e) {
      // nothing left to do
    }
  }

  /**
   * Used when tracking is volatile. Besides the common state, it drops the track count, the status
   * record and all timers for the pid.
   */
  protected static void cacheCleanup(String pid) {
    processTrack.remove(pid);

    processStatus.remove(pid);

    joinTimerEntries.remove(pid);
    processTimerEntries.remove(pid);
    stepTimerEntries.remove(pid);

    // call common cache cleanup
    cleanupCommonCache(pid);
  }

  /**
   * Does not touch the track count, status or timers. It also clears the step locks, the
   * running-activity entry and the status sync variable held elsewhere.
   */
  protected static void cleanupCommonCache(String pid) {
    // cleans up unsaved instance based on instance removal from memory (not database)

    stackMap.remove(pid);

    subprocesses.remove(pid);

    stepQueue.remove(pid);

    stepStatusParent.remove(pid);

    midbyPid.remove(pid);

    versionChange.remove(pid);

    String pidOnly = AuditLogging.getProcessID(pid);
    lastIteration.remove(pidOnly);

    Storage.cleanupStepLocks(pid);

    Storage.activityRunning.remove(pid);

    InstanceManager.removeStatusSyncVar(pid);
  }

  public static void cleanupCorrIDs(Set pidsfromdb) {
    // cleanup the corritems that are no longer used and were not removed before
    Iterator iter = xrefMap.entrySet().iterator();
    // Keys are collected first and removed after the loop, so the entry set is not changed while
    // it is being walked.
    LinkedList deletedCids = new LinkedList(); //save these garbage and delete them outside loop later
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      String process = (String) entry.getValue();

      // A correlation is stale when no status exists for its process (values are combined ids).
      if (processStatus.get(process) == null) {
        deletedCids.add(entry.getKey());
      }
    }

    iter = deletedCids.iterator();
    while (iter.hasNext()) {
      String cid = (String) iter.next();
      xrefMap.remove(cid);
      CrossRef.removeSyncVar(cid);
    }

    // clean up the status sync var and the lastIteration map
    iter = InstanceManager.getStatusSyncVarPids().iterator(); //get current
    LinkedList deletedPids = new LinkedList(); //save these garbage and delete them outside loop later
    while (iter.hasNext()) {
      String pid = (String) iter.next();
      // Sync variables are dropped when the pid has no in-memory status or appears in pidsfromdb.
      if (processStatus.get(pid) == null || pidsfromdb.contains(pid)) {
        deletedPids.add(pid);
      }
    }
    // remove the status sync var and the iter map keys while holding the sync var
    iter = deletedPids.iterator();
    while (iter.hasNext()) {
      String pid = (String) iter.next();
      Object syncVar = InstanceManager.getStatusSyncVar(pid);
      // The removal happens while holding the pid's sync variable, so it cannot interleave with
      // code synchronizing on that same object.
      synchronized (syncVar) {
        InstanceManager.removeStatusSyncVar(pid);
        lastIteration.remove(AuditLogging.getProcessID(pid));
      }
    }

  }

  /**
   * Adds the mapping between an iid and the model identifier.
   *
   * @param pid iid of Process
   * @param modelIdentifier ModelIdentifier associated
   */
  public static void addMidByPid(String pid, ModelIdentifier modelIdentifier) {
    if (pid != null) {
      midbyPid.put(pid, modelIdentifier);
    }
  }

  /**
   * Gets the ModelIdentifier associated with the iid.
   *
   * @return ModelIdentifier for Process
   */
  public static ModelIdentifier getMidByPid(String pid) {
    if (pid != null) {
      return (ModelIdentifier) midbyPid.get(pid);
    }

    return null;
  }

  /**
   * Returns the corresponding Set of all iids for the
   * specified Model ID and a different version. This is used by Suspend/Resume for
   * suspending/resuming the instances corresponding to Modelversion change
   *
   * @param modelIdentifier
   *          A ModelIdentifier object
   *
   * @return Set containing all the iids for the specified Model ID and a different version
   *
   */
  public static Set getPidsForModelVersionChange(ModelIdentifier modelIdentifier) {
    Set returnSet = new HashSet();
    Iterator iter = midbyPid.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      ModelIdentifier entryMid = (ModelIdentifier) entry.getValue();

      // Matches instances of the same model whose version differs from the one given. Instances
      // already on that version are excluded.
      if (entryMid.getModelId().equals(modelIdentifier.getModelId())
          && (!entryMid.getModelVersion().equals(
          modelIdentifier.getModelVersion()))) {
        returnSet.add(entry.getKey());
      }
    }

    return returnSet;
  }

  /**
   * Adds the mapping between an iid and the new Model identifier that has to be applied to the process when it is resumed.
   *
   * @param pid
   *          iid of Process
   * @param version
   *   FragmentModelVersion associated
   */
  public static void addVersionChange(String pid, String version) {
    // only one version change is kept per iid; a later one replaces it
    if ((pid != null) && (version != null) && midbyPid.containsKey(pid)) {
      versionChange.put(pid, version);
    }
  }

  /**
   * Gets the ModelVersion associated for an iid with which the process has to be changed when it is resumed.
   *
   * @return Model version for Process
   */
  public static String getVersionChange(String pid) {
    if (pid != null) {
      return (String) versionChange.get(pid);
    }

    return null;
  }

  public static void cleanCache(String pid, boolean volatileTracking) {
    // remove object in memory (cache) so update gets from database
    if (volatileTracking) {
      StorageMemory.cacheCleanup(pid);
    } else {
      StorageMemory.cleanupCommonCache(pid);
    }
  }

  public static void addDecachedPid(String pid) {
    // putIfAbsent keeps the time of the first decache. A repeat call does not extend the entry's
    // life.
    decachedPids.putIfAbsent(pid, new Date());
  }

  public static boolean pidWasDecached(String pid) {
    return decachedPids.containsKey(pid);
  }

  public static void cleanupExpiredDecachedPids(long tooOld) {
    long now = System.currentTimeMillis();
    Iterator iter = decachedPids.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      Date pidDate = (Date) entry.getValue();
      long diff = now - pidDate.getTime();

      // tooOld is in milliseconds. For example, an entry made at 1000 is removed at 6001 when
      // tooOld is 5000.
      if (diff > tooOld) {
        decachedPids.remove(entry.getKey());
      }
    }
  }

  /**
   * Returns the iids to suspend (act 10) or resume (act 11), either for the
   * given model or for all models when the all-models flag is set.
   */
  public static Set getPidsForMidByStat(ModelIdentifier modelIdentifier, int act) {
    Set returnSet = new HashSet();
    String mid = modelIdentifier.getModelId();
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
    // When the all-models flag for this act is set, the model id is ignored and every mapped
    // instance is checked.
    boolean doForAllMids = getSuspendResumeAllFlag(act);

    try {
      try {
        Iterator iter = midbyPid.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          ModelIdentifier entryMid = (ModelIdentifier) entry.getValue();
          String pid = (String) entry.getKey();
          // Persistent instances are also mapped here, so the status is read where the
          // instance's model keeps it.
          ProcessStatus stat = Storage.getStatus(pid, false,
              Storage.getModelQoS(entryMid).isVolatileTracking());
          int current = stat.getStatus();
          // Without a fragment for the model, failed-but-not-escalated instances count as running.
          boolean isProcessRunning = stat.isRunning(frag != null ?
              frag.isFailedNotEscalatedConsideredRunning() : true); // default to true without a fragment

          // find only those instances for the Modelid passed-in
          if ((mid != null) && !doForAllMids) {
            if (entryMid.getModelId().equals(mid)) {
              // Suspend (act 10) takes running instances. Resume (act 11) takes those with status
              // code 2, or running instances that still have a suspension list entry.
              if ((act == 10) && isProcessRunning) {
                returnSet.add(entry.getKey());
              } else if ((act == 11)
                  && ((current == ProcessStatus.STAT_SUSPD) || (isProcessRunning && !StorageJDBC.getSuspensionList(pid)
                  .isEmpty()))) {
                returnSet.add(entry.getKey());
              }
            }
          } else if (doForAllMids) {
            if ((act == 10) && isProcessRunning) {
              returnSet.add(entry.getKey());
            } else if ((act == 11)
                && ((current == ProcessStatus.STAT_SUSPD) || (isProcessRunning && !StorageJDBC.getSuspensionList(pid)
                .isEmpty()))) {
              returnSet.add(entry.getKey());
            }
          }
        }
      } catch (Exception e) {
        // A failure ends the scan. The exception is logged, and whatever was collected so far is
        // returned.
        JL.logGeneral(8, 3,
            new Object[] { FwException.stack(e) });
      }
    } catch (Throwable t) {
      // return what was collected so far
    }

    return returnSet;
  }

  public static void setSuspendResumeAllFlag(boolean flag, int act) {
    if (act == 10) {
      suspendAllFlag = flag;
    } else if (act == 11) {
      resumeAllFlag = flag;
    }
  }

  public static void setModeToAllOrPerModel(ModelIdentifier modelIdentifier, int act) {
    String mid = modelIdentifier.getModelId();
    // The model id "All" switches this act to all-models mode. Any other id, or null, switches it
    // back to per-model mode.
    if ((mid != null) && mid.equals("All")) {
      setSuspendResumeAllFlag(true, act);
    } else {
      setSuspendResumeAllFlag(false, act);
    }
  }


  /**
   * Acts other than 10 and 11 always read as false.
   */
  public static boolean getSuspendResumeAllFlag(int act) {
    boolean flag = false;

    if (act == 10) {
      flag = suspendAllFlag;
    } else if (act == 11) {
      flag = resumeAllFlag;
    }

    return flag;
  }
}
