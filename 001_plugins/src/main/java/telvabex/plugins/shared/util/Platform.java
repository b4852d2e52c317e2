package telvabex.plugins.shared.util;

/**
 * Facts about the platform the plugin runs on.
 */
public final class Platform {

	private Platform() {
	}

	/**
	 * @return true when the "os.name" system property names Windows
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
