/*
 * Serializable request bean for the check of a locked game: callers set the game id, user id and
 * password hash, and then send it. Each field stays null until its setter runs.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Request body of the user name / password check of a locked game.
 */
public class GameAuthenticationDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gameId;
	private String userId;
	/**
	 * Only a ready-made hash is held, since this class does no hashing itself.
	 */
	private String passwordHash;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}
}
