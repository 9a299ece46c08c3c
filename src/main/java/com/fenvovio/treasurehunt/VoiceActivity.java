/*
 * Shows an audio clue screen. onCreate reads the current screen and game configuration from the
 * SQLite store, then builds the clue image, footer, icons and a play/pause toggle, and sets up the
 * clue's MediaPlayer. The toggle, replay, prepared and completion callbacks and the lifecycle
 * methods share mPlayer, the toggle state and a wake lock. onCompletion releases the wake lock
 * after a five-second delay, and acquireWakeLock cancels that pending release if play resumes
 * first. The next button and a left swipe record a score of 0 before advancing.
 */
package com.fenvovio.treasurehunt;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

public class VoiceActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private AQuery aq;
	private MediaPlayer mPlayer;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ToggleButton toggleButton;
	/**
	 * Holds only the delayed wake-lock release posted by onCompletion; acquireWakeLock clears
	 * every callback on it.
	 */
	private Handler delayHandler = new Handler();
	private ScreenConfigDto dto;
	private GameConfigDto gameConfiguration;
	private View view;
	private SharedPreferences sharedPreferences = null;
	/**
	 * When true, onCreate shows the next button at once; when false, onCompletion shows it and
	 * play or replay hide it while audio is playing.
	 */
	private boolean isVisibleButton = true;
	private TextView nextPage;
	private ScreenManager screenManager = new ScreenManager(this);
	private ScoreManager scoreManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice);
		ImageButton refreshIcon = (ImageButton) findViewById(R.id.refreshIcon);
		UiUtils.setLayoutBackgroundColor(this, R.id.togglePlayPause, R.id.refreshIcon, R.id.exampleFrame1);

		// Both configs are read before any view setup because almost every later step reads them.
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameConfiguration = sqlLiteAccess.getGameConfiguration();
		// getDimension returns pixels as a float and the cast truncates, so 48.75 becomes 48; this
		// size scales the refresh, play and pause icons.
		int buttonIconSize = (int) getResources().getDimension(R.dimen.toggle_play_pause);
		sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);

		enableSwipe(true, true);
		aq = new AQuery(this);
		if (!StringUtils.isEmpty(dto.getClueImageResource())) {
			Bitmap bitMap = ResourceDisplayUtils.getBitMap(dto.getClueImageResource(), this);
			aq.id(R.id.imageView2).image(bitMap, Float.MAX_VALUE);
		}
		FontUtils.setButtonTextStyle(this, gameConfiguration, dto.getNextButtonText(gameConfiguration.getNextButtonText()), R.id.nextPage);

		nextPage = (TextView) findViewById(R.id.nextPage);
		UiUtils.setUpButtonBackground(dto, gameConfiguration, nextPage);
		ResourceDisplayUtils.displayBackGround(findViewById(R.id.screenFrame), dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(), this);

		TextView levelNumber = (TextView) findViewById(R.id.commonFooterText);
		if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
			levelNumber.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
		}
		levelNumber.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));

		Bitmap icon = UiUtils.calculateBitMap(ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getRefreshIcon(), this), buttonIconSize);
		refreshIcon.setImageDrawable(new BitmapDrawable(getResources(), icon));

		// The clue bag is enabled for any value other than 1.
		if (dto.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(this);
		}
		UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);
		mPlayer = ResourceDisplayUtils.setAudio(this, dto.getClueAudioResource());

		// setAudio can return null. In that case a popup reports the format as unplayable and
		// onCompletion runs directly, so the compass, next button and toggle end up as if playback
		// had finished.
		if (mPlayer != null) {
			// onCreate never starts playback; it begins only when onPrepared fires.
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
		} else {
			DisplayHelpPopUp popUp = new DisplayHelpPopUp();
			popUp.showDialog(getString(R.string.audio_format_notplayable), this, false, gameConfiguration);
			onCompletion(null);
		}

		List<EditModeDto> editModeDtos = getEditModeEvents();
		UiUtils.getGameSetup(this, gameConfiguration, dto, editModeDtos);

		Bitmap pauseIcon = UiUtils.calculateBitMap(ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getPauseIcon(), this), buttonIconSize);
		Bitmap playIcon = UiUtils.calculateBitMap(ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getPlayIcon(), this), buttonIconSize);

		toggleButton = (ToggleButton) findViewById(R.id.togglePlayPause);
		// Checked means playing, so it shows the pause icon; unchecked shows the play icon.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(getResources(), pauseIcon));
		states.addState(new int[] { -android.R.attr.state_checked }, new BitmapDrawable(getResources(), playIcon));
		toggleButton.setButtonDrawable(states);
		createWakeLock();
		// Outside production mode, a TapListener built with 5 on the devmode view pauses audio and
		// skips ahead without recording a score.
		if (!UiUtils.isInProductionMode(this)) {
			findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {

				@Override
				public void executeAction(View v, MotionEvent event) {
					pausePlayer();
					moveToNextLevel();
				}
			});
		}
		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
		// onPause and onResume use scoreManager, so it must be created here on every path through
		// onCreate.
		scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
		if (isVisibleButton) {
			visibleNextButton();
		}
		EditGameUtils.enterEditModeClickEvents(editModeDtos, gameConfiguration, dto, this);
	}

	/**
	 * Declares two edit targets: the clue image on imageView2 keyed clueImageResource, and the
	 * clue audio through a snack bar on parentContainer keyed clueAudioResource.
	 */
	private List<EditModeDto> getEditModeEvents() {
		return new EditModeBuilder().withViewId(R.id.imageView2).withId("clueImageResource").withEditModeType(EditModeType.image).add()
				.withSnackBar(R.id.parentContainer, R.string.edit_audio).withId("clueAudioResource").withEditModeType(EditModeType.audio).add()
				.build();
	}

	/**
	 * By the time this click handler runs, the toggle has already flipped, so checked means the
	 * user asked to play.
	 */
	public void mediaPlayPause(View view) {
		if (((ToggleButton) view).isChecked()) {
			startPlayer();
			acquireWakeLock();
		} else {
			pausePlayer();
			releaseWakeLock();
		}
		if (!isVisibleButton) {
			hidePlayButton();
		}
	}

	private void pausePlayer() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	private void startPlayer() {
		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	/**
	 * Restarts the clue from the beginning. If paused, it first switches the toggle to playing so
	 * the icon matches, and takes the wake lock again as play does.
	 */
	public void mediaReplay(View view) {
		if (!toggleButton.isChecked()) {
			toggleButton.setChecked(true);
			startPlayer();
			acquireWakeLock();
		}
		if (mPlayer != null) {
			mPlayer.seekTo(0);
		}
		if (!isVisibleButton) {
			hidePlayButton();
		}
	}

	/**
	 * Hides the next button only while audio is actually playing.
	 */
	private void hidePlayButton() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			nextPage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		// The wake lock is released at once here rather than through the delayed release, and the
		// toggle is unchecked so its icon matches the paused player.
		pausePlayer();
		releaseWakeLock();
		toggleButton.setChecked(false);
		super.onPause();
		scoreManager.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		scoreManager.onResume();
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		// Playback starts automatically as soon as the clue audio is ready.
		startPlayer();
		acquireWakeLock();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		setUpCompass();
		if (!isVisibleButton) {
			visibleNextButton();
		}
		// Looks up the toggle instead of using the field, because when onCreate calls this the
		// field has not yet been assigned.
		ToggleButton toggleButton = (ToggleButton) findViewById(R.id.togglePlayPause);
		toggleButton.setChecked(false);
		// If playback restarts within 5000 ms, acquireWakeLock removes this pending release, so
		// the lock is not dropped mid-play.
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				releaseWakeLock();
			}
		}, 5000);
	}

	/**
	 * Records a score of 0 before moving to the next level; setting the listener again on each
	 * call replaces the previous one.
	 */
	public void visibleNextButton() {
		if (nextPage != null) {
			nextPage.setVisibility(View.VISIBLE);
			nextPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scoreManager.updateScoreDetails(0);
					moveToNextLevel();
				}
			});
		}
	}

	@Override
	public void swipeRight() {
		// Goes back without touching the score, unlike swipeLeft.
		screenManager.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		scoreManager.updateScoreDetails(0);
		screenManager.moveToNextLevel(true);
	}

	@Override
	public void acquireWakeLock() {
		// Cancel any pending delayed wake lock release
		delayHandler.removeCallbacksAndMessages(null);
		super.acquireWakeLock();
	}

	/**
	 * The player is reset and released, then nulled so that any later pause or start call becomes
	 * a no-op.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
