/*
 * Receives notice of content added to an eForm repository, converts the new file into an IData
 * document of the configured document type and publishes it as a process signal, as the document,
 * or as both. contentAdded checks that the document type exists, takes the file name from the path
 * and converts the stream. It then hands each payload to publish, which picks the models to
 * address through ListenerManager's repository index.
 */
package com.wm.app.prt.eforms;

import com.sag.eform.FormConverter;
import com.sag.eform.repo.ContentRepositoryListener;
import com.sag.eform.repo.JSR170ContentRepository;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.ArrayUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

public class EFormListener implements ContentRepositoryListener {
	private final JSR170ContentRepository repo;
	private final String docType;
	private final String docName;
	private final String templateName;
	private final ModelIdentifier modelIdentifier;
	private final boolean usesJms;
	private final String jmsDestination;

	enum SignalType {
		isSignal, isPubDoc, isBoth
	}

	/**
	 * Defaults to publishing the document; isBoth (models on this listener want the document and
	 * others the signal) reaches both.
	 */
	private SignalType type = EFormListener.SignalType.isPubDoc;
	private static final NSName PUB = NSName.create("pub.publish:publish");

	public EFormListener(JSR170ContentRepository repo, String docType,  String templateName,
			String docName, ModelIdentifier modelIdentifier, String jmsDestination, boolean usesJMS) {
		this.repo = repo;
		this.docType = docType;
		this.templateName = templateName;
		this.docName = docName;
		this.modelIdentifier = modelIdentifier;
		this.usesJms = usesJMS;
		this.jmsDestination = jmsDestination;
	}

	public String getDocName() {
		return docName;
	}

	public String getDocType() {
		return docType;
	}

	public String getTemplate() {
		return templateName;
	}

	public JSR170ContentRepository getRepo() {
		return repo;
	}

	public void setSignal(SignalType signal) {
		type = signal;
	}

	public SignalType getSignalType() {
		return type;
	}

	/**
	 * Publishes natively once (by document type); with JMS to each model that shares this listener
	 * (its model index), at its own destination.
	 */
	private void publish(IData doc, String type, String destination) throws ProcessException {
		// Example: natively, with model A on this listener, one publish goes to A with the given
		// destination. With JMS, if the manager holding this listener indexes models A and B, each
		// gets its own deep copy, A with the destination and B with null.
		Collection models = Collections.singleton(modelIdentifier);
		// With JMS but no manager holding this listener, only this listener's own model is
		// addressed.
		for (CRManager m : ListenerManager.getRepoIndex().values())
			if (usesJms && m instanceof EFormCRManager && ((EFormCRManager) m).getListener() == this)
				models = ((EFormCRManager) m).getModelIndex().keySet();
		for (Object m : models)
			EventPublish.publish(IDataUtil.deepClone(doc), type, usesJms, (ModelIdentifier) m, m.equals(modelIdentifier) ? destination : null);
	}

	/**
	 * Called by the repository with the absolute path of new content. If the document type is not
	 * found in the namespace, it logs 859 and drops the file.
	 */
	@SuppressWarnings("unchecked")
	public void contentAdded(String path) {
		InputStream stream = repo.getFileStreamAbsolute(path);
		NSName nsName = NSName.create(docType);
		NSRecord record = (NSRecord) Namespace.current().getNode(nsName);
		if (record == null) {
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER,
					859,
					ArrayUtils.ary((String) null, docType, path));
			JL.logGeneral(2, 859,
					new Object[] {null, docType, path});
			return;
		}
		// The name is the text after the last '/'; a path ending in '/' gives an empty name and
		// nothing is published. A path with no '/' is used whole, since lastIndexOf returns -1;
		// for example, "/forms/in/a.xml" gives "a.xml".
		int fileSeperator = path.lastIndexOf('/');
		String fileName = "";
		if (fileSeperator != path.length() - 1) {
			fileName = path.substring(fileSeperator + 1);
		}
		// A null stream also skips the file without logging.
		if (!fileName.equals("") && stream != null) {
			IData document = FormConverter.eFormToDocument(stream,
					EFormUtils.parseDocType(record.getFields()), null, fileName);

			// isBoth: natively the document below reaches the signal models' steps too (their
			// triggers subscribe its type), so the signal is sent over JMS only
			if (type == SignalType.isSignal || type == SignalType.isBoth && usesJms) {
				IData signal = StepDispatcherAgent.constructSignal(this.docName,
						docType, document);
				try {
					// Signals are published with no destination; failures are printed and not
					// rethrown.
					publish(signal, "wm.prt.dispatch:Signal", null);
				} catch (ProcessException e) {
					e.printStackTrace();
				}
			}
			// isPubDoc and isBoth publish the document after logging 860; failures are printed and
			// not rethrown.
			if (type != SignalType.isSignal) {
				HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER,
						860,
						ArrayUtils.ary((String) null, path, templateName, docType, document));
				JL.logGeneral(5,
						860,
						new Object[] {path, templateName, docType, document});
				try {
					publish(document, docType, this.jmsDestination);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
