/*
 * Hosts the game as a MIDlet and supplies static helpers for images, drawing and random numbers.
 * The first startApp hands control to Engine, and later starts build the Display and a GameScreen
 * canvas once and start its loop. The image readers decode length-prefixed encoded image bytes
 * from a DataInputStream, and can build animation frames as byte patches on a base image. Decoded
 * images go into the shared static images array or a caller's array, and the draw helpers paint
 * them on the shared static graphics, which must be set before any draw call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {
    public static Graphics graphics;
    public static Display display;
    public static Image[] images;
    public static GMIDlet instance;
    public static Canvas2 canvas;
    /**
     * Seeded from the clock so each run gives a different sequence; the seed is cut to 48 bits on
     * the first nextRandomBits call.
     */
    private static long seed = System.currentTimeMillis();
    public static int launchCount = 0;

    /**
     * The first call builds an Engine with this MIDlet and 0 and calls start2; every later call
     * goes to initDisplay, which does nothing once display is set.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (launchCount == 0) {
            new Engine(this, 0).start2();
            launchCount++;
        } else {
            initDisplay();
        }
    }

    public final void pauseApp() {
        if (canvas != null) {
            // The null check covers a pause that comes before initDisplay has made the canvas.
            canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        exitApp();
    }

    public final void exitApp() {
        // as in pauseApp, there is nothing to stop before the canvas is made
        if (canvas != null) {
            canvas.loopState = -1;
        }
    }

    /**
     * Replaces the whole array, so every stored image is dropped, and later indices must be below
     * n.
     */
    public static final void allocateImages(int n) {
        images = new Image[n];
    }

    public static final int getImageWidth(int imgNum) {
        return images[imgNum].getWidth();
    }

    public static final int getImageHeight(int imgNum) {
        return images[imgNum].getHeight();
    }

    /**
     * Reads an image entry with optional frames. Each extra frame is stored as a list of
     * (index, value) byte patches applied to the base image data.
     */
    public static final void readImageFrames(DataInputStream dis, Image[] frameImages, byte[] imgInfos, int imgNum, int fnum, boolean spread) throws IOException {
        // Stream layout: a header byte, a short size, then the base image bytes. A multi-frame
        // entry then has a short frame count and one patch list per extra frame. Each list has a
        // count byte (0 means a short count follows) and then that many 3-byte entries of a short
        // index and a byte value.
        short frameCount = 0;
        short flags = 0;
        byte header = dis.readByte();
        short sz = dis.readShort();
        int singleFrame = 0;
        // Header bit 2 clear means one frame only, so the request is forced to frame 0.
        if ((header & 2) == 0) {
            singleFrame = 1;
            fnum = 0;
        }
        // An empty entry returns at once, leaving imgInfos and the frame slots as they were.
        if (sz == 0)
            return;
        byte[] data = new byte[sz];
        dis.readFully(data);
        if (singleFrame == 0)
            frameCount = dis.readShort();
        else
            frameCount = 1;
        // A negative fnum decodes every frame into the consecutive slots imgNum up to imgNum +
        // frameCount - 1.
        if (fnum < 0) {
            int cimgNum = imgNum;
            byte[] cdata = new byte[sz];
            for (int f = 0; f < frameCount; f++) {
                flags = (short) (flags | (1 << (8 + f)));
                // Each frame patches a fresh copy of the base data, so patches never carry over
                // from one frame to the next.
                System.arraycopy(data, 0, cdata, 0, data.length);
                if (f > 0) {
                    int cn;
                    if ((cn = dis.readByte() & 0xff) == 0)
                        cn = dis.readShort();
                    int cindex;
                    byte cval;
                    for (int j = 0; j < cn; j++) {
                        cindex = dis.readShort();
                        cval = dis.readByte();
                        cdata[cindex] = cval;
                    }
                }
                // A slot that is already filled is not decoded again, but its patches were still
                // read above, so the stream stays aligned.
                if (frameImages[cimgNum] == null) {
                    frameImages[cimgNum] = Image.createImage(cdata, 0, cdata.length);
                    try {
                        // Every decode here and in the other readers is followed by a 50 ms pause,
                        // so 20 images take at least one second.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
                cimgNum++;
            }
        } else {
            // With fnum 3 and 5 frames, the first loop skips the lists for frames 1 and 2, frame
            // 3's list is applied, and the last loop skips frame 4, so every list is consumed.
            int skip = 0;
            if (fnum > 0) {
                while (++skip < fnum) {
                    int n;
                    if ((n = dis.readByte() & 0xff) == 0)
                        n = dis.readShort();
                    dis.skipBytes(n * 3);
                }
                int n;
                if ((n = dis.readByte() & 0xff) == 0)
                    n = dis.readShort();
                int index;
                byte val;
                for (int j = 0; j < n; j++) {
                    index = dis.readShort();
                    val = dis.readByte();
                    data[index] = val;
                }
            }
            flags = (short) (flags | (1 << (8 + fnum)));
            // With spread, frame fnum goes to slot imgNum + fnum; without it, the chosen frame
            // goes to slot imgNum.
            if ((spread && frameImages[imgNum + fnum] == null) || (spread == false && frameImages[imgNum] == null)) {
                Image imgdata = Image.createImage(data, 0, data.length);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (spread)
                    frameImages[imgNum + fnum] = imgdata;
                else
                    frameImages[imgNum] = imgdata;
            }
            while (++skip < frameCount) {
                int n;
                if ((n = dis.readByte() & 0xff) == 0)
                    n = dis.readShort();
                dis.skipBytes(n * 3);
            }
        }
        // The entry's frame count goes into imgInfos[imgNum], and header bit 4 adds 0x80 on top.
        imgInfos[imgNum] = (byte) frameCount;
        imgInfos[imgNum] = (byte) (imgInfos[imgNum] | flags);
        if ((header & 4) != 0)
            imgInfos[imgNum] = (byte) (imgInfos[imgNum] | 0x80);
    }

    /**
     * Unlike readImage, this skips a header byte first. A negative index only returns the image.
     * Otherwise the slot is cleared first, so an empty entry leaves it null.
     */
    public static final Image readImageAt(DataInputStream dis, int index) throws IOException {
        Image img = null;
        if (index >= 0)
            images[index] = null;
        dis.readByte();
        short sz;
        if ((sz = dis.readShort()) > 0) {
            byte[] b = new byte[sz];
            dis.readFully(b, 0, sz);
            img = Image.createImage(b, 0, sz);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            if (index >= 0)
                images[index] = img;
        }
        return img;
    }

    public final Image loadImage(String path) {
        Image image = null;
        DataInputStream dis = null;
        try {
            // The leading slash makes the path relative to the resource root. A missing resource
            // gives a null stream, and the read then fails and yields null.
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
            image = readImage(dis);
        } catch (Exception any) {
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (Exception any) {
            }
        }
        return image;
    }

    /**
     * Reads no header byte, only a short size, and any error gives null instead of an exception.
     */
    public final Image readImage(DataInputStream dis) {
        Image img = null;
        try {
            short sz;
            if ((sz = dis.readShort()) > 0) {
                byte[] b = new byte[sz];
                dis.readFully(b, 0, sz);
                img = Image.createImage(b, 0, sz);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception any) {
        }
        return img;
    }

    public static final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static final void drawStoredImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    public static final void drawStoredImageCell(int index, int x, int y, int columns, int rows, int cellX, int cellY) {
        drawImageCell(images[index], x, y, columns, rows, cellX, cellY);
    }

    public static final void drawImageCell(Image img, int x, int y, int columns, int rows, int cellX, int cellY) {
        // Cell size comes from integer division: a 110 by 20 image with 11 columns and 1 row has
        // 10 by 20 cells, and cell 3 starts at source x 30.
        int cellW = img.getWidth() / columns;
        int cellH = img.getHeight() / rows;
        graphics.drawRegion(img, cellW * cellX, cellH * cellY, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws up to two digits right to left; cell 10 of the strip is the blank/sign glyph. */
    public static final int drawNumber(Image image, int n, int px, int py, int spacing, int cellCount, boolean signPlus) {
        // For a 110 px strip with 11 cells, w = 10. Cells 0 to 9 are digits and cell 10 is the
        // blank/sign glyph.
        int w = image.getWidth() / cellCount;
        // Only two digits are drawn: for 105, 5 and then 0 are drawn and the hundreds are lost.
        int ndigits = n > 9 ? 2 : 1;
        int digit;
        for (int i = 0; i < ndigits; i++) {
            // Cell 10 is drawn for a negative n, and for the tens place of a one-digit number.
            digit = 10;
            if (n > 0)
                digit = n % 10;
            else if (n == 0 && i == 0)
                digit = 0;
            drawImageCell(image, px, py, cellCount, 1, digit, 0);
            px = px - (w + spacing);
            n /= 10;
        }
        if (signPlus)
            drawImageCell(image, px, py, cellCount, 1, 10, 0);
        // With n 25, px 100, w 10 and spacing 2, the 5 goes at 100 and the 2 at 88, px ends at 76,
        // and 86 is returned.
        return px + w;
    }

    public static final void drawStoredImageRegion(int index, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        graphics.drawRegion(images[index], srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final String[] readStringArray(DataInputStream dis) throws IOException {
        // The count is read as a short, so a negative value makes the array allocation throw.
        String[] a = new String[dis.readShort()];
        for (int i = 0; i < a.length; i++)
            a[i] = dis.readUTF();
        return a;
    }

    // 48-bit linear congruential generator, returns the top 'bits' bits
    private static int nextRandomBits(int bits) {
        // These are the multiplier and addend of java.util.Random. bits should be 1 to 32, and 32
        // can give a negative int.
        seed = (seed * 25214903917L + 11) & 0x0000ffffffffffffL;
        return (int) (seed >>> (48 - bits));
    }

    public static final int nextRandom(int bits) {
        return nextRandomBits(bits);
    }

    public void registerInstance() {
        instance = this;
    }

    public void initDisplay() throws MIDletStateChangeException {
        // The null check means repeated calls build no second canvas. Full-screen mode is set
        // before the canvas is shown, and the loop starts last.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new GameScreen(this);
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.startLoop();
        }
    }

    public void initInstance() {
        registerInstance();
    }

    /**
     * Repeated calls do nothing once display is set, as initDisplay checks it.
     */
    public void startDisplay() throws MIDletStateChangeException {
        initDisplay();
    }
}
