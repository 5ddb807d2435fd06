import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle's tile map, loaded from "/b<n>": short mapWidth, short mapHeight (grid cells, for the
 * minimap), short offset (the grid's vertical origin is -offset), short cols, short rows, then
 * cols * rows bytes of tile cells in the sheet (255 = none) and cols * rows bytes of tile flags
 * (bit 0 = no entry). Tiles are tileWidth pixels square.
 */
public final class Board2 {
    /**
     * Read by load when it sizes the map, so a change takes effect only for maps loaded after it.
     */
    public static int tileWidth = 16;
    public static int imageCols;

    public Image image;
    public int width, height;          // pixels
    public int mapWidth, mapHeight;    // grid cells
    public int offset;

    private int cols, rows;
    private byte[] tiles;
    private byte[] flags;
    private int viewWidth, viewHeight;
    private int viewX, viewY;
    private int marginLeft, marginTop, marginRight, marginBottom;

    public Board2(int w, int h) {
        setSize(w, h);
    }

    public final void load(DataInputStream in) throws IOException {
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        offset = in.readShort();
        cols = in.readShort();
        rows = in.readShort();
        // Pixel size follows from the grid, e.g. 40 cols of 16-pixel tiles give a width of 640.
        width = cols * tileWidth;
        height = rows * tileWidth;
        tiles = new byte[cols * rows];
        in.readFully(tiles);
        flags = new byte[cols * rows];
        in.readFully(flags);
    }

    // size of the view in pixels
    public final void setSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    // extra tiles painted around the view (left, top, right, bottom), for views not aligned to tiles
    public final void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    // top-left corner of the view in map pixels
    public final void setOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Paints the tiles in view with the view's top-left corner at map pixel (x, y).
     */
    public final void drawView(int x, int y) {
        setOffset(x, y);
        Graphics g = Engine.graphics;
        // Start one tile row or column early per margin, e.g. viewX 40 with marginLeft 1 starts at
        // column 40 / 16 - 1 = 1; clamped at 0 for views past the left or top edge.
        int col0 = Math.max(0, viewX / tileWidth - marginLeft);
        int row0 = Math.max(0, viewY / tileWidth - marginTop);
        // Exclusive bounds, clamped so a view past the right or bottom edge never reads into the
        // next row.
        int col1 = Math.min(cols, (viewX + viewWidth) / tileWidth + marginRight);
        int row1 = Math.min(rows, (viewY + viewHeight) / tileWidth + marginBottom);

        for (int row = row0; row < row1; ++row) {
            for (int col = col0; col < col1; ++col) {
                // Masked so cells above 127 read as 128..254 rather than negative, keeping 255 as
                // the only "none".
                int cell = tiles[row * cols + col] & 255;
                if (cell != 255) {
                    // Cells run row by row across a sheet imageCols wide, e.g. cell 13 with
                    // imageCols 8 is cut from (80, 16).
                    g.drawRegion(image, (cell % imageCols) * tileWidth, (cell / imageCols) * tileWidth, tileWidth, tileWidth, 0,
                            col * tileWidth - viewX, row * tileWidth - viewY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // flags of the tile under map pixel (px, py); 0 outside the map
    public final int tileFlags(int px, int py) {
        // Checked in pixels, so a point past the right edge cannot wrap into the next row's flags.
        if (px < 0 || py < 0 || px >= width || py >= height) {
            return 0;
        }

        // The byte comes back signed, so a flag byte with bit 7 set reads negative; bit tests are
        // unaffected.
        return flags[(py / tileWidth) * cols + px / tileWidth];
    }
}
