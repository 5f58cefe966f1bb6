package com.wm.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Array Utilities
 * 
 */
public class ArrayUtils
{
	/** private constructor to prevent instantiation */
	private ArrayUtils() {
	}
	
	/**
	 * Returns the index of the first element equal to item, or -1. A null element throws
	 * NullPointerException, since equals is called on the element; item itself may be null.
	 */
	public static int linearSearchUnordered(Object[] array, Object item) {
		int i;
		for (i = 0; i < array.length && !array[i].equals(item); i++);
		if (i == array.length) {
			return -1;
		}
		return i;
	}
	
	/**
	 * Matches threads by getName(); a null thread slot throws NullPointerException.
	 */
	public static int linearSearchUnordered(Thread[] array, String name) {
		int i;
		for (i = 0; i < array.length && !array[i].getName().equals(name); i++);
		if (i == array.length) {
			return -1;
		}
		return i;
	}
	
	/**
	 * Behaves the same as the unordered search: the array order is not used to stop early.
	 */
	public static int linearSearchOrdered(Object[] array, Object item) {
		int i;
		for (i = 0; i < array.length && !array[i].equals(item); i++);
		if (i < array.length && array[i].equals(item)) {
			return i;
		}
		return -1;
	}
	
	public static int linearSearchOrdered(Thread[] array, String name) {
		int i;
		for (i = 0; i < array.length && !array[i].getName().equals(name); i++);
		if (i < array.length && array[i].getName().equals(name)) {
			return i;
		}
		return -1;
	}

	public static Object[] ary(Object ...objects) {
		return objects;
	}
	
	/**
	 * Inserts value at the front of a new array; the input array is left untouched. A null value
	 * is inserted as a null element when array is non-null, but yields an empty array when array
	 * is null.
	 */
	public static String[] addToStringArray(String[] array, String value) {
		if (array == null) {
			if (value == null)
				return new String[0]; // original array is null and new value is null. return empty string array
			else
				return new String[] {value}; // construct new array with only value element
		}
		
		ArrayList baseArray = new ArrayList(Arrays.asList(array)); // convert original array to arraylist so we can manipulate it easier
		baseArray.add(0, value); // insert value in item 0
		return (String[])baseArray.toArray(new String[baseArray.size()]); // convert back to string array
	}

	/**
	 * Same front insertion as addToStringArray, e.g. [2,3] with 1 gives [1,2,3].
	 */
	public static Integer[] addToIntegerArray(Integer[] array, Integer value) {
		if (array == null) {
			if (value == null)
				return new Integer[0]; // original array is null and new value is null. return empty array
			else
				return new Integer[] {value}; // construct new array with only value element
		}
		
		ArrayList baseArray = new ArrayList(Arrays.asList(array)); // convert original array to list so we can manipulate it easier
		baseArray.add(0, value); // insert value in item 0
		return (Integer[])baseArray.toArray(new Integer[baseArray.size()]); // convert back to array
	}
	
}
