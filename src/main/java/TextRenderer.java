/*
 * Draws and measures single-line text in the small plain system font on the shared GMIDlet
 * graphics. drawString copies the text into a reusable static buffer and hands it to drawChars.
 * drawChars turns the anchor flags into a top-left position, draws an optional bold red prefix,
 * then draws the text in a colour picked by the font number. Widths and line height come from the
 * plain font whatever font number is passed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	public static int 		defaultSize;
	public static Image[]   images;
	public static byte[]    glyphData;

	public static int 	upperStart = 'A',
						upperEnd = 'Z',
						lowerStart = 'a',
						lowerEnd = 'z';
	/**
	 * Each count is end minus start, so 25 rather than 26, and totalCount is 50.
	 */
	private static int	upperCount = upperEnd - upperStart,
				lowerCount = lowerEnd - lowerStart,
				totalCount = upperCount + lowerCount;	
	public static char[]    chars;
	private static char[]   charTable;
	private static byte[]   widthTable;
	private static char[][] stringTable;
	private static byte[]   indexTable;
	private static byte[]   lengthTable;
	private static byte[]   styleTable;
	private static byte[]   colorTable;
	private static byte[]   sizeTable;
	private static byte[][] glyphTable;
	private static boolean[] visibleFlags;
	private static boolean[] enabledFlags;
	private static byte[]    mapping;

	public static byte[]    lookup;
	public static String    label;

	private static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public final static void preload(final Class clazz)
	{
	}

	public final static void drawChars(final int font, final char[] chars, int offset, int count, int x, int y, final int anchor)
	{
		final Graphics bufferGraphics = GMIDlet.graphics;
		final int height = plainFont.getHeight();

		// The final draw uses anchor 0, which MIDP treats as top-left, so right or centre anchors
		// move x left by the full or half width, and bottom or vcenter anchors move y up by the
		// font height.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= measureChars(font, chars, 0, count);
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= measureChars(font, chars, 0, count) >> 1;

		if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;

		// a leading '#' draws the following char in bold red as a prefix; a shorter string has none
		if (count >= 2 && chars[0] == '#')
		{
			bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			bufferGraphics.setColor(0xff0000);
			bufferGraphics.drawChar(chars[1], x, y, 0);
			x += plainFont.charWidth(chars[1]) + 2;

			// the marker and the prefix char are not drawn again
			offset += 2;
			count -= 2;
		}

		bufferGraphics.setFont(plainFont);

		// Font numbers 1, 3 and 6 draw red, 4 draws blue, and any other number draws black.
		if (font == 1 || font == 3 || font == 6)
			bufferGraphics.setColor(0xff0000);
		else if (font == 4)
			bufferGraphics.setColor(0xff);
		else
			bufferGraphics.setColor(0);

		bufferGraphics.drawChars(chars, offset, count, x, y, 0);
	}

	private static char[]   buffer = new char[64];

	/**
	 * The shared buffer is replaced only when the string is longer, so chars past the returned
	 * length may be stale.
	 */
	private static int copyToBuffer(final String string)
	{
		int length = string.length();

		if (TextRenderer.buffer.length < length)
			TextRenderer.buffer = new char[length];

		string.getChars(0, length, TextRenderer.buffer, 0);

		return length;
	}

	public final static void drawString(final int font, final String string, final int x, final int y, final int anchor)
	{
		final int length = TextRenderer.copyToBuffer(string);
		TextRenderer.drawChars(font, TextRenderer.buffer, 0, length, x, y, anchor);
	}

	public final static int measureString(final int font, final String string)
	{
		return plainFont.stringWidth(string);
	}

	public final static int measureChars(final int font, final char[] chars, final int offset, final int count)
	{
		// The font argument is ignored; all widths come from the plain small system font.
		if (offset > chars.length)
			return 0;

		return plainFont.charsWidth(chars, offset, count);
	}

	public final static char normalizeChar(final char c)
	{
		// For example, 'b' becomes 'B', and 'é', being at or above 'à', is shifted by 'A' minus
		// 'a', that is 32, to 'É'.
		if (c >= TextRenderer.upperStart && c <= TextRenderer.upperEnd)
			return c;
		else if (c == '\u03c2')
			return '\u03a3'; // final sigma becomes capital sigma
		else if (c < TextRenderer.lowerStart || (c > TextRenderer.lowerEnd && c < '\u00e0'))
			return c; // digits, spaces, punctuation and Latin-1 capitals are kept
		else
			return (char)(c + TextRenderer.upperStart - TextRenderer.lowerStart);
	}

	/**
	 * The font number is ignored, so every font reports the plain font height.
	 */
	public final static int getLineHeight(int font)
	{
		return plainFont.getHeight();
	}
}
