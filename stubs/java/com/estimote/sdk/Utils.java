/*
 * Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x API), written from this app's calls.
 * It performs no Bluetooth scanning: see BeaconManager.
 */
package com.estimote.sdk;

/**
 * Distance estimates from signal strength with the log-distance path-loss model:
 * {@code d = 10 ^ ((power at 1 m - rssi) / (10 * n))} metres, n = 2 (free space).
 */
public class Utils {

    /** Coarse distance classes. */
    public enum Proximity {
        IMMEDIATE, NEAR, FAR, UNKNOWN
    }

    private static final double PATH_LOSS_EXPONENT = 2.0;
    /** Loss in dB over the first metre at 2.4 GHz; gives a nearable's power at 1 m. */
    private static final int LOSS_AT_ONE_METRE = 41;
    private static final double IMMEDIATE_LIMIT = 0.5;
    private static final double NEAR_LIMIT = 3.0;

    private Utils() {
    }

    /**
     * Estimated distance to the beacon in metres, or NaN when there is no signal reading.
     */
    public static double computeAccuracy(Beacon beacon) {
        return distance(beacon.getMeasuredPower(), beacon.getRssi());
    }

    /** Proximity class of the beacon's estimated distance. */
    public static Proximity computeProximity(Beacon beacon) {
        return proximity(computeAccuracy(beacon));
    }

    /** Proximity class of the nearable's estimated distance. */
    public static Proximity computeProximity(Nearable nearable) {
        return proximity(distance(nearable.power.powerInDbm - LOSS_AT_ONE_METRE, nearable.rssi));
    }

    private static double distance(int powerAtOneMetre, int rssi) {
        if (rssi == 0) {
            return Double.NaN;
        }
        return Math.pow(10.0, (powerAtOneMetre - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    private static Proximity proximity(double distance) {
        if (Double.isNaN(distance) || distance < 0) {
            return Proximity.UNKNOWN;
        }
        if (distance < IMMEDIATE_LIMIT) {
            return Proximity.IMMEDIATE;
        }
        if (distance <= NEAR_LIMIT) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
