/*
 * Shows the details of one treasure-hunt game passed in the launching intent, and drives the path
 * from there to play: unlock, login, download, delete and start. onCreate reads the GameDto, sets
 * which buttons show from the lock flag, the stored-download state and a hardware check, and wires
 * the click listeners. The download and play buttons reach their actions through
 * checkForPermission, which calls onPermissionsGranted at once, so the request code picks
 * initialiseGameData, playGame or startGameDownload. The activity is itself the download tracker,
 * so the adapter reports back through started, inprogress and finished, which end in
 * performPostDownloadOperation or in an error dialog with retry. The progressDialog, userEmail and
 * gameConfigDto fields carry state between these callbacks.
 */
package com.fenvovio.treasurehunt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.OnFetchCompleteListener;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.GameAuthenticationTypes;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.ScanProviderTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameAuthenticationDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.HardwareDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.TransactionDetailsDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.manager.ISupportApp;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.manager.SupportAppManager;
import com.fenvovio.treasurehunt.platform.Plaform;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.ui.CustomProgressDialog;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.HardwareUtil;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements AsyncProgressTracker<GameConfigDto> for the download begun in startGameDownload,
 * OnFetchCompleteListener for the header image, ISupportApp for the support-app install callback,
 * and the EasyPermissions callbacks that route the request codes below.
 */
public class GamesCategoryDetailsActivity extends BaseActionBarActivity implements AsyncProgressTracker<GameConfigDto>, OnFetchCompleteListener, ISupportApp, EasyPermissions.PermissionCallbacks {

    /**
     * Request codes passed to checkForPermission. onPermissionsGranted maps 1 to
     * initialiseGameData, 2 to playGame and 3 to startGameDownload, and onPermissionsDenied
     * re-enables the download or play button for the first two.
     */
    public static final int RC_INITIALIZE_GAME = 1;
    public static final int RC_PLAY_GAME = 2;
    public static final int RC_START_DOWNLOAD = 3;
    private ITreasureHuntAdapter treasureHuntAdapter;
    private GameDto gameDto;
    /**
     * Shared by two flows: the spinner in sendLoginCredentials and the horizontal download dialog
     * from started. Each replaces the previous reference, and onDestroy dismisses whichever is
     * still showing. inprogress casts it to CustomProgressDialog, so it must hold the download
     * dialog while progress arrives.
     */
    private ProgressDialog progressDialog;
    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    private ImageButton playButton, downloadButton, deleteButton, lockButton;
    /**
     * Only assigned by showStatusChangeAlert, and dismissed by initialiseGameData before a new
     * download; the other dialogs use local variables.
     */
    private AlertDialog alertDialog = null;
    private StatisticsManager statisticsManager;
    /**
     * Copied from gameDto in onCreate. After a delete or a passed hardware check, it decides
     * whether the lock button or the download button comes back.
     */
    private boolean isLocked = false;
    /**
     * Starts false and is set true only when the server accepts credentials in
     * sendLoginCredentials. After that, a tap on the lock button just swaps it for the download
     * button.
     */
    private boolean loginVerified;
    /**
     * Address last typed into the authentication dialog. It is later stored in the profile and
     * transaction rows, set as the feedback address, and reused by the login retry handler. It
     * stays null if no login took place.
     */
    private String userEmail;
    /**
     * Loaded from the database when the play button is tapped; playGame compares its version with
     * the listed game. The parameter of the same name in finished hides this field inside that
     * method.
     */
    private GameConfigDto gameConfigDto;
    private ScoreManager scoreManager;
    /**
     * Obtained in onCreate; its isHardWarecheckRequired flag decides whether the hardware check
     * runs for a game that is not stored.
     */
    private Plaform platform;
    /**
     * Created in onCreate with this activity as both context and callback. After a successful
     * download it may ask for a support app, and onSucessfullInstallation then resumes the flow.
     */
    private SupportAppManager supportAppManager;

