/*
 * Holds a scroll bar's track and handle image names and an int flag, all through plain accessors
 * with no logic.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ScrollBarConfigDto implements Serializable {
	private static final long serialVersionUID = 1L;


	private	String scrollBarTrackImage;
	private	String scrollBarHandleImage;
	/**
	 * Reads 0 until set; no range of values is enforced.
	 */
	private	int scrollBarDisabled;


	public String getScrollBarTrackImage() {
		return scrollBarTrackImage;
	}
	public void setScrollBarTrackImage(String scrollBarTrackImage) {
		this.scrollBarTrackImage = scrollBarTrackImage;
	}
	
	public String getScrollBarHandleImage() {
		return scrollBarHandleImage;
	}
	public void setScrollBarHandleImage(String scrollBarHandleImage) {
		this.scrollBarHandleImage = scrollBarHandleImage;
	}

	public int getScrollBarDisabled() {
		return scrollBarDisabled;
	}
	public void setScrollBarDisabled(int scrollBarDisabled) {
		this.scrollBarDisabled = scrollBarDisabled;
	}
	
	
	

}
