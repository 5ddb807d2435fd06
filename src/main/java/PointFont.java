import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: the small system font that TextRenderer sets on the Graphics before drawing.
 */
public final class PointFont
{
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public final static int getHeight()
	{
		return font.getHeight();
	}

	public final static int charWidth(final char c)
	{
		return font.charWidth(c);
	}

	public final static int stringWidth(final String string)
	{
		return font.stringWidth(string);
	}

	public final static int charsWidth(final char[] chars, final int offset, final int count)
	{
		return font.charsWidth(chars, offset, count);
	}

	public final static void drawChar(final Graphics g, final char c, final int x, final int y, final int anchor)
	{
		g.drawChar(c, x, y, anchor);
	}

	public final static void drawChars(final Graphics g, final char[] chars, final int offset, final int count, final int x, final int y, final int anchor)
	{
		g.drawChars(chars, offset, count, x, y, anchor);
	}
}
