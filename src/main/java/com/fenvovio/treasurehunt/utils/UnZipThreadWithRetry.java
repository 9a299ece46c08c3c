package com.fenvovio.treasurehunt.utils;

import android.content.Context;

import com.fenvovio.treasurehunt.constants.StatusKey;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Thread that downloads one media zip of a game (Image.zip, Audio.zip or Video.zip) into the
 * resource cache folder (ResourceDisplayUtils.getDiskCacheDir) and unpacks it there, flat and
 * with lower-case file names (callers look resources up by lower-cased name). The expected size
 * is read first from the size url; a size of 0 means there is nothing to download. A failed
 * attempt is retried up to {@link #MAX_ATTEMPTS} times. The notifier receives the group progress
 * and then finished("", code, true) on success, or finished(data, message, false) where data is
 * StatusKey.zipFileCorrupted when the zip could not be unpacked; all on the main thread.
 */
public class UnZipThreadWithRetry extends BaseDownloadThread {

	private static final int MAX_ATTEMPTS = 3;
	private static final int TIMEOUT_SECONDS = 30;
	private static final int BUFFER_SIZE = 8192;

	private final Context context;
	private final String fileName;
	private final ResultNotifierWithProgress resultNotifier;
	private final String url;
	private final String sizeUrl;

	public UnZipThreadWithRetry(Context context, String fileName,
			ResultNotifierWithProgress resultNotifier, String url, String sizeUrl) {
		this.context = context;
		this.fileName = fileName;
		this.resultNotifier = resultNotifier;
		this.url = url;
		this.sizeUrl = sizeUrl;
	}

	@Override
	public void run() {
		String failureData = "";
		String failureMessage = null;
		for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
			HttpClient httpClient = ResourceDisplayUtils.getHttpClient(context);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT_SECONDS * 1000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT_SECONDS * 1000);
			try {
				reportProgress(resultNotifier, fileName, 0);
				long size = readSize(httpClient);
				if (size != 0) {
					File zipFile = download(httpClient, size);
					unzip(zipFile);
				}
				reportProgress(resultNotifier, fileName, 100);
				reportFinished(resultNotifier, "", "200", true);
				return;
			} catch (ZipException e) {
				failureData = StatusKey.zipFileCorrupted.toString();
				failureMessage = e.getMessage();
			} catch (Exception e) {
				// IOException for network failures; IllegalArgument/IllegalState for a bad url
				failureData = "";
				failureMessage = String.valueOf(e.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		reportFinished(resultNotifier, failureData, failureMessage, false);
	}

	/**
	 * Size in bytes announced by the size url, or -1 when there is no size url or its answer is
	 * not a number.
	 */
	private long readSize(HttpClient httpClient) throws IOException {
		if (StringUtils.isEmpty(sizeUrl)) {
			return -1;
		}
		HttpResponse response = httpClient.execute(new HttpGet(sizeUrl));
		if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
			throw new IOException("size request failed: " + response.getStatusLine());
		}
		String text = EntityUtils.toString(response.getEntity(), "UTF-8").trim().replace("\"", "");
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Downloads the zip into the cache folder and reports the progress of this thread.
	 */
	private File download(HttpClient httpClient, long size) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
			throw new IOException("download failed: " + response.getStatusLine());
		}
		if (size < 0) {
			size = entity.getContentLength();
		}
		File dir = new File(ResourceDisplayUtils.getDiskCacheDir(context));
		dir.mkdirs();
		File zipFile = new File(dir, fileName);
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(zipFile);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long done = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				if (size > 0) {
					reportProgress(resultNotifier, fileName, (int) (done * 100 / size));
				}
			}
			if (size > 0 && done != size) {
				throw new IOException("incomplete download: " + done + " of " + size + " bytes");
			}
		} finally {
			out.close();
			in.close();
		}
		return zipFile;
	}

	/**
	 * Unpacks every file of the zip into its folder under its lower-cased file name (folders
	 * inside the zip are not kept).
	 */
	private void unzip(File zipFile) throws IOException {
		File dir = zipFile.getParentFile();
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String name = new File(entry.getName()).getName().toLowerCase(Locale.getDefault());
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(new File(dir, name));
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
