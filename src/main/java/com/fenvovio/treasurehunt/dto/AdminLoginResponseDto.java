/*
 * Wraps the admin validation response message in a single field. The class is serializable with a
 * fixed serialVersionUID, so serialized copies stay compatible with this class shape.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class AdminLoginResponseDto extends BaseDto implements Serializable {

	private static final long serialVersionUID = 1L;
	
    private AdminLoginResponseMessageDto ValidateDraftAdminResult;

	public AdminLoginResponseMessageDto getValidateDraftAdminResult() {
		return ValidateDraftAdminResult;
	}

	public void setValidateDraftAdminResult(
			AdminLoginResponseMessageDto validateDraftAdminResult) {
		ValidateDraftAdminResult = validateDraftAdminResult;
	}

}
