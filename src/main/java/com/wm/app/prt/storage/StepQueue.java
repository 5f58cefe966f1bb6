package com.wm.app.prt.storage;

import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A StepQueue maintains input queues and event data for a step.
 *
 */
public class StepQueue
{
	/**
	 * Storage identifier of process this queue is associated with.
	 */
	private final String instanceId;
	
	/**
	 * Step identifier of step this queue is associated with.
	 */
	private final String stepId;
	
	/**
	 * List of event storage IDs and event data associated with
	 * each queue for this step instance.
	 */
	private final List queue;
	
	/**
	 * Starts with no queue positions; each position is a map from event identifier string to
	 * event.
	 */
	public StepQueue(String instanceId, String stepId)
	{
		queue = new ArrayList();
		
		this.instanceId = instanceId;
		this.stepId = stepId;
	}
	
	/**
	 * Returns the process storage identifier.
	 */
	public String getInstanceId()
	{
		return instanceId;
	}

	/**
	 * Returns the step identifier.
	 */
	public String getStepId()
	{
		return stepId;
	}
	
	/**
	 * Enqueues an event.
	 */
	public void enqueueEvent(Event evt)
	{
		if (evt == null) {
			// Do not enqueue null events.
			return;
		}
			
		// Get the event storage identifier
		String eventId = EventIdentifier.createEventIdentifier(evt).toString();

		// Find the first slot in the queue that the event can be added to.
		boolean inserted = false;
		// Scans positions in order, so an event goes to the earliest position that lacks its
		// identifier. Sending A, A, B gives [{A, B}, {A}].
		Iterator iter = queue.iterator();
		while (!inserted && iter.hasNext()) {
			Map queuePos = (Map)iter.next();
			if (!queuePos.containsKey(eventId)) {
				// The event and queue position can be inserted.
				queuePos.put(eventId, evt);
				inserted = true;
			}
		}
		
		// If the event could not be enqueued in the existing queue
		if (!inserted) {
			// We need to create a new placeholder in the queue.
			Map queuePos = new HashMap();
			queuePos.put(eventId, evt);
			// A new position is only added when every existing one already holds this identifier,
			// so no position ever holds an identifier twice.
			queue.add(queuePos);
		}	
	}
	
	/**
	 * Dequeues the first set of events in the queue.
	 */
	public void dequeueEvents()
	{
		try {
			// With an empty queue nothing is removed and no error is raised.
			queue.remove(0);
		} catch (IndexOutOfBoundsException e) {}
	}
	
	
	/**
	 * Dequeues the published document, dynamic call activity and dynamic subprocess
	 * transition events of the given step iteration from the first queue, the
	 * events that getEventTypes(int) and getEventData(int) return.
	 */
	public void dequeueEvents(int stepIter)
	{
		try {
			// Only the first position is filtered; later positions are untouched even when they
			// hold matching events. getEventData returns a copy, so removing while iterating it is
			// safe.
			Map<String, Event> queuePos = (Map<String, Event>)queue.get(0);
			for(Event event : getEventData(stepIter)) {
				queuePos.remove(EventIdentifier.createEventIdentifier(event).toString());
			}
			// An emptied first position is dropped, so the next position's events come to the head.
			if (queuePos.isEmpty()) {
				queue.remove(0);
			}
		} catch (IndexOutOfBoundsException e) {}
	}
	
	
	/**
	 * Dequeues a set of events from the first queue that
	 * match the input event identifiers. Dequeues all
	 * events if the set is null. 
	 */
	public void dequeueEvents(Set eventSet)
	{
		try {
			if (eventSet == null) {
				// A null set drops the whole first position, so later positions move up by one.
				queue.remove(0);
			} else {
				Map queuePos = (Map)queue.get(0);
				Iterator iter = eventSet.iterator();
				while (iter.hasNext()) {
					// Set elements must be EventIdentifier objects; their string form is the key
					// used by enqueueEvent.
					String eventId = ((EventIdentifier)iter.next()).toString();
					queuePos.remove(eventId);
				}
			}
		} catch (IndexOutOfBoundsException e) {}
	}
	
	
	/**
	 * Clears all queues. Returns the number of non-link events
	 * that were queued behind the first queue.
	 */
	public int dequeueAllEvents()
	{
		// Count the number of non-link events queued.
		int liveCount = 0;
		if (queue.size() > 1) {
			// Skip the first queue.
			Iterator queueIter = queue.iterator();
			// The first position is never counted; only positions behind it add to the result.
			queueIter.next();
			while(queueIter.hasNext()) {
				// Check the contents of the other queues.
				Map queuePos = (Map)queueIter.next();
				Iterator iter = queuePos.keySet().iterator();
				while(iter.hasNext()) {
					String eventId = (String)iter.next();	
					// Keys starting with "!" are treated as link events and are not counted.
					if (!eventId.startsWith("!")) {
						// The event is not a link event.
						liveCount = liveCount + 1;
					}				
				}
			}
		}
		
		// Clear all the queued events.
		queue.clear();

		return liveCount;
	}
	
	
	/**
	 * Returns a map of the valid event types and metadata in the first queue.
	 */
	public Map getEventTypes()
	{
		Map returnMap = new HashMap();
		try {
			Map queuePos = (Map)queue.get(0);
			Iterator iter = queuePos.values().iterator();
			while(iter.hasNext()) {
				Event evt = (Event)iter.next();
				EventMetaData evtMetadata = null;
				if (evt instanceof DynamicCallActivityTransitionEvent || evt instanceof DynamicSubprocessTransitionEvent)
				{
					// Only dynamic transition events carry metadata.
					evtMetadata = evt.getMetaData();
				}
				// The map is keyed by EventIdentifier objects, not the string keys stored in the
				// queue.
				returnMap.put(EventIdentifier.createEventIdentifier(evt), evtMetadata);
			}
		} catch (IndexOutOfBoundsException e) {}
		return returnMap;
	}		
	
