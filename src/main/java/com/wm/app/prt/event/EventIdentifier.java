/*
 * Builds a value key for an event from its type, subprocess model id, step iteration and
 * subprocess index, so that two keys with the same four values compare and hash as equal. The
 * static factory reads these values off an Event and picks the source of each by the event's
 * runtime class. The key can be written to an IData and read back, with the ints carried as
 * decimal strings. The text form from toString is also the basis of hashCode.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class EventIdentifier implements IDataCodable {

	/**
	 * -1 here and in the step-iteration default below mean "not set": toString leaves out any
	 * segment whose value equals its default.
	 */
	public static final int DFLT_SUBPROCESS_INDEX = -1;
	public static final int DFLT_SUBPROCESS_STEP_ITER = -1;
	public static final int DFLT_SUBPROCESS_LOOP_ITER = 0;

	// Identity fields

	private String eventType = null;
	private int subprocessIndex = DFLT_SUBPROCESS_INDEX;
	private int subprocessStepIter = DFLT_SUBPROCESS_STEP_ITER;
	private String subprocessModelId = null;

	public EventIdentifier(String eventType, int subprocessIndex,
			int subprocessStepIter, String subprocessModelId) {
		this.eventType = eventType;
		this.subprocessIndex = subprocessIndex;
		this.subprocessStepIter = subprocessStepIter;
		this.subprocessModelId = subprocessModelId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getSubprocessIndex() {
		return subprocessIndex;
	}

	public void setSubprocessIndex(int subprocessIndex) {
		this.subprocessIndex = subprocessIndex;
	}

	public int getSubprocessStepIter() {
		return subprocessStepIter;
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		this.subprocessStepIter = subprocessStepIter;
	}

	public String getSubprocessModelId() {
		return subprocessModelId;
	}

	public void setSubprocessModelId(String subprocessModelId) {
		this.subprocessModelId = subprocessModelId;
	}

	/**
	 * Ints are written as decimal strings, so setIData has to parse them back.
	 */
	public IData getIData() {
		return IDataFactory.create(new Object[][] {
				{ "eventType", eventType },
				{ "subprocessIndex", Integer.toString(subprocessIndex) },
				{ "subprocessStepIter", Integer.toString(subprocessStepIter) },
				{ "subprocessModelId", subprocessModelId } });
	}

	/**
	 * Only keys present in data overwrite fields, and missing keys keep their current values. A
	 * non-numeric index or step string makes Integer.parseInt throw NumberFormatException, and any
	 * fields read before it stay changed.
	 */
	public void setIData(IData data) {
		IDataCursor dataCursor = data.getCursor();

		if (dataCursor.first("eventType")) {
			this.eventType = (String) dataCursor.getValue();
		}

		if (dataCursor.first("subprocessIndex")) {
			this.subprocessIndex = Integer.parseInt(
					(String) dataCursor.getValue());
		}

		if (dataCursor.first("subprocessStepIter")) {
			this.subprocessStepIter = Integer.parseInt(
					(String) dataCursor.getValue());
		}

		if (dataCursor.first("subprocessModelId")) {
			this.subprocessModelId = (String) dataCursor.getValue();
		}

		dataCursor.destroy();
	}

	/**
	 * Example: model id "M1", type "OrderDoc", step iter 2 and index 0 give "M1/OrderDoc:2:0".
	 * With no model id and both ints at their defaults the result is just "OrderDoc". A null event
	 * type appends "null".
	 */
	public String toString() {
		StringBuffer sBuf = new StringBuffer();

		if (subprocessModelId != null) {
			sBuf.append(subprocessModelId);
			sBuf.append('/');
		}
		sBuf.append(eventType);

		if (subprocessStepIter != DFLT_SUBPROCESS_STEP_ITER) {
			sBuf.append(':');
			sBuf.append(subprocessStepIter);
		}
		if (subprocessIndex != DFLT_SUBPROCESS_INDEX) {
			sBuf.append(':');
			sBuf.append(subprocessIndex);
		}
		return sBuf.toString();
	}

	/**
	 * Consistent with equals: equal objects have equal fields and so produce the same string.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		final EventIdentifier other = (EventIdentifier) obj;
		if (eventType == null) {
			if (other.eventType != null) {
				return false;
			}
		}
		else if (!eventType.equals(other.eventType)) {
			return false;
		}

		if (subprocessIndex != other.subprocessIndex) {
			return false;
		}

		if (subprocessModelId == null) {
			if (other.subprocessModelId != null) {
				return false;
			}
		}
		else if (!subprocessModelId.equals(other.subprocessModelId)) {
			return false;
		}

		if (subprocessStepIter != other.subprocessStepIter) {
			return false;
		}

		return true;
	}

	/**
	 * Starts from evt.getTypeId() with the default subprocess values. The three instanceof checks
	 * are independent, so if more than one matches, a later one overwrites the fields it sets. For
	 * a published document the doc name replaces the type id. For a subprocess transition the bare
	 * transition id, without the ':' step suffix, becomes the type, and the step iteration is kept
	 * as its own field.
	 */
	public static EventIdentifier createEventIdentifier(Event evt) {
		String eventType = evt.getTypeId();
		int subprocessIndex = EventIdentifier.DFLT_SUBPROCESS_INDEX;
		int subprocessStepIter = EventIdentifier.DFLT_SUBPROCESS_STEP_ITER;
		String subprocessModelId = null;

		if (evt instanceof PublishedDocEvent) {
			eventType = ((PublishedDocEvent) evt).getDocName();
			subprocessIndex = ((PublishedDocEvent) evt).getSubprocessIndex();
			subprocessStepIter = ((PublishedDocEvent) evt).getSubprocessStepIter();
			subprocessModelId = ((PublishedDocEvent) evt).getSubprocessModelId();
		}
		if (evt instanceof SubprocessTransitionEvent) {
			eventType = ((SubprocessTransitionEvent) evt).getTransitionTypeId();
			subprocessStepIter =
					((SubprocessTransitionEvent) evt).getSubprocessStepIter();
		}
		if (evt instanceof DynamicCallActivityTransitionEvent) {
			subprocessStepIter =
					((DynamicCallActivityTransitionEvent) evt).getSubprocessStepIter();
		}

		return new EventIdentifier(eventType, subprocessIndex, subprocessStepIter,
				subprocessModelId);
	}

}
