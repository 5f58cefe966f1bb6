/*
 * Plain holder for a message: the document, its name and type, whether it goes over JMS, and the
 * JMS destination. It converts to and from an IData keyed by the same names, and it does not
 * extend Event.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class MessageEvent implements IDataCodable {

	private IData doc = null;
	private String docName = null;
	private String docType = null;
	private boolean usesJMS = false;
	private String jmsDestination = null;

	public MessageEvent() {
	}

	public MessageEvent(IData doc, String docName, String docType,
			boolean usesJMS, String jmsDestination) {

		this.doc = doc;
		this.docName = docName;
		this.docType = docType;
		this.usesJMS = usesJMS;
		this.jmsDestination = jmsDestination;
	}

	public IData getDoc() {
		return doc;
	}

	public void setDoc(IData doc) {
		this.doc = doc;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public boolean isUsesJMS() {
		return usesJMS;
	}

	public void setUsesJMS(boolean usesJMS) {
		this.usesJMS = usesJMS;
	}

	public String getJmsDestination() {
		return jmsDestination;
	}

	public void setJmsDestination(String jmsDestination) {
		this.jmsDestination = jmsDestination;
	}

	/**
	 * usesJMS is stored as a Boolean object, which setIData casts back.
	 */
	public IData getIData() {
		return IDataFactory.create(new Object[][] { { "doc", getDoc() },
				{ "docName", getDocName() }, { "docType", getDocType() },
				{ "usesJMS", Boolean.valueOf(isUsesJMS()) },
				{ "jmsDestination", getJmsDestination() } });
	}

	/**
	 * Each key present overwrites its field through the setter, and absent keys keep their current
	 * values. A usesJMS value that is not a Boolean throws ClassCastException, and a null one
	 * throws NullPointerException.
	 */
	public void setIData(IData data) {
		IDataCursor dataCursor = data.getCursor();

		if (dataCursor.first("doc")) {
			setDoc((IData) dataCursor.getValue());
		}
		if (dataCursor.first("docName")) {
			setDocName((String) dataCursor.getValue());
		}
		if (dataCursor.first("docType")) {
			setDocType((String) dataCursor.getValue());
		}
		if (dataCursor.first("usesJMS")) {
			setUsesJMS(((Boolean) dataCursor.getValue()).booleanValue());
		}
		if (dataCursor.first("jmsDestination")) {
			setJmsDestination((String) dataCursor.getValue());
		}

		dataCursor.destroy();
	}
}
