/*
 * Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x API), written from this app's calls.
 * It performs no Bluetooth scanning: it reports the beacons and nearables handed to
 * setSimulatedBeacons / setSimulatedNearables (by a test or the app's start-up), once per scan cycle.
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ranges beacons and discovers nearables. After {@link #connect(ServiceReadyCallback)} the callback
 * runs on the main looper; while ranging or discovery is on, the listeners are called on the main
 * looper at the end of every scan period (scan time plus wait time) with the simulated devices in
 * range (an empty list when there are none).
 */
public class BeaconManager {

    /** Told the beacons of a ranged region found in one scan cycle. */
    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    /** Told the nearables found in one scan cycle. */
    public interface NearableListener {
        void onNearablesDiscovered(List<Nearable> nearables);
    }

    /** Told when the scanning service is ready. */
    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static final long DEFAULT_SCAN_MILLIS = 1000;

    private static volatile List<Beacon> simulatedBeacons = Collections.emptyList();
    private static volatile List<Nearable> simulatedNearables = Collections.emptyList();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private long scanMillis = DEFAULT_SCAN_MILLIS;
    private long waitMillis;
    private RangingListener rangingListener;
    private NearableListener nearableListener;
    private boolean connected;
    private boolean discoveringNearables;
    private boolean cycleScheduled;

    private final Runnable scanCycle = new Runnable() {
        @Override
        public void run() {
            cycleScheduled = false;
            if (!connected || (rangedRegions.isEmpty() && !discoveringNearables)) {
                return;
            }
            if (rangingListener != null) {
                for (Region region : new ArrayList<Region>(rangedRegions)) {
                    List<Beacon> found = new ArrayList<Beacon>();
                    for (Beacon beacon : simulatedBeacons) {
                        if (region.contains(beacon)) {
                            found.add(beacon);
                        }
                    }
                    rangingListener.onBeaconsDiscovered(region, found);
                }
            }
            if (discoveringNearables && nearableListener != null) {
                nearableListener.onNearablesDiscovered(new ArrayList<Nearable>(simulatedNearables));
            }
            scheduleCycle();
        }
    };

    public BeaconManager(Context context) {
    }

    /**
     * Sets the beacons in range of every BeaconManager, replacing the previous ones.
     */
    public static void setSimulatedBeacons(List<Beacon> beacons) {
        simulatedBeacons = Collections.unmodifiableList(new ArrayList<Beacon>(beacons));
    }

    /**
     * Sets the nearables in range of every BeaconManager, replacing the previous ones.
     */
    public static void setSimulatedNearables(List<Nearable> nearables) {
        simulatedNearables = Collections.unmodifiableList(new ArrayList<Nearable>(nearables));
    }

    /**
     * Sets the foreground scan time and the wait time between scans, in milliseconds.
     */
    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        this.scanMillis = scanPeriodMillis;
        this.waitMillis = waitTimeMillis;
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public void setNearableListener(NearableListener listener) {
        this.nearableListener = listener;
    }

    /**
     * Connects to the scanning service; the callback runs on the main looper.
     */
    public void connect(final ServiceReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callback.onServiceReady();
            }
        });
    }

    /**
     * Starts ranging the region; results arrive through the ranging listener.
     */
    public void startRanging(Region region) throws RemoteException {
        if (!connected) {
            throw new RemoteException("BeaconManager is not connected");
        }
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
        scheduleCycle();
    }

    /** Stops ranging the region. */
    public void stopRanging(Region region) {
        rangedRegions.remove(region);
    }

    /**
     * Starts nearable discovery; results arrive through the nearable listener.
     */
    public void startNearableDiscovery() {
        discoveringNearables = true;
        scheduleCycle();
    }

    /** Stops all scanning and disconnects from the service. */
    public void disconnect() {
        connected = false;
        discoveringNearables = false;
        rangedRegions.clear();
        handler.removeCallbacksAndMessages(null);
        cycleScheduled = false;
    }

    private void scheduleCycle() {
        if (!cycleScheduled) {
            cycleScheduled = true;
            handler.postDelayed(scanCycle, scanMillis + waitMillis);
        }
    }
}
