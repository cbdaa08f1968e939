/*
 * Runs a tile-maze mini-game as a four-state machine (loading, playing, level passed, game over)
 * that the host drives by calling update() once per frame and draw() to render. update() moves the
 * Creature array over the shared static tileMap. It collects and clears whatever tile the creature
 * at index 0 stands on and resolves contacts between creatures. Once no tile of value 16 is left,
 * it switches to the level-passed state. loadMap() builds each level from a resource and resets
 * the per-level counters, while saveState() and loadState() write and read the whole run as one
 * RecordStore record, in a field order the two must share exactly. Every timer is compared against
 * Midlet.frameStart, and advanceTime() shifts the stored creature timestamps so that time spent
 * away does not expire them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * All game data lives in static fields, so building a second instance resets camera and state for
 * every user of the class.
 */
public final class MiniGame {

    /**
     * These values are also written to and read back from the save record as a single byte, so
     * renumbering them changes what old records resume into.
     */
    private static final byte STATE_LOADING = 0;
    private static final byte STATE_PLAYING = 1;
    private static final byte STATE_LEVEL_PASSED = 2;
    private static final byte STATE_GAME_OVER = 3;

    /**
     * Pixel edge of one tile. World positions throughout are tile * 24 + offset / 100, so creature
     * offsets are kept in hundredths of a pixel; for example tileX 3 with offsetX 1200 gives 72 +
     * 12 = 84 px.
     */
    private static final short BLOCK_SIZE = 24;

    /**
     * The array order is the level order: level indexes it directly, and update treats level
     * reaching its length (10) as the end of the run.
     */
    public static final String[] TILED_MAPS = new String[]{
            "pacman_map5",
            "pacman_map6",
            "pacman_map8",
            "pacman_map3",
            "pacman_map4",
            "pacman_map0",
            "pacman_map1",
            "pacman_map7",
            "pacman_map2",
            "pacman_map9"};

    /**
     * Parallel to TILED_MAPS by level index; loadMap passes the two values to TileMap.load, which
     * sets the rows and columns that size tileMap and the number of bytes read from the map
     * resource.
     */
    public static final byte[][] MAP_SIZES = new byte[][]{
            {13, 21},
            {17, 17},
            {21, 15},
            {21, 15},
            {19, 19},
            {19, 19},
            {15, 25},
            {15, 21},
            {15, 19},
            {19, 19}};

    /**
     * One of the STATE_ constants; update and draw both switch on it, and any other value does
     * nothing in either.
     */
    public static byte state = 0;

    /**
     * Zero-based index into TILED_MAPS and MAP_SIZES; the HUD shows level + 1 while playing.
     */
    public static byte level = 0;

    /**
     * Used as the camera and map view rather than as a moving creature: it holds scrollX/scrollY,
     * the view size and the rows and columns of the current map.
     */
    public static TileMap camera = null;

    /**
     * Indexed [row][column], i.e. [tileY][tileX] of a creature. Value 0 is an empty tile; the
     * collectible and animated values come in pairs n and n + 1, which update and draw always test
     * together.
     */
    public static short[][] tileMap = null;

    /**
     * The three sheets are created once, on the first loadMap call, and reused for every later
     * level.
     */
    public static Sprite tileSprites = null;
    public static Sprite unitSprites = null;
    public static Sprite guiSprites = null;

    /**
     * Frame tables handed to the Sprite constructor when guiSprites is first built in
     * loadMap.
     */
    public static short[][] buttonFrames = null;

    public static short[][][] guiFrames = null;

    // Index 0 is the player, the rest are the ghosts.
    public static Creature[] creatures = null;

    /**
     * Raised by 10 per tile 16 and by multiples of 100 for bonus tiles and catches.
     */
    public static int score;
    /**
     * Only raised to score at save points; saveState does not write it into the record.
     */
    public static int topScore;
    /**
     * Starts at 2 for a new game and the game ends when it falls below 0, so a new game survives
     * two catches and ends on the third; tiles 4/5 add one.
     */
    public static byte lives;

    /**
     * Per-level catch counters, reset in loadMap, used for the rating and for the
     * level-passed summary.
     */
    public static byte typeOneGhostsEaten;
    public static byte typeTwoGhostsEaten;
    public static byte trappedGhostsEaten;

    // Two bonus tile kinds per map: the kind, how many the map had and how many are left.
    public static byte bonusTypeA;
    /**
     * Totals are counted while the map loads; the Left values are only recounted when the level is
     * cleared, so during play they hold whatever the previous level or a loaded record left there.
     */
    public static byte bonusTotalA;
    public static byte bonusLeftA;
    public static byte bonusTypeB;
    public static byte bonusTotalB;
    public static byte bonusLeftB;

    /**
     * Number of tiles 10/11 in the map as loaded; it only enters the rating denominator.
     */
    public static byte trapItemTotal;
    /**
     * Catch multiplier: picking up tile 8/9 resets it to 1 and each catch adds 1 afterwards, so
     * three catches in a row pay 100, 200 and 300.
     */
    public static byte catchMultiplier;
    // Floating score popups: frame, x, y.
    public static short[][] popups;
    /**
     * Start time of each popup slot in popups; a slot is shown while less than 1600 ms old and
     * reusable after that.
     */
    public static long[] popupTimes;
    /**
     * Traps the player holds and can drop with fire; reset to 0 by every loadMap.
     */
    public static byte trapItems;
    /**
     * Rating of the finished level as a whole-number percentage, computed once when the level is
     * cleared.
     */
    public static short rating;
    /**
     * Time of the last swap of the animated tiles.
     */
    public static long tileSwapTime;

    /**
     * Time the level was cleared; draw measures the closing transition from it.
     */
    public static long levelEndTime;

    /**
     * Length in ms of the expanding panel drawn when a level is cleared.
     */
    public static long levelEndDuration = 666L;

    /**
     * The view covers the full screen width and the screen height minus one block, leaving the
     * bottom row for the HUD. Starting in STATE_LOADING makes the first update either restore the
     * saved run or start a new one.
     */
    public MiniGame() {
        camera = new TileMap(BLOCK_SIZE,
                0, 0,
                Config.screenWidth,
                Config.screenHeight - MiniGame.BLOCK_SIZE,
                true);
        state = MiniGame.STATE_LOADING;
    }

    /**
     * Resets the run and loads level 0; lives 2 means the game ends on the third catch.
     */
    private void startNewGame() {
        state = MiniGame.STATE_PLAYING;
        level = 0;
        score = 0;
        lives = 2;
        catchMultiplier = 1;
        trapItems = 0;
        loadMap();
    }

