package com.wm.app.prt.tn;

import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocOutputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

/**
 *
 * This implementation class expects certain classes to exist in the TN module,
 * so if it gets referenced, things will break if TN is not running.
 *
 * @see com.wm.app.prt.tn.TNFacade
 */
public class TNFacadeImpl extends TNFacade
{
	/**
	 * Output processing for bizdocs. The document matching the definition exists
	 * in <code>pipe</code>. We add the info to the cross ref and deliver the 
	 * doc if a transport service has been specified.
	 * 
	 * @param bo output def, cannot be null
	 * @param frag fragment def, cannot be null
	 * @param pipe a pipeline containing a bizdoc
	 * @param pid internal ID, cannot be null
	 * @return the pipeline with any output merged in
	 * @throws ProcessException if there's a problem with processing
	 */
	@Override
	public IData bizdoc_output(PRTBizDocOutputDef bo, PRTFragmentDef frag,
			IData pipe, String pid) throws ProcessException, DatastoreException
	{
		IDataCursor pipeCursor = pipe.getCursor();
		Object obj = IDataUtil.get(pipeCursor, bo.docName);
		pipeCursor.destroy();

		// A missing document is not an error; the pipeline is returned unchanged.
		if (obj == null)
			return pipe;
		if (!(obj instanceof BizDocEnvelope))
			throw new ProcessException(PRTExceptionConstants.EXC_TNF_NONTNDOC, ArrayUtils.ary(bo.docName));
		
		BizDocEnvelope env = (BizDocEnvelope) obj;
		String cid = env.getConversationId();
		if (bo.transport != null)
		{
			// Delivery needs a stored document, so an unsaved envelope is inserted first.
			if (!env.isPersisted())
				BizDocStore.insertDocument(env, true);
			IData pipe2 = IDataFactory.create();
			IDataCursor pipe2Cursor = pipe2.getCursor();
			IDataUtil.put(pipe2Cursor, "bizdoc", env);
			IDataUtil.put(pipe2Cursor, "serviceName", bo.transport);
			pipe2Cursor.destroy();
			// Deliver the document.
			IntegrationServer.invoke("wm.tn.delivery:deliver", pipe2);
		}
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		boolean volatileTracking = Storage.getModelQoS(modelIdentifier).isVolatileTracking();
		// The instance is linked to the document's conversation only when it has one, so replies
		// on that conversation correlate back to this instance.
		if (cid != null)
			CrossRef.map(CrossRef.GROUP_TN, cid, pid, false, volatileTracking,
			             modelIdentifier);

		// Update the pipeline with the new output.
		BizDocEvent evt = TNDispatcher.bizDocToEvent(env, bo.docName, bo.senderRole,
				bo.receiverRole, bo.senderFields, bo.receiverFields, bo.attribs);
		evt.setConversationId(cid);
		// The new event is merged into a pipeline built from the existing one, so the caller's
		// other pipeline entries stay available.
		StepPipeline new_pipe = new StepPipeline(pipe);
		new_pipe.merge(evt);
		return new_pipe.getPipe();
	}
}
