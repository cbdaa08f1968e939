package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GameEngine;
import unnamed.KeyState;

/**
 * Owns the single game thread. Most state is static so other classes can reach it through the
 * class without holding the instance.
 */
public class Midlet extends MIDlet implements Runnable {
    public static boolean running = true;
    public static boolean paused = false;
    private static GameEngine game = null;
    private static Thread thread = null;
    public static GameCanvas canvas = null;
    public static Display display = null;
    public static long frameStart;
    public static Midlet instance = null;

    public Midlet() {
        // Set before anything else, because getResource and openUrl reach the MIDlet through this
        // field.
        instance = this;
        game = new GameEngine();
        canvas = new GameCanvas(game);
        KeyState.setCanvas(canvas);
        thread = new Thread(this);
        // The loop thread starts here, before startApp has run. Because paused starts false,
        // frames can be updated and repainted before the canvas is made current.
        thread.start();
    }

    /**
     * Application startup.
     */
    @Override
    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        // The result is discarded, so this line only queries the display.
        display.numAlphaLevels();
        resumeGame();
    }

    /**
     * Application entered background.
     */
    @Override
    public void pauseApp() {
        pauseGame();
        notifyPaused();
    }

    /**
     * Resume the game.
     */
    public static void resumeGame() {
        // The guard makes resume idempotent, so a repeated startApp does not resume the engine
        // twice.
        if (paused) {
            // Clears any key held across the pause, so it does not register as pressed once play
            // continues.
            KeyState.releaseLastKey();
            paused = false;
            GameEngine.resume();
        }
    }

    /**
     * Pause the game.
     */
    public static void pauseGame() {
        if (!paused) {
            KeyState.releaseLastKey();
            paused = true;
            GameEngine.pause();
        }
    }

    /**
     * Application cleanup.
     */
    @Override
    public void destroyApp(boolean unconditional) {
        // Detaching the canvas first stops further paints while the engine is torn down.
        display.setCurrent(null);
        GameEngine.shutdown();
        notifyDestroyed();
    }

    /**
     * Application main loop.
     */
    public void run() {
        // Config is loaded on the game thread before the engine starts, so every flag read inside
        // the loop has its final value.
        Config.load();
        GameEngine.initApp();
        while (running) {
            if (paused) {
                try {
                    // While paused, the thread only polls the flag every half second and never
                    // updates or paints.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                continue;
            }
            frameStart = System.currentTimeMillis();
            GameEngine.updateScreen();
            repaintCanvas();
            // The measured time covers both the update and the repaint, because repaintCanvas
            // blocks until the paint is done.
            long updateTime = System.currentTimeMillis() - frameStart;
            // After a frame that took longer than 3 seconds, cycle a full pause/resume
            if (Config.testJvmFreeze && updateTime > 3000) {
                pauseGame();
                resumeGame();
            }
            // Cap the frame rate if the frame finished early
            if (updateTime < 30L) {
                try {
                    // Pads each frame to about 30 ms. A 12 ms frame sleeps 18 ms, which gives
                    // roughly 33 frames per second.
                    Thread.sleep(30L - updateTime);
                } catch (Exception e) {
                }
            } else {
                try {
                    // A frame that runs long still sleeps briefly, so other threads, including the
                    // paint thread, get some CPU time.
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                Thread.yield();
            }
        }

        // Runs on the game thread once stopLoop clears running. The MIDlet then destroys itself.
        destroyApp(false);
    }

    /**
     * Signal that the game loop should finish running.
     */
    public static void stopLoop() {
        running = false;
    }

    /**
     * Request a repaint of the canvas and wait until it has been done.
     */
    public static void repaintCanvas() {
        // The canvas is expected to clear this flag when it paints. The manual wait below depends
        // on that.
        GameCanvas.needsRepaint = true;
        canvas.repaint();
        if (Config.useManualRepaintWait) {
            /*
                Instead of serviceRepaints(), wait in the loop until the
                 needsRepaint flag has been cleared.
             */
            while (GameCanvas.needsRepaint) {
                // Busy-waits without a timeout. If the canvas never paints, for example because it
                // is not current, the flag stays set and this loop never returns.
                Thread.yield();
            }
        } else {
            canvas.serviceRepaints();
        }
    }

    /**
     * Generic method for loading data from the application package.
     * @param s Path to the resource.
     * @return An input stream containing the bytes for data,
     * or null if the data was not loaded.
     */
    public static final InputStream getResource(String s) {
        return instance.getClass().getResourceAsStream(s);
    }

    /**
     * Load a URL.
     * @param url Target URL.
     * @return the result of <code>platformRequest</code>,
     * or <code>false</code> if the request threw an exception.
     */
    public static boolean openUrl(String url) {
        try {
            return instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Activate the phone's vibrator.
     * @param millis The requested duration.
     * @return <code>true</code> if the vibrator was activated,
     * <code>false</code> if it was not activated for
     * one of three reasons: (1) the <code>Config.vibrate</code> flag
     * is <code>false</code>, (2) the phone does not support vibration,
     * or (3) the call threw an exception.
     */
    public static boolean vibrate(int millis) {
        if (Config.vibrate) {
            try {
                // Display.vibrate returns false when the device cannot vibrate.
                return display.vibrate(millis);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
