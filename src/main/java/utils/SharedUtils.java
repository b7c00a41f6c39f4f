/*
 * Two static null-or-empty checks; a string of only whitespace counts as non-empty.
 */
package utils;

/**
 * String helpers shared by the SDK's packages.
 */
public class SharedUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean notNullOrEmpty(String s) {
		return !isNullOrEmpty(s);
	}
}
