/*
 * Carries the click listeners and label values for an alert dialog's positive and negative
 * buttons, so callers can pass the button setup as one object.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.DialogInterface.OnClickListener;

public class AlertDialogConfig {

	private OnClickListener positiveButton;
	private OnClickListener negativeButton;
	private int negativeButtonLabel;
	private int positiveButtonLabel;

	/**
	 * Both labels stay at 0 here; set them through the setters or use the four-argument
	 * constructor.
	 */
	public AlertDialogConfig(OnClickListener positiveButton, OnClickListener negativeButton) {
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
	}

	/**
	 * The label arguments come positive first, then negative, in the same order as the listeners.
	 */
	public AlertDialogConfig(OnClickListener positiveButton, OnClickListener negativeButton, int positiveButtonString,
			int negativeButtonString) {
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.negativeButtonLabel = negativeButtonString;
		this.positiveButtonLabel = positiveButtonString;
	}

	public OnClickListener getPositiveButton() {
		return positiveButton;
	}

	public void setPositiveButton(OnClickListener positiveButton) {
		this.positiveButton = positiveButton;
	}

	public OnClickListener getNegativeButton() {
		return negativeButton;
	}

	public void setNegativeButton(OnClickListener negativeButton) {
		this.negativeButton = negativeButton;
	}

	public int getPositiveButtonLabel() {
		return positiveButtonLabel;
	}

	public void setPositiveButtonLabel(int positiveButtonLabel) {
		this.positiveButtonLabel = positiveButtonLabel;
	}

	public int getNegativeButtonLabel() {
		return negativeButtonLabel;
	}

	public void setNegativeButtonLabel(int negativeButtonLabel) {
		this.negativeButtonLabel = negativeButtonLabel;
	}
}
