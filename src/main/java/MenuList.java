import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
	/** Lista de itens do menu. */
	public Vector items;

	/** Item selecionado. */
	public MenuItem selectedItem;
	/** Índice do item selecionado. */
	public int selectedIndex = -1;
	/** Índice do primeiro item que está sendo exibido. */
	public int firstIndex;
	/** Número de itens da lista que são exibidos na tela. */
	public int visibleCount;

	/** Altura disponível para a exibição dos itens da lista. */
	public int listHeight;
	/** Altura total disponível na tela para a exibição da lista. */
	private int viewHeight;
	
	public MenuItem headerItem;
	public MenuItem subheaderItem;
	public MenuItem leftCommand;
	public MenuItem rightCommand;

	public int menuId;
	public int flags;
	public int textWidth;
	public int marginLeft;
	public int marginTop;
	public int anchor = Graphics.TOP | Graphics.HCENTER;

	public int headerHeight, subheaderHeight;

	private int leftIcon, rightIcon = -1;
	
	/** Tela que recebe os comandos do menu. */
	public static Canvas2 canvas;
	
	// construtores
	
	/**
	 * 
	 * @param width largura do menu.
	 * @param height altura do menu.
	 * @param header item a ser exibido acima da lista (menus de opções, etc).
	 * @param subheader item a ser exibido abaixo do cabeçalho (exm: status do jogador).
	 */
	public MenuList( int width, int height, MenuItem header, MenuItem subheader )
	{
		headerItem = header;
		subheaderItem = subheader;

		marginLeft = 30;
		marginTop = 2;

		// 30px is kept on each side for text, so a 240px menu wraps text at 180px.
		textWidth = width - 30 - 30;

		viewHeight = height;
		items = new Vector();
		layout();
	}
	
	// métodos
	
	public final void layout() {
		if( headerItem == null ) {
			headerHeight = 0;
		} else {
			headerHeight = headerItem.getHeight() + 40;
		}
		
		// subheaderHeight is only computed once it is zero. A value set earlier stays in place across
		// later layout() calls.
		if( subheaderHeight == 0 ) {
			if( subheaderItem == null ) {
				subheaderHeight = 0;
			} else {
				subheaderHeight = subheaderItem.getHeight() + 2 + 2;
			}
		}
		
		// Example: viewHeight 320 with a 20px header item and no subheader gives 320 - 2 - 60 - 0 -
		// 40 = 218px for the list.
		listHeight = viewHeight - marginTop - headerHeight - subheaderHeight;
		listHeight -= 40;
	}
	
	/**
	 * Adiciona um item à lista.
	 * @param type o tipo de item.
	 * @param textId o id do texto do item, -1 para nenhum.
	 * @param data os dados do item.
	 * @return o item criado.
	 */
	public final MenuItem addItem( int type, int textId, Object data )
	{
		MenuItem item = new MenuItem( type, textId, data );
		items.addElement( item );
		
		return item;
	}

	public final void addItemWithAction( MenuItem item, int action ) {
		item.action = action;
		appendItem( item );
	}
	
	public final void appendItem( MenuItem i ) {
		items.addElement( i );
	}

	
	/**
	 * Adiciona um conteúdo à lista. Textos (tipo 3) são quebrados em várias linhas.
	 * @param type tipo do conteúdo.
	 * @param data dados do conteúdo (texto ou vetor de textos, no caso de texto).
	 * @param splitAtBar indica se '|' também separa trechos do texto.
	 * @return o item criado, ou null no caso de texto.
	 */
	public final MenuItem addContent( int type, Object data, boolean splitAtBar )
	{
		if( Engine.hashMismatch3() ) { return null; }
		
		MenuItem i;
		if( type == 3 && data != null )
		{
			if( data instanceof String )
			{
				String text = ( String ) data;
				int start = 0;
				int end = text.indexOf( '\n' );
				if( end < 0 )
				{
					end = text.length();
					// When there is no newline and splitAtBar is set, the text is cut at the
					// first '|' instead. If there is no '|' either, the whole text is one segment.
					if( splitAtBar && ( end = text.indexOf( '|' ) ) < 0 )
					{
						end = text.length();
					}
				}
				
				// A text that starts with '\n' gets a single unstyled item holding the entire
				// text, and nothing is wrapped.
				if( end == 0 )
				{
					items.addElement( new MenuItem( 2, null, text ) );
				}
				else
				{
					while( start < end )
					{
						String[] s = wrapText( text.substring( start, end ), textWidth, 0 );
						for( int j = 0; j < s.length; ++j )
						{
							i = new MenuItem( 2, null, s[ j ] );
							i.style = 3;
							
							items.addElement( i );
						}
						
						// The next segment starts after the separator just consumed. Newlines take
						// priority over '|', which is only looked for when no newline remains.
						start = end + 1;
						end = text.indexOf( '\n', start );
						if( end < 0 )
						{
							end = text.length();
							if( splitAtBar && ( end = text.indexOf( '|', start ) ) < 0 )
							{
								end = text.length();
							}
						}
					}
				}
			}
			else // vetor de textos
			{
				// Any non-String data is cast to String[], and each element is added as if passed
				// on its own. Other types throw ClassCastException.
				String[] ss = ( String[] ) data;
				for( int j = 0; j < ss.length; ++j )
				{
					addContent( 3, ss[ j ], splitAtBar );
				}
			}

			// Text content can become several items, so no single item is returned.
			return null;
		}
		else
		{
			i = new MenuItem( type, null, data );
			items.addElement( i );
		}
		
		return i;
	}

	public static final String[] wrapText( String text, int maxWidth, int font )
	{
		// '|' is treated as a hard line break, the same as '\n'. Each resulting line is wrapped on
		// its own, so "a|b" yields at least two lines.
		text = text.replace( '|', '\n' );
		Vector result = new Vector();
		
		int lineEnd, lineStart = 0;
		while( ( lineEnd = text.indexOf( '\n', lineStart ) ) != -1 )
		{
			wrapLine( result, text.substring( lineStart, lineEnd ), maxWidth, font );
			lineStart = lineEnd + 1;
		}
		wrapLine( result, text.substring( lineStart ), maxWidth, font );

		String[] ret = new String[ result.size() ];
		result.copyInto( ret );
		
		return ret;
	}
	
	/**
	 * Divide uma linha de texto em várias linhas menores, caso o tamanho 
	 * da linha seja maior que a largura máxima de cada linha resultante.
	 * @param result vetor no qual as linhas finais serão armazenadas.
	 * @param text texto original.
	 * @param maxWidth largura máxima de cada linha.
	 * @param font id da fonte a ser usada.
	 */
	private static void wrapLine(Vector result, String text, int maxWidth, int font)
	{
		if( TextRenderer.measureString( font, text ) > maxWidth )
		{
			// quebra a linha em várias linhas menores
			int breakStart = 0, breakPoint = 1, crtPos = 1;
			// Greedy word wrap: crtPos walks from space to space and breakPoint keeps the previous
			// space. Once the slice from breakStart reaches maxWidth, the line is cut at
			// breakPoint. A single word wider than maxWidth gives the loop no space to fall back
			// to.
			while (breakStart < crtPos)
			{
				if (TextRenderer.measureString( font, text.substring( breakStart, crtPos ) ) >= maxWidth) {
					while (TextRenderer.measureString( font, text.substring(breakStart, breakPoint)) >= maxWidth)
					{
						breakPoint--;
					}
					
					// When the cut lands on a space, that space is left out of the emitted line.
					// Either way the next line starts after breakPoint.
					if (text.charAt( breakPoint ) == ' ')
					{
						result.addElement( text.substring( breakStart, breakPoint ) );
					}
					else
					{
						result.addElement( text.substring( breakStart, breakPoint + 1 ) );
					}
					breakStart = breakPoint + 1;
				} else if (crtPos == text.length()) {
					result.addElement( text.substring( breakStart, crtPos ) );
					
					return;
				}
				
				// Example: with "ab cd ef" and crtPos at 2, breakPoint becomes 2 and crtPos jumps
				// to 5, the next space. Past the last space, crtPos becomes the text length, so
				// the tail is measured whole.
				breakPoint = crtPos;
				crtPos = text.indexOf( ' ', crtPos + 1 );
				if (crtPos == -1) {
					crtPos = text.length();
				}
			}
		} else {
			// não é necessário quebrar o texto
			result.addElement( text );
		}
	}
	
	/**
	 * Lida com pressionamentos de teclas.
	 * @param key tecla pressionada.
	 */
	public final void handleKey( int key )
	{
		MenuItem cmd = null;
		
		if( key == ( -2 ) || key == Canvas.KEY_NUM8 )
		{
			scroll( false );
			canvas.requestRepaint();
		}
		else if( key == ( -1 ) || key == Canvas.KEY_NUM2 )
		{
			scroll( true );
			canvas.requestRepaint();
		}
		else
		{
			if( selectedItem != null && ( selectedItem.type == 0 || selectedItem.type == 1 ) ) {
				// These keys cycle options or confirm. Left and right on an item with nothing to
				// cycle clear cmd further down, so they do nothing.
				if( key == ( -3 )  || key == ( -4 ) || key == 0 || key == ( -6 ) || key == ( -5 ) || key == Canvas.KEY_NUM5 ) {
					cmd = selectedItem;
					if( selectedItem.data instanceof Object[] && selectedItem.type == 0 ) {
						if( key == ( -3 ) ) { // esquerda
							--selectedItem.optionIndex;
							if( selectedItem.optionIndex < 0 ) {
								// optionIndex wraps around in both directions, so it stays within
								// 0 to length-1.
								selectedItem.optionIndex = ( ( Object[] ) selectedItem.data ).length - 1;
							}
						} else { // direita
							++selectedItem.optionIndex;
							if( selectedItem.optionIndex == ( ( Object[] ) selectedItem.data ).length ) {
								selectedItem.optionIndex = 0;
							}
						} 
					} else {
						if( selectedItem.textIds != null && selectedItem.textIds.length > 1 && selectedItem.type == 0 ) {
							// seta para escolher versões de determinada progressão (painéis, armas, etc.)
							if( key == ( -3 ) ) { // esquerda
								--selectedItem.optionIndex;
								if( selectedItem.optionIndex < 0 ) {
									selectedItem.optionIndex = selectedItem.textIds.length - 1;
								}
							} else { // direita
								++selectedItem.optionIndex;
								if( selectedItem.optionIndex >= selectedItem.textIds.length ) {
									selectedItem.optionIndex = 0;
								}
							}
						} else if( key == ( -3 ) || key == ( -4 ) ) {
							cmd = null;
						}
					}
				}
				
				canvas.requestRepaint();
			}
		}

		// The confirm keys fall back to leftCommand only when the selected item produced no
		// command.
		if( cmd == null && ( key == ( -6 ) || key == ( -5 ) || key == 0 ) ) {
			cmd = leftCommand;
		}
		
		// e comandos da direita?
		if( cmd == null && key == ( -7 ) && rightCommand != null && ( selectedItem == null || !selectedItem.blocksRightCommand ) ) {
			cmd = rightCommand;
		}

		if( cmd != null ) {
			// Type 10 items are links whose data is expected to be a MenuList. Opening one does
			// not vibrate.
			if( cmd.type == 10 )
			{
				// itens de link notificam o comando e abrem a lista associada a eles
				canvas.onMenuItem( cmd, this );
				canvas.setCurrentMenu( ( MenuList ) cmd.data );
				cmd = null;
				
			} else {
				canvas.onMenuItem( cmd, this );
				Canvas2.instance.display.vibrate( 16 );
			}
		}
	}

	/**
	 * Rola para cima/baixo.
	 * @param up verdadeiro para rolar para cima, falso para rolar para baixo.
	 */
	private void scroll( boolean up )
	{
		MenuItem previousItem = selectedItem;
		
		if( up )
		{
			// Unless bit 1 of flags is set, going up past the first reachable item wraps to the
			// last item.
			int limit = Math.max( 0, firstIndex - 1 );
			// caso o item selecionado seja o primeiro, ir para o último
			if( selectedIndex == limit && ( flags & 1 ) == 0 )
			{
				selectedIndex = items.size() - 1;
				selectedItem = ( MenuItem ) items.elementAt( selectedIndex );
				// This wrap uses the visibleCount from before recomputation.
				firstIndex = items.size() - visibleCount;
				computeVisibleCount();
				
				return;
			}
			
			// Skips non-selectable items. It can still stop on a non-selectable item once limit is
			// reached.
			while( selectedIndex > limit && !( ( MenuItem ) items.elementAt( --selectedIndex ) ).isSelectable() )
			{
				; // nothing
			}
			// Scrolls the window back one item at a time until the selection is visible again,
			// since item heights differ.
			while( selectedIndex < firstIndex )
			{
				--firstIndex;
				computeVisibleCount();
			}
		}
		else
		{
			int limit = Math.min( items.size() - 1, firstIndex + visibleCount );
			// If the selection is already past the visible window, a down press does nothing.
			if( selectedIndex > limit )
			{
				return;
			}
			
			// caso o item seja o último, ir para o primeiro
			if( selectedIndex == limit && ( flags & 1 ) == 0 )
			{
				selectedIndex = 0;
				selectedItem = ( MenuItem ) items.elementAt( selectedIndex );
				firstIndex = 0;
				computeVisibleCount();
				
				return;
			}
			
			while( selectedIndex < limit && !( ( MenuItem ) items.elementAt( ++selectedIndex ) ).isSelectable() )
			{
				;// no operation
			}
			
			// The window advances one item at a time, and visibleCount is recomputed each step
			// because item heights vary.
			while( selectedIndex >= ( firstIndex + visibleCount ) )
			{
				++firstIndex;
				computeVisibleCount();
			}
		}
		
		selectedItem = ( MenuItem ) items.elementAt( selectedIndex );
		
		// atualiza os comandos (pode ter mudado a localização, ou o comando da soft key esquerda pode
		// ser um "ok" ou algo similar
		updateSoftKeyIcons();
		
		// Vibrates only when the selection really moves from one selectable item to another.
		if( previousItem != null && previousItem.isSelectable() && selectedItem != previousItem && selectedItem.isSelectable() ) {
			Canvas2.instance.display.vibrate( 15 );
		}
	}
	
	public final void updateSoftKeyIcons() {
		leftIcon = -1;
		rightIcon = -1;
		
		if( selectedItem != null ) {
			if(  leftCommand != null ) {
				// An icon mapped from leftCommand takes precedence over the icon chosen from the
				// selected item. It assumes textIds has at least one entry.
				leftIcon = commandIcon( leftCommand.textIds[ 0 ] );
			}
			
			if( leftIcon == -1 ) {
				if( selectedItem.type == 0 ) {
					// escolhe ok ou enter dependendo se há "indicator" ou não
					if( ( ( selectedItem.data instanceof String ) || ( selectedItem.data instanceof MenuItem ) || ( selectedItem.textIds != null ) ) && ( selectedItem.indicator == -1 ) ) {
						leftIcon = 0; // ok
					} else {
						leftIcon = 1; // enter
					}
				} else if( selectedItem.type == 1 ) {
					leftIcon = 0;
				}
			}
		}

		if( leftIcon == -1 && leftCommand != null ) {
			leftIcon = commandIcon( leftCommand.textIds[ 0 ] );
		}

		if( rightIcon == -1 && rightCommand != null ) {
			rightIcon = commandIcon( rightCommand.textIds[ 0 ] );
		}
	}
	
	/** Retorna o ícone de soft key correspondente ao comando, ou -1 se não houver. */
	private static int commandIcon( int textId ) {
		int icon = -1;
		switch( textId ) {
			case 0:
			case 6:
			case 15:
			case 23:
				icon = 0;
			break;
			
			case 2:
			case 62:
				icon = 6;
			break;
			
			case 10:
				icon = 4;
			break;
			
			case 14:
			case 17:
			case 56:
				icon = 2;
			break;
			
			case 16:
				icon = 1;
			break;
			
			case 24:
				icon = 3;
			break;
			
			case 61:
			case 63:
				icon = 5;
			break;
		}
		
		return icon;
	}
	
	/**
	 * Calcula a quantidade de itens da lista que podem ser exibidos
	 * (cada item pode possuir altura e margens configuráveis).
	 */
	private void computeVisibleCount()
	{
		int j = 0, size = items.size(), visibleHeight = 0;
		// Counts the items that fit fully from firstIndex. The item that overflows listHeight is
		// not counted.
		for( j = firstIndex; j < size; ++j )
		{
			visibleHeight += ( ( MenuItem ) items.elementAt( j ) ).getHeight();
			if( visibleHeight > listHeight )
			{
				break;
			}
		}
		
		visibleCount = j - firstIndex;
	}
	
	public final void reset()
	{
		if( Engine.hashMismatch3() ) { return; }
		
		firstIndex = 0;
		layout();
		
		// calcula quantos itens da lista serão exibidos na tela (até acabarem os itens ou até esgotar o espaço disponível)
		computeVisibleCount();

		selectedIndex = 0;
		// procura por um item selecionável nos itens exibidos
		for( int index = Math.min( visibleCount, items.size() ); selectedIndex < index; ++selectedIndex )
		{
			if( ( ( MenuItem ) items.elementAt( selectedIndex ) ).isSelectable() )
			{
				selectedItem = ( MenuItem ) items.elementAt( selectedIndex );
				break;
			}
		}

		// atualiza os comandos
		updateSoftKeyIcons();
	}
	
	public final boolean hasPrevious()
	{
		return firstIndex > 0;
	}
	
	public final boolean hasNext()
	{
		// True while items remain below the visible window.
		return firstIndex + visibleCount < items.size();
	}
	
	/**
	 * Exibe o menu.
	 * @param g contexto gráfico onde o menu será desenhado.
	 */
	public final void paint(Graphics g)
	{
		int centerX = Canvas2.screenWidth >> 1;
		
		int arrowsMarginLeft = 20;
		
		final int tx = g.getTranslateX();
		final int ty = g.getTranslateY();
		
		// header
		g.translate( marginLeft, marginTop );
		// The header is drawn centred and the translation then moves down past it by headerHeight,
		// which includes its 40px padding.
		if( headerItem != null ) {
			g.translate( centerX - marginLeft, 0 );
			headerItem.paint( g, Graphics.HCENTER | Graphics.TOP );
			// e já volta
			g.translate( -( centerX - marginLeft ), headerHeight );
		}
		
		if( subheaderItem != null ) {
			g.translate( centerX - marginLeft, 2 );
			subheaderItem.paint( g, Graphics.HCENTER | Graphics.TOP );
			// The net vertical move is subheaderHeight, because 2px was already applied before
			// painting.
			g.translate( -( centerX - marginLeft ), subheaderHeight - 2 );
		} else if( subheaderHeight != 0 ) {
			g.translate( 0, subheaderHeight );
		}
		
		// ícones das soft keys
		if( leftIcon != -1 ) {
			// The soft key icons are placed in absolute screen coordinates by undoing the current
			// translation. The sheet is 7 cells wide and 1 cell high.
			GMIDlet.drawImageCell( GMIDlet.images[ 45 ], -g.getTranslateX() + 1, -g.getTranslateY() + Canvas2.screenHeight - 1 - 22, 7, 1, leftIcon, 0 );
		}
		
		if( rightIcon != -1 ) {
			GMIDlet.drawImageCell( GMIDlet.images[ 45 ], -g.getTranslateX() + Canvas2.screenWidth - 1 - 29, -g.getTranslateY() + Canvas2.screenHeight - 1 - 22, 7, 1, rightIcon, 0 );
		}
		
		// setas de rolagem
		if( hasPrevious() || hasNext() ) {
			final int oldTX = g.getTranslateX();
			final int oldTY = g.getTranslateY();
			
			final Image img = GMIDlet.images[ 3 ];
			final int imgWidth = img.getWidth();
			final int imgHeight = img.getHeight() >> 1;
			final int y = viewHeight - imgHeight;
			centerX = Canvas2.screenWidth >> 1;

			// constrói a área com limite máximo na tela
			g.translate( -oldTX, -oldTY );
			g.translate( tx, ty );

			if( hasNext() ) {
				GMIDlet.drawImageCell( img, centerX - arrowsMarginLeft - imgWidth, y, 1, 2, 0, 1 );// seta para baixo
			}
			if( hasPrevious() ) {
				GMIDlet.drawImageCell( img, centerX + arrowsMarginLeft, y, 1, 2, 0, 0 );// seta para cima
			}
			
			// The clip is widened so later drawing is not limited to the icon area.
			GMIDlet.graphics.setClip( 0, 0, 1024, 1024 );
			
			g.translate( -tx, -ty );
			g.translate( oldTX, oldTY );
		}

		
		MenuItem item;
		boolean highlighted;
		
		final int max = items.size();
		int itemHeight = 0;
		int totalHeight = 0;
		
		for( int index = firstIndex; index < max; ++index ) {
			item = ( MenuItem ) items.elementAt( index );
			 
			// Only selectable types 0, 1 and 7 are highlighted when selected.
			highlighted = selectedItem != null && item == selectedItem && ( selectedItem.type == 0 || selectedItem.type == 1 || selectedItem.type == 7 );
			
			if( item.type == 0 || item.type == 1 ) {
				if( index == selectedIndex ) {
					item.font = 6;
				} else {
					item.font = 5;
				}
			}

			itemHeight = item.getHeight();
			
			// Painting stops at the first item that does not fit fully, which matches
			// computeVisibleCount.
			if( ( totalHeight += itemHeight ) > listHeight ) {
				return;
			}

			// mostra o item, com a margem inferior e superior definidas no MenuItem
			g.setClip( -g.getTranslateX(), -g.getTranslateY(), 1024, 1024 );
			Canvas2.instance.drawSelection( g, anchor, this, item, highlighted );
			item.paint( g, anchor );
			g.translate( 0, itemHeight );
		}
	}
}
