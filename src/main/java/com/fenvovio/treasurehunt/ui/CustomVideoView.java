/*
 * A VideoView that reshapes its measured size to the screen and tells an optional listener when
 * playback is started or paused through it. After the normal measurement, portrait rotation
 * stretches the view to full screen width and caps its height above a bottom band. Other rotations
 * scale the view to fit the screen while keeping the aspect ratio.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.VideoView;

import com.fenvovio.treasurehunt.utils.UiUtils;

public class CustomVideoView extends VideoView
{

    /**
     * Height in dp kept free at the bottom of the screen in portrait; it is converted to pixels on
     * each measure.
     */
    private static final int TAB_BAR_HEIGHT = 100;

    public interface PlayPauseListener
    {
        void onVideoPlay();

        void onVideoPause();
    }

    private PlayPauseListener mListener;

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomVideoView(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Skips adjustment before the video size is known, which also avoids dividing by a zero
        // width.
        if (width == 0 || height == 0)
            return;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int orientation = wm.getDefaultDisplay().getOrientation();


        DisplayMetrics metrics = UiUtils.getDisplayMetric(getContext());
        int displayHeight = metrics.heightPixels - UiUtils.convertDpToPixels(TAB_BAR_HEIGHT, getContext());
        if (orientation == Surface.ROTATION_0) {
            if (width < metrics.widthPixels) {
                // Scales height by the same factor as width. For example, 540x300 on a
                // 1080-pixel-wide screen becomes 1080x600, and the height is then capped to the
                // display height.
                height = height * metrics.widthPixels / width;
                width = metrics.widthPixels;
            }

            if (height > displayHeight)
                height = displayHeight;
        } else
        {
            // Landscape orientation
            // Calculate the width and height of the video view when the video is scaled to fit the view
            // while maintaining its aspect ratio
            double scale = Math.min(metrics.widthPixels / (float) width, metrics.heightPixels / (float) height);
            width = (int) (width * scale);
            height = (int) (height * scale);
        }

        setMeasuredDimension(width, height);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.mListener = listener;
    }

    @Override
    public void pause() {
        // The listener fires after the underlying call, and only for calls made through these two
        // methods.
        super.pause();
        if (mListener != null) {
            mListener.onVideoPause();
        }
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onVideoPlay();
        }
    }

}
