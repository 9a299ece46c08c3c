/*
 * Wraps the view handed to setView in a RelativeLayout together with an invisible white TextView
 * pinned to the right edge, and passes that wrapper to ProgressDialog instead of the view itself.
 * After the first layout pass a one-time listener moves the TextView near the bottom of the
 * wrapped view, using two dimension resources as margins. getView returns that TextView so callers
 * can fill and show it.
 */
package com.fenvovio.treasurehunt.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;

public class CustomProgressDialog extends ProgressDialog {
    private Context context;
    private RelativeLayout.LayoutParams params;
    private TextView tv;

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public CustomProgressDialog(Context context) {
        super(context);
        this.context = context;

    }

    @Override
    public void setView(View view) {
        RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout layout = new RelativeLayout(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(view);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.setId(2);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setLayoutParams(params);
        tv.setVisibility(View.INVISIBLE);
        layout.addView(tv);
        mainLayout.addView(layout);
        // Runs after layout because the wrapped view's height is zero until it has been measured;
        // the listener removes itself so the margins are set once.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() { // wait for
                    // first layout

                    @Override
                    public void onGlobalLayout() {
                        int bottomOfProgressbar = view.getHeight();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv
                                .getLayoutParams();
                        // The top margin is the wrapped view's height less the height-margin
                        // dimension, placing the text that many pixels above the view's bottom
                        // edge.
                        layoutParams.topMargin = bottomOfProgressbar - (int) context.getResources().getDimension(R.dimen.prgress_bar_height_margin);
                        layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.prgress_bar_width_margin);
                        tv.setLayoutParams(layoutParams);
                        // Reassigning the view's own params requests a fresh layout so the new
                        // text margins take effect.
                        view.setLayoutParams(view.getLayoutParams());
                        mainLayout.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                    }
                });
        super.setView(mainLayout);
    }

    /**
     * Returns the overlay TextView, not the dialog's content view; it is null until setView has
     * run.
     */
    public TextView getView() {

        return tv;
    }
}
