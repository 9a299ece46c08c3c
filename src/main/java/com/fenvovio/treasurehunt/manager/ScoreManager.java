/*
 * Records one level's score and timing while a treasure hunt game is played, and hands stored
 * scores to the scoring service. The full constructor starts the level timer and stamps the start
 * time. It also decides, from the game and level config, which of time-based and attempt-based
 * scoring apply; a level that already has a stored score gets neither. While the level is open,
 * the activity forwards its lifecycle calls to the timer and counts attempts through
 * incrementNoOfAttempts. When the level ends, updateScoreDetails or updateScoreForfeedBackCancel
 * fills in the score, saves it through updateScore and triggers sending.
 */
package com.fenvovio.treasurehunt.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.constants.GameStatusKey;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.BandDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.ScoreRequestDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

public class ScoreManager {

    /**
     * Attempts already stored for this level, loaded at construction and raised by
     * incrementNoOfAttempts, so a reopened level continues its count.
     */
    private int noOfAttempts;
    private ScoreDto scoreDto = new ScoreDto();
    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    private long currentTimeMillis;
    private long totalTime;
    private static final int MILLIS_TO_SEC_FACTOR = 1000;
    private Context context;
    private TimerManager timerManager = new TimerManager();
    private boolean isTimeBasedScoringEnabled;
    private boolean isTapBasedScoringEnabled;
    private GameConfigDto gameConfigDto;
    private ScreenConfigDto dto;
    private boolean isLevelPlayed;
    /**
     * Set once the score row is saved; both update methods check it, so one manager stores a
     * level's score at most once through them.
     */
    private boolean isScoreUpdated = false;
    private double playDuration;
    private boolean enableScoring;

    public ScoreManager(Context context, GameConfigDto gameConfigDto, ScreenConfigDto dto, Bundle savedInstanceState) {
        this.context = context;
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
        this.gameConfigDto = gameConfigDto;
        this.dto = dto;
        // Without scoring or level statistics nothing is set up: every scoring flag stays false
        // and the timer is not started.
        if (gameConfigDto.isScoringEnabled() || gameConfigDto.isEnableLevelStatistics()) {
            timerManager.onCreate((Activity) context, gameConfigDto, dto, savedInstanceState, sqlLiteAccess);
            scoreDto.setLevelId(this.dto.getLevelId());
            scoreDto.setGameId(gameConfigDto.getGameId());
            scoreDto.setAttemptId(Long.parseLong(UiUtils.getAttemptId(context)));
            // A level counts as played when a score row for its level id exists; playing it again
            // then records no new score.
            isLevelPlayed = sqlLiteAccess.getLevelScores(this.dto.getLevelId()).getLevelId() != null;
            enableScoring = gameConfigDto.isScoringEnabled() && !isLevelPlayed;
            isTimeBasedScoringEnabled = !StringUtils.isEmpty(this.dto.getTimeBasedScoringBandId()) && enableScoring;
            isTapBasedScoringEnabled = !StringUtils.isEmpty(this.dto.getTapBasedScoringBandId()) && enableScoring;
            // totalTime is treated as milliseconds when elapsed time is worked out in
            // updateScoreDetails.
            totalTime = UiUtils.getScreenTimeOut(Integer.parseInt(gameConfigDto.getLevelTimeout()), this.dto);
            currentTimeMillis = System.currentTimeMillis();
            scoreDto.setStartTime(DateUtils.getTimeFromMillis(currentTimeMillis));
            sqlLiteAccess.insertLevelStartTime(this.dto.getInternalId(), currentTimeMillis);
            noOfAttempts = sqlLiteAccess.getNoOfAttempts(this.dto.getInternalId());
        }
    }

    /**
     * Sets only the context and database access. The game and level config stay null, so use this
     * constructor just for the sending and clearing methods, not for scoring a level.
     */
    public ScoreManager(Context context) {
        this.context = context;
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
    }

    /**
     * Counts only when attempt-based scoring is on, and writes the new total to the database at
     * once against the level's internal id.
     */
    public void incrementNoOfAttempts(){
        if (isTapBasedScoringEnabled) {
            noOfAttempts++;
            sqlLiteAccess.updateNoOfAttempts(noOfAttempts, dto.getInternalId());
        }
    }

