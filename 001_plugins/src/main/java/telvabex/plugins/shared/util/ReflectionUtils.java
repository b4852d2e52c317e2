package telvabex.plugins.shared.util;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Diagnostics on the running JVM.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * Print the state and full stack of every live thread, then flush the writer.
	 * @param out where to print
	 * @param title printed first when not empty
	 */
	public static void printThreadInfo(PrintWriter out, String title) {
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		ThreadInfo[] threads = threadBean.getThreadInfo(threadBean.getAllThreadIds(), Integer.MAX_VALUE);

		if (title != null && !title.isEmpty())
			out.println(title);
		out.println("Process thread dump: " + threads.length + " active threads");

		for (ThreadInfo info : threads) {
			// Threads that ended since their IDs were read come back as null
			if (info == null)
				continue;
			out.println("Thread " + info.getThreadId() + " \"" + info.getThreadName() + "\": " + info.getThreadState()
					+ (info.isSuspended() ? " (suspended)" : "") + (info.isInNative() ? " (in native)" : ""));
			if (info.getLockName() != null)
				out.println("  Waiting on " + info.getLockName()
						+ (info.getLockOwnerName() != null ? " held by " + info.getLockOwnerId() + " \"" + info.getLockOwnerName() + "\"" : ""));
			out.println("  Blocked count: " + info.getBlockedCount() + ", waited count: " + info.getWaitedCount());
			out.println("  Stack:");
			for (StackTraceElement frame : info.getStackTrace())
				out.println("    " + frame);
		}
		out.flush();
	}
}
