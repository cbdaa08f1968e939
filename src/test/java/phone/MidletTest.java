/*
 * Starts the game (once per JVM), waits for the engine to pass the logos initialized, then reaches
 * the main menu with no image load error recorded.
 */
package phone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.ImageCache;

public class MidletTest {
    @Test
    public void startsAndReachesTheMainMenuWithTheShippedResources() {
        Phone.start();
        Phone.waitFor("the logos to pass", () -> GameEngine.screenState > 2);
        assertTrue(GameEngine.initialized);
        Phone.toMainMenu();
        assertNull(ImageCache.lastError);
    }
}
