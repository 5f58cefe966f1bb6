package com.wm.app.prt.transport;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.timer.TimerThread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Central location for most incoming and outgoing data transfers with external
 * systems.
 *
 */
public final class TransportManager {
	/**
	 * Constant transport name for JMS protocol access.
	 */
	public static final String JMS = "JMS";

	/**
	 * Constant transport name for EDA protocol access.
	 */
	public static final String EDA = "EDA";

	/**
	 * Constant transport name for protocols which must be performed locally via
	 * PRT or publish.
	 */
	public static final String NATIVE = "NATIVE";

	/**
	 * Constant transport name for publishing through the broker (pub.publish, as NATIVE).
	 */
	public static final String BROKER = "BROKER";

	public static String requestedDefault;

	/**
	 * Lookup table of the transports registered by name.
	 */
	private static ConcurrentMap<String, Transport> xports = new ConcurrentHashMap<String, Transport>();

	static {
		// here's how you add a new protocol
		xports.put(NATIVE, new Transport_NATIVE());

		// Registration is keyed by these constants and not by getName.
		xports.put(JMS, new Transport_JMS());
		xports.put(EDA, new Transport_EDA());
		xports.put(BROKER, new Transport_BROKER());
	}

	private TransportManager() {}

	/**
	 * Returns null for an unregistered name. A null name makes ConcurrentHashMap throw a
	 * NullPointerException.
	 */
	public static Transport getTransport(String name) {
		return xports.get(name);
	}

	/**
	 * Interface glue to service invocation.
	 *
	 * @param svc
	 *            service to invoke
	 * @param pipe
	 *            data to send to service
	 */
	public static void invoke(NSName svc, IData pipe) throws ProcessException {
		// need to set up state information only when there is no session
		if (Service.getSession() == null) {
			// Scheduled work runs with no session, so this borrows the timer thread's user and
			// session so the invoked service runs under a known identity.
			InvokeState is = new InvokeState();
			is.setUser(TimerThread.getUser());
			is.setSession(TimerThread.getSession());
			InvokeState.setCurrentState(is);
		}

		try {
			// Any failure, checked or unchecked, is wrapped in a ProcessException that names the
			// service.
			Service.doInvoke(svc, pipe);
		} catch (Exception e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, svc.getFullName());
		}
	}

	/**
	 * Interface glue to whatever kind of address pub.publish or peer, say, can be
	 * sent to.
	 *
	 * @param proto
	 *            optimizing send behavior to proto
	 * @param dest
	 *            destination; form depends on protocol, so protocol may be unused
	 * @param type
	 *            document type name for the destination
	 * @param data
	 *            data to send out
	 */
	public static void send(String proto, String dest, String type, IData data)
			throws NoSuchTransportException, ProcessException {
		// A null protocol falls back to NATIVE, both for the log line and for the lookup.
		if (proto == null)
			proto = NATIVE;

		// The display name is kept separate so that only the log text changes. The lookup below
		// still uses proto.
		String protocol = proto;

		if (protocol.equals(NATIVE)) {
			protocol = "webMethods Messaging";
		}

		if (dest != null && !dest.equals("")) {
			JL.logGeneral(5, 158, new Object[]{
					protocol,
					dest,
					type});
		} else {
			// An empty or null destination is replaced with a literal pair of quotes, so
			// transports receive a non-null value.
			dest = "\"\"";
			JL.logGeneral(5, 162, new Object[]{
					protocol,
					type});
		}

		// The name is logged before the lookup, so an unknown protocol is still logged and then
		// rejected.
		Transport transport = getTransport(proto);

		if (transport != null) {
			transport.send(dest, type, data);
		} else {
			throw new NoSuchTransportException(proto);
		}
	}

	/**
	 * Interface glue to the protocol-general reply mechanism supported by
	 * Transport.
	 *
	 * @param proto
	 *            protocol to reply over
	 * @param src
	 *            originating request data
	 * @param type
	 *            document type name for the destination
	 * @param data
	 *            data to send out
	 */
	public static void reply(String proto, IData src, String type, IData data)
			throws NoSuchTransportException, ProcessException {
		if (proto == null)
			proto = NATIVE;

		// There is no destination on reply, so a fixed label takes the destination slot of log
		// message 158.
		JL.logGeneral(5, 158, new Object[]{
				proto,
				"simple-service-protocol",
				type});

		Transport transport = getTransport(proto);

		if (transport != null) {
			transport.reply(src, type, data);
		} else {
			throw new NoSuchTransportException(proto);
		}
	}
}
