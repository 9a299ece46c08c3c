/*
 * Runs a fill-in-the-blanks level: it loads the current screen and game configuration, numbers the
 * clue words from 1, puts the answer words on a custom keyboard and shows the question fragments
 * joined into one sentence. Each key press is routed to one of two modes by the configured answer
 * type. In the complete mode words may be placed and taken back in any order, and the order is
 * checked once every word is placed. In the other mode each press must match the next expected
 * word. Both modes share the blank-replacement state, and both end in the same success path that
 * scores the level and moves on.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.AnswerTypes;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.CustomKeyboard;
import com.fenvovio.treasurehunt.ui.CustomKeyboardView;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompleteTheSentenceActivity extends BaseActivity {

	/**
	 * Holds the configuration of the current screen. onCreate loads it before any other method
	 * runs, and every later method reads it.
	 */
	private ScreenConfigDto dto;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private boolean levelCompleted = false;
	private String successText;
	private String[] questions;
	private int[] answers;
	private GameConfigDto gameDto;
	private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
	/**
	 * Holds the words not yet placed, keyed by clue number from 1. Insertion order is kept, so the
	 * first entry is always the lowest-numbered word still unplaced.
	 */
	private LinkedHashMap<Integer, String> fillAnswers = new LinkedHashMap<Integer, String>();
	/**
	 * Holds a full copy of the numbered words that is never shrunk, so a word taken back out of
	 * the sentence can be put back into fillAnswers.
	 */
	private LinkedHashMap<Integer, String> clonefillAnswers = new LinkedHashMap<Integer, String>();
	/**
	 * Holds the words shown on the keyboard, in the order their numbers appear in the answer
	 * string.
	 */
	private LinkedHashMap<Integer, String> fillQues = new LinkedHashMap<Integer, String>();
	private String answerType;
	private CustomKeyboardView keyboardView;
	/**
	 * Gives the index of the next question that sequential placement fills, used by developer mode
	 * and by the enter mode.
	 */
	private int count = 0;
	/**
	 * Records, by question position, the code of the word placed there, with 0 meaning empty.
	 * Codes start at 1, so 0 never matches a real word.
	 */
	private int[] pressedAnswers;
	private ScoreManager scoreManager;

	private ScreenManager screenManager = new ScreenManager(this);
	private MediaPlayer helpPopUpAudio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_the_sentence);
		UiUtils.setLayoutBackgroundColor(this, R.id.fillText, R.id.question);
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameDto = sqlLiteAccess.getGameConfiguration();
		// The first argument depends on whether the next screen has already been visited.
		if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}

		scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);
		List<EditModeDto> editModeEvents = getEditModeEvents();
		UiUtils.getGameSetup(this, gameDto, dto, editModeEvents);
		UiUtils.setUpHelpTextAction(this, dto, gameDto);

		successText = dto.getSuccessText();

		LinearLayout mainScreenLayout = (LinearLayout) findViewById(R.id.mainScreenLayout);
		if (!StringUtils.isEmpty(dto.getParentContainerBackground())) {
			ResourceDisplayUtils.displayBackGround(mainScreenLayout, dto.getParentContainerBackground(), null, this);
		} else if (!StringUtils.isEmpty(gameDto.getThemeImages().getParentContainerBackground())) {
			ResourceDisplayUtils.displayBackGround(mainScreenLayout, gameDto.getThemeImages().getParentContainerBackground(), null, this);
		}

		// Padding is added only when no screen-layout background could be shown.
		if (!ResourceDisplayUtils.displayBackGround(findViewById(R.id.scrollLayout), dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(),
				this)) {
			int leftPadding = (int) getResources().getDimension(R.dimen.complete_sentence_left_right_padding);
			findViewById(R.id.scrollLayout).setPadding(leftPadding, 0, leftPadding, 0);
		}

		UiUtils.setScrollBar(gameDto, this);
		FontUtils.setInformationTextStyle(this, gameDto, dto.getInstructionText(), R.id.fillText);

		setTextBorder();

		if (dto.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(this);
		}
		// Must run before the sizing below, because both arrays take the number of clue words as
		// their length.
		setAnswerCodes();
		// Fill Answers to check correct answer or not
		answers = new int[fillAnswers.size()];
		pressedAnswers = new int[fillAnswers.size()];
		// Fills answers with 1..n and copies into fillQues each clue word whose number appears in
		// the comma-separated answer. For example, clues A, B, C with answer "3,1" give answers
		// {1,2,3} and fillQues {3:C, 1:A}. A non-numeric token throws NumberFormatException.
		for (String token : dto.getAnswer().split(",")) {
			for (Map.Entry<Integer, String> fillan : fillAnswers.entrySet()) {
				answers[fillan.getKey()-1] = fillan.getKey();
				if (fillan.getKey() == Integer.parseInt(token)) {
					fillQues.put(Integer.parseInt(token), fillan.getValue());
				}
			}
		}
		createKeyBoardView();
		displayQuestion();
		completeSentence();
		answerType = dto.getAnswerType();
		if (!UiUtils.isInProductionMode(CompleteTheSentenceActivity.this)) {
			findViewById(R.id.develpmode).setOnTouchListener(new TapListener(5) {

				@Override
				public void executeAction(View view, MotionEvent motionEvent) {
					setUpDevMode();
				}
			});
		}

		TextView commonFooterText = (TextView) findViewById(R.id.commonFooterText);
		if (!StringUtils.isEmpty(gameDto.getLevelColor())) {
			commonFooterText.setTextColor(Color.parseColor(gameDto.getLevelColor()));
		}

		String stepProgress = UiUtils.getStepProgress(this, dto, gameDto, "\n");
		commonFooterText.setText(stepProgress);

		// The timeout string is parsed as a long, so a non-numeric value throws here.
		enableLevelTimeOut(Long.parseLong(gameDto.getLevelTimeout()), dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.TOP,
				new DefaultTimeoutCallBackImpl(scoreManager));

		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);

		EditGameUtils.enterEditModeClickEvents(editModeEvents, gameDto, dto, this);
	}

	private List<EditModeDto> getEditModeEvents() {
		return new EditModeBuilder().withViewId(R.id.fillText).withId("instructionText").withEditModeType(EditModeType.text).add().build();
	}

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

	/**
	 * Numbers the clue words 1, 2, 3… in the set's iteration order and stores them in both maps.
	 */
	public void setAnswerCodes() {
		String[] clueWords = dto.getClueTextSet().toArray(new String[dto.getClueTextSet().size()]);
		int i = 1;
		for (String clueWord : clueWords) {
			fillAnswers.put(i, clueWord);
			clonefillAnswers.put(i, clueWord);
			i++;
		}
	}

	/**
	 * If the question set is null, questions stays unset.
	 */
	public void displayQuestion() {
		// Get Questions
		if (dto.getQuestionTextSet() != null) {
			questions = dto.getQuestionTextSet().toArray(new String[dto.getQuestionTextSet().size()]);
		}
	}

	private void setTextBorder() {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(5F);
		background.setColor(Color.TRANSPARENT);
		// Uses a fixed default stroke colour when none is configured. A configured colour that
		// Color.parseColor cannot read throws IllegalArgumentException.
		if (StringUtils.isEmpty(dto.getGridBackgroundColour())) {
			background.setStroke(2, Color.parseColor("#f2bb66"));
		} else {
			background.setStroke(2, Color.parseColor(dto.getGridBackgroundColour()));
		}
		((TextView) findViewById(R.id.question)).setBackgroundDrawable(background);
	}

	private void createKeyBoardView() {
		keyboardView = (CustomKeyboardView) findViewById(R.id.keyboardView);
		CustomKeyboard qwerty = new CustomKeyboard(this, R.xml.qwerty, fillQues, dto.getNoOfColumns());
		keyboardView.setKeyboard(qwerty);
		keyboardView.setShifted(true);
		keyboardView.setRichtext(true);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setEnabled(false);
		// Rows are the word count divided by the column count, rounded up. For example, 5 words in
		// 2 columns give 3 rows.
		keyboardView.setNoOfRows((int) Math.ceil((double) fillQues.size() / dto.getNoOfColumns()));
		keyboardView.setfont(getResources().getDimension(R.dimen.custom_keyboard_word_key_font_size));
		keyboardView.setKeyBoardConfig(gameDto.getKeyBoardConfig());
		keyboardView.setOnKeyboardActionListener(new KeyList());
	}

	/**
	 * Rebuilds the whole sentence from the current questions array, each fragment followed by a
	 * space. It is called after every change so the view matches the array.
	 */
	private void completeSentence() {
		TextView questionTextView = ((TextView) findViewById(R.id.question));
		StringBuffer sb = new StringBuffer();
		for (String question : questions) {
			sb.append(question);
			sb.append(" ");
		}
		UiUtils.setHtmlText(sb.toString(), questionTextView, gameDto);
	}

	/**
	 * Fills blanks with the remaining words in numbering order until none remain, then runs the
	 * success steps with its own copy of the dialog-or-delay logic.
	 */
	protected void setUpDevMode() {
		if (!fillAnswers.isEmpty() && !levelCompleted) {
			for (String question : questions) {
				// Blanks beyond the remaining words stay empty.
				if (question.contains("_") && !fillAnswers.isEmpty()) {
					Map.Entry<Integer,String> res = fillAnswers.entrySet().iterator().next();
					TextView tv = new TextView(CompleteTheSentenceActivity.this);
					// Passing the word through Html.fromHtml and a TextView turns its markup into
					// plain text before it replaces the blank marker.
					tv.setText(Html.fromHtml(res.getValue()));
					questions[count] = questions[count].replace("_ _ _ _ _", tv.getText());
					fillAnswers.remove(res.getKey());
					keyboardView.add(res.getKey());
					count++;
					completeSentence();
				}
			}
		}
		if (fillAnswers.isEmpty() && !levelCompleted) {
			keyboardView.invalidate();
			keyboardView.requestLayout();
			levelCompleted = true;
			if (!StringUtils.isEmpty(successText)) {
				if (!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer())) {
					helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameDto.getThemeAudio().getCorrectAnswer());
					DisplayHelpPopUp.playAudio(helpPopUpAudio);
				}
				helpPopUp.setEditKey("successText");
				helpPopUp.showDialog(successText, this, false, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						moveToNextLevel();
					}
				}, gameDto);
			} else {
				new ScreenDelayHandler(CompleteTheSentenceActivity.this).postDelayed(new Runnable() {

					@Override
					public void run() {
						moveToNextLevel();
					}
				}, 2000);
			}
		}
	}

	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		screenManager.moveToNextLevel(true);
	}

	/**
	 * Pressing a word already placed takes it back: it is returned to fillAnswers, unmarked on the
	 * keyboard, and its question slot is restored from the configured text. Otherwise the word
	 * goes into the first question that still has a blank. pressedAnswers is indexed by question
	 * position, so the number of questions must not exceed the number of clue words.
	 */
	public void checkAnswerOnComplete(int code) {
		// if answer is removed from the questions box then back to the keyboard
		if (!fillAnswers.containsKey(code)) {
			fillAnswers.put(code, clonefillAnswers.get(code));
			keyboardView.remove(code);
			// Remove the pressed question back to the earlier control
			for (int i = 0; i < pressedAnswers.length; i++) {
				if (pressedAnswers[i] == code) {
					pressedAnswers[i] = 0;
					questions[i] = dto.getQuestionTextSet().toArray(new String[dto.getQuestionTextSet().size()])[i];
					completeSentence();
					break;
				}
			}

		} else {

			String val = fillAnswers.get(code);
			if (!fillAnswers.isEmpty() && !levelCompleted) {
				// Place the pressed answer into the first blank
				for (int i = 0; i < questions.length; i++) {
					if (questions[i].contains("_")) {
						if (fillAnswers.containsKey(code)) {
							String res = fillAnswers.get(code);
							keyboardView.add(code);
							TextView tv = new TextView(CompleteTheSentenceActivity.this);
							tv.setText(Html.fromHtml(res));
							questions[i] = questions[i].replace("_ _ _ _ _", tv.getText());
							pressedAnswers[i] = code;
							fillAnswers.remove(code);
							completeSentence();
						}
						// Stops at the first blank whether or not a word was placed, so one press
						// fills at most one slot.
						break;
					}
				}

			}
		}
		// check the order once all words are placed
		if (fillAnswers.isEmpty() && !levelCompleted) {

			// Word k must sit in question k-1. For example, placing words 2,1,3 gives
			// pressedAnswers {2,1,3} against {1,2,3}, which fails at index 0 and shows the wrong
			// alert. levelCompleted stays false, so the player can take words back and retry.
			boolean isComplete = false;
			for (int j = 0; j < answers.length; j++) {
				if (answers[j] != pressedAnswers[j]) {
					isComplete = false;
					break;
				}
				isComplete = true;
			}

			if (isComplete) {
				showLevelCompleted();
			} else {
				showWrongAlert();
			}
		}

	}

	/**
	 * Accepts only the lowest-numbered unplaced word. For example, with {2:"cat", 3:"dog"}
	 * remaining, pressing 3 compares "dog" to "cat" and shows the wrong alert. A press on an
	 * already-placed code finds no value, so nothing happens.
	 */
	public void checkAnswerOnEnter(int code) {
		if (!fillAnswers.isEmpty() && !levelCompleted) {
			// Dont release untill exact answer
			String charTyped = null;
			int keyCodeOfQues = 0;

			for (String question : questions) {
				if (question.contains("_")) {
					//get the first entry from list - first blank in questions
					Map.Entry<Integer,String> res = fillAnswers.entrySet().iterator().next();
					for (Map.Entry<Integer, String> fillan : fillAnswers.entrySet()) {
						if (fillan.getKey() == code) {
							charTyped = fillan.getValue();
							keyCodeOfQues = fillan.getKey();
						}
					}
					// replace the values in question
					if (res.getValue().equalsIgnoreCase(charTyped)) {
						keyboardView.add(keyCodeOfQues);
						TextView tv = new TextView(CompleteTheSentenceActivity.this);
						tv.setText(Html.fromHtml(res.getValue()));
						questions[count] = questions[count].replace("_ _ _ _ _", tv.getText());
						fillAnswers.remove(keyCodeOfQues);
						count++;
						completeSentence();
						if (!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer())) {
							helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameDto.getThemeAudio().getCorrectAnswer());
							DisplayHelpPopUp.playAudio(helpPopUpAudio);
						}
					} else {
						if (fillAnswers.containsKey(code)) {
							showWrongAlert();
						}
					}
					break;
				}
			}

		}
		if (fillAnswers.isEmpty() && !levelCompleted) {
			showLevelCompleted();
		}

	}

	/**
	 * Each wrong answer plays the wrong-answer audio, shows the failure text and adds one attempt
	 * to the score.
	 */
	public void showWrongAlert() {

		helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameDto.getThemeAudio().getWrongAnswer());
		DisplayHelpPopUp.playAudio(helpPopUpAudio);
		helpPopUp.setEditKey("failureText");
		helpPopUp.showDialog(dto.getFailureText(), this, true, gameDto);
		scoreManager.incrementNoOfAttempts();
	}

	/**
	 * Sets levelCompleted before showing any dialog, so later key presses are ignored. Without
	 * success text the next level loads after 2000 ms.
	 */
	public void showLevelCompleted() {
		scoreManager.updateScoreDetails(getMinimumAttemptsToCompleteLevel());
		levelCompleted = true;

		if (!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer())) {
			helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameDto.getThemeAudio().getCorrectAnswer());
			DisplayHelpPopUp.playAudio(helpPopUpAudio);
		}

		if (!StringUtils.isEmpty(successText)) {
			helpPopUp.setEditKey("successText");
			helpPopUp.showDialog(successText, this, false, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moveToNextLevel();
				}
			}, gameDto);
		} else {
			new ScreenDelayHandler(CompleteTheSentenceActivity.this).postDelayed(new Runnable() {

				@Override
				public void run() {
					moveToNextLevel();
				}
			}, 2000);
		}
	}

	/**
	 * The complete mode counts a correct finish as one attempt, while the enter mode counts one
	 * press per word. For example, 4 words give 4.
	 */
	private int getMinimumAttemptsToCompleteLevel() {
		return AnswerTypes.COMPLETE.toString().equals(answerType) ? 1 : answers.length;
	}

	/**
	 * Only onPress does anything. It ignores code 0 and sends every other key code to the checker
	 * for the configured answer type.
	 */
	class KeyList extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}

		@Override
		public void onPress(int primaryCode) {
			if (primaryCode != 0) {
				if (AnswerTypes.COMPLETE.toString().equals(answerType)) {
					checkAnswerOnComplete(primaryCode);
				} else {
					checkAnswerOnEnter(primaryCode);
				}
			}
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void onRelease(int primaryCode) {
		}
	}

}
