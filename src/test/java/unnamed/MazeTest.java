package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Midlet;
import phone.Phone;

/**
 * The maze behind the fridge, played from the start by keys. After the room is reached the test thread runs the
 * game's frames itself (update, then paint, 30 ms of game clock each) while the MIDlet's own loop sleeps, so a
 * level of play takes seconds. Match3Test and UnlockTest use the helpers below.
 */
public class MazeTest {
    static Image screen;

    static Object field(Class<?> type, Object of, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static byte gameState() {
        return (Byte) field(Game.class, null, "state");
    }

    /** The label of a menu's first entry (unlock, or continue). */
    static MediaItem firstEntry(PlaceableObject object) {
        return ((MediaItem[]) field(Menu.class, object.menu, "rows"))[0];
    }

    /** From the start to the room, past the intro, the cat set-up and its message; then the test runs the frames. */
    static void toRoom() {
        Phone.toMainMenu();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the intro", () -> gameState() == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the cat set-up", () -> gameState() == 9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the set-up message", () -> gameState() == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the room", () -> gameState() == 1);
        Midlet.paused = true;
        Phone.sleep(700);
        Midlet.frameStart = System.currentTimeMillis();
        Game.random.setSeed(7);
        screen = Image.createImage(Config.screenWidth, Config.screenHeight);
    }

    static void frame() {
        Midlet.frameStart += 30;
        GameEngine.updateScreen();
        GameEngine.paintScreen(screen.getGraphics());
    }

