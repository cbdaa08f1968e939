/*
 * Provides multi-tap text entry for a numeric keypad, with an optional on-screen keyboard for
 * touch input. Each frame, update() reads KeyState. A digit press goes through nextChar, which
 * either starts a new character or steps through the key's row of keyMap, and consumePending then
 * decides whether that character is appended or replaces the last one. Presses more than 1500 ms
 * after the previous digit start a new character. Every change to text goes through refreshLabel,
 * whose MediaItem width drives both the length limits and the cursor position. The paint methods
 * hit-test pointer taps while drawing, toggling the static keyboardShown flag that all fields
 * share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * A text field for a numeric keypad with multi-tap entry. Pressing a key repeatedly within the
 * timeout cycles through its letters. It can also draw an on-screen keyboard for touch input. When
 * digitsOnly is set, each key enters only its digit.
 */
public final class MultiTapField {

    /**
     * Created lazily by the first focused paintFrame with touch enabled and a background, then
     * shared by every field.
     */
    public static MediaItem keyboardIcon = null;
    /**
     * Assign it through setText so that label and labelWidth are rebuilt; update calls
     * text.length(), so it must not be null.
     */
    public String text = null;
    /**
     * Row n holds the characters for key n in cycle order. The last entry in each row is always
     * the digit itself, and digits-only entry depends on that.
     */
    private char[][] keyMap = {
        {' ', '0'},
        {'.', ',', '-', '?', '@', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
    };
    /**
     * When set, each digit key enters only its digit and the on-screen keyboard shows the digit
     * grid.
     */
    private boolean digitsOnly = false;
    /**
     * Pixel limit on the label width; -1 means no limit.
     */
    public int maxWidth = 64;
    /**
     * Character limit on text; -1 means no limit.
     */
    public int maxLength = 10;
    /**
     * Midlet.frameStart of the last digit press. Zero makes the next update see a gap over 1500
     * ms, so the next press starts a fresh character.
     */
    private long lastKeyTime;
    private long lastToggleTime;
    /**
     * -1 until the first digit press, and consumePending reports nothing while it is negative.
     */
    private int lastKey;
    /**
     * Position within keyMap[lastKey] of the character now shown at the end of text.
     */
    private int cycleIndex;
    /**
     * Set when a press starts a new character, so that update appends instead of replacing the
     * last character.
     */
    private boolean pendingChange;
    /**
     * True when no digit was pressed in the last 1500 ms. Only then does paintFrame draw the
     * blinking cursor instead of the highlight.
     */
    private boolean firstKey;
    /**
     * Width of the last glyph, used to highlight the character that is still cycling.
     */
    private int selectionWidth = 0;
    private MediaItem label = null;
    private int labelWidth = 0;
    /**
     * One-element buffer so that MediaItem.measure returns the width of one glyph.
     */
    private short[] glyphIndex = new short[1];
    private boolean cursorBlink = true;

    /**
     * Starting lastKey at -1 keeps consumePending false until the first digit press, and firstKey
     * true makes that press start a new character.
     */
    public MultiTapField(String initText, int maxWidth, int maxLength, boolean digitsOnly) {
        this.text = initText;
        this.maxWidth = maxWidth;
        this.maxLength = maxLength;
        this.digitsOnly = digitsOnly;
        lastKey = -1;
        resetCycle();
        pendingChange = false;
        lastKeyTime = 0;
        lastToggleTime = 0;
        firstKey = true;
        refreshLabel();
    }

    public final void setText(String newText) {
        text = newText;
        refreshLabel();
    }
    /**
     * Static, so one keyboard state covers every field. The icon tap toggles it and the close key
     * clears it.
     */
    private static boolean keyboardShown = false;

    public static boolean isKeyboardShown() {
        return keyboardShown;
    }

    /**
     * Worked trace: pressing 2 at t=10000 appends 'a'. Pressing 2 again at t=10400 (400 ≤ 1500)
     * steps cycleIndex to 1 and replaces the 'a' with 'b'. Pressing 2 at t=12000 (1600 > 1500)
     * resets the cycle and appends a new 'a'.
     */
    public final void update() {
        // Midlet.frameStart is read here, so timing follows the main loop's frame start and not
        // the wall clock.
        firstKey = Midlet.frameStart - lastKeyTime > 1500;
        // Toggles the cursor about every 500 ms, at the granularity of the frame rate.
        if (Midlet.frameStart - lastToggleTime > 500) {
            cursorBlink = !cursorBlink;
            lastToggleTime = Midlet.frameStart;
        }
        if (!KeyState.anyKeyPressed) {
            return;
        }

        if (KeyState.lastKey >= '0' && KeyState.lastKey <= '9') {
            // Releasing the key here means a held key is handled only once.
            KeyState.releaseLastKey();

            // A full field blocks only a fresh press, since a press within the cycle window
            // replaces a character and does not grow text. Appends are checked again below.
            if (firstKey && ((maxWidth != -1 && label.width >= maxWidth) || (maxLength != -1 && text.length() >= maxLength))) {
                return;
            }

            char c = nextChar(KeyState.lastKey - '0');

            int index;
            // The order of this condition matters. consumePending must be evaluated first so that
            // the pending flag is cleared even in digits-only mode. Each digits-only press
            // appends a digit.
            if (consumePending() || digitsOnly) {
                // The gap leaves room for one more glyph. A maxWidth of -1 sets no limit.
                if (maxWidth == -1 || label.width + MediaItem.lineStep < maxWidth) {
                    if ((maxLength != -1 && text.length() < maxLength) || maxLength == -1) {
                        text = text + c;
                    }
                }
            } else {
                // Replace branch: the cycling character is always the last one in text.
                index = text.length() - 1;
                // Empty text has nothing to replace, so the character becomes the whole text.
                if (index < 0) {
                    text = "" + c;
                } else {
                    text = text.substring(0, index) + c;
                }
            }

            // Makes paintFrame highlight the new character this frame, before the next update
            // recomputes firstKey from lastKeyTime.
            firstKey = false;

            refreshLabel();

            if (!digitsOnly) {
                // Copies the code of the label's last glyph into the one-element buffer, so that
                // only its width is measured.
                glyphIndex[0] = label.codes[label.codes.length - 1]; // last glyph of the label
                selectionWidth = MediaItem.measure(glyphIndex); // width used to highlight the cycling character
            } else {
                // Digits-only entry never cycles. Clearing the time makes the next press count as a
                // fresh key.
                lastKeyTime = 0;
            }
        } else if ((KeyState.deletePressed || KeyState.left) && text.length() > 0) {
            // Both flags are cleared so that one press deletes exactly one character.
            KeyState.deletePressed = false;
            KeyState.releaseLastKey();

            deleteChar();
        }
    }

    /**
     * Used by on-screen keyboard taps. Zeroing lastKeyTime means a keypad press that follows
     * starts a new character instead of cycling over the tapped one.
     */
    private void appendChar(char c) {
        // Every tap adds a character, so the limits hold whether or not a keypad press came just
        // before.
        if ((maxWidth != -1 && label.width >= maxWidth) || (maxLength != -1 && text.length() >= maxLength)) {
            return;
        }

        text = text + c;

        refreshLabel();

        lastKeyTime = 0;
    }

    /**
     * Resetting the cycle and setting firstKey makes the next digit press append a new character
     * instead of replacing the one before the deleted character.
     */
    private void deleteChar() {
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            resetCycle();
            firstKey = true;
            refreshLabel();
        }
    }

