package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** The cat (GameState): set-up, life in the room, needs, the bowl, the bath, a toy, and its saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatTest {
    private static final long MINUTE = 60000L;

    private static int gameState() {
        try {
            java.lang.reflect.Field f = Game.class.getDeclaredField("state");
            f.setAccessible(true);
            return ((Number) f.get(null)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitGame(String what, int state) {
        Phone.waitFor(what, () -> gameState() == state);
    }

    /** Puts the cursor on the object (away from the cat) and presses select. */
    private static void select(PlaceableObject obj) {
        Game.cursorX = (obj.left + obj.right) / 2;
        Game.cursorY = (obj.top + obj.bottom) / 2;
        Phone.sleep(100);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** Opens the status card (the cat stands still meanwhile), runs the change, and goes back. */
    private static int onCard(Runnable change) {
        select(sticker());
        waitGame("the status card", 11);
        change.run();
        Phone.press(Phone.SOFT_RIGHT);
        return toRoom();
    }

    /** Back to the room, dismissing the messages the cat queued; returns how many there were. */
    private static int toRoom() {
        int messages = 0;
        long end = System.currentTimeMillis() + 10000;
        Phone.sleep(200);
        while (gameState() != 1 || Game.cat.state == 23) {
            assertTrue("stuck in game state " + gameState(), System.currentTimeMillis() < end);
            if (gameState() == 2) {
                Phone.press(Phone.FIRE);
                messages++;
            }
            Phone.sleep(100);
        }
        return messages;
    }

    private static PlaceableObject sticker() {
        for (Object o : Game.objects)
            if (((PlaceableObject) o).type == 47 && ((PlaceableObject) o).cellX == 26)
                return (PlaceableObject) o;
        throw new AssertionError("no status sticker");
    }

    /** The status card's bars as Game.paint computes them: satiety, health, mood, cleanliness. */
    private static int[] bars(int[] s) {
        return new int[] {Math.max(0, Math.min(100, 125 - (s[0] + s[1]) * 50 / 1000000)), s[12] * 100 / 1000000,
                s[7] * (s[13] * 100 / 1000000) / 100, Math.max(0, 100 - (s[5] + s[14]) * 50 / 1000000)};
    }

    /** A cat with every need met, idle, standing at the given column. */
    private static void content(GameState cat, int column) {
        int[] s = cat.pet.stats;
        s[0] = s[1] = s[2] = s[3] = s[4] = s[5] = s[6] = 0;
        cat.tileX = column;
        cat.offsetX = 0;
        cat.cancelAction();
        cat.setState((byte) 0);
    }

    private static PlaceableObject place(int type, int x, int y) {
        PlaceableObject obj = new PlaceableObject((byte) type, (short) x, (short) y);
        obj.loadSprite();
        Game.objects.addElement(obj);
        return obj;
    }

    @Test
    public void a_newCatIsSetUpIdlesWalksAndItsStatusBarsFallWithTime() throws Exception {
        Phone.toMainMenu();
        // The save at load step 0 (before any game) went through Game.saveState and the cat.
        RecordStore rs = RecordStore.openRecordStore("profiles", false);
        assertTrue(rs.getRecordSize(1) > 1200);
        rs.closeRecordStore();

        Phone.press(Phone.SOFT_LEFT);
        waitGame("the intro message", 2);
        Phone.press(Phone.FIRE);
        waitGame("the set-up screen", 9);
        GameState cat = Game.cat;
        assertEquals(23, cat.state);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press('4');
        Phone.sleep(1600);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        waitGame("the message after set-up", 2);
        Phone.press(Phone.FIRE);
        waitGame("the room", 1);
        assertEquals("catg", cat.name);
        assertEquals(2, cat.skin);
        assertTrue(cat.isAlternate);
        assertNotNull(GameState.altFrames);
        assertNotNull(cat.animation.image);

        // It idles, then goes about its needs on foot (the new cat needs the tray).
        Phone.waitFor("the idle loop", () -> cat.animation.sequence == GameState.idleAltSequence);
        int x = cat.tileX * 32 + cat.offsetX / 100;
        Phone.waitFor("a walk", () -> cat.animation.sequence.length == 8 && cat.animation.sequence[0] == 18);
        Phone.waitFor("some steps", () -> Math.abs(cat.tileX * 32 + cat.offsetX / 100 - x) > 32);

        // Three hours pass on the cat's clock while the card is open: the card's bars fall.
        int[] before = bars(cat.pet.stats);
        assertArrayEquals(new int[] {43, 100, 75, 100}, before);
        // Hunger and thirst pass 90%: the two warnings (texts 90, 91) come up.
        assertEquals(2, onCard(() -> cat.shiftTimers(-180 * MINUTE)));
        onCard(() -> {
            int[] after = bars(cat.pet.stats);
            assertTrue(Arrays.toString(after), after[0] < before[0] && after[2] < before[2] && after[3] < before[3]);
            assertEquals(100, after[1]);
        });
    }

    @Test
    public void b_catEatsAtTheBowlIsBathedWithShampooAndPlaysWithAToy() {
        GameState cat = Game.cat;
        PlaceableObject bowl = Game.findObject((byte) 26);
        // Food and water in the bowl: the hungry, half-thirsty cat walks over and takes both;
        // the water stays in the bowl.
        onCard(() -> {
            content(cat, 53);
            cat.pet.stats[0] = 900000;
            cat.pet.stats[1] = 500000;
            bowl.items.addElement(Item.create((byte) 1));
            bowl.items.addElement(Item.create((byte) 10));
        });
        int satiety = bars(cat.pet.stats)[0];
        Phone.waitFor("eating", () -> cat.state == 2 && cat.animation.sequence == GameState.SEQUENCE_B);
        Phone.waitFor("the meal's end", () -> cat.state != 2);
        assertEquals(400000, cat.pet.stats[0], 1000);
        assertEquals(340000, cat.pet.stats[1], 1000);
        assertEquals(1, bowl.items.size());
        assertEquals(10, ((Item) bowl.items.elementAt(0)).type);
        assertTrue(bars(cat.pet.stats)[0] > satiety);

        // A bath with the shampoo: the dirt is washed off and one of its five washes is used.
        PlaceableObject[] shampoo = new PlaceableObject[1];
        onCard(() -> {
            bowl.items.removeAllElements();
            content(cat, 62);
            cat.pet.stats[5] = 600000;
            shampoo[0] = place(45, 64, 3);
        });
        select(Game.findObject((byte) 30));
        Phone.waitFor("the bath", () -> cat.state == 17);
        Phone.waitFor("the bath's end", () -> cat.state != 17);
        assertEquals(0, cat.pet.stats[5]);
        assertEquals(4, shampoo[0].durability);

        // A ball on the floor and a bored cat: it plays, the ball wears, mood and play rise.
        PlaceableObject[] ball = new PlaceableObject[1];
        onCard(() -> {
            content(cat, 33);
            cat.pet.stats[13] = 100000;
            ball[0] = place(29, 35, 13);
        });
        Phone.waitFor("playing", () -> cat.state == 34);
        Phone.waitFor("the game's end", () -> cat.state != 34);
        assertEquals(29, ball[0].durability);
        assertTrue(cat.pet.stats[13] > 200000);
        assertTrue(cat.pet.stats[9] >= 20000);

        // The comb, carried over the idle cat and applied with select, smooths its fur.
        PlaceableObject[] comb = new PlaceableObject[1];
        onCard(() -> {
            content(cat, 60);
            cat.pet.stats[14] = 500000;
            comb[0] = place(36, 65, 3);
        });
        select(comb[0]);
        assertTrue(Game.dragging);
        Game.cursorX = cat.tileX * 32 + 32;
        Game.cursorY = cat.tileY * 32;
        Phone.sleep(100);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("combing", () -> cat.state == 20);
        assertFalse(Game.dragging);
        Phone.waitFor("the combing's end", () -> cat.state != 20);
        assertEquals(0, cat.pet.stats[14]);
    }

    @Test
    public void c_withoutTrayOrToiletItLeavesAMessThenStealsASausageUntilItIsTakenAway() {
        GameState cat = Game.cat;
        onCard(() -> {
            content(cat, 40);
            cat.pet.stats[3] = 1000000;
            cat.pet.stats[0] = 900000;
            Game.findObject((byte) 27).items.removeAllElements();
            Game.findObject((byte) 28).items.removeAllElements();
            Game.flags[5] = false;
        });
        Phone.waitFor("the mess", () -> cat.state == 5);
        Phone.waitFor("the mess's end", () -> cat.state != 5);
        PlaceableObject mess = Game.findObject((byte) 43) != null ? Game.findObject((byte) 43) : Game.findObject((byte) 59);
        assertNotNull(mess);
        assertEquals(0, cat.pet.stats[3]);
        // Its message (text 83) comes once.
        Phone.waitFor("the mess message", () -> gameState() == 2);
        assertEquals(1, toRoom());

        // It pulls a sausage off the range and goes for it; taking it away first calls it back.
        Phone.waitFor("the theft", () -> cat.state == 25);
        PlaceableObject sausage = Game.findObject((byte) 44);
        assertEquals(55, sausage.cellX);
        select(sausage);
        Phone.waitFor("the cat called back", () -> cat.state != 25);
        assertNull(Game.findObject((byte) 44));
        assertEquals(900000, cat.pet.stats[0], 1000);
    }

    @Test
    public void d_needsDriftWithTheClockAndNeglectCostsHealth() {
        GameState cat = new GameState();
        cat.setState((byte) 23);
        int[] start = cat.pet.stats.clone();
        cat.shiftTimers(-120 * MINUTE - 30000);
        cat.update();
        for (int s = 0; s < 15; s++)
            assertEquals("slot " + s, Math.max(0, Math.min(s == 7 ? 100 : 1000000, start[s] + Item.defaults[s] * 120)), cat.pet.stats[s]);
        // Half a minute is kept for the next update.
        cat.update();
        assertEquals(start[0] + 694 * 120, cat.pet.stats[0]);

        // A day without food or water: both needs are full, health falls, the warnings come once.
        Game.flags[12] = Game.flags[13] = false;
        cat.shiftTimers(-1440 * MINUTE);
        cat.update();
        assertEquals(1000000, cat.pet.stats[0]);
        assertEquals(1000000, cat.pet.stats[1]);
        assertTrue(cat.pet.stats[12] < 1000000);
        assertTrue(Game.flags[12] && Game.flags[13]);
    }

    @Test
    public void e_saveThenLoadAndTheBluetoothCopyGiveBackTheSameCat() throws Exception {
        GameState cat = new GameState();
        cat.name = "Tom";
        cat.skin = 3;
        cat.isAlternate = true;
        cat.pet.stats[4] = 123456;
        cat.shiftTimers(-600 * MINUTE);
        byte[] room = save(cat, false);
        byte[] bt = save(cat, true);
        assertTrue(bt.length < room.length);

        GameState back = new GameState();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(room));
        back.load(in, false, (byte) 2);
        assertEquals(0, in.available());
        assertSameCat(cat, back);
        assertEquals(cat.tileX, back.tileX);
        assertEquals(cat.offsetX, back.offsetX);
        assertEquals(cat.isLeftFacing, back.isLeftFacing);
        assertArrayEquals(room, save(back, false));

        GameState received = new GameState();
        in = new DataInputStream(new ByteArrayInputStream(bt));
        received.load(in, true, (byte) 2);
        assertEquals(0, in.available());
        assertSameCat(cat, received);
        // A received cat starts idle in the middle of the flat, its needs counted from now; the
        // room's copy keeps its clock and catches up on the ten hours.
        assertEquals(36, received.tileX);
        assertEquals(0, received.state);
        received.update();
        assertArrayEquals(cat.pet.stats, received.pet.stats);
        back.update();
        assertEquals(cat.pet.stats[13] - 694 * 600, back.pet.stats[13]);
    }

    private static byte[] save(GameState cat, boolean forTransfer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cat.save(new DataOutputStream(bytes), forTransfer);
        return bytes.toByteArray();
    }

    private static void assertSameCat(GameState a, GameState b) {
        assertEquals(a.name, b.name);
        assertEquals(a.skin, b.skin);
        assertEquals(a.isAlternate, b.isAlternate);
        assertEquals(a.birthTime, b.birthTime);
        assertEquals(a.endTime, b.endTime);
        assertArrayEquals(a.pet.stats, b.pet.stats);
    }
}
