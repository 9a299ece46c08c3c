/*
 * Shows a route map in a WebView: a subclass builds the page HTML with its waypoints, and this
 * class splices in a polyline read from a cached KML file when one exists, then loads the page
 * from an AsyncTask. The page calls back through a JavaScript bridge named "Android" for the last
 * location passed to onLocationChanged and to hide the loading spinner. loadWebView must run
 * first, since it sets the activity and views that every other method uses.
 */
package com.fenvovio.treasurehunt.manager;

import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseMapViewImpl implements IGoogleMap {
	private WebView webview;
	private FragmentActivity activity;
	private TextView pageLoad;
	private ProgressBar progressSpinner;
	private Location location;

	public void loadWebView(FragmentActivity activity, Object javascriptInterface) {
		this.activity = activity;
		pageLoad = (TextView) activity.findViewById(R.id.textViewForPaypal);
		progressSpinner = (ProgressBar) activity.findViewById(R.id.progressBar2);
		createWebView(javascriptInterface);
	}

	private void createWebView(Object javascriptInterface) {
		webview = (WebView) activity.findViewById(R.id.google_map_webView);
		webview.setVisibility(View.VISIBLE);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.addJavascriptInterface(javascriptInterface, "Android");
		// The HTML is built on a worker thread because it reads asset and KML files; onPreExecute
		// first blanks the view and shows the spinner.
		new LoadMap().execute();
	}

	private String setUpMapInWebView() {
		String htmlData = ployWayPoints();
		// The cache dir is joined to the name with no separator, so the returned path must already
		// end in one for the file check to succeed.
		File file  = new File(ResourceDisplayUtils.getDiskCacheDir(activity) + "game.kml");
		boolean isKmlAvailable = file.isFile();

		if(isKmlAvailable) {
			// Without the KML file, the page keeps its polyline placeholder unchanged.
			htmlData = setRouteMapPolyLines(htmlData);
		}
		return htmlData;
	}

	/**
	 * Returns the whole page HTML with the waypoint placeholders filled; it is called from the
	 * background task.
	 */
	public abstract String ployWayPoints();

	private String setRouteMapPolyLines(String htmlData) {

		String data = "";
		InputStream in = null;
		try {
			in = new ResourceUtils(activity).getInputStream("game.kml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(in);

			// Each gx:coord holds "longitude latitude altitude" split by whitespace, and the first
			// two are swapped for LatLng, so "13.40 52.52 0" becomes new
			// google.maps.LatLng(52.52,13.4).
			NodeList nl = dom.getElementsByTagName("gx:coord");

			if (nl != null && nl.getLength() > 0) {

				// postfix starts empty, so only entries after the first get a leading comma, which
				// keeps the JavaScript array valid.
				String postfix = "";
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Node firstChild = node.getChildNodes().item(0);
						String nodeValue = firstChild.getNodeValue();
						String[] split = nodeValue.split("\\s");
						data += postfix + String.format("new google.maps.LatLng(%s,%s)",
								String.valueOf(Double.parseDouble(split[1])), String.valueOf(Double.parseDouble(split[0])));
						postfix = ",";
					}
				}

			}
			// With no coordinates, the placeholder becomes "[];", an empty path; the search text
			// includes the leading space, so the template must match it exactly.
			return htmlData.replace(" $$polyLines;", "[" + data + "];");
		} catch (IOException e) {
			// Any read or parse failure is rethrown unchecked and leaves doInBackground.
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Left blank Intentionally
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void updateMapDirection(float direction) {

	}

	public String getCurrentLocation() {
		if (location == null)
			return "";
		// English symbols keep a dot decimal separator on any device locale, with up to six
		// fraction digits, so 52.5200066 prints as "52.520007"; before the first fix it returns an
		// empty string.
		DecimalFormat df = new DecimalFormat("##.######", new DecimalFormatSymbols(Locale.ENGLISH));
		return df.format(location.getLatitude()) + " " + df.format(location.getLongitude());
	}

	public void hideSpinner() {
		// Page JavaScript reaches this through the bridge off the UI thread, so the view changes
		// are posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressSpinner.setVisibility(View.GONE);
				pageLoad.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The HTML is kept in a field, so onPostExecute, which runs on the UI thread, can load what
	 * doInBackground built.
	 */
	class LoadMap extends AsyncTask<String, String, String> {

		private String htmlData;

		protected void onPreExecute() {
			webview.loadUrl("about:blank");
			progressSpinner.setVisibility(View.VISIBLE);
			pageLoad.setVisibility(View.VISIBLE);
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... param) {
			htmlData = setUpMapInWebView();
			return null;
		}

		protected void onPostExecute(String result) {
			// The asset base URL lets the page resolve relative files from the app's assets
			// folder.
			webview.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
			super.onPostExecute(result);
		}
	}
}
