package com.fenvovio.treasurehunt.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ThemeImageDto;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

/**
 * Themed message popup of the game screens (help, success and failure texts). It shows the text
 * over the theme's popup background with a close icon and an OK button; closing it in any way runs
 * the optional click listener. It can play a sound when it opens, and in edit mode it offers its
 * text (the config field named by {@link #setEditKey(String)}) for editing.
 */
public class DisplayHelpPopUp {

    private Dialog dialog;
    private String editKey;

    /**
     * Starts the given player, if any, and releases it when it has finished.
     */
    public static void playAudio(MediaPlayer player) {
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Names the screen-config field (for example "failureText" or "successText") that the next
     * popup shows, so that edit mode can edit it.
     */
    public void setEditKey(String editKey) {
        this.editKey = editKey;
    }

    /** Returns true while the popup is on screen. */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Shows the text; when playAudio is true the theme's wrong-answer sound plays.
     */
    public void showDialog(String text, FragmentActivity activity, boolean playAudio, GameConfigDto gameConfig) {
        show(text, activity, playAudio ? wrongAnswerAudio(gameConfig) : null, null, gameConfig);
    }

    /**
     * Shows the text and runs the listener when the popup is closed; when playAudio is true the
     * theme's wrong-answer sound plays.
     */
    public void showDialog(String text, FragmentActivity activity, boolean playAudio,
                           View.OnClickListener listener, GameConfigDto gameConfig) {
        show(text, activity, playAudio ? wrongAnswerAudio(gameConfig) : null, listener, gameConfig);
    }

    /**
     * Shows the text, plays the given sound when playAudio is true and runs the listener when the
     * popup is closed.
     */
    public void showDialog(String text, boolean playAudio, String audio, View.OnClickListener listener,
                           GameConfigDto gameConfig, FragmentActivity activity) {
        show(text, activity, playAudio ? audio : null, listener, gameConfig);
    }

    private static String wrongAnswerAudio(GameConfigDto gameConfig) {
        if (gameConfig == null || gameConfig.getThemeAudio() == null) {
            return null;
        }
        return gameConfig.getThemeAudio().getWrongAnswer();
    }

    private void show(String text, FragmentActivity activity, String audio,
                      final View.OnClickListener listener, GameConfigDto gameConfig) {
        if (activity.isFinishing()) {
            return;
        }
        // A popup still open is replaced; its listener does not run.
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }

        final View content = LayoutInflater.from(activity).inflate(R.layout.help_popup, null);
        TextView textView = (TextView) content.findViewById(R.id.helpPopupText);
        UiUtils.setHtmlText(text == null ? "" : text, textView, gameConfig);
        ImageView closeView = (ImageView) content.findViewById(R.id.helpPopupClose);
        ThemeImageDto themeImages = gameConfig == null ? null : gameConfig.getThemeImages();
        if (themeImages != null) {
            ResourceDisplayUtils.displayBackGround(content, themeImages.getPopUpBackground(),
                    themeImages.getPopUpBackgroundAttr(), activity);
            if (!StringUtils.isEmpty(themeImages.getCloseIcon())) {
                ResourceDisplayUtils.displayImage(closeView, themeImages.getCloseIcon(), activity);
            }
        }

        final Dialog newDialog = new Dialog(activity);
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newDialog.setContentView(content);
        newDialog.setCanceledOnTouchOutside(false);
        if (newDialog.getWindow() != null) {
            newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The view that closed the popup is handed to the listener; back press hands the content.
        final View[] closedBy = {content};
        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closedBy[0] = view;
                newDialog.dismiss();
            }
        };
        closeView.setOnClickListener(closeClick);
        content.findViewById(R.id.helpPopupOk).setOnClickListener(closeClick);
        newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onClick(closedBy[0]);
                }
            }
        });
        dialog = newDialog;
        newDialog.show();

        if (!StringUtils.isEmpty(audio)) {
            playAudio(ResourceDisplayUtils.setAudio(activity, audio));
        }
        if (editKey != null && SharedPreferenceFactory.getDefaultSharedPreferences(activity)
                .getBoolean(SharedPreferenceKeys.editMode.toString(), false)) {
            EditGameUtils.enterEditModeClickEvents(new EditModeBuilder().withViewId(R.id.helpPopupText)
                            .withId(editKey).withEditModeType(EditModeType.text).add().build(),
                    gameConfig, new TreasureHuntSqlLiteAccess(activity).getCurrentScreenConfig(), activity, content);
        }
        // The key belongs to this popup only.
        editKey = null;
    }
}
