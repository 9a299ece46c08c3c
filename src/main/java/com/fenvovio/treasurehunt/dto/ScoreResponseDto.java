/*
 * Groups a list of score rows with the game id and the total number of levels.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;
import java.util.List;

public class ScoreResponseDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ScoreRowItem> users;
	private int gameId;
	private int totalNumberOfLevels;

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getTotalNumberOfLevels() {
		return totalNumberOfLevels;
	}

	public void setTotalNumberOfLevels(int totalNumberOfLevels) {
		this.totalNumberOfLevels = totalNumberOfLevels;
	}

	/**
	 * The accessors are named userScoreList although the field is users, so bean-based tools see
	 * the property as userScoreList; the setter keeps the caller's list by reference.
	 */
	public List<ScoreRowItem> getUserScoreList() {
		return users;
	}

	public void setUserScoreList(List<ScoreRowItem> users) {
		this.users = users;
	}
}
