/*
 * Runs the game's online player profile: a set of screens, each chosen by a numeric screenMode
 * code, whose keys update() handles once per frame and which paint() draws. sendRequest()
 * serializes an action and the local profile into requestBody, then starts run() on a new thread.
 * run() posts it over HTTP, reads a status and a body, and hands the body to parseResponse(),
 * which fills the shared static profile arrays. Slot 0 of those arrays is the local player and
 * slots 1 to 10 a downloaded leaderboard. update() polls busy, pendingAction, networkStatus and
 * serverResponse to pick the follow-up screen, then clears them. The profile and the avatar sheet
 * persist in two record stores through loadRecords() and saveRecords(), and initialize() must run
 * before update() or paint() because it creates the menus and fields they use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * The constructor is private and initialize() creates the one instance, which serves only as the
 * Runnable for request threads. All state is static and is shared between the frame thread and
 * each request thread.
 */
public final class GameController implements Runnable {
    /**
     * Copied from GameEngine when the class initializes; run() opens a connection to it for every
     * request.
     */
    public static final String serverUrl = GameEngine.serverUrl;
    public static int playerId = 0;
    /**
     * protocolVersion and providerCode go into every request trailer; initialize() can replace
     * providerCode with the numeric Provider-Code application property.
     */
    public static int protocolVersion = 100;
    public static int providerCode = 1;
    /**
     * Rank printed for the first leaderboard row. parseResponse stores the server's value plus
     * one, and buildRows prints row n as rankOffset + n.
     */
    public static int rankOffset = 0;
    /**
     * Count of leaderboard entries held in profile slots 1..playerCount, capped at 10 so they fit
     * the 11-slot profile arrays.
     */
    public static int playerCount = 0;
    /**
     * Connection of the running request, kept static so closeConnection() can close it from the
     * frame thread while run() is still using it.
     */
    private static HttpConnection connection = null;
    /**
     * Action code of the last request sent. While it is nonzero and busy is false, update() still
     * has to turn the request's outcome into a screen, and it resets this to 0 once done.
     */
    public static int pendingAction = 0;
    /**
     * Transport result of the last request: 0 on success, 110 for an HTTP or I/O failure, 120 when
     * cancelled, 130 when timed out, 140 when the body could not be parsed, 150 when the
     * downloaded game state failed to load, or any nonzero code the server sends as the first int
     * of its reply.
     */
    public static int networkStatus = 0;
    /**
     * Answer code read as the first int of the response body; update() switches on it only when
     * networkStatus is 0.
     */
    public static int serverResponse = 0;
    /**
     * Built by sendRequest on the frame thread before the request thread starts, then read by
     * run().
     */
    private static byte[] requestBody = null;
    private static byte[] responseBody = null;
    /**
     * True from sendRequest until run() finishes or closeConnection() cancels. While it is set,
     * update() shows the waiting screen and leaves the result alone.
     */
    public static boolean busy = false;
    /**
     * Start of the running request in milliseconds, or 0 while no request is being timed; update()
     * measures the two-minute limit from it.
     */
    public static long requestStartTime = 0L;
    /**
     * Set outside this class; update() clears it once it has routed the player to the engine's
     * bonus menu.
     */
    public static boolean challengeAvailable = false;
    /**
     * Mode to switch to when the message screen (105) or news screen (109) is dismissed. It is
     * paired with currentScreen, the menu for that mode or null.
     */
    private static byte pendingScreen = 100;
    private static Menu currentScreen = null;
    /**
     * Row to refocus in currentScreen on return, so the player lands back on the item that started
     * the request.
     */
    private static byte currentScreenAction = 0;
    /**
     * Mode the leaderboard list (103) returns to on back: 100 when it was opened from the main
     * menu, 110 when opened from the best-players menu.
     */
    private static byte screenState = 0;
    /**
     * Player name drawn above the main menu. paint() creates it lazily, and it is set to null
     * wherever the profile ID is dropped so it gets rebuilt.
     */
    private static MediaItem currentMessage = null;
    private static MediaItem listTitle = null;
    private static MediaItem avatarTitle = null;
    /**
     * Form inputs in display order. The first two take 3 to 8 characters and the third holds the
     * age in 1 or 2 characters; a fieldIndex equal to fields.length selects the gender option row
     * below them.
     */
    private static MultiTapField[] fields = null;
    private static int fieldIndex = 0;
    /**
     * playerName, playerAge and isMale are form defaults. loadRecords(false) copies them from a
     * stored profile that has an ID, and initialize() seeds the fields and the gender option from
     * them.
     */
    private static String playerName = "";
    private static short playerAge = -1;
    private static boolean isMale = true;
    private static Menu optionsMenu = null;
    /**
     * Code that update() and paint() dispatch on. activeScreen is the menu that receives up, down
     * and select for this mode, or null for screens that read keys themselves.
     */
    private static byte screenMode = 100;
    private static Menu activeScreen = null;
    public static Menu mainMenu = null;
    private static Menu profileMenu = null;
    private static Menu messageMenu = null;
    private static Menu settingsMenu = null;
    public static Menu bestPlayersMenu = null;
    private static MediaItem[] texts = null;
    private static GameController instance = null;
    public static boolean offerSettingsHelp = false;
    /**
     * Frame time of the last repeated up or down move in a menu; 0 means no direction was held on
     * the previous frame.
     */
    private static long lastMoveTime;
    /**
     * Slot 0 of each 11-slot profile array is the local player, and slots 1 to 10 are leaderboard
     * entries written by parseResponse.
     */
    public static String[] profileNames = new String[11];
    /**
     * The arrays of length 1 hold only the local player, so any code that indexes them with
     * currentProfile needs currentProfile to be 0.
     */
    public static String[] profileCities = new String[1];
    public static short[] profileAges = new short[11];
    public static boolean[] profileIsMale = new boolean[1];
    public static int[] profileIds = new int[11];
    public static int[] profileAvatars = new int[11];
    public static int[] profileScores = new int[11];
    public static int[] profilePoints = new int[11];
    /**
     * One bitmask per profile, read and written through getFlag and setFlag; bits 0 to 7 are drawn
     * as sprite frames under the avatar and in the leaderboard.
     */
    public static int[] profileMedals = new int[11];
    public static boolean[] profileFlagA = new boolean[1];
    public static boolean[] profileLoaded = new boolean[1];
    public static int currentProfile = 0;
    /**
     * ID of the avatar sheet held in the avatars store, sent in every request trailer. A reply
     * that carries a new sheet also carries its ID.
     */
    public static int avatarSetId = 0;
    /**
     * Raw sheet bytes, held only between download or load and saving or decoding. avatarImage is
     * the decoded sheet, with cells of avatarCellWidth by avatarCellHeight ordered left to right
     * and wrapping to the next band of rows.
     */
    public static byte[] avatarBytes = null;
    public static Image avatarImage = null;
    public static int avatarCellWidth = 0;
    public static int avatarCellHeight = 0;
    public static int avatarCount = 0;
    /**
     * Sent in every request trailer. parseResponse resets it to 0 after any reply except a reply
     * to actions 80 to 85.
     */
    public static int sortMode = 0;
    /**
     * Stored and restored with the profile record; resetProfiles sets it to the identity order {0,
     * 1}.
     */
    public static int[] columnOrder = new int[2];
    /**
     * News pair from the server. update() shows it as one message only when both strings are
     * non-empty.
     */
    public static String newsUrl = "";
    public static String newsText = "";
    public static MediaItem newsMessage = null;
    /**
     * While false, update() shows neither the news screen nor the challenge prompt.
     */
    public static boolean readyForInput = true;
    /**
     * Set while the news screen or the challenge message is up, and it blocks all request-result
     * handling in update() until that screen is dismissed.
     */
    public static boolean transitionPending = false;
    /**
     * Set once the news link has been followed, so the same news is not shown again. parseResponse
     * clears it only when a different URL or text arrives.
     */
    public static boolean needsRefresh = false;
    /**
     * Index of the first leaderboard row drawn; paintList clamps it into range on every frame.
     */
    public static int listScroll = 0;
    /**
     * Text cells of each leaderboard row (rank, name, score) and that row's medal mask, both built
     * by buildRows() from profile slots 1..playerCount.
     */
    private static MediaItem[][] listRows = null;
    private static int[] listMedals = null;
    /**
     * 1-based sheet cell under the grid cursor; cell 0 of the sheet is never offered in the grid.
     */
    public static int selectedAvatar = 1;
    /**
     * Cursor row and column of the avatar grid, and the first grid row currently shown.
     */
    public static int currentRow = 0;
    public static int currentColumn = 0;
    public static int scrollTop = 0;
    /**
     * Grid geometry, computed by layoutGrid() from the sheet's cell size and the screen, and read
     * by paintGrid() and handleGridInput().
     */
    public static int gridRowCount = 1;
    public static int gridColumns = 1;
    public static int visibleRows = 1;
    public static int gridX = 0;
    public static int gridY = 0;
    public static int gridRight = 0;

