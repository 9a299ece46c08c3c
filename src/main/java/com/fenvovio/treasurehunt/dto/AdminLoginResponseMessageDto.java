/*
 * Carries a status code and a message as strings, plus a list of AccountDto entries, all read and
 * written through plain accessors; it is serializable with a fixed version id.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;
import java.util.List;

public class AdminLoginResponseMessageDto extends BaseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String StatusCode;

	private String Message;

	/**
	 * The list is stored and returned as given, not copied, and it stays null until it is set.
	 */
	private List<AccountDto> accounts;

	public String getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(String statusCode) {
		StatusCode = statusCode;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public List<AccountDto> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<AccountDto> accounts) {
		this.accounts = accounts;
	}

}
