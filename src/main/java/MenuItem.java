import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a MenuList. Its text ids index Canvas2.strings and are read when painted, so a
 * language change shows at once. Types: 0 action or option row, 1 selectable, 2 text line, 3 text
 * content, 4 image, 7 highlighted, 10 link to the MenuList in data.
 */
public final class MenuItem
{
	public int type;
	/** Text ids; a row with more than one cycles through them by optionIndex. */
	public int[] textIds;
	/** String, Image, byte[] { image index, row height }, MenuList (link) or null. */
	public Object data;
	/** Action code given to Canvas2.onMenuItem; also the number given to addItemWithAction. */
	public int action = -1;
	/** Selected option, also the value onMenuItem reads (volume level, language index). */
	public int optionIndex;
	/** Caption text id of an option row, -1 for none. */
	public int captionId = -1;
	public int indicator = -1;
	/** Vertical offset of the content within the row. */
	public int y;
	public int style;
	public int font = 5;
	public boolean blocksRightCommand;

	public MenuItem( int type, int textId )
	{
		this( type, textId, null );
	}

	public MenuItem( int type, int textId, Object data )
	{
		// A negative id leaves no text ids, so the item shows text only when data is a String.
		this( type, textId < 0 ? null : new int[] { textId }, data );
	}

	public MenuItem( int type, int[] textIds, Object data )
	{
		this.type = type;
		this.textIds = textIds;
		this.data = data;
	}

	public final boolean isSelectable()
	{
		return type == 0 || type == 1 || type == 7;
	}

	private Image getImage()
	{
		if( data instanceof Image ) {
			return ( Image ) data;
		}
		if( data instanceof byte[] ) {
			// The first byte indexes GMIDlet.images; being signed, it reaches only images 0..127.
			return GMIDlet.images[ ( ( byte[] ) data )[ 0 ] ];
		}
		return null;
	}

	private String getText()
	{
		// A String in data overrides the text ids.
		if( data instanceof String ) {
			return ( String ) data;
		}
		if( textIds == null ) {
			return null;
		}
		// optionIndex must stay within textIds.
		String text = Canvas2.strings[ textIds[ optionIndex ] ];
		if( captionId >= 0 ) {
			// Caption and option join as e.g. "Volume: High".
			text = Canvas2.strings[ captionId ] + ": " + text;
		}
		return text;
	}

	private int getFont()
	{
		// Only types 0 and 1 take font; every other type draws in the font numbered by style.
		return ( type == 0 || type == 1 ) ? font : style;
	}

	public final int getWidth()
	{
		Image img = getImage();
		if( img != null ) {
			return img.getWidth();
		}
		String text = getText();
		return text == null ? 0 : TextRenderer.measureString( getFont(), text );
	}

	public final int getHeight()
	{
		if( data instanceof byte[] ) {
			// A byte[] fixes the row height by its second byte, whatever the image's height.
			return y + ( ( byte[] ) data )[ 1 ];
		}
		Image img = getImage();
		if( img != null ) {
			// Two pixels of spacing below image and text rows.
			return y + img.getHeight() + 2;
		}
		return y + TextRenderer.getLineHeight( getFont() ) + 2;
	}

	public final void paint( Graphics g, int anchor )
	{
		Image img = getImage();
		// An image takes precedence over any text.
		if( img != null ) {
			g.drawImage( img, 0, y, anchor );
			return;
		}
		String text = getText();
		if( text != null && text.length() > 0 ) {
			TextRenderer.drawString( getFont(), text, 0, y, anchor );
		}
	}
}
