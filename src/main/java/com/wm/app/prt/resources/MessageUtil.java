package com.wm.app.prt.resources;

import com.wm.app.prt.resources.logging.JL;
import com.wm.util.ArrayUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Utility class for accessing strings in the Process Runtime message file
 */
public final class MessageUtil
{
	/** Get a formatted general message from Message Bundle
	 * @param code Message code
	 * @return Message String
	 */
	public static String getGeneralMsg(int code) {
	    // With no locale given, the lookup uses the JVM default locale. With no arguments, the
	    // pattern's placeholders are not filled in.
	    return getGeneralMsg(null, code, null);
	}
	
	/** Get a formatted general message from Message Bundle
	 * @param locale Locale
	 * @param code Message code
	 * @return Message String
	 */
	public static String getGeneralMsg(java.util.Locale locale, int code) {
		return getGeneralMsg(locale, code, null);
	}
	
	/** Get a formatted general message from Message Bundle
	 * @param code Message code
	 * @param replacement Object used to replace the placeholder in the message
	 * @return Message String
	 */
	public static String getGeneralMsg(int code, Object replacement) {
	    // A single replacement is wrapped into an array, so it fills {0}.
	    return getGeneralMsg(null, code, ArrayUtils.ary(replacement));
	}
	
	/** Get a formatted general message from Message Bundle
	 * @param locale Locale
	 * @param code Message code
	 * @param replacement Object used to replace the placeholder in the message
	 * @return Message String
	 */
	public static String getGeneralMsg(java.util.Locale locale, int code, Object replacement) {
		return getGeneralMsg(locale, code, ArrayUtils.ary(replacement));
	}
	
	/** Get a formatted general message from Message Bundle
	 * @param code Message code
	 * @param ary Objects used to replace the placeholders in the message
	 * @return Message String
	 */
	public static String getGeneralMsg(int code, Object[] ary) {
	    return getGeneralMsg(null, code, ary);
	}
	
	/** Get a formatted general message from Message Bundle
	 * @param locale Locale
	 * @param code Message code
	 * @param ary Objects used to replace the placeholders in the message
	 * @return Message String
	 */
	public static String getGeneralMsg(java.util.Locale locale, int code, Object[] ary) {
		// This is the common path for all general-message overloads. It loads PRTMessageBundle,
		// not the debugger bundle, and looks the code up under the key from JL.general.
		String txt = null;
		ResourceBundle bundle;
		
		// A null locale is replaced by the JVM default before the bundle is loaded.
		if (locale == null)
			locale = Locale.getDefault();
		bundle = ResourceBundle.getBundle("com.wm.app.prt.resources.PRTMessageBundle", locale);
		if (bundle != null) {
			// ResourceBundle.getObject throws MissingResourceException when no row has this key.
			// An unknown code therefore surfaces as an exception rather than as a null result.
			String format = (String)bundle.getObject(JL.general(code));
			if (format != null) {
				// MessageFormat treats a single quote as an escape character. A pattern that needs
				// a literal apostrophe must write it as two quotes, or the text after it is not
				// formatted.
				MessageFormat mformat = new MessageFormat(format);
				// A null argument array leaves the placeholders in the result as written, for
				// example "{0}". Extra array entries beyond the highest placeholder are ignored.
				txt = mformat.format(ary);
			}
		}
		return(txt);
	}
    	
	/** Get a formatted execution message
	 * @param code Message code
	 * @param ary Objects used to replace the placeholders in the message
	 * @return Message String
	 */
	public static String getExecutionMsg(int code, Object[] ary) {
		// Unlike getGeneralMsg, there is no locale parameter here. The bundle always comes from
		// the JVM default locale, and the key is built with JL.execution.
		String txt = null;
		ResourceBundle bundle;
		
		bundle = ResourceBundle.getBundle("com.wm.app.prt.resources.PRTMessageBundle");
		if(bundle != null) {
			// A code with no row in the bundle raises MissingResourceException from getObject.
			String format = (String)bundle.getObject(JL.execution(code));
			if (format != null) {
				MessageFormat mformat = new MessageFormat(format);
				txt = mformat.format(ary);
			}
		}
		return(txt);
	}
    	
}
