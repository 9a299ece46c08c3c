package com.fenvovio.treasurehunt.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvovio.treasurehunt.constants.GameStatusKey;
import com.fenvovio.treasurehunt.constants.PlayTypes;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EmailDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GameStatisticsDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.DeviceUtils;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

/**
 * The Class Stats Manager which contains all the statistics handling logic.
 */
public class StatisticsManager {

    /**
     * The game flag value to check whether the game has ended or live.
     */
    private static final int GAME_END_FLAG = 1;
    /**
     * Joins the two numbers in a "levels/pages" value such as "5/12".
     */
    private static final String SEPERATOR = "/";

    private SharedPreferences sharedPreferences;

    /**
     * Instances of DB Access and Service Manager
     */
    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    private ServiceManager serviceManager;

    /**
     * The Context instance.
     */
    private Context context;

    /**
     * Instantiates a new stats manager.
     *
     * @param context the context instance
     */
    public StatisticsManager(Context context) {
        this.context = context;
        this.sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
        this.serviceManager = new ServiceManager(context);
    }

    /**
     * Insert stats data into Database when the user clicks download.
     *
     * @param gameDto the game dto
     */
    public void insertStatisticsForDownload(GameDto gameDto) {
        // Only assigned here and in insertStatisticsForPlay; no method reads it.
        this.sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(context);
        // Runs before the liveness check, so the ended-flag update happens even when the new
        // record is not saved.
        sqlLiteAccess.updateGameEndedFlag();

        GameStatisticsDto gameStatisticsDto = new GameStatisticsDto();
        gameStatisticsDto.setGameId(String.valueOf(gameDto.getId()));
        gameStatisticsDto.setGameStatus(gameDto.getGameStatus());
        gameStatisticsDto.setGameVersion(new ResourceUtils(context).getAppVersion());
        // "D" marks a record created at download time; insertStatisticsForPlay uses "P".
        gameStatisticsDto.setRecordType("D");
        gameStatisticsDto.setFolderId(UiUtils.getGameId(context));
        gameStatisticsDto.setDownloadStartTime(DateUtils.getCurrentTime());
        // A download record always starts as Regular play. updatePostDownloadStatsData later
        // replaces this with the real play mode.
        gameStatisticsDto.setPlayType(PlayTypes.Regular.toString());
        gameStatisticsDto.setTotalNoOfLevelsPages(getTotalNoOfLevelsPages());
        gameStatisticsDto.setNetworkType(NetworkUtil.getNetworkClass(context));
        gameStatisticsDto.setDeviceId(DeviceUtils.getDeviceUniqueId(context));
        gameStatisticsDto.setLocation(UiUtils.getCountry(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
            sendStatisticsData();
        }
    }

    /**
     * Update game ended flag.
     */
    public void updateGameEndedFlag() {
        sqlLiteAccess.updateGameEndedFlag();
        sendStatisticsData();
    }

    /**
     * Insert stats data into Database when the game starts.
     *
     * @param gameDto the game dto
     */
    public void insertStatisticsForPlay(GameConfigDto gameDto) {
        this.sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(context);
        sqlLiteAccess.updateGameEndedFlag();

        GameStatisticsDto gameStatisticsDto = new GameStatisticsDto();
        gameStatisticsDto.setGameId(String.valueOf(gameDto.getGameId()));
        gameStatisticsDto.setGameStatus(gameDto.getGameStatus());
        gameStatisticsDto.setGameVersion(new ResourceUtils(context).getAppVersion());
        // "P" marks a record created when play starts without a preceding download record.
        gameStatisticsDto.setRecordType("P");
        gameStatisticsDto.setPlayStartTime(DateUtils.getCurrentTime());
        gameStatisticsDto.setFolderId(UiUtils.getGameId(context));
        // Unlike the download record, this takes the current play mode straight away.
        gameStatisticsDto.setPlayType(UiUtils.getPlayMode(context));
        gameStatisticsDto.setTotalNoOfLevelsPages(getTotalNoOfLevelsPages());
        gameStatisticsDto.setNetworkType(NetworkUtil.getNetworkClass(context));
        gameStatisticsDto.setDeviceId(DeviceUtils.getDeviceUniqueId(context));
        gameStatisticsDto.setLocation(UiUtils.getCountry(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
            sendStatisticsData();
        }
    }

    /**
     * Returns the total number of levels pages.
     *
     * @return the total number of levels pages
     */
    private String getTotalNoOfLevelsPages() {
        String visitedClues = null;
        if (sqlLiteAccess.getTotalNumberOfLevels() != null) {
            visitedClues = sqlLiteAccess.getTotalNumberOfLevels() + SEPERATOR + sqlLiteAccess.getLevelList().size();
        }
        return visitedClues;
    }

    /**
     * If data present in statistics table send the statistics data to the server.
     */
    public void sendStatisticsData() {
        if (!sqlLiteAccess.getGameStatisticsDataList().isEmpty()) {
            serviceManager.sendGameStatistics();
        }
    }

    /**
     * Update statistics data for play end.
     *
     * @param isGameCompleted Whether the game is completed or not.
     */
    public void updateStatsPlayEndData(boolean isGameCompleted) {
        GameStatisticsDto gameStatisticsDto = sqlLiteAccess.getGameStatisticsDataByFolderId(UiUtils.getGameId(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            // Marked as ended whether or not the game was completed. Only a completed game also
            // gets a play end time and the completed flag.
            gameStatisticsDto.setHasGameEnded(GAME_END_FLAG);
            setLevelsPagesPlayed(isGameCompleted, gameStatisticsDto);

            if (isGameCompleted) {
                gameStatisticsDto.setPlayEndTime(DateUtils.getCurrentTime());
                gameStatisticsDto.setGameCompleted(isGameCompleted);
            }
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
            sendStatisticsData();
        }
    }

    /**
     * Sets the number of levels pages played.
     *
     * @param isGameCompleted    the is game completed
     * @param gameStatisticsDto the game statistics dto
     */
    private void setLevelsPagesPlayed(boolean isGameCompleted, GameStatisticsDto gameStatisticsDto) {
        String noOfLevelsPagesPlayed;
        List<ScreenConfigDto> screenConfigDtos = sqlLiteAccess.getVisitedClues();
        int levelPlayed = getLevelPlayed(screenConfigDtos);

        if (isGameCompleted) {
            noOfLevelsPagesPlayed = levelPlayed + SEPERATOR + screenConfigDtos.size();
        } else {
            noOfLevelsPagesPlayed = levelPlayed + SEPERATOR + screenConfigDtos.size();
        }

        gameStatisticsDto.setNoOfLevelsPagesPlayed(noOfLevelsPagesPlayed);
    }

    /**
     * Returns the number of level played.
     *
     * @param screenConfigDtos the screen config dtos
     * @return the level played
     */
    private int getLevelPlayed(List<ScreenConfigDto> screenConfigDtos) {
        int levelPlayed = 0;
        String tempLevelNumber = "0";

        for (ScreenConfigDto dto : screenConfigDtos) {
            // Each getLevelNumber() must be non-null.
            if (!dto.getLevelNumber().equals(tempLevelNumber)) {
                levelPlayed++;
                tempLevelNumber = dto.getLevelNumber();
            }
        }
        return levelPlayed;
    }

    /**
     * Return boolean where game is live or ended.
     *
     * @param gameStatisticsDto the game statistics dto
     * @return true/false based on the game status
     */
    private boolean isGameLive(GameStatisticsDto gameStatisticsDto) {
        String gameStatus = gameStatisticsDto.getGameStatus();
        return !StringUtils.isEmpty(gameStatus) && gameStatus.equalsIgnoreCase(GameStatusKey.live.toString());
    }


    /**
     * Update statistics data when game play starts.
     */
    public void updatePostDownloadStatsData() {
        GameStatisticsDto gameStatisticsDto = sqlLiteAccess.getGameStatisticsDataByFolderId(UiUtils.getGameId(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            // Recomputed because the value stored at download start is null if the level total was
            // not yet in the database.
            gameStatisticsDto.setTotalNoOfLevelsPages(getTotalNoOfLevelsPages());
            // One timestamp serves as both download end and play start, so no gap appears between
            // them.
            String currentTime = DateUtils.getCurrentTime();
            gameStatisticsDto.setDownloadEndTime(currentTime);
            gameStatisticsDto.setPlayStartTime(currentTime);
            gameStatisticsDto.setPlayType(UiUtils.getPlayMode(context));

            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
            sendStatisticsData();
        }
    }

    /**
     * Set download fail text.
     *
     * @param statusKey The status key.
     */
    public void setDownloadFailText(StatusKey statusKey) {
        GameStatisticsDto gameStatisticsDto = sqlLiteAccess.getGameStatisticsDataByFolderId(UiUtils.getGameId(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            gameStatisticsDto.setDownloadFailText(statusKey.toString());
            gameStatisticsDto.setHasGameEnded(GAME_END_FLAG);
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
        }
    }

    /**
     * Update feedback data.
     *
     * @param emailDto The email dto.
     */
    public void updateStatsFeedbackData(EmailDto emailDto) {
        GameStatisticsDto gameStatisticsDto = sqlLiteAccess.getGameStatisticsDataByFolderId(UiUtils.getGameId(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            gameStatisticsDto.setComment(emailDto.getComments());
            // The rating must be a numeric string. Otherwise Float.parseFloat throws
            // NumberFormatException before anything is saved.
            float rating = Float.parseFloat(emailDto.getRating());
            gameStatisticsDto.setRating(rating);
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
            sendStatisticsData();
        }
    }

    /**
     * Update play type.
     */
    public void updatePlayType() {
        GameStatisticsDto gameStatisticsDto = sqlLiteAccess.getGameStatisticsDataByFolderId(UiUtils.getGameId(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            gameStatisticsDto.setPlayType(UiUtils.getPlayMode(context));
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
        }
    }

    /**
     * Save the Statistics data into the statistics table.
     */
    public void updateStatisticsData() {
        GameStatisticsDto gameStatisticsDto = sqlLiteAccess.getGameStatisticsDataByFolderId(UiUtils.getGameId(context));

        // Check whether the game is live or not.
        if (isGameLive(gameStatisticsDto)) {
            sqlLiteAccess.insertOrUpdateStatisticsData(gameStatisticsDto);
        }
    }

    /**
     * Update statistics id to send game statistics data to server against the game.
     *
     * @param gameStatisticsDto the game statistics dto
     */
    public void updateStatisticsId(GameStatisticsDto gameStatisticsDto) {
        GameStatisticsDto statisticsSqliteData = sqlLiteAccess.getGameStatisticsDataByGameId(gameStatisticsDto.getGameId());

        // Check whether the game is live or not.
        if (isGameLive(statisticsSqliteData)) {
            statisticsSqliteData.setStatisticsId(gameStatisticsDto.getStatisticsId());
            sqlLiteAccess.insertOrUpdateStatisticsData(statisticsSqliteData);
        }
    }

    /**
     * Start statistics service.
     */
    public void startService() {
        // Starts the statistics service through ServiceManager; this class does not start it
        // anywhere else.
        serviceManager.startStatsService();
    }
}
