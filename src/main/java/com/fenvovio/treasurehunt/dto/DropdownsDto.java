/*
 * Serializable group of eight DropdownDto lists, one per option category: location, duration,
 * distance, type, environment, localisation, transportation and price. Each list is stored and
 * returned by reference through plain accessors. Any category stays null until its setter is
 * called.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;
import java.util.List;

public class DropdownsDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every list field starts as null, so readers must handle a category that was never set.
	 */
	private List<DropdownDto> location;
	private List<DropdownDto> duration;
	private List<DropdownDto> distance;
	private List<DropdownDto> type;
	private List<DropdownDto> environment;
	private List<DropdownDto> localisation;
	private List<DropdownDto> transportation;
	private List<DropdownDto> price;

	/**
	 * Getters return the stored list itself, so changes a caller makes to it show through this
	 * object and through any later getter call.
	 */
	public List<DropdownDto> getLocation() {
		return location;
	}

	public void setLocation(List<DropdownDto> location) {
		this.location = location;
	}

	public List<DropdownDto> getDuration() {
		return duration;
	}

	public void setDuration(List<DropdownDto> duration) {
		this.duration = duration;
	}

	public List<DropdownDto> getDistance() {
		return distance;
	}

	public void setDistance(List<DropdownDto> distance) {
		this.distance = distance;
	}

	public List<DropdownDto> getType() {
		return type;
	}

	public void setType(List<DropdownDto> type) {
		this.type = type;
	}

	public List<DropdownDto> getEnvironment() {
		return environment;
	}

	public void setEnvironment(List<DropdownDto> environment) {
		this.environment = environment;
	}

	public List<DropdownDto> getLocalisation() {
		return localisation;
	}

	public void setLocalisation(List<DropdownDto> localisation) {
		this.localisation = localisation;
	}

	public List<DropdownDto> getTransportation() {
		return transportation;
	}

	public void setTransportation(List<DropdownDto> transportation) {
		this.transportation = transportation;
	}

	public List<DropdownDto> getPrice() {
		return price;
	}

	public void setPrice(List<DropdownDto> price) {
		this.price = price;
	}

}
