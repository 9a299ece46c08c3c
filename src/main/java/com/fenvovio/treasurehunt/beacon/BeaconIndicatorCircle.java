/*
 * Draws a beacon-distance ring over a three-layer radar background inside a view that is forced
 * square. init must run before layout or drawing, because onLayout and onDraw read the configs and
 * Context it stores. onMeasure fixes the square side that the other methods scale against.
 * onLayout tints the background rings once, and onDraw maps the radius from setRadius onto that
 * side.
 */
package com.fenvovio.treasurehunt.beacon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.ColorTool;
import com.fenvovio.treasurehunt.utils.StringUtils;

/**
 * Circle displaying beacon distance.
 */
public class BeaconIndicatorCircle extends ImageView {

    private Context context;
    /**
     * Stroke-only paint used for the distance ring; colour and width are set in init.
     */
    private Paint paint;
    private float radius;
    /**
     * Both hold the squared size that onMeasure stores, so they are equal once measuring is done.
     */
    private int width, height;
    private ScreenConfigDto screenDto;
    /**
     * Guards the one-time tinting in onLayout. It is set even when there is no background, so a
     * missing background is never retried.
     */
    private boolean updated;
    private GameConfigDto gameConfigDto;

    public BeaconIndicatorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
    }

    public void init(final Context context, final GameConfigDto gameConfigDto, final ScreenConfigDto screenDto) {
        this.screenDto = screenDto;
        this.gameConfigDto = gameConfigDto;
        this.context = context;

        int color;

        if(!StringUtils.isEmpty(gameConfigDto.getBeaconRadarDistanceIndicatorColor())) {
            String colourString = gameConfigDto.getBeaconRadarDistanceIndicatorColor();
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a
            // bad config colour fails init.
            color = Color.parseColor(colourString);
        } else {
            color = context.getResources().getColor(R.color.defaultRadarDistanceIndicatorColour);
        }

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // This is a width in pixels, so the ring is not scaled for screen density.
        paint.setStrokeWidth(4);
    }

    /**
     * This does not request a redraw itself. The new value appears on the next onDraw, and onDraw
     * schedules another draw every time it runs.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    private float translateToScreenRadius(float radius) {
        // Three beacon ranges map to the view's edge. For example, with a beacon range of 5 the
        // maximum is 15.
        float maximumBeaconRange = screenDto.getBeaconRange() * 3;

        float screenRadius;

        if (radius > maximumBeaconRange) {
            screenRadius = maximumBeaconRange;
        } else {
            screenRadius = radius;
        }

        // Any non-zero value up to 2, negatives included, becomes 2 so the ring stays visible.
        // Only exactly 0 draws a zero-size circle.
        if (screenRadius != 0 && screenRadius <= 2) {
            screenRadius = 2;
        }

        // The maximum maps to half the width. With a maximum of 15 and a width of 300, a radius of
        // 30 clamps to 150 px and a radius of 1 becomes 2, giving 20 px.
        return (screenRadius * width)/(2 * maximumBeaconRange);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(!updated) {
            updated = true;
            LayerDrawable layerDrawable = (LayerDrawable) getBackground();

            if (layerDrawable != null) {
                GradientDrawable innerCircle =
                        (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.inner_circle);
                GradientDrawable middleCircle =
                        (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.middle_circle);
                GradientDrawable outerCircle =
                        (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.outer_circle);

                int color;

                if(!StringUtils.isEmpty(gameConfigDto.getBeaconRadarColor())) {
                    String beaconRadarColorString =
                            gameConfigDto.getBeaconRadarColor();

                    color = Color.parseColor(beaconRadarColorString);
                } else {
                    color = context.getResources().getColor(R.color.defaultBeaconScannerColor);
                }

                // All three rings share one base colour with different alpha arguments: the inner
                // ring gets the highest value and the outer ring the lowest.
                int innerColor = ColorTool.adjustAlpha(color, 150);
                int middleColor = ColorTool.adjustAlpha(color, 110);
                int outerColor = ColorTool.adjustAlpha(color, 80);

                innerCircle.setColor(innerColor);
                middleCircle.setColor(middleColor);
                outerCircle.setColor(outerColor);

                // Layer 1 is inset by a third on each side and layer 2 by a sixth. With a width of
                // 300, that leaves circles of 100 px and 200 px inside the full-size layer 0.
                layerDrawable.setLayerInset(1, width / 3, width / 3, width / 3, width / 3);
                layerDrawable.setLayerInset(2, width / 6, width / 6, width / 6, width / 6);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(width / 2, height / 2, translateToScreenRadius(radius), paint);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // Both sides take the smaller measured side; for example, 400 by 300 becomes 300 by 300.
        if (width > height) {
            setMeasuredDimension(height, height);
        } else {
            setMeasuredDimension(width, width);
        }

        // These are re-read so that width and height hold the squared size rather than the first
        // measurement.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }
}
