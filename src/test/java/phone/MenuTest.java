/*
 * Drives one running game through key presses on its canvas, checking the engine's public statics
 * and, by reflection, private fields of the game and its menus. All cases share that single game,
 * so each begins on the screen where the one before ended, and name-ascending order fixes the
 * sequence from start-up to the exit dialog. The helpers move a menu's focus with DOWN until it
 * reaches the wanted row and then press the left soft key. Record 1 of the RMS store "profiles" is
 * read before and after an action to show that the game saved.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Config;
import unnamed.Config;
import unnamed.Game;
import unnamed.GameController;
import unnamed.GameEngine;
import unnamed.MediaItem;
import unnamed.Menu;
import unnamed.SoundPlayer;

/**
 * Start-up, main menu, help, extras, settings, start over and the exit dialog, in the order a player meets them
 * (one game per JVM, so the cases run in name order on the same game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The left soft key accepts and the right one goes back on every screen these cases visit.
     */
    static final int SELECT = Phone.SOFT_LEFT, BACK = Phone.SOFT_RIGHT;

    @Test
    public void a_startUpChoosesTheLanguageLoadsAndAsksForSound() throws Exception {
        // localized.ini ships one language: make the parsed list hold two before update state 3 reads it.
        String[] shipped = Config.languages;
        // The phone starts on its own thread so the test can replace Config.languages as soon as
        // parsing swaps in a new array; the loop compares references, not contents.
        new Thread(Phone::start).start();
        while (Config.languages == shipped)
            Thread.yield();
        // Two equal entries give the language menu two rows, so DOWN has a row to move to.
        Config.languages = new String[] {"en", "en"};
        assertTrue("injected before state 3", GameEngine.screenState < 3);

        Phone.waitForScreen(4);
        // The language menu holds one row per entry of Config.languages, hence 2.
        assertEquals(2, GameEngine.languageMenu.size());
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        List<Integer> steps = new ArrayList<>();
        // Polls every 20 ms and keeps only values that differ from the last one kept, so the loop
        // below can demand strictly rising steps: 10, 40, 100 passes.
        Phone.waitFor("loading", () -> {
            if (steps.isEmpty() || steps.get(steps.size() - 1) != GameEngine.loadStep)
                steps.add(GameEngine.loadStep);
            return GameEngine.loadStep == 100;
        });
        for (int i = 1; i < steps.size(); i++)
            assertTrue("progress only grows: " + steps, steps.get(i) > steps.get(i - 1));
        Phone.sleep(300);
        assertEquals("the finished loading screen waits for a key", 7, GameEngine.screenState);
        // DOWN moved the focus from row 0 to row 1 before SELECT, so index 1 was chosen.
        assertEquals(1, Config.languageIndex);

        Phone.toSoundPrompt();
        assertNull("the splash sprite is freed with its image", GameEngine.logoSprite);
        assertNull(GameEngine.backgroundImage);
        // BACK answers the sound prompt with no, which leaves both sound flags off and settings
        // rows 0 and 1 on option 1.
        Phone.press(BACK);
        Phone.waitForScreen(8);
        assertFalse(Config.soundEnabled);
        assertFalse(Config.musicEnabled);
        assertEquals(1, option(settings(), 0));
        assertEquals(1, option(settings(), 1));
        // With no game yet, entry 0 shows texts[1]; once a game exists it shows texts[0] (case e).
        assertSame("entry 0 reads new game", GameEngine.texts[1], row(GameEngine.mainMenu, 0));
    }

    @Test
    public void b_mainMenuEntriesOpenTheirScreensAndBackReturns() {
        // Entries 1 and 2 open screens 20 and 17, and BACK from each lands on the main menu,
        // screen 8.
        open(1);
        Phone.waitForScreen(20);
        Phone.press(BACK);
        Phone.waitForScreen(8);

        open(2);
        Phone.waitForScreen(17);
        Phone.press(BACK);
        Phone.waitForScreen(8);

        // Entry 4 opens text box 15; DOWN may scroll it, so topLine can stay or grow but not
        // shrink.
        open(4);
        Phone.waitForScreen(15);
        assertSame(GameEngine.texts[4], GameEngine.boxTitle);
        assertSame(GameEngine.texts[39], GameEngine.boxText);
        int top = GameEngine.boxText.topLine;
        Phone.press(Phone.DOWN);
        assertTrue(GameEngine.boxText.topLine >= top);
        Phone.press(BACK);
        Phone.waitForScreen(8);

        // more games: MicroEmulator refuses the platform request, so the game stays on the menu
        assertEquals("http://catsim.example/games/", Config.portalUrl);
        // Entry 5 makes a platform request that the emulator refuses; the game must stay on the
        // menu and keep running.
        open(5);
        Phone.sleep(300);
        assertEquals(8, GameEngine.screenState);
        assertTrue(Midlet.running);
    }

    @Test
    public void c_extrasShowInfoBonusInviteAndAbout() {
        // Entry 6 opens menu 109, whose rows 0 to 3 are visited in order.
        open(6);
        Phone.waitForScreen(109);
        choose(GameEngine.bonusMenu, 0);
        Phone.waitForScreen(15);
        assertSame(GameEngine.texts[35], GameEngine.boxText);
        Phone.press(BACK);
        Phone.waitForScreen(109);

        choose(GameEngine.bonusMenu, 1);
        Phone.waitForScreen(15);
        assertSame(GameEngine.texts[36], GameEngine.boxText);
        // showingBonus is set while texts[36] is shown, and SELECT there clears it again.
        assertTrue(GameEngine.showingBonus);
        Phone.press(SELECT); // opens the bonus page; the refused request leaves the game running
        Phone.waitForScreen(109);
        assertFalse(GameEngine.showingBonus);
        assertTrue(Midlet.running);

        choose(GameEngine.bonusMenu, 2);
        Phone.waitForScreen(110);
        Phone.press(BACK);
        Phone.waitForScreen(109);

        choose(GameEngine.bonusMenu, 3);
        Phone.waitForScreen(15);
        assertSame(GameEngine.texts[37], GameEngine.boxText);
        assertEquals("1.0.0", GameEngine.version);
        // The version is turned into a MediaItem and its codes are searched as one contiguous run
        // inside the about text's codes.
        assertTrue("about shows the version", contains(GameEngine.texts[37].codes, new MediaItem("1.0.0 ^").codes));
        Phone.press(BACK);
        Phone.waitForScreen(109);
        Phone.press(BACK);
        Phone.waitForScreen(8);
    }

    @Test
    public void d_settingsCycleAndAreKeptAcrossARestart() throws Exception {
        open(3);
        Phone.waitForScreen(18);
        Menu settings = settings();
        // Selects rows 0 to 4 once each; with two languages the language row goes from index 1 to
        // 0, so it is selected again to get back to 1.
        for (int row = 0; row < 5; row++) {
            choose(settings, row);
            if (row == 3) {
                assertEquals("the language row wraps", 0, Config.languageIndex);
                choose(settings, row);
            }
        }
        // Each value below is the state after the one selection of its row above.
        assertTrue(Config.soundEnabled);
        assertTrue("sound effects on loads the sounds", SoundPlayer.loaded);
        assertTrue(Config.musicEnabled);
        assertFalse(Config.vibrate);
        assertEquals(1, Config.languageIndex);
        assertFalse(Config.startWithMenu);
        assertEquals(0, option(settings, 0));
        assertEquals(0, option(settings, 1));
        assertEquals(1, option(settings, 2));
        assertEquals(1, option(settings, 4));

        // Snapshot of the profiles record taken while still in settings, so a change after BACK
        // shows that leaving settings wrote it.
        byte[] before = profilesRecord();
        Phone.press(BACK);
        Phone.waitForScreen(8);
        // Leaving settings puts its focus back on row 0.
        assertEquals(0, settings.focusIndex);
        assertFalse("leaving settings saves profiles", java.util.Arrays.equals(before, profilesRecord()));
    }

    @Test
    public void e_newGameThenContinue() throws Exception {
        // Entry 0 starts a new game on screen 12 with game state 2, the intro message.
        open(0);
        Phone.waitForScreen(12);
        assertTrue(GameEngine.gameStarted);
        assertEquals("the intro message", 2, gameState());
        assertSame("entry 0 now reads continue", GameEngine.texts[0], row(GameEngine.mainMenu, 0));
        // Going back to the menu starts Game.stateTime; continuing credits it to the room and
        // clears it to 0.
        roomToMenu();
        assertNotEquals("the menu time is being counted", 0L, Game.stateTime);

        open(0);
        Phone.waitForScreen(12);
        Phone.waitFor("the room", () -> gameState() == 1);
        assertEquals("the menu time was credited to the room", 0L, Game.stateTime);
    }

    @Test
    public void f_startOverGivesANewCat() throws Exception {
        // Case e left the game in the room, so BACK leads to the main menu.
        Phone.press(BACK);
        Phone.waitForScreen(8);
        long born = Game.cat.birthTime;
        open(3);
        Phone.waitForScreen(18);
        // Settings row 5 opens confirmation 19; BACK answers no and the cat's birthTime is
        // unchanged.
        choose(settings(), 5);
        Phone.waitForScreen(19);
        Phone.press(BACK); // no
        Phone.waitForScreen(8);
        assertEquals(born, Game.cat.birthTime);

        startOver();
        assertEquals("the intro again", 2, gameState());
        assertTrue("a new cat", Game.cat.birthTime > born);

        // a female cat, then start over: OK with the gender row untouched keeps the gender it shows
        Phone.press(BACK);
        Phone.waitFor("the set-up", () -> gameState() == 9);
        // Two DOWN presses and FIRE on set-up screen 9 make the cat's isAlternate flag true, which
        // is waited for below.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a female cat", () -> Game.cat.isAlternate);
        roomToMenu();
        startOver();
        Phone.press(BACK);
        Phone.waitFor("the set-up again", () -> gameState() == 9);
        // After the start over, the gender row must show option 1, matching the last cat, and
        // leaving it untouched keeps isAlternate.
        assertEquals("the row shows the cat's gender", 1, option(Game.genderMenu, 0));
        Phone.press(BACK);
        Phone.waitFor("the room's message", () -> gameState() == 2);
        assertTrue(Game.cat.isAlternate);
        Phone.press(BACK);
        Phone.waitFor("the room", () -> gameState() == 1);
    }

    @Test
    public void g_exitDialogBackNoAndYesSavesAndARestartKeepsTheChoices() throws Exception {
        // Back to the menu and into the room again, so the cursor moves after the last save made
        // on the way there.
        roomToMenu();
        open(0);
        Phone.waitFor("the room", () -> gameState() == 1 && GameEngine.screenState == 12);
        int x = Game.cursorX;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        int moved = Game.cursorX;
        assertNotEquals(x, moved);
        Phone.press(BACK);
        Phone.waitForScreen(8);

        // BACK on the main menu opens exit dialog 9 and BACK there closes it; entry 7 opens the
        // same dialog, where DOWN and SELECT pick no.
        Phone.press(BACK);
        Phone.waitForScreen(9);
        Phone.press(BACK);
        Phone.waitForScreen(8);
        open(7);
        Phone.waitForScreen(9);
        Phone.press(Phone.DOWN);
        Phone.press(SELECT); // no
        Phone.waitForScreen(8);

        byte[] before = profilesRecord();
        Phone.press(BACK);
        Phone.waitForScreen(9);
        // UP moves the dialog's focus back to yes.
        Phone.press(Phone.UP);
        Phone.press(SELECT); // yes
        Phone.waitFor("the exit", () -> !Midlet.running);
        Phone.waitFor("the save on exit", () -> !java.util.Arrays.equals(before, profilesRecord()));
        // a restart: the statics go back to their defaults, then the game's own load reads RMS profiles
        Game.cursorX = 0;
        Config.soundEnabled = Config.musicEnabled = false;
        Config.vibrate = Config.startWithMenu = true;
        Config.languageIndex = -1;
        GameController.resetProfiles();
        assertEquals("the cursor moved after the last save was saved by shutdown", moved, Game.cursorX);
        assertTrue(Config.soundEnabled);
        assertTrue(Config.musicEnabled);
        assertFalse(Config.vibrate);
        assertFalse(Config.startWithMenu);
        assertEquals("the language chosen at start-up", 1, Config.languageIndex);
    }

    @Test
    public void h_aWordWiderThanItsBoxIsOneLineThatDraws() {
        // A 24-letter word laid out in half its own width and four lines of height still takes
        // exactly one line, and drawing it on a full-screen image must complete.
        MediaItem word = new MediaItem("catsimulatorcatsimulator");
        assertEquals(1, word.layout(word.width / 2, MediaItem.lineStep * 4));
        word.draw(Image.createImage(Config.screenWidth, Config.screenHeight).getGraphics(), 0, 0, true);
    }

    // ---- helpers

    /** Moves the main menu's cursor to an entry with the arrows and selects it. */
    static void open(int entry) {
        choose(GameEngine.mainMenu, entry);
    }

    /** Main menu > Settings > Start over > Yes, to the new cat's intro. */
    static void startOver() {
        open(3);
        Phone.waitForScreen(18);
        choose(settings(), 5);
        Phone.waitForScreen(19);
        Phone.press(SELECT);
        Phone.waitForScreen(12);
    }

    /**
     * Fails after 10 DOWN presses; focusIndex is read while the game thread moves it, and each
     * press waits 240 ms so the move shows before the next check.
     */
    static void choose(Menu menu, int entry) {
        for (int i = 0; menu.focusIndex != entry; i++) {
            assertTrue("reach entry " + entry, i < 10);
            Phone.press(Phone.DOWN);
        }
        Phone.press(SELECT);
    }

    /** From the room's messages and set-up screen back to the main menu. */
    static void roomToMenu() {
        // Presses BACK until screen 8, failing after 10 presses.
        for (int i = 0; GameEngine.screenState != 8; i++) {
            assertTrue("reach the main menu", i < 10);
            Phone.press(BACK);
        }
    }

    /**
     * Returns null when the store is missing or anything throws; Arrays.equals treats two nulls as
     * equal.
     */
    static byte[] profilesRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("profiles", false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries each start i where part still fits: text {5,6,7} and part {6,7} fail at i=0 and match
     * at i=1; an empty part matches at once.
     */
    static boolean contains(short[] text, short[] part) {
        outer: for (int i = 0; i + part.length <= text.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (text[i + j] != part[j])
                    continue outer;
            return true;
        }
        return false;
    }

    /**
     * A Class owner reads a static field with a null instance, any other owner an instance field
     * of its own class; getDeclaredField does not look in superclasses.
     */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte gameState() {
        return (Byte) field(Game.class, "state");
    }

    static Menu settings() {
        return (Menu) field(GameEngine.class, "settingsMenu");
    }

    static MediaItem row(Menu menu, int index) {
        return ((MediaItem[]) field(menu, "rows"))[index];
    }

    static byte option(Menu menu, int row) {
        return ((byte[]) field(menu, "selected"))[row];
    }
}
