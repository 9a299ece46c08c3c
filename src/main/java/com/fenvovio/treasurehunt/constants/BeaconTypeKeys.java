package com.fenvovio.treasurehunt.constants;

/**
 * Beacon kinds of a beacon level; the names are the beacon type strings of the game JSON.
 */
public enum BeaconTypeKeys {
    Nearable,
    Proximity
}
