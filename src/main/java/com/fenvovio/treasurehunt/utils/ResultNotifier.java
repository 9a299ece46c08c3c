package com.fenvovio.treasurehunt.utils;

/**
 * Callback of the download threads (HttpClientThread, UnZipThreadWithRetry). It is called once
 * per request, on the main thread.
 */
public interface ResultNotifier {

	/**
	 * @param data
	 *            the response body (HttpClientThread), or "" after a successful
	 *            media download, or StatusKey.zipFileCorrupted when the zip could
	 *            not be unpacked
	 * @param statusCode
	 *            the HTTP status code as text, or the error message when no
	 *            response was received
	 * @param success
	 *            true when the request succeeded (HTTP 2xx, and for media the
	 *            zip was unpacked)
	 */
	public void finished(String data, String statusCode, boolean success);
}
