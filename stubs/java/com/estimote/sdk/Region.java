/*
 * Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x API), written from this app's calls.
 * It performs no Bluetooth scanning: see BeaconManager.
 */
package com.estimote.sdk;

import java.util.UUID;

/**
 * Beacon region: a proximity UUID and optional major and minor; null matches any value.
 */
public class Region {

    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    /** Returns true when the beacon lies in this region. */
    boolean contains(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equals(beacon.getProximityUUID()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public String toString() {
        return "Region[" + identifier + ", " + proximityUUID + ", " + major + ", " + minor + "]";
    }
}
