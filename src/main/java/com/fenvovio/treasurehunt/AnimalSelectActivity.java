/*
 * Runs a level where the player taps grid items in the order given by a comma-separated list of
 * one-based answer indices. onCreate loads the game and screen configuration and builds
 * animalSequence, an ordered map from clue text to question text. It defers adapter creation to
 * GridViewLoader until the grid has a width. Every tap, and every automatic dev-mode step, goes
 * through checkPuzzleComplete, which compares the tapped item's clue with the first map entry and
 * removes that entry on a match. Once the map is empty it records the score and moves on after two
 * seconds, while ScoreManager follows the activity's resume and pause calls.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.ui.adapter.AnimalSelectAdapter;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Level with a grid of animals. Based on the answer indices the user selects the animals in order.
 * 
 */
public class AnimalSelectActivity extends BaseActivity {

	/**
	 * Handler post delay for the gridview.
	 */
	private static final int HANDLER_POST_DELAY = 300;

	/**
	 * Audio played for a correct answer.
	 */
	private MediaPlayer helpPopUpAudio;

	/**
	 * Animal select adapter.
	 */
    private AnimalSelectAdapter animalSelectAdapter;

    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);

    /**
     * Clue text mapped to its question, in the order of the answers.
     */
    private LinkedHashMap<String, String> animalSequence = new LinkedHashMap<String, String>();

    /**
     * Questions.
     */
    private String[] question;

    /**
     * Clues.
     */
    private String[] clues;

    /**
     * Answers.
     */
    private String[] answer;

    /**
     * Gridview.
     */
    private GridView gridView;

    /**
     * Increment only in the case on getting the correct answer, else same displayed.
     */
    private int questionCount = 1;

    /**
     * Level completed.
     */
    private boolean levelCompleted = false;

    /**
     * Help Pop up.
     */
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();

    /**
     * Screen manager for the screens.
     */
    private ScreenManager screenManager = new ScreenManager(this);

    private ScreenConfigDto dto;

    private GameConfigDto gameConfiguration;

    private ScoreManager scoreManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_select);

        gameConfiguration = sqlLiteAccess.getGameConfiguration();

        dto = sqlLiteAccess.getCurrentScreenConfig();

        //Add score manager
        scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);

        //Enable swipe only when the next screen is already visited.
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
            // Swipe navigation is fully enabled only when the next screen was already visited;
            // otherwise the first flag is false.
            enableSwipe(true, true);
        } else {
            enableSwipe(false, true);
        }

        // Apply the layout background colour.
        UiUtils.setLayoutBackgroundColor(this, R.id.animalSelectQuestoinLevel, R.id.animalSelectQuestion, R.id.animalSelectGridView);
        gridView = (GridView) findViewById(R.id.animalSelectGridView);
        gridView.setOnItemClickListener(new AnimalClick());

        Handler screenHandler = new Handler();
        // The handler posts to the main thread, so the loader runs after onCreate has filled
        // animalSequence, which setQuestion reads.
        screenHandler.postDelayed(new GridViewLoader(), HANDLER_POST_DELAY);

        // question and clues share the ordering of the configured sets, so index i in each refers
        // to the same grid item.
        question = dto.getQuestionTextSet().toArray(new String[dto.getQuestionTextSet().size()]);
        clues = dto.getClueTextSet().toArray(new String[dto.getClueTextSet().size()]);
        answer = dto.getAnswer().toUpperCase(Locale.getDefault()).split(",");

        for (int index = 0; index < answer.length; index++) {
            // Answers are one-based, so "3,1" maps clues[2] to question[2] and then clues[0] to
            // question[0]. LinkedHashMap keeps that insertion order, so the first entry is always
            // the next expected item. A repeated clue text overwrites the value in place and
            // shortens the sequence, and a non-numeric answer makes parseInt throw.
            animalSequence.put(clues[Integer.parseInt(answer[index]) - 1], question[Integer.parseInt(answer[index]) - 1]);
        }

        UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);

        //set footer text
        TextView footer = (TextView) findViewById(R.id.commonFooterText);
        // Color.parseColor throws on a malformed colour string, so only a non-empty configured
        // colour is applied.
        if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
            footer.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
        }

        footer.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));

        //Enable the clue bag if the case it has to be displayed
        if (dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(this);
        }

        ResourceDisplayUtils.displayBackGround(
           (LinearLayout) findViewById(R.id.animalSelectQuestionRelative),
           gameConfiguration.getThemeImages().getTitleBackground(), null, this);

        UiUtils.getGameSetup(this, gameConfiguration, dto, new ArrayList<String>());

        //Implementation for the Cheat.
        if (!UiUtils.isInProductionMode(this)) {
            // Outside production mode, the TapListener on the dev-mode view runs setUpDevMode,
            // which plays the remaining answers automatically.
            findViewById(R.id.develpmode).setOnTouchListener(new TapListener(5) {

                @Override
                public void executeAction(View view, MotionEvent event) {
                        setUpDevMode();
                }
            });
        }

        //Enable the level timeout.
        enableLevelTimeOut(Long.parseLong(gameConfiguration.getLevelTimeout()),
            dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.BOTTOM,
            new DefaultTimeoutCallBackImpl(scoreManager));

        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
    }

    /**
     * Set up the function for auto completion.
     */
    private void setUpDevMode() {

    	// The remaining entries are scheduled one second apart, so three entries fire at 1000,
    	// 2000 and 3000 ms, each in sequence order.
    	int delay = 1000;

    	for (
    		final Map.Entry<String, String> determinedSequence
        : animalSequence.entrySet()) {
            final String nextAnswer = determinedSequence.getKey();
            new ScreenDelayHandler(this).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        List<String> clueTexts = dto.getClueTextSet();
                        // If no clue matches, index stays 0 and the first grid item is submitted.
                        // The child view is looked up relative to the first visible position
                        // because getChildAt indexes only the views on screen.
                        int index = 0;
                        for (int count = 0; count < clueTexts.size(); count++) {
                            if (clueTexts.get(count).equalsIgnoreCase(nextAnswer)) {
                                index = count;
                                break;
                            }
                        }

                        checkPuzzleComplete(
                          gridView.getChildAt(
                            index - gridView.getFirstVisiblePosition()),
                            index
                        );
                    }
                },
                delay
            );

            delay += 1000;
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // scoreManager is created in onCreate, which runs before onResume, so it is set here.
        scoreManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scoreManager.onPause();
    }

    /**
     * Gridview loader.
     */
    private final class GridViewLoader implements Runnable {

        @Override
        public void run() {
            // A width of 0 means the grid has not been laid out yet. In that case a fresh loader
            // is posted every 300 ms until a width appears.
            if (gridView.getWidth() != 0) {
                animalSelectAdapter = new AnimalSelectAdapter(
                    AnimalSelectActivity.this,
                    dto,
                		gameConfiguration
                );
                gridView.setAdapter(animalSelectAdapter);
                setQuestion();
            } else {
                Handler screenHandler = new Handler();
                screenHandler.postDelayed(
                		new GridViewLoader(), HANDLER_POST_DELAY);
            }
        }
    }

    /**
     * Display the current question number and question text.
     */
    private void setQuestion() {

        ((TextView) findViewById(R.id.animalSelectQuestoinLevel))
            .setText(getString(R.string.index) + " "
                + questionCount + " :");

        // The first value is the question for the next expected clue. toArray()[0] throws on an
        // empty map, so checkPuzzleComplete only calls this while entries remain.
        UiUtils.setHtmlText(
            (String) animalSequence.values().toArray()[0],
            (TextView) findViewById(R.id.animalSelectQuestion),
            gameConfiguration
        );
    }

    /**
     * Click listener for the click of the Animal Item.
     * 
     */
    private class AnimalClick implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {

            checkPuzzleComplete(view, position);

        }
    }

    /**
     * Get the View, and check if it has a check mark and based on that proceed.
     * @param view Animal Select Adapter View
     * @param position Position of selected item.
     */
    public void checkPuzzleComplete(final View view, final int position) {

        // After completion, taps no longer change the sequence or the attempt count.
        if (!levelCompleted) {

            Map.Entry<String, String> clue = animalSequence.entrySet().iterator().next();

            // The tapped position indexes the screen's clue list and is compared
            // case-insensitively with the expected clue. With answers "2,1", tapping position 1
            // matches first, and position 0 is then expected.
            if (clue.getKey().compareToIgnoreCase(dto.getClueTextSet().toArray(new String[dto.getClueTextSet().size()])[position]) == 0) {

                questionCount++;
                // The adapter is told which position was answered and redrawn so the grid shows
                // the selection.
                animalSelectAdapter.pushAnswer(position);
                animalSelectAdapter.notifyDataSetChanged();
                // Removing the head entry makes the next answer the first entry for both the next
                // tap and setQuestion.
                animalSequence.remove(clue.getKey());

                // The correct-answer sound plays only when the theme audio names one.
                if (!StringUtils.isEmpty(gameConfiguration.getThemeAudio().getCorrectAnswer())) {
                    helpPopUpAudio = ResourceDisplayUtils.setAudio(this, gameConfiguration.getThemeAudio().getCorrectAnswer());
                    DisplayHelpPopUp.playAudio(helpPopUpAudio);
                }

                if (!animalSequence.isEmpty()) {
                    setQuestion();
                }

                //Wrong answer on an item that is not selected yet.
            } else if (view.getTag() == null) {
                scoreManager.incrementNoOfAttempts();
                helpPopUp.setEditKey("failureText");
                helpPopUp.showDialog(dto.getFailureText(), this, true, gameConfiguration);
              }
        }

        // This check sits outside the first block. Setting levelCompleted before posting means the
        // score is recorded and the delayed move is scheduled only once, even if more taps arrive
        // during the two-second wait.
        if (animalSequence.isEmpty() && !levelCompleted) {
            // The score is based on the number of answers in the sequence, not on how many taps
            // were made.
            scoreManager.updateScoreDetails(answer.length);
            // Disabling clicks on the grid accompanies the completed flag while the delayed move
            // to the next level is pending.
            gridView.setClickable(false);
            levelCompleted = true;
            new ScreenDelayHandler(this).postDelayed(new Runnable() {
    			
                    @Override
                    public void run() {
                        moveToNextLevel();
                    }
                },
                2000
            );
        }
    }

    @Override
    public final void swipeRight() {
        screenManager.moveToSpecificLevel(null, false, true);
    }

    @Override
    public final void swipeLeft() {
        screenManager.moveToNextLevel(true);
    }

}
