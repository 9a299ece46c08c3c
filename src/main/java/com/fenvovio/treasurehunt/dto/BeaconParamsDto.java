/*
 * Serializable set of beacon readings: a proximity label, a float distance, an integer power, and
 * a proximity UUID kept as a string.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class BeaconParamsDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String proximity;

	/**
	 * Defaults to 0.0 until it is set.
	 */
	private float distance;

	/**
	 * Defaults to 0 until it is set.
	 */
	private int power;

	private String proximityUUID;

	public String getProximity() {
		return proximity;
	}

	public void setProximity(String proximity) {
		this.proximity = proximity;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public String getProximityUUID() {
		return proximityUUID;
	}

	public void setProximityUUID(String proximityUUID) {
		this.proximityUUID = proximityUUID;
	}

}
