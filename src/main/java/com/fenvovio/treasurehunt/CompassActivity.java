/*
 * Guides the player toward the current level's target coordinate with a rotating compass or, on
 * devices without compass hardware, a map view with a bottom bar. onCreate loads the screen and
 * game configuration from SQLite, then wires theme images, help, clue bag, edit mode and the
 * demo-mode tap gesture. Lifecycle and map actions go through getCurrentLocationWithPermission
 * with a request code; the action runs at once when fine location is held, and otherwise
 * EasyPermissions replays the same code in onPermissionsGranted. CompassManager callbacks drive
 * the heading and distance display, the reached and near-target logic, and the GPS accuracy alert,
 * while a repeating LocationTimer watches for missing fixes.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.ThemeImageDto;
import com.fenvovio.treasurehunt.manager.GoogleMapsManager;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.CompassUtils;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.HardwareUtil;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives heading and location updates from CompassManager and permission results from
 * EasyPermissions.
 */
public class CompassActivity extends BaseActivity implements
        CompassManager.OnChangedListener, EasyPermissions.PermissionCallbacks {
    private static final int RC_LOCATION = 0;
    /**
     * START, STOP, GOOGLEMAP and NATIVEMAP are used as EasyPermissions request codes, and both
     * switch statements map them to the same actions, so a code names the work to run once fine
     * location is available.
     */
    private static final int START = 1;
    private static final int STOP = 2;
    private static final int GOOGLEMAP = 3;
    private static final int NATIVEMAP = 4;
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(
            this);

    private CompassManager compassManager;
    private TextView distanceTextPrefix;
    private TextView iReachedButton;
    private ImageView imageNorthIndicator;
    private ImageView compassNeedle;
    private ImageView imageDirectionCompass;
    private ImageView imageCoordinateIndicator;
    private ImageView commonFooterImageHelp;
    private ImageView playNextLevel;
    private RelativeLayout mapLayout;
    private RelativeLayout compassMain;
    private LinearLayout bottomBar;
    private LinearLayout bottomBarContent;
    private RelativeLayout compassParentContainer;
    private TextView distanceInMetersTxt;
    private ImageView gpsIndicatorMain;
    /**
     * Negated last compass reading, which is the angle the north indicator was last rotated to; it
     * is the start angle for the next animation and, negated back, the device heading in
     * updateCompassDirection.
     */
    private float currentDegree = 0f;
    /**
     * Last rotation applied to the needle and direction background, used as the start angle of
     * their next animation.
     */
    private float currentDestDegree = 0f;
    /**
     * -1 marks that no fix under the accuracy limit has arrived yet, so in checkAccuracy now minus
     * this value is always above 30000 until a good fix is seen.
     */
    private long lastTimeWithGoodGPSAccuracy = -1l;
    /**
     * Starts at construction time so the accuracy alert and the LocationTimer alert measure their
     * 30-second windows from when the activity was built.
     */
    private long lastTimeGPSAccuracyAlertViewShown = System
            .currentTimeMillis();
    /**
     * Refreshed on every location fix; LocationTimer compares against it to detect a stalled GPS.
     */
    private long lastTimeLocationFound = System.currentTimeMillis();
    private Location targetLocation;
    /**
     * Holds the delayed popup posted by startTimer; resourceCleanUp clears everything pending on
     * it.
     */
    private Handler handler = new Handler();
    private GoogleMapsManager googleMapsManager = new GoogleMapsManager();
    private StatisticsManager statisticsManager = new StatisticsManager(this);
    /**
     * Runs LocationTimer on the main looper; stopTimer clears it and sets it to null.
     */
    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    private ScoreManager scoreManager;
    private ScreenManager screenManager = new ScreenManager(this);
    private CompassUtils.CompassPopupManager popupManager;
    /**
     * Whether the map-mode bottom bar is expanded; only changed by the flip button set up in
     * replaceCompassWithMap.
     */
    private boolean isBottombarVisible;
    private ScreenConfigDto dto;
    private SensorManager sensorManager;
    /**
     * Distance label text passed to CompassUtils.displayDistance on every update; map mode
     * replaces it with the string returned by replaceCompassWithMap.
     */
    private String remainingDistanceText;
    private SharedPreferences sharedPreferences;
    private GameConfigDto gameConfiguration;
    private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setContentViewForMapActivity(this, R.layout.activity_compass);
        UiUtils.setLayoutBackgroundColor(this, R.id.headerLayout1, R.id.linearLayout1, R.id.compass_layout,
                R.id.linearLayout2, R.id.helpTextLayout);
        // The screen config must be loaded first because the swipe decision, target location, help
        // text, route map and level number all read it.
        dto = sqlLiteAccess.getCurrentScreenConfig();
        // The first argument of enableSwipe follows whether the next screen has already been
        // visited; the second is true in both branches.
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
            enableSwipe(true, true);
        } else {
            enableSwipe(false, true);
        }
        sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);
        gameConfiguration = sqlLiteAccess.getGameConfiguration();
        remainingDistanceText = gameConfiguration.getRemainingDistanceText();
        iReachedButton = findViewById(R.id.ireached);
        // Created before any popup can be shown; across this activity, code 0 is the poor or
        // missing signal alert, 1 the near-target prompt and 2 the reached or dev-mode popup.
        popupManager = new CompassUtils.CompassPopupManager(this, gameConfiguration);
        imageNorthIndicator = findViewById(R.id.imageNorthIndicatorIn);
        gpsIndicatorMain = findViewById(R.id.gpsIndicatorMain);
        compassNeedle = findViewById(R.id.needle);
        imageDirectionCompass = findViewById(R.id.imageDirectionCompassBg);
        imageCoordinateIndicator = findViewById(R.id.imageDirectionMeterOut);
        mapLayout = findViewById(R.id.compass_map);
        compassMain = findViewById(R.id.mobileFrameLayout);
        compassParentContainer = findViewById(R.id.parentContainer);
        // The compass frame is the default; replaceCompassWithMap hides it, and getTreeViewParent
        // can reveal the map layout.
        compassMain.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        ThemeImageDto themeImages = gameConfiguration.getThemeImages();
        // Must run before replaceCompassWithMap, which calls showGoogleMap on this manager.
        googleMapsManager.onCreate(CompassActivity.this, sqlLiteAccess);

        if (!hasCompass()) {
            // if compass not present, then replace compass with google map
            // functionality
            remainingDistanceText = replaceCompassWithMap();
            TextView devModeTextView = findViewById(R.id.devmode);
            // In map mode the demo-mode tap gesture is installed on this view as well as on the
            // header below.
            enableDemoMode(devModeTextView);

        } else {
            // With a compass the map bottom bar is not used, so bottomBar stays null and the
            // bottom-bar helpers do nothing.
            findViewById(R.id.nav_bottom_bar).setVisibility(View.GONE);
            UiUtils.setUpButtonBackground(dto, gameConfiguration, iReachedButton);

            // A position of 1 shows the container that holds the second distance label; any other
            // value keeps the first label and removes the compass layout's bottom margin.
            if (gameConfiguration.getDistanceTextPosition() == 1) {
                LinearLayout imageContainerWithDistance = findViewById(R.id.linearLayout2);
                imageContainerWithDistance.setVisibility(View.VISIBLE);
                LinearLayout imageContainerWithOutDistance = findViewById(R.id.linearLayout1);
                imageContainerWithOutDistance.setVisibility(View.GONE);
                distanceTextPrefix = findViewById(R.id.distanceTextPrefix2);
            } else {
                distanceTextPrefix = findViewById(R.id.distanceTextPrefix);
                RelativeLayout layout = findViewById(R.id.compass_layout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                params.bottomMargin = 0;
                layout.setLayoutParams(params);
            }

            ResourceDisplayUtils.displayImage(imageNorthIndicator, themeImages.getCompassNavigationMeter(), this);
            ResourceDisplayUtils.displayImage(compassNeedle, themeImages.getCompassNeedle(), this);
            ResourceDisplayUtils.displayImage(imageDirectionCompass, themeImages.getCompassBackground(), this);
            ResourceDisplayUtils.displayImage(imageCoordinateIndicator, themeImages.getCompassCoordinateMeter(), this);
            // Color.parseColor throws IllegalArgumentException if the configured string is not a
            // parseable colour.
            if (!StringUtils.isEmpty(gameConfiguration.getCompassDistanceTextColor())) {
                iReachedButton.setTextColor(Color.parseColor(gameConfiguration.getCompassDistanceTextColor()));
            }
        }
        // scoreManager is assigned later in onCreate; this is fine because a click cannot be
        // delivered before onCreate returns.
        iReachedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording a score of 0 and advancing is the same step that swipeLeft and the map
                // bottom bar perform.
                scoreManager.updateScoreDetails(0);
                moveToNextLevel();
            }
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // CompassManager is built here, but listening starts only from onResume through the START
        // request.
        compassManager = new CompassManager(this, sensorManager);
        // The target is read once from the screen config and reused for every distance and bearing
        // computation.
        targetLocation = getTargetLocation();
        String helpText = dto.getHelpText();
        if (!StringUtils.isEmpty(helpText)) {
            TextView hotSpotTextView = findViewById(R.id.helpText);
            hotSpotTextView.setVisibility(View.VISIBLE);
            FontUtils.setInformationTextStyle(gameConfiguration, helpText, hotSpotTextView);
        }
        String enableRouteMap = gameConfiguration.getEnableRouteMap();
        // A value of "1" enables the live map through the NATIVEMAP request; otherwise a static
        // route map from the screen config, if present, opens CompassRouteMapActivity.
        if (!StringUtils.isEmpty(enableRouteMap) && enableRouteMap.equals("1")) {
            // enableHelp must run before the listener is set because it assigns
            // commonFooterImageHelp.
            enableHelp();
            commonFooterImageHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The live map only opens while the compass container is visible, and swiping
                    // is disabled before the permission check.
                    if (compassParentContainer.getVisibility() == View.VISIBLE) {
                        enableSwipe(false, false);
                        getCurrentLocationWithPermission(NATIVEMAP);

                    }
                }
            });
        } else {
            final String staticRouteMap = dto.getRouteMap();
            if (!StringUtils.isEmpty(staticRouteMap)) {
                enableHelp();
                commonFooterImageHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels any pending popup and dismisses the current one before leaving
                        // for the route map.
                        resourceCleanUp();
                        Intent compassIntent = new Intent(CompassActivity.this, CompassRouteMapActivity.class);
                        compassIntent.putExtra(IntentKeys.routemap.toString(), staticRouteMap);
                        startActivity(compassIntent);
                    }
                });

            }
        }
        // The clue bag is shown unless the screen disables it with exactly 1; its click only
        // clears popups.
        if (dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resourceCleanUp();
                }
            });
        }
        // One list is built and passed both to getGameSetup and to enterEditModeClickEvents at the
        // end of onCreate.
        List<EditModeDto> editModeEvents = getEditModeEvents();
        UiUtils.getGameSetup(this, gameConfiguration, dto, editModeEvents);
        LinearLayout mainScreenLayout = findViewById(R.id.mainScreenLayout);
        if (!StringUtils.isEmpty(themeImages.getCompassParentContainerBackground())) {
            ResourceDisplayUtils.displayBackGround(mainScreenLayout, themeImages.getCompassParentContainerBackground(), null, this);
        }
        if (!StringUtils.isEmpty(dto.getLevelNumber())) {
            TextView levelNumberTextView = findViewById(R.id.commonFooterText);
            if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
                levelNumberTextView.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
            }
            // The "\n" passed here is the separator used by getStepProgress in the footer text.
            levelNumberTextView.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));
        }
        TextView headerTextView = findViewById(R.id.place);
        if (!StringUtils.isEmpty(gameConfiguration.getCompassHeaderText())) {
            FontUtils.setInstructionHeaderTextStyle(gameConfiguration, gameConfiguration.getCompassHeaderText(), headerTextView);

        } else {
            // Without configured header text, the header falls back to the compass_heading string
            // resource.
            FontUtils.setButtonTextStyle(this, gameConfiguration, getString(R.string.compass_heading), R.id.place);
        }

        if (!StringUtils.isEmpty(themeImages.getCompassHeaderImage())) {
            int maxHeaderHeight = UiUtils.getMaxHeaderHeight(this);
            ResourceDisplayUtils.displayBackGround(headerTextView, themeImages.getCompassHeaderImage(), themeImages.getCompassHeaderImageAttr(), maxHeaderHeight, false, this);
        }
        // The demo-mode gesture is always attempted on the header, in both compass and map modes.
        enableDemoMode(headerTextView);
        createWakeLock();
        // Seeds the GPS indicator with an accuracy value before any real fix has arrived.
        displayGpsSignalStrength(1001f);
        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
        // The first LocationTimer check runs 30 seconds after creation, and each run reposts
        // itself.
        timerTimeout.postDelayed(new LocationTimer(), 30 * 1000);
        // Created before onResume, which calls startListener and therefore scoreManager.onResume.
        scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
        // The distance starts at 0 until the first location fix replaces it.
        CompassUtils.displayDistance(this, 0f, distanceTextPrefix, gameConfiguration, remainingDistanceText);
        LinearLayout time = findViewById(R.id.time);
        if (time != null) {
            time.setVisibility(View.VISIBLE);
            time.bringToFront();
        }
        // Uses the same event list as getGameSetup, so both see identical view ids and keys.
        EditGameUtils.enterEditModeClickEvents(editModeEvents, gameConfiguration, dto, this);
    }

    private List<EditModeDto> getEditModeEvents() {
        // Each add() closes one entry; both distance label views share the key
        // remainingDistanceText, so editing either layout variant edits one value, and the last
        // entry attaches a snackbar on the parent container for coordinate editing.
        return new EditModeBuilder().withViewId(R.id.place).withId("compassHeaderText").withEditModeType(EditModeType.themetext).add()
                .withViewId(R.id.distanceTextPrefix).withId("remainingDistanceText").withEditModeType(EditModeType.themetext).add()
                .withViewId(R.id.distanceTextPrefix2).withId("remainingDistanceText").withEditModeType(EditModeType.themetext).add()
                .withViewId(R.id.helpText).withId("helpText").withEditModeType(EditModeType.text).add()
                .withSnackBar(R.id.parentContainer, R.string.edit_coordinates).withEditModeType(EditModeType.coordinates).add()
                .build();
    }

    private void enableDemoMode(final TextView textView) {
        // The gesture is installed only when the config's disable flag is zero and the app is in
        // production mode.
        if (StringUtils.isZero(gameConfiguration.getDisableDemoMode())) {
            if (UiUtils.isInProductionMode(CompassActivity.this)) {
                TapListener tapListener = new TapListener(5) {
                    @Override
                    public void executeAction(View view, MotionEvent motionEvent) {
                        confirmMoveToDevMode();
                    }
                };
                // The listener is both stored in a map tag under "touchlistener" and set as the
                // touch listener; setTag replaces any earlier tag on that view.
                Map<String, Object> tapMap = new HashMap<>();
                tapMap.put("touchlistener", tapListener);
                textView.setTag(tapMap);
                textView.setOnTouchListener(tapListener);
            }
        }

    }

    private String replaceCompassWithMap() {
        // The bar starts expanded, matching the showUpBottomBar call below.
        isBottombarVisible = true;
        View time = findViewById(R.id.time);
        // The time view is removed from the container in map mode, whereas compass mode later
        // brings it to the front.
        compassParentContainer.removeView(time);
        compassMain.setVisibility(View.GONE);
        findViewById(R.id.mobileLayout).setVisibility(View.GONE);
        iReachedButton = findViewById(R.id.ireached_map);
        bottomBar = findViewById(R.id.nav_bottom_bar);
        bottomBarContent = findViewById(R.id.bottombarContent);
        playNextLevel = findViewById(R.id.level_play_image);
        ImageView flipNavigationBar = findViewById(R.id.flipBar);
        flipNavigationBar.setBackgroundResource(R.drawable.down_arrow);
        showUpBottomBar();
        flipNavigationBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collapsing leaves the arrow as it is; expanding clears the background and sets
                // the down arrow again.
                if (isBottombarVisible) {
                    pushDownBottomBar();
                    isBottombarVisible = false;
                } else {
                    showUpBottomBar();
                    isBottombarVisible = true;
                    flipNavigationBar.setBackgroundResource(0);
                    flipNavigationBar.setBackgroundResource(R.drawable.down_arrow);
                }
            }
        });

        bottomBarContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreManager.updateScoreDetails(0);
                moveToNextLevel();
            }
        });
        // The bar content is not clickable until setDestinationReachedMsg finds the player within
        // range.
        bottomBarContent.setClickable(false);
        // Shows the map now if location is already permitted, or requests permission with
        // GOOGLEMAP so the map appears after a grant.
        getCurrentLocationWithPermission(GOOGLEMAP);
        distanceTextPrefix = findViewById(R.id.distanceTextPrefix_map);
        // The map label gets the configured text here, before the return value replaces
        // remainingDistanceText for later distance updates.
        UiUtils.setHtmlText(distanceTextPrefix, remainingDistanceText, null, gameConfiguration);
        return "[]";
    }

    @Override
    public void swipeRight() {
        // Moves through ScreenManager without touching the score.
        screenManager.moveToSpecificLevel(null, false, true);
    }

    @Override
    public void swipeLeft() {
        // Counts as finishing the level: score 0 is recorded before advancing, as with the reached
        // button.
        scoreManager.updateScoreDetails(0);
        screenManager.moveToNextLevel(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void navigateToGoogleMap(final View parentLayout) {
        // The argument is true when the device lacks a compass; the close button is then wired to
        // restore the given layout.
        googleMapsManager.showGoogleMap(!hasCompass());
        setCloseButtonOnMap(parentLayout);
    }

    private void setCloseButtonOnMap(final View parentLayout) {
        final ImageView closeMap = findViewById(R.id.closeMapButton);
        ResourceDisplayUtils.displayImage(closeMap, gameConfiguration.getThemeImages().getCloseIcon(), this);
        closeMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the map re-enables swiping, which the help click disabled before opening
                // it.
                enableSwipe(true, true);
                moveBackToPreviousScreen(parentLayout);
            }
        });
    }

    private void moveBackToPreviousScreen(View parentLayout) {
        // Restores the caller's layout, hides the map and locks the screen back to portrait.
        setResult(RESULT_OK);
        parentLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    private void enableHelp() {
        // Swaps the disabled help placeholder for the active help icon and stores it for listener
        // wiring.
        commonFooterImageHelp = findViewById(R.id.commonFooterImageHelp);
        findViewById(R.id.commonFooterImageHelpDisabled).setVisibility(View.GONE);
        commonFooterImageHelp.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending popups and stops LocationTimer; after this timerTimeout is null.
        resourceCleanUp();
        stopTimer();
    }

    private Location getTargetLocation() {
        float lat = dto.getLatitude();
        float lng = dto.getLongitude();
        // The Location has an empty provider and only carries the float latitude and longitude
        // from the screen config.
        Location toLocation = new Location("");
        toLocation.setLatitude(lat);
        toLocation.setLongitude(lng);
        Log.e("lat/long : ", lat + "/" + lng);
        return toLocation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake lock is acquired here and released in stopListener; enableTimer only acts
        // outside production mode.
        acquireWakeLock();
        enableTimer();
        getCurrentLocationWithPermission(START);
    }

    private void startListener() {
        // The listener is registered before start so the first reading reaches this activity.
        compassManager.addOnChangedListener(this);
        compassManager.start();
        scoreManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // STOP goes through the same permission check, so without the permission it requests it,
        // and stopListener then runs only from onPermissionsGranted.
        getCurrentLocationWithPermission(STOP);
    }

    private void stopListener() {
        compassManager.removeOnChangedListener(this);
        compassManager.stop();
        // Releasing the wake lock here pairs with acquireWakeLock in onResume.
        releaseWakeLock();
        scoreManager.onPause();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Replays the action tied to the request code, mirroring getCurrentLocationWithPermission.
        switch (requestCode) {
            case START:
                startListener();
                break;
            case STOP:
                stopListener();
                break;
            case GOOGLEMAP:
                googleMapsManager.showGoogleMap(!hasCompass());
                break;
            case NATIVEMAP:
                navigateToGoogleMap(compassParentContainer);
            default:
                // Do nothing.
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial, for whatever request code, leaves the screen through ScreenManager.
        screenManager.moveToSpecificLevel(null, false, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions dispatch the result to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // region 1. Compass Manager methods
    @Override
    public void onAccuracyChanged(CompassManager compass) {
        // do nothing
    }

    private void getCurrentLocationWithPermission(int requestCode) {
        // When the permission is held, the action runs immediately; otherwise the same code
        // becomes the request code so the callback can replay it.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            switch (requestCode) {
                case START:
                    startListener();
                    break;
                case STOP:
                    stopListener();
                    break;
                case GOOGLEMAP:
                    googleMapsManager.showGoogleMap(!hasCompass());
                    break;
                case NATIVEMAP:
                    navigateToGoogleMap(compassParentContainer);
                default:
                    // Do nothing.
            }
        } else {
            // Request one permission
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.location_permission_message), requestCode, permissions);
        }
    }

    @Override
    public void onOrientationChanged(CompassManager compass) {
        float degree = compass.getCompassReading();
        // The north indicator rotates from its previous angle to the negated reading, so for a
        // reading of 30 it ends at -30.
        ImageUtils.rotateImageWithAnimation(currentDegree, -degree, imageNorthIndicator);
        currentDegree = -degree;
        // A new heading changes the needle's target angle as well, so the direction is recomputed
        // on every reading.
        updateCompassDirection();

    }

    @Override
    public void onLocationChanged(CompassManager compass) {
        // Recorded first so LocationTimer sees the fix even if later steps fail.
        lastTimeLocationFound = System.currentTimeMillis();
        Location location = compass.getLocation();
        displayGpsSignalStrength(location.getAccuracy());
        googleMapsManager.onLocationChanged(location);
        // Location.distanceTo returns meters, compared below against the screen's target range
        // plus an overhead of 15.
        float distanceTo = location.distanceTo(targetLocation);
        CompassUtils.displayDistance(this, distanceTo, distanceTextPrefix, gameConfiguration, remainingDistanceText);
        setDestinationReachedMsg(iReachedButton, distanceTo, dto.getTargetRangeForLocation(), 15);
        updateCompassDirection();
        // Accuracy is checked after the display updates, so the alert can appear over current
        // distance information.
        checkAccuracy(location);
    }

    private void displayGpsSignalStrength(float receivedAccuracy) {
        CompassUtils.gpsSignalStrengthCheck(this, receivedAccuracy, gpsIndicatorMain);
        // The snackbar is raised after the indicator changes so it stays visible on top.
        EditGameUtils.bringSnackBarToFront(CompassActivity.this, R.id.parentContainer);

    }

    private void updateCompassDirection() {
        // Nothing rotates until CompassManager has a location, because the bearing needs a
        // starting point.
        if (compassManager.getLocation() != null) {
            Location currentLocation = compassManager.getLocation();
            float currentLocationToUpDegree = currentDegree * (-1);
            float directionBetweenLocations = currentLocation.bearingTo(targetLocation);
            float declination = compassManager.getDeclination();
            // The heading plus magnetic declination minus the bearing to the target gives the
            // needle angle; for a heading of 90, declination 2 and bearing 45, degree is 47 and
            // both views rotate to -47.
            float degree = currentLocationToUpDegree + declination - directionBetweenLocations;
            ImageUtils.rotateImageWithAnimation(currentDestDegree, -degree, imageDirectionCompass);
            ImageUtils.rotateImageWithAnimation(currentDestDegree, -degree, compassNeedle);
            currentDestDegree = -degree;
            // The map receives the same -47-style angle as the needle.
            googleMapsManager.updateMapDirection(-degree);

        }
    }

    // endregion

    public void confirmMoveToDevMode() {

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(R.string.confirmation_dev_mode_title);
        alertbox.setMessage(R.string.confirmation_dev_mode_message).setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes switches to dev mode, records the play type, schedules popup
                                // 2 after five seconds and removes the tap gesture from the header
                                // view only.
                                UiUtils.moveToDevMode(CompassActivity.this);
                                statisticsManager.updatePlayType();
                                startTimer();
                                findViewById(R.id.place).setOnTouchListener(null);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = alertbox.create();
        alert.show();
    }

    public void checkAccuracy(Location location) {
        long now = System.currentTimeMillis();
        Log.e("accuracy", "Accuracy -> " + location.getAccuracy());
        // Accuracy values under 101 meters count as good and refresh the timestamp.
        if (location.getAccuracy() < 101.0f) {
            lastTimeWithGoodGPSAccuracy = now;
        }
        // The alert needs both over 30 seconds without a good fix and the fix time more than 30
        // seconds after the last alert; for example, a last good fix at 0 and a poor fix at 31000
        // with the last alert at 0 shows popup 0 and resets the alert time.
        if ((now - lastTimeWithGoodGPSAccuracy) > 30000
                && (location.getTime() - lastTimeGPSAccuracyAlertViewShown) > 30000) {
            // bad signal popup
            popupManager.showPopup(0);
            lastTimeGPSAccuracyAlertViewShown = now;
        }
    }

    public void enableTimer() {
        // Outside production mode, shows the target coordinates and schedules the reached popup
        // after five seconds.
        if (!UiUtils.isInProductionMode(CompassActivity.this)) {
            Toast.makeText(this,
                    "lat/long : " + dto.getLatitude() + "/" + dto.getLongitude(),
                    Toast.LENGTH_LONG).show();
            startTimer();
        }
    }

    private void startTimer() {
        // Posted on handler, so resourceCleanUp cancels it if the screen is left within the five
        // seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupManager.showPopup(2);
            }
        }, 5000);

    }

    /**
     * distanceInMeters receives Location.distanceTo. With a target range of 20 and
     * the overhead of 15, anything under 20 counts as reached, and that branch runs on every fix.
     * From 20 up to 35 the button is revealed once, because that branch requires the button to
     * still be GONE.
     */
    private void setDestinationReachedMsg(final TextView button, double distanceInMeters, double targetRange, double rangeOverhead) {
        double total = targetRange + rangeOverhead;
        if (distanceInMeters < targetRange) {  //reached
            // Inside the target range, score 0 is recorded and popup 2 shown.
            scoreManager.updateScoreDetails(0);
            popupManager.showPopup(2);
        } else if (distanceInMeters < total && button.getVisibility() == View.GONE) {
            // Help and info text are hidden so the reached button takes their place.
            findViewById(R.id.helpText).setVisibility(View.GONE);
            popupManager.showPopup(1);
            button.setVisibility(View.VISIBLE);
            TextView distanceTextInfo = findViewById(R.id.info_text);
            distanceTextInfo.setVisibility(View.GONE);
            // bottomBarContent exists only in map mode; making it clickable lets the bar advance
            // the level.
            if (bottomBarContent != null) {
                bottomBarContent.setClickable(true);
            }
            // playNextLevel is set only in map mode, where the button gets plain text; compass
            // mode uses HTML text and the themed background.
            if (playNextLevel != null) {
                playNextLevel.setVisibility(View.VISIBLE);
                showUpBottomBar();
                String buttonText = getResources().getString(R.string.i_reached);
                button.setText(buttonText);
            } else {
                String imReached = getResources().getString(R.string.i_reached);
                UiUtils.setHtmlText(imReached, button, gameConfiguration);
                UiUtils.setUpButtonBackground(dto, gameConfiguration, button);
            }

        }
    }

    private void resourceCleanUp() {
        if (handler != null) {
            // Removes every pending callback on handler, including the startTimer popup.
            handler.removeCallbacksAndMessages(null);
        }
        // Also dismisses any popup already on screen.
        popupManager.dismissPopUp();
    }

    public void stopTimer() {
        if (timerTimeout != null) {
            timerTimeout.removeCallbacksAndMessages(null);
            // Setting the field to null makes a second call do nothing.
            timerTimeout = null;
        }
    }

    public void showUpBottomBar() {
        // bottomBar is set only in map mode, so in compass mode this does nothing; expanding
        // stretches the bar to full width.
        if (bottomBar != null) {
            bottomBarContent.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar
                    .getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            bottomBar.setLayoutParams(params);
        }
    }

    public void pushDownBottomBar() {
        if (bottomBar != null) {
            // Collapsing hides the content and shrinks the bar to wrap its remaining children.
            bottomBarContent.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar
                    .getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            bottomBar.setLayoutParams(params);
        }
    }

    @Override
    public RelativeLayout getTreeViewParent() {
        // With a compass the base parent is used; in map mode the map layout is made visible as a
        // side effect and returned.
        if (hasCompass())
            return super.getTreeViewParent();
        mapLayout.setVisibility(View.VISIBLE);
        return mapLayout;
    }

    private boolean hasCompass() {
        // Platforms that do not require a hardware check are treated as having a compass;
        // otherwise the hardware info decides, and this is re-evaluated on every call.
        if (!PlatFormFactory.getPlatForm(this).requiresCompassHardwareCheck())
            return true;
        return HardwareUtil.getHardWareInfo(this).isHasCompass();
    }

    private final class LocationTimer implements Runnable {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // If no fix arrived for over 30 seconds, popup 0 is shown and both timestamps reset,
            // so neither this check nor checkAccuracy alerts again for another window.
            if ((now - lastTimeLocationFound) > 30 * 1000) {
                popupManager.showPopup(0);
                lastTimeLocationFound = now;
                lastTimeGPSAccuracyAlertViewShown = now;
            }
            // Reposts itself every 30 seconds until stopTimer removes the callbacks.
            timerTimeout.postDelayed(this, 30 * 1000);
        }
    }
}
