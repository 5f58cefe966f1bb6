/*
 * Maps PRT sends and replies onto the JMS send and reply services. Send pulls routing settings
 * (connection alias, destination, destination type and message properties) out of the caller's
 * data. It also removes them and the CSQ key, then wraps what is left as a JMS message. Reply
 * addresses its message with the request's header. Both build a new pipeline and pass it to
 * TransportManager.invoke.
 */
package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class Transport_JMS extends Transport {
	private static final NSName SEND_SVC = NSName.create("pub.jms:send");

	private static final NSName REPLY_SVC = NSName.create("pub.jms:reply");

	private static final String KEY_CONNECTION = "connectionAliasName";

	private static final String KEY_DESTINATION = "destinationName";

	private static final String KEY_DESTINATION_TYPE = "destinationType";

	private static final String KEY_MESSAGE = "JMSMessage";

	@Override
	public String getName() {
		return "JMS";
	}

	@Override
	public void send(String dest, String type, IData data) throws ProcessException {
		// The dest argument is not used; the destination and its type come from keys in data. They
		// are removed from data in place so they do not end up in the message body.
		IDataCursor dataCursor = data.getCursor();
		String connectionAlias = IDataUtil.getString(dataCursor, KEY_CONNECTION);
		String destination = IDataUtil.getString(dataCursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY");
		String destinationType = IDataUtil.getString(dataCursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY");
		IData props = IDataUtil.getIData(dataCursor, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY");
		IDataUtil.remove(dataCursor, "_PRT_SUPER_SECRET_USE_CSQ_KEY");
		IDataUtil.remove(dataCursor, KEY_CONNECTION);
		IDataUtil.remove(dataCursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY");
		IDataUtil.remove(dataCursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY");
		IDataUtil.remove(dataCursor, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY");
		dataCursor.destroy();

		IData pipe = IDataFactory.create();
		IData message = JMSUtils.constructMessage(data, type, props);
		IDataCursor pipeCursor = pipe.getCursor();

		IDataUtil.put(pipeCursor, KEY_MESSAGE, message);

		// A null or empty alias falls back to PE_NONTRANSACTIONAL_ALIAS; the destination and its
		// type are passed on exactly as read from data.
		if (connectionAlias == null || connectionAlias.equals(""))
			connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
		IDataUtil.put(pipeCursor, KEY_CONNECTION, connectionAlias);
		IDataUtil.put(pipeCursor, KEY_DESTINATION, destination);
		IDataUtil.put(pipeCursor, KEY_DESTINATION_TYPE, destinationType);
		// useCSQ is always set to true here, whatever the removed CSQ key held in data.
		IDataUtil.put(pipeCursor, "useCSQ", "true");

		pipeCursor.destroy();

		TransportManager.invoke(SEND_SVC, pipe);
	}

	@Override
	public void reply(IData src, String type, IData data) throws ProcessException {
		// The request's JMS header (src/_env, where JMSUtils.getJMSBodyData puts it) says where the
		// reply goes; the reply carries its type as the documentType property.
		IDataCursor srcCursor = src.getCursor();
		IData header = IDataUtil.getIData(srcCursor, "_env");
		srcCursor.destroy();
		IData props = IDataFactory.create(new Object[][] { { "documentType", type } });
		// The reply's properties hold only documentType, set to type, and no other properties are
		// read from data.
		IData pipe = IDataFactory.create(new Object[][] { { "requestHeader", header }, { KEY_MESSAGE, JMSUtils.constructMessage(data, type, props) } });

		TransportManager.invoke(REPLY_SVC, pipe);
	}

	@Override
	public void broadcast(String[] dest, String type, IData data) throws ProcessException {
		for (int i = 0; i < dest.length; i++) {
			send(dest[i], type, i < dest.length - 1 ? IDataUtil.clone(data) : data);
		}
		return;
	}
}
