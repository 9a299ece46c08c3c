/*
 * Shows one riddle level: the current screen and game configuration are loaded from SQLite, the
 * instruction and answer views are styled from them, and the submit button checks the typed
 * answer. A match updates the score, then either shows the success text (with optional
 * correct-answer audio) and moves on when the dialog is clicked, or moves on at once. A mismatch
 * counts an attempt and shows the failure text. When the game config asks for a custom keyboard,
 * an on-screen keyboard is built from a letter string, and the content layout is repositioned
 * around it using heights captured once after the first layout pass.
 */
package com.fenvovio.treasurehunt;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.KeyCodeDto;
import com.fenvovio.treasurehunt.dto.KeyboardConfig;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.CustomKeyboard;
import com.fenvovio.treasurehunt.ui.CustomKeyboardView;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.KeyActionManager;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * This activity class used to display the screen with a riddle. The user enters an answer; a correct answer updates
 * the score and moves to the next level, a wrong one shows the failure text and counts the attempt.
 */
public class RiddleActivity extends BaseActivity {


    /**
     * Pixel threshold used when the custom keyboard opens: the content is anchored above the
     * keyboard only if the button layout's bottom reaches at least this far below the keyboard's
     * top.
     */
    private static final int MIN_LAYOUT_HEIGHT_DIFFERENCE = 5;
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private ScreenConfigDto dto;
    private EditText ansEditText;
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
    private String successText;
    private GameConfigDto gameDto;
    private RelativeLayout textRelativeLayout;
    private MediaPlayer helpPopUpAudio;
    private ScoreManager scoreManager;
    private KeyActionManager keyActionManager = new KeyActionManager();
    private CustomKeyboardView keyboardView;
    /**
     * Maps each custom key code, numbered from 0 across all rows in insertion order, to its letter
     * text; filled by buildKeysSet and passed to the keyboard's action listener together with the
     * answer box.
     */
    private Map<Integer, String> keyValue = new LinkedHashMap<>();
    private ScreenManager screenManager = new ScreenManager(this);
    /**
     * These three values stay 0 until the one-shot global layout listener in onCreate records
     * them; the custom keyboard click handler and the API 28+ visibility listener read them.
     */
    private int buttonLayoutButtom;
    private int keyboardViewTop;
    private KeyboardConfig keyboardConfig;
    private int relativeLayoutHeight = 0;

