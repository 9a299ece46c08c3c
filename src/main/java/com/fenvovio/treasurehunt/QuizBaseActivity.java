/*
 * Shared behaviour for the quiz screens that extend this class. setUpQuizPage styles the page from
 * the game and screen config, wires the clue bag, edit mode, footer progress and level timeout,
 * and stores the ScoreManager that the answer methods use. Subclasses build the choices and route
 * taps to checkSingleAnswer or their own checks. A right answer dims the view, scores, plays audio
 * and moves on after a delay. A wrong one counts an attempt and shows the failure dialog unless
 * disablePopup is set; swipes navigate through ScreenManager.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.List;

public class QuizBaseActivity extends BaseActivity {

	private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
	/**
	 * Holds the player for the correct-answer sound; each correct answer replaces it.
	 */
	private MediaPlayer helpPopUpAudio;
	private ScoreManager scoreManager;
	/**
	 * Once a correct answer or animateView sets this true, showWrongAlert stops counting attempts
	 * and showing the failure dialog; nothing in these activities sets it back to false.
	 */
	protected Boolean disablePopup = false;
	private ScreenManager screenManager = new ScreenManager(this);

	protected void setUpQuizPage(GameConfigDto gameConfiguration, final ScreenConfigDto dto,final ScoreManager scoreManager) {

		// Stored first because checkSingleAnswer, setAudioAndMoveToNextLevel and showWrongAlert
		// read this field, so subclasses must call this method before any answer can be checked.
		this.scoreManager = scoreManager;
		//set background to header, clue and button container layout.
		UiUtils.setLayoutBackgroundColor(this, R.id.scriptText, R.id.quizClue, R.id.btn_container);

		FontUtils.setInstructionHeaderTextStyle(this, gameConfiguration, dto, R.id.scriptText);

		// display background
		ResourceDisplayUtils.displayBackGround(findViewById(R.id.textRelativeLayout), dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(),this);

		/**** set clue text *****/
		FontUtils.setInformationTextStyle(gameConfiguration, dto.getClueText(), ((TextView) findViewById(R.id.quizClue)));
		// displays clue button if clueBag is not disabled
		if (dto.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(this);
		}

		// The same three edit-mode entries feed both the game setup here and the edit-mode click
		// handlers at the end.
		List<EditModeDto> eventControl = getEditModeEvents();
		UiUtils.getGameSetup(this, gameConfiguration, dto, eventControl);
		UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);

		TextView textView = (TextView) findViewById(R.id.commonFooterText);

		// With no level color configured, the footer keeps the color from its layout.
		if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
			textView.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
		}
		textView.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));

		ImageView instructionImage = (ImageView) findViewById(R.id.quizIcon);
		instructionImage.setTag(2);
		UiUtils.setInstructionImage(dto.getInstructionImage(), instructionImage, this);
		
		/*attaching scroll bar to text view*/
		UiUtils.setScrollBar(gameConfiguration,this);
		// The configured timeout text is parsed as a long, so a non-numeric value throws
		// NumberFormatException here.
		enableLevelTimeOut(Long.parseLong(gameConfiguration.getLevelTimeout()),dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.TOP,
				new DefaultTimeoutCallBackImpl(scoreManager));
		EditGameUtils.enterEditModeClickEvents(eventControl, gameConfiguration, dto, this);
	}
	/*Method for creating the edit mode dtos*/
	private List<EditModeDto> getEditModeEvents() {
		return new EditModeBuilder().withViewId(R.id.scriptText).withId("instructionHeader").withEditModeType(EditModeType.text).add().withViewId(R.id.quizIcon).withId("instructionImage")
				.withEditModeType(EditModeType.image).add().withViewId(R.id.quizClue).withId("clueText").withEditModeType(EditModeType.text).add().build();
	}

	protected void checkSingleAnswer(View v, ScreenConfigDto dto, GameConfigDto gameConfiguration) {
		// Tags are compared as text ignoring case, so tag "2" matches answer "2". A view already
		// answered has the Boolean tag false, whose text "false" matches no numeric answer, so a
		// second tap falls to showWrongAlert, which then does nothing because disablePopup is
		// true.
		if (v.getTag().toString().equalsIgnoreCase(dto.getAnswer())) {
			disablePopup = true;
			animateView(v);
			setAudioAndMoveToNextLevel(gameConfiguration);
		} else {
			showWrongAlert(gameConfiguration, dto, disablePopup);
		}
	}

	protected void animateView(View v) {
		// A zero-length animation with fill-after dims the view to 30 percent opacity at once and
		// keeps it there.
		final AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.3f);
		disablePopup = true;
		alphaAnim.setDuration(0L);
		alphaAnim.setFillAfter(true);
		v.startAnimation(alphaAnim);
		v.setSelected(false);
		v.setTag(false);
	}

	protected void setAudioAndMoveToNextLevel(GameConfigDto gameConfiguration) {
		// Each call passes 1 to the score update and schedules its own delayed move.
		scoreManager.updateScoreDetails(1);
		// The sound plays only when the theme names a correct-answer audio.
		if (!StringUtils.isEmpty(gameConfiguration.getThemeAudio().getCorrectAnswer())) {
			helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameConfiguration.getThemeAudio().getCorrectAnswer());
			DisplayHelpPopUp.playAudio(helpPopUpAudio);
		}

		ScreenDelayHandler screenDelayHandler = new ScreenDelayHandler(this);
		// The move to the next level happens 2000 ms later, so a correct-answer sound can play.
		screenDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				moveToNextLevel();
			}

		}, 2000L);

	}

	protected void showWrongAlert(GameConfigDto gameConfiguration, ScreenConfigDto dto, boolean disablePopup) {
		// The parameter decides here, not the field; callers pass the field's current value.
		if (!disablePopup) {
			scoreManager.incrementNoOfAttempts();
			helpPopUp.setEditKey("failureText"); //setting key for editing failure text in edit mode..
			helpPopUp.showDialog(dto.getFailureText(), this, true, gameConfiguration);
		}
	}

	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null,false,true);

	}

	@Override
	public void swipeLeft() {

		screenManager.moveToNextLevel(true);

	}

}
