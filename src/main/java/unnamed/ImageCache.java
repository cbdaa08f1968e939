/*
 * Loads images from the /res resource folder and keeps a running memory estimate of two bytes per
 * pixel in usedBytes, with its high-water mark in peakBytes. Single images come from loadImage or
 * createImage, while cacheImages fills a shared Hashtable one image per call so a loading screen
 * can show progress. loadPaletteImage swaps a PNG's palette for one read from a .pal file and
 * patches the chunk checksum with crc32. Failures go through showError, which records lastError
 * and switches GameEngine to screen 13. The readShortArray helpers decode length-prefixed short
 * tables from a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class ImageCache
{
    /**
     * This is only an estimate: each add or free uses width * height * 2, so a 64x32 image counts
     * 4096 bytes, and freeImage balances it only when given the same image.
     */
    public static long usedBytes = 0;
    public static long peakBytes = 0;
    public static String lastError = null;
    private static Hashtable imageCache = null;
    /**
     * Position within the keys passed to cacheImages; it returns to 0 only when the cache table is
     * created anew.
     */
    public static short cacheIndex = 0;

    public static void showError(String s)
    {
        System.out.println(s);
        lastError = s;
        GameEngine.setScreen((byte) 13, null);
        Midlet.repaintCanvas();
    }

    /**
     * Tries the PNG first and, if that throws, the JPG of the same name unless
     * Config.fatalErrOnJpgLoad is set; on failure it returns null, and it calls showError only
     * when exitErr is true.
     */
    public static Image loadImage(String resName, boolean exitErr)
    {
        Image img = null;
        try
        {
            System.gc();
            img = Image.createImage("/res/" + resName + ".png");
            usedBytes += img.getWidth() * img.getHeight() * 2;
            if (peakBytes < usedBytes)  peakBytes = usedBytes;
        }
        catch (Exception e)
        {
            try
            {
                if (Config.fatalErrOnJpgLoad == false)
                {
                    img = Image.createImage("/res/" + resName + ".jpg");
                    usedBytes += img.getWidth() * img.getHeight() * 2;
                    if (peakBytes < usedBytes)  peakBytes = usedBytes;
                }
            }
            catch (Exception ex) {}
        }
        if (img == null && exitErr)  showError("Not loaded: " + resName);
        return img;
    }

    /**
     * Unlike loadImage, a failure here always reports through showError before returning null.
     */
    public static Image createImage(byte[] bytes)
    {
        Image img = null;
        try
        {
            System.gc();
            img = Image.createImage(bytes, 0, bytes.length);
            usedBytes += img.getWidth() * img.getHeight() * 2;
            if (peakBytes < usedBytes)  peakBytes = usedBytes;
        }
        catch (Exception e)  {  showError("Not created: " + bytes.length + " bytes");  }
        return img;
    }

    public static void freeImage(Image img)
    {
        // A null image makes getWidth throw; the exception is caught and reported, and the count
        // stays unchanged.
        try  {  usedBytes -= img.getWidth() * img.getHeight() * 2;  }
        catch (Exception e)  {  showError("Can't free image: " + e);  }
    }

    /**
     * Adds to usedBytes but leaves peakBytes unchanged.
     */
    public static void accountImage(Image img)
    {
        usedBytes += img.getWidth() * img.getHeight() * 2;
    }

    /**
     * Loads at most one image per call and returns progress as a percentage. Null keys, or free
     * set to true, first release game resources and empty the whole cache; with null keys the
     * method stops there and returns 100. With keys, a fresh table starts at cacheIndex 0. On a
     * step at index 0 with free false, every cached key that is absent from keys is freed, so
     * images shared with the new set are kept. For four keys, successive calls return 25, 50, 75
     * and 100.
     */
    public static short cacheImages(String[] keys, boolean free)
    {
        // if null or need free
        if (keys == null || free)
        {
            if (imageCache == null)  return 100;
            Game.releaseResources();
            for (Enumeration e = imageCache.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                freeImage((Image)imageCache.get(key));
                imageCache.remove(key);  System.gc();
            }
            imageCache = null;
            System.gc();
            if (keys == null)  return 100;
        }
        if (imageCache == null)
        {
            imageCache = new Hashtable();
            cacheIndex = 0;
        }
        if (cacheIndex == 0 && free == false)
        {
            Game.releaseResources();
            for (Enumeration e = imageCache.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();  boolean save = false;
                for (int i = 0; i < keys.length; i++)
                {
                    if (key.equals(keys[i]))
                    {
                        save = true;  break;
                    }
                }
                if (save == false)
                {
                    freeImage((Image)imageCache.get(key));
                    imageCache.remove(key);  System.gc();
                }
            }
        }
        try
        {
            // An image already cached under this key is reused, but cacheIndex still advances so
            // the percentage keeps rising.
            if (!imageCache.containsKey(keys[cacheIndex]))
            {
                System.gc();
                Image img = Image.createImage("/res/" + keys[cacheIndex] + ".png");
                usedBytes += img.getWidth() * img.getHeight() * 2;
                if (peakBytes < usedBytes)  peakBytes = usedBytes;
                imageCache.put(keys[cacheIndex], img);
            }
            cacheIndex++;
        }
        catch (Exception e)  {  showError("Not cached: " + keys[cacheIndex]);  return 100;  }
        // return percentage
        if (cacheIndex >= keys.length)  return 100;
        // Integer division rounds down: one of three keys loaded gives 33.
        return (short)(cacheIndex * 100 / keys.length);
    }

    public static Image getCachedImage(String key)
    {
        // With no cache the error is shown and there is no image to give.
        if (imageCache == null)  {  showError("Img.cache.na: " + key);  return null;  }
        // An unknown key returns null without an error.
        return (Image)imageCache.get(key);
    }

    /**
     * Reads the whole PNG and .pal files into arrays, overwrites the palette bytes in place and
     * decodes the patched buffer. The .pal bytes are copied one for one, as RGB triples in the
     * PNG's palette order. Only IOException is caught; other exceptions propagate after finally
     * closes the stream.
     */
    public static Image loadPaletteImage(String imgRes, String palRes)
    {
        InputStream is = null;
        byte buf[], pal[];
        int size = 0;
        int palSize = 0;
        int b;
        try
        {
            // load image
            is = Midlet.getResource("/res/" + imgRes + ".png");
            // available() sizes the buffer, and size counts the bytes actually read, so
            // Image.createImage uses only the part that was filled.
            buf = new byte[is.available()];
            while ((b = is.read()) != -1)  buf[size++] = (byte)b;
            is.close();
            is = Midlet.getResource("/res/" + palRes + ".pal");
            pal = new byte[is.available()];
            while ((b = is.read()) != -1)  pal[palSize++] = (byte)b;
            is.close();
            byte PLTE[] = { (byte)0x50, (byte)0x4C, (byte)0x54, (byte)0x45 };
            int pltePos = 0, plteLen = 0, i = 0, j= 0;
            // find the PLTE chunk; its length is in the two bytes before the chunk type
            for (i = 0; i < size - PLTE.length; i++)
            {
                pltePos = i;
                for (j = 0; j < PLTE.length; j++)
                {
                    // Any mismatching byte resets pltePos to 0, so a match is only recognised at a
                    // position above 0.
                    if (buf[i+j] != PLTE[j])  pltePos = 0;
                }
                if (pltePos != 0)
                {
                    plteLen = (buf[pltePos - 1] & 0xff) + ((buf[pltePos - 2] & 0xff) << 8);
                    break;
                }
            }
            if (pltePos > 0)
            {
                // i now points at the first palette byte; for plteLen 48 the loop below copies 16
                // RGB triples from pal[0..47].
                i += PLTE.length;
                // заменяю палитру на палитру из файла
                for (j = i; j < i + plteLen; j += 3)
                {
                    buf[j + 0] = pal[j - i + 0];
                    buf[j + 1] = pal[j - i + 1];
                    buf[j + 2] = pal[j - i + 2];
                }
                // пересчитываю контрольную сумму палитры
                long crc = crc32(buf, i - PLTE.length, PLTE.length + plteLen);  i += plteLen;
                // The CRC spans the chunk type and the data, 4 + plteLen bytes. These four stores
                // write it big-endian directly after the data, where the chunk's checksum sits.
                buf[i++] = (byte)((crc >>> 24) & 0xFF);
                buf[i++] = (byte)((crc >>> 16) & 0xFF);
                buf[i++] = (byte)((crc >>>  8) & 0xFF);
                buf[i++] = (byte)((crc >>>  0) & 0xFF);
            }
            return Image.createImage(buf, 0, size);
        }
        catch (IOException e) {  showError("loadImage error: " + imgRes + " pallete " + palRes + " " + e.getMessage());  return null; }
        finally  {  if (is != null)  try  {  is.close();  }  catch (Exception e)  {}  }
    }

    /**
     * Table-driven CRC-32 as used for PNG chunks. The 256-entry table is built on the first call
     * and kept in crcTable. The register starts as all ones and is inverted at the end, and the
     * result is masked into a long so it stays unsigned.
     */
    private static long crc32(byte[] data, int offset, int size)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int i = 0, n = i; i < 256; n = ++i)
            {
                for (int bit = 8; --bit >= 0; )
                {
                    if ((n & 1) != 0)  n = 0xedb88320 ^ n >>> 1;
                    else               n >>>= 1;
                }
                crcTable[i] = n;
            }
        }
        int crc = -1;
        while (--size >= 0)
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        return ~crc & 0xFFFFFFFFL;
    }

    /**
     * Expects a short row count, then for each row a short length followed by that many shorts;
     * bytes 0002 0001 0005 0000 give {{5}, {}}. Any read error, including end of stream, prints a
     * message and returns null rather than a partial array.
     */
    public static short[][] readShortArray2(DataInputStream dis)
    {
        short[][] shortArray = null;
        try
        {
            shortArray = new short[dis.readShort()][];
            for (int i = 0; i < shortArray.length; i++)
            {
                shortArray[i] = new short[dis.readShort()];
                for (int j = 0; j < shortArray[i].length; j++)
                {
                    shortArray[i][j] = dis.readShort();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("error: " + e);
            return null;
        }
        return shortArray;
    }

    /**
     * Same layout as readShortArray2 with one more level: each outer entry starts with a short
     * count of rows, and each row carries its own short length and values.
     */
    public static short[][][] readShortArray3(DataInputStream dis)
    {
        short[][][] shortArray = null;
        try
        {
            shortArray = new short[dis.readShort()][][];
            for (int i = 0; i < shortArray.length; i++)
            {
                shortArray[i] = new short[dis.readShort()][];
                for (int j = 0; j < shortArray[i].length; j++)
                {
                    shortArray[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < shortArray[i][j].length; k++)
                    {
                        shortArray[i][j][k] = dis.readShort();
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("error: " + e);
            return null;
        }
        return shortArray;
    }

    /**
     * Filled by the first crc32 call and reused by all later calls.
     */
    private static int[] crcTable;
}
