/*
 * Serializable request bean for a selfie upload, which carries the game id, file name, bundle id,
 * language and encoded picture.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Request body of the selfie upload; image is the Base64 encoded picture.
 */
public class SelfieSaveImageDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * gameId is an int here, unlike the string game ids of GameAuthenticationDto and
	 * GameStatisticsDto.
	 */
	private int gameId;
	/**
	 * The whole encoded picture is held as one string, so it is copied along whenever the bean is
	 * serialized.
	 */
	private String image;
	private String fileName;
	private String bundleId;
	private String language;

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