    static void until(String what, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 20000)
                throw new AssertionError("no " + what + " (screen " + GameEngine.screenState + ", game " + gameState() + ")");
            frame();
            if (i % 50 == 0)
                Phone.sleep(1); // lets the SMS thread run
        }
    }

    static void press(int key) {
        Midlet.canvas.keyPressed(key);
        for (int i = 0; i < 3; i++)
            frame();
        Midlet.canvas.keyReleased(key);
        for (int i = 0; i < 3; i++)
            frame();
    }

    /** Holds a direction key until the room cursor is over the object, then opens its menu. */
    static PlaceableObject openObject(byte type, int key, BooleanSupplier there) {
        PlaceableObject object = Game.findObject(type);
        Midlet.canvas.keyPressed(key);
        until("the cursor over object " + type, there);
        Midlet.canvas.keyReleased(key);
        frame();
        press(Phone.SOFT_LEFT);
        assertEquals(3, gameState());
        assertNotNull(object.menu);
        return object;
    }

    static PlaceableObject openFridge() {
        PlaceableObject fridge = Game.findObject((byte) 20);
        int key = Game.cursorX < fridge.left ? Phone.RIGHT : Phone.LEFT;
        return openObject((byte) 20, key, () -> Game.cursorX > fridge.left + 8 && Game.cursorX < fridge.right - 8);
    }

    static final int[] DIR = {-1, 1, 2, -2}, DCOL = {1, -1, 0, 0}, DROW = {0, 0, -1, 1};
    static final int[] KEY = {Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN};

    /** First step (as an index into DIR) of a shortest way to the nearest item, around enemies that can catch. */
    static int nextStep(boolean avoid) {
        Creature cat = MiniGame.creatures[0];
        int rows = MiniGame.camera.mapRows, cols = MiniGame.camera.mapCols;
        boolean[][] closed = new boolean[rows][cols];
        for (int i = 1; avoid && i < MiniGame.creatures.length; i++) {
            Creature g = MiniGame.creatures[i];
            if (!g.frightened && !g.powered)
                for (int k = 0; k < 4; k++) {
                    closed[g.row][g.column] = true;
                    closed[g.row + DROW[k]][g.column + DCOL[k]] = true;
                }
        }
        int[][] first = new int[rows][cols];
        for (int[] row : first)
            Arrays.fill(row, -2);
        first[cat.row][cat.column] = -1;
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {cat.row, cat.column});
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            short item = MiniGame.tileMap[at[0]][at[1]];
            if (first[at[0]][at[1]] >= 0 && item != 0 && item != 12 && item != 13)
                return first[at[0]][at[1]];
            for (int k = 0; k < 4; k++) {
                int r = at[0] + DROW[k], c = at[1] + DCOL[k];
                if (MiniGame.camera.tiles[0][r][c] != 1 && first[r][c] == -2 && !closed[r][c]) {
                    first[r][c] = first[at[0]][at[1]] < 0 ? k : first[at[0]][at[1]];
                    queue.add(new int[] {r, c});
                }
            }
        }
        return -1;
    }

    /** Steers the cat by direction keys until the level ends (summary) or the run does. */
    static void playLevel() {
        int held = 0;
        for (int i = 0; MiniGame.state == 1; i++) {
            assertTrue("the level takes too long", i < 20000);
            int step = nextStep(true);
            if (step < 0)
                step = nextStep(false);
            int want = step >= 0 && DIR[step] != MiniGame.creatures[0].direction ? KEY[step] : 0;
            if (want != held || want != 0 && !(KeyState.up || KeyState.down || KeyState.left || KeyState.right)) {
                if (held != 0)
                    Midlet.canvas.keyReleased(held);
                if (want != 0)
                    Midlet.canvas.keyPressed(want);
                held = want;
            }
            frame();
        }
        if (held != 0)
            Midlet.canvas.keyReleased(held);
    }

    static int itemsLeft(int value) {
        int n = 0;
        for (short[] row : MiniGame.tileMap)
            for (short item : row)
                n += item == value ? 1 : 0;
        return n;
    }

    @Test
    public void mazeLevelToItsSummaryThenTheLockOffersTheUnlockAndRefusesTooFewCoins() throws Exception {
        toRoom();
        assertTrue("the maze starts locked", GameEngine.isNewGame);
        PlaceableObject fridge = openFridge();
        assertSame(GameEngine.texts[113], firstEntry(fridge));
        assertEquals("no saved run: new game is chosen", 1, fridge.menu.focusIndex);
        press(Phone.SOFT_LEFT);
        until("the maze", () -> gameState() == 7 && MiniGame.state == 1);
        assertEquals(0, MiniGame.level);
        assertEquals(2, MiniGame.lives);
        int dots = itemsLeft(16);

        // Walls block: held right, the cat runs to the last floor tile before the wall and stops there.
        Creature cat = MiniGame.creatures[0];
        int last = 9;
        while (MiniGame.camera.tiles[0][9][last + 1] != 1)
            last++;
        Midlet.canvas.keyPressed(Phone.RIGHT);
        until("the cat at the wall", () -> cat.direction == 0 && cat.column > 9);
        Midlet.canvas.keyReleased(Phone.RIGHT);
        assertEquals(last, cat.column);
        assertEquals(9, cat.row);
        assertEquals(0, cat.offsetX);

        playLevel();
        assertEquals("the level summary", 2, MiniGame.state);
        assertEquals(1, MiniGame.level);
        assertEquals(0, itemsLeft(16));
        assertTrue(MiniGame.score >= dots * 10);
        assertTrue(MiniGame.rating > 0);

        // A ghost walking into a placed trap scores 100, from whichever side it comes.
        Creature ghost = MiniGame.creatures[1];
        for (int k = 0; k < 4; k++) {
            int before = MiniGame.score;
            ghost.eaten = ghost.frightened = false;
            ghost.row = cat.row;
            ghost.column = cat.column;
            ghost.direction = (byte) DIR[k];
            ghost.offsetX = (short) (-100 * DCOL[k]);
            ghost.offsetY = (short) (-100 * DROW[k]);
            ghost.lastMoveTime = Midlet.frameStart - 50;
            MiniGame.tileMap[cat.row][cat.column] = 12;
            ghost.move(MiniGame.camera, MiniGame.tileMap, true);
            assertEquals(13, MiniGame.tileMap[cat.row][cat.column]);
            assertEquals("caught moving " + DIR[k], before + 100, MiniGame.score);
        }
        int score = MiniGame.score;
        for (int i = 0; i < 30; i++)
            frame();

        // The soft key leaves the summary; the lock holds the next level back and offers the unlock.
        press(Phone.SOFT_RIGHT);
        until("the unlock offer", () -> GameEngine.screenState == 111);
        assertEquals(score, MiniGame.topScore);
        RecordStore store = RecordStore.openRecordStore("pacman_from_hell", false);
        assertEquals("the run is saved at level 2", 1, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertTrue(GameEngine.mazeSaved);

        press(Phone.SOFT_LEFT);
        assertEquals("too few coins", 21, GameEngine.screenState);
        press(Phone.SOFT_RIGHT);
        press(Phone.SOFT_RIGHT);
        assertEquals(12, GameEngine.screenState);
        assertTrue(GameEngine.isNewGame);
        PlaceableObject again = openFridge();
        assertSame(GameEngine.texts[113], firstEntry(again));

        // Closed on a game-over screen, the maze opens on it again: the last life lost, and the last map cleared.
        while (again.menu.focusIndex != 1)
            press(Phone.DOWN);
        press(Phone.SOFT_LEFT);
        until("the maze", () -> gameState() == 7 && MiniGame.state == 1);
        MiniGame.lives = 0;
        MiniGame.creatures[1].row = MiniGame.creatures[0].row; // the new map's ghost, on the cat
        MiniGame.creatures[1].column = MiniGame.creatures[0].column;
        until("game over", () -> MiniGame.state == 3);
        reopen();
        assertEquals(3, MiniGame.state);
        MiniGame.level = 10; // as if the tenth map was cleared: its summary
        MiniGame.state = 2;
        press(Phone.SOFT_RIGHT);
        assertEquals(3, MiniGame.state);
        reopen();
        assertEquals(3, MiniGame.state);
        assertEquals(9, MiniGame.level);
    }

    /** As when the app is started again and the saved run is continued: the maze reads its record. */
    static void reopen() {
        ImageCache.cacheIndex = 0;
        Game.changeState((byte) 4);
        until("the maze again", () -> gameState() == 7 && MiniGame.state != 0);
    }
}
