/*
 * Serializable message that bundles a numeric level id, a GameConfigDto and a language string so
 * they can be passed together.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class AutoPreviewMessageDto implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to 0 until it is set.
	 */
	private int levelId;
	private GameConfigDto GameInfo;
	private String language;

	public int getLevelId() {
		return levelId;
	}

	public void setLevelId(int levelId) {
		this.levelId = levelId;
	}

	public GameConfigDto getGameInfo() {
		return GameInfo;
	}

	public void setGameInfo(GameConfigDto gameInfo) {
		GameInfo = gameInfo;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
