package telvabex.plugins.shared.util;

import java.util.Collection;

/**
 * String helpers used by the plugins (not Apache's StringUtils).
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Join integer values with a separator, e.g. {1, 2, 3} and "," give "1,2,3".
	 * @param values the values
	 * @param separator placed between values
	 * @return the joined string, "" for no values
	 */
	public static String join(int[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Join the string forms of the items in iteration order with a separator.
	 * @param items the items (a null item gives "null")
	 * @param separator placed between items
	 * @return the joined string, "" for no items
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first)
				sb.append(separator);
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Cut a string to at most max characters, ending it with the suffix when cut.
	 * For example ("abcdefghij", 8, "...") gives "abcde...".
	 * @param s the string (null is returned as it is)
	 * @param max the maximum length of the result
	 * @param suffix appended when the string is cut
	 * @return the string, or its first (max - suffix length) characters plus the suffix
	 */
	public static String truncate(String s, int max, String suffix) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, Math.max(0, max - suffix.length())) + suffix;
	}

	/**
	 * Upper-case the first letter of each word and lower-case the rest, e.g. "copy" gives "Copy".
	 * @param s the string (null is returned as it is)
	 * @return the title-cased string
	 */
	public static String toTitleCase(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean startOfWord = true;
		for (char c : s.toCharArray()) {
			sb.append(startOfWord ? Character.toTitleCase(c) : Character.toLowerCase(c));
			startOfWord = Character.isWhitespace(c);
		}
		return sb.toString();
	}
}