	/**
	 * Returns a map of the valid event types and metadata in the first queue. The 
	 * returned map contains the events of the given step iteration.
	 */
	public Map getEventTypes(int stepIter)
	{
		Map returnMap = new HashMap();
		// Like the other readers, an empty queue gives an empty result.
		if (queue.isEmpty()) {
			return returnMap;
		}
		Map<String, Event> queuePos = (Map<String, Event>)queue.get(0);
		for(Event event : queuePos.values()) {
			if ((event instanceof PublishedDocEvent) && stepIter == ((PublishedDocEvent)event).getSubprocessStepIter()) {
				returnMap.put(EventIdentifier.createEventIdentifier(event), null);
			}
			else if ((event instanceof DynamicCallActivityTransitionEvent) && stepIter == ((DynamicCallActivityTransitionEvent)event).getSubprocessStepIter()) {
				returnMap.put(EventIdentifier.createEventIdentifier(event), event.getMetaData());
			}
			else if ((event instanceof DynamicSubprocessTransitionEvent) && stepIter == ((DynamicSubprocessTransitionEvent)event).getSubprocessStepIter()) {
				returnMap.put(EventIdentifier.createEventIdentifier(event), event.getMetaData());
			}
		}
		return returnMap;
	}		
	
	
	/**
	 * Returns a list of the valid event data stored in the first queue for the
	 * input set of events. Event data for all events is returned if the input
	 * set is null.  
	 */
	public List<Event> getEventData(Set eventSet)
	{
		List<Event> returnList = new ArrayList<Event>();
		try {
			Map queuePos = (Map)queue.get(0);
			if (eventSet == null) {
				// The values of the first position are copied into a new list, so later queue
				// changes do not show in it.
				returnList.addAll(queuePos.values());
			} else {
				Iterator iter = eventSet.iterator();
				while (iter.hasNext()) {
					String eventId = ((EventIdentifier)iter.next()).toString();
					Event event = (Event)queuePos.get(eventId);
					if (event != null) {
						returnList.add(event);
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {}
		return returnList;
	}
	
	
	/**
	 * Returns a list of the valid event data stored in the first queue for the
	 * events of the given step iteration. 	 
	 */
	public List<Event> getEventData(int stepIter)
	{
		List<Event> returnList = new ArrayList<Event>();
		// Like getEventData(Set), an empty queue gives an empty list.
		if (queue.isEmpty()) {
			return returnList;
		}
		Map<String, Event> queuePos = (Map<String, Event>)queue.get(0);
		for(Event event : queuePos.values()) {
			if ((event instanceof PublishedDocEvent) && stepIter == ((PublishedDocEvent)event).getSubprocessStepIter()) {
				returnList.add(event);
			}
			else if ((event instanceof DynamicCallActivityTransitionEvent) && stepIter == ((DynamicCallActivityTransitionEvent)event).getSubprocessStepIter()) {
				returnList.add(event);
			}
			else if ((event instanceof DynamicSubprocessTransitionEvent) && stepIter == ((DynamicSubprocessTransitionEvent)event).getSubprocessStepIter()) {
				returnList.add(event);
			}
		}
		return returnList;
	}
}
