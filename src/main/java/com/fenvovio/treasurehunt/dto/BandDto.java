package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Score band of a game: a value from start to end (both inclusive) scores points.
 * bandId names the band set a screen refers to (time/tap based scoring band id).
 */
public class BandDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bandId;
	private int start;
	private int end;
	private int points;

	public String getBandId() {
		return bandId;
	}

	public void setBandId(String bandId) {
		this.bandId = bandId;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}
}
