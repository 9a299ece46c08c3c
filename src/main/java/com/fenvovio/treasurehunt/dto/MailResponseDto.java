package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Response of the mail service, parsed from lower-cased JSON; status "ok" means sent.
 */
public class MailResponseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
