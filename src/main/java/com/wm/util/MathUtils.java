package com.wm.util;

import java.util.Random;

/**
 * Miscellaneous math helper methods.
 * 
 */
public final class MathUtils {
	/** Class container */
	private MathUtils() {
	}
	
	/** Approximate value of the golden mean */
	public static final double GOLDEN_MEAN = 1.61803;
	
	/** {@link Integer} instance of 0. */
	public static final Integer ZERO_INTEGER = Integer.valueOf(0);
	
	/**
	 * Shared generator used by every nextInt call.
	 */
	private static Random random = new Random();
	
	/** Calculates a random non-negative int below the absolute value of range.
	 * The distribution is not exactly uniform.
	 * 
	 * @param range to constrain returned number within. 
	 * @return Random non-negative number, or 0 if range is 0
	 */
	public static int nextInt(int range) {
		int nNum; // Function return
		try {
			
			// The remainder keeps the sign of the dividend, so it is negated; a range of 0 throws
			// ArithmeticException, which is caught and turned into 0. Example: nextInt() of -7
			// with range 5 gives -2, returned as 2.
			nNum = random.nextInt() % range; // Compute RNG
	        // Compute value
	        if (nNum<0) nNum=-nNum; // Ensure we only send back positive numbers
			
		} catch (ArithmeticException e) {
			nNum=0; // Force a zero return
		}
		
		return nNum;
	}
}
