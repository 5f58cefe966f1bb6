/*
 * Finds the innermost cause of a throwable by recursively unwrapping FwException,
 * InvocationTargetException and ExceptionInInitializerError until reaching another type or one
 * wrapping nothing.
 */
package com.wm.util;

import java.lang.reflect.InvocationTargetException;

public abstract class GeneralUtils
{
	private GeneralUtils() {
	}
	
	public static Throwable getInnerMostException(Throwable e) {
		if (e == null) return null;
		if (e instanceof FwException) {
			Throwable t = ((FwException) e).getException();
			// An FwException wrapping an InvocationTargetException that targets an IOException
			// yields the IOException.
			return ( t==null ? e : getInnerMostException(t) );
		} else if (e instanceof InvocationTargetException) {
			Throwable t = ((InvocationTargetException) e).getTargetException();			
			return ( t==null ? e : getInnerMostException(t) );
		} else if (e instanceof ExceptionInInitializerError) {
			Throwable t = ((ExceptionInInitializerError) e).getException();
			return ( t==null ? e : getInnerMostException(t) );
		} else {
			return e;
		}
	}

}
