package com.wm.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Unchecked exception carrying an optional wrapped Throwable plus message, details and suggestion
 * texts, each kept as "" instead of null.
 */
public class FwException extends RuntimeException
{
	private static final long serialVersionUID = 4007413030651172689L;
	
	protected Throwable exception;
	protected String details, msg, suggestion;

	public FwException(Throwable exception, String msg, String details,
		String suggestion)
	{
		this.exception = exception;
		this.details = details==null?"":details;
		this.msg = msg==null?"":msg;
		this.suggestion = suggestion==null?"":suggestion;
	}

	public FwException(Throwable exception, String msg, String details)
	{
		this(exception, msg, details, "");
	}

	public FwException(Throwable exception, String msg)
	{
		this(exception, msg, "", "");
	}

	public FwException(Throwable exception)
	{
		this(exception, "", "", "");
	}

	public FwException(String msg, String details, String suggestion)
	{
		this(null, msg, details, suggestion);
	}

	public FwException(String msg, String details)
	{
		this(null, msg, details, "");
	}

	public FwException(String msg)
	{
		this(null, msg, "", "");
	}

	/**
	 * Joins this message with the wrapped one, separated by a newline only when both are
	 * non-blank. A wrapped FwException contributes its own combined message, so chains nest; a
	 * non-null innermost message that is null is appended as the text "null".
	 */
	public String getMessage()
	{
		String msg = this.msg;
		if (this.exception != null) {
			String nmsg = null;
			if (this.exception instanceof FwException) {
				// simple-minded recursion
				nmsg = this.exception.getMessage();
			} else {
				// For other causes the innermost cause's message is used, skipping reflection and
				// initializer wrappers.
				Throwable t = GeneralUtils.getInnerMostException( this.exception );
				nmsg = t.getMessage();
			}
			if (!StringUtils.isBlank(msg) && !StringUtils.isBlank(nmsg)) {
				msg += "\n";
			}
			msg += nmsg;
		}

		return msg;
	}

	public Throwable getException()
	{
		return exception;
	}
	
	/**
	 * Combines details down the chain of wrapped FwExceptions only; other causes add nothing.
	 */
	public String getDetail() {
		String msg = details;
		if (exception instanceof FwException) {
			// simple-minded recursion
			String nmsg = ((FwException)exception).getDetail();
			if (!StringUtils.isBlank(msg) && !StringUtils.isBlank(nmsg)) {
				msg += "\n";
			}
			msg += nmsg;
		}
		
		return msg;
	}

	/**
	 * Combines suggestions down the chain of wrapped FwExceptions, newline-separated when both are
	 * non-blank.
	 */
	public String getSuggestion() {
		String msg = suggestion;
		if (exception instanceof FwException) {
			// simple-minded recursion
			String nmsg = ((FwException) exception).getSuggestion();
			if (!StringUtils.isBlank(msg) && !StringUtils.isBlank(nmsg)) {
				msg += "\n";
			}
			msg += nmsg;
		}
		
		return msg;
	}
	
	/**
	 * Find the deepest Throwable (Exception/Error/etc...) wrapped by
	 * this. Since FwException and friends are not required to wrap a Throwable
	 * for their exception = null would imply that the deepest exception
	 * is the FwException (or friend) for which this method was called.
	 * Otherwise the actual, wrapped, exception is returned.
	 */
	public Throwable findDeepestException()
	{
		if (this.exception==null) return this;
		return GeneralUtils.getInnerMostException(this.exception);
	}

	/**
	 * Redefine this from java.lang.Throwable to use the stack of the
	 * internally wrapped Exception/Error (if any) rather than the stack
	 * of this FwException (or friend).
	 *
	 * @see java.lang.Throwable#printStackTrace()
	 */
	public void printStackTrace()
	{
		if (this.exception==null)
			super.printStackTrace();
		else
			GeneralUtils.getInnerMostException(this.exception).printStackTrace();
	}

	/**
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(java.io.PrintStream stream)
	{
		if (this.exception==null)
			super.printStackTrace(stream);
		else
			GeneralUtils.getInnerMostException(this.exception).printStackTrace(stream);
	}

	/**
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	public void printStackTrace(java.io.PrintWriter writer)
	{
		if (this.exception==null)
			super.printStackTrace(writer);
		else
			GeneralUtils.getInnerMostException(this.exception).printStackTrace(writer);
	}

	/**
	 * Redefine this from java.lang.Throwable to use the fully qualified
	 * name of the internally wrapped Exception/Error (if any) rather than the
	 * fully qualified name of this FwException (or friend).
	 *
	 * @see java.lang.Throwable#toString()
	 */
	public String toString()
	{
		// Reports the class name of the innermost cause, not FwException, so a wrapped exception
		// looks like the original in logs.
		Throwable t = findDeepestException();
		String s = t.getClass().getName();
		String message = getLocalizedMessage();

		return (message != null) ? (s + ": " + message) : s;
	}

	/**
	 * Get Throwable stack as a String.
	 *
	 * @param throwable Throwable
	 * @return Stack trace for the given Throwable
	 */
	public static String stack(Throwable throwable){

		// If a LocalizedException, here we modify to use the stack
		// of the wrapped Throwable (if it contains one)
		// rather than that of the containing Throwable
		// since that can be confusing as it then
		// reports the stack to the point
		// where the outer Throwable was created
		// rather than to the point it was thrown.

		Throwable wrapExc = null;
		// A LocalizedException with a wrapped Throwable prints its own toString followed by the
		// wrapped stack, recursing through nested wrappers.
		if (throwable instanceof LocalizedException){
			LocalizedException locExc = (LocalizedException)throwable;
			wrapExc = locExc.getWrappedException();
			if (wrapExc != null){
				StringBuffer strBuf = new StringBuffer();
				strBuf.append(locExc.toString()).append('\n');
				strBuf.append(stack(wrapExc));
				return strBuf.toString();
			}
		}

		StringWriter strWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(strWriter));
		return strWriter.toString();
	}

}
