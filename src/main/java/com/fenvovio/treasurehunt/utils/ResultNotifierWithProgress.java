package com.fenvovio.treasurehunt.utils;

/**
 * ResultNotifier that also receives the download progress of a group of download threads (see
 * BaseDownloadThread.init). Called on the main thread.
 */
public interface ResultNotifierWithProgress extends ResultNotifier {

	/**
	 * @param progress
	 *            progress of the whole download group in percent (0-100)
	 * @param type
	 *            name of the file being downloaded (e.g. "Image.zip")
	 * @param duration
	 *            estimated remaining time of the group in seconds
	 */
	public void progress(int progress, String type, long duration);
}
