/*
 * Runs a picture-swap puzzle screen: the current screen's comma-separated image names are shown in
 * a grid, and the player drags one cell onto another to swap them until the order matches the
 * answer. onCreate reads the configs, builds the source and answer lists, sizes the grid and sets
 * the adapter. onTouch starts a drag, and onDropped animates and calls swapViews, which edits the
 * adapter's list and compares it with answerSeq. A match disables the grid and, after a delay,
 * reports the score and moves on. Tile order, music position, timer start and the score-sent flag
 * are saved in onSaveInstanceState and read back in onCreate, which must run first because the
 * other members use the fields it fills.
 */
package com.fenvovio.treasurehunt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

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
import com.fenvovio.treasurehunt.ui.DragDropManager;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as its own touch, drop-zone, long-click and media-player listener, so the adapter,
 * DragDropManager and MediaPlayer all call back into this one instance.
 */
public class JigsawFroyoActivity extends BaseActivity implements View.OnTouchListener,
        DragDropManager.DropZoneListener, View.OnLongClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Built with this activity when the object is created, before onCreate; onCreate queries it
     * for both configs, and checkForSwipe and the navigation buttons use it later.
     */
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(
            this);

    private GameConfigDto gameConfiguration;

    /**
     * Config of the screen being played; its question, answer, column count, texts and timeout
     * flag drive most of the layout and rules.
     */
    private ScreenConfigDto dto;

    /**
     * Image names in question order; on a fresh start this same list is handed to the adapter, so
     * swaps reorder it in place.
     */
    private ArrayList<String> imageSource = new ArrayList<String>();

    /**
     * Target order; the puzzle counts as solved when the adapter's list equals it element by
     * element, so repeated image names are interchangeable.
     */
    private ArrayList<String> answerSeq = new ArrayList<String>();

    private GridView jigsawGrid;

    private DragDropManager dragDropManager = new DragDropManager(this);

    /**
     * Null when the screen has no background audio, when setAudio returns none, or after the
     * player is released on success; every use checks for null first.
     */
    private MediaPlayer mPlayer;

    /**
     * Playback position read from saved state; onPrepared seeks to it only when above zero, so a
     * fresh start begins from the beginning.
     */
    private int audioPausedPosn;

    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();

    /**
     * Start of the level timer, set when the activity object is created and replaced from saved
     * state or when a timeout is cancelled; onCreate measures the remaining time against it.
     */
    private long timerStartTime = System.currentTimeMillis();

    /**
     * Delay passed to ScreenDelayHandler between a solved puzzle and the success message.
     */
    private static final int SUCCESS_MSG_DELAY = 1000;

    private ScreenManager screenManager = new ScreenManager(this);

    private ScoreManager scoreManager;

    /** Flag to keep track of whether the score has already been sent. */
    private boolean isScoreSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jigsaw);
        // Initiate the game configuration and current screen config
        gameConfiguration = sqlLiteAccess.getGameConfiguration();
        dto = sqlLiteAccess.getCurrentScreenConfig();
        
        scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);

        // check for swipe functionality
        checkForSwipe();
        // Question names are not trimmed, unlike the answer indices below, so spaces after commas
        // stay part of an image name.
        for (String clue : dto.getQuestion().split(",")) {
            // Source images
            imageSource.add(clue);
        }

        // Example: question "a,b,c" with answer "3, 1, 2" gives answerSeq [c, a, b]; an index
        // outside 1..size or a non-numeric entry throws here.
        for (String clue : dto.getAnswer().split(",")) {
            // Answer entries are 1-based indices into the source images
            answerSeq.add(imageSource.get(Integer.parseInt(clue.trim()) - 1));
        }

        // get references to widgets
        jigsawGrid = (GridView) findViewById(R.id.jigsawGrid);
        // set number of columns
        jigsawGrid.setNumColumns(dto.getNoOfColumns());

        // The cell size depends on the screen config, the image count and the first image, so the
        // question must list at least one image.
        float[] widthAndHeight = calculateGridWidthAndHeight(dto,
                imageSource.size(), imageSource.get(0), this);
        float width = widthAndHeight[0];
        float height = widthAndHeight[1];
        ViewGroup.LayoutParams layoutParams = jigsawGrid.getLayoutParams();
        // Only the grid width is set, and the cast applies before multiplying: a cell width of
        // 120.7 with 3 columns gives 120 * 3 = 360.
        layoutParams.width = (int) width * dto.getNoOfColumns();
        // Header, instructions, clue bag and footer are configured only in portrait; landscape
        // skips all of that setup.
        if (!isInLandscapeMode) {
            setupUIforPortraitMode();
        }
        // Setup Background audio if its available for the current level
        if (!StringUtils.isEmpty(dto.getBackgroundAudio())) {
            mPlayer = ResourceDisplayUtils.setAudio(this, dto.getBackgroundAudio());
            if (mPlayer != null) {
                // Playback itself starts in onPrepared, so a restored position can be applied
                // before the music plays.
                mPlayer.setLooping(true); // Set looping
                mPlayer.setOnPreparedListener(this);
            }
        }

        // The timeout is a whole number of minutes; the restore branch converts it with 60000 ms
        // per minute.
        long levelTimeout = Long.parseLong(gameConfiguration.getLevelTimeout());
        if (savedInstanceState != null) {

            ArrayList<String> savedPositions = savedInstanceState
                    .getStringArrayList("savedSourcePositions");
            // The restored list becomes the adapter's list, so later swaps reorder it rather than
            // imageSource.
            jigsawGrid.setAdapter(new JigsawFroyoAdapter(this, savedPositions, width, height));
            // Without a player at save time the key is absent and this reads 0, which onPrepared
            // treats as no position.
            audioPausedPosn = savedInstanceState.getInt("audioCurrentPosition");
            // A restored order that already matches the answer means the puzzle was solved before
            // the restart. Releasing and clearing mPlayer keeps onPrepared and onResume from
            // starting the music again. The saved flag stops the score from being reported twice.
            if (savedPositions.equals(answerSeq)) {
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = null;
                jigsawGrid.setEnabled(false);
                // show success dialog and call next level
                showSuccessMsgAndMoveTonextLevel(savedInstanceState
                        .getBoolean("scoreSent"));
            }
            // Restore the timer start and compute the remaining time in minutes
            timerStartTime = savedInstanceState.getLong("timerStartTime");
            // Example: a 10-minute timeout with 90,000 ms already elapsed gives (600000 - 90000) /
            // 60000 = 8.5 minutes; the value goes negative once the elapsed time passes the
            // timeout.
            double diffTime = ((levelTimeout * 60000) - (System
                    .currentTimeMillis() - timerStartTime));
            diffTime = diffTime / 60000;
            enableLevelTimeOut(
                    diffTime,
                    dto.getDisableLevelTimeout(),
                    Snackbar.SnackbarPosition.BOTTOM,
                    new DefaultTimeoutCallBackImpl(scoreManager));
        } else {
            // A fresh start shows the images in question order and gives the full timeout.
            jigsawGrid.setAdapter(new JigsawFroyoAdapter(this, imageSource, width, height));
            enableLevelTimeOut(levelTimeout, dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.BOTTOM, 
            		new DefaultTimeoutCallBackImpl(scoreManager));
        }
        // Outside production mode the devmode view gets a TapListener whose action shows the
        // solved order and finishes the level.
        if (!UiUtils.isInProductionMode(this)) {
            findViewById(R.id.devmode).setOnTouchListener(
                    new TapListener(5) {

                        @Override
                        public void executeAction(View v, MotionEvent event) {
                            // Showing answerSeq and disabling the grid reproduces a solved board,
                            // then the usual delayed success path runs with the score not yet
                            // sent.
                            jigsawGrid.setAdapter(new JigsawFroyoAdapter(
                                    JigsawFroyoActivity.this, answerSeq, width, height));
                            jigsawGrid.setEnabled(false);
                            moveToNextLevelDialog();
                        }
                    });
        }
        
        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
        
        // Register the drop zones
        jigsawGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View jigsawImage = jigsawGrid.getChildAt(0).findViewById(
                        R.id.jigsawImage);
                dragDropManager.addDropZone(jigsawImage, JigsawFroyoActivity.this);
            }
        });

    }

    /**
     * Marks the title and instruction views as editable text under the keys clueTitle and
     * instructionText; the same list feeds both the theme setup and the edit-mode click handlers.
     */
    private List<EditModeDto> getEditModeEvents() {
        return new EditModeBuilder().withViewId(R.id.jigSawScriptText)
                .withId("clueTitle").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.jigsawInstruction).withId("instructionText")
                .withEditModeType(EditModeType.text).add().build();
    }

    /**
     * onCreate calls this only in portrait; it fills the header, instruction area, clue bag, help
     * action and progress footer from the screen and game configs.
     */
    public void setupUIforPortraitMode() {
        TextView jigSawTitleText = (TextView) findViewById(R.id.jigSawScriptText);

        // Set layout style
        UiUtils.setLayoutBackgroundColor(this, R.id.jigSawScriptText, R.id.textRelativeLayout,
                R.id.jigsawGridLayout);

        List<EditModeDto> editModes = getEditModeEvents();
        // Set up game theme
        UiUtils.getGameSetup(this, gameConfiguration, dto, editModes);

        // Set up the title if exists.
        if (!StringUtils.isEmpty(dto.getClueTitle())) {
            FontUtils.setInstructionHeaderTextStyle(gameConfiguration, dto.getClueTitle(),
                    jigSawTitleText);
        } else {
            jigSawTitleText.setVisibility(View.GONE);
        }
        // Set header background image
        if (!StringUtils.isEmpty(dto.getHeaderContainerImage())) {
            int maxHeight = UiUtils.getMaxHeaderHeight(this);
            ResourceDisplayUtils.displayBackGround(jigSawTitleText, dto.getHeaderContainerImage(),
                    dto.getHeaderContainerImageAttr(), maxHeight, false, this);
        }
        // Display game instruction
        String message = dto.getInstructionText();
        if (!StringUtils.isEmpty(message)) {
            // The text-area background is applied only when there is instruction text; with no
            // text the whole scroll layout is hidden instead.
            if (!StringUtils.isEmpty(dto.getScreenLayoutBackground())) {
                ResourceDisplayUtils.displayBackGround((RelativeLayout) findViewById(R.id.textRelativeLayout),
                        dto.getScreenLayoutBackground(),
                        dto.getScreenLayoutBackgroundAttr(), this);
            }
            FontUtils.setInformationTextStyle(this, gameConfiguration, message,
                    R.id.jigsawInstruction);
            UiUtils.setScrollBar(gameConfiguration, this);
        } else {
            ((LinearLayout) findViewById(R.id.jigsawScrollLayout)).setVisibility(View.GONE);
        }
        // Show clue bag icon
        if (dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(this);
        }

        UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);
        
        TextView progressText = (TextView) findViewById(R.id.commonFooterText);
        // An empty level colour keeps the footer's layout colour; otherwise the value must be a
        // string Color.parseColor accepts.
        if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
            progressText.setTextColor(Color.parseColor(gameConfiguration
                    .getLevelColor()));
        }
        progressText.setText(UiUtils.getStepProgress(this, dto, gameConfiguration,
                "\n"));

        // Enter edit mode
        EditGameUtils.enterEditModeClickEvents(editModes, gameConfiguration, dto, this);
    }

    /**
     * Every touch on a cell image starts a drag carrying the cell's position tag, which onDropped
     * reads back as the dragged position; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        dragDropManager.startDragging(view, view.getTag());
        return false;
    }

    /**
     * Shows a list of image names in grid order; the list is held by reference, so swapViews edits
     * it directly and onSaveInstanceState saves its current order.
     */
    class JigsawFroyoAdapter extends BaseAdapter {

        private ArrayList<String> items;

        private JigsawFroyoActivity context;
        
        private float width;
        private float height;

        /**
         * Bitmap cache keyed by image name; it belongs to one adapter, so a new adapter on restore
         * or in dev mode loads the bitmaps again.
         */
        private LinkedHashMap<String, Bitmap> frameViewMap = new LinkedHashMap<String, Bitmap>();

        public JigsawFroyoAdapter(JigsawFroyoActivity context, ArrayList<String> contentItems, float width, float height) {
            this.context = context;
            this.items = contentItems;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int pos) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Inflates the cell showing the image at the given position and
         * registers it as a drop zone.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused: each call inflates a new cell, and each new image view
            // is added as another drop zone.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.jigsaw_image, null);
            String key = items.get(position);
            ImageView viewFrameImage = (ImageView) convertView
                    .findViewById(R.id.jigsawImage);
            ViewGroup.LayoutParams layoutParams = viewFrameImage.getLayoutParams();
            layoutParams.width = (int)width;
            layoutParams.height = (int)height;
            // Cache scaled bitmaps so each image is loaded only once
            if (!frameViewMap.containsKey(key)) {
                frameViewMap.put(key, ResourceDisplayUtils.getScaledBitMap(key, context, false));
            }
            viewFrameImage.setImageBitmap(frameViewMap.get(key));
            viewFrameImage.setOnTouchListener(JigsawFroyoActivity.this);
            // The tag is the cell's grid position, the value onTouch hands to the drag and
            // onDropped casts back to Integer.
            viewFrameImage.setTag(position);
            dragDropManager.addDropZone(viewFrameImage, JigsawFroyoActivity.this);
            return convertView;
        }

        public ArrayList<String> getItems() {
            return items;
        }
    }

    /**
     * Always passes false, so the score gets reported; only the restore path in onCreate passes
     * the saved flag.
     */
    private void moveToNextLevelDialog() {
        // Add a short delay to show the user the result
        new ScreenDelayHandler(this).postDelayed(new Runnable() {
            @Override
            public void run() {
                showSuccessMsgAndMoveTonextLevel(false);
            }
        }, SUCCESS_MSG_DELAY);
    }

    /**
     * Stops and releases the music player, if there is one, so a later pause or
     * resume leaves it alone, and displays the success message, if there is
     * one, before moving to the next level.
     * <p>
     * Also updates the score details, if they were not already sent.
     * 
     * @param scoreSent
     *            The flag indicating whether the score has already been sent.
     */
    private void showSuccessMsgAndMoveTonextLevel(boolean scoreSent) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (!scoreSent) {
            scoreManager.updateScoreDetails(0);
        }
        // Set even when reporting is skipped, so any state save after success records the score as
        // sent.
        isScoreSent = true;
        String successText = dto.getSuccessText();
        if (!StringUtils.isEmpty(successText)) {
            helpPopUp.setEditKey("successText");
            helpPopUp
            .showDialog(successText, true,
                    gameConfiguration.getThemeAudio()
                            .getCorrectAnswer(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveToNextLevel();
                        }
                    }, gameConfiguration, this);
        } else {
            moveToNextLevel();
        }
    }

    /**
     * Hover events are ignored; only a drop changes the grid.
     */
    @Override
    public void onDragZoneEntered(View view, Object transferData) {
    }

    @Override
    public void onDragZoneLeft(View view, Object transferData) {
    }

    /**
     * Swaps the dragged and the dropped images on the grid, animating the
     * move where possible.
     */
    @Override
    public void onDropped(View view, Object transferData) {
        // Example: dragging the cell at position 0 onto position 2 gives draggedPos 0 and
        // droppedPos 2; every drop counts as an attempt, including one back onto its own cell.
        final int draggedPos = (Integer) transferData;
        final int droppedPos = (Integer) view.getTag();
        scoreManager.incrementNoOfAttempts();
        
        View draggedView = jigsawGrid.getChildAt(draggedPos);
        View dropView = jigsawGrid.getChildAt(droppedPos);
        // When either cell view is missing, or on Honeycomb or older, the swap happens at once
        // without animation.
        if ((draggedView != null) && (dropView != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)) {
            // Only the drop cell moves, from its own place to the dragged cell's: with the dragged
            // cell at x 0 and the drop cell at left 200, toX is 0 - 200 = -200, a move 200 pixels
            // left.
            Animation moveAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                    ViewCompat.getX(draggedView) - dropView.getLeft(),
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                    ViewCompat.getY(draggedView) - dropView.getTop());
            moveAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation anim) {
                    // Swipe and the grid stay disabled while the cell moves, so no other gesture
                    // starts mid-animation.
                    enableSwipe(false, false);
                    jigsawGrid.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    jigsawGrid.setEnabled(true);
                    // The data swap waits for the animation to end; checkForSwipe then restores
                    // swipe according to whether the next screen was visited.
                    swapViews(droppedPos, draggedPos);
                    checkForSwipe();
                }
            });
            moveAnimation
                    .setDuration(PlatFormFactory.getPlatForm(this).getAnimationDuration());
            // Bringing the drop cell to the front keeps it drawn above the other cells while it
            // moves.
            dropView.bringToFront();
            dropView.startAnimation(moveAnimation);
        } else {
            jigsawGrid.setEnabled(true);
            swapViews(droppedPos, draggedPos);
        }
    }

    private void checkForSwipe() {
        // The first argument depends on whether the next screen has been visited; the second is
        // always true here.
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
            enableSwipe(true, true);
        } else {
            enableSwipe(false, true);
        }
    }

    /**
     * Swaps the views corresponding to the specified positions and checks if the
     * answer is correct.
     * 
     * @param droppedPos
     *            The position of the dropped image.
     * @param draggedPos
     *            The position of the dragged image.
     */
    private void swapViews(int droppedPos,
            int draggedPos) {

        JigsawFroyoAdapter gridAdapter = (JigsawFroyoAdapter) jigsawGrid
                .getAdapter();
        ArrayList<String> items = gridAdapter.getItems();
        // Both keys are read before the list changes, because the first remove/add overwrites the
        // drop slot. Example: [A, B, C] with draggedPos 0 and droppedPos 2 becomes [A, B, A], then
        // [C, B, A]; equal positions leave the list unchanged.
        String droppedKey = (String) jigsawGrid.getItemAtPosition(draggedPos);
        String draggedKey = (String) jigsawGrid.getItemAtPosition(droppedPos);
        items.remove(droppedPos);
        items.add(droppedPos, droppedKey);
        items.remove(draggedPos);
        items.add(draggedPos, draggedKey);
        gridAdapter.notifyDataSetChanged();
        // A solved order disables the grid and starts the delayed success path.
        if (items.equals(answerSeq)) {
            jigsawGrid.setEnabled(false);
            moveToNextLevelDialog();
        }
    }

    /**
     * Returning true consumes any long click on a view using this listener, so no further
     * long-press handling runs.
     */
    @Override
    public boolean onLongClick(View longClickView) {
        // To disable long click
        return true;
    }

    @Override
    public void swipeRight() {
        screenManager.moveToSpecificLevel(null, false, true);
    }

    @Override
    public void swipeLeft() {
        screenManager.moveToNextLevel(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After a release mPlayer is null, so a prepare callback arriving then does nothing.
        if (mPlayer != null) {
            if (audioPausedPosn > 0) {
                mPlayer.seekTo(audioPausedPosn);
            }
            mPlayer.start();
        }
    }

    @Override
    public void onPause() {
        // Pausing keeps the playback position, so onResume continues from the same point.
        if (mPlayer != null)
            mPlayer.pause();
        super.onPause();
        scoreManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After success the player has been released and set to null, so the music stays off on
        // resume.
        if (mPlayer != null)
            mPlayer.start();
        scoreManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null)
            mPlayer.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The adapter's live list is saved, so a restart shows the player's current arrangement
        // and onCreate can detect a board that was already solved.
        savedInstanceState.putSerializable("savedSourcePositions",
                ((JigsawFroyoAdapter) jigsawGrid.getAdapter()).getItems());
        // The audio position is saved only when a player exists; otherwise onCreate reads 0.
        if (mPlayer != null) {
            savedInstanceState
                    .putSerializable("audioCurrentPosition", mPlayer.getCurrentPosition());
        }
        savedInstanceState.putLong("timerStartTime", timerStartTime);
        savedInstanceState.putBoolean("scoreSent", isScoreSent);
        scoreManager.onSaveInstanceState(savedInstanceState, isScoreSent);
    }

    @Override
    public void handleCancelOfTimeout(long timeLeft) {
        // Cancelling the timeout resets the timer start, so a later restore measures elapsed time
        // from this moment rather than from the original start.
        timerStartTime = System.currentTimeMillis();
        super.handleCancelOfTimeout(timeLeft);
    }

}
