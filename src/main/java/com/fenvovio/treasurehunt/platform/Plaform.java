package com.fenvovio.treasurehunt.platform;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.MediaController;
import android.widget.RelativeLayout;

/**
 * This interface will define the methods of OS
 */
public interface Plaform {

	/** Handle displayMetric based on OS */
	public DisplayMetrics getDisplayMetrics(Context context);

	/** OnCreate activity */
	public void onCreate(Activity activity);

	/**
	 * Override to manage on destroy activity
	 */
	public void onDestroy(Activity activity);

	/** On resuming the activity */
	public void onResume(Activity activity);

	/** On the activity pause */
	public void onPause(Activity activity);

	/** Display switch version details */
	public void displayVersionChange(Activity activity);

	/**
	 * Both implementations leave this empty, so callers get no relocation.
	 */
	void relocateMediaController(MediaController mediaController,
			RelativeLayout container);

	/**
	 * This method will define if hardware check for compass is required.
	 */
	public boolean requiresCompassHardwareCheck();

	/**
	 * This method will define if GLSurfaceView is supported
	 */
	public boolean supportsGLSurfaceView();

	/**
	 * This method will define if payment is supported
	 */
	public boolean isPaymentSupported();

	/**
	 * Indicates time interval required for animation to display.
	 */
	public long getAnimationDuration();

	/**
	 * Indicates status for pager disabling
	 */
	public boolean disablePageAdapterOptimization();

	/**
	 * Indicate if hardware check is required for current device
	 */
	public boolean isHardWarecheckRequired();

	/**
	 * Indicates if customer support app installation required
	 */
	public boolean isSupportAppInstallationRequired();
}
