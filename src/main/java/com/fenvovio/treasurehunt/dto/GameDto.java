package com.fenvovio.treasurehunt.dto;

import com.fenvovio.treasurehunt.constants.GameStatusKey;

import java.io.Serializable;

/**
 * One game of the game list (GamesDto.games): the details shown before download and the ids
 * needed to download it. Also built from a game link or a server reply with only id, group
 * id, status and version set.
 */
public class GameDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String groupGameId;
	private String gameName;
	private String gameStatus;
	private String gameVersion;
	private String accountId;
	private String authenticationType;
	/**
	 * Plain-text password of a game locked with the PASSWORD authentication type.
	 */
	private String password;
	private boolean locked;
	private boolean gameDescriptionHidden;
	private String location;
	private String locationImageId;
	private String locationImageModifiedTime;
	private String depart;
	private String accessPoint;
	private String duration;
	private String condition;
	/**
	 * Highest point of the route; 0 when not given.
	 */
	private int altitude;
	private String season;
	private String distance;
	private String gameType;
	private String transportation;
	private String environment;
	private String accommodation;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupGameId() {
		return groupGameId;
	}

	public void setGroupGameId(String groupGameId) {
		this.groupGameId = groupGameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameStatus() {
		return gameStatus;
	}

	public void setGameStatus(String gameStatus) {
		this.gameStatus = gameStatus;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isGameDescriptionHidden() {
		return gameDescriptionHidden;
	}

	public void setGameDescriptionHidden(boolean gameDescriptionHidden) {
		this.gameDescriptionHidden = gameDescriptionHidden;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocationImageId() {
		return locationImageId;
	}

	public void setLocationImageId(String locationImageId) {
		this.locationImageId = locationImageId;
	}

	public String getLocationImageModifiedTime() {
		return locationImageModifiedTime;
	}

	public void setLocationImageModifiedTime(String locationImageModifiedTime) {
		this.locationImageModifiedTime = locationImageModifiedTime;
	}

	public String getDepart() {
		return depart;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public String getAccessPoint() {
		return accessPoint;
	}

	public void setAccessPoint(String accessPoint) {
		this.accessPoint = accessPoint;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getGameType() {
		return gameType;
	}

	public void setGameType(String gameType) {
		this.gameType = gameType;
	}

	public String getTransportation() {
		return transportation;
	}

	public void setTransportation(String transportation) {
		this.transportation = transportation;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getAccommodation() {
		return accommodation;
	}

	public void setAccommodation(String accommodation) {
		this.accommodation = accommodation;
	}

	/**
	 * Resource folder id of the game for the given namespace (language), built as
	 * GameConfigDto.getUniqueId builds it: "<groupGameId>_live_<namespace>" for a live game,
	 * "<id>_draft_<namespace>" otherwise.
	 */
	public String getUniqueId(String namespace) {
		return isLive() ? (groupGameId + "_" + GameStatusKey.live.toString() + "_" + namespace)
				: (id + "_" + GameStatusKey.draft.toString() + "_" + namespace);
	}

	/**
	 * A game without status counts as live, as in GameConfigDto; otherwise the status is compared
	 * case-insensitively with the live key.
	 */
	public boolean isLive() {
		return gameStatus == null || gameStatus.equalsIgnoreCase(GameStatusKey.live.toString());
	}
}
