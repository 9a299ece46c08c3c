/*
 * Fills the web map's HTML template with the game's start point and each clue location, their
 * escaped labels, the marker position of the player's current level, and whether markers show only
 * up to that level. onCreate must store the configuration, clues and activity before calling
 * loadWebView, since the base class then calls ployWayPoints from its background task.
 */
package com.fenvovio.treasurehunt.manager;

import android.webkit.JavascriptInterface;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.constants.MarkerDisplayTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.FileUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;
import java.util.Locale;

public class GoogleMapWebViewImpl extends BaseMapViewImpl {
	private BaseActivity activity;
	private GameConfigDto gameConfiguration;
	private long currentLevel;
	private List<ScreenConfigDto> dtoList;

	public void onCreate(BaseActivity activity,	GameConfigDto gameConfiguration,List<ScreenConfigDto> dtoList) {
		// Compared with each clue's internal id to find the player's marker; 0 is used when
		// nothing is stored.
		currentLevel = SharedPreferenceFactory.getDefaultSharedPreferences(activity).getLong(SharedPreferenceKeys.currentLevel.toString(), 0);
		this.dtoList = dtoList;
		this.gameConfiguration = gameConfiguration;
		this.activity = activity;
		loadWebView(activity,new MyJavaScriptInterface());
	}

	public String ployWayPoints() {

		String data = FileUtils.loadAssetTextAsString(activity, "google_route_map.html");
		data = data.replace("$$height;", "'" + UiUtils.getDisplayMetric(activity).heightPixels + "px';");
		// English locale keeps a dot decimal, and %f prints six places, so 52.52 becomes
		// 52.520000; the game's start point is always the first marker.
		String waypoints = String.format(Locale.ENGLISH,"new google.maps.LatLng(%f,%f)",gameConfiguration.getLatitude(), gameConfiguration.getLongitude());
		String titles = String.format("'%s'", escapeJsString(gameConfiguration.getWaypointLabel()));
		// Counts the markers placed so far, starting at 1 for the start point, so when the current
		// clue is reached it equals that clue's 0-based index in the waypoints array: start, A,
		// then current B gives 2.
		int count = 1;
		boolean tillCurrentLevel = gameConfiguration.isSequentialGame()	&& MarkerDisplayTypes.TILLCURRENTLEVEL.toString().equals(gameConfiguration.getMarkerDisplayType());

		for (ScreenConfigDto dto : dtoList) {
			if (dto.getInternalId() == currentLevel) {
				// replace changes every match, but after the first the placeholder is gone; if no
				// clue matches, the placeholder stays in the page.
				data = data.replace(" $$currentPos;", "" + count);
			}
			// A clue whose latitude or longitude is exactly 0 gets neither a marker nor a title,
			// which keeps the two arrays the same length.
			boolean isAvailbale = dto.getLatitude() != 0 && dto.getLongitude() != 0;
			if (isAvailbale) {
				waypoints = waypoints + ","+ String.format(Locale.ENGLISH, "new google.maps.LatLng(%f,%f)",dto.getLatitude(), dto.getLongitude());
				titles = titles + ","+ String.format("'%s'", escapeJsString(dto.getWaypointLabel()));
				count++;
			}
		}
		// True only for sequential games whose marker display type is TILLCURRENTLEVEL.
		data = data.replace(" $$markersTillCurrentLevel;","" + tillCurrentLevel);
		return data.replace(" $$waypoints;", "[" + waypoints + "];").replace(" $$titles;", "["+ titles + "];");
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c == '/' || c == '$' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Exposed to the page as "Android"; only the annotated methods are callable, and both pass
	 * through to the base class.
	 */
	public class MyJavaScriptInterface {

		@JavascriptInterface
		public String getCurrentLocation() {
			return GoogleMapWebViewImpl.this.getCurrentLocation();
		}

		@JavascriptInterface
		public void hideSpinner() {
			GoogleMapWebViewImpl.this.hideSpinner();
		}
	}

}
