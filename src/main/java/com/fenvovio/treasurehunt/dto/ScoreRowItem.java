/*
 * Serializable bean for one row of the score list, filled from the score response. It has no
 * logic. The rank is numeric and defaults to 0 when missing, while the score, played date and
 * image time stay as received text.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * One player row of the score list (element of ScoreResponseDto).
 */
public class ScoreRowItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The rank comes from the server and is not computed here. A missing value reads as 0.
	 */
	private int rank;
	private String email;
	private String firstname;
	/**
	 * The score is text, so any numeric ordering needs parsing by the caller. A string sort would
	 * place "9" after "10".
	 */
	private String score;
	private String playedDate;
	private int numberOfLevelsCompleted;
	/**
	 * This time is kept as an opaque string, so it can only be compared for equality with an
	 * earlier value.
	 */
	private String userImageModifiedTime;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getPlayedDate() {
		return playedDate;
	}

	public void setPlayedDate(String playedDate) {
		this.playedDate = playedDate;
	}

	public int getNumberOfLevelsCompleted() {
		return numberOfLevelsCompleted;
	}

	public void setNumberOfLevelsCompleted(int numberOfLevelsCompleted) {
		this.numberOfLevelsCompleted = numberOfLevelsCompleted;
	}

	public String getUserImageModifiedTime() {
		return userImageModifiedTime;
	}

	public void setUserImageModifiedTime(String userImageModifiedTime) {
		this.userImageModifiedTime = userImageModifiedTime;
	}
}
