/*
 * Keeps a GridView from laying out and redrawing when a child is brought to front, by setting a
 * flag around the superclass call that the requestLayout and invalidate overrides check.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that suppresses layout and invalidate requests while a child is
 * being brought to front.
 */
public class CustomGridView extends GridView {

    private boolean disableRequestLayout;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bringChildToFront(View child) {
        // ViewGroup.bringChildToFront itself calls requestLayout and invalidate, so the flag must
        // be set before and cleared after the call to swallow exactly those requests while later
        // ones pass.
        disableRequestLayout = true;
        super.bringChildToFront(child);
        disableRequestLayout = false;
    }

    @Override
    public void requestLayout() {
        if (!disableRequestLayout) {
            super.requestLayout();
        }
    }

    @Override
    public void invalidate() {
        if (!disableRequestLayout) {
            super.invalidate();
        }
    }
}
