/*
 * Shows a screen's web URL in an embedded WebView, or, for URLs containing "matterport", hands off
 * to a support app through SupportAppManager. onCreate loads both configs, chooses the swipe mode
 * from whether the next screen was visited and creates a ScoreManager. It then either prompts to
 * install the support app, redirects to it, or calls loadUrl. loadUrl wires the WebView, an
 * overlay offering to open the link externally, and a close icon. MyWebViewClient drives the
 * progress bar and shows a retry dialog on load errors. Closing, the next button and a left swipe
 * each record a score of 0 before advancing.
 */
package com.fenvovio.treasurehunt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvovio.treasurehunt.constants.LevelNavigationTypes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ISupportApp;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.manager.SupportAppManager;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity implements ISupportApp {
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Set in loadUrl and read by openLinkExternally; the local url in onCreate is a separate
	 * variable.
	 */
	private String url;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private LinearLayout warningLayout;
	private AlertDialog.Builder builder;
	private ScreenConfigDto dto;
	private GameConfigDto gameConfigDto;
	private TextView nextButton;
	private ImageView closeImage;
	private ScreenManager screenManager = new ScreenManager(this);
	private ScoreManager scoreManager;
	private SupportAppManager supportAppManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameConfigDto = sqlLiteAccess.getGameConfiguration();
		// Both swipe flags are true only when the next screen was already visited; otherwise the
		// first flag is false.
		if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}
		// Created before any early return, so onResume, onPause and onActivityResult always find a
		// ScoreManager.
		scoreManager = new ScoreManager(this, gameConfigDto, dto, savedInstanceState);
		closeImage = (ImageView) findViewById(R.id.close);
		supportAppManager = new SupportAppManager(this, this);
		String url = dto.getWebUrl();
		// A case-sensitive substring check; any other URL goes straight to loadUrl.
		if (!StringUtils.isEmpty(url) && url.indexOf("matterport") != -1) {
			// When the support app still has to be installed, only the download prompt is shown
			// and the WebView is never loaded here.
			if (supportAppManager.isSupportAppInstallationRequired()) {
				supportAppManager.showDownloadAppExtensionMessage();
				return;
			} else if (supportAppManager.isPackageInstalled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				onSucessfullInstallation();
				return;
			}
		}
		loadUrl();
	}

	@Override
	public void onSucessfullInstallation() {
		supportAppManager.redirectToSupportApp(gameConfigDto, dto, "com.fenvovio.support.HANDLE_MATTER_PORT");
	}

	public void loadUrl() {
		warningLayout = (LinearLayout) findViewById(R.id.openLinkLayout);
		builder = new AlertDialog.Builder(this);
		setUpCompass();
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		url = dto.getWebUrl();
		updateWebSettings();
		// The client is attached before loadUrl so that the first page's start, finish and error
		// callbacks go through it.
		final MyWebViewClient webViewClient = new MyWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(url);
		warningLayout.bringToFront();
		warningLayout.setBackgroundColor(getResources().getColor(R.color.black));
		findViewById(R.id.openLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLinkExternally();

			}
		});

		findViewById(R.id.closeWarning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningLayout.setVisibility(View.GONE);

			}
		});
		// Replaces the ScoreManager from onCreate with a new one built without saved state.
		scoreManager = new ScoreManager(this, gameConfigDto, dto, null);
		closeImage.bringToFront();
		// The close icon is hidden when the next screen (internalId + 1) counts as visited under
		// isScreenVisited.
		if (isScreenVisited(dto.getInternalId() + 1)) {
			closeImage.setVisibility(View.GONE);
		}
		ResourceDisplayUtils.displayImage(closeImage, gameConfigDto.getThemeImages().getCloseIcon(), this);
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				scoreManager.updateScoreDetails(0);
				moveToNextLevel();
			}
		});
		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfigDto);
	}

	/**
	 * True only if the screen's visited flag is 1 and pageNavigation is non-empty and not DISABLE
	 * in any letter case; for example, "disable" gives false.
	 */
	private boolean isScreenVisited(long internalId) {
		ScreenConfigDto screenConfigDto = sqlLiteAccess.getScreenConfig(internalId);
		String pageNavigation = gameConfigDto.getPageNavigation();
		return (screenConfigDto.getIsScreenVisited() == 1 && !StringUtils.isEmpty(pageNavigation) && !pageNavigation.equalsIgnoreCase(LevelNavigationTypes.DISABLE
				.toString()));
	}

	protected void setUpProtraitView() {
		UiUtils.setLayoutBackgroundColor(findViewById(R.id.linearLayout1));
		UiUtils.setUpHelpTextAction(this, dto, gameConfigDto);
		if (dto.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(this);
		}
		List<EditModeDto> editModeDtos = new ArrayList<EditModeDto>();
		UiUtils.getGameSetup(this, gameConfigDto, dto, editModeDtos);
		// The footer is filled only when the screen has a level number.
		if (!StringUtils.isEmpty(dto.getLevelNumber())) {
			TextView levelNumber = (TextView) findViewById(R.id.commonFooterText);
			if (!StringUtils.isEmpty(gameConfigDto.getLevelColor())) {
				levelNumber.setTextColor(Color.parseColor(gameConfigDto.getLevelColor()));
			}
			levelNumber.setText(UiUtils.getStepProgress(this, dto, gameConfigDto, "\n"));
		}

		String displayNextButtonText = dto.getNextButtonText(gameConfigDto.getNextButtonText());
		FontUtils.setButtonTextStyle(this, gameConfigDto, displayNextButtonText, R.id.nextButton);
		UiUtils.setUpButtonBackground(dto, gameConfigDto, nextButton);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				scoreManager.updateScoreDetails(0);
				moveToNextLevel();
			}
		});
	}

	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		scoreManager.updateScoreDetails(0);
		screenManager.moveToNextLevel(true);
	}

	/**
	 * Hands the stored url to whatever external app handles ACTION_VIEW.
	 */
	protected void openLinkExternally() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Default handling cancels the load on certificate errors
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// The page is blanked and hidden until Retry reloads and shows it again; Cancel leaves
			// it hidden. The dialog cannot be dismissed without choosing a button, and the shared
			// builder is reconfigured on each error.
			view.clearView();
			view.setVisibility(View.INVISIBLE);
			builder.setMessage(getResources().getString(R.string.loadingFailed));
			builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Reload and redisplay the web page
					view.reload();
					view.setVisibility(View.VISIBLE);
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			// Each finished page, including later navigations, calls enableSwipe(false, false).
			enableSwipe(false, false);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}

	private void updateWebSettings() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	/**
	 * scoreManager always exists here because onCreate creates it before any early return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		scoreManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		scoreManager.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Lets SupportAppManager handle results from the support app flow, passing the current
	 * scoreManager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		supportAppManager.onActivityResult(scoreManager, requestCode, resultCode, data);
	}
}
