package com.wm.util;

/**
 * This object is an exception introduce for the sole purpose to display
 * a <b>simple</b> message (e.g. to return a fault result from a service invokation).
 */
public class FwMessageException extends FwException
{
	/**
	 * Only the simple message constructor is offered; no cause, details or suggestion.
	 */
	private static final long serialVersionUID = 7554107184857001988L;

	public FwMessageException(String message)
	{
		super(message);
	}
}
