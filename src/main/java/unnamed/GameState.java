package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * The cat (Game.cat). It walks along the floor row, looks after its own needs and reacts to the
 * room's objects through setState, and it leaves the mess the room's objects clear.
 *
 * pet.stats is on a 0..1000000 scale, except slot 7, a percentage: the needs 0 hunger, 1 thirst,
 * 2 tiredness, 3 need for the tray, 4 illness, 5 dirt, 6 treat craving, 14 tangled fur rise with
 * time; 8 training, 9 play, 12 health and 13 mood are higher the better; 7 scales the status card's
 * mood bar and stays full. Every slot drifts by Item.defaults per minute of the wall clock, less
 * the time spent in menus and dialogs (shiftTimers).
 *
 * States: 0 idle, 2 eats at the bowl, 3 at the toilet, 4 sleeps, 5 makes a puddle or mass,
 * 6 strolls, 16 at the tray, 17 bath, 19 sprayed, 20 combed, 23 being set up, 25 steals the
 * sausage, 26 eats it, 32 goes to a toy, 34-36 plays with it, 33 lands after the helicopter,
 * 39-42 dances, 48 goes to the helicopter, 49 flies with it, 50 jumps off, 56 hunts the bird in
 * the cage, 57 claws the sofa. In 56 and 57 Game draws the cat behind the objects.
 */
public final class GameState {
    private static final int MAX = 1000000;

    /**
     * One swatch per pollitra_<n>.pal palette, shown on the set-up screen.
     */
    public static int[] colors = {0xE0E0E0, 0x303030, 0xE08020, 0x808080, 0xC0A070, 0x905020, 0xF0D0A0, 0x606880,
            0xA04010, 0xD0B090, 0x404040, 0xF0A040, 0x8C7060, 0xB0B0B0, 0x705030, 0xFFF0D8};

    // Frame tables of the normal and alternate cat, read from objects.bin by Game.loadObjectData
    public static short[][] normalFrames = null;
    public static short[][][] normalFrameSets = null;
    public static short[][] altFrames = null;
    public static short[][][] altFrameSets = null;

