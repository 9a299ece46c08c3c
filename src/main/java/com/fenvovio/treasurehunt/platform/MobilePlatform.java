package com.fenvovio.treasurehunt.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.fenvovio.treasurehunt.R;

/**
 * This class handles OS/ platform specific functionality
 */
public class MobilePlatform implements Plaform {

	/** OnCreate activity */
	public void onCreate(Activity activity) {
	}

	/** Get the display metrics */
	@Override
	public DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Override to manage on destroy activity
	 */
	public void onDestroy(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	/**
	 * This method displays version change build
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void displayVersionChange(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.game_version_check_title);
		builder.setMessage(R.string.game_version_change_description)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The store URL string is used as a prefix with the package name
								// appended directly to it.
								String appPackageName = context.getPackageName();
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(context.getResources()
										.getString(R.string.url_play_store)
										+ appPackageName));
								// If no app handles the view intent this throws, and finish below
								// is not reached.
								context.startActivity(intent);
								// Ends the current activity after the store opens, as the dialog
								// cannot be cancelled any other way.
								context.finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * This method will relocate the MediaController
	 */
	public void relocateMediaController(MediaController mediaController,
			RelativeLayout container) {

	}

	/**
	 * This method will define if hardware check for compass is required.
	 */
	@Override
	public boolean requiresCompassHardwareCheck() {
		return true;
	}

	/**
	 * This method will define if GLSurfaceView is supported
	 */
	@Override
	public boolean supportsGLSurfaceView() {
		return true;
	}

	/**
	 * This method will define if payment is supported
	 */
	@Override
	public boolean isPaymentSupported() {
		return true;
	}

	@Override
	public long getAnimationDuration() {
		// Animations run for 400 ms here, compared with 10 ms in the ArcWelder platform.
		return 400L;
	}

	@Override
	public boolean disablePageAdapterOptimization() {
		// Page adapter optimization stays enabled on phones and tablets.
		return false;
	}

	@Override
	public boolean isHardWarecheckRequired() {
		return true;
	}

	@Override
	public boolean isSupportAppInstallationRequired() {
		return true;
	}
}
