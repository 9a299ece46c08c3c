package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Access to the downloaded game resources in the disk cache, and the app version. Its public
 * methods are also called by reflection from TreasureHuntContentProvider.
 */
public class ResourceUtils {

    /** Folder of the current game's media (unzipped Image/Audio/Video.zip and game.kml). */
    private static final String GAME_MEDIA_FOLDER = "treasurehunt";

    /** Folder of images fetched by URL (ResourceDisplayUtils.getCachedFile). */
    private static final String FETCHED_IMAGES_FOLDER = "treasurehunt_images";

    private final Context context;

    public ResourceUtils(Context context) {
        this.context = context;
    }

    /**
     * The versionName of the installed app.
     */
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Path of a cache folder, created if missing and always ending with a separator.
     * false: the game media folder, &lt;external cache dir, or cache dir&gt;/treasurehunt/;
     * true: the folder of images fetched by URL, &lt;same base&gt;/treasurehunt_images/.
     */
    public String getDiskCacheDir(boolean fetchedImages) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, fetchedImages ? FETCHED_IMAGES_FOLDER : GAME_MEDIA_FOLDER);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Opens the game media file with the given (lower-case) name.
     *
     * @throws FileNotFoundException when the game has no such file
     */
    public FileInputStream getInputStream(String fileName) throws FileNotFoundException {
        return new FileInputStream(new File(getDiskCacheDir(false), fileName));
    }

    /**
     * File Uri of a game audio or video file; the name is lower-cased like the stored files.
     */
    public Uri getAudioUri(String fileName) {
        return Uri.fromFile(new File(getDiskCacheDir(false), fileName.toLowerCase(Locale.getDefault())));
    }
}
