/*
 * Shows a free-text screen with an instruction image, a next button, a step-progress footer, and
 * optionally a help action, clue bag and compass, all set from the current screen and game
 * configuration in the local SQLite store. onCreate applies these in order and creates the
 * ScoreManager last. The next button and a left swipe both pass 0 to updateScoreDetails and
 * advance, while a right swipe goes back through screenManager. No splash timeout is scheduled, so
 * only the button or a swipe moves the game on.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;

public class FreeTextWithImageActivity extends BaseActivity {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenConfigDto dto;
	private GameConfigDto gameDto;
	private AQuery aq = new AQuery(this);
	private ScoreManager scoreManager;
	private ScreenManager screenManager = new ScreenManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_text_with_image);
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameDto = sqlLiteAccess.getGameConfiguration();
		this.enableSwipe(true, true);
		TextView nextButton = (TextView) findViewById(R.id.nextPage);
		Bitmap bitMap = ResourceDisplayUtils.getBitMap(dto.getInstructionImage(), this);
		aq.id(R.id.instructionImage).image(bitMap, Float.MAX_VALUE);
		// Passes an empty edit-mode list, so this screen registers no views for editing.
		UiUtils.getGameSetup(this, gameDto, dto, new ArrayList<EditModeDto>());
		String screenLayoutBackground = dto.getScreenLayoutBackground();
		// background color changes to image
		if (!StringUtils.isEmpty(screenLayoutBackground)) {
			ResourceDisplayUtils.displayBackGround((RelativeLayout) findViewById(R.id.textRelativeLayout), screenLayoutBackground,
					dto.getScreenLayoutBackgroundAttr(), this);
		}

		UiUtils.setScrollBar(gameDto, this);

		UiUtils.setUpButtonBackground(dto, gameDto, nextButton);
		// The game-wide next-button label is passed into the screen's getter, and the result
		// styles the nextPage button.
		FontUtils.setButtonTextStyle(this, gameDto, dto.getNextButtonText(gameDto.getNextButtonText()), R.id.nextPage);
		checkButtonAlignment();
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scoreManager.updateScoreDetails(0);
				moveToNextLevel();
			}

		});

		TextView textView = (TextView) findViewById(R.id.commonFooterText);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse; the empty
		// check only keeps out empty values.
		if (!StringUtils.isEmpty(gameDto.getLevelColor()))
			textView.setTextColor(Color.parseColor(gameDto.getLevelColor()));
		// The step-progress text is built with a newline as its separator and shown in the footer.
		String stepProgress = UiUtils.getStepProgress(this, dto, gameDto, "\n");
		textView.setText(stepProgress);

		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);
		UiUtils.setUpHelpTextAction(this, dto, gameDto);
		// Only the value 1 disables the clue bag; 0 or any other value enables it.
		if (dto.getDisableClueBag() != 1)
			UiUtils.enableClueBag(this);
		setUpCompass();

		// Created last; the next-button listener reads this field only when clicked, after
		// onCreate has finished.
		scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);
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
	 * The screen setting takes priority over the game setting: if the screen value is not zero by
	 * StringUtils.isZero it alone decides, and the game value is checked only otherwise. Only "1"
	 * centres the button layout. Example: screen "2" and game "1" gives no centring, because the
	 * screen value is non-zero but not "1" and the game value is never read.
	 */
	private void checkButtonAlignment() {
		String screenAlignButton = dto.getAlignNextButton();
		String gameAllignButton = gameDto.getAlignNextButton();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.buttonLayout);
		if (!StringUtils.isZero(screenAlignButton)) {
			if (screenAlignButton.equals("1"))
				layout.setGravity(Gravity.CENTER);
		} else if (!StringUtils.isZero(gameAllignButton)) {
			if (gameAllignButton.equals("1"))
				layout.setGravity(Gravity.CENTER);
		}
	}

}
