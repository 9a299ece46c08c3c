package com.fenvovio.treasurehunt.utils;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Thread that performs one HTTP request (GET, or POST when a body is given) and reports the
 * response body through {@link ResultNotifier#finished(String, String, boolean)} on the main
 * thread. Success means an HTTP 2xx answer. When the notifier is a
 * {@link ResultNotifierWithProgress}, a successful request also counts as 100 % of this thread's
 * share of the download group (see {@link BaseDownloadThread}).
 */
public class HttpClientThread extends BaseDownloadThread {

	private static final int DEFAULT_TIMEOUT_SECONDS = 20;

	private final Context context;
	private final ResultNotifier resultNotifier;
	private final String url;
	private final int timeoutSeconds;
	private final HttpEntity postEntity;

	public HttpClientThread(Context context, ResultNotifier resultNotifier, String url) {
		this(context, resultNotifier, url, DEFAULT_TIMEOUT_SECONDS);
	}

	/**
	 * @param timeoutSeconds
	 *            connection and read timeout in seconds
	 */
	public HttpClientThread(Context context, ResultNotifier resultNotifier, String url,
			int timeoutSeconds) {
		this(context, resultNotifier, url, timeoutSeconds, null);
	}

	/**
	 * POST request with the given body (see BaseAdapter.getEntity).
	 */
	public HttpClientThread(Context context, ResultNotifier resultNotifier, String url,
			HttpEntity postEntity) {
		this(context, resultNotifier, url, DEFAULT_TIMEOUT_SECONDS, postEntity);
	}

	private HttpClientThread(Context context, ResultNotifier resultNotifier, String url,
			int timeoutSeconds, HttpEntity postEntity) {
		this.context = context;
		this.resultNotifier = resultNotifier;
		this.url = url;
		this.timeoutSeconds = timeoutSeconds;
		this.postEntity = postEntity;
	}

	@Override
	public void run() {
		String data = null;
		String statusCode;
		boolean success = false;
		HttpClient httpClient = null;
		try {
			httpClient = ResourceDisplayUtils.getHttpClient(context);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutSeconds * 1000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSeconds * 1000);
			HttpUriRequest request;
			if (postEntity != null) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(postEntity);
				request = httpPost;
			} else {
				request = new HttpGet(url);
			}
			HttpResponse response = httpClient.execute(request);
			int code = response.getStatusLine().getStatusCode();
			statusCode = String.valueOf(code);
			if (response.getEntity() != null) {
				data = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			success = code >= 200 && code < 300;
		} catch (Exception e) {
			// IOException for network failures; IllegalArgument/IllegalState for a malformed url
			statusCode = String.valueOf(e.getMessage());
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		if (success && resultNotifier instanceof ResultNotifierWithProgress) {
			reportProgress((ResultNotifierWithProgress) resultNotifier, url, 100);
		}
		reportFinished(resultNotifier, data, statusCode, success);
	}
}
