/*
 * Runs a hotspot-finding screen. The question image is shown in a horizontal scroll view, and the
 * answer image is rendered offscreen into a bitmap. Each tap on the question image is judged by
 * the colour of the matching pixel in that bitmap: green marks the surrounding rectangle, red
 * counts an attempt and shows the failure text, and any other colour only counts an attempt. In
 * the default mode the stage ends once the number of marked rectangle keys equals the configured
 * hotspot count, which records the score and moves on after a delay. With touch or fork
 * navigation, every configured hotspot is drawn after layout and tapping one navigates to its
 * linked level; outside production, a dev-mode scan finds and marks hotspots on a background task.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.HotSpottype;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.HotSpotLocation;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.ColorTool;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.EmulatorUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TrainActivity extends BaseActivity implements OnTouchListener {
    /**
     * Colour distance handed to ColorTool.closeMatch in every pixel comparison: the green and red
     * tap checks, the rectangle tracing and the dev-mode scan.
     */
    private static final int COLOR_TOLERANCE = 100;
    /**
     * Pixel distance, checked separately on each axis, within which containsCordinate treats two
     * rectangle keys as the same hotspot.
     */
    private static final int TOLERANCE_WIDTH = 10;
    /**
     * A touch-navigation setting equal to this, ignoring case, selects next-button mode; any other
     * non-zero setting selects fork mode.
     */
    private static final String NAVIGATION_TYPE = "1";

    private ScreenManager screenManager = new ScreenManager(this);
    private ScreenConfigDto dto;
    private GameConfigDto gameDto;
    private ScoreManager scoreManager;
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);

    private ImageView trainImageView;

    /**
     * Holds "x,y" keys of the hotspots already marked; its size is compared against the configured
     * hotspot count to finish the stage. The dev-mode scan fills it on its worker thread while taps
     * read it, so it is a concurrent set.
     */
    private Set<String> cordinateSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Offscreen render of the answer image view at its scaled display size; getHotspotColor reads
     * pixels from it to decide what a tap hit. It is built lazily by initHotSpot.
     */
    private Bitmap hotspots;
    /**
     * Starts as the emulator padding and gains the question view's left edge after the first
     * layout. Adding the scroll offset and subtracting this value turns a screen X into an image
     * X.
     */
    private int paddingWidth;
    /**
     * Set when the stage completes, so onTouch ignores taps during the delay before the next
     * level.
     */
    private boolean stageFinished = false;
    private MediaPlayer helpPopUpAudio;
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();

    private HorizontalScrollView scrollView;
    private ImageView hotSpotImageView;
    private boolean touchNavigation = false;
    private boolean forkNavigation = false;
    /**
     * Guards setupDevMode, so the scan and its listener swap happen at most once per activity.
     */
    private boolean demoModeRunning;
    private AsyncTask<Void, Void, Void> demoModeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);

        int[] padding = EmulatorUtils.getPaddingInEmulator(TrainActivity.this);
        paddingWidth = padding[0];
        UiUtils.setLayoutBackgroundColor(this, R.id.trainCustom, R.id.trainInstruction, R.id.trainImageLayout);

        dto = sqlLiteAccess.getCurrentScreenConfig();
        gameDto = sqlLiteAccess.getGameConfiguration();
        // Both navigation flags are still false here, so only the visited-next-screen rule
        // applies; the flags are read on later calls from the layout and scroll listeners.
        checkForSwipe();
        final TextView trainTitle = (TextView) findViewById(R.id.trainCustom);
        scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);

        // implementation to handle next and previous navigations through touch

        if (!StringUtils.isEmpty(this.dto.getClueTitle())) {
            FontUtils.setInstructionHeaderTextStyle(gameDto, this.dto.getClueTitle(), trainTitle);
        } else {
            trainTitle.setVisibility(View.GONE);
        }

        // A zero setting leaves both navigation flags false, which is the default colour-matching
        // mode that ends by hotspot count.
        if (!StringUtils.isZero(dto.getTouchNavigation())) {
            TextView nextPage = ((TextView) findViewById(R.id.nextPage));
            if (dto.getTouchNavigation().equalsIgnoreCase(NAVIGATION_TYPE)) {
                touchNavigation = true;
                nextPage.setVisibility(View.VISIBLE);
                FontUtils.setButtonTextStyle(this, gameDto, this.dto.getNextButtonText(gameDto.getNextButtonText()), R.id.nextPage);
                UiUtils.setUpButtonBackground(this.dto, gameDto, nextPage);
                nextPage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving through the next button records a score of zero.
                        scoreManager.updateScoreDetails(0);
                        moveToNextLevel();
                    }
                });
            } else {
                forkNavigation = true;
                nextPage.setVisibility(View.GONE);
                enableSwipe(false, true);
            }
        }

        TextView footerTextView = (TextView) findViewById(R.id.commonFooterText);
        if (!StringUtils.isEmpty(gameDto.getLevelColor())) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the level colour must be a valid colour string.
            int levelColor = Color.parseColor(gameDto.getLevelColor());
            footerTextView.setTextColor(levelColor);
        }
        String stepProgress = UiUtils.getStepProgress(this, dto, gameDto, "\n");
        footerTextView.setText(stepProgress);
        trainImageView = (ImageView) findViewById(R.id.trainHorizontalImageview);
        Bitmap bitmap = ResourceDisplayUtils.displayImage(trainImageView, this.dto.getQuestion(), this);
        trainImageView.setOnTouchListener(this);
        hotSpotImageView = (ImageView) findViewById(R.id.trainHorizontalImageviewArea);
        // This first size is the decoded question bitmap's pixel size; it is replaced below by the
        // scaled display size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        hotSpotImageView.setLayoutParams(params);
        ResourceDisplayUtils.displayImageScaleDown(hotSpotImageView, this.dto.getAnswer(), this);



        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

        // enable clue bag
        if (this.dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(TrainActivity.this);
        }


        UiUtils.setUpHelpTextAction(TrainActivity.this, dto, gameDto);
        findViewById(R.id.devmode).bringToFront();

        // Dev mode is only offered outside production and in the default mode, where finishing
        // depends on the count of marked hotspots.
        if (!UiUtils.isInProductionMode(TrainActivity.this) && !touchNavigation && !forkNavigation) {
            findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {
                @Override
                public void executeAction(View view, MotionEvent event) {
                    // Swipe is switched off before the scan starts, so the scan's marking and
                    // delayed level change are not interrupted by a swipe.
                    enableSwipe(false, false);
                    setupDevMode();
                }

            });
        }
        int width = bitmap.getWidth();

        // Both image views get half the screen height and a width that keeps the bitmap's aspect
        // ratio; for example, a 1000x400 bitmap on a 1600-pixel-tall screen becomes 2000x800.
        float height = UiUtils.getDisplayMetric(this).heightPixels;
        height = (float) (height * 0.5);
        float widthNew = width * height / bitmap.getHeight();
        hotSpotImageView.getLayoutParams().width = (int) widthNew;
        hotSpotImageView.getLayoutParams().height = (int) height;
        trainImageView.getLayoutParams().width = (int) widthNew;
        trainImageView.getLayoutParams().height = (int) height;
        FontUtils.setInformationTextStyle(this, gameDto, this.dto.getInstructionText(), R.id.trainInstruction);

        if (StringUtils.isEmpty(this.dto.getInstructionText())) {
            final TextView instruction = (TextView) findViewById(R.id.trainInstruction);
            instruction.setVisibility(View.GONE);
        }

        UiUtils.setScrollBar(gameDto, this);

        if (!StringUtils.isEmpty(this.dto.getScreenLayoutBackground())) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.textRelativeLayout);
            ResourceDisplayUtils.displayBackGround(layout, this.dto.getScreenLayoutBackground(), this.dto.getScreenLayoutBackgroundAttr(), this);
        }

        List<EditModeDto> editModeDtoList = getEditModeEvents();

        UiUtils.getGameSetup(this, gameDto, dto, editModeDtoList);

        // The game's level timeout must be a decimal number, because Long.parseLong throws
        // NumberFormatException otherwise.
        enableLevelTimeOut(Long.parseLong(gameDto.getLevelTimeout()), dto.getDisableLevelTimeout(),
                Snackbar.SnackbarPosition.BOTTOM,
                new DefaultTimeoutCallBackImpl(scoreManager));

        UiUtils.showNavigateButtons(this, sqlLiteAccess, this.dto, gameDto);

        // This runs after the view sizes above are set, so the hotspot bitmap has the displayed
        // size and a tap's coordinates on the question view map one to one onto its pixels.
        if (hotspots == null) {
            initHotSpot();
        }

        trainImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean complete = false;

            @Override
            public void onGlobalLayout() {
                // this is required otherwise it will be called multiple
                // times.
                trainImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!complete) {
                    complete = true;
                    // The view's left edge is only known after layout; it is added so that screen
                    // X values can later be mapped back to image X.
                    paddingWidth += trainImageView.getLeft();
                    if (dto.getHotspotLocation() != null) {
                        // widthPercentage is view width over source width; for example,
                        // 2400 / 1000 = 2.4.
                        int viewWidth = trainImageView.getMeasuredWidth();
                        int viewHeight = trainImageView.getMeasuredHeight();
                        /* get the bitmap dimensions.*/
                        BitmapFactory.Options options = ResourceDisplayUtils.getBitmapBounds(dto.getQuestion(), TrainActivity.this);
                        double widthPercentage = viewWidth / (double) options.outWidth;
                        double heightPercentage = viewHeight / (double) options.outHeight;
                        // Each configured location is converted from source-image pixels into view
                        // pixels and stored in the calc fields, which addMarker and drawMarker use
                        // as the rectangle bounds.
                        for (HotSpotLocation hotSpotLocation : dto.getHotspotLocation()) {
                            hotSpotLocation.setCalcheight((int) (hotSpotLocation.getHeight() * heightPercentage));
                            hotSpotLocation.setCalcwidth((int) (hotSpotLocation.getWidth() * widthPercentage));
                            hotSpotLocation.setCalctop((int) (hotSpotLocation.getTop() * heightPercentage));
                            hotSpotLocation.setCalcleft((int) (hotSpotLocation.getLeft() * widthPercentage));
                        }
                        // In navigation modes every configured hotspot is pre-marked and its key
                        // stored, so a later tap on it is seen as already present and navigates
                        // instead of marking.
                        if (touchNavigation || forkNavigation) {
                            checkForSwipe();
                            drawMarker();
                        }
                    }
                }
            }
        });
        EditGameUtils.enterEditModeClickEvents(editModeDtoList, gameDto, dto, this);

        // This listener always returns false, so the scroll view still scrolls; it only adjusts
        // swipe while a touch is in progress.
        scrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Swipe is held off for the whole gesture and restored on ACTION_UP according to
                // the current mode.
                enableSwipe(false, false);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (touchNavigation && !forkNavigation) {
                        enableSwipe(true, true);
                    } else {
                        checkForSwipe();
                    }
                }
                return false;
            }
        });


    }

    /**
     * Decides swipe state: next-button mode and a visited next screen call enableSwipe(true,
     * true), while fork mode and the remaining case call enableSwipe(false, true).
     */
    private void checkForSwipe() {
        if (touchNavigation) {
            enableSwipe(true, true);
        } else if (forkNavigation) {
            enableSwipe(false, true);

        } else if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
            enableSwipe(true, true);
        } else {
            enableSwipe(false, true);
        }
    }

    /**
     * Registers the title and instruction views as text-editable under the keys "clueTitle" and
     * "instructionText"; the list is passed to the game setup and to the edit-mode click wiring.
     */
    private List<EditModeDto> getEditModeEvents() {
        return new EditModeBuilder()
                .withViewId(R.id.trainCustom).withId("clueTitle").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.trainInstruction).withId("instructionText").withEditModeType(EditModeType.text).add()
                .build();
    }

    /**
     * Overlays a translucent rectangle carrying the match-marker image on every configured hotspot
     * location, scaling source pixels to view pixels with the given factors and positioning it by
     * margins in the image layout.
     */
    private void addDebugMarkers(double widthPercentage, double heightPercentage) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.trainHorizontalRelative);
        for (HotSpotLocation hotSpotLocation : dto.getHotspotLocation()) {
            ImageView markerImage = new ImageView(getApplicationContext());
            if (hotSpotLocation.getType().equals("green")) {
                markerImage.setBackgroundColor(Color.parseColor("#330000ff"));
            } else {
                markerImage.setBackgroundColor(Color.parseColor("#330000ff"));
            }
            markerImage.setScaleType(ScaleType.FIT_XY);
            ResourceDisplayUtils.displayImage(markerImage, gameDto.getThemeImages().getImageMatchMarker(), this, false);
            RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams((int) (hotSpotLocation.getWidth() * widthPercentage),
                    (int) (hotSpotLocation.getHeight() * heightPercentage));
            markerParams.topMargin = (int) (hotSpotLocation.getTop() * heightPercentage);
            markerParams.leftMargin = (int) (hotSpotLocation.getLeft() * widthPercentage);
            layout.addView(markerImage, markerParams);

        }

    }

    /**
     * Handles touches on the question image. Every event is consumed, but only ACTION_UP is
     * judged, so one tap gives one result. X and Y are relative to the question view and index the
     * hotspot bitmap directly.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Once the stage is finished, taps are swallowed so no extra attempts or markers are
        // recorded during the delay.
        if (stageFinished) {
            return true;
        }
        int eventaction = event.getAction();
        int touchRelativeX = (int) event.getX();
        int touchRelativeY = (int) event.getY();
        // The bitmap is built here if onCreate has not built it yet, so a pixel lookup never runs
        // on a null bitmap.
        if (hotspots == null) {
            initHotSpot();
        }
        switch (eventaction) {
            case MotionEvent.ACTION_UP:
                // Green is checked before red; a pixel within tolerance of both is treated as
                // green.
                int touchColor = getHotspotColor(touchRelativeX, touchRelativeY);

                // compare the two colors
                if (ColorTool.closeMatch(Color.GREEN, touchColor, COLOR_TOLERANCE)) {
                    addMarker(event, Color.GREEN);
                } else if (ColorTool.closeMatch(Color.RED, touchColor, COLOR_TOLERANCE)) {
                    scoreManager.incrementNoOfAttempts();
                    this.helpPopUp.setEditKey("failureText");
                    this.helpPopUp.showDialog(this.dto.getFailureText(), this, true, gameDto);
                } else {
                    scoreManager.incrementNoOfAttempts();
                }
                // In the default mode every judged tap, including a miss, rechecks whether all
                // hotspots are now marked.
                if(!touchNavigation && !forkNavigation){
                    checkAndMoveToNextLevel();
                }

                break;
        }
        return true;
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
     * Checks if marking of the hotspots is completed and moves if true.
     */
    public void checkAndMoveToNextLevel() {
        // The hotspot count must parse as an int. The stage ends only when the set size equals it
        // exactly, not when it exceeds it.
        int noOfHotspots  = Integer.parseInt(dto.getNoOfHotspots());
        if (cordinateSet.size() == noOfHotspots) {
            scoreManager.updateScoreDetails(noOfHotspots);
            moveToNextLevelWithTimeOut();
        }
    }

    private void moveToNextLevelWithTimeOut() {
        // Setting the flag before the delay blocks taps in onTouch during the wait.
        stageFinished = true;
        ScreenDelayHandler handler = new ScreenDelayHandler(this);
        // The next level opens after 2000 ms, so the final marker is visible before the screen
        // changes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveToNextLevel();
            }
        }, 2000);
    }

    @Override
    public void swipeRight() {
        screenManager.moveToSpecificLevel(null, false, true);

    }

    @Override
    public void swipeLeft() {
        // Swiping forward records a score of zero before moving to the next level.
        scoreManager.updateScoreDetails(0);
        screenManager.moveToNextLevel(true);

    }

    /**
     * Traces the same-coloured rectangle around a point and returns {left, top, width, height}. X
     * is in screen space and converted to bitmap X for each lookup; left is returned in screen
     * space, top in image space. Example with scroll 0, padding 20 and green at bitmap x 100..149:
     * a tap at screen x 150 walks left to 120, and the right walk reaches 169, giving width 49,
     * which is rightmost minus leftmost rather than pixel count.
     */
    private int[] findRectangleData(int x, int y, int color) {
        int offAreaColor;
        int i = 0;
        int[] area = new int[4];

        // fetch left hand side of the rectangle

        offAreaColor = getHotspotColor(scrollView.getScrollX() + x - paddingWidth, y);
        i = x;
        area[0] = x;
        // The walk continues while the colour matches. Out-of-range reads come back as white from
        // getHotspotColor, and the walk ends when the colour no longer matches.
        while (ColorTool.closeMatch(color, offAreaColor, COLOR_TOLERANCE)) {
            area[0] = i;
            i--;
            offAreaColor = getHotspotColor(scrollView.getScrollX() + i - paddingWidth, y);
        }

        // fetch top side of the rectangle
        i = y;
        area[1] = y;
        // Top is found by walking up the column at the found left edge, not at the tapped column.
        offAreaColor = getHotspotColor(scrollView.getScrollX() + area[0] - paddingWidth, i);
        while (ColorTool.closeMatch(color, offAreaColor, COLOR_TOLERANCE)) {
            area[1] = i;
            i--;
            offAreaColor = getHotspotColor(scrollView.getScrollX() + area[0] - paddingWidth, i);
        }

        // fetch right side of the rectangle
        i = area[0];
        offAreaColor = getHotspotColor(scrollView.getScrollX() + i - paddingWidth, area[1]);
        // Right is found along the top row from the left edge. If the first pixel does not match,
        // area[2] keeps its initial 0.
        while (ColorTool.closeMatch(color, offAreaColor, COLOR_TOLERANCE)) {
            area[2] = i;
            i++;
            offAreaColor = getHotspotColor(scrollView.getScrollX() + i - paddingWidth, area[1]);
        }

        // fetch bottom side of the rectangle
        i = area[1];
        offAreaColor = getHotspotColor(scrollView.getScrollX() + area[0] - paddingWidth, i);
        while (ColorTool.closeMatch(color, offAreaColor, COLOR_TOLERANCE)) {
            area[3] = i;
            i++;
            offAreaColor = getHotspotColor(scrollView.getScrollX() + area[0] - paddingWidth, i);
        }
        // Right and bottom edges are turned into width and height here; callers rely on indexes 2
        // and 3 holding sizes.
        area[2] = area[2] - area[0];
        area[3] = area[3] - area[1];

        Log.e("rect", "x : " + x + " y: " + y + " top" + area[0] + " " + area[1]);
        return area;
    }

    /**
     * X comes from the raw screen position, which the overload maps back to image X with the
     * scroll offset and paddingWidth; Y is already relative to the view.
     */
    private void addMarker(MotionEvent event, int color) {
        addMarker((int) event.getRawX(), (int) event.getY(), color);

    }

    /**
     * Marks the hotspot under a screen-X, view-Y point. The rectangle comes from a configured
     * green location or, when none are configured, from colour tracing. A new rectangle gets a
     * marker and a key; in navigation modes an already-marked one opens its linked level.
     */
    public void addMarker(int touchRelativeX, int touchRelativeY, int color) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.trainHorizontalRelative);
        String levelGroup = "";
        String levelNum = "";

        int[] rectangleData;
        //Check if rect is pre defined.
        if (dto.getHotspotLocation() != null) {
            // The point is converted to image X so it can be tested against the calc bounds, which
            // are in view pixels.
            int adjustedTouchRelativeX = touchRelativeX + scrollView.getScrollX() - paddingWidth;
            int adjustedTouchRelativeY = touchRelativeY;

            rectangleData = null;
            for (HotSpotLocation hotSpotLocation : dto.getHotspotLocation()) {
                Rect boundary =
                        new Rect(hotSpotLocation.getCalcleft(), hotSpotLocation.getCalctop(),
                                hotSpotLocation.getCalcright(), hotSpotLocation.getCalcbottom());
                // Only locations of the green type count; the first one containing the point wins
                // and supplies its level links.
                if (HotSpottype.green.toString().equals(hotSpotLocation.getType()) && boundary.contains(adjustedTouchRelativeX, adjustedTouchRelativeY)) {
                    // Left is converted back to screen space so it matches the traced case. For
                    // example, with calcleft 300, padding 24 and scroll 500, it becomes -176; the
                    // key X is then 324 and the marker margin 290, so the scroll offset cancels
                    // out.
                    rectangleData = new int[]{hotSpotLocation.getCalcleft() - scrollView.getScrollX() + paddingWidth, hotSpotLocation.getCalctop(), hotSpotLocation.getCalcwidth(),
                            hotSpotLocation.getCalcheight()};
                    levelGroup = hotSpotLocation.getLevelGroupId();
                    levelNum = hotSpotLocation.getInternalId();
                    break;
                }
            }
        } else {
            rectangleData = findRectangleData(touchRelativeX, touchRelativeY, color);
        }

        // The value stays null when configured locations exist but none of the green ones contains
        // the point; the tap then marks nothing.
        if (rectangleData != null) {
            // The key is left plus scroll, so it does not change as the view scrolls; the same
            // formula is used by drawMarker and the dev-mode scan, so their keys can be compared.
            String cordinate = (rectangleData[0] + scrollView.getScrollX()) + "," + rectangleData[1];

            if (!containsCordinate(cordinate)) {
                ImageView markerImage = new ImageView(this);
                // The marker is 20 pixels larger than the rectangle and offset by 10, so it
                // extends 10 pixels past each side.
                markerImage.setLayoutParams(new RelativeLayout.LayoutParams(rectangleData[2] + 20, rectangleData[3] + 20));
                markerImage.setScaleType(ScaleType.FIT_XY);
                ResourceDisplayUtils.displayImage(markerImage, gameDto.getThemeImages().getImageMatchMarker(), this);
                RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(rectangleData[2] + 20, rectangleData[3] + 20);
                markerParams.leftMargin = rectangleData[0] + scrollView.getScrollX() - paddingWidth - 10;
                // Only the left margin is clamped at zero; a hotspot near the top can get a
                // negative top margin.
                if (markerParams.leftMargin < 0) {
                    markerParams.leftMargin = 0;
                }
                markerParams.topMargin = rectangleData[1] - 10;
                if(!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer()) && !touchNavigation && !forkNavigation){
                     helpPopUpAudio =  ResourceDisplayUtils.setAudio(this, gameDto.getThemeAudio().getCorrectAnswer());
                    DisplayHelpPopUp.playAudio(helpPopUpAudio);
                }
                layout.addView(markerImage, markerParams);
                // Adding the key is what advances the count checked by checkAndMoveToNextLevel.
                cordinateSet.add(cordinate);
            } else {
                // A repeat tap in the default mode does nothing; in navigation modes it opens the
                // location's level by internal id, or by level group when no id is set.
                if (touchNavigation || forkNavigation) {
                    if (forkNavigation) {
                        scoreManager.updateScoreDetails(0);
                    }
                    if (!StringUtils.isEmpty(levelNum)) {
                        moveToSpecificLevel(sqlLiteAccess.getScreenConfigByLevelNum(Long.parseLong(levelNum)));
                    } else {
                        moveToSpecificLevel(sqlLiteAccess.getCurrentScreenConfigByLevelGroup(levelGroup));
                    }
                }
            }
        }

    }

    /**
     * A key counts as present if it is stored exactly or lies within TOLERANCE_WIDTH of a stored
     * key on both axes. For example, "136,48" matches a stored "130,40", because 6 and 8 are both
     * at most 10. Keys must be "int,int" or parseInt throws.
     */
    private boolean containsCordinate(String cordinate) {
        boolean present = cordinateSet.contains(cordinate);
        if (!present) {
            int mainCordinateX = Integer.parseInt(cordinate.split(",")[0]);
            int mainCordinateY = Integer.parseInt(cordinate.split(",")[1]);
            for (String cord : cordinateSet) {
                int storedCordinateX = Integer.parseInt(cord.split(",")[0]);
                int storedCordinateY = Integer.parseInt(cord.split(",")[1]);
                if (Math.abs(storedCordinateX - mainCordinateX) <= TOLERANCE_WIDTH && Math.abs(storedCordinateY - mainCordinateY) <= TOLERANCE_WIDTH) {
                    present = true;
                }
            }
        }
        return present;
    }


    /**
     * Any exception from the pixel read, such as a coordinate outside the bitmap, gives white
     * instead of failing the tap.
     */
    private int getHotspotColor(int touchRelativeX, int touchRelativeY) {
        int touchColor = 0;
        try {
            touchColor = hotspots.getPixel(touchRelativeX, touchRelativeY);
        } catch (Exception e) {
            touchColor = Color.WHITE;
        }
        return touchColor;
    }

    /**
     * This method initializes the hotspots on creation
     */
    public void initHotSpot() {
        // Renders the answer image view rather than reading its source file, so the pixels match
        // the displayed size.
        hotspots = loadBitmapFromView(findViewById(R.id.trainHorizontalImageviewArea));
    }

    // loads the hotspot image and returns the bitmap.
    private static Bitmap loadBitmapFromView(View v) {
        // Uses the layout params as the size, so they must hold positive pixel sizes;
        // Bitmap.createBitmap throws for zero or negative dimensions such as MATCH_PARENT.
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The view is laid out explicitly so it can be drawn even before the first real layout
        // pass.
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Executes the dev mode automation of the hotspots.
     */
    public void setupDevMode() {
        if (!demoModeRunning) {
            // The replacement listener consumes every touch, so the scroll view cannot be scrolled
            // and the scroll offset used by the scan stays fixed.
            scrollView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            demoModeRunning = true;
            if (hotspots == null) {
                initHotSpot();
            }
            // The scan runs on the task's worker thread, which is why the key set is a concurrent
            // set; markers are added on the UI thread in onPostExecute.
            demoModeTask = new AsyncTask<Void, Void, Void>() {
                ArrayList<String> cordinates = new ArrayList<String>();

                @Override
                protected Void doInBackground(Void... params) {
                    // The scan fills the list with the points to mark and also fills the key set.
                    findHotSpotsPositions(cordinates);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The set is cleared because addMarker skips any key already present; without
                    // this, none of the found hotspots would get a marker.
                    cordinateSet.clear();
                    for (String cordinate : cordinates) {
                        int x = Integer.parseInt(cordinate.split(",")[0]);
                        int y = Integer.parseInt(cordinate.split(",")[1]);
                        // Stored X is in screen space, which is what addMarker expects.
                        addMarker(x, y, Color.GREEN);
                    }
                    if (!isCancelled()) {
                        moveToNextLevelWithTimeOut();
                    }
                }
            };
            demoModeTask.execute();
        }

    }

    /**
     * Draws a marker for every configured hotspot, using the same geometry as addMarker, and
     * stores each key. It needs the calc fields, so it must run after they are computed in the
     * layout listener.
     */
    private void drawMarker() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.trainHorizontalRelative);
        for (HotSpotLocation hotSpotLocation : dto.getHotspotLocation()) {

            int[] rectangleData = new int[]{hotSpotLocation.getCalcleft() - scrollView.getScrollX() + paddingWidth, hotSpotLocation.getCalctop(), hotSpotLocation.getCalcwidth(),
                    hotSpotLocation.getCalcheight()};

            ImageView markerImage = new ImageView(this);
            markerImage.setLayoutParams(new RelativeLayout.LayoutParams(rectangleData[2] + 20, rectangleData[3] + 20));
            markerImage.setScaleType(ScaleType.FIT_XY);
            ResourceDisplayUtils.displayImage(markerImage, gameDto.getThemeImages().getImageMatchMarker(), this);
            RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(rectangleData[2] + 20, rectangleData[3] + 20);
            markerParams.leftMargin = rectangleData[0] + scrollView.getScrollX() - paddingWidth - 10;
            if (markerParams.leftMargin < 0) {
                markerParams.leftMargin = 0;
            }
            markerParams.topMargin = rectangleData[1] - 10;
            if(!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer() )&& !touchNavigation && !forkNavigation){
                helpPopUpAudio =  ResourceDisplayUtils.setAudio(this, gameDto.getThemeAudio().getCorrectAnswer());
                DisplayHelpPopUp.playAudio(helpPopUpAudio);
            }
            layout.addView(markerImage, markerParams);
            // This key equals calcleft plus padding and calctop, the same key addMarker builds for
            // a tap on this location, so that tap is found as present.
            String cordinate = (rectangleData[0] + scrollView.getScrollX()) + "," + rectangleData[1];
            cordinateSet.add(cordinate);

        }
    }

    /**
     * Samples the hotspot bitmap on a grid, stepping by the demoX and demoY dimensions. Each green
     * sample is traced to its rectangle; rectangles not seen before add a point to the list and a
     * key to the set. The scan stops once the set size reaches the configured count, or when the
     * task is cancelled.
     */
    private void findHotSpotsPositions(ArrayList<String> cordinates) {
        // The compound addition casts the float dimension back to int, so fractional steps are
        // truncated each time.
        for (int i = 0; i < hotspots.getWidth(); i += getResources().getDimension(R.dimen.demoX)) {

            for (int j = 0; j < hotspots.getHeight(); j += getResources().getDimension(R.dimen.demoY)) {
                if (demoModeTask.isCancelled()) {
                    break;
                }
                int hotspotColor = hotspots.getPixel(i, j);

                if (ColorTool.closeMatch(Color.GREEN, hotspotColor, COLOR_TOLERANCE)) {
                    // Bitmap X is converted to screen space because findRectangleData and
                    // addMarker take screen X.
                    int x = i - scrollView.getScrollX() + paddingWidth;
                    int[] rectangleData = findRectangleData(x, j, Color.GREEN);
                    String cordinate = (rectangleData[0] + scrollView.getScrollX()) + "," + rectangleData[1];
                    if (!containsCordinate(cordinate)) {
                        // The sampled point, not the rectangle corner, is stored, so addMarker can
                        // trace the rectangle again from inside it.
                        cordinates.add(x + "," + j);
                        cordinateSet.add(cordinate);
                        int noOfHotspots  = Integer.parseInt(dto.getNoOfHotspots());
                        if (cordinateSet.size() == noOfHotspots) {
                            return;
                        }
                    }

                }

            }

            if (demoModeTask.isCancelled()) {
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops the background scan, which checks isCancelled on
        // every sample and after each column.
        if(demoModeTask != null){
            demoModeTask.cancel(true);
        }
    }

}
