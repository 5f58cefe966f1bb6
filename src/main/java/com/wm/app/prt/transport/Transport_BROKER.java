/*
 * Turns PRT transport calls into invocations of the publish and reply services. Send wraps the
 * document type and body in a new pipeline, and reply also carries the request's envelope.
 * Broadcast publishes once, whatever the destinations. Each method builds its own pipeline and
 * hands it to TransportManager.invoke, which sets up invoke state when there is no session.
 */
package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * Builds the same pipelines as Transport_NATIVE; TransportManager registers it as BROKER.
 */
public class Transport_BROKER extends Transport {
	private static final NSName PUBLISH_SVC = NSName.create("pub.publish:publish");

	private static final NSName REPLY_SVC = NSName.create("pub.publish:reply");

	private static final String KEY_DOCTYPE = "documentTypeName";

	private static final String KEY_DOCBODY = "document";

	private static final String KEY_WAIT = "delayUntilServiceSuccess";

	private static final String KEY_ENV = "_env";

	@Override
	public String getName() {
		return "BROKER";
	}

	@Override
	public void send(String dest, String type, IData data) throws ProcessException {
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();

		IDataUtil.put(pipeCursor, KEY_DOCTYPE, type);
		IDataUtil.put(pipeCursor, KEY_DOCBODY, data);

		pipeCursor.destroy();

		TransportManager.invoke(PUBLISH_SVC, pipe);
	}

	@Override
	public void reply(IData src, String type, IData data) throws ProcessException {
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataCursor srcCursor = src.getCursor();

		// The request's _env value is passed on as receivedDocumentEnvelope, so the reply is built
		// from the envelope of the request it answers.
		IData env = (IData) IDataUtil.get(srcCursor, KEY_ENV);
		srcCursor.destroy();

		IDataUtil.put(pipeCursor, "receivedDocumentEnvelope", env);
		IDataUtil.put(pipeCursor, KEY_DOCTYPE, type);
		IDataUtil.put(pipeCursor, KEY_DOCBODY, data);
		IDataUtil.put(pipeCursor, KEY_WAIT, "false");

		pipeCursor.destroy();

		TransportManager.invoke(REPLY_SVC, pipe);
	}

	@Override
	public void broadcast(String[] dest, String type, IData data) throws ProcessException {
		// Ignore addresses and just publish once
		send(null, type, data);
	}
}
