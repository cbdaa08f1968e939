/*
 * Buys coins and sends invitations by SMS through the Connection class, whose billing hook a test
 * may set and whose sent messages end up in target/sms-outbox.txt. The tests run in name order
 * from the main menu. The @After hook resets billing to null, the state in which a_ sees the
 * purchase fail. After each action, reloadProfiles reads the RMS save back through GameController,
 * so the asserts check what was saved rather than what is only in memory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import phone.Midlet;
import phone.Phone;

/** J17 buy coins and J18 invite a friend by SMS, through the stand-in operator (stubs/org/microemu/cldc/sms). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * Deleted before the class, so lastSent and the line counts see only these tests' messages.
     */
    private static final Path OUTBOX = Paths.get("target", "sms-outbox.txt");
    /**
     * Key code that deletes the last typed character: after '9' it leaves "+" alone.
     */
    private static final int DELETE = -8;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Files.deleteIfExists(OUTBOX);
        Phone.toMainMenu();
    }

    @After
    public void unpaid() {
        Connection.billing = null;
    }

    @Test
    public void a_buyCoinsUnpaidFailsAndChangesNothing() {
        openCoinScreen();
        assertEquals(0, GameEngine.upgradeMenu.focusIndex);
        assertArrayEquals(new short[] {300, 200, 100}, GameEngine.bonusValues); // catsim.jad has no Provider-Class
        short coins = GameEngine.coins;
        // sortMode serves as the count of purchases: a paid purchase adds 1.
        int purchases = GameController.sortMode;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(14);
        // Without billing the send fails with text 28, and the reloaded coins and count match
        // those from before.
        assertSame(GameEngine.texts[28], GameEngine.messageLabel);
        reloadProfiles();
        assertEquals(coins, GameEngine.coins);
        assertEquals(purchases, GameController.sortMode);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(20);
    }

    @Test
    public void b_buyCoinsPaidAddsTheRowsCoinsCountsAndSaves() {
        openCoinScreen();
        List<String> seen = new ArrayList<>();
        // The hook records the screen and whether text 27 is shown at the moment of billing.
        Connection.billing = m -> seen.add(GameEngine.screenState + " " + (GameEngine.messageLabel == GameEngine.texts[27]));
        // Row 1 is worth 200 coins, the second value of bonusValues.
        Phone.press(Phone.DOWN);
        short coins = GameEngine.coins;
        int purchases = GameController.sortMode;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(14);
        assertEquals(Collections.singletonList("16 true"), seen); // sent once, while the "sending" screen (text 27) shows
        assertSame(GameEngine.texts[112], GameEngine.messageLabel);
        reloadProfiles();
        assertEquals(coins + 200, GameEngine.coins);
        assertEquals(purchases + 1, GameController.sortMode);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(20); // the main menu's selection re-run
    }

    @Test
    public void c_theUrlThatWorkedIsTriedFirstNextTime() {
        openCoinScreen();
        int[] calls = {0};
        // The first attempt throws, so the sender moves on to the next URL, which then leads
        // columnOrder as {1, 0}.
        Connection.billing = m -> {
            if (calls[0]++ == 0)
                throw new IllegalStateException("this URL is refused");
        };
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(14);
        assertSame(GameEngine.texts[112], GameEngine.messageLabel);
        // Reloading shows that the order was saved, not just held in memory.
        reloadProfiles();
        assertArrayEquals(new int[] {1, 0}, GameController.columnOrder);
        assertTrue(SmsSender.smsUrls[GameController.columnOrder[0]].endsWith(":" + SmsSender.smsPort));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(20);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(14);
        assertEquals(3, calls[0]); // the second purchase went through on its first try
        assertArrayEquals(new int[] {1, 0}, GameController.columnOrder);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(20);
    }

    @Test
    public void d_inviteAFriendFromTheCoinScreen() throws Exception {
        openCoinScreen();
        // Row 3 of the coin screen opens the invite screen, 110.
        while (GameEngine.upgradeMenu.focusIndex != 3)
            Phone.press(Phone.DOWN);
        short coins = GameEngine.coins;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(110);
        assertSame(GameEngine.texts[112], send("15551234"));
        // substring(10) drops the "WAP-Link: " prefix, leaving the link that the message carries.
        String link = Files.readAllLines(Paths.get("catsim.jad")).stream().filter(l -> l.startsWith("WAP-Link: "))
                .findFirst().get().substring(10);
        assertEquals("+15551234\t" + link, lastSent());
        // Cleared before reloading, so its value afterwards must come from the save.
        GameEngine.enteredCodes[0] = "";
        reloadProfiles();
        // The first invite earns 10 coins, and the input field is reset to "+".
        assertEquals(coins + 10, GameEngine.coins);
        assertEquals(1, GameEngine.codeCount);
        assertEquals("+15551234", GameEngine.enteredCodes[0]);
        assertEquals("+", GameEngine.codeInput.text);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(20);
    }

    @Test
    public void e_inviteRulesFromExtras() throws Exception {
        // Back to screen 8, where main menu row 6 opens screen 109.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8);
        while (GameEngine.mainMenu.focusIndex != 6)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(109);
        short coins = GameEngine.coins;
        // the same number again: the message goes out, but no reward (text 29)
        openInvite();
        Phone.press('9');
        Phone.press(DELETE);
        assertEquals("+", GameEngine.codeInput.text);
        assertSame(GameEngine.texts[29], send("15551234"));
        close();
        assertEquals("+15551234", lastSent().split("\t")[0]);
        // "+" alone is no subscriber: the send fails (text 28) and nothing changes
        openInvite();
        // Equal line counts before and after show that the failed send wrote nothing.
        int lines = Files.readAllLines(OUTBOX).size();
        assertSame(GameEngine.texts[28], send(""));
        close();
        assertEquals(lines, Files.readAllLines(OUTBOX).size());
        assertEquals(coins, GameEngine.coins);
        assertEquals(1, GameEngine.codeCount);
        // the second and third friends are rewarded, a fourth is not
        for (String number : new String[] {"222", "333"}) {
            openInvite();
            assertSame(GameEngine.texts[112], send(number));
            close();
        }
        openInvite();
        assertSame(GameEngine.texts[29], send("444"));
        close();
        assertEquals("+444", lastSent().split("\t")[0]);
        reloadProfiles();
        assertEquals(coins + 20, GameEngine.coins);
        assertEquals(3, GameEngine.codeCount);
        assertArrayEquals(new String[] {"+15551234", "+222", "+333"}, GameEngine.enteredCodes);
    }

    private static void openCoinScreen() {
        // Tests that close the message box are left on screen 20, so the main menu row 1 is used
        // only when another screen shows.
        if (GameEngine.screenState != 20) {
            while (GameEngine.mainMenu.focusIndex != 1)
                Phone.press(Phone.DOWN);
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitForScreen(20);
    }

    /** Extras entry 2. */
    private static void openInvite() {
        Phone.waitForScreen(109);
        while (GameEngine.bonusMenu.focusIndex != 2)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(110);
    }

    /** Types the digits after the "+" and sends; returns the message shown. */
    private static MediaItem send(String digits) {
        for (char digit : digits.toCharArray())
            Phone.press(digit);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(14);
        return GameEngine.messageLabel;
    }

    /** Closes the message box, which comes back to extras. */
    private static void close() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(109);
    }

    private static String lastSent() throws Exception {
        // The newest outbox line; fails if the outbox is empty.
        List<String> lines = Files.readAllLines(OUTBOX);
        return lines.get(lines.size() - 1);
    }

    /** Reads RMS "profiles" back through the game's load code, with the loop paused and the room kept. */
    private static void reloadProfiles() {
        // Pausing and waiting 600 ms keeps the loop from acting during the reload.
        Midlet.paused = true;
        Phone.sleep(600);
        // Marker values: a field the load does not set shows up as -1 or 0 in the asserts.
        GameEngine.coins = -1;
        GameController.sortMode = -1;
        GameEngine.codeCount = 0;
        // resetProfiles replaces Game.objects, so the room vector is put back to keep the same
        // room.
        Vector room = Game.objects;
        GameController.resetProfiles();
        Game.objects = room;
        Midlet.paused = false;
    }
}
