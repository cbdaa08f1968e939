/*
 * Renders text drawn from bitmap fonts. The static loaders read each font's character table, a
 * pair of shorts per glyph (source x and width) and the image strip. Each instance turns text into
 * codes: the font index goes in the high byte and the table position in the low byte, with
 * negative codes marking spaces, forced breaks and inline sprites. layout wraps those codes into
 * lines by recording where each line starts. draw then paints one page of lines from topLine, adds
 * a scrollbar and handles pointer scrolling. Fonts must be loaded before an item is built, because
 * codes and widths come from the tables present at that moment.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class MediaItem
{
    /**
     * Painted for each '&' marker; while null, a marker and its frame code draw nothing and take
     * no width.
     */
    public static Sprite sprite = null;
    /**
     * Next slot loadFont fills, and the number of tables the constructor searches.
     */
    private static byte loadedCount = 0;
    private static byte fontCount = 0;
    private static Image[] fonts = null;
    private static String[] charTables = null;
    /**
     * Two shorts per glyph for each font: the even slot is the glyph's x in the font image and the
     * odd slot is its advance width.
     */
    private static short[][] glyphMetrics = null;
    /**
     * Set from the first font's image height. lineStep adds one pixel of spacing and spaceWidth is
     * half the height, so a height of 12 gives step 13 and space 6.
     */
    public static short lineHeight;
    public static short lineStep;
    public static short spaceWidth;

    /**
     * One code per source character, so an index here matches the same index in the text.
     */
    public short[] codes;
    public short width;

    public int boxWidth;
    public int boxHeight;

    public int linesPerPage;
    public int totalLines;

    public int breakCount;
    /**
     * Start index in codes of each 1-based line, followed by a 0 sentinel after the last line;
     * null until layout runs.
     */
    private short[] breaks;

    public int maxLineWidth;
    public int topLine;
    public int thumbHeight;

    /**
     * Resets every font slot to count entries and loads the files in order, so file i becomes font
     * i. A failed file sets the language index to -1 and shows an error, and the loop carries on.
     */
    public static void loadFonts(String[] fontFiles, int count)
    {
        fontCount = (byte) count;
        loadedCount = 0;
        fonts = new Image[fontCount];
        charTables = new String[fontCount];
        glyphMetrics = new short[fontCount][];

        for (int i = 0; i < fontFiles.length; i++)
        {
            if (!loadFont(fontFiles[i]))
            {
                Config.languageIndex = -1;
                ImageCache.showError("Font " + fontFiles[i] + " not inited!");
            }
        }
    }

    /**
     * Reads the next free slot in this order: a signed-byte char count, that many chars, one
     * x/width short pair per char, then a short length and that many image bytes. Returns false
     * when all slots are taken or when any read or decode throws. A failure leaves loadedCount
     * unchanged, so the next call reuses the slot.
     */
    public static boolean loadFont(String path)
    {
        if (loadedCount >= fontCount)
        {
            return false;
        }
        else
            try
            {
                DataInputStream is = new DataInputStream(
                    Midlet.getResource("/res/" + path));

                // read character table
                byte charCount = is.readByte();
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < charCount; i++)
                {
                    sb.append(is.readChar());
                }
                charTables[loadedCount] = sb.toString();
                System.gc();

                // read glyph metrics
                glyphMetrics[loadedCount] = new short[charCount * 2];

                for (int i = 0; i < charCount; i++)
                {
                    glyphMetrics[loadedCount][i << 1] = is.readShort();
                    glyphMetrics[loadedCount][(i << 1) + 1] = is.readShort();
                }

                // read font image
                int imgSize = is.readShort();
                byte[] buf = new byte[imgSize];
                is.readFully(buf);
                fonts[loadedCount] = ImageCache.createImage(buf);

                // Only font 0 sets the line metrics, so every font is drawn at its height.
                if (loadedCount == 0)
                {
                    lineHeight = (short) fonts[0].getHeight();
                    lineStep = (short) (lineHeight + 1);
                    spaceWidth = (short) (lineHeight >> 1);
                }

                is.close();
                System.gc();
                // Advanced only after every part has been read, so a partly read font is never
                // counted.
                loadedCount++;
                return true;
            }
            catch (Exception e)
            {
                ImageCache.showError("error: " + e);
                return false;
            }
    }

    /**
     * Encodes from the last character to the first. A character found in no loaded table keeps -1,
     * so it takes a space's width and acts as a break point.
     */
    public MediaItem(String text)
    {
        breakCount = 0;
        maxLineWidth = 0;
        topLine = 1;
        linesPerPage = 1;
        breaks = null;
        codes = new short[text.length()];

        int i = codes.length;

        // '^' marks a line break, '&' an inline sprite whose frame follows
        nextChar:
            for (; --i >= 0;)
            {
                char ch;

                if ((ch = text.charAt(i)) == '^')
                {
                    codes[i] = -2;
                    continue;
                }

                if (ch == '&')
                {
                    codes[i] = -3;
                    continue;
                }

                codes[i] = -1;
                // Searches from the most recently loaded font down to font 0, so a character in
                // several tables gets the last-loaded font. Position 5 in font 1 gives (1 << 8) +
                // 5 = 261.
                int j = loadedCount;
                int index;

                do
                {
                    if (--j < 0)
                    {
                        continue nextChar;
                    }
                }
                while ((index = charTables[j].indexOf(ch)) == -1);

                codes[i] = (short) ((j << 8) + index);
            }

        width = measure(codes);
    }

    /**
     * Keeps the given array itself, so later changes to it show in drawing, but width is measured
     * only here.
     */
    public MediaItem(short[] codes)
    {
        breakCount = 0;
        maxLineWidth = 0;
        topLine = 1;
        linesPerPage = 1;
        breaks = null;
        this.codes = codes;
        width = measure(codes);
    }

    /**
     * Resets topLine, rewraps at maxWidth and sizes the page. A height below lineStep gives zero
     * lines per page. computeBreaks returns at least 1, so the thumb division never divides by
     * zero. With lineStep 11, height 55 (5 lines) and 20 lines in total, thumbHeight = 5 * 55 / 20
     * - 1 = 12.
     */
    public final int layout(int maxWidth, int maxHeight)
    {
        boxWidth = maxWidth;
        boxHeight = maxHeight;

        linesPerPage = boxHeight / lineStep;

        topLine = 1;
        totalLines = computeBreaks(boxWidth);
        thumbHeight = (linesPerPage * (linesPerPage * lineStep)) / totalLines - 1;
        return totalLines;
    }

    /**
     * Breaks are not recomputed here, so wrapped drawing shows the added codes only after layout
     * runs again.
     */
    public final void append(MediaItem other)
    {
        short[] old = codes;
        codes = new short[old.length + other.codes.length];

        int i = old.length;
        while (--i >= 0)
            codes[i] = old[i];

        i = other.codes.length;
        while (--i >= 0)
            codes[old.length + i] = other.codes[i];

        width = measure(codes);
    }

    /**
     * Space, break and sprite markers each count as spaceWidth. For glyphs, the high byte selects
     * the font and the low byte the pair, so code 261 reads glyphMetrics[1][11].
     */
    public static short measure(short[] charCodes)
    {
        short width = 0;

        for (short ch : charCodes)
        {
            width += ch != -1 && ch != -2 && ch != -3 ? glyphMetrics[(byte) (ch >> 8)][((ch & 0xFF) << 1) + 1] : spaceWidth;
        }
        return width;
    }

    /**
     * Greedy word wrap. Each -1 is a candidate break, and the text from the line start up to it is
     * measured. While it fits, the position after the space becomes lastGoodBreak; once it
     * overflows, the next line starts there and scanning resumes from that word.
     */
    private int computeBreaks(int maxWidth)
    {
        int len = codes.length;
        short pos = 0;
        short lastGoodBreak = -1;
        short lineWidth = 0;

        // Text that wraps to more than 254 lines throws ArrayIndexOutOfBoundsException, because
        // the sentinel also needs a slot.
        breaks = new short[256];
        breaks[0] = 0;
        breaks[1] = 0;
        maxLineWidth = 0;
        int line = 1;
        boolean done = false;

        while (!done)
        {
            // Skips glyph codes, including the frame code after an '&', unless that code is itself
            // a marker.
            while (pos < len
                && codes[pos] != -2
                && codes[pos] != -1
                && codes[pos] != -3)
                pos++;

            if (pos < len)
            {
                if (codes[pos] == -2)
                {
                    // The '^' starts the new line, where it draws with zero width.
                    breaks[++line] = pos++;
                    lastGoodBreak = -1;
                    continue;
                }

                if (codes[pos] == -3)
                {
                    pos++;
                    continue;
                }

                if (codes[pos] == -1)
                {
                    // Measures the current line up to, but not including, this space.
                    if ((lineWidth = new MediaItem(
                        subCodes(breaks[line], pos))
                        .width) <= maxWidth)
                    {
                        // Marks the start of the next word as the place to break if a later word
                        // overflows.
                        lastGoodBreak = ++pos;

                        if (lineWidth > maxLineWidth)
                        {
                            maxLineWidth = lineWidth;
                        }
                    }
                    else
                    {
                        if (lastGoodBreak == -1)
                        {
                            // No earlier space fits, so the overlong word keeps this line and the
                            // next line starts after this space.
                            breaks[++line] = ++pos;

                            if (lineWidth > maxLineWidth)
                            {
                                maxLineWidth = lineWidth;
                            }
                        }
                        else
                        {
                            // Rewinds to the word after the last fitting space, so the words from
                            // there are measured again on the new line.
                            breaks[++line] = lastGoodBreak;
                            pos = lastGoodBreak;
                        }
                        lastGoodBreak = -1;
                    }
                }
            }
            else
            {
                MediaItem lineItem;

                // At the end of the text, the rest of the current line is measured once more.
                if ((lineWidth = new MediaItem(
                    subCodes(breaks[line], pos))
                    .width) <= maxWidth)
                {
                    lastGoodBreak = ++pos;

                    if (lineWidth > maxLineWidth)
                    {
                        maxLineWidth = lineWidth;
                    }
                }
                else if (lastGoodBreak == -1)
                {
                    // No earlier break fits: the overlong last word stays on this line, which
                    // ends the text, so no line starts after it.
                    if (lineWidth > maxLineWidth)
                    {
                        maxLineWidth = lineWidth;
                    }
                }
                else
                {
                    breaks[++line] = lastGoodBreak;

                    // This tail is not wrapped again, so it adds to maxLineWidth whatever its
                    // width.
                    if ((lineItem = new MediaItem(subCodes(lastGoodBreak, len)))
                        .width > maxLineWidth)
                    {
                        maxLineWidth = lineItem.width;
                    }
                }
                done = true;
            }
        }

        // Used when every measured line had zero width, as with empty text.
        if (maxLineWidth == 0)
        {
            maxLineWidth = width;
        }
        breakCount = line;
        // For the last line, drawLines computes a count of zero or less, which makes drawSegment
        // draw through to the end of codes.
        breaks[breakCount + 1] = 0;
        return breakCount;
    }

    /**
     * Paints linesPerPage lines starting at topLine, adds a scrollbar when not every line fits,
     * then consumes any pending pointer event.
     */
    public final void draw(Graphics g, int x, int y, boolean centerLines)
    {
        drawLines(g, x, y, topLine, linesPerPage, centerLines);

        if (linesPerPage < totalLines)
        {
            x += spaceWidth;
            g.setColor(0x00F4F5F5);
            g.drawLine(x + boxWidth, y, x + boxWidth, y
                + linesPerPage * lineHeight);
            g.setColor(0x00BEBEBE);
            g.drawLine(x + boxWidth + 1, y, x + boxWidth + 1, y
                + linesPerPage * lineHeight);
            // The thumb moves down by (topLine - 1) / totalLines of the track. With topLine 6, 20
            // lines and 5 lines of height 12, it sits at 1 + 5 * 60 / 20 = 16 below y.
            g.fillRect(x + boxWidth - 1, y + 1
                + (topLine - 1) * (linesPerPage * lineHeight)
                / totalLines, 2, thumbHeight);
            g.setColor(0x00F4F5F5);
            g.fillRect(x + boxWidth - 1 + 2, y + 1
                + (topLine - 1) * (linesPerPage * lineHeight)
                / totalLines, 2, thumbHeight);
            // Puts x back so the hit tests below measure from the box origin.
            x -= spaceWidth;
        }

        if (Config.touchEnabled)
        {
            // Each handled mode is reset to 0, so this draw consumes the event even when it lands
            // outside the box.
            switch (KeyState.pointerMode)
            {
            case 1:
                KeyState.pointerMode = 0;
                if (KeyState.pointerX > x
                    && KeyState.pointerX < x + boxWidth
                    && KeyState.pointerY > y
                    && KeyState.pointerY < y + boxHeight)
                {
                    // Records the anchor from which later pointer moves count lines.
                    GameEngine.scrollPointerY = KeyState.pointerY;
                }
                else if (linesPerPage < totalLines
                    && KeyState.pointerX > x + boxWidth
                    + spaceWidth - 3
                    && KeyState.pointerX < x + boxWidth
                    + spaceWidth + 3
                    && KeyState.pointerY > y
                    && KeyState.pointerY < y
                    + boxHeight)
                {
                    // In a 6-pixel band around the scrollbar, the thumb's middle jumps to the
                    // pointer. topLine is set to (pointerY - thumbHeight / 2 - y) * totalLines /
                    // boxHeight, and KeyState.pointerY itself stays shifted.
                    KeyState.pointerY -= (thumbHeight >> 1);
                    topLine = (KeyState.pointerY - y) * totalLines
                        / boxHeight;

                    if (topLine + linesPerPage > totalLines)
                    {
                        topLine = totalLines - linesPerPage + 1;
                    }
                    else if (topLine < 1)
                    {
                        topLine = 1;
                    }
                }
                break;
            case 3:
                KeyState.pointerMode = 0;

                if (KeyState.pointerX > x
                    && KeyState.pointerX < x + boxWidth
                    && KeyState.pointerY > y
                    && KeyState.pointerY < y + boxHeight)
                {
                    // A move of more than lineStep from the anchor scrolls one line and
                    // re-anchors, so each handled event moves at most one line.
                    if (KeyState.pointerY - GameEngine.scrollPointerY > lineStep)
                    {
                        scroll(true);
                        GameEngine.scrollPointerY = KeyState.pointerY;
                        GameEngine.needsRepaint = true;
                    }
                    else if (GameEngine.scrollPointerY - KeyState.pointerY > lineStep)
                    {
                        scroll(false);
                        GameEngine.scrollPointerY = KeyState.pointerY;
                        GameEngine.needsRepaint = true;
                    }
                }
                else if (linesPerPage < totalLines
                    && KeyState.pointerX > x + boxWidth
                    + spaceWidth - 3
                    && KeyState.pointerX < x + boxWidth
                    + spaceWidth + 3
                    && KeyState.pointerY > y
                    && KeyState.pointerY < y
                    + boxHeight)
                {
                    // Same jump to the pointer as in mode 1.
                    KeyState.pointerY -= (thumbHeight >> 1);
                    topLine = (KeyState.pointerY - y) * totalLines
                        / boxHeight;

                    if (topLine + linesPerPage > totalLines)
                    {
                        topLine = totalLines - linesPerPage + 1;
                    }
                    else if (topLine < 1)
                    {
                        topLine = 1;
                    }
                }
                break;
            case 2:
            }
        }
    }

    /**
     * Keeps topLine between 1 and totalLines - linesPerPage + 1, matching the clamp in draw.
     */
    public final void scroll(boolean down)
    {
        if (down && topLine + linesPerPage <= totalLines)
        {
            topLine++;
        }
        else if (!down && topLine > 1)
        {
            topLine--;
        }
    }

    /**
     * Copies codes from start up to but not including end; an end below start throws
     * NegativeArraySizeException.
     */
    private short[] subCodes(int start, int end)
    {
        short[] result = new short[end - start];
        System.arraycopy(codes, start, result, 0, result.length);
        return result;
    }

    /**
     * Draws every line with no page limit. It rewraps first if there are no breaks yet or the
     * width changed, and that layout uses height 0, so linesPerPage becomes 0 and topLine returns
     * to 1.
     */
    public final void drawScrolled(Graphics g, int x, int y, int width, boolean centerLines)
    {
        if (breaks == null || width != boxWidth)
        {
            layout(width, 0);
        }
        drawLines(g, x, y, 0, 0, centerLines);
    }

    private void drawLines(Graphics g, int startX, int startY, int startLine, int count, boolean centerLines)
    {
        if (breaks != null)
        {
            if (startLine == 0)
            {
                startLine = 1;
            }

            int endLine = (count == 0 || startLine + count >= breakCount + 1)
                ? breakCount + 1
                : startLine + count;

            for (int i = startLine; i < endLine; i++)
            {
                drawSegment(g, startX, startY, 0, false, breaks[i], breaks[i + 1] - breaks[i], centerLines);
                startY += lineStep;
            }
        }
    }

    /**
     * An x of -199 centres the text on the screen, so width 240 and text 100 give 70. Draws every
     * code and returns the x just past the last one.
     */
    public final int drawCentered(Graphics g, int x, int y)
    {
        if (x == -199)
        {
            x = Config.screenWidth - width >> 1;
        }
        return drawSegment(g, x, y, 0, false, 0, 0, true);
    }

    /**
     * Draws count codes from startIdx, or up to the end when count is not positive or runs past
     * the array. With centerLines and a laid-out box, the start shifts right by half the free
     * width: box 100 and segment 60 give 20. Returns the x just past the last drawn code.
     */
    private int drawSegment(Graphics g, int startX, int startY, int maxWidth, boolean limit, int startIdx, int count, boolean centerLines)
    {
        int x = startX;

        int endIdx = count > 0 && startIdx + count <= codes.length
            ? startIdx + count
            : codes.length;

        if (centerLines && boxWidth > 0)
        {
            short[] segment = new short[endIdx - startIdx];
            for (int i = startIdx; i < endIdx; i++)
            {
                segment[i - startIdx] = codes[i];
            }
            x += boxWidth - measure(segment) >> 1;
        }

        for (int i = startIdx; i < endIdx; i++)
        {
            short step;
            short code;

            if ((code = codes[i]) == -1)
            {
                step = spaceWidth;
            }
            else if (code == -2)
            {
                step = 0;
            }
            else if (code == -3)
            {
                step = 0;
                // The code after '&' selects the frame and is never drawn as a glyph.
                i++;

                if (sprite != null)
                {
                    // A frame taller than the line is raised so its bottom lines up with the glyph
                    // bottoms. A shorter frame is centred on lineStep, so step 13 and frame height
                    // 7 give 6 - 3 = 3.
                    int yOff = sprite.frameHeight > lineHeight
                        ? lineHeight - sprite.frameHeight
                        : (lineStep >> 1) - (sprite.frameHeight >> 1);
                    sprite.setFrame(codes[i] - 271);
                    sprite.setPosition((short) x,
                        (short) (startY + yOff));
                    sprite.paint(g);
                    step = sprite.frameWidth;
                }
            }
            else
            {
                // The high byte selects the font image and the low byte the metric pair. Each
                // glyph is cut lineHeight tall, the height of font 0.
                short srcX = glyphMetrics[(byte) (code >> 8)][(code & 0xFF) << 1];
                step = glyphMetrics[(byte) (code >> 8)][((code & 0xFF) << 1)
                    + 1];
                GameCanvas.drawRegion(g,
                    fonts[(byte) (code >> 8)],
                    srcX,
                    0,
                    step,
                    lineHeight,
                    0,
                    x,
                    startY,
                    0);
            }
            x += step;

            if (limit && x - startX >= maxWidth)
            {
                break;
            }
        }
        return x;
    }

    /**
     * Encodes the text and draws it in one call; passing -199 as x centres it on the screen.
     */
    public static int drawText(Graphics g, String text, int x, int y)
    {
        return new MediaItem(text).drawCentered(g, x, y);
    }
}
