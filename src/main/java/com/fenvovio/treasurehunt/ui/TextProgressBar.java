package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Progress bar that draws a text (for example the percentage) centred over the bar.
 */
public class TextProgressBar extends ProgressBar {

    /** Text size in scaled pixels. */
    private static final float TEXT_SIZE_SP = 12;

    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context) {
        super(context);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline is moved down by half the glyph height so the text is centred vertically.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }

    /**
     * Sets the text drawn over the bar; null shows nothing.
     */
    public synchronized void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    /**
     * Sets the colour of the text drawn over the bar.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }
}
