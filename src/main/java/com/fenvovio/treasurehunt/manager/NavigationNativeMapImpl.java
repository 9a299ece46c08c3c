/*
 * Shows the game's levels on a native Google map held by a fragment. onCreate stores the activity,
 * game config and level list and asks the fragment for the map; only once the map is ready does
 * setUpMap draw the optional KML route, add one numbered marker per level, fit the camera and wire
 * the normal and satellite buttons. Marker and map clicks go to the NavigationMapManager as
 * requests to show or lower the bottom bar. The markers list, the marker-to-level map and
 * previousMarker are shared between plotting and the click listener, which is only installed after
 * plotting.
 */
package com.fenvovio.treasurehunt.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdate;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Methods that use mMap need it set by onMapReady first; before that it is null.
 */
public class NavigationNativeMapImpl implements IGoogleMap {

    private SupportMapFragment supportMapFragment;
    private GoogleMap mMap;
    /**
     * Level markers added by plotWayPoints, read once in setUpMap to build the camera bounds;
     * markers from the KML layer never go in here.
     */
    private List<Marker> markers = new ArrayList<>();
    private BaseActivity activity;
    private List<ScreenConfigDto> dtoList;
    /**
     * Maps each level marker back to its level; a clicked marker missing here is ignored by the
     * click handler.
     */
    private Map<Marker, ScreenConfigDto> markerHashMap;
    /**
     * Last marker given the brown highlight icon, redrawn in its state colour on the next
     * level-marker click; it is only ever assigned a marker that is a key of markerHashMap.
     */
    private Marker previousMarker;
    private NavigationMapManager manager;
    private GameConfigDto gameConfiguration;

    /**
     * The manager receives marker and map clicks as bottom-bar requests.
     */
    public NavigationNativeMapImpl(NavigationMapManager navigationMapManager) {
        this.manager = navigationMapManager;
    }

