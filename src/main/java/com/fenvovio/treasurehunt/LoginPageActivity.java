/*
 * Login screen that signs a user in, or lets them continue as a guest, before moving to
 * SplashScreenActivity. onCreate prefills the user name from the stored email when it contains
 * "@", shows any stored error message, and wires the login, guest and touch handlers. The login
 * click checks both fields, copies them into the shared LoginDto and hands it to the adapter,
 * whose tracker callbacks show a spinner, then either store the credentials and leave the screen
 * or report the failure. The progressDialog field is shared by those callbacks and onDestroy.
 */
package com.fenvovio.treasurehunt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dto.LoginDto;
import com.fenvovio.treasurehunt.dto.LoginResponseDto;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class LoginPageActivity extends BaseSummaryActivity implements
		View.OnTouchListener {

	/**
	 * Reused across login clicks; finished() reads the password back from it when storing
	 * credentials.
	 */
	private LoginDto login = new LoginDto();
	/**
	 * Created in started() and dismissed in finished(), and again in onDestroy so a spinner still
	 * up when the activity is destroyed is dismissed too.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Field initializer, so the adapter is obtained at construction, before onCreate runs.
	 */
	private ITreasureHuntAdapter treasureHuntAdapter = TreasureHuntAdapterFactory
			.getAdapter(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiUtils.resetGlobalFinish(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_page);
		EditText userPasswordEditText = (EditText) findViewById(R.id.userPassword);
		EditText userNameEditText = (EditText) findViewById(R.id.userName);
		// Copies the user name field's typeface so both inputs render in the same font.
		userPasswordEditText.setTypeface(userNameEditText.getTypeface());
		final SecurePreferences preferences = new SecurePreferences(this, "securepref.xml", SecurePreferences.installSecret(this),false);

		// A stored email without "@" is not put in the field, but the error message below can
		// still show.
		if (!StringUtils.isEmpty(preferences.getString(SharedPreferenceKeys.userEmail.toString()))) {
			if(preferences.getString(SharedPreferenceKeys.userEmail.toString()).contains("@")){
			((EditText) findViewById(R.id.userName)).setText(preferences
					.getString(SharedPreferenceKeys.userEmail.toString()));
			}	
		}else{
			// With no stored email, any stored error message is cleared, so the error text only
			// appears alongside a stored email.
			preferences.removeValue(SharedPreferenceKeys.errorMessage.toString());
		}
		if (!StringUtils.isEmpty(preferences.getString(SharedPreferenceKeys.errorMessage.toString()))) {
			TextView errorMsg = (TextView) findViewById(R.id.errorMsg);
			errorMsg.setVisibility(View.VISIBLE);
			errorMsg.setText(preferences.getString(SharedPreferenceKeys.errorMessage.toString()));
		} else {

			// No error to show, so the login block gets the login_top_padding top margin instead.
			LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) findViewById(
					R.id.loginLayout).getLayoutParams();
			linearLayoutParams.topMargin = (int) getResources()
					.getDimension(R.dimen.login_top_padding);
		}
		findViewById(R.id.loginButton).setOnClickListener(new UserLogin(preferences));
		findViewById(R.id.guestLoginButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {										
						// The guest name string is stored as the email; isGuestLoginedIn is left
						// unchanged here.
						preferences.put(SharedPreferenceKeys.userEmail.toString(),getResources().getString( R.string.guestName));
						startActivity(new Intent(LoginPageActivity.this,
								SplashScreenActivity.class));
						finish();
					}
				});
		((LinearLayout) findViewById(R.id.mainScreenLayout)).setOnTouchListener(this);
        ((LinearLayout) findViewById(R.id.linearLayout)).setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed and the views still get it after the keyboard
		// is hidden.
		UiUtils.hideDefaultKeyboard(this, (EditText)findViewById(R.id.userPassword), (EditText)findViewById(R.id.userName));
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiUtils.dismissProgressDialog(this, progressDialog);
	}
	/**
	 * Shows a login dialog box with the given message.
	 * 
	 * @param message
	 *            string to be displayed
	 */
	public void showDialog(String message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.login_title);		
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}

						});
		AlertDialog alertDialog = alertDialogBuilder.create();		
		alertDialog.show();
	}
	
	/**
	 * Holds the preferences instance built in onCreate, so the same store is read and written.
	 */
	private final class UserLogin implements View.OnClickListener {
		private final SecurePreferences preferences;

		private UserLogin(SecurePreferences preferences) {
			this.preferences = preferences;
		}

		@Override
		public void onClick(View v) {
			String userEmail = ((EditText) findViewById(R.id.userName))
					.getText().toString();
			String userPassword = ((EditText) findViewById(R.id.userPassword))
					.getText().toString();
			// Either field empty stops the request before anything is sent.
			if (StringUtils.isEmpty(userEmail)
					|| StringUtils.isEmpty(userPassword)) {
				showDialog(getString(R.string.login_empty_msg));
			} else {

				// Overwrites the shared DTO, so each click sends the latest typed values.
				login.setUsername(userEmail);
				login.setPassword(userPassword);
				treasureHuntAdapter.loginDetail(login, new AsyncProgressTracker<LoginResponseDto>() {
					@Override
					public void started() {
						progressDialog = new ProgressDialog(
								LoginPageActivity.this, R.style.CustomDialog);
						progressDialog
								.setIndeterminate(true);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getResources().getString(
								R.string.please_wait));
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					public void inprogress(int progres, long max) {
					}

					@Override
					public void finished(LoginResponseDto result, StatusKey status) {
						UiUtils.dismissProgressDialog(LoginPageActivity.this, progressDialog);
						switch(status){
						case OK:
							// An error code of 0 means success; any other value falls to the else
							// branch.
							if (result.getError() == 0) {
								preferences
										.removeValue(SharedPreferenceKeys.isGuestLoginedIn.toString());
								preferences.put(SharedPreferenceKeys.userEmail.toString(),
										result.getUser_data().getEmail());
								// Stores the password exactly as typed, taken from the DTO rather
								// than the response.
								preferences.put(SharedPreferenceKeys.userPassword.toString(),login.getPassword());
								startActivity(new Intent(LoginPageActivity.this,
										SplashScreenActivity.class));
								// Finishing removes the login screen, so back from the splash
								// screen does not return here.
								finish();
							} else {
								// A rejected login reuses the empty-field message rather than text
								// from the response.
								showDialog(getString(R.string.login_empty_msg));
							}
							break;
						
						default:
							// Every status other than OK is passed to NetworkUtil with a handler
							// that takes no action.
							NetworkUtil.handleNetworkError(LoginPageActivity.this, new AlertDialogConfig(new NoopHandler(), null), status);
						}	
					}
				});
			}
		}
	}
	/**
	 * Dialog click listener with an empty body, for dialogs whose button needs no extra action.
	 */
	private final class NoopHandler implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// noop
		}
	}
}
