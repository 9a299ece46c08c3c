/*
 * Flat, Serializable bean for one statistics record, used both as a SQLite row and as a JSON body.
 * It has no logic. Each field is a plain property, and only the caller decides which ones a record
 * type fills. Times, counts and ids are all held as strings, so no format or range is checked
 * here. The only numeric fields are the rating and the hasGameEnded flag. Unset strings stay null,
 * the rating stays 0.0, gameCompleted stays false and hasGameEnded stays 0.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Statistics record of one downloaded or played game, kept in SQLite and posted as JSON.
 * hasGameEnded is 1 once the game ended, otherwise 0.
 */
public class GameStatisticsDto implements Serializable {

	/**
	 * A fixed serialVersionUID lets saved or passed instances deserialize after compatible edits,
	 * such as added fields. Removing a field or changing its type still breaks older data.
	 */
	private static final long serialVersionUID = 1L;

	private String statisticsId;
	private String gameId;
	private String gameStatus;
	private String gameVersion;
	/**
	 * This is free text that callers use to tell download records from play records. No values are
	 * enforced here.
	 */
	private String recordType;
	private String folderId;
	private String deviceId;
	private String networkType;
	private String location;
	private String playType;
	/**
	 * The download and play start and end times are opaque strings. Any duration, such as end
	 * minus start, must be parsed and computed by the caller.
	 */
	private String downloadStartTime;
	private String downloadEndTime;
	private String downloadFailText;
	private String playStartTime;
	private String playEndTime;
	/**
	 * The level and page counts are strings, so a value such as "3" for played against "10" for
	 * total needs parsing before comparison.
	 */
	private String totalNoOfLevelsPages;
	private String noOfLevelsPagesPlayed;
	private String comment;
	/**
	 * This rating is a float, while EmailDto carries its rating as a numeric string. Converting
	 * between the two is left to callers.
	 */
	private float rating;
	private boolean gameCompleted;
	/**
	 * hasGameEnded is an int, not a boolean, and follows the 1/0 convention of the class comment.
	 * It is independent of gameCompleted, and no setter keeps the two in step.
	 */
	private int hasGameEnded;

	public String getStatisticsId() {
		return statisticsId;
	}

	public void setStatisticsId(String statisticsId) {
		this.statisticsId = statisticsId;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameStatus() {
		return gameStatus;
	}

	public void setGameStatus(String gameStatus) {
		this.gameStatus = gameStatus;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPlayType() {
		return playType;
	}

	public void setPlayType(String playType) {
		this.playType = playType;
	}

	public String getDownloadStartTime() {
		return downloadStartTime;
	}

	public void setDownloadStartTime(String downloadStartTime) {
		this.downloadStartTime = downloadStartTime;
	}

	public String getDownloadEndTime() {
		return downloadEndTime;
	}

	public void setDownloadEndTime(String downloadEndTime) {
		this.downloadEndTime = downloadEndTime;
	}

	public String getDownloadFailText() {
		return downloadFailText;
	}

	public void setDownloadFailText(String downloadFailText) {
		this.downloadFailText = downloadFailText;
	}

	public String getPlayStartTime() {
		return playStartTime;
	}

	public void setPlayStartTime(String playStartTime) {
		this.playStartTime = playStartTime;
	}

	public String getPlayEndTime() {
		return playEndTime;
	}

	public void setPlayEndTime(String playEndTime) {
		this.playEndTime = playEndTime;
	}

	public String getTotalNoOfLevelsPages() {
		return totalNoOfLevelsPages;
	}

	public void setTotalNoOfLevelsPages(String totalNoOfLevelsPages) {
		this.totalNoOfLevelsPages = totalNoOfLevelsPages;
	}

	public String getNoOfLevelsPagesPlayed() {
		return noOfLevelsPagesPlayed;
	}

	public void setNoOfLevelsPagesPlayed(String noOfLevelsPagesPlayed) {
		this.noOfLevelsPagesPlayed = noOfLevelsPagesPlayed;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public boolean isGameCompleted() {
		return gameCompleted;
	}

	public void setGameCompleted(boolean gameCompleted) {
		this.gameCompleted = gameCompleted;
	}

	public int getHasGameEnded() {
		return hasGameEnded;
	}

	public void setHasGameEnded(int hasGameEnded) {
		this.hasGameEnded = hasGameEnded;
	}
}
