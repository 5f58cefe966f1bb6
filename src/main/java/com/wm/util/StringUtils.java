package com.wm.util;

import java.util.regex.Pattern;

/**
 * Miscellaneous string helper methods.
 *  
 */
public final class StringUtils
{
	/** String of zeroes for zero padding. */
	public static final String ZEROPAD_STRING = "000000000000000";
	
	/** String of 'F' characters for padding. */
	public static final String FFPAD_STRING = "FFFFFFFFFFFFFFF";
	
	/** Empty String - indicates no meaningful value. */
	public static final String EMPTY = "";
	
	/** Convenience String representation of linefeed. */
	public static final String LF = "\n";
	
	/** Convenience String representation of tab. */
	public static final String TAB = "\t";
	
	/** Convenience String representation of null character. */
	public static final char NUL = '\0';
	
	/** ref. to system line separator */
	public static final String LINE_SEP = System.getProperty("line.separator");
	
	/** String representation of a <code>null</code> object.*/
	public static final String DEFAULT_NULL_FORMAT = "null";
	
	/**
	 * Private constructor; all methods are static.
	 */
	private StringUtils() {
	}
	
	/**
	 * Evaluate a string for <code>neither null nor empty</code> status.
	 * 
	 * @param string  String to be tested
	 * @return true if String is not null and also not "", otherwise false 
	 */
	public static boolean neitherNullNorEmpty(String string) {
		
		boolean result = false;
		
		// Only exact "" counts as empty; whitespace-only strings pass, unlike isBlank.
		if (string!=null && !string.equals(StringUtils.EMPTY)) {
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Convert a <code>null</code> String to an empty String.
	 * 
	 * @param string  String to be evaluated
	 * @return empty String if input <parm>string</parm> is <code>null</code>,
	 * 			oterhwise returns the original string
	 */
	public static String convertNullToEmpty(String string) {
		
		String newString = string;
		
		if (string==null) newString = StringUtils.EMPTY;
		
		return newString;
	}
	
	/**
	 * Convert an empty String to a <code>null</code> String.
	 * 
	 * @param string  String
	 * @return <code>null</code> if the received String is <code>empty</code>, or else the original String
	 */
	public static String convertEmptyToNull(String string) {
		
		// Null input stays null, since EMPTY.equals(null) is false.
		if (StringUtils.EMPTY.equals(string)) return null;
		
		return string;
	}	

	/**
	 * Tests a String for 'blank'. A String is considered 'blank' if it is null, empty or
	 * contains only whitespace.  <br><br>
	 * 
	 * Unlike {@link #neitherNullNorEmpty(String) }, strings consisting only of
	 * spaces, tabs, carriage returns etc. are treated as having no content.
	 * 
	 * @param str  String
	 * @return true if string has no meaningful content
	 */
	public static boolean isBlank(String str) {
		
		if (str == null) return true;
		
		// trim() removes characters up to U+0020, so tabs and line breaks count as blank.
		return str.trim().length() == 0;
	}

	/**
	 * Trims surrounding whitespace from a string.
	 * 
	 * @param string String to be trimmed
	 * @return null if string is null, otherwise the result of 
	 * 			calling trim() on the string
	 */
	public static String trim(String string) {
		
		return string == null ? null : string.trim();
	}	
	
	/**
	 * Convert a String array to a String delimited by the char passed
	 * in.
	 * 
	 * @param strArray The array to convert to a String delimited by
	 * 		the char specified
	 * @param delimChar The char to build the delimiter from
	 * @return Null if <b>strArray</b> is empty or equals null,
	 * 	otherwise the new String made up of the elements in the array
	 * 	delimited by the specified <b>delimChar</b>. 
	 */
	public static String stringArrayToString(String[] strArray,
			char delimChar) {
		
		if (strArray == null || strArray.length == 0) {
			return null;
		}
		
		StringBuffer outputBuffer = new StringBuffer();
		for (int i = 0; i < strArray.length; i++) {
			// Every element gets a trailing delimiter and the last one is cut off below; null
			// elements become the text "null". Example: ["a","b"] with ',' gives "a,b".
			outputBuffer.append(strArray[i] + delimChar);
		}
		outputBuffer.setLength(outputBuffer.length() - 1);
		
		return outputBuffer.toString();
	}
	
	/**
	 * Convert a delimited String into a String array, with each
	 * (newly viewable) element dilimited by the char passed
	 * in.
	 * 
	 * @param str The String to deliemit
	 * @param delimChar The char to build the delimiter from
	 * @return The String present delimited by the specified character. null
	 * 			if the input String equals null.
	 */
	public static String[] stringArrayFromString(String str, char delimChar) {
		if (str == null) {
			return null;
		}
		// The delimiter is matched literally, so characters such as '.' or '|' are safe;
		// trailing empty fields are dropped.
		return str.split(Pattern.quote(String.valueOf(delimChar)));		
	}
	
	/**
	 * Convert an Integer array to a String delimited by the char passed
	 * in.
	 * 
	 * @param intArray The array to convert to a String delimited by
	 * 		the char specified
	 * @param delimChar The char to build the delimiter from
	 * @return Null if <b>intArray</b> is empty or equals null,
	 * 	otherwise the new String made up of the elements in the array
	 * 	delimited by the specified <b>delimChar</b>. 
	 */
	public static String integerArrayToString(Integer[] intArray,
			char delimChar) {
		
		if (intArray == null || intArray.length == 0) {
			return null;
		}
		
		StringBuffer outputBuffer = new StringBuffer();
		for (int i = 0; i < intArray.length; i++) {
			// A null element throws NullPointerException here.
			outputBuffer.append(intArray[i].toString() + delimChar);
		}
		outputBuffer.setLength(outputBuffer.length() - 1);
		
		return outputBuffer.toString();
	}	
	
	/**
	 * Convert a delimited String into an Integer array, with each
	 * element delimited by the char passed in.
	 * 
	 * @param str The String to split
	 * @param delimChar The char to build the delimiter from
	 * @return The Integer values of the String split at the specified character. null
	 * 			if the input String equals null.
	 */
	public static Integer[] integerArrayFromString(String str, char delimChar) {
		if (str == null) {
			return null;
		}
		// The delimiter is matched literally, as in stringArrayFromString; an empty string yields
		// [""] and Integer.valueOf then throws NumberFormatException.
		String[] strArray = str.split(Pattern.quote(String.valueOf(delimChar)));
		
		Integer[] intArray = new Integer[strArray.length];
		for (int i =0; i < strArray.length; i++) {
			intArray[i] = Integer.valueOf(strArray[i]);
		}
		
		return intArray;
	}	
	
}
