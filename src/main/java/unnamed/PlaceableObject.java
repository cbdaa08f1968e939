/*
 * Models one object in the room scene: its grid cell and sub-cell offset, its pixel bounds, its
 * sprite and animation, its per-type behaviour each frame, and the menus or prompts it can open.
 * The constructor derives bounds from sizeTable and clears or sets cells in Game.walls. loadSprite
 * then builds the sprite that update and draw rely on, and the shown call sites always run new,
 * loadSprite and add to Game.objects in that order. Each frame, update tests the cursor against
 * the bounds and reacts to KeyState; it may make the object Game.dialog and change the game state.
 * handleInput then drives that dialog (menu, radial menuItems or the buttons list), and drawMenu
 * paints it. The items vector holds per-type data in a shape that save and load read and write in
 * the same way.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// Represents a placeable scene object with frame sequences and state data
public final class PlaceableObject {
    // Sprite for the object
    public Sprite sprite = null;

    // Object type
    public byte type = 0;

    // Per-type frame data passed to the sprite
    public static short[][][] frameRects = new short[66][][];
    /**
     * Both tables are indexed by object type. loadSprite passes a type's entries to Sprite only
     * when both are non-null; otherwise the whole image becomes a single frame. The category
     * previews in handleInput index these tables with type n and spriteNames with n-1.
     */
    public static short[][][][] frameData = new short[66][][][];

    // Frame timing for animation
    private long lastTick = 0;

    // Last movement timestamp
    public long lastMove = Midlet.frameStart;

    // Image name per type (indexed by type - 1)
    public static final String[] spriteNames = {"sofa", "pot", "chest_cupboard_kitchen", "table", "chandelier",
            "aq", "glasses", "phone", "candle", "picture", "birdcage", "books",
            "sofa", "clock", "kashpo", "lamp", "chest_cupboard_kitchen", "cat_statue", "owl", "fridge",
            "chest_cupboard_kitchen", "range", "kettle", "cupping-glass", "whiskey", "bowl", "toilet",
            "tray", "ball", "bath", "sweet", "bear", "traces", "claws-sharpener", "clew", "comb", "feed",
            "fly", "chandelier", "mouse", "photo", "pot-blue", "puddle", "sausage", "shampoo", "shelf",
            "sticker", "bench_1", "bench_2", "bench_3", "stuff", "valerian", "vitamin", "spray", "wurst",
            "shred-big", "shred-small", "handle", "mass", "player", "pig", "hare", "helicopter", "trash", "magnet"};

    // Object sizes in cells
    public static final byte[][] sizeTable = {
            {0, 0}, {8, 5}, {2, 3}, {4, 5}, {6, 4}, {4, 3}, {2, 2}, {2, 1}, {2, 2}, {1, 1},
            {3, 3}, {2, 4}, {2, 2}, {6, 5}, {1, 2}, {2, 4}, {1, 3}, {4, 8}, {1, 3}, {2, 2}, {4, 8}, {4, 5}, {4, 5},
            {2, 2}, {1, 2}, {1, 4}, {2, 1}, {4, 5}, {4, 1}, {1, 1}, {6, 4}, {0, 0}, {2, 2}, {1, 1}, {2, 3}, {1, 1}, {2, 1},
            {2, 2}, {1, 1}, {4, 2}, {2, 1}, {2, 2}, {2, 3}, {2, 1}, {2, 1}, {1, 2}, {6, 3}, {1, 1}, {4, 2}, {4, 2}, {4, 2},
            {2, 3}, {1, 2}, {1, 2}, {1, 2}, {2, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 1}, {2, 2}, {1, 1}, {2, 2}, {3, 1}, {1, 1}, {1, 1}
    };

    // Cell coordinates
    public short cellX = 0;
    /**
     * Row index of the object's lowest covered row. Rows above it have smaller values, so an
     * object h cells tall covers rows cellY-h+1 through cellY, and the wall loops in the
     * constructor count k down from cellY.
     */
    public short cellY = 0;

    // Sub-cell offset in hundredths
    public int offsetX = 0;
    /**
     * Offsets are in hundredths of a pixel. When a moving case's offset reaches +3200 or -3200 (32
     * px), that case folds it into one cell step on cellX or cellY. Drawing and bounds add
     * offset/100 to cell*32.
     */
    public int offsetY = 0;
    /**
     * The flying types 38 and 63 hold their goal here in world pixels, and (0,0) means none has
     * been picked yet. Type 40 stores a column number in targetX instead.
     */
    public short targetX = 0;
    public short targetY = 0;
    /**
     * Signed velocity, and each case scales it differently. Type 5 adds dt*speed/8 to offsetX.
     * Type 40 and types 29/35/61 add dt*speed/4 to offsetY while falling and dt/10*speed to
     * offsetX while rolling, with dt in milliseconds.
     */
    public short speed = 0;

    // Bounds in pixels
    public int left;
    /**
     * left/right span the sizeTable width times 32 px. The moving types recompute all four bounds
     * at the end of their update case, each with its own shift from the cell corner.
     */
    public int top;
    public int right;
    /**
     * top is the larger y and bottom = top - height * 32. update tests the cursor with cursorY <=
     * top and cursorY >= bottom.
     */
    public int bottom;

    // Saved cursor position when menu opens
    private int savedX;
    /**
     * Restored to Game.cursorX/cursorY when the radial menu or item selection closes, since that
     * menu moves the cursor onto its entries.
     */
    private int savedY;

    // Active menu and navigation state
    public Menu menu = null;
    /**
     * Radial entries built by initMenu, present only for types 8 and 26. menuIndex picks one and
     * wraps around at both ends in handleInput.
     */
    private Vector menuItems = null;
    private byte menuIndex;

    // Entries of the opened category
    private Vector buttons = null;
    /**
     * Focused entry in buttons. handleInput wraps it from 0 to size-1 and back, and it is reset to
     * 0 whenever a category list is built.
     */
    private byte buttonIndex;

    // Clamped menu position
    public int clampedX;
    /**
     * Set by initMenu from the cursor, with x clamped to 64..2304 (72<<5) and y to 64..352
     * (11<<5). The radial entries are placed around this point. Example: a cursor at (30, 400)
     * gives (64, 352).
     */
    public int clampedY;

    // Per-object data: contained items, timestamps or frame indices
    public Vector items = new Vector();
    /**
     * Set while a price prompt is pending (types 27, 28, 56, 57) or while type 26 is choosing an
     * item from the inventory. Buying, cancelling and closing clear it again.
     */
    public boolean active = false;
    /**
     * While true, drawMenu (when buttons is set) and drawTextOverlay paint text instead of the
     * entry list.
     */
    public boolean showingText = false;
    public MediaItem text = null;
    /**
     * textLine1 and textLine2 are passed by drawText as the two soft key arguments of
     * GameEngine.drawSoftKeys. Each prompt sets them together with text.
     */
    public byte textLine1 = -1;
    public byte textLine2 = -1;

    // Interaction state machine
    public byte state = 0;
    /**
     * Starts at -1. It is 30 for types 29, 35, 40 and 61 and 5 for type 45; load then overwrites
     * it with the saved byte. Types 29/35/40/61 are replaced by a type 64 object once it is zero
     * or less in state 0. Type 45 loses one per use through type 30 and is removed at zero.
     */
    public byte durability = -1;

    // Constructor initializes position, collision and special states
    public PlaceableObject(byte type, short x, short y) {
        this.type = type;
        cellX = x;
        cellY = y;
        // Example: type 1 (size 8x5) at cell (10,9) gives left 320, top 320, right 576 and bottom
        // 160.
        left = cellX * 32;
        top = (1 + cellY) * 32;
        right = left + sizeTable[type][0] * 32;
        bottom = top - sizeTable[type][1] * 32;
        // For these five types the covered block (columns cellX..cellX+w-1, rows cellY down to
        // cellY-h+1) is cleared in Game.walls. When cellX > 1 and the width is non-zero, the
        // column just left of the block is cleared too.
        if (type == 3 || type == 26 || type == 28 || type == 32 || type == 62) {
            if (this.cellX > 1 && sizeTable[type][0] > 0) {
                for (byte k = (byte) cellY; k > this.cellY - sizeTable[type][1]; k--) {
                    Game.walls[k][this.cellX - 1] = false;
                }
            }
            for (byte i = (byte) cellX; i < this.cellX + sizeTable[type][0]; i++)
                for (byte k = (byte) cellY; k > this.cellY - sizeTable[type][1]; k--)
                    Game.walls[k][i] = false;
        }
        // The switch runs after the clearing, so a cell it sets inside a cleared block still ends
        // up true. Type 28, for example, clears row cellY across four columns and then sets
        // [cellY][cellX+1].
        switch (type) {
            case 1:
                // Type 1 is 8 wide and 5 tall, so row cellY-5 is the row just above its block. The
                // loop marks columns cellX+2 to cellX+5. Example: cellX 10 marks columns 12..15.
                for (byte i = (byte) (cellX + 2); i < cellX + sizeTable[type][0] - 2; i++)
                    Game.walls[cellY - 5][i] = true;
                Game.walls[cellY - 2][cellX + 2] = true;
                Game.walls[cellY - 2][cellX + 3] = true;
                Game.walls[cellY - 2][cellX + 4] = true;
                Game.walls[cellY - 2][cellX + 5] = true;
                break;
            case 3:
                // Type 3 is 5 rows tall, so this marks three cells in the row directly above its
                // block.
                Game.walls[cellY - sizeTable[type][1]][cellX] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 1] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 2] = true;
                break;
            case 4:
                Game.walls[cellY - 3][cellX] = true;
                Game.walls[cellY - 3][cellX + 1] = true;
                Game.walls[cellY - 3][cellX + 2] = true;
                Game.walls[cellY - 3][cellX + 3] = true;
                Game.walls[cellY - 3][cellX + 4] = true;
                break;
            case 6:
                Game.walls[cellY - 2][cellX] = true;
                break;
            case 13:
                Game.walls[cellY - 2][cellX + 2] = true;
                break;
            case 17:
                Game.walls[cellY - sizeTable[type][1]][cellX] = true;
                break;
            case 21:
                Game.walls[cellY - sizeTable[type][1]][cellX] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 1] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 2] = true;
                break;
            case 22:
                Game.walls[cellY - sizeTable[type][1]][cellX] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 1] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 2] = true;
                Game.walls[cellY - sizeTable[type][1]][cellX + 3] = true;
                break;
            case 5:
                // This cell is marked only when the object stands at column 6.
                if (cellX == 6) Game.walls[cellY - 1][cellX + 1] = true;
                break;
            case 27:
                Game.walls[cellY - 2][cellX + 1] = true;
                break;
            case 28:
                Game.walls[cellY][cellX + 1] = true;
                break;
            case 30:
                Game.walls[cellY - 2][cellX + 3] = true;
                Game.walls[cellY - 3][cellX + 4] = true;
                break;
            case 48:
            case 49:
            case 50:
                Game.walls[cellY][cellX + 1] = true;
                Game.walls[cellY - 1][cellX + 1] = true;
                break;
        }
        // Only these types and type 45 get a durability; every other type keeps -1 until load
        // overwrites it.
        if (type == 29 || type == 40 || type == 35 || type == 61) {
            durability = 30;
        }
        if (type == 45) {
            durability = 5;
        }
    }

    // Loads the image and sets up the frame sequence for this type
    public final void loadSprite() {
        // spriteNames is indexed by type-1, so the type must be 1..65. The image comes from
        // ImageCache.getCachedImage.
        Image image = ImageCache.getCachedImage(spriteNames[type - 1]);
        // A sprite that already exists only gets the new image and keeps its sequence, frame and
        // frameWidth. The per-type setup below runs only when the sprite is first built.
        if (sprite != null) {
            sprite.image = image;
        } else {
            if (image != null) {
                if (frameRects[type] != null && frameData[type] != null) {
                    sprite = new Sprite(image, frameRects[type], frameData[type]);
                } else {
                    // Without frame tables the whole image is one frame. The anchor sits at its
                    // bottom-left, so the y passed to setPosition in draw, (cellY+1)*32, is the
                    // object's bottom edge.
                    sprite = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                    sprite.setAnchor((short) 0, (short) image.getHeight());
                }
            }
            // Several types set frameWidth to a frame's width times two, and draw uses frameWidth
            // as the x offset of the mirrored second copy. Types 7, 19 and 48-50 are also drawn
            // mirrored, but they are not in this switch and keep the sprite's own frameWidth.
            switch (type) {
                case 1:
                    sprite.setSequence(new short[]{0, 1});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(0) * 2);
                    break;
                case 2:
                    sprite.setSequence(new short[]{0, 1, 2, 3, 4});
                    sprite.setFrame(0);
                    break;
                case 3:
                    sprite.setSequence(new short[]{0, 1, 2});
                    sprite.setFrame(1);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(1) * 2);
                    break;
                case 4:
                    sprite.setSequence(new short[]{0});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(0) * 2);
                    break;
                case 5:
                    sprite.setSequence(new short[]{0, 1});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(0) * 2);
                    break;
                case 20:
                case 27:
                    sprite.setSequence(new short[]{0});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(0) * 2);
                    break;
                case 34:
                    sprite.setSequence(new short[]{0});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(0) * 2);
                    break;
                case 22:
                    sprite.setSequence(new short[]{0});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(0) * 2);
                    break;
                case 21:
                    // Each index appears twice, so update's 83 ms stepping shows each frame for
                    // about 166 ms. frameWidth comes from frame 4 rather than frame 0.
                    sprite.setSequence(new short[]{3, 3, 4, 4, 0, 0});
                    sprite.setFrame(0);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(4) * 2);
                    break;
                case 29:
                case 35:
                case 16:
                    sprite.setSequence(new short[]{0, 0, 1, 1, 2, 2});
                    sprite.setFrame(0);
                    break;
                case 13:
                    sprite.setSequence(new short[]{0, 1});
                    sprite.setFrame(1);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(1) * 2);
                    break;
                case 17:
                    sprite.setSequence(new short[]{0, 1, 2});
                    sprite.setFrame(2);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(2) * 2);
                    break;
                case 9:
                    sprite.setSequence(new short[]{0, 0, 1, 1});
                    sprite.setFrame(0);
                    break;
                case 64:
                    sprite.setSequence(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
                    sprite.setFrame(0);
                    break;
                case 11:
                    // update replaces this sequence with {0} once items is non-empty.
                    sprite.setSequence(new short[]{1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1, 5, 5, 6, 6, 7, 7, 6, 6, 5, 5, 1, 1, 8, 8, 1, 1, 11, 12, 1, 10, 9, 1, 1, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9});
                    sprite.setFrame(0);
                    break;
                case 38:
                case 40:
                case 61:
                    sprite.setSequence(new short[]{0, 1});
                    sprite.setFrame(0);
                    break;
                case 39:
                    sprite.setSequence(new short[]{0, 1});
                    sprite.setFrame(1);
                    sprite.frameWidth = (short) (sprite.getFrameWidth(1) * 2);
                    break;
                case 33:
                    sprite.setSequence(new short[]{0, 1, 2, 3});
                    // nextInt()%4 lies in -3..3, so after Math.abs the frame is 0..3. It is kept
                    // in items as a Byte so that save writes it and update re-applies it every
                    // frame.
                    byte x = (byte) Math.abs(Game.random.nextInt() % 4);
                    items.addElement(new Byte(x));
                    sprite.setFrame(x);
                    break;
                case 63:
                    sprite.setSequence(new short[]{0});
                    break;
                case 30:
                    // nextInt()%2 is 0 for even values and ±1 for odd ones, so each sprite picks
                    // either the still frame 0 or a 42-step sequence that runs 1..22 and back down
                    // to 2.
                    if (Game.random.nextInt() % 2 == 0) {
                        sprite.setSequence(new short[]{0});
                    } else {
                        sprite.setSequence(new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2});
                    }
                    sprite.setFrame(0);
                    break;
                case 28:
                    sprite.setSequence(new short[]{0, 1, 2});
                    break;
                case 65:
                    // Square frames sized by the image height
                    sprite = new Sprite(image, (short) image.getHeight(), (short) image.getHeight());
                    sprite.setAnchor((short) 0, (short) image.getHeight());
                    sprite.setSequence(new short[]{0, 1, 2, 3, 4});
                    if (items.size() != 0) {
                        sprite.setFrame(((Byte) items.elementAt(0)).byteValue());
                    }
                    break;
                case 60:
                    sprite.setSequence(new short[]{0});
                    break;
            }
        }
    }

    // Update animation, physics and collision for this object
    public final void update() {
        // true only when Game.inView is false and the cursor lies inside left..right and
        // bottom..top, edges included. The interactive cases below combine it with Game.inputReady
        // before reading KeyState.
        boolean visible = !Game.inView && Game.cursorX >= left &&
                Game.cursorX <= right && Game.cursorY <= top && Game.cursorY >= bottom;
        switch (type) {
            case 2: {
                // Advances one frame per week since placement
                if (items.size() == 0) {
                    // On the first update after placement the current time is stamped. A loaded
                    // object already has its saved timestamp here, because load restores it for
                    // type 2.
                    items.addElement(new Long(Midlet.frameStart));
                }
                // 86400000 ms is one day, and more than 7, 14, 21 or 28 whole days give frames 1,
                // 2, 3 or 4. Example: 15 days is more than 14 but not more than 21, so the frame
                // is 2.
                long placed = ((Long) items.elementAt(0)).longValue();
                if ((Midlet.frameStart - placed) / 86400000L > 28L) {
                    sprite.setFrame(4);
                } else if ((Midlet.frameStart - placed) / 86400000L > 21L) {
                    sprite.setFrame(3);
                } else if ((Midlet.frameStart - placed) / 86400000L > 14L) {
                    sprite.setFrame(2);
                } else if ((Midlet.frameStart - placed) / 86400000L > 7L) {
                    sprite.setFrame(1);
                } else {
                    sprite.setFrame(0);
                }
                break;
            }
            case 9:
            case 16:
            case 21:
                // The 83 ms gate steps about twelve frames per second. lastTick is also moved by
                // shiftTime, so time covered by a shift is not counted here.
                if (Midlet.frameStart - lastTick > 83) {
                    sprite.nextFrame();
                    lastTick = Midlet.frameStart;
                }
                break;
            case 63:
                // Activation happens only while items is empty. A select while the cat is in state
                // 0 sets cat state 48, stores the start time in items and sets state 0. Otherwise
                // the tooltip shows, including when select is pressed in any other cat state.
                if (Game.inputReady && visible && items.size() == 0) {
                    if (KeyState.select && Game.cat.state == 0) {
                        KeyState.reset();
                        Game.cat.setState((byte) 48);
                        items.addElement(new Long(Midlet.frameStart));
                        state = 0;
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[146];
                    }
                }
                if (state == 1 && items.size() != 0) {
                    // Rises 32 hundredths per whole 8 ms elapsed, and the remainder is dropped
                    // because lastMove is reset. Example: dt 20 ms moves 2*32 = 64 hundredths.
                    // Each -3200 moves one row up, and reaching row 7 switches to state 3.
                    offsetY -= (Midlet.frameStart - lastMove) / 8 * 32;
                    lastMove = Midlet.frameStart;
                    if (offsetY / 100 <= -32) {
                        offsetY += 3200;
                        cellY--;
                        if (cellY == 7) {
                            state = 3;
                        }
                    }
                } else if (state == 3) {
                    // This local shadows the field and holds the start time stored on activation.
                    // After 17.5 s the cat moves from state 49 to 50, and after 20 s the object
                    // switches to state 2 with its closing sequence.
                    long lastTick = ((Long) items.elementAt(0)).longValue();
                    if (Midlet.frameStart - lastTick > 17500 && Game.cat.state == 49) {
                        Game.cat.setState((byte) 50);
                    }
                    if (Midlet.frameStart - lastTick < 20000) {
                        // A new goal is picked when none is set or when it lies within 8 px on
                        // both axes. Because nextInt()%n can be negative here, x falls in 641..895
                        // and y in 129..319. The else branch therefore always has a distance sum
                        // above zero to divide by.
                        if ((targetX == 0 && targetY == 0) || (Math.abs(targetX - cellX * 32 - offsetX / 100) < 8 &&
                                Math.abs(targetY - cellY * 32 - offsetY / 100) < 8)) {
                            targetX = (short) (768 + Game.random.nextInt() % 128);
                            targetY = (short) (224 + Game.random.nextInt() % 96);
                        } else {
                            int x = Math.abs(targetX - cellX * 32 - offsetX / 100);
                            int y = Math.abs(targetY - cellY * 32 - offsetY / 100);
                            // The step is split between the axes in percent. Example: dx 30 and dy
                            // 10 give shareX 75 and shareY 25. Each axis then moves
                            // share*dt/100*16/3 hundredths, about 5.3 hundredths per ms in total.
                            int shareX = (x * 100) / (x + y);
                            int shareY = (y * 100) / (x + y);
                            if (targetX - cellX * 32 - offsetX / 100 > 0) {
                                // transform 0 draws normally and 2 mirrored, so the sprite faces
                                // the direction of horizontal travel.
                                sprite.transform = 0;
                                offsetX = (short) (offsetX + shareX * (Midlet.frameStart - lastMove) / 100 * 16 / 3);
                            } else {
                                sprite.transform = 2;
                                offsetX = (short) (offsetX - shareX * (Midlet.frameStart - lastMove) / 100 * 16 / 3);
                            }
                            if (targetY - cellY * 32 - offsetY / 100 > 0) {
                                offsetY = (short) (offsetY + shareY * (Midlet.frameStart - lastMove) / 100 * 16 / 3);
                            } else {
                                offsetY = (short) (offsetY - shareY * (Midlet.frameStart - lastMove) / 100 * 16 / 3);
                            }
                            lastMove = Midlet.frameStart;
                            // At most one cell step is folded per axis per update, so each axis
                            // keeps |offset| below 3200 as long as a single step stays under 32
                            // px.
                            if (offsetX / 100 >= 32) {
                                offsetX -= 3200;
                                cellX++;
                            } else if (offsetX / 100 <= -32) {
                                offsetX += 3200;
                                cellX--;
                            }
                            if (offsetY / 100 >= 32) {
                                offsetY -= 3200;
                                cellY++;
                            } else if (offsetY / 100 <= -32) {
                                offsetY += 3200;
                                cellY--;
                            }
                        }
                    } else {
                        state = 2;
                        sprite.setSequence(new short[]{5, 6, 6, 7, 0, 1, 0, 1, 10, 8, 8, 9, 2, 3, 4, 11});
                    }
                }
                // In state 2 the object is removed once the last frame of the closing sequence has
                // been shown for one tick. The looping sound stops, cat state 33 is set, and the
                // return skips the bounds update below for the removed object.
                if (Midlet.frameStart - lastTick > 83) {
                    if (state == 2 && sprite.frameIndex == sprite.sequence.length - 1) {
                        GameEngine.soundPlayer.stopPlayer();
                        GameEngine.objectSoundLooping = false;
                        Game.removeObject(this);
                        Game.cat.setState((byte) 33);
                        return;
                    }
                    sprite.nextFrame();
                    lastTick = Midlet.frameStart;
                }
                // The bounds start two cells left of cellX and move with the sub-cell offset, so
                // the cursor test follows the moving sprite.
                left = (cellX - 2) * 32 + offsetX / 100;
                top = (1 + cellY) * 32 + offsetY / 100;
                right = left + sizeTable[type][0] * 32;
                bottom = top - sizeTable[type][1] * 32;
                break;
            case 26: {
                boolean food = false;
                boolean treat = false;
                boolean liquid = false;
                byte i = 0;
                // The contents are classified by Item.type: 1-7 count as food, 20-23 as treat and
                // 10-12 as liquid. Other types, such as 30 and 31, set no flag.
                while (i < items.size()) {
                    Item item = (Item) items.elementAt(i);
                    if (item.type != 1 && item.type != 2 && item.type != 3 && item.type != 4 && item.type != 5 && item.type != 7 && item.type != 6) {
                        if (item.type != 20 && item.type != 21 && item.type != 23 && item.type != 22) {
                            if (item.type == 11 || item.type == 12 || item.type == 10) {
                                liquid = true;
                            }
                        } else {
                            treat = true;
                        }
                    } else {
                        food = true;
                    }
                    i++;
                }
                // The frame is 0 when empty, 1 for food, 2 for liquid, 3 for food and liquid, 4
                // for treat and 5 for treat and liquid. Combinations that contain both food and
                // treat match no branch and keep the current frame.
                if (!food && !treat && !liquid) {
                    sprite.setFrame(0);
                } else if (food && !treat && !liquid) {
                    sprite.setFrame(1);
                } else if (!food && !treat && liquid) {
                    sprite.setFrame(2);
                } else if (food && !treat && liquid) {
                    sprite.setFrame(3);
                } else if (!food && treat && !liquid) {
                    sprite.setFrame(4);
                } else if (!food && treat && liquid) {
                    sprite.setFrame(5);
                }
                // This opens only while the cat's animation is neither SEQUENCE_A nor SEQUENCE_B.
                // Select makes this object Game.dialog, stamps stateTime, builds the radial
                // entries with initMenu and enters state 3, where handleInput takes over.
                if (Game.inputReady && visible && (Game.cat.animation.sequence != GameState.SEQUENCE_A) && (Game.cat.animation.sequence != GameState.SEQUENCE_B)) {
                    if (KeyState.select) {
                        KeyState.reset();
                        Game.dialog = this;
                        Game.stateTime = Midlet.frameStart;
                        initMenu();
                        Game.changeState((byte) 3);
                    } else {
                        Game.cursorSprite.setFrame(2);
                        Game.tooltip = GameEngine.texts[135];
                    }
                }
                break;
            }
            case 27: {
                // This works as a two-step paid action. While empty, the first select shows a
                // price text and sets active and Game.selectedObject. While active, select buys
                // and back cancels. Nothing reacts while the cat is in state 3.
                if (Game.inputReady && visible && Game.cat.state != 3) {
                    Item contents = null;
                    if (items.size() > 0) {
                        contents = (Item) items.elementAt(0);
                    }
                    if (active) {
                        // Item 80 is created only to read its cooldown field, which is the amount
                        // charged and shown as the price.
                        Item service = Item.create((byte) 80);
                        if (KeyState.select) {
                            KeyState.reset();
                            // When coins would go negative, the purchase message is shown and
                            // nothing else changes. Example: 40 coins and a price of 50 show the
                            // message.
                            if (GameEngine.coins - service.cooldown < 0) {
                                GameEngine.showPurchaseMessage(service.cooldown);
                            } else {
                                GameEngine.coins -= service.cooldown;
                                // The contents become the single item 80 and every type 38 object
                                // is removed. Because items is no longer empty, the spawn check at
                                // the end of this case stops adding new ones.
                                items.removeAllElements();
                                items.addElement(service);
                                Game.removeObjectsOfType((byte) 38);
                                GameController.saveRecords(false);
                                GameEngine.messageLabel = GameEngine.texts[111];
                                GameEngine.setScreen((byte) 14, null);
                                active = false;
                                showingText = false;
                                // The same four steps close the prompt on both buy and cancel.
                                // Game.applyElapsedTime runs before selectedObject is released.
                                Game.applyElapsedTime();
                                Game.selectedObject = null;
                            }
                        }
                        if (KeyState.back) {
                            KeyState.reset();
                            active = false;
                            showingText = false;
                            Game.applyElapsedTime();
                            Game.selectedObject = null;
                        }
                    } else if (contents == null) {
                        if (KeyState.select) {
                            KeyState.reset();
                            text = new MediaItem("");
                            text.append(GameEngine.texts[144]);
                            text.append(new MediaItem(" " + GameEngine.formatPoints(Item.create((byte) 80).cooldown)));
                            textLine1 = 9;
                            textLine2 = 10;
                            showingText = true;
                            active = true;
                            Game.stateTime = Midlet.frameStart;
                            Game.selectedObject = this;
                        } else {
                            Game.cursorSprite.setFrame(5);
                            Game.tooltip = GameEngine.texts[141];
                        }
                    }
                }
                // Flies appear while it is not cleaned
                if (items.size() == 0 && Game.findObject((byte) 38) == null) {
                    // A type 38 object is added only when none exists, so this path keeps at most
                    // one at a time. It starts at cell (64,9) and picks its own goal in its first
                    // update.
                    PlaceableObject fly = new PlaceableObject((byte) 38, (short) 64, (short) 9);
                    fly.loadSprite();
                    Game.objects.addElement(fly);
                }
                break;
            }
            case 28: {
                // This uses the same prompt pattern as type 27, but with item 79. It responds only
                // when the contents are empty or hold 6 or fewer, and not while the cat is in
                // state 16.
                if (Game.inputReady && visible && Game.cat.state != 16) {
                    Item contents = null;
                    if (items.size() > 0) {
                        contents = (Item) items.elementAt(0);
                    }
                    if (active) {
                        if (KeyState.select) {
                            KeyState.reset();
                            Item refill = Item.create((byte) 79);
                            if (GameEngine.coins - refill.cooldown < 0) {
                                GameEngine.showPurchaseMessage(refill.cooldown);
                            } else {
                                // Buying charges once, adds an inventory stack of two item 79 and
                                // sets the contents to a fresh item 79. A type 51 object is placed
                                // at (73,11) if none exists yet.
                                GameEngine.coins -= refill.cooldown;
                                Item stock = Item.create((byte) 79);
                                stock.amount = 2;
                                Game.inventory.addElement(stock);
                                items.removeAllElements();
                                items.addElement(Item.create((byte) 79));
                                if (Game.findObject((byte) 51) == null) {
                                    PlaceableObject extra = new PlaceableObject((byte) 51, (short) 73, (short) 11);
                                    extra.loadSprite();
                                    Game.objects.addElement(extra);
                                }
                                GameController.saveRecords(false);
                                GameEngine.messageLabel = GameEngine.texts[111];
                                GameEngine.setScreen((byte) 14, null);
                                active = false;
                                showingText = false;
                                Game.applyElapsedTime();
                                Game.selectedObject = null;
                            }
                        }
                        if (KeyState.back) {
                            KeyState.reset();
                            active = false;
                            showingText = false;
                            Game.applyElapsedTime();
                            Game.selectedObject = null;
                        }
                    } else if (contents == null || contents.amount <= 6) {
                        if (KeyState.select) {
                            KeyState.reset();
                            // When the inventory already holds item 79, no coins are charged. The
                            // stack loses one, or it is removed together with all type 51 objects
                            // when it was the last, and the contents become a fresh item 79. With
                            // none held, the price prompt opens instead.
                            if (Game.countItems((byte) 79) > 0) {
                                for (byte k = 0; k < Game.inventory.size(); k++) {
                                    Item owned = (Item) Game.inventory.elementAt(k);
                                    if (owned.type == 79) {
                                        if (owned.amount > 1) {
                                            owned.amount--;
                                        } else {
                                            Game.inventory.removeElementAt(k);
                                            Game.removeObjectsOfType((byte) 51);
                                        }
                                        items.removeAllElements();
                                        items.addElement(Item.create((byte) 79));
                                    }
                                }
                            } else {
                                text = new MediaItem("");
                                text.append(GameEngine.texts[143]);
                                text.append(new MediaItem(" " + GameEngine.formatPoints(Item.create((byte) 79).cooldown)));
                                textLine1 = 9;
                                textLine2 = 10;
                                showingText = true;
                                active = true;
                                Game.stateTime = Midlet.frameStart;
                                Game.selectedObject = this;
                            }
                        } else {
                            Game.cursorSprite.setFrame(5);
                            Game.tooltip = GameEngine.texts[142];
                        }
                    }
                }
                // The frame is 2 when empty, 0 when the contained amount is above 6 and 1
                // otherwise. The same threshold of 6 decides above when a refill is offered.
                if (items.size() == 0) {
                    sprite.setFrame(2);
                } else if (((Item) items.elementAt(0)).amount > 6) {
                    sprite.setFrame(0);
                } else {
                    sprite.setFrame(1);
                }
                break;
            }
            case 11:
                // Once items is non-empty (save and load treat it as a timestamp for type 11), the
                // sequence is set to {0} on every update. handleInput refuses item 47 while the
                // existing type 11 has empty items.
                if (items.size() > 0) {
                    sprite.setSequence(new short[]{0});
                }
                if (Midlet.frameStart - lastTick > 83) {
                    sprite.nextFrame();
                    lastTick = Midlet.frameStart;
                }
                break;
            case 5:
                // Runs only in state 3 with a start time in items. Outside that state the object
                // stays still.
                if (state == 3 && items.size() > 0) {
                    long lastTick = ((Long) items.elementAt(0)).longValue();
                    // The swing stops after 15 s, but only when it is near the centre (|offsetX|
                    // of 32 hundredths or less). Offset, state and items are then reset.
                    if (Midlet.frameStart - lastTick > 15000 && Math.abs(offsetX) <= 32) {
                        offsetX = 0;
                        state = 0;
                        items.removeAllElements();
                    } else {
                        // offsetX moves speed/8 hundredths per ms, and offsetY = -|offsetX|/2
                        // lifts the object as it swings out. Example: offsetX 1000 gives offsetY
                        // -500. speed flips sign at ±16 px (1600 hundredths).
                        offsetX += (Midlet.frameStart - lastMove) * speed / 8;
                        offsetY = -(Math.abs(offsetX) >> 1);
                        lastMove = Midlet.frameStart;
                        if (speed > 0 && offsetX / 100 >= 16) {
                            speed = (short) -speed;
                        } else if (speed < 0 && offsetX / 100 <= -16) {
                            speed = (short) -speed;
                        }
                    }
                }
                break;
            case 60:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        // Only a select while idle (items empty) starts it: the start time goes
                        // into items and the 14-step sequence begins.
                        if (items.size() == 0) {
                            items.addElement(new Long(Midlet.frameStart));
                            sprite.setSequence(new short[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7});
                        }
                    } else if (items.size() == 0) {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[138];
                    }
                }
                if (items.size() != 0 && Game.cat.state == 0) {
                    // Math.abs is taken before %, so x is 0..3, and Integer.MIN_VALUE gives 0 as
                    // well. A new cat state is chosen only while the cat is in state 0.
                    byte x = (byte) (Math.abs(Game.random.nextInt()) % 4);
                    if (x == 0) {
                        Game.cat.setState((byte) 42);
                    } else if (x == 1) {
                        Game.cat.setState((byte) 41);
                    } else if (x == 2) {
                        Game.cat.setState((byte) 39);
                    } else {
                        Game.cat.setState((byte) 40);
                    }
                }
                // The 60 s end is checked only while the cat is in none of the listed states, so
                // an ongoing cat reaction postpones the reset to the still frame.
                if (items.size() != 0 && (Game.cat.state != 42) && (Game.cat.state != 41) && (Game.cat.state != 40) && (Game.cat.state != 39) && (Game.cat.state != 44) && (Game.cat.state != 44) && (Game.cat.state != 45) && (Game.cat.state != 43)) {
                    Long lastTick = (Long) items.elementAt(0);
                    if (Midlet.frameStart - lastTick.longValue() > 60000) {
                        items.removeAllElements();
                        sprite.setSequence(new short[]{0});
                    }
                }
                if (Midlet.frameStart - lastTick > 83) {
                    sprite.nextFrame();
                    lastTick = Midlet.frameStart;
                }
                break;
            case 65:
                // The frame index stored in items is applied on every update.
                if (items.size() != 0) {
                    sprite.setFrame(((Byte) items.elementAt(0)).byteValue());
                }
                break;
            case 33:
                if (items.size() != 0) {
                    byte frame = ((Byte) items.elementAt(0)).byteValue();
                    sprite.setFrame(frame);
                }
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        // Before removal, Game.traceCellUsed is cleared for every entry of
                        // Game.traceCells whose cell equals this object's cell.
                        for (byte i = 0; i < Game.traceCells.length; i++) {
                            if (Game.traceCells[i][0] == cellX &&
                                    Game.traceCells[i][1] == cellY) {
                                Game.traceCellUsed[i] = false;
                            }
                        }
                        Game.removeObject(this);
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[136];
                    }
                }
                break;
            case 30:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        // This works only when the cat is in state 0 or 6. Without a type 45
                        // object, event 15 is added. With one, and the cat facing left or standing
                        // at tileX 60 or more, that object loses one durability, all type 45
                        // objects are removed at zero, and cat state 17 is set.
                        if (Game.cat.state == 0 || Game.cat.state == 6) {
                            PlaceableObject shampoo = Game.findObject((byte) 45);
                            if (shampoo == null) {
                                Game.addEvent((short) 15);
                            } else if (Game.cat.isLeftFacing || Game.cat.tileX >= 60) {
                                shampoo.durability--;
                                if (shampoo.durability <= 0) {
                                    Game.removeObjectsOfType((byte) 45);
                                }
                                Game.cat.setState((byte) 17);
                            }
                        }
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[146];
                    }
                }
                if (Midlet.frameStart - lastTick > 83) {
                    sprite.nextFrame();
                    lastTick = Midlet.frameStart;
                }
                break;
            case 36:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        Game.dialog = this;
                        // Game.dragging hides this object in draw while it is carried.
                        Game.dragging = true;
                        // Clearing inputReady disables the inputReady checks in the later updates
                        // until something sets it again.
                        Game.inputReady = false;
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[147];
                    }
                }
                break;
            case 54:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        if (Game.cat.state == 0 || Game.cat.state == 6) {
                            // Removes every type 54 object, this one included, and sets cat state
                            // 19. This happens only while the cat is in state 0 or 6.
                            Game.removeObjectsOfType((byte) 54);
                            Game.cat.setState((byte) 19);
                        }
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[147];
                    }
                }
                break;
            case 56:
            case 57:
                if (Game.inputReady && visible) {
                    if (active) {
                        if (KeyState.select) {
                            KeyState.reset();
                            // The price is item 81's cooldown. Buying frees the matching entries
                            // in smallShredCellUsed for type 57 or bigShredCellUsed for type 56,
                            // then removes this object, saves and shows screen 14.
                            short price = Item.create((byte) 81).cooldown;
                            if (GameEngine.coins - price < 0) {
                                GameEngine.showPurchaseMessage(price);
                            } else {
                                GameEngine.coins -= price;
                                if (type == 57) {
                                    for (byte k = 0; k < Game.smallShredCells.length; k++) {
                                        if (Game.smallShredCells[k][0] == cellX && Game.smallShredCells[k][1] == cellY) {
                                            Game.smallShredCellUsed[k] = false;
                                        }
                                    }
                                } else {
                                    for (byte k = 0; k < Game.bigShredCells.length; k++) {
                                        if (Game.bigShredCells[k][0] == cellX && Game.bigShredCells[k][1] == cellY) {
                                            Game.bigShredCellUsed[k] = false;
                                        }
                                    }
                                }
                                Game.removeObject(this);
                                GameController.saveRecords(false);
                                GameEngine.messageLabel = GameEngine.texts[111];
                                GameEngine.setScreen((byte) 14, null);
                                active = false;
                                showingText = false;
                                Game.applyElapsedTime();
                                Game.selectedObject = null;
                            }
                        }
                        if (KeyState.back) {
                            KeyState.reset();
                            active = false;
                            showingText = false;
                            Game.applyElapsedTime();
                            Game.selectedObject = null;
                        }
                    } else if (KeyState.select) {
                        KeyState.reset();
                        text = new MediaItem("");
                        text.append(GameEngine.texts[264]);
                        text.append(new MediaItem(" " + GameEngine.formatPoints(Item.create((byte) 81).cooldown)));
                        textLine1 = 9;
                        textLine2 = 10;
                        showingText = true;
                        active = true;
                        Game.stateTime = Midlet.frameStart;
                        Game.selectedObject = this;
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[136];
                    }
                }
                break;
            case 47:
                if (Game.inputReady && visible) {
                    // At column 26, select enters game state 11. At any other column the object
                    // becomes Game.dialog and the game enters state 15. The tooltip text differs
                    // to match.
                    if (cellX == 26) {
                        if (KeyState.select) {
                            KeyState.reset();
                            Game.changeState((byte) 11);
                        } else {
                            Game.cursorSprite.setFrame(5);
                            Game.tooltip = GameEngine.texts[118];
                        }
                    } else {
                        if (KeyState.select) {
                            KeyState.reset();
                            Game.dialog = this;
                            Game.changeState((byte) 15);
                        } else {
                            Game.cursorSprite.setFrame(5);
                            Game.tooltip = GameEngine.texts[267];
                        }
                    }
                }
                break;
            case 8:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        // Same opening steps as type 26, but with its own tooltip text and a
                        // cursor frame of 2.
                        Game.dialog = this;
                        Game.stateTime = Midlet.frameStart;
                        initMenu();
                        Game.changeState((byte) 3);
                    } else {
                        Game.cursorSprite.setFrame(2);
                        Game.tooltip = GameEngine.texts[137];
                    }
                }
                break;
            case 20:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        Game.dialog = this;
                        Game.stateTime = Midlet.frameStart;
                        // Entry 0 changes label with isNewGame (maze locked). It is disabled, and
                        // entry 1 preselected, when no maze save exists (mazeSaved).
                        menu = new Menu(new MediaItem[]{(GameEngine.isNewGame) ? GameEngine.texts[113] : GameEngine.texts[0], GameEngine.texts[1]});
                        if (!GameEngine.mazeSaved) {
                            menu.setEnabled(0, false);
                            menu.focusRow(1);
                        } else {
                            menu.focusRow(0);
                        }
                        menu.setOffset(-1, -2);
                        Game.changeState((byte) 3);
                    }
                    // The tooltip is set only when nothing has set one yet this frame, and this
                    // check runs even on the frame that opened the menu.
                    if (Game.tooltip == null) {
                        Game.cursorSprite.setFrame(2);
                        Game.tooltip = GameEngine.texts[139];
                    }
                }
                break;
            case 41:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        // Game state 12 is entered only when GameSync.hasBluetooth reports
                        // support; otherwise event 176 is added.
                        if (GameSync.hasBluetooth()) {
                            Game.changeState((byte) 12);
                        } else {
                            Game.addEvent((short) 176);
                        }
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[117];
                    }
                }
                break;
            case 6:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        Game.dialog = this;
                        Game.stateTime = Midlet.frameStart;
                        // Mirrors type 20, but uses isEnabled for the label of entry 0 and
                        // match3Saved to decide whether entry 0 is enabled.
                        menu = new Menu(new MediaItem[]{(GameEngine.isEnabled) ? GameEngine.texts[113] : GameEngine.texts[0], GameEngine.texts[1]});
                        if (!GameEngine.match3Saved) {
                            menu.setEnabled(0, false);
                            menu.focusRow(1);
                        } else {
                            menu.focusRow(0);
                        }
                        menu.setOffset(-1, -2);
                        Game.changeState((byte) 3);
                    }
                    if (Game.tooltip == null) {
                        Game.cursorSprite.setFrame(2);
                        Game.tooltip = GameEngine.texts[145];
                    }
                }
                if (Midlet.frameStart - lastTick > 83) {
                    // When the last frame is reached, that tick starts a new sequence instead of
                    // stepping. An even Midlet.frameStart picks the version with the 28-30 insert,
                    // and an odd one the plain 0-27 run.
                    if (sprite.frameIndex == (sprite.sequence.length - 1)) {
                        if (Midlet.frameStart % 2 == 0) {
                            sprite.setSequence(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 28, 29, 28, 29, 30, 29, 30, 29, 28, 29, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27});
                        } else {
                            sprite.setSequence(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27});
                        }
                    } else {
                        sprite.nextFrame();
                    }
                    lastTick = Midlet.frameStart;
                }
                break;
            case 40:
                // State 0 is idle and clickable, 1 follows the cursor, 2 falls and 3 rolls. The
                // bounds are recomputed after every state.
                switch (state) {
                    case 0:
                        if (durability <= 0) {
                            Game.removeObject(this);
                            // A worn-out object is replaced by a type 64 object at the same cell
                            // with frame 0 stored in items.
                            PlaceableObject obj = new PlaceableObject((byte) 64, cellX, cellY);
                            obj.items.addElement(new Byte((byte) 0));
                            obj.loadSprite();
                            Game.objects.addElement(obj);
                        } else if (Game.inputReady && visible) {
                            if (KeyState.select) {
                                KeyState.reset();
                                sprite.transform = 0;
                                state = 1;
                                // Picking up stops any sound, plays sound 10 with -1 as the second
                                // argument and sets objectSoundLooping. Clearing inputReady keeps
                                // the later inputReady checks inactive while the object is
                                // carried.
                                GameEngine.soundPlayer.stopPlayer();
                                GameEngine.objectSoundLooping = true;
                                GameEngine.soundPlayer.play(10, -1);
                                Game.inputReady = false;
                            } else {
                                Game.cursorSprite.setFrame(5);
                                Game.tooltip = GameEngine.texts[148];
                            }
                        }
                        break;
                    case 1:
                        if (KeyState.select) {
                            KeyState.reset();
                            // Resetting lastMove on release makes the first fall step start from
                            // dt 0 instead of the time spent carrying.
                            lastMove = Midlet.frameStart;
                            state = 2;
                            speed = 32;
                            Game.inputReady = true;
                        } else {
                            Game.cursorSprite.setFrame(1);
                            Game.tooltip = GameEngine.texts[149];
                        }
                        // Follows the cursor: cell = (cursor+8)/32, and the offset is the
                        // remainder in hundredths. Example: cursorX 100 gives cellX 3 and offsetX
                        // (108-96)*100 = 1200.
                        cellX = (byte) ((Game.cursorX + 8) / 32);
                        cellY = (byte) ((Game.cursorY + 8) / 32);
                        offsetX = (Game.cursorX + 8 - cellX * 32) * 100;
                        offsetY = (Game.cursorY + 8 - cellY * 32) * 100;
                        if (Midlet.frameStart - lastTick > 83) {
                            sprite.nextFrame();
                            lastTick = Midlet.frameStart;
                        }
                        break;
                    case 2:
                        // Falls until row 13 at speed/4 hundredths per ms, and speed grows by a
                        // tenth on each row crossed. Example: 32 becomes 35, then 38.
                        if (cellY < 13) {
                            offsetY += (Midlet.frameStart - lastMove) * speed / 4;
                            lastMove = Midlet.frameStart;
                            if (offsetY / 100 >= 32) {
                                speed += speed / 10;
                                offsetY -= 3200;
                                cellY++;
                            }
                        } else if (cellY > 13) {
                            cellY = 13;
                        } else {
                            offsetY = 0;
                            // Landed on the floor
                            if (cellX >= 70) {
                                state = 0;
                                GameEngine.soundPlayer.stopPlayer();
                                GameEngine.objectSoundLooping = false;
                            } else {
                                if (cellX == 0) {
                                    cellX = 1;
                                    offsetX = -1600;
                                }
                                state = 3;
                            }
                            // nextInt()%6 is -5..5. A negative x becomes -11..-15 and rolls left
                            // at speed -80; otherwise x becomes 10..15 and rolls right at 80.
                            // targetX is a column.
                            byte x = (byte) (Game.random.nextInt() % 6);
                            if (x < 0) {
                                x -= 10;
                                speed = -80;
                                sprite.transform = 2;
                            } else {
                                x += 10;
                                speed = 80;
                                sprite.transform = 0;
                            }
                            targetX = (short) (cellX + x);
                        }
                        if (Midlet.frameStart - lastTick > 83) {
                            sprite.nextFrame();
                            lastTick = Midlet.frameStart;
                        }
                        break;
                    case 3:
                        // Turns around when the target column is reached in the direction of
                        // travel, or at column 70 and above, or at column 1 and below.
                        if ((speed < 0 && cellX <= targetX)
                                || (speed > 0 && cellX >= targetX || cellX >= 70) || cellX <= 1) {
                            // Math.abs makes x 0..5, so the new target lies 10..15 columns away.
                            // Example: cellX 40, speed 60 and x 3 give targetX 27 and speed -60.
                            byte x = (byte) Math.abs(Game.random.nextInt() % 6);
                            if (cellX > 1 && speed >= 0) {
                                x = (byte) (-x - 10);
                                speed = (short) -speed;
                                sprite.transform = 2;
                            } else {
                                x += 10;
                                speed = (short) -speed;
                                sprite.transform = 0;
                            }
                            // Moves one column away from the edge while the drawn x stays at the
                            // old cell's start: column 1 becomes 2 with -32 px, and column 70
                            // becomes 69 with +32 px.
                            if (cellX == 1) {
                                cellX = 2;
                                offsetX = -3200;
                            } else if (cellX == 70) {
                                cellX = 69;
                                offsetX = 3200;
                            }
                            targetX = (short) (cellX + x);
                        }
                        if (speed > 0) {
                            // Moves dt/10*speed hundredths, so dt below 10 ms moves nothing.
                            // Example: speed 80 and dt 50 move 400 hundredths, or 4 px. Each
                            // column crossed slows the speed by 2 until it is within 8, where it
                            // drops to 0.
                            offsetX += (Midlet.frameStart - lastMove) / 10 * speed;
                            lastMove = Midlet.frameStart;
                            if (offsetX / 100 >= 32) {
                                offsetX -= 3200;
                                if (speed > 8) {
                                    speed -= 2;
                                } else {
                                    speed = 0;
                                }
                                cellX++;
                            }
                        } else if (speed < 0) {
                            offsetX += (Midlet.frameStart - lastMove) / 10 * speed;
                            lastMove = Midlet.frameStart;
                            if (offsetX / 100 <= -32) {
                                offsetX += 3200;
                                if (speed < -8) {
                                    speed += 2;
                                } else {
                                    speed = 0;
                                }
                                cellX--;
                            }
                        } else {
                            // With speed 0 the roll is over: back to idle and the looping sound
                            // stops.
                            state = 0;
                            GameEngine.soundPlayer.stopPlayer();
                            GameEngine.objectSoundLooping = false;
                        }
                        if (Midlet.frameStart - lastTick > 83) {
                            sprite.nextFrame();
                            lastTick = Midlet.frameStart;
                        }
                        break;
                }
                // The bounds start one cell left of cellX.
                left = (cellX - 1) * 32 + offsetX / 100;
                top = (1 + cellY) * 32 + offsetY / 100;
                right = left + sizeTable[type][0] * 32;
                bottom = top - sizeTable[type][1] * 32;
                break;
            case 29:
            case 35:
            case 61:
                // Same states as type 40: 0 idle, 1 carried, 2 falling, 3 rolling. These types
                // play no sound in the shown code.
                switch (state) {
                    case 0:
                        if (durability <= 0) {
                            Game.removeObject(this);
                            PlaceableObject obj = new PlaceableObject((byte) 64, cellX, cellY);
                            // The replacement type 64 gets frame 3 for type 29 and frame 0 for
                            // types 35 and 61.
                            if (type == 29) {
                                obj.items.addElement(new Byte((byte) 3));
                            } else if (type == 35) {
                                obj.items.addElement(new Byte((byte) 0));
                            } else if (type == 61) {
                                obj.items.addElement(new Byte((byte) 0));
                            }
                            obj.loadSprite();
                            Game.objects.addElement(obj);
                            break;
                        } else if (Game.inputReady && visible && Game.cat.state != 35 && Game.cat.state != 36 && Game.cat.state != 32 && Game.cat.state != 34) {
                            if (KeyState.select) {
                                KeyState.reset();
                                state = 1;
                                Game.inputReady = false;
                            } else {
                                Game.cursorSprite.setFrame(5);
                                Game.tooltip = GameEngine.texts[147];
                            }
                        }
                        if (type == 61) {
                            sprite.transform = 0;
                        }
                        break;
                    case 1:
                        if (KeyState.select) {
                            KeyState.reset();
                            state = 2;
                            speed = 32;
                            lastMove = Midlet.frameStart;
                            Game.inputReady = true;
                        } else {
                            Game.cursorSprite.setFrame(1);
                            Game.tooltip = GameEngine.texts[149];
                        }
                        cellX = (byte) ((Game.cursorX + 8) / 32);
                        cellY = (byte) ((Game.cursorY + 8) / 32);
                        // Unlike type 40, the x offset is taken without the +8. Example: cursorX
                        // 100 gives cellX 3 and offsetX (100-96)*100 = 400.
                        offsetX = (Game.cursorX - cellX * 32) * 100;
                        offsetY = (Game.cursorY + 8 - cellY * 32) * 100;
                        break;
                    case 2:
                        // The ground check works in pixels: 416 = 13*32. It stops the fall only
                        // while the speed is zero or downward, and clamps rows below 13 back to
                        // 13.
                        if ((cellY * 32 + offsetY / 100) >= 416 &&
                                speed >= 0) {
                            if (cellY > 13) {
                                offsetY = 0;
                                cellY = 13;
                                state = 0;
                            } else {
                                offsetY = 0;
                                state = 0;
                            }
                        } else {
                            offsetY += (Midlet.frameStart - lastMove) * speed / 4;
                            lastMove = Midlet.frameStart;
                            // Downward speed grows by 1 per update up to 128. Upward (negative)
                            // speed gains 2 per update, so it slows, turns and falls again.
                            if (speed >= 0 && speed < 128) {
                                speed++;
                            } else if (speed < 0) {
                                speed += 2;
                            }
                            if (offsetY / 100 >= 32) {
                                offsetY -= 3200;
                                cellY++;
                                // On entering row 13, type 29 reverses its speed and bounces, and
                                // does so again on each later entry. Types 35 and 61 stop with
                                // speed 0, and the ground check then ends the fall on the next
                                // update.
                                if (cellY == 13) {
                                    if (type == 29) {
                                        speed = (short) -speed;
                                    } else {
                                        offsetY = 0;
                                        speed = 0;
                                    }
                                }
                            }
                            if (offsetY / 100 <= -32) {
                                offsetY += 3200;
                                cellY--;
                            }
                        }
                        if (Midlet.frameStart - lastTick > 83) {
                            sprite.nextFrame();
                            lastTick = Midlet.frameStart;
                        }
                        break;
                    case 3:
                        // Rolling loses 1 speed per update rather than per cell, and stops at
                        // column 73 and above or column 1 and below. Example: speed 40 lasts 40
                        // updates. Type 61 mirrors its sprite by direction.
                        if (speed > 0) {
                            if (type == 61) {
                                sprite.transform = 0;
                            }
                            offsetX += (Midlet.frameStart - lastMove) / 10 * speed;
                            lastMove = Midlet.frameStart;
                            speed--;
                            if (offsetX / 100 >= 32) {
                                offsetX -= 3200;
                                cellX++;
                                if (cellX >= 73) {
                                    speed = 0;
                                }
                            }
                        } else if (speed < 0) {
                            if (type == 61) {
                                sprite.transform = 2;
                            }
                            offsetX += (Midlet.frameStart - lastMove) / 10 * speed;
                            lastMove = Midlet.frameStart;
                            speed++;
                            if (offsetX / 100 <= -32) {
                                offsetX += 3200;
                                cellX--;
                                if (cellX <= 1) {
                                    speed = 0;
                                }
                            }
                        } else {
                            offsetY = 0;
                            state = 0;
                        }
                        if (Midlet.frameStart - lastTick > 83) {
                            sprite.nextFrame();
                            lastTick = Midlet.frameStart;
                        }
                        break;
                }
                // Unlike types 38, 40 and 63, the bounds start at cellX itself.
                left = cellX * 32 + offsetX / 100;
                top = (1 + cellY) * 32 + offsetY / 100;
                right = left + sizeTable[type][0] * 32;
                bottom = top - sizeTable[type][1] * 32;
                break;
            case 43:
            case 59:
            case 64:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        Game.removeObject(this);
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[140];
                    }
                }
                // Type 64 shows the frame index chosen when it replaced a worn-out object.
                if (type == 64 && items.size() > 0) {
                    sprite.setFrame(((Byte) items.elementAt(0)).byteValue());
                }
                break;
            case 44:
                if (Game.inputReady && visible) {
                    if (KeyState.select) {
                        KeyState.reset();
                        // Before removal, a cat in state 25 or 26 is put back into state 0.
                        if (Game.cat.state == 25 || Game.cat.state == 26) {
                            Game.cat.setState((byte) 0);
                        }
                        Game.removeObject(this);
                    } else {
                        Game.cursorSprite.setFrame(5);
                        Game.tooltip = GameEngine.texts[140];
                    }
                }
                break;
            case 38:
                // Flies towards a random target point
                if ((targetX == 0 && targetY == 0) || (Math.abs(targetX - cellX * 32 - offsetX / 100) < 8 && Math.abs(targetY - cellY * 32 - offsetY / 100) < 8)) {
                    // Math.abs keeps the goals at x 2016..2143 and y 224..319. Movement uses 16/4,
                    // about 4 hundredths per ms, so it is slower than type 63.
                    targetX = (short) (2016 + Math.abs(Game.random.nextInt() % 128));
                    targetY = (short) (224 + Math.abs(Game.random.nextInt() % 96));
                } else {
                    int x = Math.abs(targetX - cellX * 32 - offsetX / 100);
                    int y = Math.abs(targetY - cellY * 32 - offsetY / 100);
                    int shareX = (x * 100) / (x + y);
                    int shareY = (y * 100) / (x + y);
                    if (targetX - cellX * 32 - offsetX / 100 > 0) {
                        sprite.transform = 0;
                        offsetX = (short) (offsetX + shareX * (Midlet.frameStart - lastMove) / 100 * 16 / 4);
                    } else {
                        sprite.transform = 2;
                        offsetX = (short) (offsetX - shareX * (Midlet.frameStart - lastMove) / 100 * 16 / 4);
                    }
                    if (targetY - cellY * 32 - offsetY / 100 > 0) {
                        offsetY = (short) (offsetY + shareY * (Midlet.frameStart - lastMove) / 100 * 16 / 4);
                    } else {
                        offsetY = (short) (offsetY - shareY * (Midlet.frameStart - lastMove) / 100 * 16 / 4);
                    }
                    lastMove = Midlet.frameStart;
                    if (offsetX / 100 >= 32) {
                        offsetX -= 3200;
                        cellX++;
                    } else if (offsetX / 100 <= -32) {
                        offsetX += 3200;
                        cellX--;
                    }
                    if (offsetY / 100 >= 32) {
                        offsetY -= 3200;
                        cellY++;
                    } else if (offsetY / 100 <= -32) {
                        offsetY += 3200;
                        cellY--;
                    }
                }
                // The bounds are shifted 16 px left and 16 px up from the usual corner at
                // (cellX*32, (cellY+1)*32).
                left = cellX * 32 - 16 + offsetX / 100;
                top = cellY * 32 + 16 + offsetY / 100;
                right = left + sizeTable[type][0] * 32;
                bottom = top - sizeTable[type][1] * 32;
                if (Midlet.frameStart - lastTick > 83) {
                    sprite.nextFrame();
                    lastTick = Midlet.frameStart;
                }
                break;
        }
    }

    // Opens the radial category menu around the cursor
    private void initMenu() {
        savedX = Game.cursorX;
        savedY = Game.cursorY;

        clampedX = savedX;
        clampedY = savedY;

        // Example: cursor (3000, 20) becomes (2304, 64).
        if (clampedX < 0x40) {
            clampedX = 0x40;
        } else if (clampedX > (72 << 5)) {
            clampedX = 72 << 5;
        }
        if (clampedY < 0x40) {
            clampedY = 0x40;
        } else if (clampedY > (11 << 5)) {
            clampedY = 11 << 5;
        }

        // Only types 8 and 26 build entries here; other types leave menuItems as it was. The byte
        // given to each entry is reused by handleInput as the first argument of the category's
        // ListEntry entries for type 26.
        switch (type) {
            case 8:
                menuItems = new Vector();
                menuItems.addElement(new ListEntry("интерьер", (byte) 12, null));
                menuItems.addElement(new ListEntry("уход", (byte) 11, null));
                menuItems.addElement(new ListEntry("игрушки", (byte) 10, null));
                break;
            case 26:
                menuItems = new Vector();
                menuItems.addElement(new ListEntry("еда", (byte) 7, null));
                menuItems.addElement(new ListEntry("жидкость", (byte) 6, null));
                menuItems.addElement(new ListEntry("витамины", (byte) 9, null));
                menuItems.addElement(new ListEntry("лакомства", (byte) 8, null));
                break;
        }

        if (menuItems != null) {
            if (menuItems.size() == 3) {
                // The radius is 1.25 buttons, and 86/100 approximates cos 30°, so three entries
                // form a triangle. Example: cellSize 32 gives radius 40, side entries ±34 x and
                // +20 y.
                byte radius = (byte) (Game.cellSize + (Game.cellSize >> 2));

                ListEntry item1 = (ListEntry) menuItems.elementAt(0);
                item1.posX = (short) clampedX;
                item1.posY = (short) (clampedY - radius);

                ListEntry item2 = (ListEntry) menuItems.elementAt(1);
                item2.posX = (short) (clampedX + (radius * 86) / 100);
                item2.posY = (short) (clampedY + (radius >> 1));

                ListEntry item3 = (ListEntry) menuItems.elementAt(2);
                item3.posX = (short) (clampedX - (radius * 86) / 100);
                item3.posY = (short) (clampedY + (radius >> 1));
            } else if (menuItems.size() == 4) {
                // Four entries form a cross at 1.25 cells: up, right, down, left, in list order.
                // Example: cellSize 32 gives 40 px. The byte holds the radius only while
                // 1.25*cellSize is at most 127.
                byte padding = (byte) (Game.cellSize + (Game.cellSize >> 2));

                ListEntry item1 = (ListEntry) menuItems.elementAt(0);
                item1.posX = (short) clampedX;
                item1.posY = (short) (clampedY - padding);

                ListEntry item2 = (ListEntry) menuItems.elementAt(1);
                item2.posX = (short) (clampedX + padding);
                item2.posY = (short) clampedY;

                ListEntry item3 = (ListEntry) menuItems.elementAt(2);
                item3.posX = (short) clampedX;
                item3.posY = (short) (clampedY + padding);

                ListEntry item4 = (ListEntry) menuItems.elementAt(3);
                item4.posX = (short) (clampedX - padding);
                item4.posY = (short) clampedY;
            }
            // The first entry (the top one) is focused when the menu opens.
            menuIndex = 0;
        }
    }

    // Handle menu and inventory input for this object
    public final void handleInput() {
        // Main menu branch
        if (menu != null) {
            // Up cursor
            if (KeyState.up) {
                KeyState.reset();
                menu.focusPrevious();
            } else if (KeyState.down) {
                // Down cursor
                KeyState.reset();
                menu.focusNext();
            }

            // Action selected
            if (KeyState.select) {
                KeyState.reset();
                if (type == 20) {
                    if (menu.focusIndex == 0) {
                        // When isNewGame is set, entry 0 builds a price label with
                        // formatPoints(64) and shows screen 111 instead of switching. Otherwise
                        // cacheIndex is reset, sound stops and the game enters state 4.
                        if (GameEngine.isNewGame) {
                            GameEngine.balanceLabel = new MediaItem("");
                            GameEngine.balanceLabel.append(GameEngine.texts[108]);
                            GameEngine.balanceLabel.append(new MediaItem(" " + GameEngine.formatPoints(64)));
                            GameEngine.setScreen((byte) 111, null);
                        } else {
                            ImageCache.cacheIndex = 0;
                            GameEngine.soundPlayer.stopPlayer();
                            GameEngine.objectSoundLooping = false;
                            Game.changeState((byte) 4);
                        }
                    } else if (menu.focusIndex == 1) {
                        // This choice sets mazeSaved to false before switching.
                        GameEngine.mazeSaved = false;
                        ImageCache.cacheIndex = 0;
                        GameEngine.soundPlayer.stopPlayer();
                        GameEngine.objectSoundLooping = false;
                        Game.changeState((byte) 4);
                    }
                } else if (type == 6) {
                    if (menu.focusIndex == 0) {
                        // Same pattern as type 20, but with screen 112 and formatPoints(89).
                        // Continuing calls GameCore.resumeGame, while entry 1 clears match3Saved
                        // and calls GameCore.startNewGame, both before state 5.
                        if (GameEngine.isEnabled) {
                            GameEngine.balanceLabel = new MediaItem("");
                            GameEngine.balanceLabel.append(GameEngine.texts[108]);
                            GameEngine.balanceLabel.append(new MediaItem(" " + GameEngine.formatPoints(89)));
                            GameEngine.setScreen((byte) 112, null);
                        } else {
                            ImageCache.cacheIndex = 0;
                            GameCore.resumeGame();
                            GameEngine.soundPlayer.stopPlayer();
                            GameEngine.objectSoundLooping = false;
                            Game.changeState((byte) 5);
                        }
                    } else if (menu.focusIndex == 1) {
                        GameEngine.match3Saved = false;
                        ImageCache.cacheIndex = 0;
                        GameCore.startNewGame();
                        GameEngine.soundPlayer.stopPlayer();
                        GameEngine.objectSoundLooping = false;
                        Game.changeState((byte) 5);
                    }
                }
            }

            // Back button
            if (KeyState.back) {
                // Closing clears Game.dialog and menu, calls applyElapsedTime and returns to game
                // state 1.
                KeyState.reset();
                Game.dialog = null;
                menu = null;
                Game.applyElapsedTime();
                Game.changeState((byte) 1);
                return;
            }
        }
        // Category entries branch
        else if (buttons != null) {
            // active means a type 26 entry was chosen, so all input goes to handleItemSelection
            // until it clears active.
            if (active) {
                // Item selection mode
                handleItemSelection();
                return;
            }
            ListEntry item = (ListEntry) buttons.elementAt(buttonIndex);
            // The focused entry's animation advances once per input pass.
            item.updateAnimation();

            // Left cursor
            if (KeyState.left) {
                KeyState.reset();
                buttonIndex--;
                // Wraps around. Example: with 3 entries, left from index 0 gives 2.
                if (buttonIndex < 0) {
                    buttonIndex = (byte) (buttons.size() - 1);
                }
            }

            // Right cursor
            if (KeyState.right) {
                KeyState.reset();
                buttonIndex++;
                if (buttonIndex >= buttons.size()) {
                    buttonIndex = 0;
                }
            }

            // Scroll the entry text up
            if (KeyState.up) {
                // Up and down scroll the focused entry's label text instead of moving the focus.
                KeyState.reset();
                item = (ListEntry) buttons.elementAt(buttonIndex);
                item.label.scroll(false);
            }

            // Scroll the entry text down
            if (KeyState.down) {
                KeyState.reset();
                item = (ListEntry) buttons.elementAt(buttonIndex);
                item.label.scroll(true);
            }

            // Back button
            if (KeyState.back) {
                KeyState.reset();
                // Only the category list is dropped; menuItems is kept, so the radial menu handles
                // input again on the next pass.
                buttons = null;
                return;
            }

            if (KeyState.select) {
                KeyState.reset();
                switch (type) {
                    case 8: {
                        ListEntry entry = (ListEntry) buttons.elementAt(buttonIndex);
                        // An entry that is already owned (countVisible > 0) is not bought again.
                        // The exception is item 47, which replaces the existing type 11.
                        if (entry.countVisible > 0 && entry.item.type != 47) {
                            break;
                        }
                        // Item 47 is refused while the existing type 11 object has empty items,
                        // and drawMenu then shows no buy key for it.
                        if (entry.item.type == 47 && Game.findObject((byte) 11) != null && Game.findObject((byte) 11).items.size() == 0) {
                            return;
                        }
                        if (GameEngine.coins - entry.item.cooldown < 0) {
                            GameEngine.showPurchaseMessage(entry.item.cooldown);
                            return;
                        }
                        PlaceableObject bought = null;
                        // Maps the shop item type to an object type and a fixed cell. Items 70-72
                        // give types 48-50, and each removes the other two, so at most one of them
                        // remains after a purchase.
                        switch (entry.item.type) {
                            case 41:
                                bought = new PlaceableObject((byte) 16, (short) 13, (short) 8);
                                break;
                            case 42:
                                bought = new PlaceableObject((byte) 2, (short) 16, (short) 7);
                                break;
                            case 43:
                                bought = new PlaceableObject((byte) 12, (short) 10, (short) 11);
                                break;
                            case 44:
                                bought = new PlaceableObject((byte) 18, (short) 22, (short) 6);
                                break;
                            case 46:
                                bought = new PlaceableObject((byte) 14, (short) 14, (short) 8);
                                break;
                            case 47:
                                Game.removeObjectsOfType((byte) 11);
                                bought = new PlaceableObject((byte) 11, (short) 30, (short) 3);
                                // Replacing type 11 cancels cat state 56 and returns the cat to
                                // state 0.
                                if (Game.cat.state == 56) {
                                    Game.cat.cancelAction();
                                    Game.cat.setState((byte) 0);
                                }
                                break;
                            case 48:
                                bought = new PlaceableObject((byte) 19, (short) 42, (short) 3);
                                break;
                            case 49:
                                bought = new PlaceableObject((byte) 9, (short) 34, (short) 8);
                                break;
                            case 50:
                                bought = new PlaceableObject((byte) 7, (short) 35, (short) 8);
                                break;
                            case 51:
                                bought = new PlaceableObject((byte) 42, (short) 37, (short) 8);
                                break;
                            case 52:
                                bought = new PlaceableObject((byte) 15, (short) 59, (short) 3);
                                break;
                            case 53:
                                bought = new PlaceableObject((byte) 60, (short) 7, (short) 5);
                                break;
                            case 60:
                                bought = new PlaceableObject((byte) 40, (short) 10, (short) 13);
                                break;
                            case 61:
                                bought = new PlaceableObject((byte) 29, (short) 35, (short) 13);
                                break;
                            case 62:
                                bought = new PlaceableObject((byte) 35, (short) 21, (short) 13);
                                break;
                            case 63:
                                bought = new PlaceableObject((byte) 61, (short) 46, (short) 13);
                                break;
                            case 64:
                                bought = new PlaceableObject((byte) 32, (short) 31, (short) 12);
                                break;
                            case 65:
                                bought = new PlaceableObject((byte) 62, (short) 2, (short) 12);
                                break;
                            case 66:
                                bought = new PlaceableObject((byte) 63, (short) 27, (short) 12);
                                break;
                            case 70:
                                Game.removeObjectsOfType((byte) 49);
                                Game.removeObjectsOfType((byte) 50);
                                bought = new PlaceableObject((byte) 48, (short) 16, (short) 11);
                                break;
                            case 71:
                                Game.removeObjectsOfType((byte) 48);
                                Game.removeObjectsOfType((byte) 50);
                                bought = new PlaceableObject((byte) 49, (short) 16, (short) 11);
                                break;
                            case 72:
                                Game.removeObjectsOfType((byte) 48);
                                Game.removeObjectsOfType((byte) 49);
                                bought = new PlaceableObject((byte) 50, (short) 16, (short) 11);
                                break;
                            case 73:
                                bought = new PlaceableObject((byte) 45, (short) 64, (short) 3);
                                break;
                            case 74:
                                bought = new PlaceableObject((byte) 36, (short) 65, (short) 3);
                                break;
                            case 75:
                                bought = new PlaceableObject((byte) 54, (short) 68, (short) 2);
                                break;
                            case 76:
                                bought = new PlaceableObject((byte) 34, (short) 14, (short) 12);
                                break;
                        }
                        // The new object gets its sprite and joins the scene, coins are charged
                        // and countVisible is raised so the entry shows as owned.
                        bought.loadSprite();
                        Game.objects.addElement(bought);
                        GameEngine.coins -= entry.item.cooldown;
                        entry.countVisible++;
                        // The first purchase adds events 9 and 10 once each and records them in
                        // flags 9 and 10.
                        if (!Game.flags[9]) {
                            Game.addEvent((short) 9);
                            Game.flags[9] = true;
                            Game.addEvent((short) 10);
                            Game.flags[10] = true;
                        }
                        GameController.saveRecords(false);
                        Game.changeState((byte) 1);
                        // Center the camera on the new object
                        Game.camera.scrollX = bought.left - (Config.screenWidth >> 1) + (bought.right - bought.left >> 1);
                        Game.camera.scrollY = bought.bottom - (Config.screenHeight >> 1) + (bought.top - bought.bottom >> 1);
                        Game.camera.redraw();
                        // After redraw the cursor goes to the centre of the view, world
                        // coordinates being scroll plus half the screen.
                        Game.cursorX = Game.camera.scrollX + (Config.screenWidth >> 1);
                        Game.cursorY = Game.camera.scrollY + (Config.screenHeight >> 1);
                        buttons = null;
                        menuItems = null;
                        Game.tooltip = null;
                        GameEngine.messageLabel = GameEngine.texts[111];
                        GameEngine.setScreen((byte) 14, null);
                        break;
                    }
                    case 26: {
                        ListEntry entry = (ListEntry) buttons.elementAt(buttonIndex);
                        // An entry already held in the inventory goes straight to item selection
                        // without payment.
                        if (entry.countVisible > 0) {
                            active = true;
                            return;
                        }
                        if (GameEngine.coins - entry.item.cooldown < 0) {
                            GameEngine.showPurchaseMessage(entry.item.cooldown);
                            return;
                        }
                        // entry.item itself is added to the inventory, and active makes the next
                        // pass handle item selection.
                        GameEngine.coins -= entry.item.cooldown;
                        Game.inventory.addElement(entry.item);
                        entry.countVisible++;
                        active = true;
                        GameController.saveRecords(false);
                        GameEngine.messageLabel = GameEngine.texts[111];
                        GameEngine.setScreen((byte) 14, null);
                        // The event shows once, after the first purchase in the category checked
                        // by isCompatible((byte) 10).
                        if (!Game.flags[3] && entry.item.isCompatible((byte) 10)) {
                            Game.addEvent((short) 3);
                            Game.flags[3] = true;
                            return;
                        }
                        break;
                    }
                }
            }
            // Returning here keeps the radial branch from running while a category list is open.
            return;
        }
        // Radial category menu branch
        else if (menuItems != null) {
            ListEntry item = (ListEntry) menuItems.elementAt(menuIndex);
            // The focused entry's label becomes the tooltip each pass.
            Game.tooltip = item.label;

            if (KeyState.right || KeyState.down) {
                // Forward steps call releaseLastKey and backward steps call reset. Both wrap
                // around the entry count.
                KeyState.releaseLastKey();
                menuIndex++;
                if (menuIndex >= menuItems.size()) {
                    menuIndex = 0;
                }
            }

            if (KeyState.left || KeyState.up) {
                KeyState.reset();
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuItems.size() - 1);
                }
            }

            // Back button
            if (KeyState.back) {
                KeyState.reset();
                // Closing puts the cursor back where it was when initMenu ran, because drawMenu
                // moved it onto the entries.
                Game.cursorX = savedX;
                Game.cursorY = savedY;
                Game.dialog = null;
                menuItems = null;
                Game.applyElapsedTime();
                Game.changeState((byte) 1);
                return;
            }

            if (KeyState.select) {
                KeyState.reset();
                switch (type) {
                    case 8: {
                        Image image;
                        Sprite preview;
                        boolean owned;
                        if (menuIndex == 0) {
                            buttons = new Vector();
                            // Each preview pairs spriteNames[n-1] with frameRects[n] for object
                            // type n; here that is type 11. countVisible becomes 1 when an object
                            // of that type is already in the room.
                            image = ImageCache.getCachedImage(spriteNames[10]);
                            preview = new Sprite(image, frameRects[11], frameData[11]);
                            preview.setSequence(new short[]{13, 13, 14, 14, 15, 15, 16, 16, 15, 15, 14, 14, 13, 13, 17, 17,
                                    18, 18, 19, 19, 18, 18, 17, 17, 13, 13, 20, 20, 13, 13, 20, 20, 21, 22, 21, 22, 13});
                            // Preview frameWidth and frameHeight come straight from frame 0, not
                            // doubled as in loadSprite.
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 11) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 47), (byte) (owned ? 1 : 0)));
                            // Some entries are listed only when Config.cutObject is off.
                            if (!Config.cutObject) {
                                image = ImageCache.getCachedImage(spriteNames[11]);
                                preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                                preview.setAnchor((short) 0, (short) image.getHeight());
                                owned = Game.findObject((byte) 12) != null;
                                buttons.addElement(new ListEntry(preview, Item.create((byte) 43), (byte) (owned ? 1 : 0)));
                            }
                            image = ImageCache.getCachedImage(spriteNames[8]);
                            preview = new Sprite(image, frameRects[9], frameData[9]);
                            preview.setSequence(new short[]{0, 0, 1, 1});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 9) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 49), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[13]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 14) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 46), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[6]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 7) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 50), (byte) (owned ? 1 : 0)));
                            if (!Config.cutObject) {
                                image = ImageCache.getCachedImage(spriteNames[14]);
                                preview = new Sprite(image, frameRects[15], frameData[15]);
                                preview.setSequence(new short[]{0});
                                preview.frameWidth = preview.getFrameWidth(0);
                                preview.frameHeight = preview.getFrameHeight(0);
                                owned = Game.findObject((byte) 15) != null;
                                buttons.addElement(new ListEntry(preview, Item.create((byte) 52), (byte) (owned ? 1 : 0)));
                            }
                            image = ImageCache.getCachedImage(spriteNames[15]);
                            preview = new Sprite(image, frameRects[16], frameData[16]);
                            preview.setSequence(new short[]{0, 0, 1, 1, 2, 2});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 16) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 41), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[18]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 19) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 48), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[1]);
                            preview = new Sprite(image, frameRects[2], frameData[2]);
                            // The type 2 preview shows frame 4, the frame update uses after 28
                            // days.
                            preview.setSequence(new short[]{4});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 2) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 42), (byte) (owned ? 1 : 0)));
                            if (!Config.cutObject) {
                                image = ImageCache.getCachedImage(spriteNames[41]);
                                preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                                preview.setAnchor((short) 0, (short) image.getHeight());
                                owned = Game.findObject((byte) 42) != null;
                                buttons.addElement(new ListEntry(preview, Item.create((byte) 51), (byte) (owned ? 1 : 0)));
                            }
                            image = ImageCache.getCachedImage(spriteNames[17]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 18) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 44), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[59]);
                            preview = new Sprite(image, frameRects[60], frameData[60]);
                            // The type 60 preview shows frame 8, a frame that is not part of its
                            // in-room sequences.
                            preview.setSequence(new short[]{8});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 60) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 53), (byte) (owned ? 1 : 0)));
                        } else if (menuIndex == 1) {
                            // The second category lists items 70-76 for types 48-50, 45, 36, 54
                            // and 34, with entries 70 and 72 shown only when Config.cutObject is
                            // off.
                            buttons = new Vector();
                            if (!Config.cutObject) {
                                image = ImageCache.getCachedImage(spriteNames[47]);
                                preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                                preview.setAnchor((short) 0, (short) image.getHeight());
                                owned = Game.findObject((byte) 48) != null;
                                buttons.addElement(new ListEntry(preview, Item.create((byte) 70), (byte) (owned ? 1 : 0)));
                            }
                            image = ImageCache.getCachedImage(spriteNames[48]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 49) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 71), (byte) (owned ? 1 : 0)));
                            if (!Config.cutObject) {
                                image = ImageCache.getCachedImage(spriteNames[49]);
                                preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                                preview.setAnchor((short) 0, (short) image.getHeight());
                                owned = Game.findObject((byte) 50) != null;
                                buttons.addElement(new ListEntry(preview, Item.create((byte) 72), (byte) (owned ? 1 : 0)));
                            }
                            image = ImageCache.getCachedImage(spriteNames[44]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 45) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 73), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[35]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 36) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 74), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[53]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 54) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 75), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[33]);
                            preview = new Sprite(image, frameRects[34], frameData[34]);
                            preview.setSequence(new short[]{0});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 34) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 76), (byte) (owned ? 1 : 0)));
                        } else if (menuIndex == 2) {
                            // The third category lists items 60-66 for types 40, 32, 29, 35, 61,
                            // 62 and 63, with entry 64 shown only when Config.cutObject is off.
                            buttons = new Vector();
                            image = ImageCache.getCachedImage(spriteNames[39]);
                            preview = new Sprite(image, frameRects[40], frameData[40]);
                            preview.setSequence(new short[]{0, 1});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 40) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 60), (byte) (owned ? 1 : 0)));
                            if (!Config.cutObject) {
                                image = ImageCache.getCachedImage(spriteNames[31]);
                                preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                                preview.setAnchor((short) 0, (short) image.getHeight());
                                owned = Game.findObject((byte) 32) != null;
                                buttons.addElement(new ListEntry(preview, Item.create((byte) 64), (byte) (owned ? 1 : 0)));
                            }
                            image = ImageCache.getCachedImage(spriteNames[28]);
                            preview = new Sprite(image, frameRects[29], frameData[29]);
                            preview.setSequence(new short[]{0, 0, 1, 1, 2, 2});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 29) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 61), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[34]);
                            preview = new Sprite(image, frameRects[35], frameData[35]);
                            preview.setSequence(new short[]{0, 0, 1, 1, 2, 2});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 35) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 62), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[60]);
                            preview = new Sprite(image, frameRects[61], frameData[61]);
                            preview.setSequence(new short[]{0, 0, 1, 1});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 61) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 63), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[61]);
                            preview = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
                            preview.setAnchor((short) 0, (short) image.getHeight());
                            owned = Game.findObject((byte) 62) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 65), (byte) (owned ? 1 : 0)));
                            image = ImageCache.getCachedImage(spriteNames[62]);
                            preview = new Sprite(image, frameRects[63], frameData[63]);
                            preview.setSequence(new short[]{0, 1});
                            preview.frameWidth = preview.getFrameWidth(0);
                            preview.frameHeight = preview.getFrameHeight(0);
                            owned = Game.findObject((byte) 63) != null;
                            buttons.addElement(new ListEntry(preview, Item.create((byte) 66), (byte) (owned ? 1 : 0)));
                        }
                        // Each new category list starts with its first entry focused.
                        buttonIndex = 0;
                        break;
                    }
                    case 26:
                        if (menuIndex == 0) {
                            buttons = new Vector();
                            // For type 26 each entry's count is Game.countItems of that item type,
                            // so countVisible is the amount in the inventory rather than 0 or 1.
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 1), Game.countItems((byte) 1)));
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 2), Game.countItems((byte) 2)));
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 3), Game.countItems((byte) 3)));
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 4), Game.countItems((byte) 4)));
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 5), Game.countItems((byte) 5)));
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 7), Game.countItems((byte) 7)));
                            buttons.addElement(new ListEntry((byte) 7, Item.create((byte) 6), Game.countItems((byte) 6)));
                        } else if (menuIndex == 1) {
                            buttons = new Vector();
                            buttons.addElement(new ListEntry((byte) 6, Item.create((byte) 10), Game.countItems((byte) 10)));
                            buttons.addElement(new ListEntry((byte) 6, Item.create((byte) 11), Game.countItems((byte) 11)));
                            buttons.addElement(new ListEntry((byte) 6, Item.create((byte) 12), Game.countItems((byte) 12)));
                        } else if (menuIndex == 2) {
                            buttons = new Vector();
                            buttons.addElement(new ListEntry((byte) 9, Item.create((byte) 30), Game.countItems((byte) 30)));
                            buttons.addElement(new ListEntry((byte) 9, Item.create((byte) 31), Game.countItems((byte) 31)));
                        } else if (menuIndex == 3) {
                            buttons = new Vector();
                            buttons.addElement(new ListEntry((byte) 8, Item.create((byte) 20), Game.countItems((byte) 20)));
                            buttons.addElement(new ListEntry((byte) 8, Item.create((byte) 21), Game.countItems((byte) 21)));
                            buttons.addElement(new ListEntry((byte) 8, Item.create((byte) 23), Game.countItems((byte) 23)));
                            buttons.addElement(new ListEntry((byte) 8, Item.create((byte) 22), Game.countItems((byte) 22)));
                        }
                        buttonIndex = 0;
                        return;
                }
            }
        }
    }

    // Puts the selected inventory item into this object
    private void handleItemSelection() {
        // Scans the inventory from its end for the focused entry's item type. Only the first match
        // (the highest index) is handled, because the loop body ends in break.
        ListEntry entry = (ListEntry) buttons.elementAt(buttonIndex);
        byte k = (byte) Game.inventory.size();
        while (--k >= 0) {
            Item owned = (Item) Game.inventory.elementAt(k);
            if (owned.type != entry.item.type) {
                continue;
            }
            // When something compatible is already inside, a warning opens: texts[151] with soft
            // keys 9/10 for most types, and texts[150] with -1/13 for types 30 and 31. The same
            // call then goes on into the showingText branch.
            if (!showingText) {
                // Warn when something of the same kind is already inside
                for (byte n = 0; n < items.size(); n++) {
                    Item contained = (Item) items.elementAt(n);
                    if (contained.isCompatible(owned.type)) {
                        if (owned.type != 31 && owned.type != 30) {
                            text = GameEngine.texts[151];
                            textLine1 = 9;
                            textLine2 = 10;
                            showingText = true;
                        } else {
                            text = GameEngine.texts[150];
                            textLine1 = -1;
                            textLine2 = 13;
                            showingText = true;
                        }
                    }
                }
            }
            if (showingText) {
                // For types other than 30 and 31, select replaces the compatible contents. For 30
                // and 31 only back is handled, so a second compatible one cannot be added.
                if (owned.type != 31 && owned.type != 30) {
                    if (KeyState.select) {
                        KeyState.reset();
                        for (byte n = 0; n < items.size(); n++) {
                            Item contained = (Item) items.elementAt(n);
                            if (contained.isCompatible(owned.type)) {
                                items.removeElementAt(n);
                            }
                        }
                        // Types 10 and 30 are not used up. Type 30 puts a fresh Item.create(30)
                        // inside, while the others put the inventory Item itself into items.
                        // Example: a stack of 3 drops to 2 and stays; a stack of 1 drops to 0 and
                        // leaves the inventory.
                        if (owned.type != 10 && owned.type != 30) {
                            owned.amount--;
                        }
                        if (owned.type == 30) {
                            items.addElement(Item.create((byte) 30));
                        } else {
                            items.addElement(owned);
                        }
                        if (owned.amount <= 0) {
                            Game.inventory.removeElementAt(k);
                        }
                        // Closes everything: the cursor goes back, the dialog and both lists are
                        // cleared, and the game returns to state 1.
                        Game.cursorX = savedX;
                        Game.cursorY = savedY;
                        Game.dialog = null;
                        showingText = false;
                        active = false;
                        buttons = null;
                        menuItems = null;
                        Game.applyElapsedTime();
                        Game.changeState((byte) 1);
                        return;
                    }
                    if (KeyState.back) {
                        KeyState.reset();
                        // Back leaves selection mode but keeps the category list open.
                        active = false;
                        showingText = false;
                        return;
                    }
                } else if (KeyState.back) {
                    KeyState.reset();
                    active = false;
                    showingText = false;
                    return;
                }
            } else {
                // With nothing compatible inside, the item goes in straight away with the same
                // consume rules as above.
                if (owned.type != 10 && owned.type != 30) {
                    owned.amount--;
                }
                if (owned.type == 30) {
                    items.addElement(Item.create((byte) 30));
                } else {
                    items.addElement(owned);
                }
                if (owned.amount <= 0) {
                    Game.inventory.removeElementAt(k);
                }
                Game.cursorX = savedX;
                Game.cursorY = savedY;
                Game.dialog = null;
                buttons = null;
                menuItems = null;
                Game.applyElapsedTime();
                Game.changeState((byte) 1);
                active = false;
                // The event shows once, the first time an item of the category checked by
                // isCompatible((byte) 2) goes in.
                if (!Game.flags[6] && owned.isCompatible((byte) 2)) {
                    Game.addEvent((short) 6);
                    Game.flags[6] = true;
                    return;
                }
            }
            break;
        }
    }

    // Reads an object saved by save()
    public static PlaceableObject load(DataInputStream stream) throws IOException {
        // The read order matches save: type byte, x short, y short, durability byte and count
        // byte, then a payload that depends on the type.
        byte type = stream.readByte();
        short x = stream.readShort();
        short y = stream.readShort();
        // Type 63 is always placed at (27,12), and types 29, 35, 40 and 61 always on row 13,
        // whatever position was saved. A ball saved in mid-air therefore loads on the floor row.
        if (type == 63) {
            x = 27;
            y = 12;
        }
        if ((type == 29 || type == 61 || type == 35 || type == 40) && y != 13) {
            y = 13;
        }
        // The constructor runs the wall marking again for the loaded position.
        PlaceableObject obj = new PlaceableObject(type, x, y);
        // The saved durability replaces the one the constructor set.
        obj.durability = stream.readByte();
        byte count = stream.readByte();
        // Types 33, 56, 57, 64 and 65 store one frame byte, types 2 and 11 one long timestamp, and
        // types 60, 63 and 5 nothing, so they load with empty items. Every other type stores count
        // pairs of item type and amount.
        if (type != 33 && type != 56 && type != 57 && type != 64 && type != 65) {
            if (type != 2 && type != 11) {
                if (type != 60 && type != 63 && type != 5) {
                    for (byte k = 0; k < count; k++) {
                        Item item = Item.create(stream.readByte());
                        item.amount = stream.readByte();
                        obj.items.addElement(item);
                    }
                }
            } else if (count > 0) {
                // Timestamp
                obj.items.addElement(new Long(stream.readLong()));
            }
        } else if (count > 0) {
            // Frame index
            obj.items.addElement(new Byte(stream.readByte()));
        }
        return obj;
    }

    // Writes type, position, durability and per-object data
    public final void save(DataOutputStream stream) throws IOException {
        // Example: type 2 with a timestamp takes 1+2+2+1+1+8 = 15 bytes.
        stream.writeByte(type);
        stream.writeShort(cellX);
        stream.writeShort(cellY);
        stream.writeByte(durability);
        // The count is written for every type, even those that write no payload after it; load
        // reads it the same way.
        stream.writeByte(items.size());
        if (type != 33 && type != 56 && type != 57 && type != 64 && type != 65) {
            if (type != 2 && type != 11) {
                if (type != 60 && type != 63 && type != 5) {
                    for (byte k = 0; k < items.size(); k++) {
                        Item item = (Item) items.elementAt(k);
                        stream.writeByte(item.type);
                        stream.writeByte(item.amount);
                    }
                }
            } else if (items.size() > 0) {
                stream.writeLong(((Long) items.elementAt(0)).longValue());
            }
        } else if (items.size() > 0) {
            stream.writeByte(((Byte) items.elementAt(0)).byteValue());
        }
    }

    // Moves the timers forward by the given time
    public final void shiftTime(long delta) {
        // Both timers move by delta, so the dt and 83 ms checks in update do not count the shifted
        // time. Timestamps stored in items are not shifted.
        lastTick += delta;
        lastMove += delta;
    }

    // Draws the open menu, category entries or text of this object
    public final void drawMenu(Graphics graphics) {
        if (menu != null) {
            // The panel offset centres the menu plus four text lines in the area below menuY and
            // above the footer, because >> applies to the whole difference. Example:
            // 320-20-30-60-100 = 110, giving 55.
            GameEngine.drawPanel(graphics, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineHeight * 4 - menu.getContentHeight() >> 1, -1);
            menu.paint(graphics);
            if (type == 20) {
                // The title text is drawn two lines above the vertically centred menu.
                GameEngine.texts[139].drawCentered(graphics, -199, (Config.screenHeight - menu.getContentHeight() >> 1) - MediaItem.lineHeight * 2);
            } else if (type == 6) {
                GameEngine.texts[145].drawCentered(graphics, -199, (Config.screenHeight - menu.getContentHeight() >> 1) - MediaItem.lineHeight * 2);
            }
            GameEngine.drawSoftKeys(graphics, 7, 8);
        }
        if (buttons != null) {
            // A pending text takes precedence over the list and ends the drawing.
            if (showingText) {
                drawText(graphics);
                return;
            }
            // While active without text, nothing is drawn for the list.
            if (!active) {
                GameEngine.drawPanel(graphics, 0, -1);
                ListEntry entry = (ListEntry) buttons.elementAt(buttonIndex);
                entry.draw(graphics);
                // The first soft key depends on the entry. Items 70-72 get 94 when another variant
                // is in the room and 31 otherwise, but only while not owned. Item 47 gets -1 while
                // the existing type 11 has empty items and 31 otherwise.
                int softKey = -1;
                if (entry.item.type == 30) {
                    if (entry.countVisible == 0) {
                        softKey = 31;
                    }
                } else if (entry.item.type == 70) {
                    if (entry.countVisible == 0) {
                        if (Game.findObject((byte) 49) != null || Game.findObject((byte) 50) != null) {
                            softKey = 94;
                        } else {
                            softKey = 31;
                        }
                    }
                } else if (entry.item.type == 71) {
                    if (entry.countVisible == 0) {
                        if (Game.findObject((byte) 48) != null || Game.findObject((byte) 50) != null) {
                            softKey = 94;
                        } else {
                            softKey = 31;
                        }
                    }
                } else if (entry.item.type == 72) {
                    if (entry.countVisible == 0) {
                        if (Game.findObject((byte) 48) != null || Game.findObject((byte) 49) != null) {
                            softKey = 94;
                        } else {
                            softKey = 31;
                        }
                    }
                } else if (entry.item.type == 47) {
                    if (Game.findObject((byte) 11) != null && Game.findObject((byte) 11).items.size() == 0) {
                        softKey = -1;
                    } else {
                        softKey = 31;
                    }
                } else if (entry.countVisible != 0 || entry.item.cooldown <= 0) {
                    // Owned or free entries get a key only for type 26: 31 when the entry is not
                    // item 10 and none is held, 95 when nothing compatible is inside and 94 when
                    // something is. Unowned priced entries fall to the final else and get 31.
                    if (type == 26) {
                        boolean notInside = true;
                        for (byte k = 0; k < items.size(); k++) {
                            Item contained = (Item) items.elementAt(k);
                            if (contained.isCompatible(entry.item.type)) {
                                notInside = false;
                                break;
                            }
                        }
                        if (entry.item.type != 10 && entry.countVisible <= 0) {
                            softKey = 31;
                        } else if (notInside) {
                            softKey = 95;
                        } else {
                            softKey = 94;
                        }
                    }
                } else {
                    softKey = 31;
                }
                GameEngine.drawSoftKeys(graphics, softKey, 8);
                return;
            }
        } else if (menuItems != null) {
            menuItems.elementAt(menuIndex);
            for (byte k = 0; k < menuItems.size(); k++) {
                ListEntry entry = (ListEntry) menuItems.elementAt(k);
                entry.draw(graphics);
                // Pointer tap on an entry selects it
                if (Config.touchEnabled && KeyState.pointerMode == 2 && KeyState.pointerX > entry.posX - Game.camera.scrollX && KeyState.pointerX < entry.posX - Game.camera.scrollX + Game.cellSize
                        && KeyState.pointerY > entry.posY - Game.camera.scrollY && KeyState.pointerY < entry.posY - Game.camera.scrollY + Game.cellSize) {
                    menuIndex = k;
                    KeyState.select = true;
                    KeyState.pointerMode = 0;
                }
            }
            ListEntry selected = (ListEntry) menuItems.elementAt(menuIndex);
            // The cursor is put 16 px right and down of the focused entry's corner and drawn in
            // screen space with frame 0.
            Game.cursorX = selected.posX + 16;
            Game.cursorY = selected.posY + 16;
            Game.cursorSprite.setPosition((short) (Game.cursorX - Game.camera.scrollX), (short) (Game.cursorY - Game.camera.scrollY));
            Game.cursorSprite.setFrame(0);
            Game.cursorSprite.paint(graphics);
            Game.tooltip = selected.label;
            Game.paintTooltip(graphics);
            GameEngine.drawSoftKeys(graphics, -1, 6);
        }
    }

    // Draws the text panel of this object
    private void drawText(Graphics graphics) {
        // maxLineWidth 0 means not yet laid out. The second layout at the measured width is
        // needed for the final line breaks.
        if (text.maxLineWidth == 0) {
            text.layout(Config.screenWidth - GameEngine.itemWidth * 2 - MediaItem.spaceWidth - GameEngine.margin * 2, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight);
            text.layout(text.maxLineWidth, Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight);
        }
        // The offset centres breakCount lines in the area below menuY and above the footer.
        // Example: 320-20-30-10*20 = 70, giving 35. When the text is taller (offset of 0 or less),
        // it is drawn at menuY+16 instead.
        short offset = (short) (Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - text.breakCount * MediaItem.lineStep >> 1);
        GameEngine.drawPanel(graphics, offset, -1);
        if (offset > 0) {
            // x centres the widest line: (screenWidth - maxLineWidth) >> 1.
            text.draw(graphics, Config.screenWidth - text.maxLineWidth >> 1, GameEngine.menuY + offset, true);
        } else {
            text.draw(graphics, Config.screenWidth - text.maxLineWidth >> 1, GameEngine.menuY + 16, true);
        }
        GameEngine.drawSoftKeys(graphics, textLine1, textLine2);
    }

    // Draws the object in the scene
    public final void draw(Graphics graphics) {
        switch (type) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 13:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 27:
            case 34:
            case 39:
            case 48:
            case 49:
            case 50:
                // Left half, then the mirrored right half
                sprite.transform = 0;
                // The y position is the object's bottom edge (cellY+1)*32 plus offset, and
                // subtracting the camera scroll turns it into screen space.
                sprite.setPosition((short) (cellX * 32 + offsetX / 100 - Game.camera.scrollX), (short) ((cellY + 1) * 32 + offsetY / 100 - Game.camera.scrollY));
                sprite.paint(graphics);
                sprite.transform = 2;
                // The mirrored copy starts frameWidth pixels to the right, so types that set
                // frameWidth in loadSprite control this gap.
                sprite.setPosition((short) (cellX * 32 + offsetX / 100 - Game.camera.scrollX + sprite.frameWidth), (short) ((cellY + 1) * 32 + offsetY / 100 - Game.camera.scrollY));
                sprite.paint(graphics);
                return;
            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 35:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 51:
            case 52:
            case 53:
            case 54:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                // Types 31 and 55 match no case in this switch and are not drawn.
                sprite.setPosition((short) (cellX * 32 + offsetX / 100 - Game.camera.scrollX), (short) ((cellY + 1) * 32 + offsetY / 100 - Game.camera.scrollY));
                sprite.paint(graphics);
                return;
            case 36:
                // Type 36 is skipped while Game.dragging is set.
                if (!Game.dragging) {
                    sprite.setPosition((short) (cellX * 32 + offsetX / 100 - Game.camera.scrollX), (short) ((cellY + 1) * 32 + offsetY / 100 - Game.camera.scrollY));
                    sprite.paint(graphics);
                }
                break;
        }
    }

    // Draws the text panel over other screens
    public final void drawTextOverlay(Graphics graphics) {
        // drawMenu draws text only when buttons is set. The price prompts of types 27, 28, 56 and
        // 57 set showingText without buttons and are drawn here, except while the screen state is
        // 14.
        if (showingText && GameEngine.screenState != 14) {
            drawText(graphics);
        }
    }
}
