/*
 * Shows the game's route on a Google map once the map fragment reports that it is ready. The map
 * gets a start marker at the game's configured coordinates, one marker per waypoint that has
 * coordinates, an optional route layer from a cached KML file, and a camera fitted around them
 * all. onCreate must run first: it stores the activity, configuration and waypoint list, reads the
 * current level from shared preferences and requests the map asynchronously. All drawing happens
 * in setUpMap from that callback, so mMap is null until then. The markers list is filled while
 * plotting and read afterwards to build the camera bounds.
 */
package com.fenvovio.treasurehunt.manager;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.MarkerDisplayTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.kml.KmlLayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GoogleNativeMapImpl implements IGoogleMap {

    private BaseActivity activity;

    private GoogleMap mMap;

    private GameConfigDto gameConfiguration;

    private TreasureHuntSqlLiteAccess sqlLiteAccess;

    private ScreenConfigDto dto;

    /**
     * Waypoint markers added through addMarker. The start marker is not in this list; setUpMap
     * adds its position to the bounds separately.
     */
    private List<Marker> markers;

    /**
     * Level read from shared preferences in onCreate, 0 when none is stored; compared against each
     * waypoint's internal id.
     */
    private long currentLevel;

    private List<ScreenConfigDto> dtoList;

    private SupportMapFragment supportMapFragment;

    /**
     * True only for sequential games whose marker display type equals the TILLCURRENTLEVEL name;
     * in that mode waypoints stop at the current level.
     */
    private boolean displayMarkersTillCurrentLevel;


    public GoogleNativeMapImpl(){
        markers = new ArrayList<>();
    }

    @Override
    public void onCreate(BaseActivity activity, GameConfigDto gameConfiguration, List<ScreenConfigDto> dtoList){
        this.dtoList = dtoList;
        this.activity = activity;
        this.gameConfiguration = gameConfiguration;
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(activity);
        dto = sqlLiteAccess.getCurrentScreenConfig();
        SharedPreferences sharedPref = SharedPreferenceFactory.getDefaultSharedPreferences(activity);
        currentLevel = sharedPref.getLong(SharedPreferenceKeys.currentLevel.toString(), 0);
        supportMapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.google_map_fragment);

        displayMarkersTillCurrentLevel = gameConfiguration.isSequentialGame() && MarkerDisplayTypes.TILLCURRENTLEVEL.toString()
                .equals(gameConfiguration.getMarkerDisplayType());
        // setUpMap runs in this callback after onCreate has returned, so every method that touches
        // mMap needs the map to be ready.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                setUpMap();
            }
        });

    }

    /**
     * Plots first so the markers list is complete before the bounds are built. The bounds always
     * contain the start point, so build never sees an empty builder.
     */
    public void setUpMap(){
        // The maps library throws a SecurityException here if location permission has not been
        // granted.
        mMap.setMyLocationEnabled(true);
        plotRouteOnMap();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(gameConfiguration.getLatitude(), gameConfiguration.getLongitude()));

        for (Marker marker: markers) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();
        DisplayMetrics metrics = UiUtils.getDisplayMetric(activity);

        float markerPadding = activity.getResources().getDimension(R.dimen.map_marker_padding);
        // Fits the bounds to the full display size taken from the metrics, not to the map view's
        // own size, inset by the padding dimension.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, (int) markerPadding));
        repositionLocationButton();
        TextView buttonNormalView = (TextView) activity.findViewById(R.id.buttonNormalView);
        TextView buttonSatelliteView = (TextView) activity.findViewById(R.id.buttonSatelliteView);
        setMapViewTypes(buttonNormalView, buttonSatelliteView);
        // The normal map type is selected at start, and the button colors are set to match.
        highLightNormalView(buttonNormalView, buttonSatelliteView);
    }

    /**
     * Draws the KML route when a game.kml file exists under the disk cache directory, and
     * otherwise plots only the waypoints. Waypoints are plotted in both branches.
     */
    private void plotRouteOnMap() {

        File file = new File(ResourceDisplayUtils.getDiskCacheDir(activity) + "game.kml");

        if (file.isFile()) {

            KmlLayer layer = null;

            InputStream inputStream = null;

            try {
                ResourceUtils resourceUtils = new ResourceUtils(activity);
                inputStream = resourceUtils.getInputStream("game.kml");
                if (inputStream != null) {
                    layer = new KmlLayer(mMap, inputStream,
                            activity.getApplicationContext());
                    LatLng lastPosition = plotWayPoints();
                    // Passes the last plotted waypoint only in current-level mode, and null
                    // otherwise.
                    layer.addLayerToMap(displayMarkersTillCurrentLevel?lastPosition:null);
                }
            } catch (XmlPullParserException e) {
                // Parse and read failures become unchecked exceptions that escape the map-ready
                // callback.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // A failed close is only logged, so it does not undo the layer that was
                        // already added.
                        Log.e("error", e.getMessage());
                    }
                }
            }

        } else {
            plotWayPoints();
        }
    }

    /**
     * Makes both buttons visible and makes each click reapply its map type and swap the two
     * buttons' colors.
     */
    private void setMapViewTypes(final TextView buttonNormalView, final TextView buttonSatelliteView) {
        buttonNormalView.setVisibility(View.VISIBLE);
        buttonSatelliteView.setVisibility(View.VISIBLE);

        buttonNormalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highLightNormalView(buttonNormalView, buttonSatelliteView);
            }
        });

        buttonSatelliteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightSatelliteView(buttonNormalView, buttonSatelliteView);
            }
        });
    }

    /**
     * Location updates leave this map unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Looks up the view with id 2 inside the map fragment's view and pins it to the parent's
     * bottom right corner with the configured margins. If no such view is found, nothing changes.
     */
    private void repositionLocationButton() {
        int locationButtonMargin = (int) activity.getResources().getDimension(R.dimen.location_button_margin);

        int locationButtonBottomMargin = (int) activity.getResources().getDimension(R.dimen.location_button_bottom_margin);

        View locationButton = supportMapFragment.getView().findViewById(2);
        if(locationButton == null){
            return;
        }
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // position on right bottom
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // A rule value of 0 removes the left and top alignment, so the bottom and right rules are
        // not contradicted.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        rlp.setMargins(locationButtonMargin,locationButtonMargin, locationButtonMargin, locationButtonBottomMargin);

        locationButton.setLayoutParams(rlp);
    }

    /**
     * Adds the green start marker, then one marker per waypoint in list order. Returns the
     * position of the last waypoint added, or the start point when none is added. Entries with a
     * zero latitude or longitude are skipped and leave that position unchanged.
     */
    private LatLng plotWayPoints() {
        LatLng lastPosition = new LatLng(
                gameConfiguration.getLatitude(), gameConfiguration.getLongitude());

        mMap.addMarker(new MarkerOptions().position(lastPosition)
                .title(gameConfiguration.getWaypointLabel()).icon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker)));

        for (ScreenConfigDto dto: dtoList) {
            if (dto.getLatitude() == 0.0f || dto.getLongitude() == 0.0f) {
                continue;
            }
            LatLng position = new LatLng(
                    dto.getLatitude(), dto.getLongitude());
            MarkerOptions options = new MarkerOptions().position(position)
                    .title(dto.getWaypointLabel());
            // In current-level mode the loop stops at the first waypoint whose internal id is not
            // below currentLevel, so later entries are not shown even if their ids are lower.
            // Example: currentLevel 3 and ids 1, 2, 3, 4 give markers for 1 and 2, and the
            // position of 2 is returned.
            if(displayMarkersTillCurrentLevel){
                if(dto.getInternalId() < currentLevel){
                    addMarker(options, dto);
                }else{
                    break;
                }
            }else{
                addMarker(options, dto);
            }
            lastPosition = position;
        }
        // The adapter is set after plotting and applies to every marker on the map, including the
        // start marker.
        createInfoWindow();
        return lastPosition;
    }

    /**
     * The waypoint whose internal id equals currentLevel gets the flag icon and all others get the
     * pink icon. In current-level mode only lower ids reach this method, so there every marker is
     * pink.
     */
    private void addMarker(MarkerOptions options, ScreenConfigDto dto){

        if (dto.getInternalId() == currentLevel) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flag));
        }else{
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pink_marker));
        }
        Marker marker = mMap.addMarker(options);
        // Recorded so setUpMap can include this position in the camera bounds.
        markers.add(marker);
    }

    private void createInfoWindow(){
        // Returning null from getInfoWindow keeps the default frame and lets getInfoContents fill
        // it. A marker with an empty title also returns null there, so the map's default contents
        // are used for it.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                if (StringUtils.isEmpty(marker.getTitle())) {
                    return null;
                }
                // Getting view from the layout file
                View v = LayoutInflater.from(activity).inflate(R.layout.info_window, null);
                // Populate fields
                TextView title = (TextView) v.findViewById(R.id.window);
                // Caps the label width so long waypoint labels wrap instead of widening the
                // window.
                title.setMaxWidth((int) activity.getResources().getDimension(R.dimen.way_point_label_width));
                UiUtils.setHtmlText(title, marker.getTitle(),
                        gameConfiguration.getInformationFont(), gameConfiguration);
                return v;
            }
        });
    }

    /**
     * Compass direction is not applied to this map.
     */
    @Override
    public void updateMapDirection(float mAzimuth){
    }

    /**
     * Selects the normal map type and gives its button a dark background with light text, and the
     * other button the reverse. Requires mMap to be ready.
     */
    public void highLightNormalView(TextView buttonNormalView, TextView buttonSatelliteView) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        buttonNormalView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_black));
        buttonSatelliteView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_white));
        buttonNormalView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_white));
        buttonSatelliteView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_black));
    }

    /**
     * The hybrid type overlays roads and labels on satellite imagery. The button colors are the
     * mirror image of highLightNormalView.
     */
    public void highlightSatelliteView(TextView buttonNormalView, TextView buttonSatelliteView) {
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        buttonSatelliteView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_black));
        buttonNormalView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_white));
        buttonSatelliteView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_white));
        buttonNormalView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_black));
    }
}
