/*
 * Runs a game whose sound actually starts, on an audio mixer defined here whose clips only record
 * start calls and the last loop count. The cases share that game in name order: the sound prompt's
 * yes leads to the room, a pause on the main menu freezes the loop and restarts the music on
 * resume, a resume in the room starts no music, and the error screen quits only on key '0'.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Config;
import unnamed.Game;
import unnamed.GameEngine;
import unnamed.ImageCache;
import unnamed.KeyState;
import unnamed.SoundPlayer;

/**
 * The sound prompt's yes, pause and resume, and the error screen, on a game whose sound really starts: this JVM
 * has no sound card, so a stand-in audio line (FakeAudio) counts the clips MicroEmulator's players start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int SELECT = Phone.SOFT_LEFT, BACK = Phone.SOFT_RIGHT;

    /**
     * Enabled before any case, so the mixer is listed when the game's sound player first asks for
     * one.
     */
    @BeforeClass
    public static void soundCard() {
        FakeAudio.enabled = true;
    }

    @Test
    public void a_yesTurnsSoundOnAndASavedGameStartsInTheRoom() {
        Phone.start();
        // The flags are set only once loading has reached 100, so they hold when the sound prompt
        // is answered.
        Phone.waitFor("the loading", () -> GameEngine.screenState == 7 && GameEngine.loadStep == 100);
        // as loaded from a save: a game exists and "start with main menu" is off
        GameEngine.gameStarted = true;
        Config.startWithMenu = false;
        Phone.toSoundPrompt();
        Phone.press(SELECT);
        Phone.waitForScreen(12);
        assertTrue(Config.soundEnabled);
        assertTrue(Config.musicEnabled);
        assertTrue(SoundPlayer.loaded);
        // loops starts at 1, so -1, Clip.LOOP_CONTINUOUSLY, shows a loop call was made.
        assertEquals("the theme was started looping", -1, FakeAudio.loops);
        assertTrue(FakeAudio.starts > 0);
        // Screen 5 is the sound prompt that toSoundPrompt waits for.
        assertEquals("straight from the prompt to the room", 5, GameEngine.previousScreen);
    }

    @Test
    public void b_pauseInTheMenuKeepsTheRoomAndResumeRestartsTheMusic() throws Exception {
        MenuTest.roomToMenu(); // past the set-up of the saved game's cat
        long decide = (Long) MenuTest.field(Game.cat, "decideTime");
        int focus = GameEngine.mainMenu.focusIndex;

        Midlet.canvas.hideNotify();
        assertTrue(Midlet.paused);
        int starts = FakeAudio.starts;
        // A key pressed during the pause must neither move the focus nor stay down after
        // showNotify.
        Midlet.canvas.keyPressed(Phone.DOWN); // held through the pause
        Phone.sleep(1500);
        assertEquals("the loop stands still", focus, GameEngine.mainMenu.focusIndex);
        Midlet.canvas.showNotify();
        assertFalse(Midlet.paused);
        assertFalse("the held key is released", KeyState.down);
        assertTrue("resume repaints", GameEngine.needsRepaint);
        assertTrue("resume restarts the music", FakeAudio.starts > starts);
        Phone.sleep(300);
        Midlet.canvas.keyReleased(Phone.DOWN);
        assertEquals(focus, GameEngine.mainMenu.focusIndex);

        MenuTest.open(0); // continue
        Phone.waitFor("the room", () -> GameEngine.screenState == 12 && MenuTest.gameState() == 1);
        // The cat's decideTime must have moved by at least the 1500 ms pause.
        long shifted = (Long) MenuTest.field(Game.cat, "decideTime") - decide;
        assertTrue("the cat's clock skipped the menu and the pause: " + shifted, shifted >= 1500);
    }

    @Test
    public void c_resumeInTheRoomLeavesTheMusicOff() {
        // In the room, resuming starts no clip, so starts stays equal.
        Midlet.canvas.hideNotify();
        int starts = FakeAudio.starts;
        Midlet.canvas.showNotify();
        Phone.sleep(200);
        assertEquals(starts, FakeAudio.starts);
    }

    @Test
    public void d_errorScreenOnlyKeyZeroQuits() {
        // BACK, SELECT, FIRE and '1' must all leave error screen 13 up; only '0' ends the midlet.
        ImageCache.showError("Not loaded: test");
        Phone.waitForScreen(13);
        for (int key : new int[] {BACK, SELECT, Phone.FIRE, '1'})
            Phone.press(key);
        Phone.sleep(200);
        assertEquals(13, GameEngine.screenState);
        assertTrue(Midlet.running);
        Phone.press('0');
        Phone.waitFor("the exit", () -> !Midlet.running);
    }

    /** A sound card for MicroEmulator's sampled-audio player: its clips only count start() and loop(n). */
    public static class FakeAudio extends MixerProvider {
        /**
         * Volatile because audio threads write these and the test thread reads them.
         */
        static volatile boolean enabled;
        static volatile int starts, loops = 1;
        /**
         * An anonymous subclass, since Mixer.Info's constructor is protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") {
        };

        @Override
        public Mixer.Info[] getMixerInfo() {
            return enabled ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        @Override
        public Mixer getMixer(Mixer.Info info) {
            // Every Mixer call is answered by method name; only Clip lines are supported, and
            // getLine hands back a Clip proxy.
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return ((Line.Info) a[0]).getLineClass() == Clip.class;
                case "getSourceLineInfo":
                    return new Line.Info[] {new Line.Info(Clip.class)};
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "getLine":
                    return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (q, n, b) -> {
                        if (n.getName().equals("start"))
                            starts++;
                        if (n.getName().equals("loop"))
                            loops = (Integer) b[0];
                        return none(n.getReturnType());
                    });
                default:
                    return none(m.getReturnType());
                }
            });
        }

        /**
         * Gives a zero or false for boolean, int, long and float returns so proxied calls of those
         * types do not unbox null; all others get null.
         */
        static Object none(Class<?> type) {
            if (type == boolean.class)
                return false;
            if (type == int.class)
                return 0;
            return type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
        }
    }
}
