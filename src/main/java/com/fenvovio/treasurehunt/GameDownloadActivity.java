/*
 * Handles a link with the treasurehunt or http scheme: it reads game parameters from the link's
 * query, then either restarts the stored game or hands the game to the adapter's
 * initialiseGameData. Passing this activity to the adapter routes the download through the tracker
 * callbacks. started opens a non-cancelable horizontal progress dialog with a maximum of 100, and
 * inprogress updates it. finished closes the dialog, then either moves to the next level or shows
 * a network error whose button closes the activity. A link with another scheme, no data or bad
 * parameters leaves only the empty layout.
 */
package com.fenvovio.treasurehunt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.OnFetchCompleteListener;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class GameDownloadActivity extends Activity implements AsyncProgressTracker<GameConfigDto>, OnFetchCompleteListener {

	private ITreasureHuntAdapter treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(this);
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenManager screenManager = new ScreenManager(this);
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_download);
		Intent calledFrom = getIntent();
		Uri data = calledFrom.getData();
		// Any other scheme, or no link data, skips all loading.
		if (data != null && ("treasurehunt".equals(data.getScheme()) || "http".equals(data.getScheme()))) {
			GameDto gameDto = getGameDto(data);
			if (gameDto == null) {
				return;
			}
			if (UiUtils.isGameDownloaded(gameDto, sqlLiteAccess, this)) {
				GameConfigDto localGameConfig = sqlLiteAccess.getGameConfiguration(gameDto.getUniqueId(UiUtils.getLanguage(this)));
				// A link without a version never forces a new download. A differing version wipes
				// the stored game data and the resource directory before fetching again; for
				// example, link version 3 against stored version 2 takes this branch.
				if (gameDto.getGameVersion() != null && !gameDto.getGameVersion().equals(localGameConfig.getGameVersion())) {
					// Saves the link's game id before the stored data is cleared and fetched
					// again.
					UiUtils.saveGameId(gameDto, this);
					sqlLiteAccess.clearGameData();
					ResourceDisplayUtils.cleanUpResourceDirectory(getApplicationContext(), true);
					treasureHuntAdapter.initialiseGameData(UiUtils.getLanguage(this), gameDto, this);
				} else {
					// Same version: the stored game restarts at its first level with no download.
					screenManager.resetToFirstLevel(localGameConfig);
					screenManager.moveToNextLevel(false);
				}
			} else {
				treasureHuntAdapter.initialiseGameData(UiUtils.getLanguage(this), gameDto, this);
			}
		}
	}

	/**
	 * The Parameters value holds semicolon-separated fields: id;group id;version;language;status.
	 * For 12;a;b;c;d this gives id 12, group id a, version b, language c and status d. Fewer than
	 * five fields, or an id that is not an integer, returns null, and fields after the fifth are
	 * ignored. The language is stored as a side effect, and only once the id has parsed.
	 */
	public GameDto getGameDto(Uri data) {
		String params = data.getQueryParameter("Parameters");
		if (params == null) {
			return null;
		}
		String[] splitedParams = params.split(";");
		if (splitedParams.length < 5) {
			return null;
		}
		String gameId = splitedParams[0];
		int id;
		try {
			id = Integer.parseInt(gameId);
		} catch (NumberFormatException e) {
			return null;
		}
		UiUtils.setLanguage(this, splitedParams[3]);
		String groupGameId = splitedParams[1];
		String version = splitedParams[2];
		GameDto gameDto = new GameDto();
		gameDto.setId(id);
		gameDto.setGroupGameId(groupGameId);
		gameDto.setGameStatus(splitedParams[4]);
		gameDto.setGameVersion(version);
		return gameDto;
	}

	@Override
	public void onFetchComplete(Object object, Bitmap bitmap) {
		// The caller must pass an ImageView as object, or the cast throws ClassCastException.
		ImageView imageView = (ImageView) object;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void started() {
		// Non-cancelable, so the user cannot close the dialog while the download runs.
		progressDialog = new ProgressDialog(this, R.style.CustomDialog);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		UiUtils.setProgressBarNumberFormat(progressDialog);
		progressDialog.setMax(100);
		progressDialog.show();

	}

	@Override
	public void inprogress(int progress, long total) {
		// The raw progress value is shown against the maximum of 100; total is not used.
		progressDialog.setProgress(progress);
	}

	@Override
	public void finished(GameConfigDto result, StatusKey status) {
		UiUtils.dismissProgressDialog(this, progressDialog);
		if (status == StatusKey.OK) {
			screenManager.moveToNextLevel(false);
		} else {
			// A failed download has no levels to open: the error's button closes this screen.
			NetworkUtil.handleNetworkError(this, new AlertDialogConfig(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null, R.string.ok, 0), status);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a dialog that is still open when the activity is destroyed, and drops the
		// reference to it.
		UiUtils.dismissProgressDialog(this, progressDialog);
		progressDialog = null;
	}
}
