package com.fenvovio.treasurehunt.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Bitmap helpers: resize, rotate, circle crop, EXIF orientation and rotation animation.
 */
public class ImageUtils {

    /** Duration of one compass rotation step in milliseconds. */
    private static final long ROTATION_DURATION = 210;

    /**
     * The bitmap scaled (with filtering) to newWidth x newHeight.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The bitmap rotated clockwise by angle degrees.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A square bitmap with the centre of the source cropped to a circle; outside the circle is
     * transparent. Null (no picture, e.g. a player without a profile image) gives null.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The bitmap turned upright according to the EXIF orientation of the file at fileUri; the
     * bitmap itself when the file has no rotation or its EXIF data cannot be read.
     */
    public static Bitmap getExifAdjustedImage(Bitmap bitmap, Uri fileUri) {
        try {
            int orientation = new ExifInterface(fileUri.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            Log.w("ImageUtils", "No EXIF data for " + fileUri, e);
            return bitmap;
        }
    }

    /**
     * Animates imageView from fromDegrees to toDegrees around its centre and keeps the end
     * rotation.
     */
    public static void rotateImageWithAnimation(float fromDegrees, float toDegrees, ImageView imageView) {
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ROTATION_DURATION);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }
}
