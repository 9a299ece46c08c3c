package com.fenvovio.treasurehunt.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;

/**
 * Static helpers that apply the game's text styles to the text views of a screen. A style of the
 * GameConfigDto (informationTextStyle, adTextStyle, buttonTextStyle, clueBagTextStyle, textStyle)
 * is an html template in which "$text" stands for the text, e.g.
 * "&lt;font face='avenir' color='#ffffff'&gt;$text&lt;/font&gt;".
 */
public class FontUtils {

    /**
     * Ad screen text (adTextStyle) in the view with the given id.
     */
    public static void setAdTextStyle(Activity activity, GameConfigDto gameConfig, String text, int viewId) {
        apply((TextView) activity.findViewById(viewId), text, gameConfig.getAdTextStyle(), gameConfig);
    }

    /**
     * Button text (buttonTextStyle) in the view with the given id.
     */
    public static void setButtonTextStyle(Activity activity, GameConfigDto gameConfig, String text, int viewId) {
        apply((TextView) activity.findViewById(viewId), text, gameConfig.getButtonTextStyle(), gameConfig);
    }

    /**
     * Clue bag text (clueBagTextStyle) in the given view.
     */
    public static void setClueBagTextStyle(Context context, GameConfigDto gameConfig, String text, TextView textView) {
        apply(textView, text, gameConfig.getClueBagTextStyle(), gameConfig);
    }

    /**
     * Information text (informationTextStyle) in the given view.
     */
    public static void setInformationTextStyle(GameConfigDto gameConfig, String text, TextView textView) {
        apply(textView, text, gameConfig.getInformationTextStyle(), gameConfig);
    }

    /**
     * Information text (informationTextStyle) in the view with the given id.
     */
    public static void setInformationTextStyle(Activity activity, GameConfigDto gameConfig, String text, int viewId) {
        setInformationTextStyle(gameConfig, text, (TextView) activity.findViewById(viewId));
    }

    /**
     * Header text (the game's textStyle) in the given view.
     */
    public static void setInstructionHeaderTextStyle(GameConfigDto gameConfig, String text, TextView textView) {
        apply(textView, text, gameConfig.getTextStyle(), gameConfig);
    }

    /**
     * The screen's instruction header (the game's textStyle) in the view with the given id.
     */
    public static void setInstructionHeaderTextStyle(Activity activity, GameConfigDto gameConfig, ScreenConfigDto dto, int viewId) {
        setInstructionHeaderTextStyle(gameConfig, dto.getInstructionHeader(), (TextView) activity.findViewById(viewId));
    }

    /**
     * Text box colour, font and size (textboxTextColor, textboxTextFont, textboxTextSize in sp)
     * on the given fields.
     */
    public static void setEditTextFont(Context context, GameConfigDto gameConfig, EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (editText == null) {
                continue;
            }
            if (!StringUtils.isEmpty(gameConfig.getTextboxTextColor())) {
                try {
                    editText.setTextColor(Color.parseColor(gameConfig.getTextboxTextColor().trim()));
                } catch (IllegalArgumentException e) {
                    // not a colour: keep the layout's colour
                }
            }
            UiUtils.setCustomFont(editText, context, gameConfig.getTextboxTextFont());
            if (!StringUtils.isEmpty(gameConfig.getTextboxTextSize())) {
                try {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(gameConfig.getTextboxTextSize().trim()));
                } catch (NumberFormatException e) {
                    // not a number: keep the layout's size
                }
            }
        }
    }

    private static void apply(TextView textView, String text, String style, GameConfigDto gameConfig) {
        if (textView == null) {
            return;
        }
        // only a template is applied here; a style without "$text" leaves the text plain
        String template = style != null && style.contains("$text") ? style : null;
        UiUtils.setHtmlText(textView, text, template, gameConfig);
    }
}
