/*
 * Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x API), written from this app's calls.
 * It performs no Bluetooth scanning: see BeaconManager.
 */
package com.estimote.sdk;

/**
 * Estimote sticker (nearable): its identifier, broadcasting power and received signal strength.
 */
public class Nearable {

    /**
     * Broadcasting power levels of a nearable, in dBm.
     */
    public enum BroadcastingPower {
        LEVEL_1(-30), LEVEL_2(-20), LEVEL_3(-16), LEVEL_4(-12), LEVEL_5(-8), LEVEL_6(-4), LEVEL_7(0), LEVEL_8(4);

        public final int powerInDbm;

        BroadcastingPower(int powerInDbm) {
            this.powerInDbm = powerInDbm;
        }
    }

    public final String identifier;
    public final BroadcastingPower power;
    /** Received signal strength, in dBm; 0 means no reading. */
    public final int rssi;

    public Nearable(String identifier, BroadcastingPower power, int rssi) {
        this.identifier = identifier;
        this.power = power;
        this.rssi = rssi;
    }
}
