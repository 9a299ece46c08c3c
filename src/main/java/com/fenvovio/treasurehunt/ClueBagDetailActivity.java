/*
 * Shows one clue-bag item passed in the launching intent: its image, an index label built from the
 * intent's position extra, and a close icon that finishes the activity. Theme images, fonts and
 * header text come from the game configuration read from the local database during onCreate. The
 * shared game setup receives a screen configuration built here, flagged as a disabled clue bag
 * with level type "cluebag". The header view is also registered for edit-mode clicks as theme
 * text. The back key is ignored, so leaving depends on the close icon or the global finish check
 * on resume.
 */
package com.fenvovio.treasurehunt;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.ClueBagDto;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.ThemeImageDto;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

public class ClueBagDetailActivity extends BaseSummaryActivity {



	/**
	 * Created in the constructor with the activity as context, so it exists before onCreate reads
	 * the game configuration.
	 */
	private TreasureHuntSqlLiteAccess sqlLiteAccess;
	private GameConfigDto gameConfiguration;
	public ClueBagDetailActivity() {
		sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so coming back to this screen after a global finish closes it
		// instead of showing it again.
		if (UiUtils.isGlobalFinish(this)) {
			finish();
		}
	}


	/**
	 * The empty body keeps the back key from closing the detail view.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, ahead of any layout inflation.
		UiUtils.updateLanguageConfiguration(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clue_bag_detail);
		gameConfiguration = sqlLiteAccess.getGameConfiguration();
		// Precondition: the launching intent must carry the clue bag as a Serializable extra keyed
		// by the class name; without it, the getClueImage call below throws a
		// NullPointerException.
		ClueBagDto clueBag = (ClueBagDto) getIntent().getSerializableExtra(ClueBagDto.class.getName());
		ResourceDisplayUtils.displayImage(
				(ImageView)findViewById(R.id.bag_of_clues), clueBag.getClueImage(), this);
		// The label is the localized index string, a space, then the position extra, which
		// defaults to 1 when absent; for example, position 3 yields the index text followed by "
		// 3".
		FontUtils.setClueBagTextStyle(this, gameConfiguration,  getResources().getString(R.string.index) 
				+ " " + getIntent().getIntExtra(IntentKeys.position.toString(), 1), (TextView) findViewById(R.id.index));
		ResourceDisplayUtils.displayImage(
				(ImageView)findViewById(R.id.close), gameConfiguration.getThemeImages().getCloseIcon(), this);
		
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//get in disabled mode.
		ScreenConfigDto screenConfiguration = new ScreenConfigDto();
		screenConfiguration.setDisableClueBag(1);
		screenConfiguration.setLevelType("cluebag");
		// The edit-mode events are built before setup so that the same list goes both to the game
		// setup and to the click registration at the end of onCreate.
		List<EditModeDto> events = getEditModeEvents();
		UiUtils.getGameSetup(this, gameConfiguration, screenConfiguration, events);
		
		// A custom clue-bag header text from the configuration takes precedence; when it is empty,
		// the localized clue bag string is shown with button styling instead.
		if (!StringUtils.isEmpty(gameConfiguration.getClueBagHeaderText())) {
			FontUtils.setInstructionHeaderTextStyle(gameConfiguration,
					gameConfiguration.getClueBagHeaderText(), (TextView) findViewById(R.id.place));
		} else {
			FontUtils.setButtonTextStyle(this, gameConfiguration, getString(R.string.clue_bag), R.id.place);
		}
		// The header background image is applied only when one is configured, and its height is
		// capped at the maximum header height.
		if (!StringUtils.isEmpty(gameConfiguration.getThemeImages().getClueBagHeaderImage())) {
			int maxHeaderHeight = UiUtils.getMaxHeaderHeight(this);
			TextView headerView = (TextView) findViewById(R.id.place);
			ThemeImageDto imageDto = gameConfiguration.getThemeImages();
			ResourceDisplayUtils.displayBackGround(headerView, 
					imageDto.getClueBagHeaderImage(), 
					imageDto.getClueBagHeaderImageAttr(), 
					maxHeaderHeight, false, this);
		}
		// The table-of-contents footer icon is shown with its disabled image and made
		// non-clickable on this screen.
		ImageView imageView = (ImageView)findViewById(R.id.commonFooterImageTableContents);
		imageView.setClickable(false);
		ResourceDisplayUtils.displayImage(
				imageView, 
				gameConfiguration.getThemeImages().getTableContentsIconDisabled(), 
				this);
		// For a chosen game, the compass footer icon is shown in place of its disabled twin, but
		// it is dimmed and left unselected.
		if(gameConfiguration.isChosenGame()){
			ImageView leftFooter = (ImageView) findViewById(R.id.commonFooterImageCompass);
			ImageView leftFooterDisabled = (ImageView) findViewById(R.id.commonFooterImageCompassDisabled);
			
			if (leftFooter != null && leftFooterDisabled != null) {
				leftFooter.setVisibility(View.VISIBLE);
				leftFooterDisabled.setVisibility(View.GONE);

				// A zero-duration alpha animation with fillAfter holds the view at half opacity
				// from the first frame without hiding it.
				final AlphaAnimation anime = new AlphaAnimation(1F, 0.5F);
				anime.setDuration(0);
				anime.setFillAfter(true);
				leftFooter.startAnimation(anime);
				leftFooter.setSelected(false);
			}
		}
		
		// Runs last, after the header has its text and style, and passes the current screen
		// configuration from the database rather than the local one built above.
		EditGameUtils.enterEditModeClickEvents(events, gameConfiguration, sqlLiteAccess.getCurrentScreenConfig(), this);
	}

	/**
	 * Builds a single edit-mode entry: the header view, keyed "clueBagHeaderText", edited as theme
	 * text.
	 */
	private List<EditModeDto> getEditModeEvents() {
		return new EditModeBuilder()
		.withViewId(R.id.place)
		.withId("clueBagHeaderText")
		.withEditModeType(EditModeType.themetext)
		.add()
		.build();
	}

}
