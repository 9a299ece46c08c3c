/*
 * Hands capture off to a separate support app and feeds its result back into scoring. onCreate
 * loads the configs, sets swipes from whether the next screen was visited, and asks
 * SupportAppManager either to show the download message or, when the package is installed, to
 * redirect at once; if neither holds, nothing is launched. The support app's answer comes back
 * through onActivityResult, which passes it with this screen's ScoreManager to the manager.
 */
package com.fenvovio.treasurehunt;

import android.content.Intent;
import android.os.Bundle;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ISupportApp;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.SupportAppManager;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class DigimarcCaptureActivity extends BaseActivity implements ISupportApp {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private SupportAppManager supportAppManager;
	private GameConfigDto gameConfiguration;
	private ScoreManager scoreManager;
	private ScreenConfigDto screenConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_intermediate);

		gameConfiguration = sqlLiteAccess.getGameConfiguration();
		screenConfig = sqlLiteAccess.getCurrentScreenConfig();

		if (UiUtils.isNextScreenVisited(sqlLiteAccess, screenConfig)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}

		// This activity is passed as both arguments, one of them as the ISupportApp callback that
		// receives onSucessfullInstallation.
		supportAppManager = new SupportAppManager(this, this);

		scoreManager = new ScoreManager(this, gameConfiguration, screenConfig, savedInstanceState);

		// The install check comes first, so the redirect runs only when no installation is
		// required.
		if (supportAppManager.isSupportAppInstallationRequired()) {
			supportAppManager.showDownloadAppExtensionMessage();
		} else if (supportAppManager.isPackageInstalled()) {
			onSucessfullInstallation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSucessfullInstallation() {
		// The action string selects which handler the support app runs.
		supportAppManager.redirectToSupportApp(gameConfiguration, screenConfig,
				"com.fenvovio.support.HANDLE_DIGIMARC");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		supportAppManager.onActivityResult(scoreManager, requestCode, resultCode, data);
	}

	@Override
	public boolean isRestore() {
		return false;
	}

	/**
	 * Both swipe handlers are empty, so swiping does nothing on this screen.
	 */
	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeLeft() {
	}
}
