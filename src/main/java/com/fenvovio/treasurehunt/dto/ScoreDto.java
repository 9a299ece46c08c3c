/*
 * Carries one player's score record for a game level: who played, when, for how long, how many
 * attempts, two separate score parts, and a String flag for whether the score has been sent. Apart
 * from that flag, each accessor stores or returns its field unchanged, and times stay as Strings
 * that are never parsed.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ScoreDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String email;
	private String startTime;
	private String endTime;
	/**
	 * Stored apart from startTime and endTime; nothing here recomputes it from them or checks that
	 * they agree.
	 */
	private long playDuration;
	private long gameId;
	private String isScoreSent;
	private long attemptId;
	private int noOfAttempts;
	private String levelId;
	private int attemptsBasedScore;
	private int timeBasedScore;

	/**
	 * Starts the sent flag as the text "false", so a new record counts as not yet sent.
	 */
	public ScoreDto() {
		isScoreSent = Boolean.FALSE.toString();
	}

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public int getTimeBasedScore() {
		return timeBasedScore;
	}

	public void setTimeBasedScore(int timeBasedScore) {
		this.timeBasedScore = timeBasedScore;
	}

	public int getAttemptsBasedScore() {
		return attemptsBasedScore;
	}

	public void setAttemptsBasedScore(int attemptsBasedScore) {
		this.attemptsBasedScore = attemptsBasedScore;
	}

	public int getNoOfAttempts() {
		return noOfAttempts;
	}

	public void setNoOfAttempts(int noOfAttempts) {
		this.noOfAttempts = noOfAttempts;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public String getIsScoreSent() {
		// The setter can still store null; this turns it back into "false", so the getter never
		// returns null, though any other String given to the setter comes back as is.
		if (this.isScoreSent == null) {
			isScoreSent = Boolean.FALSE.toString();
		}
		return isScoreSent;
	}

	public void setIsScoreSent(String isScoreSent) {
		this.isScoreSent = isScoreSent;
	}

	public long getAttemptId() {
		return attemptId;
	}

	public void setAttemptId(long attemptId) {
		this.attemptId = attemptId;
	}

	public long getGameId() {
		return gameId;
	}

	public void setGameId(long gameId) {
		this.gameId = gameId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
