package telvabex.plugins.service;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Lets tests wait for events raised by the service loop. A latch is set for an event before the
 * service runs, and the service counts it down when the event happens.
 */
public class ServiceEventLatch {

	public enum Event {
		FINISHED_PROCESSING_JOBS,
		PROCESSED_JOB_FAILED
	}

	private static final ServiceEventLatch INSTANCE = new ServiceEventLatch();

	private final Map<Event, CountDownLatch> latches = new EnumMap<>(Event.class);

	private ServiceEventLatch() {
	}

	public static ServiceEventLatch get() {
		return INSTANCE;
	}

	/**
	 * Replaces any latch for the event with a new one that opens on the next event.
	 */
	public synchronized CountDownLatch setEventLatch(Event event) {
		CountDownLatch latch = new CountDownLatch(1);
		latches.put(event, latch);
		return latch;
	}

	/**
	 * Counts down the event's latch, if one is set.
	 */
	public void event(Event event) {
		CountDownLatch latch;
		synchronized (this) {
			latch = latches.get(event);
		}
		if (latch != null) {
			latch.countDown();
		}
	}
}
