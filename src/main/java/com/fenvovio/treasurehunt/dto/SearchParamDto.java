/*
 * Holds one set of search inputs as plain mutable fields, each read and written through a getter
 * and setter with no logic between them. The no-argument constructor gives every field a non-null
 * starting value, and the class is Serializable with a fixed version id.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class SearchParamDto implements Serializable {

	/**
	 * If this value changes, streams written under the old value no longer read back and throw
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private int localisationId;
	private String location;
	private int durationId;
	private int distanceId;
	private int typeId;
	private int environmentId;
	private int pageNumber;
	private String nameText;
	private String phoneNumber;
	private int transportationId;

	/**
	 * Integer ids start at -1, text fields at the empty string and pageNumber at 1, not 0, so a
	 * fresh instance returns no nulls. The setters store whatever they are given, so null text or
	 * any int can still be set later.
	 */
	public SearchParamDto() {
		this.localisationId = -1;
		this.location = "";
		this.durationId = -1;
		this.distanceId = -1;
		this.typeId = -1;
		this.environmentId = -1;
		this.pageNumber = 1;
		this.nameText = "";
		this.phoneNumber = "";
		this.transportationId = -1;
	}

	public String getNameText() {
		return nameText;
	}

	public void setNameText(String nameText) {
		this.nameText = nameText;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getDurationId() {
		return durationId;
	}

	public void setDurationId(int durationId) {
		this.durationId = durationId;
	}

	public int getDistanceId() {
		return distanceId;
	}

	public void setDistanceId(int distanceId) {
		this.distanceId = distanceId;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getEnvironmentId() {
		return environmentId;
	}

	public void setEnvironmentId(int environmentId) {
		this.environmentId = environmentId;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getLocalisationId() {
		return localisationId;
	}

	public void setLocalisationId(int localisationId) {
		this.localisationId = localisationId;
	}

	public int getTransportationId() {
		return transportationId;
	}

	public void setTransportationId(int transportationId) {
		this.transportationId = transportationId;
	}

}
