package eu.talvirix.sink;

import android.content.Intent;
import android.util.Log;

import eu.talvirix.TalviRixApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static eu.talvirix.util.TalviRixUtils.log;

/**
 * A process-wide map of sinks keyed by device id. Adding or removing a sink broadcasts
 * BROADCAST_ACTION_UPDATED_SINKS.
 */
public class SinkRegistry {
	protected volatile static ConcurrentHashMap<String, Sink> sinks = new ConcurrentHashMap<String, Sink>();
	/**
	 * Publishes and unpublishes, one at a time in the order in which sinks are added and removed.
	 */
	private static final ExecutorService publisher = Executors.newSingleThreadExecutor();

	public static void removeAll(boolean force) {
		// ConcurrentHashMap iteration is weakly consistent, so removing entries during this loop
		// does not throw.
		for (String toBeStopped : sinks.keySet()) {
			removeSink(toBeStopped, force);
		}
	}

	public static void removeAllOfType(Class<? extends Sink> clazz) {
		for (Map.Entry<String, Sink> entry : sinks.entrySet()) {
			if (clazz.isInstance(entry.getValue())) {
				removeSink(entry.getKey(), false);
			}
		}
	}

	/**
	 * If the id is already present, the existing sink is kept and the argument is dropped. The
	 * kept sink's pending removal is still cancelled. Start and broadcast happen only for a new
	 * id.
	 */
	public static <T extends Sink> void addSink(T sink) {
		boolean exists = false;
		synchronized (sinks) {
			exists = sinks.containsKey(sink.getDeviceId());
			if (!exists) {
				sinks.put(sink.getDeviceId(), sink);
			}
			sink = (T) sinks.get(sink.getDeviceId());
		}
		sink.setRemoveOnDisconnect(false);
		if (!exists) {
			startSink(sink);
			Intent intent = new Intent("eu.talvirix.BROADCAST_ACTION_UPDATED_SINKS");
			TalviRixApplication.getAppContext().sendBroadcast(intent);
		}
	}

	private static void startSink(final Sink sink) {
		// Sinks that need a password or pairing are registered but not published. Publishing runs
		// on the publisher's thread, only while the sink is still registered.
		if (!sink.needsPassword() && !sink.needsPairing()) {
			publisher.execute(new Runnable() {

				@Override
				public void run() {
					if (sinks.get(sink.getDeviceId()) == sink) {
						sink.publish();
					}
				}
			});
		}
	}

	public static boolean isAnyInState(Sink.State state) {
		boolean found = false;
		for (Sink sink : sinks.values()) {
			if (sink.getState() == state) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static void removeSink(String id, boolean force) {
		Sink sink = sinks.get(id);
		if (sink != null) {
			log(Log.DEBUG, "removing sink" + id);
			// A connected sink is only marked for removal unless force is set.
			if (sink.getState() == Sink.State.CONNECTED && !force) {
				sink.setRemoveOnDisconnect(true);
				log(Log.DEBUG, "NOT removing sink" + id);
			} else {
				log(Log.DEBUG, "really removing sink" + id);
				final Sink removed;
				synchronized (sinks) {
					// remove() returns null if another caller removed the sink first, so unpublish
					// and the broadcast happen at most once. The unpublish is queued before any
					// successor's publish.
					removed = sinks.remove(id);
					if (removed != null) {
						publisher.execute(new Runnable() {

							@Override
							public void run() {
								removed.unpublish();
							}
						});
					}
				}
				if (removed != null) {
					Intent intent = new Intent("eu.talvirix.BROADCAST_ACTION_UPDATED_SINKS");
					TalviRixApplication.getAppContext().sendBroadcast(intent);
				}
			}
		}
	}

	public static Sink getSink(String id) {
		return sinks.get(id);
	}

	public static List<Sink> getSinks() {
		// Returns a sorted copy, so callers may modify the list without affecting the registry.
		ArrayList<Sink> sorted = new ArrayList<Sink>(sinks.values());
		Collections.sort(sorted);
		return sorted;
	}
}
