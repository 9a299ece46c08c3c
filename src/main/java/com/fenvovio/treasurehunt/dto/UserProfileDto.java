package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Profile of a player, kept in SQLite and sent with the scores; also the user_data of the
 * login response.
 */
public class UserProfileDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String email;
	private String firstname;
	private String lastname;
	private String mobileNumber;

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

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
}
