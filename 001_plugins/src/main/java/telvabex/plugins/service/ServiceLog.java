package telvabex.plugins.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Log of one service type, written to standard output as "<TYPE>_LOG_INFO msg" and
 * "<TYPE>_LOG_DEBUG Cls::method - msg". Info lines are always written; debug lines only while
 * debug is on for the type.
 */
public class ServiceLog {
	private static final Set<String> debugTypes = ConcurrentHashMap.newKeySet();
	private static volatile boolean testMode = false;

	private final String serviceType;

	public ServiceLog(String serviceType) {
		this.serviceType = serviceType;
	}

	public static void setDebug(String serviceType, boolean on) {
		if (serviceType == null) {
			return;
		}
		if (on) {
			debugTypes.add(serviceType);
		} else {
			debugTypes.remove(serviceType);
		}
	}

	/**
	 * In test mode each line also carries the time and thread, to follow the service loop and job
	 * threads in test output.
	 */
	public static void setTestMode(boolean on) {
		testMode = on;
	}

	public void debug(String message) {
		if (isDebug()) {
			write("DEBUG", message);
		}
	}

	public void debug(String className, String methodName, String message) {
		if (isDebug()) {
			write("DEBUG", className + "::" + methodName + " - " + message);
		}
	}

	public void info(String message) {
		write("INFO", message);
	}

	private boolean isDebug() {
		return serviceType != null && debugTypes.contains(serviceType);
	}

	private void write(String level, String message) {
		String prefix = (serviceType != null ? serviceType.toUpperCase() : "SERVICE") + "_LOG_" + level + " ";
		if (testMode) {
			prefix += new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + Thread.currentThread().getName() + "] ";
		}
		System.out.println(prefix + message);
	}
}
