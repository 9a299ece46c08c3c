/*
 * Serializable holder for one account identifier string, with a plain getter and setter.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class AccountDto extends BaseDto implements Serializable {

	private String AccountId;

	public String getAccountId() {
		return AccountId;
	}

	public void setAccountId(String accountId) {
		AccountId = accountId;
	}

}
