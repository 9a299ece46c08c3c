package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Locale;

/**
 * Drawable that fills its bounds with a colour, optionally draws a border (a uniform stroke or
 * separate widths per side) and a centred text, plain or HTML. Built with
 * {@code TextDrawable.builder().beginConfig()...endConfig().buildRect(text, color)}.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final boolean richText;
    private final float density;
    private final int fontSize;
    private final int borderThickness;
    private final Rect border;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder) {
        text = builder.upperCase && builder.text != null
                ? builder.text.toUpperCase(Locale.getDefault()) : builder.text;
        richText = builder.richText;
        density = builder.context != null ? builder.context.getResources().getDisplayMetrics().density : 1f;
        fontSize = builder.fontSize;
        borderThickness = builder.borderThickness;
        border = builder.border;

        fillPaint.setColor(builder.color);
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(builder.borderColor);
        borderPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textPaint.density = density;
    }

    /** Returns a new builder. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, fillPaint);
        drawBorder(canvas, bounds);
        if (text != null && text.length() > 0) {
            // Without a configured size the text takes half the smaller side.
            float size = fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f;
            textPaint.setTextSize(size);
            if (richText) {
                drawRichText(canvas, bounds);
            } else {
                float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
            }
        }
    }

    private void drawBorder(Canvas canvas, Rect bounds) {
        if (border != null) {
            // Each side of the border rect is the width of the band drawn along that edge.
            canvas.drawRect(bounds.left, bounds.top, bounds.left + border.left, bounds.bottom, borderPaint);
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + border.top, borderPaint);
            canvas.drawRect(bounds.right - border.right, bounds.top, bounds.right, bounds.bottom, borderPaint);
            canvas.drawRect(bounds.left, bounds.bottom - border.bottom, bounds.right, bounds.bottom, borderPaint);
        } else if (borderThickness > 0) {
            Paint stroke = new Paint(borderPaint);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(borderThickness);
            RectF rect = new RectF(bounds);
            rect.inset(borderThickness / 2f, borderThickness / 2f);
            canvas.drawRect(rect, stroke);
        }
    }

    @SuppressWarnings("deprecation")
    private void drawRichText(Canvas canvas, Rect bounds) {
        CharSequence html = Html.fromHtml(text);
        textPaint.setTextAlign(Paint.Align.LEFT);
        StaticLayout layout = new StaticLayout(html, textPaint, Math.max(bounds.width(), 1),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        canvas.translate(bounds.left, bounds.exactCenterY() - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Fluent configuration of a {@link TextDrawable}. Every configuration method returns the
     * builder; {@link #buildRect(String, int)} creates the drawable.
     */
    public static class Builder {

        private String text;
        private int color;
        private int textColor = Color.WHITE;
        private int borderColor = Color.BLACK;
        private int borderThickness;
        private Rect border;
        private int fontSize = -1;
        private boolean bold;
        private boolean upperCase;
        private boolean richText;
        private Context context;

        private Builder() {
        }

        /** Starts the configuration block. */
        public Builder beginConfig() {
            return this;
        }

        /** Ends the configuration block. */
        public Builder endConfig() {
            return this;
        }

        /** Uniform border stroke width in pixels. */
        public Builder withBorder(int thickness) {
            this.borderThickness = thickness;
            return this;
        }

        /** Border band widths per side (left, top, right, bottom), used instead of the stroke. */
        public Builder border(Rect border) {
            this.border = border;
            return this;
        }

        /** Colour of the border. */
        public Builder borderColor(int color) {
            this.borderColor = color;
            return this;
        }

        /** Colour of the text. */
        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /** Text size in pixels. */
        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        /** Draws the text in bold. */
        public Builder bold() {
            this.bold = true;
            return this;
        }

        /** Draws the text in upper case. */
        public Builder toUpperCase() {
            this.upperCase = true;
            return this;
        }

        /**
         * When richText is true the text is read as HTML; the context gives the screen density
         * for the text layout.
         */
        public Builder richText(boolean richText, Context context) {
            this.richText = richText;
            this.context = context;
            return this;
        }

        /**
         * Creates a rectangle drawable with the given text and fill colour.
         */
        public TextDrawable buildRect(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
