/*
 * Runs the end-of-game feedback screen, where the player can give an optional email, a comment and
 * a star rating, which are saved as an email record and sent by a background task before moving to
 * the next level. onCreate reads the game and current screen configuration once, counts an attempt
 * through ScoreManager, styles each view from those configs, and wires the buttons, touch handlers
 * and edit-mode hooks. Both the submit popup and a left swipe record a score of 0 before
 * advancing, while cancel uses its own score update. Keyboard handling is spread over touch
 * listeners and, on newer Android, a visibility listener that shifts the comment box.
 */
package com.fenvovio.treasurehunt;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapter;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.EmailType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.EmailDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.ThemeImageDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.manager.ServiceManager;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ConfirmationGameEndActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * When the screen config's showCancelButton equals this value the cancel button is hidden; any
     * other value, or an empty one, leaves it shown.
     */
    private static final String SHOW_CANCEL_BUTTON = "0";
    private RatingBar ratingBar;
    private ProgressDialog progressDialog;

    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private TreasureHuntAdapter treasureHuntAdapter = new TreasureHuntAdapter(this);
    /**
     * Screen configuration of the current page, loaded in onCreate and shared with ScoreManager
     * and the UiUtils setup calls.
     */
    private ScreenConfigDto dto;
    private ScoreManager scoreManager;
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
    private GameConfigDto gameConfiguration;
    private StatisticsManager statisticManager = new StatisticsManager(this);
    private ScreenManager screenManager = new ScreenManager(this);

    private int mailLayoutHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirmation_game_end);

        // Both configs are loaded first because ScoreManager and every later styling call read
        // from them.
        gameConfiguration = sqlLiteAccess.getGameConfiguration();
        dto = sqlLiteAccess.getCurrentScreenConfig();
        // This is set on the screen config before ScoreManager is built, so the manager receives
        // the changed object.
        dto.setTapBasedScoringBandId("-1");
        scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);

        // Runs on every onCreate, so a configuration change that recreates the activity also
        // counts another attempt.
        scoreManager.incrementNoOfAttempts();

        // The isEmpty check keeps a null showCancelButton from reaching equals.
        if (!StringUtils.isEmpty(dto.getShowCancelButton()) && dto.getShowCancelButton().equals(SHOW_CANCEL_BUTTON)) {
            findViewById(R.id.cancelButton).setVisibility(View.GONE);

            // With cancel hidden, the first enableSwipe flag depends on whether the next screen
            // was already visited; with cancel shown it is always true.
            if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
                enableSwipe(true, true);
            } else {
                enableSwipe(false, true);
            }
        } else {
            enableSwipe(true, true);
        }

        UiUtils.setLayoutBackgroundColor(this, R.id.gameEndText, R.id.fromEmailBox, R.id.ratingBar1, R.id.feedbackInstruction,
                R.id.commentText, R.id.massageIcon,R.id.btnContainer);
        UiUtils.setScrollBar(gameConfiguration,this);

        TextView footerText = (TextView) findViewById(R.id.commonFooterText);
        String levelColor = gameConfiguration.getLevelColor();
        if (!StringUtils.isEmpty(levelColor)) {
            footerText.setTextColor(Color.parseColor(levelColor));
        }

        footerText.setText(UiUtils.getStepProgress(this, dto, gameConfiguration, "\n"));

        RelativeLayout mailLayout = (RelativeLayout) findViewById(R.id.mail_layout);
        ResourceDisplayUtils.displayBackGround(mailLayout, dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(), this);

        EditText fromMailId = (EditText) findViewById(R.id.fromEmailBox);
        ThemeImageDto themeImageDto = gameConfiguration.getThemeImages();
        ResourceDisplayUtils.displayBackGround(fromMailId, themeImageDto.getTextBoxBorder(), themeImageDto.getTextBoxBorderAttr(), this);
        // Prefilled from shared preferences with the address that setFeedBackEmailId saves on
        // submit.
        fromMailId.setText(UiUtils.getEmailIdFromSharedPreference(this));

        // In username-and-password games the prefilled address cannot be edited.
        if (gameConfiguration.isUserNameAndPassword()) {
            fromMailId.setEnabled(false);
        }

        EditText comment = (EditText) findViewById(R.id.commentText);
        ResourceDisplayUtils.displayBackGround(comment, themeImageDto.getTextBoxBorder(), themeImageDto.getTextBoxBorderAttr(), this);

        FontUtils.setInformationTextStyle(this, gameConfiguration, dto.getInstructionText(),
                R.id.gameEndText);

        ImageView messageIcon = (ImageView) findViewById(R.id.massageIcon);
        String messageIconSrc = dto.getMessageIcon();

        // Without a configured icon the ImageView keeps whatever the layout gives it.
        if (!StringUtils.isEmpty(messageIconSrc)) {
            ResourceDisplayUtils.displayImage(messageIcon, messageIconSrc, this);
        }

        FontUtils.setInformationTextStyle(this, gameConfiguration, dto.getCommentText(), R.id.feedbackInstruction);

        TextView gameExitButton = (TextView) findViewById(R.id.gameExit);
        FontUtils.setButtonTextStyle(this, gameConfiguration, dto.getNextButtonText(gameConfiguration.getNextButtonText()),
                R.id.gameExit);

        TextView cancelButton = (TextView) findViewById(R.id.cancelButton);
        UiUtils.setUpButtonBackground(dto, gameConfiguration, gameExitButton, cancelButton);
        FontUtils.setButtonTextStyle(this, gameConfiguration, dto.getCancelButtonText(), R.id.cancelButton);


        ratingBar = (RatingBar) findViewById(R.id.ratingBar1);

        // Both icon bitmaps are later resized to the same rating_bar_icon dimensions so plain and
        // highlighted stars line up.
        Bitmap orginalIconBitMap = ResourceDisplayUtils.getScaledBitMap(themeImageDto.getRatingIcon(), this, false);
        Bitmap highlightedIcon = ResourceDisplayUtils.getScaledBitMap(themeImageDto.getRatingHighlightIcon(), this, false);

        int iconWidth = getResources().getDimensionPixelSize(R.dimen.rating_bar_icon_width);
        int iconHeight = getResources().getDimensionPixelSize(R.dimen.rating_bar_icon_height);

        Bitmap resizeOrginalIcon = ImageUtils.getResizedBitmap(orginalIconBitMap, iconWidth, iconHeight);
        Bitmap resizeHighlightedIcon = ImageUtils.getResizedBitmap(highlightedIcon, iconWidth, iconHeight);

        // The plain icon fills the first two slots and the highlighted icon the last one.
        Drawable drawable = UiUtils.buildRatingBarDrawables(new Bitmap[]{resizeOrginalIcon, resizeOrginalIcon,
                resizeHighlightedIcon});
        ratingBar.setProgressDrawable(drawable);
        findViewById(R.id.gameExit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The email field is read at click time, so edits made after onCreate are used.
                final EditText emailBox = (EditText) findViewById(R.id.fromEmailBox);
                final String emailId = emailBox.getText().toString();
                final Resources resources = getResources();

                // An empty address passes and the feedback is still saved; only a non-empty
                // address that fails EMAIL_ADDRESS, such as "abc", shows the error popup and
                // returns before anything is stored.
                if (!StringUtils.isEmpty(emailId) && !Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
                    helpPopUp.showDialog(resources.getString(R.string.confirmation_game_end_invalid_email),
                            ConfirmationGameEndActivity.this, false, gameConfiguration);
                    return;
                }

                String commentData = ((EditText) findViewById(R.id.commentText)).getText().toString();
                // Within this listener dto is this EmailDto, not the screen configuration field.
                EmailDto dto = new EmailDto();
                dto.setToMail(gameConfiguration.getEmail());
                dto.setComments(commentData);
                // The float rating is truncated, so 3.5 stars is stored as "3".
                dto.setRating(Integer.toString((int) ratingBar.getRating()));
                dto.setGameName(gameConfiguration.getGameName());
                dto.setRegistrationFor(emailId);
                dto.setType(EmailType.game.toString());

                // The record is written and the stats updated before the background task starts.
                sqlLiteAccess.insertEmailData(dto);

                // Saves the entered address so the next visit prefills it.
                UiUtils.setFeedBackEmailId(ConfirmationGameEndActivity.this, emailId);
                statisticManager.updateStatsFeedbackData(dto);

                // The send runs off the UI thread; the popup below is shown at once and navigation
                // does not wait for the send to finish.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... cp) {
                        ServiceManager serviceManager = new ServiceManager(ConfirmationGameEndActivity.this);
                        serviceManager.sendEmail();
                        return null;
                    }
                }.execute();

                String message = getResources().getString(R.string.emailWillBeSentMessage);

                // Navigation happens only when the player dismisses this popup, recording a score
                // of 0 first, the same update swipeLeft makes.
                helpPopUp.showDialog(message, ConfirmationGameEndActivity.this, false, new View.OnClickListener() {
                    public void onClick(View v) {
                        scoreManager.updateScoreDetails(0);
                        moveToNextLevel();
                    }
                }, gameConfiguration);
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling stores no email record and uses its own score update instead of
                // updateScoreDetails(0).
                scoreManager.updateScoreForfeedBackCancel();
                moveToNextLevel();
            }
        });

        // The same list drives both the setup call here and the edit-mode click wiring at the end
        // of onCreate.
        List<EditModeDto> editModeDtos = getEditModeEvents();
        UiUtils.getGameSetup(ConfirmationGameEndActivity.this, gameConfiguration, dto, editModeDtos);
        UiUtils.setUpHelpTextAction(ConfirmationGameEndActivity.this, dto, gameConfiguration);

        // Any value other than 1 enables the clue bag.
        if (dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(ConfirmationGameEndActivity.this);

        }

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainScreenLayout);

        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent arg1) {

                UiUtils.hideDefaultKeyboard(ConfirmationGameEndActivity.this, (EditText) findViewById(R.id
                                .fromEmailBox),
                        (EditText) findViewById(R.id.commentText));
                return false;
            }
        });

        FontUtils.setEditTextFont(this, gameConfiguration, fromMailId, comment);
        UiUtils.restrictCustomSelectAction(fromMailId,comment);

		// From here the activity's own onTouch handles taps on the main and text layouts, hiding
		// the keyboard for both fields.
		mainLayout.setOnTouchListener(this);
		RelativeLayout relTextLayout = (RelativeLayout) findViewById(R.id.textRelativeLayout);
		relTextLayout.setOnTouchListener(this);

        // Let the comment box scroll its own text while it is being touched.
        comment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.commentText) {
                    // Stops the parent from taking over the gesture as a scroll while the finger
                    // is down.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // ACTION_MASK strips the pointer index so multi-touch events still compare
                    // equal to ACTION_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // Lifting the finger hands scrolling back to the parent.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText handle the touch itself, for cursor placement
                // and text scrolling.
                return false;
            }
        });

        UiUtils.showNavigateButtons(this, sqlLiteAccess,dto,gameConfiguration);

        EditGameUtils.enterEditModeClickEvents(editModeDtos, gameConfiguration, dto,ConfirmationGameEndActivity.this);

        getDefaultKeyBoardStatus();
    }

    /**
     * Only on Android P (API 28) and above, it raises the comment box by key_board_height while
     * the soft keyboard is open and restores the bottom_instruction_label margin when it closes;
     * on older versions nothing is registered.
     */
    private void getDefaultKeyBoardStatus(){
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){
            final EditText commentText = (EditText) findViewById(R.id.commentText);

            // The same params object is changed and reassigned on each visibility change, so the
            // margins set last win.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentText.getLayoutParams();

            KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if(isOpen) {
                        // Only the bottom margin varies; left, top and right are reset to 0 each
                        // time.
                        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.key_board_height));
                        commentText.setLayoutParams(params);
                    } else {
                        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_instruction_label));
                        commentText.setLayoutParams(params);
                    }
                }
            });
        }
    }

    @Override
    public void swipeRight() {
        // Swiping right changes screen through moveToSpecificLevel with no score update.
        screenManager.moveToSpecificLevel(null, false, true );
    }


    @Override
    public void swipeLeft() {
        // Records a score of 0 before leaving, matching the submit path.
        scoreManager.updateScoreDetails(0);
        screenManager.moveToNextLevel(true);
    }

    private List<EditModeDto> getEditModeEvents() {
        // Each add() closes one entry, giving three: the instruction and comment labels as text
        // and the message icon as an image, with ids matching the screen config properties that
        // fill those views.
        EditModeBuilder builder = new EditModeBuilder().withViewId(R.id.gameEndText).withId("instructionText")
                .withEditModeType(EditModeType.text).add().withViewId(R.id.feedbackInstruction).withId("commentText")
                .withEditModeType(EditModeType.text).add().withViewId(R.id.massageIcon).withId("messageIcon")
                .withEditModeType(EditModeType.image).add();
        return builder.build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiUtils.dismissProgressDialog(this, progressDialog);
        progressDialog = null;
    }


    @Override
    public boolean onTouch(View v, MotionEvent arg1) {
        // Hides the keyboard for both text fields; returning false lets the touch continue to
        // other handlers.
        UiUtils.hideDefaultKeyboard(ConfirmationGameEndActivity.this, (EditText) findViewById(R.id
                        .fromEmailBox),
                (EditText) findViewById(R.id.commentText));
        return false;
    }

}
