/*
 * A MessageEvent subtype with no added state; its constructors only pass arguments to
 * MessageEvent.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;

public class SignalEvent extends MessageEvent {

	public SignalEvent() {
	}

	public SignalEvent(IData doc, String docName, String docType,
			boolean usesJMS, String jmsDestination) {

		super(doc, docName, docType, usesJMS, jmsDestination);
	}
}
