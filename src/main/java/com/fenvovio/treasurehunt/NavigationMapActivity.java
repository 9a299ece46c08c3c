/*
 * Hosts the navigation map and forwards create, resume and pause to NavigationMapManager only once
 * fine location permission is held, holding a wake lock between resume and pause. Without
 * permission, each stage asks for it and passes its stage constant as the request code.
 * EasyPermissions routes the answer either to the granted callback, which replays that stage, or
 * to the denied one, which hands off to the screen manager.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.os.Bundle;

import com.fenvovio.treasurehunt.manager.NavigationMapManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class NavigationMapActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

	private static final int RC_LOCATION = 0;
	private String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
	private static final int ONCREATE = 1;
	private static final int ONRESUME = 2;
	private static final int ONPAUSE = 3;

	private NavigationMapManager navigationMapManager = new NavigationMapManager();
	private ScreenManager screenManager = new ScreenManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.setContentViewForMapActivity(this, R.layout.activity_navigation_map);
		getCurrentLocationWithPermission(ONCREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getCurrentLocationWithPermission(ONRESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		getCurrentLocationWithPermission(ONPAUSE);
	}

	@Override
	public boolean isRestore() {
		Bundle extras = getIntent().getExtras();
		// Restorable only when started with no intent extras.
		if (extras == null)
			return true;

		return false;
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Mirrors the switch in getCurrentLocationWithPermission; an unknown code does nothing.
		switch (requestCode) {
		case ONCREATE:
			navigationMapManager.onCreate(this);
			break;
		case ONRESUME:
			acquireWakeLock();
			navigationMapManager.onResume();
			break;
		case ONPAUSE:
			releaseWakeLock();
			navigationMapManager.onPause();
			break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Any denial, whichever stage asked, leaves the map through the screen manager.
		screenManager.moveToSpecificLevel(null, false, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied with the original request code.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void swipeLeft() {

	}

	@Override
	public void swipeRight() {

	}
	
	// The lifecycle stage is passed as the request code so the granted callback can resume it.
	private void getCurrentLocationWithPermission(int from) {
		if (EasyPermissions.hasPermissions(this, permissions)) {
			switch (from) {
			case ONCREATE:
				navigationMapManager.onCreate(this);
				break;
			case ONRESUME:
				acquireWakeLock();
				navigationMapManager.onResume();
				break;
			case ONPAUSE:
				releaseWakeLock();
				navigationMapManager.onPause();
				break;
			}
		} else {
			// Pause also prompts when permission is missing, so the wake lock release and the
			// manager's pause happen only after a grant.
			EasyPermissions.requestPermissions(this, getResources().getString(R.string.location_permission_message),
					from, permissions);
		}
	}
	
}
