/*
 * Walks the app from launch through the language screen and the splash screen to the game list,
 * printing the class name and visible texts of each screen reached. The server from AppDriver runs
 * for the whole walk and is stopped in the finally block even when a step throws.
 */
package com.fenvovio.treasurehunt;

import com.fenvovio.treasurehunt.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the stand-in game server, then the launcher under Robolectric,
 * printing each screen it reaches until the game list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = AppDriver.startServer();
        try {
            AppDriver.allowLocation();
            final ChooseLanguageActivity language = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
            // The language screen is printed only once its root container is shown.
            AppDriver.waitFor(() -> language.findViewById(R.id.allParentContainer).isShown());
            show(language);
            // Continuing as a guest makes the language screen start the splash screen, which
            // follow then returns.
            language.findViewById(R.id.guestLoginButton).performClick();

            SplashScreenActivity splash = AppDriver.follow(language, SplashScreenActivity.class);
            show(splash);
            // Advances the main looper clock by 8 seconds so the splash screen's delayed start
            // runs before a fix exists.
            ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
            // Once this fix at 48.8584, 2.2945 arrives, the splash starts its next screen, which
            // the wait below detects.
            AppDriver.giveFix(48.8584, 2.2945);
            AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

            GameSelectActivity games = AppDriver.follow(splash, GameSelectActivity.class);
            // Idles so pending work on the game list settles before its texts are printed.
            AppDriver.idle();
            show(games);
        } finally {
            server.stop();
        }
    }

    /**
     * Prints "== " and the class's simple name, then each visible text on its own line indented by
     * three spaces.
     */
    private static void show(android.app.Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(activity)) {
            System.out.println("   " + text);
        }
    }
}