    @Override
    public void onCreate(final BaseActivity activity, final GameConfigDto config, final List<ScreenConfigDto> screenConfig) {
        this.activity = activity;
        this.gameConfiguration = config;
        this.dtoList = screenConfig;
        // The fragment must exist in the activity's layout under this id, or the next call fails
        // on null.
        supportMapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_google_map_fragment);
        // getMapAsync returns at once and the map is only usable inside the callback, so all setup
        // waits for setUpMap.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                setUpMap();
            }
        });
    }

    /**
     * Sets up the map once it is available: plots the route and waypoints,
     * fits the camera to the markers and prepares the map type buttons.
     */
    public void setUpMap() {
        // Turns on the my-location layer and its button, which repositionLocationButton moves
        // later; the app must already hold location permission or this call throws.
        mMap.setMyLocationEnabled(true);
        // Plotting comes first because it fills markers, which the bounds below are built from.
        plotRouteOnMap();
        // With no level markers the camera stays where the map starts.
        if (markers.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markers) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            DisplayMetrics displayMetrics = UiUtils.getDisplayMetric(activity);
            float padding = activity.getResources().getDimension(R.dimen.map_marker_padding);
            int margin = (int) padding; // offset from edges of the map in pixels
            // Bounds are fitted to the whole display size, not the fragment size, less the margin
            // on every side; e.g. a 1080x1920 display with a 48px margin leaves 984x1824 for the
            // markers.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels,
                    displayMetrics.heightPixels, margin);
            mMap.moveCamera(cu);
        }
        repositionLocationButton();
        final TextView buttonNormalView = (TextView) activity.findViewById(R.id.buttonNormalView);
        final TextView buttonSatelliteView = (TextView) activity.findViewById(R.id.buttonSatelliteView);
        setMapViewTypes(buttonNormalView, buttonSatelliteView);
        // The map starts in normal type, with its button shown as selected.
        highLightNormalView(buttonNormalView, buttonSatelliteView);
    }

    private void repositionLocationButton() {

        // getDimension gives pixels, truncated here to int.
        final int marginLeft = (int) activity.getResources().getDimension(R.dimen.location_button_margin);
        final int marginBottom = (int) activity.getResources().getDimension(R.dimen.location_button_bottom_margin);
        // moves the location button inside the map view to the bottom right corner
        final View locationButton = supportMapFragment.getView().findViewById(2);
        // If no view has that id the button keeps its default placement.
        if (locationButton != null) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // Left, top and right take the same margin; only the bottom has its own.
            rlp.setMargins(marginLeft, marginLeft, marginLeft, marginBottom);
            locationButton.setLayoutParams(rlp);
        }
    }

    private void plotRouteOnMap() {
        // The route is drawn only when a cached game.kml exists; otherwise only the waypoints are
        // plotted.
        java.io.File kmlFile = new java.io.File(ResourceDisplayUtils.getDiskCacheDir(activity) + "game.kml");
        if (kmlFile.isFile()) {
            InputStream inputStream = null;
            try {
                ResourceUtils resourceUtils = new ResourceUtils(activity);
                // The stream is opened through ResourceUtils by file name, and plotWayPoints runs
                // in this branch only when a stream comes back.
                inputStream = resourceUtils.getInputStream("game.kml");
                if (inputStream != null) {
                    KmlLayer layer = new KmlLayer(mMap, inputStream, activity.getApplicationContext());
                    layer.addLayerToMap(null);
                    plotWayPoints();
                }
            } catch (XmlPullParserException e) {
                // Parse or read failures are rethrown unchecked, which ends setUpMap before the
                // camera and buttons are set up.
                throw new RuntimeException(e);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (java.io.IOException e) {
                        // A failed close is only logged, not rethrown.
                        Log.e("error", e.getMessage());
                    }
                }
            }
        } else {
            plotWayPoints();
        }
    }

    /**
     * Both buttons are shown and bound to their highlight methods; no map type is stored, the
     * current one is whichever was last applied.
     */
    private void setMapViewTypes(final TextView buttonNormalView, final TextView buttonSatelliteView) {
        buttonNormalView.setVisibility(View.VISIBLE);
        buttonSatelliteView.setVisibility(View.VISIBLE);
        buttonNormalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highLightNormalView(buttonNormalView, buttonSatelliteView);
            }
        });
        buttonSatelliteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightSatelliteView(buttonNormalView, buttonSatelliteView);
            }
        });
    }

    /**
     * markerHashMap is rebuilt from scratch while markers is appended to, so each call adds a new
     * marker per level.
     */
    private void plotWayPoints() {
        markerHashMap = new HashMap<>();
        for (ScreenConfigDto dto : dtoList) {
            LatLng latLng = new LatLng(dto.getLatitude(), dto.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            String levelNumber = dto.getLevelNumber();
            // Completion is checked before visiting, so a level that is both complete and visited
            // shows green.
            if (activity.isLevelComplete(levelNumber)) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.green_marker1, "" + levelNumber)));
            } else if (activity.isLevelVisited(levelNumber)) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.yellow_marker, "" + levelNumber)));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.black_marker, "" + levelNumber)));
            }
            Marker marker = mMap.addMarker(markerOptions);
            markers.add(marker);
            markerHashMap.put(marker, dto);
        }
        // Listeners are installed after every level marker is in markerHashMap.
        setMarkerClick(markerHashMap);
        setMapClick();
    }

    // text is the string drawn onto the drawable with the given resource id.
    public Bitmap setMarkerDrawableWithText(int id, String text) {
        // The drawable is decoded anew on each call, so every marker and every re-highlight gets
        // its own bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), id);

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(true);
        // Text size is 15 scaled pixels in pixels, e.g. 30px at a scaledDensity of 2.
        paint.setTextSize(15 * activity.getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);
        // text alignment
        paint.setTextAlign(Paint.Align.CENTER);

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        // With CENTER alignment, x at half the width centres the text horizontally.
        int x = (bitmap.getWidth() / 2);
        // The baseline sits at about the middle, placing the number in the upper part of the
        // image: a 100px tall image with 30px tall text gives ceil(130 / 2.6) = 50, so the text
        // spans roughly 20 to 50.
        int y = (int) Math.ceil((bitmap.getHeight() + textRect.height()) / 2.6);
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    public void setMarkerClick(final Map<Marker, ScreenConfigDto> markerHashMap) {
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ScreenConfigDto screenConfigDto = markerHashMap.get(marker);
                // A placemark marker of the route layer has no level; the map shows it as usual.
                if (screenConfigDto == null) {
                    return false;
                }
                String levelNumber = screenConfigDto.getLevelNumber();
                // The previous marker is redrawn in its state colour before the new one is
                // highlighted; its lookup cannot be null because previousMarker only ever holds a
                // mapped marker.
                if (previousMarker != null) {
                    ScreenConfigDto dto = markerHashMap.get(previousMarker);
                    String previousLevelNumber = dto.getLevelNumber();
                    if (activity.isLevelComplete(previousLevelNumber)) {
                        previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.green_marker1, previousLevelNumber)));
                    } else if (activity.isLevelVisited(previousLevelNumber)) {
                        previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.yellow_marker, previousLevelNumber)));
                    } else {
                        previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.black_marker, previousLevelNumber)));
                    }
                }
                // A clicked level marker always turns brown whatever its state, also when the same
                // marker is clicked twice.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawableWithText(R.drawable.brown_marker, "" + levelNumber)));
                previousMarker = marker;
                manager.showBottomBar(screenConfigDto, levelNumber);
                // Returning false lets the map also run its default click handling, centring on
                // the marker and opening its info window.
                return false;
            }
        });
    }

    public void setMapClick() {
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap off any marker lowers the bottom bar; the highlighted marker keeps its
                // brown icon.
                manager.pushDownBottomBar();
            }
        });
    }

    public void setTextData(TextView textView, String infoText) {
        // Renders the HTML text with the game's information font; gameConfiguration must have been
        // set by onCreate.
        UiUtils.setHtmlText(textView, infoText, gameConfiguration.getInformationFont(), gameConfiguration);
    }

    public void highLightNormalView(TextView buttonNormalView, TextView buttonSatelliteView) {
        // The selected button gets a black background and white text and the other the reverse;
        // highlightSatelliteView mirrors this.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        buttonNormalView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_black));
        buttonSatelliteView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_white));
        buttonNormalView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_white));
        buttonSatelliteView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_black));
    }

    public void highlightSatelliteView(TextView buttonNormalView, TextView buttonSatelliteView) {
        // Hybrid shows satellite imagery with road and place labels.
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        buttonSatelliteView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_black));
        buttonNormalView.setBackgroundColor(activity.getResources().getColor(R.color.map_view_type_button_white));
        buttonSatelliteView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_white));
        buttonNormalView.setTextColor(activity.getResources().getColor(R.color.map_view_type_text_black));
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void updateMapDirection(float floatValue) {

    }
}
