package com.fenvovio.treasurehunt;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.fenvovio.treasurehunt.adapter.TimeoutCallback;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base of every level screen. It owns the swipe navigation between screens (enableSwipe with the
 * swipeLeft/swipeRight hooks), the move to the next or a given level, the level timeout with its
 * countdown bar, the wake lock, the footer compass and the saving of the screen for a later
 * restore. BaseSummaryActivity forwards the lifecycle calls to the AutoPreviewManager.
 */
public abstract class BaseActivity extends BaseSummaryActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /** Minimum horizontal travel of a fling, in dp, for it to count as a swipe. */
    private static final int SWIPE_MIN_DISTANCE_DP = 80;
    /** Minimum horizontal speed of a fling, in dp per second, for it to count as a swipe. */
    private static final int SWIPE_MIN_VELOCITY_DP = 150;
    private static final long MILLIS_PER_MINUTE = 60000L;
    private static final long COUNTDOWN_INTERVAL = 1000L;
    /** Share of the screen height the jigsaw grid may use: the rest holds header and footer. */
    private static final float GRID_HEIGHT_SHARE_PORTRAIT = 0.6f;
    private static final float GRID_HEIGHT_SHARE_LANDSCAPE = 0.85f;
    private static final float GRID_WIDTH_SHARE = 0.95f;

    /**
     * True when the screen is in landscape; set in onCreate before the subclass sets its layout.
     */
    protected boolean isInLandscapeMode;

    private ScreenManager screenManager = new ScreenManager(this);
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);

    private GestureDetector gestureDetector;
    private boolean forwardSwipeEnabled;
    private boolean backwardSwipeEnabled;

    /** Whether the move to the next level was already triggered. */
    private boolean completed = false;

    private CountDownTimer levelTimer;
    private long remainingTimeInMillis;
    private TextView timeoutBar;

    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate, so the language configuration is in place before the
        // superclass sets up the activity.
        UiUtils.updateLanguageConfiguration(this);
        super.onCreate(savedInstanceState);

        isInLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());

        // The class name lets the start screen offer to resume this screen after a restart.
        if (isRestore()) {
            SharedPreferenceFactory.getDefaultSharedPreferences(this).edit()
                    .putString(SharedPreferenceKeys.currentActivity.toString(), getClass().getName())
                    .commit();
            new TreasureHuntSqlLiteAccess(this).saveActivityBundleState(getClass().getName(), getIntent().getExtras());
        }
    }

    /**
     * Finish the activity when a global finish was requested.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (UiUtils.isGlobalFinish(this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is dropped silently: the screen is gone, so no timeout is reported.
        if (levelTimer != null) {
            levelTimer.cancel();
            levelTimer = null;
        }
        releaseWakeLock();
    }

    /**
     * Every touch first goes through the swipe detector while a swipe direction is enabled; the
     * views of the screen still receive it.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (gestureDetector != null && (forwardSwipeEnabled || backwardSwipeEnabled)) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Enables or disables the swipe gestures of this screen.
     *
     * @param forward  swipe to the left goes to the next screen (swipeLeft)
     * @param backward swipe to the right goes to the previous screen (swipeRight)
     */
    public void enableSwipe(final boolean forward, final boolean backward) {
        this.forwardSwipeEnabled = forward;
        this.backwardSwipeEnabled = backward;
    }

    /**
     * Hook for a forward swipe (finger moved to the left): go to the next screen.
     */
    public abstract void swipeLeft();

    /**
     * Hook for a backward swipe (finger moved to the right): go to the previous screen.
     */
    public abstract void swipeRight();

    /**
     * Whether this screen is saved as the one to resume after a restart. Screens that must not be
     * resumed return false.
     */
    public boolean isRestore() {
        return true;
    }

    /**
     * Move to the next level, without animation. Only the first call moves on.
     */
    public void moveToNextLevel() {
        if (!completed) {
            completed = true;
            screenManager.moveToNextLevel(new HashMap<String, String>(), true, false);
        }
    }

    /**
     * Makes the given screen the current level and opens it.
     */
    public void moveToSpecificLevel(final ScreenConfigDto screenConfigDto) {
        screenManager.moveToSpecificLevel(screenConfigDto);
    }

    /**
     * Starts the level countdown, shown in a bar at the top or bottom of the screen. Nothing starts
     * when the screen's disable flag is set (any value other than empty or "0") or when no time is
     * left.
     *
     * @param timeOutInMinutes time allowed, in minutes (fractions allowed)
     * @param disableFlag      the screen's disableLevelTimeout value
     * @param position         where the bar is shown
     * @param timeoutCallback  told timedOut(false) when the time runs out
     */
    public void enableLevelTimeOut(final double timeOutInMinutes, final String disableFlag,
                                   final Snackbar.SnackbarPosition position, final TimeoutCallback timeoutCallback) {
        if (!StringUtils.isZero(disableFlag)) {
            return;
        }
        long timeOutInMillis = (long) (timeOutInMinutes * MILLIS_PER_MINUTE);
        if (timeOutInMillis <= 0) {
            return;
        }
        if (levelTimer != null) {
            levelTimer.cancel();
        }
        showTimeoutBar(position);
        remainingTimeInMillis = timeOutInMillis;
        timeoutBar.setText(formatRemainingTime(timeOutInMillis));
        levelTimer = new CountDownTimer(timeOutInMillis, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(final long millisUntilFinished) {
                remainingTimeInMillis = millisUntilFinished;
                timeoutBar.setText(formatRemainingTime(millisUntilFinished));
                // Views added later with addContentView would otherwise cover the bar.
                timeoutBar.bringToFront();
            }

            @Override
            public void onFinish() {
                remainingTimeInMillis = 0;
                levelTimer = null;
                timeoutBar.setText(formatRemainingTime(0));
                timeoutCallback.timedOut(false);
            }
        };
        levelTimer.start();
    }

    /**
     * Stops the level countdown (the clue was solved) and passes the remaining time to
     * handleCancelOfTimeout.
     */
    public void disableLevelTimeOut() {
        if (levelTimer != null) {
            levelTimer.cancel();
            levelTimer = null;
            handleCancelOfTimeout(remainingTimeInMillis);
        }
    }

    /**
     * Called when the level countdown is cancelled; the bar keeps showing the time that was left.
     *
     * @param remainingTimeInMillis time left when the countdown stopped, in milliseconds
     */
    public void handleCancelOfTimeout(final long remainingTimeInMillis) {
        if (timeoutBar != null) {
            timeoutBar.setText(formatRemainingTime(remainingTimeInMillis));
        }
    }

    /**
     * Creates the wake lock that keeps the screen on while a compass, beacon scan or audio runs.
     */
    public void createWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "treasurehunt:" + getClass().getSimpleName());
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Keeps the screen on; creates the wake lock first when needed.
     */
    public void acquireWakeLock() {
        createWakeLock();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Lets the screen turn off again.
     */
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * True when the level with this number is complete: every screen of the level was visited.
     */
    public boolean isLevelComplete(final String levelNumber) {
        List<ScreenConfigDto> screens = sqlLiteAccess.getCluesListByLevelNumber(levelNumber);
        if (screens == null || screens.isEmpty()) {
            return false;
        }
        for (ScreenConfigDto screen : screens) {
            if (screen.getIsScreenVisited() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one screen of the level with this number was visited.
     */
    public boolean isLevelVisited(final String levelNumber) {
        List<ScreenConfigDto> screens = sqlLiteAccess.getCluesListByLevelNumber(levelNumber);
        if (screens != null) {
            for (ScreenConfigDto screen : screens) {
                if (screen.getIsScreenVisited() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Size of one grid cell for a grid of noOfImages images in dto.getNoOfColumns() columns. The
     * cells keep the aspect ratio of the given image and the grid fits the screen (the lower part
     * of it in portrait, where header and footer take the rest).
     *
     * @return {width, height} in pixels
     */
    public float[] calculateGridWidthAndHeight(final ScreenConfigDto dto, final int noOfImages,
                                               final String imageName, final BaseActivity activity) {
        // A missing image is shown as the transparent placeholder; its cell is then square.
        float aspectRatio = 1f;
        try {
            BitmapFactory.Options bounds = ResourceDisplayUtils.getBitmapBounds(imageName, activity);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                aspectRatio = (float) bounds.outHeight / bounds.outWidth;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No image for the grid size: " + imageName, e);
        }
        int columns = Math.max(1, dto.getNoOfColumns());
        int rows = Math.max(1, (int) Math.ceil((double) noOfImages / columns));

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float heightShare = activity.isInLandscapeMode ? GRID_HEIGHT_SHARE_LANDSCAPE : GRID_HEIGHT_SHARE_PORTRAIT;
        float availableWidth = metrics.widthPixels * GRID_WIDTH_SHARE;
        float availableHeight = metrics.heightPixels * heightShare;

        float width = availableWidth / columns;
        float height = width * aspectRatio;
        if (height * rows > availableHeight) {
            height = availableHeight / rows;
            width = height / aspectRatio;
        }
        return new float[] { width, height };
    }

    /**
     * Sets up the footer compass of the screen, when the layout has one: in a chosen (non
     * sequential) game it is enabled and opens the navigation screen (grid or map); otherwise its
     * disabled variant is shown.
     */
    public void setUpCompass() {
        ImageView compass = (ImageView) findViewById(R.id.commonFooterImageCompass);
        View compassDisabled = findViewById(R.id.commonFooterImageCompassDisabled);
        if (compass == null) {
            return;
        }
        GameConfigDto gameConfig = sqlLiteAccess.getGameConfiguration();
        final ScreenConfigDto navigationScreen = getNavigationScreen();
        boolean enabled = gameConfig != null && gameConfig.isChosenGame() && navigationScreen != null;
        if (enabled) {
            compass.setVisibility(View.VISIBLE);
            if (compassDisabled != null) {
                compassDisabled.setVisibility(View.GONE);
            }
            if (gameConfig.getThemeImages() != null && !StringUtils.isEmpty(gameConfig.getThemeImages().getCompassIcon())) {
                ResourceDisplayUtils.displayImage(compass, gameConfig.getThemeImages().getCompassIcon(), this);
            }
            compass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Closed, the grid finishes back to this level and the map reopens it by its levelId.
                    long levelId = Long.parseLong(sqlLiteAccess.getCurrentScreenConfig().getLevelId());
                    if (LevelTypes.MAP.toString().equals(navigationScreen.getLevelType())) {
                        startActivity(new Intent(BaseActivity.this, NavigationMapActivity.class)
                                .putExtra("isFromMapIcon", true).putExtra("levelId", levelId));
                        finish();
                    } else {
                        startActivity(new Intent(BaseActivity.this, NavigationGridActivity.class)
                                .putExtra("isFromGridIcon", true).putExtra("levelId", (int) levelId));
                    }
                }
            });
        } else if (compassDisabled != null) {
            compass.setVisibility(View.GONE);
            compassDisabled.setVisibility(View.VISIBLE);
            if (compassDisabled instanceof ImageView && gameConfig != null && gameConfig.getThemeImages() != null
                    && !StringUtils.isEmpty(gameConfig.getThemeImages().getCompassIconDisabled())) {
                ResourceDisplayUtils.displayImage((ImageView) compassDisabled,
                        gameConfig.getThemeImages().getCompassIconDisabled(), this);
            }
        } else {
            compass.setEnabled(false);
        }
    }

    /**
     * The layout the game tree view is attached to: the screen's parentContainer when it is a
     * RelativeLayout, otherwise null.
     */
    public RelativeLayout getTreeViewParent() {
        View parent = findViewById(R.id.parentContainer);
        if (parent instanceof RelativeLayout) {
            return (RelativeLayout) parent;
        }
        return null;
    }

    /**
     * First screen of the game that lets the player choose a level (navigation grid or map).
     */
    private ScreenConfigDto getNavigationScreen() {
        List<ScreenConfigDto> clues = sqlLiteAccess.getCluesList();
        if (clues != null) {
            for (ScreenConfigDto clue : clues) {
                if (LevelTypes.NAVIGATION_GRID.toString().equals(clue.getLevelType())
                        || LevelTypes.MAP.toString().equals(clue.getLevelType())) {
                    return clue;
                }
            }
        }
        return null;
    }

    /**
     * Adds the countdown bar to the window once, at the top or the bottom.
     */
    private void showTimeoutBar(final Snackbar.SnackbarPosition position) {
        int gravity = position == Snackbar.SnackbarPosition.TOP ? Gravity.TOP : Gravity.BOTTOM;
        if (timeoutBar == null) {
            timeoutBar = new TextView(this);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics());
            timeoutBar.setPadding(padding, padding, padding, padding);
            timeoutBar.setGravity(Gravity.CENTER);
            timeoutBar.setTextColor(Color.WHITE);
            timeoutBar.setBackgroundColor(Color.argb(170, 0, 0, 0));
            timeoutBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addContentView(timeoutBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) timeoutBar.getLayoutParams();
            params.gravity = gravity;
            timeoutBar.setLayoutParams(params);
        }
        timeoutBar.setVisibility(View.VISIBLE);
    }

    /**
     * mm:ss below one hour, h:mm:ss from one hour on; partial seconds count as a whole second.
     */
    private static String formatRemainingTime(final long millis) {
        long totalSeconds = (millis + 999) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /**
     * Turns a horizontal fling into swipeLeft (forward) or swipeRight (backward) when that
     * direction is enabled.
     */
    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float density = getResources().getDisplayMetrics().density;
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            if (Math.abs(deltaX) < Math.abs(deltaY)
                    || Math.abs(deltaX) < SWIPE_MIN_DISTANCE_DP * density
                    || Math.abs(velocityX) < SWIPE_MIN_VELOCITY_DP * density) {
                return false;
            }
            if (deltaX < 0 && forwardSwipeEnabled) {
                swipeLeft();
                return true;
            } else if (deltaX > 0 && backwardSwipeEnabled) {
                swipeRight();
                return true;
            }
            return false;
        }
    }
}
