/*
 * Holds the state seen by every EFormCRManager that shares one repository key and listening path:
 * registered eForm doc types with their models, the model index, the active listener and whether
 * it is running.
 */
package com.wm.app.prt.eforms;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EFormSharedJCRProps {
	private ConcurrentMap<EFormDocType, List<ModelIdentifier>> eFormDocs = new ConcurrentHashMap<EFormDocType, List<ModelIdentifier>>();
	/**
	 * Raw map; EFormListener.publish reads its keys as model identifiers.
	 */
	private ConcurrentMap modelIndex;
	private EFormListener listener;
	private boolean listenerStatus = false;

	public EFormSharedJCRProps() {
		modelIndex = new ConcurrentHashMap();
	}

	public ConcurrentMap<EFormDocType, List<ModelIdentifier>> getEFormDocs() {
		return eFormDocs;
	}

	public ConcurrentMap getModelIndex() {
		return modelIndex;
	}

	public EFormListener getEFormListener() {
		return listener;
	}

	public void setEFormListener(EFormListener listener) {
		this.listener = listener;
	}

	public void setlistenerStatus(boolean status) {
		this.listenerStatus = status;
	}

	public boolean getListenerStatus() {
		return this.listenerStatus;
	}
}
