/*
 * Runs a fill-in-the-blanks puzzle. Each '_' in the question is a letter slot, and tapping a grid
 * cell takes the first character of the matching comma-separated clue entry. In per-letter mode
 * each tap is checked against the answer at the first blank: a wrong letter only shows the failure
 * popup and counts an attempt. In check-on-complete mode letters fill freely, and the whole word
 * is compared once no blank remains. Tapping a filled letter turns it back into a blank.
 * answerClue holds the current letters and is index-aligned with answer, answerClueBool and
 * tvList. setBrailleClue rebuilds the views from it, and solving records the score and moves to
 * the next level after a delay.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.fenvovio.treasurehunt.ui.CustomTextView;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.ui.adapter.BrailleScriptAdapter;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrailleActivity extends BaseActivity implements View.OnClickListener {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	/**
	 * Built in onCreate from the saved state, with onResume and onPause forwarded to it.
	 */
	private ScoreManager scoreManager;
	// To show the braille script
	private GridView brailleGrid;
	private LinearLayout layout;
	/**
	 * Uppercase answer characters; a filled answerClue is compared to it with equals.
	 */
	private List<Character> answer = new ArrayList<Character>();
	private List<Character> answerClue = new ArrayList<Character>();
	/**
	 * Uppercase clue entries indexed by grid position; only each entry's first character is used.
	 */
	private String[] cluetext;
	private TextView resetTextView;
	/**
	 * Replaced on every rebuild; a view's index here is its index in answerClue, which onClick
	 * relies on.
	 */
	private List<TextView> tvList;
	private GameConfigDto gameConfiguration;
	/**
	 * Set once the puzzle is solved; blocks further grid taps.
	 */
	private boolean levelCompleted = false;
	/**
	 * Fixed after onCreate; true where the question originally had '_', even after that slot is
	 * filled.
	 */
	private List<Boolean> answerClueBool = new ArrayList<Boolean>();
	private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
	private MediaPlayer helpPopUpAudio;
	private ScreenConfigDto dto;
	private boolean checkAnswerOnComplete = false;
	private ScreenManager screenManager = new ScreenManager(this);

	/**
	 * Number of '_' in the question; the minimum attempt count in per-letter mode.
	 */
	private int noOfBlanks;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_braille);
		brailleGrid = (GridView) findViewById(R.id.brailleScriptGrid);
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.textRelativeLayout);
		UiUtils.setLayoutBackgroundColor(this, R.id.brailleScriptText, R.id.braillInstruction, R.id.brailleScriptGrid, R.id.brailleClueLinearLayout);

		gameConfiguration = sqlLiteAccess.getGameConfiguration();

		dto = sqlLiteAccess.getCurrentScreenConfig();
		// The first enableSwipe argument depends on whether the next screen was already visited.
		if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}
		scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
		// Chooses the checking mode: whole-word comparison when the answer type is COMPLETE,
		// otherwise per letter.
		checkAnswerOnComplete = AnswerTypes.COMPLETE.toString().equals(dto.getAnswerType());
		// Called here with an empty list and again further down, once the edit-mode events are
		// built.
		UiUtils.getGameSetup(this, gameConfiguration, dto, new ArrayList<EditModeDto>());
		// Uppercased with the same locale as the answer and question, so character comparisons
		// match. For example, "a,b,c" becomes ["A","B","C"], and tapping cell 1 gives 'B'.
		cluetext = dto.getClueText().toUpperCase(Locale.getDefault()).split(",");
		// Retrieve the answer from database
		final String answerText = dto.getAnswer().toUpperCase(Locale.getDefault());

		for (final char c : answerText.toCharArray()) {
			answer.add(c);
		}

		// Retrieve the question from database
		final String question = dto.getQuestion().toUpperCase(Locale.getDefault());
		// For example, question "C_T" gives answerClue [C,_,T], answerClueBool [false,true,false]
		// and noOfBlanks 1.
		for (final char c : question.toCharArray()) {
			answerClue.add(c);
			if (c == '_') {
				answerClueBool.add(true);
				noOfBlanks++;
			} else {
				answerClueBool.add(false);
			}
		}
		// Display the clue characters
		setBrailleClue();
		brailleGrid.setVerticalScrollBarEnabled(true);
		// The grid gets an adapter only when clue images are configured.
		if (!StringUtils.isEmpty(dto.getClueImageResource())) {
			final BrailleScriptAdapter brailleScriptAdapter = new BrailleScriptAdapter(this, dto, dto.getClueImageResource().split(","), gameConfiguration);
			brailleGrid.setAdapter(brailleScriptAdapter);
		}
		// -1 means no column count was set; six columns are used.
		if (dto.getNoOfColumns() == -1) {
			dto.setNoOfColumns(6);
		}
		brailleGrid.setNumColumns(dto.getNoOfColumns());
		brailleGrid.setOnItemClickListener(new BrailleScriptClick());

		// Returns false so the touch is not consumed and item clicks still arrive.
		brailleGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return false;
			}
		});

		final TextView footer = (TextView) findViewById(R.id.commonFooterText);
		if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
			footer.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
		}
		footer.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));
		UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);

		// The clue bag is shown unless the flag is exactly 1.
		if (dto.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(this);
		}
		final List<EditModeDto> editModeEvents = getEditModeEvents();
		UiUtils.getGameSetup(this, gameConfiguration, dto, editModeEvents);

		// Outside production mode, a TapListener built with 5 on the devmode view disables the
		// grid and runs demoMode.
		if (!UiUtils.isInProductionMode(this)) {
			findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {

				@Override
				public void executeAction(final View view, final MotionEvent ev) {
					brailleGrid.setClickable(false);
					demoMode();
				}
			});
		}

		final TextView brailleScriptTextView = (TextView) findViewById(R.id.brailleScriptText);
		if (!StringUtils.isEmpty(dto.getHeaderContainerImage())) {
			final int imageWidth = UiUtils.getMaxHeaderHeight(this);
			ResourceDisplayUtils.displayBackGround(brailleScriptTextView, dto.getHeaderContainerImage(), dto.getHeaderContainerImageAttr(), imageWidth,false, this);
		}

		// With no title, the header is hidden and the puzzle container is pinned to the top.
		if (StringUtils.isEmpty(dto.getClueTitle())) {
			brailleScriptTextView.setVisibility(View.GONE);
			final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.linear);
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			relativeLayout.setLayoutParams(params);
		} else {
			FontUtils.setInstructionHeaderTextStyle(gameConfiguration, dto.getClueTitle(), brailleScriptTextView);
		}

		// With no instruction text, its container is hidden and the grid takes full width with
		// wrap-content height.
		if (StringUtils.isEmpty(dto.getInstructionText())) {
			linearLayout.setVisibility(View.GONE);
			final RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) brailleGrid.getLayoutParams();
			gridParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			gridParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			brailleGrid.setLayoutParams(gridParams);
		} else {
			final LinearLayout textRelativeLayout = (LinearLayout) findViewById(R.id.textRelativeLayout);
			ResourceDisplayUtils.displayBackGround(textRelativeLayout, dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(), this);
			FontUtils.setInformationTextStyle(this,gameConfiguration, dto.getInstructionText(), R.id.braillInstruction);

			UiUtils.setScrollBar(gameConfiguration, this);
		}

		if (!StringUtils.isEmpty(dto.getInstructionText()) && !StringUtils.isEmpty(dto.getClueTitle())) {
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) brailleScriptTextView.getLayoutParams();
			final int margin = (int) getResources().getDimension(R.dimen.script_margin);
			layoutParams.setMargins(margin, (int) getResources().getDimension(R.dimen.scriptHeader_with_text), margin, (int) getResources().getDimension(R.dimen.bottom_instruction_label));
			brailleScriptTextView.setLayoutParams(layoutParams);
		}

		if (!StringUtils.isEmpty(dto.getInstructionText())) {
			final View parentContainer = findViewById(R.id.parentContainer);
			// The listener is never removed, so it runs after every layout pass. If less than 10px
			// of the parent is left beside header, grid and instruction, the grid is capped at 40%
			// of display height (800px on a 2000px display).
			parentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final float parentHeight = parentContainer.getHeight();
					final View textView = findViewById(R.id.brailleScriptText);
					final int headerHeight = textView.getHeight();
					final View relativeLayout = findViewById(R.id.braillRelativeLayout);
					final int instructionHeight = relativeLayout.getHeight();
					final float diff = parentHeight - (headerHeight + brailleGrid.getHeight() + instructionHeight);
					if (diff < 10) {
						final ViewGroup.LayoutParams param = brailleGrid.getLayoutParams();
						param.height = (int) (UiUtils.getDisplayMetric(BrailleActivity.this).heightPixels * .40f);
						brailleGrid.setLayoutParams(param);
					}
				}
			});
		}

		// The timeout string must parse as a long, or Long.parseLong throws NumberFormatException.
		enableLevelTimeOut(Long.parseLong(gameConfiguration.getLevelTimeout()), dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.TOP, new DefaultTimeoutCallBackImpl(scoreManager));
		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
		EditGameUtils.enterEditModeClickEvents(editModeEvents, gameConfiguration, dto, this);
	}

	private List<EditModeDto> getEditModeEvents() {
		// Maps the title and instruction views to the editable text keys "clueTitle" and
		// "instructionText".
		return new EditModeBuilder()
				.withViewId(R.id.brailleScriptText)
				.withId("clueTitle")
				.withEditModeType(EditModeType.text).add()
				.withViewId(R.id.braillInstruction)
				.withId("instructionText")
				.withEditModeType(EditModeType.text).add()
				.build();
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
	 * This function is used to set the clue for the braille screen.
	 */
	private void setBrailleClue() {
		layout = (LinearLayout) findViewById(R.id.brailleClueLinearLayout);
		// Clears the row and creates one view per answerClue entry, so any earlier views and their
		// listeners are dropped.
		layout.removeAllViews();

		tvList = new ArrayList<TextView>();
		for (int x = 0; x < answerClue.size(); x++) {
			final CustomTextView clueText = new CustomTextView(this);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			params.bottomMargin = (int) getResources().getDimension(R.dimen.braille_answer_layout_margin);
			params.topMargin = (int) getResources().getDimension(R.dimen.braille_answer_layout_margin);
			params.gravity = Gravity.CENTER;

			// With fewer than 10 slots the row is centred and every letter but the first gets a
			// left margin. Longer rows keep their layout and share the width through weight 1.
			if (answerClue.size() < 10) {
				final RelativeLayout.LayoutParams rlprams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlprams.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.setLayoutParams(rlprams);

				if (x != 0) {
					params.leftMargin = (int) getResources().getDimension(R.dimen.braille_answer_layout_margin_left);
				}
			}

			clueText.setTextColor(Color.WHITE);
			clueText.setLayoutParams(params);
			// A slot that was blank and now holds a letter gets the answer style, the grid
			// background colour and a click listener, so it can be reset.
			if (answerClueBool.get(x) && answerClue.get(x) != '_') {
				clueText.setTextAppearance(this, R.style.brailleAnswer);
				clueText.setTextColor(Color.parseColor(dto.getGridBackgroundColour()));
				clueText.setOnClickListener(this);
			} else if (!StringUtils.isEmpty(dto.getUnansweredTextColor())) {
				clueText.setTextColor(Color.parseColor(dto.getUnansweredTextColor()));
			}
			UiUtils.setCustomFont(clueText, this, gameConfiguration.getInformationFont());

			String cluecharacter = String.valueOf(answerClue.get(x));

			// Blanks are clickable too; tapping one just writes '_' again.
			if (answerClue.get(x) == '_') {
				clueText.setOnClickListener(this);
				if (!StringUtils.isEmpty(dto.getUnansweredTextColor())) {
					clueText.setTextColor(Color.parseColor(dto.getUnansweredTextColor()));
				}
			}
			clueText.setTextSize((int) getResources().getDimension(R.dimen.braille_answer_text_size));
			clueText.setText(cluecharacter);
			tvList.add(clueText);
			layout.addView(clueText);
		}
	}

	private void showFailedMsg() {
		// The attempt is counted before the failure popup is shown.
		scoreManager.incrementNoOfAttempts();
		helpPopUp.setEditKey("failureText");
		helpPopUp.showDialog(dto.getFailureText(), BrailleActivity.this, true, gameConfiguration);
	}

	private void moveToNextScreenWithDelay() {
		// Records the score against the minimum attempts, then disables the grid and every letter
		// before the 2000 ms delay.
		scoreManager.updateScoreDetails(getMinimumAttemptsToCompleteLevel());
		brailleGrid.setClickable(false);
		for (final TextView view : tvList) {
			view.setClickable(false);
		}
		levelCompleted = true;
		final ScreenDelayHandler delayHandler = new ScreenDelayHandler(this);
		final Runnable showNextScreen = new Runnable() {
			@Override
			public void run() {
				moveToNextLevel();
			}
		};
		delayHandler.postDelayed(showNextScreen, 2000);
	}

	/**
	 * The below method is used to set that swipe right has to be done (to go to previous screen)
	 */
	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null, false, true);
	}

	/**
	 * The below method is used to set that swipe left has to be done (to go to next screen)
	 */
	@Override
	public void swipeLeft() {
		screenManager.moveToNextLevel(true);
	}

	/**
	 * Fills every blank with the answer and moves on to the next level
	 */
	protected void demoMode() {
		final ScreenDelayHandler delayHandler = new ScreenDelayHandler(this);
		// Repeatedly replaces the first '_' with the answer letter at the same index, rebuilding
		// the row each time. It records no score, and moves on after 3000 ms.
		while (answerClue.contains('_')) {
			final int pos = answerClue.indexOf('_');
			answerClue.remove(pos);
			answerClue.add(pos, answer.get(pos));
			setBrailleClue();
		}
		if (!answerClue.contains('_')) {
			brailleGrid.setClickable(false);
			levelCompleted = true;
			if (!StringUtils.isEmpty(gameConfiguration.getThemeAudio().getCorrectAnswer())) {
				helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameConfiguration.getThemeAudio().getCorrectAnswer());
				DisplayHelpPopUp.playAudio(helpPopUpAudio);
			}
			// Success message and the loading of next screen with delay
			final Runnable showNextScreen = new Runnable() {
				@Override
				public void run() {
					moveToNextLevel();
				}
			};
			delayHandler.postDelayed(showNextScreen, 3000);
		}
	}

	/**
	 * Listener class for grid view on click event. call is to do comparison - whether the clicked alphabet is correct and to highlight the correct answer
	 */
	private class BrailleScriptClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (!levelCompleted) {
				// The tapped cell's clue entry supplies the letter.
				final char clueCharacter = cluetext[position].charAt(0);
				// Letters always fill the first remaining blank, so slots fill left to right.
				final int index = answerClue.indexOf('_');
				if (!checkAnswerOnComplete) {
					// If user click the correct character in the braille script set it in to the highlighted answer view
					if (clueCharacter == answer.get(index)) {
						answerClue.remove(index);
						answerClue.add(index, clueCharacter);
						setBrailleClue();
						if (!StringUtils.isEmpty(gameConfiguration.getThemeAudio().getCorrectAnswer())) {
							helpPopUpAudio = ResourceDisplayUtils.setAudio(BrailleActivity.this, gameConfiguration.getThemeAudio().getCorrectAnswer());
							DisplayHelpPopUp.playAudio(helpPopUpAudio);
						}
					} else {
						showFailedMsg();
					}
				} else {
					// In check-on-complete mode, taps are ignored when every slot is already
					// filled.
					if (index == -1) {
						return;
					}
					answerClue.remove(index);
					answerClue.add(index, clueCharacter);
					setBrailleClue();
				}
				if (checkAnswerOnComplete && !answerClue.contains('_')) {
					// A mismatch leaves the letters in place; the user must tap filled slots to
					// clear them before trying again.
					if (!answerClue.equals(answer)) {
						brailleGrid.setEnabled(false);
						showFailedMsg();
						brailleGrid.setEnabled(true);
					} else {
						moveToNextScreenWithDelay();
					}
				} else if (!answerClue.contains('_') && !levelCompleted) {
					moveToNextScreenWithDelay();
				}
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// Removing the braille character in the clue when user clicks the
		// character on it
		resetTextView = (TextView) view;
		// The tapped view's index in tvList is its slot index. Only that view is updated here, and
		// the row is not rebuilt.
		final int pos = tvList.indexOf(resetTextView);
		answerClue.remove(pos);
		answerClue.add(pos, '_');
		setUnansweredTextColor(resetTextView);
		resetTextView.setText("_");
	}

	private void setUnansweredTextColor(final TextView view) {
		if (!StringUtils.isEmpty(dto.getUnansweredTextColor())) {
			view.setTextColor(Color.parseColor(dto.getUnansweredTextColor()));
		} else {
			// Falls back to white when no unanswered colour is configured.
			view.setTextColor(Color.WHITE);
		}
	}

	private int getMinimumAttemptsToCompleteLevel() {
		// For example, per-letter mode with 3 blanks needs at least 3 attempts, while
		// check-on-complete needs 1.
		return checkAnswerOnComplete ? 1 : noOfBlanks;
	}

}
