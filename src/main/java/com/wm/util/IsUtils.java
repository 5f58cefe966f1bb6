package com.wm.util;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * IS utility methods. <p>
 * 
 * There are several methods that perform useful functions for manipulating
 * Document Pipelines.
 */
public final class IsUtils {
	
	/**
	 * Characters that escapeChars prefixes with a backslash.
	 */
	public static final String[] B2B_REGEX_OPERATORS =
	{ ".", "^", "$", "*", "+", "?", "(", ")", "{", "}", "[", "]", "\\", "|", "/" };
	public static final char ISREPLACEMENTCHAR = '_';
	public static final String ESCAPEDCHAR = "\\";
	public static final int ASCIIUPPERBOUND = 35; //no alphanumerics above this
	public static final int ASCIILOWERBOUND = 0;
	/**
	 * Holds B2B_REGEX_OPERATORS as single-character strings for contains() lookups in escapeChars;
	 * filled once by the static initializer.
	 */
	private static Vector b2bRegex = new Vector();
		
	static {
		initialiseB2BRegex();	
	}
	
	private IsUtils() {
	}
	
	private static void initialiseB2BRegex() {
		b2bRegex.addAll(Arrays.asList(B2B_REGEX_OPERATORS));
	}
	
	/**
	 * Prefixes each listed operator with a backslash, e.g. "a.b" becomes "a\.b". A null input
	 * throws NullPointerException.
	 */
	public static String escapeChars(String toTest) {
		String rebuiltValue = StringUtils.EMPTY;		
		
		for (int t=0; t<toTest.length(); t++) {
			String oneChar = toTest.substring(t, t + 1);
			if (b2bRegex.contains(oneChar)) {
				rebuiltValue += ESCAPEDCHAR + oneChar;
			} else {
				rebuiltValue += oneChar;
			}
		}
		return rebuiltValue;
	}
	
	/**
	 * Replaces NSName illegal characters with '_' and returns "" for null input, for a character
	 * whose numeric value exceeds 35, or when no letter or digit remains.
	 */
	public static String makeInvokeName(String label) {
		if (label==null) return "";
		
		boolean haveData = false;		
		String illegalChars = new String(NSName.ILLEGAL_CHARS);
		
		for(int i=0; i < illegalChars.length(); i++) {
			label = label.replace(illegalChars.charAt(i), ISREPLACEMENTCHAR);
		}
		
		// Check each character is in the right range
		for (int q=0; q<label.length(); q++) {
			// Character.getNumericValue gives 10 to 35 for letters and -1 for characters with no
			// numeric value; the && binds tighter than ||, so the lower-bound test applies only to
			// characters other than '_'.
			if (Character.getNumericValue(label.charAt(q)) > ASCIIUPPERBOUND || 
				Character.getNumericValue(label.charAt(q)) < ASCIILOWERBOUND && label.charAt(q)!= ISREPLACEMENTCHAR) {
				return "";
			}
			if (Character.isLetterOrDigit(label.charAt(q))) {
				haveData = true;	
			}
		}
				
		//Ok tehcnically we have an (possibly legal) invoke name now but
		//it may not yet contain any alphanumeric characters
		
		if (!haveData) return "";
		return label;       		
	}
	
	/**
	 * Same as makeInvokeName(String) but returns altLabel instead of "" on every rejection,
	 * including null or empty input.
	 */
	public static String makeInvokeName(String labelName, String altLabel) {
		if (labelName==null || labelName.equals("")) return altLabel;
		
		boolean haveData = false;		
		String illegalChars = new String(NSName.ILLEGAL_CHARS);
		
		for(int i=0; i < illegalChars.length(); i++) {
			labelName = labelName.replace(illegalChars.charAt(i), ISREPLACEMENTCHAR);
		}
		
		// Check each character is in the right range
		for (int q=0; q<labelName.length(); q++) {
			if (Character.getNumericValue(labelName.charAt(q)) > ASCIIUPPERBOUND || 
				Character.getNumericValue(labelName.charAt(q)) < ASCIILOWERBOUND && labelName.charAt(q)!= ISREPLACEMENTCHAR) {
				return altLabel;
			}
			if (Character.isLetterOrDigit(labelName.charAt(q))) {
				haveData = true;	
			}
		}
				
		//Ok tehcnically we have an (possibly legal) invoke name now but
		//it may not yet contain any alphanumeric characters
		
		if (!haveData) return altLabel;
		return labelName;
		
	}
	
	/**
	 * Parse a QNAME for the final variable name.
	 * A QNAME can consist of a chain of parents and the variable/field name.
	 * 
	 * This method isolates the last portion of the QNAME and returns it.
	 * 
	 * @param qName The QNAME String to be parsed
	 * @return The variable name extracted from the passed QNAME
	 */
	public static String parseVariableName(String qName) {
		
		String varName = null;
		
		if (StringUtils.neitherNullNorEmpty(qName)) {
		
			// Takes the text after the last ':'; with no ':' the whole string is returned because
			// lastIndexOf gives -1.
			varName = qName.substring(qName.lastIndexOf(':')+1);
		}
		return varName;
	}
	
