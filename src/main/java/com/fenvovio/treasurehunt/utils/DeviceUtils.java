package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Device identification for the statistics records.
 */
public class DeviceUtils {

    /**
     * The device's Settings.Secure.ANDROID_ID.
     */
    public static String getDeviceUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
