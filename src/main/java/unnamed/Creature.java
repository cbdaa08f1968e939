/*
 * Models one maze character: the player-driven one (type 0) or a wandering enemy (types 1 and 2),
 * stored as a grid cell plus an offset from the cell centre in hundredths of a pixel on 24-pixel
 * cells. Each frame move turns elapsed time and speed into distance; when the offset reaches or
 * crosses the centre it calls chooseDirection, which reads KeyState for the player or picks a
 * random open way for enemies. updateFrame maps type, direction and state flags to sprite frames,
 * and render converts the position to screen coordinates through the TileMap scroll. Walls are
 * tile value 1 in layer 0 of map.tiles. save and load store timestamps as ages relative to
 * Midlet.frameStart.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Класс, моделирующий любого живого персонажа.
 * @see Sprite
 */
public final class Creature {

    /**
     * Колонка персонажа на карте.
     */
    public byte column;
    /**
     * Строка персонажа на карте.
     */
    public byte row;
    /**
     * Смещение внутри клетки по X и Y (в сотых долях пикселя).
     */
    public short offsetX;
    /**
     * Stays within about -1200 to 1200: move switches to the neighbour cell once offset / 100
     * reaches 12 and shifts the offset by 2400.
     */
    public short offsetY;
    /**
     * Тип персонажа.
     * 0 - Pac-Man (управляется игроком)
     * 1, 2 - противники (двигаются случайно)
     */
    public byte type;
    /**
     * Анимация персонажа, реализованная при помощи sprite.setFrame(int).
     */
    public Sprite sprite = null;
    /**
     * Скорость персонажа (её следует делить на 100).
     */
    public short speed;

    /**
     * Направление, в котором двигается персонаж.
     * 0 - стоит на месте
     * -1 - вправо (right)
     * 1 - влево (left)
     * 2 - вверх (up)
     * -2 - вниз (down)
     */
    public byte direction = 0;
    /**
     * Особое состояние: персонаж ускорен, Pac-Man мигает, у противников особый кадр.
     */
    public boolean frightened;
    /**
     * Отметка времени особого состояния.
     */
    public long frightenedStart;

    /**
     * While set and not frightened, move halves the speed; enemies then use their alternate frames
     * 12 to 17 instead of 6 to 11.
     */
    public boolean powered;
    /**
     * Kept as an age across save and load.
     */
    public long powerStart;

    /**
     * Равен true, когда противник попал на клетку 12 (она становится клеткой 13).
     */
    public boolean eaten;
    /**
     * Set when an enemy steps on tile 12, which then becomes 13.
     */
    public long eatenTime;
    /**
     * Like powered, halves the speed in move unless frightened.
     */
    public boolean paused;
    public long pausedTime;

    /**
     * Время последнего обновления позиции.
     */
    public long lastMoveTime;

    /**
     * Время последней смены кадра.
     */
    public long lastFrameTime;

    /**
     * Отметка времени для мигания Pac-Man'а в особом состоянии.
     */
    public long lastDrawTime;

    /**
     * Базовая скорость персонажей (за ед. времени).
     */
    public static short BASE_SPEED = 6 * 100;
    /**
     * Скорость Pac-Man'а.
     */
    public static short FAST_SPEED = 6 * 168;

