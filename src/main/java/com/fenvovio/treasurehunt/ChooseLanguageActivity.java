/*
 * Shows a wheel of languages and applies the chosen one to a localized context that relabels the
 * header and the apply button. isStartCheckRequired returns true here, so onCreate asks the
 * adapter for languages with this activity as tracker. started shows a blocking spinner. finished
 * dismisses it and fills the wheel from the fetched list or, on any non-OK status, from languages
 * stored in SQLite, with a retry dialog as the last resort. initialiseScreenState serves both the
 * first load and each wheel selection and keeps the arrows in step with the selected index. The
 * button stores guest flags in secure preferences and opens SplashScreenActivity.
 */
package com.fenvovio.treasurehunt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.DropDownItem;
import com.fenvovio.treasurehunt.dto.LanguageDto;
import com.fenvovio.treasurehunt.service.EmailService;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.ui.WheelView;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This activity lets the user choose the application language from a wheel
 * of available languages.
 */
public class ChooseLanguageActivity extends BaseStartGameActivity implements WheelView.OnWheelViewListener, AsyncProgressTracker<List<LanguageDto>> {

	private WheelView wheelView;
	private TextView guestButton;
	private ITreasureHuntAdapter treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(this);
	/**
	 * Starts as the saved language so the wheel preselects it; initialiseScreenState replaces it
	 * on every selection.
	 */
	private String userSelectedLanguage;
	private List<LanguageDto> languageDto;
	/**
	 * Starts as this activity and is replaced by the localized context once a language matches, so
	 * the guest name is read in the chosen language.
	 */
	private Context langContext;
	private SecurePreferences preferences;
	private ProgressDialog progressDialog;
	private static boolean useproxy = false;
	static {
		// With useproxy false this block does nothing; when true it sets HTTP proxy system
		// properties for the whole process.
		if (useproxy) {
			System.setProperty("http.proxyHost", "192.168.3.104");
			System.setProperty("http.proxyPort", "8080");
		}
	}
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so the layout is inflated after the
		// language configuration is updated.
		UiUtils.updateLanguageConfiguration(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_language);
		langContext = this;
		UiUtils.resetGlobalFinish(this);
		UiUtils.resetCountry(this);
		preferences = new SecurePreferences(this, "securepref.xml", SecurePreferences.installSecret(this), false);
		startEmailService();
		guestButton = (TextView)findViewById(R.id.guestLoginButton);
		userSelectedLanguage = UiUtils.getLanguage(this);
		guestButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both values are stored as strings, the flag as the text of Boolean.TRUE.
				preferences.put(SharedPreferenceKeys.isGuestLoginedIn.toString(),Boolean.TRUE.toString());
				preferences.put(SharedPreferenceKeys.userEmail.toString(), langContext.getString(R.string.guestName));
				Intent gotoStartScreen = new Intent(ChooseLanguageActivity.this,SplashScreenActivity.class);
				startActivity(gotoStartScreen);
				finish();
				
			}
		});
	    getAutoPreviewManager().startOrStopService();
		final TextView appVersionView = (TextView) findViewById(R.id.appVersion);
        appVersionView.setText(getResources().getString(R.string.appVersion) + " " + new ResourceUtils(this).getAppVersion());
    	// In this class the check is true, so the fetch path runs; the else branch forces French
    	// and skips the wheel entirely.
    	if (isStartCheckRequired()) {
    		treasureHuntAdapter.getLanguage(this);    		
    	} else {
    		UiUtils.setLanguage(getApplicationContext(), "fr");
			Intent gotoStartScreen = new Intent(ChooseLanguageActivity.this, SplashScreenActivity.class);
			startActivity(gotoStartScreen);
			finish();
    	}
	}

	private void startEmailService() {
		Intent mailServiceIntent = new Intent(this,EmailService.class);
		mailServiceIntent.putExtra(IntentKeys.startEmailService.toString(), true);
		startService(mailServiceIntent);
	}

	@Override
	public void started() {
		// Non-cancellable, so the user waits until finished dismisses it.
		progressDialog = new ProgressDialog(this,R.style.CustomDialog); 
		progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
	}

	@Override
	public void inprogress(int percentage, long timePassed) {
		
	}
	@Override
	public void finished(final List<LanguageDto> data, final StatusKey statusKey) {
		// Dismissed first so every status, success or failure, clears the spinner.
		UiUtils.dismissProgressDialog(this, progressDialog);
		switch (statusKey) {
		case OK:
			// The content container becomes visible only once there is data for the wheel.
			findViewById(R.id.allParentContainer).setVisibility(View.VISIBLE);
			initWheel(data);
			initialiseScreenState(UiUtils.getLanguage(this));
			break;

		default:
			// Offline fallback: languages saved earlier in SQLite stand in for the failed fetch.
			List<LanguageDto> languageFromSqLite = sqlLiteAccess.getLanguageData();
			// The break inside the if skips the error dialog; a null or empty cache falls through
			// to it.
			if (languageFromSqLite != null && languageFromSqLite.isEmpty() == false) {
				findViewById(R.id.allParentContainer).setVisibility(View.VISIBLE);
				initWheel(languageFromSqLite);
				initialiseScreenState(UiUtils.getLanguage(this));
				break;
			}
			// The retry button repeats the fetch, which runs started and finished again.
			NetworkUtil.handleNetworkError(this, new AlertDialogConfig(new RetryHandler(), null), statusKey);
			break;
		}
	}
	
	@Override
	public boolean isStartCheckRequired() {
		return true;
	}
	
	private final class RetryHandler implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			treasureHuntAdapter.getLanguage(ChooseLanguageActivity.this);
		}
	}
	
	/**
	 * This function is used for initializing the wheel view & setting its data.	
	 */
	private void initWheel(List<LanguageDto> results) {
		// Stored for initialiseScreenState, which searches this list and must not run before it is
		// set.
		languageDto = results;
		wheelView = (WheelView) findViewById(R.id.wheel);
		// The offset comes from a string resource and must parse as an integer, or parseInt throws
		// NumberFormatException.
		wheelView.setOffset(Integer.parseInt(getResources().getString(R.string.language_offset)));
		List<DropDownItem> data = new ArrayList<DropDownItem>();
		// Copied into a List<DropDownItem> because a List<LanguageDto> cannot be passed where the
		// wheel expects that element type.
		data.addAll(results);
		wheelView.setItems(data, userSelectedLanguage);
		wheelView.setOnWheelViewListener(this);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also covers the activity being destroyed while a request is still running; the field is
		// cleared afterwards.
		UiUtils.dismissProgressDialog(this, progressDialog);
		progressDialog = null;
	}
	@Override
	public void onSelected(int selectedIndex, DropDownItem item) {
		//Sets the language selected in the wheel view
		initialiseScreenState(item.getIdentifier());
	}
		
	/**
	 * 
	 * @param identifier
	 * This function is used for initializing the language text and
	 * the arrow visibility for the selected language.
	 * This text is taken from the string resources and set to the UI.
	 */
	public void initialiseScreenState(String identifier) {
		userSelectedLanguage = identifier;
		TextView chooseLanguageHeader = (TextView)findViewById(R.id.chooseLanguage);
		// Counts the position of the match; for [en, fr, de] and identifier "FR", the
		// case-insensitive match stops at index 1, so both arrows stay visible.
		int index = 0;
		boolean found = false;
		for (LanguageDto lang : languageDto) {
			if(lang.getLanguage().equalsIgnoreCase(identifier)){
				// Only a matching language is applied and relabels the screen; an unknown
				// identifier is still stored but leaves the labels unchanged.
				langContext = UiUtils.setLanguage(getApplicationContext(), userSelectedLanguage);
				preferences.getString(SharedPreferenceKeys.userEmail.toString());
				chooseLanguageHeader.setText(langContext.getString(R.string.choose_language));
				guestButton.setText(langContext.getString(R.string.apply));
				found = true;
    			break;
    		}
			index++;
		}
		// an unknown language is treated as the first entry
		if (!found) {
			// Without a match the loop leaves index equal to the list size, for example 3 for
			// three languages.
			index = 0;
		}
		
		ImageView upArrowImage = (ImageView) this.findViewById(R.id.upArrow);
		ImageView downArrowImage = (ImageView) this.findViewById(R.id.downArrow);
		// Both arrows are shown first and then hidden at the ends; with a single language both
		// hide, since index 0 is also size-1.
		upArrowImage.setVisibility(View.VISIBLE);
		downArrowImage.setVisibility(View.VISIBLE);
		
		if(index == 0) {
			upArrowImage.setVisibility(View.INVISIBLE);
		}
		
		if(index == languageDto.size() -1) {
			downArrowImage.setVisibility(View.INVISIBLE);
		}
		// Runs last so that on low-density screens it overrides the arrow states set above.
		hideArrows();
	}
	
	private void hideArrows() {
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int density = displaymetrics.densityDpi;
		// Only exactly DENSITY_LOW matches; GONE also frees the arrows' layout space.
		if(density == DisplayMetrics.DENSITY_LOW) {
			findViewById(R.id.downArrow).setVisibility(View.GONE);
			findViewById(R.id.upArrow).setVisibility(View.GONE);
		}
	}
}
