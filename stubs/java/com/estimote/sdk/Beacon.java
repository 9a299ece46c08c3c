/*
 * Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x API), written from this app's calls.
 * It performs no Bluetooth scanning: see BeaconManager.
 */
package com.estimote.sdk;

import java.util.UUID;

/**
 * One iBeacon advertisement: identity (UUID, major, minor), the calibrated power at 1 m and the
 * received signal strength, both in dBm.
 */
public class Beacon {

    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /** Calibrated signal strength at 1 m, in dBm. */
    public int getMeasuredPower() {
        return measuredPower;
    }

    /** Received signal strength, in dBm; 0 means no reading. */
    public int getRssi() {
        return rssi;
    }
}
