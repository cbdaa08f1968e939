/*
 * Runs the cat world as a state machine whose current mode lives in one private byte: update() and
 * paint() each switch on it every frame, and changeState is the only place that sets it. All world
 * data sits in shared static fields: the 15 by 75 wall grid, the placed objects, the inventory,
 * the progress flags and a queue of pending event messages. The constructor builds the starting
 * room, loadResources attaches images and frame tables to it, and releaseResources drops those
 * images so that loader states 6, 10 and 14 can reattach them later. saveState and loadState write
 * and read the whole world in one fixed order, so the two must stay in step.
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

public final class Game {
    /**
     * Current mode read by update and paint. It is assigned only in changeState, which also stamps
     * pause times and frees mini-game images on some transitions.
     */
    private static byte state = 0;
    public static int bestScore = 0;
    /**
     * Last value worked out by computeScore. It is written and read with the save, but it is only
     * brought up to date when computeScore runs.
     */
    private static int score = 0;
    /**
     * Written and read with the save; resetCounters sets it back to 0 together with bestScore.
     */
    public static int timer = 0;
    public static Sprite sprite;
    /**
     * Scrolling view over the world. The constructor passes 32 as its first argument, the same
     * 32-pixel step used for every tile-to-pixel conversion in this class.
     */
    public static TileMap camera = null;
    /**
     * Indexed as walls[row][column], with 15 rows and 75 columns. The constructor fills it and
     * loadState overwrites every cell from the stream.
     */
    public static boolean[][] walls = null;
    public static GameState cat = null;
    public static Sprite cursorSprite;
    public static Sprite selectSprite;
    /**
     * Half the height of the "cursors" image, set in loadResources. It is both the frame size of
     * the two cursor sprites and the side of the bottom-right square that acts as back.
     */
    public static byte cellSize = 0;
    public static Sprite avatarSprite;

    public static short[][] avatarTiles = null;
    public static short[][][] avatarAnims = null;
    /**
     * The cursor position is in world pixels, not screen pixels. moveCamera keeps it between 0 and
     * 2368 horizontally and between 0 and 448 vertically, and paint subtracts the camera scroll to
     * place it on screen.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Recomputed in every state-1 frame from the cursor's distance to the cat. paint also reads it
     * to pick the soft-key label while dragging.
     */
    public static boolean inView = true;
    /**
     * Set back to true when a drag is cancelled with back in state 1.
     */
    public static boolean inputReady = true;
    /**
     * While true, paint draws dialog's sprite under the cursor, and back in state 1 ends the drag
     * and clears dialog.
     */
    public static boolean dragging = false;
    public static boolean extraFlag = false;

    /**
     * Per-direction cursor speeds in pixels per frame. moveCamera grows each one while its key is
     * held and resets it when the key is released.
     */
    private static short moveLeftSpeed = 4;
    private static short moveRightSpeed = 4;
    private static short moveUpSpeed = 4;
    private static short moveDownSpeed = 4;
    /**
     * Touch drag speeds. moveCamera grows the one facing the pointer by one per frame, zeroes the
     * opposite one and scrolls the camera by their difference.
     */
    private static short dragDx = 4;
    private static short dragAccX = 4;
    private static short dragDy = 4;
    private static short dragAccY = 4;


    /**
     * Order matters here. paintWorld draws objects from first to last, while update, findObject
     * and both remove methods walk the list from last to first.
     */
    public static Vector objects = new Vector();
    /**
     * Object whose menu is handled and drawn in state 3, whose sprite follows the cursor while
     * dragging, and which state 15 removes on select.
     */
    public static PlaceableObject dialog;

    public static Random random = new Random(Midlet.frameStart);
    /**
     * Maps an Integer key to an Integer event id. Keys come from eventKey and only ever grow, so
     * ascending key order is queue order.
     */
    private static Hashtable events;
    /**
     * Highest key handed out so far, or -1 before the first. addEvent pre-increments it, and
     * loadEvents sets it back to -1 before renumbering.
     */
    private static int eventKey = -1;
    /**
     * Text of the event now on screen in state 2. While it is null, the next paint picks the
     * lowest remaining key and lays out its text.
     */
    private static MediaItem eventMessage = null;
    /**
     * Id of the event on screen. paint uses it to choose the panel style.
     */
    private static short eventType = 0;
    /**
     * Key of the event on screen. update removes this key from events when the player dismisses
     * the message.
     */
    private static int eventIndex = -1;

    /**
     * Frame time when a pause began, or 0 when no pause is pending. applyElapsedTime shifts every
     * timer by the time since this stamp and then clears it.
     */
    public static long stateTime = 0L;
    /**
     * update clears it at the start of each state-1 frame before objects are updated, and
     * paintTooltip draws it only when it is not null.
     */
    public static MediaItem tooltip = null;
    /**
     * Holds Item entries. countItems adds up their amounts per type, and saveState stores each one
     * as a type byte and an amount byte.
     */
    public static Vector inventory = new Vector();
    public static Menu exchangeMenu;
    public static Menu genderMenu;
    /**
     * Progress markers that are saved and loaded. In the shown code, flags[0] and flags[1] gate
     * events 0 and 1, and flags[10] with flags[22] gate event 183 in continueGame.
     */
    public static boolean[] flags = new boolean[25];

    /**
     * Name entry for the setup screen. It is created each time update enters state 9, and its text
     * becomes cat.name when setup ends.
     */
    public static MultiTapField nameField = null;
    /**
     * Active row of the setup screen (state 9). update moves it with up and down, and paint moves
     * it on touch.
     */
    public static byte setupRow = 0;

    public static MiniGame miniGame = null;
    public static GameCore bonusGame = null;
    public static PlaceableObject selectedObject = null;

    /**
     * Table of two-byte pairs. Its flags live at the same index in traceCellUsed, and only those
     * flags are saved.
     */
    public static final byte[][] traceCells = {{0, 9}, {1, 5}, {2, 10}, {3, 1},
            {5, 4}, {5, 9}, {9, 7}, {12, 0},
            {20, 4}, {24, 9}, {26, 6}, {27, 10},
            {30, 4}, {32, 7}, {34, 0}, {39, 9},
            {40, 1}, {45, 8}, {48, 2}, {54, 5},
            {59, 4}, {62, 9}, {64, 1}, {68, 6}};
    /**
     * One flag per entry of traceCells, created with the same length so the indices line up.
     * saveState and loadState write and read every entry.
     */
    public static boolean[] traceCellUsed = new boolean[traceCells.length];

    /**
     * Same pairing as traceCells: each entry has a flag at the same index in smallShredCellUsed.
     */
    public static final byte[][] smallShredCells = {{4, 10}, {7, 8}, {6, 11}, {29, 10}};
    public static boolean[] smallShredCellUsed = new boolean[smallShredCells.length];

    /**
     * Same pairing again, with bigShredCellUsed. This array is the first of the three flag arrays
     * in the save stream.
     */
    public static final byte[][] bigShredCells = {{7, 11}, {3, 8}, {31, 10}, {28, 8}};
    public static boolean[] bigShredCellUsed = new boolean[bigShredCells.length];

    /**
     * Saved and loaded in the order bell, box, key, lamp, map, which is not the order they are
     * declared in.
     */
    public static boolean hasKey = false;
    public static boolean hasMap = false;
    public static boolean hasLamp = false;
    public static boolean hasBell = false;
    public static boolean hasBox = false;
    /**
     * Set to 0 by newGame and carried through save and load.
     */
    public static int pendingCount;
    /**
     * Frame time of the last touch press. moveCamera compares it against the release time to
     * detect a tap.
     */
    public static long tapTime = 0L;

    /**
     * Builds a fresh world: the wall grid, the starting objects with their placement, the cat, an
     * empty event queue and the bonus game. No images are attached here, because loadResources
     * does that later.
     */
    public Game() {
        camera = new TileMap(32, 0, 0, Config.screenWidth, Config.screenHeight, Config.createMapBufferFirst);
        // Rows 12 and 13 are solid across all 75 columns. In row 1, columns 11 to 17 and 33 to 37
        // are solid. For example, walls[12][40] and walls[1][11] are true, while walls[1][18] and
        // walls[5][11] are false.
        walls = new boolean[15][75];
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 75; col++) {
                if ((row > 11 && row < 14) ||
                        (col >= 11 && col <= 17 && row == 1) ||
                        (col >= 33 && col <= 37 && row == 1)) {
                    walls[row][col] = true;
                } else {
                    walls[row][col] = false;
                }
            }
        }

        // Each object is given a type code and two short coordinates. Types such as 3, 4 and 5 are
        // placed more than once.
        objects = new Vector();
        objects.addElement(new PlaceableObject((byte) 3, (short) 20, (short) 11));
        objects.addElement(new PlaceableObject((byte) 1, (short) 1, (short) 11));
        // Objects inside Config.cutObject checks are not placed when that option is set. The same
        // option also switches the loader states to Config.cutImageNames.
        if (!Config.cutObject)
            objects.addElement(new PlaceableObject((byte) 10, (short) 2, (short) 4));
        objects.addElement(new PlaceableObject((byte) 4, (short) 10, (short) 11));
        objects.addElement(new PlaceableObject((byte) 6, (short) 11, (short) 8));
        objects.addElement(new PlaceableObject((byte) 41, (short) 21, (short) 2));

        objects.addElement(new PlaceableObject((byte) 13, (short) 26, (short) 11));
        objects.addElement(new PlaceableObject((byte) 8, (short) 26, (short) 4));
        // This object gets offsetX 1600 before it is added, so the constructor's placement is
        // shifted.
        PlaceableObject shiftedObject;
        (shiftedObject = new PlaceableObject((byte) 47, (short) 26, (short) 2)).offsetX = 1600;
        objects.addElement(shiftedObject);

        objects.addElement(new PlaceableObject((byte) 4, (short) 33, (short) 11));
        objects.addElement(new PlaceableObject((byte) 17, (short) 40, (short) 11));
        objects.addElement(new PlaceableObject((byte) 20, (short) 46, (short) 11));
        objects.addElement(new PlaceableObject((byte) 58, (short) 49, (short) 7));
        if (!Config.cutObject) {
            objects.addElement(new PlaceableObject((byte) 37, (short) 46, (short) 3));
        }
        objects.addElement(new PlaceableObject((byte) 3, (short) 50, (short) 11));
        objects.addElement(new PlaceableObject((byte) 53, (short) 50, (short) 6));
        objects.addElement(new PlaceableObject((byte) 25, (short) 51, (short) 6));
        objects.addElement(new PlaceableObject((byte) 24, (short) 52, (short) 6));
        objects.addElement(new PlaceableObject((byte) 22, (short) 54, (short) 11));
        if (!Config.cutObject)
            objects.addElement(new PlaceableObject((byte) 23, (short) 55, (short) 6));
        objects.addElement(new PlaceableObject((byte) 21, (short) 58, (short) 11));
        objects.addElement(new PlaceableObject((byte) 26, (short) 57, (short) 12));


        objects.addElement(new PlaceableObject((byte) 5, (short) 51, (short) 2));
        objects.addElement(new PlaceableObject((byte) 5, (short) 6, (short) 2));

        // Two objects start with one item each in their own items list: type 80 here, and type 79
        // on the type 28 object below.
        PlaceableObject toilet = new PlaceableObject((byte) 27, (short) 63, (short) 11);
        toilet.items.addElement(Item.create((byte) 80));
        objects.addElement(toilet);
        objects.addElement(new PlaceableObject((byte) 30, (short) 67, (short) 11));
        objects.addElement(new PlaceableObject((byte) 46, (short) 64, (short) 4));
        objects.addElement(new PlaceableObject((byte) 52, (short) 66, (short) 2));
        objects.addElement(new PlaceableObject((byte) 39, (short) 70, (short) 2));

        PlaceableObject tray = new PlaceableObject((byte) 28, (short) 70, (short) 12);
        tray.items.addElement(Item.create((byte) 79));
        objects.addElement(tray);

        objects.addElement(new PlaceableObject((byte) 51, (short) 73, (short) 11));

        // The cat is created after the objects. Its tile position then sets the starting cursor,
        // in the same way as in newGame.
        cat = new GameState();
        // The cursor starts one tile to the right of and one tile above the cat's tile.
        cursorX = (cat.tileX + 1) * 32;
        cursorY = (cat.tileY - 1) * 32;
        events = new Hashtable();
        bonusGame = new GameCore();
    }

    /**
     * Attaches images and frame tables to the current world, and the order of the calls matters.
     * cellSize must come from the cursor image before the sprites are sized. loadObjectData(false)
     * must run before the avatar sprite, and before each object's loadSprite, because it fills
     * avatarTiles, avatarAnims and PlaceableObject's frame tables.
     */
    public static void loadResources() {
        Image cursorImage;
        // The cursor sheet is two cells tall, so each square frame is half the image height. For
        // example, a 32-pixel-high image gives cellSize 16.
        cellSize = (byte) ((cursorImage = ImageCache.getCachedImage("cursors")).getHeight() / 2);
        cursorSprite = new Sprite(cursorImage, (short) cellSize, (short) cellSize);
        selectSprite = new Sprite(cursorImage, (short) cellSize, (short) cellSize);
        // selectSprite shares the cursor image but is fixed to frame 13. It is drawn as the back
        // button and also given to Menu as its cursor.
        selectSprite.setFrame(13);
        Menu.setCursor(selectSprite);
        loadObjectData(false);
        Image avatarImage;
        avatarSprite = new Sprite(avatarImage = ImageCache.getCachedImage("avatar"), avatarTiles, avatarAnims);
        avatarSprite.setSequence(new short[]{0, 1, 2});
        for (int index = 0; index < objects.size(); index++) {
            ((PlaceableObject) objects.elementAt(index)).loadSprite();
        }
        for (byte index = 0; index < inventory.size(); index++) {
            ((Item) inventory.elementAt(index)).loadTexts();
        }
        // The cat's sprites are rebuilt after the object data, so its frame tables from
        // loadObjectData are in place.
        cat.refreshSprites();
        // The exchange menu used in state 12 offers two rows, texts 100 and 107. Row 0 starts
        // focused.
        exchangeMenu = new Menu(new MediaItem[]{GameEngine.texts[100], GameEngine.texts[107]});
        exchangeMenu.setOffset(-1, -2);
        exchangeMenu.focusRow(0);
    }

    /**
     * Drops image references from every sprite it can reach but keeps the sprite objects. Loader
     * states 6, 10 and 14 later set the images again and call loadSprite and refreshSprites. Each
     * reference is checked for null first, so this also works before loadResources has run.
     */
    public static void releaseResources() {
        if (cursorSprite != null) {
            cursorSprite.image = null;
        }
        if (avatarSprite != null) {
            avatarSprite.image = null;
        }
        if (selectSprite != null) {
            selectSprite.image = null;
        }
        if (cat != null) {
            if (cat.animation != null) {
                cat.animation.image = null;
            }
            if (cat.cloudSprite != null) {
                cat.cloudSprite.image = null;
            }
        }
        // Only object sprites are cleared here. Inventory items keep their texts.
        for (int objIdx = objects.size(); --objIdx >= 0; ) {
            PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
            if (obj.sprite != null) {
                obj.sprite.image = null;
            }
        }
    }

    /**
     * Clears only the best score and the timer. Mini-game high scores are left as they are.
     */
    public static void resetCounters() {
        bestScore = 0;
        timer = 0;
    }

    /**
     * Resets the cat and places the cursor and camera before any event is queued, so the first
     * painted frame is already centred on the cat.
     */
    public static void newGame() {
        // Creating the first cat runs the whole opening sequence: welcome event 0 in state 2,
        // then, from state 1, the setup screen, because flags[1] is now false.
        GameEngine.needsRepaint = true;
        cat.reset();
        // All flags are cleared here, so the flags[0] test below is always false at this point.
        // Starting a new cat therefore always queues event 0 and opens state 2.
        for (byte index = 0; index < flags.length; index++) {
            flags[index] = false;
        }
        cursorX = (cat.tileX + 1) * 32;
        cursorY = (cat.tileY - 1) * 32;
        // The camera is scrolled so the cursor sits at the centre of the view. For example, with
        // cursorX 320 and a view 240 wide, scrollX becomes 200.
        camera.scrollX = cursorX - (camera.viewWidth >> 1);
        camera.scrollY = cursorY - (camera.viewHeight >> 1);
        camera.redraw();
        // Old pending events are dropped. eventKey keeps counting, so new keys continue after the
        // old ones.
        events = new Hashtable();
        pendingCount = 0;
        if (!flags[0]) {
            addEvent((short) 0);
            flags[0] = true;
            changeState((byte) 2);
        } else {
            changeState((byte) 1);
        }
    }

    /**
     * Resumes play after the main menu. applyElapsedTime first moves all timers forward by the
     * time spent away, using the stamp taken when back was pressed in state 1.
     */
    public static void continueGame() {
        applyElapsedTime();
        // Event 183 is queued only once: after flags[10] has been set, flags[22] records that the
        // event was shown. State 1 then sees the queued event and moves to state 2 on its next
        // update.
        if (flags[10] && !flags[22]) {
            flags[22] = true;
            addEvent((short) 183);
        }
        changeState((byte) 1);
    }

    /**
     * Every state change asks for a repaint. States 2 and 9 count as pauses, so they stamp
     * stateTime for applyElapsedTime to use when play resumes.
     */
    public static void changeState(byte newState) {
        state = newState;
        GameEngine.needsRepaint = true;
        if (state == 2 || state == 9) {
            stateTime = Midlet.frameStart;
        }
        // States 6, 10 and 14 reload the world images. Before that, every mini-game and bonus-game
        // sheet is freed from the image cache, and both the image and the sprite reference are set
        // to null so that System.gc can reclaim them.
        if (state == 6 || state == 10 || state == 14) {
            if (MiniGame.tileSprites != null) {
                ImageCache.freeImage(MiniGame.tileSprites.image);
                MiniGame.tileSprites.image = null;
                MiniGame.tileSprites = null;
            }
            if (MiniGame.unitSprites != null) {
                ImageCache.freeImage(MiniGame.unitSprites.image);
                MiniGame.unitSprites.image = null;
                MiniGame.unitSprites = null;
            }
            if (MiniGame.guiSprites != null) {
                ImageCache.freeImage(MiniGame.guiSprites.image);
                MiniGame.guiSprites.image = null;
                MiniGame.guiSprites = null;
            }
            if (GameCore.gemSprites != null) {
                ImageCache.freeImage(GameCore.gemSprites.image);
                GameCore.gemSprites.image = null;
                GameCore.gemSprites = null;
            }
            if (MiniGame.camera != null) {
                MiniGame.camera.dispose();
                MiniGame.camera = null;
            }
            System.gc();
        }
    }

    /**
     * Advances one frame of whichever mode is active. Most modes read KeyState and call
     * KeyState.reset() after acting on a key, so one press is not handled twice in later frames.
     */
    public final void update() {
        switch (state) {
            case 0:
                return;
            case 1:
                // While an object is selected, it takes over the whole frame. Nothing else in the
                // world moves until it lets go.
                if (selectedObject != null) {
                    selectedObject.update();
                    return;
                }
                // The first time state 1 runs without flags[1], it sets up the name field, the
                // gender menu and the starting row, and then opens setup state 9. The name field's
                // width is the screen width minus twice the item width, four spaces and the width
                // of the name label.
                if (!flags[1]) {
                    nameField = new MultiTapField("cat", Config.screenWidth - (GameEngine.itemWidth << 1) - (MediaItem.spaceWidth << 2) - GameEngine.texts[56].width, 10, false);
                    // The colour row cannot be entered when Config.noPallete is set, so setup then
                    // starts on the name row.
                    if (Config.noPallete) {
                        setupRow = 1;
                    } else {
                        setupRow = 0;
                    }
                    genderMenu = new Menu(new MediaItem[]{GameEngine.texts[74]});
                    genderMenu.setOptions(0, new MediaItem[]{GameEngine.texts[71], GameEngine.texts[72]});
                    // A cat started over keeps its gender and only that gender's frame tables.
                    genderMenu.selectOption(0, cat.isAlternate ? 1 : 0);
                    // Menu's cursor is cleared for the setup screen. It is given selectSprite
                    // again when setup ends.
                    Menu.setCursor(null);
                    cat.setState((byte) 23);
                    changeState((byte) 9);
                    return;
                }
                // Back while dragging only cancels the drag. KeyState.reset clears back, so the
                // main-menu check below does not also fire in the same frame.
                if (dragging && KeyState.back) {
                    KeyState.reset();
                    dialog = null;
                    dragging = false;
                    inputReady = true;
                }
                // While the cat shows a dialog, only the cat is updated. The camera, cursor and
                // objects stay still.
                if (cat.showDialog) {
                    cat.update();
                    return;
                }
                // A touch release inside the bottom-right cellSize square, where paint draws
                // selectSprite, is turned into a back press.
                if (Config.touchEnabled && KeyState.pointerMode == 2 && KeyState.pointerX > Config.screenWidth - cellSize
                        && KeyState.pointerX < Config.screenWidth && KeyState.pointerY > Config.screenHeight - cellSize
                        && KeyState.pointerY < Config.screenHeight) {
                    KeyState.back = true;
                    KeyState.pointerMode = 0;
                }
                // Back from the world opens screen 8 with the main menu and stamps stateTime, so
                // continueGame can later apply the time spent in the menu.
                if (KeyState.back) {
                    KeyState.reset();
                    stateTime = Midlet.frameStart;
                    GameEngine.setScreen((byte) 8, GameEngine.mainMenu);
                    if (Config.musicEnabled) {
                        GameEngine.soundPlayer.play(0, -1);
                        return;
                    }
                    break;
                }
                // The cat counts as in view when the cursor is within the 3 by 3 tile block
                // around the cat's tile (columns tileX..tileX+2, rows tileY-1..tileY+1), or
                // whenever activity 20 is active.
                inView = cursorX >= cat.tileX * 32 &&
                        cursorX <= (cat.tileX + 2) * 32 && cursorY <= (cat.tileY + 1) * 32 &&
                        cursorY >= (cat.tileY - 1) * 32 ||
                        cat.state == 20;
                // The camera and cursor move before the objects update, so objects test the cursor
                // position from this frame.
                moveCamera();
                // Tooltip and cursor frame are reset before the object loop, so any that are set
                // were set by an object in this frame.
                tooltip = null;
                cursorSprite.setFrame(0);

                // Objects are updated from last to first. An update can select an object, and in
                // that case this frame stops right away, so the cat update and event check are
                // skipped.
                for (int objIdx = objects.size(); --objIdx >= 0; ) {
                    PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
                    obj.update();
                    if (selectedObject != null) {
                        return;
                    }
                }
                // The cat updates after every object. Any event queued during this frame switches
                // to state 2 at once, and the frame time is stamped as the start of the pause.
                cat.update();
                if (events.size() > 0) {
                    stateTime = Midlet.frameStart;
                    changeState((byte) 2);
                    return;
                }
                break;
            case 2:
                // Up and down scroll a message that is longer than its panel. Fire or back
                // dismisses it.
                if (KeyState.down && eventMessage != null) {
                    KeyState.reset();
                    eventMessage.scroll(true);
                }
                if (KeyState.up && eventMessage != null) {
                    KeyState.reset();
                    eventMessage.scroll(false);
                }
                if (!KeyState.back && !KeyState.fire) {
                    break;
                }
                KeyState.reset();
                // Event 19 also stops the main loop once it is dismissed. Every other event is
                // simply removed.
                if (((Integer) events.get(new Integer(eventIndex))).intValue() == 19) {
                    events.remove(new Integer(eventIndex));
                    Midlet.stopLoop();
                } else {
                    events.remove(new Integer(eventIndex));
                }
                eventMessage = null;
                // When the last event is dismissed, timers catch up by the time spent reading, and
                // play resumes. Otherwise the next paint picks the following event.
                if (events.size() == 0) {
                    applyElapsedTime();
                    changeState((byte) 1);
                    return;
                }
                break;
            case 3:
                // State 3 hands all input to the open dialog object. dialog must be set before
                // this state is entered.
                dialog.handleInput();
                return;
            case 4:
                // The mini-game images are cached in one blocking loop inside this single update,
                // so its progress bar is not redrawn while it runs. Then the mini-game is built
                // and state 7 runs it.
                while (ImageCache.cacheImages(new String[]{"cat", "pacman_ts", "pacman_units", "pacman_gui", "gui"}, false) != 100) {
                }
                miniGame = new MiniGame();
                changeState((byte) 7);
                return;
            case 5:
                // Same blocking load for the bonus game. GameCore.loadAssets runs once the images
                // are cached, and state 8 then runs it.
                while (ImageCache.cacheImages(new String[]{"cat", "bejeweled_units", "pacman_gui", "gui"}, false) != 100) {
                }
                GameCore.loadAssets();
                changeState((byte) 8);
                return;
            case 6:
                // Unlike states 4 and 5, this loader calls cacheImages once per frame, so paint
                // can show progress between calls. When it reports 100, the images dropped by
                // releaseResources are put back.
                if (ImageCache.cacheImages(Config.cutObject ? Config.cutImageNames : Config.imageNames, false) == 100) {
                    cursorSprite.image = ImageCache.getCachedImage("cursors");
                    selectSprite.image = cursorSprite.image;
                    avatarSprite.image = ImageCache.getCachedImage("avatar");
                    for (int objIdx = objects.size(); --objIdx >= 0; ) {
                        PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
                        obj.loadSprite();
                    }
                    cat.refreshSprites();
                    // Time spent while the images were reloading is applied before play resumes.
                    applyElapsedTime();
                    changeState((byte) 1);
                    return;
                }
                break;
            case 7:
                // States 7 and 8 hand the frame to their game. Returning to the world goes through
                // changeState, which is not called from here.
                miniGame.update();
                return;
            case 8:
                bonusGame.update();
                break;
            // Cat setup. setupRow selects the active row: 0 is colour, 1 is name and 2 is the
            // option menu. Up and down move between rows, but rows turned off by config cannot be
            // entered.
            case 9:
                cat.update();
                // Both colour arrows step through GameState.colors with wraparound. For example,
                // with 8 colours, right from skin 7 gives 0, and left from 0 gives 7.
                if (setupRow == 0) {
                    if (KeyState.right) {
                        KeyState.reset();
                        // The old palette image is freed and collected before the new one loads,
                        // so only one cat image is held at a time. Frame tables and sequence
                        // follow the current gender.
                        cat.skin++;
                        cat.skin = (byte) (cat.skin % GameState.colors.length);
                        ImageCache.freeImage(cat.animation.image);
                        cat.animation.image = null;
                        cat.animation = null;
                        System.gc();
                        Image skinImage = ImageCache.loadPaletteImage("cat", "pollitra_" + cat.skin);
                        cat.animation = new Sprite(skinImage, cat.isAlternate ? GameState.altFrames : GameState.normalFrames, cat.isAlternate ? GameState.altFrameSets : GameState.normalFrameSets);
                        cat.animation.setSequence(cat.isAlternate ? GameState.altSequence : GameState.normalSequence);
                        cat.animation.transform = 0;
                    }
                    if (KeyState.left) {
                        KeyState.reset();
                        cat.skin--;
                        if (cat.skin < 0) {
                            cat.skin = (byte) (GameState.colors.length - 1);
                        }
                        ImageCache.freeImage(cat.animation.image);
                        cat.animation.image = null;
                        cat.animation = null;
                        System.gc();
                        Image skinImage = ImageCache.loadPaletteImage("cat", "pollitra_" + cat.skin);
                        cat.animation = new Sprite(skinImage, cat.isAlternate ? GameState.altFrames : GameState.normalFrames, cat.isAlternate ? GameState.altFrameSets : GameState.normalFrameSets);
                        cat.animation.setSequence(cat.isAlternate ? GameState.altSequence : GameState.normalSequence);
                        cat.animation.transform = 0;
                    }
                    // Down from the colour row always reaches the name row. Up from the name row
                    // returns here only when the palette is enabled.
                    if (KeyState.down) {
                        KeyState.reset();
                        setupRow = 1;
                    }
                } else if (setupRow == 1) {
                    // The name field gets the frame before the row checks, so its own key handling
                    // runs first.
                    nameField.update();
                    if (KeyState.up) {
                        KeyState.reset();
                        if (!Config.noPallete) {
                            setupRow = 0;
                        }
                    }
                    // Down reaches the gender row only when Config.noFemale is not set.
                    if (KeyState.down) {
                        KeyState.reset();
                        if (!Config.noFemale) {
                            setupRow = 2;
                        }
                    }
                } else if (setupRow == 2) {
                    if (KeyState.up) {
                        KeyState.reset();
                        setupRow = 1;
                    }
                    // Fire toggles the gender option. All four cat frame tables are cleared and
                    // loadObjectData(true) reads back only the pair for the new gender, without
                    // touching the object tables.
                    if (KeyState.fire) {
                        KeyState.reset();
                        cat.isAlternate = genderMenu.cycleOption(0) == 1;
                        ImageCache.freeImage(cat.animation.image);
                        cat.animation.image = null;
                        cat.animation = null;
                        GameState.altFrames = null;
                        GameState.altFrameSets = null;
                        GameState.normalFrames = null;
                        GameState.normalFrameSets = null;
                        System.gc();
                        // isAlternate has to be set before this call, because loadObjectData reads
                        // it to decide which frame pair to keep.
                        loadObjectData(true);
                        Image skinImage = ImageCache.loadPaletteImage("cat", "pollitra_" + cat.skin);
                        cat.animation = new Sprite(skinImage, cat.isAlternate ? GameState.altFrames : GameState.normalFrames, cat.isAlternate ? GameState.altFrameSets : GameState.normalFrameSets);
                        cat.animation.setSequence(cat.isAlternate ? GameState.altSequence : GameState.normalSequence);
                        cat.animation.transform = 0;
                    }
                }
                if (KeyState.back) {
                    applyElapsedTime();
                    KeyState.reset();
                    // cycleOption advances the option once more here, so testing for value 0
                    // gives the same isAlternate as the fire handler's test for value 1 after its
                    // last toggle. The sprites are rebuilt from whatever this line leaves.
                    cat.isAlternate = genderMenu.cycleOption(0) == 0;
                    cat.refreshSprites();
                    // Which way the cat faces at the start is picked from whether the next random
                    // int is even.
                    if (random.nextInt() % 2 == 0) {
                        cat.isLeftFacing = true;
                    } else {
                        cat.isLeftFacing = false;
                    }
                    // Back is the only way to leave setup. It copies the name, puts the cat into
                    // activity 0 and gives Menu its cursor back, and queues event 1 only the first
                    // time.
                    cat.name = nameField.text;
                    cat.setState((byte) 0);
                    Menu.setCursor(selectSprite);
                    if (!flags[1]) {
                        addEvent((short) 1);
                        flags[1] = true;
                        changeState((byte) 2);
                    } else {
                        changeState((byte) 1);
                    }
                    return;
                }
                break;
            case 10:
                // Same reload as state 6. When the images are ready it builds the balance label
                // from text 108 and formatPoints(64), and then shows screen 111 over the world.
                if (ImageCache.cacheImages(Config.cutObject ? Config.cutImageNames : Config.imageNames, false) == 100) {
                    cursorSprite.image = ImageCache.getCachedImage("cursors");
                    selectSprite.image = cursorSprite.image;
                    avatarSprite.image = ImageCache.getCachedImage("avatar");
                    for (int objIdx = objects.size(); --objIdx >= 0; ) {
                        PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
                        obj.loadSprite();
                    }
                    cat.refreshSprites();
                    // A new MediaItem is built here each time. State 14 does the same with
                    // formatPoints(89) and screen 112.
                    GameEngine.balanceLabel = new MediaItem("");
                    GameEngine.balanceLabel.append(GameEngine.texts[108]);
                    GameEngine.balanceLabel.append(new MediaItem(" " + GameEngine.formatPoints(64)));
                    GameEngine.setScreen((byte) 111, null);
                    changeState((byte) 1);
                    return;
                }
                break;
            case 11:
                // State 11 only waits for back, which closes it and applies the time spent on it.
                if (KeyState.back) {
                    KeyState.reset();
                    applyElapsedTime();
                    changeState((byte) 1);
                    return;
                }
                break;
            case 12:
                // Up and down move focus in the exchange menu. Back and select are checked
                // separately in the same frame.
                if (KeyState.down) {
                    KeyState.reset();
                    exchangeMenu.focusNext();
                } else if (KeyState.up) {
                    KeyState.reset();
                    exchangeMenu.focusPrevious();
                }
                if (KeyState.back) {
                    KeyState.reset();
                    applyElapsedTime();
                    changeState((byte) 1);
                }
                // Exchange menu choice 0 starts GameSync in state 5 and choice 1 in state 0. Both
                // then hand every frame to GameSync through state 13.
                if (KeyState.select) {
                    KeyState.reset();
                    if (exchangeMenu.focusIndex == 0) {
                        GameSync.setState((byte) 5);
                        changeState((byte) 13);
                        return;
                    }
                    if (exchangeMenu.focusIndex == 1) {
                        GameSync.setState((byte) 0);
                        changeState((byte) 13);
                        return;
                    }
                }
                break;
            case 13:
                // While GameSync runs, it owns the frame. Leaving state 13 is up to GameSync.
                GameSync.update();
                return;
            case 14:
                if (ImageCache.cacheImages(Config.cutObject ? Config.cutImageNames : Config.imageNames, false) == 100) {
                    cursorSprite.image = ImageCache.getCachedImage("cursors");
                    selectSprite.image = cursorSprite.image;
                    avatarSprite.image = ImageCache.getCachedImage("avatar");
                    for (int objIdx = objects.size(); --objIdx >= 0; ) {
                        PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
                        obj.loadSprite();
                    }
                    cat.refreshSprites();
                    GameEngine.balanceLabel = new MediaItem("");
                    GameEngine.balanceLabel.append(GameEngine.texts[108]);
                    GameEngine.balanceLabel.append(new MediaItem(" " + GameEngine.formatPoints(89)));
                    GameEngine.setScreen((byte) 112, null);
                    changeState((byte) 1);
                    return;
                }
                break;
            case 15:
                if (KeyState.select) {
                    // Select tries to open Config.surveyUrl and stops the loop when the platform
                    // accepts it. Either way, the dialog object is removed from the world.
                    if (Midlet.openUrl(Config.surveyUrl)) {
                        Midlet.stopLoop();
                    }
                    removeObject(dialog);
                    KeyState.reset();
                    applyElapsedTime();
                    changeState((byte) 1);
                    return;

                } else if (KeyState.back) {
                    KeyState.reset();
                    applyElapsedTime();
                    changeState((byte) 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves every time-based part of the world forward by the time since stateTime. This is how
     * pauses are kept from counting as play. The stamp is then cleared, so a second call does
     * nothing until the next pause. For example, stamp 10000 and frame 13500 shift the camera, the
     * cat and each object by 3500.
     */
    public static void applyElapsedTime() {
        if (stateTime != 0L) {
            long elapsed = Midlet.frameStart - stateTime;
            camera.advanceTime(elapsed);
            cat.shiftTimers(elapsed);
            // Mini-game timers are shifted only when their state is the active one at the time of
            // the call.
            if (state == 7 && miniGame != null) {
                MiniGame.advanceTime(elapsed);
            }
            if (state == 8 && bonusGame != null) {
                GameCore.shiftTimers(elapsed);
            }
            for (int objIdx = 0; objIdx < objects.size(); objIdx++) {
                PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
                obj.shiftTime(elapsed);
            }
            stateTime = 0L;
        }
    }

    /**
     * Moves the world cursor from touch or keys, scrolls the camera to follow it and ends by
     * updating the camera. Camera scrolling is held while the cat is in activity 53 or 75, but the
     * cursor still moves.
     */
    private static void moveCamera() {
        short moveX = 0;
        short moveY = 0;

        if (Config.touchEnabled) {
            // While the pointer is dragged, the speed toward the pointer's side grows by one per
            // frame, up to about 16, and the opposite one is zeroed. The camera scrolls by their
            // difference.
            if (KeyState.pointerMode == 3) {
                if (camera.scrollX + KeyState.pointerX > cursorX) {
                    dragAccX = dragAccX > 16 ? (short) 16 : (short) (dragAccX + 1);
                    dragDx = 0;
                } else if (camera.scrollX + KeyState.pointerX < cursorX) {
                    dragAccX = 0;
                    dragDx = dragDx > 16 ? (short) 16 : (short) (dragDx + 1);
                }
                if (camera.scrollY + KeyState.pointerY > cursorY) {
                    dragAccY = dragAccY > 16 ? (short) 16 : (short) (dragAccY + 1);
                    dragDy = 0;
                } else if (camera.scrollY + KeyState.pointerY < cursorY) {
                    dragAccY = 0;
                    dragDy = dragDy > 16 ? (short) 16 : (short) (dragDy + 1);
                }
                if (cat.state != 53 && cat.state != 75) {
                    camera.scrollBy(dragAccX - dragDx, dragAccY - dragDy);
                }
            }
            // A press stamps tapTime. A release less than 250 ms later becomes a select, and every
            // release clears all four drag speeds.
            if (KeyState.pointerMode == 1) {
                tapTime = Midlet.frameStart;
            }
            if (KeyState.pointerMode == 2) {
                // a short press-and-release counts as a select
                if (Midlet.frameStart - tapTime < 250L) {
                    KeyState.select = true;
                }
                KeyState.pointerMode = 0;
                dragDy = 0;
                dragAccY = 0;
                dragAccX = 0;
                dragDx = 0;
            }
            // Any pointer mode still set puts the cursor under the pointer in world coordinates.
            // The limits 2368 and 448 are 74 and 14 tiles of 32 pixels.
            if (KeyState.pointerMode != 0) {
                // the cursor is clamped to the world bounds in pixels
                if (camera.scrollX + KeyState.pointerX <= 0) {
                    cursorX = 0;
                } else if (camera.scrollX + KeyState.pointerX >= 2368) {
                    cursorX = 2368;
                } else {
                    cursorX = camera.scrollX + KeyState.pointerX;
                }
                if (camera.scrollY + KeyState.pointerY <= 0) {
                    cursorY = 0;
                } else if (camera.scrollY + KeyState.pointerY >= 448) {
                    cursorY = 448;
                } else {
                    cursorY = camera.scrollY + KeyState.pointerY;
                }
            }
        }
        // Holding a key makes the cursor faster each frame. Right, for example, moves 5, 6, 7 and
        // so on, and then stays at 16 per frame. Releasing the key sets its speed back to 4 in
        // size.
        if (KeyState.left) {
            moveX = moveLeftSpeed < -16 ? (short) -16 : --moveLeftSpeed;
        } else {
            moveLeftSpeed = -4;
        }
        if (KeyState.right) {
            moveX = moveRightSpeed > 16 ? (short) 16 : ++moveRightSpeed;
        } else {
            moveRightSpeed = 4;
        }
        if (KeyState.up) {
            moveY = moveUpSpeed < -16 ? (short) -16 : --moveUpSpeed;
        } else {
            moveUpSpeed = -4;
        }
        if (KeyState.down) {
            moveY = moveDownSpeed > 16 ? (short) 16 : ++moveDownSpeed;
        } else {
            moveDownSpeed = 4;
        }
        // With the keys, the cursor stops at the same 0..2368 and 0..448 limits as with touch.
        if (moveX != 0 || moveY != 0) {
            if (cursorX + moveX < 0) {
                cursorX = 0;
            } else if (cursorX + moveX >= 2368) {
                cursorX = 2368;
            } else {
                cursorX += moveX;
            }
            if (cursorY + moveY < 0) {
                cursorY = 0;
            } else if (cursorY + moveY >= 448) {
                cursorY = 448;
            } else {
                cursorY += moveY;
            }
            // The scroll step is the cursor's distance from the view centre, so the camera
            // re-centres in the same frame. For example, with a view 240 wide, scrollX 100 and
            // cursorX 250, the step is 250 - 100 - 120 = 30.
            int scrollDx = 0;
            int scrollDy = 0;
            if (cursorX - camera.scrollX > camera.viewWidth >> 1) {
                scrollDx = cursorX - camera.scrollX - (camera.viewWidth >> 1);
            } else if (cursorX - camera.scrollX < camera.viewWidth >> 1) {
                scrollDx = cursorX - camera.scrollX - (camera.viewWidth >> 1);
            }
            if (cursorY - camera.scrollY > camera.viewHeight >> 1) {
                scrollDy = cursorY - camera.scrollY - (camera.viewHeight >> 1);
            } else if (cursorY - camera.scrollY < camera.viewHeight >> 1) {
                scrollDy = cursorY - camera.scrollY - (camera.viewHeight >> 1);
            }
            if (cat.state != 53 && cat.state != 75) {
                camera.scrollBy(scrollDx, scrollDy);
            }
        }
        // The camera is updated even when no input arrived this frame.
        camera.update();
    }

    /**
     * Scans from the end, so it returns the last object of that type in the list, or null when
     * there is none.
     */
    public static PlaceableObject findObject(byte objType) {
        for (int objIdx = objects.size(); --objIdx >= 0; ) {
            PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
            if (obj.type == objType) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Removes every object of the type. Walking backwards keeps removals from shifting elements
     * that have not been checked yet.
     */
    public static void removeObjectsOfType(byte objType) {
        for (int objIdx = objects.size(); --objIdx >= 0; ) {
            PlaceableObject obj = (PlaceableObject) objects.elementAt(objIdx);
            if (obj.type == objType) {
                objects.removeElementAt(objIdx);
            }
        }
    }

    /**
     * Matches by reference and removes at most one entry. Nothing happens when the object is not
     * in the list, or when it is null and no null entry exists.
     */
    public static void removeObject(PlaceableObject targetObj) {
        int objIdx = objects.size();
        while (--objIdx >= 0) {
            PlaceableObject currentObj;
            if ((currentObj = (PlaceableObject) objects.elementAt(objIdx)) == targetObj) {
                objects.removeElementAt(objIdx);
                return;
            }
        }
    }

    /**
     * Adds up the amount of every item of the given type. Returns 0 when there are none.
     */
    public static byte countItems(byte effectType) {
        byte sum = 0;
        // Walks the inventory from the end. An empty inventory leaves the loop at once with 0.
        byte idx = (byte) inventory.size();
        while (--idx >= 0) {
            Item item;
            if ((item = (Item) inventory.elementAt(idx)).type == effectType) {
                sum += item.amount;
            }
        }
        return sum;
    }

    /**
     * Reads a world that saveState wrote, field for field in the same order. A change to either
     * method must be made in the other as well. saveVersion changes only the extraFlag step and is
     * passed on to the cat.
     */
    public static void loadState(DataInputStream stream, byte saveVersion) throws Exception {
        bestScore = stream.readInt();
        MiniGame.topScore = stream.readInt();
        GameCore.highScore = stream.readInt();
        timer = stream.readInt();

        score = stream.readInt();
        cursorX = stream.readInt();
        cursorY = stream.readInt();
        pendingCount = stream.readInt();

        // version 0 saves have no extra flag
        if (saveVersion == 0) {
            extraFlag = false;
        } else {
            extraFlag = stream.readBoolean();
        }

        // The three flag arrays are read in the order big, small, trace. Their lengths come from
        // the tables, so the tables must not change size between saving and loading.
        int idx;
        for (idx = 0; idx < bigShredCellUsed.length; idx++) {
            bigShredCellUsed[idx] = stream.readBoolean();
        }
        for (idx = 0; idx < smallShredCellUsed.length; idx++) {
            smallShredCellUsed[idx] = stream.readBoolean();
        }
        for (idx = 0; idx < traceCellUsed.length; idx++) {
            traceCellUsed[idx] = stream.readBoolean();
        }

        // The object list from the constructor is replaced completely by the saved objects.
        // Sprites for them come from a later loadResources or loader state.
        objects = new Vector();
        idx = stream.readInt();
        for (int i = 0; i < idx; i++) {
            objects.addElement(PlaceableObject.load(stream));
        }

        // Each item is stored as two bytes, its type and then its amount, matching saveEvents'
        // sibling loop in saveState.
        inventory = new Vector();
        idx = stream.readInt();
        for (byte i = 0; i < idx; i++) {
            Item item;
            (item = Item.create(stream.readByte())).amount = stream.readByte();
            inventory.addElement(item);
        }

        // All 25 flags, then the five has* flags, then the events, and then the full 15 by 75 wall
        // grid.
        for (idx = 0; idx < flags.length; idx++) {
            flags[idx] = stream.readBoolean();
        }
        hasBell = stream.readBoolean();
        hasBox = stream.readBoolean();
        hasKey = stream.readBoolean();
        hasLamp = stream.readBoolean();
        hasMap = stream.readBoolean();
        loadEvents(stream);

        for (int row = 0; row < 15; ++row) {
            for (idx = 0; idx < 75; ++idx) {
                walls[row][idx] = stream.readBoolean();
            }
        }
        // The cat's own data always comes last in the stream.
        cat.load(stream, false, saveVersion);
    }

    /**
     * Writes the world in the order loadState reads it. Only extraFlag depends on the version: it
     * is always written here, and loadState skips it only for saveVersion 0.
     */
    public static void saveState(DataOutputStream stream) throws IOException {
        stream.writeInt(bestScore);
        stream.writeInt(MiniGame.topScore);
        stream.writeInt(GameCore.highScore);
        stream.writeInt(timer);
        stream.writeInt(score);
        stream.writeInt(cursorX);
        stream.writeInt(cursorY);
        stream.writeInt(pendingCount);
        stream.writeBoolean(extraFlag);

        int i;
        for (i = 0; i < bigShredCellUsed.length; i++) {
            stream.writeBoolean(bigShredCellUsed[i]);
        }
        for (i = 0; i < smallShredCellUsed.length; i++) {
            stream.writeBoolean(smallShredCellUsed[i]);
        }
        for (i = 0; i < traceCellUsed.length; i++) {
            stream.writeBoolean(traceCellUsed[i]);
        }

        // Each object serialises itself. Its count comes first so loadState knows how many to
        // read.
        stream.writeInt(objects.size());
        for (i = 0; i < objects.size(); i++) {
            ((PlaceableObject) objects.elementAt(i)).save(stream);
        }

        stream.writeInt(inventory.size());
        for (i = 0; i < inventory.size(); i++) {
            Item item = (Item) inventory.elementAt(i);
            stream.writeByte(item.type);
            stream.writeByte(item.amount);
        }

        for (i = 0; i < flags.length; i++) {
            stream.writeBoolean(flags[i]);
        }

        stream.writeBoolean(hasBell);
        stream.writeBoolean(hasBox);
        stream.writeBoolean(hasKey);
        stream.writeBoolean(hasLamp);
        stream.writeBoolean(hasMap);
        // Events are written as a count followed by bare ids. saveEvents documents the renumbering
        // that follows.
        saveEvents(stream);

        for (int row = 0; row < 15; ++row) {
            for (i = 0; i < 75; ++i) {
                stream.writeBoolean(walls[row][i]);
            }
        }
        // The cat is written last, matching the read at the end of loadState.
        cat.save(stream, false);
    }

    /**
     * Reads objects.bin as one sequence of table pairs, a two-level short table followed by a
     * three-level one. Every read must stay in file order. The file holds the pairs for both cat
     * genders. The pair that is not needed is read and thrown away, so that the tables after it
     * are still read from the right point in the file. When partial is true, reading stops after
     * the cat pairs.
     */
    public static void loadObjectData(boolean partial) {
        try {
            DataInputStream stream = new DataInputStream(Midlet.getResource("/res/objects.bin"));
            if (!cat.isAlternate) {
                GameState.normalFrames = ImageCache.readShortArray2(stream);
                GameState.normalFrameSets = ImageCache.readShortArray3(stream);
                ImageCache.readShortArray2(stream);
                ImageCache.readShortArray3(stream);
            } else {
                ImageCache.readShortArray2(stream);
                ImageCache.readShortArray3(stream);
                GameState.altFrames = ImageCache.readShortArray2(stream);
                GameState.altFrameSets = ImageCache.readShortArray3(stream);
            }
            if (!partial) {
                // Object tables are stored under their type codes. Some types share one pair
                // instead of reading their own: 39 uses 5's, 17 and 21 use 3's, and 1 uses 13's.
                // These are the same arrays, not copies.
                PlaceableObject.frameRects[6] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[6] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[29] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[29] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[30] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[30] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[11] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[11] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[26] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[26] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[9] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[9] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[5] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[5] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[39] = PlaceableObject.frameRects[5];
                PlaceableObject.frameData[39] = PlaceableObject.frameData[5];
                PlaceableObject.frameRects[3] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[3] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[17] = PlaceableObject.frameRects[3];
                PlaceableObject.frameData[17] = PlaceableObject.frameData[3];
                PlaceableObject.frameRects[21] = PlaceableObject.frameRects[3];
                PlaceableObject.frameData[21] = PlaceableObject.frameData[3];
                PlaceableObject.frameRects[34] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[34] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[35] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[35] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[38] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[38] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[20] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[20] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[15] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[15] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[16] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[16] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[40] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[40] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[2] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[2] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[22] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[22] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[46] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[46] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[13] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[13] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[1] = PlaceableObject.frameRects[13];
                PlaceableObject.frameData[1] = PlaceableObject.frameData[13];
                PlaceableObject.frameRects[4] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[4] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[27] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[27] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[33] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[33] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[28] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[28] = ImageCache.readShortArray3(stream);
                // The file also holds the tables for the GUI sheet, the mini-game, the avatar and
                // the bonus game, in between the object entries. The avatar pair is needed by
                // loadResources.
                GameEngine.guiFrameRects = ImageCache.readShortArray2(stream);
                GameEngine.guiFrameData = ImageCache.readShortArray3(stream);
                MiniGame.buttonFrames = ImageCache.readShortArray2(stream);
                MiniGame.guiFrames = ImageCache.readShortArray3(stream);
                avatarTiles = ImageCache.readShortArray2(stream);
                avatarAnims = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[60] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[60] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[61] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[61] = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[63] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[63] = ImageCache.readShortArray3(stream);
                GameCore.spriteData = ImageCache.readShortArray2(stream);
                GameCore.spriteSequences = ImageCache.readShortArray3(stream);
                PlaceableObject.frameRects[64] = ImageCache.readShortArray2(stream);
                PlaceableObject.frameData[64] = ImageCache.readShortArray3(stream);
            }
            stream.close();
        } catch (Exception ex) {
            // Any failure reports one error for objects.bin. Tables read before the failure stay
            // set, and later ones keep their old values.
            ImageCache.showError("In load: objects.bin");
        }
    }


    /**
     * Queues an event under the next key. For example, after loadEvents has read two events (keys
     * 0 and 1), this call uses key 2.
     */
    public static void addEvent(short eventId) {
        events.put(new Integer(++eventKey), new Integer(eventId));
    }

    /**
     * Only the event values are written, not their keys, in key order. loadEvents renumbers them
     * from 0, so gaps left by events that were removed are closed up on reload.
     */
    private static void saveEvents(DataOutputStream stream) throws IOException {
        // The count comes first. Every stored key lies between 0 and eventKey, so the loop finds
        // each value in queue order.
        stream.writeInt(events.size());
        for (int key = 0; key <= eventKey; key++) {
            Integer value = (Integer) events.get(new Integer(key));
            if (value != null) {
                stream.writeShort((short) value.intValue());
            }
        }
    }

    /**
     * Replaces the queue with the saved ids and gives them keys 0, 1, 2 and so on.
     */
    private static void loadEvents(DataInputStream stream) throws IOException {
        events.clear();
        eventKey = -1;
        int count = stream.readInt();

        for (int i = 0; i < count; i++) {
            short eventVal = stream.readShort();
            events.put(new Integer(++eventKey), new Integer(eventVal));
        }
    }

    /**
     * Draws the frame for the current mode, usually the world from paintWorld with a panel or
     * overlay on top. Some modes also decide things here: the next event to show in state 2, and
     * which row is picked or which arrow is tapped on the setup screen.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                return;
            case 1:
                paintWorld(g);
                paintTooltip(g);
                // While dragging, the dialog object's sprite is drawn at a fixed offset from the
                // cursor. The left soft key shows label 269 only when the cat is in view and in
                // activity 0.
                if (dragging) {
                    dialog.sprite.setPosition((short) (cursorX - camera.scrollX - 38), (short) (cursorY - camera.scrollY - -20));
                    dialog.sprite.paint(g);
                    if (inView && cat.state == 0) {
                        GameEngine.drawSoftKeys(g, 269, 12);
                    } else {
                        GameEngine.drawSoftKeys(g, -1, 12);
                    }
                    cursorSprite.setFrame(15);
                    cursorSprite.setPosition((short) (cursorX - camera.scrollX), (short) (cursorY - camera.scrollY));
                    cursorSprite.paint(g);
                    return;
                }
                // While the cat shows a dialog or an object is selected, the back button and the
                // cursor are not drawn.
                if (cat.showDialog || selectedObject != null) {
                    break;
                }
                // The back button sits in the bottom-right cellSize square, the same square update
                // treats as back on touch.
                selectSprite.setPosition((short) (Config.screenWidth - cellSize), (short) (Config.screenHeight - cellSize));
                selectSprite.paint(g);
                cursorSprite.setPosition((short) (cursorX - camera.scrollX), (short) (cursorY - camera.scrollY));
                cursorSprite.paint(g);
                return;
            case 2: {
                paintWorld(g);
                if (events.size() == 0) {
                    break;
                }
                // A new event is picked only when none is on screen. update clears eventMessage
                // after the event is dismissed, which makes the next paint choose the following
                // key.
                if (eventMessage == null) {
                    // Skips keys of events already removed and takes the lowest key still queued.
                    eventIndex = 0;
                    while (eventIndex <= eventKey && events.get(new Integer(eventIndex)) == null) {
                        eventIndex++;
                    }
                    eventType = (short) ((Integer) events.get(new Integer(eventIndex))).intValue();
                    // The text for each event is found at a fixed offset into texts, so event
                    // ids and the text table have to stay in step. Example: event 1 uses
                    // texts[79].
                    eventMessage = GameEngine.texts[78 + eventType];
                    // Layout runs twice: first within the widest text area the panel allows, then
                    // again at the width the text actually used, so the panel fits short messages
                    // tightly.
                    eventMessage.layout(Config.screenWidth - GameEngine.itemWidth * 2 - MediaItem.spaceWidth * 2 - GameEngine.margin * 2, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineHeight - (MediaItem.lineHeight >> 1));
                    eventMessage.layout(eventMessage.maxLineWidth, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineHeight - (MediaItem.lineHeight >> 1));
                }
                // Text shorter than the available height is centred vertically, and the offset is
                // half of the space left over. Longer text starts at the top and is scrolled with
                // up and down.
                short offsetY = 0;
                if (eventMessage.breakCount * MediaItem.lineHeight < Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineHeight) {
                    offsetY = (short) (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineHeight - MediaItem.lineHeight - eventMessage.breakCount * MediaItem.lineHeight >> 1);
                }
                // The event id chooses one of three panel styles: style 2 for the ids in the first
                // list, style 1 for the second list, and style 0 for all others.
                if (eventType == 0 || eventType == 1 || eventType == 3 || eventType == 5 || eventType == 6 || eventType == 8 || eventType == 9) {
                    GameEngine.drawPanel(g, offsetY, 2);
                } else if (eventType == 12 || eventType == 13 || eventType == 14 || eventType == 163 || eventType == 180 || eventType == 181 || eventType == 182) {
                    GameEngine.drawPanel(g, offsetY, 1);
                } else {
                    GameEngine.drawPanel(g, offsetY, 0);
                }
                GameEngine.texts[116].drawCentered(g, -199, GameEngine.menuY + offsetY);
                eventMessage.draw(g, Config.screenWidth - eventMessage.maxLineWidth >> 1, GameEngine.menuY + offsetY + MediaItem.lineHeight + (MediaItem.lineHeight >> 1), true);
                GameEngine.drawSoftKeys(g, -1, 13);
                return;
            }
            case 3:
                paintWorld(g);
                dialog.drawMenu(g);
                return;
            // Every loader state draws a black screen with the loading text and a progress bar.
            case 4:
            case 5:
            case 6:
            case 10:
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                GameEngine.drawPanel(g, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineHeight * 4 >> 1, -1);
                GameEngine.texts[126].drawCentered(g, -199, (Config.screenHeight >> 1) - (MediaItem.lineHeight << 1));
                // The blocking loaders estimate progress as (1 + cacheIndex) * 100 / 6, so
                // cacheIndex 2 shows 50. The other loaders divide by the real list length: index 3
                // of 12 images shows 25.
                if (state == 4 || state == 5) {
                    drawBar(g, (short) (GameEngine.itemWidth + MediaItem.spaceWidth * 2), (short) (Config.screenHeight >> 1), (byte) ((1 + ImageCache.cacheIndex) * 100 / 6), (byte) 3);
                    return;
                } else {
                    drawBar(g, (short) (GameEngine.itemWidth + MediaItem.spaceWidth * 2), (short) (Config.screenHeight >> 1), (byte) (ImageCache.cacheIndex * 100 / (Config.cutObject ? Config.cutImageNames.length : Config.imageNames.length)), (byte) 3);
                    return;
                }
            case 7:
                miniGame.draw(g);
                return;
            case 8:
                bonusGame.render(g);
                break;
            // The setup screen draws the world without the cat, then the title, the cat preview,
            // the colour row, the name row and, unless Config.noFemale is set, the gender row.
            // Touch taps are turned into row changes or arrow key presses, which update acts on in
            // the next frame.
            case 9: {
                camera.paint(g);
                for (int objIdx = 0; objIdx < objects.size(); ++objIdx) {
                    PlaceableObject obj;
                    // Same visibility test as in paintWorld: horizontal overlap with the view is
                    // enough, but vertically the object must fit inside it.
                    if ((obj = (PlaceableObject) objects.elementAt(objIdx)).right >= camera.scrollX && obj.left <= camera.scrollX + Config.screenWidth && obj.top >= camera.scrollY && obj.bottom <= camera.scrollY + Config.screenHeight) {
                        obj.draw(g);
                    }
                }
                GameEngine.drawPanel(g, 0, -1);
                GameEngine.texts[125].drawCentered(g, -199, GameEngine.menuY);

                // The text shown while the cat image is missing is the same one the loader screens
                // show.
                if (cat.animation != null) {
                    cat.animation.setPosition((short) (Config.screenWidth >> 1), (short) (GameEngine.menuY + 64 + MediaItem.lineHeight));
                    cat.animation.paint(g);
                } else {
                    GameEngine.texts[126].drawCentered(g, -199, (short) (GameEngine.menuY + 64 + (MediaItem.lineHeight >> 1)));
                }

                short previewBottom = (short) (GameEngine.menuY + 64 + MediaItem.lineHeight);
                // free vertical space spread evenly between the rows
                short gap = (short) ((Config.screenHeight - (previewBottom + MediaItem.lineHeight * 4 + 96)) / 5);
                // For example, with screen height 320, previewBottom 150 and line height 15, the
                // leftover is 320 - (150 + 60 + 96) = 14, so each gap is 2 pixels.
                if (gap < 0) {
                    gap = 0;
                }
                short titleY = (short) (previewBottom + gap);
                GameEngine.texts[127].drawCentered(g, -199, titleY);

                // The current colour is drawn as a 32-pixel square inside an outline.
                g.setColor(GameState.colors[cat.skin]);
                short colorY;
                short colorBoxY = colorY = (short) (titleY + MediaItem.lineHeight + gap);
                g.fillRect(Config.screenWidth - 32 >> 1, colorY + 2, 32, 32);
                g.setColor(16053749);
                g.drawRect((Config.screenWidth - 32 >> 1) - 2, colorY, 35, 35);
                // The smaller swatches on either side show the previous and next colours, wrapping
                // at the ends of the colour list.
                if (!Config.noPallete) {
                    short sideY = (short) (colorY + 8);
                    if (cat.skin > 0) {
                        g.setColor(GameState.colors[cat.skin - 1]);
                    } else {
                        g.setColor(GameState.colors[GameState.colors.length - 1]);
                    }
                    g.fillRect((Config.screenWidth >> 1) - 32 - 16, sideY, 16, 16);
                    g.setColor(16053749);
                    g.drawRect((Config.screenWidth >> 1) - 32 - 16 - 2, sideY - 2, 19, 19);
                    if (cat.skin < GameState.colors.length - 1) {
                        g.setColor(GameState.colors[cat.skin + 1]);
                    } else {
                        g.setColor(GameState.colors[0]);
                    }
                    g.fillRect((Config.screenWidth >> 1) + 32, sideY, 16, 16);
                    g.setColor(16053749);
                    g.drawRect((Config.screenWidth >> 1) + 32 - 2, sideY - 2, 19, 19);
                    // On the colour row, arrows are drawn at both screen edges, the right one
                    // mirrored with transform 2. A tap on either one becomes a left or right press
                    // and clears the pointer.
                    if (setupRow == 0) {
                        GameEngine.spriteSheet.setFrame(7);
                        GameEngine.spriteSheet.transform = 0;
                        GameEngine.spriteSheet.setPosition((short) (GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3)), (short) (GameEngine.menuY + sideY - 16 - (MediaItem.lineHeight >> 1)));
                        GameEngine.spriteSheet.paint(g);
                        GameEngine.spriteSheet.transform = 2;
                        GameEngine.spriteSheet.setPosition((short) (Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3)), (short) (GameEngine.menuY + sideY - 16 - (MediaItem.lineHeight >> 1)));
                        GameEngine.spriteSheet.paint(g);
                        if (Config.touchEnabled && KeyState.pointerMode == 2 && !MultiTapField.isKeyboardShown()) {
                            if (KeyState.pointerX > GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3) && KeyState.pointerX < GameEngine.itemWidth + GameEngine.spriteSheet.getFrameWidth(3) + GameEngine.spriteSheet.getFrameWidth(7) && KeyState.pointerY > sideY && KeyState.pointerY < sideY + MediaItem.lineHeight) {
                                KeyState.left = true;
                                KeyState.pointerMode = 0;
                            } else if (KeyState.pointerX > Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3) - GameEngine.spriteSheet.getFrameWidth(7) && KeyState.pointerX < Config.screenWidth - GameEngine.itemWidth - GameEngine.spriteSheet.getFrameWidth(3) && KeyState.pointerY > sideY && KeyState.pointerY < sideY + MediaItem.lineHeight) {
                                KeyState.right = true;
                                KeyState.pointerMode = 0;
                            }
                        }
                    }
                    colorY = (short) (sideY - 8);
                }

                short rowY;
                // The name row sits below the colour box, so when the palette is hidden it starts
                // from the box position all the same.
                short nameY = rowY = (short) (colorY + 2 + 32 + MediaItem.lineStep + gap);
                MediaItem nameLabel;
                (nameLabel = new MediaItem("")).append(GameEngine.texts[56]);
                nameLabel.append(new MediaItem(":"));
                nameLabel.drawCentered(g, GameEngine.itemWidth + MediaItem.spaceWidth, rowY);
                nameField.paintFrame(g, true, GameEngine.itemWidth + (MediaItem.spaceWidth << 1) + nameLabel.width, rowY, setupRow == 1);

                short genderY = (short) (rowY + MediaItem.lineStep + (MediaItem.lineStep >> 1) + gap);
                // A tap inside another row's band makes that row active and ends this paint early.
                // Tapping the active row does nothing here. No taps are handled while the
                // on-screen keyboard is shown.
                if (Config.touchEnabled && KeyState.pointerMode == 2 && !MultiTapField.isKeyboardShown()) {
                    if (!Config.noPallete && KeyState.pointerY > colorBoxY && KeyState.pointerY < colorBoxY + 32) {
                        if (setupRow != 0) {
                            setupRow = 0;
                            KeyState.pointerMode = 0;
                            return;
                        }
                    } else if (KeyState.pointerY > nameY && KeyState.pointerY < nameY + MediaItem.lineHeight) {
                        if (setupRow != 1) {
                            setupRow = 1;
                            KeyState.pointerMode = 0;
                            return;
                        }
                    } else if (!Config.noFemale && KeyState.pointerY > genderY && KeyState.pointerY < genderY + MediaItem.lineHeight && setupRow != 2) {
                        setupRow = 2;
                        KeyState.pointerMode = 0;
                        return;
                    }
                }

                // The active gender row is outlined in red across the width between the item
                // margins.
                if (!Config.noFemale) {
                    rowY = genderY;
                    genderMenu.setOffset(-1, rowY);
                    genderMenu.paintRows(g, !MultiTapField.isKeyboardShown());
                    if (setupRow == 2) {
                        g.setColor(16711680);
                        g.drawRect(GameEngine.itemWidth, rowY, Config.screenWidth - (GameEngine.itemWidth << 1), MediaItem.lineHeight);
                    }
                }
                // The keyboard goes under the last row that is drawn. Without the gender row, the
                // offsets are taken back off so it sits where that row would be.
                if (MultiTapField.isKeyboardShown()) {
                    nameField.paintKeyboard(g, Config.noFemale ? (int) rowY : rowY - MediaItem.lineStep - (MediaItem.lineStep >> 1) - gap);
                }

                GameEngine.drawSoftKeys(g, -1, 13);
                return;
            }
            // The status screen shows the cat's name, four percent bars made from pet stats, and
            // its age in whole days.
            case 11: {
                paintWorld(g);
                GameEngine.drawPanel(g, 0, -1);
                MediaItem nameItem;
                (nameItem = new MediaItem(cat.name)).drawCentered(g, -199, GameEngine.menuY);
                short rowY = (short) (GameEngine.menuY + MediaItem.lineHeight + (MediaItem.lineHeight >> 2));
                short rowGap = GameEngine.spriteSheet.getFrameHeight(12);
                // Leftover height is spread over five gaps and added to each row gap.
                if (Config.screenHeight - rowY - MediaItem.lineHeight * 5 - rowGap * 4 - GameEngine.footerHeight > 0) {
                    rowGap += (short) ((Config.screenHeight - rowY - MediaItem.lineHeight * 5 - rowGap * 4 - GameEngine.footerHeight) / 5);
                }
                short textX = (short) (GameEngine.itemWidth + MediaItem.spaceWidth * 2);

                // Each bar value is clamped to 0..100 after being cast to byte. First bar example:
                // stats 0 and 1 adding up to 1000000 give 125 - 50 = 75.
                byte firstBar;
                if ((firstBar = (byte) (125 - (cat.pet.stats[0] + cat.pet.stats[1]) * 50 / 1000000)) < 0) {
                    firstBar = 0;
                } else if (firstBar > 100) {
                    firstBar = 100;
                }
                MediaItem firstLabel;
                (firstLabel = new MediaItem("")).append(GameEngine.texts[119]);
                firstLabel.append(new MediaItem(" " + firstBar + "%"));
                firstLabel.drawCentered(g, textX, rowY);
                rowY = (short) (rowY + MediaItem.lineHeight);
                drawBar(g, textX, rowY, firstBar, (byte) 0);

                // Second bar example: stat 12 at 500000 gives 50.
                byte secondBar;
                if ((secondBar = (byte) (cat.pet.stats[12] * 100 / 1000000)) < 0) {
                    secondBar = 0;
                } else if (secondBar > 100) {
                    secondBar = 100;
                }
                MediaItem secondLabel;
                (secondLabel = new MediaItem("")).append(GameEngine.texts[120]);
                secondLabel.append(new MediaItem(" " + secondBar + "%"));
                rowY = (short) (rowY + rowGap);
                secondLabel.drawCentered(g, textX, rowY);
                rowY = (short) (rowY + MediaItem.lineHeight);
                drawBar(g, textX, rowY, secondBar, (byte) 1);

                // Third bar example: stat 13 at 800000 gives 80, and stat 7 at 50 scales that to
                // 40.
                byte thirdBar;
                if ((thirdBar = (byte) (cat.pet.stats[7] * (cat.pet.stats[13] * 100 / 1000000) / 100)) < 0) {
                    thirdBar = 0;
                } else if (thirdBar > 100) {
                    thirdBar = 100;
                }
                MediaItem thirdLabel;
                (thirdLabel = new MediaItem("")).append(GameEngine.texts[121]);
                thirdLabel.append(new MediaItem(" " + thirdBar + "%"));
                rowY = (short) (rowY + rowGap);
                thirdLabel.drawCentered(g, textX, rowY);
                rowY = (short) (rowY + MediaItem.lineHeight);
                drawBar(g, textX, rowY, thirdBar, (byte) 2);

                // Fourth bar example: stats 5 and 14 adding up to 400000 give 100 - 20 = 80.
                byte fourthBar;
                if ((fourthBar = (byte) (100 - (cat.pet.stats[5] + cat.pet.stats[14]) * 50 / 1000000)) < 0) {
                    fourthBar = 0;
                } else if (fourthBar > 100) {
                    fourthBar = 100;
                }
                MediaItem fourthLabel;
                (fourthLabel = new MediaItem("")).append(GameEngine.texts[122]);
                fourthLabel.append(new MediaItem(" " + fourthBar + "%"));
                rowY = (short) (rowY + rowGap);
                fourthLabel.drawCentered(g, textX, rowY);
                rowY = (short) (rowY + MediaItem.lineHeight);
                drawBar(g, textX, rowY, fourthBar, (byte) 3);

                MediaItem ageLabel;
                (ageLabel = new MediaItem("")).append(GameEngine.texts[123]);
                // Age counts to endTime once it is set, otherwise to the current frame. There are
                // 86400000 ms in a day, so 200000000 ms is 2 days.
                int days;
                if (cat.endTime > 0L) {
                    days = (int) ((cat.endTime - cat.birthTime) / 86400000L);
                } else {
                    days = (int) ((Midlet.frameStart - cat.birthTime) / 86400000L);
                }
                ageLabel.append(new MediaItem(" " + days + " "));
                ageLabel.append(GameEngine.texts[124]);
                ageLabel.drawCentered(g, textX, (short) (rowY + rowGap));

                GameEngine.drawSoftKeys(g, -1, 8);
                return;
            }
            case 12:
                paintWorld(g);
                // The panel and title are placed so that the title and the exchange menu sit
                // centred on the screen together.
                GameEngine.drawPanel(g, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - (MediaItem.lineHeight << 2) - exchangeMenu.getContentHeight() >> 1, -1);
                GameEngine.texts[117].drawCentered(g, -199, (Config.screenHeight - exchangeMenu.getContentHeight() >> 1) - (MediaItem.lineHeight << 1));
                exchangeMenu.paint(g);
                GameEngine.drawSoftKeys(g, 7, 6);
                return;
            case 13:
                paintWorld(g);
                GameSync.render(g);
                return;
            // The survey prompt is laid out only the first time it is shown, with the same
            // two-pass layout as event messages. A negative centring offset falls back to 16
            // pixels below the menu top.
            case 15: {
                paintWorld(g);
                // A maxLineWidth of 0 means the text has not been laid out yet, so it is laid out
                // once and then reused on later frames.
                if (GameEngine.texts[268].maxLineWidth == 0) {
                    GameEngine.texts[268].layout(Config.screenWidth - GameEngine.itemWidth * 2 - MediaItem.spaceWidth - GameEngine.margin * 2, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight);
                    GameEngine.texts[268].layout(GameEngine.texts[268].maxLineWidth, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight);
                }
                short offsetY = (short) (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - GameEngine.texts[268].breakCount * MediaItem.lineStep >> 1);
                GameEngine.drawPanel(g, offsetY, -1);
                if (offsetY > 0) {
                    GameEngine.texts[268].draw(g, Config.screenWidth - GameEngine.texts[268].maxLineWidth >> 1, GameEngine.menuY + offsetY, true);
                } else {
                    GameEngine.texts[268].draw(g, Config.screenWidth - GameEngine.texts[268].maxLineWidth >> 1, GameEngine.menuY + 16, true);
                }
                GameEngine.drawSoftKeys(g, 9, 10);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Builds a score from pet stats, scales it by the cat's age and adds a tenth of each mini-game
     * record. The best score is updated before the cap, so it keeps a value above 1000000.
     * Example: stats 0 and 1 at 200000 give 800000, stat 4 at 300000 gives 700000, stats 8 and 9
     * at 500000 and 250000 give 800000, and stat 5 at 100000 gives 900000. The total of 3200000 /
     * 10000 is 320.
     */
    public static int computeScore() {
        score = 0;
        score += (2000000 - cat.pet.stats[0] - cat.pet.stats[1]) / 2;
        score += 1000000 - cat.pet.stats[4];
        score += (cat.pet.stats[8] * 6 / 10 + cat.pet.stats[9] * 4 / 10) * 2;
        score += 1000000 - cat.pet.stats[5];
        score /= 10000;

        int days;
        if (cat.endTime > 0L) {
            days = (int) ((cat.endTime - cat.birthTime) / 86400000L);
        } else {
            days = (int) ((Midlet.frameStart - cat.birthTime) / 86400000L);
        }

        // Continuing the example: an age of 2 days multiplies by 3 to give 960, and records of 500
        // and 300 add 50 and 30, for 1040.
        score *= 1 + days;
        score += MiniGame.topScore / 10;
        score += GameCore.highScore / 10;
        if (bestScore < score) {
            bestScore = score;
        }
        if (score > 1000000) {
            score = 1000000;
        }
        return score;
    }

    /**
     * Draws the tooltip text on a strip at the bottom centre: a left cap, middle tiles, and the
     * same cap mirrored with transform 2 on the right.
     */
    public static void paintTooltip(Graphics g) {
        if (tooltip != null) {
            short left = (short) (Config.screenWidth - tooltip.width >> 1);
            short top = (short) (Config.screenHeight - GameEngine.spriteSheet.getFrameHeight(5) - GameEngine.bottomMargin);
            GameEngine.spriteSheet.setFrame(5);
            GameEngine.spriteSheet.transform = 0;
            GameEngine.spriteSheet.setPosition((short) (left - GameEngine.spriteSheet.getFrameWidth(5)), top);
            GameEngine.spriteSheet.paint(g);
            GameEngine.spriteSheet.setFrame(6);
            GameEngine.spriteSheet.transform = 0;
            byte tileW = (byte) GameEngine.spriteSheet.getFrameWidth(6);
            // One more tile than the width needs, so the strip is never shorter than the text. For
            // example, width 50 with 8-pixel tiles gives 7 tiles, 56 pixels.
            byte tileCount = (byte) (tooltip.width / tileW + 1);

            for (byte tile = 0; tile < tileCount; ++tile) {
                GameEngine.spriteSheet.setPosition((short) (left + tile * tileW), top);
                GameEngine.spriteSheet.paint(g);
            }
            GameEngine.spriteSheet.setFrame(5);
            GameEngine.spriteSheet.transform = 2;
            GameEngine.spriteSheet.setPosition((short) (left + tileCount * tileW + GameEngine.spriteSheet.getFrameWidth(5)), top);
            GameEngine.spriteSheet.paint(g);
            // The text is centred within the tiles. In the example it sits (56 - 50) / 2 = 3
            // pixels in from the strip's left edge.
            tooltip.drawCentered(g, left + (tileCount * tileW - tooltip.width >> 1), top);
        }
    }

    /**
     * Draw order builds the layers: background objects (types 43, 59, 64), then resting objects,
     * then the cat, then objects in states 1 and 2. The cat is drawn before the objects
     * instead when activity is 56 or 57.
     */
    public static void paintWorld(Graphics g) {
        int i;
        PlaceableObject obj;
        camera.paint(g);
        // The cat is drawn only while it is within three tiles of the visible area horizontally.
        // Its x position is the tile times 32 plus offsetX/100, which suggests offsetX is kept in
        // hundredths of a pixel.
        if ((cat.state == 57 || cat.state == 56) &&
                cat.tileX * 32 + cat.offsetX / 100 >= camera.scrollX - 32 * 3 &&
                cat.tileX * 32 + cat.offsetX / 100 <= camera.scrollX + Config.screenWidth + 32 * 3) {
            cat.render(g);
        }
        // An object is drawn only if it overlaps the view horizontally and fits inside it
        // vertically. Each pass repeats this test.
        for (i = 0; i < objects.size(); i++) {
            if ((obj = (PlaceableObject) objects.elementAt(i)).right >= camera.scrollX && obj.left <= camera.scrollX + Config.screenWidth && obj.top >= camera.scrollY && obj.bottom <= camera.scrollY + Config.screenHeight) {
                if (obj.type == 43 || obj.type == 59 || obj.type == 64) {
                    obj.draw(g);
                }
            }
        }
        for (i = 0; i < objects.size(); i++) {
            if ((obj = (PlaceableObject) objects.elementAt(i)).right >= camera.scrollX && obj.left <= camera.scrollX + Config.screenWidth && obj.top >= camera.scrollY && obj.bottom <= camera.scrollY + Config.screenHeight) {
                if (obj.state != 1 && obj.state != 2 && obj.type != 43 && obj.type != 59 && obj.type != 64) {
                    obj.draw(g);
                }
            }
        }
        if (cat.state != 57 && cat.state != 56 &&
                cat.tileX * 32 + cat.offsetX / 100 >= camera.scrollX - 32 * 3 &&
                cat.tileX * 32 + cat.offsetX / 100 <= camera.scrollX + Config.screenWidth + 32 * 3) {
            cat.render(g);
        }
        // The selected object is left out of this pass. Only its text overlay is drawn, after
        // every other layer.
        for (i = 0; i < objects.size(); i++) {
            if ((obj = (PlaceableObject) objects.elementAt(i)).right >= camera.scrollX && obj.left <= camera.scrollX + Config.screenWidth && obj.top >= camera.scrollY && obj.bottom <= camera.scrollY + Config.screenHeight) {
                if (obj != selectedObject && (obj.state == 1 || obj.state == 2) && obj.type != 43 && obj.type != 59 && obj.type != 64) {
                    obj.draw(g);
                }
            }
        }
        if (selectedObject != null) {
            selectedObject.drawTextOverlay(g);
        }
    }

    /**
     * Draws a bar frame at x, with end caps from frame 11 (the right one mirrored) and middle
     * tiles from frame 12, then fills it with frame 13 + variant tiles in proportion to value.
     */
    private static void drawBar(Graphics g, short x, short y, byte value, byte variant) {
        // Leaves the same margin on both sides. For example, screen width 240, x 30, a cap 4 wide
        // and tiles 8 wide give (240 - 68) / 8 = 21 tiles.
        byte tileCount = (byte) ((Config.screenWidth - (x + GameEngine.spriteSheet.getFrameWidth(11) << 1)) / GameEngine.spriteSheet.getFrameWidth(12));
        short barY = (short) (y + (GameEngine.spriteSheet.getFrameHeight(12) >> 1));
        GameEngine.spriteSheet.setFrame(11);
        GameEngine.spriteSheet.transform = 0;
        GameEngine.spriteSheet.setPosition(x, barY);
        GameEngine.spriteSheet.paint(g);
        GameEngine.spriteSheet.setFrame(12);
        GameEngine.spriteSheet.transform = 0;
        byte tileW = (byte) GameEngine.spriteSheet.getFrameWidth(12);
        short tilesX = (short) (x + GameEngine.spriteSheet.getFrameWidth(11));

        for (byte tile = 0; tile < tileCount; ++tile) {
            GameEngine.spriteSheet.setPosition((short) (tilesX + tile * tileW), barY);
            GameEngine.spriteSheet.paint(g);
        }

        GameEngine.spriteSheet.setFrame(11);
        GameEngine.spriteSheet.transform = 2;
        short endX = (short) (tilesX + GameEngine.spriteSheet.getFrameWidth(11));
        GameEngine.spriteSheet.setPosition((short) (endX + tileCount * tileW), barY);
        GameEngine.spriteSheet.paint(g);
        GameEngine.spriteSheet.setFrame(13 + variant);
        GameEngine.spriteSheet.transform = 0;
        // The fill rounds down to whole tiles: value 75 over 21 tiles fills 15 tiles.
        byte filled = (byte) (tileCount * value / 100);
        byte fillW = (byte) GameEngine.spriteSheet.getFrameWidth(13 + variant);
        // The fill starts where the middle tiles start, just after the left cap.
        short fillX = (short) (endX - GameEngine.spriteSheet.getFrameWidth(11));

        for (byte tile = 0; tile < filled; ++tile) {
            GameEngine.spriteSheet.setPosition((short) (fillX + tile * fillW), barY);
            GameEngine.spriteSheet.paint(g);
        }
    }
}
