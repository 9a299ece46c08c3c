package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Response of the selfie upload: the name the server stored the image under.
 */
public class SelfieResponseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imageName;

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
