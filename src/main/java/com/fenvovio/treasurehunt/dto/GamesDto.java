package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Model class for Games
 *
 */
public class GamesDto implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Field name starts in upper case while its accessors use "duration"; the two must be renamed
	 * together.
	 */
	private String Duration;
	private List<GameDto> games;

	private String appVersion;
	/**
	 * Set independently of games; nothing here keeps totalNoOfGames or pageSize consistent with
	 * games.size().
	 */
	private int totalNoOfGames;
	private int pageSize;
	private DropdownsDto dropdowns;

	/**
	 * Returns duration of game.
	 * 
	 * @return the Duration
	 */	
	public String getDuration() {
		return Duration;
	}
	
	/**
	 * To set Duration of Game.
	 * 
	 * @param duration the Duration to set
	 */
	public void setDuration(String duration) {
		Duration = duration;
	}
	
	/**
	 * Returns list of games.
	 * 
	 * @return the games
	 */
	public List<GameDto> getGames() {
		return games;
	}
	
	/**
	 * To set list of games.
	 * 
	 * @param games the games to set
	 */
	public void setGames(List<GameDto> games) {
		this.games = games;
	}

	public int getTotalNoOfGames() {
		return totalNoOfGames;
	}

	public void setTotalNoOfGames(int totalNoOfGames) {
		this.totalNoOfGames = totalNoOfGames;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	public DropdownsDto getDropdowns() {
		return dropdowns;
	}

	public void setDropdowns(DropdownsDto dropdowns) {
		this.dropdowns = dropdowns;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
