/*
 * Colors the text it covers by setting the TextPaint color to one fixed value, and carries a start
 * and end offset that can be changed after creation. Only the color goes into a Parcel:
 * writeToParcel writes it and the Parcel constructor reads it back, so a restored span has start
 * and end of zero.
 */
package com.fenvovio.treasurehunt.ui;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class CustomForegroundColorSpan extends CharacterStyle
        implements UpdateAppearance, ParcelableSpan {
    /**
     * Returned as the span type id, and the internal variants at the end delegate to this same id
     * and to the same parcel writer.
     */
    private static final int FOREGROUND_COLOR_SPAN = 2;
    private final int mColor;
    private int mEnd;
    private int mStart;

    public void setEnd(int end) {
        this.mEnd = end;
    }

    public void setStart(int start) {
        this.mStart = start;
    }

    public int getEnd() {
        return this.mEnd;
    }

    public int getStart() {
        return this.mStart;
    }

    public CustomForegroundColorSpan(int color, int start, int end) {
        this.mColor = color;
        this.mEnd = end;
        this.mStart = start;
    }

    public CustomForegroundColorSpan(Parcel src) {
        this.mColor = src.readInt();
    }

    public int getSpanTypeId() {
        return FOREGROUND_COLOR_SPAN;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mColor);
    }

    public int getForegroundColor() {
        return this.mColor;
    }

    public void updateDrawState(TextPaint ds) {
        ds.setColor(this.mColor);
    }

    public int getSpanTypeIdInternal() {
        return this.getSpanTypeId();
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }
}
