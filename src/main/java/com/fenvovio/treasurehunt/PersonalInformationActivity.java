/*
 * Collects the player's first name, last name, email and mobile number on a screen styled from the
 * stored game and screen configuration, and prefills the fields from the saved profile and the
 * stored email. The apply button and a left swipe both validate the fields. Valid input is saved
 * with a transaction record in the local database, score and statistics are updated, and the
 * player moves to the next level; invalid input shows a popup instead. Three lists (fields,
 * mandatory flags, headers) are filled in the same order in onCreate and read by shared index
 * during validation, and the score manager follows the activity's pause and resume.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.TransactionDetailsDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class PersonalInformationActivity extends BaseActivity {

	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(PersonalInformationActivity.this);
	private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
	/**
	 * Filled by setBackground in the order first name, last name, email, mobile.
	 * isUserDetailsValid uses each field's position here to look up mandatoryFlags and tvList, so
	 * all three lists must keep that same order.
	 */
	private List<EditText> viewsList = new LinkedList<>();
	private TextView resetButton, applyButton, cancelButton;
	private EditText firstName, lastName, email, mobileNumber;
	/**
	 * Only a placeholder: onCreate replaces it with the instance built from the configuration and
	 * saved state, and every later call goes to that one.
	 */
	private ScoreManager scoreManager = new ScoreManager(this);
	private GameConfigDto gameDto;
	private TextView firstNameHeader, lastNameHeader, emailHeader, phoneNoHeader;
	private Map<String, EditText> mandatoryList = new HashMap<>();
	/**
	 * One flag per field, in viewsList order. The email entry is fixed to "1" rather than read
	 * from the screen configuration.
	 */
	private List<String> mandatoryFlags = new LinkedList<>();
	private List<TextView> tvList = new LinkedList<>();
	private ScreenManager screenManager = new ScreenManager(this);

	private ScreenConfigDto dto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);

		gameDto = sqlLiteAccess.getGameConfiguration();
		dto = sqlLiteAccess.getCurrentScreenConfig();
		resetButton = findViewById(R.id.reset);
		cancelButton = findViewById(R.id.skip);
		applyButton = findViewById(R.id.apply);

		// Same order as the setBackground call below and as tvList, because validation matches
		// them by index.
		mandatoryFlags.add(dto.getFirstNameMandatory());
		mandatoryFlags.add(dto.getLastNameMandatory());
		mandatoryFlags.add("1");
		mandatoryFlags.add(dto.getMobileNumberMandatory());

		enableSwipeIfNextScreenVisited();
		firstNameHeader = findViewById(R.id.firstNameHeader);
		lastNameHeader = findViewById(R.id.lastNameHeader);
		emailHeader = findViewById(R.id.emailHeader);
		phoneNoHeader = findViewById(R.id.mobileNoHeader);

		UiUtils.setHtmlText(dto.getFirstNameText(), firstNameHeader, gameDto);
		UiUtils.setHtmlText(dto.getLastNameText(), lastNameHeader, gameDto);
		UiUtils.setHtmlText(dto.getEmailText(), emailHeader, gameDto);
		UiUtils.setHtmlText(dto.getMobileNumberText(), phoneNoHeader, gameDto);

		tvList.add(firstNameHeader);
		tvList.add(lastNameHeader);
		tvList.add(emailHeader);
		tvList.add(phoneNoHeader);

		firstName = findViewById(R.id.firstName);
		lastName = findViewById(R.id.lastName);
		email = findViewById(R.id.email);
		mobileNumber = findViewById(R.id.mobileNumber);
		// Set in code because checkForFormat applies the email pattern only when the input type
		// equals exactly this combination.
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		setBackground(firstName, lastName, email, mobileNumber);

		mandatoryList.put(dto.getFirstNameText(), firstName);
		mandatoryList.put(dto.getLastNameText(), lastName);
		mandatoryList.put(dto.getEmailText(), email);
		mandatoryList.put(dto.getMobileNumberText(), mobileNumber);

		// Needs gameDto, dto and the saved state, so it can only be built here, not at field
		// initialization.
		scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);

		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUserDetailsAndMoveForward();
			}

		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearAllFieldsData();
			}
		});

		UiUtils.setUpButtonBackground(dto, gameDto, applyButton, resetButton, cancelButton);

		FontUtils.setButtonTextStyle(this, gameDto, dto.getCancelButtonText(), R.id.skip);
		FontUtils.setButtonTextStyle(this, gameDto, dto.getResetButtonText(), R.id.reset);
		String applyText = dto.getNextButtonText(gameDto.getNextButtonText());
		FontUtils.setButtonTextStyle(this, gameDto, applyText, R.id.apply);

		RelativeLayout relativeLayout = findViewById(R.id.textRelativeLayout);

		// The background is replaced only when the configuration names one; otherwise the layout's
		// own background stays.
		if (!StringUtils.isEmpty(dto.getScreenLayoutBackground())) {
			ResourceDisplayUtils.displayBackGround(relativeLayout, dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(), this);
		}

		UiUtils.getGameSetup(PersonalInformationActivity.this, gameDto, dto, new ArrayList<>());
		UiUtils.setScrollBar(gameDto, PersonalInformationActivity.this);
		UiUtils.setUpHelpTextAction(PersonalInformationActivity.this, dto, gameDto);
		UiUtils.showNavigateButtons(PersonalInformationActivity.this, sqlLiteAccess, dto, gameDto);

		// The clue bag is enabled unless the flag is exactly 1.
		if (dto.getDisableClueBag() != 1) {
			UiUtils.enableClueBag(PersonalInformationActivity.this);
		}
		TextView commonFooterText = (TextView) findViewById(R.id.commonFooterText);
		// The colour is applied only when one is set; Color.parseColor throws
		// IllegalArgumentException for a string it cannot parse.
		if (!StringUtils.isEmpty(gameDto.getLevelColor())) {
			commonFooterText.setTextColor(Color.parseColor(gameDto.getLevelColor()));
		}
		commonFooterText.setText(UiUtils.getStepProgress(this, dto, gameDto, "\n"));


		scoreManager.startScoreService();

		// The cancel button is shown and wired only when the flag is non-zero. Its click moves on
		// without validating or saving anything.
		if (!StringUtils.isZero(dto.getShowCancelButton())) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					moveToNextLevel();
				}
			});
		}
		dispalyUserDetailsIfPresent();
		FontUtils.setEditTextFont(this, gameDto, firstName, lastName, email, mobileNumber);
		getDefaultKeyBoardStatus();
	}

	/**
	 * On Android 9 (API 28) and later, adds a key_board_height bottom margin to the mobile number
	 * field while the soft keyboard is open and sets it back to 1 pixel when it closes. The same
	 * LayoutParams object is changed and reassigned each time, and the cast requires the field to
	 * sit in a LinearLayout.
	 */
	private void getDefaultKeyBoardStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			EditText mobileNumberText = (EditText) findViewById(R.id.mobileNumber);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mobileNumberText.getLayoutParams();
			KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
				@Override
				public void onVisibilityChanged(boolean isOpen) {
					if (isOpen) {
						layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.key_board_height));
						mobileNumberText.setLayoutParams(layoutParams);
					} else {
						layoutParams.setMargins(0, 0, 0, 1);
						mobileNumberText.setLayoutParams(layoutParams);
					}
				}
			});
		}
	}

	/**
	 * On valid input: saves the profile, records a score of 0, updates and sends statistics, then
	 * advances. On invalid input, isUserDetailsValid has already shown its popup, and only the
	 * swipe state is re-evaluated.
	 */
	private void updateUserDetailsAndMoveForward() {
		if (isUserDetailsValid()) {
			saveProfileDetails();
			scoreManager.updateScoreDetails(0);
			StatisticsManager statisticsManager = new StatisticsManager(this);
			statisticsManager.updateStatisticsData();
			statisticsManager.sendStatisticsData();
			moveToNextLevel();
		} else {
			enableSwipeIfNextScreenVisited();
		}
	}

	public void enableSwipeIfNextScreenVisited() {
		// The first enableSwipe argument is true only when the next screen was already visited;
		// the second is always true.
		if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}
	}

	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null, false, true);
	}

	@Override
	public void swipeLeft() {
		// A left swipe runs the same validation as the apply button, so swiping cannot skip
		// mandatory fields.
		updateUserDetailsAndMoveForward();
	}

	private void saveProfileDetails() {
		UserProfileDto dto = new UserProfileDto();
		// Lower-cased once so the same value reaches both profile tables, the feedback email and
		// the transaction record.
		String emailAddress = email.getText().toString().toLowerCase();
		dto.setFirstname(firstName.getText().toString());
		dto.setLastname(lastName.getText().toString());
		dto.setEmail(emailAddress);

		dto.setMobileNumber(mobileNumber.getText().toString());
		sqlLiteAccess.insertUserProfileData(dto);
		sqlLiteAccess.insertLatestUserProfileData(dto);
		UiUtils.setFeedBackEmailId(this, emailAddress);

		// The transaction row ties the email to the game id, the current time and the attempt id.
		TransactionDetailsDto transactionDto = new TransactionDetailsDto();
		transactionDto.setEmail(emailAddress);
		transactionDto.setGameId(String.valueOf(gameDto.getGameId()));
		transactionDto.setTransactionDatetime(DateUtils.getCurrentTime());
		transactionDto.setAttemptId(UiUtils.getAttemptId(this));
		sqlLiteAccess.insertUserTransactionData(transactionDto);
	}

	private void setBackground(EditText... editText) {
		for (EditText elem : editText) {
			ResourceDisplayUtils.displayBackGround(elem, gameDto.getThemeImages().getTextBoxBorder(), gameDto.getThemeImages().getTextBoxBorderAttr(), PersonalInformationActivity.this);
			viewsList.add(elem);
		}
	}

	private void setPopUpText(String msg) {
		if (!StringUtils.isEmpty(msg)) {
			helpPopUp.showDialog(msg, PersonalInformationActivity.this, false, gameDto);
		}
	}

	private void clearAllFieldsData() {
		firstName.getText().clear();
		lastName.getText().clear();

		// The email is left as it is in username-and-password mode, the same mode in which
		// dispalyUserDetailsIfPresent disables the email field.
		if (!gameDto.isUserNameAndPassword()) {
			email.getText().clear();
		}
		mobileNumber.getText().clear();
	}

	/**
	 * Names and mobile come from the stored profile, but the email comes from shared preferences.
	 * Each field is set only when its stored value is non-empty, so empty values leave whatever
	 * the layout holds.
	 */
	private void dispalyUserDetailsIfPresent() {
		UserProfileDto profileDto = sqlLiteAccess.getUserProfileData();

		if (!StringUtils.isEmpty(profileDto.getFirstname())) {
			firstName.setText(profileDto.getFirstname());
		}
		if (!StringUtils.isEmpty(profileDto.getLastname())) {
			lastName.setText(profileDto.getLastname());
		}
		if (!StringUtils.isEmpty(UiUtils.getEmailIdFromSharedPreference(this))) {
			email.setText(UiUtils.getEmailIdFromSharedPreference(this));
			if (gameDto.isUserNameAndPassword()) {
				email.setEnabled(false);
			}
		}

		if (!StringUtils.isEmpty(profileDto.getMobileNumber())) {
			mobileNumber.setText(profileDto.getMobileNumber());
		}
	}

	/**
	 * Runs in two stages. First it collects every empty field whose flag is not zero and reports
	 * them all in one popup. Only when nothing is missing does the format check run, and that
	 * reports a single message. Returns false whenever a popup was shown.
	 */
	public boolean isUserDetailsValid() {
		List<String> error = new LinkedList<>();
		for (EditText field : viewsList) {
			String text = field.getText().toString();
			// indexOf finds the right position because each EditText is added to viewsList only
			// once.
			int index = viewsList.indexOf(field);
			if (StringUtils.isEmpty(text)) {
				if (!StringUtils.isZero(mandatoryFlags.get(index))) {
					// Example: first name and mobile are empty, both flagged mandatory, with
					// headers "First name" and "Phone"; error becomes ["<br>First name",
					// "<br>Phone"].
					error.add("<br>" + tvList.get(index).getText().toString());
				}
			}
		}

		if (!error.isEmpty()) {
			setPopUpText(geterrorMsg(error));
			return false;
		}

		String msg = checkForFormat();
		if (!StringUtils.isEmpty(msg)) {
			setPopUpText(msg);
			return false;
		}

		return true;
	}

	/**
	 * Each later check overwrites errorMsg, so an email error replaces a mobile error when both
	 * fail, and "" means every check passed. The mobile number is tested against Patterns.PHONE
	 * only when it is non-empty and its input type is exactly TYPE_CLASS_PHONE.
	 */
	private String checkForFormat() {
		String email = this.email.getText().toString();
		String mobile = this.mobileNumber.getText().toString();
		String errorMsg = "";
		if (!StringUtils.isEmpty(mobile) && mobileNumber.getInputType() == InputType.TYPE_CLASS_PHONE) {
			if (!Patterns.PHONE.matcher(mobile).matches()) {
				errorMsg = getResources().getString(R.string.mobile_error_msg);
			}
		}

		// An empty email always produces the email error here, whatever its mandatory flag says.
		if (StringUtils.isEmpty(email)) {
			errorMsg = getResources().getString(R.string.email_error_msg);
		} else {
			if (this.email.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					errorMsg = getResources().getString(R.string.confirmation_game_end_invalid_email);
				}
			}
		}
		return errorMsg;
	}

	private String geterrorMsg(List<String> error) {
		// Each entry already starts with "<br>", so they are appended with no separator: prefix +
		// "<br>First name<br>Phone".
		String msg = getResources().getString(R.string.missing_field_error_msg);
		for (String elem : error) {
			msg += elem;
		}
		return msg;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the score manager in step with the activity becoming visible and hidden.
		scoreManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		scoreManager.onPause();
	}


}
