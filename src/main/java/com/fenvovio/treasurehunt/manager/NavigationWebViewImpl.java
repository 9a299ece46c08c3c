/*
 * Shows the levels on a Google map drawn by JavaScript inside a WebView rather than the native
 * map. onCreate turns the level list into JavaScript array literals, fills them into an HTML
 * template from the assets and loads the web view with a bridge object; the finished page is kept
 * in html and returned by ployWayPoints. Calls from the page return through the bridge, which
 * looks levels up in dtoList and forwards bottom-bar changes to the NavigationMapManager.
 */
package com.fenvovio.treasurehunt.manager;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.FileUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;
import java.util.Locale;

public class NavigationWebViewImpl extends BaseMapViewImpl {
    private BaseActivity activity;
    private List<ScreenConfigDto> dtoList;
    private String html;
    private NavigationMapManager navigationMapManager;

    public NavigationWebViewImpl(NavigationMapManager navigationMapManager) {
        this.navigationMapManager = navigationMapManager;
    }

    @Override
    public void onCreate(final BaseActivity activity, GameConfigDto config, List<ScreenConfigDto> screenConfig) {
        this.dtoList = screenConfig;
        this.activity = activity;
        String waypoints = "";
        String levelNums = "";
        String levelCompleted = "";
        String levelVisited = "";
        String comma = "";
        // Each kept level adds one entry to all four lists at the same position, so the page can
        // match coordinates, number and state by index; comma is empty only before the first kept
        // level.
        for (ScreenConfigDto dto : screenConfig) {
            // levels without a latitude or a longitude are left off the map
            if (dto.getLatitude() == 0.0f || dto.getLongitude() == 0.0f) {
                continue;
            }
            // Locale.ENGLISH keeps a dot as the decimal mark so the numbers stay valid JavaScript;
            // %f writes six decimals, e.g. 52.1 becomes 52.100000.
            String newLatLng = String.format(Locale.ENGLISH, "new google.maps.LatLng(%f,%f)", dto.getLatitude(), dto.getLongitude());
            waypoints += comma + newLatLng;
            levelNums += comma + dto.getLevelNumber();
            levelCompleted += comma + activity.isLevelComplete(dto.getLevelNumber());
            levelVisited += comma + activity.isLevelVisited(dto.getLevelNumber());
            comma = ",";
        }
        html = FileUtils.loadAssetTextAsString(activity, "google_map_summary.html");
        html = html.replace("$$height;", "'" + UiUtils.getDisplayMetric(activity).heightPixels + "px';");
        // Placeholders are replaced together with their leading space, so for levels 1 and 2 '
        // $$levelNumbers;' becomes '[1,2];'.
        html = html.replace(" $$waypoints;", "[" + waypoints + "];");
        html = html.replace(" $$levelNumbers;", "[" + levelNums + "];");
        html = html.replace(" $$levelCompleted;", "[" + levelCompleted + "];");
        html = html.replace(" $$levelVisited;", "[" + levelVisited + "];");
        loadWebView(activity, new MyJavaScriptInterface());
    }

    @Override
    public String ployWayPoints() {
        return html;
    }

    /**
     * Linear search by level number; returns null when no level matches, and that null is passed
     * on to showBottomBar.
     */
    private ScreenConfigDto getScreenConfig(String levelNumber) {
        for (ScreenConfigDto dto : dtoList) {
            if (dto.getLevelNumber().equals(levelNumber)) {
                return dto;
            }
        }
        return null;
    }

    public class MyJavaScriptInterface {
        @android.webkit.JavascriptInterface
        public String getCurrentLocation() {
            return NavigationWebViewImpl.this.getCurrentLocation();
        }

        @android.webkit.JavascriptInterface
        public void hideSpinner() {
            NavigationWebViewImpl.this.hideSpinner();
        }

        /**
         * Bridge methods are called on a WebView background thread, so the bottom-bar work is
         * posted to the UI thread.
         */
        @android.webkit.JavascriptInterface
        public void showBottomBar(final String level) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreenConfigDto screenConfig = getScreenConfig(level);
                    navigationMapManager.showBottomBar(screenConfig, level);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void hideBottomBar() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navigationMapManager.pushDownBottomBar();
                }
            });
        }

    }
}
