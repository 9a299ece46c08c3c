package com.fenvovio.treasurehunt.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;

/**
 * Connectivity checks, the network class recorded in statistics, and the shared error dialog
 * for a failed server call.
 */
public class NetworkUtil {

    /** Network classes returned by {@link #getNetworkClass(Context)}. */
    private static final String WIFI = "WIFI";
    private static final String NETWORK_2G = "2G";
    private static final String NETWORK_3G = "3G";
    private static final String NETWORK_4G = "4G";
    private static final String NETWORK_5G = "5G";
    private static final String UNKNOWN = "Unknown";
    private static final String NONE = "None";

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Class of the active network: "WIFI", "2G", "3G", "4G", "5G", "Unknown" (other network
     * types or mobile subtypes) or "None" when not connected.
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return UNKNOWN;
        }
    }

    /**
     * True when the active network is a 2G mobile network.
     */
    public static boolean isNetwork2G(Context context) {
        return NETWORK_2G.equals(getNetworkClass(context));
    }

    /**
     * Shows the dialog for a failed call. versionCheck shows the platform's app-update dialog;
     * networkError, offline and zipFileCorrupted show a message with the positive button (and the
     * negative one when set) of the config, labelled with the config's labels, or "Retry" and
     * "Cancel" when they are 0. OK shows nothing.
     */
    public static void handleNetworkError(Activity activity, AlertDialogConfig config, StatusKey status) {
        int title;
        int message;
        switch (status) {
            case versionCheck:
                PlatFormFactory.getPlatForm(activity).displayVersionChange(activity);
                return;
            case offline:
                title = R.string.network_offline_title;
                message = R.string.network_offline_message;
                break;
            case zipFileCorrupted:
                title = R.string.network_zip_corrupted_title;
                message = R.string.network_zip_corrupted_message;
                break;
            case networkError:
                title = R.string.network_error_title;
                message = R.string.network_error_message;
                break;
            default:
                return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(labelOrDefault(config.getPositiveButtonLabel(), R.string.retry),
                        config.getPositiveButton());
        if (config.getNegativeButton() != null) {
            builder.setNegativeButton(labelOrDefault(config.getNegativeButtonLabel(), R.string.cancel_action),
                    config.getNegativeButton());
        }
        builder.create().show();
    }

    private static int labelOrDefault(int label, int defaultLabel) {
        return label != 0 ? label : defaultLabel;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
