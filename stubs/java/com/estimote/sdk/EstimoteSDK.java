/*
 * Stand-in for the Estimote Android SDK (com.estimote.sdk, 0.x API), written from this app's calls.
 * It performs no Bluetooth scanning: see BeaconManager.
 */
package com.estimote.sdk;

import android.content.Context;

/**
 * SDK set-up: keeps the application context and the Estimote Cloud credentials. This stand-in makes
 * no cloud calls, so they are only stored.
 */
public class EstimoteSDK {

    private static Context applicationContext;
    private static String appId;
    private static String appToken;

    private EstimoteSDK() {
    }

    /**
     * Stores the application context and the cloud app id and token.
     */
    public static void initialize(Context context, String appId, String appToken) {
        EstimoteSDK.applicationContext = context.getApplicationContext();
        EstimoteSDK.appId = appId;
        EstimoteSDK.appToken = appToken;
    }
}
