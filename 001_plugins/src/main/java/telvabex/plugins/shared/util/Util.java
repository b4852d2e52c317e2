package telvabex.plugins.shared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General static helpers: properties, batch IDs, paths, numbers and durations.
 */
public final class Util {

	/** One "<number><unit>" part of a duration, e.g. "30s" or "5 min", with an optional comma after it */
	private static final Pattern DURATION_PART = Pattern.compile("\\s*(\\d+)\\s*([a-z]+)\\s*,?");

	private Util() {
	}

	/**
	 * Load a properties file into the System properties. Its values replace any already set.
	 * @param file path of the properties file
	 * @throws IOException when the file cannot be read
	 */
	public static void loadProperties(String file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		for (String name : properties.stringPropertyNames())
			System.setProperty(name, properties.getProperty(name));
	}

	/**
	 * Generate a batch ID from a date in local time, e.g. "2023-09-18/08:38:10.738".
	 * The batchMirror location mapping puts it in front of the media path.
	 * @param date the date of the batch
	 * @return the batch ID
	 */
	public static String generateBatchId(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSS").format(date);
	}

	/**
	 * @return the path separator of this platform, "/" or "\"
	 */
	public static String getPathSeparator() {
		return File.separator;
	}

	/**
	 * @param c a character
	 * @return true for either path separator, '/' or '\', whatever the platform
	 */
	public static boolean isPathSeparator(char c) {
		return c == '/' || c == '\\';
	}

	/**
	 * Check whether a file can be written at a path: the file itself when it exists, otherwise
	 * its nearest existing ancestor directory below the root (where the missing directories would
	 * be created).
	 * @param path a file or directory path
	 * @return true if writable, false for an empty path or one with no existing ancestor
	 */
	public static boolean pathIsWritable(String path) {
		if (path == null || path.isEmpty())
			return false;
		File file = new File(path);
		if (file.exists())
			return file.canWrite();
		File ancestor = file.getParentFile();
		while (ancestor != null && !ancestor.exists())
			ancestor = ancestor.getParentFile();
		// A path whose only existing ancestor is the file system root lies outside any mounted
		// media folder, so it does not count as writable
		return ancestor != null && ancestor.getParentFile() != null && ancestor.isDirectory() && ancestor.canWrite();
	}

	/**
	 * Replace the root of a path by another root. The rest of the path takes the separator style
	 * of the new root, e.g. ("/tmp/ingest/foo/a.mov", "/tmp/ingest", "C:\link") gives
	 * "C:\link\foo\a.mov". Only the length of oldRoot is used, so it may differ in case from the path.
	 * @param path the path, starting with oldRoot
	 * @param oldRoot the root to remove
	 * @param newRoot the root to put in its place
	 * @return the new path, with a single separator between the new root and the rest
	 */
	public static String replacePathRoot(String path, String oldRoot, String newRoot) {
		String rest = path.substring(oldRoot.length());

		// The separator is the first one in the new root; a bare drive ("E:") means Windows, and
		// otherwise the rest keeps its own style
		char separator = 0;
		for (char c : newRoot.toCharArray()) {
			if (isPathSeparator(c)) {
				separator = c;
				break;
			}
		}
		if (separator == 0 && newRoot.matches("[a-zA-Z]:"))
			separator = '\\';
		if (separator == 0)
			separator = rest.indexOf('\\') >= 0 && rest.indexOf('/') < 0 ? '\\' : '/';
		rest = rest.replace(separator == '/' ? '\\' : '/', separator);

		boolean rootEndsWithSeparator = !newRoot.isEmpty() && isPathSeparator(newRoot.charAt(newRoot.length() - 1));
		boolean restStartsWithSeparator = !rest.isEmpty() && isPathSeparator(rest.charAt(0));
		if (rootEndsWithSeparator && restStartsWithSeparator)
			rest = rest.substring(1);
		else if (!rootEndsWithSeparator && !restStartsWithSeparator && !rest.isEmpty() && !newRoot.isEmpty())
			rest = separator + rest;
		return newRoot + rest;
	}

