/*
 * Draws every key of the attached keyboard itself instead of using KeyboardView's own key drawing:
 * an optional keyboard background from a KeyboardConfig, then each key as a bordered TextDrawable
 * rectangle, with an icon scaled on top when the key has one. Colors and images come from the
 * config when set and otherwise fall back to a transparent fill with white text and border. Codes
 * placed in the list through add are drawn with a dark translucent fill until remove or clear
 * takes them out.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.KeyboardConfig;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomKeyboardView extends KeyboardView {


    /**
     * Codes currently highlighted; the same code may appear more than once, and each add needs its
     * own remove.
     */
    private List<Integer> codes = new ArrayList<>();
    private Context context;
    private DisplayMetrics metrics;
    private Paint paint;
    private KeyboardConfig keyboardConfig;
    private int keyFont;
    private boolean richtext;
    /**
     * The background height is the first key's height times this count, so it should be set to the
     * keyboard's row count before drawing with a configured background.
     */
    private int noOfRows;

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.paint = new Paint();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        keyFont = (int) context.getResources().getDimension(R.dimen.custom_keyboard_key_font_size);
    }

    public void setRichtext(boolean richtext) {
        this.richtext = richtext;
    }

    public void setNoOfRows(int noOfRows) {
        this.noOfRows = noOfRows;
    }

    /**
     * The float dimension is truncated to whole pixels.
     */
    public void setfont(float dimension) {
        this.keyFont = (int) dimension;
    }


    @Override
    public void onDraw(Canvas canvas) {
        List<Key> keys = getKeyboard().getKeys();
        if (keyboardConfig != null) {
            if (!StringUtils.isEmpty(keyboardConfig.getKeyboardBackgroundImage())) {
                Bitmap background = ResourceDisplayUtils.getBitMap(keyboardConfig.getKeyboardBackgroundImage(), context);
                // Scaled to the display width and key height times noOfRows; taking the first key
                // requires the keyboard to have at least one key.
                background = Bitmap.createScaledBitmap(background, metrics.widthPixels, keys.iterator().next().height * noOfRows, false);
                canvas.drawBitmap(background, 0, 0, paint);
            } else {
                String keyboardBackgroundColor = keyboardConfig.getKeyboardBackgroundColor();
                if (!StringUtils.isEmpty(keyboardBackgroundColor)) {
                    TextDrawable buildRect = TextDrawable.builder()
                            .buildRect("", Color.parseColor(keyboardBackgroundColor));
                    buildRect.setBounds(0, 0, metrics.widthPixels, keys.iterator().next().height * noOfRows);
                    buildRect.draw(canvas);
                }
            }
        }
        for (Key k : keys) {
            if (k.icon == null) {
                drawKeyOnCanvas(canvas, k, k.label + "");
            } else {
                // Icon keys still get the fill and border drawn first with an empty label, so the
                // icon sits on the same key face as text keys.
                drawKeyOnCanvas(canvas, k, "");
                drawKeyIconOnCanvas(canvas, k);
            }
        }

    }

    private void drawKeyIconOnCanvas(Canvas canvas, Key k) {
        Bitmap icon = ((BitmapDrawable) k.icon).getBitmap();

        // Fits the icon inside the key while keeping its aspect ratio: a 50x50 icon in a 200x100
        // key gives ratio min(4, 2) = 2, so it is drawn 100x100 and centered.
        double ratio = Math.min(k.width / (icon.getWidth() * 1d), k.height / (icon.getHeight() * 1d));
        icon = Bitmap.createScaledBitmap(icon, (int) (icon.getWidth() * ratio), (int) (icon.getHeight() * ratio), false);
        canvas.drawBitmap(icon, k.x + (k.width / 2) - (icon.getWidth() / 2), k.y + k.height / 2 - icon.getHeight() / 2, paint);

    }

    private void drawKeyOnCanvas(Canvas canvas, Key k, String label) {
        int keyBoardBackGroundColor = Color.TRANSPARENT;
        int keyTextColor = Color.WHITE;
        int keyBoardBorderColor = Color.WHITE;
        if (keyboardConfig != null) {
            // A key background image is drawn under the rectangle, whose fill then stays
            // transparent unless the key is highlighted; a key background color is used only when
            // no image is set.
            if (!StringUtils.isEmpty(keyboardConfig.getKeyBackgroundImage())) {
                Bitmap keyBg = ResourceDisplayUtils.getBitMap(keyboardConfig.getKeyBackgroundImage(), context);
                keyBg = Bitmap.createScaledBitmap(keyBg, k.width, k.height, false);
                canvas.drawBitmap(keyBg, k.x, k.y, paint);
            } else if (!StringUtils.isEmpty(keyboardConfig.getKeyBackgroundColor())) {
                // Config color strings must be in a form Color.parseColor accepts, or it throws
                // IllegalArgumentException while drawing.
                keyBoardBackGroundColor = Color.parseColor(keyboardConfig.getKeyBackgroundColor());
            }
            if (!StringUtils.isEmpty(keyboardConfig.getKeyBorderColor())) {
                keyBoardBorderColor = Color.parseColor(keyboardConfig.getKeyBorderColor());
            }
            if (!StringUtils.isEmpty(keyboardConfig.getKeyTextColor())) {
                keyTextColor = Color.parseColor(keyboardConfig.getKeyTextColor());
            }

        }

        // Highlighted codes override any configured fill with a dark translucent color.
        int fillColor = (codes.contains(k.codes[0])) ? Color.parseColor("#88000000") : keyBoardBackGroundColor;


        TextView tempTv = new TextView(context);
        UiUtils.setHtmlText(label, tempTv, null);
        TextDrawable buildRect = TextDrawable.builder().beginConfig().withBorder(2).bold()
                .textColor(keyTextColor)
                .fontSize(keyFont)
                .richText(richtext, context)
                .toUpperCase()
                .borderColor(keyBoardBorderColor)
                .endConfig()
                .buildRect(label, fillColor);
        buildRect.setBounds(k.x, k.y, k.x + k.width, k.y + k.height);
        buildRect.draw(canvas);
    }

    public void setKeyBoardConfig(KeyboardConfig keyboardConfig) {
        this.keyboardConfig = keyboardConfig;

    }

    public void add(Integer primaryCode) {
        codes.add(primaryCode);

    }

    public void remove(Integer primaryCode) {
        // Passing an Integer selects List.remove(Object), so this removes the first matching code
        // value rather than the element at that index.
        codes.remove(primaryCode);


    }

    public void clear() {
        codes.clear();

    }

}
