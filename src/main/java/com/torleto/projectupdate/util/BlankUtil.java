/*
 * Null-or-empty tests for strings, collections, maps, arrays and numbers. Each overload returns
 * true for null and otherwise checks the length or size.
 */
package com.torleto.projectupdate.util;

import java.util.Collection;
import java.util.Map;

public class BlankUtil {
	private BlankUtil() {
	}

	/**
	 * A string holding only characters that trim removes, such as spaces, tabs or newlines, also
	 * counts as blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isBlank(Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}

	public static boolean isBlank(Map<?, ?> map) {
		return map == null || map.size() == 0;
	}

	public static boolean isBlank(byte[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(short[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(char[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(int[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(long[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(boolean[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(float[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isBlank(double[] data) {
		return data == null || data.length == 0;
	}

	/**
	 * The zip tool uses this on listFiles results, where null and an empty array both mean there
	 * are no children to add.
	 */
	public static boolean isBlank(Object[] data) {
		return data == null || data.length == 0;
	}

	/**
	 * A number is blank only when it is null; zero counts as present.
	 */
	public static boolean isBlank(Number num) {
		return num == null;
	}
}
