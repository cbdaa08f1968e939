package phone;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import unnamed.GameEngine;

/** Test helper: runs phone.Midlet in MicroEmulator's headless device and presses its keys. */
public final class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean started;

    private Phone() {
    }

    /** Starts the game once per test JVM, with the application properties of catsim.jad. */
    public static synchronized void start() {
        if (started)
            return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "catsim.jad", "phone.Midlet"});
    }

    /** From the start to the main menu: past the logos and the loading, answering the sound prompt with no. */
    public static void toMainMenu() {
        start();
        toSoundPrompt();
        press(SOFT_RIGHT);
        waitForScreen(8);
    }

    /** Presses fire until the sound prompt shows: a key landing between a frame's update and its paint is lost. */
    public static void toSoundPrompt() {
        waitFor("the sound prompt", () -> {
            press(FIRE);
            return GameEngine.screenState == 5;
        });
    }

    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameEngine.screenState + ")");
            sleep(20);
        }
    }

    public static void waitForScreen(int state) {
        waitFor("screen " + state, () -> GameEngine.screenState == state);
    }

    /** Presses and releases a key, giving the game loop a few frames to see each. */
    public static void press(int key) {
        Midlet.canvas.keyPressed(key);
        sleep(120);
        Midlet.canvas.keyReleased(key);
        sleep(120);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
