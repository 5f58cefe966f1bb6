package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Each subclass is looked up by name in TransportManager; send and reply build a service pipeline
 * and hand it to TransportManager.invoke.
 */
public abstract class Transport {
	/**
	 * Returns the name of this transport protocol for purposes of indexing into
	 * the {@link TransportManager} lookup table.
	 *
	 */
	public abstract String getName();

	/**
	 * Sends data to a real or virtual address over this transport protocol.
	 *
	 * @param dest
	 *            destination; form depends on the protocol
	 * @param type
	 *            document type name for the destination
	 * @param data
	 *            data to send out
	 */
	public abstract void send(String dest, String type, IData data) throws ProcessException;

	/**
	 * Sends data as a reply to a previous request over this transport protocol.
	 *
	 * @param src
	 *            originating request data
	 * @param type
	 *            document type name for the destination
	 * @param data
	 *            data to send out
	 */
	public abstract void reply(IData src, String type, IData data) throws ProcessException;

	/**
	 * Sends data to multiple real or virtual addresses over this transport
	 * protocol.
	 *
	 * <p>
	 * This method provides a default implementation and may be overridden by
	 * subclasses if they can take advantage of a native broadcast facility.
	 *
	 * @param dest
	 *            destinations
	 * @param type
	 *            document type name for the destination
	 * @param data
	 *            data to send out
	 */
	public void broadcast(String[] dest, String type, IData data) throws ProcessException {
		// A null destination array sends nothing. Null entries inside the array are still passed
		// on to send.
		if (dest != null) {
			// This sends one message per destination, in array order, each but the last with a
			// copy of the data, since a send may take keys out of it. If one send throws, the
			// later destinations are skipped.
			for (int i = 0; i < dest.length; i++)
				send(dest[i], type, i < dest.length - 1 ? IDataUtil.clone(data) : data);
		}
	}
}
