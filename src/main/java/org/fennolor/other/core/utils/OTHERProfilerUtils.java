/*
 * Named wall-clock timers kept in a static ConcurrentHashMap shared by all callers. startProfiler
 * creates a timer or restarts an existing one; endProfiler or stopProfiler records the end time.
 * The reported diff is end minus start, or the time elapsed so far if the timer was not stopped.
 * Calls with an empty or unknown name do nothing and report 0, and clearProfiler drops every
 * timer.
 */
package org.fennolor.other.core.utils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.system.OTHERWebSystemInstance;

public class OTHERProfilerUtils {
	private static class OTHERProfiler {
		/**
		 * The start is taken when the timer is built, so a new timer runs at once.
		 */
		private Date start = new Date();
		private Date end;

		public void stop() {
			end = new Date();
		}

		public long getDiff() {
			// Before stop the diff is live elapsed milliseconds; after it, fixed: start at 1000 ms
			// and stop at 1250 give 250 on every later call.
			if (start == null || end == null) {
				return System.currentTimeMillis() - start.getTime();
			} else {
				return end.getTime() - start.getTime();
			}
		}

		/**
		 * Starts anew: the end of an earlier stop is dropped, so the diff runs from the new start.
		 */
		public void reset() {
			start = new Date();
			end = null;
		}
	}

	private final static Map<String, OTHERProfiler> PROFILER_POOL = new ConcurrentHashMap<String, OTHERProfiler>();

	public static void clearProfiler() {
		PROFILER_POOL.clear();
	}

	public static void startProfiler(String name) {
		if (OTHERStringUtils.isNotEmpty(name)) {
			// An existing timer is reset in place rather than replaced.
			if (PROFILER_POOL.containsKey(name)) {
				OTHERProfiler profiler = PROFILER_POOL.get(name);
				profiler.reset();
			} else {
				OTHERProfiler profiler = new OTHERProfiler();
				PROFILER_POOL.put(name, profiler);
			}
		}
	}

	public static void endProfiler(String name) {
		if (OTHERStringUtils.isNotEmpty(name) && PROFILER_POOL.containsKey(name)) {
			OTHERProfiler profiler = PROFILER_POOL.get(name);
			profiler.stop();
		}
	}

	public static long getProfilerDiff(String name) {
		if (OTHERStringUtils.isNotEmpty(name) && PROFILER_POOL.containsKey(name)) {
			OTHERProfiler profiler = PROFILER_POOL.get(name);
			return profiler.getDiff();
		}
		return 0;
	}

	public static long stopProfiler(String name) {
		if (OTHERStringUtils.isNotEmpty(name) && PROFILER_POOL.containsKey(name)) {
			OTHERProfiler profiler = PROFILER_POOL.get(name);
			// Stopping first makes the returned value the fixed start-to-end time; calling again
			// moves the end forward.
			profiler.stop();
			return profiler.getDiff();
		}
		return 0;
	}

	public static void printProfilerDiff(String name) {
		long profilerDiff = getProfilerDiff(name);
		// A name without a timer prints as "[name]0".
		OTHERWebSystemInstance.log("[" + name + "]" + profilerDiff);
	}

	public static void printProfilerDiff(String name, String stage) {
		long profilerDiff = getProfilerDiff(name);
		OTHERWebSystemInstance.log("[" + stage + "@" + name + "]" + profilerDiff);
	}

}
