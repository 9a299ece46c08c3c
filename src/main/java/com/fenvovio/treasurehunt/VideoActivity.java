/*
 * Plays the current VIDEO level's clue video and finishes the level with a score of 0 when
 * playback ends, when playback fails, or when the player swipes forward. The playback position
 * lives in pausedPosition: onPause stores it, onSaveInstanceState writes it to the Bundle,
 * onCreate reads it back, and onResume seeks to it. The ScoreManager is built in onCreate and
 * follows the activity's resume and pause calls.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.CustomVideoView;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;

/**
 * Screen of a VIDEO level: plays the level's video (clueVideoResource, from the downloaded game's
 * Video.zip in the disk cache) and moves to the next level with a score of 0 when it ends. A video
 * that cannot be played shows a popup and moves on when the popup is closed.
 */
public class VideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenManager screenManager = new ScreenManager(this);
	private ScoreManager scoreManager;
	private ScreenConfigDto dto;
	private GameConfigDto gameDto;
	private CustomVideoView videoView;
	/** Playback position kept while the screen is paused. */
	private int pausedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		// getCurrentScreenConfig also marks this screen as visited. Before the first level or past
		// the last one, it returns an empty ScreenConfigDto rather than null.
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameDto = sqlLiteAccess.getGameConfiguration();
		enableSwipe(true, true);

		UiUtils.getGameSetup(this, gameDto, dto, new ArrayList<EditModeDto>());

		TextView footerText = (TextView) findViewById(R.id.commonFooterText);
		if (!StringUtils.isEmpty(gameDto.getLevelColor())) {
			footerText.setTextColor(Color.parseColor(gameDto.getLevelColor()));
		}
		footerText.setText(UiUtils.getStepProgress(this, dto, gameDto, "\n"));
		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);

		videoView = (CustomVideoView) findViewById(R.id.videoView);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		if (savedInstanceState != null) {
			pausedPosition = savedInstanceState.getInt("videoPosition");
		}
		ResourceDisplayUtils.setVideo(this, videoView, dto.getClueVideoResource());

		scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);
		// With no clue video there is nothing to play, so the popup is the only way forward.
		// Closing it finishes the level.
		if (StringUtils.isEmpty(dto.getClueVideoResource())) {
			showNotPlayable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		scoreManager.onResume();
		// A position of 0 means nothing was saved, so playback starts from the beginning without a
		// seek.
		if (pausedPosition > 0) {
			videoView.seekTo(pausedPosition);
		}
		videoView.start();
	}

	@Override
	protected void onPause() {
		// The position is read before pause() so that onResume and onSaveInstanceState both get
		// the point where playback stopped.
		pausedPosition = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
		scoreManager.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("videoPosition", pausedPosition);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}

	/**
	 * The video ended: the level is done.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The level is always scored as 0, whether the video ended, failed or had no resource,
		// because showNotPlayable also ends up here.
		scoreManager.updateScoreDetails(0);
		moveToNextLevel();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		showNotPlayable();
		// Handled here, so the VideoView shows no dialog of its own and does not call onCompletion.
		return true;
	}

	private void showNotPlayable() {
		new DisplayHelpPopUp().showDialog(getString(R.string.video_format_notplayable), this, false,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// onCompletion never reads its MediaPlayer argument, so passing null is
						// harmless.
						onCompletion(null);
					}
				}, gameDto);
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
}
