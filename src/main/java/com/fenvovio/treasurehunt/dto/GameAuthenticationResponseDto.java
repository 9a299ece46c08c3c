/*
 * Serializable response holding one boolean result flag, read with isGetUserAccessDetailResult and
 * written with the matching setter; it is false until set.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class GameAuthenticationResponseDto extends BaseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean GetUserAccessDetailResult;

	public boolean isGetUserAccessDetailResult() {
		return GetUserAccessDetailResult;
	}

	public void setGetUserAccessDetailResult(boolean getUserAccessDetailResult) {
		GetUserAccessDetailResult = getUserAccessDetailResult;
	}

}
