/*
 * Overlay view that draws a crosshair in the screen centre and receives the target object's screen
 * position through updatePosition(). Each time the target's screen rectangle falls inside the
 * crosshair, a hit counter advances, at most once per 500 ms. The counter picks one of five frames
 * from the crosshair sprite sheet, and four hits end the game. After game over, onDraw asks the
 * activity to freeze the screen until 2 seconds have passed since the last accepted position
 * update, then to start a new game. While the target is off screen, a help arrow is drawn either
 * on a circle or on a box around the crosshair.
 */
package com.fenvovio.treasurehunt.catchme.v2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.beyondar.android.opengl.renderer.ObjectPositionCallBack;
import com.beyondar.android.util.math.geom.Point3;
import com.fenvovio.treasurehunt.constants.HelpArrowMovementType;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.GamingUtils;
import com.fenvovio.treasurehunt.utils.GamingUtils.LineSegment;
import com.fenvovio.treasurehunt.utils.GamingUtils.Point;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;

public class AugmentedView extends View implements ObjectPositionCallBack {

    private AugumentedRealityActivity augmentedActivity;

    /**
     * Crosshair bounds, set on the first draw; until then updatePosition skips hit checks.
     */
    private Rect targetPointerRect;

    /**
     * Canvas size from the latest draw; it stays zero before the first draw, so earlier angles are
     * measured from (0,0).
     */
    private int canvasWidth;

    private int canvasHeight;

    private boolean showHelpArrow;

    private boolean initMarkers = false;

    private Paint paint = new Paint();

    private Bitmap targetPointer;

    private Bitmap clippedTargetPointer;

    /**
     * Hit count from 0 to 4; it selects the sprite frame, and reaching 4 ends the game.
     */
    private int state = 0;

    private boolean isVisible;

    private Point3 objPosition;

    /**
     * The four edges of the box around the crosshair, in the order left, top, right, bottom; only
     * the square arrow placement uses them.
     */
    private LineSegment[] segments;

    private Bitmap helpArrow;

    private boolean gameOver;

    /**
     * Time of the last update accepted before game over; the 2-second freeze is measured from it.
     */
    private long previousTime;

    /**
     * Time of the last hit check, used to throttle checks to one per 500 ms.
     */
    private long lastAccessedTime = System.currentTimeMillis();

    /**
     * Direction to the target in degrees, or -1 until the first position update.
     */
    private float angle = -1;

    private String movementType;

    private boolean debug = false;

    private Rect screenRect = new Rect();

    private Rect targetObjectRect = null;

    public AugmentedView(AugumentedRealityActivity augmentedActivity,
                         ScreenConfigDto dto,
                         Bitmap targetPointer) {
        super(augmentedActivity);
        previousTime = System.currentTimeMillis();
        this.movementType = dto.getHelpPointerMovement();
        this.targetPointer = targetPointer;
        // The clipped frame must exist before the first onDraw, which reads its size.
        updateTargetPointer();
        helpArrow =
                ResourceDisplayUtils.getScaledBitMap(dto.getHelpPointerIcon(),
 augmentedActivity.getApplicationContext(), false);
        try {
            this.augmentedActivity = augmentedActivity;
        } catch (Exception ex) {
            augmentedActivity.handleError(ex);
        }
    }

    public void resetGame() {
        state = 0;
        angle = -1;
        showHelpArrow = false;
        gameOver = false;
        updateTargetPointer();
    }

    /**
     * Crops frame number `state` out of a horizontal sheet of five equal frames. Example: for a
     * 500-px-wide sheet at state 2, the crop starts at x = 200 and is 100 px wide.
     */
    public void updateTargetPointer() {
        clippedTargetPointer = Bitmap.createBitmap(targetPointer, (targetPointer.getWidth() / 5) * state,
                0,
                targetPointer.getWidth() / 5, targetPointer.getHeight(), null, false);
    }