	/**
	 * Parse a QNAME for the IData parent to the final variable name.
	 * A QNAME can consist of a chain of parents and the variable/field name.
	 * 
	 * This method isolates the header string for parent Document(s), i.e.
	 * everything before the last ':'.
	 * (Each parent can be separated from its parent by a . )
	 * 
	 * @param qName The QNAME String to be parsed
	 * @return The QNAME header, a parents qualified name
	 */
	public static String parseQNameHeader(String qName) {
		
		String varName = null;
		
		if (StringUtils.neitherNullNorEmpty(qName)) {
			
			try{
				// With no ':' lastIndexOf gives -1 and substring throws, which is caught and
				// turned into null.
				varName = qName.substring(0, qName.lastIndexOf(':'));
			} catch(Exception x){
				//qname extraction failed, e.g. no ':' present
				return null;
			}
		}
		return varName;
		
	}
	
	/** Provide a QNAME, and search within the {@link IData} inPipe 
	 * for the deepest nested {@link IData} parent element, as signalled by
	 * the QNAME. This can then be extractd by the calling method and 
	 * supplied to the likes of {@link IDataUtil#get(IDataCursor, String)}.
	 * 
	 * A QNAME can consist of a chain of parents and the variable/field name.
	 * The parsing of this QNAME enables it to be navigated to the {@link IData}
	 * object. Placed in a Document Pipeline Cursor. 
	 * 
	 * @param inPipe The pipeline to be searched based on the supplied QNAME
	 * @param qName The QNAME String rerpesenting a path to the {@link IData} var
	 * @return The deepest parent pointed to by the QNAME
	 */
	public static IData parseQName(IData inPipe, String qName) {
		// Walks the '.'-separated header from inPipe down through nested IData; a missing segment
		// is skipped and the walk continues from the current level. With no header the pipe itself
		// is returned.
		IData deepestParent = null;
		IData pipe = inPipe;
	
		String qNameHeader = parseQNameHeader(qName);
		
		if (StringUtils.neitherNullNorEmpty(qNameHeader)) {
			
			StringTokenizer tok = new StringTokenizer(qNameHeader, ".");
			if (tok.countTokens() == 0) return deepestParent;
			
			while (tok.hasMoreTokens()) {
				String nextToken = tok.nextToken();
				IData element=null;
				try {
					IDataCursor pipeCursor = pipe.getCursor();
					element = IDataUtil.getIData(pipeCursor, nextToken);
					pipeCursor.destroy();
				} catch(NullPointerException npe) {
					// lookup failed, return the current pipeline as the element
					element = pipe;
					return element;
				}
				if (element!=null) {
					pipe = element;
				}
			}
			deepestParent = pipe;
		} else {
			//no qname header
			return pipe;
		}
		
		return deepestParent;
	}
	
	/** Searches the given pipeline based on a Qualified Name.
	 * Returns the {@link Object} representing the qNamed entity, or null
	 * if the pipeline does not correctly contain the qualified element.
	 * 
	 * A QNAME can consist of a chain of parents and the variable/field name.
	 * This method isolates the actual target field or IData element pointed to
	 * by the QName and returns it as an {@link Object}
	 * 
	 * @param pipe The pipeline to be searched based on the supplied QNAME
	 * @param qName The QNAME String representing a path to the {@link IData} var
	 * @return The value found, or null
	 */
	public static Object accessVariableInQName(IData pipe, String qName) {
		
		// Returns null when the parent cannot be resolved or the name after ':' is empty.
		IData deepestParent = parseQName(pipe, qName);
		String varName = parseVariableName(qName);
		Object variableValue=null;
		
		//Now we have the deepest IData parent, and the target variable name
		if (deepestParent!=null && StringUtils.neitherNullNorEmpty(varName)) {
			IDataCursor deepestParentCursor = deepestParent.getCursor();
			variableValue = IDataUtil.get(deepestParentCursor, varName);
			deepestParentCursor.destroy();
		}
		
		return variableValue;
	}

	/** Searches the given pipeline based on a Qualified Name.
	 * Returns the {@link String} representing the qNamed entity, or null
	 * if the pipeline does not correctly contain the qualified element.
	 * 
	 * A QNAME can consist of a chain of parents and the variable/field name.
	 * This method isolates the actual target field or IData element pointed to
	 * by the QName and returns it as a {@link String}
	 * 
	 * @param pipe The pipeline to be searched based on the supplied QNAME
	 * @param qName The QNAME String representing a path to the String var
	 * @return The String value found, or null
	 */
	public static String accessStringVariableInQName(IData pipe, String qName) {
		IData deepestParent = parseQName(pipe, qName);
		String varName = parseVariableName(qName);
		String variableValue=null;
		//Now we have the deepest IData parent, and the target variable name
		if (deepestParent!=null && StringUtils.neitherNullNorEmpty(varName)) {
			IDataCursor deepestParentCursor = deepestParent.getCursor();
			variableValue = IDataUtil.getString(deepestParentCursor, varName);
			deepestParentCursor.destroy();
		}
		return variableValue;
	}

	/**
	 * Looks the name up in the current server namespace; null input returns false without touching
	 * it.
	 */
	public static boolean nodeExists(String nodeName) {
		if (nodeName != null) {
			NSName nsName = NSName.create(nodeName);
			Namespace namespace = Namespace.current();
			return namespace.nodeExists(nsName);
		}
		else
			return false;
	}
}
