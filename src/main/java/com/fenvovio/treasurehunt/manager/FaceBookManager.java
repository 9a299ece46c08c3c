/*
 * Uploads a camera image for the current game, then shares a link to it through the Facebook share
 * dialog. The activity must pass its lifecycle calls and onActivityResult on to the
 * UiLifecycleHelper here, with onCreate first, since it sets the activity, game configuration,
 * adapter and helper that the rest use. saveAndShareImageViaFacebook shows a blocking spinner
 * during the upload, stores the image name the server returns, and then calls
 * shareImageViaFaceBook, which builds the link from the game id and that name.
 */
package com.fenvovio.treasurehunt.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.SelfieResponseDto;
import com.fenvovio.treasurehunt.dto.SelfieSaveImageDto;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class FaceBookManager {

	/**
	 * Set only by a successful upload; shareImageViaFaceBook reads it to build the link, so
	 * calling it before any upload passes null.
	 */
	private String imageName;
	private ITreasureHuntAdapter treasureHuntAdapter;
	private TreasureHuntSqlLiteAccess sqlLiteAccess;
	private GameConfigDto gameConfiguration;
	private BaseActivity activity;
	private ProgressDialog progressDialog;
	private UiLifecycleHelper uiHelper;

	/**
	 * Session changes are only printed; sharing does not depend on them.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			System.out.println("Logged in...");
		} else if (state.isClosed()) {
			System.out.println("Logged out...");
		}
	}


	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
		sqlLiteAccess = new TreasureHuntSqlLiteAccess(activity);
		gameConfiguration = sqlLiteAccess.getGameConfiguration();
		treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(this.activity);
		uiHelper = new UiLifecycleHelper(activity, callback);
		uiHelper.onCreate(savedInstanceState);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The helper matches the returning share dialog to the call tracked in
		// shareImageViaFaceBook; success and error are only logged.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}
	public void onDestroy() {
		uiHelper.onDestroy();
	}
	public void onResume() {
		uiHelper.onResume();
	}
	public void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}
	public void onPause() {
		uiHelper.onPause();
	}

	public void shareImageViaFaceBook() {

		// With no network, it shows a toast and shares nothing.
		if (!NetworkUtil.isNetworkConnected(activity)) {
			Toast.makeText(activity, activity.getResources().getString(R.string.internetNotAvailable_msg), Toast.LENGTH_SHORT).show();
			return;
		}
		TreasureHuntAdapter treasureHuntAdapter = new TreasureHuntAdapter(activity);
		String attachmentUrl = treasureHuntAdapter.getSelfieUrl(gameConfiguration.getGameId(), imageName);

		// When the installed Facebook app cannot show the share dialog, the user gets an alert
		// asking for an update instead.
		if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
					.setLink(attachmentUrl).build();
			// Tracking the pending call is what lets onActivityResult route the dialog's result
			// back.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			showAlertDialog(R.string.facebook_title, R.string.facebook_update);

		}
	}

	public void saveAndShareImageViaFacebook(String cameraImageData) {

		SelfieSaveImageDto selfieSaveImageDto = new SelfieSaveImageDto();
		selfieSaveImageDto.setGameId(gameConfiguration.getGameId());
		selfieSaveImageDto.setImage(cameraImageData);
		// The name is fixed; the server's reply carries the image name used in the share link.
		selfieSaveImageDto.setFileName("image");
		selfieSaveImageDto.setBundleId(activity.getPackageName());
		selfieSaveImageDto.setLanguage(UiUtils.getLanguage(activity));

		treasureHuntAdapter.saveSelfieImage(selfieSaveImageDto, new AsyncProgressTracker<SelfieResponseDto>() {

			@Override
			public void started() {
				// The spinner cannot be cancelled, so it stays until finished dismisses it,
				// whatever the status.
				progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void inprogress(int progress, long total) {

			}

			@Override
			public void finished(SelfieResponseDto data, StatusKey status) {
				UiUtils.dismissProgressDialog(activity, progressDialog);

				switch (status) {
				case OK:
					// An OK reply with an empty image name closes the spinner but shares nothing.
					if (!StringUtils.isEmpty(data.getImageName())) {
						imageName = data.getImageName();
						shareImageViaFaceBook();
					}
					break;
				default:
					// Any other status goes to the common network error handler, with RetryHandler
					// as the dialog's button action.
					NetworkUtil.handleNetworkError(activity,new AlertDialogConfig(new RetryHandler(), null), status);
					break;
				}
			}

		});

	}
	/**
	 * Takes string resource ids; the OK button only closes the dialog.
	 */
	public void showAlertDialog(int title, int message) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
		alertBox.setTitle(title);
		alertBox.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = alertBox.create();
		alert.show();
	}

	/**
	 * Its click runs no code, so pressing the button only closes the error dialog.
	 */
	private final class RetryHandler implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}
}