	/**
	 * Parse an integer, e.g. from a form field.
	 * @param value the text (surrounding spaces are ignored)
	 * @param defaultValue returned when the text is null or not an integer
	 * @return the integer value
	 */
	public static int getValueAsInt(String value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Format a duration for display, e.g. 30000 gives "30s" and 5430250 gives "1h 30m 30s 250ms".
	 * Zero gives "0s". A negative duration is given as its plain number of milliseconds.
	 * parseDuration reads all of these back.
	 * @param millis the duration in milliseconds
	 * @return the formatted duration
	 */
	public static String formatDuration(int millis) {
		if (millis < 0)
			return Integer.toString(millis);
		int hours = millis / (60 * 60 * 1000);
		int minutes = millis / (60 * 1000) % 60;
		int seconds = millis / 1000 % 60;
		int rest = millis % 1000;

		StringBuilder sb = new StringBuilder();
		if (hours > 0)
			sb.append(hours).append("h ");
		if (minutes > 0)
			sb.append(minutes).append("m ");
		if (seconds > 0 || millis == 0)
			sb.append(seconds).append("s ");
		if (rest > 0)
			sb.append(rest).append("ms ");
		return sb.toString().trim();
	}

	/**
	 * Parse a duration: a plain number of milliseconds such as "60000", or what formatDuration
	 * gives, such as "1h 30m". Units may also be written out, e.g. "90 secs", "2 minutes", "1hr".
	 * @param text the duration (surrounding spaces and case are ignored)
	 * @return the duration in milliseconds
	 * @throws NumberFormatException when the text is not a duration or is over Integer.MAX_VALUE ms
	 */
	public static int parseDuration(String text) {
		if (text == null)
			throw new NumberFormatException("Invalid duration: null");
		String s = text.trim().toLowerCase();

		// A plain number is milliseconds
		if (s.matches("-?\\d+"))
			return Integer.parseInt(s);

		// Otherwise one or more "<number><unit>" parts, e.g. "1h 30m", "90 secs" or "1m, 30s"
		Matcher matcher = DURATION_PART.matcher(s);
		long total = 0;
		int end = 0;
		while (end < s.length() && matcher.region(end, s.length()).lookingAt()) {
			long unit;
			switch (matcher.group(2)) {
			case "ms": case "msec": case "msecs": case "millis": case "millisecond": case "milliseconds":
				unit = 1; break;
			case "s": case "sec": case "secs": case "second": case "seconds":
				unit = 1000; break;
			case "m": case "min": case "mins": case "minute": case "minutes":
				unit = 60 * 1000; break;
			case "h": case "hr": case "hrs": case "hour": case "hours":
				unit = 60 * 60 * 1000; break;
			default:
				throw new NumberFormatException("Invalid duration unit '" + matcher.group(2) + "' in: " + text);
			}
			long number = Long.parseLong(matcher.group(1));
			total += Math.min(number, Integer.MAX_VALUE + 1L) * unit;
			if (total > Integer.MAX_VALUE)
				throw new NumberFormatException("Duration too long: " + text);
			end = matcher.end();
		}
		if (end == 0 || end < s.length())
			throw new NumberFormatException("Invalid duration: " + text);
		return (int) total;
	}

	/**
	 * Create the missing parent directories of a file path. Failure is not reported here; writing
	 * the file then fails.
	 * @param filePath path of a file
	 */
	public static void makeDirectory(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/**
	 * Delete the parent directory of a (deleted) file if it is empty, then its parent, and so on,
	 * stopping at the first directory that is not empty (or not a directory, or a link).
	 * @param file path of the file whose ancestors are to go
	 * @throws IOException when a directory cannot be read or deleted
	 */
	public static void removeAncestorsIfEmpty(Path file) throws IOException {
		Path dir = file.getParent();
		while (dir != null && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
				if (entries.iterator().hasNext())
					return;
			}
			Files.delete(dir);
			dir = dir.getParent();
		}
	}
}
