/*
 * Finds one configured iBeacon by Estimote ranging and reports its smoothed distance. onResume
 * builds a region from the level's beacon UUID, creates the BeaconManager with this object as
 * ranging listener, and starts ranging once the service connects; onPause stops ranging and
 * disconnects. Each ranging result is searched for the beacon matching UUID, major and minor, and
 * its computed accuracy is smoothed and sent to the detect listener.
 */
package com.fenvovio.treasurehunt.beacon;

import android.app.Activity;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.fenvovio.treasurehunt.dto.BeaconParamsDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.MovingAverageFilter;

import java.util.List;
import java.util.UUID;

public class EstimoteBeaconImpl implements IBeacon, BeaconManager.RangingListener {
    private BeaconManager beaconManager;
    private static final int FORE_GROUND_SCAN_PERIOD = 2000;
    private ScreenConfigDto dto;
    private Region estimoteRegions;
    private OnbeaconDetectListener onbeaconDetectListener;
    private Activity activity;

    // moving average over the last readings to smooth the distance
    private MovingAverageFilter filter = new MovingAverageFilter(3);

    public EstimoteBeaconImpl() {
    }

    @Override
    public void onResume(Activity activity,
                         OnbeaconDetectListener onbeaconDetectListener,
                         ScreenConfigDto dto) {
        this.activity = activity;
        this.dto = dto;
        this.onbeaconDetectListener = onbeaconDetectListener;


        // The region filters by UUID only; major and minor are checked per beacon in
        // onBeaconsDiscovered.
        estimoteRegions = new Region("rid", getUUID(dto), null, null);
        setUpBeaconManager();
        startScanning();
    }

    /**
     * If the configured id is not a valid UUID string, a fixed constant UUID is used so the region
     * can still be built instead of throwing.
     */
    private UUID getUUID(ScreenConfigDto dto) {
        UUID beaconIdentity = null;
        try {
            beaconIdentity = UUID.fromString(dto.getBeaconId());
        } catch (Exception e) {
            beaconIdentity = UUID
                    .fromString("00000000-0000-0000-0000-000000000000");
        }
        return beaconIdentity;
    }

    @Override
    public void onPause() {
        if (beaconManager != null) {
            beaconManager.stopRanging(estimoteRegions);
            beaconManager.disconnect();
        }
    }


    private void setUpBeaconManager() {
		/*
         * Creates manager instance and configures foreground scanning.
		 */
        beaconManager = new BeaconManager(activity);
        // Scan 2000 ms, then wait 1000 ms, between foreground ranging cycles.
        beaconManager.setForegroundScanPeriod(FORE_GROUND_SCAN_PERIOD, 1000);
        beaconManager.setRangingListener(this);
    }

    private void startScanning() {
		/*
		 * Connects to service and starts ranging.
		 */
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {

            @Override
            public void onServiceReady() {
                try {
                    beaconManager.startRanging(estimoteRegions);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    @Override
    public void onBeaconsDiscovered(Region region, List<Beacon> list) {
        // Only the first beacon matching UUID (case-insensitively), major and minor is used; the
        // method returns after it even if its reading was dropped.
        if (list.size() > 0) {
            for (Beacon beacon : list) {
                if (((beacon.getProximityUUID().toString())
                        .equalsIgnoreCase(dto.getBeaconId()))
                        && (beacon.getMajor() == dto.getBeaconMajorVersion())
                        && (beacon.getMinor() == dto.getBeaconMinorVersion())) {
                    BeaconParamsDto beaconParams = new BeaconParamsDto();
                    float accuracy = (float) Utils.computeAccuracy(beacon);
                    String proximity = Utils.computeProximity(beacon).toString();
                    // NaN readings are skipped so they never enter the moving average; the filter
                    // lives as long as this instance, which BeaconsManager replaces on each
                    // resume, so smoothing restarts after a pause.
                    if (!Float.isNaN(accuracy)) {
                        beaconParams.setProximity(proximity);
                        beaconParams.setDistance(filter.compute(accuracy));
                        beaconParams.setPower(beacon.getMeasuredPower());
                        beaconParams
                                .setProximityUUID(beacon.getProximityUUID()
                                        .toString());

                        onbeaconDetectListener
                                .onBeaconDetectSuccess(beaconParams);

                    }
                    return;
                }
            }
        }
    }
}
