package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

/**
 * Hotspot rectangle of an image-match or train screen. left, top, width and height are the
 * values of the game JSON; the calc* values are the pixel values the screens compute and cache.
 */
public class HotSpotLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String internalId;
	private String levelGroupId;
	private String type;
	private double left;
	private double top;
	private double width;
	private double height;
	private int calcleft;
	private int calctop;
	private int calcwidth;
	private int calcheight;

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public String getLevelGroupId() {
		return levelGroupId;
	}

	public void setLevelGroupId(String levelGroupId) {
		this.levelGroupId = levelGroupId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public int getCalcleft() {
		return calcleft;
	}

	public void setCalcleft(int calcleft) {
		this.calcleft = calcleft;
	}

	public int getCalctop() {
		return calctop;
	}

	public void setCalctop(int calctop) {
		this.calctop = calctop;
	}

	public int getCalcwidth() {
		return calcwidth;
	}

	public void setCalcwidth(int calcwidth) {
		this.calcwidth = calcwidth;
	}

	public int getCalcheight() {
		return calcheight;
	}

	public void setCalcheight(int calcheight) {
		this.calcheight = calcheight;
	}

	/**
	 * Right edge in pixels: calcleft + calcwidth.
	 */
	public int getCalcright() {
		return calcleft + calcwidth;
	}

	/**
	 * Bottom edge in pixels: calctop + calcheight.
	 */
	public int getCalcbottom() {
		return calctop + calcheight;
	}
}
