/*
 * Callback through which scanners report each matched beacon reading.
 */
package com.fenvovio.treasurehunt.beacon;

import com.fenvovio.treasurehunt.dto.BeaconParamsDto;

public interface OnbeaconDetectListener {
	public void onBeaconDetectSuccess(BeaconParamsDto beaconDto);
}
