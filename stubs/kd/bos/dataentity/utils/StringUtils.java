/*
 * Stand-in for the host platform's StringUtils (dataentity flavour): empty is null or "", blank
 * is null or whitespace only.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}
}
