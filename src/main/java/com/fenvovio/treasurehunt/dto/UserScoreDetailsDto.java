/*
 * Bundles three lists of users, scores and transactions behind plain accessors with no copying or
 * null checks, so each stays null until set.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;
import java.util.List;

public class UserScoreDetailsDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<UserProfileDto> users;

	private List<ScoreRequestDto> scores;

	private List<TransactionDetailsDto> transactions;

	/**
	 * The accessor name differs from the field users, so bean-style tools see a userProfileData
	 * property while field-based serializers see users.
	 */
	public List<UserProfileDto> getUserProfileData() {
		return users;
	}

	public void setUserProfileData(List<UserProfileDto> users) {
		this.users = users;
	}

	public List<ScoreRequestDto> getScores() {
		return scores;
	}

	public void setScores(List<ScoreRequestDto> scores) {
		this.scores = scores;
	}

	public List<TransactionDetailsDto> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<TransactionDetailsDto> transactions) {
		this.transactions = transactions;
	}

}