    /**
     * Always paints the background, so the frame, cursor, icon and label are drawn.
     */
    public final void paintField(Graphics g, int x, int y, boolean isFocused) {
        paintFrame(g, true, x, y, isFocused);
    }

    /**
     * With paintBg false, a focused field only hit-tests the keyboard icon and draws nothing. The
     * label is drawn last, so text sits on top of the highlight.
     */
    public final void paintFrame(Graphics g, boolean paintBg, int x, int y, boolean isFocused) {
        if (paintBg) {
            g.setColor(0x00FFFFFF);
            // The white border sits 2 px outside the text area, which is maxWidth wide and one
            // lineHeight tall.
            g.drawRect(x - 2, y - 2, maxWidth + 3, MediaItem.lineHeight + 3);
        }
        if (isFocused) {
            if (paintBg) {
                g.setColor(0x00FF0000);
                g.drawRect(x - 3, y - 3, maxWidth + 5, MediaItem.lineHeight + 5);
                g.setColor(0x00C8C8C8);
                // While a character is cycling, its glyph is filled from labelWidth -
                // selectionWidth to the end of the label. Otherwise a cursor line blinks at the
                // end of the label.
                if (!firstKey) {
                    g.fillRect(x + labelWidth - selectionWidth, y, selectionWidth, MediaItem.lineHeight);
                } else if (cursorBlink) {
                    g.drawLine(x + labelWidth, y, x + labelWidth, y + MediaItem.lineHeight - 1);
                }
            }

            // draw keyboard button
            if (Config.touchEnabled && paintBg) {
                if (keyboardIcon == null) {
                    keyboardIcon = new MediaItem("vk");
                }
                // The icon sits 5 px to the right of the field's text area, and the hit-test below
                // uses the same box.
                keyboardIcon.drawCentered(g, x + maxWidth + 5, y);
            }

            // check for keyboard button
            if (Config.touchEnabled) {
                // Acts only when pointerMode is 2. Resetting it to 0 keeps paintKeyboard or
                // another field from acting on the same pointer event.
                switch (KeyState.pointerMode) {
                    case 2:
                        // Bounds are strict, so a tap exactly on the icon's left edge or top edge
                        // is ignored.
                        if (KeyState.pointerX > x + maxWidth + 5
                            && KeyState.pointerX < x + maxWidth + 5 + keyboardIcon.width
                            && KeyState.pointerY > y
                            && KeyState.pointerY < y + MediaItem.lineHeight) {
                            KeyState.pointerMode = 0;
                            keyboardShown = !keyboardShown;
                        }
                        break;
                }
            }
        }

        if (paintBg) {
            label.drawCentered(g, x, y);
        }
    }

