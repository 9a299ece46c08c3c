/*
 * Runs a jigsaw level in which the pieces are image names laid out in a GridView, and the player
 * drags one piece onto another to swap them. onCreate turns the comma-separated question into the
 * starting order, and the comma-separated 1-based answer indexes into the solved order, answerSeq.
 * A touch on the grid starts a drag and records sourceIndex. A drop animates the target piece
 * toward the source, then swapViews exchanges the two names in the adapter list and compares the
 * list with answerSeq. A match locks the grid and, after a delay, stops the audio, records the
 * score once and shows the success text before moving on. The order, audio position, timer start
 * and score flag are carried across recreation in the saved-state bundle.
 */
package com.fenvovio.treasurehunt;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.ui.adapter.JigsawAdapter;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:This activity is used to show jigsaw screen where user drag and drop
 * the jigsaw piece in to their correct position.
 */
public class JigsawActivity extends BaseActivity implements View.OnTouchListener,
        View.OnDragListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private GridView jigsawGrid;
    /**
     * Created at field initialization with this activity; onCreate reads both the game settings
     * and the current screen settings through it.
     */
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private ClipData clipData;
    /**
     * Adapter position of the piece being dragged. It is set on ACTION_DOWN, read when a drop's
     * animation ends, and stays -1 until the first drag.
     */
    private int sourceIndex = -1;
    private ScreenConfigDto dto;
    /**
     * Pieces in question order. answerSeq holds the same names in solved order, so the orders are
     * compared by name, not by index.
     */
    private ArrayList<String> imageSource = new ArrayList<String>();
    private ArrayList<String> answerSeq = new ArrayList<String>();
    /**
     * Delay in milliseconds before the success path runs.
     */
    private static final int SUCCESS_MSG_DELAY = 1000;
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
    /**
     * Null when there is no background audio, after success, or after onDestroy; every use checks
     * for null first.
     */
    private MediaPlayer mPlayer;
    /**
     * Playback position restored from the bundle; onPrepared seeks to it only when it is above 0.
     */
    private int audioPausedPosn;
    private ScoreManager scoreManager;
    /**
     * Start of the level timer in epoch milliseconds. It is saved across recreation and reset when
     * a timeout is cancelled.
     */
    private long timerStartTime = System.currentTimeMillis();
    /**
     * Set once the success path runs, so that a restored instance does not record the score a
     * second time.
     */
    private boolean isScoreSent;
    private GameConfigDto gameConfiguration;
    private ScreenManager screenManager = new ScreenManager(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jigsaw);
        gameConfiguration = sqlLiteAccess.getGameConfiguration();
        dto = sqlLiteAccess.getCurrentScreenConfig();
        scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);

        checkForSwipe();
        // Piece names are kept exactly as written, without trimming.
        String[] image = dto.getQuestion().split(",");
        for (String imageName : image) {
            imageSource.add(imageName);
        }
        // Each answer entry is trimmed and read as a 1-based index into the pieces. Question
        // "a,b,c" with answer "3,1,2" gives answerSeq [c,a,b]. An entry of 0, an index past the
        // end, or a non-numeric entry throws.
        String[] seqValues = dto.getAnswer().split(",");
        for (String item : seqValues) {
            int index = Integer.parseInt(item.trim());
            answerSeq.add(imageSource.get(index - 1));
        }
        jigsawGrid = (GridView) findViewById(R.id.jigsawGrid);
        jigsawGrid.setNumColumns(dto.getNoOfColumns());
        float[] imgDimension = calculateGridWidthAndHeight(dto, imageSource.size(),
                imageSource.get(0), this);
        float width = imgDimension[0];
        float height = imgDimension[1];
        // The cast binds to width alone, so the fraction is dropped before the multiplication:
        // width 120.7 with 3 columns gives 360.
        jigsawGrid.getLayoutParams().width = (int) width * dto.getNoOfColumns();

        // In landscape mode none of the header, instruction, clue bag, help, footer or edit-mode
        // setup runs.
        if (!isInLandscapeMode) {
            setupUIforPortraitMode();
        }
        //set audio background music
        if (!StringUtils.isEmpty(dto.getBackgroundAudio())) {
            mPlayer = ResourceDisplayUtils.setAudio(this, dto.getBackgroundAudio());
            if (mPlayer != null) {
                // Playback starts in onPrepared, which first seeks to any restored position.
                mPlayer.setLooping(true);
                mPlayer.setOnPreparedListener(this);
            }
        }
        long timeInMins = Long.parseLong(gameConfiguration.getLevelTimeout());
        // On recreation, the grid shows the saved order instead of the question order, and the
        // timeout resumes from the saved start time.
        if (savedInstanceState != null) {

            ArrayList<String> savedSourcePositions
                    = savedInstanceState.getStringArrayList("savedSourcePositions");
            jigsawGrid.setAdapter(new JigsawAdapter(this, savedSourcePositions, width, height));
            // getInt returns 0 when the key is absent, which happens when no player existed at
            // save time; playback then starts from the beginning.
            audioPausedPosn = savedInstanceState.getInt("audioCurrentPosition");
            // If the saved order is already solved, the player is released and dropped so it does
            // not restart, the grid is locked, and the saved scoreSent flag stops a second score
            // update.
            if (savedSourcePositions.equals(answerSeq)) {
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = null;
                jigsawGrid.setEnabled(false);
                showSuccessMsgAndMoveTonextLevel(savedInstanceState.getBoolean("scoreSent"));
            }
            timerStartTime = savedInstanceState.getLong("timerStartTime");
            long spentTimeInMillis = (System.currentTimeMillis() - timerStartTime);
            // With a 5-minute timeout and 90,000 ms already spent, this gives (300000 - 90000) /
            // 60000 = 3.5 minutes left.
            double remainingTimeInMins = ((timeInMins * 60 * 1000) - spentTimeInMillis) / 60000.0;
            enableLevelTimeOut(remainingTimeInMins, dto.getDisableLevelTimeout(),
                    Snackbar.SnackbarPosition.BOTTOM, new DefaultTimeoutCallBackImpl(scoreManager));
        } else {
            // On a fresh start, the grid shows the question order and the full configured timeout
            // is used.
            jigsawGrid.setAdapter(new JigsawAdapter(this, imageSource, width, height));
            enableLevelTimeOut(timeInMins, dto.getDisableLevelTimeout(),
                    Snackbar.SnackbarPosition.BOTTOM, new DefaultTimeoutCallBackImpl(scoreManager));
        }

        jigsawGrid.setOnTouchListener(this);
        // Outside production mode, the devmode view's TapListener action swaps in an adapter
        // holding the solved order, locks the grid, and runs the delayed success path without
        // counting an attempt.
        if (!UiUtils.isInProductionMode(this)) {
            findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {
                @Override
                public void executeAction(View v, MotionEvent event) {
                    jigsawGrid.setAdapter(new JigsawAdapter(JigsawActivity.this, answerSeq, width, height));
                    jigsawGrid.setEnabled(false);
                    moveToNextLevelDialog();
                }
            });
        }

        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);

    }

    /**
     * Maps the header and instruction views to the "clueTitle" and "instructionText" keys as text
     * edit targets, for both getGameSetup and enterEditModeClickEvents.
     */
    private List<EditModeDto> getEditModeEvents() {
        return new EditModeBuilder().
                withViewId(R.id.jigSawScriptText).withId("clueTitle").withEditModeType(EditModeType.text)
                .add().
                withViewId(R.id.jigsawInstruction).withId("instructionText").withEditModeType(EditModeType.text)
                .add().
                build();
    }

    /**
     * Applies the header, instruction, clue bag, help, footer and edit-mode settings; onCreate
     * calls it only when not in landscape mode.
     */
    public void setupUIforPortraitMode() {

        TextView clueTextView = (TextView) findViewById(R.id.jigSawScriptText);
        UiUtils.setLayoutBackgroundColor(this, R.id.jigSawScriptText,
                R.id.textRelativeLayout,R.id.jigsawGridLayout);
        List<EditModeDto> editorContent = getEditModeEvents();
        UiUtils.getGameSetup(this, gameConfiguration, dto, editorContent);

        if(!StringUtils.isEmpty(dto.getClueTitle())) {
            FontUtils.setInstructionHeaderTextStyle(gameConfiguration, dto.getClueTitle(), clueTextView);
        } else {
            clueTextView.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(dto.getHeaderContainerImage())) {
            int headerHeight = UiUtils.getMaxHeaderHeight(this);
            ResourceDisplayUtils.displayBackGround(clueTextView, dto.getHeaderContainerImage(),
                    dto.getHeaderContainerImageAttr(), headerHeight, false, this);
        }
        String instructionText = dto.getInstructionText();
        if(!StringUtils.isEmpty(instructionText)) {
            // The layout background is set only when there is instruction text and a background is
            // configured; with no text, the whole scroll layout is hidden.
            if(!StringUtils.isEmpty(dto.getScreenLayoutBackground())){
                ResourceDisplayUtils.displayBackGround((RelativeLayout)
                        findViewById(R.id.textRelativeLayout), dto.getScreenLayoutBackground(),
                        dto.getScreenLayoutBackgroundAttr(), this);
            }
            FontUtils.setInformationTextStyle(this, gameConfiguration, instructionText,
                    R.id.jigsawInstruction);
            UiUtils.setScrollBar(gameConfiguration, this);
        } else {
            ((LinearLayout) findViewById(R.id.jigsawScrollLayout)).setVisibility(View.GONE);
        }

        if (dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(this);
        }
        UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);

        //display the level progress at level footer
        TextView levelProgress = (TextView) findViewById(R.id.commonFooterText);
        if(!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
            levelProgress.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
        }
        levelProgress.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));
        EditGameUtils.enterEditModeClickEvents(editorContent, gameConfiguration, dto, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The drag starts on ACTION_DOWN on a piece; a touch between or beyond the pieces starts
        // none. getChildAt indexes only the visible children, so the first visible position is
        // subtracted from the grid position.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The clip carries the grid's own tag, not the touched piece's. The touched child
            // becomes the drag's local state, which onDrag compares with the drop target.
            ClipData.Item item = new ClipData.Item((String) v.getTag());
            clipData = new ClipData((CharSequence) v.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
            float x = event.getX();
            float y = event.getY();
            int position = jigsawGrid.pointToPosition((int) x, (int) y);
            if (position == AdapterView.INVALID_POSITION) {
                return true;
            }
            GridView grid = (GridView) v;
            View child =
                    (grid.getChildAt(position - grid.getFirstVisiblePosition()));
            v.startDrag(clipData, new View.DragShadowBuilder(child),
                    child, 0);
            sourceIndex = position;
        }
        // Returning true consumes every grid touch, so the GridView itself gets no scrolling or
        // item clicks from them.
        return true;
    }

    /**
     * Waits a moment, then shows the success message and moves to the next level of the game
     */
    private void moveToNextLevelDialog() {
        // The success path runs 1000 ms after the call.
        ScreenDelayHandler handler = new ScreenDelayHandler(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSuccessMsgAndMoveTonextLevel(false);
            }
        }, SUCCESS_MSG_DELAY);
    }

    /**
     * scoreSent is true only when a restored state had already recorded the score; the live
     * success paths pass false.
     */
    private void showSuccessMsgAndMoveTonextLevel(boolean scoreSent) {
        // The stopped player is released and dropped, so a later pause or resume leaves it alone.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (!scoreSent) {
            // The score is recorded here at most once per solve. isScoreSent is then set, so
            // onSaveInstanceState passes that state on.
            scoreManager.updateScoreDetails(0);
        }
        isScoreSent = true;
        String successTxt = dto.getSuccessText();
        // With success text, a dialog plays the theme's correct-answer sound and moves on only
        // when clicked; with no text, the level advances at once.
        if (!StringUtils.isEmpty(successTxt)) {
            helpPopUp.setEditKey("successText");
            helpPopUp.showDialog(successTxt, true, gameConfiguration.getThemeAudio()
                    .getCorrectAnswer(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToNextLevel();
                }
            }, gameConfiguration, JigsawActivity.this);
        } else {
            moveToNextLevel();
        }
    }

    @Override
    public void swipeRight(){
        screenManager.moveToSpecificLevel(null,false, true);

    }

    @Override
    public void swipeLeft(){
        screenManager.moveToNextLevel(true);

    }

    @Override
    public boolean onDrag(final View v, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            // Returning true for ACTION_DRAG_STARTED keeps this view receiving the rest of the
            // drag's events; any other unlisted action returns false.
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                v.invalidate();
                return true;
            case DragEvent.ACTION_DROP:
                // A drop on the piece that started the drag is ignored and no attempt is counted.
                // Otherwise the target index is read from the drop view's tag as a decimal string.
                if (event.getLocalState() != v) {
                    final int index = Integer.valueOf((String) v.getTag());
                    scoreManager.incrementNoOfAttempts();
                    View sourceView = jigsawGrid.getChildAt(sourceIndex);
                    final View targetView = jigsawGrid.getChildAt(index);
                    // If either child lookup returns null, the attempt is still counted but
                    // nothing moves.
                    if (sourceView != null && targetView != null) {
                        // The target piece slides from its own place by the offset to the source:
                        // a source at x 300 and a target at left 100 give an end offset of 200 px.
                        Animation animation = new TranslateAnimation(
                                Animation.ABSOLUTE, 0,
                                Animation.ABSOLUTE, sourceView.getX() - targetView.getLeft(),
                                Animation.ABSOLUTE, 0,
                                Animation.ABSOLUTE, sourceView.getY() - targetView.getTop());
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // While the slide runs, swiping and grid input are off.
                                enableSwipe(false, false);
                                jigsawGrid.setEnabled(false);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                jigsawGrid.setEnabled(true);
                                // swapViews runs after the grid is re-enabled, so a solved puzzle
                                // can lock the grid again inside it.
                                swapViews(index, sourceIndex);
                                checkForSwipe();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        animation.setDuration(PlatFormFactory.getPlatForm(this).
                                getAnimationDuration());
                        // Bringing the target to the front draws the moving piece above its
                        // neighbours during the slide.
                        targetView.bringToFront();
                        targetView.startAnimation(animation);
                    }
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                return true;
            default:
                return false;
        }
    }

    private void checkForSwipe(){
        // The first argument to enableSwipe is true only when the next screen has already been
        // visited. onAnimationEnd also calls this method to restore swiping after a move.
        if(UiUtils.isNextScreenVisited(sqlLiteAccess,dto)) {
            enableSwipe(true, true);
        } else {
            enableSwipe(false, true);
        }
    }

    /**
     * Both names are read before the list changes, so the two remove/add pairs exchange them:
     * [a,b,c] with target 0 and source 2 becomes [c,b,a]. Equal indices leave the list unchanged.
     * The edit is made on the adapter's own item list and then redrawn.
     */
    private void swapViews(int targetIndex, int sourceIndex) {
        JigsawAdapter jigsawAdapter = (JigsawAdapter) jigsawGrid.getAdapter();
        ArrayList<String> imageNames = jigsawAdapter.getItems();
        String targetImageName = (String) jigsawGrid.getItemAtPosition(targetIndex);
        String sourceImageName = (String) jigsawGrid.getItemAtPosition(sourceIndex);
        imageNames.remove(targetIndex);
        imageNames.add(targetIndex, sourceImageName);
        imageNames.remove(sourceIndex);
        imageNames.add(sourceIndex, targetImageName);
        jigsawAdapter.notifyDataSetChanged();
        // List.equals compares the lists element by element in order, so the puzzle counts as
        // solved only when every name sits at its answer position.
        if (imageNames.equals(answerSeq)) {
            jigsawGrid.setEnabled(false);
            moveToNextLevelDialog();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mPlayer != null) {
            if (audioPausedPosn > 0) {
                mPlayer.seekTo(audioPausedPosn);
            }
            mPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPause() {
        // The player is paused before super.onPause; onResume starts it again if it still exists.
        if (mPlayer != null)
            mPlayer.pause();
        super.onPause();
        scoreManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayer != null)
            mPlayer.start();
        scoreManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player here frees the media resources of a player that was never stopped
        // by the success path.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current order is saved; on restore, onCreate compares it with answerSeq to replay
        // the success path. The audio position is saved only when a player exists.
        ArrayList<String> imageNames = ((JigsawAdapter) jigsawGrid.getAdapter()).getItems();
        outState.putSerializable("savedSourcePositions", imageNames);
        if (mPlayer != null) {
            outState.putSerializable("audioCurrentPosition", mPlayer.getCurrentPosition());
        }
        outState.putLong("timerStartTime", timerStartTime);
        outState.putBoolean("scoreSent", isScoreSent);
        scoreManager.onSaveInstanceState(outState, isScoreSent);
    }

    @Override
    public void handleCancelOfTimeout(long remainingTimeInMillis) {
        // Resetting the start time makes a later restore count the remaining time from this moment
        // against the full configured timeout.
        timerStartTime = System.currentTimeMillis();
        super.handleCancelOfTimeout(remainingTimeInMillis);
    }
}