    // call back to draw the target pointer and help arrow
    @Override protected void onDraw(Canvas canvas) {
        try {

            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();

            // Integer centring; for example, a 1080-px canvas and a 100-px frame give left = 490.
            int left = (canvas.getWidth() - clippedTargetPointer.getWidth()) / 2;
            int top = (canvas.getHeight() - clippedTargetPointer.getHeight()) / 2;

            // Draw crosshair
            canvas.drawBitmap(clippedTargetPointer, left, top, paint);

            // Runs once, on the first draw, so the crosshair rect, markers and edge segments keep
            // the canvas size seen then.
            if (!initMarkers) {
                targetPointerRect =
                        new Rect(left, top, left + clippedTargetPointer.getWidth(),
                                top + clippedTargetPointer.getHeight());
                augmentedActivity.initMarkers(canvas.getWidth(), canvas.getHeight());
                segments = determineLineSegmentsForPointer(canvas);
                screenRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                initMarkers = true;
            }

            // create help arrow
            if (showHelpArrow && targetObjectRect != null) {
                // The arrow appears only while the target's rect is not fully on screen or it was
                // reported off screen.
                if (!screenRect.contains(targetObjectRect) || !isVisible) {
                    if (HelpArrowMovementType.Circular.toString().equalsIgnoreCase(movementType)) {
                        drawHelpArrowCircle(canvas);
                    } else {
                        drawHelpArrowBitMapOnSquare(canvas);
                    }
                }
            }
            if (gameOver) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - previousTime) >= 2 * 1000) {  //2-secs
                    // play New Game
                    augmentedActivity.playNewGame();
                } else {
                    // freeze the screen.
                    augmentedActivity.freezeScreen();
                }
            }
        } catch (Exception ex) {
            augmentedActivity.handleError(ex);
        }
    }

    /**
     * Places the arrow on a circle whose radius is half the crosshair width plus half the arrow
     * width, just outside the crosshair, then centres the arrow bitmap on that point. Adding 180
     * turns the angle around; for example, angle 0 puts the arrow innerR pixels left of the screen
     * centre.
     */
    public void drawHelpArrowCircle(Canvas canvas) {
        paint.setColor(Color.WHITE);
        int pointerWidth = clippedTargetPointer.getWidth();
        int pointerHeight = clippedTargetPointer.getHeight();
        float innerR = (pointerWidth / 2.0F) + (helpArrow.getWidth() / 2.0F);

        float x = (float) (innerR * Math.cos(Math.toRadians(180 + angle)) + canvas.getWidth() / 2.0F);
        float y = (float) (innerR * Math.sin(Math.toRadians(180 + angle)) + canvas.getHeight() / 2.0F);

        Bitmap rotatedImageBitMap = ImageUtils.rotateImage(helpArrow, angle);
        canvas.drawBitmap(rotatedImageBitMap, x - (rotatedImageBitMap.getWidth() / 2.0F), y -
                (rotatedImageBitMap.getHeight() / 2.0F), paint);

        if (debug) {
            paint.setTextSize(20F);
            String angleStr = angle + " " + x + " " + y + " " + objPosition.z;

            canvas.drawText(angleStr, pointerWidth, pointerHeight, paint);

        }

    }

    /**
     * Takes a point one crosshair-width from the centre along the arrow angle, then finds where
     * the line from it to the centre crosses the box edges. The first edge that reports a crossing
     * wins, and the arrow's top-left corner is drawn there; if no edge is crossed, nothing is
     * drawn.
     */
    public void drawHelpArrowBitMapOnSquare(Canvas canvas) {
        paint.setColor(Color.WHITE);

        int pointerWidth = clippedTargetPointer.getWidth();
        int pointerHeight = clippedTargetPointer.getHeight();
        float innerR = clippedTargetPointer.getWidth();

        float x = (float) (innerR * Math.cos(Math.toRadians(180 + angle)) + canvas.getWidth() / 2.0F);
        float y = (float) (innerR * Math.sin(Math.toRadians(180 + angle)) + canvas.getHeight() / 2.0F);

        Point screenPixel = new Point(x, y);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        Point centerScreenPixel = new Point(width / 2, height / 2);

        Point resultPixel = null;

        for (int i = 0; i < segments.length; i++) {
            LineSegment segment = segments[i];

            resultPixel =
                    GamingUtils.getLineLineCollision(segment, new LineSegment(screenPixel, centerScreenPixel));

            if (resultPixel != null) {
                break;
            }
        }

        if (debug) {
            // Shows the angle mapped into the 0–360 range; for example, -90 prints as 270.
            String angleStr = ((angle < 0) ? (360 + angle) : (angle)) + " ";

            canvas.drawText(angleStr, pointerWidth, pointerHeight, paint);
            paint.setTextSize(20F);
        }

        //draw arrow bit map
        if (resultPixel != null) {
            Bitmap rotatedImageBitMap = ImageUtils.rotateImage(helpArrow, angle);
            canvas.drawBitmap(rotatedImageBitMap, resultPixel.x, resultPixel.y, paint);
        }
    }

    public LineSegment[] determineLineSegmentsForPointer(Canvas canvas) {
        // size of crosshair
        final int width = clippedTargetPointer.getWidth();
        final int height = clippedTargetPointer.getHeight();

        int left = (canvas.getWidth() - width) / 2;
        int top = (canvas.getHeight() - height) / 2;

        int helpArrowWidth = helpArrow.getWidth();
        int helpArrowHeight = helpArrow.getHeight();

        // The box is the crosshair widened by the arrow's width and height on the left and top
        // sides only.
        Rect outerRect = new Rect(left - helpArrowWidth, top - helpArrowHeight, left + width,
                top + height);

        return new LineSegment[] {
                new LineSegment(new Point(outerRect.left, outerRect.top),
                        new Point(outerRect.left, outerRect.bottom)), // Left Line
                new LineSegment(new Point(outerRect.left, outerRect.top),
                        new Point(outerRect.right, outerRect.top)), // Top Line
                new LineSegment(new Point(outerRect.right, outerRect.top),
                        new Point(outerRect.right, outerRect.bottom)), // Right Line
                new LineSegment(new Point(outerRect.left, outerRect.bottom),
                        new Point(outerRect.right, outerRect.bottom))}; // Bottom Line
    }

    /**
     * Returns the atan2 angle in degrees minus 180, plus another 180 when the target is off
     * screen. Example: a target straight right of the centre gives atan2 = 0, so the result is
     * -180 when visible and 0 when not.
     */
    public float getAngleOfLineBetweenTwoPoints(Point3 location1, Point3 location2) {
        float xDiff = location2.x - location1.x;
        float yDiff = location2.y - location1.y;

        double yOther = isVisible ? 0 : 180;
        return (float) (yOther + (-1 * (180 - Math.toDegrees(Math.atan2(yDiff, xDiff)))));
    }

    public void showHelpArrow(boolean showHelpArrow) {
        this.showHelpArrow = showHelpArrow;
    }

    @Override
    public void updatePosition(Rect rectOfObject, float[] position, boolean inScreen) {
        // Once the game is over, updates are ignored, so the angle, state and timestamps stay
        // frozen until resetGame().
        if (gameOver) {
            return;
        }
        this.isVisible = inScreen;
        this.targetObjectRect = rectOfObject;
        this.objPosition = new Point3(position[0], position[1], position[2]);
        Point3 point = new Point3(canvasWidth / 2, canvasHeight / 2, 0);
        angle = getAngleOfLineBetweenTwoPoints(point, objPosition);

        if (inScreen) {
            long currentTime = System.currentTimeMillis();
            // With this throttle, four hits take at least about 1.5 s of keeping the target in the
            // crosshair.
            if ((currentTime - lastAccessedTime) > 500) {
                if (targetPointerRect != null) {
                    if (targetPointerRect.contains(rectOfObject)) {
                        state++;
                        if (state == 4) {
                            gameOver = true;
                        }
                        updateTargetPointer();
                    }
                    // The throttle restarts after every check, even one where the target was
                    // outside the crosshair.
                    lastAccessedTime = currentTime;
                }
            }
        }

        // Refreshed on every accepted update; the update that sets gameOver therefore starts the
        // 2-second freeze.
        previousTime = System.currentTimeMillis();
    }


}
