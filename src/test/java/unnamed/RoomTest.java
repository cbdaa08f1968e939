/*
 * Plays the room from the main menu with real key presses and reads the game's state back. Private
 * statics and PlaceableObject fields are read by reflection, and the RMS record profiles through
 * save(), which walks it in the order GameController.saveRecords writes it. toTheRoom starts one
 * new game; the j tests then run in name order in that game, each relying on the coins, objects
 * and cursor left by the one before, and the r tests set coins directly before buying. Helpers
 * steer the cursor by holding arrow keys, open radial menu pages, dismiss queued messages and
 * paint the screen into images for pixel comparisons.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;
import phone.Phone;

/** The room (jobs J8-J13) played from the main menu with keys; the game's RMS save is read back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    static final int SL = Phone.SOFT_LEFT, SR = Phone.SOFT_RIGHT, FIRE = Phone.FIRE;

    static int state() throws Exception {
        // Game.state is a private static byte; getByte(null) reads it without boxing.
        java.lang.reflect.Field f = Game.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getByte(null);
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared in PlaceableObject itself are found, not those of a subclass.
        java.lang.reflect.Field f = PlaceableObject.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitState(int s) {
        Phone.waitFor("Game.state " + s, () -> {
            try {
                // Screen 12 is required as well, so a state value left over while another screen
                // shows does not end the wait.
                return GameEngine.screenState == 12 && state() == s;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Dismisses queued event messages (Game state 2) until the room is back. */
    static void toRoom() throws Exception {
        Phone.waitFor("the room", () -> {
            try {
                // Each poll presses FIRE while a message is up, so any number of queued messages
                // are dismissed; the wait ends only in state 1 on screen 12.
                if (GameEngine.screenState == 14 || state() == 2)
                    Phone.press(FIRE);
                return GameEngine.screenState == 12 && state() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Holds arrow keys like a player until the cursor is on (x, y). */
    static void moveTo(int x, int y) {
        // At most 300 strokes; a target within 10 pixels on both axes counts as reached.
        for (int i = 0; i < 300; i++) {
            int dx = x - Game.cursorX, dy = y - Game.cursorY;
            if (Math.abs(dx) <= 10 && Math.abs(dy) <= 10)
                break;
            // The horizontal gap is closed first; the vertical one is worked on only once dx is
            // within 10.
            boolean h = Math.abs(dx) > 10;
            int key = h ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            Midlet.canvas.keyPressed(key);
            long end = System.currentTimeMillis() + 8000;
            // Beyond 80 pixels the key is held while the cursor speeds up, until it is within 60
            // or 8 s pass; shorter gaps get a 30 ms tap. For dx = 200 the hold stops about 60
            // short, and taps close the rest.
            if (Math.abs(h ? dx : dy) > 80)
                while (Math.abs(h ? x - Game.cursorX : y - Game.cursorY) > 60 && System.currentTimeMillis() < end)
                    Phone.sleep(3);
            else
                Phone.sleep(30);
            Midlet.canvas.keyReleased(key);
            // The pause after release gives the game loop time before the gap is measured again.
            Phone.sleep(70);
        }
        // Even with the target reached, the method does not return while Game.inView is set.
        Phone.waitFor("the cursor away from the cat", () -> !Game.inView);
    }

    static void on(int cellX, int cellY, int w, int h) {
        // Cells are 32 pixels: x is the middle of the w-cell width and y lies h half-cells above
        // the bottom of the cell row. The phone at (26, 4, 2, 1) gives x = 832 + 32 = 864 and y =
        // 160 - 16 = 144.
        moveTo(cellX * 32 + w * 16, (cellY + 1) * 32 - h * 16);
    }

    /** The RMS record `profiles` as GameController.saveRecords wrote it, read up to the inventory. */
    static class Save {
        short coins;
        List<int[]> objects = new ArrayList<>(); // type, x, y, item types...
        List<int[]> effects = new ArrayList<>();
        /**
         * The whole record as read, kept for inspection.
         */
        byte[] raw;

        /**
         * First saved object of that type, or null.
         */
        int[] find(int type) {
            for (int[] o : objects)
                if (o[0] == type)
                    return o;
            return null;
        }
    }

    static Save save() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("profiles", false);
        Save s = new Save();
        s.raw = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(s.raw));
        // Header fields are read in the order written only to reach coins; their values are
        // discarded.
        in.readInt(); in.readInt(); in.readInt(); in.readUTF(); in.readUTF(); in.readBoolean();
        in.readInt(); in.readInt();
        in.readUTF(); in.readUTF(); in.readShort(); in.readBoolean();
        for (int i = 0; i < 5; i++) in.readInt();
        in.readBoolean(); in.readBoolean();
        in.readByte(); in.readByte();
        s.coins = in.readShort();
        in.skipBytes(1 + 3 + 4 + 1 + 3 + 16); // level, flags, options, startWithMenu, locks, times
        // The skip depends on the lengths of Game's shred and trace cell arrays, so it follows
        // them if their sizes change.
        in.skipBytes(8 * 4 + 1 + Game.bigShredCellUsed.length + Game.smallShredCellUsed.length + Game.traceCellUsed.length);
        // Each object is type, x, y, one skipped byte and a count, followed by item data whose
        // layout depends on the type.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte type = in.readByte();
            short x = in.readShort(), y = in.readShort();
            in.readByte();
            byte count = in.readByte();
            int[] o = new int[3 + count];
            o[0] = type; o[1] = x; o[2] = y;
            // Types 33, 56, 57, 64 and 65 hold one byte when count > 0, types 2 and 11 one long,
            // and 60, 63 and 5 nothing; all others hold byte pairs, of which the first, the item
            // type, is kept. For the special types o still has length 3 + count, with zeros after
            // x and y.
            if (type == 33 || type == 56 || type == 57 || type == 64 || type == 65) {
                if (count > 0) in.readByte();
            } else if (type == 2 || type == 11) {
                if (count > 0) in.readLong();
            } else if (type != 60 && type != 63 && type != 5) {
                for (int k = 0; k < count; k++) {
                    o[3 + k] = in.readByte();
                    in.readByte();
                }
            }
            s.objects.add(o);
        }
        // Effects follow as byte pairs; the rest of the record after them is not read.
        n = in.readInt();
        for (int i = 0; i < n; i++)
            s.effects.add(new int[] {in.readByte(), in.readByte()});
        return s;
    }

    static PlaceableObject dialog() {
        return Game.dialog;
    }

    /** On the phone (or bowl) open radial entry `entry` and go right until the page shows item `item`. */
    static void openPage(int cx, int cy, int w, int h, int entry, int item) throws Exception {
        // entry counts steps right in the radial menu of state 3, and the second left soft key
        // opens that entry's page.
        on(cx, cy, w, h);
        Phone.press(SL);
        waitState(3);
        for (int i = 0; i < entry; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(SL);
        // RIGHT is pressed up to 20 times until the shown page offers the wanted item type; the
        // assert fails if it never came up.
        for (int i = 0; i < 20 && page().item.type != item; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(item, page().item.type);
    }

    static ListEntry page() throws Exception {
        // buttons holds the pages as ListEntry objects, and the byte buttonIndex picks the one
        // shown.
        java.util.Vector b = (java.util.Vector) field(dialog(), "buttons");
        return (ListEntry) b.elementAt(((Byte) field(dialog(), "buttonIndex")).intValue());
    }

    /** A new game with the cat set up as it comes, in the room; CareTest starts from here too. */
    @BeforeClass
    public static void toTheRoom() throws Exception {
        Phone.toMainMenu();
        Phone.press(SL); // New game
        waitState(2);   // intro message
        Phone.press(FIRE);
        waitState(9);   // set-up
        Phone.press(SR); // confirm
        // toRoom also dismisses any messages queued when the game starts.
        toRoom();
    }

    @Test
    public void j08_cursorAcceleratesAndCameraFollowsTooltipsName() throws Exception {
        // Holding right, the step in the first 40 ms is compared with the step over 100 ms after
        // 600 ms: the late one must be larger and at least 16 pixels.
        int x0 = Game.cursorX, s0 = Game.camera.scrollX;
        Midlet.canvas.keyPressed(Phone.RIGHT);
        Phone.sleep(40);
        int first = Game.cursorX - x0;
        Phone.sleep(600);
        int before = Game.cursorX;
        Phone.sleep(100);
        int late = Game.cursorX - before;
        Midlet.canvas.keyReleased(Phone.RIGHT);
        assertTrue("accelerates: " + first + " then " + late, late > first && late >= 16);
        assertTrue(Game.camera.scrollX > s0);
        // The camera centres on the cursor: scrollX is cursorX minus half the view width, within
        // 16 pixels.
        assertEquals(Game.cursorX - (Game.camera.viewWidth >> 1), Game.camera.scrollX, 16);
        // Resting on the phone's cells for 100 ms shows its tooltip, text 137.
        on(26, 4, 2, 1); // the phone
        Phone.sleep(100);
        assertSame(GameEngine.texts[137], Game.tooltip);
    }

    @Test
    public void j09_buyFurnitureOnThePhone() throws Exception {
        GameEngine.coins = 100; // test set-up: coins as if bought
        openPage(26, 4, 2, 1, 0, 46); // interior, the clock
        // countVisible 0 marks the clock as not yet owned; after the purchase it reads 1.
        assertEquals(0, page().countVisible);
        Phone.press(SL);
        Phone.waitForScreen(14); // "purchased"
        assertSame(GameEngine.texts[111], GameEngine.messageLabel);
        // The clock costs 4 coins: 100 - 4 = 96, and an object of type 14 now exists.
        assertEquals(96, GameEngine.coins);
        assertNotNull(Game.findObject((byte) 14));
        toRoom();
        Save s = save();
        assertEquals(96, s.coins);
        // Saved as type 14 at cell (14, 8) with a count of 0, hence just three values.
        assertArrayEquals(new int[] {14, 14, 8}, s.find(14));
        // owned: shown as such and not sold twice
        openPage(26, 4, 2, 1, 0, 46);
        assertEquals(1, page().countVisible);
        // Selecting the owned clock again charges nothing.
        Phone.press(SL);
        assertEquals(96, GameEngine.coins);
        // Two right soft keys close the page and the radial menu, back to state 1.
        Phone.press(SR);
        Phone.press(SR);
        waitState(1);
    }

    @Test
    public void j10_foodIntoTheBowlAndReplacing() throws Exception {
        openPage(57, 12, 2, 1, 0, 1); // food, first kind
        Phone.press(SL); // buy
        Phone.waitForScreen(14);
        // The first food costs 22 coins: 96 - 22 = 74.
        assertEquals(96 - 22, GameEngine.coins);
        Phone.press(FIRE);
        toRoom(); // put in on return, event 6
        PlaceableObject bowl = Game.findObject((byte) 26);
        // The bowl holds one item of type 1, and countItems for type 1 reads 3.
        assertEquals(1, bowl.items.size());
        assertEquals(1, ((Item) bowl.items.elementAt(0)).type);
        assertEquals(3, Game.countItems((byte) 1));
        Save s = save();
        assertEquals(74, s.coins);
        assertArrayEquals(new int[] {1, 4}, s.effects.get(0)); // saved at the purchase
        // in stock: select puts in, but the bowl holds food: text 151 asks first
        openPage(57, 12, 2, 1, 0, 1);
        assertEquals(1, page().countVisible);
        // Replacing takes one more from stock, 3 down to 2, at no charge, and the bowl still holds
        // exactly one item.
        Phone.press(SL);
        assertSame(GameEngine.texts[151], dialog().text);
        Phone.press(SL); // yes, replace
        waitState(1);
        assertEquals(1, bowl.items.size());
        assertEquals(2, Game.countItems((byte) 1));
        assertEquals(74, GameEngine.coins);
    }

    @Test
    public void j11_trayToiletShredsAndFreeCleanUps() throws Exception {
        PlaceableObject tray = Game.findObject((byte) 28);
        ((Item) tray.items.elementAt(0)).amount = 3; // set-up: the cat has used the tray
        on(70, 12, 4, 1);
        // The left soft key is pressed only once the cat's state is no longer 16.
        Phone.waitFor("the cat off the tray", () -> Game.cat.state != 16);
        Phone.press(SL);
        // The message prints cursor, cat, tray, effects and state, to show why the tray's prompt
        // did not open.
        assertTrue("cursor " + Game.cursorX + "," + Game.cursorY + " cat " + Game.cat.state + " tray " + tray.left + "," + tray.bottom + " effects " + Game.countItems((byte) 79) + " state " + state(), tray.showingText);
        Phone.sleep(100);
        // A prompt with no lines per page has not been laid out yet, hence the 100 ms wait.
        assertTrue("the prompt is laid out", tray.text.linesPerPage > 0);
        // Paying takes coins from 74 to 69, raises the tray item's amount from 3 to 12 and leaves
        // two items of type 79.
        Phone.press(SL); // pay 5
        Phone.waitForScreen(14);
        assertEquals(69, GameEngine.coins);
        assertEquals(12, ((Item) tray.items.elementAt(0)).amount);
        assertEquals(2, Game.countItems((byte) 79));
        toRoom();
        assertEquals(69, save().coins);
        // set-up: the cat dirtied the toilet, shredded the wall and left a puddle and a sausage
        PlaceableObject toilet = Game.findObject((byte) 27);
        toilet.items.removeAllElements();
        PlaceableObject shred = new PlaceableObject((byte) 56, (short) 60, (short) 9);
        PlaceableObject puddle = new PlaceableObject((byte) 43, (short) 61, (short) 13);
        PlaceableObject sausage = new PlaceableObject((byte) 44, (short) 59, (short) 13);
        // Objects built by the test need loadSprite before joining Game.objects.
        for (PlaceableObject o : new PlaceableObject[] {shred, puddle, sausage}) {
            o.loadSprite();
            Game.objects.addElement(o);
        }
        // Cleaning the toilet costs 11 coins, 69 to 58, and puts an item of type 80 in it.
        on(63, 11, 4, 5);
        Phone.press(SL);
        Phone.press(SL);
        Phone.waitForScreen(14);
        assertEquals(58, GameEngine.coins);
        assertEquals(80, ((Item) toilet.items.elementAt(0)).type);
        toRoom();
        // Removing the shred costs 1 coin: 58 to 57.
        on(60, 9, 1, 1);
        Phone.press(SL);
        Phone.press(SL);
        Phone.waitForScreen(14);
        assertEquals(57, GameEngine.coins);
        toRoom();
        // The puddle and the sausage each go with one press and no charge, so the save still reads
        // 57 once all three objects are gone.
        on(61, 13, 2, 1);
        Phone.press(SL);
        on(59, 13, 2, 1);
        Phone.press(SL);
        assertFalse(Game.objects.contains(shred) || Game.objects.contains(puddle) || Game.objects.contains(sausage));
        assertEquals(57, save().coins);
    }

    @Test
    public void j12_aBallPickedUpAndDroppedFallsToTheFloor() throws Exception {
        PlaceableObject ball = new PlaceableObject((byte) 29, (short) 35, (short) 13); // set-up: a ball as if bought
        ball.loadSprite();
        Game.objects.addElement(ball);
        on(35, 13, 1, 1);
        Phone.press(SL); // pick up
        // State 1 while it is carried; moving 64 pixels left and down to y 300 takes it along.
        assertEquals(1, ball.state);
        moveTo(Game.cursorX - 64, 300);
        Phone.press(SL); // drop: it falls and lands on the floor
        // After the drop it must come to rest, in state 0, on row 13, left of where it was picked
        // up.
        Phone.waitFor("the ball to land", () -> ball.state == 0 && ball.cellY == 13);
        assertTrue(ball.cellX < 35);
    }

    @Test
    public void j13_statusCardShowsTheCatsNameAndItsSatietyBar() throws Exception {
        // Hovering over cell (26, 2) shows text 118, and pressing opens game state 11.
        on(26, 2, 1, 1);
        assertSame(GameEngine.texts[118], Game.tooltip);
        Phone.press(SL);
        waitState(11);
        Midlet.paused = true; // the test paints the card itself once the loop's last paint is done
        Phone.waitFor("the last paint", () -> !GameCanvas.needsRepaint);
        // frameStart is kept so the end can wait until the loop has run a frame again.
        long paused = Midlet.frameStart;
        String name = Game.cat.name;
        // stats is changed in place and restored from kept in finally, so later tests see the cat
        // as before.
        int[] stats = Game.cat.pet.stats, kept = stats.clone();
        try {
            // The name, centred at the top: a nameless cat's card with the name drawn there is the same picture.
            Image card = card();
            Game.cat.name = "";
            Image nameless = card();
            new MediaItem(name).drawCentered(nameless.getGraphics(), -199, GameEngine.menuY);
            assertArrayEquals(pixels(card), pixels(nameless));
            // Satiety 125 - (850000 + 800000) * 50 / 1000000 = 43 %: 43 % of a full bar's fill tiles (frame 13).
            Image tile = Image.createImage(64, 64);
            int blank = pixels(tile)[0];
            GameEngine.spriteSheet.setFrame(13);
            GameEngine.spriteSheet.setPosition((short) 32, (short) 32);
            GameEngine.spriteSheet.paint(tile.getGraphics());
            int fill = Arrays.stream(pixels(tile)).filter(p -> p != blank).findFirst().getAsInt(), one = count(tile, fill);
            stats[0] = 850000;
            stats[1] = 800000;
            int shown = count(card(), fill);
            stats[0] = stats[1] = 0;
            // With stats at 0 the bar is full; its fill pixels divided by one give the tile count,
            // such as 10 tiles giving 10 * 43 / 100 = 4 tiles, or 4 * one pixels.
            assertEquals(count(card(), fill) / one * 43 / 100 * one, shown);
        } finally {
            Game.cat.name = name;
            System.arraycopy(kept, 0, stats, 0, stats.length);
            Midlet.paused = false;
        }
        // After unpausing, the wait ensures the loop owns the screen again before keys are
        // pressed.
        Phone.waitFor("the loop again", () -> Midlet.frameStart != paused);
        Phone.press(SR);
        waitState(1);
    }

    static Image card() {
        // Paints the current screen into an off-screen image at the configured size.
        Image image = Image.createImage(Config.screenWidth, Config.screenHeight);
        GameEngine.paintScreen(image.getGraphics());
        return image;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // ARGB values row by row, with the image width as scan length.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static int count(Image image, int colour) {
        return (int) Arrays.stream(pixels(image)).filter(p -> p == colour).count();
    }

    @Test
    public void r1_tooFewCoinsOpenThePopup() throws Exception {
        // With 3 coins the 33-coin treats cannot be bought: screen 21 opens and the coins stay at
        // 3.
        GameEngine.coins = 3;
        openPage(57, 12, 2, 1, 3, 22); // treats, 33 coins
        Phone.press(SL);
        Phone.waitForScreen(21);
        assertEquals(3, GameEngine.coins);
        // Closing screen 21 returns to screen 12 still in state 3, so two more right soft keys are
        // needed to reach the room.
        Phone.press(SR);
        Phone.waitForScreen(12);
        assertEquals(3, state());
        Phone.press(SR);
        Phone.press(SR);
        waitState(1);
    }

    @Test
    public void r2_vitaminsAreNotReplaced() throws Exception {
        GameEngine.coins = 40;
        // The first purchase of item 30 costs 16 coins: 40 - 16 = 24, checked at the end.
        openPage(57, 12, 2, 1, 2, 30);
        Phone.press(SL);
        Phone.waitForScreen(14);
        toRoom();
        PlaceableObject bowl = Game.findObject((byte) 26);
        int inBowl = bowl.items.size();
        openPage(57, 12, 2, 1, 2, 30);
        // With that item already in the bowl, text 150 offers only OK instead of text 151's
        // replace choice, and the bowl's item count is unchanged.
        Phone.press(SL);
        assertSame(GameEngine.texts[150], dialog().text);
        Phone.press(SR); // OK only
        Phone.press(SR);
        Phone.press(SR);
        waitState(1);
        assertEquals(inBowl, bowl.items.size());
        assertEquals(24, GameEngine.coins);
    }
}
