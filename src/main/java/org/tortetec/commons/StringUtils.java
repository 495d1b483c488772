/*
 * Null-tolerant string checks: isEmpty treats null and "" alike, and equals treats two nulls as
 * equal and a null against a non-null as unequal.
 */
package org.tortetec.commons;

/**
 * Helpers for checking and comparing strings
 * 
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}
		return false;
	}

	public static boolean equals(String str1, String str2) {
		if ((str1 == null && str2 == null)
				|| (str1 != null && str1.equals(str2))
				|| (str2 != null && str2.equals(str1))) {
			return true;
		}
		return false;
	}
}
