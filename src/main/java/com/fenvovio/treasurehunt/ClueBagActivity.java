/*
 * Shows the collected clues from SQLite in a grid and opens a detail screen for entries marked as
 * displayable, styled from the game configuration's theme. onCreate loads the configuration and
 * the clue list and wires the grid and close button. It then passes a locally built screen config
 * with level type "cluebag" and the edit-mode events to UiUtils.getGameSetup, styles the header,
 * and dims the footer's table-of-contents, compass and camera. The same edit-mode list is
 * registered at the end through EditGameUtils together with the current screen config from the
 * database. Back presses are ignored, so the screen ends through the close icon with RESULT_OK or
 * when onResume finds the global finish flag.
 */
package com.fenvovio.treasurehunt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.fenvovio.treasurehunt.ui.adapter.ClueBagAdapter;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

/**
 * List of clues will be shown in this screen
 * Listed clues will be shown in GridView
 */
public class ClueBagActivity extends BaseSummaryActivity {
	private GridView gridView;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private GameConfigDto gameConfiguration;
	
	@Override
    protected void onResume() {
		super.onResume();
		// Checked on every resume, so the screen closes when returning to it after the global
		// finish flag was set.
		if (UiUtils.isGlobalFinish(this)) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiUtils.updateLanguageConfiguration(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clue_bag);
		gameConfiguration = sqlLiteAccess.getGameConfiguration();
		gridView = (GridView) findViewById(R.id.bag_of_clues);
		TextView place = (TextView) findViewById(R.id.place);
		// Final so the click listener can index it; grid positions match this list's order.
		final List<ClueBagDto> clueBagDtos = sqlLiteAccess.getClueBagList();
		gridView.setAdapter(new ClueBagAdapter(this,clueBagDtos, gameConfiguration));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ClueBagDto clueBagDto = clueBagDtos.get(position);
				// Only entries whose display value is 1 open details; taps on any other entry do
				// nothing.
				if(clueBagDto.getDisplay() == 1) {
					// Position is passed one-based, so the third cell sends 3.
					startActivity(new Intent(ClueBagActivity.this,ClueBagDetailActivity.class)
					.putExtra(ClueBagDto.class.getName(), clueBagDto)
					.putExtra(IntentKeys.position.toString(), position+1));
				}
				
			}
		});

		ResourceDisplayUtils.displayImage((ImageView) findViewById(R.id.close), gameConfiguration.getThemeImages().getCloseIcon(), this);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		// Built here rather than read from the database, carrying only the disabled clue-bag flag
		// and the "cluebag" level type for getGameSetup.
		ScreenConfigDto dto = new ScreenConfigDto();
		dto.setDisableClueBag(1);
		dto.setLevelType("cluebag");
		// Built once and used both for game setup and for the click registration at the end, so
		// both see the same entries.
		List<EditModeDto> editModeEvents = getEditModeEvents();
		UiUtils.getGameSetup(this, gameConfiguration, dto, editModeEvents);
		// Custom header text wins when non-empty; otherwise the localized default clue_bag string
		// is used.
		if(!StringUtils.isEmpty(gameConfiguration.getClueBagHeaderText())){
        	FontUtils.setInstructionHeaderTextStyle(gameConfiguration,gameConfiguration.getClueBagHeaderText(),place);
        }else{
        	FontUtils.setButtonTextStyle(this, gameConfiguration, this.getString(R.string.clue_bag), R.id.place);
        }
		
		// A header background is drawn only when an image is configured, sized to the maximum
		// header height.
		if(!StringUtils.isEmpty(gameConfiguration.getThemeImages().getClueBagHeaderImage())){
			ThemeImageDto images = gameConfiguration.getThemeImages();
			int headerHeight = UiUtils.getMaxHeaderHeight(this);
			ResourceDisplayUtils.displayBackGround(place, images.getClueBagHeaderImage(), images.getClueBagHeaderImageAttr(), headerHeight, false,this);
		}
		
		// The cast requires the header's parent to be a RelativeLayout; all four margins become
		// script_margin.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) place.getLayoutParams();	
		int defaultMargin = (int) this.getResources().getDimension(R.dimen.script_margin);
		layoutParams.setMargins(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
		place.setLayoutParams(layoutParams);
		
		//disable showing "Table Of Contents" icon in this screen.
		ImageView tocImageView = (ImageView)findViewById(R.id.commonFooterImageTableContents);
		// Made unclickable and given the disabled icon, so table of contents is unavailable here.
		tocImageView.setClickable(false);
		ResourceDisplayUtils.displayImage(tocImageView,gameConfiguration.getThemeImages().getTableContentsIconDisabled(),this);
		
       //code to show compass in cluebag screen
          if(gameConfiguration.isChosenGame()){
	        	ImageView commonFooterImageCompass=(ImageView)findViewById(R.id.commonFooterImageCompass);
				ImageView commonFooterImageCompassDisabled=(ImageView)findViewById(R.id.commonFooterImageCompassDisabled);
				// Both footer views may be absent from the layout, hence the null check before
				// changing them.
				if(commonFooterImageCompass!=null && commonFooterImageCompassDisabled!=null){
	              	commonFooterImageCompass.setVisibility(View.VISIBLE);
	              	commonFooterImageCompassDisabled.setVisibility(View.GONE);
	              	// Alpha from 1.0 to 0.5 with zero duration and fillAfter shows the compass at
	              	// half opacity at once and keeps it that way.
	              	AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
	              	animation.setDuration(0);
	              	animation.setFillAfter(true);
	              	commonFooterImageCompass.startAnimation(animation);
	              	commonFooterImageCompass.setSelected(false);
	        	}
          }
        
		ImageView cameraImage = (ImageView) findViewById(R.id.camera);
		// The camera is dimmed to half opacity and disabled only when the layout shows it.
		if(cameraImage.getVisibility() == View.VISIBLE){
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
			cameraImage.startAnimation(animation);
			animation.setDuration(0);
			animation.setFillAfter(true);
			cameraImage.startAnimation(animation);
			cameraImage.setEnabled(false);
		}
		
		
		// Click event added
		EditGameUtils.enterEditModeClickEvents(editModeEvents, gameConfiguration, sqlLiteAccess.getCurrentScreenConfig(), this);
	}
	
	private List<EditModeDto> getEditModeEvents() {
		// One edit-mode entry ties the header view to the id "clueBagHeaderText" as theme text.
		return new EditModeBuilder()
		.withViewId(R.id.place)
		.withId("clueBagHeaderText")
		.withEditModeType(EditModeType.themetext)
		.add()
		.build();
	}
	
	/**
	 * Empty on purpose, so back is ignored and the close icon is the way out.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
}
