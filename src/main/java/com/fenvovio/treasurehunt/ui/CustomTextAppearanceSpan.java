/*
 * Adds a start and an end position to the platform text-appearance span. Callers set them at
 * construction and can read or change them later, but the span never uses them when styling text.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;

public class CustomTextAppearanceSpan extends TextAppearanceSpan {

    private int mStart;
    private int mEnd;

    public CustomTextAppearanceSpan(String family, int style, int textSize, ColorStateList color, ColorStateList linkColor, int start, int end) {
        super(family, style, textSize, color, linkColor);
        mStart = start;
        mEnd = end;
    }

    public void setEnd(int end) {
        this.mEnd = end;
    }

    public void setStart(int start) {
        this.mStart = start;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getStart() {
        return mStart;
    }
}
