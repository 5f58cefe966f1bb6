/*
 * Publishes PRT documents through the publish service and replies through the reply service.
 * Broadcast is the loop in Transport, one publish per destination entry. Send passes only the type
 * and body; reply also passes the request's envelope and a wait flag.
 */
package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class Transport_NATIVE extends Transport {
	private static final NSName PUBLISH_SVC = NSName.create("pub.publish:publish");

	private static final NSName REPLY_SVC = NSName.create("pub.publish:reply");

	private static final String KEY_DOCTYPE = "documentTypeName";

	private static final String KEY_DOCBODY = "document";

	private static final String KEY_WAIT = "delayUntilServiceSuccess";

	private static final String KEY_ENV = "_env";

	@Override
	public String getName() {
		return "NATIVE";
	}

	@Override
	public void send(String dest, String type, IData data) throws ProcessException {
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();

		IDataUtil.put(pipeCursor, KEY_DOCTYPE, type);
		IDataUtil.put(pipeCursor, KEY_DOCBODY, data);
		// leaving out delayUntilServiceSuccess

		pipeCursor.destroy();

		TransportManager.invoke(PUBLISH_SVC, pipe);
	}

	@Override
	public void reply(IData src, String type, IData data) throws ProcessException {
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataCursor srcCursor = src.getCursor();

		// The request's _env value becomes receivedDocumentEnvelope, so the reply is built from
		// the envelope of the request it answers.
		IData env = (IData) IDataUtil.get(srcCursor, KEY_ENV);
		srcCursor.destroy();

		IDataUtil.put(pipeCursor, "receivedDocumentEnvelope", env);
		IDataUtil.put(pipeCursor, KEY_DOCTYPE, type);
		IDataUtil.put(pipeCursor, KEY_DOCBODY, data);
		// The wait flag is passed as the string false.
		IDataUtil.put(pipeCursor, KEY_WAIT, "false");

		pipeCursor.destroy();

		TransportManager.invoke(REPLY_SVC, pipe);
	}
}