    /**
     * An override method for the create activity, this method is get executed each time the RiddleActivity is loaded,
     * it performs layout set up and the event binding for the layout.
     *
     * @param savedInstanceState - android util returns null or a Bundle
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riddle);
        dto = sqlLiteAccess.getCurrentScreenConfig();
        gameDto = sqlLiteAccess.getGameConfiguration();
        // The first enableSwipe flag is true only when UiUtils reports the next screen as already
        // visited; the second flag is true in both branches.
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
            enableSwipe(true,true);
        } else {
            enableSwipe(false,true);
        }
        // The ScoreManager is created here from savedInstanceState; the submit handler, the level
        // timeout callback and the onResume/onPause delegation all use this instance.
        scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);
        UiUtils.setLayoutBackgroundColor(this, R.id.instructionHeader, R.id.instructionImage, R.id.instructionText, R.id.answerHeader, R.id.ansText, R.id.buttonLayout);
        keyboardView = findViewById(R.id.keyboardView);
        ansEditText = (EditText) findViewById(R.id.ansText);
        ansEditText.setCursorVisible(true);
        // The same edit-mode list is used for the default setup below and for the edit-mode click
        // events registered at the end of onCreate.
        List<EditModeDto> editModeEvents = getEditModeEvents();
        //set default values
        UiUtils.getGameSetup(this, gameDto, dto, editModeEvents);
        // Cached so both the submit handler and the developer shortcut can decide whether to show
        // a success dialog; an empty value means the level advances immediately.
        successText = dto.getSuccessText();

        //set main background
        if (!StringUtils.isEmpty(dto.getScreenLayoutBackground())) {
            textRelativeLayout = (RelativeLayout) findViewById(R.id.textRelativeLayout);
            ResourceDisplayUtils.displayBackGround(textRelativeLayout, dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(), this);
        }
        if (!StringUtils.isEmpty(dto.getInstructionHeader())) {
            findViewById(R.id.instructionHeader).setVisibility(View.VISIBLE);
            FontUtils.setInstructionHeaderTextStyle(this, gameDto, dto, R.id.instructionHeader);
        }

        final String instructionText = dto.getInstructionText();
        if (!StringUtils.isEmpty(instructionText)) {
            FontUtils.setInformationTextStyle(this, gameDto, instructionText, R.id.instructionText);
        }

        // Show the cursor when the answer box is touched
        ansEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ansEditText.setCursorVisible(true);
                return false;
            }
        });
        UiUtils.setScrollBar(gameDto, this);
        TextView header = (TextView) findViewById(R.id.answerHeader);
        String answerHeader = dto.getAnswerHeader();
        if (!StringUtils.isEmpty(answerHeader)) {
            UiUtils.setHtmlText(answerHeader, header, gameDto);
        } else {
            header.setVisibility(View.GONE);
        }
        ResourceDisplayUtils.displayBackGround(ansEditText, gameDto.getThemeImages().getTextBoxBorder(), gameDto.getThemeImages().getTextBoxBorderAttr(), this);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mainScreenLayout);
        // Any touch on the main layout hides the system keyboard and realigns the layout for the
        // custom keyboard; returning true consumes the event.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideDefaultKeyboard(RiddleActivity.this, ansEditText);
                alignLayout();
                return true;
            }
        });
        final TextView submitButton = (TextView) findViewById(R.id.nextPage);
        FontUtils.setButtonTextStyle(this, gameDto, dto.getNextButtonText(gameDto.getNextButtonText()), R.id.nextPage);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed input is compared to the trimmed answer ignoring case, so " Paris "
                // matches a stored answer of "paris".
                if (ansEditText.getText().toString().trim().equalsIgnoreCase(dto.getAnswer().trim())) {
                    // The score is updated before any dialog appears, so it is recorded even if
                    // the success dialog is never dismissed.
                    scoreManager.updateScoreDetails(1);
                    if (!StringUtils.isEmpty(successText)) {
                        //play audio
                        if (!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer())) {
                            helpPopUpAudio = ResourceDisplayUtils.setAudio(RiddleActivity.this, gameDto.getThemeAudio().getCorrectAnswer());
                            DisplayHelpPopUp.playAudio(helpPopUpAudio);
                        }
                        //show success message
                        helpPopUp.setEditKey("successText");
                        helpPopUp.showDialog(successText, RiddleActivity.this, false, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveToNextLevel();
                            }
                        }, gameDto);
                    } else {
                        moveToNextLevel();
                    }
                } else {
                    // On the failure path the attempt is counted and the failure text is shown
                    // through the overload without a click listener, so the user stays on this
                    // level.
                    helpPopUp.setEditKey("failureText");
                    scoreManager.incrementNoOfAttempts();
                    helpPopUp.showDialog(dto.getFailureText(), RiddleActivity.this, true, gameDto);
                }
            }
        });
        UiUtils.setUpHelpTextAction(this, dto, gameDto);
        // Outside production mode, five taps on the devMode view fill in the upper-cased answer,
        // disable the submit button and take the success path. This path does not call
        // updateScoreDetails.
        if (!UiUtils.isInProductionMode(this)) {
            findViewById(R.id.devMode).setOnTouchListener(new TapListener(5) {
                @Override
                public void executeAction(View v, MotionEvent event) {
                    ansEditText.setText(dto.getAnswer().toUpperCase().trim());
                    submitButton.setEnabled(false);

                    setAudioAndMoveToNextLevel();
                }
            });

        }
        // This must run after ansEditText, keyboardView and gameDto are set, because it reads all
        // three.
        applyKeyboardConfiguration();
        UiUtils.setUpButtonBackground(dto, gameDto, submitButton);
        final RelativeLayout relativelayout = findViewById(R.id.relativelayout);
        final RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        ViewTreeObserver observer = relativelayout.getViewTreeObserver();
        // The listener records the keyboard top, the button layout bottom and the measured
        // container height after the first layout. It then removes itself, so later layout
        // changes, including those it triggers, do not overwrite these values.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                keyboardViewTop = keyboardView.getTop();
                buttonLayoutButtom = buttonLayout.getBottom();
                relativeLayoutHeight = relativelayout.getMeasuredHeight();
                relativelayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        /*
         * Set the level progress text view
         */
        TextView commonFooterText = (TextView) findViewById(R.id.commonFooterText);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // level colour must be a valid colour string.
        if(!StringUtils.isEmpty(gameDto.getLevelColor())){
            commonFooterText.setTextColor(Color.parseColor(gameDto.getLevelColor()));
        }