    /**
     * Returns the character for key. A different key, or the same key after the 1500 ms window,
     * restarts at index 0 and marks the press pending. Otherwise cycleIndex advances and wraps;
     * for key 7 the order is p, q, r, s, 7 and then back to p.
     */
    private char nextChar(int key) {
        if (lastKey != key) {
            resetCycle();
            lastKey = key;
            pendingChange = true;
        } else if (firstKey) {
            resetCycle();
            lastKey = key;
            pendingChange = true;
        } else {
            cycleIndex++;
            if (cycleIndex >= keyMap[key].length) {
                cycleIndex = 0;
            }
        }

        // Each press restarts the 1500 ms window that update uses for firstKey.
        lastKeyTime = Midlet.frameStart;

        if (digitsOnly) {
            // Relies on the digit being the last entry of every keyMap row.
            return keyMap[key][keyMap[key].length - 1]; // the digit of the key
        } else {
            return keyMap[key][cycleIndex];
        }
    }

    /**
     * Zeroing lastKeyTime makes the next update report firstKey, so the next press starts a new
     * character.
     */
    private void resetCycle() {
        cycleIndex = 0;
        lastKeyTime = 0;
    }

    /**
     * Reads and clears the flag in one call, so only the first press of a new character appends.
     */
    private boolean consumePending() {
        if (lastKey >= 0) {
            boolean v = pendingChange;
            pendingChange = false;
            return v;
        } else {
            return false;
        }
    }

