/*
 * Serializable request bean holding the user name and password for the login call. Both fields
 * stay null until set.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Request body of the login call.
 */
public class LoginDto implements Serializable {

	/**
	 * The fixed UID keeps serialized instances readable after compatible field additions.
	 */
	private static final long serialVersionUID = 1L;

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
