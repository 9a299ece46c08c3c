/*
 * Builds a text quiz screen from the current screen config. The comma-separated answer decides the
 * layout: more than one distinct key gives check boxes with a done button, one or none gives a
 * radio group. Each choice gets its 1-based position as a string tag, which the checks compare
 * with the answer. Radio taps go straight to checkSingleAnswer in the base class, while check
 * boxes collect tags in answerSet until the done button compares it with answerKeySet. Outside
 * production mode a TapListener on the demo-mode view runs demoMode, which marks the correct
 * choices itself.
 */
package com.fenvovio.treasurehunt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class QuizWithTextActivity extends QuizBaseActivity {
	private GameConfigDto gameConfiguration;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenConfigDto dto;
	private List<String> question;
	/**
	 * Tags of the check boxes currently checked, kept in step by setAnswerSet.
	 */
	private HashSet<String> answerSet = new HashSet<String>();
	/**
	 * Distinct answer keys from the screen config, filled once in onCreate before the choices are
	 * built.
	 */
	private HashSet<String> answerKeySet = new HashSet<String>();
	/**
	 * Plain checked images kept so demo mode can show a choice as checked; each setup call
	 * replaces them, so they hold the last ones built.
	 */
	private Drawable checkBoxChecked;
	private Drawable radioButtonChecked;
	/* Map stores button and corresponding quiz Que as key value pair */
	private LinkedHashMap<Integer, TextView> quizTextAnsQue = new LinkedHashMap<Integer, TextView>();
	/**
	 * The same manager object that the base class stores in setUpQuizPage; this copy drives
	 * onResume and onPause.
	 */
	private ScoreManager scoreManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_with_text);

		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameConfiguration = sqlLiteAccess.getGameConfiguration();

		if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}

		scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
		setUpQuizPage(gameConfiguration, dto, scoreManager);
		question = dto.getQuestionTextSet();

		// several answers use check boxes, a single answer uses radio buttons
		setAnswerKey(answerKeySet);
		// Example: answer "2,4" gives keys {2,4}, so check boxes. "3" or "3,3" gives {3}, and an
		// empty answer gives no keys, so both of these use radio buttons.
		if (answerKeySet.size() > 1) {
			handleCheck();
		} else {
			handleRadio();
		}

		// demo mode touch is only enabled outside production mode
		if (!UiUtils.isInProductionMode(this)) {
			findViewById(R.id.demomode).setOnTouchListener(
					new TapListener(5) {
						@Override
						public void executeAction(View v, MotionEvent event) {
							demoMode();
						}
					});
		}

		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
	}

	/************
	 * Split the comma separated answer and add each key to answerKeySet
	 ***********/
	protected void setAnswerKey(HashSet<String> answerKeySet) {
		String ansWithComma = dto.getAnswer();
		// StringTokenizer skips empty tokens, so "1,,2" gives 1 and 2. It does not trim, so "1, 2"
		// gives the key " 2", which equals no tag.
		StringTokenizer st = new StringTokenizer(ansWithComma, ",");
		while (st.hasMoreTokens()) {
			answerKeySet.add(st.nextToken());
		}
	}

	/************* set check boxes and done button ************/
	private void handleCheck() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout) findViewById(R.id.clue_container_layout);

		View child = inflater.inflate(R.layout.quiz_check_box, null);
		CheckBox questionButton = (CheckBox) child.findViewById(R.id.quizCheckBox);

		int count = 1;
		for (String questionSet : question) {
			child = inflater.inflate(R.layout.quiz_check_box, null);
			questionButton = (CheckBox) child.findViewById(R.id.quizCheckBox);

			// set background for child view
			UiUtils.setLayoutBackgroundColor(child);

			// Keys are the 1-based positions that demo mode compares with the answer keys, and the
			// tag holds the same number as text.
			quizTextAnsQue.put(count, questionButton);

			UiUtils.setHtmlText(questionButton, questionSet, gameConfiguration.getInformationFont(), gameConfiguration);
			questionButton.setTag("" + count);
			// checkMultipleAnswer finds the box with tag k at child index k-1, so this adding
			// order must be kept.
			container.addView(questionButton);

			setUpCheckBox(questionButton);
			// Every pass sets up the same done button again, replacing its click listener with an
			// equal one.
			setDoneButton(container);
			count++;

		}
	}

	/************* set radio group and radio buttons ************/
	private void handleRadio() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout) findViewById(R.id.clue_container_layout);

		View child = inflater.inflate(R.layout.quiz_radio_group, null);
		RadioGroup parent = (RadioGroup) child; // set parent to RadioGroup
		// inflate child view radio button
		child = inflater.inflate(R.layout.quiz_radio_button, null);
		RadioButton radioButton = (RadioButton) child.findViewById(R.id.quizRadioButton);

		container.addView(parent);

		int count = 1;
		for (String questionString : question) {
			child = inflater.inflate(R.layout.quiz_radio_button, null);
			radioButton = (RadioButton) child.findViewById(R.id.quizRadioButton);

			// set background for child view
			UiUtils.setLayoutBackgroundColor(child);

			quizTextAnsQue.put(count, radioButton);

			UiUtils.setHtmlText(radioButton, questionString, gameConfiguration.getInformationFont(), gameConfiguration);
			radioButton.setTag("" + count);
			// Distinct ids let the RadioGroup keep only one button checked at a time.
			radioButton.setId(count);

			parent.addView(radioButton);

			setUpRadioButton(radioButton);
			count++;

		}
	}

	/*********** set up a check box *************/
	protected void setUpCheckBox(CheckBox questionButton) {
		setCheckStateButtons(questionButton);

		questionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAnswerSet(buttonView, isChecked);

			}
		});

	}

	protected void setCheckStateButtons(CheckBox questionButton) {

		// Both state images are scaled to one square size taken from the dimension resource.
		int checkBoxWidthHeight = (int) getResources().getDimension(R.dimen.check_box_width_height);

		// get bitmaps for resources
		Bitmap checkBoxOnBitMap = ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getCheckboxOnImage(), this);
		Bitmap checkBoxOffBitMap = ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getCheckboxOffImage(), this);

		Bitmap checkBoxOnResizedBitmap = ImageUtils.getResizedBitmap(checkBoxOnBitMap, checkBoxWidthHeight, checkBoxWidthHeight);
		Bitmap checkBoxOffResizedBitmap = ImageUtils.getResizedBitmap(checkBoxOffBitMap, checkBoxWidthHeight, checkBoxWidthHeight);

		checkBoxChecked = new BitmapDrawable(getResources(), checkBoxOnResizedBitmap);
		Drawable checkBoxUnchecked = new BitmapDrawable(getResources(), checkBoxOffResizedBitmap);

		// setting the on state and off state of check box
		StateListDrawable checkBoxStateDrawable = new StateListDrawable();
		// The checked state is listed first; a StateListDrawable uses the first state that
		// matches.
		checkBoxStateDrawable.addState(new int[] { android.R.attr.state_checked }, checkBoxChecked);
		checkBoxStateDrawable.addState(new int[] { -android.R.attr.state_checked }, checkBoxUnchecked);
		questionButton.setButtonDrawable(checkBoxStateDrawable);
	}

	protected void setAnswerSet(CompoundButton buttonView, boolean isChecked) {
		// Tags were set as the strings "1", "2" and so on, the same format as the answer keys.
		String choice = (String) buttonView.getTag();
		if (isChecked) {
			answerSet.add(choice);
		} else {
			answerSet.remove(choice);
		}

	}

	/**************** set and handle done button ****************/
	protected void setDoneButton(final ViewGroup containerLayout) {
		TextView btnNext = (TextView) findViewById(R.id.button_check);
		findViewById(R.id.btn_container).setVisibility(View.VISIBLE);
		UiUtils.setUpButtonBackground(dto, gameConfiguration, btnNext);
		FontUtils.setButtonTextStyle(this, gameConfiguration, dto.getNextButtonText(gameConfiguration.getNextButtonText()), R.id.button_check);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkMultipleAnswer(containerLayout);
			}
		};
		btnNext.setOnClickListener(onClickListener);

	}

	protected void checkMultipleAnswer(ViewGroup containerLayout) {
		// The sets must match exactly: with keys {2,4}, checking 2 and 4 passes, while 2 alone, or
		// 2, 3 and 4, fails and counts an attempt.
		if (answerSet.equals(answerKeySet)) {
			disablePopup = true;
			for (String ans : answerSet) {
				// Tag "4", for example, maps to child index 3.
				animateView(containerLayout.getChildAt(Integer.parseInt(ans) - 1));
			}
			setAudioAndMoveToNextLevel(gameConfiguration);
		} else {
			showWrongAlert(gameConfiguration, dto, disablePopup);
		}
	}

	protected void setUpRadioButton(RadioButton radioButton) {
		setRadioStateButtons(radioButton);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Radio taps compare the tag with the raw answer string, not with answerKeySet.
				checkSingleAnswer(v, dto, gameConfiguration);
			}
		};
		radioButton.setOnClickListener(onClickListener);

	}

	protected void setRadioStateButtons(RadioButton radioButton) {
		int radioButtonWidthHeight = (int) getResources().getDimension(R.dimen.check_box_width_height);

		// get bitmaps for resources
		Bitmap radioButtonOnBitMap = ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getRadioButtonOnImage(), this);
		Bitmap radioButtonOffBitMap = ResourceDisplayUtils.getBitMap(gameConfiguration.getThemeImages().getRadioButtonOffImage(), this);

		Bitmap radioButtonOnResizedBitmap = ImageUtils.getResizedBitmap(radioButtonOnBitMap, radioButtonWidthHeight, radioButtonWidthHeight);
		Bitmap radioButtonOffResizedBitmap = ImageUtils.getResizedBitmap(radioButtonOffBitMap, radioButtonWidthHeight, radioButtonWidthHeight);

		radioButtonChecked = new BitmapDrawable(getResources(), radioButtonOnResizedBitmap);
		Drawable radioButtonUnchecked = new BitmapDrawable(getResources(), radioButtonOffResizedBitmap);

		// setting the on state and off state of radio button
		StateListDrawable radioButtonStateDrawable = new StateListDrawable();
		radioButtonStateDrawable.addState(new int[] { android.R.attr.state_checked }, radioButtonChecked);
		radioButtonStateDrawable.addState(new int[] { -android.R.attr.state_checked }, radioButtonUnchecked);
		radioButton.setButtonDrawable(radioButtonStateDrawable);
	}

	protected void demoMode() {
		for (Map.Entry<Integer, TextView> entry : quizTextAnsQue.entrySet()) {
			demoCheckCorrectTextAnswer(entry);
		}
		// When an entry matched, animateView has already set disablePopup, so this call does
		// nothing; only when no entry matched does it count an attempt and show the failure
		// dialog.
		showWrongAlert(gameConfiguration, dto, disablePopup);

	}

	protected void demoCheckCorrectTextAnswer(Map.Entry<Integer, TextView> entry) {
		// The entry's widget type shows which mode onCreate chose.
		if (entry.getValue() instanceof RadioButton) {
			demoSingleTextAnswer(entry);
		} else if (entry.getValue() instanceof CheckBox) {
			demoMultipleTextAnswer(entry);
		}
	}

	protected void demoSingleTextAnswer(Map.Entry<Integer, TextView> entry) {
		// Only radio entries reach here, where the answer holds at most one distinct key; an
		// empty answer matches no entry.
		if (answerKeySet.contains("" + entry.getKey())) {
			setAnswerOnScreen(entry);
			setAudioAndMoveToNextLevel(gameConfiguration);

		}
	}

	protected void demoMultipleTextAnswer(Map.Entry<Integer, TextView> entry) {
		for (String key : answerKeySet) {
			// The Integer key is unboxed for a numeric compare; a key that is not a number makes
			// parseInt throw NumberFormatException.
			if (entry.getKey() == Integer.parseInt(key)) {
				setAnswerOnScreen(entry);
				// Each matched entry schedules its own level move.
				setAudioAndMoveToNextLevel(gameConfiguration);
			}
		}
	}

	protected void setAnswerOnScreen(Map.Entry<Integer, TextView> entry) {
		if (entry.getValue() instanceof RadioButton) {
			RadioButton radioButton = (RadioButton) entry.getValue();
			animateView(radioButton);
			// The plain checked image replaces the state list, so the choice looks checked without
			// changing its checked state, and no change listener runs.
			radioButton.setButtonDrawable(radioButtonChecked);
		} else if (entry.getValue() instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) entry.getValue();
			animateView(checkBox);
			checkBox.setButtonDrawable(checkBoxChecked);
		}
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
}