    /*
     * Frame ids of records 1 and 2 (both cats share the layout, 128 frames): 0-3 sit, 4-11 wash,
     * 12-17 look around, 18-25 walk, 26-29 eat, 30-33 sleep, 34-49 and 50-62 follow the ball,
     * 63-86 jump at it, 87-94 dance, 95-100 play, 101-104 squat, 105-110 bath, 111-114 hiss,
     * 115-118 purr, 119-122 claw, 123-124 hang, 125 fall, 126-127 climb.
     */
    public static short[] normalSequence = {0, 1, 2, 3, 2, 1};
    public static short[] altSequence = {0, 1, 2, 3, 2, 1};
    public static short[] idleSequence = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
    public static short[] idleAltSequence = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
    public static short[] fidgetSequence = {4, 5, 6, 7, 8, 9, 10, 11, 10, 9, 8, 7, 6, 5, 4};
    public static short[] fidgetAltSequence = {4, 5, 6, 7, 8, 9, 10, 11, 10, 9, 8, 7, 6, 5, 4};
    public static short[] lookSequence = {12, 13, 14, 15, 16, 17, 17, 16, 15, 14, 13, 12};
    public static short[] lookAltSequence = {12, 13, 14, 15, 16, 17, 17, 16, 15, 14, 13, 12};
    // The loading screen waits for position 15, 12 and 61 of these three.
    public static short[] flyByRightSequence = {34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
    public static short[] flyByRightAltSequence = {34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
    public static short[] flyByLeftSequence = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    public static short[] flyByLeftAltSequence = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    public static short[] flyByLowSequence = {63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
            86, 85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 73, 72, 71, 70, 69, 68, 67, 66, 65, 64, 63,
            63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};
    public static short[] flyByLowAltSequence = {63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
            86, 85, 84, 83, 82, 81, 80, 79, 78, 77, 76, 75, 74, 73, 72, 71, 70, 69, 68, 67, 66, 65, 64, 63,
            63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};
    // Eating at the bowl; the bowl keeps its menu closed while either plays.
    public static short[] SEQUENCE_A = {26, 27, 28, 29, 28, 27};
    public static short[] SEQUENCE_B = {26, 27, 28, 29, 28, 27};

    // Sequences only this class plays; both cats use the same ones.
    private static final short[] WALK = {18, 19, 20, 21, 22, 23, 24, 25};
    private static final short[] SLEEP = {30, 30, 31, 31, 32, 32, 33, 33};
    private static final short[][] DANCE = {{87, 88, 89, 90}, {91, 92, 93, 94}, {87, 89, 91, 93}, {88, 90, 92, 94}};
    private static final short[] PLAY = {95, 96, 97, 98, 99, 100};
    private static final short[] SQUAT = {101, 102, 103, 104};
    private static final short[] BATH = {105, 106, 107, 108, 109, 110};
    private static final short[] HISS = {111, 112, 113, 114};
    private static final short[] PURR = {115, 116, 117, 118};
    private static final short[] CLAW = {119, 120, 121, 122};
    private static final short[] HANG = {123, 124};
    private static final short[] FALL = {125};
    private static final short[] CLIMB = {126, 127};

    public Sprite animation = null;
    // The shadow under the cat, from the "cloud" picture
    public Sprite cloudSprite = null;
    public boolean isAlternate = false;
    public boolean isLeftFacing = false;
    public byte skin = 0;
    public int tileX = 0;
    public int tileY = 0;
    /**
     * Hundredths of a pixel, kept within 0..3199; the cat's left edge is tileX * 32 + offsetX / 100.
     */
    public int offsetX = 0;
    public byte state = 0;
    /**
     * Game only updates the cat while this is set. No action of this cat blocks play, so it stays
     * false.
     */
    public boolean showDialog = false;
    public String name = "";
    public Item pet = null;
    public long birthTime = 0L;
    public long endTime = 0L;
    public long lastFrameTime = 0L;

    // Height above the floor in hundredths of a pixel, negative upwards
    private int offsetY = 0;
    private byte phase = 0;
    private long stateTime = 0L;
    private long moveTime = 0L;
    private long decideTime = 0L;
    private long lastStatTime = 0L;
    private int targetX = 0;
    private PlaceableObject target = null;
    // Shred cell being clawed: 0-3 small (chestPositions), 4-7 big (signPositions), -1 the sharpener
    private byte clawCell = -1;
    private int stickerDay = 0;

    public GameState() {
        reset();
    }

    /**
     * A fresh cat on the floor in the middle of the flat, with the starting stats of Item 0.
     */
    public final void reset() {
        pet = Item.create((byte) 0);
        pet.stats[7] = 100;
        birthTime = Midlet.frameStart;
        endTime = 0L;
        lastStatTime = Midlet.frameStart;
        stickerDay = 0;
        place();
        setState((byte) 0);
    }

    private void place() {
        tileX = 36;
        tileY = 11;
        offsetX = 0;
        offsetY = 0;
        target = null;
    }

    public final void setState(byte newState) {
        state = newState;
        phase = 0;
        stateTime = Midlet.frameStart;
        moveTime = Midlet.frameStart;
        decideTime = Midlet.frameStart + 2000 + Math.abs(Game.random.nextInt() % 3000);
    }

    /**
     * Drops the running action and puts the cat back on the floor; the caller sets the next state.
     */
    public final void cancelAction() {
        offsetY = 0;
        target = null;
        phase = 0;
    }

    public final void shiftTimers(long elapsed) {
        stateTime += elapsed;
        moveTime += elapsed;
        decideTime += elapsed;
        lastStatTime += elapsed;
        lastFrameTime += elapsed;
    }

    /**
     * Rebuilds the cat from its palette copy of "cat" and the frame tables of its gender, as the
     * set-up screen does, and reattaches the shadow.
     */
    public final void refreshSprites() {
        if (animation != null && animation.image != null) {
            ImageCache.freeImage(animation.image);
            animation.image = null;
        }
        animation = null;
        System.gc();
        Image skinImage = ImageCache.loadPaletteImage("cat", new StringBuffer().append("pollitra_").append(skin).toString());
        animation = new Sprite(skinImage, isAlternate ? altFrames : normalFrames, isAlternate ? altFrameSets : normalFrameSets);
        animation.setSequence(isAlternate ? altSequence : normalSequence);
        animation.transform = 0;
        Image cloud = ImageCache.getCachedImage("cloud");
        if (cloudSprite != null) {
            cloudSprite.image = cloud;
        } else if (cloud != null) {
            cloudSprite = new Sprite(cloud, (short) cloud.getWidth(), (short) cloud.getHeight());
            cloudSprite.setAnchor((short) (cloud.getWidth() >> 1), (short) (cloud.getHeight() >> 1));
        }
    }

    /**
     * Drawn centred on its two tiles, standing on the floor line below tileY.
     */
    public final void render(Graphics g) {
        short x = (short) (tileX * 32 + offsetX / 100 + 32 - Game.camera.scrollX);
        short y = (short) ((tileY + 1) * 32 - Game.camera.scrollY);
        if (cloudSprite != null && cloudSprite.image != null) {
            cloudSprite.setPosition(x, y);
            cloudSprite.paint(g);
        }
        if (animation != null && animation.image != null) {
            animation.transform = (byte) (isLeftFacing ? 2 : 0);
            animation.setPosition(x, (short) (y + offsetY / 100));
            animation.paint(g);
        }
    }

    public final void update() {
        long now = Midlet.frameStart;
        updateStats(now);
        switch (state) {
            case 0:
                // The comb held over the idle cat is applied with select.
                if (Game.dragging && Game.dialog != null && Game.dialog.type == 36 && Game.inView && KeyState.select) {
                    KeyState.reset();
                    Game.dragging = false;
                    Game.dialog = null;
                    Game.inputReady = true;
                    setState((byte) 20);
                    break;
                }
                idle();
                if (now >= decideTime) {
                    decide();
                }
                break;
            case 2:
                if (reach(26)) {
                    play(SEQUENCE_A, SEQUENCE_B);
                    if (now - stateTime > 4000) {
                        // Everything in the bowl the cat has a need for is eaten; water (10) and
                        // vitamins (30) stay in the bowl.
                        for (int i = target.items.size(); --i >= 0; ) {
                            Item item = (Item) target.items.elementAt(i);
                            if (wants(item)) {
                                give(item);
                                if (item.type != 10 && item.type != 30) {
                                    target.items.removeElementAt(i);
                                }
                            }
                        }
                        sound(7);
                        setState((byte) 0);
                    }
                }
                break;
            case 3:
            case 16:
                if (reach(state == 3 ? 27 : 28)) {
                    play(SQUAT, SQUAT);
                    if (now - stateTime > 3000) {
                        if (usable(target) && pet.stats[3] >= 250000) {
                            Item litter = (Item) target.items.elementAt(0);
                            give(litter);
                            litter.amount--;
                            // An empty tray shows its empty frame; an uncleaned toilet draws flies.
                            if (litter.amount <= 0) {
                                target.items.removeAllElements();
                            }
                        }
                        if (state == 3 && pet.stats[1] >= 400000) {
                            give(Item.create((byte) 78));
                        }
                        setState((byte) 0);
                    }
                }
                break;
            case 4:
                // Sleeps on the bench when there is one, otherwise where it is.
                if (phase == 0 && target != null && !walkTo(centre(target), 48)) {
                    break;
                }
                phase = 1;
                play(SLEEP, SLEEP);
                if (pet.stats[2] <= 0) {
                    setState((byte) 0);
                }
                break;
            case 5:
                play(SQUAT, SQUAT);
                if (now - stateTime > 3000) {
                    spawn((byte) (Game.random.nextInt() % 2 == 0 ? 43 : 59), tileX, tileY);
                    pet.stats[3] = 0;
                    pet.stats[8] = clamp(8, pet.stats[8] - 100000L);
                    once(5);
                    setState((byte) 0);
                }
                break;
            case 6:
                if (walkTo(targetX, phase == 1 ? 96 : 48)) {
                    setState((byte) 0);
                }
                break;
            case 17:
                if (reach(30)) {
                    play(BATH, BATH);
                    if (now - stateTime > 4000) {
                        // Item 73 (shampoo) cancels the dirt.
                        give(Item.create((byte) 73));
                        pet.stats[13] = clamp(13, pet.stats[13] - 100000L);
                        setState((byte) 0);
                    }
                }
                break;
            case 19:
                if (phase == 0) {
                    play(HISS, HISS);
                    if (now - stateTime > 1500) {
                        pet.stats[8] = clamp(8, pet.stats[8] + 500000L);
                        sound(6);
                        // Runs off to somewhere else in the flat.
                        stroll(96);
                    }
                }
                break;
            case 20:
                play(PURR, PURR);
                if (phase == 0) {
                    sound(isAlternate ? 2 : 1);
                    phase = 1;
                }
                if (now - stateTime > 3000) {
                    pet.stats[14] = 0;
                    pet.stats[13] = clamp(13, pet.stats[13] + 200000L);
                    setState((byte) 0);
                }
                break;
            case 23:
                play(normalSequence, altSequence);
                break;
            case 25:
                if (!Game.objects.contains(target)) {
                    setState((byte) 0);
                } else if (walkTo(centre(target), 64)) {
                    setState((byte) 26);
                }
                break;
            case 26:
                play(SEQUENCE_A, SEQUENCE_B);
                if (!Game.objects.contains(target)) {
                    setState((byte) 0);
                } else if (now - stateTime > 6000) {
                    Game.removeObject(target);
                    give(Item.create((byte) 77));
                    sound(7);
                    setState((byte) 0);
                }
                break;
            case 32:
                if (!Game.objects.contains(target) || target.state != 0) {
                    setState((byte) 0);
                } else if (walkTo(centre(target), 64)) {
                    setState((byte) (target.type == 35 ? 35 : target.type == 61 ? 36 : 34));
                }
                break;
            case 34:
            case 35:
            case 36:
                play(PLAY, PLAY);
                if (!Game.objects.contains(target) || target.state != 0) {
                    setState((byte) 0);
                } else if (now - stateTime > 4000) {
                    // Each game wears the toy; a worn-out toy turns into trash.
                    target.durability--;
                    pet.stats[13] = clamp(13, pet.stats[13] + 150000L);
                    pet.stats[9] = clamp(9, pet.stats[9] + 20000L);
                    setState((byte) 0);
                }
                break;
            case 39:
            case 40:
            case 41:
            case 42:
                play(DANCE[state - 39], DANCE[state - 39]);
                if (now - stateTime > 5000) {
                    pet.stats[13] = clamp(13, pet.stats[13] + 100000L);
                    // A short stroll between dances lets the player stop the music in time.
                    stroll(96);
                }
                break;
            case 48:
                if (phase == 0) {
                    target = Game.findObject((byte) 63);
                    phase = 1;
                }
                if (target == null || !Game.objects.contains(target)) {
                    setState((byte) 0);
                } else if (walkTo(centre(target), 64)) {
                    // The cat gets in and the helicopter takes off.
                    target.state = 1;
                    target.lastMove = now;
                    GameEngine.soundPlayer.stopPlayer();
                    GameEngine.objectSoundLooping = true;
                    GameEngine.soundPlayer.play(11, -1);
                    state = 49;
                    stateTime = now;
                }
                break;
            case 49:
                if (!Game.objects.contains(target)) {
                    setState((byte) 50);
                    break;
                }
                play(HANG, HANG);
                setX(centre(target));
                // Hangs by its front paws just under the helicopter.
                offsetY = (target.top + 48 - (tileY + 1) * 32) * 100;
                isLeftFacing = target.sprite != null && target.sprite.transform == 2;
                break;
            case 50:
            case 33:
                // Falls from the helicopter, then shakes itself for a moment on the floor.
                if (offsetY < 0) {
                    play(FALL, FALL);
                    offsetY += (int) (now - moveTime) * 40;
                    moveTime = now;
                    if (offsetY >= 0) {
                        offsetY = 0;
                        stateTime = now;
                        sound(4);
                    }
                } else if (state == 33) {
                    play(fidgetSequence, fidgetAltSequence);
                    if (now - stateTime > 2000) {
                        pet.stats[13] = clamp(13, pet.stats[13] + 300000L);
                        pet.stats[9] = clamp(9, pet.stats[9] + 50000L);
                        setState((byte) 0);
                    }
                } else {
                    play(idleSequence, idleAltSequence);
                    if (!Game.objects.contains(target)) {
                        setState((byte) 33);
                    }
                }
                break;
            case 56:
                if (!Game.objects.contains(target)) {
                    cancelAction();
                    setState((byte) 0);
                } else if (phase == 0) {
                    if (walkTo(centre(target), 64)) {
                        phase = 1;
                        sound(9);
                    }
                } else if (phase == 1) {
                    // Climbs until its paws reach the bottom of the cage.
                    play(CLIMB, CLIMB);
                    offsetY -= (int) (now - moveTime) * 10;
                    moveTime = now;
                    if ((tileY + 1) * 32 + offsetY / 100 <= target.top + 32) {
                        phase = 2;
                        stateTime = now;
                    }
                } else if (phase == 2) {
                    play(CLAW, CLAW);
                    if (now - stateTime > 3000) {
                        // The bird is gone: the cage stops its animation and may be replaced.
                        if (target.items.size() == 0) {
                            target.items.addElement(new Long(now));
                        }
                        pet.stats[13] = clamp(13, pet.stats[13] + 200000L);
                        phase = 3;
                        moveTime = now;
                    }
                } else {
                    play(FALL, FALL);
                    offsetY += (int) (now - moveTime) * 40;
                    moveTime = now;
                    if (offsetY >= 0) {
                        offsetY = 0;
                        sound(4);
                        setState((byte) 0);
                    }
                }
                break;
            case 57:
                if (phase == 0) {
                    if (walkTo(targetX, 64)) {
                        phase = 1;
                        stateTime = now;
                    }
                } else {
                    play(CLAW, CLAW);
                    if (now - stateTime > 3000) {
                        if (clawCell >= 4) {
                            spawn((byte) 56, Game.bigShredCells[clawCell - 4][0], Game.bigShredCells[clawCell - 4][1]);
                            Game.bigShredCellUsed[clawCell - 4] = true;
                            once(8);
                        } else if (clawCell >= 0) {
                            spawn((byte) 57, Game.smallShredCells[clawCell][0], Game.smallShredCells[clawCell][1]);
                            Game.smallShredCellUsed[clawCell] = true;
                            once(8);
                        }
                        pet.stats[13] = clamp(13, pet.stats[13] + 50000L);
                        setState((byte) 0);
                    }
                }
                break;
            default:
                // No behaviour of its own here (for example 53 or 75): back to idle.
                setState((byte) 0);
                break;
        }
        if (animation != null && now - lastFrameTime > 83) {
            animation.nextFrame();
            lastFrameTime = now;
        }
    }

    /**
     * Idle loop with an occasional wash or look around, as on the loading screen.
     */
    private void idle() {
        if (animation == null) {
            return;
        }
        short[] seq = animation.sequence;
        if (seq != idleSequence && seq != idleAltSequence && seq != fidgetSequence && seq != fidgetAltSequence
                && seq != lookSequence && seq != lookAltSequence) {
            play(idleSequence, idleAltSequence);
        } else if (animation.frameIndex == seq.length - 1) {
            byte shuffle = (byte) (Math.abs(Game.random.nextInt()) % 16);
            if (shuffle == 0) {
                animation.setSequence(isAlternate ? fidgetAltSequence : fidgetSequence);
            } else if (shuffle == 1) {
                animation.setSequence(isAlternate ? lookAltSequence : lookSequence);
            } else {
                animation.setSequence(isAlternate ? idleAltSequence : idleSequence);
            }
        }
    }

    /**
     * Picks what the idle cat does next, most pressing need first.
     */
    private void decide() {
        int[] stats = pet.stats;
        PlaceableObject obj;
        target = null;
        if (stats[3] >= 500000 && ((obj = Game.findObject((byte) 28)) != null && usable(obj) || (obj = Game.findObject((byte) 27)) != null && usable(obj))) {
            target = obj;
            setState((byte) (obj.type == 27 ? 3 : 16));
        } else if (stats[3] >= MAX) {
            setState((byte) 5);
        } else if ((obj = Game.findObject((byte) 26)) != null && wantsAny(obj)) {
            target = obj;
            setState((byte) 2);
        } else if (stats[1] >= 800000 && (obj = Game.findObject((byte) 27)) != null) {
            target = obj;
            setState((byte) 3);
        } else if (stats[0] >= 800000 && Game.findObject((byte) 44) == null) {
            // Pulls a sausage off the range; taking it away calls the cat back.
            obj = Game.findObject((byte) 22);
            target = obj != null ? spawn((byte) 44, obj.cellX + 1, obj.cellY) : spawn((byte) 44, tileX, tileY);
            setState((byte) 25);
        } else if (stats[2] >= 800000) {
            if ((obj = Game.findObject((byte) 48)) != null || (obj = Game.findObject((byte) 49)) != null || (obj = Game.findObject((byte) 50)) != null) {
                target = obj;
            }
            setState((byte) 4);
        } else {
            byte choice = (byte) (Math.abs(Game.random.nextInt()) % 8);
            if ((choice == 0 || stats[13] < 300000) && (obj = restingToy()) != null) {
                target = obj;
                setState((byte) 32);
            } else if (choice == 1) {
                claw();
            } else if (choice == 2 && (obj = Game.findObject((byte) 11)) != null && obj.items.size() == 0) {
                target = obj;
                setState((byte) 56);
            } else if (choice < 6) {
                stroll(48);
            } else {
                decideTime = Midlet.frameStart + 2000 + Math.abs(Game.random.nextInt() % 3000);
            }
        }
    }

    /**
     * Claws the claw sharpener when there is one, otherwise the sofa at a free shred cell.
     */
    private void claw() {
        PlaceableObject sharpener = Game.findObject((byte) 34);
        clawCell = -1;
        if (sharpener != null) {
            targetX = centre(sharpener);
        } else {
            byte first = (byte) (Math.abs(Game.random.nextInt()) % 8);
            for (byte i = 0; i < 8 && clawCell < 0; i++) {
                byte cell = (byte) ((first + i) % 8);
                if (cell < 4 ? !Game.smallShredCellUsed[cell] : !Game.bigShredCellUsed[cell - 4]) {
                    clawCell = cell;
                }
            }
            if (clawCell < 0) {
                stroll(48);
                return;
            }
            targetX = (clawCell < 4 ? Game.smallShredCells[clawCell][0] : Game.bigShredCells[clawCell - 4][0]) * 32 - 16;
        }
        setState((byte) 57);
    }

    private void stroll(int speed) {
        targetX = 64 + Math.abs(Game.random.nextInt() % (68 * 32));
        setState((byte) 6);
        phase = (byte) (speed > 48 ? 1 : 0);
    }

    private static PlaceableObject restingToy() {
        for (int i = Game.objects.size(); --i >= 0; ) {
            PlaceableObject obj = (PlaceableObject) Game.objects.elementAt(i);
            if ((obj.type == 29 || obj.type == 35 || obj.type == 61 || obj.type == 40) && obj.state == 0 && obj.durability > 0) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Walks to the action's object (the one picked, or the first of objType). Returns true once
     * there; gives up and goes idle when the object is gone.
     */
    private boolean reach(int objType) {
        if (target == null || target.type != objType) {
            target = Game.findObject((byte) objType);
        }
        if (target == null || !Game.objects.contains(target)) {
            setState((byte) 0);
            return false;
        }
        if (phase == 0) {
            if (!walkTo(centre(target), 64)) {
                return false;
            }
            phase = 1;
            stateTime = Midlet.frameStart;
        }
        return true;
    }

    /**
     * One walking step towards the pixel x of the cat's left edge, at speed pixels per second.
     */
    private boolean walkTo(int x, int speed) {
        long now = Midlet.frameStart;
        int dx = x - (tileX * 32 + offsetX / 100);
        if (Math.abs(dx) < 4) {
            moveTime = now;
            return true;
        }
        isLeftFacing = dx < 0;
        play(WALK, WALK);
        int step = (int) ((now - moveTime) * speed / 10);
        moveTime = now;
        if (step > Math.abs(dx) * 100) {
            step = Math.abs(dx) * 100;
        }
        offsetX += dx < 0 ? -step : step;
        while (offsetX >= 3200) {
            offsetX -= 3200;
            tileX++;
        }
        while (offsetX < 0) {
            offsetX += 3200;
            tileX--;
        }
        return false;
    }

    private void setX(int x) {
        tileX = x / 32;
        offsetX = x % 32 * 100;
    }

    /**
     * The left-edge x that centres the cat on an object, kept inside the flat.
     */
    private static int centre(PlaceableObject obj) {
        int x = (obj.left + obj.right >> 1) - 32;
        return x < 32 ? 32 : x > 71 * 32 ? 71 * 32 : x;
    }

    private void play(short[] normal, short[] alt) {
        short[] seq = isAlternate ? alt : normal;
        if (animation != null && animation.sequence != seq) {
            animation.setSequence(seq);
        }
    }

    private static void sound(int index) {
        // A looping object sound (mouse, helicopter) is not cut off.
        if (!GameEngine.objectSoundLooping) {
            GameEngine.soundPlayer.play(index, 1);
        }
    }

    /**
     * A tray or toilet with litter left in it.
     */
    private static boolean usable(PlaceableObject obj) {
        return obj.items.size() > 0 && ((Item) obj.items.elementAt(0)).amount > 0;
    }

    /**
     * The cat wants an item when it has at least half the need the item satisfies.
     */
    private boolean wants(Item item) {
        for (byte s = 0; s < 15; s++) {
            if (item.stats[s] < 0 && pet.stats[s] >= -item.stats[s] / 2) {
                return true;
            }
        }
        return false;
    }

    private boolean wantsAny(PlaceableObject bowl) {
        for (int i = bowl.items.size(); --i >= 0; ) {
            if (wants((Item) bowl.items.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    private void give(Item item) {
        pet.addStats(item);
        for (byte s = 0; s < 15; s++) {
            pet.stats[s] = clamp(s, pet.stats[s]);
        }
    }

    private static int clamp(int slot, long value) {
        int max = slot == 7 ? 100 : MAX;
        return value < 0 ? 0 : value > max ? max : (int) value;
    }

    private static PlaceableObject spawn(byte type, int x, int y) {
        PlaceableObject obj = new PlaceableObject(type, (short) x, (short) y);
        obj.loadSprite();
        Game.objects.addElement(obj);
        return obj;
    }

    /**
     * Queues a first-time message; its flag keeps it from coming again.
     */
    private static void once(int event) {
        if (!Game.flags[event]) {
            Game.flags[event] = true;
            Game.addEvent((short) event);
        }
    }

    /**
     * Queues a warning when a need passes level, and allows it again once the need is below half.
     */
    private void warn(int slot, int level, int event) {
        if (pet.stats[slot] >= level) {
            once(event);
        } else if (pet.stats[slot] < level / 2) {
            Game.flags[event] = false;
        }
    }

    /**
     * Applies the drift of every whole minute passed, at most 30 days at once. Sleep pays back
     * tiredness, hunger, thirst or illness eat into health, a dirty cat leaves paw traces, and a
     * sticker turns up on each new day of its age.
     */
    private void updateStats(long now) {
        long minutes = (now - lastStatTime) / 60000L;
        if (minutes <= 0) {
            return;
        }
        lastStatTime += minutes * 60000L;
        if (minutes > 43200L) {
            minutes = 43200L;
        }
        int[] stats = pet.stats;
        for (byte s = 0; s < 15; s++) {
            stats[s] = clamp(s, stats[s] + Item.defaults[s] * minutes);
        }
        if (state == 4 && phase == 1) {
            stats[2] = clamp(2, stats[2] - Item.defaults[2] * 5 * minutes);
        }
        if (stats[0] >= MAX || stats[1] >= MAX || stats[4] >= MAX / 2) {
            stats[12] = clamp(12, stats[12] - Item.defaults[12] * 3 * minutes);
        }
        warn(0, 900000, 12);
        warn(1, 900000, 13);
        warn(4, 500000, 14);
        if (stats[5] >= 500000 && Game.random.nextInt() % 4 == 0) {
            byte i = (byte) (Math.abs(Game.random.nextInt()) % Game.traceCells.length);
            if (!Game.traceCellUsed[i]) {
                spawn((byte) 33, Game.traceCells[i][0], Game.traceCells[i][1]);
                Game.traceCellUsed[i] = true;
            }
        }
        int days = (int) ((now - birthTime) / 86400000L);
        if (days > stickerDay) {
            stickerDay = days;
            boolean found = false;
            for (int i = Game.objects.size(); --i >= 0; ) {
                PlaceableObject obj = (PlaceableObject) Game.objects.elementAt(i);
                if (obj.type == 47 && obj.cellX != 26) {
                    found = true;
                }
            }
            if (!found) {
                spawn((byte) 47, tileX + 1 == 26 ? 27 : tileX + 1, 9);
            }
        }
    }

    /**
     * Name, colour, gender, age and stats come first and are all the Bluetooth copy holds; the
     * room's save adds the place on the floor, the stat clock and the last sticker day.
     */
    public final void save(DataOutputStream out, boolean forTransfer) throws IOException {
        out.writeUTF(name);
        out.writeByte(skin);
        out.writeBoolean(isAlternate);
        out.writeLong(birthTime);
        out.writeLong(endTime);
        for (byte s = 0; s < 15; s++) {
            out.writeInt(pet.stats[s]);
        }
        if (!forTransfer) {
            out.writeShort(tileX);
            out.writeShort(tileY);
            out.writeInt(offsetX);
            out.writeBoolean(isLeftFacing);
            out.writeLong(lastStatTime);
            out.writeInt(stickerDay);
        }
    }

    /**
     * Reads what save wrote; the format is the same for every save version. A received cat starts
     * idle in the middle of the flat, and an action in progress is not restored.
     */
    public final void load(DataInputStream in, boolean forTransfer, byte version) throws IOException {
        name = in.readUTF();
        skin = in.readByte();
        isAlternate = in.readBoolean();
        birthTime = in.readLong();
        endTime = in.readLong();
        for (byte s = 0; s < 15; s++) {
            pet.stats[s] = in.readInt();
        }
        place();
        if (forTransfer) {
            lastStatTime = Midlet.frameStart;
        } else {
            tileX = in.readShort();
            tileY = in.readShort();
            offsetX = in.readInt();
            isLeftFacing = in.readBoolean();
            lastStatTime = in.readLong();
            stickerDay = in.readInt();
        }
        setState((byte) 0);
    }
}
