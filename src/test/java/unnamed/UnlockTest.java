/*
 * Drives both mini-games through a player's path: play a little, leave, pay coins to unlock, then
 * continue. The maze run is started from the fridge, the cat is steered right, and the run is
 * left; the fridge's first entry then reads texts[113] and costs coins to clear. Continuing must
 * restore the captured score, column and eaten dots. The aquarium repeats the flow for match-3,
 * checking the board and cursor after the second purchase.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MazeTest.firstEntry;
import static unnamed.MazeTest.gameState;
import static unnamed.MazeTest.press;
import static unnamed.MazeTest.until;

import org.junit.Test;

import phone.Midlet;
import phone.Phone;

/** Unlocking both mini-games with coins, then continuing their saved runs. */
public class UnlockTest {
    @Test
    public void coinsUnlockTheGamesAndTheirSavedRunsContinue() throws Exception {
        MazeTest.toRoom();
        PlaceableObject fridge = MazeTest.openFridge();
        press(Phone.SOFT_LEFT);
        until("the maze", () -> gameState() == 7 && MiniGame.state == 1);
        Creature cat = MiniGame.creatures[0];
        until("the cat to recover from its start", () -> !cat.frightened);
        // The key stays held from keyPressed until keyReleased, so the cat keeps moving until
        // direction reads 0 with column past 9.
        Midlet.canvas.keyPressed(Phone.RIGHT);
        until("the cat at the wall", () -> cat.direction == 0 && cat.column > 9);
        Midlet.canvas.keyReleased(Phone.RIGHT);
        // A score above zero shows the move earned points, so an equal score after continuing
        // means the run was restored rather than restarted.
        int column = cat.column, score = MiniGame.score;
        assertTrue(score > 0);
        press(Phone.SOFT_RIGHT);
        until("the room", () -> gameState() == 1);

        // The saved run makes the locked entry 0 "unlock"; with the coins, select unlocks.
        fridge = MazeTest.openFridge();
        assertSame(GameEngine.texts[113], firstEntry(fridge));
        assertEquals(0, fridge.menu.focusIndex);
        press(Phone.SOFT_LEFT);
        assertEquals(111, GameEngine.screenState);
        GameEngine.coins = 300; // test set-up: coins as if bought
        press(Phone.SOFT_LEFT);
        assertFalse("the maze is unlocked", GameEngine.isNewGame);
        // Unlocking the maze takes 64 coins: 300 becomes 236.
        assertEquals(300 - 64, GameEngine.coins);
        assertSame("done", GameEngine.texts[111], GameEngine.messageLabel);
        press(Phone.FIRE);
        assertEquals(12, GameEngine.screenState);
        // After FIRE the entry reads texts[0] instead of texts[113].
        assertSame(GameEngine.texts[0], firstEntry(fridge));

        // Continue resumes the run from pacman_from_hell.
        press(Phone.SOFT_LEFT);
        until("the maze", () -> gameState() == 7 && MiniGame.state == 1);
        assertEquals(0, MiniGame.level);
        assertEquals(score, MiniGame.score);
        assertEquals(column, MiniGame.creatures[0].column);
        assertEquals(9, MiniGame.creatures[0].row);
        // A tile of 0 at row 9 and the saved column shows the cleared path was kept.
        assertEquals("its dots stay eaten", 0, MiniGame.tileMap[9][column]);
        press(Phone.SOFT_RIGHT);
        until("the room", () -> gameState() == 1);

        // Match-3: a run saved by leaving, unlocked with the coins left, then continued from bejeweled.
        PlaceableObject aquarium = Match3Test.openAquarium();
        press(Phone.SOFT_LEFT);
        until("the board", () -> gameState() == 8);
        // The board is copied before leaving so it can be compared once the run continues.
        byte[][] board = Match3Test.board();
        Match3Test.moveTo(3, 2);
        press(Phone.SOFT_RIGHT);
        until("the room", () -> gameState() == 1);
        assertTrue(GameEngine.match3Saved);
        aquarium = Match3Test.openAquarium();
        assertSame(GameEngine.texts[113], firstEntry(aquarium));
        press(Phone.SOFT_LEFT);
        assertEquals(112, GameEngine.screenState);
        press(Phone.SOFT_LEFT);
        assertFalse("match-3 is unlocked", GameEngine.isEnabled);
        // The second unlock takes 89 of the remaining 236, leaving 147.
        assertEquals(300 - 64 - 89, GameEngine.coins);
        press(Phone.FIRE);
        assertSame(GameEngine.texts[0], firstEntry(aquarium));
        press(Phone.SOFT_LEFT);
        until("the board", () -> gameState() == 8);
        assertArrayEquals(board, GameCore.board);
        assertEquals(3, GameCore.cursorX);
        assertEquals(2, GameCore.cursorY);
    }
}