    private GameController() {
    }

    /**
     * Builds every menu and the form fields. When GameEngine.timeExpired is set, only main-menu
     * row 3 stays enabled and texts[70] is laid out twice: first wrapped to the screen width less
     * two spaces, then to its own widest line so it can be centred. With a stored profile ID, row
     * 0 is disabled and focus starts on row 1.
     */
    public static void initialize() {
        texts = GameEngine.texts;
        String appProperty;
        // A missing or non-numeric property leaves providerCode at its default of 1, because the
        // parse error is swallowed.
        if ((appProperty = Midlet.instance.getAppProperty("Provider-Code")) != null && appProperty != "")
            try {
                providerCode = Integer.parseInt(appProperty);
            } catch (Exception ex) {
            }
        instance = new GameController();
        activeScreen = mainMenu = new Menu(new MediaItem[]{texts[45], texts[46], texts[47], texts[50], texts[51]});
        bestPlayersMenu = new Menu(new MediaItem[]{texts[75], texts[76], texts[77]});
        bestPlayersMenu.setHeader(texts[50]);
        bestPlayersMenu.setOffset(-1, -2);
        if (GameEngine.timeExpired) {
            mainMenu.setEnabled(0, false);
            mainMenu.setEnabled(1, false);
            mainMenu.setEnabled(2, false);
            mainMenu.setEnabled(4, false);
            mainMenu.focusRow(3);
            GameEngine.texts[70].layout(Config.screenWidth - (MediaItem.spaceWidth << 1), 0);
            GameEngine.texts[70].layout(GameEngine.texts[70].maxLineWidth, 0);
        } else {
            if (profileIds[0] != 0) {
                mainMenu.setEnabled(0, false);
                mainMenu.focusRow(1);
            }
        }
        mainMenu.setOffset(-1, -2);
        profileMenu = new Menu(new MediaItem[]{texts[12]});
        profileMenu.setHeader(texts[52]);
        profileMenu.setOffset(-1, -2);
        messageMenu = new Menu(new MediaItem[]{texts[13]});
        messageMenu.setOffset(-1, -2);
        settingsMenu = new Menu(new MediaItem[]{texts[9], texts[10]});
        settingsMenu.setOffset(-1, -2);
        avatarTitle = texts[54];
        fields = new MultiTapField[3];
        fields[0] = new MultiTapField(playerName, Config.screenWidth >> 1, 8, false);
        fields[1] = new MultiTapField("", Config.screenWidth >> 1, 8, false);
        // The age field starts empty unless a positive age was loaded; the name field is seeded
        // from playerName, and the middle field always starts empty.
        fields[2] = new MultiTapField(playerAge > 0 ? "" + playerAge : "", MediaItem.lineStep * 3, 2, true);
        optionsMenu = new Menu(new MediaItem[]{texts[74]});
        optionsMenu.setOptions(0, new MediaItem[]{texts[71], texts[72]});
        // Option 0 means male, so a loaded female profile preselects option 1.
        if (!isMale)
            optionsMenu.selectOption(0, 1);
        System.gc();
    }

    /**
     * Screen mode and its key-handling menu always change together, so a mode is never paired with
     * the previous mode's menu.
     */
    private static void setScreen(byte mode, Menu screen) {
        screenMode = mode;
        activeScreen = screen;
    }

