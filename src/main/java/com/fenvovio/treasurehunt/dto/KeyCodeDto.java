package com.fenvovio.treasurehunt.dto;

/**
 * One key of the custom riddle keyboard: its label and key code.
 */
public class KeyCodeDto {

	private int code;
	private String label;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
