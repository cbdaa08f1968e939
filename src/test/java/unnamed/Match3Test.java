/*
 * Plays the aquarium's match-3 game by keys, using MazeTest's helpers that step the game's frames.
 * The test reads a copy of GameCore.board and scores every adjacent swap on that copy. It then
 * presses out the best swap, again and again, until the first level ends. Next it checks the
 * unlock offer and the refusal for too few coins. Last, it lets a new run's timer expire and
 * checks that the saved run is dropped. worth and findSwap only read copies; moveTo and swap act
 * only through key presses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MazeTest.firstEntry;
import static unnamed.MazeTest.frame;
import static unnamed.MazeTest.gameState;
import static unnamed.MazeTest.press;
import static unnamed.MazeTest.until;

import org.junit.Test;

import phone.Midlet;
import phone.Phone;

/** Match-3 in the aquarium, played from the start by keys (frames run by the test, as in MazeTest). */
public class Match3Test {
    /**
     * Holds LEFT until the cursor is more than 8 pixels inside the aquarium's right edge.
     * openObject then holds UP until cursorY is more than 8 pixels above its top, and opens the
     * menu.
     */
    static PlaceableObject openAquarium() {
        PlaceableObject aquarium = Game.findObject((byte) 6);
        Midlet.canvas.keyPressed(Phone.LEFT);
        until("the cursor left of the aquarium's edge", () -> Game.cursorX < aquarium.right - 8);
        Midlet.canvas.keyReleased(Phone.LEFT);
        return MazeTest.openObject((byte) 6, Phone.UP, () -> Game.cursorY < aquarium.top - 8);
    }

    static byte[][] board() {
        // Each row is cloned, so the trial swaps in worth never touch the live board; a copy of
        // only the outer array would share its rows.
        byte[][] copy = new byte[8][];
        for (int y = 0; y < 8; y++)
            copy[y] = GameCore.board[y].clone();
        return copy;
    }

