/*
 * Sends PRT data as an event through the event routing send service; replies do nothing. The event
 * type name travels inside the caller's data and is taken out before the rest is wrapped as the
 * event.
 */
package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.EDAUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class Transport_EDA extends Transport {
	private static final NSName SEND_SVC = NSName.create("pub.event.routing:send");

	private static final String KEY_EVENT = "event";

	@Override
	public String getName() {
		return "EDA";
	}

	@Override
	public void send(String dest, String type, IData data) throws ProcessException {
		IDataCursor dataCursor = data.getCursor();
		// eventTypeName is removed from the caller's data itself, so it is not part of the event
		// body; this is why Transport.broadcast clones data for every send but the last.
		String eventTypeName = IDataUtil.getString(dataCursor, "eventTypeName");
		IDataUtil.remove(dataCursor, "eventTypeName");
		dataCursor.destroy();

		// Wrap the data into an event of the given event type
		IData message = EDAUtils.constructEvent(data, eventTypeName);
		IData pipe = IDataFactory.create();
		IDataCursor pipeCur = pipe.getCursor();

		IDataUtil.put(pipeCur, "documentTypeName", type);
		IDataUtil.put(pipeCur, KEY_EVENT, message);

		pipeCur.destroy();

		TransportManager.invoke(SEND_SVC, pipe);
	}

	@Override
	public void reply(IData src, String type, IData data) {
		// for EDA, the reply is a no-op... events are one-way messages
	}
}
