/*
 * Immutable description of one eForm document type: type name, template, document name and whether
 * it is delivered over JMS; used as a map key for shared doc-type state.
 */
package com.wm.app.prt.eforms;

public class EFormDocType {

	private String docType;
	private String templateName;
	private String docName;
	private boolean usesJMS;

	public EFormDocType(String doc, String template, String docName,
			boolean usesJMS) {
		this.docType = doc;
		this.templateName = template;
		this.docName = docName;
		this.usesJMS = usesJMS;
	}

	public String getDocName() {
		return docName;
	}

	public String getDocType() {
		return docType;
	}

	public boolean usesJMS() {
		return usesJMS;
	}

	public String getTemplateName() {
		return templateName;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (this == obj) {
			equal = true;
		} else if (!(obj instanceof EFormDocType)) {
			equal = false;
		} else {
			EFormDocType check = (EFormDocType) obj;
			equal = (docType.equals(check.getDocType()) &&
					templateName.equals(check.getTemplateName()) &&
					docName.equals(check.getDocName()));
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, keeping the two consistent.
		return (docType + templateName + docName).hashCode();
	}
}