    /**
     * Rebuilt on every text change, so label.width always matches text for the limit checks and
     * the cursor.
     */
    private void refreshLabel() {
        label = new MediaItem(text);
        labelWidth = label.width;
    }
    /**
     * A 4×10 grid. '\\' cells are not drawn as plain keys. The space in the second-to-last row's
     * last column acts as backspace. The '\\' pair at the end of the last row becomes the
     * double-width close key.
     */
    private static char[][] keyboardLetters = {
        {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'},
        {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'},
        {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', ' '},
        {'z', 'x', 'c', 'v', 'b', 'n', 'm', ' ', '\\', '\\'}
    };
    private static MediaItem letterImages[][] = null;
    /**
     * Stays -1 until the first paintKeyboard. It is measured over keyboardLetters only, whose
     * first row holds every digit, so the digit grid uses the same cell width.
     */
    private static short maxCharWidth = -1;
    /**
     * A 4×4 layout that follows the same rules: ' ' at row 2, column 3 is backspace, and the last
     * two cells of row 3 form the close key.
     */
    private static char[][] digitKeys = {
        {'1', '2', '3', '\\'},
        {'4', '5', '6', '\\'},
        {'7', '8', '9', ' '},
        {'0', ' ', '\\', '\\'}
    };
    private static MediaItem digitImages[][] = null;

    /**
     * Example: with a maxCharWidth of 6 the cells are 8 px wide. The letter grid is then 2 + 10×10
     * + 2×11 = 124 px wide, and with a lineHeight of 10 it is 2 + 4×12 + 2×5 = 60 px tall.
     */
    public final void paintKeyboard(Graphics g, int top) {
        if (maxCharWidth == -1) {
            for (int y = 0; y < keyboardLetters.length; y++) {
                for (int x = 0; x < keyboardLetters[0].length; x++) {
                    MediaItem item = new MediaItem("" + keyboardLetters[y][x]);
                    if (maxCharWidth < item.width) {
                        maxCharWidth = item.width;
                    }
                }
            }
        }

        short cellWidth = (short) (maxCharWidth + 2);
        short cellHeight = MediaItem.lineHeight;
        short outlineWidth;
        short outlineHeight;
        if (digitsOnly) {
            outlineWidth = (short) (2 + (cellWidth + 2) * digitKeys[0].length + 2 * (digitKeys[0].length + 1));
            outlineHeight = (short) (2 + (cellHeight + 2) * digitKeys.length + 2 * (digitKeys.length + 1));
        } else {
            outlineWidth = (short) (2 + (cellWidth + 2) * keyboardLetters[0].length + 2 * (keyboardLetters[0].length + 1));
            outlineHeight = (short) (2 + (cellHeight + 2) * keyboardLetters.length + 2 * (keyboardLetters.length + 1));
        }
        // Subtraction binds tighter than the shift, so this centres the outline on the screen.
        short outlineX = (short) (Config.screenWidth - outlineWidth >> 1);
        short outlineY = (short) (top + MediaItem.lineStep + 2);
        // If the keyboard would run past the bottom of the screen below the field, it is moved
        // above the field.
        if (outlineY + outlineHeight > Config.screenHeight) {
            outlineY = (short) (top - outlineHeight - 2);
        }

        g.setColor(0x00AAAAAA);
        g.fillRect(outlineX, outlineY, outlineWidth, outlineHeight);
        g.setColor(0x00FFFFFF);
        g.drawRect(outlineX, outlineY, outlineWidth - 1, outlineHeight - 1);

        if (letterImages == null) {
            letterImages = new MediaItem[keyboardLetters.length][keyboardLetters[0].length];
            for (int y = 0; y < keyboardLetters.length; y++) {
                for (int x = 0; x < keyboardLetters[0].length; x++) {
                    letterImages[y][x] = new MediaItem("" + keyboardLetters[y][x]);
                }
            }
        }
        if (digitImages == null) {
            digitImages = new MediaItem[digitKeys.length][digitKeys[0].length];
            for (int y = 0; y < digitKeys.length; y++) {
                for (int x = 0; x < digitKeys[0].length; x++) {
                    digitImages[y][x] = new MediaItem("" + digitKeys[y][x]);
                }
            }
        }

        char[][] keys;
        MediaItem[][] images;
        if (digitsOnly) {
            keys = digitKeys;
            images = digitImages;
        } else {
            keys = keyboardLetters;
            images = letterImages;
        }

        // Cells start 3 px inside the outline: 1 px for its border and a 2 px gap.
        short offsetY = (short) (outlineY + 1 + 2);
        for (int y = 0; y < keys.length; y++) {
            short offsetX = (short) (outlineX + 1 + 2);
            for (int x = 0; x < keys[0].length; x++) {
                boolean hasKey = keys[y][x] != '\\';
                boolean isPressed = false;
                boolean isBackspace = false;
                boolean isCloseKey = false;
                if (hasKey) {
                    if (Config.touchEnabled) {
                        switch (KeyState.pointerMode) {
                            // Pointer modes 1 and 3 only highlight the cell under the pointer.
                            // Mode 2 acts on the tap and then resets the mode to 0, so the tap is
                            // handled once.
                            case 1:
                            case 3:
                                if (KeyState.pointerX > offsetX
                                    && KeyState.pointerX < offsetX + cellWidth + 2
                                    && KeyState.pointerY > offsetY
                                    && KeyState.pointerY < offsetY + cellHeight + 2) {
                                    isPressed = true;
                                }
                                break;
                            case 2:
                                if (KeyState.pointerX > offsetX
                                    && KeyState.pointerX < offsetX + cellWidth + 2
                                    && KeyState.pointerY > offsetY
                                    && KeyState.pointerY < offsetY + cellHeight + 2) {
                                    KeyState.pointerMode = 0;
                                    boolean appends = true;
                                    // The backspace cell deletes instead of appending the space it
                                    // is labelled with.
                                    if (y == keys.length - 2 && x == keys[0].length - 1) {
                                        appends = false;
                                        deleteChar();
                                    }
                                    if (y == keys.length - 1 && (x == keys[0].length - 1 || x == keys[0].length - 2)) {
                                        appends = false;
                                    }
                                    if (appends) {
                                        appendChar(keys[y][x]);
                                    }
                                }
                                break;
                        }
                    }
                    if (isPressed) {
                        g.setColor(0x00FFFFFF);
                    } else {
                        g.setColor(0x00AAAAAA);
                    }
                    g.fillRect(offsetX, offsetY, cellWidth + 2, cellHeight + 2);
                    g.setColor(0x00FFFFFF);
                    g.drawRect(offsetX, offsetY, cellWidth + 2 - 1, cellHeight + 2 - 1);
                    // Centres the glyph in the cell, clamping it to the left edge when the glyph
                    // is wider than the cell.
                    short letterX = (short) (cellWidth - images[y][x].width >> 1);
                    if (letterX < 0) {
                        letterX = 0;
                    }
                    images[y][x].drawCentered(g, offsetX + 1 + letterX,
                        offsetY + 1);
                }
                // The backspace arrow is drawn over the cell's own key image.
                if (y == keys.length - 2 && x == keys[0].length - 1) {
                    isBackspace = true;
                }
                if (isBackspace) {
                    short arrowX = (short) (offsetX + 2);
                    short arrowY = (short) (offsetY + 1 + (cellHeight >> 1));
                    short arrowLen = (short) (cellWidth - 4);
                    g.setColor(0x00FFFFFF);
                    g.drawLine(arrowX + 1, arrowY, arrowX + arrowLen - 1, arrowY);
                    g.drawLine(arrowX + 2, arrowY - 1, arrowX + 2, arrowY + 1);
                    g.setColor(0x00000000);
                    g.drawLine(arrowX, arrowY, arrowX + 3, arrowY - 3);
                    g.drawLine(arrowX, arrowY, arrowX + 3, arrowY + 3);
                    g.drawLine(arrowX + 3, arrowY - 3, arrowX + 3, arrowY - 1);
                    g.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 1);
                    g.drawLine(arrowX + 3, arrowY - 1, arrowX + arrowLen, arrowY - 1);
                    g.drawLine(arrowX + 3, arrowY + 1, arrowX + arrowLen, arrowY + 1);
                    g.drawLine(arrowX + arrowLen, arrowY - 1, arrowX + arrowLen, arrowY + 1);
                }
                if (y == keys.length - 1 && x == keys[0].length - 2) {
                    isCloseKey = true;
                }
                if (isCloseKey) {
                    // double-width key that closes the keyboard
                    short wideWidth = (short) ((cellWidth << 1) + 2 + 4);
                    boolean closePressed = false;
                    if (Config.touchEnabled) {
                        switch (KeyState.pointerMode) {
                            case 1:
                            case 3:
                                if (KeyState.pointerX > offsetX
                                    && KeyState.pointerX < offsetX + wideWidth
                                    && KeyState.pointerY > offsetY
                                    && KeyState.pointerY < offsetY + cellHeight + 2) {
                                    closePressed = true;
                                }
                                break;
                            case 2:
                                if (KeyState.pointerX > offsetX
                                    && KeyState.pointerX < offsetX + wideWidth
                                    && KeyState.pointerY > offsetY
                                    && KeyState.pointerY < offsetY + cellHeight + 2) {
                                    KeyState.pointerMode = 0;
                                    // Closing only clears the shared flag. Whether the keyboard is
                                    // drawn at all is decided by the caller of paintKeyboard.
                                    keyboardShown = false;
                                }
                                break;
                        }
                    }
                    if (closePressed) {
                        g.setColor(0x00FFFFFF);
                    } else {
                        g.setColor(0x00AAAAAA);
                    }
                    g.fillRect(offsetX, offsetY, wideWidth, cellHeight + 2);
                    g.setColor(0x00FFFFFF);
                    g.drawRect(offsetX, offsetY, wideWidth - 1, cellHeight + 2 - 1);
                    short arrowX = (short) (offsetX + 2);
                    short arrowY = (short) (offsetY + 1 + (cellHeight >> 1));
                    short arrowLen = (short) (wideWidth - 4);
                    g.setColor(0x00FFFFFF);
                    g.drawLine(arrowX + 1, arrowY, arrowX + arrowLen - 1, arrowY);
                    g.drawLine(arrowX + 2, arrowY - 1, arrowX + 2, arrowY + 1);
                    g.drawLine(arrowX + arrowLen - 2, arrowY, arrowX + arrowLen - 2, arrowY - 3);
                    g.setColor(0x00000000);
                    g.drawLine(arrowX, arrowY, arrowX + 3, arrowY - 3);
                    g.drawLine(arrowX, arrowY, arrowX + 3, arrowY + 3);
                    g.drawLine(arrowX + 3, arrowY - 3, arrowX + 3, arrowY - 1);
                    g.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 1);
                    g.drawLine(arrowX + 3, arrowY - 1, arrowX + arrowLen - 3, arrowY - 1);
                    g.drawLine(arrowX + 3, arrowY + 1, arrowX + arrowLen - 1, arrowY + 1);
                    g.drawLine(arrowX + arrowLen - 1, arrowY - 4, arrowX + arrowLen - 1, arrowY + 1);
                    g.drawLine(arrowX + arrowLen - 3, arrowY - 1, arrowX + arrowLen - 3, arrowY - 4);
                    g.drawLine(arrowX + arrowLen - 1, arrowY - 4, arrowX + arrowLen - 3, arrowY - 4);
                    // Ends this row after the close key, since the close key already covers the
                    // last column.
                    break;
                }
                // Each column step is the cell, its 2 px border and a 2 px gap, matching the width
                // sum used for the outline.
                offsetX += cellWidth + 2 + 2;
            }
            offsetY += cellHeight + 2 + 2;
        }
    }
}