    /**
     * Saves the level's score, forcing the attempt score to 0 when the level carries a fixed score
     * and scoring is on. Runs only in production mode and only if no score was saved yet.
     */
    public void updateScoreForfeedBackCancel() {
        if (UiUtils.isInProductionMode((Activity) context) && !isScoreUpdated) {
            if (!StringUtils.isEmpty(dto.getScore()) && gameConfigDto.isScoringEnabled()) {
                scoreDto.setAttemptsBasedScore(0);
            }
            updateScore();
        }
    }

    
    public void updateScoreDetails(int attemptedCount) {
        // The timer stops on every call, even when no score is recorded because the app is not in
        // production mode or the score is already saved.
        stopTimer();
    	if (UiUtils.isInProductionMode((Activity) context) && !isScoreUpdated) {
            if (isTimeOut()) {
                // A timeout marks play duration as -1; with time-based scoring, the timeout branch
                // below replaces it with the stored timeout in seconds.
                scoreDto.setPlayDuration(-1L);
            }
            if (isTimeBasedScoringEnabled) {
                if (!isTimeOut()) {
                    // A partial second counts as a whole one. For example, 60000 ms total minus
                    // 42300 ms remaining gives 17.7 s, which rounds up to 18 for the band lookup.
                    double elapsedTime = totalTime - timerManager.getRemainingTime();
                    playDuration = elapsedTime / MILLIS_TO_SEC_FACTOR;
                    int roundValue = (int) Math.ceil(playDuration);
                    scoreDto.setPlayDuration(roundValue);
                    scoreDto.setTimeBasedScore(getScore(dto.getTimeBasedScoringBandId(), roundValue));
                } else {
                    // The cast applies to the parsed long before the integer division, so a stored
                    // timeout of "90000" gives 90 seconds, and any remainder is dropped.
                    int roundValue = (int) Long.parseLong(sqlLiteAccess.getTimeOut(dto.getInternalId()))/MILLIS_TO_SEC_FACTOR;
                    scoreDto.setPlayDuration(roundValue);
                }
            }
            if (isTapBasedScoringEnabled) {
                // for the game end message level the attempts based score is
                // the score saved with the level
                if (LevelTypes.GAME_END_MESSAGE.toString().equals(dto.getLevelType())) {
                    if (!StringUtils.isEmpty(dto.getScore())) {
                        scoreDto.setAttemptsBasedScore(Integer.parseInt(dto.getScore()));
                    }
                } else if (LevelTypes.CATCHME.toString().equals(dto.getLevelType()) && noOfAttempts == 0) {
                    scoreDto.setAttemptsBasedScore(0);
                } else {
                    // Adds stored attempts to those the caller reports: 2 stored and 1 reported
                    // give 3, which is then looked up in the tap band.
                    int totalAttemptedCount = noOfAttempts + attemptedCount;
                    scoreDto.setNoOfAttempts(totalAttemptedCount);
                    scoreDto.setAttemptsBasedScore(getScore(dto.getTapBasedScoringBandId(), totalAttemptedCount));
                }
            }
            updateScore();
        }
    }

    public void updateScore() {
        // Nothing is saved for an already played level; otherwise a row is saved if any scoring
        // applies or level statistics are enabled.
        boolean isScore = !isLevelPlayed
                && (isTimeBasedScoringEnabled || isTapBasedScoringEnabled || gameConfigDto.isEnableLevelStatistics());
        if (isScore) {
            UserProfileDto userProfileDto = sqlLiteAccess.getUserProfileData();
            scoreDto.setEmail(userProfileDto.getEmail());
            scoreDto.setEndTime(DateUtils.getTimeFromMillis(System.currentTimeMillis()));
            // Scores from a draft game are stored already marked as sent, which lets
            // clearSentScoreRecords delete them.
            if(GameStatusKey.draft.toString().equalsIgnoreCase(gameConfigDto.getGameStatus())){
                scoreDto.setIsScoreSent(Boolean.TRUE.toString());
            }
            sqlLiteAccess.insertScoreData(scoreDto);
            isScoreUpdated = true;
            sendScores();
        } else if (LevelTypes.PERSONAL_INFO.toString().equals(dto.getLevelType())) {
            sendGameData();
        }
    }

    /**
     * Runs the score service when there are stored scores or user profiles
     */
    public void sendScores() {
        List<ScoreRequestDto> scores = sqlLiteAccess.getScoreRequestDto();
        List<UserProfileDto> userProfileDto = sqlLiteAccess.getUserProfileDataList();
        if (!scores.isEmpty() || !userProfileDto.isEmpty()) {
            sendGameData();
        }
    }

    public void sendGameData() {
        new ServiceManager(context).runScoreServices();
    }

    /**
     * Returns the points of the first band whose inclusive start-to-end range holds the value, or
     * 0 if none does. With bands 0-10 worth 50 and 11-20 worth 30, a value of 18 gives 30.
     */
    private int getScore(String bandId, int value) {
        List<BandDto> assignBand = sqlLiteAccess.getBands(bandId);
        for (BandDto bandDto : assignBand) {
            int start = bandDto.getStart();
            int end = bandDto.getEnd();
            if (value >= start && value <= end) {
                return bandDto.getPoints();
            }
        }
        return 0;
    }

    public void startScoreService() {
        new ServiceManager(context).startScoreServices();
    }

    /**
     * Deletes each stored score whose sent flag is the string "true", leaving the others for a
     * later send.
     */
    public void clearSentScoreRecords() {
        List<ScoreDto> scoresList = sqlLiteAccess.getScoresList();
        if(scoresList!=null && !scoresList.isEmpty()) {
            for (ScoreDto scoreDto : scoresList) {
                if (scoreDto.getIsScoreSent().equals(Boolean.TRUE.toString())) {
                    sqlLiteAccess.clearScoreSentRecords(scoreDto);
                }
            }
        }
    }

    public void clearTimerRecords() {
        sqlLiteAccess.clearTimerRecords();
    }

    /**
     * The context must be a BaseActivity; its level timeout is disabled before the timer stops.
     */
    public void stopTimer(){
        ((BaseActivity)context).disableLevelTimeOut();
        timerManager.stopTimer();
    }

    public boolean isTimeOut(){
        return timerManager.isTimeOut();
    }

    /**
     * The hosting activity must forward onResume, onPause and onSaveInstanceState here so the
     * timer follows the activity's lifecycle.
     */
    public void onResume(){
        timerManager.onResume();
    }

    public void onPause(){
        timerManager.onPause();
    }

    public void onSaveInstanceState(Bundle outState , boolean isTimeOut){
        timerManager.onSaveInstanceState(outState , isTimeOut);
    }
}
