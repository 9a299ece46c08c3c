/*
 * Runs the navigation map screen. onCreate loads the game configuration and clue list from SQLite
 * and finds the screen's views. It then picks a native map when Google Play services is available
 * and a web view map otherwise, and hands that map a reduced waypoint list. The compass manager
 * delivers location changes between onResume and onPause. Each change is forwarded to the map and
 * used to recompute the distance to the target that showBottomBar last chose. The close, end-game
 * and play buttons each lead to a specific level through the activity or the screen manager.
 */
package com.fenvovio.treasurehunt.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.CompassManager;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.CompassUtils;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapManager implements CompassManager.OnChangedListener {

    private BaseActivity activity;

    private GameConfigDto gameConfiguration;

    private TreasureHuntSqlLiteAccess sqlLiteAccess;

    private SensorManager sensorManager;

    private CompassManager compassManager;

    private SupportMapFragment supportMapFragment;

    /**
     * Full clue list from the database, without its first entry when scoring is on. The map
     * receives a separate, filtered list built in loadNavigationMap.
     */
    private List<ScreenConfigDto> dtoList;

    private LinearLayout bottomBar;

    private TextView levelDistance;

    private ImageView levelImage;

    private TextView levelName;

    private TextView levelNumber;

    private ImageView levelPlay;

    private Location currentLocation;

    /**
     * Set only by showBottomBar; updateRemainingDistance shows nothing until it is set.
     */
    private Location targetLocation;

    private IGoogleMap navigationMap;

    private ScreenManager screenManager;

    private boolean isFromMapIcon = false;

    /**
     * Level to return to when the screen was opened from the map icon; getLong yields 0 if the
     * extra is missing.
     */
    private long levelId;

    public void onCreate(BaseActivity baseActivity) {

        this.activity = baseActivity;
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(activity);
        gameConfiguration = sqlLiteAccess.getGameConfiguration();

        dtoList = sqlLiteAccess.getCluesList();
        if (gameConfiguration.isScoringEnabled()) {
            // With scoring enabled the first clue is dropped, and every later get(0) sees the
            // following one. The list therefore needs at least two entries in that case and one
            // otherwise, or get(0) throws.
            dtoList.remove(0);
        }

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        compassManager = new CompassManager(activity, sensorManager);

        screenManager = new ScreenManager(activity);
        supportMapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_google_map_fragment);
        bottomBar = (LinearLayout) activity.findViewById(R.id.nav_bottom_bar);
        levelImage = (ImageView) activity.findViewById(R.id.nav_level_image);
        levelName = (TextView) activity.findViewById(R.id.nav_level_name);
        levelNumber = (TextView) activity.findViewById(R.id.nav_level_number);
        levelDistance = (TextView) activity.findViewById(R.id.nav_level_distance);
        levelPlay = (ImageView) activity.findViewById(R.id.nav_level_play_image);

        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            isFromMapIcon = extras.getBoolean("isFromMapIcon", false);
            levelId = extras.getLong("levelId");
        }

        // Button setup reads gameConfiguration and sqlLiteAccess, so it must follow the loads
        // above.
        setCloseButtonOnMap();
        setUpEndGameButton();
        loadNavigationMap();
        // Uses the dimension resource because the bar has not been laid out yet during onCreate,
        // so getHeight would still be 0.
        initBottomBarPosition(activity);
    }

    private void loadNavigationMap() {
        boolean isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
        if (isGooglePlayServicesAvailable) {
            navigationMap = new NavigationNativeMapImpl(this);
        } else {
            navigationMap = new NavigationWebViewImpl(this);
        }
        // Local list that shadows the field. It starts with a built entry placed at the game's
        // start coordinates, carrying the first level's name and image and level number "1".
        List<ScreenConfigDto> dtoList = new ArrayList<>();
        ScreenConfigDto firstLevel = this.dtoList.get(0);
        ScreenConfigDto startDto = new ScreenConfigDto();
        startDto.setLevelName(firstLevel.getLevelName());
        startDto.setLatitude(gameConfiguration.getLatitude());
        startDto.setLongitude(gameConfiguration.getLongitude());
        startDto.setLevelNumber("1");
        startDto.setLevelImage(firstLevel.getLevelImage());
        dtoList.add(startDto);
        String firstLevelNumber = firstLevel.getLevelNumber();
        ScreenConfigDto lastLevel = this.dtoList.get(this.dtoList.size()-1);
        String lastLevelNumber = lastLevel.getLevelNumber();
        String lastLoadNumber = "0";
        // Keeps compass and image-instruction levels whose number is neither the first nor the
        // last level's number nor the number just added, and whose coordinates are both non-zero.
        // Example: numbers 1, 2, 2, 3, 4 add one entry for 2 and one for 3. Only back-to-back
        // repeats are dropped, and a null level type or number throws.
        for(ScreenConfigDto configDto: this.dtoList){
            if((configDto.getLevelType().equals(LevelTypes.COMPASS.toString())
                    || configDto.getLevelType().equals(LevelTypes.INSTRUCTION_SCREEN_IMG.toString()))
                    && !(configDto.getLevelNumber().equals(firstLevelNumber))
                    && !(configDto.getLevelNumber().equals(lastLevelNumber))
                    && !(configDto.getLevelNumber().equals(lastLoadNumber))
                    && configDto.getLatitude() != 0.0f
                    && configDto.getLongitude() != 0.0f){
                dtoList.add(configDto);
                lastLoadNumber = configDto.getLevelNumber();
            }
        }

        // The map gets the filtered list, while the bottom bar's play button searches the full
        // field list.
        navigationMap.onCreate(activity, gameConfiguration, dtoList);
    }

    private void setCloseButtonOnMap() {
        ImageView imageView = (ImageView) activity.findViewById(R.id.closeMapButton);
        ResourceDisplayUtils.displayImage(imageView, gameConfiguration.getThemeImages().getCloseIcon(), activity);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened from the map icon: return to the stored level from the database.
                // Otherwise the screen manager picks the level from null and false flags.
                if (isFromMapIcon) {
                    activity.moveToSpecificLevel(sqlLiteAccess.getLevelScreenConfig(levelId));
                } else {
                    screenManager.moveToSpecificLevel(null, false, false);
                }
            }
        });
    }

    private void setUpEndGameButton() {
        TextView endGame = (TextView) activity.findViewById(R.id.nav_map_end_game);
        setTextData(endGame, gameConfiguration.getEndButtonText());
        endGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the last clue of the field list, looks up every clue with its level number
                // and moves to the first of them; an empty result throws.
                ScreenConfigDto lastLevel = dtoList.get(dtoList.size() -1);
                List<ScreenConfigDto> configDtoList = sqlLiteAccess.getCluesListByLevelNumber(lastLevel.getLevelNumber());
                activity.moveToSpecificLevel(configDtoList.get(0));
            }
        });
    }

    public void onResume() {
        // Register and start here, then unregister and stop in onPause, so no updates arrive while
        // the screen is paused.
        compassManager.addOnChangedListener(this);
        compassManager.start();
    }

    public void onPause() {
        compassManager.removeOnChangedListener(this);
        compassManager.stop();
    }

    @Override
    public void onOrientationChanged(CompassManager compassManager) {
    }

    @Override
    public void onAccuracyChanged(CompassManager compassManager) {
    }

    @Override
    public void onLocationChanged(CompassManager compassManager) {
        // Stores the fix before recomputing the distance, which reads currentLocation.
        currentLocation = compassManager.getLocation();
        navigationMap.onLocationChanged(currentLocation);
        updateRemainingDistance();
    }

    /**
     * Content is only replaced when the level has a number; otherwise the bar is shown with
     * whatever it held before. The levelNumberText argument is displayed as the level number text.
     */
    public void showBottomBar(ScreenConfigDto configDto, String levelNumberText) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_round_image);
        // Falls back to the bundled round image when the level has no image of its own.
        if (!StringUtils.isEmpty(configDto.getLevelImage())) {
            bitmap = ResourceDisplayUtils.getBitMap(configDto.getLevelImage(), activity);
        }
        if (!StringUtils.isEmpty(configDto.getLevelNumber())) {
            bitmap = ImageUtils.getCircleBitmap(bitmap);
            levelImage.setImageBitmap(bitmap);
            // Captured for the click handler, which matches by number against the full clue list
            // and opens the first match; with no match the click does nothing.
            String levelNumberString = configDto.getLevelNumber();
            levelPlay.setVisibility(ImageView.VISIBLE);
            // Changes the target used by the distance shown on each later location update.
            targetLocation = getTargetLocation(configDto);
            setTextData(levelNumber, levelNumberText);
            setTextData(levelName, configDto.getLevelName());
            levelPlay.setImageBitmap(ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getPlayIcon(),
                activity));
            levelPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (ScreenConfigDto configDto : dtoList) {
                        if (configDto.getLevelNumber() != null &&
                                configDto.getLevelNumber().equals(levelNumberString)) {
                            activity.moveToSpecificLevel(configDto);
                            break;
                        }
                    }
                }
            });
        }
        showUpBottomBar();
    }

    public void setTextData(TextView textView, String text) {
        UiUtils.setHtmlText(text, textView,
            gameConfiguration);
    }

    /**
     * Builds a Location with an empty provider name, widening the float coordinates to doubles.
     */
    private Location getTargetLocation(ScreenConfigDto configDto)
    {
        float latitude = configDto.getLatitude();
        float longitude = configDto.getLongitude();
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void showUpBottomBar()
    {
        // From Jelly Bean on, the bar slides into place over 400 ms; older versions only toggle
        // visibility.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            bottomBar.animate()
                .translationY(0)
                .setDuration(400);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    public void pushDownBottomBar()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            bottomBar.animate()
                .translationY(bottomBar.getHeight() - 1)
                .setDuration(400);
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }

    private void initBottomBarPosition(FragmentActivity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            bottomBar.setTranslationY(activity.getResources().getDimension(R.dimen.bottom_bar_height) -1);
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Location.distanceTo returns meters. Nothing is shown until both a location fix and a target
     * exist.
     */
    public void updateRemainingDistance() {
        if (currentLocation != null && targetLocation != null) {
            float distance = currentLocation.distanceTo(targetLocation);
            CompassUtils.displayDistance(activity, distance, levelDistance, gameConfiguration, "[]");
        }
    }

}
