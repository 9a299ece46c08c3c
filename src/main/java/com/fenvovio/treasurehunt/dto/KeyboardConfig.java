/*
 * Holds the settings for drawing an on-screen keyboard as a serializable bean: the letters it
 * offers, images and colors for the keyboard and its keys, two icon values, and an int switch for
 * a custom keyboard. Each field is read and written only through its plain getter and setter, with
 * no checks or defaults, so the String fields start as null and the int starts at 0.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class KeyboardConfig implements Serializable {
	/**
	 * A fixed serialVersionUID stops Java serialization from computing one from the class shape,
	 * so adding a field does not by itself make older serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept as one String; nothing here splits it into keys or checks its length.
	 */
	private String keyboardLetters;
	private String keyboardBackgroundImage;
	private String keyboardBackgroundColor;
	private String hideIcon;
	private String deleteIcon;
	private String keyBackgroundColor;
	private String keyBorderColor;
	private String keyBackgroundImage;
	private String keyTextColor;
	/**
	 * An int rather than a boolean, and nothing here limits it to 0 or 1, so callers decide what
	 * each value means.
	 */
	private int useCustomKeyBoard;
	public int getUseCustomKeyBoard() {
		return useCustomKeyBoard;
	}
	public void setUseCustomKeyBoard(int useCustomKeyBoard) {
		this.useCustomKeyBoard = useCustomKeyBoard;
	}
	public String getKeyBorderColor() {
		return keyBorderColor;
	}
	public void setKeyBorderColor(String keyBorderColor) {
		this.keyBorderColor = keyBorderColor;
	}
	public String getKeyBackgroundImage() {
		return keyBackgroundImage;
	}
	public void setKeyBackgroundImage(String keyBackgroundImage) {
		this.keyBackgroundImage = keyBackgroundImage;
	}
	public String getDeleteIcon() {
		return deleteIcon;
	}
	public void setDeleteIcon(String deleteIcon) {
		this.deleteIcon = deleteIcon;
	}
	public String getHideIcon() {
		return hideIcon;
	}
	public void setHideIcon(String hideIcon) {
		this.hideIcon = hideIcon;
	}
	public String getKeyTextColor() {
		return keyTextColor;
	}
	public void setKeyTextColor(String keyTextColor) {
		this.keyTextColor = keyTextColor;
	}
	public String getKeyboardBackgroundColor() {
		return keyboardBackgroundColor;
	}
	public void setKeyboardBackgroundColor(String keyboardBackgroundColor) {
		this.keyboardBackgroundColor = keyboardBackgroundColor;
	}
	public String getKeyboardBackgroundImage() {
		return keyboardBackgroundImage;
	}
	public void setKeyboardBackgroundImage(String keyboardBackgroundImage) {
		this.keyboardBackgroundImage = keyboardBackgroundImage;
	}
	public String getKeyboardLetters() {
		return keyboardLetters;
	}
	public void setKeyboardLetters(String keyboardLetters) {
		this.keyboardLetters = keyboardLetters;
	}
	public String getKeyBackgroundColor() {
		return keyBackgroundColor;
	}
	public void setKeyBackgroundColor(String keyBackgroundColor) {
		this.keyBackgroundColor = keyBackgroundColor;
	}
}
