/*
 * Runs the per-level countdown shown when time-based scoring applies, driven by the hosting
 * activity's lifecycle. onCreate decides whether a timer applies and restores the paused flag,
 * onResume builds and starts a CountDownTimer, and onPause or stopTimer cancel it. The timer's
 * callbacks write the shared fields timeRemaining and timeOut, which callers read through the
 * getters. Times are drawn as UTC-formatted durations whose pattern depends on the screen's level
 * timeout.
 */
package com.fenvovio.treasurehunt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.LevelNavigationTypes;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimerManager {

    private static final String DATE_FORMAT_MM_SS = "mm:ss";
    private static final String DATE_FORMAT_HH_MM_SS = "HH:mm:ss";
    /**
     * Countdown length in milliseconds, recomputed on every resume rather than carried over from
     * the previous countdown.
     */
    private long time;
    private long timeRemaining;
    /**
     * Wall-clock time of the last real start; it is not updated when the timer is resumed in the
     * paused state.
     */
    private long timerStartTime;
    private CountDownTimer timer;
    private Context context;
    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    private TextView timerView;
    private boolean isLevelPlayed;
    private boolean isScoringEnabled;
    private ScreenConfigDto dto;
    private GameConfigDto gameConfigDto;
    private boolean isActivityResumed;
    private boolean timeOut;
    private boolean pauseTimer;
    /**
     * Stays true only when stopTimer is called from outside onPause, because onPause clears it
     * right after cancelling.
     */
    private boolean isTimerStoppedOnLevelComplete;

    /**
     * Called on create.
     *
     * @param context the context
     */
    public void onCreate(Activity context, GameConfigDto gameConfigDto, ScreenConfigDto dto, Bundle savedInstanceState, TreasureHuntSqlLiteAccess sqlLiteAccess) {
        this.context = context;
        this.sqlLiteAccess = sqlLiteAccess;
        this.dto = dto;
        this.gameConfigDto = gameConfigDto;
        this.timerView = (TextView) context.findViewById(R.id.timer);

        // Both conditions are needed; otherwise isScoringEnabled stays false and onResume does
        // nothing for this level.
        if ((gameConfigDto.isScoringEnabled()) && (!StringUtils.isEmpty(dto.getTimeBasedScoringBandId()))) {
            this.isScoringEnabled = true;
            // A level counts as already played when a stored score row exists for its level id,
            // and such a level gets no countdown.
            isLevelPlayed = sqlLiteAccess.getLevelScores(dto.getLevelId()).getLevelId() != null;
            alignTimerLayout();
        }

        // Make timer visible if scoring enabled and time elapsed/remaining needs be captured/shown.
        if (isScoringEnabled && !isLevelPlayed) {
            LinearLayout timerLayout = (LinearLayout) context.findViewById(R.id.timerLayout);
            if (timerLayout != null) {
                timerLayout.setVisibility(View.VISIBLE);
                timerLayout.bringToFront();
            }
            // A non-null bundle means the activity is being recreated, so the paused flag written
            // by onSaveInstanceState is restored.
            boolean isActivityResumed = (savedInstanceState != null);
            this.isActivityResumed = isActivityResumed;
            if (isActivityResumed && !timeOut) {
                this.pauseTimer = savedInstanceState.getBoolean("pauseTimer");
            }
        }
    }

    /**
     * Called on resume.
     */
    public void onResume() {
        if (isLevelPlayed) {
            disableTimer();
        } else if (isScoringEnabled && !timeOut) {
            // After a stop on level completion the countdown is not rebuilt; the last ticked
            // remaining time is redrawn instead.
            if (isTimerStoppedOnLevelComplete) {
                timerView.setText(formatTimeToHourFormat(timeRemaining));
                return;
            }
            // Integer.parseInt throws NumberFormatException if the configured level timeout is not
            // an integer string.
            time = UiUtils.getScreenTimeOut(Integer.parseInt(gameConfigDto.getLevelTimeout()), dto, sqlLiteAccess);
            if (time == 0) {
                disableTimer();
                // A level without a time limit runs no countdown; one whose time has run out
                // times out at once.
                if (UiUtils.getScreenTimeOut(Integer.parseInt(gameConfigDto.getLevelTimeout()), dto) == 0) {
                    return;
                }
            }
            if (timerView != null) {
                timer = displayTime(timerView, time);
                // When paused, the full time is shown but nothing counts down and timerStartTime
                // keeps its earlier value.
                if (!pauseTimer) {
                    timerStartTime = System.currentTimeMillis();
                    timer.start();
                } else {
                    timerView.setText(formatTimeToHourFormat(time));
                }
            }
        }
    }

    /**
     * If level already played hide the timer on resume of level screen.
     */
    private void disableTimer() {
        // Rereads the score from the database instead of using the field, so a level scored after
        // onCreate is also hidden.
        Boolean isLevelPlayed = sqlLiteAccess.getLevelScores(dto.getLevelId()).getLevelId() != null;
        if (isLevelPlayed) {
            timerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called on pause.
     */
    public void onPause() {
        stopTimer();
        // Cleared so that a plain pause is not taken for a level completion; the next onResume
        // then rebuilds the countdown.
        isTimerStoppedOnLevelComplete = false;
    }

    /**
     * Stop timer.
     */
    public void stopTimer() {
        if (timer != null) {
            // Set before cancelling so that onResume shows the frozen remaining time instead of
            // restarting.
            isTimerStoppedOnLevelComplete = true;
            timer.cancel();
        }
    }

    /**
     * Returns isTimerOut value through this method.
     *
     * @return isTimeOut
     */
    public boolean isTimeOut() {
        return timeOut;
    }

    /**
     * Saves whether the timer is paused.
     *
     * @param outState the out state
     */
    public void onSaveInstanceState(Bundle outState, boolean pauseTimer) {
        // Read back in onCreate under the same key when the activity is recreated.
        outState.putBoolean("pauseTimer", pauseTimer);
    }

    /**
     * Sets the time on the screen for the user to reference.
     *
     * @param gameView the screen view
     * @param time     the time
     */
    public CountDownTimer displayTime(final TextView gameView, final long time) {
        // Ticks once per second; each tick stores the remaining milliseconds so getRemainingTime
        // reflects the last tick.
        return new CountDownTimer(time, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeRemaining = millisUntilFinished;
                // During the last ten seconds the text turns red and the fade animation is
                // restarted on every tick.
                if (millisUntilFinished <= 10000L) {
                    Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
                    gameView.setTextColor(Color.RED);
                    gameView.startAnimation(fadeAnimation);
                }
                gameView.setText(formatTimeToHourFormat(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // -1 marks a finished countdown, a value no tick can produce, and timeOut stops
                // onResume from starting another.
                timeRemaining = -1;
                timeOut = true;
                gameView.setText(formatTimeToHourFormat(0L));
            }
        };
    }

    /**
     * Returns the remaining time through this method.
     *
     * @return timeRemaining
     */
    public long getRemainingTime() {
        return timeRemaining;
    }

    public long getTimerStartTime() {
        return timerStartTime;
    }

    /**
     * This method formats time in either HH:mm:ss or mm:ss based on screen level timeout
     *
     * @param timeInMilliSec the time
     * @return formatted time
     */
    private String formatTimeToHourFormat(long timeInMilliSec) {
        String dateFormat;

        // Example: below 3600 the pattern is mm:ss, so 125000 ms shows "02:05"; otherwise HH:mm:ss
        // shows 3725000 ms as "01:02:05".
        if (dto.getScreenLevelTimeout() < 3600) {
            dateFormat = DATE_FORMAT_MM_SS;
        } else {
            dateFormat = DATE_FORMAT_HH_MM_SS;
        }
        // UTC keeps the epoch-based Date from being shifted by the device's zone offset, so the
        // output reads as a plain duration.
        final TimeZone timeZone = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(new Date(timeInMilliSec));
    }

    /**
     * Align timer layout.
     */
    private void alignTimerLayout() {
        final String pageNavigation = gameConfigDto.getPageNavigation();
        // Without page navigation, or with it disabled, the layout keeps its default position.
        if (StringUtils.isEmpty(pageNavigation) || pageNavigation.equalsIgnoreCase(LevelNavigationTypes.DISABLE.toString())) {
            return;
        }
        final String levelType = dto.getLevelType();
        Activity activity = (Activity) context;
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only QR code, image match and catch-me levels have their timer layout moved.
        if ((LevelTypes.QRCODE.toString().equalsIgnoreCase(levelType) || LevelTypes.IMAGE_MATCH.toString().equalsIgnoreCase(levelType)) || LevelTypes.CATCHME.toString().equalsIgnoreCase(levelType)) {
            LinearLayout timerLayout = (LinearLayout) activity.findViewById(R.id.timerLayout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int margin = (int) context.getResources().getDimension(R.dimen.timer_margin);
            layoutParams.setMargins(margin, 0, 0, 0);
            // In portrait this second call replaces the left margin with a top margin; landscape
            // keeps the left margin.
            if (!isLandscape) {
                layoutParams.setMargins(0, margin, 0, 0);
            }
            timerLayout.setLayoutParams(layoutParams);

        }
    }
}
