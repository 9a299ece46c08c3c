/*
 * Shows an advertisement screen built from the current screen configuration, with an image and a
 * header and body text. onCreate reads the screen and game configuration before super.onCreate
 * runs, then picks one of two layouts from the scale type written after a colon in the clue image
 * resource, and wires taps and swipes. A tap or left swipe records a score of zero, cancels
 * pending splash callbacks and advances; a right swipe moves back. onResume starts the splash
 * timeout unless the edit-mode preference is set, and onPause cancels it.
 */
package com.fenvovio.treasurehunt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.ImageScaleType;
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
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

public class AdvertisementScreenActivity extends BaseActivity implements View.OnClickListener {
	private ScreenConfigDto dto;
	/**
	 * Shared by onResume, which schedules the timeout, and by onPause, onClick, swipeLeft and edit
	 * mode, which clear it; removeCallbacksAndMessages(null) drops every pending callback and
	 * message.
	 */
	private Handler splashHandler = new Handler();
	private GameConfigDto gameConfiguration;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenManager screenManage = new ScreenManager(this);
	private ScoreManager scoreManager;
	private SharedPreferences sharedPreferences;
	/**
	 * The ideographic space U+3000, appended to the text once per shrink step in refitTextView.
	 */
	private static final String DOUBLE_BYTE_SPACE = "\u3000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameConfiguration = sqlLiteAccess.getGameConfiguration();
		super.onCreate(savedInstanceState);
		sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);
		this.enableSwipe(true, true);
		UiUtils.setLayoutBackgroundColor(this, R.id.contentLayout, R.id.milkCane);
		String[] list = null;
		String clueImageResource = dto.getClueImageResource();
		if (!StringUtils.isEmpty(clueImageResource)) {
		// For example "photo:Stretched" splits into ["photo", "Stretched"]; a value without a
		// colon gives one element and leaves scaleType at None.
		list = clueImageResource.split(":");
		}
		// the clue image resource may carry a scale type after a colon
		ImageScaleType scaleType = ImageScaleType.None;
		if (list != null && list.length > 1) {
			// valueOf throws IllegalArgumentException if the suffix does not exactly match an
			// ImageScaleType constant name.
			scaleType = ImageScaleType.valueOf(list[1]);
		}

		TextView benefitTextView;
		// Stretched uses the center-crop layout and shrinks the body text to fit; every other
		// type, None included, uses the center-inside layout with a capped image height.
		if (scaleType == ImageScaleType.Stretched) {
			this.setContentView(R.layout.activity_advertisement_screen_center_crop);
			ImageView milkCaneImageView = (ImageView) findViewById(R.id.milkCane);
			benefitTextView = (TextView) findViewById(R.id.benefitTextView);
			FontUtils.setAdTextStyle(this, gameConfiguration, dto.getInstructionText(), R.id.benefitTextView);
			// Registers a layout listener, so the fitting runs only after the view has been
			// measured.
			refitTextView(benefitTextView);

			if (!StringUtils.isEmpty(dto.getClueImageResource())) {
				ResourceDisplayUtils.displayImage(milkCaneImageView,
						dto.getClueImageResource(), this);
			}
		} else {
			this.setContentView(R.layout.activity_advertisement_screen_center_inside);
			benefitTextView = (TextView) findViewById(R.id.benefitTextView);
			ImageView milkCaneImageView = (ImageView) findViewById(R.id.milkCane);
			LinearLayout layout = (LinearLayout) findViewById(R.id.milkCaneLinear);
			FontUtils.setAdTextStyle(this, gameConfiguration, dto.getInstructionText(), R.id.benefitTextView);
			if (!StringUtils.isEmpty(dto.getClueImageResource())) {
				ResourceDisplayUtils.displayImage(milkCaneImageView,
						dto.getClueImageResource(), this);
			}
			adjustMaxHeight(milkCaneImageView);
			// With None, the layout keeps the gravity it was inflated with.
			if (scaleType == ImageScaleType.Right) {
				layout.setGravity(Gravity.RIGHT);
			} else if (scaleType == ImageScaleType.Centered) {
				layout.setGravity(Gravity.CENTER);
			} else if (scaleType == ImageScaleType.Left) {
				layout.setGravity(Gravity.LEFT);
			}
		}
		
		findViewById(R.id.mainAdScreen).setOnClickListener(this);
		benefitTextView.setOnClickListener(this);
		UiUtils.getGameAdSetup(this, gameConfiguration, dto);
		UiUtils.setScrollBar(gameConfiguration, this);
		FontUtils.setAdTextStyle(this, gameConfiguration, dto.getInstructionHeader(), R.id.blueHeading);
		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
		// Created last because onResume and onPause call it and expect it to be non-null.
		scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
		// In edit mode no timeout may advance the screen, so pending callbacks are cleared and the
		// views become edit targets instead.
		if(sharedPreferences.getBoolean(SharedPreferenceKeys.editMode.toString(), false)){
			splashHandler.removeCallbacksAndMessages(null);
			EditGameUtils.enterEditModeClickEvents(getEditModeEvents(), gameConfiguration, dto, this);
		}
	}
	
	/**
	 * Maps each editable view to the configuration field it changes and the kind of editor it
	 * opens.
	 */
	private List<EditModeDto> getEditModeEvents(){
		 return new EditModeBuilder()
		 .withViewId(R.id.blueHeading).withId("instructionHeader").withEditModeType(EditModeType.text).add()
		 .withViewId(R.id.benefitTextView).withId("instructionText").withEditModeType(EditModeType.text).add()
		 .withViewId(R.id.milkCane).withId("clueImageResource").withEditModeType(EditModeType.image).add()
		 .build();
	}

	private void adjustMaxHeight(final ImageView imageView) {
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean complete;

					@Override
					public void onGlobalLayout() {
						int height = imageView.getHeight();
						float maxHeight = getResources().getDimension(
								R.dimen.milk_image_max_height);
						// The flag plus removing the listener make the cap run once, on the first
						// layout; for a measured height of 600px and a 400px limit, the height is
						// set to 400.
						if (!complete) {
							complete = true;
							imageView
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							if (height > maxHeight) {
								ViewGroup.LayoutParams params = imageView
										.getLayoutParams();
								params.height = (int) maxHeight;
								imageView.setLayoutParams(params);

							}
						}
					}
				});
	}

	public void refitTextView(final TextView textView) {
		textView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean resizeComplete;

					@Override
					public void onGlobalLayout() {
						float textSize = textView.getTextSize();
						// The view's pixel height, the space the text must fit in.
						int viewHeight = textView.getHeight();
						// Measured before the flag check, using the view's width at this layout
						// pass.
						float height = getHeight(textView);
						if (!resizeComplete) {
							resizeComplete = true;
							textView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							// shrink the text until it fits or the minimum size is reached
							while (height >= viewHeight) {
								textView.append(DOUBLE_BYTE_SPACE);
								float minTextSize = getResources().getDimension(R.dimen.minimum_textsize);
								if (textSize <= minTextSize) {
									break;
								} else {
									textSize -= 0.1f;
									textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
									height = getHeight(textView);
								}
							}
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Leaving by tap always records a score of zero.
		scoreManager.updateScoreDetails(0);
		splashHandler.removeCallbacksAndMessages(null);
		this.moveToNextLevel();
	}

	@Override
	public void swipeRight() {
		// Unlike a tap or left swipe, going back neither updates the score nor clears the splash
		// handler.
		screenManage.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		scoreManager.updateScoreDetails(0);
		splashHandler.removeCallbacksAndMessages(null);
		screenManage.moveToNextLevel(true);
	}

	/**
	 * Lays the text out at the view's current width with line spacing multiplier 1, no extra
	 * spacing and no font padding, and returns the resulting pixel height.
	 */
	private float getHeight(TextView textView) {
		TextPaint paint = textView.getPaint();
		StaticLayout staticLayout = new StaticLayout(textView.getText(), paint,
				textView.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return staticLayout.getHeight();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(sharedPreferences.getBoolean(SharedPreferenceKeys.editMode.toString(), false)){
			splashHandler.removeCallbacksAndMessages(null);
		} else{
			// Schedules the automatic advance after the screen's configured timeout, passing the
			// score manager along.
			UiUtils.setSplashTimeOut(this, splashHandler,
				dto.getTimeOut(), scoreManager);
		}
		// Runs on both branches, so score tracking resumes whether or not edit mode is on.
		scoreManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the timeout so the screen cannot advance while it is not in the foreground.
		splashHandler.removeCallbacksAndMessages(null);
		scoreManager.onPause();
	}
}
