package com.fenvovio.treasurehunt.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

/**
 * Detection of the ARC Welder (App Runtime for Chrome) emulator, which reports "chromium" as
 * its brand and manufacturer and runs the app in a window smaller than the screen.
 */
public class EmulatorUtils {

    private static final String ARC_BRAND = "chromium";

    /**
     * True when the app runs on ARC Welder.
     */
    public static boolean isARCWelderEmulator() {
        return ARC_BRAND.equalsIgnoreCase(Build.BRAND) || ARC_BRAND.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * {left, top} offset in pixels of the activity's window on the ARC Welder screen, so raw
     * screen coordinates can be mapped into the window; {0, 0} elsewhere.
     */
    public static int[] getPaddingInEmulator(Activity activity) {
        if (!isARCWelderEmulator()) {
            return new int[]{0, 0};
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return new int[]{frame.left, frame.top};
    }
}
