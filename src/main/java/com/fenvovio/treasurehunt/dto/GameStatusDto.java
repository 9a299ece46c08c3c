package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * One game status known to the server (e.g. live, draft) and its id.
 */
public class GameStatusDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String value;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