    /**
     * Called once per frame. In order, it consumes the back key, may divert to the news or
     * challenge screen, then either watches the running request or turns a finished request into
     * the next screen, applies menu key repeat, and finally handles keys for the current
     * screenMode. Every early return leaves the remaining steps for the next frame.
     */
    public static void update() {
        boolean backPressed = false;
        // Back is captured and cleared at once, so one press acts on at most one frame even when a
        // later branch returns early.
        if (backPressed = KeyState.back)
            KeyState.back = false;
        // While the news or challenge screen is pending, finished-request handling waits, so its
        // message cannot replace that screen.
        if (!transitionPending) {
            if (readyForInput && !needsRefresh && !busy && networkStatus == 0) {
                // News is shown only when the app is idle: no request running, no unhandled error
                // and input accepted.
                if (!newsUrl.equals("") && !newsText.equals("")) {
                    KeyState.reset();
                    currentScreen = activeScreen;
                    // The current mode and menu are remembered so that leaving the news screen
                    // returns to them.
                    pendingScreen = screenMode;
                    newsMessage = new MediaItem(newsText + " " + newsUrl);
                    // The first layout wraps the text to the screen less two spaces; the second
                    // re-wraps it to its own widest line so paint can centre it.
                    newsMessage.layout(Config.screenWidth - (MediaItem.spaceWidth << 1), 0);
                    newsMessage.layout(newsMessage.maxLineWidth, 0);
                    setScreen((byte) 109, null);
                    readyForInput = false;
                    transitionPending = true;
                    return;
                }
                if (challengeAvailable && networkStatus == 0) {
                    newsMessage = texts[67];
                    messageMenu.setHeader(newsMessage);
                    messageMenu.setOffset(-1, -2);
                    // Dismissing this message moves to mode 109 with the engine's bonus menu.
                    currentScreen = GameEngine.bonusMenu;
                    pendingScreen = 109;
                    setScreen((byte) 105, messageMenu);
                    readyForInput = false;
                    transitionPending = true;
                    // Any result of a request that finished meanwhile is dropped here, so it is
                    // never shown.
                    pendingAction = serverResponse = networkStatus = 0;
                    challengeAvailable = false;
                    return;
                }
            }
            // While a request runs, the waiting screen stays up and select on it cancels the
            // request.
            if (busy) {
                setScreen((byte) 104, profileMenu);
                profileMenu.focusRow(0);
                // give up on a request that has been running for two minutes
                if (requestStartTime != 0L && System.currentTimeMillis() - requestStartTime > 120000L) {
                    // Zeroing the start time keeps the limit from firing again on the next frame.
                    requestStartTime = 0L;
                    // Set before closeConnection(), which keeps a nonzero status, so the outcome
                    // is reported as a timeout rather than a cancel.
                    networkStatus = 130;
                    closeConnection();
                }
            } else {
                // Reached only after run() or closeConnection() has cleared busy, so every result
                // field is final by now.
                if (pendingAction != 0) {
                    int showMessage = 1;
                    if (networkStatus != 0) {
                        // A cancel (120) and a failed state load (150) get their own texts; every
                        // other failure uses a general text whose message screen also lets back
                        // open an external help page.
                        if (networkStatus == 120)
                            messageMenu.setHeader(texts[58]);
                        else {
                            if (networkStatus == 150)
                                messageMenu.setHeader(texts[68]);
                            else {
                                messageMenu.setHeader(texts[53]);
                                offerSettingsHelp = true;
                            }
                        }
                        messageMenu.setOffset(-1, -2);
                        // A failed registration leaves no ID, so the stale name is dropped too.
                        if (pendingAction == 10 || pendingAction == 11) {
                            profileIds[0] = 0;
                            currentMessage = null;
                        }
                        pendingScreen = 100;
                        currentScreen = mainMenu;
                        currentScreenAction = 0;
                        // A pending challenge takes priority: after the error message the player
                        // goes to the bonus menu instead of the main menu.
                        if (challengeAvailable) {
                            currentScreen = GameEngine.bonusMenu;
                            pendingScreen = 109;
                            challengeAvailable = false;
                            readyForInput = false;
                        }
                    } else {
                        // Only a fully received and parsed reply reaches here. Each case sets a
                        // message header and the screen that follows it, unless it clears
                        // showMessage.
                        switch (serverResponse) {
                            case 0:
                                // Success of action 60 and of action 70 each shows its own
                                // confirmation, then returns to the main menu.
                                if (pendingAction == 60) {
                                    messageMenu.setHeader(texts[69]);
                                    messageMenu.setOffset(-1, -2);
                                    pendingScreen = 100;
                                    currentScreen = mainMenu;
                                    break;
                                } else {
                                    if (pendingAction == 70) {
                                        messageMenu.setHeader(texts[59]);
                                        messageMenu.setOffset(-1, -2);
                                        pendingScreen = 100;
                                        currentScreen = mainMenu;
                                        break;
                                    } else {
                                        // A successful leaderboard request opens the list, unless
                                        // a challenge is pending, in which case the bonus menu
                                        // opens on row 1 instead.
                                        if (pendingAction == 80 || pendingAction == 82 || pendingAction == 83 || pendingAction == 81 || pendingAction == 84 || pendingAction == 85) {
                                            if (challengeAvailable) {
                                                showMessage = 0;
                                                challengeAvailable = false;
                                                setScreen((byte) 109, GameEngine.bonusMenu);
                                                GameEngine.bonusMenu.focusRow(1);
                                                break;
                                            } else {
                                                setScreen((byte) 103, null);
                                                showMessage = 0;
                                                // The list draws avatars from the sheet, so the
                                                // sheet is decoded from the avatars store first if
                                                // it is not loaded yet.
                                                if (avatarImage == null)
                                                    loadRecords(true);
                                                buildRows();
                                                break;
                                            }
                                        } else {
                                            if (pendingAction == 90 || pendingAction == 91) {
                                                setScreen((byte) 103, null);
                                                showMessage = 0;
                                                if (avatarImage == null)
                                                    loadRecords(true);
                                                buildRows();
                                                break;
                                            } else {
                                                // Any other successful action returns quietly to the
                                                // main menu.
                                                setScreen((byte) 100, mainMenu);
                                                showMessage = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            // After a registration answer, with an ID now set, the message leads
                            // to the avatar grid starting on cell 1 when a sheet is available, and
                            // otherwise to the main menu.
                            case 10:
                                messageMenu.setHeader(texts[60]);
                                messageMenu.setOffset(-1, -2);
                                if (avatarImage == null)
                                    loadRecords(true);
                                if (profileIds[0] != 0) {
                                    mainMenu.setEnabled(0, false);
                                    mainMenu.focusRow(1);
                                    if (avatarImage != null) {
                                        layoutGrid();
                                        pendingScreen = 102;
                                        currentScreen = null;
                                        selectedAvatar = 1;
                                    } else {
                                        pendingScreen = 100;
                                        currentScreen = mainMenu;
                                    }
                                    currentMessage = new MediaItem(profileNames[0]);
                                    break;
                                } else {
                                    break;
                                }
                            // Disables main-menu row 0 and moves focus to row 1, then returns to
                            // the main menu after the message.
                            case 20:
                                mainMenu.setEnabled(0, false);
                                mainMenu.focusRow(1);
                                messageMenu.setHeader(texts[61]);
                                messageMenu.setOffset(-1, -2);
                                pendingScreen = 100;
                                currentScreen = mainMenu;
                                if (profileIds[0] != 0)
                                    currentMessage = new MediaItem(profileNames[0]);
                                break;
                            // Drops the profile ID and the name, and the message leads back to the
                            // form (101).
                            case 40:
                                messageMenu.setHeader(texts[62]);
                                messageMenu.setOffset(-1, -2);
                                pendingScreen = 101;
                                currentScreen = null;
                                profileIds[0] = 0;
                                currentMessage = null;
                                break;
                            // These answers immediately start a ranking request (90) without a
                            // message. Returning here skips the reset below, so pendingAction
                            // keeps the 90 that sendRequest just set.
                            case 110:
                            case 120:
                                KeyState.reset();
                                sendRequest(90);
                                return;
                            case 210:
                                messageMenu.setHeader(texts[63]);
                                messageMenu.setOffset(-1, -2);
                                pendingScreen = 100;
                                currentScreen = mainMenu;
                                break;
                        }
                    }
                    if (showMessage != 0)
                        setScreen((byte) 105, messageMenu);
                    // Clearing all three marks the result as handled; with pendingAction at 0 this
                    // block stays idle until the next request.
                    pendingAction = serverResponse = networkStatus = 0;
                }
            }
        }
        boolean selectPressed = false;
        if (activeScreen != null) {
            if (selectPressed = KeyState.select) {
                KeyState.fire = KeyState.select = false;
                GameEngine.needsRepaint = true;
            } else {
                // A held up or down key moves the menu focus at most once every 300 ms of frame
                // time. After release lastMoveTime is 0, so the next press moves at once. The
                // early return skips the screen switch for that frame.
                if (KeyState.down) {
                    if (Midlet.frameStart - lastMoveTime > 300L) {
                        lastMoveTime = Midlet.frameStart;
                        activeScreen.focusNext();
                        GameEngine.needsRepaint = true;
                    }
                    return;
                } else {
                    if (KeyState.up) {
                        if (Midlet.frameStart - lastMoveTime > 300L) {
                            lastMoveTime = Midlet.frameStart;
                            activeScreen.focusPrevious();
                            GameEngine.needsRepaint = true;
                        }
                        return;
                    }
                }
            }
            lastMoveTime = 0L;
        }
        screenSwitch:
        switch (screenMode) {
            case 100:
                if (selectPressed) {
                    // Rows 1, 2 and 4 need a profile ID; without one they open the registration
                    // form instead.
                    switch (mainMenu.focusIndex) {
                        case 0:
                            setScreen((byte) 101, null);
                            break;
                        // Opens the grid on the stored avatar: avatar 8 with 5 columns gives row
                        // (8-1)/5 = 1 and column (8-1)%5 = 2. With an ID but no sheet in memory or
                        // in the store, the screen does not change.
                        case 1: {
                            KeyState.reset();
                            if (avatarImage == null)
                                loadRecords(true);
                            if (profileIds[0] != 0) {
                                if (avatarImage != null) {
                                    layoutGrid();
                                    selectedAvatar = profileAvatars[0];
                                    currentRow = (selectedAvatar - 1) / gridColumns;
                                    currentColumn = (selectedAvatar - 1) % gridColumns;
                                    setScreen((byte) 102, null);
                                }
                            } else {
                                setScreen((byte) 101, null);
                            }
                            break screenSwitch;
                        }
                        case 2:
                            if (profileIds[0] != 0) {
                                // Saving first refreshes profileScores[0] from
                                // GameEngine.currentScore(), so the upload (action 20) carries the
                                // current score.
                                saveRecords(false);
                                listTitle = texts[51];
                                sendRequest(20);
                                screenState = 100;
                                // Records the main menu and this row as the place a list opened by
                                // the reply returns to.
                                currentScreen = mainMenu;
                                currentScreenAction = (byte) mainMenu.focusIndex;
                            } else {
                                setScreen((byte) 101, null);
                            }
                            break screenSwitch;
                        case 3:
                            setScreen((byte) 110, bestPlayersMenu);
                            break screenSwitch;
                        case 4:
                            // Requests the leaderboard around the player (action 90), whose reply
                            // scrolls the list to the player's own row.
                            if (profileIds[0] != 0) {
                                sendRequest(90);
                                screenState = 100;
                                currentScreen = mainMenu;
                                currentScreenAction = (byte) mainMenu.focusIndex;
                                listTitle = texts[51];
                            } else
                                setScreen((byte) 101, null);
                            break screenSwitch;
                    }
                } else {
                    if (backPressed) {
                        // Back leaves this controller for the engine's own menu and resets focus
                        // here to row 0 for the next visit.
                        GameEngine.setScreen((byte) 8, GameEngine.mainMenu);
                        mainMenu.focusRow(0);
                        return;
                    }
                    break screenSwitch;
                }
                break screenSwitch;
            case 101: {
                int index;
                // Only the focused text field processes key input on this frame.
                for (index = fields.length; --index >= 0; )
                    if (fieldIndex == index)
                        fields[index].update();
                // Moving between rows is allowed only while no on-screen keyboard is open for a
                // focused text field.
                if (fieldIndex < 0 || fieldIndex >= fields.length || !MultiTapField.isKeyboardShown()) {
                    if (KeyState.up) {
                        KeyState.up = false;
                        // fieldIndex runs over 0..fields.length, so up from 0 wraps to the gender
                        // row and down from the gender row wraps to 0.
                        if (--fieldIndex < 0)
                            fieldIndex = fields.length;
                    } else {
                        if (KeyState.down) {
                            KeyState.down = false;
                            if (++fieldIndex > fields.length)
                                fieldIndex = 0;
                        }
                    }
                }
                if (KeyState.fire || KeyState.left || KeyState.right) {
                    KeyState.right = KeyState.left = KeyState.select = KeyState.fire = false;
                    KeyState.reset();
                    // Only on the gender row does this cycle the option, and option 0 means male;
                    // on text fields these keys are just consumed.
                    if (fieldIndex == fields.length)
                        isMale = optionsMenu.cycleOption(0) == 0;
                    return;
                } else {
                    if (KeyState.select) {
                        KeyState.reset();
                        // The first two fields each need 3 to 8 characters and the age 1 or 2. If
                        // any fails, a message is shown that returns to the form.
                        if (fields[0].text.length() >= 3 && fields[0].text.length() <= 8 && fields[1].text.length() >= 3 && fields[1].text.length() <= 8 && fields[2].text.length() >= 1 && fields[2].text.length() <= 2) {
                            try {
                                // Non-digit input that passes the length check is stored as age -1
                                // rather than stopping the registration.
                                playerAge = Short.parseShort(fields[2].text);
                            } catch (Exception ex) {
                                playerAge = -1;
                            }
                            // Registering over an existing profile first resets the game counters
                            // and the local profile, so the new registration starts from the
                            // defaults in resetProfile().
                            if (profileIds[0] != 0) {
                                Game.resetCounters();
                                resetProfile();
                            }
                            profileNames[0] = fields[0].text;
                            profileCities[0] = fields[1].text;
                            profileAges[0] = playerAge;
                            profileIsMale[0] = isMale;
                            profileIds[0] = 0;
                            // The reply's ID goes to the current profile slot in parseResponse,
                            // and update() then routes to the avatar grid or the main menu.
                            sendRequest(11);
                            return;
                        } else {
                            KeyState.reset();
                            messageMenu.setHeader(texts[66]);
                            messageMenu.setOffset(-1, -2);
                            pendingScreen = 101;
                            currentScreen = null;
                            setScreen((byte) 105, messageMenu);
                            return;
                        }
                    } else {
                        // Back leaves the form only when the key last pressed was not the
                        // configured delete key, so deleting a character keeps the form open.
                        if (backPressed && KeyState.lastKey != Config.deleteKeyCode) {
                            setScreen((byte) 100, mainMenu);
                            return;
                        }
                        break screenSwitch;
                    }
                }
            }
            case 102:
                // Select, fire or star confirms the selectedAvatar that paintGrid computed on the
                // last frame, and sends it as action 40.
                handleGridInput();
                if (KeyState.select || KeyState.fire || KeyState.star) {
                    KeyState.reset();
                    profileAvatars[0] = selectedAvatar;
                    sendRequest(40);
                    return;
                } else {
                    if (backPressed) {
                        setScreen((byte) 100, mainMenu);
                        mainMenu.focusRow(1);
                        return;
                    }
                    break screenSwitch;
                }
            case 103:
                // Back returns to the mode and menu saved when the list was requested, and
                // refocuses the row that requested it; a null menu only switches the mode.
                handleScrollInput();
                if (backPressed) {
                    setScreen(screenState, currentScreen);
                    if (currentScreen != null) {
                        currentScreen.focusRow(currentScreenAction);
                        return;
                    }
                    break;
                } else {
                    break screenSwitch;
                }
            case 104:
                // Select on the waiting screen cancels the running request; closeConnection()
                // records it as status 120.
                if (selectPressed) {
                    closeConnection();
                    return;
                }
                break screenSwitch;
            case 105:
                if (backPressed && offerSettingsHelp) {
                    KeyState.reset();
                    offerSettingsHelp = false;
                    // If the platform accepts the request to open the page, the game loop stops so
                    // it can be shown; otherwise the message screen stays.
                    if (Midlet.openUrl("http://wap.portal.example/gprsjava/")) {
                        Midlet.stopLoop();
                        return;
                    }
                } else {
                    if (selectPressed) {
                        // Dismissing the message goes to the screen chosen when the result was
                        // handled, and it also releases any pending news or challenge transition.
                        setScreen(pendingScreen, currentScreen);
                        if (currentScreen != null) {
                            currentScreen.focusRow(currentScreenAction);
                        }
                        offerSettingsHelp = transitionPending = false;
                        break screenSwitch;
                    }
                }
                break screenSwitch;
            case 109:
                if (backPressed) {
                    transitionPending = false;
                    setScreen(pendingScreen, currentScreen);
                    return;
                } else {
                    if (KeyState.select) {
                        KeyState.select = false;
                        transitionPending = false;
                        needsRefresh = true;
                        // Saved before leaving so that the set needsRefresh is kept in the profile
                        // record even if the loop stops.
                        saveRecords(false);
                        if (Midlet.openUrl(newsUrl)) {
                            Midlet.stopLoop();
                            return;
                        } else {
                            setScreen(pendingScreen, currentScreen);
                            return;
                        }
                    } else
                        break screenSwitch;
                }
            case 110:
                if (selectPressed) {
                    // Each best-players row maps to a leaderboard action: row 0 to 82, row 1 to 83
                    // and row 2 to 80.
                    switch (bestPlayersMenu.focusIndex) {
                        case 0:
                            sendRequest(82);
                            break;
                        case 1:
                            sendRequest(83);
                            break;
                        case 2:
                            sendRequest(80);
                            break;
                        default:
                            ImageCache.showError("Best players: unknown action");
                    }
                    // Records this menu and row so that back from the resulting list returns here.
                    screenState = 110;
                    currentScreen = bestPlayersMenu;
                    currentScreenAction = (byte) bestPlayersMenu.focusIndex;
                    listTitle = texts[50];
                    return;
                } else {
                    if (backPressed) {
                        setScreen((byte) 100, mainMenu);
                        return;
                    }
                    break screenSwitch;
                }
        }
    }

    /**
     * Draws the screen for screenMode, and modes without a case draw nothing. Painting also takes
     * touch input: taps found while drawing the form, the list or the grid change the selection
     * that update() then reads.
     */
    public static void paint(Graphics graphics) {
        switch (screenMode) {
            case 100:
                mainMenu.setOffset(-1, -2);
                if (profileIds[0] != 0) {
                    if (currentMessage == null)
                        currentMessage = new MediaItem(profileNames[0]);
                    if (!GameEngine.timeExpired)
                        currentMessage.drawCentered(graphics, (Config.screenWidth - currentMessage.width) >> 1, GameEngine.menuY);
                    // Loading the sheet here lets the avatar appear on the first frame after
                    // registration without a separate step.
                    if (avatarImage == null)
                        loadRecords(true);
                    if (avatarImage != null && !GameEngine.timeExpired) {
                        // The sheet is indexed cell by cell in rows: with 20-pixel cells on a
                        // 100-pixel-wide sheet, avatar 7 starts at x = 140 % 100 = 40 and y = (140
                        // / 100) * avatarCellHeight, one band down.
                        int avatarX = (Config.screenWidth - avatarCellWidth) >> 1;
                        int avatarY = GameEngine.menuY + MediaItem.lineStep;
                        GameCanvas.drawRegion(graphics, avatarImage, (avatarCellWidth * profileAvatars[0]) % avatarImage.getWidth(),
                                ((avatarCellWidth * profileAvatars[0]) / avatarImage.getWidth()) * avatarCellHeight, avatarCellWidth, avatarCellHeight,
                                0, avatarX, avatarY, 0);
                        // Two nested one-pixel rectangles frame the avatar, giving a two-pixel
                        // border.
                        graphics.setColor(34952);
                        graphics.drawRect(avatarX - 2, avatarY - 2, avatarCellWidth + 4, avatarCellHeight + 4);
                        graphics.setColor(34952);
                        graphics.drawRect(avatarX - 1, avatarY - 1, avatarCellWidth + 2, avatarCellHeight + 2);
                        // Set bits among the low 8 medal bits are counted first so the row of
                        // badges can be centred. Medals 5 (binary 101) gives 2 badges, drawn as
                        // frames 0 and 2.
                        int badgeCount = 0;
                        int bit = 8;
                        while (--bit >= 0)
                            if (((1 & (profileMedals[currentProfile] >> bit))) == 1)
                                badgeCount++;
                        // With frames 10 pixels wide on a 240-pixel screen, 2 badges take 22
                        // pixels and start at x = (240 - 22) / 2 = 109.
                        int badgesX = (Config.screenWidth - badgeCount * (Game.sprite.frameWidth + 1)) >> 1;
                        int drawn = 0;
                        for (int badge = 0; badge < 8; badge++) {
                            if (((1 & (profileMedals[currentProfile] >> badge))) == 1) {
                                Game.sprite.setFrame((byte) badge);
                                Game.sprite.setPosition((short) (badgesX + drawn * (Game.sprite.frameWidth + 1)), (short) (avatarY + avatarCellHeight));
                                Game.sprite.paint(graphics);
                                drawn++;
                            }
                        }
                    }
                    // Centres the menu in the space below the name, avatar and badges: on a
                    // 320-pixel screen with a 20-pixel line step, 40-pixel cells, 100 pixels of
                    // menu content and a 16-pixel line height, the header is 80 pixels and offsetY
                    // = ((320 - 80 - 100 - 16 - 1) >> 1) + 80 = 141.
                    int headerHeight = (MediaItem.lineStep << 1) + avatarCellHeight;
                    mainMenu.offsetY = (short) (((Config.screenHeight - headerHeight - mainMenu.getContentHeight() - MediaItem.lineHeight - 1) >> 1) + headerHeight);
                }
                // With time expired, texts[70] replaces the name and avatar as the header, as laid
                // out in initialize().
                if (GameEngine.timeExpired)
                    GameEngine.texts[70].drawScrolled(graphics, (Config.screenWidth - GameEngine.texts[70].maxLineWidth) >> 1, MediaItem.spaceWidth, Config.screenWidth - (MediaItem.spaceWidth << 1), true);
                mainMenu.paint(graphics);
                GameEngine.drawSoftKeys(graphics, 7, 8);
                return;
            case 101: {
                texts[45].drawCentered(graphics, (Config.screenWidth - texts[45].width) >> 1, GameEngine.menuY);
                // A wide screen puts labels and fields side by side, and a tall one stacks each
                // label above its field.
                if (Config.screenWidth > Config.screenHeight) {
                    int rowStep = MediaItem.lineHeight * 2;
                    int top = GameEngine.menuY + MediaItem.lineStep * 2;
                    int labelWidth1 = texts[56].drawCentered(graphics, GameEngine.itemWidth + MediaItem.spaceWidth, top);
                    int labelWidth2 = texts[57].drawCentered(graphics, GameEngine.itemWidth + MediaItem.spaceWidth, top + rowStep);
                    int labelWidth3 = texts[73].drawCentered(graphics, GameEngine.itemWidth + MediaItem.spaceWidth, top + (rowStep << 1));
                    // Fields start to the right of the largest value returned by the three label
                    // draws, so they line up in one column.
                    int fieldX = labelWidth1 > labelWidth2 ? labelWidth1 : labelWidth2;
                    fieldX = fieldX > labelWidth3 ? fieldX : labelWidth3;
                    int optionsY = top + rowStep * 3;
                    int index;
                    // A tap (pointer mode 2) on a field's row focuses that field, and a tap on the
                    // options band selects the gender row. The first match consumes the tap and
                    // ends the search.
                    if (Config.touchEnabled && !MultiTapField.isKeyboardShown()) {
                        index = fields.length;
                        while (--index >= 0)
                            if (KeyState.pointerMode == 2) {
                                if (KeyState.pointerY > top + rowStep * index && KeyState.pointerY < top + rowStep * index + MediaItem.lineHeight && fieldIndex != index) {
                                    fieldIndex = index;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                                if (KeyState.pointerY > optionsY && KeyState.pointerY < optionsY + MediaItem.lineStep && fieldIndex != fields.length) {
                                    fieldIndex = fields.length;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                            }
                    }
                    optionsMenu.setOffset(-1, optionsY);
                    optionsMenu.paintRows(graphics, !MultiTapField.isKeyboardShown());
                    // A red outline marks the gender row as focused, since it has no text frame of
                    // its own.
                    if (fieldIndex == fields.length) {
                        graphics.setColor(16711680);
                        graphics.drawRect(0, optionsY, Config.screenWidth - 1, MediaItem.lineStep);
                    }
                    index = fields.length;
                    while (--index >= 0)
                        fields[index].paintFrame(graphics, true, fieldX + MediaItem.spaceWidth, top + rowStep * index, fieldIndex == index);
                    // The keyboard is drawn last so that it covers the other fields.
                    if (MultiTapField.isKeyboardShown())
                        fields[fieldIndex].paintKeyboard(graphics, top + rowStep * fieldIndex);
                } else {
                    // In the stacked layout each row step holds a label line plus a field line,
                    // and labelGap is the space between a label and its field.
                    int rowStep = MediaItem.lineHeight * 2 + (MediaItem.lineHeight >> 1) + (MediaItem.lineStep >> 2);
                    int labelGap = MediaItem.lineStep + (MediaItem.lineStep >> 2);
                    int top = GameEngine.menuY + labelGap;
                    int optionsY = top + rowStep * 3;
                    int index;
                    if (Config.touchEnabled && !MultiTapField.isKeyboardShown()) {
                        index = fields.length;
                        while (--index >= 0)
                            if (KeyState.pointerMode == 2) {
                                // Here a field's tap band lies labelGap below its label, where the
                                // field is drawn.
                                if (KeyState.pointerY > top + rowStep * index + labelGap && KeyState.pointerY < top + rowStep * index + labelGap + MediaItem.lineHeight && fieldIndex != index) {
                                    fieldIndex = index;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                                if (KeyState.pointerY > optionsY && KeyState.pointerY < optionsY + MediaItem.lineStep && fieldIndex != fields.length) {
                                    fieldIndex = fields.length;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                            }
                    }
                    texts[56].drawCentered(graphics, (Config.screenWidth - texts[56].width) >> 1, top);
                    texts[57].drawCentered(graphics, (Config.screenWidth - texts[57].width) >> 1, top + rowStep);
                    texts[73].drawCentered(graphics, (Config.screenWidth - texts[73].width) >> 1, top + (rowStep << 1));
                    optionsMenu.setOffset(-1, optionsY);
                    optionsMenu.paintRows(graphics, !MultiTapField.isKeyboardShown());
                    // In the stacked layout the gender row is marked by a short red bar 32 pixels
                    // wide, centred under the options.
                    if (fieldIndex == fields.length) {
                        graphics.setColor(16711680);
                        graphics.drawRect((Config.screenWidth >> 1) - 16, optionsY + MediaItem.lineStep, 32, 1);
                    }
                    int fieldTop = top + labelGap;
                    index = fields.length;
                    while (--index >= 0)
                        fields[index].paintFrame(graphics, true, (Config.screenWidth - fields[index].maxWidth) >> 1, fieldTop + rowStep * index, fieldIndex == index);
                    if (MultiTapField.isKeyboardShown())
                        fields[fieldIndex].paintKeyboard(graphics, fieldTop + rowStep * fieldIndex);
                }
                GameEngine.drawSoftKeys(graphics, 13, 12);
                return;
            }
            case 102: {
                avatarTitle.drawCentered(graphics, (Config.screenWidth - avatarTitle.width) >> 1, GameEngine.menuY);
                paintGrid(graphics);
                GameEngine.drawSoftKeys(graphics, 7, 8);
                return;
            }
            case 103: {
                listTitle.drawCentered(graphics, (Config.screenWidth - listTitle.width) >> 1, GameEngine.menuY);
                // The list fills the area between the title and the footer, narrowed on the right
                // by the engine's item width.
                paintList(graphics, 0, GameEngine.menuY + MediaItem.lineStep + (MediaItem.lineStep >> 2), Config.screenWidth - GameEngine.itemWidth, Config.screenHeight - GameEngine
                        .menuY - GameEngine.footerHeight - MediaItem.lineStep - (MediaItem.lineStep >> 1));
                GameEngine.drawSoftKeys(graphics, -1, 8);
                return;
            }
            case 104:
                profileMenu.paint(graphics);
                return;
            case 105:
                messageMenu.paint(graphics);
                // The back soft key is shown only when back leads to the help page.
                if (offerSettingsHelp)
                    GameEngine.drawSoftKeys(graphics, -1, 4);
                return;
            // Modes 106 and 107 only draw the settings menu; update() has no case for them.
            case 106:
            case 107:
                settingsMenu.paint(graphics);
                break;
            case 109:
                // The news text is centred horizontally and starts a third of the way down the
                // screen.
                newsMessage.drawScrolled(graphics, (Config.screenWidth - newsMessage.maxLineWidth) >> 1, Config.screenHeight / 3, Config.screenWidth - (MediaItem.spaceWidth << 1), true);
                GameEngine.drawSoftKeys(graphics, 33, 13);
                return;
            case 110:
                bestPlayersMenu.paint(graphics);
                GameEngine.drawSoftKeys(graphics, 7, 8);
                return;
        }
    }

    /**
     * Runs on the request thread started by sendRequest. It posts requestBody, sets networkStatus
     * from the HTTP result and the server's first int, reads the length-prefixed body and parses
     * it, and clears busy last so update() only ever sees finished results.
     */
    public final void run() {
        busy = true;
        requestStartTime = System.currentTimeMillis();
        networkStatus = 0;
        serverResponse = 0;
        DataInputStream input = null;
        DataOutputStream output = null;
        try {
            networkStatus = 0;
            connection = (HttpConnection) Connector.open(serverUrl);
            connection.setRequestMethod("POST");
            output = new DataOutputStream(connection.openOutputStream());
            // Wire format: a 4-byte length, the body, then one zero byte.
            output.writeInt(requestBody.length);
            output.write(requestBody);
            output.write("\0".getBytes());
            output.flush();
            // A non-200 answer is reported as 110, and the body is not read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                networkStatus = 110;
            else {
                input = connection.openDataInputStream();
                // The server's first int is its status; a nonzero value goes straight to update()
                // as the error code.
                networkStatus = input.readInt();
            }
            if (networkStatus == 0) {
                // A negative length ends in the catch below as status 110.
                int length = input.readInt();
                if (length < 0)
                    throw new IOException();
                responseBody = null;
                System.gc();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int remaining = length;
                // Reads in chunks of at most 1024 bytes until the declared length is reached: 2500
                // bytes take at least three reads (1024, 1024, 452), more if a read returns fewer.
                // End of stream first raises EOFException, reported as 110.
                while (remaining > 0) {
                    int count = input.read(chunk, 0, remaining < chunk.length ? remaining : chunk.length);
                    if (count < 0)
                        throw new EOFException();
                    received.write(chunk, 0, count);
                    remaining -= count;
                }
                responseBody = received.toByteArray();
                // Parsed on this thread, so the profile arrays change before busy is cleared.
                parseResponse();
            }
        } catch (Exception ex) {
            // A status set elsewhere, such as 120 for a cancel or 130 for a timeout, is kept
            // rather than replaced by 110.
            if (networkStatus == 0)
                networkStatus = 110;
        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (Exception ex) {
            }
            try {
                // A failure to close the connection counts as a network error only if nothing else
                // was reported.
                if (connection != null)
                    connection.close();
            } catch (Exception ex) {
                if (networkStatus == 0)
                    networkStatus = 110;
            }
        }
        busy = false;
    }

    /**
     * Builds the request: the int 20, the action, the action's fields for currentProfile, then a
     * common trailer. It stores the bytes in requestBody, marks the request busy and starts run()
     * on a new thread. Write errors are swallowed, and the request is still started.
     */
    private static void sendRequest(int action) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(buffer);
        try {
            request.writeInt(20);
            request.writeInt(action);
            switch (action) {
                // Registration sends the form data and clears the slot's ID until the reply
                // supplies one.
                case 11:
                    request.writeUTF(profileNames[currentProfile]);
                    request.writeUTF(profileCities[currentProfile]);
                    request.writeShort(profileAges[currentProfile]);
                    request.writeBoolean(profileIsMale[currentProfile]);
                    profileIds[currentProfile] = 0;
                    break;
                // Uploads the profile's score, points and medal mask under its ID.
                case 20:
                    request.writeInt(profileIds[currentProfile]);
                    request.writeInt(profileScores[currentProfile]);
                    request.writeInt(profilePoints[currentProfile]);
                    request.writeInt(profileMedals[currentProfile]);
                    break;
                case 40:
                    request.writeInt(profileIds[currentProfile]);
                    request.writeInt(profileAvatars[currentProfile]);
                    break;
                // Sends the engine state, serialized to a separate buffer so it can be prefixed
                // with its byte length.
                case 60: {
                    request.writeInt(profileIds[currentProfile]);
                    ByteArrayOutputStream stateBuffer = new ByteArrayOutputStream();
                    DataOutputStream stateStream;
                    GameEngine.saveState(stateStream = new DataOutputStream(stateBuffer));
                    byte[] state = stateBuffer.toByteArray();
                    request.writeInt(state.length);
                    request.write(state);
                    try {
                        stateStream.close();
                    } catch (Exception ex) {
                    }
                    try {
                        stateBuffer.close();
                    } catch (Exception ex) {
                    }
                    break;
                }
                case 70:
                    request.writeInt(profileIds[currentProfile]);
                    break;
                // Every leaderboard action sends the ID and the int 10, the same limit
                // parseResponse caps the returned player count at.
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 90:
                case 91:
                    request.writeInt(profileIds[currentProfile]);
                    request.writeInt(10);
                    break;
                default:
                    break;
            }
            // The common trailer identifies the client: player ID, protocol version, provider
            // code, engine version string, avatar set ID and sort mode, then a zero byte.
            request.writeInt(playerId);
            request.writeInt(protocolVersion);
            request.writeInt(providerCode);
            request.writeUTF(GameEngine.version);
            request.writeInt(avatarSetId);
            request.writeInt(sortMode);
            request.write("\0".getBytes());
            // The previous body is released before the new copy is made, so both are never held at
            // once.
            requestBody = null;
            System.gc();
            requestBody = buffer.toByteArray();
            try {
                request.close();
            } catch (Exception ex) {
            }
            try {
                buffer.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        // Set before the thread starts, because parseResponse chooses what to read by
        // pendingAction.
        pendingAction = action;
        // Busy from here, with no start time until run() sets one, so no update in between takes
        // the request as answered or timed out.
        requestStartTime = 0L;
        busy = true;
        new Thread(instance).start();
    }

    /**
     * Reads responseBody: the answer code, the fields for pendingAction, then three optional
     * sections, each behind a boolean: an avatar choice, a new avatar sheet and a news pair. It
     * ends by saving the profile. Any read error sets status 140 unless a state-load failure
     * already set 150.
     */
    private static void parseResponse() {
        if (responseBody != null) {
            DataInputStream response = null;
            int ownIndex = 0;
            try {
                ByteArrayInputStream responseBuffer = new ByteArrayInputStream(responseBody);
                serverResponse = (response = new DataInputStream(responseBuffer)).readInt();
                switch (pendingAction) {
                    // Registration replies carry only the new profile ID.
                    case 10:
                    case 11:
                        profileIds[currentProfile] = response.readInt();
                        break;
                    case 20:
                        profileLoaded[currentProfile] = true;
                        break;
                    case 70: {
                        // Saves the local profile before overwriting it, so that the
                        // loadRecords(false) below can roll back to it if the downloaded state
                        // fails to load.
                        saveRecords(false);
                        profileScores[currentProfile] = response.readInt();
                        profilePoints[currentProfile] = response.readInt();
                        profileMedals[currentProfile] = response.readInt();
                        profileLoaded[currentProfile] = true;
                        if (serverResponse == 0) {
                            int stateLength = response.readInt();
                            // The state must fit in the body after the 20 header bytes, otherwise
                            // parsing stops with status 140.
                            if (stateLength < 0 || stateLength > responseBody.length - 20)
                                throw new IOException();
                            byte[] state = new byte[stateLength];
                            // the saved state follows the five leading ints of the response
                            System.arraycopy(responseBody, 20, state, 0, stateLength);
                            ByteArrayInputStream stateBuffer = new ByteArrayInputStream(state);
                            DataInputStream stateStream = new DataInputStream(stateBuffer);
                            try {
                                GameEngine.loadState(stateStream);
                            } catch (Exception ex) {
                                networkStatus = 150;
                                loadRecords(false);
                            }
                            try {
                                stateStream.close();
                            } catch (Exception ex) {
                            }
                            try {
                                stateBuffer.close();
                            } catch (Exception ex) {
                            }
                            try {
                                // Advances the stream past the state bytes, which were copied
                                // straight from the array, so the optional sections are read from
                                // the right place.
                                response.skip(stateLength);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    }
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 85:
                    case 90:
                    case 91: {
                        // The server sends the rank before the first row; adding one gives the
                        // rank printed for row 0.
                        rankOffset = response.readInt();
                        rankOffset++;
                        playerCount = response.readInt();
                        // The loop below reads only the first 10 entries; any further entries in
                        // the body are not read as entries.
                        if (playerCount > 10)
                            playerCount = 10;
                        int end = playerCount + 1;
                        for (int entry = 1; entry < end; entry++) {
                            profileIds[entry] = response.readInt();
                            profileAvatars[entry] = response.readInt();
                            profileNames[entry] = response.readUTF();
                            profileScores[entry] = response.readInt();
                            profilePoints[entry] = response.readInt();
                            profileMedals[entry] = response.readInt();
                            // Records the list row holding the player's own ID; row index is entry
                            // - 1 because entries start in slot 1.
                            if (profileIds[entry] == profileIds[0])
                                ownIndex = entry - 1;
                        }
                        listScroll = 0;
                        break;
                    }
                }
                // Rankings around the player open scrolled to the player's own row, and paintList
                // later clamps the value.
                if (pendingAction == 90 || pendingAction == 91)
                    listScroll = ownIndex;
                if (response.readBoolean())
                    profileAvatars[currentProfile] = response.readInt();
                // A new sheet replaces the old one. The bytes go to the avatars store and are
                // decoded later by loadRecords(true), which update() and paint() call while
                // avatarImage is null.
                if (response.readBoolean()) {
                    avatarSetId = response.readInt();
                    avatarCellWidth = response.readInt();
                    avatarCellHeight = response.readInt();
                    avatarCount = response.readInt();
                    int avatarLength = response.readInt();
                    // The declared size must not exceed the bytes left in the body.
                    if (avatarLength < 0 || avatarLength > response.available())
                        throw new IOException();
                    avatarImage = null;
                    avatarBytes = null;
                    System.gc();
                    avatarBytes = new byte[avatarLength];
                    for (int index = 0; index < avatarLength; index++)
                        avatarBytes[index] = (byte) response.read();
                    saveRecords(true);
                }
                if (response.readBoolean()) {
                    String name = response.readUTF();
                    String tag = response.readUTF();
                    // Only a changed URL or text clears needsRefresh, so news that was already
                    // followed is not shown again.
                    if (!name.equals(newsUrl) || !tag.equals(newsText)) {
                        newsUrl = name;
                        newsText = tag;
                        needsRefresh = false;
                    }
                }
                // Any reply except one to actions 80 to 85 resets the sort mode sent with the next
                // request.
                if (pendingAction != 80 && pendingAction != 82 && pendingAction != 83 && pendingAction != 81 && pendingAction != 84 && pendingAction != 85)
                    sortMode = 0;
                saveRecords(false);
            } catch (Exception ex) {
                if (networkStatus != 150)
                    networkStatus = 140;
            }
        }
    }

    private static void closeConnection() {
        // A timeout keeps its own status; otherwise this is a cancel, set before the close so the
        // request's own catch, woken by the close, does not take it for a network error.
        if (networkStatus == 0)
            networkStatus = 120;
        // Closing from the frame thread makes run()'s blocked I/O fail; run() then keeps the
        // status set here.
        try {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (Exception ex) {
            networkStatus = 110;
        }
        // busy is cleared immediately, so update() handles the cancel on its next frame even while
        // run() may still be unwinding.
        busy = false;
    }

    /**
     * Restores defaults for the avatar sheet, sort order, news and the local profile, then
     * overlays whatever the profile store holds. With no store, the defaults remain.
     */
    public static void resetProfiles() {
        avatarSetId = 0;
        avatarBytes = null;
        avatarImage = null;
        sortMode = 0;
        for (int index = 0; index < 2; index++)
            columnOrder[index] = index;
        newsUrl = "";
        newsText = "";
        for (int index = 0; index < 1; index++) {
            currentProfile = 0;
            resetProfile();
        }
        profileFlagA[0] = false;
        currentProfile = 0;
        loadRecords(false);
    }

    /**
     * Precondition: currentProfile must be 0, because the cities, gender, flag and loaded arrays
     * have one slot. The score starts at Game.bestScore rather than 0.
     */
    private static void resetProfile() {
        profileNames[currentProfile] = "";
        profileCities[currentProfile] = "";
        profileAges[currentProfile] = -1;
        profileIsMale[currentProfile] = true;
        profileIds[currentProfile] = 0;
        profileAvatars[currentProfile] = 0;
        profileScores[currentProfile] = Game.bestScore;
        profilePoints[currentProfile] = 0;
        profileMedals[currentProfile] = 0;
        profileFlagA[currentProfile] = currentProfile != 0;
        profileLoaded[currentProfile] = false;
    }

    /**
     * Loads record 1 of the avatars or profiles store. Any failure, including a store that does
     * not exist yet, is swallowed: fields read before the failure keep their new values and the
     * rest are unchanged.
     */
    private static void loadRecords(boolean avatars) {
        RecordStore store = null;
        ByteArrayInputStream buffer = null;
        DataInputStream input = null;
        try {
            store = RecordStore.openRecordStore(avatars ? "avatars" : "profiles", false);
            byte[] record = store.getRecord(1);
            buffer = new ByteArrayInputStream(record);
            input = new DataInputStream(buffer);
            if (avatars) {
                // Avatar record layout: cell width, cell height, cell count, byte length, then the
                // image bytes.
                avatarCellWidth = input.readInt();
                avatarCellHeight = input.readInt();
                avatarCount = input.readInt();
                int length = input.readInt();
                avatarBytes = null;
                avatarImage = null;
                System.gc();
                avatarBytes = new byte[length];
                for (int index = 0; index < length; index++)
                    avatarBytes[index] = (byte) input.read();
                // The raw bytes are dropped once decoded, leaving only avatarImage in memory.
                avatarImage = Image.createImage(avatarBytes, 0, length);
                avatarBytes = null;
                System.gc();
            } else {
                // Profile record layout, matching saveRecords(false) field for field, with the
                // engine's saved state at the end.
                currentProfile = input.readInt();
                avatarSetId = input.readInt();
                sortMode = input.readInt();
                newsUrl = input.readUTF();
                newsText = input.readUTF();
                needsRefresh = input.readBoolean();
                for (int index = 0; index < 2; index++)
                    columnOrder[index] = input.readInt();
                for (int index = 0; index < 1; index++) {
                    profileNames[0] = input.readUTF();
                    profileCities[0] = input.readUTF();
                    profileAges[0] = input.readShort();
                    profileIsMale[0] = input.readBoolean();
                    profileIds[0] = input.readInt();
                    profileAvatars[0] = input.readInt();
                    profileScores[0] = input.readInt();
                    profilePoints[0] = input.readInt();
                    profileMedals[0] = input.readInt();
                    profileFlagA[0] = input.readBoolean();
                    profileLoaded[0] = input.readBoolean();
                    GameEngine.loadState(input);
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception ex) {
            }
            System.gc();
        }
        // A loaded profile with an ID becomes the form's defaults, so re-registering starts from
        // the stored data.
        if (!avatars) {
            if (profileIds[0] != 0) {
                playerName = profileNames[0];
                playerAge = profileAges[0];
                isMale = profileIsMale[0];
            }
        }
    }

    /**
     * Writes record 1 of the avatars or profiles store, creating the store if needed. Errors are
     * swallowed, so a failed save leaves the stored record as it was.
     */
    public static void saveRecords(boolean avatars) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        RecordStore store = null;
        try {
            if (avatars) {
                output.writeInt(avatarCellWidth);
                output.writeInt(avatarCellHeight);
                output.writeInt(avatarCount);
                // Needs avatarBytes to be set; with it null, the write fails and nothing is
                // stored.
                output.writeInt(avatarBytes.length);
                output.write(avatarBytes);
            } else {
                output.writeInt(currentProfile);
                output.writeInt(avatarSetId);
                output.writeInt(sortMode);
                output.writeUTF(newsUrl);
                output.writeUTF(newsText);
                output.writeBoolean(needsRefresh);
                for (int index = 0; index < 2; index++)
                    output.writeInt(columnOrder[index]);
                for (int index = 0; index < 1; index++) {
                    // The stored score is refreshed from the engine on every profile save, so
                    // callers get the current score in profileScores[0] as a side effect.
                    profileScores[0] = GameEngine.currentScore();
                    output.writeUTF(profileNames[0]);
                    output.writeUTF(profileCities[0]);
                    output.writeShort(profileAges[0]);
                    output.writeBoolean(profileIsMale[0]);
                    output.writeInt(profileIds[0]);
                    output.writeInt(profileAvatars[0]);
                    output.writeInt(profileScores[0]);
                    output.writeInt(profilePoints[0]);
                    output.writeInt(profileMedals[0]);
                    output.writeBoolean(profileFlagA[0]);
                    output.writeBoolean(profileLoaded[0]);
                    GameEngine.saveState(output);
                }
            }
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore(avatars ? "avatars" : "profiles", true);
            try {
                // On a new store setRecord(1) fails because no record exists, and addRecord then
                // creates it, as record 1 in a store that starts empty.
                store.setRecord(1, data, 0, data.length);
            } catch (Exception ex) {
                try {
                    store.addRecord(data, 0, data.length);
                } catch (Exception ex2) {
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ex) {
            }
            try {
                output.close();
            } catch (Exception ex) {
            }
            try {
                buffer.close();
            } catch (Exception ex) {
            }
            System.gc();
        }
        // Saving a sheet also saves the profile record, which carries avatarSetId, then frees the
        // raw bytes.
        if (avatars) {
            saveRecords(false);
            avatarBytes = null;
            System.gc();
        }
    }

    /**
     * Tests one bit of the current profile's medal mask: with mask 5, bit 2 gives (5 >> 2) & 1 =
     * 1, so true. Bits outside 0..31 give false.
     */
    public static boolean getFlag(int bit) {
        if (bit >= 0 && bit <= 31) {
            if ((((1 & (profileMedals[currentProfile] >> bit)) == 1)))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Sets or clears one bit of the current profile's mask: setting bit 1 on 5 gives 7, and
     * clearing bit 0 on 5 gives 4. Bits outside 0..31 are ignored.
     */
    public static void setFlag(int bit, boolean value) {
        if (bit >= 0 && bit <= 31) {
            if (value)
                profileMedals[currentProfile] = profileMedals[currentProfile] | (1 << bit);
            else
                profileMedals[currentProfile] = profileMedals[currentProfile] & ~(1 << bit);
        }
    }

    /**
     * Builds one row per downloaded entry from slots 1..playerCount. With rankOffset 4, rows read
     * "4.", "5.", and so on.
     */
    private static void buildRows() {
        listRows = new MediaItem[10][3];
        listMedals = new int[10];
        for (int row = 0; row < playerCount; row++) {
            listRows[row][0] = new MediaItem((rankOffset + row) + ".");
            listRows[row][1] = new MediaItem(profileNames[1 + row]);
            listRows[row][2] = new MediaItem(profileScores[1 + row] + "");
            listMedals[row] = profileMedals[1 + row];
        }
    }

    /**
     * Draws the visible leaderboard rows and, when not all rows fit, a scroll bar that also takes
     * touch drags. It clamps listScroll on every call, which is what keeps handleScrollInput's
     * unbounded changes in range.
     */
    private static void paintList(Graphics graphics, int left, int top, int width, int height) {
        // Leaves a margin on the left and room on the right for the scroll bar.
        left += 6;
        width -= 16;
        int rowHeight = avatarCellHeight;
        rowHeight += 5;
        int rows;
        // Visible rows are limited by height and by the entry count: 10 entries with space for 4
        // give listScroll in 0..6.
        if ((rows = height / rowHeight) > playerCount)
            rows = playerCount;
        if (listScroll + rows > playerCount)
            listScroll = playerCount - rows;
        if (listScroll < 0)
            listScroll = 0;
        int textOffset = (avatarCellHeight - MediaItem.lineHeight) >> 1;
        // The last rank has the most digits, so its width sets the column that all ranks
        // right-align to.
        short rankWidth = playerCount > 0 ? listRows[playerCount - 1][0].width : (short) 0;
        for (int row = 0; row < rows; row++) {
            int index = listScroll + row;
            int rowY = top + row * rowHeight;
            int rankX = left + GameEngine.itemWidth + rankWidth - listRows[index][0].width;
            int avatarX = left + GameEngine.itemWidth + rankWidth + 2;
            int nameX = avatarX + avatarCellWidth + 2;
            int scoreX = left + width - listRows[index][2].width - GameEngine.itemWidth;
            listRows[index][0].drawCentered(graphics, rankX, rowY + textOffset);
            listRows[index][1].drawCentered(graphics, nameX, rowY + textOffset);
            listRows[index][2].drawCentered(graphics, scoreX, rowY + textOffset);
            // An avatar number outside the sheet is replaced by cell 0 before drawing.
            if (profileAvatars[index + 1] >= avatarCount)
                profileAvatars[index + 1] = 0;
            GameCanvas.drawRegion(graphics, avatarImage, (avatarCellWidth * profileAvatars[index + 1]) % avatarImage.getWidth(),
                    ((avatarCellWidth * profileAvatars[index + 1]) / avatarImage.getWidth()) * avatarCellHeight, avatarCellWidth, avatarCellHeight, 0, avatarX, rowY, 0);
            int drawn = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (((1 & (listMedals[index] >> bit)) == 1)) {
                    Game.sprite.setFrame((byte) bit);
                    Game.sprite.setPosition((short) (nameX + drawn * (Game.sprite.frameWidth + 1)), (short) (rowY + textOffset + MediaItem.lineHeight));
                    Game.sprite.paint(graphics);
                    drawn++;
                }
            }
        }
        // The thumb's position and size are proportional: with 10 entries, 4 rows, a 200-pixel bar
        // and listScroll 3, the thumb starts 60 pixels down and is 80 pixels tall.
        if (rows < playerCount) {
            int barHeight = rows * rowHeight;
            int thumbHeight = barHeight * rows / playerCount;
            graphics.setColor(16053749);
            graphics.drawLine(left + width + 4, top, left + width + 4, top + barHeight);
            graphics.setColor(12500670);
            graphics.drawLine(left + width + 5, top, left + width + 5, top + barHeight);
            graphics.fillRect(left + width + 3, top + 1 + (barHeight * listScroll) / playerCount, 2, (barHeight * rows) / playerCount);
            graphics.setColor(16053749);
            graphics.fillRect(left + width + 3 + 2, top + 1 + (barHeight * listScroll) / playerCount, 2, (barHeight * rows) / playerCount);
            if (Config.touchEnabled) {
                switch (KeyState.pointerMode) {
                    case 1:
                    case 3:
                        if (KeyState.pointerX > left + width - 10 && KeyState.pointerX < left + width + 15 && KeyState.pointerY > top && KeyState.pointerY < top + barHeight) {
                            KeyState.pointerMode = 0;
                            // Maps the pointer's offset from the thumb centre across the bar to a
                            // scroll value, then clamps it like the keys.
                            int offset = KeyState.pointerY - (top + (thumbHeight >> 1));
                            listScroll = (short) ((offset * (playerCount - rows + 1)) / (barHeight - thumbHeight));
                            if (listScroll + rows > playerCount)
                                listScroll = playerCount - rows;
                            if (listScroll < 0)
                                listScroll = 0;
                            GameEngine.needsRepaint = true;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Moves the list one row per press without bounds; paintList clamps the result on the next
     * paint.
     */
    private static void handleScrollInput() {
        if (KeyState.up) {
            KeyState.up = false;
            listScroll--;
        } else {
            if (KeyState.down) {
                KeyState.down = false;
                listScroll++;
            }
        }
    }

    /**
     * Fits the grid between the side margins: cells are spaced by a quarter cell. A 200-pixel
     * width with 32-pixel cells gives 200 / 40 = 5 columns, and 12 sheet cells give 11 choices in
     * ceil(11 / 5) = 3 rows. The leftover 200 - 160 - 32 = 8 pixels are split to centre it, 4 on
     * each side.
     */
    private static void layoutGrid() {
        short left = GameEngine.itemWidth;
        int top = GameEngine.menuY + MediaItem.lineStep;
        int width = (Config.screenWidth - (GameEngine.itemWidth << 1)) - 6;
        int height = (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight) - MediaItem.lineStep;
        gridColumns = width / (avatarCellWidth + (avatarCellWidth >> 2));
        visibleRows = height / (avatarCellHeight + (avatarCellHeight >> 2));
        gridRowCount = (avatarCount - 1) / gridColumns + ((((avatarCount - 1) % gridColumns) > 0) ? 1 : 0);
        gridX = left + ((width - (avatarCellWidth * gridColumns) - (avatarCellWidth >> 2) * (gridColumns - 1)) >> 1);
        gridY = top;
        gridRight = left + width;
    }

    /**
     * Derives selectedAvatar from the cursor, keeps it inside 1..avatarCount-1, scrolls so the
     * cursor row is visible, and draws the visible cells. Taps on a cell move the cursor there, so
     * the selection follows on the next frame.
     */
    private static void paintGrid(Graphics graphics) {
        selectedAvatar = currentRow * gridColumns + currentColumn + 1;
        if (selectedAvatar < 1) {
            selectedAvatar = 1;
            currentColumn = 0;
        }
        if (selectedAvatar >= avatarCount) {
            selectedAvatar = avatarCount - 1;
            currentColumn = (avatarCount - 1) % gridColumns - 1;
        }
        // Keeps currentRow within scrollTop..scrollTop+visibleRows-1 by moving the window by the
        // least amount.
        if (currentRow < scrollTop)
            scrollTop = currentRow;
        if (currentRow > scrollTop + visibleRows - 1)
            scrollTop = currentRow - visibleRows + 1;
        for (int visibleRow = 0; visibleRow < visibleRows; visibleRow++) {
            int row = scrollTop + visibleRow;
            for (int column = 0; column < gridColumns; column++) {
                int cell;
                // Cells past the last sheet cell are skipped, leaving the final row short.
                if ((cell = row * gridColumns + column + 1) >= avatarCount)
                    break;
                short cellX = (short) (gridX + column * (avatarCellWidth + (avatarCellWidth >> 2)));
                short cellY = (short) (gridY + visibleRow * (avatarCellHeight + (avatarCellHeight >> 2)));
                GameCanvas.drawRegion(graphics, avatarImage, (avatarCellWidth * cell) % avatarImage.getWidth(),
                        ((avatarCellWidth * cell) / avatarImage.getWidth()) * avatarCellHeight, avatarCellWidth, avatarCellHeight, 0, cellX, cellY, 0);
                if (row == currentRow && column == currentColumn) {
                    graphics.setColor(34952);
                    graphics.drawRect(cellX - 2, cellY - 2, avatarCellWidth + 4, avatarCellHeight + 4);
                    graphics.setColor(34952);
                    graphics.drawRect(cellX - 1, cellY - 1, avatarCellWidth + 2, avatarCellHeight + 2);
                }
                if (Config.touchEnabled) {
                    switch (KeyState.pointerMode) {
                        case 1:
                        case 3:
                            if (KeyState.pointerX > cellX && KeyState.pointerX < cellX + avatarCellWidth && KeyState.pointerY > cellY && KeyState.pointerY < cellY + avatarCellHeight) {
                                KeyState.pointerMode = 0;
                                currentRow = row;
                                currentColumn = column;
                            }
                            break;
                    }
                }
            }
        }
        // The scroll bar appears only when the grid has more rows than fit, with its thumb sized
        // by visibleRows out of gridRowCount.
        if (visibleRows < gridRowCount) {
            graphics.setColor(16053749);
            int barHeight = avatarCellHeight * visibleRows + (avatarCellHeight >> 2) * (visibleRows - 1);
            graphics.drawLine(gridRight - 3, gridY, gridRight - 3, gridY + barHeight);
            graphics.fillRect(gridRight - 3 - 1, gridY + 1 + (barHeight * scrollTop) / gridRowCount, 3, (barHeight * visibleRows) / gridRowCount);
        }
    }

    /**
     * Moves the cursor one cell per press, clearing the key so a held key does not repeat. Moves
     * stop at the edges of gridRowCount and gridColumns, and a column past the last avatar is left
     * for paintGrid to clamp.
     */
    private static void handleGridInput() {
        if (KeyState.up) {
            KeyState.up = false;
            if (currentRow > 0) {
                currentRow--;
                return;
            }
        } else {
            if (KeyState.down) {
                KeyState.down = false;
                if (currentRow + 1 >= gridRowCount) {
                    return;
                }
                currentRow++;
                return;
            } else {
                if (KeyState.left) {
                    KeyState.left = false;
                    if (currentColumn > 0) {
                        currentColumn--;
                        return;
                    }
                } else {
                    if (KeyState.right) {
                        KeyState.right = false;
                        if (currentColumn + 1 >= gridColumns) {
                            return;
                        }
                        currentColumn++;
                        return;
                    }
                }
            }
        }
    }

}
