/*
 * Finds one configured Estimote nearable and reports a coarse distance from its proximity zone.
 * onResume initialises the Estimote SDK with the app id and token from string resources, creates
 * the BeaconManager, and starts nearable discovery once the service connects; onPause disconnects
 * it. Each discovery result is searched for the nearable whose identifier matches the level's
 * beacon id.
 */
package com.fenvovio.treasurehunt.beacon;

import android.app.Activity;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.Nearable;
import com.estimote.sdk.Utils;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.BeaconProximityKeys;
import com.fenvovio.treasurehunt.dto.BeaconParamsDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;

import java.util.List;

public class EstimoteNearableImpl implements IBeacon, BeaconManager.NearableListener {
    private BeaconManager beaconManager;
    private ScreenConfigDto dto;
    private static final int FORE_GROUND_SCAN_PERIOD = 2000;
    private OnbeaconDetectListener onbeaconDetectListener;
    private Activity activity;
    private String proximity;

    public EstimoteNearableImpl() {
    }

    @Override
    public void onResume(Activity activity,
                         OnbeaconDetectListener onbeaconDetectListener,
                         ScreenConfigDto dto) {
        // SDK initialisation uses this activity and runs before the BeaconManager is built.
        this.activity = activity;

        // Initialize Estimote SDK
        EstimoteSDK.initialize(activity,
                activity.getString(R.string.estimote_appid),
                activity.getString(R.string.estimote_tokenid));
        this.dto = dto;
        this.onbeaconDetectListener = onbeaconDetectListener;
        beaconManager = new BeaconManager(this.activity);
        // Same 2000 ms scan and 1000 ms wait cycle as the ranging scanner.
        beaconManager.setForegroundScanPeriod(FORE_GROUND_SCAN_PERIOD, 1000);
        startScanning();
    }

    private void startScanning() {
        // The listener is registered before connect, so it is in place when discovery starts in
        // the service-ready callback.
        beaconManager.setNearableListener(this);
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // Nearable discovery
                beaconManager.startNearableDiscovery();
            }
        });
    }

    @Override
    public void onPause() {
        if (beaconManager != null) {
            beaconManager.disconnect();
        }
    }

    @Override
    public void onNearablesDiscovered(List<Nearable> list) {
        if (list.size() > 0) {
            for (Nearable nearable : list) {
                // Identifiers are compared case-insensitively, and only the first match is
                // reported because of the break after it.
                if (nearable.identifier.equalsIgnoreCase(dto.getBeaconId())) {
                    proximity = Utils.computeProximity(nearable).toString();
                    BeaconParamsDto beaconParams = new BeaconParamsDto();
                    beaconParams.setPower(nearable.power.powerInDbm);
                    beaconParams.setProximityUUID(nearable.identifier);
                    // The SDK proximity name must match a BeaconProximityKeys constant or valueOf
                    // throws IllegalArgumentException.
                    BeaconProximityKeys beaconProximity = BeaconProximityKeys
                            .valueOf(proximity);
                    // Zones map to fixed distances: a NEAR nearable reports 8, which
                    // BeaconsManager then uses as the indicator radius; a zone not listed sets no
                    // distance.
                    switch (beaconProximity) {
                        case IMMEDIATE:
                            beaconParams.setDistance(4);
                            break;
                        case NEAR:
                            beaconParams.setDistance(8);

                            break;
                        case FAR:
                            beaconParams.setDistance(10);

                            break;

                        default:
                            break;
                    }
                    onbeaconDetectListener.onBeaconDetectSuccess(beaconParams);
                    break;
                }
            }
        }
    }
}
