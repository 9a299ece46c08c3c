/*
 * Runs the start-of-game check and, if the user agrees, resumes the activity that was saved
 * earlier. The check only runs when a subclass returns true from isStartCheckRequired. It first
 * makes sure the GPS provider is on, showing a settings prompt until it is. It then calls
 * goToNextActivity, which offers to restore the saved activity. Restoring needs fine-location
 * permission, requested through EasyPermissions. The saved class is then started with the bundle
 * stored in SQLite. Declining clears the saved name and marks the game ended. activityName and
 * sharedPreferences are set only inside the onCreate check, and both later paths read them.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.io.Serializable;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseStartGameActivity extends BaseSummaryActivity {

    /**
     * Field-initialised with this activity as context; on restore it supplies the bundle state
     * passed to the resumed activity.
     */
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Lets onActivityResult recognise the return from the location settings screen.
     */
    private static final int GPS_ENB_REQUEST_CODE = 999;

    private static final int RC_LOCATION = 0;

    protected boolean gpsEnabled;
    /**
     * Kept so subclasses can reach the restore dialog after it is shown.
     */
    protected AlertDialog restrorationPopUpDialog;

    /**
     * Fully qualified class name of the saved activity, later passed to Class.forName; null means
     * there is nothing to restore.
     */
    private String activityName;

    private SharedPreferences sharedPreferences;

    private StatisticsManager statisticsManager = new StatisticsManager(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, in which case none of the fields below are set and no restore is
        // offered.
        if (isStartCheckRequired()) {
            sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);
            statisticsManager.startService();
            // A missing key yields null, which goToNextActivity treats as no saved game.
            activityName = sharedPreferences.getString(SharedPreferenceKeys.currentActivity.toString(), null);
            final LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                showGpsNotEnabledMessage();
            } else {
                goToNextActivity();
            }
        }
    }

    // adding Gps message dialog box if GPS is disabled in android settings
    public void showGpsNotEnabledMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_network_not_enabled));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, GPS_ENB_REQUEST_CODE);
            }
        });
        // The dialog has no cancel path, so the only way on is through the settings screen.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the provider is queried again, and the prompt repeats until GPS
        // is on.
        if (requestCode == GPS_ENB_REQUEST_CODE) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                showGpsNotEnabledMessage();
            } else {
                goToNextActivity();
            }
        }
    }

    /**
     * Empty hook, called after the user declines to restore; subclasses override it.
     */
    public void enableEvents() {
    }

    public boolean isStartCheckRequired() {
        return false;
    }

    /**
     * If a saved activity exists, asks the user whether to restore it; otherwise the game is marked as ended.
     */
    public void goToNextActivity() {
        if (activityName != null) {
            alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.game_restart_title));
            // Neither button can be skipped because the dialog is not cancelable.
            alertDialogBuilder.setMessage(getResources().getString(R.string.game_restart_text)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    getCurrentLocationWithPermission();
                }
            })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Removes the saved name synchronously, so the next start reads null
                            // and does not offer a restore again.
                            sharedPreferences.edit().remove(SharedPreferenceKeys.currentActivity.toString()).commit();
                            statisticsManager.updateGameEndedFlag();
                            enableEvents();
                        }
                    });
            final AlertDialog alert = alertDialogBuilder.create();
            restrorationPopUpDialog = alert;
            alert.show();
        } else {
            statisticsManager.updateGameEndedFlag();
        }
    }

    /**
     * Common method for re-directing to a activity
     *
     * @param savedInstanceState
     */
    private void gotoActivity(final Class<? extends Activity> activityClass, final Bundle savedInstanceState) {
        // Copies every key of the bundle into the intent as an extra. Each value must be
        // Serializable or null, or the cast throws ClassCastException.
        final Intent intent = new Intent(this, activityClass);

        if (savedInstanceState != null) {
            final Set<String> keyData = savedInstanceState.keySet();
            for (final String keyName : keyData) {
                intent.putExtra(keyName, (Serializable) savedInstanceState.get(keyName));
            }
        }

        startActivity(intent);
        // Finishes this activity once the new one starts, so Back does not return to it.
        ActivityCompat.finishAfterTransition(this);
    }

    private String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,

    };

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_LOCATION)
    private void getCurrentLocationWithPermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            try {

                UiUtils.resetGlobalFinish(this);
                // A saved name with no matching class is only logged, and the user stays on this
                // screen.
                gotoActivity((Class<? extends Activity>) Class.forName(activityName), sqlLiteAccess.getActivityBundleState());

            } catch (final ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Shows the rationale string and asks for permission; a grant re-enters this method
            // through the annotation.
            EasyPermissions.requestPermissions(BaseStartGameActivity.this, getResources().getString(R.string.location_permission_message), RC_LOCATION, permissions);
        }
    }
}
