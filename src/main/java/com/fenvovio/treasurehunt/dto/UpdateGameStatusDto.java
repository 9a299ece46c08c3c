/*
 * Maps five values to JSON keys through Gson's @SerializedName, so wire names such as group_Gid
 * and account_Name differ from the Java field names and must match exactly, case included. Getters
 * and setters pass values through unchanged.
 */
package com.fenvovio.treasurehunt.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateGameStatusDto implements Serializable {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("group_Gid")
	private int groupGid;

	@Expose
	@SerializedName("game_status_id")
	private int gameStatusId;

	@Expose
	@SerializedName("account_Name")
	private String accountName;

	@Expose
	@SerializedName("moderation")
	private String moderation;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroupGid() {
		return groupGid;
	}

	public void setGroupGid(int groupGid) {
		this.groupGid = groupGid;
	}

	public int getGameStatusId() {
		return gameStatusId;
	}

	public void setGameStatusId(int gameStatusId) {
		this.gameStatusId = gameStatusId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getModeration() {
		return moderation;
	}

	public void setModeration(String moderation) {
		this.moderation = moderation;
	}

}
