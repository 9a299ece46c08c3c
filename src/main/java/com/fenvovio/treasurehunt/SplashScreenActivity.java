/*
 * Shows a splash screen that stores the device's latitude and longitude in shared preferences,
 * fetches the game list and opens GameSelectActivity. If no restoration dialog is showing,
 * onCreate calls enableEvents, which arms an 8-second timer and a tap handler; either one leads to
 * getCurrentLocationWithPermission. Once permission is held, getCurrentLocation uses the last best
 * location if there is one. Otherwise it listens through the compass manager behind a spinner, and
 * a 20-second timer offers a retry or a fallback to 0.0 coordinates. splashHandler holds both
 * timers and cleanUpCompassResources clears them, while the completed flag makes startGame open
 * game selection only once.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * {@link UiUtils#updateLanguageConfiguration} is called in onCreate,
 * before the layout is set.
 */
public class SplashScreenActivity extends BaseStartGameActivity implements CompassManager.OnChangedListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the location permission, also tying the annotated
     * getCurrentLocationWithPermission to a grant.
     */
    private static final int RC_LOCATION = 0;
    /**
     * Matched in onActivityResult, so coming back from the GPS settings with GPS on arms the timer
     * and tap handler.
     */
    private final static int GPS_ENB_REQUEST_CODE = 999;
    private SharedPreferences sharedPreferences;
    private CompassManager compassManager;
    private SensorManager sensorManager;
    private ProgressDialog progressDialog;
    /**
     * Holds both the 8-second start and the 20-second timeout; removeCallbacksAndMessages(null)
     * clears both at once.
     */
    private Handler splashHandler = new Handler();
    private SearchParamDto searchParamDto;
    private ITreasureHuntAdapter treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(this);
    /**
     * Set by the first startGame so a later game-list result cannot open GameSelectActivity a
     * second time.
     */
    private boolean completed = false;
    /**
     * The fine-location permission that EasyPermissions checks and requests.
     */
    private String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        UiUtils.updateLanguageConfiguration(this);

        UiUtils.resetGlobalFinish(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        searchParamDto = new SearchParamDto();

        sharedPreferences = SharedPreferenceFactory
                .getDefaultSharedPreferences(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        compassManager = new CompassManager(this, sensorManager);

        // Because isStartCheckRequired returns false here, only a showing restoration dialog stops
        // the timer and tap handler from being armed.
        if ((restrorationPopUpDialog == null || !restrorationPopUpDialog.isShowing())
                && (gpsEnabled || !isStartCheckRequired())) {
            enableEvents();
        }

    }

    /**
     * Starts the location lookup after 8 seconds.
     */
    private void splashTimer() {
        // The lookup starts by itself after 8000 ms; moveNext lets a tap start it sooner instead.
        splashHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getCurrentLocationWithPermission();
            }

        }, 8000);

    }

    /**
     * Starts the location lookup on tap, in place of the pending 8 second start.
     */
    public void moveNext() {
        findViewById(R.id.parentLayout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Clears the pending 8-second start first, so the lookup does not also run
                        // when the timer fires.
                        splashHandler.removeCallbacksAndMessages(null);
                        getCurrentLocationWithPermission();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates, clears both timers and dismisses any spinner when the screen
        // goes away.
        cleanUpCompassResources(true);
    }

    private void moveToGameListing() {
        UiUtils.dismissProgressDialog(this, progressDialog);
        // Sends the current language and a fresh, unfilled SearchParamDto; the result reaches
        // AsyncProgressTrack.startGame.
        treasureHuntAdapter.getGames(UiUtils.getLanguage(this), new AsyncProgressTrack(this), searchParamDto);
    }

    public void getCurrentLocation() {
        final Location location = compassManager.getLastBestLocation();

        if (location != null) {
            // Coordinates are stored as strings built by concatenation, so 12.5 is stored as
            // "12.5"; commit writes at once.
            sharedPreferences.edit()
                    .putString(SharedPreferenceKeys.latitude.toString(),
                            location.getLatitude() + "").commit();

            sharedPreferences.edit()
                    .putString(SharedPreferenceKeys.longitude.toString(), location.getLongitude() + "")
                    .commit();

            moveToGameListing();
        } else {
            // The timeout is armed before listening starts, so a missing fix leads to the retry
            // dialog after 20 seconds.
            startCurrentLocationNotAvailableTimer();
            progressDialog = new ProgressDialog(this, R.style.CustomDialog);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.loading));
            // onLocationChanged receives updates only after this listener is registered.
            compassManager.addOnChangedListener(this);
            progressDialog.show();
            compassManager.start();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface arg0) {
                    cleanUpCompassResources(true);
                }
            });
        }
    }

    /**
     * Passing false keeps the spinner showing; onLocationChanged does this and lets
     * moveToGameListing dismiss it. Every call also clears every pending post on splashHandler.
     */
    public void cleanUpCompassResources(boolean cancelProgressDialog) {
        if (cancelProgressDialog) {
            UiUtils.dismissProgressDialog(this, progressDialog);
        }
        splashHandler.removeCallbacksAndMessages(null);
        compassManager.removeOnChangedListener(this);
        compassManager.stop();
    }

    /**
     * Shows a retry dialog if the location is not obtained in 20 seconds (20000ms).
     */
    public void startCurrentLocationNotAvailableTimer() {
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops listening and dismisses the spinner before asking the player what to do.
                cleanUpCompassResources(true);
                AlertDialog.Builder confirmPopup = new AlertDialog.Builder(SplashScreenActivity.this);
                confirmPopup.setTitle(R.string.current_loc);
                confirmPopup.setMessage(R.string.current_loc_failure).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // OK restarts the whole lookup, including a new 20-second timeout
                                // when no last location is known.
                                getCurrentLocationWithPermission();
                            }
                        })
                        .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Cancel stores "0.0", which is what 0.0f + "" yields, for both
                                // coordinates and goes on to the game list.
                                sharedPreferences.edit()
                                        .putString(SharedPreferenceKeys.latitude.toString(), 0.0f + "").commit();

                                sharedPreferences.edit()
                                        .putString(SharedPreferenceKeys.longitude.toString(), 0.0f + "")
                                        .commit();
                                cleanUpCompassResources(true);
                                moveToGameListing();
                            }
                        });
                AlertDialog alert = confirmPopup.create();
                try {
                    alert.show();
                } catch (final Exception e) {
                    // To handle below exception
                    // android.view.WindowManager$BadTokenException: Unable to
                    // add window -- token android.os.BinderProxy@40534358 is
                    // not valid; is your activity running?
                }
            }
        }, 20000);
    }

    @Override
    public void onAccuracyChanged(final CompassManager compass) {
        //no op
    }

    @Override
    public void onLocationChanged(final CompassManager compass) {
        // Stops listening after the first fix but keeps the spinner up until moveToGameListing
        // dismisses it.
        cleanUpCompassResources(false);
        final Location location = compass.getLocation();


        sharedPreferences.edit()
                .putString(SharedPreferenceKeys.latitude.toString(),
                        location.getLatitude() + "").commit();


        sharedPreferences
                .edit()
                .putString(
                        SharedPreferenceKeys.longitude.toString(),
                        location
                                .getLongitude() + "")
                .commit();
        GetAllGamesAsyncTracker getAllGamesAsyncTracker = new AsyncProgressTrack(this);
        getAllGamesAsyncTracker.setProgressDialog(progressDialog);
        moveToGameListing();
    }

    @Override
    public void onOrientationChanged(final CompassManager compass) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result from the GPS settings request is handled; another request code is
        // ignored.
        if (requestCode == GPS_ENB_REQUEST_CODE) {
            LocationManager locationManager
                    = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);
            if ((locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER))) {
                enableEvents();
            }
        }
    }

    @Override
    public boolean isStartCheckRequired() {
        // Returning false lets onCreate arm the events whether or not GPS was found enabled.
        return false;
    }

    @Override
    public void enableEvents() {
        // The timer and tap handler run side by side; a tap clears the timer, and the timer leaves
        // the tap handler in place.
        splashTimer();
        moveNext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // BaseStartGameActivity hands the result to EasyPermissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * EasyPermissions calls this method again when RC_LOCATION is granted, so the lookup continues
     * after the player accepts.
     */
    @AfterPermissionGranted(RC_LOCATION)
    private void getCurrentLocationWithPermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            getCurrentLocation();
        } else {
            // Shows the rationale message and asks the system; the answer comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.location_permission_message), RC_LOCATION, permissions);
        }
    }

    /**
     * The lookup is started by the annotated getCurrentLocationWithPermission, so a grant starts
     * it once.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops listening, clears both timers and dismisses the spinner, so no
        // retry dialog appears while paused.
        cleanUpCompassResources(true);
    }

    /**
     * Game-list callback whose startGame opens game selection with the fetched games.
     */
    private class AsyncProgressTrack extends GetAllGamesAsyncTracker {
        public AsyncProgressTrack(Activity activity) {
            super(activity);
        }

        @Override
        public void startGame(GamesDto gamesDto) {
            if (!completed) {
                completed = true;
                Intent intent = new Intent(SplashScreenActivity.this, GameSelectActivity.class);
                // The fetched games travel to GameSelectActivity as an intent extra under the
                // gameList key.
                intent.putExtra(IntentKeys.gameList.toString(), gamesDto);
                startActivity(intent);
                // Finishes the splash after the transition, so back does not return to it.
                ActivityCompat.finishAfterTransition(SplashScreenActivity.this);
            }
        }
    }
}
