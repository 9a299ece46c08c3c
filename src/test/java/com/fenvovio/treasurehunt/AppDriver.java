package com.fenvovio.treasurehunt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.net.Uri;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.service.EmailService;
import com.fenvovio.treasurehunt.service.ScoringService;
import com.fenvovio.treasurehunt.service.StatisticsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric for the start command and the tests: the stand-in game server,
 * GPS, permissions, and waiting for the background threads that answer on the main looper.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the stand-in game server with the sample data, on the port of url_production_server. */
    public static GameServer startServer() throws Exception {
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_production_server)).getPort();
        GameServer server = new GameServer(port, new File("stubs/server/data"));
        server.start();
        return server;
    }

    /**
     * Gives each upload service a fresh upload task. The tasks are static, so one that an earlier
     * test left unfinished (RUNNING, its result never delivered) would block every later upload.
     */
    public static void resetUploads() throws Exception {
        resetTask(ScoringService.class, "sendScore");
        resetTask(StatisticsService.class, "sendGameStatistics");
        resetTask(EmailService.class, "sendMail");
    }

    private static void resetTask(Class<?> service, String name) throws Exception {
        Field task = service.getDeclaredField(name);
        task.setAccessible(true);
        Constructor<?> constructor = task.getType().getDeclaredConstructor();
        constructor.setAccessible(true);
        task.set(null, constructor.newInstance());
    }

    /** Turns GPS on and grants the location permission, as a player does at the first start. */
    public static void allowLocation() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Reports a GPS fix to the location listeners. */
    public static void giveFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads get up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The showing alert dialog with the given title or message, or null. */
    public static AlertDialog dialog(CharSequence titleOrMessage) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                if (String.valueOf(titleOrMessage).equals(String.valueOf(shadow.getTitle()))
                        || String.valueOf(titleOrMessage).equals(String.valueOf(shadow.getMessage()))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /** Clicks a button of a dialog and runs what it posts. */
    public static void click(AlertDialog dialog, int whichButton) {
        dialog.getButton(whichButton).performClick();
        idle();
    }

    /**
     * Draws the activity's content once, as the screen does on each frame: Robolectric lays views
     * out but never draws them, and some screens do their work in onDraw.
     */
    public static void drawFrame(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        Bitmap frame = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(frame));
    }

    /** The texts of the visible TextViews of the activity, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Prepares the storage a camera photo goes through: a MediaStore that takes file paths, and
     * FileProvider roots of this test's folders (FileProvider keeps the roots it first saw, and
     * each Robolectric test has new folders).
     */
    public static LegacyMediaStore cameraStorage() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's MediaStore as an app with legacy storage (targetSdk 29) sees it: it takes the
     * file path in _data, which Robolectric's SDK 35 media provider refuses.
     */
    public static class LegacyMediaStore extends NoOpProvider {
        String added;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added = values.getAsString(MediaStore.Images.Media.DATA);
            return Uri.withAppendedPath(uri, "1");
        }
    }

    /** Content provider answering nothing. */
    public static class NoOpProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
