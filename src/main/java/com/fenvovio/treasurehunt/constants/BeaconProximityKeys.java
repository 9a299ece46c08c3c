package com.fenvovio.treasurehunt.constants;

/**
 * Beacon proximity ranges; the names equal the Estimote SDK proximity names parsed with valueOf.
 */
public enum BeaconProximityKeys {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
