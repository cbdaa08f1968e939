package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;
import phone.Phone;

/** Care objects and toys of the room (J12): what each starts in the cat and how it ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareTest {
    static GameState cat;

    @BeforeClass
    public static void newCat() throws Exception {
        RoomTest.toTheRoom();
        cat = Game.cat;
    }

    /** Cursor on the object, then select. */
    static void select(PlaceableObject obj) {
        Game.cursorX = (obj.left + obj.right) / 2;
        Game.cursorY = (obj.top + obj.bottom) / 2;
        Phone.sleep(100);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** With the status card open (the room stands still), a content idle cat at the column, and the object placed. */
    static PlaceableObject setUp(int column, int type, int x, int y) throws Exception {
        PlaceableObject sticker = null;
        for (Object o : Game.objects)
            if (((PlaceableObject) o).type == 47 && ((PlaceableObject) o).cellX == 26)
                sticker = (PlaceableObject) o;
        select(sticker);
        RoomTest.waitState(11);
        int[] s = cat.pet.stats;
        for (int i = 0; i < 7; i++)
            s[i] = 0;
        cat.tileX = column;
        cat.offsetX = 0;
        cat.cancelAction();
        cat.setState((byte) 0);
        PlaceableObject obj = null;
        if (type > 0) {
            obj = new PlaceableObject((byte) type, (short) x, (short) y);
            obj.loadSprite();
            Game.objects.addElement(obj);
        }
        Phone.press(Phone.SOFT_RIGHT);
        RoomTest.toRoom();
        return obj;
    }

    static void startedAt(PlaceableObject obj, long millisAgo) {
        obj.items.setElementAt(Long.valueOf(Midlet.frameStart - millisAgo), 0);
    }

    static boolean dancing() {
        return cat.state >= 39 && cat.state <= 42;
    }

    @Test
    public void a_sprayMusicPlayerAndHelicopterStartTheCatsActionAndEndByTheRules() throws Exception {
        // The spray is used up on the idle cat, which hisses, then runs off.
        PlaceableObject spray = setUp(40, 54, 68, 2);
        select(spray);
        assertEquals(19, cat.state);
        assertFalse(Game.objects.contains(spray));
        Phone.waitFor("the cat running off", () -> cat.state == 6);

        // The music player plays: the idle cat dances, and again after each stroll, until the
        // minute is over; then the player stops.
        PlaceableObject music = setUp(12, 60, 7, 5);
        select(music);
        assertEquals(1, music.items.size());
        Phone.waitFor("a dance", CareTest::dancing);
        Phone.waitFor("a stroll between dances", () -> cat.state == 6);
        startedAt(music, 60500); // set-up: the minute has gone by
        Phone.waitFor("the music's end", () -> music.items.isEmpty());
        assertArrayEquals(new short[] {0}, music.sprite.sequence);
        assertFalse(dancing());

        // The helicopter: the idle cat gets in, it takes off and flies with the cat hanging under
        // it, drops the cat, lands and is gone; the cat lands and shakes itself.
        PlaceableObject heli = setUp(24, 63, 27, 12);
        int mood = cat.pet.stats[13] = 0;
        select(heli);
        assertEquals(48, cat.state);
        Phone.waitFor("the take-off", () -> cat.state == 49 && heli.state == 1);
        Phone.waitFor("the flight", () -> heli.state == 3);
        assertTrue(Game.objects.contains(heli));
        startedAt(heli, 17400); // set-up: most of the 20 s have gone by
        Phone.waitFor("the cat let go", () -> cat.state == 50);
        Phone.waitFor("the landing", () -> heli.state == 2);
        Phone.waitFor("the helicopter gone", () -> !Game.objects.contains(heli));
        Phone.waitFor("the cat back on its feet", () -> cat.state == 0);
        assertNull(Game.findObject((byte) 63));
        assertTrue(cat.pet.stats[13] > mood);
    }

    @Test
    public void b_mouseDroppedAtTheRightEndRestsQuietlyAndAWornOutToyTurnsToTrash() throws Exception {
        PlaceableObject mouse = setUp(40, 40, 10, 13);
        select(mouse);
        assertEquals(1, mouse.state);
        assertTrue("the squeak loops", GameEngine.objectSoundLooping);
        Game.cursorX = 71 * 32;
        Game.cursorY = 300;
        Phone.sleep(150);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the mouse to land", () -> mouse.state == 0 && mouse.cellY == 13);
        assertEquals(71, mouse.cellX);
        assertFalse("the squeak stops", GameEngine.objectSoundLooping);

        // Worn out (set-up: its uses are gone), it turns into trash, cleared with select.
        mouse.durability = 0;
        Phone.waitFor("the toy worn out", () -> !Game.objects.contains(mouse));
        PlaceableObject trash = Game.findObject((byte) 64);
        assertEquals(71, trash.cellX);
        setUp(40, 0, 0, 0);
        select(trash);
        assertFalse(Game.objects.contains(trash));
    }
}
