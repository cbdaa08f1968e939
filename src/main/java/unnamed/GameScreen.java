/*
 * Runs the main game screen and keeps all of its shared static state: the camera, the walkable
 * grid, the placed entities and effects, the story flags and a queue of pending event messages. A
 * byte-coded state drives both update(), which advances one frame of input and logic, and
 * render(), which draws the screen for the same state. The constructor builds the map and places
 * the objects, and loadSprites() then reads the layer tables through loadObjects and creates the
 * cursor, selector and avatar sprites that render uses. setState is the only writer of the state;
 * for states 6, 10 and 14 it first frees the intro and minigame images so that those states can
 * reload the world resources in chunks until loadGroup reports 100. save and load write and read
 * the same fields in one fixed order, and the event queue is renumbered on load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameScreen {
    /**
     * Current mode, read by the switches in update() and render(). It is assigned only inside
     * setState, so every change also raises Strings.redraw.
     */
    private static byte state = 0;
    /**
     * Best value seen by computeScore, which raises it before capping its own result. It is
     * cleared by resetCounters and is the first int in the save stream.
     */
    public static int highScore = 0;
    /**
     * Last value built by computeScore. It is persisted by save/load but not recomputed on load.
     */
    private static int score = 0;
    public static int elapsedTicks = 0;
    public static Sprite uiSprite;
    public static Camera camera = null;
    /**
     * Indexed [x][y] as 15 by 75, matching the constructor loops and the nested read and write
     * loops in load and save, which visit it in the same x-then-y order.
     */
    public static boolean[][] walkable = null;
    public static Player player = null;
    public static Sprite cursorSprite;
    public static Sprite selectorSprite;
    public static byte cursorSize = 0;
    public static Sprite avatarSprite;
    /**
     * Layer tables for the avatar sprite, filled by loadObjects(false). loadSprites reads them
     * right after that call, so they must be loaded before avatarSprite is built.
     */
    public static short[][] avatarLayerA = null;
    public static short[][][] avatarLayerB = null;
    /**
     * World-pixel point of the on-screen cursor; render subtracts camera.x and camera.y to draw
     * it. updateCamera keeps it within 0..1184 horizontally and 0..224 vertically.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * Set each frame in state 1 when the cursor point lies in a box around the player's tile, or
     * when the player's action is 20. In the interaction view it chooses which bottom frame is
     * drawn.
     */
    public static boolean playerNearby = true;
    public static boolean controlsEnabled = true;
    /**
     * While true, state 1 draws the dialog sprite beside the cursor, and the next select clears it
     * together with dialog.
     */
    public static boolean interacting = false;
    public static boolean legacyFlag = false;
    /**
     * Per-direction ramps for cursor movement: speedUp and speedRight give the horizontal step,
     * speedLeft and speedDown the vertical one. Each grows by one for every frame its key is held
     * and snaps back to plus or minus 4 when the key is up.
     */
    private static short speedUp = 4;
    private static short speedRight = 4;
    private static short speedLeft = 4;
    private static short speedDown = 4;
    /**
     * Touch drag ramps for the camera: the Accel pair grows while the pointer is beyond the cursor
     * in the positive direction, the Lag pair while it is behind. The camera moves by their
     * difference, and a pointer release resets all four to zero.
     */
    private static short camLagX = 4;
    private static short camAccelX = 4;
    private static short camLagY = 4;
    private static short camAccelY = 4;
    /**
     * Every placed world object. Update, search and removal loops walk it from the end, and the
     * draw loops walk it from the start so that draw order follows insertion order.
     */
    public static Vector entities = new Vector();
    public static GameObject dialog;
    /**
     * Seeded from Midlet.clock; it is used when leaving the setup panel to pick a random facing
     * for the player.
     */
    public static Random random = new Random(Midlet.clock);
    /**
     * Pending event messages, mapping an Integer key to an Integer event code. Keys come from
     * eventTail, so they rise with each queued event, and gaps appear as events are shown and
     * removed.
     */
    private static Hashtable eventQueue;
    /**
     * Last key handed out by queueEvent, -1 before any. Replacing eventQueue does not reset it;
     * only loadEvents does.
     */
    private static int eventTail = -1;
    /**
     * Label of the event now on screen. render in state 2 picks it and sets eventKey and
     * eventKind; update in state 2 removes that key and clears the label so the next render picks
     * the following event.
     */
    private static Label activeLabel = null;
    private static short eventKind = 0;
    private static int eventKey = -1;
    /**
     * Set to null at the start of each state-1 frame before the entities update, so it is shown
     * only if some entity sets it again during that frame.
     */
    public static Label tooltip = null;
    public static Vector effects = new Vector();
    public static Menu popupMenu;
    public static Menu optionMenu;
    /**
     * Story progress flags. In the shown code, flag 0 marks the opening event, flag 1 marks the
     * setup panel as done, and flags 10 and 22 gate the end event in checkEndEvent.
     */
    public static boolean[] storyFlags = new boolean[25];
    public static TextPanel textPanel = null;
    /**
     * Focused row of the setup panel in state 9: 0 is the skin picker, 1 is the text panel and 2
     * is the option menu.
     */
    public static byte panelMode = 0;
    public static IntroScreen introScreen = null;
    public static MinigameScreen minigame = null;
    /**
     * While non-null, state 1 updates only this entity and renderWorld draws its overlay on top of
     * everything. An entity that sets it during its update stops the entity loop for that frame.
     */
    public static GameObject focusedEntity = null;

    /**
     * Twenty-four byte pairs, each with a completion flag at the same index in spawnDone. The
     * flags are saved, and the table itself is constant.
     */
    public static final byte[][] spawnPoints = {
        {0, 9}, {1, 5}, {2, 10}, {3, 1}, {5, 4},
        {5, 9}, {9, 7}, {12, 0}, {20, 4}, {24, 9},
        {26, 6}, {27, 10}, {30, 4}, {32, 7}, {34, 0},
        {39, 9}, {40, 1}, {45, 8}, {48, 2}, {54, 5},
        {59, 4}, {62, 9}, {64, 1}, {68, 6}
    };

    /**
     * Parallel to spawnPoints. save and load handle the three flag arrays in the order doors,
     * pickups, spawns.
     */
    public static boolean[] spawnDone = new boolean[spawnPoints.length];

    public static final byte[][] pickupPoints = {
        {4, 10}, {7, 8}, {6, 11}, {29, 10}
    };

    public static boolean[] pickupDone = new boolean[pickupPoints.length];

    public static final byte[][] doorPoints = {
        {7, 11}, {3, 8}, {31, 10}, {28, 8}
    };

    public static boolean[] doorDone = new boolean[doorPoints.length];

    /**
     * These five flags are saved and loaded in the order flagH, flagI, hasKey, flagG, flagF, which
     * differs from their declaration order.
     */
    public static boolean hasKey = false;
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static int eventCounter;
    /**
     * Midlet.clock value at the last pointer press, compared on release to detect a short tap.
     */
    public static long lastTouchTime = 0L;

    /**
     * Builds the camera, the walkable grid, the fixed set of world objects, the player and the
     * cursor start point, and gives the event queue and minigame fresh instances. Sprites are not
     * created here; loadSprites does that afterwards.
     */
    public GameScreen() {
        camera = new Camera(16, 0, 0, Display.width, Display.height, Display.worldHeight);
        walkable = new boolean[15][75];
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 75; y++) {
                // Column x is walkable on every row when x is 12 or 13. Column 1 is walkable only
                // on rows 11..17 and 33..37. For example, walkable[12][40] is true,
                // walkable[1][14] is true and walkable[1][20] is false.
                walkable[x][y] = (x > 11 && x < 14)
                        || (y >= 11 && y <= 17 && x == 1)
                        || (y >= 33 && y <= 37 && x == 1);
            }
        }
        // Replaces any earlier list, so objects from a previous game are discarded before
        // placement.
        entities = new Vector();
        // Each object is given a type byte and two shorts for its placement. Three of them,
        // guarded by Display.altResources, are left out when the alternate resource set is active,
        // so the list length depends on that setting.
        entities.addElement(new GameObject((byte) 3, (short) 20, (short) 11));
        entities.addElement(new GameObject((byte) 1, (short) 1, (short) 11));
        if (!Display.altResources) entities.addElement(new GameObject((byte) 10, (short) 2, (short) 4));
        entities.addElement(new GameObject((byte) 4, (short) 10, (short) 11));
        entities.addElement(new GameObject((byte) 6, (short) 11, (short) 8));
        entities.addElement(new GameObject((byte) 41, (short) 21, (short) 2));
        entities.addElement(new GameObject((byte) 13, (short) 26, (short) 11));
        entities.addElement(new GameObject((byte) 8, (short) 26, (short) 4));
        // This object gets a horizontal offset of 800 before it is added; the value is read by
        // code that is not shown here.
        GameObject theme = new GameObject((byte) 47, (short) 26, (short) 2);
        theme.offsetX = 800;
        entities.addElement(theme);
        entities.addElement(new GameObject((byte) 4, (short) 33, (short) 11));
        entities.addElement(new GameObject((byte) 17, (short) 40, (short) 11));
        entities.addElement(new GameObject((byte) 20, (short) 46, (short) 11));
        entities.addElement(new GameObject((byte) 58, (short) 49, (short) 7));
        if (!Display.altResources) entities.addElement(new GameObject((byte) 37, (short) 46, (short) 3));
        entities.addElement(new GameObject((byte) 3, (short) 50, (short) 11));
        entities.addElement(new GameObject((byte) 53, (short) 50, (short) 6));
        entities.addElement(new GameObject((byte) 25, (short) 51, (short) 6));
        entities.addElement(new GameObject((byte) 24, (short) 52, (short) 6));
        entities.addElement(new GameObject((byte) 22, (short) 54, (short) 11));
        if (!Display.altResources) entities.addElement(new GameObject((byte) 23, (short) 55, (short) 6));
        entities.addElement(new GameObject((byte) 21, (short) 58, (short) 11));
        entities.addElement(new GameObject((byte) 26, (short) 57, (short) 12));
        entities.addElement(new GameObject((byte) 5, (short) 51, (short) 2));
        entities.addElement(new GameObject((byte) 5, (short) 6, (short) 2));
        // These two objects carry an Effect in their contents vector, created from codes 80 and
        // 79.
        GameObject crate = new GameObject((byte) 27, (short) 63, (short) 11);
        crate.contents.addElement(Effect.create((byte) 80));
        entities.addElement(crate);
        entities.addElement(new GameObject((byte) 30, (short) 67, (short) 11));
        entities.addElement(new GameObject((byte) 46, (short) 64, (short) 4));
        entities.addElement(new GameObject((byte) 52, (short) 66, (short) 2));
        entities.addElement(new GameObject((byte) 39, (short) 70, (short) 2));
        GameObject blocker = new GameObject((byte) 28, (short) 70, (short) 12);
        blocker.contents.addElement(Effect.create((byte) 79));
        entities.addElement(blocker);
        entities.addElement(new GameObject((byte) 51, (short) 73, (short) 11));
        player = new Player();
        // The cursor starts one tile right of and one tile above the player's tile, in 16-pixel
        // units. For example, tileX 3 and tileY 10 give (64, 144).
        playerX = (player.tileX + 1) * 16;
        playerY = (player.tileY - 1) * 16;
        eventQueue = new Hashtable();
        minigame = new MinigameScreen();
    }

    /**
     * Creates the shared sprites once the constructor has run. The cursor image is split into
     * square frames half its height tall, so a 32-pixel-tall image gives 16-pixel frames. The
     * selector shares that image, showing frame 13, and is handed to Menu as its cursor. Player
     * layers must be read before the avatar sprite and the entity sprites are built, which is why
     * loadObjects(false) comes first. Every entity and effect then initialises its sprite, and the
     * two-item popup menu is made.
     */
    public static void loadSprites() {
        Image cursors = ImageLoader.loadImage("cursors");
        cursorSize = (byte)(cursors.getHeight() / 2);
        cursorSprite = new Sprite(cursors, cursorSize, cursorSize);
        selectorSprite = new Sprite(cursors, cursorSize, cursorSize);
        selectorSprite.setFrame(13);
        Menu.setCursor(selectorSprite);
        loadObjects(false);
        Image avatar = ImageLoader.loadImage("avatar");
        avatarSprite = new Sprite(avatar, avatarLayerA, avatarLayerB);
        avatarSprite.setFrames(new short[]{0, 1, 2});
        for (int i = 0; i < entities.size(); i++) {
            ((GameObject) entities.elementAt(i)).initSprite();
        }
        for (byte i = 0; i < effects.size(); i++) {
            ((Effect) effects.elementAt(i)).init();
        }
        player.refreshSprite();
        popupMenu = new Menu(new Label[]{Strings.labels[100], Strings.labels[107]});
        popupMenu.setPosition(-1, -2);
        popupMenu.setFocus(0);
    }

    /**
     * Drops image references so the images can be garbage collected while the sprite objects stay
     * in place. States 6, 10 and 14 later attach fresh images to these same sprites.
     */
    public static void releaseSprites() {
        if (cursorSprite != null) cursorSprite.image = null;
        if (avatarSprite != null) avatarSprite.image = null;
        if (selectorSprite != null) selectorSprite.image = null;
        if (player != null) {
            if (player.sprite != null) player.sprite.image = null;
            if (player.shadow != null) player.shadow.image = null;
        }
        // Walking from the end is order-independent here, since it only clears images.
        for (int i = entities.size(); --i >= 0;) {
            GameObject e = (GameObject) entities.elementAt(i);
            if (e.sprite != null) e.sprite.image = null;
        }
    }

    public static void resetCounters() {
        elapsedTicks = 0;
        highScore = 0;
    }

    /**
     * Starts a new game: resets the player, clears every story flag, puts the cursor back beside
     * the player and centres the camera on it. For example, viewWidth 240 and playerX 64 give
     * camera.x = 64 - 120 = -56 before camera.reset runs. The event queue is replaced and
     * eventCounter zeroed before the opening event is queued.
     */
    public static void startGame() {
        Strings.redraw = true;
        player.reset();
        for (byte i = 0; i < storyFlags.length; i++) {
            storyFlags[i] = false;
        }
        playerX = (player.tileX + 1) * 16;
        playerY = (player.tileY - 1) * 16;
        camera.x = playerX - (camera.viewWidth >> 1);
        camera.y = playerY - (camera.viewHeight >> 1);
        camera.reset();
        eventQueue = new Hashtable();
        eventCounter = 0;
        // The flags were just cleared, so event 0 is queued, the flag is set and the game goes
        // straight to state 2 to show it.
        if (!storyFlags[0]) {
            queueEvent((short) 0);
            storyFlags[0] = true;
            setState((byte) 2);
        } else {
            setState((byte) 1);
        }
    }

    /**
     * Queues event 183 at most once: flag 22 records that it was queued, and it is queued only
     * after flag 10 is set. The method always returns to state 1. Once the queue is non-empty, the
     * state-1 update moves on to state 2 to show the event.
     */
    public static void checkEndEvent() {
        if (storyFlags[10] && !storyFlags[22]) {
            storyFlags[22] = true;
            queueEvent((short) 183);
        }
        setState((byte) 1);
    }

    /**
     * Switches mode and marks the screen for redraw. For states 6, 10 and 14 it releases the intro
     * logos, the minigame sprite and the intro loader. Each is nulled after being freed, so a
     * second call skips it. System.gc then runs so the following chunked resource load has room.
     */
    public static void setState(byte s) {
        state = s;
        Strings.redraw = true;
        if (state == 6 || state == 10 || state == 14) {
            if (IntroScreen.logo != null) {
                ImageLoader.unload(IntroScreen.logo.image);
                IntroScreen.logo.image = null;
                IntroScreen.logo = null;
            }
            if (IntroScreen.logoB != null) {
                ImageLoader.unload(IntroScreen.logoB.image);
                IntroScreen.logoB.image = null;
                IntroScreen.logoB = null;
            }
            if (IntroScreen.logoC != null) {
                ImageLoader.unload(IntroScreen.logoC.image);
                IntroScreen.logoC.image = null;
                IntroScreen.logoC = null;
            }
            if (MinigameScreen.sprite != null) {
                ImageLoader.unload(MinigameScreen.sprite.image);
                MinigameScreen.sprite.image = null;
                MinigameScreen.sprite = null;
            }
            if (IntroScreen.loader != null) {
                IntroScreen.loader.release();
                IntroScreen.loader = null;
            }
            System.gc();
        }
    }

    /**
     * Advances one frame for the current state. Input flags are consumed when handled, so a press
     * does not act twice. Several branches change state and return at once, so the new state first
     * runs on the next frame.
     */
    public final void update() {
        switch (state) {
            case 0:
            case 13:
                return;
            case 1:
                // A focused entity owns the frame; nothing else in state 1 runs until it clears
                // focusedEntity.
                if (focusedEntity != null) {
                    focusedEntity.update();
                    return;
                }
                // On the first entry, before flag 1 is set, this builds the setup panel. The text
                // panel's width is the screen width minus both margins, four pads and the width of
                // label 56. When Display.muted is set the panel starts on row 1, because the skin
                // row cannot be selected then. The Menu cursor is removed until the panel is
                // confirmed.
                if (!storyFlags[1]) {
                    textPanel = new TextPanel("cat", Display.width - (Strings.margin << 1) - (Label.pad << 2) - Strings.labels[56].width, 10, false);
                    if (Display.muted) panelMode = 1; else panelMode = 0;
                    optionMenu = new Menu(new Label[]{Strings.labels[74]});
                    optionMenu.setOptions(0, new Label[]{Strings.labels[71], Strings.labels[72]});
                    Menu.setCursor(null);
                    player.setAction((byte) 23);
                    setState((byte) 9);
                    return;
                }
                // A select while interacting closes the dialog and gives control back, but the
                // frame goes on, so the same frame can still process movement below.
                if (interacting && Input.select) {
                    Input.consume();
                    dialog = null;
                    interacting = false;
                    controlsEnabled = true;
                }
                // While the player is moving, only the player advances; the cursor, camera and
                // entities are frozen for that frame.
                if (player.moving) {
                    player.step();
                    return;
                }
                // A pointer release inside the bottom-right square, one cursorSize wide, is turned
                // into a select press. That square is where render draws the selector sprite.
                if (Display.touchEnabled && Input.pointerState == 2 && Input.pointerX > Display.width - cursorSize && Input.pointerX < Display.width && Input.pointerY > Display.height - cursorSize && Input.pointerY < Display.height) {
                    Input.select = true;
                    Input.pointerState = 0;
                }
                if (Input.select) {
                    Input.consume();
                    Strings.showDialog((byte) 8, Strings.nextDialog);
                    if (Display.cursorEnabled) Strings.cursor.move(0, -1);
                } else {
                    // The box spans tileX*16 to (tileX+2)*16 horizontally and (tileY-1)*16 to
                    // (tileY+1)*16 vertically. For tile (3, 10) that is x 48..80 and y 144..176,
                    // so the start point (64, 144) counts as near.
                    playerNearby = (playerX >= player.tileX * 16 && playerX <= (player.tileX + 2) * 16 && playerY <= (player.tileY + 1) * 16 && playerY >= (player.tileY - 1) * 16) || player.action == 20;
                    updateCamera();
                    tooltip = null;
                    cursorSprite.setFrame(0);
                    // Walking from the end lets an entity's update remove its own entry without
                    // shifting the ones still to be visited. The loop stops as soon as an entity
                    // takes focus.
                    for (int i = entities.size(); --i >= 0;) {
                        GameObject o = (GameObject) entities.elementAt(i);
                        o.update();
                        if (focusedEntity != null) return;
                    }
                    player.step();
                    // Any queued event switches to the message state after the player has stepped.
                    if (eventQueue.size() > 0) setState((byte) 2);
                    break;
                }
                break;
            case 2:
                // Up and down scroll the current event label. They do nothing until render has
                // picked activeLabel.
                if (Input.down && activeLabel != null) {
                    Input.consume();
                    activeLabel.scroll(true);
                }
                if (Input.up && activeLabel != null) {
                    Input.consume();
                    activeLabel.scroll(false);
                }
                // Confirming removes the event whose key render stored in eventKey, so render must
                // have run at least once in this state first. Event code 19 also quits the
                // application. Once the queue is empty the game returns to state 1; otherwise
                // clearing activeLabel makes the next render pick the lowest remaining key.
                if (Input.select || Input.activate) {
                    Input.consume();
                    if (((Integer) eventQueue.get(new Integer(eventKey))).intValue() == 19) {
                        eventQueue.remove(new Integer(eventKey));
                        Midlet.quit();
                    } else {
                        eventQueue.remove(new Integer(eventKey));
                    }
                    activeLabel = null;
                    if (eventQueue.size() == 0) setState((byte) 1);
                }
                break;
            case 3:
                // The dialog entity handles its own input and state changes while this state is
                // active.
                dialog.updateDialog();
                return;
            case 4:
                // Blocks inside one frame until the whole intro group reports 100, then builds the
                // intro screen and hands control to it in state 7.
                while (ImageLoader.loadGroup(new String[]{"cat", "pacman_ts", "pacman_units", "pacman_gui", "gui"}, false) != 100) {}
                introScreen = new IntroScreen();
                setState((byte) 7);
                return;
            case 5:
                // Same blocking load as state 4, for the minigame group, after which the minigame
                // starts and runs in state 8.
                while (ImageLoader.loadGroup(new String[]{"cat", "bejeweled_units", "pacman_gui", "gui"}, false) != 100) {}
                MinigameScreen.start();
                setState((byte) 8);
                return;
            case 6:
                // Loads one chunk per frame; loadGroup returns a percentage. Only at 100 are
                // images reattached to the sprites emptied by releaseSprites, with the selector
                // sharing the cursor image, before play resumes. Until then render shows a
                // progress bar.
                if (ImageLoader.loadGroup(Display.altResources ? ResourcePaths.resourcesAlt : ResourcePaths.resources, false) == 100) {
                    cursorSprite.image = ImageLoader.loadImage("cursors");
                    selectorSprite.image = cursorSprite.image;
                    avatarSprite.image = ImageLoader.loadImage("avatar");
                    for (int i = entities.size(); --i >= 0;) {
                        GameObject o = (GameObject) entities.elementAt(i);
                        o.initSprite();
                    }
                    player.refreshSprite();
                    setState((byte) 1);
                    return;
                }
                break;
            case 7:
                introScreen.update();
                return;
            case 8:
                minigame.tick();
                break;
            case 9:
                player.step();
                // In the skin row, right and left step through Player.palette with wraparound. For
                // example, with 6 entries, index 5 plus one gives 6 % 6 = 0, and index 0 minus one
                // gives 5. The old skin image is unloaded and collected before the next
                // "pollitra_" image loads, so only one is held at a time. The sprite is rebuilt
                // with the layer set that altLayers selects.
                if (panelMode == 0) {
                    if (Input.right) {
                        Input.consume();
                        player.skinIndex++;
                        player.skinIndex = (byte)(player.skinIndex % Player.palette.length);
                        ImageLoader.unload(player.sprite.image);
                        player.sprite.image = null;
                        player.sprite = null;
                        System.gc();

                        Image pollitra = ImageLoader.loadImage("cat", "pollitra_" + player.skinIndex);
                        player.sprite = new Sprite(pollitra, player.altLayers ? Player.altLayerA : Player.layerA, player.altLayers ? Player.altLayerB : Player.layerB);
                        player.sprite.setFrames(player.altLayers ? Player.altFrames : Player.frames);
                        player.sprite.flipMode = 0;
                    }
                    if (Input.left) {
                        Input.consume();
                        player.skinIndex--;
                        if (player.skinIndex < 0) player.skinIndex = (byte)(Player.palette.length - 1);
                        ImageLoader.unload(player.sprite.image);
                        player.sprite.image = null;
                        player.sprite = null;
                        System.gc();

                        Image pollitra = ImageLoader.loadImage("cat", "pollitra_" + player.skinIndex);
                        player.sprite = new Sprite(pollitra, player.altLayers ? Player.altLayerA : Player.layerA, player.altLayers ? Player.altLayerB : Player.layerB);
                        player.sprite.setFrames(player.altLayers ? Player.altFrames : Player.frames);
                        player.sprite.flipMode = 0;
                    }
                    // Down and up move between the three rows. Row 0 is skipped when Display.muted
                    // is set, and row 2 is skipped when Display.compact is set, matching the rows
                    // render leaves out.
                    if (Input.down) {
                        Input.consume();
                        panelMode = 1;
                    }
                } else if (panelMode == 1) {
                    textPanel.tick();
                    if (Input.up) {
                        Input.consume();
                        if (!Display.muted) panelMode = 0;
                    }
                    if (Input.down) {
                        Input.consume();
                        if (!Display.compact) panelMode = 2;
                    }
                } else if (panelMode == 2) {
                    if (Input.up) {
                        Input.consume();
                        panelMode = 1;
                    }
                    // Activate re-applies the option menu choice: it discards both player layer
                    // sets and calls loadObjects(true). That call re-reads only the set matching
                    // the new altLayers value and leaves the other null, so the sprite rebuilt
                    // next always uses the set that was just read.
                    if (Input.activate) {
                        Input.consume();
                        player.altLayers = optionMenu.select(0) == 1;
                        ImageLoader.unload(player.sprite.image);
                        player.sprite.image = null;
                        player.sprite = null;
                        Player.altLayerA = null;
                        Player.altLayerB = null;
                        Player.layerA = null;
                        Player.layerB = null;
                        System.gc();

                        loadObjects(true);
                        Image pollitra = ImageLoader.loadImage("cat", "pollitra_" + player.skinIndex);
                        player.sprite = new Sprite(pollitra, player.altLayers ? Player.altLayerA : Player.layerA, player.altLayers ? Player.altLayerB : Player.layerB);
                        player.sprite.setFrames(player.altLayers ? Player.altFrames : Player.frames);
                        player.sprite.flipMode = 0;
                    }
                }
                // Select confirms the setup. It sets altLayers from the option menu, rebuilds the
                // sprite and picks a random facing. nextInt() % 2 is 0 for any even value,
                // negative ones included, otherwise -1 or 1. The chosen text panel mode is stored
                // on the player, the Menu cursor is restored, and the first confirmation also
                // queues event 1 and shows it.
                if (Input.select) {
                    Input.consume();
                    player.altLayers = optionMenu.select(0) == 0;
                    player.refreshSprite();
                    if (random.nextInt() % 2 == 0) player.flipped = true; else player.flipped = false;
                    player.variant = textPanel.mode;
                    player.setAction((byte) 0);
                    Menu.setCursor(selectorSprite);
                    if (!storyFlags[1]) {
                        queueEvent((short) 1);
                        storyFlags[1] = true;
                        setState((byte) 2);
                    } else {
                        setState((byte) 1);
                    }
                }
                return;
            case 10:
                // Same chunked reload as state 6. On completion it builds a page label from label
                // 108 and text 64 and opens dialog 111 before returning to play.
                if (ImageLoader.loadGroup(Display.altResources ? ResourcePaths.resourcesAlt : ResourcePaths.resources, false) == 100) {
                    cursorSprite.image = ImageLoader.loadImage("cursors");
                    selectorSprite.image = cursorSprite.image;
                    avatarSprite.image = ImageLoader.loadImage("avatar");
                    for (int i = entities.size(); --i >= 0;) {
                        GameObject o = (GameObject) entities.elementAt(i);
                        o.initSprite();
                    }
                    player.refreshSprite();
                    Strings.pageLabel = new Label("");
                    Strings.pageLabel.add(Strings.labels[108]);
                    Strings.pageLabel.add(new Label(" " + Strings.textOf(64)));
                    Strings.showDialog((byte) 111, null);
                    setState((byte) 1);
                    return;
                }
                break;
            case 11:
                if (Input.select) {
                    Input.consume();
                    setState((byte) 1);
                    return;
                }
                break;
            case 12:
                // Up and down move the popup selection, and select returns to play. Back goes to
                // state 13 when the menu alignment is 0 or 1. State 13 does nothing in update and
                // only draws the world in render.
                if (Input.down) {
                    Input.consume();
                    popupMenu.down();
                } else if (Input.up) {
                    Input.consume();
                    popupMenu.up();
                }
                if (Input.select) {
                    Input.consume();
                    setState((byte) 1);
                }
                if (Input.back) {
                    Input.consume();
                    if (popupMenu.alignment == 0) {
                        setState((byte) 13);
                        return;
                    }
                    if (popupMenu.alignment == 1) {
                        setState((byte) 13);
                        return;
                    }
                }
                break;
            case 14:
                if (ImageLoader.loadGroup(Display.altResources ? ResourcePaths.resourcesAlt : ResourcePaths.resources, false) == 100) {
                    cursorSprite.image = ImageLoader.loadImage("cursors");
                    selectorSprite.image = cursorSprite.image;
                    avatarSprite.image = ImageLoader.loadImage("avatar");
                    for (int i = entities.size(); --i >= 0;) {
                        GameObject o = (GameObject) entities.elementAt(i);
                        o.initSprite();
                    }
                    player.refreshSprite();
                    Strings.pageLabel = new Label("");
                    Strings.pageLabel.add(Strings.labels[108]);
                    Strings.pageLabel.add(new Label(" " + Strings.textOf(89)));
                    Strings.showDialog((byte) 112, null);
                    setState((byte) 1);
                    return;
                }
                break;
            case 15:
                // Back quits when Midlet.hasOption reports the option key; otherwise the dialog
                // entity is removed from the world before play resumes. Select resumes play and
                // keeps the entity.
                if (Input.back) {
                    if (Midlet.hasOption(ResourcePaths.optionKey)) Midlet.quit();
                    removeEntity(dialog);
                    Input.consume();
                    setState((byte) 1);
                    return;
                }
                if (Input.select) {
                    Input.consume();
                    setState((byte) 1);
                    return;
                }
                break;
        }
    }

    /**
     * Moves the cursor point and the camera for one frame from touch and key input, then applies
     * the camera. A drag (pointer state 3) scrolls the camera toward the pointer with ramping
     * speed. Any active pointer also places the cursor at the pointer's world position. Keys move
     * the cursor with ramping steps and pull the camera so that the cursor returns to the view
     * centre. Both camera moves are skipped while the player's action is 53 or 75.
     */
    private static void updateCamera() {
        short moveX = 0;
        short moveY = 0;
        if (Display.touchEnabled) {
            if (Input.pointerState == 3) {
                // Comparing the pointer's world position with the cursor chooses which ramp grows;
                // the opposite one is zeroed. Each ramp rises by one per frame, and once it passes
                // 8 it is set back to 8. From a fresh drag to the right, camAccelX goes 5, 6, ...
                // so the camera moves 5, 6, ... pixels per frame.
                if (camera.x + Input.pointerX > playerX) {
                    if (camAccelX > 8) {
                        camAccelX = 8;
                    } else {
                        camAccelX++;
                    }
                    camLagX = 0;
                } else if (camera.x + Input.pointerX < playerX) {
                    camAccelX = 0;
                    if (camLagX > 8) {
                        camLagX = 8;
                    } else {
                        camLagX++;
                    }
                }
                if (camera.y + Input.pointerY > playerY) {
                    if (camAccelY > 8) {
                        camAccelY = 8;
                    } else {
                        camAccelY++;
                    }
                    camLagY = 0;
                } else if (camera.y + Input.pointerY < playerY) {
                    camAccelY = 0;
                    if (camLagY > 8) {
                        camLagY = 8;
                    } else {
                        camLagY++;
                    }
                }
                if (player.action != 53 && player.action != 75) {
                    camera.move(camAccelX - camLagX, camAccelY - camLagY);
                }
            }
            // A press (state 1) stamps the time. A release (state 2) under 250 ms after the press
            // also sets Input.back. Every release clears the pointer state and all four drag
            // ramps.
            if (Input.pointerState == 1) {
                lastTouchTime = Midlet.clock;
            }
            if (Input.pointerState == 2) {
                // a short tap counts as a key press
                if (Midlet.clock - lastTouchTime < 250L) {
                    Input.back = true;
                }
                Input.pointerState = 0;
                camLagY = 0;
                camAccelY = 0;
                camAccelX = 0;
                camLagX = 0;
            }
            // While a pointer is down or dragging, the cursor jumps to the pointer's world
            // position, clamped to the same bounds as keyboard movement.
            if (Input.pointerState != 0) {
                if (camera.x + Input.pointerX <= 0) {
                    playerX = 0;
                } else if (camera.x + Input.pointerX >= 1184) {
                    playerX = 1184;
                } else {
                    playerX = camera.x + Input.pointerX;
                }
                if (camera.y + Input.pointerY <= 0) {
                    playerY = 0;
                } else if (camera.y + Input.pointerY >= 224) {
                    playerY = 224;
                } else {
                    playerY = camera.y + Input.pointerY;
                }
            }
        }
        // Holding a key grows its step by one per frame. For right, the steps run 5, 6, 7, 8, 9
        // and then stay at 8, because the counter ends at 9, which is past the cap. Releasing the
        // key resets its counter.
        if (Input.left) {
            if (speedUp < -8) {
                moveX = -8;
            } else {
                moveX = --speedUp;
            }
        } else {
            speedUp = -4;
        }
        if (Input.right) {
            if (speedRight > 8) {
                moveX = 8;
            } else {
                moveX = ++speedRight;
            }
        } else {
            speedRight = 4;
        }
        if (Input.up) {
            if (speedLeft < -8) {
                moveY = -8;
            } else {
                moveY = --speedLeft;
            }
        } else {
            speedLeft = -4;
        }
        if (Input.down) {
            if (speedDown > 8) {
                moveY = 8;
            } else {
                moveY = ++speedDown;
            }
        } else {
            speedDown = 4;
        }
        // After clamping, the camera is moved by the cursor's distance from the view centre. For
        // example, with viewWidth 240 and the cursor at 150 pixels from the camera's left edge,
        // shiftX is 150 - 120 = 30. Both branches use the same expression, and the shift is 0 when
        // the cursor is already centred.
        if (moveX != 0 || moveY != 0) {
            if (playerX + moveX < 0) {
                playerX = 0;
            } else if (playerX + moveX >= 1184) {
                playerX = 1184;
            } else {
                playerX += moveX;
            }
            if (playerY + moveY < 0) {
                playerY = 0;
            } else if (playerY + moveY >= 224) {
                playerY = 224;
            } else {
                playerY += moveY;
            }
            int shiftX = 0;
            int shiftY = 0;
            if (playerX - camera.x > camera.viewWidth >> 1) {
                shiftX = playerX - camera.x - (camera.viewWidth >> 1);
            } else if (playerX - camera.x < camera.viewWidth >> 1) {
                shiftX = playerX - camera.x - (camera.viewWidth >> 1);
            }
            if (playerY - camera.y > camera.viewHeight >> 1) {
                shiftY = playerY - camera.y - (camera.viewHeight >> 1);
            } else if (playerY - camera.y < camera.viewHeight >> 1) {
                shiftY = playerY - camera.y - (camera.viewHeight >> 1);
            }
            if (player.action != 53 && player.action != 75) {
                camera.move(shiftX, shiftY);
            }
        }
        // Runs every frame, even when nothing moved.
        camera.apply();
    }

    /**
     * Searches from the end, so when several objects share a type, the one added last is returned;
     * null means none.
     */
    public static GameObject findEntityByType(byte t) {
        for (int i = entities.size(); --i >= 0;) {
            GameObject o;
            if ((o = (GameObject) entities.elementAt(i)).type == t) return o;
        }
        return null;
    }

    /**
     * Walking backward keeps indices valid while removing, so every entity of that type is
     * removed.
     */
    public static void removeEntitiesByType(byte t) {
        for (int i = entities.size(); --i >= 0;) {
            GameObject o;
            if ((o = (GameObject) entities.elementAt(i)).type == t) {
                entities.removeElementAt(i);
            }
        }
    }

    /**
     * Matches by reference and removes only the first match found from the end.
     */
    public static void removeEntity(GameObject e) {
        for (int i = entities.size(); --i >= 0;) {
            GameObject o;
            if ((o = (GameObject) entities.elementAt(i)) == e) {
                entities.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Adds the amount of every effect of the given kind. The total is a byte, so sums above 127
     * wrap.
     */
    public static byte totalEffect(byte kind) {
        byte total = 0;
        for (byte i = (byte) effects.size(); --i >= 0;) {
            Effect e;
            if ((e = (Effect) effects.elementAt(i)).kind == kind) {
                total += e.amount;
            }
        }
        return total;
    }

    /**
     * Restores a game in exactly the order save writes it; any change to one must be mirrored in
     * the other. Saves with version 0 have no legacyFlag byte, so it defaults to false. Entities
     * and effects are rebuilt as new vectors, while walkable and the flag arrays are filled in
     * place, so the constructor must already have run. The event queue is renumbered, and the
     * player reads its own data last.
     */
    public static void load(DataInputStream dis, byte version) throws Exception {
        highScore = dis.readInt();
        IntroScreen.progress = dis.readInt();
        MinigameScreen.score = dis.readInt();
        elapsedTicks = dis.readInt();
        score = dis.readInt();
        playerX = dis.readInt();
        playerY = dis.readInt();
        eventCounter = dis.readInt();
        if (version == 0) {
            legacyFlag = false;
        } else {
            legacyFlag = dis.readBoolean();
        }
        for (byte i = 0; i < doorDone.length; i++) doorDone[i] = dis.readBoolean();
        for (byte i = 0; i < pickupDone.length; i++) pickupDone[i] = dis.readBoolean();
        for (byte i = 0; i < spawnDone.length; i++) spawnDone[i] = dis.readBoolean();
        entities = new Vector();
        int eCount = dis.readInt();
        for (int i = 0; i < eCount; i++) {
            entities.addElement(GameObject.read(dis));
        }
        effects = new Vector();
        int eCount2 = dis.readInt();
        for (byte i = 0; i < eCount2; i++) {
            Effect e;
            e = Effect.create(dis.readByte());
            e.amount = dis.readByte();
            effects.addElement(e);
        }
        for (byte i = 0; i < storyFlags.length; i++) storyFlags[i] = dis.readBoolean();
        flagH = dis.readBoolean();
        flagI = dis.readBoolean();
        hasKey = dis.readBoolean();
        flagG = dis.readBoolean();
        flagF = dis.readBoolean();
        loadEvents(dis);
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 75; j++) {
                walkable[i][j] = dis.readBoolean();
            }
        }
        player.read(dis, false, version);
    }

    /**
     * Writes scalars first, then the door, pickup and spawn flags, entities with a count prefix,
     * effects as kind and amount byte pairs, story and misc flags, events, the walkable grid in
     * x-then-y order, and finally the player.
     */
    public static void save(DataOutputStream dos) throws IOException {
        dos.writeInt(highScore);
        dos.writeInt(IntroScreen.progress);
        dos.writeInt(MinigameScreen.score);
        dos.writeInt(elapsedTicks);
        dos.writeInt(score);
        dos.writeInt(playerX);
        dos.writeInt(playerY);
        dos.writeInt(eventCounter);
        dos.writeBoolean(legacyFlag);
        for (byte i = 0; i < doorDone.length; i++) dos.writeBoolean(doorDone[i]);
        for (byte i = 0; i < pickupDone.length; i++) dos.writeBoolean(pickupDone[i]);
        for (byte i = 0; i < spawnDone.length; i++) dos.writeBoolean(spawnDone[i]);
        dos.writeInt(entities.size());
        for (int i = 0; i < entities.size(); i++) {
            GameObject e = (GameObject) entities.elementAt(i);
            e.write(dos);
        }
        dos.writeInt(effects.size());
        for (byte i = 0; i < effects.size(); i++) {
            Effect e = (Effect) effects.elementAt(i);
            dos.writeByte(e.kind);
            dos.writeByte(e.amount);
        }
        for (byte i = 0; i < storyFlags.length; i++) dos.writeBoolean(storyFlags[i]);
        dos.writeBoolean(flagH);
        dos.writeBoolean(flagI);
        dos.writeBoolean(hasKey);
        dos.writeBoolean(flagG);
        dos.writeBoolean(flagF);
        saveEvents(dos);
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 75; j++) {
                dos.writeBoolean(walkable[i][j]);
            }
        }
        player.write(dos, false);
    }

    /**
     * Reads objects.bin as a fixed sequence of table pairs, each from one readLayers call followed
     * by one readLayer call. Both player layer sets are always read, one of them discarded, so the
     * stream lines up for the object tables that follow. With altOnly the method stops after the
     * player layers. Types 39, 17, 21 and 1 reuse the arrays of types 5, 3, 3 and 13. Any
     * exception is logged, and tables not yet reached keep their previous values.
     */
    public static void loadObjects(boolean altOnly) {
        try {
            DataInputStream dis = new DataInputStream(Midlet.openResource("/res/objects.bin"));
            if (!player.altLayers) {
                Player.layerA = ImageLoader.readLayers(dis);
                Player.layerB = ImageLoader.readLayer(dis);
                ImageLoader.readLayers(dis);
                ImageLoader.readLayer(dis);
            } else {
                ImageLoader.readLayers(dis);
                ImageLoader.readLayer(dis);
                Player.altLayerA = ImageLoader.readLayers(dis);
                Player.altLayerB = ImageLoader.readLayer(dis);
            }
            if (!altOnly) {
                GameObject.layerData[6] = ImageLoader.readLayers(dis);
                GameObject.layerSets[6] = ImageLoader.readLayer(dis);
                GameObject.layerData[29] = ImageLoader.readLayers(dis);
                GameObject.layerSets[29] = ImageLoader.readLayer(dis);
                GameObject.layerData[30] = ImageLoader.readLayers(dis);
                GameObject.layerSets[30] = ImageLoader.readLayer(dis);
                GameObject.layerData[11] = ImageLoader.readLayers(dis);
                GameObject.layerSets[11] = ImageLoader.readLayer(dis);
                GameObject.layerData[26] = ImageLoader.readLayers(dis);
                GameObject.layerSets[26] = ImageLoader.readLayer(dis);
                GameObject.layerData[9] = ImageLoader.readLayers(dis);
                GameObject.layerSets[9] = ImageLoader.readLayer(dis);
                GameObject.layerData[5] = ImageLoader.readLayers(dis);
                GameObject.layerSets[5] = ImageLoader.readLayer(dis);
                GameObject.layerData[39] = GameObject.layerData[5];
                GameObject.layerSets[39] = GameObject.layerSets[5];
                GameObject.layerData[3] = ImageLoader.readLayers(dis);
                GameObject.layerSets[3] = ImageLoader.readLayer(dis);
                GameObject.layerData[17] = GameObject.layerData[3];
                GameObject.layerSets[17] = GameObject.layerSets[3];
                GameObject.layerData[21] = GameObject.layerData[3];
                GameObject.layerSets[21] = GameObject.layerSets[3];
                GameObject.layerData[34] = ImageLoader.readLayers(dis);
                GameObject.layerSets[34] = ImageLoader.readLayer(dis);
                GameObject.layerData[35] = ImageLoader.readLayers(dis);
                GameObject.layerSets[35] = ImageLoader.readLayer(dis);
                GameObject.layerData[38] = ImageLoader.readLayers(dis);
                GameObject.layerSets[38] = ImageLoader.readLayer(dis);
                GameObject.layerData[20] = ImageLoader.readLayers(dis);
                GameObject.layerSets[20] = ImageLoader.readLayer(dis);
                GameObject.layerData[15] = ImageLoader.readLayers(dis);
                GameObject.layerSets[15] = ImageLoader.readLayer(dis);
                GameObject.layerData[16] = ImageLoader.readLayers(dis);
                GameObject.layerSets[16] = ImageLoader.readLayer(dis);
                GameObject.layerData[40] = ImageLoader.readLayers(dis);
                GameObject.layerSets[40] = ImageLoader.readLayer(dis);
                GameObject.layerData[2] = ImageLoader.readLayers(dis);
                GameObject.layerSets[2] = ImageLoader.readLayer(dis);
                GameObject.layerData[22] = ImageLoader.readLayers(dis);
                GameObject.layerSets[22] = ImageLoader.readLayer(dis);
                GameObject.layerData[46] = ImageLoader.readLayers(dis);
                GameObject.layerSets[46] = ImageLoader.readLayer(dis);
                GameObject.layerData[13] = ImageLoader.readLayers(dis);
                GameObject.layerSets[13] = ImageLoader.readLayer(dis);
                GameObject.layerData[1] = GameObject.layerData[13];
                GameObject.layerSets[1] = GameObject.layerSets[13];
                GameObject.layerData[4] = ImageLoader.readLayers(dis);
                GameObject.layerSets[4] = ImageLoader.readLayer(dis);
                GameObject.layerData[27] = ImageLoader.readLayers(dis);
                GameObject.layerSets[27] = ImageLoader.readLayer(dis);
                GameObject.layerData[33] = ImageLoader.readLayers(dis);
                GameObject.layerSets[33] = ImageLoader.readLayer(dis);
                GameObject.layerData[28] = ImageLoader.readLayers(dis);
                GameObject.layerSets[28] = ImageLoader.readLayer(dis);
                Strings.tileLayer = ImageLoader.readLayers(dis);
                Strings.tileLayers = ImageLoader.readLayer(dis);
                IntroScreen.introLayerA = ImageLoader.readLayers(dis);
                IntroScreen.introLayerB = ImageLoader.readLayer(dis);
                avatarLayerA = ImageLoader.readLayers(dis);
                avatarLayerB = ImageLoader.readLayer(dis);
                GameObject.layerData[60] = ImageLoader.readLayers(dis);
                GameObject.layerSets[60] = ImageLoader.readLayer(dis);
                GameObject.layerData[61] = ImageLoader.readLayers(dis);
                GameObject.layerSets[61] = ImageLoader.readLayer(dis);
                GameObject.layerData[63] = ImageLoader.readLayers(dis);
                GameObject.layerSets[63] = ImageLoader.readLayer(dis);
                MinigameScreen.mgLayerA = ImageLoader.readLayers(dis);
                MinigameScreen.mgLayerB = ImageLoader.readLayer(dis);
                GameObject.layerData[64] = ImageLoader.readLayers(dis);
                GameObject.layerSets[64] = ImageLoader.readLayer(dis);
            }
            dis.close();
        } catch (Exception e) {
            ImageLoader.logError("In load: objects.bin");
        }
    }

    /**
     * Each call takes the next key, so events are shown in the order queued; the same code may be
     * queued more than once.
     */
    public static void queueEvent(short code) {
        eventQueue.put(new Integer(++eventTail), new Integer(code));
    }

    /**
     * Only the event codes are written, in key order. The keys are dropped because loadEvents
     * assigns fresh keys 0..n-1.
     */
    private static void saveEvents(DataOutputStream dos) throws IOException {
        dos.writeInt(eventQueue.size());
        // Keys are scanned from 0 up to eventTail and missing ones are skipped, so the codes come
        // out in ascending key order.
        for (int key = 0; key <= eventTail; key++) {
            Integer code = (Integer) eventQueue.get(new Integer(key));
            if (code != null) {
                dos.writeShort(code.shortValue());
            }
        }
    }

    /**
     * Clears the queue and renumbers from 0. For example, saved events that held keys 3 and 5 come
     * back as keys 0 and 1, with eventTail at 1.
     */
    private static void loadEvents(DataInputStream dis) throws IOException {
        eventQueue.clear();
        eventTail = -1;
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            short code = dis.readShort();
            eventQueue.put(new Integer(++eventTail), new Integer(code));
        }
    }

    /**
     * Draws the current state. Most states draw the world first and an overlay on top. The loading
     * states draw on a cleared screen, and states 7 and 8 hand drawing to the intro and minigame
     * screens.
     */
    public final void render(Graphics g) {
        switch (state) {
            case 0:
                return;
            case 1:
                renderWorld(g);
                renderTooltip(g);
                // The interaction view draws the dialog sprite 20 pixels left of and 13 below the
                // cursor's screen position. The bottom frame uses label 269 only when the player
                // is near and idle, and the cursor shows frame 15.
                if (interacting) {
                    dialog.sprite.setPosition((short)(playerX - camera.x - 20), (short)(playerY - camera.y + 13));
                    dialog.sprite.draw(g);
                    if (playerNearby && player.action == 0) {
                        Strings.drawFrame(g, 269, 12);
                    } else {
                        Strings.drawFrame(g, -1, 12);
                    }
                    cursorSprite.setFrame(15);
                    cursorSprite.setPosition((short)(playerX - camera.x), (short)(playerY - camera.y));
                    cursorSprite.draw(g);
                    return;
                }
                // The selector is drawn in the bottom-right corner, the same square that update
                // treats as a select tap, and the cursor at its screen position. Both are hidden
                // while the player moves or an entity has focus.
                if (!player.moving && focusedEntity == null) {
                    selectorSprite.setPosition((short)(Display.width - cursorSize), (short)(Display.height - cursorSize));
                    selectorSprite.draw(g);
                    cursorSprite.setPosition((short)(playerX - camera.x), (short)(playerY - camera.y));
                    cursorSprite.draw(g);
                }
                return;
            case 2:
                renderWorld(g);
                if (eventQueue.size() != 0) {
                    // When no event is on screen yet, this picks the lowest key still queued and
                    // stores it for update. The event label is label 78 plus the event code. The
                    // second setPosition passes back the originX left by the first call and sets
                    // only the vertical value again.
                    if (activeLabel == null) {
                        eventKey = 0;
                        while (eventKey <= eventTail && eventQueue.get(new Integer(eventKey)) == null) eventKey++;
                        eventKind = (short)((Integer) eventQueue.get(new Integer(eventKey))).intValue();
                        activeLabel = Strings.labels[78 + eventKind];
                        activeLabel.setPosition(Display.width - Strings.margin * 2 - Label.pad * 2 - Strings.sideMargin * 2, Display.height - Strings.topBar - Strings.bottomBar - Label.lineHeight - (Label.lineHeight >> 1));
                        activeLabel.setPosition(activeLabel.originX, Display.height - Strings.topBar - Strings.bottomBar - Label.lineHeight - (Label.lineHeight >> 1));
                    }
                    short lift = 0;
                    // When the text is shorter than the area, lift pushes it down by half the
                    // spare space. For a 320-pixel screen with 20-pixel bars, 16-pixel lines and 5
                    // lines of text: (320 - 40 - 32 - 80) >> 1 = 84.
                    if (activeLabel.lineCount * Label.lineHeight < Display.height - Strings.topBar - Strings.bottomBar - Label.lineHeight) {
                        lift = (short)(Display.height - Strings.topBar - Strings.bottomBar - Label.lineHeight - Label.lineHeight - activeLabel.lineCount * Label.lineHeight >> 1);
                    }
                    // The event code picks one of three banner styles, 2, 1 or 0. Codes not listed
                    // in the two groups use style 0.
                    if (eventKind == 0 || eventKind == 1 || eventKind == 3 || eventKind == 5 || eventKind == 6 || eventKind == 8 || eventKind == 9) {
                        Strings.drawBanner(g, lift, 2);
                    } else if (eventKind == 12 || eventKind == 13 || eventKind == 14 || eventKind == 163 || eventKind == 180 || eventKind == 181 || eventKind == 182) {
                        Strings.drawBanner(g, lift, 1);
                    } else {
                        Strings.drawBanner(g, lift, 0);
                    }
                    Strings.labels[116].draw(g, -199, Strings.topBar + lift);
                    // The label is centred horizontally through (Display.width - originX) >> 1 and
                    // placed one and a half lines below the banner's top.
                    activeLabel.draw(g, Display.width - activeLabel.originX >> 1, Strings.topBar + lift + Label.lineHeight + (Label.lineHeight >> 1), true);
                    Strings.drawFrame(g, -1, 13);
                }
                return;
            case 3:
                renderWorld(g);
                dialog.draw(g);
                return;
            case 4:
            case 5:
            case 6:
            case 10:
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, Display.width, Display.height);
                Strings.drawBanner(g, Display.height - Strings.topBar - Strings.bottomBar - Label.lineHeight * 4 >> 1, -1);
                Strings.labels[126].draw(g, -199, (Display.height >> 1) - (Label.lineHeight << 1));
                // States 4 and 5 count progress as (1 + loadProgress) * 100 / 6, so loadProgress 2
                // shows 50. The reload states divide loadProgress * 100 by the length of the
                // active resource list.
                if (state == 4 || state == 5) {
                    renderBar(g, (short)(Strings.margin + Label.pad * 2), (short)(Display.height >> 1), (byte)((1 + ImageLoader.loadProgress) * 100 / 6), (byte)3);
                } else {
                    renderBar(g, (short)(Strings.margin + Label.pad * 2), (short)(Display.height >> 1), (byte)(ImageLoader.loadProgress * 100 / (Display.altResources ? ResourcePaths.resourcesAlt.length : ResourcePaths.resources.length)), (byte)3);
                }
                return;
            case 7:
                introScreen.render(g);
                return;
            case 8:
                minigame.render(g);
                return;
            case 9:
                camera.draw(g);
                // Entities are drawn behind the panel using the same view bounds test as
                // renderWorld.
                for (int i = 0; i < entities.size(); i++) {
                    GameObject o;
                    if ((o = (GameObject) entities.elementAt(i)).targetX >= camera.x && o.left <= camera.x + Display.width && o.top >= camera.y && o.bottom <= camera.y + Display.height) {
                        o.drawSprite(g);
                    }
                }
                Strings.drawBanner(g, 0, -1);
                Strings.labels[125].draw(g, -199, Strings.topBar);
                if (player.sprite != null) {
                    player.sprite.setPosition((short)(Display.width >> 1), (short)(Strings.topBar + 32 + Label.lineHeight));
                    player.sprite.draw(g);
                } else {
                    Strings.labels[126].draw(g, -199, (short)(Strings.topBar + 32 + (Label.lineHeight >> 1)));
                }
                // The space left below the header, four lines and 48 pixels is split into five
                // gaps, clamped at 0 on short screens; the rows below are spaced with these gaps.
                short baseY = (short)(Strings.topBar + 32 + Label.lineHeight);
                short gap = (short)((Display.height - (baseY + Label.lineHeight * 4 + 48)) / 5);
                int a = 0;
                int b = 0;
                int c = 0;
                if (gap < 0) gap = 0;
                baseY += gap;
                Strings.labels[127].draw(g, -199, baseY);
                // The current skin colour is drawn as a 16-pixel square framed by a rectangle.
                // Unless muted, the previous and next palette entries, with wraparound, are drawn
                // as 8-pixel squares on each side.
                g.setColor(Player.palette[player.skinIndex]);
                int swatch0Y = baseY + Label.lineHeight + gap;
                g.fillRect(Display.width - 16 >> 1, swatch0Y + 2, 16, 16);
                g.setColor(16053749);
                g.drawRect((Display.width - 16 >> 1) - 2, swatch0Y, 19, 19);
                if (!Display.muted) {
                    int arrowRowY = swatch0Y + 4;
                    if (player.skinIndex > 0) {
                        g.setColor(Player.palette[player.skinIndex - 1]);
                    } else {
                        g.setColor(Player.palette[Player.palette.length - 1]);
                    }
                    g.fillRect((Display.width >> 1) - 16 - 8, arrowRowY, 8, 8);
                    g.setColor(16053749);
                    g.drawRect((Display.width >> 1) - 16 - 8 - 2, arrowRowY - 2, 11, 11);
                    if (player.skinIndex < Player.palette.length - 1) {
                        g.setColor(Player.palette[player.skinIndex + 1]);
                    } else {
                        g.setColor(Player.palette[0]);
                    }
                    g.fillRect((Display.width >> 1) + 16, arrowRowY, 8, 8);
                    g.setColor(16053749);
                    g.drawRect((Display.width >> 1) + 16 - 2, arrowRowY - 2, 11, 11);
                    // In the skin row, arrow icons are drawn on both edges, and a tap on either
                    // becomes Input.left or Input.right for the next update. Taps are ignored
                    // while the text panel is open.
                    if (panelMode == 0) {
                        Strings.icons.setFrame(7);
                        Strings.icons.flipMode = 0;
                        Strings.icons.setPosition((short)(Strings.margin + Strings.icons.sizeOf(3)), (short)(Strings.topBar + arrowRowY - 8 - (Label.lineHeight >> 1)));
                        Strings.icons.draw(g);
                        Strings.icons.flipMode = 2;
                        Strings.icons.setPosition((short)(Display.width - Strings.margin - Strings.icons.sizeOf(3)), (short)(Strings.topBar + arrowRowY - 8 - (Label.lineHeight >> 1)));
                        Strings.icons.draw(g);
                        if (Display.touchEnabled && Input.pointerState == 2 && !TextPanel.isOpen()) {
                            if (Input.pointerX > Strings.margin + Strings.icons.sizeOf(3) && Input.pointerX < Strings.margin + Strings.icons.sizeOf(3) + Strings.icons.sizeOf(7) && Input.pointerY > arrowRowY && Input.pointerY < arrowRowY + Label.lineHeight) {
                                Input.left = true;
                                Input.pointerState = 0;
                            } else if (Input.pointerX > Display.width - Strings.margin - Strings.icons.sizeOf(3) - Strings.icons.sizeOf(7) && Input.pointerX < Display.width - Strings.margin - Strings.icons.sizeOf(3) && Input.pointerY > arrowRowY && Input.pointerY < arrowRowY + Label.lineHeight) {
                                Input.right = true;
                                Input.pointerState = 0;
                            }
                        }
                    }
                    swatch0Y = arrowRowY - 4;
                }
                int charRowY = swatch0Y + 2 + 16 + Label.spacing + gap;
                Label charLabel = new Label("");
                charLabel.add(Strings.labels[56]);
                charLabel.add(new Label(":"));
                charLabel.draw(g, Strings.margin + Label.pad, charRowY);
                textPanel.draw(g, true, Strings.margin + (Label.pad << 1) + charLabel.width, charRowY, panelMode == 1);
                int controlRowY = charRowY + Label.spacing + (Label.spacing >> 1) + gap;
                // A tap on a row's vertical band focuses that row and returns at once, leaving the
                // rest of the panel undrawn for this frame. The skin row needs the panel to be
                // unmuted and the option row needs it not to be compact.
                if (Display.touchEnabled && Input.pointerState == 2 && !TextPanel.isOpen()) {
                    if (!Display.muted && Input.pointerY > swatch0Y && Input.pointerY < (swatch0Y + 16)) {
                        if (panelMode != 0) {
                            panelMode = 0;
                            Input.pointerState = 0;
                            return;
                        }
                    } else if (Input.pointerY > charRowY && Input.pointerY < (charRowY + Label.lineHeight)) {
                        if (panelMode != 1) {
                            panelMode = 1;
                            Input.pointerState = 0;
                            return;
                        }
                    } else if (!Display.compact && Input.pointerY > controlRowY && Input.pointerY < (controlRowY + Label.lineHeight) && panelMode != 2) {
                        panelMode = 2;
                        Input.pointerState = 0;
                        return;
                    }
                }
                // The option menu row exists only on non-compact displays. When it has focus it
                // gets an outline across the full width between the margins.
                if (!Display.compact) {
                    optionMenu.setPosition(-1, controlRowY);
                    optionMenu.draw(g, !TextPanel.isOpen());
                    if (panelMode == 2) {
                        g.setColor(0xFF0000);
                        g.drawRect(Strings.margin, controlRowY, Display.width - (Strings.margin << 1), Label.lineHeight);
                    }
                }
                // An open text panel draws its scroll list from the character row on compact
                // displays, otherwise from just above the option row.
                if (TextPanel.isOpen()) {
                    textPanel.drawScroll(g, Display.compact ? charRowY : (controlRowY - Label.spacing - (Label.spacing >> 1) - gap));
                }
                Strings.drawFrame(g, -1, 13);
                return;
            case 11:
                renderWorld(g);
                Strings.drawBanner(g, 0, -1);
                Label filename = new Label(player.variant);
                filename.draw(g, -199, Strings.topBar);
                // Row spacing starts at the bar tile height and grows by one fifth of any spare
                // height left by five lines and four base gaps.
                short rowY = (short)(Strings.topBar + Label.lineHeight + (Label.lineHeight >> 2));
                short rowSpacing = Strings.icons.heightOf(12);
                if (Display.height - rowY - Label.lineHeight * 5 - rowSpacing * 4 - Strings.bottomBar > 0) {
                    rowSpacing += (short)((Display.height - rowY - Label.lineHeight * 5 - rowSpacing * 4 - Strings.bottomBar) / 5);
                }
                // Each percentage is computed in int, cast to byte and then clamped to 0..100.
                // Time is 125 - (v0 + v1) * 50 / 1000000: a sum of 1,000,000 gives 125 - 50 = 75.
                byte timePct = (byte)(125 - (player.stats.values[0] + player.stats.values[1]) * 50 / 1000000);
                if (timePct < 0) {
                    timePct = 0;
                } else if (timePct > 100) {
                    timePct = 100;
                }
                Label timeLabel = new Label("");
                timeLabel.add(Strings.labels[119]);
                timeLabel.add(new Label(" " + timePct + "%"));
                timeLabel.draw(g, Strings.margin + Label.pad * 2, rowY);
                rowY += Label.lineHeight;
                renderBar(g, (short)(Strings.margin + Label.pad * 2), rowY, timePct, (byte)0);
                // Keys is v12 * 100 / 1000000, so 500,000 gives 50.
                byte keysPct = (byte)(player.stats.values[12] * 100 / 1000000);
                if (keysPct < 0) {
                    keysPct = 0;
                } else if (keysPct > 100) {
                    keysPct = 100;
                }
                Label keysLabel = new Label("");
                keysLabel.add(Strings.labels[120]);
                keysLabel.add(new Label(" " + keysPct + "%"));
                rowY += rowSpacing;
                keysLabel.draw(g, Strings.margin + Label.pad * 2, rowY);
                rowY += Label.lineHeight;
                renderBar(g, (short)(Strings.margin + Label.pad * 2), rowY, (byte)keysPct, (byte)1);
                // Secrets multiplies v7 by v13 scaled to a percent: v13 = 500,000 gives 50, and
                // with v7 = 80 that is 80 * 50 / 100 = 40.
                byte secretsPct = (byte)(player.stats.values[7] * (player.stats.values[13] * 100 / 1000000) / 100);
                if (secretsPct < 0) {
                    secretsPct = 0;
                } else if (secretsPct > 100) {
                    secretsPct = 100;
                }
                Label secretsLabel = new Label("");
                secretsLabel.add(Strings.labels[121]);
                secretsLabel.add(new Label(" " + secretsPct + "%"));
                rowY += rowSpacing;
                secretsLabel.draw(g, Strings.margin + Label.pad * 2, rowY);
                rowY += Label.lineHeight;
                renderBar(g, (short)(Strings.margin + Label.pad * 2), rowY, (byte)secretsPct, (byte)2);
                // Bravery is 100 - (v5 + v14) * 50 / 1000000, so a sum of 400,000 gives 100 - 20 =
                // 80.
                byte bravePct = (byte)(100 - (player.stats.values[5] + player.stats.values[14]) * 50 / 1000000);
                if (bravePct < 0) {
                    bravePct = 0;
                } else if (bravePct > 100) {
                    bravePct = 100;
                }
                Label braveLabel = new Label("");
                braveLabel.add(Strings.labels[122]);
                braveLabel.add(new Label(" " + bravePct + "%"));
                rowY += rowSpacing;
                braveLabel.draw(g, Strings.margin + Label.pad * 2, rowY);
                rowY += Label.lineHeight;
                renderBar(g, (short)(Strings.margin + Label.pad * 2), rowY, (byte)bravePct, (byte)3);
                Label timeStampLabel = new Label("");
                timeStampLabel.add(Strings.labels[123]);
                int days;
                // Whole days played use endTime once it is set, otherwise the current clock, with
                // integer division by the milliseconds in a day.
                if (player.endTime > 0L) {
                    days = (int)((player.endTime - player.startTime) / 86400000L);
                } else {
                    days = (int)((Midlet.clock - player.startTime) / 86400000L);
                }
                timeStampLabel.add(new Label(" " + days + " "));
                timeStampLabel.add(Strings.labels[124]);
                timeStampLabel.draw(g, Strings.margin + Label.pad * 2, (short)(rowY + rowSpacing));
                Strings.drawFrame(g, -1, 8);
                return;
            case 12:
                renderWorld(g);
                // The banner and title are raised by popupMenu.width() so that they sit above the
                // menu, which draws itself.
                Strings.drawBanner(g, Display.height - Strings.topBar - Strings.bottomBar - Label.lineHeight * 4 - popupMenu.width() >> 1, -1);
                Strings.labels[117].draw(g, -199, (Display.height - popupMenu.width() >> 1) - Label.lineHeight * 2);
                popupMenu.draw(g);
                Strings.drawFrame(g, 7, 6);
                return;
            case 13:
                renderWorld(g);
                return;
            case 15:
                renderWorld(g);
                // The confirmation label is laid out only once, while its originX is still 0, with
                // the same two-call setPosition pattern used for events.
                if (Strings.labels[268].originX == 0) {
                    Strings.labels[268].setPosition(Display.width - Strings.margin * 2 - Label.pad - Strings.sideMargin * 2, Display.height - Strings.topBar - Strings.bottomBar);
                    Strings.labels[268].setPosition(Strings.labels[268].originX, Display.height - Strings.topBar - Strings.bottomBar);
                }
                // shiftY centres the label's lines, using Label.spacing per line. When the text is
                // too tall for that, the label is drawn 8 pixels below the top bar instead.
                short shiftY = (short)(Display.height - Strings.topBar - Strings.bottomBar - Strings.labels[268].lineCount * Label.spacing >> 1);
                Strings.drawBanner(g, shiftY, -1);
                if (shiftY > 0) {
                    Strings.labels[268].draw(g, Display.width - Strings.labels[268].originX >> 1, (Strings.topBar + shiftY), true);
                } else {
                    Strings.labels[268].draw(g, Display.width - Strings.labels[268].originX >> 1, (Strings.topBar + 8), true);
                }
                Strings.drawFrame(g, 9, 10);
        }
    }

    /**
     * Adds four terms from player.stats, each larger for smaller counts, except the weighted v8/v9
     * term, then divides by 10000, multiplies by one plus days played, and adds a tenth of both
     * minigame scores. For example, v0 = v1 = 200,000, v4 = 100,000, v8 = 500,000, v9 = 250,000
     * and v5 = 500,000 give 800,000 + 900,000 + 800,000 + 500,000 = 3,000,000, then 300; two days
     * makes 900. highScore is raised before the 1,000,000 cap, which also overwrites score.
     */
    public static int computeScore() {
        score = 0;
        score += (2000000 - player.stats.values[0] - player.stats.values[1]) / 2;
        score += 1000000 - player.stats.values[4];
        score += (player.stats.values[8] * 6 / 10 + (player.stats.values[9] * 4 / 10)) * 2;
        score += 1000000 - player.stats.values[5];
        score /= 10000;
        int a;
        if (player.endTime > 0L) {
            a = (int)((player.endTime - player.startTime) / 86400000L);
        } else {
            a = (int)((Midlet.clock - player.startTime) / 86400000L);
        }
        score *= (1 + a);
        score += IntroScreen.progress / 10;
        score += MinigameScreen.score / 10;
        if (highScore < score) highScore = score;
        return score > 1000000 ? (score = 1000000) : score;
    }

    /**
     * Draws the tooltip on a strip: a left cap from frame 5, then frame 6 repeated width / size +
     * 1 times, then the mirrored cap. For a 50-pixel label and 8-pixel segments, 7 segments cover
     * 56 pixels and the text is inset by (56 - 50) >> 1 = 3.
     */
    public static void renderTooltip(Graphics g) {
        if (tooltip != null) {
            short tooltipX = (short)(Display.width - tooltip.width >> 1);
            short tooltipY = (short)(Display.height - Strings.icons.heightOf(5) - Strings.gap);
            Strings.icons.setFrame(5);
            Strings.icons.flipMode = 0;
            Strings.icons.setPosition((short)(tooltipX - Strings.icons.sizeOf(5)), tooltipY);
            Strings.icons.draw(g);
            Strings.icons.setFrame(6);
            Strings.icons.flipMode = 0;
            byte sz = (byte) Strings.icons.sizeOf(6);
            byte numSegments = (byte)(tooltip.width / sz + 1);
            for (byte i = 0; i < numSegments; i++) {
                Strings.icons.setPosition((short)(tooltipX + i * sz), tooltipY);
                Strings.icons.draw(g);
            }
            Strings.icons.setFrame(5);
            Strings.icons.flipMode = 2;
            Strings.icons.setPosition((short)(tooltipX + numSegments * sz + Strings.icons.sizeOf(5)), tooltipY);
            Strings.icons.draw(g);
            tooltip.draw(g, tooltipX + (numSegments * sz - tooltip.width >> 1), tooltipY);
        }
    }

    /**
     * Draws the world back to front: the background, the player for actions 56 and 57, entity
     * types 43, 59 and 64, entities not in phase 1 or 2, the player for other actions, phase 1 and
     * 2 entities except the focused one, and last the focused entity's overlay. The player is
     * drawn only when its pixel x, tileX * 16 + subX / 100, lies within 48 pixels of the view.
     */
    public static void renderWorld(Graphics g) {
        camera.draw(g);
        if ((player.action == 57 || player.action == 56) && player.tileX * 16 + player.subX / 100 >= (camera.x - 48) && player.tileX * 16 + player.subX / 100 <= (camera.x + Display.width + 48)) {
            player.drawPlayer(g);
        }
        for (int i = 0; i < entities.size(); i++) {
            GameObject o;
            // The four-way test on targetX, left, top and bottom against the camera rectangle
            // decides visibility, and the same test is repeated in each pass.
            if ((o = (GameObject) entities.elementAt(i)).targetX >= camera.x && o.left <= camera.x + Display.width && o.top >= camera.y && o.bottom <= camera.y + Display.height) {
                if (o.type == 43 || o.type == 59 || o.type == 64) {
                    o.drawSprite(g);
                }
            }
        }
        for (int i = 0; i < entities.size(); i++) {
            GameObject o;
            if ((o = (GameObject) entities.elementAt(i)).targetX >= camera.x && o.left <= camera.x + Display.width && o.top >= camera.y && o.bottom <= camera.y + Display.height) {
                if (o.phase != 1 && o.phase != 2 && o.type != 43 && o.type != 59 && o.type != 64) {
                    o.drawSprite(g);
                }
            }
        }
        if (player.action != 57 && player.action != 56 && player.tileX * 16 + player.subX / 100 >= (camera.x - 48) && player.tileX * 16 + player.subX / 100 <= (camera.x + Display.width + 48)) {
            player.drawPlayer(g);
        }
        for (int i = 0; i < entities.size(); i++) {
            GameObject o;
            if ((o = (GameObject) entities.elementAt(i)).targetX >= camera.x && o.left <= camera.x + Display.width && o.top >= camera.y && o.bottom <= camera.y + Display.height) {
                if (o != focusedEntity && (o.phase == 1 || o.phase == 2) && o.type != 43 && o.type != 59 && o.type != 64) {
                    o.drawSprite(g);
                }
            }
        }
        if (focusedEntity != null) {
            focusedEntity.drawOverlay(g);
        }
    }

    // Renderiza una barra de progreso con patrón de tiles de GUI
    private static void renderBar(Graphics g, short x, short y, byte percent, byte type) {
        // Fill tiles are the width left after the bar's left offset and both caps, each side
        // counted twice by the shift, divided by the middle tile width. With a 240-pixel screen, x
        // 12, 4-pixel caps and 8-pixel tiles: (240 - 32) / 8 = 26.
        byte fillTiles = (byte) ((Display.width - (x + Strings.icons.sizeOf(11) << 1)) / Strings.icons.sizeOf(12));
        y += (Strings.icons.heightOf(12) >> 1);
        // Tile izquierdo
        Strings.icons.setFrame(11);
        Strings.icons.flipMode = 0;
        Strings.icons.setPosition(x, y);
        Strings.icons.draw(g);
        // Tiles rellenos (espacios intermedios)
        Strings.icons.setFrame(12);
        Strings.icons.flipMode = 0;
        byte filledTileWidth = (byte) Strings.icons.sizeOf(12);
        x += Strings.icons.sizeOf(11);
        for (byte i = 0; i < fillTiles; i++) {
            Strings.icons.setPosition((short)(x + i * filledTileWidth), y);
            Strings.icons.draw(g);
        }
        // Tile derecho
        Strings.icons.setFrame(11);
        Strings.icons.flipMode = 2;
        x += Strings.icons.sizeOf(11);
        Strings.icons.setPosition((short)(x + fillTiles * filledTileWidth), y);
        Strings.icons.draw(g);
        // Tiles de progreso encima del relleno
        Strings.icons.setFrame(13 + type);
        Strings.icons.flipMode = 0;
        // The overlay count scales the fill count by the percentage, so 26 tiles at 50 give 13.
        byte progressTiles = (byte)(fillTiles * percent / 100);
        byte progressTileWidth = (byte) Strings.icons.sizeOf(13 + type);
        // x was advanced by two cap widths for the right cap; taking one back returns it to the
        // first fill tile, so the overlay lines up with the fill.
        x -= Strings.icons.sizeOf(11);
        for (byte i = 0; i < progressTiles; i++) {
            Strings.icons.setPosition((short)(x + i * progressTileWidth), y);
            Strings.icons.draw(g);
        }
    }
}
