/*
 * Holds one score report for a level: the attempt, the player's email, the level's start and end
 * times and duration, the game, the points earned and the level. Its accessors only store and
 * return fields, so no value is checked here.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ScoreRequestDto implements Serializable {
	private static final long serialVersionUID = 1L;
    
	private long attemptId;
	/**
	 * Named emailId, while ScoreDto uses email, startTime and endTime, so moving data between the
	 * two types has to match these names by hand.
	 */
	private String emailId;
	private long playDuration;
	private String levelStartTime;
	private String levelEndTime;
	private long gameId;
	private int points;
	private String levelId;

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public long getGameId() {
		return gameId;
	}

	public void setGameId(long gameId) {
		this.gameId = gameId;
	}

	public long getAttemptId() {
		return attemptId;
	}

	public void setAttemptId(long attemptId) {
		this.attemptId = attemptId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public String getLevelStartTime() {
		return levelStartTime;
	}

	public void setLevelStartTime(String levelStartTime) {
		this.levelStartTime = levelStartTime;
	}

	public String getLevelEndTime() {
		return levelEndTime;
	}

	public void setLevelEndTime(String levelEndTime) {
		this.levelEndTime = levelEndTime;
	}
}
