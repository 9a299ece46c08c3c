package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for captured images and HTML assets. Image files live in the app's external files
 * directory (internal files directory when there is no external storage), which the FileProvider
 * paths cover.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Creates an empty file with the given name in the image directory, replacing an existing
     * one. If creation fails the returned file does not exist.
     */
    public static File createNewFile(Context context, String fileName) {
        File file = openFile(context, fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Cannot create " + file, e);
        }
        return file;
    }

    /**
     * The file with the given name in the image directory (not created).
     */
    public static File openFile(Context context, String fileName) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, fileName);
    }

    /**
     * Writes the bitmap to file as PNG; a write failure is logged.
     */
    public static void saveImageToFile(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close " + file, e);
                }
            }
        }
    }

    /**
     * Copies the bytes of one file into another; a failure is logged.
     */
    public static void copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy " + from + " to " + to, e);
        }
    }

    /**
     * File-system path of a file or MediaStore content Uri, or null when it cannot be resolved.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Text of an asset file read as UTF-8.
     */
    public static String loadAssetTextAsString(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read asset " + assetName, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close asset " + assetName, e);
                }
            }
        }
    }
}
