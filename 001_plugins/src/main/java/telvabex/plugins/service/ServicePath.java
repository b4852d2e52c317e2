package telvabex.plugins.service;

/**
 * A media store path that points into a service rather than a file system:
 * "<serviceType>://<accountIdentifier>/<containerName>/<folder path...>". Parts missing from the
 * path stay null; an empty ServicePath (serviceType null) means no path matched.
 */
public class ServicePath {
	public String serviceType;
	public String path;
	public String accountIdentifier;
	public String containerName;
	public String folderPath;

	public ServicePath() {
	}

	public ServicePath(String serviceType, String path) {
		this.serviceType = serviceType;
		this.path = path;

		// Everything after "://", without slashes at either end
		int schemeEnd = path.indexOf("://");
		String rest = trimSlashes(schemeEnd != -1 ? path.substring(schemeEnd + 3) : path);

		String[] parts = rest.split("/", 3);
		if (!parts[0].isEmpty()) {
			accountIdentifier = parts[0];
		}
		if (parts.length > 1 && !parts[1].isEmpty()) {
			containerName = parts[1];
		}
		if (parts.length > 2) {
			String folder = trimSlashes(parts[2]);
			if (!folder.isEmpty()) {
				folderPath = folder;
			}
		}
	}

	private static String trimSlashes(String value) {
		int start = 0;
		int end = value.length();
		while (start < end && value.charAt(start) == '/') {
			start++;
		}
		while (end > start && value.charAt(end - 1) == '/') {
			end--;
		}
		return value.substring(start, end);
	}

	@Override
	public String toString() {
		return "ServicePath[serviceType=" + serviceType + ", path=" + path + ", accountIdentifier=" + accountIdentifier
				+ ", containerName=" + containerName + ", folderPath=" + folderPath + "]";
	}
}
