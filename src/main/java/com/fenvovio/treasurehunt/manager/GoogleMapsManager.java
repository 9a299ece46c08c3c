/*
 * Switches the screen from the compass view to a map and picks the map type: the native Google map
 * when Play services reports success, otherwise the WebView version. onCreate loads the game
 * configuration and clue list once, showGoogleMap hands them to the chosen map, and location and
 * heading updates go to that map once it exists.
 */
package com.fenvovio.treasurehunt.manager;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

public class GoogleMapsManager {
	private BaseActivity activity;
	private TreasureHuntSqlLiteAccess sqlLiteAccess;
	private GameConfigDto gameConfiguration;
	private List<ScreenConfigDto> dtoList;
	private SupportMapFragment supportMapFragment;
	private IGoogleMap googleMap;
	private RelativeLayout mapLayout;
	private RelativeLayout compassMain;

	public void onCreate(BaseActivity activity, TreasureHuntSqlLiteAccess sqlLiteAccess) {
		this.activity = activity;
		// Builds its own database access from the activity and reads the configuration and clues
		// once, so later database changes are not seen until onCreate runs again.
		this.sqlLiteAccess = new TreasureHuntSqlLiteAccess(activity);
		gameConfiguration = this.sqlLiteAccess.getGameConfiguration();
		dtoList = this.sqlLiteAccess.getCluesList();
		mapLayout = (RelativeLayout) activity.findViewById(R.id.compass_map);
		compassMain = (RelativeLayout) activity.findViewById(R.id.parentContainer);
		supportMapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.google_map_fragment);
	}

	public void showGoogleMap(boolean fromSwitch) {
		// While the map shows, orientation follows the sensor.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		boolean googlePlayAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
		compassMain.setVisibility(View.GONE);
		mapLayout.setVisibility(View.VISIBLE);
		// A new map object is made on each call, and the one before is replaced.
		if (googlePlayAvailable)
			googleMap = new GoogleNativeMapImpl();
		else
			googleMap = new GoogleMapWebViewImpl();
		alignMapSwitchingLayouts(fromSwitch);
		googleMap.onCreate(activity, gameConfiguration, dtoList);
	}

	private void alignMapSwitchingLayouts(boolean fromSwitch) {
		// With fromSwitch true the switcher keeps its layout; otherwise it is pinned bottom-left,
		// with its height and margins taken from dimension resources.
		if (fromSwitch)return;
		LinearLayout mapTypeSwitcher = (LinearLayout) activity.findViewById(R.id.mapSwitchLayut);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int) activity.getResources().getDimension(R.dimen.map_type_button_height));
		layoutParams.leftMargin = (int) activity.getResources().getDimension(R.dimen.map_type_button_text_padding);
		layoutParams.bottomMargin = (int)activity.getResources().getDimension(R.dimen.map_type_button_margin);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapTypeSwitcher.setLayoutParams(layoutParams);
	}

	public void onLocationChanged(Location location) {
		// Updates that arrive before showGoogleMap are dropped.
		if(googleMap!=null)
			googleMap.onLocationChanged(location);
	}
	public void updateMapDirection(float direction) {
		if (googleMap!=null)
			googleMap.updateMapDirection(direction);
	}

}
