/*
 * Plays the puzzle levels of game 400 under Robolectric and checks each outcome. The @Before step
 * loads the game JSON and copies its media into the disk cache. It registers every sound with
 * ShadowMediaPlayer and stores the game rows through the app's own database helper. Each test
 * opens a level by calling ScreenManager.moveToSpecificLevel from a blank host activity, then uses
 * AppDriver.follow to build the activity that was started. Answers are given as synthetic touches,
 * grid clicks, keyboard presses or a drag event. Results are read from the stored scores and
 * attempt counts, the latest dialog's help text, and the media players recorded by the create
 * listener.
 */
package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.HotSpotLocation;
import com.fenvovio.treasurehunt.dto.ImageAttributesDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The puzzle levels of the sample game 400, each opened through ScreenManager as the level flow
 * does: right answers score, play the theme's right-answer sound and open the next level; wrong
 * answers count an attempt and show the failure text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleLevelsTest {

    /**
     * Shared by the database access, resource and UI helpers, so they all see the same Robolectric
     * database and cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in storeGame, in creation order; assertRight and the
     * dev-mode quiz test scan it to see which sounds were used.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Set only when the audio folder holds right.wav. assertRight and the dev-mode quiz test call
     * equals on it, so they need that file to be present.
     */
    private DataSource rightAnswerSound;

    /** Stores game 400 and its media as the download does (game id, game rows, unzipped media). */
    @Before
    public void storeGame() throws Exception {
        // Each parse yields a new object, so the tests that edit a level before storing it again
        // cannot affect other tests.
        GameConfigDto game = new Gson().fromJson(new FileReader("stubs/server/data/game_400.json"), GameConfigDto.class);
        File cache = new File(new ResourceUtils(app).getDiskCacheDir(false));
        for (String kind : new String[]{"Image", "Audio"}) {
            // listFiles returns null for a missing folder, and this loop would then throw, so the
            // stub media folders must exist.
            for (File file : new File("stubs/server/data/media/400/" + kind).listFiles()) {
                File copy = new File(cache, file.getName());
                // REPLACE_EXISTING lets this setup run before every test even when an earlier copy
                // is still in the cache.
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (kind.equals("Audio")) {
                    DataSource sound = DataSource.toDataSource(app, Uri.fromFile(copy));
                    // ShadowMediaPlayer only prepares data sources that have registered media
                    // info; this gives each sound a 100 ms duration and no preparation delay, so
                    // playback can finish within the looper idles the tests use.
                    ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(100, 0));
                    // Kept so assertions can tell a right-answer player apart from other sounds by
                    // comparing data sources.
                    if (file.getName().equals("right.wav")) {
                        rightAnswerSound = sound;
                    }
                }
            }
        }
        // The listener runs as each player is created, before it plays, so later checks can read
        // every player's data source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        UiUtils.saveGameId(game, app);
        // The game rows are stored after the media is in place; tests that edit the game call this
        // again, replacing the stored config.
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
    }

    @Test
    public void quizTakesTheTileAtTheAnswerPosition() {
        QuizActivity quiz = openLevel("1", QuizActivity.class);
        // The clue-bag button of the quiz footer opens the clue bag.
        quiz.findViewById(R.id.commonFooterBagOfClues).performClick();
        // The clue bag is only checked as the started intent and never built, so the quiz stays in
        // front for the answer taps.
        assertEquals(ClueBagActivity.class.getName(),
                shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());

        // Answer tiles are found by tag. Tile 1 is wrong, so level 1 gets one attempt and shows
        // its failure text; tile 2 below is right.
        quiz.getWindow().getDecorView().findViewWithTag("1").performClick();
        assertWrong(1, "Not that tile.");

        quiz.getWindow().getDecorView().findViewWithTag("2").performClick();
        assertRight("1");
        // The move to the next level is not immediate; idling the main looper for two seconds lets
        // it run before follow reads the started intent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.follow(quiz, QuizWithTextActivity.class);
    }

    @Test
    public void quizWithTextTakesTheCheckedRadioButton() {
        QuizWithTextActivity quiz = openLevel("2", QuizWithTextActivity.class);
        // Radio buttons are also found by tag: 3 is a wrong river and 1 is the right one.
        quiz.getWindow().getDecorView().findViewWithTag("3").performClick();
        assertWrong(2, "Wrong river.");

        quiz.getWindow().getDecorView().findViewWithTag("1").performClick();
        assertRight("2");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.follow(quiz, RiddleActivity.class);
    }

    @Test
    public void quizzesWithoutARightAnswerSoundStillMoveOn() throws Exception {
        GameConfigDto game = gameFile();
        // With no right-answer sound in the theme, no player uses right.wav, so this test checks
        // only the stored score and that the flow still moves on.
        game.getThemeAudio().setCorrectAnswer(null);
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
        QuizActivity quiz = openLevel("1", QuizActivity.class);
        quiz.getWindow().getDecorView().findViewWithTag("2").performClick();
        assertScored("1");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        QuizWithTextActivity quizWithText = AppDriver.follow(quiz, QuizWithTextActivity.class);
        // The second quiz is idled before it is tapped, as openLevel does for the first.
        AppDriver.idle();
        quizWithText.getWindow().getDecorView().findViewWithTag("1").performClick();
        assertScored("2");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.follow(quizWithText, RiddleActivity.class);
    }

    @Test
    public void devModeShowsEachCheckedAnswerOfAQuizOnce() throws Exception {
        GameConfigDto game = gameFile();
        // Level 2 now has two right answers, 1 and 3, and the game is stored again before dev mode
        // is switched on.
        level(game, "2").setAnswer("1,3");
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
        UiUtils.moveToDevMode(app);
        QuizWithTextActivity quiz = openLevel("2", QuizWithTextActivity.class);
        // Five taps on the demomode view make the screen show its answers. Each checked answer
        // creates one player on right.wav, so two answers give two players and option 2 gives
        // none.
        tapFiveTimes(quiz.findViewById(R.id.demomode));
        // one right-answer sound for each of the two answers, none for the other option
        int sounds = 0;
        for (ShadowMediaPlayer player : players) {
            // A player counts whatever its state, because the check is which players were created
            // for the right-answer sound.
            sounds += rightAnswerSound.equals(player.getDataSource()) ? 1 : 0;
        }
        assertEquals(2, sounds);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.follow(quiz, RiddleActivity.class);
    }

    @Test
    public void riddleTypedOnTheCustomKeyboardIgnoresCase() {
        // Level 3 is checked by the internal id 3, which matches its level id in this game.
        RiddleActivity riddle = openLevel("3", RiddleActivity.class);
        // an empty answer is checked like any other, so it is wrong
        riddle.findViewById(R.id.nextPage).performClick();
        assertWrong(3, "Try again.");
        dismissDialog();

        // Tapping the answer field shows the level's own KeyboardView, which is why the visibility
        // is checked before any key is pressed.
        riddle.findViewById(R.id.ansText).performClick();
        KeyboardView keyboard = riddle.findViewById(R.id.keyboardView);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Key codes 0 to 3 are pressed in that order, and afterwards the field must read LYON.
        for (int code = 0; code < 4; code++) {
            pressKey(keyboard, code);
        }
        assertEquals("LYON", ((TextView) riddle.findViewById(R.id.ansText)).getText().toString());
        riddle.findViewById(R.id.nextPage).performClick();
        assertRight("3");
        // This riddle reports success in a help dialog, and dismissing the dialog is enough for
        // the next screen to be started.
        assertEquals("Well done!", dialogText());
        dismissDialog();
        AppDriver.follow(riddle, CompleteTheSentenceActivity.class);
    }

    @Test
    public void completeTheSentenceChecksTheWholeOrderAtOnce() {
        CompleteTheSentenceActivity sentence = openLevel("4", CompleteTheSentenceActivity.class);
        KeyboardView keyboard = sentence.findViewById(R.id.keyboardView);
        // The sentence is checked only once every blank is filled. With two words, pressing 2 then
        // 1 fills it in the wrong order and gives one attempt.
        pressKey(keyboard, 2);
        pressKey(keyboard, 1);
        assertWrong(4, "Wrong order.");
        dismissDialog();

        // pressing a placed word takes it back out of the sentence
        pressKey(keyboard, 2);
        pressKey(keyboard, 1);
        pressKey(keyboard, 1);
        pressKey(keyboard, 2);
        assertEquals("The sun by day, the moon by night.",
                ((TextView) sentence.findViewById(R.id.question)).getText().toString().trim());
        assertRight("4");
        assertEquals("Sentence complete!", dialogText());
        dismissDialog();
        AppDriver.follow(sentence, BrailleActivity.class);
    }

    @Test
    public void completeTheSentenceWithOneBlankIsCompletedByItsWord() throws Exception {
        GameConfigDto game = new Gson().fromJson(new FileReader("stubs/server/data/game_400.json"), GameConfigDto.class);
        for (ScreenConfigDto level : game.getClues()) {
            if ("4".equals(level.getLevelId())) {
                // Level 4 is reduced to one word, one question line and answer 1, so a single
                // press of key 1 fills the sentence and completes it.
                level.setClueTextSet(new ArrayList<String>(Arrays.asList("sun")));
                level.setQuestionTextSet(new ArrayList<String>(Arrays.asList("The _ _ _ _ _ by day.")));
                level.setAnswer("1");
            }
        }
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
        CompleteTheSentenceActivity sentence = openLevel("4", CompleteTheSentenceActivity.class);
        pressKey((KeyboardView) sentence.findViewById(R.id.keyboardView), 1);
        assertEquals("Sentence complete!", dialogText());
    }

    @Test
    public void completeTheSentenceWithoutAColumnCountHasOneRowOfWords() throws Exception {
        GameConfigDto game = gameFile();
        // With a column count of -1, the keyboard still has one key per word, and both keys share
        // the same y, so they form a single row.
        level(game, "4").setNoOfColumns(-1);
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
        CompleteTheSentenceActivity sentence = openLevel("4", CompleteTheSentenceActivity.class);
        KeyboardView keyboard = sentence.findViewById(R.id.keyboardView);
        List<Keyboard.Key> keys = keyboard.getKeyboard().getKeys();
        assertEquals(2, keys.size());
        assertEquals(keys.get(0).y, keys.get(1).y);
        pressKey(keyboard, 1);
        pressKey(keyboard, 2);
        assertEquals("Sentence complete!", dialogText());
    }

    @Test
    public void brailleFillsTheBlankLetterByLetter() {
        BrailleActivity braille = openLevel("5", BrailleActivity.class);
        GridView grid = braille.findViewById(R.id.brailleScriptGrid);
        // Braille grid item 1 is a wrong letter for level 5, and item 0 is the right one.
        clickItem(grid, 1);
        assertWrong(5, "Wrong letter.");

        clickItem(grid, 0);
        assertRight("5");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.follow(braille, IncaSymbolSelectActivity.class);
    }

    @Test
    public void devModeFiveTapsSolveTheLevelWithoutAScore() {
        // Dev mode is switched on before the level opens, so the screen is built with it active.
        UiUtils.moveToDevMode(app);
        BrailleActivity braille = openLevel("5", BrailleActivity.class);
        View devMode = braille.findViewById(R.id.devmode);
        // Five down and up pairs on the devmode view, each pair at one timestamp, as tapFiveTimes
        // does for other screens.
        for (int tap = 0; tap < 5; tap++) {
            long now = SystemClock.uptimeMillis();
            devMode.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            devMode.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // Three seconds lets the dev-mode solve and the delayed move to the next level both run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppDriver.follow(braille, IncaSymbolSelectActivity.class);
        // These tests treat a null level id from getLevelScores as no stored score, so a level
        // solved by dev mode scores nothing; assertScored checks the opposite.
        assertNull(new TreasureHuntSqlLiteAccess(app).getLevelScores("5").getLevelId());
    }

    @Test
    public void incaSymbolsAreCheckedOnceTheRowIsFull() {
        IncaSymbolSelectActivity inca = openLevel("6", IncaSymbolSelectActivity.class);
        GridView grid = inca.findViewById(R.id.incaSymbolGrid);
        // Symbols 0 and 2 fill the two-slot answer row in the wrong order; the check runs once the
        // row is full, after a one-second idle.
        tapSymbol(grid, 0);
        tapSymbol(grid, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertWrong(6, "Wrong symbols.");
        dismissDialog();

        ViewGroup answerRow = inca.findViewById(R.id.answer);
        // Clicking each filled slot takes its symbol back out, which empties the row before
        // symbols 2 and 0 are placed.
        answerRow.getChildAt(0).performClick();
        answerRow.getChildAt(1).performClick();
        tapSymbol(grid, 2);
        tapSymbol(grid, 0);
        // the COMPLETE row plays no sound, as the adapter has it
        assertScored("6");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.follow(inca, AnimalSelectActivity.class);
    }

    @Test
    public void animalsArePickedInTheAnswerOrder() {
        AnimalSelectActivity animals = openLevel("7", AnimalSelectActivity.class);
        // The first question appears only after a delay, so the looper is idled before the text is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Who barks?", ((TextView) animals.findViewById(R.id.animalSelectQuestion)).getText().toString());
        GridView grid = animals.findViewById(R.id.animalSelectGridView);
        clickItem(grid, 0);
        assertWrong(7, "Wrong animal.");

        // Item 1 answers the first question and moves on to the second question, which item 2
        // answers, so the level scores only after both picks in order.
        clickItem(grid, 1);
        assertEquals("Who hoots?", ((TextView) animals.findViewById(R.id.animalSelectQuestion)).getText().toString());
        clickItem(grid, 2);
        assertRight("7");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // MatchImageActivity is only checked as started, because the wide image test shows it
        // redirecting at once.
        assertOpened(animals, MatchImageActivity.class);
    }

    @Test
    public void wideImageMatchOpensInLandscapeAndFindsTheGreenSpot() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Level 8 is opened from a blank host, but the started portrait screen is only created, as
        // the comment below explains.
        new ScreenManager(host).moveToSpecificLevel("8");
        // the portrait screen finishes in onCreate, so it is never resumed
        MatchImageActivity portrait = Robolectric.buildActivity(MatchImageActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get();
        assertTrue(portrait.isFinishing());
        MatchImageLandScapeActivity match = AppDriver.follow(portrait, MatchImageLandScapeActivity.class);
        View picture = match.findViewById(R.id.imgView);
        // A tap near the top-left corner of the picture misses every hotspot and counts one
        // attempt.
        tap(match, picture, 5, 5);
        assertEquals(1, attempts(8));

        // One third across and halfway down lands on the green spot. A three-second idle then lets
        // the level move on.
        tap(match, picture, picture.getWidth() / 3, picture.getHeight() / 2);
        assertRight("8");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppDriver.follow(match, TrainActivity.class);
    }

    @Test
    public void imageMatchRectanglesWithoutPositionsTakeTheTap() throws Exception {
        GameConfigDto game = gameFile();
        // A green rectangle of 240 by 160 with no position set; a tap one third across and halfway
        // down must still count as a right answer.
        HotSpotLocation wholeImage = new HotSpotLocation();
        wholeImage.setType("green");
        wholeImage.setWidth(240);
        wholeImage.setHeight(160);
        level(game, "8").setHotspotLocation(new ArrayList<HotSpotLocation>(Arrays.asList(wholeImage)));
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ScreenManager(host).moveToSpecificLevel("8");
        MatchImageActivity portrait = Robolectric.buildActivity(MatchImageActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get();
        MatchImageLandScapeActivity match = AppDriver.follow(portrait, MatchImageLandScapeActivity.class);
        View picture = match.findViewById(R.id.imgView);
        tap(match, picture, picture.getWidth() / 3, picture.getHeight() / 2);
        assertRight("8");
    }

    @Test
    public void ingredientsPickTheGreenAreaOfTheHotspotMap() {
        TrainActivity train = openLevel("9", TrainActivity.class);
        View picture = train.findViewById(R.id.trainHorizontalImageview);
        // The tap points are taken from the layout params size, not from the measured size. Three
        // quarters across is outside the ingredients, and one fifth across is inside them.
        int width = picture.getLayoutParams().width;
        int height = picture.getLayoutParams().height;
        tap(train, picture, width * 3 / 4, height / 2);
        assertWrong(9, "Not an ingredient.");
        dismissDialog();

        tap(train, picture, width / 5, height / 2);
        assertRight("9");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The next level, 10, is also a TrainActivity.
        AppDriver.follow(train, TrainActivity.class);
    }

    @Test
    public void ingredientsForkJumpsToItsLevel() {
        TrainActivity fork = openLevel("10", TrainActivity.class);
        View picture = fork.findViewById(R.id.trainHorizontalImageview);
        // In level 10 this spot counts no attempt and jumps to level 3, the riddle. The stored
        // current screen config then has level id 3.
        tap(fork, picture, picture.getWidth() / 5, picture.getHeight() / 2);
        assertEquals(0, attempts(10));
        AppDriver.follow(fork, RiddleActivity.class);
        assertEquals("3", new TreasureHuntSqlLiteAccess(app).getCurrentScreenConfig().getLevelId());
    }

    @Test
    public void jigsawIsSolvedByDraggingAPieceIntoPlace() throws Exception {
        JigsawActivity jigsaw = openLevel("11", JigsawActivity.class);
        GridView grid = jigsaw.findViewById(R.id.jigsawGrid);
        View second = grid.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A touch down on the second cell comes first, then the drop of that cell is sent to the
        // first cell's piece image.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, second.getLeft() + 2, second.getTop() + 2, 0));
        View firstPiece = grid.getChildAt(0).findViewById(R.id.jigsawImage);
        firstPiece.dispatchDragEvent(drop(second));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertRight("11");
        assertEquals("Puzzle solved!", dialogText());
        dismissDialog();
        AppDriver.follow(jigsaw, ThankYouScreenActivity.class);
    }

    @Test
    public void headerImageTallerThanTheHeaderIsScaledDownOnce() throws Exception {
        GameConfigDto game = new Gson().fromJson(new FileReader("stubs/server/data/game_400.json"), GameConfigDto.class);
        for (ScreenConfigDto level : game.getClues()) {
            if ("11".equals(level.getLevelId())) {
                // a 240x200 image behind a title of many lines, both taller than the header's cap
                level.setHeaderContainerImage("train.png");
                level.setHeaderContainerImageAttr(new ImageAttributesDto(40));
                level.setClueTitle("Put the pieces in order, one after the other, from the top left"
                        + " corner to the bottom right corner of the grid, and do not rush");
            }
        }
        new TreasureHuntSqlLiteAccess(app).initialiseGameConfigData(game);
        JigsawActivity jigsaw = openLevel("11", JigsawActivity.class);
        // A short idle lets layout and the header scaling run before any heights are read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        TextView title = jigsaw.findViewById(R.id.jigSawScriptText);
        int maxHeight = UiUtils.getMaxHeaderHeight(jigsaw);
        // The title must be taller than the header cap, or no scaling happens and the padding
        // check below does not apply.
        assertTrue(title.getHeight() > maxHeight);
        // the insets shrink by maxHeight / 200 once, and the 320 dpi image pads at screen density
        int padding = (int) (40 * ((float) maxHeight / 200));
        // Worked example: with maxHeight 150, the padding is (int)(40 * 0.75) = 30; at 160 dpi the
        // expected top padding is 30 * 160 / 320 = 15, using integer division.
        assertEquals(padding * jigsaw.getResources().getDisplayMetrics().densityDpi / 320, title.getPaddingTop());
        // No pending layout request shows the scaling settled after a single pass.
        assertTrue(!title.isLayoutRequested());
    }

    @Test
    public void jigsawForSamsungIsSolvedByDraggingAPieceIntoPlace() {
        // ScreenManager maps jigsaw levels to this screen on Samsung devices only, so it is opened
        // here on the current jigsaw level
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the current level is set here; the intent the host started is ignored, and the
        // screen is built directly without an intent.
        new ScreenManager(host).moveToSpecificLevel("11");
        JigsawFroyoActivity jigsaw = Robolectric.buildActivity(JigsawFroyoActivity.class).setup().get();
        AppDriver.idle();
        GridView grid = jigsaw.findViewById(R.id.jigsawGrid);
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        View decor = jigsaw.getWindow().getDecorView();
        // Window coordinates are needed because the events go to the decor view, which routes them
        // to whatever view lies under each point.
        int[] from = new int[2];
        int[] to = new int[2];
        second.getLocationInWindow(from);
        first.getLocationInWindow(to);
        long now = SystemClock.uptimeMillis();
        // Down on the second cell, move to the first after 50 ms, and up there at 100 ms: a drag
        // of the second piece onto the first.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0] + 2, from[1] + 2, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to[0] + 2, to[1] + 2, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to[0] + 2, to[1] + 2, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertRight("11");
        assertEquals("Puzzle solved!", dialogText());
        dismissDialog();
        AppDriver.follow(jigsaw, ThankYouScreenActivity.class);
    }

    /** A drop of the dragged view, as the system hands it to the view under the finger. */
    private static DragEvent drop(View dragged) throws Exception {
        // The 12-parameter obtain is looked up by reflection, and it builds an ACTION_DROP at (2,
        // 2) that carries the dragged view among its arguments.
        for (Method obtain : DragEvent.class.getMethods()) {
            if (obtain.getName().equals("obtain") && obtain.getParameterCount() == 12) {
                return (DragEvent) obtain.invoke(null, DragEvent.ACTION_DROP, 2f, 2f, 0f, 0f, 0, dragged,
                        null, null, null, null, false);
            }
        }
        // When no such overload exists, the test fails instead of dispatching nothing.
        throw new AssertionError("no DragEvent.obtain");
    }

    private static GameConfigDto gameFile() throws Exception {
        // A new parse each time, so callers can change a level and store the result without
        // touching other tests.
        return new Gson().fromJson(new FileReader("stubs/server/data/game_400.json"), GameConfigDto.class);
    }

    private static ScreenConfigDto level(GameConfigDto game, String levelId) {
        // The first level with the id wins; an unknown id fails the test at once.
        for (ScreenConfigDto level : game.getClues()) {
            if (levelId.equals(level.getLevelId())) {
                return level;
            }
        }
        throw new AssertionError("no level " + levelId);
    }

    private static void tapFiveTimes(View view) {
        for (int tap = 0; tap < 5; tap++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // One idle after all five taps lets whatever they post run before the caller checks
        // results.
        AppDriver.idle();
    }

    private <T extends Activity> T openLevel(String levelId, Class<T> type) {
        // A blank activity stands in as the screen that moves to the level, so ScreenManager
        // starts the level's intent from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ScreenManager(host).moveToSpecificLevel(levelId);
        // follow builds the activity named by the intent the host started, typed as the class the
        // caller expects.
        T level = AppDriver.follow(host, type);
        AppDriver.idle();
        return level;
    }

    private void assertWrong(long internalId, String failureText) {
        // Exactly one attempt, so this fits only the first wrong answer in a test. The internal id
        // is a number apart from the string level id, though in game 400 they match.
        assertEquals(1, attempts(internalId));
        assertEquals(failureText, dialogText());
    }

    private void assertRight(String levelId) {
        assertScored(levelId);
        boolean played = false;
        for (ShadowMediaPlayer player : players) {
            // A player counts if it is still STARTED or has moved past position 0, so a sound that
            // already began playing before this check also counts.
            played |= rightAnswerSound.equals(player.getDataSource())
                    && (player.getState() == ShadowMediaPlayer.State.STARTED || player.getCurrentPositionRaw() > 0);
        }
        assertTrue("right-answer sound", played);
    }

    private void assertScored(String levelId) {
        // A non-null level id in the returned scores is taken as proof that the level stored a
        // score.
        assertNotNull(new TreasureHuntSqlLiteAccess(app).getLevelScores(levelId).getLevelId());
    }

    /** The level that the given one opened last, when it is not to be started here. */
    private static void assertOpened(Activity from, Class<? extends Activity> next) {
        // getNextStartedActivity removes the intent it returns, so a second call would see the one
        // before it.
        assertEquals(next.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private int attempts(long internalId) {
        // A new access object each call reads the attempts as they stand in the database now.
        return new TreasureHuntSqlLiteAccess(app).getNoOfAttempts(internalId);
    }

    private static String dialogText() {
        // The latest dialog shown anywhere in the app; this throws if no dialog has appeared yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.helpPopupText)).getText().toString();
    }

    private static void dismissDialog() {
        // Clicks the OK button of the help popup and idles, so anything the dismissal posts has
        // run.
        ShadowDialog.getLatestDialog().findViewById(R.id.helpPopupOk).performClick();
        AppDriver.idle();
    }

    private static void clickItem(GridView grid, int position) {
        // The position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppDriver.idle();
    }

    private static void tapSymbol(GridView grid, int position) {
        ((ViewGroup) grid.getChildAt(position)).getChildAt(0).performClick();
        // Idles after the click so the adapter's reaction has run before the next tap or check.
        AppDriver.idle();
    }

    /** Presses the key with this code on the keyboard view, as a finger would. */
    private static void pressKey(KeyboardView keyboard, int code) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            // Keys are matched by their first code only, and the first match is pressed.
            if (key.codes[0] == code) {
                // Key coordinates are relative to the keyboard's content, so the padding is added,
                // and the touch lands on the key's centre.
                float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                AppDriver.idle();
                return;
            }
        }
        // A code with no key fails the test instead of silently pressing nothing.
        throw new AssertionError("no key " + code);
    }

    /** Taps the view at (x, y) of the view through the activity's window. */
    private static void tap(Activity activity, View view, int x, int y) {
        int[] location = new int[2];
        // The view's window position plus the offset gives decor coordinates, so the touch passes
        // through the normal view dispatch path as a real tap would.
        view.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, location[0] + x, location[1] + y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, location[0] + x, location[1] + y, 0));
        AppDriver.idle();
    }
}
