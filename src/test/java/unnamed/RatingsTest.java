/*
 * Drives the online ratings screen with key presses from the main menu against a RatingsServer on
 * port 8080. It checks the GameController statics and RMS records that each step leaves behind.
 * The tests run in name order and share one screen session: openRatings enters the screen once,
 * each test assumes the mode and menu focus the previous one left, and the last one leaves for
 * screen 8 after the server is gone. Helpers read private GameController and Menu fields by
 * reflection, poll for a screen mode, type multi-tap text and post a raw request as a second phone
 * would.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;
import ratings.RatingsServer;

/**
 * J23 online ratings, played from the main menu against the ratings stand-in on port 8080. The
 * tests run in name order: each job starts where the previous one left the ratings screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingsTest {
    /**
     * Created once for the class; f_cancelWhileConnecting stops it to take port 8080, and
     * stopServer stops it again after the class if it was created.
     */
    private static RatingsServer server;

    @BeforeClass
    public static void openRatings() throws Exception {
        // Started before any navigation, so it is listening by the time the game first connects.
        server = new RatingsServer(8080);
        Phone.toMainMenu();
        // Two steps down and the left soft key pick the ratings entry; screen 17 must be up before
        // any test reads screenMode.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(17);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void a_bestPlayersAreOpenBeforeRegistering() throws Exception {
        // Mode 100 is where every test starts and ends, with the menu focus on a row that the next
        // test moves from.
        assertEquals(100, mode());
        // record() opens the store without creating it, so this fails if loading did not write
        // profiles.
        assertNotNull("profiles written while loading", record("profiles"));
        // Row 3 leads through mode 110 to the list in mode 103, which holds no players because
        // nothing has been sent yet; two right soft keys back out the same way, and the focus
        // returns to row 0 for b.
        focus(3);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(110);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(103);
        assertEquals(0, GameController.playerCount);
        Phone.press(Phone.SOFT_RIGHT);
        waitForMode(110);
        Phone.press(Phone.SOFT_RIGHT);
        waitForMode(100);
        focus(0);
    }

    @Test
    public void b_shortNicknameIsRefusedBeforeSending() throws Exception {
        Phone.press(Phone.SOFT_LEFT); // entry 0: register
        waitForMode(101);
        type("8", "44"); // "th": two letters
        Phone.press(Phone.DOWN);
        type("3", "666", "4"); // "dog"
        Phone.press(Phone.DOWN);
        type("7");
        Phone.press(Phone.SOFT_LEFT);
        // With a two-letter nickname the form is refused: mode 105 shows text 66, and
        // profileIds[0] stays 0, so no registration was stored.
        waitForMode(105);
        assertSame(GameEngine.texts[66], messageHeader());
        assertEquals(0, GameController.profileIds[0]);
        // Confirming returns to the form in mode 101 with its fields kept, which
        // c_registerAProfile relies on.
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(101);
    }

    @Test
    public void c_registerAProfile() throws Exception {
        // the form kept "th", "dog", "7" and the focus on the number field
        Phone.press(Phone.UP);
        // The second press up reaches the nickname field, where key 6 three times appends a third
        // letter to the two already typed.
        Phone.press(Phone.UP);
        type("666"); // "tho"
        // Three presses down pass the second and number fields to reach the option.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // flip the option
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(105);
        // Text 60 is the header shown on success, and profileIds[0] becomes 1.
        assertSame(GameEngine.texts[60], messageHeader());
        assertEquals(1, GameController.profileIds[0]);
        // DataInputStream has no field markers, so these reads must follow the written order
        // exactly: 12 bytes, two strings, a boolean and 8 bytes come before the profile's
        // nickname, second field, number, option and int.
        DataInputStream profiles = record("profiles");
        profiles.skipBytes(12);
        profiles.readUTF();
        profiles.readUTF();
        profiles.readBoolean();
        profiles.skipBytes(8);
        assertEquals("tho", profiles.readUTF());
        assertEquals("dog", profiles.readUTF());
        assertEquals(7, profiles.readShort());
        // FIRE flipped the option, so false here means the form started it as true.
        assertEquals(false, profiles.readBoolean());
        assertEquals(1, profiles.readInt());
        // Registering also writes the avatars record.
        assertNotNull(record("avatars"));
    }

    @Test
    public void d_chooseAnAvatarFromTheSheet() throws Exception {
        // From mode 105 the left soft key opens the avatar sheet in mode 102; one step right and
        // confirm store 2 as the avatar and load its image.
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(102);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(100);
        assertEquals(2, GameController.profileAvatars[0]);
        assertNotNull(GameController.avatarImage);
    }

    @Test
    public void e_sendTheScoreThenBestPlayersAndMyPosition() throws Exception {
        // another phone registered earlier with a higher score
        post(11, out -> {
            out.writeUTF("ann");
            out.writeUTF("cat");
            out.writeShort(9);
            out.writeBoolean(true);
        });
        post(20, out -> {
            out.writeInt(2);
            out.writeInt(1000000);
            out.writeInt(0);
            out.writeInt(0);
        });
        // Row 2 sends this phone's score; text 61 confirms, and the stored score equals
        // Game.computeScore() at that moment.
        focus(2);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(105);
        assertSame(GameEngine.texts[61], messageHeader());
        assertEquals(Game.computeScore(), GameController.profileScores[0]);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(100);

        focus(3);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(110);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(103);
        // The list is filled from index 1: the posted profile is at 1 and this phone at 2, with
        // its avatar 2 from d.
        assertEquals(2, GameController.playerCount);
        assertEquals("ann", GameController.profileNames[1]);
        assertEquals("tho", GameController.profileNames[2]);
        assertEquals(2, GameController.profileAvatars[2]);
        Phone.press(Phone.SOFT_RIGHT);
        waitForMode(110);
        Phone.press(Phone.SOFT_RIGHT);
        waitForMode(100);

        // Row 4 goes straight to mode 103 without mode 110; with rankOffset 1 the two players keep
        // the same indexes.
        focus(4);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(103);
        assertEquals(1, GameController.rankOffset);
        assertEquals(2, GameController.playerCount);
        assertEquals("tho", GameController.profileNames[2]);
        Phone.press(Phone.SOFT_RIGHT);
        waitForMode(100);
    }

    @Test
    public void f_cancelWhileConnecting() throws Exception {
        // A ServerSocket with backlog 1 takes port 8080 on loopback and never answers, so the
        // game's request hangs after connecting.
        server.stop();
        try (ServerSocket silent = new ServerSocket(8080, 1, java.net.InetAddress.getLoopbackAddress())) {
            focus(2);
            Phone.press(Phone.SOFT_LEFT);
            // accept() blocks until the game connects, so the cancel below happens while a
            // connection is open.
            Socket hanging = silent.accept();
            // waitForMode skips the busy check for 104, which is shown while the request is still
            // pending.
            waitForMode(104);
            Phone.press(Phone.SOFT_LEFT);
            waitForMode(105);
            assertSame(GameEngine.texts[58], messageHeader());
            // The accepted socket is closed here and the listener by try-with-resources, so
            // nothing listens on 8080 afterwards.
            hanging.close();
        }
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(100);
    }

    @Test
    public void g_stoppedServerGivesTheNetworkErrorScreen() throws Exception {
        // With nothing listening, row 4 cannot connect: text 53 is shown and offerSettingsHelp is
        // set.
        focus(4);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(105);
        assertSame(GameEngine.texts[53], messageHeader());
        assertTrue(GameController.offerSettingsHelp);
        Phone.press(Phone.SOFT_LEFT);
        waitForMode(100);
        // The right soft key leaves ratings for screen 8, so the class ends outside the ratings
        // screen.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8);
    }

    // --- helpers

    /** Types multi-tap groups: the keys of one group cycle one letter, groups follow each other. */
    private static void type(String... groups) {
        String previous = "";
        for (String group : groups) {
            // Two groups on the same key would merge into one letter, so the 1600 ms pause lets
            // the first letter commit; "3", "666", "4" needs no pause, while "666", "6" would get
            // one.
            if (!previous.isEmpty() && previous.charAt(0) == group.charAt(0))
                Phone.sleep(1600);
            for (char key : group.toCharArray())
                Phone.press(key);
            previous = group;
        }
    }

    private static void focus(int row) {
        // At most five presses down; the assert fails if the row was not reached within them.
        for (int i = 0; i < 5 && GameController.mainMenu.focusIndex != row; i++)
            Phone.press(Phone.DOWN);
        assertEquals(row, GameController.mainMenu.focusIndex);
    }

    private static Object field(String name) throws Exception {
        // get(null) reads a static field; setAccessible opens private ones such as screenMode and
        // messageMenu.
        Field f = GameController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int mode() throws Exception {
        // screenMode is a byte field, so reflection returns a Byte, which unboxes and widens to
        // int.
        return (Byte) field("screenMode");
    }

    private static void waitForMode(int mode) {
        Phone.waitFor("ratings screen " + mode, () -> {
            try {
                // A mode counts only once busy is clear, so the game's network work is done; 104
                // is exempt because it shows while a connection is pending. Reflection exceptions
                // are rethrown unchecked because the lambda cannot throw checked ones.
                return mode() == mode && (mode == 104 || !GameController.busy);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Callers compare the result with assertSame against GameEngine.texts entries, so it must be
     * the same object, not merely equal text.
     */
    private static Object messageHeader() throws Exception {
        Field f = Menu.class.getDeclaredField("header");
        f.setAccessible(true);
        return f.get(field("messageMenu"));
    }

    private static DataInputStream record(String name) throws Exception {
        // Record 1 is read whole into memory before finally closes the store, so the returned
        // stream stays readable.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Lets post take a lambda that writes the fields of one action and may throw.
     */
    interface Body {
        void write(DataOutputStream out) throws Exception;
    }

    /** A request of another phone, in the bytes GameController writes. */
    private static void post(int action, Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The request is an int 20, the action, the body and fixed trailing fields, written with
        // the same DataOutputStream encoding the game uses.
        out.writeInt(20);
        out.writeInt(action);
        body.write(out);
        out.writeInt(0);
        out.writeInt(100);
        out.writeInt(1);
        out.writeUTF("0.0.1");
        out.writeInt(1);
        out.writeInt(0);
        out.write(0);
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080/ratings").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream os = http.getOutputStream()) {
            // The HTTP body is the envelope length as a four-byte int, the envelope itself, and
            // one zero byte.
            new DataOutputStream(os).writeInt(bytes.size());
            bytes.writeTo(os);
            os.write(0);
        }
        // Requires status 200 and reads the response to its end, so the server has handled the
        // request before the test goes on.
        assertEquals(200, http.getResponseCode());
        try (java.io.InputStream in = http.getInputStream()) {
            while (in.read() >= 0)
                ;
        }
    }
}
