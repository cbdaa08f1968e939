/*
 * Full-screen MIDP canvas that bridges the device and the game. The constructor stores the screen
 * size in Config and keeps the engine. Key and pointer events go to KeyState. Hiding and showing
 * the canvas pause and resume the game through Midlet. paint hands drawing to
 * GameEngine.paintScreen only when the game is not paused and the engine is initialized, and it
 * always clears needsRepaint afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas
{
    private static GameEngine game;
    public static boolean needsRepaint = false;

    public GameCanvas(GameEngine engine)
    {
        // Full-screen mode is set before getWidth and getHeight are read, so Config receives the
        // size of the whole display area rather than one reduced by a title or command bar.
        setFullScreenMode(true);
        Config.screenWidth = (short)getWidth();
        Config.screenHeight = (short)getHeight();
        game = engine;
    }

    public final void paint(Graphics g)
    {
        try
        {
            // needsRepaint is cleared in finally so it resets even when painting is skipped or
            // paintScreen throws.
            if (Midlet.paused || !GameEngine.initialized)  return;
            GameEngine.paintScreen(g);
        }
        finally  {  needsRepaint = false;  }
    }

    public final void keyPressed(int key)
    {
        KeyState.setKey(key, true);
    }

    public final void keyReleased(int key)
    {
        KeyState.setKey(key, false);
    }

    public final void pointerPressed(int x, int y)
    {
        KeyState.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y)
    {
        KeyState.pointerDragged(x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        KeyState.pointerReleased(x, y);
    }

    /**
     * Hiding the canvas pauses the game through Midlet, and showNotify resumes it; while
     * Midlet.paused is set, paint draws nothing.
     */
    public final void hideNotify()
    {
        Midlet.pauseGame();
    }

    public final void showNotify()
    {
        Midlet.resumeGame();
    }

    /**
     * Sprite routes all of its drawing through this static wrapper.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor)
    {
        g.drawRegion(img, srcX, srcY, width, height, transform, destX, destY, anchor);
    }
}
