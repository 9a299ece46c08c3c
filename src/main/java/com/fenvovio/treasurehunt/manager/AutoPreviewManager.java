/*
 * Mirrors a background download and a level change into the activity through shared preferences: a
 * listener turns the download status key into a 0–100 progress dialog, feeds the progress key into
 * it and, when no dialog shows, jumps to the level stored under the level key. Calls must follow
 * the activity lifecycle, with onCreate first, since it sets the preferences, secure store and
 * platform that the other methods use. The listener is registered in onResume only when auto
 * preview is enabled, and removed in onPause and onDestoy. startOrStopService tells
 * SignalRNotifyService through an intent extra whether to run auto preview.
 */
package com.fenvovio.treasurehunt.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.platform.Plaform;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.service.SignalRNotifyService;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.UiUtils;

/**
 * The listener lives only between onResume and onPause, so preference writes made while the
 * activity is hidden raise no dialog and move no screen.
 */
public class AutoPreviewManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Activity activity;
	private ScreenManager screenManager;
	private SharedPreferences sharedPreferences;
	private SecurePreferences securePreferences;
	private ProgressDialog progressDialog;
	private Plaform platForm;

	public AutoPreviewManager(Activity activity) {
		this.activity = activity;
		screenManager = new ScreenManager(activity);
	}

	public void onCreate() {
		sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(activity.getApplicationContext());
		// isAutoPreviewEnabled reads this store, so onCreate must run before startOrStopService or
		// onResume, or securePreferences is still null.
		securePreferences = new SecurePreferences(activity, "securepref.xml", SecurePreferences.installSecret(activity), false);
		platForm = PlatFormFactory.getPlatForm(activity);
		platForm.onCreate(activity);
	}

	public void onResume() {
		// The enable flag is read only here, so switching it while resumed takes effect at the
		// next resume.
		if(sharedPreferences != null && isAutoPreviewEnabled())
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		platForm.onResume(activity);
	}

	public void onPause() {
		if(sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		platForm.onPause(activity);
	}

	public void onDestoy() {
		if(sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		PlatFormFactory.getPlatForm(activity).onDestroy(activity);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// A true status opens the dialog once, and later true writes while it shows change
		// nothing; false dismisses it and nulls the field, so the next download builds a fresh
		// dialog.
		if(key.equals(SharedPreferenceKeys.downloadStatus.toString())) {
			boolean isDownloading = sharedPreferences.getBoolean(key,false);
			if(isDownloading) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(false);
					UiUtils.setProgressBarNumberFormat(progressDialog);
					progressDialog.setMax(100);
					progressDialog.show();
				}
			}else {
				UiUtils.dismissProgressDialog(activity,progressDialog);
				progressDialog = null;
			}
		}
		// Progress written while no dialog is open is dropped; with the max of 100, a stored 45
		// fills the bar to 45 of 100.
		if(key.equals(SharedPreferenceKeys.progressStatus.toString()) && progressDialog != null) {
			progressDialog.setProgress(sharedPreferences.getInt(key,0));
		}
		// While a preview download shows, levelId changes are not acted on, and its removal (the
		// service clears it before it writes the pushed level) moves nothing.
		if(key.equals(SharedPreferenceKeys.levelId.toString()) && progressDialog == null
				&& sharedPreferences.contains(key)) {
			// The default 0 is never used, because contains() was checked; the level goes on as
			// its decimal text, so 7 becomes "7".
			int levelId = sharedPreferences.getInt(key, 0);
			screenManager.moveToSpecificLevel(""+levelId);
		}
	}

	/**
	 * Both branches start the service, and only the boolean extra differs, so turning auto preview
	 * off is also a startService call that the service reads.
	 */
	public void startOrStopService() {
		if (isAutoPreviewEnabled()) {
			Intent serviceIntent = new Intent(activity, SignalRNotifyService.class);
			serviceIntent.putExtra(IntentKeys.startAutoPreview.toString(), true);
			activity.startService(serviceIntent);
		} else {
			Intent serviceIntent = new Intent(activity, SignalRNotifyService.class);
			serviceIntent.putExtra(IntentKeys.startAutoPreview.toString(), false);
			activity.startService(serviceIntent);
		}
	}
	public boolean isAutoPreviewEnabled() {
		String previewEnabled = securePreferences.getString(SharedPreferenceKeys.enableAutoPreview.toString());
		// A missing key gives false, and so does any stored text other than "true" in any letter
		// case, since Boolean.valueOf parses it that way.
		return previewEnabled != null && Boolean.valueOf(previewEnabled);
	}
}
