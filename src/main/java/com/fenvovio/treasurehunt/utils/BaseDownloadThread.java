package com.fenvovio.treasurehunt.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the threads that download a game in parallel (game data and the media zips). The
 * threads of one download form a group: {@link #init(int)} is called with the group size before
 * they start, each thread records its own progress, and the progress reported to a
 * {@link ResultNotifierWithProgress} is the progress of the whole group. Results and progress
 * are delivered on the main thread, because the callers update views.
 */
public class BaseDownloadThread extends Thread {

	private static int threadCount = 1;
	private static long groupStartTime = System.currentTimeMillis();
	private static final Map<BaseDownloadThread, Integer> groupProgress = new HashMap<BaseDownloadThread, Integer>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int lastReportedProgress = -1;

	/**
	 * Starts a new download group of the given number of threads; call it before the threads
	 * start.
	 */
	public static synchronized void init(int count) {
		threadCount = Math.max(1, count);
		groupStartTime = System.currentTimeMillis();
		groupProgress.clear();
	}

	/**
	 * Records this thread's progress (percent of its own download) and, when the group progress
	 * changed, passes the group progress and the estimated remaining seconds to the notifier on
	 * the main thread.
	 */
	protected void reportProgress(final ResultNotifierWithProgress notifier,
			final String fileName, int percent) {
		final int total;
		final long remainingSeconds;
		synchronized (BaseDownloadThread.class) {
			groupProgress.put(this, Math.min(100, Math.max(0, percent)));
			int sum = 0;
			for (int value : groupProgress.values()) {
				sum += value;
			}
			total = Math.min(100, sum / threadCount);
			long elapsed = System.currentTimeMillis() - groupStartTime;
			remainingSeconds = total > 0 ? elapsed * (100 - total) / total / 1000 : 0;
		}
		if (total == lastReportedProgress) {
			return;
		}
		lastReportedProgress = total;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifier.progress(total, fileName, remainingSeconds);
			}
		});
	}

	/**
	 * Passes the result of this thread to the notifier on the main thread.
	 */
	protected void reportFinished(final ResultNotifier notifier, final String data,
			final String statusCode, final boolean success) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifier.finished(data, statusCode, success);
			}
		});
	}
}
