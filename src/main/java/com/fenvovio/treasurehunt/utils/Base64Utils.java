package com.fenvovio.treasurehunt.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Base64 encoding of images for upload.
 */
public class Base64Utils {

    /**
     * The bitmap compressed as PNG and encoded as Base64 without line breaks.
     */
    public static String encodeToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
