/*
 * Builds an intro or welcome screen from the current screen and game configuration: optional
 * header text, instruction text, header icon, large instruction icon and layered backgrounds, each
 * applied only when its value is non-empty. The game moves on through the public nextMove(View)
 * handler, a left swipe, or the splash timeout scheduled in onResume, while a right swipe goes
 * back through screenManager. When the shared-preference edit-mode flag is set, the timeout is
 * cancelled and four views get edit handlers instead. ScoreManager is created in onCreate, before
 * onResume and onPause call it.
 */
package com.fenvovio.treasurehunt;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

public class GameIntroWelcomeActivity extends BaseActivity {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	/**
	 * Holds the pending splash-timeout callback; every exit path cancels it so a timer that fires
	 * later cannot advance the game a second time.
	 */
	private Handler splashHandler = new Handler();
	private ScreenConfigDto dto;
	private ScoreManager scoreManager;
	private SharedPreferences sharedPreferences;
	private ScreenManager screenManager = new ScreenManager(this);
	private GameConfigDto gameConfigDto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_intro_welcome);
		gameConfigDto = sqlLiteAccess.getGameConfiguration();
		dto = sqlLiteAccess.getCurrentScreenConfig();
		// The screen whose internal id is 1 passes false as the second enableSwipe argument; every
		// other screen passes true for both.
		if (dto.getInternalId() == 1)
			this.enableSwipe(true, false);
		else
			this.enableSwipe(true, true);
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
		// Kept in a field because onResume reads the edit-mode flag again.
		sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);

		UiUtils.setLayoutBackgroundColor(this, R.id.commonHeaderText, R.id.laRecetteImage, R.id.offerText, R.id.caillerBigIcon);

		TextView commonHeaderText = (TextView) findViewById(R.id.commonHeaderText);
		String instructionHeader = dto.getInstructionHeader();
		if (!StringUtils.isEmpty(instructionHeader)) {
			UiUtils.setHtmlText(instructionHeader, commonHeaderText, gameConfigDto);
		}
		String instructionText = dto.getInstructionText();
		if (!StringUtils.isEmpty(instructionText)) {
			FontUtils.setInformationTextStyle(this, gameConfigDto, instructionText, R.id.offerText);
		}

		ImageView headerImage = (ImageView) findViewById(R.id.laRecetteImage);
		String instructionHeaderIcon = dto.getInstructionHeaderIcon();
		if (!StringUtils.isEmpty(instructionHeaderIcon)) {
			ResourceDisplayUtils.displayImage(headerImage, instructionHeaderIcon, this);
		}
		ImageView instructionIconView = (ImageView) findViewById(R.id.caillerBigIcon);
		String instructionIcon = dto.getInstructionIcon();
		if (!StringUtils.isEmpty(instructionIcon)) {
			ResourceDisplayUtils.displayImage(instructionIconView, instructionIcon, this);
		}
		// The theme header background is drawn only when there is also header text, so a screen
		// without a header gets no header background.
		if (!StringUtils.isEmpty(gameConfigDto.getThemeImages().getHeaderBackground()) && !StringUtils.isEmpty(instructionHeader)) {
			ResourceDisplayUtils.displayBackGround(headerLayout, gameConfigDto.getThemeImages().getHeaderBackground(), null, this);
		}
		ViewGroup screenLayout = (ViewGroup) findViewById(R.id.welcomeBgImage);
		String screenLayoutBackground = dto.getScreenLayoutBackground();
		if (!StringUtils.isEmpty(screenLayoutBackground)) {
			ResourceDisplayUtils.displayBackGround(screenLayout, screenLayoutBackground, dto.getScreenLayoutBackgroundAttr(), this);
		}

		// The first non-empty source wins: the screen's parent-container background, then the
		// theme's, then the plain game background colour. For example, with no screen value but a
		// theme value, the theme image is used and the colour is ignored.
		LinearLayout mainLayhout = (LinearLayout) findViewById(R.id.mainScreenLayout);
		if (dto != null && !StringUtils.isEmpty(dto.getParentContainerBackground())) {
			ResourceDisplayUtils.displayBackGround(mainLayhout, dto.getParentContainerBackground(), null, this);
		} else if (!StringUtils.isEmpty(gameConfigDto.getThemeImages().getParentContainerBackground())) {
			ResourceDisplayUtils.displayBackGround(mainLayhout, gameConfigDto.getThemeImages().getParentContainerBackground(), null, this);
		} else if (!StringUtils.isEmpty(gameConfigDto.getGameBackground())) {
			// Color.parseColor throws IllegalArgumentException if the configured colour cannot be
			// parsed.
			mainLayhout.setBackgroundColor(Color.parseColor(gameConfigDto.getGameBackground()));
		}

		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfigDto);
		// Must be created here, since onResume and onPause call it unconditionally.
		scoreManager = new ScoreManager(this, gameConfigDto, dto, savedInstanceState);

		// Built on every run, but used only when edit mode is on.
		List<EditModeDto> events = getEditModeEvents();
		boolean isEditMode = sharedPreferences.getBoolean(SharedPreferenceKeys.editMode.toString(), false);
		if (isEditMode) {
			splashHandler.removeCallbacksAndMessages(null);
			EditGameUtils.enterEditModeClickEvents(events, gameConfigDto, dto, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Continue moving to next level, after completing splash timeout timer
		// only in non-edit mode.
		if (sharedPreferences.getBoolean(SharedPreferenceKeys.editMode.toString(), false)) {
			// In edit mode nothing is scheduled; clearing the handler also drops any callback left
			// over from an earlier resume.
			splashHandler.removeCallbacksAndMessages(null);
		} else {
			UiUtils.setSplashTimeOut(this, splashHandler, dto.getTimeOut(), scoreManager);
		}
		scoreManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		splashHandler.removeCallbacksAndMessages(null);
		scoreManager.onPause();
	}

	/**
	 * Cancels the timeout first, so the pending timer cannot also advance the game after this
	 * manual move.
	 */
	public void nextMove(View view) {
		splashHandler.removeCallbacksAndMessages(null);
		scoreManager.updateScoreDetails(0);
		moveToNextLevel();
	}

	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		// Same cancellation as nextMove, so the swipe and the timer cannot both advance the game.
		splashHandler.removeCallbacksAndMessages(null);
		scoreManager.updateScoreDetails(0);
		screenManager.moveToNextLevel(true);
	}

	/**
	 * Two text entries and two image entries, each mapping a view to the configuration field it
	 * edits; the image views match the icons drawn in onCreate.
	 */
	private List<EditModeDto> getEditModeEvents() {
		return new EditModeBuilder().withViewId(R.id.commonHeaderText).withId("instructionHeader").withEditModeType(EditModeType.text)
				.add().withViewId(R.id.laRecetteImage).withId("instructionHeaderIcon").withEditModeType(EditModeType.image).add()
				.withViewId(R.id.caillerBigIcon).withId("instructionIcon").withEditModeType(EditModeType.image).add()
				.withViewId(R.id.offerText).withId("instructionText").withEditModeType(EditModeType.text).add().build();
	}

}