    /** Points gained by swapping (x, y) with its right (down = false) or lower neighbour; hinted cells weigh 10. */
    static int worth(int x, int y, boolean down) {
        byte[][] b = board();
        int x2 = down ? x : x + 1, y2 = down ? y + 1 : y;
        byte t = b[y][x];
        b[y][x] = b[y2][x2];
        b[y2][x2] = t;
        // Marks each cell in any horizontal or vertical run of three. j stops at 5, so j + 2 stays
        // on the board. Cells in longer or crossing runs are marked once, so each counts a single
        // time.
        boolean[][] line = new boolean[8][8];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 6; j++) {
                if (b[i][j] == b[i][j + 1] && b[i][j] == b[i][j + 2])
                    line[i][j] = line[i][j + 1] = line[i][j + 2] = true;
                if (b[j][i] == b[j + 1][i] && b[j][i] == b[j + 2][i])
                    line[j][i] = line[j + 1][i] = line[j + 2][i] = true;
            }
        int sum = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                sum += line[i][j] ? GameCore.hinted[i][j] ? 10 : 1 : 0;
        return sum;
    }

    static void moveTo(int x, int y) {
        // Each axis is capped at 8 presses, the board's width. A cursor that does not arrive fails
        // the asserts below instead of looping forever.
        for (int i = 0; i < 8 && GameCore.cursorX != x; i++)
            press(GameCore.cursorX < x ? Phone.RIGHT : Phone.LEFT);
        for (int i = 0; i < 8 && GameCore.cursorY != y; i++)
            press(GameCore.cursorY < y ? Phone.DOWN : Phone.UP);
        assertEquals(x, GameCore.cursorX);
        assertEquals(y, GameCore.cursorY);
    }

    /** Selects (x, y) and swaps it by keys with its right neighbour, or its lower one when move[2] is 1. */
    static void swap(int[] move) {
        moveTo(move[0], move[1]);
        press(Phone.FIRE);
        // The neighbour is to the right, or below when move[2] is 1. FIRE on it while the first
        // gem is selected asks for the swap.
        moveTo(move[2] == 1 ? move[0] : move[0] + 1, move[2] == 1 ? move[1] + 1 : move[1]);
        press(Phone.FIRE);
    }

    /** The best (want = true) or a worthless (want = false) swap: {x, y, down}. */
    static int[] findSwap(boolean want) {
        int[] found = null;
        // With want false, only a swap worth 0 beats the start of 1; with want true, a swap must
        // beat 0. Ties keep the first swap in row order, and null means none qualified.
        int best = want ? 0 : 1;
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                for (int d = 0; d < 2; d++)
                    if ((d == 1 ? y : x) < 7) {
                        int w = worth(x, y, d == 1);
                        if (want ? w > best : w < best) {
                            best = w;
                            found = new int[] {x, y, d};
                        }
                    }
        return found;
    }

    @Test
    public void matchesClearAndTheFirstLevelEndsAtTheUnlockOfferWhileTimeUpEndsARun() throws Exception {
        MazeTest.toRoom();
        GameCore.random.setSeed(11);
        assertTrue("match-3 starts locked", GameEngine.isEnabled);
        PlaceableObject aquarium = openAquarium();
        assertSame(GameEngine.texts[113], firstEntry(aquarium));
        assertEquals(1, aquarium.menu.focusIndex);
        press(Phone.SOFT_LEFT);
        until("the board", () -> gameState() == 8);
        assertEquals(0, GameCore.levelIndex);
        assertEquals(5, GameCore.hintsLeft);
        assertEquals(300000, GameCore.timeLeft);

        // A swap that makes no line is undone.
        int[] dud = findSwap(false);
        byte[][] before = board();
        swap(dud);
        assertArrayEquals(before, board());
        assertEquals("the first gem stays selected", dud[0], GameCore.selectedX);
        moveTo(dud[0], dud[1]);
        press(Phone.FIRE);
        assertEquals("fire on it again drops it", -1, GameCore.selectedX);

        // Swaps that make lines score, and the marked cells clear, until the level's cells are gone.
        boolean scored = false;
        for (int i = 0; GameCore.state == 1; i++) {
            assertTrue("the level takes too long", i < 200);
            int[] move = findSwap(true);
            assertNotNull(move);
            int hints = GameCore.hintsLeft;
            swap(move);
            // A match timer running right after the swap shows that the swap made a line.
            scored |= GameCore.matchTime != -1;
            // All three timers back at -1 means the board has settled, so the next findSwap reads
            // final cells.
            until("the board to settle", () -> GameCore.matchTime == -1 && GameCore.cascadeTime == -1
                    && GameCore.refillTime == -1);
            assertTrue(GameCore.hintsLeft <= hints);
        }
        assertTrue(scored);
        assertEquals("level complete", 3, GameCore.state);
        assertTrue(GameCore.timeLeft > 0);
        for (byte[] row : GameCore.board)
            for (byte cell : row)
                assertTrue("no cell left marked or empty", cell >= 0 && cell < 16);

        // Locked: leaving the first level's dialog saves level 2 and offers the unlock instead.
        press(Phone.SOFT_RIGHT);
        until("the unlock offer", () -> GameEngine.screenState == 112);
        assertEquals(1, GameCore.levelIndex);
        assertTrue(GameEngine.match3Saved);
        // The unlock is refused for too few coins (screen 21). Two SOFT_RIGHT presses return to
        // screen 12.
        press(Phone.SOFT_LEFT);
        assertEquals("too few coins", 21, GameEngine.screenState);
        press(Phone.SOFT_RIGHT);
        press(Phone.SOFT_RIGHT);
        assertEquals(12, GameEngine.screenState);
        assertTrue(GameEngine.isEnabled);

        // Time up ends a run: the saved run is dropped and continue is no longer offered.
        aquarium = openAquarium();
        assertEquals("a saved run: continue is chosen", 0, aquarium.menu.focusIndex);
        // DOWN moves focus from continue to the next entry, which starts a fresh run at level 0.
        press(Phone.DOWN);
        press(Phone.SOFT_LEFT);
        until("the board", () -> gameState() == 8);
        assertEquals(0, GameCore.levelIndex);
        until("time up", () -> GameCore.state == 2);
        press(Phone.SOFT_RIGHT);
        until("the room", () -> gameState() == 1);
        assertFalse(GameEngine.match3Saved);
        // Reads Menu's private enabled array by reflection; entry 0, continue, is now disabled.
        assertFalse(((boolean[]) MazeTest.field(Menu.class, openAquarium().menu, "enabled"))[0]);
    }
}