        commonFooterText.setText(UiUtils.getStepProgress(this, dto, gameDto, "\n"));

        UiUtils.setInstructionImage(dto.getInstructionImage(), ((ImageView) findViewById(R.id.instructionImage)), this);
        // The clue bag is enabled unless the disable flag is exactly 1.
        if (dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(this);
        }
        FontUtils.setEditTextFont(this, gameDto, ansEditText);
        // The timeout is stored as a string; Long.parseLong throws NumberFormatException if it is
        // not a whole number.
        long levelTimeout = Long.parseLong(gameDto.getLevelTimeout());
        enableLevelTimeOut(levelTimeout, dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.TOP, new DefaultTimeoutCallBackImpl(scoreManager));
        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);
        EditGameUtils.enterEditModeClickEvents(editModeEvents, gameDto, dto, this);
        // Registered last, after the one-shot layout listener has been attached, since the
        // visibility handler relies on the height that listener records.
        getDefaultKeyBoardStatus();
    }

    /**
     * On API 28 and above, the container's height is switched whenever the system keyboard opens
     * or closes. While open it is the captured height minus the key_board_height dimension, for
     * example 1600 − 600 = 1000 px; when closed it returns to the captured height. Below API 28 no
     * listener is registered.
     */
    private void getDefaultKeyBoardStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativelayout);
            final ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
            KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (isOpen) {
                        // getDimension returns pixels as a float; the whole difference is
                        // truncated to an int.
                        layoutParams.height = (int) (relativeLayoutHeight - getResources().getDimension(R.dimen.key_board_height));
                        relativeLayout.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.height = relativeLayoutHeight;
                        relativeLayout.setLayoutParams(layoutParams);
                    }

                }
            });
        }
    }

    @Override
    public void swipeLeft() {
        // Swiping left moves forward with moveToNextLevel(true); swiping right calls
        // moveToSpecificLevel with a null target.
        screenManager.moveToNextLevel(true);
    }

    @Override
    public void swipeRight() {
        screenManager.moveToSpecificLevel(null, false, true);
    }

    /**
     * Creates edit mode events all editable view ids in a level, it is required when we try to activate the screen editing.
     * The function returns the list of edit mode dtos.
     *
     * @return - list of EditModeDto;
     */
    private List<EditModeDto> getEditModeEvents() {
        // Four editable entries, three text and one image, each closed by add(); the view ids
        // match those styled in onCreate.
        return new EditModeBuilder()
                .withViewId(R.id.instructionHeader).withId("instructionHeader").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.instructionImage).withId("instructionImage").withEditModeType(EditModeType.image).add()
                .withViewId(R.id.instructionText).withId("instructionText").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.answerHeader).withId("answerHeader").withEditModeType(EditModeType.text).add()
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The score manager's resume and pause calls follow the activity lifecycle, each running
        // after the superclass call.
        scoreManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scoreManager.onPause();
    }

    /**
     * Acts only when a keyboard config exists and useCustomKeyBoard is 1; otherwise the system
     * keyboard stays in use. Clearing the key listener stops the EditText from taking input from
     * the system keyboard. The custom keyboard starts hidden and is sized to the number of built
     * rows.
     */
    private void applyKeyboardConfiguration() {
        keyboardConfig = gameDto.getKeyBoardConfig();
        if (keyboardConfig != null && keyboardConfig.getUseCustomKeyBoard() == 1) {
            ansEditText.setCursorVisible(true);
            ansEditText.setKeyListener(null);
            keyActionManager.hideKeyboard(keyboardView, ansEditText);
            UiUtils.restrictCustomSelectAction(ansEditText);
            List<List<KeyCodeDto>> keys = buildKeysSet();
            CustomKeyboard feedbackKeypad = new CustomKeyboard(this, R.xml.qwerty, keys);
            keyboardView.setKeyboard(feedbackKeypad);
            keyboardView.setKeyBoardConfig(keyboardConfig);
            keyboardView.bringToFront();
            keyboardView.setNoOfRows(keys.size());
            keyboardView.setPreviewEnabled(true);
            // The back key triggers onBackPressed, which hides the keyboard and realigns the
            // layout. Every key event reaching the keyboard view is consumed because the handler
            // always returns true.
            keyboardView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                    return true;
                }
            });
            final RelativeLayout relativelayout = findViewById(R.id.relativelayout);
            // A separate KeyActionManager instance handles key actions; the keyActionManager field
            // is used only to hide the keyboard.
            keyboardView.setOnKeyboardActionListener(new KeyActionManager(keyboardView, ansEditText, keyValue, relativelayout));
            ansEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ansEditText.setCursorVisible(true);
                    if(keyboardConfig != null && keyboardConfig.getUseCustomKeyBoard() == 1){
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        // Example: button bottom 1500 and keyboard top 1400 give 100 ≥ 5, so the
                        // layout is placed above the keyboard. If the buttons end above the
                        // keyboard, only the top alignment applies. New LayoutParams replace any
                        // earlier rules each time.
                        if (buttonLayoutButtom - keyboardViewTop >= MIN_LAYOUT_HEIGHT_DIFFERENCE)
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.keyboardView);
                        relativelayout.setGravity(Gravity.CENTER);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        relativelayout.setLayoutParams(layoutParams);
                    }
                    keyboardView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Rows are split on '#' and keys within a row on ','. Each letter gets the next code from a
     * counter shared across all rows and is also recorded in keyValue. Only the last row is framed
     * by a hide key at its start and a delete key at its end. Example: "A,B#C" gives [A=0, B=1]
     * and [hide, C=2, delete]. Duplicate letters get distinct codes, and an empty string yields a
     * single row holding an empty key.
     */
    public List<List<KeyCodeDto>> buildKeysSet() {
        String[] rows = keyboardConfig.getKeyboardLetters().split("#");
        List<List<KeyCodeDto>> keys = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            List<KeyCodeDto> rowlist = new ArrayList<>();
            String[] keysRow = rows[i].split(",");
            if (rows.length - 1 == i) {
                KeyCodeDto keyCode = new KeyCodeDto();
                keyCode.setLabel(gameDto.getKeyBoardConfig().getHideIcon());
                keyCode.setCode(KeyActionManager.KEY_HIDE);
                rowlist.add(keyCode);
            }
            for (int j = 0; j < keysRow.length; j++) {
                keyValue.put(count, keysRow[j]);
                KeyCodeDto keyCode = new KeyCodeDto();
                keyCode.setLabel(keysRow[j]);
                keyCode.setCode(count);
                count++;
                rowlist.add(keyCode);
            }
            if (rows.length - 1 == i) {
                KeyCodeDto keyCode = new KeyCodeDto();
                keyCode.setLabel(gameDto.getKeyBoardConfig().getDeleteIcon());
                keyCode.setCode(KeyActionManager.KEY_DELETE);
                rowlist.add(keyCode);
            }
            keys.add(rowlist);
        }
        return keys;
    }

    /**
     * Repeats the submit button's success path without updating the score; it is used only by the
     * developer tap shortcut.
     */
    private void setAudioAndMoveToNextLevel() {
        if (!StringUtils.isEmpty(successText)) {
            //play audio
            if (!StringUtils.isEmpty(gameDto.getThemeAudio().getCorrectAnswer())) {
                helpPopUpAudio = ResourceDisplayUtils.setAudio(RiddleActivity.this, gameDto.getThemeAudio().getCorrectAnswer());
                DisplayHelpPopUp.playAudio(helpPopUpAudio);
            }
            //show success message
            helpPopUp.setEditKey("successText");
            helpPopUp.showDialog(successText, RiddleActivity.this, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToNextLevel();
                }
            }, gameDto);
        } else {
            moveToNextLevel();
        }
    }

    @Override
    public void onBackPressed() {
        alignLayout();
    }

    /**
     * Resets the container to full size and top alignment with no rule above the keyboard. It does
     * nothing when the custom keyboard is off.
     */
    private void alignLayout() {
        if (keyboardConfig != null && keyboardConfig.getUseCustomKeyBoard() == 1) {
            keyActionManager.hideKeyboard(keyboardView, ansEditText);
            RelativeLayout layout = findViewById(R.id.relativelayout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setGravity(Gravity.CENTER);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.setLayoutParams(layoutParams);
        }
    }
}
