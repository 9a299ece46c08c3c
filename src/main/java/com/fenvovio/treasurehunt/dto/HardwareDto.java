/*
 * Records which hardware a device reports, as four boolean flags with getters and setters, and
 * folds them into one all-or-nothing check.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class HardwareDto implements Serializable {

private static final long serialVersionUID = 1L;
	
	private boolean hasCamera, hasCompass, hasAccelerometer, hasBluetooth;

	public boolean isHasCamera() {
		return hasCamera;
	}

	public void setHasCamera(boolean hasCamera) {
		this.hasCamera = hasCamera;
	}

	public boolean isHasCompass() {
		return hasCompass;
	}

	public void setHasCompass(boolean hasCompass) {
		this.hasCompass = hasCompass;
	}

	public boolean isHasAccelerometer() {
		return hasAccelerometer;
	}

	public void setHasAccelerometer(boolean hasAccelerometer) {
		this.hasAccelerometer = hasAccelerometer;
	}

	public void setHasBluetooth(boolean hasBluetooth) {
		this.hasBluetooth = hasBluetooth;
	}

	public boolean isHasBluetooth() {
		return hasBluetooth;
	}
	
	/**
	 * All four flags must be true; a new instance has every flag false, so it fails until each
	 * setter has been called with true.
	 */
	public boolean hasRequiredHardware() {
		return hasCamera && hasCompass && hasAccelerometer && hasBluetooth;
	}
}
