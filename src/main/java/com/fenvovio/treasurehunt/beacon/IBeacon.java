/*
 * Common start and stop contract for the scanner types chosen in BeaconsManager.onResume.
 */
package com.fenvovio.treasurehunt.beacon;

import android.app.Activity;

import com.fenvovio.treasurehunt.dto.ScreenConfigDto;

public interface IBeacon {
	public void onResume(Activity activity, OnbeaconDetectListener listener, ScreenConfigDto dto);
	public void onPause();
}
