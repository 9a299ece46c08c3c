package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * One option of a game-list filter dropdown: the id sent back as a search parameter
 * (see SearchParamDto) and the text shown.
 */
public class DropdownDto implements Serializable {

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
