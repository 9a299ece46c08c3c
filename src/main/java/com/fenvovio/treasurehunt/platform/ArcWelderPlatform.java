package com.fenvovio.treasurehunt.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.fenvovio.treasurehunt.ChooseLanguageActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.utils.ImageUtils;

import org.ligi.tracedroid.TraceDroid;
import org.ligi.tracedroid.sending.TraceDroidEmailSender;

/**
 * This class handles OS/platform specific functionality
 */
public class ArcWelderPlatform implements Plaform {

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, and the
	 * factory builds it on first use, so that call must come from the UI thread for the timer to
	 * touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * One instance is shared by every activity, so all of them step this same angle, which stays
	 * within 0 to 359.
	 */
	private int angle = 0;
	private ProgressDialog progressDialog;
	private boolean lastRun;

	/** On the activity creation */
	@Override
	public void onCreate(Activity activity) {
		TraceDroid.init(activity);
		// Stack traces are only sent when the language screen is created, not from other
		// activities.
		if (activity instanceof ChooseLanguageActivity) {
			TraceDroidEmailSender.sendStackTraces("crash-reports@example.com",
					activity);
		}
		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Starts the 10 ms rotation timer, which keeps rescheduling itself until onDestroy removes
		// it.
		handler.postDelayed(new UiUpdateTimer(activity), 10L);
	}

	/** On the activity destruction */
	@Override
	public void onDestroy(Activity activity) {
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The handler is shared, so this also drops timers posted for any other activity still
		// alive.
		handler.removeCallbacksAndMessages(null);
		// Closes a spinner left over from onPause if the activity ends without resuming.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/** Get the display metrics */
	@Override
	public DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** On resuming the activity */
	@Override
	public void onResume(Activity activity) {
		// Hides the spinner that onPause showed while the activity was away.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@SuppressWarnings("deprecation")
	/** On the activity pause */
	@Override
	public void onPause(Activity activity) {
		// Every pause builds a new non-cancelable spinner and replaces the reference, so only the
		// latest one can be dismissed later.
		progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getResources().getString(
				R.string.loading));
		progressDialog.show();
	}

	/**
	 * This method displays version change build for arc welder
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void displayVersionChange(final Activity activity) {
		// Unlike the mobile build, OK only closes this dialog; it neither opens the store nor
		// finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.game_version_check_title);
		builder.setMessage(R.string.game_version_change__arc_description)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * This class will update UI
	 */
	private final class UiUpdateTimer implements Runnable {

		private Activity activity;

		public UiUpdateTimer(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Prefers the game frame layout and falls back to the window's decor view when the
			// layout is absent.
			ViewGroup vp = (ViewGroup) activity
					.findViewById(R.id.mobileFrameLayout);
			if (vp == null) {
				vp = (ViewGroup) activity.getWindow().getDecorView();
			}

			if (vp != null) {
				ImageView iv_locationFlag = (ImageView) vp
						.findViewWithTag("tp_img");
				if (iv_locationFlag == null) {
					iv_locationFlag = new ImageView(activity);
					iv_locationFlag
							.setImageResource(R.drawable.transparent_image);
					iv_locationFlag.setTag("tp_img");
					vp.addView(iv_locationFlag);
				}
				// Post-increment rotates to the current angle and then steps it, so each tick
				// turns one more degree.
				ImageUtils.rotateImageWithAnimation(0, angle++,
						iv_locationFlag);
				// Rescheduled before the wrap check; at 359 this tick rotates to 359, angle
				// becomes 360 and resets to 0.
				handler.postDelayed(this, 10L);
				if (angle >= 360)
					angle = 0;
			}
		}
	}

	/**
	 * This method will define if hardware check for compass is required.
	 */
	@Override
	public boolean requiresCompassHardwareCheck() {
		return false;
	}

	/**
	 * This method will define if GLSurfaceView is supported
	 */
	@Override
	public boolean supportsGLSurfaceView() {
		return false;
	}

	/**
	 * This method will define if payment is supported
	 */
	@Override
	public boolean isPaymentSupported() {
		return false;
	}

	/**
	 * This method will relocate media controller
	 */
	@Override
	public void relocateMediaController(MediaController mediaController,
			RelativeLayout container) {

	}

	/**
	 * This method will return time interval for animation to load
	 */
	@Override
	public long getAnimationDuration() {
		// Kept at 10 ms here, against 400 ms in the mobile platform.
		return 10l;
	}

	/**
	 * This method will return option for page adapter optimization
	 */
	@Override
	public boolean disablePageAdapterOptimization() {
		return true;
	}

	/**
	 * This method will return if hardware check is required
	 */
	@Override
	public boolean isHardWarecheckRequired() {
		return false;
	}

	/**
	 * This method will return if support app check is required
	 */
	@Override
	public boolean isSupportAppInstallationRequired() {
		return false;
	}
}
