package com.fenvovio.treasurehunt.adapter;

import com.fenvovio.treasurehunt.constants.StatusKey;

/**
 * Interface to get the success, failure and progress of an async call
 * 
 * @param <T>
 *            Data type to interact with the instance
 */
public interface AsyncProgressTracker<T> {
	/**
	 * Called once before any work begins; in BaseAdapter it always runs before the worker thread
	 * is started, so it precedes finished and inprogress.
	 */
	void started();

	/**
	 * It gets called after the async operation finished either successfully or
	 * unsuccessfully
	 * 
	 * @param data
	 *            Data to return if required
	 * @param statusKey
	 *            Status of the operation like success or error
	 */
	void finished(T data, StatusKey statusKey);

	/**
	 * It gets called to report the progress of the operation
	 */
	void inprogress(int diff, long duration);
}
