/*
 * Shows a grid of the hunt's levels, built from the clue list read from the local database, and
 * lets the player jump to one of them, to the final level, or back. onCreate builds two lists
 * once: every distinct playable level, and the subset not yet complete. The show-all checkbox,
 * whose state persists in shared preferences, chooses which of the two the single adapter
 * displays. The compass manager supplies a location fix that is pushed into the adapter so tiles
 * can refresh; tracking stops after the first fix and on pause, and restarts on resume.
 */
package com.fenvovio.treasurehunt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.adapter.NavigationGridAdapter;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationGridActivity extends BaseActivity implements CompassManager.OnChangedListener {

	private CompassManager compassManager;

	private ScreenManager screenManager;
	private int levelId;
	/**
	 * Taken from the intent extras; it decides both isRestore and what the close button does.
	 */
	private boolean isFromGridIcon = false;

	private GameConfigDto gameConfiguration;

	private GridView gridView;
	private ImageView closeButton;

	private CheckBox showAllGames;

	private List<ScreenConfigDto> dtoList;
	private List<ScreenConfigDto> levelList;

	private SharedPreferences sharedPreferences;

	private NavigationGridAdapter gridAdapter;

	private Location currentLocation;

	private TreasureHuntSqlLiteAccess sqlLiteAccess;

	private ArrayList<ScreenConfigDto> inCompletedLevelList;

	private AlphaAnimation alpha;

	@Override
	public boolean isRestore() {
		// Reports restorable only when the screen was not opened from the grid icon.
		if (!isFromGridIcon)
			return true;
		else
			return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiUtils.updateLanguageConfiguration(this);

		Bundle extras = getIntent().getExtras();
		// The flag is read before super.onCreate runs, so any isRestore call made from then on
		// sees the intent value rather than the default false.
		if (extras != null) {
			isFromGridIcon = extras.getBoolean("isFromGridIcon", false);
			levelId = extras.getInt("levelId");
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_grid);

		sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);
		// Defaults to false, so a first visit shows only incomplete levels.
		boolean stateShowAllGames = sharedPreferences.getBoolean(
				SharedPreferenceKeys.showAllGames.toString(), false);

		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		compassManager = new CompassManager(this, sensorManager);

		sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
		gameConfiguration = sqlLiteAccess.getGameConfiguration();

		ScreenConfigDto levelDetail = sqlLiteAccess.getCurrentScreenConfig();
		
		screenManager = new ScreenManager(this);

		gridView = (GridView) findViewById(R.id.navigationScreenGridView);
		closeButton = (ImageView) findViewById(R.id.gridCloseButton);
		showAllGames = (CheckBox) findViewById(R.id.showAllGame);
		UiUtils.getGameSetup(this, gameConfiguration, levelDetail, new ArrayList<>());

		levelDetail.setDisableClueBag(1);
		if (levelDetail.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(this);
		} else {
			View footerItem = findViewById(R.id.commonFooterBagOfCluesDisabled);
			footerItem.setVisibility(View.VISIBLE);
		}

		dtoList = sqlLiteAccess.getCluesList();
		levelList = new ArrayList<ScreenConfigDto>();
		String existingLevelNo = "0";
		// dtoList must not be empty; its last entry gives the final level's number, which is kept
		// out of the grid and reached through the end-game button instead.
		String lastLevelNumber = dtoList.get(dtoList.size() - 1).getLevelNumber();
		// Keeps one entry per level, assuming a level's entries sit together: user-details
		// screens, repeats of the level just added and final-level screens are skipped. With level
		// numbers 0,1,1,2,3,3 and last level 3, the leading 0 matches the initial existingLevelNo,
		// so the result is the first 1 and the 2.
		for (ScreenConfigDto screenDto : dtoList) {
			if (screenDto.getLevelType().equals(LevelTypes.USERDETAILS.toString())
					|| screenDto.getLevelNumber().equals(existingLevelNo)) {
				continue;
			} else if (screenDto.getLevelNumber().equals(lastLevelNumber)) {
				continue;
			}
			levelList.add(screenDto);
			existingLevelNo = screenDto.getLevelNumber();
		}

		// Built once here from isLevelComplete and not rebuilt elsewhere in this activity, so the
		// checkbox only switches between these two fixed lists.
		inCompletedLevelList = new ArrayList<ScreenConfigDto>();
		for (ScreenConfigDto dto : levelList) {
			if (!isLevelComplete(dto.getLevelNumber())) {
				inCompletedLevelList.add(dto);
			}
		}

		if (stateShowAllGames) {
			showAllGames.setChecked(true);
			setUpGrid(levelList);
		} else {
			setUpGrid(inCompletedLevelList);
		}

		setUpBackButton();

		showAllGames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// currentLocation stays null until the first fix arrives, so the adapter may
				// receive null here.
				gridAdapter.updateLocation(currentLocation);
				// commit writes synchronously, so the choice is stored before the grid contents
				// are swapped.
				sharedPreferences.edit().putBoolean(SharedPreferenceKeys.showAllGames.toString(), isChecked)
						.commit();
				if (!isChecked) {
					gridAdapter.update(inCompletedLevelList);
				} else {
					gridAdapter.update(levelList);
				}
			}
		});

		ImageView compass = (ImageView) findViewById(R.id.commonFooterImageCompass);
		// Dims the compass to half opacity and keeps it there through fillAfter; the same
		// animation object is reused on the end-game button.
		alpha = new AlphaAnimation(1F, 0.5F);
		compass.startAnimation(alpha);

		alpha.setDuration(0);
		alpha.setFillAfter(true);
		compass.startAnimation(alpha);
		compass.setEnabled(false);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.gridLayout);
		mainLayout.setBackgroundColor(Color.parseColor(gameConfiguration.getGameBackground()));

		setUpEndGameButton();

		// code to set typeface of checkbox text

		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd_Medium.otf");
		CheckBox checkBox = (CheckBox) findViewById(R.id.showAllGame);
		checkBox.setTypeface(myTypeface);

		// Started after setUpGrid, so onLocationChanged always finds gridAdapter set.
		startLocationTracking();
	}

	public void setUpBackButton() {
		ResourceDisplayUtils.displayImage(closeButton, gameConfiguration.getThemeImages().getCloseIcon(), this);
		closeButton.bringToFront();
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tracking stops before leaving so the compass listener does not outlive the
				// screen.
				stopLocationTracking();
				if (isFromGridIcon) {
					ActivityCompat.finishAfterTransition(NavigationGridActivity.this);
				} else {
					// Same call with a null target and both flags false that the map screen makes
					// when location permission is denied.
					screenManager.moveToSpecificLevel(null, false, false);
				}
			}
		});
	}

	public void setUpGrid(List<ScreenConfigDto> list) {
		// A new adapter replaces any earlier one; later switches between lists go through update
		// on this adapter instead.
		gridAdapter = new NavigationGridAdapter(this, gameConfiguration, list);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The level number comes from the tapped tile's view holder. The first entry in
				// dtoList with that number that is not a user-details screen is opened, and
				// finishAffinity then closes this activity and those below it in the task. If
				// nothing matches, the tap does nothing.
				String levelNo = ((NavigationGridAdapter.ViewHolder) v.getTag()).dto.getLevelNumber();
				for (ScreenConfigDto screenDto : dtoList) {
					if (screenDto.getLevelNumber() != null && screenDto.getLevelNumber().equals(levelNo)
							&& !screenDto.getLevelType().equals(LevelTypes.USERDETAILS.toString())) {
						screenManager.moveToSpecificLevel(screenDto);
						ActivityCompat.finishAffinity(NavigationGridActivity.this);
						break;
					}
				}
			}
		});

	}

	@Override
	public void swipeLeft() {

	}

	@Override
	public void swipeRight() {

	}

	@Override
	public void onAccuracyChanged(CompassManager arg0) {

	}

	@Override
	public void onLocationChanged(CompassManager compassMgr) {
		currentLocation = compassMgr.getLocation();
		Log.e("Current location: ", currentLocation.getLatitude() + "/" + currentLocation.getLongitude());
		gridAdapter.updateLocation(currentLocation);
		gridAdapter.notifyDataSetChanged();
		gridView.invalidateViews();

		// One fix is enough to refresh the tiles, so tracking stops at once; onResume starts it
		// again.
		stopLocationTracking();

	}

	@Override
	public void onOrientationChanged(CompassManager arg0) {

	}

	@Override
	public void onPause() {
		super.onPause();

		stopLocationTracking();
	}

	@Override
	protected void onResume() {
		startLocationTracking();
		super.onResume();
	}

	public void startLocationTracking() {
		compassManager.addOnChangedListener(this);
		compassManager.start();
	}

	public void stopLocationTracking() {
		compassManager.removeOnChangedListener(this);
		compassManager.stop();
	}

	private void setUpEndGameButton() {
		final LinearLayout endGame = (LinearLayout) findViewById(R.id.exitButtonLayout);

		endGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endGame.startAnimation(alpha);
				// Opens the first screen stored for the final level, the one level left out of the
				// grid.
				ScreenConfigDto lastScreen = dtoList.get(dtoList.size() - 1);
				List<ScreenConfigDto> finalLevel = sqlLiteAccess.getCluesListByLevelNumber(lastScreen
						.getLevelNumber());
				moveToSpecificLevel(finalLevel.get(0));
					
			}

		});

	}

}
