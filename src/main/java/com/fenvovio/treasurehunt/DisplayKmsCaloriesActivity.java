/*
 * Shows one game screen with distance, calories and instruction text plus an instruction image,
 * all read from the current screen and game configuration in the local SQLite store. The game
 * moves on when the player taps the layout, swipes left, or the splash timeout fires. onCreate
 * styles the views and then builds the ScoreManager, which the tap listener, swipeLeft, onResume
 * and onPause all use. A shared-preference edit-mode flag turns the screen into an editor: the
 * timeout is not scheduled and the five editable views get edit handlers.
 */
package com.fenvovio.treasurehunt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

public class DisplayKmsCaloriesActivity extends BaseActivity {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	/**
	 * Holds the splash-timeout callback scheduled in onResume; removeCallbacksAndMessages(null)
	 * drops everything queued on it, which is how the timeout is cancelled.
	 */
	private Handler splashHandler = new Handler();
	private ScreenConfigDto dto;
	private ScoreManager scoreManager;
	private ScreenManager screenManager = new ScreenManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_displaykmsncalories);
		GameConfigDto gameDto = sqlLiteAccess.getGameConfiguration();
		dto = sqlLiteAccess.getCurrentScreenConfig();
		this.enableSwipe(true, true);

		UiUtils.setLayoutBackgroundColor(this, R.id.distanceText, R.id.imageView5, R.id.caloriesText, R.id.instructionText,
				R.id.displayKmsBottle);
		UiUtils.getGameAdSetup(this, gameDto, dto);
		ResourceDisplayUtils.displayImage((ImageView) findViewById(R.id.displayKmsBottle), dto.getInstructionImage(), this);

		FontUtils.setAdTextStyle(this, gameDto, dto.getDistanceText(), R.id.distanceText);
		FontUtils.setAdTextStyle(this, gameDto, dto.getCaloriesText(), R.id.caloriesText);
		FontUtils.setAdTextStyle(this, gameDto, dto.getInstructionText(), R.id.instructionText);
		FontUtils.setAdTextStyle(this, gameDto, dto.getInstructionHeader(), R.id.blueHeading);

		UiUtils.setScrollBar(gameDto, this);

		// The listener is registered before scoreManager is assigned further down, which works
		// because the field is only read when a tap happens, after onCreate has returned.
		findViewById(R.id.displayLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes 0 to the score update before leaving, the same value swipeLeft uses, then
				// advances through the inherited moveToNextLevel.
				scoreManager.updateScoreDetails(0);
				moveToNextLevel();
			}

		});

		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);

		// Must be created in onCreate, because onResume and onPause call into it unconditionally.
		scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);

		SharedPreferences sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);
		// The flag defaults to false when the key is absent, so a device that never stored it gets
		// normal timed play.
		boolean isGameEdited = sharedPreferences.getBoolean(SharedPreferenceKeys.editMode.toString(), false);
		if (isGameEdited) {
			splashHandler.removeCallbacksAndMessages(null);
			List<EditModeDto> events = getEditModeEvents();
			EditGameUtils.enterEditModeClickEvents(events, gameDto, dto, this);
		}
	}

	/**
	 * Each withViewId/withId/withEditModeType group followed by add() becomes one entry and
	 * build() returns the list: four text fields and one image, each tied to the configuration
	 * field it edits.
	 */
	private List<EditModeDto> getEditModeEvents() {
		return new EditModeBuilder().withViewId(R.id.blueHeading).withId("instructionHeader").withEditModeType(EditModeType.text).add()
				.withViewId(R.id.distanceText).withId("distanceText").withEditModeType(EditModeType.text).add()
				.withViewId(R.id.caloriesText).withId("caloriesText").withEditModeType(EditModeType.text).add()
				.withViewId(R.id.instructionText).withId("instructionText").withEditModeType(EditModeType.text).add()
				.withViewId(R.id.displayKmsBottle).withId("instructionImage").withEditModeType(EditModeType.image).add().build();
	}

	@Override
	public void swipeRight() {
		// Goes back through moveToSpecificLevel with a null level; unlike swipeLeft it does not
		// update the score.
		screenManager.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		scoreManager.updateScoreDetails(0);
		screenManager.moveToNextLevel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In edit mode the screen stays until the editor moves on.
		if (!SharedPreferenceFactory.getDefaultSharedPreferences(this).getBoolean(SharedPreferenceKeys.editMode.toString(), false)) {
			// The timeout length comes from the screen configuration, and scoreManager is handed
			// to the timer along with this handler so the scheduled step can be cancelled later.
			UiUtils.setSplashTimeOut(this, splashHandler, dto.getTimeOut(), scoreManager);
		}
		// Runs in both modes, after the timeout decision.
		scoreManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps the timeout from moving the game on while the screen is not
		// visible. onResume schedules it again outside edit mode.
		splashHandler.removeCallbacksAndMessages(null);
		scoreManager.onPause();
	}

}
