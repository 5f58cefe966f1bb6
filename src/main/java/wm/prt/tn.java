package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.tn.CMPipeline;
import com.wm.app.prt.tn.TNDispatcher;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Partner-document services: the receiver the partner-document system invokes for each document it
 * receives (config/tn.cnf, receive.services), the services for documents no process takes, and the
 * staging of a step's pipeline around content mapping and back.
 */
public final class tn {

	/**
	 * Receives a business document (bizdoc, a BizDocEnvelope): starts an instance at the start step
	 * that takes its type, or joins the instance of its conversation (TNDispatcher.handleBizDoc).
	 * Output: output, the pipeline a step ended with when one ran here.
	 */
	public static void receive(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		// The cursor is destroyed in finally on every path, including the check below.
		Object bizdoc = IDataUtil.get(c, "bizdoc");
		try {
			if (!(bizdoc instanceof BizDocEnvelope)) {
				// This ServiceException is not caught below and propagates as it is.
				throw new ServiceException("bizdoc is missing or not a business document");
			}
			// The conversation id comes from the envelope itself; the cast fixes the type of the
			// null third argument.
			IData out = TNDispatcher.handleBizDoc((BizDocEnvelope) bizdoc, ((BizDocEnvelope) bizdoc).getConversationId(), (String) null);
			// Output is only put when a step ran here.
			if (out != null) {
				IDataUtil.put(c, "output", out);
			}
		} catch (ProcessException | RuntimeException e) {
			ServiceUtils.rethrow(e, "wm.prt.tn", "receive");
		} finally {
			c.destroy();
		}
	}

	/** Adds a service (svc) to those invoked, in the order added, with bizdoc and cid for a business document no process takes. */
	public static void addUnhandledDocService(IData pipeline) throws ServiceException {
		TNDispatcher.addUnhandledDocService(ServiceUtils.getRequiredParam(pipeline, "svc"));
	}

	/** Removes a service (svc) from those invoked for an unhandled business document. */
	public static void removeUnhandledDocService(IData pipeline) throws ServiceException {
		TNDispatcher.removeUnhandledDocService(ServiceUtils.getRequiredParam(pipeline, "svc"));
	}

	/** Out: services, those invoked for an unhandled business document, in their order. */
	public static void listUnhandledDocServices(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "services", TNDispatcher.listUnhandledDocServices());
		c.destroy();
	}

	/** Stages the pipeline for content mapping (CMPipeline.prt2cm): ProcessData is parked, the documents, roles and parameters laid out. */
	public static void prt2cm(IData pipeline) {
		CMPipeline.prt2cm(pipeline);
	}

	/** Restores the pipeline after content mapping (CMPipeline.cm2prt). */
	public static void cm2prt(IData pipeline) {
		CMPipeline.cm2prt(pipeline);
	}
}
