package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class GameController implements java.lang.Runnable {
    public static final java.lang.String serverUrl = GameEngine.serverUrl;
    public static int playerId = 0;
    public static int protocolVersion = 100;
    public static int providerCode = 1;
    public static int rankOffset = 0;
    public static int playerCount = 0;
    private static javax.microedition.io.HttpConnection connection = null;
    public static int pendingAction = 0;
    public static int networkStatus = 0;
    public static int serverResponse = 0;
    private static byte[] requestBody = null;
    private static byte[] responseBody = null;
    public static boolean busy = false;
    public static long requestStartTime = 0L;
    public static boolean challengeAvailable = false;
    private static byte pendingScreen = 100;
    private static Menu currentScreen = null;
    private static byte currentScreenAction = 0;
    private static byte screenState = 0;
    private static MediaItem currentMessage = null;
    private static MediaItem titleImage = null;
    private static MediaItem headerImage = null;
    private static MultiTapField[] menuItems = null;
    private static int menuIndex = 0;
    private static java.lang.String playerName = "";
    private static short playerAvatarId = -1;
    private static boolean soundEnabled = true;
    private static Menu optionsMenu = null;
    private static byte screenMode = 100;
    private static Menu activeScreen = null;
    public static Menu mainMenu = null;
    private static Menu profileMenu = null;
    private static Menu messageMenu = null;
    private static Menu settingsMenu = null;
    public static Menu bestPlayersMenu = null;
    private static MediaItem[] images = null;
    private static GameController instance = null;
    public static boolean imageRequested = false;
    private static long lastRepaintTime;
    public static java.lang.String[] profileNames = new java.lang.String[11];
    public static java.lang.String[] profileSubtitles = new java.lang.String[1];
    public static short[] profileAvatarIds = new short[11];
    public static boolean[] profileSoundFlags = new boolean[1];
    public static int[] profileFlags = new int[11];
    public static int[] profileLevels = new int[11];
    public static int[] profileRanks = new int[11];
    public static int[] profilePoints = new int[11];
    public static int[] profileBits = new int[11];
    public static boolean[] profileFlagA = new boolean[1];
    public static boolean[] profileLoaded = new boolean[1];
    public static int currentProfile = 0;
    public static int totalPages = 0;
    public static byte[] avatarBytes = null;
    public static Image avatarImage = null;
    public static int avatarCellWidth = 0;
    public static int avatarCellHeight = 0;
    public static int avatarCount = 0;
    public static int sortMode = 0;
    public static int[] columnOrder = new int[2];
    public static java.lang.String teamName = "";
    public static java.lang.String teamTag = "";
    public static MediaItem saveMessage = null;
    public static boolean readyForInput = true;
    public static boolean transitionPending = false;
    public static boolean needsRefresh = false;
    public static int listScroll = 0;
    private static MediaItem[][] listRows = (MediaItem[][]) null;
    private static int[] listPoints = null;
    public static int currentPageNumber = 1;
    public static int currentRow = 0;
    public static int currentColumn = 0;
    public static int scrollTop = 0;
    public static int gridRowCount = 1;
    public static int gridColumns = 1;
    public static int visibleRows = 1;
    public static int gridX = 0;
    public static int gridY = 0;
    public static int gridRight = 0;

    private GameController() {
    }

    public static void initialize() {
        images = GameEngine.texts;
        java.lang.String appProperty;
        if ((appProperty = ((MIDlet) Midlet.instance).getAppProperty("Provider-Code")) != null && appProperty != "")
            try {
                providerCode = java.lang.Integer.parseInt(appProperty);
            } catch (Exception ex) {
            }
        instance = new GameController();
        activeScreen = mainMenu = new Menu(new MediaItem[]{images[45], images[46], images[47], images[50], images[51]});
        bestPlayersMenu = new Menu(new MediaItem[]{images[75], images[76], images[77]});
        bestPlayersMenu.setHeader(images[50]);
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
            if (profileFlags[0] != 0) {
                mainMenu.setEnabled(0, false);
                mainMenu.focusRow(1);
            }
        }
        mainMenu.setOffset(-1, -2);
        profileMenu = new Menu(new MediaItem[]{images[12]});
        profileMenu.setHeader(images[52]);
        profileMenu.setOffset(-1, -2);
        messageMenu = new Menu(new MediaItem[]{images[13]});
        messageMenu.setOffset(-1, -2);
        settingsMenu = new Menu(new MediaItem[]{images[9], images[10]});
        settingsMenu.setOffset(-1, -2);
        headerImage = images[54];
        menuItems = new MultiTapField[3];
        menuItems[0] = new MultiTapField(playerName, Config.screenWidth >> 1, 8, false);
        menuItems[1] = new MultiTapField("", Config.screenWidth >> 1, 8, false);
        menuItems[2] = new MultiTapField(playerAvatarId > 0 ? new java.lang.StringBuffer().append("").append(playerAvatarId).toString() : "", MediaItem.lineStep * 3, 2, true);
        optionsMenu = new Menu(new MediaItem[]{images[74]});
        optionsMenu.setOptions(0, new MediaItem[]{images[71], images[72]});
        if (!soundEnabled)
            optionsMenu.selectOption(0, 1);
        java.lang.System.gc();
    }

    private static void setScreen(byte mode, Menu screen) {
        screenMode = mode;
        activeScreen = screen;
    }

    public static void update() {
        boolean backPressed = false;
        if (backPressed = KeyState.back)
            KeyState.back = false;
        if (!transitionPending) {
            if (readyForInput && !needsRefresh && !busy && networkStatus == 0) {
                if (!teamName.equals("") && !teamTag.equals("")) {
                    KeyState.reset();
                    currentScreen = activeScreen;
                    pendingScreen = screenMode;
                    saveMessage = new MediaItem(new java.lang.StringBuffer().append(teamTag).append(" ").append(teamName).toString());
                    saveMessage.layout(Config.screenWidth - (MediaItem.spaceWidth << 1), 0);
                    saveMessage.layout(saveMessage.maxLineWidth, 0);
                    setScreen((byte) 109, null);
                    readyForInput = false;
                    transitionPending = true;
                    return;
                }
                if (challengeAvailable && networkStatus == 0) {
                    saveMessage = images[67];
                    messageMenu.setHeader(saveMessage);
                    messageMenu.setOffset(-1, -2);
                    currentScreen = GameEngine.bonusMenu;
                    pendingScreen = 109;
                    setScreen((byte) 105, messageMenu);
                    readyForInput = false;
                    transitionPending = true;
                    pendingAction = serverResponse = networkStatus = 0;
                    challengeAvailable = false;
                    return;
                }
            }
            if (busy) {
                setScreen((byte) 104, profileMenu);
                profileMenu.focusRow(0);
                // give up on a request that has been running for two minutes
                if (requestStartTime != 0L && java.lang.System.currentTimeMillis() - requestStartTime > 120000L) {
                    requestStartTime = 0L;
                    networkStatus = 130;
                    closeConnection();
                }
            } else {
                if (pendingAction != 0) {
                    int showMessage = 1;
                    if (networkStatus != 0) {
                        if (networkStatus == 120)
                            messageMenu.setHeader(images[58]);
                        else {
                            if (networkStatus == 150)
                                messageMenu.setHeader(images[68]);
                            else {
                                messageMenu.setHeader(images[53]);
                                imageRequested = true;
                            }
                        }
                        messageMenu.setOffset(-1, -2);
                        if (pendingAction == 10 || pendingAction == 11) {
                            profileFlags[0] = 0;
                            currentMessage = null;
                        }
                        pendingScreen = 100;
                        currentScreen = mainMenu;
                        currentScreenAction = 0;
                        if (challengeAvailable) {
                            currentScreen = GameEngine.bonusMenu;
                            pendingScreen = 109;
                            challengeAvailable = false;
                            readyForInput = false;
                        }
                    } else {
                        switch (serverResponse) {
                            case 0:
                                if (pendingAction == 60) {
                                    messageMenu.setHeader(images[69]);
                                    messageMenu.setOffset(-1, -2);
                                    pendingScreen = 100;
                                    currentScreen = mainMenu;
                                    break;
                                } else {
                                    if (pendingAction == 70) {
                                        messageMenu.setHeader(images[59]);
                                        messageMenu.setOffset(-1, -2);
                                        pendingScreen = 100;
                                        currentScreen = mainMenu;
                                        break;
                                    } else {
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
                                                setScreen((byte) 100, mainMenu);
                                                showMessage = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            case 10:
                                messageMenu.setHeader(images[60]);
                                messageMenu.setOffset(-1, -2);
                                if (avatarImage == null)
                                    loadRecords(true);
                                if (profileFlags[0] != 0) {
                                    mainMenu.setEnabled(0, false);
                                    mainMenu.focusRow(1);
                                    if (avatarImage != null) {
                                        layoutGrid();
                                        pendingScreen = 102;
                                        currentScreen = null;
                                        currentPageNumber = 1;
                                    } else {
                                        pendingScreen = 100;
                                        currentScreen = mainMenu;
                                    }
                                    currentMessage = new MediaItem(profileNames[0]);
                                    break;
                                } else {
                                    break;
                                }
                            case 20:
                                mainMenu.setEnabled(0, false);
                                mainMenu.focusRow(1);
                                messageMenu.setHeader(images[61]);
                                messageMenu.setOffset(-1, -2);
                                pendingScreen = 100;
                                currentScreen = mainMenu;
                                if (profileFlags[0] != 0)
                                    currentMessage = new MediaItem(profileNames[0]);
                                break;
                            case 40:
                                messageMenu.setHeader(images[62]);
                                messageMenu.setOffset(-1, -2);
                                pendingScreen = 101;
                                currentScreen = null;
                                profileFlags[0] = 0;
                                currentMessage = null;
                                break;
                            case 110:
                            case 120:
                                KeyState.reset();
                                sendRequest(90);
                                return;
                            case 210:
                                messageMenu.setHeader(images[63]);
                                messageMenu.setOffset(-1, -2);
                                pendingScreen = 100;
                                currentScreen = mainMenu;
                                break;
                        }
                    }
                    if (showMessage != 0)
                        setScreen((byte) 105, messageMenu);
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
                if (KeyState.down) {
                    if (Midlet.frameStart - lastRepaintTime > 300L) {
                        lastRepaintTime = Midlet.frameStart;
                        activeScreen.focusNext();
                        GameEngine.needsRepaint = true;
                    }
                    return;
                } else {
                    if (KeyState.up) {
                        if (Midlet.frameStart - lastRepaintTime > 300L) {
                            lastRepaintTime = Midlet.frameStart;
                            activeScreen.focusPrevious();
                            GameEngine.needsRepaint = true;
                        }
                        return;
                    }
                }
            }
            lastRepaintTime = 0L;
        }
        screenSwitch:
        switch (screenMode) {
            case 100:
                if (selectPressed) {
                    switch (mainMenu.focusIndex) {
                        case 0:
                            setScreen((byte) 101, null);
                            break;
                        case 1: {
                            KeyState.reset();
                            if (avatarImage == null)
                                loadRecords(true);
                            if (profileFlags[0] != 0) {
                                if (avatarImage != null) {
                                    layoutGrid();
                                    currentPageNumber = profileLevels[0];
                                    currentRow = (currentPageNumber - 1) / gridColumns;
                                    currentColumn = (currentPageNumber - 1) % gridColumns;
                                    setScreen((byte) 102, null);
                                }
                            } else {
                                setScreen((byte) 101, null);
                            }
                            break screenSwitch;
                        }
                        case 2:
                            if (profileFlags[0] != 0) {
                                saveRecords(false);
                                titleImage = images[51];
                                sendRequest(20);
                                screenState = 100;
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
                            if (profileFlags[0] != 0) {
                                sendRequest(90);
                                screenState = 100;
                                currentScreen = mainMenu;
                                currentScreenAction = (byte) mainMenu.focusIndex;
                                titleImage = images[51];
                            } else
                                setScreen((byte) 101, null);
                            break screenSwitch;
                    }
                } else {
                    if (backPressed) {
                        GameEngine.setScreen((byte) 8, GameEngine.mainMenu);
                        mainMenu.focusRow(0);
                        return;
                    }
                    break screenSwitch;
                }
                break screenSwitch;
            case 101: {
                int index;
                for (index = menuItems.length; --index >= 0; )
                    if (menuIndex == index)
                        menuItems[index].update();
                if (menuIndex < 0 || menuIndex >= menuItems.length || !MultiTapField.isKeyboardShown()) {
                    if (KeyState.up) {
                        KeyState.up = false;
                        if (--menuIndex < 0)
                            menuIndex = menuItems.length;
                    } else {
                        if (KeyState.down) {
                            KeyState.down = false;
                            if (++menuIndex > menuItems.length)
                                menuIndex = 0;
                        }
                    }
                }
                if (KeyState.fire || KeyState.left || KeyState.right) {
                    KeyState.right = KeyState.left = KeyState.select = KeyState.fire = false;
                    KeyState.reset();
                    if (menuIndex == menuItems.length)
                        soundEnabled = optionsMenu.cycleOption(0) == 0;
                    return;
                } else {
                    if (KeyState.select) {
                        KeyState.reset();
                        if (menuItems[0].text.length() >= 3 && menuItems[0].text.length() <= 8 && menuItems[1].text.length() >= 3 && menuItems[1].text.length() <= 8 && menuItems[2].text.length() >= 1 && menuItems[2].text.length() <= 2) {
                            try {
                                playerAvatarId = java.lang.Short.parseShort(menuItems[2].text);
                            } catch (Exception ex) {
                                playerAvatarId = -1;
                            }
                            if (profileFlags[0] != 0) {
                                Game.resetCounters();
                                resetProfile();
                            }
                            profileNames[0] = menuItems[0].text;
                            profileSubtitles[0] = menuItems[1].text;
                            profileAvatarIds[0] = playerAvatarId;
                            profileSoundFlags[0] = soundEnabled;
                            profileFlags[0] = 0;
                            sendRequest(11);
                            return;
                        } else {
                            KeyState.reset();
                            messageMenu.setHeader(images[66]);
                            messageMenu.setOffset(-1, -2);
                            pendingScreen = 101;
                            currentScreen = null;
                            setScreen((byte) 105, messageMenu);
                            return;
                        }
                    } else {
                        if (backPressed && KeyState.lastKey != Config.deleteKeyCode) {
                            setScreen((byte) 100, mainMenu);
                            return;
                        }
                        break screenSwitch;
                    }
                }
            }
            case 102:
                handleGridInput();
                if (KeyState.select || KeyState.fire || KeyState.star) {
                    KeyState.reset();
                    profileLevels[0] = currentPageNumber;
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
                if (selectPressed) {
                    closeConnection();
                    return;
                }
                break screenSwitch;
            case 105:
                if (backPressed && imageRequested) {
                    KeyState.reset();
                    imageRequested = false;
                    if (Midlet.openUrl("http://wap.portal.example/gprsjava/")) {
                        Midlet.stopLoop();
                        return;
                    }
                } else {
                    if (selectPressed) {
                        setScreen(pendingScreen, currentScreen);
                        if (currentScreen != null) {
                            currentScreen.focusRow(currentScreenAction);
                        }
                        imageRequested = transitionPending = false;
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
                        saveRecords(false);
                        if (Midlet.openUrl(teamName)) {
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
                    screenState = 110;
                    currentScreen = bestPlayersMenu;
                    currentScreenAction = (byte) bestPlayersMenu.focusIndex;
                    titleImage = images[50];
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

    public static void paint(Graphics graphics) {
        switch (screenMode) {
            case 100:
                mainMenu.setOffset(-1, -2);
                if (profileFlags[0] != 0) {
                    if (currentMessage == null)
                        currentMessage = new MediaItem(profileNames[0]);
                    if (!GameEngine.timeExpired)
                        currentMessage.drawCentered(graphics, (Config.screenWidth - currentMessage.width) >> 1, GameEngine.menuY);
                    if (avatarImage == null)
                        loadRecords(true);
                    if (avatarImage != null && !GameEngine.timeExpired) {
                        int avatarX = (Config.screenWidth - avatarCellWidth) >> 1;
                        int avatarY = GameEngine.menuY + MediaItem.lineStep;
                        GameCanvas.drawRegion(graphics, avatarImage, (avatarCellWidth * profileLevels[0]) % avatarImage.getWidth(),
                                ((avatarCellWidth * profileLevels[0]) / avatarImage.getWidth()) * avatarCellHeight, avatarCellWidth, avatarCellHeight,
                                0, avatarX, avatarY, 0);
                        graphics.setColor(34952);
                        graphics.drawRect(avatarX - 2, avatarY - 2, avatarCellWidth + 4, avatarCellHeight + 4);
                        graphics.setColor(34952);
                        graphics.drawRect(avatarX - 1, avatarY - 1, avatarCellWidth + 2, avatarCellHeight + 2);
                        int badgeCount = 0;
                        int bit = 8;
                        while (--bit >= 0)
                            if (((1 & (profileBits[currentProfile] >> bit))) == 1)
                                badgeCount++;
                        int badgesX = (Config.screenWidth - badgeCount * (Game.sprite.frameWidth + 1)) >> 1;
                        int drawn = 0;
                        for (int badge = 0; badge < 8; badge++) {
                            if (((1 & (profileBits[currentProfile] >> badge))) == 1) {
                                Game.sprite.setFrame((byte) badge);
                                Game.sprite.setPosition((short) (badgesX + drawn * (Game.sprite.frameWidth + 1)), (short) (avatarY + avatarCellHeight));
                                Game.sprite.paint(graphics);
                                drawn++;
                            }
                        }
                    }
                    int headerHeight = (MediaItem.lineStep << 1) + avatarCellHeight;
                    mainMenu.offsetY = (short) (((Config.screenHeight - headerHeight - mainMenu.getContentHeight() - MediaItem.lineHeight - 1) >> 1) + headerHeight);
                }
                if (GameEngine.timeExpired)
                    GameEngine.texts[70].drawScrolled(graphics, (Config.screenWidth - GameEngine.texts[70].maxLineWidth) >> 1, MediaItem.spaceWidth, Config.screenWidth - (MediaItem.spaceWidth << 1), true);
                mainMenu.paint(graphics);
                GameEngine.drawSoftKeys(graphics, 7, 8);
                return;
            case 101: {
                images[45].drawCentered(graphics, (Config.screenWidth - images[45].width) >> 1, GameEngine.menuY);
                if (Config.screenWidth > Config.screenHeight) {
                    int rowStep = MediaItem.lineHeight * 2;
                    int top = GameEngine.menuY + MediaItem.lineStep * 2;
                    int labelWidth1 = images[56].drawCentered(graphics, GameEngine.itemWidth + MediaItem.spaceWidth, top);
                    int labelWidth2 = images[57].drawCentered(graphics, GameEngine.itemWidth + MediaItem.spaceWidth, top + rowStep);
                    int labelWidth3 = images[73].drawCentered(graphics, GameEngine.itemWidth + MediaItem.spaceWidth, top + (rowStep << 1));
                    int fieldX = labelWidth1 > labelWidth2 ? labelWidth1 : labelWidth2;
                    fieldX = fieldX > labelWidth3 ? fieldX : labelWidth3;
                    int optionsY = top + rowStep * 3;
                    int index;
                    if (Config.touchEnabled && !MultiTapField.isKeyboardShown()) {
                        index = menuItems.length;
                        while (--index >= 0)
                            if (KeyState.pointerMode == 2) {
                                if (KeyState.pointerY > top + rowStep * index && KeyState.pointerY < top + rowStep * index + MediaItem.lineHeight && menuIndex != index) {
                                    menuIndex = index;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                                if (KeyState.pointerY > optionsY && KeyState.pointerY < optionsY + MediaItem.lineStep && menuIndex != menuItems.length) {
                                    menuIndex = menuItems.length;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                            }
                    }
                    optionsMenu.setOffset(-1, optionsY);
                    optionsMenu.paintRows(graphics, !MultiTapField.isKeyboardShown());
                    if (menuIndex == menuItems.length) {
                        graphics.setColor(16711680);
                        graphics.drawRect(0, optionsY, Config.screenWidth - 1, MediaItem.lineStep);
                    }
                    index = menuItems.length;
                    while (--index >= 0)
                        menuItems[index].paintFrame(graphics, true, fieldX + MediaItem.spaceWidth, top + rowStep * index, menuIndex == index);
                    if (MultiTapField.isKeyboardShown())
                        menuItems[menuIndex].paintKeyboard(graphics, top + rowStep * menuIndex);
                } else {
                    int rowStep = MediaItem.lineHeight * 2 + (MediaItem.lineHeight >> 1) + (MediaItem.lineStep >> 2);
                    int labelGap = MediaItem.lineStep + (MediaItem.lineStep >> 2);
                    int top = GameEngine.menuY + labelGap;
                    int optionsY = top + rowStep * 3;
                    int index;
                    if (Config.touchEnabled && !MultiTapField.isKeyboardShown()) {
                        index = menuItems.length;
                        while (--index >= 0)
                            if (KeyState.pointerMode == 2) {
                                if (KeyState.pointerY > top + rowStep * index + labelGap && KeyState.pointerY < top + rowStep * index + labelGap + MediaItem.lineHeight && menuIndex != index) {
                                    menuIndex = index;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                                if (KeyState.pointerY > optionsY && KeyState.pointerY < optionsY + MediaItem.lineStep && menuIndex != menuItems.length) {
                                    menuIndex = menuItems.length;
                                    KeyState.pointerMode = 0;
                                    break;
                                }
                            }
                    }
                    images[56].drawCentered(graphics, (Config.screenWidth - images[56].width) >> 1, top);
                    images[57].drawCentered(graphics, (Config.screenWidth - images[57].width) >> 1, top + rowStep);
                    images[73].drawCentered(graphics, (Config.screenWidth - images[73].width) >> 1, top + (rowStep << 1));
                    optionsMenu.setOffset(-1, optionsY);
                    optionsMenu.paintRows(graphics, !MultiTapField.isKeyboardShown());
                    if (menuIndex == menuItems.length) {
                        graphics.setColor(16711680);
                        graphics.drawRect((Config.screenWidth >> 1) - 16, optionsY + MediaItem.lineStep, 32, 1);
                    }
                    int fieldTop = top + labelGap;
                    index = menuItems.length;
                    while (--index >= 0)
                        menuItems[index].paintFrame(graphics, true, (Config.screenWidth - menuItems[index].maxWidth) >> 1, fieldTop + rowStep * index, menuIndex == index);
                    if (MultiTapField.isKeyboardShown())
                        menuItems[menuIndex].paintKeyboard(graphics, fieldTop + rowStep * menuIndex);
                }
                GameEngine.drawSoftKeys(graphics, 13, 12);
                return;
            }
            case 102: {
                headerImage.drawCentered(graphics, (Config.screenWidth - headerImage.width) >> 1, GameEngine.menuY);
                paintGrid(graphics);
                GameEngine.drawSoftKeys(graphics, 7, 8);
                return;
            }
            case 103: {
                titleImage.drawCentered(graphics, (Config.screenWidth - titleImage.width) >> 1, GameEngine.menuY);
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
                if (imageRequested)
                    GameEngine.drawSoftKeys(graphics, -1, 4);
                return;
            case 106:
            case 107:
                settingsMenu.paint(graphics);
                break;
            case 109:
                saveMessage.drawScrolled(graphics, (Config.screenWidth - saveMessage.maxLineWidth) >> 1, Config.screenHeight / 3, Config.screenWidth - (MediaItem.spaceWidth << 1), true);
                GameEngine.drawSoftKeys(graphics, 33, 13);
                return;
            case 110:
                bestPlayersMenu.paint(graphics);
                GameEngine.drawSoftKeys(graphics, 7, 8);
                return;
        }
    }

    public final void run() {
        busy = true;
        requestStartTime = java.lang.System.currentTimeMillis();
        networkStatus = 0;
        serverResponse = 0;
        java.io.DataInputStream input = null;
        java.io.DataOutputStream output = null;
        try {
            networkStatus = 0;
            connection = (HttpConnection) Connector.open(serverUrl);
            connection.setRequestMethod("POST");
            output = new java.io.DataOutputStream(((OutputConnection) connection).openOutputStream());
            output.writeInt(requestBody.length);
            output.write(requestBody);
            output.write("\0".getBytes());
            output.flush();
            int responseCode;
            if ((responseCode = connection.getResponseCode()) != 200)
                networkStatus = 110;
            else {
                input = ((InputConnection) connection).openDataInputStream();
                networkStatus = input.readInt();
            }
            if (networkStatus == 0) {
                int length = input.readInt();
                if (length < 0)
                    throw new java.io.IOException();
                responseBody = null;
                java.lang.System.gc();
                java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int remaining = length;
                while (remaining > 0) {
                    int count = input.read(chunk, 0, remaining < chunk.length ? remaining : chunk.length);
                    if (count < 0)
                        throw new java.io.EOFException();
                    received.write(chunk, 0, count);
                    remaining -= count;
                }
                responseBody = received.toByteArray();
                parseResponse();
            }
        } catch (java.lang.Exception ex) {
            if (networkStatus == 0)
                networkStatus = 110;
        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (java.lang.Exception ex) {
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (java.lang.Exception ex) {
                if (networkStatus == 0)
                    networkStatus = 110;
            }
        }
        busy = false;
    }

    private static void sendRequest(int action) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        java.io.DataOutputStream request = new java.io.DataOutputStream(buffer);
        try {
            request.writeInt(20);
            request.writeInt(action);
            switch (action) {
                case 11:
                    request.writeUTF(profileNames[currentProfile]);
                    request.writeUTF(profileSubtitles[currentProfile]);
                    request.writeShort(profileAvatarIds[currentProfile]);
                    request.writeBoolean(profileSoundFlags[currentProfile]);
                    profileFlags[currentProfile] = 0;
                    break;
                case 20:
                    request.writeInt(profileFlags[currentProfile]);
                    request.writeInt(profileRanks[currentProfile]);
                    request.writeInt(profilePoints[currentProfile]);
                    request.writeInt(profileBits[currentProfile]);
                    break;
                case 40:
                    request.writeInt(profileFlags[currentProfile]);
                    request.writeInt(profileLevels[currentProfile]);
                    break;
                case 60: {
                    request.writeInt(profileFlags[currentProfile]);
                    java.io.ByteArrayOutputStream stateBuffer = new java.io.ByteArrayOutputStream();
                    java.io.DataOutputStream stateStream;
                    GameEngine.saveState(stateStream = new java.io.DataOutputStream(stateBuffer));
                    byte[] state = stateBuffer.toByteArray();
                    request.writeInt(state.length);
                    request.write(state);
                    try {
                        stateStream.close();
                    } catch (java.lang.Exception ex) {
                    }
                    try {
                        stateBuffer.close();
                    } catch (java.lang.Exception ex) {
                    }
                    break;
                }
                case 70:
                    request.writeInt(profileFlags[currentProfile]);
                    break;
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 90:
                case 91:
                    request.writeInt(profileFlags[currentProfile]);
                    request.writeInt(10);
                    break;
                default:
                    break;
            }
            request.writeInt(playerId);
            request.writeInt(protocolVersion);
            request.writeInt(providerCode);
            request.writeUTF(GameEngine.version);
            request.writeInt(totalPages);
            request.writeInt(sortMode);
            request.write("\0".getBytes());
            requestBody = null;
            java.lang.System.gc();
            requestBody = buffer.toByteArray();
            try {
                request.close();
            } catch (java.lang.Exception ex) {
            }
            try {
                buffer.close();
            } catch (java.lang.Exception ex) {
            }
        } catch (java.lang.Exception ex) {
        }
        pendingAction = action;
        // Busy from here, with no start time until run() sets one, so no update in between takes
        // the request as answered or timed out.
        requestStartTime = 0L;
        busy = true;
        (new java.lang.Thread(instance)).start();
    }

    private static void parseResponse() {
        if (responseBody != null) {
            java.io.DataInputStream response = null;
            int ownIndex = 0;
            try {
                java.io.ByteArrayInputStream responseBuffer = new java.io.ByteArrayInputStream(responseBody);
                serverResponse = (response = new java.io.DataInputStream(responseBuffer)).readInt();
                switch (pendingAction) {
                    case 10:
                    case 11:
                        profileFlags[currentProfile] = response.readInt();
                        break;
                    case 20:
                        profileLoaded[currentProfile] = true;
                        break;
                    case 70: {
                        saveRecords(false);
                        profileRanks[currentProfile] = response.readInt();
                        profilePoints[currentProfile] = response.readInt();
                        profileBits[currentProfile] = response.readInt();
                        profileLoaded[currentProfile] = true;
                        if (serverResponse == 0) {
                            int stateLength = response.readInt();
                            if (stateLength < 0 || stateLength > responseBody.length - 20)
                                throw new java.io.IOException();
                            byte[] state = new byte[stateLength];
                            // the saved state follows the five leading ints of the response
                            java.lang.System.arraycopy(responseBody, 20, state, 0, stateLength);
                            java.io.ByteArrayInputStream stateBuffer = new java.io.ByteArrayInputStream(state);
                            java.io.DataInputStream stateStream = new java.io.DataInputStream(stateBuffer);
                            try {
                                GameEngine.loadState(stateStream);
                            } catch (java.lang.Exception ex) {
                                networkStatus = 150;
                                loadRecords(false);
                            }
                            try {
                                stateStream.close();
                            } catch (java.lang.Exception ex) {
                            }
                            try {
                                stateBuffer.close();
                            } catch (java.lang.Exception ex) {
                            }
                            try {
                                response.skip(stateLength);
                            } catch (java.lang.Exception ex) {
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
                        rankOffset = response.readInt();
                        rankOffset++;
                        playerCount = response.readInt();
                        if (playerCount > 10)
                            playerCount = 10;
                        int end = playerCount + 1;
                        for (int entry = 1; entry < end; entry++) {
                            profileFlags[entry] = response.readInt();
                            profileLevels[entry] = response.readInt();
                            profileNames[entry] = response.readUTF();
                            profileRanks[entry] = response.readInt();
                            profilePoints[entry] = response.readInt();
                            profileBits[entry] = response.readInt();
                            if (profileFlags[entry] == profileFlags[0])
                                ownIndex = entry - 1;
                        }
                        listScroll = 0;
                        break;
                    }
                }
                if (pendingAction == 90 || pendingAction == 91)
                    listScroll = ownIndex;
                boolean hasLevel;
                if (hasLevel = response.readBoolean())
                    profileLevels[currentProfile] = response.readInt();
                boolean hasAvatars;
                if (hasAvatars = response.readBoolean()) {
                    totalPages = response.readInt();
                    avatarCellWidth = response.readInt();
                    avatarCellHeight = response.readInt();
                    avatarCount = response.readInt();
                    int avatarLength = response.readInt();
                    if (avatarLength < 0 || avatarLength > response.available())
                        throw new java.io.IOException();
                    avatarImage = null;
                    avatarBytes = null;
                    java.lang.System.gc();
                    avatarBytes = new byte[avatarLength];
                    for (int index = 0; index < avatarLength; index++)
                        avatarBytes[index] = (byte) response.read();
                    saveRecords(true);
                }
                boolean hasTeam;
                if (hasTeam = response.readBoolean()) {
                    java.lang.String name = response.readUTF();
                    String tag = response.readUTF();
                    if (!name.equals(teamName) || !tag.equals(teamTag)) {
                        teamName = name;
                        teamTag = tag;
                        needsRefresh = false;
                    }
                }
                if (pendingAction != 80 && pendingAction != 82 && pendingAction != 83 && pendingAction != 81 && pendingAction != 84 && pendingAction != 85)
                    sortMode = 0;
                saveRecords(false);
            } catch (java.lang.Exception ex) {
                if (networkStatus != 150)
                    networkStatus = 140;
            }
        }
    }

    private static void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (java.lang.Exception ex) {
            networkStatus = 110;
        }
        // A timeout or a failed close keeps its own status; otherwise this is a cancel.
        if (networkStatus == 0)
            networkStatus = 120;
        busy = false;
    }

    public static void resetProfiles() {
        totalPages = 0;
        avatarBytes = null;
        avatarImage = null;
        sortMode = 0;
        for (int index = 0; index < 2; index++)
            columnOrder[index] = index;
        teamName = "";
        teamTag = "";
        for (int index = 0; index < 1; index++) {
            currentProfile = 0;
            resetProfile();
        }
        profileFlagA[0] = false;
        currentProfile = 0;
        loadRecords(false);
    }

    private static void resetProfile() {
        profileNames[currentProfile] = "";
        profileSubtitles[currentProfile] = "";
        profileAvatarIds[currentProfile] = -1;
        profileSoundFlags[currentProfile] = true;
        profileFlags[currentProfile] = 0;
        profileLevels[currentProfile] = 0;
        profileRanks[currentProfile] = Game.bestScore;
        profilePoints[currentProfile] = 0;
        profileBits[currentProfile] = 0;
        profileFlagA[currentProfile] = currentProfile != 0;
        profileLoaded[currentProfile] = false;
    }

    private static void loadRecords(boolean avatars) {
        RecordStore store = null;
        java.io.ByteArrayInputStream buffer = null;
        java.io.DataInputStream input = null;
        try {
            store = RecordStore.openRecordStore(avatars ? "avatars" : "profiles", false);
            byte[] record = store.getRecord(1);
            buffer = new java.io.ByteArrayInputStream(record);
            input = new java.io.DataInputStream(buffer);
            if (avatars) {
                avatarCellWidth = input.readInt();
                avatarCellHeight = input.readInt();
                avatarCount = input.readInt();
                int length = input.readInt();
                avatarBytes = null;
                avatarImage = null;
                java.lang.System.gc();
                avatarBytes = new byte[length];
                for (int index = 0; index < length; index++)
                    avatarBytes[index] = (byte) input.read();
                avatarImage = Image.createImage(avatarBytes, 0, length);
                avatarBytes = null;
                java.lang.System.gc();
            } else {
                currentProfile = input.readInt();
                totalPages = input.readInt();
                sortMode = input.readInt();
                teamName = input.readUTF();
                teamTag = input.readUTF();
                needsRefresh = input.readBoolean();
                for (int index = 0; index < 2; index++)
                    columnOrder[index] = input.readInt();
                for (int index = 0; index < 1; index++) {
                    profileNames[0] = input.readUTF();
                    profileSubtitles[0] = input.readUTF();
                    profileAvatarIds[0] = input.readShort();
                    profileSoundFlags[0] = input.readBoolean();
                    profileFlags[0] = input.readInt();
                    profileLevels[0] = input.readInt();
                    profileRanks[0] = input.readInt();
                    profilePoints[0] = input.readInt();
                    profileBits[0] = input.readInt();
                    profileFlagA[0] = input.readBoolean();
                    profileLoaded[0] = input.readBoolean();
                    GameEngine.loadState(input);
                }
            }
        } catch (java.lang.Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (java.lang.Exception ex) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (java.lang.Exception ex) {
            }
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (java.lang.Exception ex) {
            }
            java.lang.System.gc();
        }
        if (!avatars) {
            if (profileFlags[0] != 0) {
                playerName = profileNames[0];
                playerAvatarId = profileAvatarIds[0];
                soundEnabled = profileSoundFlags[0];
            }
        }
    }

    public static void saveRecords(boolean avatars) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        RecordStore store = null;
        try {
            if (avatars) {
                output.writeInt(avatarCellWidth);
                output.writeInt(avatarCellHeight);
                output.writeInt(avatarCount);
                output.writeInt(avatarBytes.length);
                output.write(avatarBytes);
            } else {
                output.writeInt(currentProfile);
                output.writeInt(totalPages);
                output.writeInt(sortMode);
                output.writeUTF(teamName);
                output.writeUTF(teamTag);
                output.writeBoolean(needsRefresh);
                for (int index = 0; index < 2; index++)
                    output.writeInt(columnOrder[index]);
                for (int index = 0; index < 1; index++) {
                    profileRanks[0] = GameEngine.currentScore();
                    output.writeUTF(profileNames[0]);
                    output.writeUTF(profileSubtitles[0]);
                    output.writeShort(profileAvatarIds[0]);
                    output.writeBoolean(profileSoundFlags[0]);
                    output.writeInt(profileFlags[0]);
                    output.writeInt(profileLevels[0]);
                    output.writeInt(profileRanks[0]);
                    output.writeInt(profilePoints[0]);
                    output.writeInt(profileBits[0]);
                    output.writeBoolean(profileFlagA[0]);
                    output.writeBoolean(profileLoaded[0]);
                    GameEngine.saveState(output);
                }
            }
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore(avatars ? "avatars" : "profiles", true);
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (java.lang.Exception ex) {
                try {
                    store.addRecord(data, 0, data.length);
                } catch (java.lang.Exception ex2) {
                }
            }
        } catch (java.lang.Exception ex) {
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (java.lang.Exception ex) {
            }
            try {
                output.close();
            } catch (java.lang.Exception ex) {
            }
            try {
                buffer.close();
            } catch (java.lang.Exception ex) {
            }
            java.lang.System.gc();
        }
        if (avatars) {
            saveRecords(false);
            avatarBytes = null;
            java.lang.System.gc();
        }
    }

    public static boolean getFlag(int bit) {
        if (bit >= 0 && bit <= 31) {
            if ((((1 & (profileBits[currentProfile] >> bit)) == 1)))
                return true;
            return false;
        }
        return false;
    }

    public static void setFlag(int bit, boolean value) {
        if (bit >= 0 && bit <= 31) {
            if (value)
                profileBits[currentProfile] = profileBits[currentProfile] | (1 << bit);
            else
                profileBits[currentProfile] = profileBits[currentProfile] & ~(1 << bit);
        }
    }

    private static void buildRows() {
        listRows = new MediaItem[10][3];
        listPoints = new int[10];
        for (int row = 0; row < playerCount; row++) {
            listRows[row][0] = new MediaItem(new java.lang.StringBuffer().append(rankOffset + row).append(".").toString());
            listRows[row][1] = new MediaItem(profileNames[1 + row]);
            listRows[row][2] = new MediaItem(new java.lang.StringBuffer().append(profileRanks[1 + row]).append("").toString());
            listPoints[row] = profileBits[1 + row];
        }
    }

    private static void paintList(Graphics graphics, int left, int top, int width, int height) {
        left += 6;
        width -= 16;
        int rowHeight = avatarCellHeight;
        rowHeight += 5;
        int rows;
        if ((rows = height / rowHeight) > playerCount)
            rows = playerCount;
        if (listScroll + rows > playerCount)
            listScroll = playerCount - rows;
        if (listScroll < 0)
            listScroll = 0;
        int textOffset = (avatarCellHeight - MediaItem.lineHeight) >> 1;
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
            if (profileLevels[index + 1] >= avatarCount)
                profileLevels[index + 1] = 0;
            GameCanvas.drawRegion(graphics, avatarImage, (avatarCellWidth * profileLevels[index + 1]) % avatarImage.getWidth(),
                    ((avatarCellWidth * profileLevels[index + 1]) / avatarImage.getWidth()) * avatarCellHeight, avatarCellWidth, avatarCellHeight, 0, avatarX, rowY, 0);
            int drawn = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (((1 & (listPoints[index] >> bit)) == 1)) {
                    Game.sprite.setFrame((byte) bit);
                    Game.sprite.setPosition((short) (nameX + drawn * (Game.sprite.frameWidth + 1)), (short) (rowY + textOffset + MediaItem.lineHeight));
                    Game.sprite.paint(graphics);
                    drawn++;
                }
            }
        }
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

    private static void paintGrid(Graphics graphics) {
        currentPageNumber = currentRow * gridColumns + currentColumn + 1;
        if (currentPageNumber < 1) {
            currentPageNumber = 1;
            currentColumn = 0;
        }
        if (currentPageNumber >= avatarCount) {
            currentPageNumber = avatarCount - 1;
            currentColumn = (avatarCount - 1) % gridColumns - 1;
        }
        if (currentRow < scrollTop)
            scrollTop = currentRow;
        if (currentRow > scrollTop + visibleRows - 1)
            scrollTop = currentRow - visibleRows + 1;
        for (int visibleRow = 0; visibleRow < visibleRows; visibleRow++) {
            int row = scrollTop + visibleRow;
            for (int column = 0; column < gridColumns; column++) {
                int cell;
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
        if (visibleRows < gridRowCount) {
            graphics.setColor(16053749);
            int barHeight = avatarCellHeight * visibleRows + (avatarCellHeight >> 2) * (visibleRows - 1);
            graphics.drawLine(gridRight - 3, gridY, gridRight - 3, gridY + barHeight);
            graphics.fillRect(gridRight - 3 - 1, gridY + 1 + (barHeight * scrollTop) / gridRowCount, 3, (barHeight * visibleRows) / gridRowCount);
        }
    }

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
