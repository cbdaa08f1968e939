package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;

import phone.Midlet;
import phone.Phone;

/**
 * J24 on BlueCove's emulated radio, its device manager inside this JVM. Each phone has its own stack: threads
 * with none of their own use the default stack, so a waiting phone (the game's own BluetoothServer with its own
 * cat bytes) is started while the default is its stack; its notifier and links stay on that stack, and the
 * running game then searches on its own. The swap quits the game, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    private static Object gameStack;
    private static final Map<SearchScreen, Object> stacks = new HashMap<>();

    @BeforeClass
    public static void gameInTheRoomOnTheEmulatedRadio() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        Path config = Files.createTempFile("bluecove-emu", ".properties"); // a 2 s inquiry instead of 11 s
        Files.write(config, "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.toString());
        gameStack = newStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(gameStack);
        Phone.toMainMenu();
        Phone.press(Phone.SOFT_LEFT); // new game
        waitForGameState(2);
        Phone.press(Phone.FIRE); // intro message
        waitForGameState(9);
        Phone.press(Phone.DOWN); // name row: "cat" becomes "max"
        for (int i = 0; i < 3; i++)
            Phone.press(-8);
        for (int key : new int[] {'6', '2', '9', '9'})
            Phone.press(key);
        Phone.press(Phone.SOFT_RIGHT);
        waitForGameState(2);
        Phone.press(Phone.FIRE);
        waitForGameState(1);
        assertEquals("max", Game.cat.name);
        while (Game.cursorX > 704) // to the photo frame, 672..736 x 32..96
            Phone.press(Phone.LEFT);
        while (Game.cursorY > 64)
            Phone.press(Phone.UP);
    }

    @Test
    public void searchWithNobodyWaitingFindsNoDeviceAndBackReturnsToTheMenu() throws Exception {
        Object other = newStack(); // a phone in range without the game
        BlueCoveImpl.setThreadBluetoothStackID(other);
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        BlueCoveImpl.releaseThreadBluetoothStack();
        SearchScreen session = search();
        // Its service search ends with no records while the game is paused; the scan goes on.
        Phone.waitFor("the inquiry to start", () -> session.cancelled);
        Midlet.canvas.hideNotify();
        Phone.waitFor("the inquiry", () -> session.finished);
        Midlet.canvas.showNotify();
        Phone.sleep(300);
        assertNull(session.serviceNames);
        Phone.press(Phone.SOFT_LEFT); // nothing to pick
        assertEquals(1, GameSync.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, gameState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, gameState());
    }

    @Test
    public void swapsCatsWithTheWaitingPhoneItPicksByName() throws Exception {
        SearchScreen tom = waitingPhone("tom"), kit = waitingPhone("kit");
        String tomName = deviceName(tom);
        SearchScreen session = search();
        // Both waiting phones are listed, each under its own index.
        Phone.waitFor("both names", () -> session.finished && session.serviceNames != null && session.serviceNames.size() == 2);
        Phone.sleep(300);
        if (!tomName.equals(session.serviceNames.get(0)))
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the swap", () -> gameState() == 2);
        assertEquals("tom", Game.cat.name);
        assertEquals("max", new DataInputStream(new ByteArrayInputStream(tom.recvData)).readUTF());
        assertNull(kit.recvData);
        Phone.press(Phone.FIRE); // event 19 ends the game
        Phone.waitFor("the game to end", () -> !Midlet.running);
        // The swapped cat is what the game's own load code reads back from RMS "profiles".
        Game.cat.name = "";
        Method load = GameController.class.getDeclaredMethod("loadRecords", boolean.class);
        load.setAccessible(true);
        load.invoke(null, false);
        assertEquals("tom", Game.cat.name);
    }

    /** Selects the photo frame and its second entry, "search". */
    private static SearchScreen search() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(12, gameState());
        while (Game.exchangeMenu.focusIndex != 1)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, gameState());
        Field field = GameSync.class.getDeclaredField("session");
        field.setAccessible(true);
        return (SearchScreen) field.get(null);
    }

    /** Another phone on its own stack, waiting with a copy of the game's cat named {@code name}. */
    private static SearchScreen waitingPhone(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Game.cat.save(out, true);
        byte[] cat = bytes.toByteArray();
        int nameEnd = 2 + Game.cat.name.length();
        bytes.reset();
        out.writeUTF(name);
        out.write(cat, nameEnd, cat.length - nameEnd);
        SearchScreen session = new SearchScreen();
        session.sentData = bytes.toByteArray();
        Object stack = newStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(stack);
        new BluetoothServer(session);
        Phone.waitFor("a waiting phone", () -> session.serverReady);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(gameStack);
        stacks.put(session, stack);
        return session;
    }

    private static String deviceName(SearchScreen phone) throws Exception {
        BlueCoveImpl.setThreadBluetoothStackID(stacks.get(phone));
        try {
            return LocalDevice.getLocalDevice().getFriendlyName();
        } finally {
            BlueCoveImpl.releaseThreadBluetoothStack();
        }
    }

    private static Object newStack() throws Exception {
        Object id = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.releaseThreadBluetoothStack();
        return id;
    }

    private static void waitForGameState(int state) {
        Phone.waitFor("game state " + state, () -> gameState() == state);
    }

    private static int gameState() {
        try {
            Field field = Game.class.getDeclaredField("state");
            field.setAccessible(true);
            return field.getByte(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