    /**
     * Builds the data and manager objects when the activity is constructed, with this activity as
     * their context. No views exist before setContentView, so only collaborators that need no view
     * are made here.
     */
    public GamesCategoryDetailsActivity() {
        treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(this);
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
        statisticsManager = new StatisticsManager(this);
        scoreManager = new ScoreManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games_category_detail);
        // The intent must carry a GameDto under IntentKeys.gameSelect; every later step reads
        // gameDto.
        gameDto = (GameDto) getIntent().getExtras().getSerializable(IntentKeys.gameSelect.toString());
        UiUtils.saveGameId(gameDto, this);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        supportAppManager = new SupportAppManager(this, this);
        ImageView locationView = (ImageView) findViewById(R.id.locationView);
        // Loads the header image asynchronously. The view is handed back as the stamp in
        // onFetchComplete, which sets the bitmap and resizes the view.
        treasureHuntAdapter.getImage(gameDto, locationView, this, gameDto.getAccountId());
        ((ImageView) findViewById(R.id.closeIcon)).setImageResource(R.drawable.close_icon);
        downloadButton = (ImageButton) findViewById(R.id.nextPage);
        playButton = (ImageButton) findViewById(R.id.next);
        deleteButton = (ImageButton) findViewById(R.id.delete);
        lockButton = (ImageButton) findViewById(R.id.lockButton);
        isLocked = gameDto.isLocked();
        // A locked game hides the download button behind the lock button until the user unlocks
        // it.
        if (isLocked) {
            downloadButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.VISIBLE);
            findViewById(R.id.lockButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap asks for credentials. A password-type game uses the local
                    // password dialog, and any other type uses the server login dialog. Once login
                    // is verified, taps only reveal the download button.
                    if (!loginVerified) {
                        if (gameDto.getAuthenticationType().equalsIgnoreCase(GameAuthenticationTypes.PASSWORD.toString())) {
                            createPasswordDialog();
                        } else {
                            createGameAuthenticationDialog();
                        }
                    } else {
                        downloadButton.setVisibility(View.VISIBLE);
                        lockButton.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Decided once here. The play and delete listeners below are attached only when the game
        // is stored, and the hardware check further down is skipped for stored games.
        final boolean isGameDownloaded = UiUtils.isGameDownloaded(gameDto, sqlLiteAccess, this);
        if (isGameDownloaded) {
            downloadButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            lockButton.setVisibility(View.GONE);
            // Resets the stored screen-visited flag before any play can start.
            sqlLiteAccess.resetScreenVisitedFlag();
            findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled until the flow ends. The cancel buttons of the auth, password and
                    // version dialogs, and onPermissionsDenied, make it clickable again.
                    playButton.setClickable(false);
                    // Reads the stored configuration without a unique id; playGame later uses it
                    // for the version comparison.
                    gameConfigDto = sqlLiteAccess.getGameConfiguration();
                    // Games needing username and password log in on the server first. On success
                    // the play button is visible, so the login handler then requests play
                    // permission.
                    if (gameConfigDto.isUserNameAndPassword()) {
                        createGameAuthenticationDialog();
                    } else {
                        getPermissionForPlayGame();
                    }
                }
            });
            final Context context = this;
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtils.saveGameId(gameDto, context);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GamesCategoryDetailsActivity.this);
                    dialogBuilder.setMessage(R.string.delete_confirmation).setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // deleteGame clears the stored data and shows the download
                                    // button. For a locked game the lock button is then shown in
                                    // its place, so the game must be unlocked again.
                                    deleteGame();
                                    if (isLocked) {
                                        downloadButton.setVisibility(View.GONE);
                                        lockButton.setVisibility(View.VISIBLE);
                                    }
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                    dialogBuilder.setMessage(R.string.delete_success).setCancelable(false).setPositiveButton(R.string.ok, null);
                                    dialogBuilder.create().show();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
            });
        } else if (UiUtils.isGameAvailableInSqlLite(gameDto.getUniqueId(UiUtils.getLanguage(this)), sqlLiteAccess)) {
            final TextView hardwareIncompatibilityCheck = (TextView) findViewById(R.id.hardwareIncompatibility);
            hardwareIncompatibilityCheck.setVisibility(View.VISIBLE);
            hardwareIncompatibilityCheck.setText(R.string.game_deleted__summary);
        }
        ((TextView) findViewById(R.id.gameNameTextView)).setText(gameDto.getGameName().toUpperCase(Locale.getDefault()));
        // Each detail line is a label string followed by the raw value. Optional values hide their
        // row when empty.
        if (!gameDto.isGameDescriptionHidden()) {
            ((TextView) findViewById(R.id.depart)).setText(getResources().getString(R.string.depart) + gameDto.getDepart());
            TextView access = (TextView) findViewById(R.id.acces);
            if (StringUtils.isEmpty(gameDto.getAccessPoint())) {
                access.setVisibility(View.GONE);
            } else {
                access.setText(getResources().getString(R.string.acces) + gameDto.getAccessPoint());
            }
            ((TextView) findViewById(R.id.time)).setText(getResources().getString(R.string.time) + gameDto.getDuration());
            ((TextView) findViewById(R.id.condition)).setText(getResources().getString(R.string.condition) + gameDto.getCondition());
            TextView culminant = ((TextView) findViewById(R.id.culminant));
            // An altitude of exactly 0 uses INVISIBLE rather than GONE, so the row keeps its
            // space. For example, an altitude of 2 shows the culminant label, then 2, then the km
            // string.
            if (gameDto.getAltitude() == 0) {
                culminant.setVisibility(View.INVISIBLE);
            } else {
                culminant.setText(getResources().getString(R.string.culminant) + gameDto.getAltitude() + getString(R.string.km));
            }
            ((TextView) findViewById(R.id.saison)).setText(getResources().getString(R.string.saison) + gameDto.getSeason());
            ((TextView) findViewById(R.id.localisation)).setText(getResources().getString(R.string.localisation) + gameDto.getLocation());
            ((TextView) findViewById(R.id.distance)).setText(getResources().getString(R.string.distance) + gameDto.getDistance());
            ((TextView) findViewById(R.id.type)).setText(getResources().getString(R.string.type) + gameDto.getGameType());
            ((TextView) findViewById(R.id.transportation)).setText(getResources().getString(R.string.transportation) + gameDto.getTransportation());
            ((TextView) findViewById(R.id.environment)).setText(getResources().getString(R.string.environment) + gameDto.getEnvironment());

            String accommodation = gameDto.getAccommodation();
            TextView accommodationView = (TextView) findViewById(R.id.accommodation);
            if (!StringUtils.isEmpty(accommodation)) {
                accommodationView.setText(getResources().getString(R.string.accommodation) + accommodation);
            } else {
                accommodationView.setVisibility(View.GONE);
            }
        } else {
            // Hidden descriptions collapse the header and all four description layouts.
            findViewById(R.id.description).setVisibility(View.GONE);
            findViewById(R.id.descriptionLayout1).setVisibility(View.GONE);
            findViewById(R.id.descriptionLayout2).setVisibility(View.GONE);
            findViewById(R.id.descriptionLayout3).setVisibility(View.GONE);
            findViewById(R.id.descriptionLayout4).setVisibility(View.GONE);
        }
        findViewById(R.id.closeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.nextPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to block double taps. RetryHandler, CancelHandler, both buttons of the
                // 2G dialog, the login result and the download result make it clickable again.
                findViewById(R.id.nextPage).setClickable(false);
                getPermissionForGameInitialize();
            }
        });
        platform = PlatFormFactory.getPlatForm(this);
        // Only games not yet stored are checked, and only when the platform asks for it. If the
        // device lacks required hardware, the download and lock buttons are both hidden, and
        // checkForHardware runs off the main thread to fetch the game's level types.
        if (!isGameDownloaded && platform.isHardWarecheckRequired()) {
            final HardwareDto hardwareDto = HardwareUtil.getHardWareInfo(this);
            final boolean hasRequiredHardware = hardwareDto.hasRequiredHardware();
            if (!hasRequiredHardware) {
                downloadButton.setVisibility(View.GONE);
                lockButton.setVisibility(View.GONE);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        checkForHardware(hardwareDto);
                        return null;
                    }
                }.execute();
            }
        }
        SharedPreferences defaultSharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(this);
        // Leaves edit mode each time this screen is created; commit writes synchronously.
        defaultSharedPreferences.edit().putBoolean(SharedPreferenceKeys.editMode.toString(), false).commit();
    }

    /**
     * Needs gameConfigDto already loaded, as the play tap does. For a live game with a non-null
     * version that differs from the stored one, the version-change alert shows; otherwise play
     * starts. Example: a listed version 5 with stored 4 shows the alert, while stored 5 goes to
     * initialiseGameData.
     */
    private void playGame() {
        if (gameDto.isLive()) {
            if ((gameDto.getGameVersion() != null) && (!gameDto.getGameVersion().equals(gameConfigDto.getGameVersion()))) {
                alertGameVersionChange();
            } else {
                initialiseGameData();
            }
        } else {
            initialiseGameData();
        }
    }

    /**
     * The positive button gets null here, and its real listener is attached in onShow. That way a
     * failed check keeps the dialog open, since a listener set through the builder would close the
     * dialog on every click.
     */
    protected void createGameAuthenticationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_game_authentication_dialog, null);
        final EditText userName = (EditText) dialogView.findViewById(R.id.user_name);
        // Email keyboard, because the user name must match an email pattern before it is sent.
        userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = (EditText) dialogView.findViewById(R.id.password);
        builder.setTitle(R.string.game_authentication);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.loginButtonName, null);
        builder.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel re-enables both the download and play buttons, since either flow can open
                // this dialog.
                findViewById(R.id.nextPage).setClickable(true);
                playButton.setClickable(true);
            }
        });
        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCancelable(false);
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userEmail = userName.getText().toString();
                        final String passwordText = password.getText().toString();
                        // Empty fields, or a user name that is not an email address, show the
                        // generic login alert and keep this dialog open.
                        if (StringUtils.isEmpty(userEmail) || StringUtils.isEmpty(passwordText) || !Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                            showAlert();
                            return;
                        }
                        sendLoginCredentials(userEmail, passwordText, mAlertDialog);
                    }
                });
            }
        });
        mAlertDialog.show();
    }

    /**
     * Sends the typed credentials with the game id through the adapter and reacts in the tracker
     * below. The login dialog stays open until the server accepts.
     */
    private void sendLoginCredentials(final String userName, final String password, final AlertDialog mAlertDialog) {
        GameAuthenticationDto gameAuthenticationDto = new GameAuthenticationDto();
        gameAuthenticationDto.setUserId(userName);
        gameAuthenticationDto.setPasswordHash(password);
        gameAuthenticationDto.setGameId("" + gameDto.getId());
        treasureHuntAdapter.sendLoginCredentials(gameAuthenticationDto, new AsyncProgressTracker<Boolean>() {
            @Override
            public void started() {
                // Spinner kept in the shared progressDialog field, so finished and onDestroy can
                // dismiss it.
                progressDialog = new ProgressDialog(GamesCategoryDetailsActivity.this, R.style.CustomDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void finished(final Boolean success, StatusKey responseType) {
                UiUtils.dismissProgressDialog(GamesCategoryDetailsActivity.this, progressDialog);
                findViewById(R.id.nextPage).setClickable(true);
                // OK with a true result means accepted. OK with false or null shows the login
                // alert. Any other status opens the network error dialog, whose retry resends and
                // whose cancel does nothing.
                switch (responseType) {
                    case OK:
                        if (success != null && success) {
                            mAlertDialog.dismiss();
                            loginVerified = true;
                            // A visible play button means the game is stored, so this login came
                            // from the play flow; otherwise it came from the lock flow and goes on
                            // to the download.
                            if (findViewById(R.id.next).getVisibility() == View.VISIBLE) {
                                UiUtils.setFeedBackEmailId(GamesCategoryDetailsActivity.this, userEmail);
                                getPermissionForPlayGame();
                            } else {
                                lockButton.setVisibility(View.GONE);
                                downloadButton.setVisibility(View.VISIBLE);
                                getPermissionForGameInitialize();
                            }
                        } else {
                            showAlert();
                        }
                        break;
                    default:
                        NetworkUtil.handleNetworkError(GamesCategoryDetailsActivity.this, new AlertDialogConfig(new SendLoginCredentialsRetryHandler(userName, password, mAlertDialog), new NoopHandler()), responseType);
                        break;
                }
            }

            @Override
            public void inprogress(int progress, long totalTimeInSeconds) {
            }
        });
    }

    /**
     * Acts only for games needing username and password. It stores the email as both the latest
     * and the regular user profile, then a transaction row with game id, current time and attempt
     * id. Both callers run it after moveToNextLevel.
     */
    private void insertTransactionData(GameConfigDto gameConfig) {
        if (gameConfig.isUserNameAndPassword()) {
            UserProfileDto userProfileDto = new UserProfileDto();
            userProfileDto.setEmail(userEmail);
            sqlLiteAccess.insertLatestUserProfileData(userProfileDto);
            sqlLiteAccess.insertUserProfileData(userProfileDto);
            TransactionDetailsDto transactionDetailsDto = new TransactionDetailsDto();
            transactionDetailsDto.setEmail(userEmail);
            transactionDetailsDto.setGameId(String.valueOf(gameConfig.getGameId()));
            transactionDetailsDto.setTransactionDatetime(DateUtils.getCurrentTime());
            transactionDetailsDto.setAttemptId(UiUtils.getAttemptId(this));
            sqlLiteAccess.insertUserTransactionData(transactionDetailsDto);
        }
    }

    /**
     * Shared message for empty, malformed or rejected credentials. It only informs the user, and
     * the login dialog stays open beneath it.
     */
    public void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_title);
        builder.setMessage(R.string.login_empty_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Local unlock for password-protected games: the entry is compared with the GameDto password.
     * A match reveals the download button and calls initialiseGameData directly, skipping the
     * permission step. A mismatch opens showDialog, whose OK reopens this dialog, so the user
     * loops until a match or a cancel.
     */
    private void createPasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.unlock_password);

        final EditText input = new EditText(this);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = input.getText().toString();
                if (password.equals(gameDto.getPassword())) {
                    lockButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    initialiseGameData();
                } else {
                    showDialog();
                }
                // Hides the keyboard in both branches, since the dialog closes either way.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel re-enables only the play button.
                playButton.setClickable(true);
            }
        });
        alert.create().show();
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.password_check)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createPasswordDialog();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the game's level types and tests each clue against the device hardware. started and
     * finished post their view changes to the UI thread, since the call can come from the
     * background task in onCreate. A network error offers GetLevelTypeRetryHandler, which runs the
     * check again with the same HardwareDto.
     */
    private void checkForHardware(final HardwareDto hardwareDto) {
        downloadButton.setVisibility(View.GONE);
        final TextView hardwareIncompatibilityCheck = (TextView) findViewById(R.id.hardwareIncompatibility);
        treasureHuntAdapter.getLevelTypes(gameDto.getId(), new AsyncProgressTracker<GameConfigDto>() {
            @Override
            public void started() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hardwareIncompatibilityCheck.setVisibility(View.VISIBLE);
                        hardwareIncompatibilityCheck.setText(R.string.hardwareIncompatibilityCheck);
                    }
                });
            }

            @Override
            public void finished(final GameConfigDto gameConfigDto, final StatusKey status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            case OK:
                                // passed starts true, so a configuration with no clues passes. A
                                // null configuration leaves the checking message in place and the
                                // buttons hidden.
                                boolean passed = true;
                                if (gameConfigDto != null) {
                                    for (ScreenConfigDto screenConfigDto : gameConfigDto.getClues()) {
                                        // A Digimarc clue fails outright below Android 4.0.3
                                        // (ICE_CREAM_SANDWICH_MR1); any other clue uses the
                                        // hardware comparison. The loop stops at the first failing
                                        // clue.
                                        if (screenConfigDto.getProvider() != null && !screenConfigDto.getProvider().equals("") && screenConfigDto.getProvider().equals(ScanProviderTypes.Digimarc.toString()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                            passed = false;
                                        } else {
                                            passed = HardwareUtil.checkForHardwareCompatibility(hardwareDto, screenConfigDto);
                                        }
                                        if (!passed) {
                                            break;
                                        }

                                    }
                                    // On a pass, the message hides and the lock or download button
                                    // returns, depending on isLocked. On a failure, the text
                                    // changes to the incompatibility message.
                                    if (passed) {
                                        hardwareIncompatibilityCheck.setVisibility(View.GONE);
                                        if (isLocked) {
                                            lockButton.setVisibility(View.VISIBLE);
                                        } else {
                                            downloadButton.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        hardwareIncompatibilityCheck.setText(R.string.hardwareIncompatibility);
                                    }
                                }
                                break;
                            default:
                                NetworkUtil.handleNetworkError(GamesCategoryDetailsActivity.this, new AlertDialogConfig(new GetLevelTypeRetryHandler(hardwareDto), new GetLevelTypesCancelHandler()), status);
                                break;
                        }
                    }
                });


            }

            @Override
            public void inprogress(int progress, long totalTimeInSeconds) {

            }
        });
    }

    /**
     * Latest user data is cleared first in both paths. A stored game starts a new attempt, resets
     * to the first level, records play statistics, clears score and timer records, moves on and
     * logs the transaction. A game that is not stored closes the status alert and downloads,
     * warning first on a 2G network.
     */
    public void initialiseGameData() {
        sqlLiteAccess.clearLatestUserData();
        if (UiUtils.isGameDownloaded(gameDto, sqlLiteAccess, this)) {
            UiUtils.setAttemptId(this);
            String uniqueId = gameDto.getUniqueId(UiUtils.getLanguage(this));
            GameConfigDto gameConfig = sqlLiteAccess.getGameConfiguration(uniqueId);
            // Resets to the first level before statistics and moveToNextLevel run.
            resetToFirstLevel(gameConfig);
            statisticsManager.insertStatisticsForPlay(gameConfig);
            scoreManager.clearSentScoreRecords();
            scoreManager.clearTimerRecords();
            moveToNextLevel();
            insertTransactionData(gameConfig);
        } else {
            if (alertDialog != null)
                alertDialog.dismiss();
            if (NetworkUtil.isNetwork2G(this)) {
                showBrowsingOn2GMessage();

            } else {
                getPermissionForStartDownLoad();
            }
        }
    }

    /**
     * Clears sent scores, starts a new attempt id and records download statistics, then asks the
     * adapter for the game in the current language. The adapter reports to this activity's
     * started, inprogress and finished.
     */
    private void startGameDownload() {

        scoreManager.clearSentScoreRecords();
        UiUtils.setAttemptId(this);
        statisticsManager.insertStatisticsForDownload(gameDto);
        treasureHuntAdapter.initialiseGameData(UiUtils.getLanguage(this), gameDto, this);

    }

    /**
     * Warns about a slow network. OK continues to the download through the permission step, and
     * both buttons re-enable the download button.
     */
    private void showBrowsingOn2GMessage() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.browsingOnSlowNetworkTitle);
        dialogBuilder.setMessage(R.string.browsingOnSlowNetworkMessage).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.nextPage).setClickable(true);
                        getPermissionForStartDownLoad();
                    }
                }).setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                findViewById(R.id.nextPage).setClickable(true);
            }
        });
        dialogBuilder.create().show();
    }

    @Override
    public void started() {
        // Horizontal dialog from 0 to 100 for the download. It cannot be cancelled, so back does
        // not close it while data arrives.
        progressDialog = new CustomProgressDialog(this, R.style.CustomDialog);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        UiUtils.setProgressBarNumberFormat(progressDialog);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    /**
     * Progress is set on the calling thread, while the time text is posted to the UI thread.
     * Example: progress 45 fills the bar to 45 of 100, and totalTimeInSeconds is formatted by
     * DateUtils into the download_duration string. The dialog is checked again inside the
     * runnable, because it may be dismissed before the runnable runs.
     */
    @Override
    public void inprogress(final int progress, final long totalTimeInSeconds) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressDialog != null && progressDialog.isShowing()) {
                    String downloadTiming = getString(R.string.download_duration, DateUtils.formatDuration(GamesCategoryDetailsActivity.this, totalTimeInSeconds));

                    TextView message = ((CustomProgressDialog) progressDialog).getView();
                    if (message != null) {
                        message.setText(downloadTiming);
                    }
                }
            }
        });
    }

    /**
     * First dismisses the dialog and re-enables the download button. OK either asks for the
     * support app, whose install later calls onSucessfullInstallation, or finishes at once.
     * zipFileCorrupted deletes the stored data; if the returned status differs from the listed one
     * it shows the status-change alert and stops, otherwise it falls into default, which records
     * the failure text and offers retry.
     */
    @Override
    public void finished(final GameConfigDto gameConfigDto, final StatusKey status) {
        UiUtils.dismissProgressDialog(this, progressDialog);
        findViewById(R.id.nextPage).setClickable(true);
        switch (status) {
            case OK:
                if (supportAppManager.isSupportAppInstallationRequired()) {
                    supportAppManager.showDownloadAppExtensionMessage();
                } else {
                    performPostDownloadOperation(gameConfigDto);
                }
                break;
            case zipFileCorrupted:
                if (gameConfigDto != null && !gameDto.getGameStatus().equalsIgnoreCase(gameConfigDto.getGameStatus())) {
                    deleteGame();
                    showStatusChangeAlert();
                    break;
                } else {
                    deleteGame();
                }
                // falls through to report the failure
            default:
                statisticsManager.setDownloadFailText(status);
                NetworkUtil.handleNetworkError(GamesCategoryDetailsActivity.this, new AlertDialogConfig(new RetryHandler(), new CancelHandler()), status);
                break;
        }
    }

    /**
     * gameConfigDto must not be null. The downloaded status must match the listed one, ignoring
     * case, so statuses differing only in letter case match. On a match, statistics are updated,
     * the feedback address set, play moved on and the transaction logged; otherwise the download
     * is deleted and the status alert shown.
     */
    public void performPostDownloadOperation(GameConfigDto gameConfigDto) {
        if (gameDto.getGameStatus().equalsIgnoreCase(gameConfigDto.getGameStatus())) {
            statisticsManager.updatePostDownloadStatsData();
            UiUtils.setFeedBackEmailId(this, userEmail);
            moveToNextLevel();
            insertTransactionData(gameConfigDto);
        } else {
            deleteGame();
            showStatusChangeAlert();
        }
    }

    /**
     * OK deletes the stored game and calls initialiseGameData, which then finds nothing stored and
     * downloads the current version. Cancel re-enables play.
     */
    private void alertGameVersionChange() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.game_version_title);
        dialogBuilder.setMessage(R.string.game_version_check_description).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGame();
                        initialiseGameData();
                    }
                })
                .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        playButton.setClickable(true);
                    }
                });
        dialogBuilder.create().show();
    }

    @Override
    public void onFetchComplete(Object stamp, Bitmap bitmap) {
        // stamp is the ImageView passed to getImage in onCreate.
        ImageView imageView = (ImageView) stamp;
        imageView.setImageBitmap(bitmap);

        DisplayMetrics displayMetric = UiUtils.getDisplayMetric(this);
        imageView.getLayoutParams().width = displayMetric.widthPixels;
        // Stretches the image to the screen width and keeps its aspect ratio in integer
        // arithmetic. For example, an 800x600 bitmap on a 1080-pixel-wide screen gets 1080*600/800
        // = 810 pixels. The bitmap width must be non-zero, as it is the divisor.
        imageView.getLayoutParams().height = displayMetric.widthPixels * bitmap.getHeight() / bitmap.getWidth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing so its window does not outlive the activity, then drops
        // the reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Removes the stored game data and its resource directory, then shows download in place of
     * play and delete. Callers restore the lock button themselves where needed.
     */
    public void deleteGame() {
        sqlLiteAccess.clearGameData();
        ResourceDisplayUtils.cleanUpResourceDirectory(this, true);
        downloadButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    private void showStatusChangeAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.status_change_error_title);
        dialogBuilder.setMessage(R.string.status_change_error_message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Kept in the field so initialiseGameData can dismiss it before downloading.
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each activity result to supportAppManager after the base handling.
        supportAppManager.onActivityResult(null, requestCode, resultCode, data);
    }

    @Override
    public void onSucessfullInstallation() {
        // Resumes the post-download step once the support app is installed, using the stored
        // configuration read without a unique id.
        performPostDownloadOperation(sqlLiteAccess.getGameConfiguration());
    }

    private void getPermissionForGameInitialize() {
        // Each wrapper only chooses the request code, which onPermissionsGranted turns into an
        // action.
        checkForPermission(RC_INITIALIZE_GAME);
    }

    private void getPermissionForPlayGame() {
        checkForPermission(RC_PLAY_GAME);
    }

    private void getPermissionForStartDownLoad() {
        checkForPermission(RC_START_DOWNLOAD);
    }

    // No runtime permission is requested; the action is treated as granted.
    private void checkForPermission(int requestCode) {
        onPermissionsGranted(requestCode, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes system permission results to EasyPermissions, which calls back
        // onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // An unknown code does nothing. perms is null when the call comes from checkForPermission.
        switch (requestCode) {
            case RC_INITIALIZE_GAME:
                initialiseGameData();
                break;
            case RC_PLAY_GAME:
                playGame();
                break;
            case RC_START_DOWNLOAD:
                startGameDownload();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Re-enables the button that began the request; the download request has no button to
        // restore. If any permission was permanently denied, the app settings dialog is shown.
        switch (requestCode) {
            case RC_INITIALIZE_GAME:
                downloadButton.setClickable(true);
                break;
            case RC_PLAY_GAME:
                playButton.setClickable(true);
                break;
            case RC_START_DOWNLOAD:
                break;
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Cancel after a failed level-type fetch does nothing, so the checking message and the hidden
     * buttons stay.
     */
    private final class GetLevelTypesCancelHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Retries the hardware check with the same hardware snapshot, running checkForHardware on the
     * thread that handles the click.
     */
    private final class GetLevelTypeRetryHandler implements DialogInterface.OnClickListener {
        private final HardwareDto hardwareDto;

        private GetLevelTypeRetryHandler(HardwareDto hardwareDto) {
            this.hardwareDto = hardwareDto;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            checkForHardware(hardwareDto);
        }
    }

    /**
     * Retry after a failed download re-enables the button and starts again from initialiseGameData
     * through the permission step.
     */
    private final class RetryHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            findViewById(R.id.nextPage).setClickable(true);
            getPermissionForGameInitialize();
        }
    }

    /**
     * Cancel after a failed download only re-enables the download button.
     */
    private final class CancelHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            findViewById(R.id.nextPage).setClickable(true);
        }
    }

    /**
     * Cancel for login network errors. The login dialog is still open, so the user can submit
     * again.
     */
    private final class NoopHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * Resends the login using the userEmail field, which holds the address from the last submit,
     * together with the stored password and dialog.
     */
    private final class SendLoginCredentialsRetryHandler implements DialogInterface.OnClickListener {
        String passwordText;
        AlertDialog mAlertDialog;

        private SendLoginCredentialsRetryHandler(String userName, String passwordText, AlertDialog mAlertDialog) {
            this.passwordText = passwordText;
            this.mAlertDialog = mAlertDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendLoginCredentials(userEmail, passwordText, mAlertDialog);
        }
    }
}
