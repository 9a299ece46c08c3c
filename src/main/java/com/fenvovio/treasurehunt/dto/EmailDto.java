package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Feedback e-mail queued in SQLite and posted as JSON to the mail service. id is the local
 * row id; rating is the star rating as a numeric string.
 */
public class EmailDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String toMail;
	private String comments;
	private String rating;
	private String gameName;
	private String registrationFor;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToMail() {
		return toMail;
	}

	public void setToMail(String toMail) {
		this.toMail = toMail;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getRegistrationFor() {
		return registrationFor;
	}

	public void setRegistrationFor(String registrationFor) {
		this.registrationFor = registrationFor;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
