package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Response of the login call; the server's field names are lower case.
 * error is 0 on success; user_data is the logged-in user's profile.
 */
public class LoginResponseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int error;
	private UserProfileDto user_data;

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public UserProfileDto getUser_data() {
		return user_data;
	}

	public void setUser_data(UserProfileDto user_data) {
		this.user_data = user_data;
	}
}
