package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * One game attempt of a player (game id, e-mail, attempt id, time), kept in SQLite and
 * sent with the scores.
 */
public class TransactionDetailsDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gameId;
	private String email;
	private String attemptId;
	private String transactionDatetime;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAttemptId() {
		return attemptId;
	}

	public void setAttemptId(String attemptId) {
		this.attemptId = attemptId;
	}

	public String getTransactionDatetime() {
		return transactionDatetime;
	}

	public void setTransactionDatetime(String transactionDatetime) {
		this.transactionDatetime = transactionDatetime;
	}
}
