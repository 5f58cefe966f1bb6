package com.wm.app.prt.transport;

/**
 * Representation of an exception condition in which a transport type that
 * doesn't exist was specified by some code elsewhere in PRT.
 *
 */
public class NoSuchTransportException extends Exception {
	private static final long serialVersionUID = 1136181212452724121L;

	/**
	 * Creates a new exception for the given message.
	 *
	 * @param xport
	 *            name of the unknown transport
	 */
	public NoSuchTransportException(String xport) {
		// The transport name becomes the exception message, so the caller can see which lookup
		// failed.
		super(xport);
	}
}
