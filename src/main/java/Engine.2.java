import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {


    public static Graphics graphics;
    private GameScreen controller;
    private boolean running;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX2;
    public static int cameraY2;
    private int inputFlags;
    public String[] textLines;
    public int messageTimer;
    public int fontId;
    public int boxAlign;
    public boolean redraw;
    private static int tickCounter;
    private static int frameCounter;
    private static int lastTick;
    private static int animCounter;
    private static int animStep;
    private int targetX;
    private int targetY;
    private int cameraX;
    private int cameraY;
    public static int state;
    public static Board currentLevel;
    public static Board enemyGroup;
    public Unit focus;
    public Unit currentNode;
    public Unit target;
    public static Unit enemySprite;
    public static Actor cursor;
    public static Actor cursorLayer;
    private Actor[] actors;
    public static MapLayer mapLayer;
    private byte direction;
    public byte cursorMode2;
    private int bannerValue;
    private int bannerAnim;
    private int scrollStep;
    private int turnCount;
    private int frameIndex;
    public static int state2;
    private int nextState;
    private boolean pauseFlag;
    public static int shakeTimer;
    public static int elapsedTicks;
    private static int sectionIndex;
    private static int loadStep;
    private static int tempX;
    private static int pendingAction;
    private Actor cursor2;
    private static short[][] frameTable;
    private static int dragStartX;
    private static int colIndex;
    private static int dragDelta;
    public String[] menuItems;
    public boolean autoPlay;
    private byte slotIndex;
    private int npcCount;
    private Card selectedCard;
    private int ofs;
    private Actor[] partners;
    private int dragStartY;
    private int dragOffset;
    private boolean inputLocked;
    public int cx2;
    public int cy2;
    private int[] itemCounts;
    private int[] itemMaxCounts;
    private int[] itemTotals;
    public static short[] tileFlags;
    public Actor[] sprites;
    public Actor activeTile;
    public short spriteCount;
    public int spriteIndex;
    public short[] objectLayout;
    public boolean autoMode;
    public short[] curveControl;
    public short segmentCost;
    public short loadProgress;
    private int bounceCount;
    public static boolean demoMode;
    public static int difficultyLevel;
    private Actor dialog;
    public static boolean autoPlay2;
    public static boolean demoMode2;


    private final void drawWorld()
    {
        
        graphics.setColor( 0x000000 );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );

        // Screen offset of the world, positive when cameraX2 is to the right of cameraX. It is
        // added to every world coordinate below.
        int cm =  -( cameraX - cameraX2 );
        int ct =  -( cameraY - cameraY2 );

        GMIDlet.drawStoredImage( 10, cm, ct, 20 );

        short mode;
        for ( int i = 0; i < spriteCount; ++i )
        {
            mode = tileFlags[ i ];

            // A tile is drawn when bit 2 is set or bit 1 is clear.
            if ( ( mode & 2 ) != 0 || ( mode & 1 ) == 0 )
            {
                // Outside autoMode the tile at Canvas2.maxLevelIndex is replaced by activeTile,
                // placed at that tile's position.
                if ( !autoMode && i == Canvas2.maxLevelIndex )
                {
                    activeTile.drawFrame( cm + sprites[ i ].posX, ct + sprites[ i ].posY );
                }
                else
                {
                    sprites[ i ].drawFrame( cm, ct );
                }
            }
        }



        int idx;
        String s2;
        // objectLayout holds groups of four shorts: x, y, text id and anchor. In demoMode2 the
        // ninth group (offset 32) is skipped.
        for ( int i = 0; i < objectLayout.length; i += 4 )
        {
            if ( demoMode2 && i == 8 << 2 )
            {
                continue;
            }

            s2 = GameScreen.getText( 1, objectLayout[ i + 2 ] );

            // a '|' splits the label into two lines
            if ( ( idx = s2.indexOf( "|" ) ) == -1 )
            {
                TextRenderer.drawString( 4, s2,
                                         objectLayout[ i ] + cm, objectLayout[ i + 1 ] + ct,
                                         objectLayout[ i + 3 ] );
            }
            else
            {
                TextRenderer.drawString( 4, s2.substring( 0, idx ),
                                         objectLayout[ i ] + cm, objectLayout[ i + 1 ] + ct,
                                         objectLayout[ i + 3 ] );
                // Only the first '|' splits. The second line is moved down one font-4 line height.
                TextRenderer.drawString( 4, s2.substring( idx + 1 ),
                                         objectLayout[ i ] + cm, objectLayout[ i + 1 ] + ct + TextRenderer.getLineHeight( 4 ),
                                         objectLayout[ i + 3 ] );
            }
        }

        if ( autoMode )
        {
            drawCurve( loadProgress, segmentCost, 1, curveControl, cm, ct );
        }
    }


    /**
     * Draws a cubic Bezier from four control points (x,y pairs in vertex) up to progress t
     * percent, stepping by dt, then puts activeTile at the last point computed. Any other vertex
     * length skips the curve and puts the tile at (cx, cy).
     */
    private void drawCurve( int t, int td, int dt, short[] vertex, int cx, int cy )
    {
        int num = vertex.length / 2;
        long oldx = 0, oldy = 0;

        if ( num == 4 ) //cubic bezier
        {
            oldx = vertex[ 0 ];
            oldy = vertex[ 1 ];

            long px, py;
            // The parameter i is in percent, so the terms divide by 100, 100² and 100³: P0 +
            // 3s(P1-P0) + 3s²(P0+P2-2P1) + s³(P3-P0+3P1-3P2) with s = i/100. At i = 50 the first
            // term is 1.5(P1-P0). The loop runs one step past t, so the tile ends at t + dt. The
            // products are built in int before widening to long, so i³ times the cubic coefficient
            // must fit in an int; at i = 100 that keeps the coefficient within about ±2147.
            for ( int i = dt; i <= t + dt; i += dt )
            {
                // Compute coordinates as integers for drawing
                px = vertex[ 0 ] + ( ( 3 * i * ( vertex[ 2 ] - vertex[ 0 ] ) ) / 100 ) + ( ( 3 * i * i * ( vertex[ 0 ] + vertex[ 4 ] - ( 2 * vertex[ 2 ] ) ) ) / 10000 ) + ( ( i * i * i * ( vertex[ 6 ] - vertex[ 0 ] + ( 3 * vertex[ 2 ] ) - ( 3 * vertex[ 4 ] ) ) ) / 1000000 );
                py = vertex[ 1 ] + ( ( 3 * i * ( vertex[ 3 ] - vertex[ 1 ] ) ) / 100 ) + ( ( 3 * i * i * ( vertex[ 1 ] + vertex[ 5 ] - ( 2 * vertex[ 3 ] ) ) ) / 10000 ) + ( ( i * i * i * ( vertex[ 7 ] - vertex[ 1 ] + ( 3 * vertex[ 3 ] ) - ( 3 * vertex[ 5 ] ) ) ) / 1000000 );

                // td must lie in 1..100, and a dot is drawn every 100/td percent: td = 10 gives
                // one every 10 steps. The dot goes at the previous point, not the one just
                // computed.
                if ( i % ( 100 / td ) == 0 )
                {
                    GMIDlet.drawStoredImage( 11, ( int ) ( oldx + cx ), ( int ) ( oldy + cy ), 3 );
                }

                oldx = px;
                oldy = py;
            }
        }

        activeTile.drawFrame( ( int ) ( cx + oldx ), ( int ) ( cy + oldy ) );
    }


    /**
     * Four rows 44 px tall. 176 = 4 × 44, and the leftover height is shared as five equal gaps.
     * Rows 0–2 are partner rows. Row 3 holds five queued slots 46 px apart, centred using 230 = 5
     * × 46.
     */
    private void drawLevelSelect()
    {
        controller.scrollPattern();

        int cm = ( screenHeight - ( 176 ) ) / 5;

        int ct;
        int cx;
        int cy = cm;

        drawRow( 35, cy, ( byte ) 0 );
        cy += 44 + cm;

        drawRow( 35, cy, ( byte ) 1 );
        cy += 44 + cm;

        drawRow( 35, cy, ( byte ) 2 );
        cy += 44 + cm;

        cx = ( screenWidth - 230 ) / 2;

        for ( int i = 0; i < 5; ++i )
        {
            GMIDlet.drawStoredImage( 38, cx, cy, 20 );
            currentLevel.drawQueued( cx + ( 8 << 1 ) + 6, cy + ( 8 << 1 ) + 6, i );
            cx += 46;
        }

        // Rows 0–2 start their slots at 35 + 44 = 79, after the portrait. Row 3 starts at the
        // centred x.
        if ( dragStartY < 3 )
        {
            ct = 79;
        }
        else
        {
            ct = ( screenWidth - 230 ) / 2;
        }

        cx = ct + ( dragOffset * 46 ) - 2;

        // The row's y is dragStartY × (44 + gap) plus the first gap. The −2 lets the frame
        // surround the cell.
        cy = ( dragStartY * ( 44 + ( cm ) ) ) - 2;
        GMIDlet.drawStoredImage( 39, cx, cm + cy, 20 );
    }


    private void drawRow( int cx, int cy, byte idx )
    {
        // The portrait sits 44 px below the row's top, and row 1's sits 9 px lower again. The
        // slots start one portrait width to the right.
        partners[ idx ].drawFrame( cx, cy + 44 + ( idx == 1 ? 9 : 0 ) );

        cx += 44;

        for ( int i = 0; i < 3; ++i )
        {
            GMIDlet.drawStoredImage( 38, cx, cy, 20 );
            // 22 = (8<<1)+6 insets the slot content inside its frame.
            currentLevel.drawSlot( cx + ( 8 << 1 ) + 6, cy + ( 8 << 1 ) + 6, idx, i );
            cx += 46;
        }
    }


    private void updateLevelSelect()
    {
        // The old description is dropped on every call and rebuilt at the end, so it always
        // matches the cursor.
        if ( textLines != null )
        {
            clearText();
        }

        // Only one input is handled per call. 0x20 leaves, with ofs 2 when Canvas2.pendingAction ≥
        // 5 and computeFlag(8) is 1, otherwise 0. Bits 1/2 move up and down, 8/4 move left and
        // right, and 0x10 toggles the slot. The cursor stays within rows 0–2 and columns 0–2.
        if ( ( inputFlags & 0x20 ) != 0 )
        {
            if ( Canvas2.pendingAction >= 5 && Canvas2.computeFlag( 8 ) == 1 )
            {
                ofs = 2;
                return;
            }

            ofs = 0;
            return;
        }
        else if ( ( inputFlags & 1 ) != 0 )
        {
            if ( dragStartY > 0 )
            {
                --dragStartY;
            }
        }
        else if ( ( inputFlags & 2 ) != 0 )
        {
            if ( dragStartY < 2 )
            {
                ++dragStartY;
            }
        }
        else if ( ( inputFlags & 8 ) != 0 )
        {
            if ( dragOffset > 0 )
            {
                --dragOffset;
            }
        }
        else if ( ( inputFlags & 4 ) != 0 )
        {
            if ( dragOffset < 2 )
            {
                ++dragOffset;
            }
        }
        else if ( ( inputFlags & 0x10 ) != 0 )
        {
            if ( dragStartY < 3 )
            {
                currentLevel.toggleSlot( dragStartY, dragOffset );
            }
        }

        if ( !demoMode )
        {
            messageTimer = 20;
            boxAlign = 3;

            textLines = currentLevel.describeSlot( dragStartY, dragOffset );
        }
    }



    /**
     * Outlines the polygon for entry dragStartX, then draws a footer strip below screenHeight.
     */
    private final void drawSelection()
    {
        graphics.setClip( 0, 0, screenWidth, screenHeight );

        graphics.fillRect( 0, 0, screenWidth, screenHeight );

        int sx, sy;

        int ex, ey;

        graphics.setColor( dragDelta );

        // Even rows of frameTable hold x,y pairs starting at element 1. Odd rows hold five values
        // per column, and only their count is used here.
        sx = frameTable[ ( dragStartX << 1 ) ][ 1 ];
        sy = frameTable[ ( dragStartX << 1 ) ][ 2 ];

        int iw, ih;
        // outline the polygon with thick segments between consecutive points
        for ( int i = 0; i < ( frameTable[ ( dragStartX << 1 ) ].length - 3 ) >> 1; ++i )
        {
            ex = frameTable[ ( dragStartX << 1 ) ][ i * 2 + 3 ];
            ey = frameTable[ ( dragStartX << 1 ) ][ i * 2 + 4 ];

            // Each segment is drawn as its bounding box grown by 3 px, so horizontal and vertical
            // edges come out 3 px thick. A negative size flips the box to start at the smaller
            // end: going from x 10 to x 4 gives iw −3, then iw 9 starting at x 4.
            iw = ex - sx + 3;
            ih = ey - sy + 3;
            if ( iw < 0 )
            {
                iw = sx - ex + 3;
                sx = ex;
            }
            if ( ih < 0 )
            {
                ih = sy - ey + 3;
                sy = ey;
            }

            graphics.fillRect( sx + cameraX, sy + cameraY, iw, ih );

            sx = ex;
            sy = ey;
        }

        // closing segment back to the first point
        ex = frameTable[ ( dragStartX << 1 ) ][ 1 ];
        ey = frameTable[ ( dragStartX << 1 ) ][ 2 ];

        iw = ex - sx + 3;
        ih = ey - sy + 3;
        if ( iw < 0 )
        {
            iw = sx - ex + 3;
            sx = ex;
        }
        if ( ih < 0 )
        {
            ih = sy - ey + 3;
            sy = ey;
        }

        graphics.fillRect( sx + cameraX, sy + cameraY, iw, ih );

        GMIDlet.drawStoredImage( 9, cameraX, cameraY, 20 );

        cursor2.drawFrame( cameraX, cameraY );

        // The footer is a 20 px strip under screenHeight. The left arrow is hidden only at the
        // first column of the first entry, and the right arrow only at the last column of the last
        // entry.
        graphics.setClip( 0, screenHeight, screenWidth, 20 );

        graphics.setColor( 0 );
        graphics.fillRect( 0, screenHeight, screenWidth, 20 );

        int cy = screenHeight + 2;
        if ( dragStartX > 0 || colIndex > 0 )
        {
            GMIDlet.drawStoredImageCell( 12, cameraX2 - 30 - 10, cy, 4, 1, sectionIndex, 0 );
        }
        if ( dragStartX != ( frameTable.length >> 1 ) - 1 || colIndex != frameTable[ ( dragStartX << 1 ) + 1 ].length / 5 - 1 )
        {
            GMIDlet.drawStoredImageCell( 12, cameraX2 + 20, cy, 4, 1, tempX, 0 );
        }
        GMIDlet.drawStoredImageCell( 12, cameraX2 - 10, cy, 4, 1, loadStep, 0 );

        GMIDlet.drawStoredImageCell( 12, ( screenWidth - 40 - 2 ), cy, 4, 1, pendingAction, 0 );

        graphics.setClip( 0, 0, screenWidth, Canvas2.screenHeight );
    }


    private final void render()
    {
        int cm =  -( cameraX - cameraX2 );
        int ct =  -( cameraY - cameraY2 );

        // While shakeTimer runs, each frame offsets the view by a random amount and counts down.
        if ( Engine.shakeTimer > 0 )
        {
            Engine.shakeTimer--;
            cm += Engine.randomInt( 10 );
            ct += Engine.randomInt( 10 );
        }

        // In demoMode, state 1 is at once swapped for nextState. The end of this method sets it
        // back to 1 whenever text is showing.
        if ( demoMode && state2 == 1 )
        {
            state2 = nextState;
        }

        switch ( state2 )
        {
            case 1 :
                mapLayer.scrollBy( -cm, -ct );
                graphics.setClip( 0, 0, screenWidth, screenHeight );

                if ( nextState == 7 )
                {
                    focus.drawReachable( cm, ct );
                }

                Actor.drawAll( actors, cm, ct );
                cursor.drawFrame( cm, ct );
                break;

            // The status and intro screens return early and skip every overlay below.
            case 2 :
                drawStatusScreen( graphics );
                return;

            // Case 7 draws the reachable area under the actors, while cases 10 and 12 draw it over
            // them.
            case 7 :
                mapLayer.scrollBy( -cm, -ct );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                focus.drawReachable( cm, ct );

                Actor.drawAll( actors, cm, ct );
                cursor.drawFrame( cm, ct );
                break;

            case 10 :
            case 12:
                mapLayer.scrollBy( -cm, -ct );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                Actor.drawAll( actors, cm, ct );
                focus.drawReachable( cm, ct );
                cursor.drawFrame( cm, ct );

                break;

            case 18 :
                mapLayer.scrollBy( -cm, -ct );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                Actor.drawAll( actors, cm, ct );

                if ( bounceCount == 12 )
                {
                    enemySprite.drawReachable( cm, ct );
                }
                break;

            case 30 :
                drawIntro();
                return;

            default:
                mapLayer.scrollBy( -cm, -ct );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                Actor.drawAll( actors, cm, ct );
                cursor.drawFrame( cm, ct );
                break;
        }

        Actor.drawCache( cm, ct );

        if ( ( autoPlay2 ) )
        {
            if ( focus != null )
            {
                drawDialog( cm, ct );
                if ( frameIndex != Integer.MAX_VALUE )
                {
                    Unit.drawBar( 48, screenWidth, 18, 24, ( frameIndex - turnCount ), frameIndex );
                }
            }
        }

        if ( currentNode != null )
        {
            currentNode.drawPanel( true );
            if ( state2 != 18 )
            {
                cursorLayer.drawFrame( ( ( Actor ) currentNode ).posX + cm, ( ( Actor ) currentNode ).posY + currentNode.layoutRows[ 0 ][ 2 ] + ct );
            }
        }

        if ( target != null )
        {
            target.drawPanel( false );
        }

        if ( Engine.elapsedTicks > 0 )
        {
            Engine.elapsedTicks--;

            drawParticles( graphics, screenWidth, screenHeight, 2 );
        }

        switch ( state2 )
        {
            case 4 :
                if ( pauseFlag && GMIDlet.images[ 8 ] != null )
                {
                    final int fw = GMIDlet.getImageWidth( 8 );
                    final int fh = GMIDlet.getImageHeight( 8 );
                    final int x = ( screenWidth - fw ) / 2;
                    final int y = ( screenHeight - fh ) / 2;

                    GMIDlet.drawStoredImage( 8, x, y, 20 );

                    //draw minimap
                    graphics.setColor( 0 );
                    graphics.drawRect( x, y, fw, fh );
                    // Zoom is mapWidth × 16 over the image width: a 40-wide map on an 80 px image
                    // gives 8.
                    int zoomW = ( mapLayer.mapWidth << 4 ) / fw;
                    int zoomH = ( mapLayer.mapHeight << 4 ) / fh;

                    // Player units are drawn in blue, enemies in red.
                    currentLevel.drawUnits( graphics, x, y, zoomW, zoomH, 0xff );
                    enemyGroup.drawUnits( graphics, x, y, zoomW, zoomH, 0xff0000 );
                }
                break;

            case 5 :
                drawStatsMenu( false );
                break;

            case 6 :
                drawStatsMenu( true );
                drawLevelInfo();
                break;

            case 14 :
                if ( focus.messagePending )
                {
                    showMessage( Board.pendingUnit );
                }
                break;

            // Without demoMode, case 16 falls through into 18, so the enemy message also shows.
            case 16 :
                drawLevelPreview();
                if ( demoMode )
                {
                    break;
                }
            case 18 :
                // npcCount limits how many frames the enemy message is drawn.
                if ( enemySprite != null && npcCount > 0 )
                {
                    npcCount--;
                    showMessage( enemySprite );
                }

                break;

            case 19 :
                drawTopBanner( GameScreen.getText( 3, 4 ) + " " + turnCount );
                break;

            case 22 :
                drawTopBanner( Canvas2.strings[ 57 ] + ": " + ( turnCount + 1 ) );
                break;

            case 31 :
                drawMessage( menuItems );
                break;

            case 32 :
            case 33 :
                drawMenuScreen();
                break;

            case 34 :
                drawMessage( menuItems );
                break;

            case 37 :
                currentLevel.getEntry( slotIndex ).drawDetail( bannerAnim );
                break;

            default:
                break;
        }

        // On the last level, during the first ten turns, a bar shows the turns left: turnCount 3
        // gives 7 of 10. It is hidden while text or a turn banner is up.
        if ( Canvas2.pendingAction == GameScreen.levelCount - 1 && turnCount < 10 && !demoMode2 && textLines == null && state2 != 22 && state2 != 19 )
        {
            Unit.drawBar( 48, screenWidth, 18, 24, ( 10 - turnCount ), 10 );
        }

        if ( demoMode )
        {
            if ( dialog != null )
            {
                dialog.update();
                dialog.drawFrame( 0, 0 );
            }
            if ( textLines != null )
            {
                state2 = 1;
            }
        }
    }


    private void showMessage( Unit u )
    {
        final String msg = "#" + u.getName() + " " + GameScreen.getText( 3, 6 ) + " " + u.getActionName();

        if ( difficultyLevel == 61 || difficultyLevel == 62 )
        {
            boxAlign = 0;
        }
        else
        {
            boxAlign = 2;
        }
        messageTimer = 20;
        fontId = 0;

        drawTextBox( graphics, MenuList.wrapText( msg, 190, 0 ) );
    }


    /**
     * Four rows 40 px tall. 160 = 4 × 40, and the leftover height is split into five gaps. Row 0
     * is the hand (5 slots), row 1 has one slot, row 2 is equipped (3) and row 3 is cards (5).
     * Slots are 42 px apart.
     */
    private void drawStatusScreen( Graphics graphics )
    {
        controller.scrollPattern();
        int h0;
        int left;

        h0 = ( screenHeight - ( 160 ) ) / 5;

        int cx = left = ( screenWidth - 210 ) / 2;
        int cy = h0;
        int rowStep = h0 + 40;

        drawStatRow( graphics, 6, 5, 0, cx, cy );
        cy += rowStep;

        TextRenderer.drawString( 4, GameScreen.getText( 2, 7 ), cx, cy - 3, 36 );

        GMIDlet.drawStoredImage( 32, cx, cy, 20 );
        currentLevel.renderCards( cx, cy, itemCounts[ 1 ], 5, 1 );

        cy += rowStep;

        drawStatRow( graphics, 8, 3, 2, cx, cy );

        drawStatRow( graphics, 9, 5, 3, cx, cy + rowStep );


        // The arrow follows column cy2 and row cx2. Row 1 uses image 34 instead of 33.
        drawArrow( ( cy2 * 42 ) + left - 1, ( cx2 * rowStep ) + h0 - 1, cx2 == 1 );

        if ( !demoMode )
        {
            // The selected index is the scroll offset plus the column, and slots past the total
            // show nothing. itemTotals[1] is always 0, so row 1 never shows card info and falls to
            // the summary instead.
            if ( itemCounts[ cx2 ] + cy2 < itemTotals[ cx2 ] )
            {
                // Rows 2 and 3 put the info box at the top. Rows 0 and 1 put it just under row 0.
                currentItem().drawInfo( 0, cx2 >= 2 ? 0 : h0 + 40, screenWidth, 20, null, 2, 16 );
                return;
            }
            if ( cx2 == 1 && currentLevel.permanent.size() > 0 )
            {
                int lh = TextRenderer.getLineHeight( 0 );
                int boxHeight = ( lh * 2 ) + 16;
                int ct = cameraY2;
                drawTiledFrame( 0, ct, screenWidth, boxHeight );

                ct += 8;

                TextRenderer.drawString( 1, GameScreen.getText( 2, 7 ), 20, ct, 20 );

                TextRenderer.drawString( 0, "+" + currentLevel.sumPermanentCost() + " " + GameScreen.getText( 2, 0 ), 20, ct + lh, 20 );
            }
        }
    }


    private Card currentItem()
    {
        return currentLevel.getCard( itemCounts[ cx2 ] + cy2, cx2 );
    }


    private void drawArrow( int cx, int cy, boolean draw )
    {
        if ( draw )
        {
            GMIDlet.drawStoredImage( 34, cx, cy, 20 );
        }
        else
        {
            GMIDlet.drawStoredImage( 33, cx, cy, 20 );
        }
    }


    /**
     * str picks the label, iw the slot count, ih the row index into itemCounts and itemTotals,
     * cmax the x and top the y. Label 6 also shows hand plus reserve over handLimit.
     */
    private void drawStatRow( Graphics graphics, int str, int iw, int ih, int cmax, int top )
    {
        final int cx = cmax;

        if ( str == 6 )
        {
            TextRenderer.drawString( 4, GameScreen.getText( 2, str ) + ": " + ( currentLevel.handCount + currentLevel.reserveCount ) + "/" + currentLevel.handLimit, cmax,
                                     top - 3, 36 );
        }
        else
        {
            TextRenderer.drawString( 4, GameScreen.getText( 2, str ), cmax, top - 3, 36 );
        }

        // A left marker shows when the row is scrolled. A right marker shows when more items lie
        // past the visible slots.
        if ( itemCounts[ ih ] > 0 )
        {
            GMIDlet.drawStoredImageCell( 30, cmax - 14, top + 20 - 13, 2, 1, 0, 0 );
        }


        int w0 = 42;

        for ( int i = 0; i < iw; ++i )
        {
            GMIDlet.drawStoredImage( 31, cmax, top, 20 );
            cmax += w0;
        }
        currentLevel.renderCards( cx, top, itemCounts[ ih ], iw, ih );

        if ( itemTotals[ ih ] - itemCounts[ ih ] > iw )
        {
            GMIDlet.drawStoredImageCell( 30, ( cmax - 2 ), top + 20 - 13, 2, 1, 1, 0 );
        }
    }


    /**
     * itemCounts are per-row scroll offsets, itemMaxCounts the visible slot counts (5, 1, 3, 5,
     * matching drawStatusScreen) and itemTotals the item counts. cx2 is kept and cy2 goes back to
     * 0.
     */
    private void initMenu()
    {
        itemCounts = new int[ 4 ];
        itemMaxCounts = new int[ 4 ];
        itemTotals = new int[ 4 ];

        cy2 = 0;

        itemCounts[ 0 ] = 0;
        itemMaxCounts[ 0 ] = 5;

        itemCounts[ 1 ] = 0;
        itemMaxCounts[ 1 ] = 1;

        itemCounts[ 2 ] = 0;
        itemMaxCounts[ 2 ] = 3;

        itemCounts[ 3 ] = 0;
        itemMaxCounts[ 3 ] = 5;

        currentLevel.rebuildZones();
        refreshMenuCounts();
    }


    private void refreshMenuCounts()
    {
        itemTotals[ 0 ] = currentLevel.handCount + currentLevel.reserveCount;
        // Row 1 always reports 0 items, so it never scrolls and cannot be acted on.
        itemTotals[ 1 ] = 0;
        itemTotals[ 2 ] = currentLevel.equippedCount;
        itemTotals[ 3 ] = currentLevel.cardCount;
    }


    private void updateMenu()
    {
        if ( textLines != null )
        {
            clearText();
        }
        else if ( GameScreen.resumeMode && state == 0 && ( inputFlags & 0x20 ) != 0 )
        {
            ofs = 0;
        }
        else if ( ( inputFlags & 1 ) != 0 )
        {
            if ( cx2 > 0 )
            {
                --cx2;
                // Changing rows resets the column to 0.
                cy2 = 0;
            }
        }
        else if ( ( inputFlags & 2 ) != 0 )
        {
            if ( cx2 < 3 )
            {
                ++cx2;
                cy2 = 0;
            }
        }
        else if ( ( inputFlags & 8 ) != 0 )
        {
            if ( cy2 > 0 )
            {
                --cy2;
            }
            else if ( itemCounts[ cx2 ] > 0 )
            {
                --itemCounts[ cx2 ];
            }
        }
        else if ( ( inputFlags & 4 ) != 0 )
        {
            if ( cy2 < itemMaxCounts[ cx2 ] - 1 )
            {
                ++cy2;
            }
            else if ( itemCounts[ cx2 ] + itemMaxCounts[ cx2 ] < itemTotals[ cx2 ] )
            {
                ++itemCounts[ cx2 ];
            }
        }
        else if ( ( inputFlags & 0x10 ) != 0 && cx2 != 1 )
        {
            // Only an index below the total acts. The item is played, removed or unequipped, then
            // the totals are refreshed.
            if ( itemCounts[ cx2 ] + cy2 < itemTotals[ cx2 ] )
            {
                if ( cx2 == 3 )
                {
                    currentLevel.playCard( itemCounts[ cx2 ] + cy2 );
                }
                else if ( cx2 == 0 )
                {
                    currentLevel.removeHandCard( itemCounts[ cx2 ] + cy2 );
                }
                else if ( cx2 == 2 )
                {
                    currentLevel.unequip( itemCounts[ cx2 ] + cy2 );
                }

                refreshMenuCounts();
            }
        }
        else if ( ( inputFlags & 0x20 ) != 0 )
        {
            // Leaving needs at least one card in hand or reserve. Otherwise text 13 is shown and
            // the state stays.
            if ( currentLevel.handCount == 0 && currentLevel.reserveCount == 0 )
            {
                textLines = MenuList.wrapText( GameScreen.getText( 2, 13 ), 170, 0 );
            }
            else
            {
                if ( autoPlay )
                {
                    currentLevel.removeDead();
                }

                changeState( 3 );
            }
        }

        // The flags are cleared so one press acts once.
        inputFlags = 0;
    }


    private int maxLabelWidth()
    {
        int maxWidth = 0;
        for ( int i = 0; i < 4; ++i )
        {
            int w = TextRenderer.measureString( 2, GameScreen.getText( 3, i ) );
            if ( w > maxWidth )
            {
                maxWidth = w;
            }
        }

        // 8 px of padding beyond the widest of the four labels.
        return maxWidth + 8;
    }


    private final void drawStatsMenu( boolean color )
    {
        int ch = TextRenderer.getLineHeight( 2 ) + 4;

        int top = 15;
        int h0 = 60;
        drawPanel( top, h0, maxLabelWidth(), ch * 4, direction, ch, color );

        for ( int i = 0; i < 4; ++i )
        {
            int ci = 2;

            // Font 2 is normal. Font 3 greys out entry 0 when no target can be attacked and entry
            // 1 when the unit cannot act.
            if ( i == 0 && !focus.canAttackAny() || i == 1 && !focus.canAct() )
            {
                ci = 3;
            }

            String label = GameScreen.getText( 3, i );

            // An inert unit shows label 9 in the first entry, drawn in the normal font once it has
            // no more actions.
            if ( i == 0 && focus.inert )
            {
                if ( focus.hasNoMoreActions() )
                {
                    ci = 2;
                }
                label = GameScreen.getText( 3, 9 );
            }

            TextRenderer.drawString( ci, label, top, h0, 20 );

            h0 += ch;
        }
    }


    private void drawLevelInfo()
    {
        currentLevel.drawHand( 80, cursorMode2, currentLevel.hand, currentLevel.handCount, currentLevel.handCount, focus );
    }


    private void drawLevelPreview()
    {
        currentLevel.drawHand( 60, cursorMode2, Board.lastFound, Board.lastFound.length, Board.lastFound.length + 1, Board.pendingUnit );
    }


    private void drawTopBanner( String s )
    {
        int iw = screenWidth - 8;
        // The frame runs from y 2 down to bot, so bannerAnim is its height.
        int bot = 2 + bannerAnim;

        drawTiledFrame( 4, 2, iw, ( bannerAnim ) );

        TextRenderer.drawString( 4, s, screenWidth / 2, 17, 17 );

        int cy = 17 + ( TextRenderer.getLineHeight( 4 ) + 10 );

        //draw cards side by side
        currentLevel.advanceUnits( 4 + iw / 4, cy, bot, bannerValue );
        enemyGroup.advanceUnits( 4 + iw / 4 * 3, cy, bot, bannerValue );

        int ax = 4 + screenWidth - 8 - 15;

        // An up marker shows once scrolled past the first unit. A down marker shows while more
        // than scrollStep units remain beyond bannerValue in the larger group.
        if ( ( bannerValue ) > 0 )
        {
            GMIDlet.drawStoredImageCell( 3, ax, 14, 1, 2, 0, 0 );
        }

        if ( Math.max( currentLevel.unitCount, enemyGroup.unitCount ) - ( bannerValue ) > ( scrollStep ) )
        {
            GMIDlet.drawStoredImageCell( 3, ax, bot - ( GMIDlet.getImageHeight( 3 ) ), 1, 2, 0, 1 );
        }
    }


}
