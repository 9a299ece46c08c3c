/*
 * Runs one of four server flows once the phone-state permission is held: copying the game,
 * creating a new version, setting the game status to live, or downloading the stored game again.
 * Boolean intent extras pick the flow, in that order of precedence. Copy and new-version requests
 * return a game id, which downloadGame hands to initialiseGameData with this activity as tracker,
 * so started, inprogress and finished drive a 0–100 horizontal progress dialog. progressState and
 * inProgress go into the saved bundle so a recreated activity can redraw the bar, and finished
 * then clears or deletes local data and navigates by level.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.GameStatusKey;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GameStatusDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.UpdateGameStatusDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class GameRedownloadActivity extends BaseActivity implements
		AsyncProgressTracker<GameConfigDto>,
		EasyPermissions.PermissionCallbacks {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(
			this);
	/**
	 * Read once in onCreate; it supplies the id, group id and status for every request sent from
	 * here.
	 */
	private GameConfigDto gameConfig;
	private ProgressDialog progressDialog;
	/**
	 * True between started and finished of the download tracker; it decides whether a restore
	 * redraws the bar or starts a fresh download.
	 */
	private boolean progressState = false;
	private boolean copyGame, newVersion;
	/**
	 * Last progress value shown on the bar, saved with the instance state.
	 */
	private int inProgress = 0;
	/**
	 * Status the stored game had when startDownLoad sent its request; finished compares the
	 * server's status with it.
	 */
	private String gameStatus;
	/**
	 * Id returned by a copy or new-version request, kept so RetryHandler can download it again
	 * without repeating that request.
	 */
	private String draftGameId;
	/**
	 * Kept because afterPermissionGranted may run later from a permission callback, after onCreate
	 * has returned.
	 */
	private Bundle savedInstanceState;
	/**
	 * Current screen config; its level is where the user returns on success, cancel or permission
	 * denial, and showAlert and CancelHandler reload it.
	 */
	private ScreenConfigDto dto;
	private ITreasureHuntAdapter treasureHuntAdapter = TreasureHuntAdapterFactory
			.getAdapter(this);
	private ScreenManager screenManager = new ScreenManager(this);
	private ScoreManager scoreManager = new ScoreManager(this);
	private boolean changeGameStatus;
	// This constant is used to set the permission request code
	public static final int RC_START_DOWNLOAD = 3;
	private String[] permissions = new String[] {
			Manifest.permission.READ_PHONE_STATE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_redownload);
		// Both reads happen before the permission check because every flow uses them.
		gameConfig = sqlLiteAccess.getGameConfiguration();
		dto = sqlLiteAccess.getCurrentScreenConfig();
		copyGame = getIntent().getBooleanExtra(IntentKeys.copyGame.toString(),
				false);
		newVersion = getIntent().getBooleanExtra(
				IntentKeys.newVersion.toString(), false);

		changeGameStatus = getIntent().getBooleanExtra(
				IntentKeys.gameStatusChange.toString(), false);
		this.savedInstanceState = savedInstanceState;

		// May call afterPermissionGranted at once, or later through the EasyPermissions callbacks.
		checkForPermission();

	}

	/**
	 * Copy wins over new version, which wins over status change; only when none is set does the
	 * plain download path run.
	 */
	private void afterPermissionGranted() {
		if (copyGame) {
			sendRequestTocopyGame();
		} else if (newVersion) {
			sendRequestToCreateNewVersion();
		} else if (changeGameStatus) {
			getGameStatus();
		} else {
			// With no saved state a download always starts. Example: a saved bundle with
			// progressState true and inProgress 40 shows the dialog with the bar at 40 instead of
			// calling startDownLoad.
			if (savedInstanceState != null) {
				progressState = savedInstanceState.getBoolean("progressState");
				if (progressState == false) {
					startDownLoad();
				} else {
					inProgress = savedInstanceState.getInt("inProgress");
					started();
					// After a restore the bar shows the saved progress out of the maximum of 100.
					inprogress(inProgress, 0);
				}
			} else {
				startDownLoad();
			}
		}
	}

	/**
	 * Fetches the status list in the UI language. Each entry whose value equals live, ignoring
	 * case, triggers an update request carrying that entry's id together with the game's id and
	 * group id.
	 */
	private void getGameStatus() {

		treasureHuntAdapter.getGameStatus(
				UiUtils.getLanguage(GameRedownloadActivity.this),
				new AsyncProgressTracker<List<GameStatusDto>>() {

					@Override
					public void started() {
						// A non-cancelable spinner keeps the user on this screen until the request
						// ends.
						progressDialog = new ProgressDialog(
								GameRedownloadActivity.this);
						progressDialog.setCancelable(false);

						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getResources().getString(
								R.string.please_wait));
						progressDialog.show();
					}

					@Override
					public void inprogress(int progress, long eta) {

					}

					@Override
					public void finished(List<GameStatusDto> result,
							StatusKey status) {
						UiUtils.dismissProgressDialog(
								GameRedownloadActivity.this, progressDialog);
						// The invalid_response message makes showAlert's OK button return to the
						// current screen's level.
						if (status != StatusKey.OK) {
							showAlert(getResources().getString(
									R.string.invalid_response));
							return;
						}
						// If no entry matches live, no update is sent and no further dialog
						// appears.
						for (GameStatusDto dto : result) {
							if (dto.getValue().equalsIgnoreCase(
									GameStatusKey.live.toString())) {
								UpdateGameStatusDto updateGameStatusDto = new UpdateGameStatusDto();
								updateGameStatusDto.setId(gameConfig
										.getGameId());
								updateGameStatusDto.setGroupGid(gameConfig
										.getGroupGameId());
								updateGameStatusDto.setGameStatusId(dto.getId());
								updateGameStatusDto.setAccountName("ExampleCorp_2");
								updateGameStatusDto.setModeration("1");

								updateGameStatusToserver(updateGameStatusDto);
							}

						}
					}

				});
	}

	/**
	 * On success the game_status_message alert is shown, and its OK button opens
	 * GameSelectActivity, since showAlert sends every message except invalid_response there.
	 */
	protected void updateGameStatusToserver(UpdateGameStatusDto dto) {
		treasureHuntAdapter.updateGameStatus(dto,
				new AsyncProgressTracker<String>() {

					@Override
					public void started() {
						progressDialog = new ProgressDialog(
								GameRedownloadActivity.this);
						progressDialog.setCancelable(false);

						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getResources().getString(
								R.string.please_wait));
						progressDialog.show();

					}

					@Override
					public void inprogress(int progress, long eta) {

					}

					@Override
					public void finished(String result, StatusKey status) {
						UiUtils.dismissProgressDialog(
								GameRedownloadActivity.this, progressDialog);
						if (status == StatusKey.OK) {
							showAlert(getResources().getString(
									R.string.game_status_message));
						} else {
							showAlert(getResources().getString(
									R.string.invalid_response));
						}
					}
				});
	}

	/**
	 * On OK the returned string is the new version's game id, which is downloaded right away.
	 */
	private void sendRequestToCreateNewVersion() {

		treasureHuntAdapter.createNewVersion(gameConfig,
				new AsyncProgressTracker<String>() {

					@Override
					public void started() {
						progressDialog = new ProgressDialog(
								GameRedownloadActivity.this);
						progressDialog.setCancelable(false);

						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getResources().getString(
								R.string.please_wait));
						progressDialog.show();

					}

					@Override
					public void inprogress(int progress, long eta) {

					}

					@Override
					public void finished(String gameId, StatusKey status) {
						UiUtils.dismissProgressDialog(
								GameRedownloadActivity.this, progressDialog);
						if (status == StatusKey.OK) {
							downloadGame(gameId);
						} else {
							showAlert(getResources().getString(
									R.string.invalid_response));
						}

					}

				});

	}

	/**
	 * Same flow as the new-version request: on OK the returned string is the copied game's id.
	 */
	private void sendRequestTocopyGame() {
		treasureHuntAdapter.copyGame(gameConfig,
				new AsyncProgressTracker<String>() {

					@Override
					public void started() {
						progressDialog = new ProgressDialog(
								GameRedownloadActivity.this);
						progressDialog.setCancelable(false);

						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getResources().getString(
								R.string.please_wait));
						progressDialog.show();

					}

					@Override
					public void inprogress(int progress, long eta) {

					}

					@Override
					public void finished(String gameId, StatusKey status) {
						UiUtils.dismissProgressDialog(
								GameRedownloadActivity.this, progressDialog);
						if (status == StatusKey.OK) {
							downloadGame(gameId);
						} else {
							showAlert(getResources().getString(
									R.string.invalid_response));
						}

					}

				});

	}

	/**
	 * Downloads the game with the id returned by the server, always as "Draft", and keeps the id
	 * for a retry. Integer.parseInt throws NumberFormatException for a null or non-numeric id.
	 */
	private void downloadGame(String gameId) {
		draftGameId = gameId;
		GameDto dto = new GameDto();
		dto.setGameStatus("Draft");
		dto.setId(Integer.parseInt(gameId));
		treasureHuntAdapter.initialiseGameData(
				UiUtils.getLanguage(getApplicationContext()), dto, this);
	}

	/**
	 * Downloads the stored game under its current status; gameStatus is recorded here so finished
	 * can tell whether the server changed it.
	 */
	private void startDownLoad() {
		gameStatus = gameConfig.getGameStatus();
		GameDto gameDto = new GameDto();
		gameDto.setGameStatus(gameStatus);
		gameDto.setId(gameConfig.getGameId());
		treasureHuntAdapter.initialiseGameData(
				UiUtils.getLanguage(getApplicationContext()), gameDto, this);

	}

	@Override
	public void started() {
		// A new dialog is built on each call; the restore path also calls this method directly.
		progressDialog = new ProgressDialog(this, R.style.CustomDialog);

		progressDialog.setIndeterminate(false);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		UiUtils.setProgressBarNumberFormat(progressDialog);
		progressDialog.setMax(100);
		progressDialog.show();
		// Marks a download as under way, so a state saved from now on makes the restore path
		// redraw the bar.
		progressState = true;
	}

	@Override
	public void inprogress(int progress, long eta) {

		// Progress is recorded only while the dialog is showing, so late updates after dismissal
		// leave inProgress unchanged.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(progress);
			inProgress = progress;
		}

	}

	/**
	 * On OK after a copy or new version, local user data is cleared and play moves to the next
	 * level. On OK with the status unchanged, user data is cleared and play returns to the saved
	 * screen's level. On OK with a changed status, the local game is deleted and the user is told.
	 * Any other status goes to network error handling, where Retry downloads the same game again
	 * (the copy or new version, else the stored game) and Cancel returns to the current screen.
	 */
	@Override
	public void finished(GameConfigDto result, StatusKey status) {
		// hide loading dialog
		UiUtils.dismissProgressDialog(this, progressDialog);
		// Reset before branching, so a state saved after this point leads to a fresh download
		// instead of a redrawn bar.
		progressState = false;
		switch (status) {
		case OK:
			if(copyGame||newVersion){
				clearData();
				moveToNextLevel();
				return;
			}
			else if (result.getGameStatus().equalsIgnoreCase(gameStatus)) {
				clearData();
				// This branch passes only the level id, while the other navigation calls pass the
				// whole screen config.
				screenManager.moveToSpecificLevel(dto.getLevelId());
				break;
			} else {
				deleteGame();
				showStatusChangeAlert();
				break;
			}
		default:
			NetworkUtil.handleNetworkError(this, new AlertDialogConfig(
					new RetryHandler(), new CancelHandler()), status);
			break;
		}
	}

	/**
	 * Clears the latest user data, the records of sent scores and the timer records.
	 */
	private void clearData() {
		sqlLiteAccess.clearLatestUserData();
		scoreManager.clearSentScoreRecords();
		scoreManager.clearTimerRecords();
	}

	/**
	 * Removes the stored game data and cleans up the resource directory.
	 */
	public void deleteGame() {
		sqlLiteAccess.clearGameData();
		ResourceDisplayUtils.cleanUpResourceDirectory(
				GameRedownloadActivity.this, true);
	}

	private void showStatusChangeAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.status_change_error_title);
		alertBuilder.setMessage(R.string.status_change_error_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								GameRedownloadActivity.this,
								GameSelectActivity.class);
						// REORDER_TO_FRONT brings an existing GameSelectActivity forward instead
						// of stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);

					}
				});

		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * The OK button's target depends on the message text: invalid_response reloads the current
	 * screen config and returns to its level, and any other message opens GameSelectActivity.
	 */
	private void showAlert(final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (message
										.equalsIgnoreCase(getResources()
												.getString(
														R.string.invalid_response))) {
									dto = sqlLiteAccess
											.getCurrentScreenConfig();
									screenManager.moveToSpecificLevel(dto);
								} else {
									Intent intent = new Intent(
											GameRedownloadActivity.this,
											GameSelectActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(intent);
								}
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void swipeLeft() {

	}

	@Override
	public void swipeRight() {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in afterPermissionGranted.
		outState.putBoolean("progressState", progressState);
		outState.putInt("inProgress", inProgress);

	}

	private final class RetryHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// For a copy or new version only the download of the kept id is retried, so the server
			// request that created it is not sent again.
			if (copyGame || newVersion) {
				downloadGame(draftGameId);
			} else {
				startDownLoad();
			}
		}
	}

	private final class CancelHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The screen config is read again so the user returns to the level stored now.
			dto = sqlLiteAccess.getCurrentScreenConfig();
			screenManager.moveToSpecificLevel(dto);

		}
	}

	/**
	 * Also re-run from onActivityResult when the user comes back from the app settings screen.
	 */
	private void checkForPermission() {
		// Request read phone state permission.
		if (EasyPermissions.hasPermissions(this, permissions)) {
			// Have permission, do the thing.
			afterPermissionGranted();
		} else {
			// Request the phone state permission

			EasyPermissions.requestPermissions(this, getResources().getString(
					R.string.read_phone_state_permission),
					RC_START_DOWNLOAD, permissions);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		afterPermissionGranted();
	}

	@Override
	public void onPermissionsDenied(final int requestCode, List<String> perms) {
		// When the permission is permanently denied, the user can open the app's settings or
		// cancel back to the current level; otherwise the denial returns straight to that level.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.permission_title);
			builder.setMessage(R.string.permission_message)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.parse("package:" + BuildConfig.APPLICATION_ID));
									// The same request code comes back in onActivityResult, which
									// checks the permission again.
									startActivityForResult(intent,
											requestCode);
								}
							})
					.setNegativeButton(R.string.cancel_action,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									screenManager.moveToSpecificLevel(dto);
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

		} else {
			screenManager.moveToSpecificLevel(dto);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the settings screen re-runs the check, which starts the chosen flow or
		// asks for the permission again.
		if (requestCode == RC_START_DOWNLOAD) {
			checkForPermission();
		}
	}

}