    /**
     * Конструктор.
     * @param type тип перснонажа
     * @param col колонка, в которой появится персонаж.
     * @param row строка, в которой появится персонаж.
     */
    public Creature(byte type, byte col, byte row) {
        // The player gets FAST_SPEED (1008); enemies get BASE_SPEED raised with the level: level 2
        // of 4 maps gives 600 + 600 * 2 / 4 = 900.
        this.type = type;
        if (this.type == 0) {
            this.speed = FAST_SPEED;
        } else {
            this.speed = (short) (BASE_SPEED + BASE_SPEED * MiniGame.level / MiniGame.TILED_MAPS.length);
        }
        Image image = ImageCache.getCachedImage("pacman_units");
        // The sheet is cut into 24 by 24 frames; the identity sequence 0 to 26 lets setFrame pick
        // sheet frames by number.
        this.sprite = new Sprite(image, (short) 24, (short) 24);
        this.sprite.setSequence(
                new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                    22, 23, 24, 25, 26});
        this.column = col;
        this.row = row;
        this.offsetX = 0;
        this.offsetY = 0;
        this.direction = 0;
        this.frightened = false;
        this.powered = false;
        this.paused = false;
        // Starting the clock here keeps the first move from turning time spent before creation
        // into distance.
        this.lastMoveTime = Midlet.frameStart;
    }

    public final void move(TileMap map, short[][] tiles, boolean skipDecision) {
        int correction = 0;
        short speedLocal = speed;
        // Frightened adds a quarter (1008 becomes 1260); paused or powered without frightened
        // halves it (1008 becomes 504).
        if (!paused && !powered || frightened) {
            if (frightened) {
                speedLocal += speedLocal >> 2;
            }
        } else {
            speedLocal -= speedLocal >> 1;
        }
        short newOffset;
        switch (direction) {
            case 1:
                // Distance in hundredths of a pixel: 50 time units at speed 1008 give 504, about 5
                // pixels. The cap of 1200 (half a cell) keeps one call from skipping over a cell
                // centre.
                newOffset = (short) ((Midlet.frameStart - lastMoveTime) * speedLocal / 100L);
                if (newOffset >= 1200) {
                    newOffset = 1200;
                }
                newOffset = (short) (offsetX - (int) newOffset);
                // A product of zero or less means the offset reached or crossed the centre, for
                // example 300 moving left by 504 gives -204. Decisions run only when skipDecision
                // is true, so the recursive call after a new direction does not decide again in
                // the same frame.
                if (offsetX * newOffset <= 0 && skipDecision) {
                    // A non-frightened enemy on tile 12 turns it into 13, sets eaten and stops for
                    // this frame without moving.
                    if (tiles[row][column] == 12 && (type == 2 || type == 1) && !frightened) {
                        eaten = true;
                        MiniGame.score += 100;
                        eatenTime = Midlet.frameStart;
                        tiles[row][column] = 13;
                        updateFrame();
                        return;
                    }
                    // chooseDirection returns true whenever it sets a direction; the recursive
                    // call spends the same elapsed time in that direction because lastMoveTime is
                    // unchanged.
                    if (chooseDirection(map)) {
                        move(map, tiles, false);
                        return;
                    }
                    // No new direction and a wall ahead: stop exactly on the centre.
                    if (map.tiles[0][row][column - 1] == 1) {
                        offsetX = offsetY = 0;
                        direction = 0;
                        return;
                    }
                }
                offsetX = newOffset;
                // The clock advances only when distance was actually applied.
                lastMoveTime = Midlet.frameStart;
                // Crossing the half-cell mark moves into the left neighbour and re-expresses the
                // offset from its centre: -1250 + 2400 = 1150. The clamp to column 1 keeps the
                // column - 1 wall lookups inside the map.
                if (offsetX / 100 <= -12) {
                    column--;
                    if (column < 1) {
                        column = 1;
                    }
                    offsetX += 24 * 100;
                }
                break;
            case -1:
                newOffset = (short) ((Midlet.frameStart - lastMoveTime) * speedLocal / 100L);
                if (newOffset >= 1200) {
                    newOffset = 1200;
                }
                newOffset = (short) (offsetX + (int) newOffset);
                // Mirror of the leftward case for movement to the right.
                if (offsetX * newOffset <= 0 && skipDecision) {
                    if (tiles[row][column] == 12 && (type == 2 || type == 1) && !frightened) {
                        eaten = true;
                        MiniGame.score += 100;
                        eatenTime = Midlet.frameStart;
                        tiles[row][column] = 13;
                        updateFrame();
                        return;
                    }
                    if (chooseDirection(map)) {
                        move(map, tiles, false);
                        return;
                    }
                    if (map.tiles[0][row][column + 1] == 1) {
                        offsetX = offsetY = 0;
                        direction = 0;
                        return;
                    }
                }
                offsetX = newOffset;
                lastMoveTime = Midlet.frameStart;
                if (offsetX / 100 >= 12) {
                    column++;
                    // The clamp keeps column + 1 inside the map for later wall lookups.
                    if (column > map.mapCols - 2) {
                        column = (byte) (map.mapCols - 2);
                    }
                    offsetX -= 24 * 100;
                }
                break;
            case 2:
                newOffset = (short) ((Midlet.frameStart - lastMoveTime) * speedLocal / 100L);
                if (newOffset >= 1200) {
                    newOffset = 1200;
                }
                newOffset = (short) (offsetY - (int) newOffset);
                // Same centre test and decision as horizontal movement, applied to offsetY going
                // up.
                if (offsetY * newOffset <= 0 && skipDecision) {
                    if (tiles[row][column] == 12 && (type == 2 || type == 1) && !frightened) {
                        eaten = true;
                        MiniGame.score += 100;
                        eatenTime = Midlet.frameStart;
                        tiles[row][column] = 13;
                        updateFrame();
                        return;
                    }
                    if (chooseDirection(map)) {
                        move(map, tiles, false);
                        return;
                    }
                    if (map.tiles[0][row - 1][column] == 1) {
                        offsetY = offsetX = 0;
                        direction = 0;
                        return;
                    }
                }
                offsetY = newOffset;
                lastMoveTime = Midlet.frameStart;
                // Entering the row above; the clamp to row 1 keeps row - 1 lookups in range.
                if (offsetY / 100 <= -12) {
                    row--;
                    if (row < 1) {
                        row = 1;
                    }
                    offsetY += 24 * 100;
                }
                break;
            case -2:
                newOffset = (short) ((Midlet.frameStart - lastMoveTime) * speedLocal / 100L);
                if (newOffset >= 1200) {
                    newOffset = 1200;
                }
                newOffset = (short) (offsetY + (int) newOffset);
                // Same centre test and decision for movement down.
                if (offsetY * newOffset <= 0 && skipDecision) {
                    if (tiles[row][column] == 12 && (type == 2 || type == 1) && !frightened) {
                        eaten = true;
                        MiniGame.score += 100;
                        eatenTime = Midlet.frameStart;
                        tiles[row][column] = 13;
                        updateFrame();
                        return;
                    }
                    if (chooseDirection(map)) {
                        move(map, tiles, false);
                        return;
                    }
                    if (map.tiles[0][row + 1][column] == 1) {
                        offsetY = offsetX = 0;
                        direction = 0;
                        return;
                    }
                }
                offsetY = newOffset;
                lastMoveTime = Midlet.frameStart;
                if (offsetY / 100 >= 12) {
                    row++;
                    // The clamp keeps row + 1 inside the map for later wall lookups.
                    if (row > map.mapRows - 2) {
                        row = (byte) (map.mapRows - 2);
                    }
                    offsetY -= 24 * 100;
                }
                break;
            case 0:
                // A standing character only tries to pick a direction; resetting the clock keeps
                // idle time from later becoming distance.
                chooseDirection(map);
                lastMoveTime = Midlet.frameStart;
                break;
        }
    }

    private boolean chooseDirection(TileMap map) {
        boolean continueRecursion = false;
        if (type == 0) {
            // Touch modes 1 and 3 turn the pointer into a direction key: the gap between the
            // pointer in map coordinates and the character's pixel position decides it. The larger
            // axis wins and ties go vertical; a gap of 30 across and -10 down presses right.
            if (Config.touchEnabled && (KeyState.pointerMode == 3 || KeyState.pointerMode == 1)) {
                int diffXfac = (int) (map.scrollX - map.centerX + KeyState.pointerX - column * 24 - offsetX / 100);
                int diffYfac = (int) (map.scrollY - map.centerY + KeyState.pointerY - row * 24 - offsetY / 100);
                if (Math.abs(diffXfac) > Math.abs(diffYfac)) {
                    if (diffXfac > 0) {
                        KeyState.right = true;
                    } else {
                        KeyState.left = true;
                    }
                } else if (diffYfac > 0) {
                    KeyState.down = true;
                } else {
                    KeyState.up = true;
                }
            }
            // Keys are checked in the order right, left, up, down; each needs a different
            // direction and a non-wall target tile. KeyState.reset consumes the input, and the
            // other axis offset is zeroed to snap onto the lane.
            if (direction != -1 && KeyState.right && map.tiles[0][row][column + 1] != 1) {
                KeyState.reset();
                offsetY = 0;
                direction = -1;
                updateFrame();
            } else if (direction != 1 && KeyState.left && map.tiles[0][row][column - 1] != 1) {
                KeyState.reset();
                offsetY = 0;
                direction = 1;
                updateFrame();
            } else if (direction != 2 && KeyState.up && map.tiles[0][row - 1][column] != 1) {
                KeyState.reset();
                offsetX = 0;
                direction = 2;
                updateFrame();
            } else if (direction != -2 && KeyState.down && map.tiles[0][row + 1][column] != 1) {
                KeyState.reset();
                offsetX = 0;
                direction = -2;
                updateFrame();
            } else {
                // When nothing applies the keys are not reset, so a held key can still turn at a
                // later centre.
                return continueRecursion;
            }
            continueRecursion = true;
        } else if (type == 1 || type == 2) {
            // Candidates exclude reversing, and the current direction is added twice so going on
            // is twice as likely: moving left with left and up open gives [1, 1, 2], left with two
            // chances in three.
            Vector possibleDirections = new Vector();
            if (direction != 1 && map.tiles[0][row][column + 1] != 1) {
                possibleDirections.addElement(new Integer(-1));
                if (direction == -1) {
                    possibleDirections.addElement(new Integer(-1));
                }
            }
            if (direction != -1 && map.tiles[0][row][column - 1] != 1) {
                possibleDirections.addElement(new Integer(1));
                if (direction == 1) {
                    possibleDirections.addElement(new Integer(1));
                }
            }
            if (direction != -2 && map.tiles[0][row - 1][column] != 1) {
                possibleDirections.addElement(new Integer(2));
                if (direction == 2) {
                    possibleDirections.addElement(new Integer(2));
                }
            }
            if (direction != 2 && map.tiles[0][row + 1][column] != 1) {
                possibleDirections.addElement(new Integer(-2));
                if (direction == -2) {
                    possibleDirections.addElement(new Integer(-2));
                }
            }
            if (possibleDirections.size() == 0) {
                // Dead end: reversing is allowed only when the tile ahead is a wall. A standing
                // enemy with no open tile gets no candidate.
                if ((direction == -1 && map.tiles[0][row][column + 1] == 1) || (direction == 1 && map.tiles[0][row][column - 1] == 1) || (direction == 2 && map.tiles[0][row - 1][column] == 1) || (direction == -2 && map.tiles[0][row + 1][column] == 1)) {
                    possibleDirections.addElement(new Integer((int) -direction));
                }
            }
            if (possibleDirections.size() == 0) {
                return continueRecursion;
            }
            // Remainders of a negative nextInt are negative, so Math.abs keeps the index in 0 to
            // size - 1.
            byte newDirection = ((Integer) possibleDirections.elementAt(Math.abs(Game.random.nextInt() % possibleDirections.size()))).byteValue();
            if (direction != newDirection) {
                this.direction = newDirection;
                updateFrame();
            }
            // Zeroes the offset across the new direction so the enemy stays centred in its lane.
            if (direction == 1 || direction == -1) {
                offsetY = 0;
            } else if (direction == 2 || direction == -2) {
                offsetX = 0;
            }
            continueRecursion = true;
        }
        return continueRecursion;
    }

    public final void updateFrame() {
        // Player frames: 0 for horizontal (transform 2 when moving right), 2 for up, 1 for down; a
        // standing player keeps its current frame.
        if (type == 0) {
            if (direction == 1) {
                sprite.setFrame(0);
            } else if (direction == -1) {
                sprite.setFrame(0);
                sprite.transform = 2;
                lastFrameTime = Midlet.frameStart;
                return;
            } else if (direction == 2) {
                sprite.setFrame(2);
            } else if (direction == -2) {
                sprite.setFrame(1);
            } else {
                return;
            }
        } else if (type == 1) {
            // Frightened enemies of both types use frame 18 and fall through to the shared ending
            // with transform 0.
            if (frightened) {
                sprite.setFrame(18);
            } else {
                if (direction == 1) {
                    // Type 1 uses 6, 7, 8 for horizontal, down and up, or 12, 13, 14 while
                    // powered; transform 2 marks moving right.
                    sprite.setFrame(powered ? 12 : 6);
                    sprite.transform = 0;
                    lastFrameTime = Midlet.frameStart;
                    return;
                } else if (direction == -1) {
                    sprite.setFrame(powered ? 12 : 6);
                    sprite.transform = 2;
                    lastFrameTime = Midlet.frameStart;
                    return;
                } else if (direction == 2) {
                    sprite.setFrame(powered ? 14 : 8);
                    sprite.transform = 0;
                    lastFrameTime = Midlet.frameStart;
                    return;
                } else if (direction == -2) {
                    sprite.setFrame(powered ? 13 : 7);
                    sprite.transform = 0;
                    lastFrameTime = Midlet.frameStart;
                    return;
                }
                return;
            }
        } else if (type == 2) {
            if (frightened) {
                sprite.setFrame(18);
            } else {
                if (direction == 1) {
                    // Type 2 uses 9, 10, 11, or 15, 16, 17 while powered, in the same order as
                    // type 1.
                    sprite.setFrame(powered ? 15 : 9);
                    sprite.transform = 0;
                    lastFrameTime = Midlet.frameStart;
                    return;
                } else if (direction == -1) {
                    sprite.setFrame(powered ? 15 : 9);
                    sprite.transform = 2;
                    lastFrameTime = Midlet.frameStart;
                    return;
                } else if (direction == 2) {
                    sprite.setFrame(powered ? 17 : 11);
                    sprite.transform = 0;
                    lastFrameTime = Midlet.frameStart;
                    return;
                } else if (direction == -2) {
                    sprite.setFrame(powered ? 16 : 10);
                } else {
                    return;
                }
            }
        } else {
            return;
        }
        // Shared ending for the cases above that did not return: transform 0 and a new frame
        // timestamp.
        sprite.transform = 0;
        lastFrameTime = Midlet.frameStart;
    }

    public final void save(DataOutputStream output) throws IOException {
        // load reads the fields in this exact order, so both methods must change together.
        output.writeByte(type);
        output.writeByte(direction);
        output.writeByte(column);
        output.writeByte(row);
        output.writeShort(offsetX);
        output.writeShort(offsetY);
        output.writeBoolean(frightened);
        // Timestamps are written as ages so they stay meaningful after restore; speed, sprite and
        // lastMoveTime are not written.
        output.writeLong(Midlet.frameStart - frightenedStart);
        output.writeBoolean(powered);
        output.writeLong(Midlet.frameStart - powerStart);
        output.writeBoolean(eaten);
        output.writeLong(Midlet.frameStart - eatenTime);
        output.writeBoolean(paused);
        output.writeLong(Midlet.frameStart - pausedTime);
    }

    public final void load(DataInputStream input) throws IOException {
        type = input.readByte();
        direction = input.readByte();
        column = input.readByte();
        row = input.readByte();
        offsetX = input.readShort();
        offsetY = input.readShort();
        frightened = input.readBoolean();
        // Rebuilds each timestamp as frameStart minus the saved age.
        frightenedStart = Midlet.frameStart - input.readLong();
        powered = input.readBoolean();
        powerStart = Midlet.frameStart - input.readLong();
        eaten = input.readBoolean();
        eatenTime = Midlet.frameStart - input.readLong();
        paused = input.readBoolean();
        pausedTime = Midlet.frameStart - input.readLong();
        // Restores the sprite frame that matches the loaded type, direction and flags.
        updateFrame();
    }

    public final void render(Graphics graphic, TileMap map) {
        short col, row;
        // Screen x is cell * 24 plus offset / 100, shifted by the map scroll and centre: column 5,
        // offsetX 650, scrollX 100, centerX 120 give 120 + 6 - 100 + 120 = 146.
        col = (short) (this.column * 24 + this.offsetX / 100 - map.scrollX + map.centerX);
        row = (short) (this.row * 24 + this.offsetY / 100 - map.scrollY + map.centerY);
        boolean visible;
        // The margins of 24 and 32 past the screen edge decide when the sprite is still drawn.
        visible = col >= 0 && col <= Config.screenWidth + 24 && row >= 0 && row <= Config.screenHeight + 32;

        if ((type == 0) && (frightened)) {
            // A frightened player blinks: drawn for the first 350 units after lastDrawTime, hidden
            // until more than 550 have passed, then the cycle restarts.
            if (Midlet.frameStart - lastDrawTime < 350L && visible) {
                sprite.setPosition(col, row);
                sprite.paint(graphic);
            } else if (Midlet.frameStart - lastDrawTime > 550L) {
                this.lastDrawTime = Midlet.frameStart;
            }
        } else {
            if (visible) {
                sprite.setPosition(col, row);
                sprite.paint(graphic);
            }
        }
    }

}
