/*
 * Draws one animated sprite in one of three ways, chosen in paint by which arrays are set. With
 * animations, each frame is assembled from rectangles of partRects placed at offsets from the
 * anchor. With frameBounds, each frame is one stored rectangle of the image. Otherwise the image
 * is a grid of equal frameWidth by frameHeight cells. sequence maps playing order to frame
 * numbers; setSequence, nextFrame and setFrame move through it and refresh the anchor in part
 * mode, and all drawing goes through GameCanvas.drawRegion relative to x, y minus the anchor
 * offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image = null;
    public short frameWidth;
    public short frameHeight;
    public short[][] frameBounds = null;
    public short[][] partRects = null;
    /**
     * animations[f] holds one entry {part, dx, dy} for each part of frame f; its last entry holds
     * the anchor {ax, ay} instead and is never drawn.
     */
    public short[][][] animations = null;
    private short frameCount;
    public short frameIndex;
    /**
     * Playing order: entry k is the frame shown when frameIndex is k.
     */
    public short[] sequence = null;
    private short offsetX;
    private short offsetY;
    public short x;
    public short y;
    public byte transform = 0;

    private void reset()
    {
        frameWidth = 0;
        frameHeight = 0;
        frameCount = 0;
        offsetX = 0;
        offsetY = 0;
        x = 0;  y = 0;
        frameIndex = 0;
        transform = 0;
    }

    private Sprite() {}

    public Sprite(Image image, short frameWidth, short frameHeight)
    {
        reset();
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Counts whole grid cells: a 64x32 image with 16x16 frames holds 4 * 2 = 8 frames, and
        // partial cells at the right or bottom edge are ignored.
        this.frameCount = (short)((image.getWidth() / frameWidth) * (image.getHeight() / frameHeight));
        setSequence(null);
    }

    public Sprite(Image image, short[][] partRects, short[][][] animations)
    {
        reset();
        this.image = image;
        this.partRects = partRects;
        this.animations = animations;
        // Here the frames are the entries of animations, and setting the identity sequence also
        // loads the anchor of frame 0.
        this.frameCount = (short)this.animations.length;
        short[] dir = new short[frameCount];
        for (short i = frameCount; --i >= 0;)  dir[i] = i;
        setSequence(dir);
    }

    public final void setAnchor(short xAnchor, short yAnchor)
    {
        offsetX = xAnchor;
        offsetY = yAnchor;
    }

    public final void setPosition(short nX, short nY)
    {
        x = nX;  y = nY;
    }

    /**
     * Null builds the identity order 0..frameCount-1; a given array is stored as the same
     * reference, not a copy, and playback restarts at index 0.
     */
    public final void setSequence(short[] arrSequence)
    {
        if (arrSequence == null)
        {
            short[] dir = new short[frameCount];
            for (short i = frameCount; --i >= 0;)
            {
                dir[i] = i;
            }
            sequence = dir;
        }
        else sequence = arrSequence;
        frameIndex = 0;
        if (animations != null)
        {
            // In part mode the anchor is read from the current frame's last entry, as nextFrame
            // and setFrame also do, so draw offsets can change from frame to frame.
            setAnchor(animations[sequence[frameIndex]][animations[sequence[frameIndex]].length - 1][0], animations[sequence[frameIndex]][animations[sequence[frameIndex]].length - 1][1]);
        }
    }

    // returns true if cycled to frame #0
    public final boolean nextFrame()
    {
        boolean cycled = false;
        // Past the end of sequence the index wraps to 0 and true is returned; with length 3,
        // frameIndex goes 1, 2, then 0.
        if (++frameIndex >= sequence.length)
        {
            frameIndex = 0;  cycled = true;
        }
        if (animations != null)
        {
            setAnchor(animations[sequence[frameIndex]][animations[sequence[frameIndex]].length - 1][0], animations[sequence[frameIndex]][animations[sequence[frameIndex]].length - 1][1]);
        }
        return cycled;
    }

    /**
     * frame is a position in sequence; a value past its end makes sequence[frame] throw here in
     * part mode, and in paint otherwise.
     */
    public final void setFrame(int frame)
    {
        frameIndex = (short)frame;
        if (animations != null)
        {
            setAnchor(animations[sequence[frame]][animations[sequence[frame]].length - 1][0], animations[sequence[frame]][animations[sequence[frame]].length - 1][1]);
        }
    }

    /**
     * In part mode, returns the vertical span of the frame's parts, from the smallest |dy| to the
     * largest |dy| plus part height. For example, parts at dy 0 with height 10 and at dy 4 with
     * height 12 give 16 - 0 = 16, and a frame whose only entry is the anchor gives 0. frameBounds
     * mode returns the stored height, and grid mode returns the whole image height.
     */
    public final short getFrameHeight(int frame)
    {
        short topOffset = 0, height = 0;
        int part = 0;  short partY = 0;
        if (animations != null)
        {
            for (int i = 0, max = animations[sequence[frame]].length - 1; i < max; i++)
            {
                part = animations[sequence[frame]][i][0];
                partY = (short)Math.abs(animations[sequence[frame]][i][2]);
                if (i == 0)
                {
                    topOffset = partY;
                    height = (short)(partY + partRects[part][3]);
                }
                else
                {
                    if (partY < topOffset)  topOffset = partY;
                    if ((partY + partRects[part][3]) > height)  height = (short)(partY + partRects[part][3]);
                }
            }
            return (short)(height - topOffset);
        }
        else if (frameBounds != null)  return frameBounds[sequence[frame]][3];
        return (short)image.getHeight();
    }

    /**
     * Horizontal counterpart of getFrameHeight, using |dx| and the part widths in partRects column
     * 2.
     */
    public final short getFrameWidth(int frame)
    {
        short leftOffset = 0, width = 0;
        int part = 0;  short partX = 0;
        if (animations != null)
        {
            for (int i = 0, max = animations[sequence[frame]].length - 1; i < max; i++)
            {
                part = animations[sequence[frame]][i][0];
                partX = (short)Math.abs(animations[sequence[frame]][i][1]);
                if (i == 0)
                {
                    leftOffset = partX;
                    width = (short)(partX + partRects[part][2]);
                }
                else
                {
                    if (partX < leftOffset)  leftOffset = partX;
                    if ((partX + partRects[part][2]) > width)  width = (short)(partX + partRects[part][2]);
                }
            }
            return (short)(width - leftOffset);
        }
        else if (frameBounds != null)  return frameBounds[sequence[frame]][2];
        return (short)image.getWidth();
    }
    
    public final void paint(Graphics g)
    {
        if (animations != null)
        {
            // xEnd and yEnd mirror the anchor across x, y; the flipped cases measure a part's
            // offset back from them, so the part lands mirrored.
            short xStart = (short)(x - offsetX);
            short yStart = (short)(y - offsetY);
            short xEnd = (short)(x + offsetX);
            short yEnd = (short)(y + offsetY);
            int part = 0;
            for (int i = 0, max = animations[sequence[frameIndex]].length - 1; i < max; i++)
            {
                part = animations[sequence[frameIndex]][i][0];
                switch (transform)
                {
                    case 0:
                        GameCanvas.drawRegion(g, image, partRects[part][0],  partRects[part][1], partRects[part][2],  partRects[part][3], transform, xStart + animations[sequence[frameIndex]][i][1],       yStart + animations[sequence[frameIndex]][i][2], 0);
                        break;
                    case 1:
                        // Case 1 puts the part's bottom edge dy above yEnd: with y 100, anchor y
                        // 20, dy 5 and height 10, the top is 120 - 15 = 105 instead of 85.
                        GameCanvas.drawRegion(g, image, partRects[part][0], partRects[part][1], partRects[part][2],  partRects[part][3], transform, xStart + animations[sequence[frameIndex]][i][1],       yEnd - (animations[sequence[frameIndex]][i][2] + partRects[part][3]), 0);
                        break;
                    case 2:
                        // Case 2 does the same horizontally, measuring dx plus the part width back
                        // from xEnd.
                        GameCanvas.drawRegion(g, image, partRects[part][0], partRects[part][1], partRects[part][2],  partRects[part][3], transform, xEnd - (animations[sequence[frameIndex]][i][1] + partRects[part][2]),       yStart + animations[sequence[frameIndex]][i][2], 0);
                        break;
                    // Any other transform reports an error once per part and draws nothing for
                    // that part.
                    default:  ImageCache.showError("Sprite: Not supported trans = " + transform);
                }
            }
        }
        else if (frameBounds != null)
        {
            switch (transform)
            {
                case 1:
                    // Under a flip, frame-bounds mode keeps the anchored edge fixed: case 1 places
                    // the frame's bottom at y + offsetY.
                    GameCanvas.drawRegion(g, image, frameBounds[sequence[frameIndex]][0], frameBounds[sequence[frameIndex]][1], frameBounds[sequence[frameIndex]][2], frameBounds[sequence[frameIndex]][3], transform, x - offsetX, (y + offsetY) - frameBounds[sequence[frameIndex]][3], 0);
                    break;
                case 2:
                    GameCanvas.drawRegion(g, image, frameBounds[sequence[frameIndex]][0], frameBounds[sequence[frameIndex]][1], frameBounds[sequence[frameIndex]][2], frameBounds[sequence[frameIndex]][3], transform, (x + offsetX) - frameBounds[sequence[frameIndex]][2], y - offsetY, 0);
                    break;
                case 7:
                    // Case 7 swaps the anchor offsets and uses the frame width as the vertical
                    // extent, because drawRegion turns the region so that its width runs
                    // vertically.
                    GameCanvas.drawRegion(g, image, frameBounds[sequence[frameIndex]][0], frameBounds[sequence[frameIndex]][1], frameBounds[sequence[frameIndex]][2], frameBounds[sequence[frameIndex]][3], transform, x - offsetY, (y + offsetX) - frameBounds[sequence[frameIndex]][2], 0);
                    break;
                default:
                    GameCanvas.drawRegion(g, image, frameBounds[sequence[frameIndex]][0], frameBounds[sequence[frameIndex]][1], frameBounds[sequence[frameIndex]][2], frameBounds[sequence[frameIndex]][3], transform, x - offsetX, y - offsetY, 0);
            }
        }
        else
        {
            // Grid frames are numbered row by row; when sx passes the image width, it wraps. With
            // width 64, frameWidth 16 and frame 5, sx is 80, so the cell is at x 80 % 64 = 16 in
            // row 80 / 64 = 1, which is y 16.
            short sx = (short)(sequence[frameIndex] * frameWidth);
            short width = (short)image.getWidth();
            if (sx < width)
            {
                GameCanvas.drawRegion(g, image, sx, 0, frameWidth, frameHeight, transform, x - offsetX, y - offsetY, 0);
            }
            else
            {
                GameCanvas.drawRegion(g, image, sx % width, sx / width * frameHeight, frameWidth, frameHeight, transform, x - offsetX, y - offsetY, 0);
            }
        }
    }

}