    /**
     * Advances the game by one frame; the host must call it before draw so that loadState has
     * filled ghosts and tileMap before they are painted.
     */
    public final void update() {
        switch (state) {
            case STATE_LOADING: {
                // Either restores the saved run or starts a new game, both of which leave ghosts
                // and tileMap filled for the camera lines below.
                loadState();
                // Centres the camera on creature 0. For example, tile (9, 9) with a 240 x 296 view
                // gives scrollX = 216 - 120 = 96 and scrollY = 216 - 148 = 68.
                camera.scrollX = (creatures[0].column * MiniGame.BLOCK_SIZE) - (camera.viewWidth >> 1);
                camera.scrollY = (creatures[0].row * MiniGame.BLOCK_SIZE) - (camera.viewHeight >> 1);
                camera.redraw();
                break;
            }
            case STATE_PLAYING: {
                // Handle the ghosts.
                for (byte i = 1; i < creatures.length; i++) {
                    // Every ghost effect lasts 10 s; the comparison is against the time the effect
                    // began, so refreshing that time restarts the 10 s.
                    if (creatures[i].paused && (Midlet.frameStart - creatures[i].pausedTime) > 10000L) {
                        creatures[i].paused = false;
                    }
                    // The else-if means at most one of the paralysis or scare timeouts ends per
                    // ghost per frame; process() is called after each flag change, as everywhere
                    // else these flags change.
                    if (creatures[i].frightened && Midlet.frameStart - creatures[i].frightenedStart > 10000L) {
                        creatures[i].frightened = false;
                        creatures[i].frightenedStart = Midlet.frameStart;
                        creatures[i].updateFrame();
                    } else if (creatures[i].powered && Midlet.frameStart - creatures[i].powerStart > 10000L) {
                        creatures[i].powered = false;
                        creatures[i].powerStart = Midlet.frameStart;
                        creatures[i].updateFrame();
                    }
                    // An eaten ghost is released after 10 s, and the tile it stood on is cleared
                    // to 0.
                    if (creatures[i].eaten && Midlet.frameStart - creatures[i].eatenTime > 10000L) {
                        creatures[i].eaten = false;
                        MiniGame.tileMap[creatures[i].row][creatures[i].column] = 0;
                        creatures[i].lastMoveTime = Midlet.frameStart;
                    }
                    // Eaten ghosts stay where they are until released or caught.
                    if (!creatures[i].eaten)
                        creatures[i].move(camera, MiniGame.tileMap, true);
                }

                // For the first 1600 ms after creature 0 is paralysed it is held still on its
                // tile: direction and both offsets are zeroed and lastMoveTime is restamped, so
                // chooseDirection is skipped.
                if (creatures[0].frightened && Midlet.frameStart - creatures[0].frightenedStart < 1600L) {
                    creatures[0].lastMoveTime = Midlet.frameStart;
                    creatures[0].direction = 0;
                    creatures[0].offsetX = creatures[0].offsetY = 0;
                } else {
                    creatures[0].move(camera, MiniGame.tileMap, true);
                }

                // The player recovers some time after being caught.
                if (creatures[0].frightened && Midlet.frameStart - creatures[0].frightenedStart > 6000L) {
                    creatures[0].frightened = false;
                    creatures[0].updateFrame();
                }

                // Pickups are skipped while creature 0 is paralysed.
                if (!creatures[0].frightened) {
                    // Pick up whatever lies on the player's tile.
                    if (MiniGame.tileMap[creatures[0].row][creatures[0].column] == 16) {
                        MiniGame.score += 10;
                        MiniGame.tileMap[creatures[0].row][creatures[0].column] = 0;
                    } else if (MiniGame.tileMap[creatures[0].row][creatures[0].column] == 8 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 9) {
                        // If any unparalysed ghost is still scared, nothing happens and the 8/9
                        // tile stays on the map to be taken later.
                        boolean alreadyScared = false;
                        for (byte i = 1; i < creatures.length; i++) {
                            if (!creatures[i].frightened && creatures[i].powered) {
                                alreadyScared = true;
                            }
                        }
                        if (!alreadyScared) {
                            // Scares every unparalysed ghost for 10 s and restarts the catch
                            // multiplier at 1.
                            for (byte i = 1; i < creatures.length; i++) {
                                if (!creatures[i].frightened) {
                                    creatures[i].powered = true;
                                    creatures[i].powerStart = Midlet.frameStart;
                                    creatures[i].updateFrame();
                                }
                            }
                            MiniGame.catchMultiplier = 1;
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] = 0;
                            GameEngine.soundPlayer.play(15, 1);
                        }
                    } else if (MiniGame.tileMap[creatures[0].row][creatures[0].column] == 10 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 11) {
                        // Tile 10/11 adds one trap the player can drop later.
                        trapItems++;
                        MiniGame.tileMap[creatures[0].row][creatures[0].column] = 0;
                        GameEngine.soundPlayer.play(15, 1);
                    } else if (MiniGame.tileMap[creatures[0].row][creatures[0].column] == 14 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 15) {
                        // Tile 14/15 sets paused on every unparalysed ghost; the loop above clears
                        // it after 10 s.
                        for (byte i = 1; i < creatures.length; i++) {
                            if (!creatures[i].frightened) {
                                creatures[i].paused = true;
                                creatures[i].pausedTime = Midlet.frameStart;
                            }
                        }
                        MiniGame.tileMap[creatures[0].row][creatures[0].column] = 0;
                        GameEngine.soundPlayer.play(15, 1);
                    } else if (MiniGame.tileMap[creatures[0].row][creatures[0].column] == 4 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 5) {
                        // Tile 4/5 adds one life.
                        MiniGame.lives++;
                        MiniGame.tileMap[creatures[0].row][creatures[0].column] = 0;
                        GameEngine.soundPlayer.play(15, 1);
                    } else if (MiniGame.tileMap[creatures[0].row][creatures[0].column] == 2 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 3 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 6 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 7 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 17 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 18 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 19 ||
                            MiniGame.tileMap[creatures[0].row][creatures[0].column] == 20) {
                        // The remaining pairs are the bonus tiles counted in bonusTypeA/B: each
                        // shows popup frame 21 and adds 100 points.
                        addPopup((short) 21,
                                (short) (creatures[0].column * MiniGame.BLOCK_SIZE),
                                (short) (creatures[0].row * MiniGame.BLOCK_SIZE));
                        MiniGame.score += 100;
                        MiniGame.tileMap[creatures[0].row][creatures[0].column] = 0;
                        GameEngine.soundPlayer.play(15, 1);
                    }
                }

                // Collisions between the player and the ghosts.
                for (byte i = 1; i < creatures.length; i++) {
                    // Distances are in pixels between the two creatures' tile origins plus
                    // offsets. For example, ghost tile 5 with offset 800 (128 px) against player
                    // tile 5 with offset 0 (120 px) gives 8, which is under 16, so a contact also
                    // needs the vertical distance under 16.
                    int dx = (creatures[i].column * MiniGame.BLOCK_SIZE) + (creatures[i].offsetX / 100) -
                            ((creatures[0].column * MiniGame.BLOCK_SIZE) + (creatures[0].offsetX / 100));
                    int dy = (creatures[i].row * MiniGame.BLOCK_SIZE) + (creatures[i].offsetY / 100) -
                            ((creatures[0].row * MiniGame.BLOCK_SIZE) + (creatures[0].offsetY / 100));
                    if (Math.abs(dx) < 16 &&
                            Math.abs(dy) < 16) {
                        // A scared ghost is caught only when neither side is paralysed; caught
                        // ghosts are paralysed, so they cannot be caught again for 10 s.
                        if (creatures[0].frightened == false &&
                                creatures[i].frightened == false &&
                                creatures[i].powered) {
                            short popupFrame;
                            // A ghost standing eaten on a trap pays one multiplier step more. With
                            // catchMultiplier 1, a normal catch gives 100 and popup frame 21, while
                            // a trapped one gives 200 and frame 22.
                            if (creatures[i].eaten) {
                                // The first trapped catch ever posts a one-time notification; the
                                // flag keeps it from repeating.
                                if (!Game.hasBox) {
                                    Game.hasBox = true;
                                    PlaceableObject quest = new PlaceableObject((byte) 65, (short) 48, (short) 6);
                                    quest.items.addElement(new Byte((byte) 4));
                                    Game.objects.addElement(quest);
                                }
                                trappedGhostsEaten++;
                                creatures[i].eaten = false;
                                // Releasing the trapped ghost also clears the tile under it.
                                MiniGame.tileMap[creatures[i].row][creatures[i].column] = 0;
                                creatures[i].lastMoveTime = Midlet.frameStart;
                                MiniGame.score += 100 * (MiniGame.catchMultiplier + 1);
                                popupFrame = (short) (21 + MiniGame.catchMultiplier);
                            } else {
                                MiniGame.score += 100 * MiniGame.catchMultiplier;
                                popupFrame = (short) (21 + (MiniGame.catchMultiplier - 1));
                            }
                            // Creatures 1 and 2 are built with first argument 1 and creatures 3
                            // and 4 with 2, so each counter covers two of the four ghosts.
                            if (creatures[i].type == 2) {
                                typeTwoGhostsEaten++;
                            } else if (creatures[i].type == 1) {
                                typeOneGhostsEaten++;
                            }
                            creatures[i].powered = false;
                            creatures[i].frightened = true;
                            creatures[i].frightenedStart = Midlet.frameStart;
                            creatures[i].updateFrame();
                            // The multiplier grows after the score is added, so the next catch in
                            // the same scare pays one step more.
                            MiniGame.catchMultiplier++;

                            addPopup(popupFrame,
                                    (short) ((creatures[i].column * MiniGame.BLOCK_SIZE) + (creatures[i].offsetX / 100)),
                                    (short) ((creatures[i].row * MiniGame.BLOCK_SIZE) + (creatures[i].offsetY / 100)));
                            GameEngine.soundPlayer.play(13, 1);
                        } else if (creatures[i].frightened == false &&
                                creatures[0].frightened == false) {
                            creatures[0].frightened = true;
                            creatures[0].frightenedStart = Midlet.frameStart;
                            creatures[0].lastDrawTime = Midlet.frameStart;
                            lives--;
                            // With 0 lives left, a catch brings lives to -1 and ends the game.
                            if (lives < 0) {
                                state = MiniGame.STATE_GAME_OVER;
                                GameEngine.soundPlayer.play(17, 1);
                            } else {
                                // Popup frame 4 marks the catch; draw lays frame 3 over it during
                                // the first 800 ms of the player's paralysis.
                                addPopup((short) 4,
                                        (short) (creatures[0].column * MiniGame.BLOCK_SIZE),
                                        (short) (creatures[0].row * MiniGame.BLOCK_SIZE));
                                creatures[0].updateFrame();
                                GameEngine.soundPlayer.play(14, 1);
                            }
                            // The save happens on every catch, after the game-over check, so
                            // quitting right after still keeps the lost life and the game over.
                            saveState();
                        }
                    }
                }

                // Animated tiles swap between the two frames of their pair.
                if ((Midlet.frameStart - MiniGame.tileSwapTime) > 166L) {
                    for (byte r = 0; r < MiniGame.tileMap.length; r++) {
                        for (byte u = 0; u < MiniGame.tileMap[r].length; u++) {
                            if (MiniGame.tileMap[r][u] == 2 ||
                                    MiniGame.tileMap[r][u] == 6 ||
                                    MiniGame.tileMap[r][u] == 4 ||
                                    MiniGame.tileMap[r][u] == 8 ||
                                    MiniGame.tileMap[r][u] == 14 ||
                                    MiniGame.tileMap[r][u] == 10 ||
                                    MiniGame.tileMap[r][u] == 17 ||
                                    MiniGame.tileMap[r][u] == 19) {
                                MiniGame.tileMap[r][u] = (short) (MiniGame.tileMap[r][u] + 1);
                            } else if (MiniGame.tileMap[r][u] == 3 ||
                                    MiniGame.tileMap[r][u] == 7 ||
                                    MiniGame.tileMap[r][u] == 5 ||
                                    MiniGame.tileMap[r][u] == 9 ||
                                    MiniGame.tileMap[r][u] == 15 ||
                                    MiniGame.tileMap[r][u] == 11 ||
                                    MiniGame.tileMap[r][u] == 18 ||
                                    MiniGame.tileMap[r][u] == 20) {
                                MiniGame.tileMap[r][u] = (short) (MiniGame.tileMap[r][u] - 1);
                            }
                        }
                    }
                    MiniGame.tileSwapTime = Midlet.frameStart;
                }

                // Drop a trap on the player's tile.
                if (creatures[0].frightened == false &&
                        MiniGame.trapItems > 0 &&
                        KeyState.fire) {
                    // Resetting the controls consumes the fire press, so one press drops one trap.
                    KeyState.reset();
                    MiniGame.tileMap[creatures[0].row][creatures[0].column] = 12;
                    MiniGame.trapItems--;
                }

                // Scrolls by the gap between the current camera and one that centres creature 0 on
                // the screen; this uses half the screen size, while the loading step centres on
                // half the view size.
                camera.scrollBy((creatures[0].column * MiniGame.BLOCK_SIZE) +
                                (creatures[0].offsetX / 100) -
                                (Config.screenWidth >> 1) -
                                camera.scrollX,
                        (creatures[0].row * MiniGame.BLOCK_SIZE) +
                                (creatures[0].offsetY / 100) -
                                (Config.screenHeight >> 1) -
                                camera.scrollY);

                // The level is cleared only when no tile 16 remains anywhere; the whole map is
                // scanned every frame.
                boolean done = true;

                for (byte r = 0; r < MiniGame.tileMap.length; r++) {
                    for (byte u = 0; u < MiniGame.tileMap[r].length; u++) {
                        if (MiniGame.tileMap[r][u] == 16) {
                            done = false;
                        }
                    }
                }

                if (!done) {
                    // A touch inside the bottom-right block, with exclusive bounds, counts as the
                    // soft key; this is the corner where drawHud paints the button.
                    if (Config.touchEnabled &&
                            KeyState.pointerMode == 2 &&
                            KeyState.pointerX > (Config.screenWidth - MiniGame.BLOCK_SIZE) &&
                            KeyState.pointerX < Config.screenWidth &&
                            KeyState.pointerY > (Config.screenHeight - MiniGame.BLOCK_SIZE) &&
                            KeyState.pointerY < Config.screenHeight) {
                        KeyState.back = true;
                        KeyState.pointerMode = 0;
                    }
                    // Leaving mid-level keeps the best score, saves the run and switches to screen
                    // 6; the early return skips everything else this frame.
                    if (KeyState.back) {
                        KeyState.reset();
                        if (score > topScore) {
                            topScore = score;
                        }
                        saveState();
                        ImageCache.cacheIndex = 0;
                        Game.changeState((byte) 6);
                        return;
                    }
                    break;
                }

                KeyState.paletteUsed[2] = false;
                // level moves to the next map here, before the summary screen, which is why
                // drawHud shows level rather than level + 1 in that state.
                MiniGame.level++;

                // Recounts the bonus tiles still on the map so the summary and rating can use
                // total minus left.
                MiniGame.bonusLeftB = 0;
                MiniGame.bonusLeftA = 0;
                for (int r = 0; r < MiniGame.tileMap.length; r++) {
                    for (int u = 0; u < MiniGame.tileMap[r].length; u++) {
                        if (MiniGame.bonusTypeA != -1 &&
                                (MiniGame.tileMap[r][u] == MiniGame.bonusTypeA ||
                                MiniGame.tileMap[r][u] == MiniGame.bonusTypeA + 1))
                            MiniGame.bonusLeftA++;
                        if (MiniGame.bonusTypeB != -1 &&
                                (MiniGame.tileMap[r][u] == MiniGame.bonusTypeB ||
                                MiniGame.tileMap[r][u] == MiniGame.bonusTypeB + 1))
                            MiniGame.bonusLeftB++;
                    }
                }

                // Example: 3 + 2 ghosts caught, bonus A 4 total with 1 left, bonus B 2 total with
                // 0 left, 1 trapped catch and 2 trap items in the map give (3 + 2 + 3 + 2 + 1) *
                // 100 / (16 + 4 + 2 + 2) = 1100 / 24 = 45 by integer division. The divisor is at
                // least 16, so it is never zero.
                MiniGame.rating = (short) (((MiniGame.typeTwoGhostsEaten + MiniGame.typeOneGhostsEaten +
                        (MiniGame.bonusTotalA - MiniGame.bonusLeftA) +
                        (MiniGame.bonusTotalB - MiniGame.bonusLeftB) +
                        MiniGame.trappedGhostsEaten) * 100) /
                        (16 +
                                MiniGame.bonusTotalA +
                                MiniGame.bonusTotalB +
                                MiniGame.trapItemTotal));
                // Starts the closing transition that draw times against levelEndDuration.
                levelEndTime = Midlet.frameStart;

                // The test is for exactly 16 ghost catches in the level; the flag makes the
                // notification one-time.
                if ((MiniGame.typeTwoGhostsEaten + MiniGame.typeOneGhostsEaten) == 16 &&
                        Game.hasLamp == false) {
                    PlaceableObject quest;
                    Game.hasLamp = true;
                    quest = new PlaceableObject((byte) 65,
                            (short) 48,
                            (short) 5);
                    quest.items.addElement(new Byte((byte) 2));
                    Game.objects.addElement(quest);
                }
                // A rating above 90, the level that lights all three marks on the summary, posts a
                // one-time notification.
                if (
                        MiniGame.rating > 90 &&
                                Game.hasMap == false) {
                    PlaceableObject quest;
                    Game.hasMap = true;
                    quest = new PlaceableObject((byte) 65,
                            (short) 47,
                            (short) 5);
                    quest.items.addElement(new Byte((byte) 1));
                    Game.objects.addElement(quest);
                }

                // Nothing is saved here; the next save happens when the player confirms the
                // summary.
                state = MiniGame.STATE_LEVEL_PASSED;
                GameEngine.soundPlayer.play(16, 1);
                break;
            }
            case STATE_LEVEL_PASSED: {
                // The same bottom-right touch test as during play turns a touch into the soft key.
                if (
                        (Config.touchEnabled == true) &&
                                KeyState.pointerMode == 2 &&
                                KeyState.pointerX > (Config.screenWidth - MiniGame.BLOCK_SIZE) &&
                                KeyState.pointerX < (Config.screenWidth) &&
                                KeyState.pointerY > (Config.screenHeight - MiniGame.BLOCK_SIZE) &&
                                KeyState.pointerY < (Config.screenHeight)) {
                    KeyState.back = true;
                    KeyState.pointerMode = 0;
                }

                if (KeyState.back) {
                    PlaceableObject quest;
                    KeyState.reset();

                    // level was already incremented, so reaching the length of TILED_MAPS means
                    // the last map has been cleared.
                    if (MiniGame.level == MiniGame.TILED_MAPS.length) {
                        if (Game.hasBell == false) {
                            Game.hasBell = true;
                            quest = new PlaceableObject((byte) 65,
                                    (short) 47,
                                    (short) 6);
                            quest.items.addElement(new Byte((byte) 3));
                            Game.objects.addElement(quest);
                        }

                        // Keeping three or more lives through the final level posts another
                        // one-time notification.
                        if (lives >= 3 && Game.hasKey == false) {
                            Game.hasKey = true;
                            quest = new PlaceableObject((byte) 65,
                                    (short) 47,
                                    (short) 7);
                            quest.items.addElement(new Byte((byte) 0));
                            Game.objects.addElement(quest);
                        }

                        Game.addEvent((short) 18);

                        // Sets medal flag 5 in GameController the first time this point is
                        // reached and queues event 173.
                        if (GameController.getFlag(5) == false) {
                            GameController.setFlag(5, true);
                            Game.addEvent((short) 173);
                        }

                        // The record holds the game-over state on the last map, the one still
                        // loaded, so a run resumed from it opens this screen again.
                        state = MiniGame.STATE_GAME_OVER;
                        MiniGame.level--;
                        saveState();
                        return;
                    }

                    // Builds the next map and recentres the camera on creature 0 before saving, so
                    // a resumed run starts at the beginning of this level.
                    loadMap();
                    camera.scrollX = (creatures[0].column * MiniGame.BLOCK_SIZE) - (camera.viewWidth >> 1);
                    camera.scrollY = (creatures[0].row * MiniGame.BLOCK_SIZE) - (camera.viewHeight >> 1);
                    camera.redraw();
                    if (score > topScore) {
                        topScore = score;
                    }
                    // This save is also taken while state is still STATE_LEVEL_PASSED, which is
                    // why loadState turns that value into STATE_PLAYING.
                    saveState();
                    // With isNewGame set, finishing the first map leaves for screen 10
                    // instead of continuing.
                    if (level == 1 && GameEngine.isNewGame) {
                        ImageCache.cacheIndex = 0;
                        Game.changeState((byte) 10);
                        return;
                    }
                    state = MiniGame.STATE_PLAYING;
                    return;
                }
                break;
            }
            // Fire keeps the best score, saves, and starts a new game at once; the soft key clears
            // mazeSaved so the next entry starts fresh, adjusts the menu of screen 20 and
            // switches to screen 6.
            case STATE_GAME_OVER: {
                if (KeyState.fire) {
                    KeyState.reset();
                    if (score > topScore) {
                        topScore = score;
                    }
                    saveState();
                    startNewGame();
                    return;
                }
                if (KeyState.back) {
                    KeyState.reset();
                    GameEngine.mazeSaved = false;
                    PlaceableObject fridge = Game.findObject((byte) 20);
                    fridge.menu.setEnabled(0, false);
                    fridge.menu.focusRow(1);
                    ImageCache.cacheIndex = 0;
                    Game.changeState((byte) 6);
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Takes the first slot older than 1600 ms; if all ten slots are still showing, the popup is
     * dropped. The arguments are the unitSprites frame and the world x and y in pixels.
     */
    private static void addPopup(short frame, short x, short y) {
        for (byte i = 0; i < MiniGame.popups.length; i++) {
            if ((Midlet.frameStart - MiniGame.popupTimes[i]) > 1600L) {
                MiniGame.popups[i][0] = frame;
                MiniGame.popups[i][1] = x;
                MiniGame.popups[i][2] = y;
                MiniGame.popupTimes[i] = Midlet.frameStart;
                return;
            }
        }
    }

    /**
     * Adds distance to every stored creature timestamp and to the camera's, so elapsed times, and
     * with them all timeouts, are unchanged by the gap. Popup start times, tileSwapTime and
     * levelEndTime are not shifted here.
     */
    public static void advanceTime(long distance) {
        if (MiniGame.camera != null) {
            camera.advanceTime(distance);
        }
        if (MiniGame.creatures != null) {
            for (byte i = 0; i < MiniGame.creatures.length; i++) {
                MiniGame.creatures[i].powerStart += distance;
                MiniGame.creatures[i].lastDrawTime += distance;
                MiniGame.creatures[i].frightenedStart += distance;
                MiniGame.creatures[i].lastFrameTime += distance;
                MiniGame.creatures[i].lastMoveTime += distance;
                MiniGame.creatures[i].eatenTime += distance;
                MiniGame.creatures[i].pausedTime += distance;
            }
        }
    }

    /**
     * Order matters: camera.load must run first because the creature corners and the size of
     * tileMap come from camera.mapRows and camera.mapCols.
     */
    private static void loadMap() {
        final Image tiles = ImageCache.getCachedImage("pacman_ts");
        camera.load(MiniGame.TILED_MAPS[MiniGame.level],
                tiles,
                tiles,
                MiniGame.MAP_SIZES[MiniGame.level][0],
                MiniGame.MAP_SIZES[MiniGame.level][1]);

        // Each sheet is built only the first time, so later levels reuse it.
        if (MiniGame.tileSprites == null) {
            MiniGame.tileSprites = new Sprite(tiles, MiniGame.BLOCK_SIZE, MiniGame.BLOCK_SIZE);

            // The sequence lists frames 0 to 20 in order, and draw passes tile values straight to
            // setFrame, so a tile value doubles as its frame index.
            MiniGame.tileSprites.setSequence(new short[]{
                    0,
                    1,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    10,
                    11,
                    12,
                    13,
                    14,
                    15,
                    16,
                    17,
                    18,
                    19,
                    20});
        }

        if (MiniGame.guiSprites == null) {
            Image gui = ImageCache.getCachedImage("pacman_gui");
            MiniGame.guiSprites = new Sprite(gui, MiniGame.buttonFrames, MiniGame.guiFrames);

            MiniGame.guiSprites.setSequence(new short[]{
                    0,
                    1,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8});
        }

        // Creature 0 starts on tile (9, 9); the four ghosts start one tile in from each corner, at
        // (1, 1), (1, rows - 2), (columns - 2, 1) and (columns - 2, rows - 2).
        MiniGame.creatures = new Creature[5];
        MiniGame.creatures[0] = new Creature(
                (byte) 0,
                (byte) 9,
                (byte) 9);
        MiniGame.creatures[1] = new Creature(
                (byte) 1,
                (byte) 1,
                (byte) 1);
        MiniGame.creatures[2] = new Creature(
                (byte) 1,
                (byte) 1,
                (byte) (camera.mapRows - 2));
        MiniGame.creatures[3] = new Creature(
                (byte) 2,
                (byte) (camera.mapCols - 2),
                (byte) 1);
        MiniGame.creatures[4] = new Creature(
                (byte) 2,
                (byte) (camera.mapCols - 2),
                (byte) (camera.mapRows - 2));

        if (MiniGame.unitSprites == null) {
            Image units = ImageCache.getCachedImage("pacman_units");
            MiniGame.unitSprites = new Sprite(units, MiniGame.BLOCK_SIZE, MiniGame.BLOCK_SIZE);

            MiniGame.unitSprites.setSequence(new short[]{
                    0,
                    1,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    10,
                    11,
                    12,
                    13,
                    14,
                    15,
                    16,
                    17,
                    18,
                    19,
                    20,
                    21,
                    22,
                    23,
                    24,
                    25,
                    26});
        }

        // Per-level counters start from zero on every map, including maps reached by loadState,
        // which then overwrites them from the record.
        MiniGame.typeOneGhostsEaten = 0;
        MiniGame.typeTwoGhostsEaten = 0;
        MiniGame.trappedGhostsEaten = 0;
        MiniGame.bonusTotalA = 0;
        MiniGame.bonusTotalB = 0;
        MiniGame.trapItemTotal = 0;
        MiniGame.trapItems = 0;
        // Ten popup slots whose start times are all 0, so every slot counts as free at once.
        MiniGame.popups = new short[10][3];
        MiniGame.popupTimes = new long[10];
        // Starts creature 0 paralysed with its time backdated by 1600 ms: it is drawn and can move
        // immediately, but stays immune and unable to pick up tiles until 6000 ms after that
        // backdated time.
        MiniGame.creatures[0].frightened = true;
        MiniGame.creatures[0].frightenedStart = Midlet.frameStart - 1600L;
        MiniGame.creatures[0].updateFrame();

        InputStream inNewStream = null;
        // -1 means no bonus kind found yet.
        MiniGame.bonusTypeB = MiniGame.bonusTypeA = -1;
        try {
            // Reallocating tileMap here means any earlier reference to the old array no longer
            // sees the game.
            MiniGame.tileMap = new short[camera.mapRows][camera.mapCols];
            // The resource is read one byte per tile, row by row.
            final String mapNameB = "/res/" + MiniGame.TILED_MAPS[MiniGame.level] + "_b";
            inNewStream = Midlet.getResource(mapNameB);
            for (int y = 0; y < MiniGame.tileMap.length; y++) {
                for (int x = 0; x < MiniGame.tileMap[y].length; x++) {
                    // The byte is masked to 0-255; if the stream ends early, read returns -1 and
                    // the tile becomes 255, which no check in this class handles.
                    MiniGame.tileMap[y][x] = (short) (0xFF & inNewStream.read());
                    // Start each animated tile on a random frame of its pair.
                    if (MiniGame.tileMap[y][x] == 2 ||
                            MiniGame.tileMap[y][x] == 4 ||
                            MiniGame.tileMap[y][x] == 8 ||
                            MiniGame.tileMap[y][x] == 14 ||
                            MiniGame.tileMap[y][x] == 10 ||
                            MiniGame.tileMap[y][x] == 6 ||
                            MiniGame.tileMap[y][x] == 17 ||
                            MiniGame.tileMap[y][x] == 19) {
                        // Each animated tile starts on either member of its pair at random, so
                        // neighbouring tiles do not swap in step.
                        if (Math.abs(Game.random.nextInt()) % 2 == 0) {
                            MiniGame.tileMap[y][x] = (short) (MiniGame.tileMap[y][x] + 1);
                        }
                    } else if (MiniGame.tileMap[y][x] == 3 ||
                            MiniGame.tileMap[y][x] == 5 ||
                            MiniGame.tileMap[y][x] == 9 ||
                            MiniGame.tileMap[y][x] == 15 ||
                            MiniGame.tileMap[y][x] == 11 ||
                            MiniGame.tileMap[y][x] == 7 ||
                            MiniGame.tileMap[y][x] == 18 ||
                            MiniGame.tileMap[y][x] == 20) {
                        if (Math.abs(Game.random.nextInt()) % 2 == 0) {
                            MiniGame.tileMap[y][x] = (short) (MiniGame.tileMap[y][x] - 1);
                        }
                    }

                    // bonusTypeA becomes the first bonus kind met in row-by-row order, using the
                    // lower value of its pair.
                    if (MiniGame.bonusTypeA == -1) {
                        if (MiniGame.tileMap[y][x] == 2 ||
                                MiniGame.tileMap[y][x] == 3) {
                            MiniGame.bonusTypeA = 2;
                        } else if (MiniGame.tileMap[y][x] == 6 ||
                                MiniGame.tileMap[y][x] == 7) {
                            MiniGame.bonusTypeA = 6;
                        } else if (MiniGame.tileMap[y][x] == 17 ||
                                MiniGame.tileMap[y][x] == 18) {
                            MiniGame.bonusTypeA = 17;
                        } else if (MiniGame.tileMap[y][x] == 19 ||
                                MiniGame.tileMap[y][x] == 20) {
                            MiniGame.bonusTypeA = 19;
                        }
                    }

                    // bonusTypeB becomes the next different bonus kind; a third kind in the same
                    // map is neither tracked nor counted.
                    if (MiniGame.bonusTypeA != -1 &&
                            MiniGame.bonusTypeB == -1) {
                        if (MiniGame.tileMap[y][x] == 2 ||
                                MiniGame.tileMap[y][x] == 3) {
                            if (MiniGame.bonusTypeA != 2) {
                                MiniGame.bonusTypeB = 2;
                            }
                        } else if (MiniGame.tileMap[y][x] == 6 ||
                                MiniGame.tileMap[y][x] == 7) {
                            if (MiniGame.bonusTypeA != 6) {
                                MiniGame.bonusTypeB = 6;
                            }
                        } else if (MiniGame.tileMap[y][x] == 17 ||
                                MiniGame.tileMap[y][x] == 18) {
                            if (MiniGame.bonusTypeA != 17) {
                                MiniGame.bonusTypeB = 17;
                            }
                        } else if (MiniGame.tileMap[y][x] == 19 ||
                                MiniGame.tileMap[y][x] == 20) {
                            if (MiniGame.bonusTypeA != 19) {
                                MiniGame.bonusTypeB = 19;
                            }
                        }
                    }

                    // Counting happens after the type checks, so the tile that first sets a kind
                    // is included in its total.
                    if (MiniGame.bonusTypeA != -1 &&
                            (MiniGame.tileMap[y][x] == MiniGame.bonusTypeA ||
                                    MiniGame.tileMap[y][x] == (MiniGame.bonusTypeA + 1))) {
                        MiniGame.bonusTotalA++;
                    }
                    if (MiniGame.bonusTypeB != -1 &&
                            (MiniGame.tileMap[y][x] == MiniGame.bonusTypeB ||
                                    MiniGame.tileMap[y][x] == (MiniGame.bonusTypeB + 1))) {
                        MiniGame.bonusTotalB++;
                    }

                    // Trap tiles are counted only for the rating denominator.
                    if (MiniGame.tileMap[y][x] == 10 ||
                            MiniGame.tileMap[y][x] == 11) {
                        MiniGame.trapItemTotal++;
                    }
                }
            }
        } catch (final Exception grr) {
            System.err.println("Error loading packman map: " + grr.getMessage());
        } finally {
            try {
                if (inNewStream != null) {
                    inNewStream.close();
                    System.gc();
                }
            } catch (final Exception yawn) {
            }
        }
    }

    /**
     * Reads the record in exactly the order saveState writes it; any change to one must be made to
     * the other.
     */
    private void loadState() {
        RecordStore database = null;
        ByteArrayInputStream inDbStream = null;
        DataInputStream inCstStream = null;

        try {
            if (GameEngine.mazeSaved == false) {
                startNewGame();
                return;
            } else {
                try {
                    // The store is opened without creating it; if it cannot be opened, a new game
                    // starts instead.
                    database = RecordStore.openRecordStore("pacman_from_hell", false);
                } catch (final Exception e) {
                    startNewGame();
                }
                if (database != null) {
                    // The run is always kept as record 1.
                    byte[] b = database.getRecord(1);
                    inCstStream = new DataInputStream(inDbStream = new ByteArrayInputStream(b));

                    // level is read first and loadMap runs before the other fields, because
                    // loadMap reallocates ghosts, tileMap and the popup arrays and resets counters
                    // that the reads below then overwrite.
                    MiniGame.level = inCstStream.readByte();
                    loadMap();
                    MiniGame.state = inCstStream.readByte();
                    // A record written from the level-passed state is resumed as playing.
                    if (MiniGame.state == MiniGame.STATE_LEVEL_PASSED) {
                        MiniGame.state = MiniGame.STATE_PLAYING;
                    }
                    MiniGame.lives = inCstStream.readByte();
                    MiniGame.score = inCstStream.readInt();
                    MiniGame.catchMultiplier = inCstStream.readByte();
                    MiniGame.trapItems = inCstStream.readByte();
                    MiniGame.typeOneGhostsEaten = inCstStream.readByte();
                    MiniGame.typeTwoGhostsEaten = inCstStream.readByte();
                    MiniGame.trappedGhostsEaten = inCstStream.readByte();
                    for (byte i = 0; i < MiniGame.creatures.length; i++) {
                        MiniGame.creatures[i].load(inCstStream);
                    }
                    for (int y = 0; y < MiniGame.tileMap.length; y++) {
                        for (int x = 0; x < MiniGame.tileMap[y].length; x++) {
                            MiniGame.tileMap[y][x] = inCstStream.readShort();
                        }
                    }
                    MiniGame.bonusTypeA = inCstStream.readByte();
                    MiniGame.bonusTotalA = inCstStream.readByte();
                    MiniGame.bonusLeftA = inCstStream.readByte();
                    MiniGame.bonusTypeB = inCstStream.readByte();
                    MiniGame.bonusTotalB = inCstStream.readByte();
                    MiniGame.bonusLeftB = inCstStream.readByte();
                    for (int i = 0; i < MiniGame.popups.length; i++)
                        for (int j = 0; j < MiniGame.popups[i].length; j++) {
                            MiniGame.popups[i][j] = inCstStream.readShort();
                        }
                    // Popup times are stored as ages and restored relative to the current frame,
                    // so a popup resumes with the lifetime it had left.
                    for (int i = 0; i < MiniGame.popups.length; i++)
                        MiniGame.popupTimes[i] = Midlet.frameStart - inCstStream.readLong();
                }
            }
        } catch (final Exception gah) {
        } finally {
            try {
                if (database != null) {
                    database.closeRecordStore();
                }
            } catch (final Exception erk) {
            }
            try {
                if (inCstStream != null) {
                    inCstStream.close();
                }
            } catch (final Exception erk) {
            }
            try {
                if (inDbStream != null) {
                    inDbStream.close();
                }
            } catch (final Exception erk) {
            }
            System.gc();
        }
    }


    /**
     * Writes level, state, lives, score, the multiplier, traps, the three catch counters, every
     * creature, every tile, the six bonus fields and the popups, in the order loadState reads
     * them.
     */
    public static void saveState() {
        ByteArrayOutputStream outDbStream = new ByteArrayOutputStream();
        DataOutputStream outCstStream = new DataOutputStream(outDbStream);
        RecordStore database = null;

        try {
            outCstStream.writeByte(MiniGame.level);
            outCstStream.writeByte(MiniGame.state);
            outCstStream.writeByte(MiniGame.lives);
            outCstStream.writeInt(MiniGame.score);
            outCstStream.writeByte(MiniGame.catchMultiplier);
            outCstStream.writeByte(MiniGame.trapItems);
            outCstStream.writeByte(MiniGame.typeOneGhostsEaten);
            outCstStream.writeByte(MiniGame.typeTwoGhostsEaten);
            outCstStream.writeByte(MiniGame.trappedGhostsEaten);
            for (byte i = 0; i < MiniGame.creatures.length; i++) {
                MiniGame.creatures[i].save(outCstStream);
            }
            for (int y = 0; y < MiniGame.tileMap.length; y++) {
                for (int x = 0; x < MiniGame.tileMap[y].length; x++) {
                    outCstStream.writeShort(MiniGame.tileMap[y][x]);
                }
            }
            outCstStream.writeByte(MiniGame.bonusTypeA);
            outCstStream.writeByte(MiniGame.bonusTotalA);
            outCstStream.writeByte(MiniGame.bonusLeftA);
            outCstStream.writeByte(MiniGame.bonusTypeB);
            outCstStream.writeByte(MiniGame.bonusTotalB);
            outCstStream.writeByte(MiniGame.bonusLeftB);
            for (int i = 0; i < MiniGame.popups.length; i++)
                for (int j = 0; j < MiniGame.popups[i].length; j++) {
                    outCstStream.writeShort(MiniGame.popups[i][j]);
                }
            // Popup start times are written as ages against the current frame, so loadState can
            // rebase them.
            for (int i = 0; i < MiniGame.popups.length; i++)
                outCstStream.writeLong(Midlet.frameStart - MiniGame.popupTimes[i]);

            byte[] b = outDbStream.toByteArray();
            // Opens or creates the store. setRecord fails when record 1 does not exist yet, and
            // addRecord then adds it; in a new store the first record gets ID 1.
            database = RecordStore.openRecordStore("pacman_from_hell", true);
            try {
                database.setRecord(1, b, 0, b.length);
                // mazeSaved is set only after a write succeeds.
                GameEngine.mazeSaved = true;
            } catch (final Exception not) {
                try {
                    database.addRecord(b, 0, b.length);
                    GameEngine.mazeSaved = true;
                } catch (final Exception gah) {
                }
            }
        } catch (final Exception gah) {
        } finally {
            try {
                if (database != null) {
                    database.closeRecordStore();
                }
            } catch (final Exception erk) {
            }
            try {
                outCstStream.close();
            } catch (final Exception erk) {
            }
            try {
                outDbStream.close();
            } catch (final Exception erk) {
            }
            System.gc();
        }
    }

    /**
     * Paints the frame for the current state; during loading only a black screen is shown.
     */
    public final void draw(Graphics display) {
        switch (state) {
            case STATE_LOADING: {
                display.setColor(0);
                display.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                break;
            }
            case STATE_PLAYING:
            case STATE_GAME_OVER: {
                camera.paint(display);
                // Only tile values 2 to 20 are painted over the map here; 0, 1 and anything above
                // 20 are skipped.
                for (byte r = 0; r < MiniGame.tileMap.length; r++) {
                    for (byte u = 0; u < MiniGame.tileMap[r].length; u++) {
                        if (MiniGame.tileMap[r][u] == 16 ||
                                MiniGame.tileMap[r][u] == 2 ||
                                MiniGame.tileMap[r][u] == 3 ||
                                MiniGame.tileMap[r][u] == 4 ||
                                MiniGame.tileMap[r][u] == 5 ||
                                MiniGame.tileMap[r][u] == 6 ||
                                MiniGame.tileMap[r][u] == 7 ||
                                MiniGame.tileMap[r][u] == 8 ||
                                MiniGame.tileMap[r][u] == 9 ||
                                MiniGame.tileMap[r][u] == 10 ||
                                MiniGame.tileMap[r][u] == 11 ||
                                MiniGame.tileMap[r][u] == 12 ||
                                MiniGame.tileMap[r][u] == 13 ||
                                MiniGame.tileMap[r][u] == 14 ||
                                MiniGame.tileMap[r][u] == 15 ||
                                MiniGame.tileMap[r][u] == 17 ||
                                MiniGame.tileMap[r][u] == 18 ||
                                MiniGame.tileMap[r][u] == 19 ||
                                MiniGame.tileMap[r][u] == 20) {
                            // World pixel position minus the camera scroll plus its centring offset
                            // gives the screen position.
                            final short screenX = (short) ((u * MiniGame.BLOCK_SIZE) - camera.scrollX + camera.centerX);
                            final short screenY = (short) ((r * MiniGame.BLOCK_SIZE) - camera.scrollY + camera.centerY);
                            // A tile is skipped when its corner lies left of or above the screen,
                            // or more than one block (horizontally) or 32 px (vertically) past the
                            // far edge.
                            if (screenX < 0 || screenX > (Config.screenWidth + MiniGame.BLOCK_SIZE) ||
                                    screenY < 0 || screenY > (Config.screenHeight + 32)) {
                            } else {
                                MiniGame.tileSprites.setFrame(MiniGame.tileMap[r][u]);
                                MiniGame.tileSprites.setPosition(screenX, screenY);
                                MiniGame.tileSprites.paint(display);
                            }
                        }
                    }
                }

                // The player is hidden for the first 1600 ms of its paralysis, the same window in
                // which update holds it still.
                if ((creatures[0].frightened == false) ||
                        (creatures[0].frightened == true &&
                                (Midlet.frameStart - MiniGame.creatures[0].frightenedStart) > 1600L)) {
                    MiniGame.creatures[0].render(display, camera);
                }
                for (byte i = 1; i < MiniGame.creatures.length; i++) {
                    MiniGame.creatures[i].render(display, camera);
                }

                // Popups rise 48 px over their 1600 ms life: at 800 ms the offset is 800 * 48 /
                // 1600 = 24 px.
                for (byte i = 0; i < MiniGame.popups.length; i++) {
                    if ((Midlet.frameStart - MiniGame.popupTimes[i]) < 1600L) {
                        MiniGame.unitSprites.setFrame(MiniGame.popups[i][0]);
                        MiniGame.unitSprites.setPosition((short) (MiniGame.popups[i][1] - camera.scrollX + camera.centerX), (short) (MiniGame.popups[i][2] - camera.scrollY + camera.centerY - (Midlet.frameStart - MiniGame.popupTimes[i]) * 24L * 2L / 1600L));
                        MiniGame.unitSprites.paint(display);
                        // While the player is in the first 800 ms of paralysis, frame 3 is laid
                        // over the catch popup (frame 4) at its starting point.
                        if (MiniGame.popups[i][0] == 4 &&
                                MiniGame.creatures[0].frightened &&
                                ((Midlet.frameStart - MiniGame.creatures[0].frightenedStart) < 800L)) {
                            MiniGame.unitSprites.setFrame(3);
                            MiniGame.unitSprites.setPosition((short) (MiniGame.popups[i][1] - camera.scrollX + camera.centerX), (short) (MiniGame.popups[i][2] - camera.scrollY + camera.centerY));
                            MiniGame.unitSprites.paint(display);
                        }
                    }
                }

                drawHud(display);

                if (MiniGame.state == MiniGame.STATE_GAME_OVER) {
                    // Vertical start of the game-over panel, centring three text lines in the
                    // space between header and footer; for example 320 - 20 - 20 - 48 = 232 gives
                    // 116.
                    final short panelY = (short) ((Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineStep * 3) >> 1);
                    GameEngine.drawPanel(display, panelY, -1);
                    GameEngine.texts[245].drawCentered(display, -199, GameEngine.menuY + panelY + MediaItem.lineStep);
                    GameEngine.drawSoftKeys(display, 1, 6);
                    return;
                }
                break;
            }
            case STATE_LEVEL_PASSED: {
                // The panel grows from the screen centre; 333 ms into 666 on a 240 px wide screen
                // gives halfWidth = 120 * 333 / 666 = 60, a 120 px wide panel.
                display.setColor(0xF1F5FD);
                if ((Midlet.frameStart - levelEndTime) < levelEndDuration) {
                    final int halfWidth = (int) ((Config.screenWidth >> 1) * (Midlet.frameStart - levelEndTime) / levelEndDuration);
                    final int halfHeight = (int) ((Config.screenHeight >> 1) * (Midlet.frameStart - levelEndTime) / levelEndDuration);
                    display.fillRect(
                            (Config.screenWidth >> 1) - halfWidth,
                            (Config.screenHeight >> 1) - halfHeight,
                            (halfWidth << 1),
                            (halfHeight << 1));
                } else {
                    display.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                }

                drawHud(display);

                // During the transition only the growing panel and the HUD are shown; the summary
                // appears once it has filled the screen.
                if ((Midlet.frameStart - levelEndTime) < levelEndDuration) {
                    return;
                }

                // Summary rows are 30 px apart: two ghost-type rows, two bonus-kind rows and the
                // trapped-catch row.
                GameEngine.texts[128].drawCentered(display, -199, 30);

                MiniGame.unitSprites.setFrame(7);
                MiniGame.unitSprites.setPosition((short) 48, (short) 60);
                MiniGame.unitSprites.paint(display);
                MediaItem line;
                line = new MediaItem("");
                line.append(GameEngine.texts[129]);
                line.append(new MediaItem(" " + MiniGame.typeOneGhostsEaten + " "));
                line.append(GameEngine.texts[130]);
                line.append(new MediaItem(" 8"));
                line.drawCentered(display, 72, 60);

                MiniGame.unitSprites.setFrame(10);
                MiniGame.unitSprites.setPosition((short) 48, (short) 90);
                MiniGame.unitSprites.paint(display);
                line = new MediaItem("");
                line.append(GameEngine.texts[129]);
                line.append(new MediaItem(" " + MiniGame.typeTwoGhostsEaten + " "));
                line.append(GameEngine.texts[130]);
                line.append(new MediaItem(" 8"));
                line.drawCentered(display, 72, 90);

                // The bonus icons use the lower pair value stored in bonusTypeA/B as the tile
                // frame; each line shows the number collected and that number times 100.
                MiniGame.tileSprites.setFrame(MiniGame.bonusTypeA);
                MiniGame.tileSprites.setPosition((short) 48, (short) 120);
                MiniGame.tileSprites.paint(display);
                line = new MediaItem(" \u0445 " + (MiniGame.bonusTotalA - MiniGame.bonusLeftA) + " = " + ((MiniGame.bonusTotalA - MiniGame.bonusLeftA) * 100));
                line.drawCentered(display, 72, 120);

                MiniGame.tileSprites.setFrame(MiniGame.bonusTypeB);
                MiniGame.tileSprites.setPosition((short) 48, (short) 150);
                MiniGame.tileSprites.paint(display);
                line = new MediaItem(" \u0445 " + (MiniGame.bonusTotalB - MiniGame.bonusLeftB) + " = " + ((MiniGame.bonusTotalB - MiniGame.bonusLeftB) * 100));
                line.drawCentered(display, 72, 150);

                MiniGame.tileSprites.setFrame(12);
                MiniGame.tileSprites.setPosition((short) 48, (short) 180);
                MiniGame.tileSprites.paint(display);
                line = new MediaItem(" \u0445 " + MiniGame.trappedGhostsEaten + " = " + (MiniGame.trappedGhostsEaten * 100));
                line.drawCentered(display, 72, 180);

                // Three rating marks at a quarter, half and three quarters of the width use frame
                // 6 when rating exceeds 30, 60 and 90, else frame 5; a rating of 45 lights only
                // the first.
                MiniGame.guiSprites.setFrame((MiniGame.rating > 30) ? 6 : 5);
                MiniGame.guiSprites.setPosition((short) (Config.screenWidth >> 2), (short) (Config.screenHeight - 48));
                MiniGame.guiSprites.paint(display);

                MiniGame.guiSprites.setFrame((MiniGame.rating > 60) ? 6 : 5);
                MiniGame.guiSprites.setPosition((short) (Config.screenWidth >> 1), (short) (Config.screenHeight - 48));
                MiniGame.guiSprites.paint(display);

                MiniGame.guiSprites.setFrame((MiniGame.rating > 90) ? 6 : 5);
                MiniGame.guiSprites.setPosition((short) ((Config.screenWidth >> 1) + (Config.screenWidth >> 2)), (short) (Config.screenHeight - 48));
                MiniGame.guiSprites.paint(display);
                break;
            }
            default: {
            }
        }
    }

    /**
     * Paints the frame border and the bottom status row. The counts are how many frame-2 pieces
     * fit across the screen and how many frame-3 pieces fit down it.
     */
    private static void drawHud(Graphics display) {
        byte columns = (byte) (Config.screenWidth / MiniGame.guiSprites.getFrameWidth(2));
        byte rows = (byte) (Config.screenHeight / MiniGame.guiSprites.getFrameHeight(3));

        MiniGame.guiSprites.setFrame(3);
        MiniGame.guiSprites.frameHeight = MiniGame.guiSprites.getFrameHeight(3);
        // Each side piece is painted twice, unmirrored at x 0 and with mirror 2 at the right edge.
        for (byte r = 0; r < rows; r++) {
            MiniGame.guiSprites.transform = 0;
            MiniGame.guiSprites.setPosition((short) 0, (short) (MiniGame.guiSprites.frameHeight * (r + 1)));
            MiniGame.guiSprites.paint(display);
            MiniGame.guiSprites.transform = 2;
            MiniGame.guiSprites.setPosition(Config.screenWidth, (short) (MiniGame.guiSprites.frameHeight * (r + 1)));
            MiniGame.guiSprites.paint(display);
        }

        // Frame 2 runs along the top and frame 4 along the bottom, stepping by each frame's own
        // width.
        for (byte r = 0; r < columns; r++) {
            MiniGame.guiSprites.setFrame(2);
            MiniGame.guiSprites.transform = 0;
            MiniGame.guiSprites.setPosition((short) (MiniGame.guiSprites.getFrameWidth(2) * r), MiniGame.guiSprites.getFrameHeight(2));
            MiniGame.guiSprites.paint(display);

            MiniGame.guiSprites.setFrame(4);
            MiniGame.guiSprites.transform = 0;
            MiniGame.guiSprites.setPosition((short) (MiniGame.guiSprites.getFrameWidth(4) * r), Config.screenHeight);
            MiniGame.guiSprites.paint(display);
        }

        // The corners use frames 0 and 1, mirrored on the right in the same way as the sides.
        MiniGame.guiSprites.setFrame(0);
        MiniGame.guiSprites.setPosition((short) 0, MiniGame.guiSprites.getFrameHeight(0));
        MiniGame.guiSprites.transform = 0;
        MiniGame.guiSprites.paint(display);
        MiniGame.guiSprites.setPosition(Config.screenWidth, MiniGame.guiSprites.getFrameHeight(0));
        MiniGame.guiSprites.transform = 2;
        MiniGame.guiSprites.paint(display);

        MiniGame.guiSprites.setFrame(1);
        MiniGame.guiSprites.setPosition((short) 0, Config.screenHeight);
        MiniGame.guiSprites.transform = 0;
        MiniGame.guiSprites.paint(display);
        MiniGame.guiSprites.setPosition(Config.screenWidth, Config.screenHeight);
        MiniGame.guiSprites.transform = 2;
        MiniGame.guiSprites.paint(display);

        // The game-over screen shows the border only; its panel comes from draw.
        if (MiniGame.state == MiniGame.STATE_GAME_OVER) {
            return;
        }

        MiniGame.unitSprites.setFrame(26);
        MiniGame.unitSprites.setPosition((short) 0, (short) (Config.screenHeight - MiniGame.BLOCK_SIZE + 2));
        MiniGame.unitSprites.paint(display);
        // During the summary level has already advanced, so the finished level's number is level
        // itself rather than level + 1.
        MediaItem number = new MediaItem(String.valueOf((MiniGame.state == MiniGame.STATE_LEVEL_PASSED) ? (int) MiniGame.level : (MiniGame.level + 1)));
        number.drawCentered(display, MiniGame.BLOCK_SIZE, Config.screenHeight - MediaItem.lineHeight);

        MiniGame.unitSprites.setFrame(19);
        // The status row runs left to right: each icon takes one block, and its number follows,
        // with the next icon placed after the number's width plus MediaItem.spaceWidth.
        int left = MiniGame.BLOCK_SIZE + number.width + MediaItem.spaceWidth;
        MiniGame.unitSprites.setPosition((short) left, (short) (Config.screenHeight - MiniGame.BLOCK_SIZE + 2));
        MiniGame.unitSprites.paint(display);
        number = new MediaItem(String.valueOf(MiniGame.score));
        left += MiniGame.BLOCK_SIZE;
        number.drawCentered(display, left, Config.screenHeight - MediaItem.lineHeight);

        MiniGame.unitSprites.setFrame(20);
        left += number.width + MediaItem.spaceWidth;
        MiniGame.unitSprites.setPosition((short) left, (short) (Config.screenHeight - MiniGame.BLOCK_SIZE + 2));
        MiniGame.unitSprites.paint(display);
        number = new MediaItem(String.valueOf(MiniGame.lives));
        left += MiniGame.BLOCK_SIZE;
        number.drawCentered(display, left, Config.screenHeight - MediaItem.lineHeight);

        MiniGame.unitSprites.setFrame(5);
        left += number.width + MediaItem.spaceWidth;
        MiniGame.unitSprites.setPosition((short) left, (short) (Config.screenHeight - MiniGame.BLOCK_SIZE + 2));
        MiniGame.unitSprites.paint(display);
        new MediaItem(String.valueOf(MiniGame.trapItems)).drawCentered(display, left + MiniGame.BLOCK_SIZE, Config.screenHeight - MediaItem.lineHeight);

        // The bottom-right button, frame 7 on the summary and frame 8 otherwise, sits in the
        // corner that the touch tests in update treat as the soft key.
        if (MiniGame.state == MiniGame.STATE_LEVEL_PASSED) {
            MiniGame.guiSprites.setFrame(7);
            MiniGame.guiSprites.setPosition((short) (Config.screenWidth - MiniGame.guiSprites.getFrameWidth(7) - 2), Config.screenHeight);
        } else {
            MiniGame.guiSprites.setFrame(8);
            MiniGame.guiSprites.setPosition((short) (Config.screenWidth - MiniGame.guiSprites.getFrameWidth(8) - 2), Config.screenHeight);
        }
        MiniGame.guiSprites.transform = 0;
        MiniGame.guiSprites.paint(display);
    }

}
