package com.fenvovio.treasurehunt.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.GameConfigDto;

/**
 * Helpers of the compass and beacon screens: distance text, GPS accuracy indicator, Bluetooth
 * checks, and the compass popups ({@link CompassPopupManager}).
 */
public class CompassUtils {

    /** Placeholder in the game's distance text that is replaced by the distance. */
    private static final String DISTANCE_PLACEHOLDER = "[]";

    /**
     * Shows text in textView with "[]" replaced by the distance (metres below 1000, kilometres
     * with one decimal from 1000 on), in the game's compass distance colour when it has one. An
     * empty text shows the distance alone; a null textView is skipped.
     */
    public static void displayDistance(Context context, float distanceInMeters, TextView textView,
                                       GameConfigDto gameConfig, String text) {
        if (textView == null) {
            return;
        }
        String distance = distanceInMeters < 1000
                ? context.getString(R.string.compass_distance_meters, Math.round(distanceInMeters))
                : context.getString(R.string.compass_distance_kilometers, distanceInMeters / 1000f);
        String template = StringUtils.isEmpty(text) ? DISTANCE_PLACEHOLDER : text;
        UiUtils.setHtmlText(template.replace(DISTANCE_PLACEHOLDER, distance), textView, gameConfig);
        if (!StringUtils.isEmpty(gameConfig.getCompassDistanceTextColor())) {
            textView.setTextColor(Color.parseColor(gameConfig.getCompassDistanceTextColor()));
        }
    }

    /**
     * Sets the GPS indicator for a location accuracy radius in metres: strong up to 25 m, medium
     * up to 100 m (a good fix for the compass screens), weak up to 1000 m, none above (1001 is
     * passed before the first fix).
     */
    public static void gpsSignalStrengthCheck(Context context, float accuracy, ImageView indicator) {
        int drawable;
        if (accuracy <= 0 || accuracy > 1000) {
            drawable = R.drawable.gps_signal_none;
        } else if (accuracy <= 25) {
            drawable = R.drawable.gps_signal_strong;
        } else if (accuracy <= 100) {
            drawable = R.drawable.gps_signal_medium;
        } else {
            drawable = R.drawable.gps_signal_weak;
        }
        indicator.setImageResource(drawable);
    }

    /**
     * True when the device has a Bluetooth adapter.
     */
    public static boolean isBuetoothSupported(Context context) {
        return getBluetoothAdapter(context) != null;
    }

    /**
     * True when the device has a Bluetooth adapter and it is switched on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Shows one compass popup at a time: 0 weak GPS signal / no location fix, 1 close to the
     * destination, 2 destination reached (its OK button moves to the next level). Showing the
     * popup already on screen again does nothing.
     */
    public static class CompassPopupManager {

        private static final int DESTINATION_REACHED = 2;
        private static final int[] MESSAGES = {R.string.compass_popup_weak_signal,
                R.string.compass_popup_near_destination, R.string.compass_popup_destination_reached};

        private final BaseActivity activity;
        private final GameConfigDto gameConfig;
        private AlertDialog popup;
        private int popupIndex = -1;

        public CompassPopupManager(BaseActivity activity, GameConfigDto gameConfig) {
            this.activity = activity;
            this.gameConfig = gameConfig;
        }

        /**
         * Shows popup index (0, 1 or 2), replacing another popup on screen.
         */
        public void showPopup(int index) {
            if (activity.isFinishing()) {
                return;
            }
            if (popup != null && popup.isShowing()) {
                if (popupIndex == index) {
                    return;
                }
                popup.dismiss();
            }
            TextView message = new TextView(activity);
            int padding = UiUtils.convertDpToPixels(16f, activity);
            message.setPadding(padding, padding, padding, padding);
            UiUtils.setHtmlText(activity.getString(MESSAGES[index]), message, gameConfig);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(message);
            if (index == DESTINATION_REACHED) {
                builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.moveToNextLevel();
                    }
                });
            } else {
                builder.setPositiveButton(R.string.ok, null);
            }
            popup = builder.create();
            popupIndex = index;
            popup.show();
        }

        /**
         * Dismisses the popup on screen, if any.
         */
        public void dismissPopUp() {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }
}
