/*
 * Delivers location fixes to a LocationChangeListener, using the fused provider when Google Play
 * services are available and the platform LocationManager otherwise, with this one object acting
 * as callback for both. startListener first forwards a recent cached fix, then registers for
 * periodic updates; stopListener unregisters and cancels the timer. Each fix is kept in a shared
 * field and may start a background geocode that saves the country name to shared preferences. When
 * built with a timer, a main-thread task re-registers every so often with a changed interval until
 * two hours pass or the app stops running.
 */
package com.fenvovio.treasurehunt.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyLocationManager extends LocationCallback implements LocationListener {

    /**
     * A fix whose accuracy is under this many meters counts as a good signal and sets
     * locationRecieved.
     */
    private static final int GPS_SIGNAL_WEAK_THRESHOLD = 20;
    /**
     * Cached fixes older than this are ignored when seeding or choosing a last known location.
     */
    private static final long MAX_LOCATION_AGE_MILLIS = 30 * 60 * 1000; //30 minutes
    private static final long METERS_BETWEEN_LOCATIONS = 0; // 0 meters
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 5000;
    private static final int UPDATE_INTERVAL_LONG_IN_MILLISECONDS = 2 * 60 * 1000;
    private static final int MAXIMUM_GAME_TIME = 2 * 60 * 60 * 1000;
    private static final int TIMER_UPDATE_INTERVAL = 10 * 1000;
    private final SharedPreferences sharedPreferences;
    private LocationChangeListener listener;
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private Context context;
    private Location location;
    /**
     * Starts at the constructor value and is rewritten by LocationTimer; it only takes effect once
     * restartListener re-registers.
     */
    private long updateInterval;
    private boolean isPlayServicesInstalled;
    private Thread countryNameFetcher;
    /**
     * Runs LocationTimer on the main thread; stopTimer cancels it and sets it to null.
     */
    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    private long startTime;
    /**
     * Set by an accurate fix and never cleared here, so once true the timer keeps lengthening the
     * interval.
     */
    private boolean locationRecieved;
    /**
     * Starts at 0, so the first timer check always counts as overdue and restarts the listener.
     */
    private long lastUpdate;

    public MyLocationManager(Context context, LocationChangeListener listener, long updateInterval) {
        this.listener = listener;
        this.context = context;
        this.updateInterval = updateInterval;
        // Checked once here; every later registration and removal branches on this flag, so both
        // paths stay consistent.
        isPlayServicesInstalled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(context);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public MyLocationManager(Context context, LocationChangeListener listener, boolean startTimer) {
        this(context, listener, UPDATE_INTERVAL_IN_MILLISECONDS);
        startTime = System.currentTimeMillis();
        // The first timer check runs 10 s after construction, when the timer is asked for.
        if (startTimer) {
            timerTimeout.postDelayed(new LocationTimer(), TIMER_UPDATE_INTERVAL);
        }
    }

    public MyLocationManager(Context context, LocationChangeListener listener) {
        this(context, listener, UPDATE_INTERVAL_IN_MILLISECONDS);
    }

    /**
     * Drops every pending timer run; nulling the handler makes repeated calls do nothing.
     */
    public void stopTimer() {
        if (timerTimeout != null) {
            timerTimeout.removeCallbacksAndMessages(null);
            timerTimeout = null;
        }
    }

    public void startListener() {
        if (isPlayServicesInstalled) {
            requestGooglePlayServicesLocationUpdate();
        } else {
            requestNativeLocationUpdate();
        }
    }


    /**
     * Stores the fix even when it is null or stale, but forwards it only if younger than 30
     * minutes, with its accuracy forced to 1000 m; because the listener is called directly, a
     * cached fix never sets locationRecieved.
     */
    private void notifyLastKnownLocation(Location location) {

        this.location = location;
        if (location != null) {
            if (System.currentTimeMillis() - location.getTime() < MAX_LOCATION_AGE_MILLIS) {
                location.setAccuracy(1000);//Marking the accuracy low because this might not be the last best location if verry old :-)
                listener.onLocationChanged(location);
                this.location = location;
                startFetchCountryName();
            }
        }
    }

    /**
     * Removal must use the same path the registration used, which the Play services flag
     * guarantees.
     */
    public void stopListener() {

        if (isPlayServicesInstalled) {
            fusedLocationProviderClient.removeLocationUpdates(this);
        } else {
            locationManager.removeUpdates(this);
        }
        stopTimer();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        Log.e("location-tag", "onLocationChanged");
        listener.onLocationChanged(location);
        if (location != null) {
            float accuracy = location.getAccuracy();
            // For example, an accuracy of 12 m sets the flag, while 35 m leaves it unchanged.
            if (accuracy < GPS_SIGNAL_WEAK_THRESHOLD)
                locationRecieved = true;
        }
        startFetchCountryName();
    }

    /**
     * Only one fetch thread exists at a time, and it is started only while the stored country is
     * still the "Unknown" default; the field is cleared only when a fetch finishes.
     */
    private void startFetchCountryName() {
        if (countryNameFetcher == null) {
            // The method reference resolves to the no-argument overload, which reads the location
            // field when the thread runs, not when it is created.
            countryNameFetcher = new Thread(this::populateCountryName);
            if (sharedPreferences.getString(SharedPreferenceKeys.country.toString(), "Unknown").equals("Unknown"))
                countryNameFetcher.start();
        }
    }

    /**
     * Runs off the main thread because Geocoder lookups block; it starts from UiUtils.getCountry's
     * value and saves only a result other than "Unknown".
     */
    private void populateCountryName(Location location) {
        if (location != null) {
            // The English locale makes the stored country name English whatever the device
            // language.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            String addressString = UiUtils.getCountry(context);
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // An address without a country name, as over water, keeps the stored country.
                if (addresses.size() > 0 && addresses.get(0).getCountryName() != null) {
                    addressString = addresses.get(0).getCountryName();
                }

            } catch (IOException e) {
                // On a failed lookup the starting value is kept and may still be saved.
                Log.e("Geocoder", e.getMessage());
            }
            if (!"Unknown".equals(addressString)) {
                Log.e("Geocoder", addressString);
                // commit writes synchronously, which is acceptable on this background thread.
                sharedPreferences.edit().putString(SharedPreferenceKeys.country.toString(), addressString).commit();
            }
        }
        // Cleared even when the location is null, so a later fix can start a new fetch.
        countryNameFetcher = null;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e("location-tag", "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("location-tag", "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("location-tag", "onStatusChanged");
    }

    /**
     * On the fused path this always returns null; otherwise it keeps, across all providers, the
     * most accurate fix younger than 30 minutes, and on success stores it and starts the country
     * lookup.
     */
    public Location getLastBestLocation() {
        Location bestLocation = null;
        if (!isPlayServicesInstalled) {
            float bestAccuracy = Float.MAX_VALUE;
            List<String> matchingProviders = locationManager.getAllProviders();
            for (String provider : matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();

                    // For example, a 10-minute-old fix at 15 m beats a 2-minute-old fix at 40 m; a
                    // 45-minute-old fix is skipped however accurate.
                    if (System.currentTimeMillis() - time < MAX_LOCATION_AGE_MILLIS && accuracy < bestAccuracy) {
                        bestLocation = location;
                        bestAccuracy = accuracy;
                    }
                }
            }
            if (bestLocation != null) {
                this.location = bestLocation;
                startFetchCountryName();
            }
        }
        return bestLocation;
    }


    private void requestGooglePlayServicesLocationUpdate() {
        // The cached fix arrives asynchronously, possibly after live updates have begun.
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    this.notifyLastKnownLocation(location);
                });
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A null Looper delivers callbacks on the calling thread's Looper, so this must run on a
        // thread that has one.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, this, null);

    }


    private void requestNativeLocationUpdate() {

        // Only the GPS provider's cached fix seeds the listener on this path.
        notifyLastKnownLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);

        // Only enabled providers that meet fine accuracy are registered; if none match, no updates
        // arrive.
        List<String> matchingProviders = locationManager.getProviders(criteria, true);
        for (String provider : matchingProviders) {
            Log.e("provider", "provider is : " + provider);
            // A minimum distance of 0 makes updates time-based only.
            locationManager.requestLocationUpdates(provider, updateInterval, METERS_BETWEEN_LOCATIONS, this, null);
        }
    }

    /**
     * Removing before requesting avoids a double registration and applies the current
     * updateInterval; it also re-sends the cached fix.
     */
    private void restartListener() {
        if (isPlayServicesInstalled) {
            fusedLocationProviderClient.removeLocationUpdates(this);
            requestGooglePlayServicesLocationUpdate();
        } else {
            locationManager.removeUpdates(this);
            requestNativeLocationUpdate();
        }
    }

    public void populateCountryName() {
        this.populateCountryName(location);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // The fused result is passed to the shared handler so both paths update state the same
        // way.
        if (locationResult != null)
            onLocationChanged(locationResult.getLastLocation());
    }


    /**
     * Reposts itself every 10 s while running; each run either ends the timer or may re-register
     * with a new interval.
     */
    private final class LocationTimer implements Runnable {

        @Override
        public void run() {
            long systemTime = System.currentTimeMillis();

            Log.e("location-timer", "timer is active");
            // Returning without reposting ends the timer for good once two hours pass or the app
            // is no longer running.
            if (systemTime - startTime > MAXIMUM_GAME_TIME || !UiUtils.isAppRunning(context)) {
                Log.e("location-timer", "game over");
            } else {
                long timePassedSinceLastUpdate = systemTime - lastUpdate;
                // For example, with a 20000 ms interval and checks every 10 s, a restart happens
                // only once more than 20000 ms have passed since the last one.
                if (timePassedSinceLastUpdate > updateInterval) {
                    lastUpdate = systemTime;
                    if (locationRecieved) {
                        Log.e("location-timer", "Relax Every thing under control");
                        // After an accurate fix the interval doubles on each restart: 5000, 10000,
                        // 20000 ms and so on.
                        updateInterval = updateInterval + updateInterval;
                        restartListener();
                    } else {
                        // Without an accurate fix the interval alternates between 5 s and 2 min;
                        // any other value, such as a doubled one, resets to 5 s.
                        if (updateInterval == UPDATE_INTERVAL_IN_MILLISECONDS) {
                            updateInterval = UPDATE_INTERVAL_LONG_IN_MILLISECONDS;
                        } else {
                            updateInterval = UPDATE_INTERVAL_IN_MILLISECONDS;
                        }
                        Log.e("location-timer", "oh no!! not good conserve battery" + updateInterval);
                        restartListener();
                    }
                } else {
                    Log.e("location-timer", "ignore request");
                }

                timerTimeout.postDelayed(this, TIMER_UPDATE_INTERVAL);
            }
        }

    }

}
