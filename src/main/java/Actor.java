import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animovany objekt hry.
 *
 * Animace je sada animacnich uzlu (cas, posun X, Y a varianta), varianty
 * odkazuji na snimky slozene z regionu sdilenych obrazu.
 */
public class Actor {

    // sdilene obrazy snimku pro vsechny instance
    private static Image[] frameImages;
    private static byte[] frameSpans;
    private static boolean[] frameUsed;
    private static int[] frameRefs;

    /** prirazene animace */
    public short[][] animations;                // animacni data [pocet opakovani, typ, priznaky, ...]
    /** aktualne prehravana animace */
    public short[] currentAnim;
    /** okamzik animace */
    private int animPos;                   // index aktualni polozky v datech o okamziku
    /** zbyvajici snimky tohoto okamziku */
    private int frameTimer;
    /** cykly animace */
    private int loopCount;                // pocitadlo smycek animace
    /** aktualni varianta */
    public int variant;                   // tato varianta odkazuje na frameData
    /** soucasny smer pohledu */
    public int direction;                 // 0 = nahoru, 1 = vpravo, 2 = dolu, 3 = vlevo
    public int forcedDirection = -1;
    /** aktualni pozice v pixelech */
    public int posX;                      // X pozice
    public int posY;                      // Y pozice
    /** rychlost pohybu */
    public int velX;
    public int velY;
    /** zrychleni rychlosti */
    public int accelX = 0;
    public int accelY = 0;
    public int maxVelX = 200;
    public int maxVelY = 5;
    public int maxTicks = -1;
    /** pocet provedenych aktualizaci */
    public int tickCount = 0;
    /** pokud je true, postava se vykresluje */
    public boolean visible = true;
    public short baseX;
    public short baseY;
    public int speed = 100;
    public boolean playing = false;
    public int spriteIndex;
    public int userData;

    /** seznam dat o snimcích pro tuto postavu */
    public byte[][] frameData;

    public int imageOffset;

    /** priznak nulovany po kazdem vykresleni */
    private boolean flipPending = false;

    public int animIndex = -1;            // index aktualne pouzite animace (pro dispatchovani onAnimationDone), -1 pokud zadna neprobiha
    public int cloneCount = 0;            // pocet kopii spritu

    public long frameMask = -1;
    public boolean bitsLeftToRight = true;

    private static Vector pendingRefs = new Vector();

    public short gridX, gridY;
    public byte collisionFlags;

    /**
     * Tabulka regionu obrazu, 5 bajtu na region
     * (4 bajty regionu a index obrazu).
     */
    public static byte[] regionData;

    /**
     * Seznam Actoru použitý v celém kódu.
     */
    public static Actor[] sprites;
    private static int[] spriteRefs;

    /** Cache postav k vykresleni (nejvyse 120). */
    private static Actor[] cache = new Actor[120];
    private static int cacheCount;

    private static int cacheStart;

    /**
     * Nacte tabulku regionu a oznaci pouzite obrazy.
     */
    public static final void loadRegions(DataInputStream in) throws IOException {
        // Five bytes per region: 4 region bytes followed by the group's image index.
        regionData = new byte[in.readShort()*5];
        int writePos = 0;

        // precte pocet skupin
        for(int k = in.readShort(); k > 0; --k) {
            // zjisti pocet prvku
            short segCount =  in.readShort();
            // precte index obrazu skupiny
            byte  imageIndex = in.readByte();

            // precte jednotlive regiony
            for (int frag = segCount; frag > 0; --frag) {
                in.readFully(regionData, writePos, 4);
                writePos += 4;
                regionData[writePos++] = imageIndex;
                // Marks the image as used so flushRefs will load and free it. The & 255 undoes
                // byte sign extension.
                frameUsed[imageIndex & 255] = true;
            }
        }
    }

    /**
     * Must run before loadRegions, which writes into frameUsed.
     */
    public static final void initFrames(int frames) {
        frameImages = new Image[frames];
        frameUsed = new boolean[frames];
        frameRefs = new int[frames];
        frameSpans = new byte[frames];
    }

    /** Prazdny konstruktor. */
    public Actor(){}

    /** Vytvori kopii dane postavy.
     * @param source
     */
    public Actor(Actor source){
        copyFrom(source);
    }

    /**
     * Nacte index spritu, ze ktereho se postava zkopiruje, a prikazy nastavujici jeji vlastnosti.
     */
    public final void readSprite(DataInputStream in) throws IOException {

        // The reference must be flushed before copyFrom, because flushRefs is what loads
        // sprites[spriteIndex]. The & 255 keeps the index in 0..255.
        addSpriteRef(spriteIndex = in.readByte()&255);
        flushRefs();
        copyFrom(sprites[spriteIndex]);
        imageOffset = 0;
        int commandCount = in.readShort();
        while(--commandCount >= 0){
            byte command = in.readByte();
            switch (command) {
            case 0: maxTicks = in.readShort();                   break;
            case 1: baseX = in.readShort();                      break;
            case 2: baseY = in.readShort();                      break;
            case 3: accelX = in.readByte();                      break;
            case 4: accelY = in.readByte();                      break;
            case 5: visible = in.readBoolean();                  break;
            case 6: posX = in.readShort();                       break;
            case 7: posY = in.readShort();                       break;
            case 8: maxVelX = in.readByte();                     break;
            // Stored scaled by 100, e.g. 3 gives 300, matching the default of 100.
            case 9: speed = in.readByte()*100;                   break;
            case 10: maxVelY = in.readByte();                    break;
            case 11: imageOffset = in.readByte();                break;
            case 12: userData = in.readInt();                    break;
            // Needs animations, which copyFrom above has already shared.
            case 13: setAnimation(animIndex = in.readByte());    break; //nastaveni startovni animace
            // A nonzero byte forces facing left (3), zero forces facing right (1).
            case 14: forcedDirection = (in.readByte()!=0? 3: 1); break;
            }
        }
    }

    public final void readFrameData(DataInputStream in) throws IOException
    {
        if(Engine.hashMismatch10())
            return;
        in.readShort();
        in.readShort();

        // preskoci 8 bajtu
        in.readLong();

        // pocet variant snimku
        short variantCount = in.readShort();

        frameData    = new byte[variantCount][];
        for(int i = 0; i < variantCount; ++i) {

            // Each variant is a 5-byte header plus 4 bytes per part: x offset, y offset, then a
            // 2-byte region index. Byte 0 holds the rotation type in its low 2 bits, and bytes 1
            // to 4 are the left, top, right and bottom bounds. Three parts give 17 bytes.
            byte[] fData = new byte[5 +(in.readShort()*4)];

            // nacte data varianty
            in.readFully(fData);

            frameData[i] = fData;
        }

        // precte animace
        short[] animData;
        animations = new short[in.readShort()][];

        short segCount;

        for(int i = 0; i < animations.length; ++i) {

            //precte pocet segmentu animace
            segCount = in.readShort();
            // typ animace
            byte animType = in.readByte();

            // Six header shorts: [0] repeat count, [1] type, [2] completion flags. Type 4 stores 2
            // shorts per node, other types 4. For example, 3 nodes of type 0 give 18 shorts.
            animData = new short[6 +(segCount*(animType == 4? 2: 4))];
            animData[1] = animType;
            // pocet opakovani
            animData[0] = in.readByte();
            // priznaky pri dokonceni
            animData[2] = in.readByte();

            for (int l = 6; l < animData.length; ++l)
                animData[l] = in.readShort();

            animData[3] = 32767;

            // ulozi animaci
            animations[i] = animData;
        }
    }

    /**
     * Spusti aktualizaci a vykreslovani postavy.
     */
    public final void play() {
        playing  = true;
        tickCount   = 0; //reset poctu vykreslovacich cyklu
    }

    /**
     * Zastavi aktualizaci a vykreslovani postavy.
     */
    public final void stop() {
        playing = false;
    }

    /**
     * Vykresli postavu posunutou o (dx, dy). Vzdy vraci false.
     */
    public boolean drawFrame(int dx, int dy) {

        if (!playing || !visible) {
            return false;
        }

        // vypocita skutecnou (screen) pozici
        int screenX = dx+posX, screenY = dy+posY;
        direction = computeDirection();
        int rotationType;
        byte[] frameDataBlock;

        //aplikuje transformace na snimek
        int transform = Sprite.TRANS_NONE;

        // Only the low 2 bits are kept, so rotationType is always 0 to 3 here.
        rotationType = (frameDataBlock = frameData[variant])[0] & 3;

        switch (direction) {
        case 0: break;
        case 1:
            if (rotationType == 4) transform = 270;
            break;
        case 2:
            if (rotationType == 3) transform = Sprite.TRANS_MIRROR_ROT180;
            else
                if (rotationType == 4) transform = 180;
            break;
        case 3:
            if (rotationType == 2) transform = Sprite.TRANS_MIRROR;
            else
                if (rotationType == 4) transform = 90;
        }

        // index do tabulky regionu
        int index;
        // With bitsLeftToRight the first part is tested against the highest bit (part count minus
        // one), otherwise against bit 0. For 3 parts the mask starts at 4, then 2, then 1. A
        // frameMask of -1 draws every part.
        long mask = bitsLeftToRight? 1L << ((frameDataBlock.length-5) >> 2)-1: 1;

        for (int frameIndex= 5; frameIndex < frameDataBlock.length; ) {

            // A skipped part must still advance the index by 4 and shift the mask, or later parts
            // would be tested against the wrong bit.
            if (frameMask != -1 && (frameMask & mask) == 0) {
                frameIndex += 4;
                if (bitsLeftToRight)
                    mask >>= 1;
                else
                    mask <<= 1;

                continue;
            }
            if (bitsLeftToRight)
                mask >>= 1;
            else
                mask <<= 1;

            // offsets (x, y)
            dx = frameDataBlock[frameIndex++];
            dy = frameDataBlock[frameIndex++];

            // index regionu; nejvyssi bit prepina zrcadleni
            int regionIndex;
            // The region index is a big-endian 16-bit value whose top bit toggles the mirror. The
            // toggle of transform also stays in effect for the remaining parts of this frame.
            if(((regionIndex = (frameDataBlock[frameIndex++] & 255) << 8 | (frameDataBlock[frameIndex++] & 255)) & 32768) != 0){
                    regionIndex &= 32767;
                    transform = transform == Sprite.TRANS_MIRROR? Sprite.TRANS_NONE: Sprite.TRANS_MIRROR;
            }

            index = regionIndex*5;

            //region (data) X, region (data) Y, width, height;
            int regionX = regionData[index++] & 255,
            regionY = regionData[index++] & 255;
            byte width  = regionData[index++], height = regionData[index++];

            // index obrazu
            index = regionData[index] & 255;
            // The low 7 bits of frameSpans give the number of images in the group. imageOffset
            // picks an alternate image only if it is below that count, otherwise the base image is
            // used. For span 3, offset 2 draws image x+2, and offset 5 draws image x.
            int offset = imageOffset < (frameSpans[index] & 127)? imageOffset: 0;

            Image image = frameImages[index+offset];

            // zrcadleni offsetu podle smeru
            if (rotationType == 2 || rotationType == 4 || rotationType == 8)
                switch (direction) {
                // Mirrors the part offset about its own size, e.g. offset 4 with width 10 becomes
                // -14.
                case 2: dy = -dy - height; break;
                case 3: dx = -dx - width; if(flipPending){
                    }
                    break;
            }

            Canvas2.screenGraphics.drawRegion(image, regionX, regionY, width, height, transform, screenX+dx, screenY+dy, Graphics.TOP | Graphics.LEFT);
        }
        flipPending = false; //reset

        return false;

    } // konec metody

    /**
     * A forced direction overrides and is stored. Otherwise the result is only returned, and
     * drawFrame stores it. With zero velocity the previous direction is kept if it lies on the
     * axis, else it falls back to 3 or 0. For type 4 a tie favours the vertical axis.
     */
    public final int computeDirection() {
        // vypocte smer
        if (forcedDirection >= 0){
            return direction = forcedDirection;
        } else {
        int dir = direction;
            // typ otaceni ulozeny v poslednich 2 bitech varianty
            switch (frameData[variant][0] & 3) {
            // vodorovne
            case 2:
                if (velX != 0)
                    dir = velX >= 0? 1: 3;
                else
                    if (dir != 1 && dir != 3)
                        dir = 3;

                break;
                // svisle
            case 3:
                if (velY != 0)
                    dir = velY >= 0? 2: 0;
                else
                    if (dir != 2 && dir != 0)
                        dir = 0;

                break;
                // oba smery
            case 4:
                if (Math.abs(velY) >= Math.abs(velX)) {
                    if (velY != 0)
                        dir = velY >= 0? 2: 0;
                } else {
                    if (velX != 0)
                        dir = velX >= 0? 1: 3;
                }

                break;
        }

        return dir;
        }
    }

    /**
     * Posune animaci a pozici postavy o jeden krok.
     */
    public void update() {

        if (!playing)
            return;

        // The animation runs before the move, so a velocity set by a node applies in the same
        // update.
        advanceAnimation();
        posX += velX;
        posY += velY;

        /*pocita mrizku */
        gridX = toGridX(posX, posY);
        gridY = toGridY(posX, posY);
        ++tickCount; //zvysi pocet cyklu


        // vypne sebe sama
        if (maxTicks > 0 && tickCount > maxTicks) {
            visible = false;
            stop();
        }

    } // konec metody

    /**
     * Spusti animaci s danym indexem.
     */
    public final void setAnimation(int index) {
        currentAnim = animations[index];
        // Starting at 6 skips the header. A timer of 0 makes the next advance read the first node
        // at once.
        animPos = 6;
        loopCount = 0;
        frameTimer = 0;
        animIndex = index;
    }

    /**
     * Nastavi variantu podle daneho uzlu animace, pokud animace varianty meni.
     */
    public final void selectVariant(int anim, int node) {
        short[] animation;

        if (((animation = animations[anim])[1] & 16) > 0 || animation[1] == 4) {
            // The variant is the node's last short, at offset +3 for four-short nodes and +1 for
            // type 4. Only the low 12 bits are used, giving 0 to 4095.
            int index = animation[1] != 4? 3 + (node*4): 1 + (node*2);
            variant = animation[6 + index] & 4095;
        }
    }

    /**
     * Vraci poradi aktualniho uzlu animace.
     * Animaci, ktera nemeni variantu, se vzdy vrati hodnota 0.
     */
    public final int getNodeNumber() {

        if ((currentAnim[1] & 16) <= 0 && currentAnim[1] != 4)
            return 0;

        // Returns a 1-based node number once animPos has moved past the node. For a type with flag
        // 16, after the first node animPos is 10, giving 1+(10-9)/4 = 1.
        return currentAnim[1] != 4?
            1 + ((animPos - 6 - 3) / 4): 1 + ((animPos - 6 - 1) / 2);
    }

    /**
     * Posune animaci; po posledni smycce animaci ukonci a provede akce dle jejich priznaku.
     */
    public final void advanceAnimation() {
        short[] animation = currentAnim;
        // Kept because animIndex is set to -1 before onAnimationDone is called, and the callback
        // needs the finished index.
        int index = animIndex;
        if (animation == null || animPos <= 0)
            return;

        // zpracuje vsechny uzly, jejichz cas vyprsel
        for (;--frameTimer == -1;) {
            if (animPos == animation.length) {
                // A repeat count of 0 or less loops forever.
                if (++loopCount >= animation[0] && animation[0] > 0) {
                    // zruseni animace
                    animPos = 0;
                    currentAnim = null;
                    animIndex = -1;
                    if ((animation[2] & 2) > 0) {//skryti po dokonceni
                        visible = false;
                    }

                    if ((animation[2] & 4) > 0) {//zastaveni updatu!
                        stop();
                    }

                    if ((animation[2] & 8) > 0) {//oznameni o dokonceni
                        Engine.instance.onAnimationDone(this, index);
                    }

                    return;
                } else {
                    // dalsi smycka
                    animPos = 6;
                    // Types 2 and 3 leave the timer at -1, so the next decrement misses -1 and no
                    // further node is read. Other types reset it so the first node is read in this
                    // same update.
                    if ((!(animation[1] == 2) && animation[1] != 3)) {
                        frameTimer = 0;
                    }
                    continue;

                }

            } else {
                frameTimer = animation[animPos++];

                // posun uzlu
                int moveX = 0, moveY = 0;
                if (animation[1] != 4) {
                    moveX = animation[animPos++];
                    moveY = animation[animPos++];
                }

                // uzel nastavuje variantu
                if ((animation[1] & 16) > 0 || animation[1] == 4) {
                    variant = animation[animPos++];
                    variant = variant & 4095;
                } else {
                    // the node's fourth short, its unused variant
                    animPos++;
                }

                // "zrcadlo"
                if (((frameData[variant][0] & 3) == 2) && (computeDirection() == 3))
                    moveX = -moveX;

                // 0 = nastavi rychlost, 1 = pricte k rychlosti
                switch (animation[1] & 15) {
                case 0: velX = moveX; velY = moveY; break;
                case 1: velX += moveX; velY += moveY; break;
                }
            }
        }

    } // end metody

    /**
     * Nastavi rychlost s omezenim na maximalni hodnoty.
     */
    public final void setVelocity(int vx, int vy) {
        // X is clamped to plus or minus maxVelX. Y is clamped to 0..maxVelY and is never negative,
        // e.g. with maxVelY 5, -3 becomes 0 and 9 becomes 5.
        velX = vx;
        if (velX > maxVelX) {
            velX = maxVelX;
        } else {
            if (velX < -maxVelX) {
                velX = -maxVelX;
            }
        }

        velY = vy;
        if (velY > maxVelY) {
            velY = maxVelY;
        }else {
            if (velY < 0) {
                velY = 0;
            }
        }
    }

    //--- rozhrani fyzicke kolize ---

    /**
     * Vraci levou hranici aktualni varianty (zrcadlenou podle smeru).
     */
    public final int getLeftOffset() {
        if(Engine.hashMismatch17())
            return 0;
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }

        // Facing left swaps and negates the bounds: left 2 and right 10 become -10 and -2.
        return (forcedDirection != -1? forcedDirection: direction) == 3?
            -frameData[variant][3]: frameData[variant][1];
    }

    /**
     * Vraci horni hranici aktualni varianty.
     */
    public final int getTopOffset() {
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        return frameData[variant][2];
    }

    /**
     * Vraci pravou hranici aktualni varianty (zrcadlenou podle smeru).
     */
    public final int getRightOffset() {

        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }

        return (forcedDirection != -1? forcedDirection: direction) == 3?
            -frameData[variant][1]: frameData[variant][3];
    }

    /**
     * Vraci dolni hranici aktualni varianty.
     */
    public final int getBottomOffset() {
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }

        return frameData[variant][4];
    }

    //--- konec "rozhrani" ---

    /*
     * statické metody pro správu zdrojů
     *
     * ============================================================================================
     */
    public static final void initSprites(int count) {
        sprites = new Actor[count];
        spriteRefs = new int[count];
    }

    /**
     * frameData and animations are shared by reference with the source. The copy count is kept on
     * the template, so the third copy gets 3. Direction, variant and the current animation are not
     * copied.
     */
    public final void copyFrom(Actor source){

        spriteIndex = (source.spriteIndex);
        if (spriteIndex < 0 || spriteIndex >= sprites.length)
            throw new IllegalArgumentException("ERROR: sprite index " + spriteIndex + " nenalezen");

        imageOffset = source.imageOffset;

        // shodne hodnoty pro sdilene snimky
        frameData = source.frameData;
        visible = source.visible;
        playing = source.playing;

        posX = source.posX;
        posY = source.posY;
        velX = source.velX;
        velY = source.velY;
        baseX = source.baseX;
        baseY = source.baseY;
        accelX = source.accelX;
        accelY = source.accelY;
        maxVelX = source.maxVelX;
        maxVelY = source.maxVelY;
        speed = source.speed;
        maxTicks = source.maxTicks;

        //pocita kopie
        Actor actor = sprites[spriteIndex];
        ++actor.cloneCount;
        cloneCount = actor.cloneCount;

        // sdilene animace
        animations = source.animations;
    }

    /**
     * Vykresli vsechny postavy v poli.
     */
    public static final void drawAll(Actor[] actors, int dx, int dy) {
     for(int i = actors.length-1; i >=0 ; --i){
         actors[i].drawFrame(dx, dy);
        }
    }

    public static final void updateAll(Actor[] actors){
        for(int i = actors.length-1; i >=0 ; --i)
            actors[i].update();
    }

    private void loadFromStream(int index) throws IOException {
        spriteIndex = index;
        readFrameData(new DataInputStream(new SpriteDataStream(index)));
    }

    public static final void addSpriteRef(int index) {
        pendingRefs.addElement(new Integer(index));
    }

    public static final void releaseSpriteRef(int index) {
        pendingRefs.addElement(new Integer(-index-1));
    }

    /**
     * Pricte delta k poctu odkazu na obrazy vsech variant.
     */
    private void adjustFrameRefs(int delta) {
        for (int variantIndex = 0; variantIndex < frameData.length; ++variantIndex)
            // opravit odkaz na snimek :)
            adjustFrameRef(variantIndex, delta);
    }

    private void adjustFrameRef(int variantIndex, int delta) {
        byte[] variantData = frameData[variantIndex];
        int region;
        for (int index = 5; index < variantData.length;) {
            // Skips the x and y offsets. The & 127 drops the mirror bit, and byte 4 of the region
            // entry is its image index.
            index += 2;
            // index regionu bez priznaku zrcadleni
            region = (variantData[index++] & 127) << 8 | (variantData[index++] & 255);
            // index obrazu regionu
            region = regionData[5*region+4 ] & 255;
            frameRefs[region] += delta;
        }
    }

    /**
     * A release is queued as -i-1 so that sprite 0 differs from a release, e.g. release 0 is -1
     * and release 5 is -6. Entries are applied in queue order. The first reference loads the
     * sprite and counts its images, and the last release uncounts them.
     */
    public static final void flushRefs(){
        int frameCount = frameRefs.length;
        // zpracuje cekajici zmeny odkazu na sprity
        int i;
        for (i = 0; i < pendingRefs.size(); ++i) {
            int adjust;
            if ((adjust = ((Integer)pendingRefs.elementAt(i)).intValue()) < 0){
                if (--spriteRefs[-(adjust + 1)] == 0)
                    sprites[-(adjust + 1)].adjustFrameRefs(-1);
            }
            else
                if (++spriteRefs[adjust] == 1) {

                    // nacte sprite
                    sprites[adjust] = new Actor();
                    try {
                        sprites[adjust].loadFromStream(adjust);
                    } catch (IOException e) {}
                    sprites[adjust].adjustFrameRefs(1);
                }
        }

        // uvolni sprity bez odkazu
        for (i = 0; i < spriteRefs.length; ++i)
            if (spriteRefs[i] <= 0) {
                sprites[i] = null;
                spriteRefs[i] = 0;
            }

        pendingRefs.removeAllElements();
        // uvolni obrazy bez odkazu
        for (i = 0; i < frameCount; ++i)
            if (frameUsed[i] && frameRefs[i] == 0 && frameImages[i] != null) {

                // Freeing clears the whole group of images that start at this index, as given by
                // frameSpans.
                int frameIndex = i;
                int j = frameSpans[frameIndex]&127;
                // uvolni (smazi)
                frameSpans[frameIndex] = 0;
                frameImages[frameIndex] = null;
                for (int l = 0; l < j; ++l)
                    frameImages[frameIndex+l] = null;
            }

        Class javaClass = GMIDlet.instance.getClass();

        // nacte chybejici obrazy, na ktere jsou odkazy
        for (i = 0; i < frameCount; ++i) {
            // Only images that some region uses and that still have references are loaded.
            if (frameUsed[i] && frameRefs[i] > 0 && frameImages[i] == null)
                try {
                    DataInputStream in = new DataInputStream(javaClass.getResourceAsStream("/s" + i));
                    GMIDlet.readImageFrames(in, frameImages, frameSpans, i, -1, true);
                    in.close();
                }catch (IOException e) {}
        }
    }

    /**
     * Moves to the cell's reference point, 13 pixels below its grid origin.
     */
    public final void snapToGrid() {
        // prepocita pozici na bunku mrizky
        short mx = toGridX(posX, posY), my = toGridY(posX, posY);
        posX = Engine.gridOriginX + (26*(my-mx));
        posY = Engine.gridOriginY + (13*(my+mx)) + 13;
    }

    /**
     * Isometric mapping with 52x26 tiles relative to gridOriginX and gridOriginY. Relative (52, 26) gives
     * cell (0, 2), which maps back to (52, 39). Division truncates toward zero, so negative
     * offsets round toward zero, not down.
     */
    public static final short toGridX(int x, int y) {
        // dat pozor, jestli nedojde k pretekuti
        return (short)((52*(((x)-(Engine.gridOriginX)))
                +(104*((-(y))+(Engine.gridOriginY))))
                /(-52*52));
    }

    public static final short toGridY(int x, int y) {
        // dat pozor, jestli nedojde k pretekuti
        return (short)((26*((2*(x))-(2*(Engine.gridOriginX))) + (52*((2*(y))-(2*(Engine.gridOriginY)))))/(52*52));
    }

    public static final int gridToScreenX(int mx, int my) {
        return Engine.gridOriginX + (26*(my-mx));
    }

    public static final int gridToScreenY(int mx, int my) {
        return Engine.gridOriginY + (13*(mx+my)) + 13;
    }

    public final boolean sameGridCell(Actor other) {
        if(Engine.hashMismatch17())
            return false;
        return gridX == other.gridX && gridY == other.gridY;
    }

    //--- rozhrani cacheovani ---------------------------

    // Vyprazdni cache
    public static final void resetCache() {
        cacheCount = 0;
        cacheStart = 0;
    }

    /** Zjisti, zda je postava uvnitr obdelniku se stredem (centerX, centerY);
     * pokud ano, prida ji do cache a vrati true.
     * @param centerX x
     * @param centerY y
     * @param halfWidth polovicni sirka obdelniku
     * @param halfHeight polovicni vyska obdelniku
     */
    public final boolean cacheIfWithin(int centerX, int centerY, int halfWidth, int halfHeight) {
        // je uvnitr ctyrhranu?
        if (posX > (centerX-halfWidth) && posX < (centerX+halfWidth) && posY > (centerY-(halfHeight)) && posY < (centerY-(-(halfHeight)))) {
            // tak jo - dat do seznamu objekty k prekresleni
            addToCache(this);
            return true;
        }
        return false;
    }

    public static final void addToCache(Actor actor) {
        // Once 120 entries are cached, further actors are silently ignored.
        if (cacheCount < cache.length) {
            cache[cacheCount++] = actor;
        }
    }

    //--- rozhrani vykreslovani -------------------------

    // seradi cache od daneho indexu podle Y
    public static final void sortCacheFrom(int start) {
        // cacheStart bounds the searches of addUniqueToCache, hasCachedAt and findCachedAt.
        // drawCache still draws from 0.
        cacheStart = start;
        quickSort(cache, start, cacheCount - 1);
    }

    /**
     * Vykresli vsechny postavy v cache posunute o (dx, dy).
     */
    public static final void drawCache(int dx, int dy) {
        for (int k = 0; k < cacheCount; k++) {
            cache[k].drawFrame(dx, dy);
        }
    }

    public static final void updateCache() {
        for (int i = 0; i < cacheCount; i++)
            cache[i].update();
    }

    /**
     * Prida postavu do cache, pokud v ni od cacheStart neni zadna postava na stejne bunce mrizky.
     */
    public static final void addUniqueToCache(Actor actor){

        int startIndex = cacheStart;
        for(; startIndex < cacheCount; ++startIndex){
            if(cache[startIndex].sameGridCell(actor))
                return;
        }

        addToCache(actor);
    }

    public static final boolean hasCachedAt(short x, short y, int type){
        int startIndex = cacheStart;
        for(; startIndex < cacheCount; ++startIndex)
            if((cache[startIndex].collisionFlags & type) != 0 && x == cache[startIndex].gridX && y == cache[startIndex].gridY)
                return true;
        return false;
    }

    public static final Actor findCachedAt(short x, short y, int type){
        int startIndex = cacheStart;
        for(; startIndex < cacheCount; ++startIndex)
            if((cache[startIndex].collisionFlags & type) != 0 && x == cache[startIndex].gridX && y == cache[startIndex].gridY)
                return cache[startIndex];
        return null;
    }

    //------------------------------------------------------------

    /**
     * Quicksort postav podle Y.
     */
    public static final void quickSort(Actor[] list, int l, int r) {
        if (r > l) {
            int j = partition(list, l, r);
            quickSort(list, l, j - 1);
            quickSort(list, j + 1, r);
        }
    }

    /**
     * Podminka razeni: vraci true, pokud Y postavy a je vetsi nebo rovno Y postavy b.
     */
    public static final boolean isAbove(Actor a, Actor b) {
        return (a.posY >= b.posY);
    }

    public static final int partition(Actor[] list, int l, int r){
        Actor pivot = list[r];
        int i = l - 1;

        for (int j = r;;) {

            while (true) {
                ++i;
                // The i != r and j != l checks keep the scans inside the range.
                if (isAbove(pivot, list[i]) && i != r) continue;
                break;
            }

            while (true) {
                --j;
                if (!isAbove(pivot, list[j]) && j != l) continue;
                break;
            }

            // kontroluje prvek j
            if (i >= j) {
                swap(list, i, r);
                return i;
            } else swap(list, i, j);
        }
    }

    public static final void swap(Actor[] list, int x, int y){
        Actor t = list[x];
        list[x] = list[y];
        list[y] = t;

    }
    private static int directionOf(int dx, int dy) {
        if (dx == 0 && dy == 0) return -1;
        int ux = Math.abs(dx), uy = Math.abs(dy);
        // vyrazne mensi slozku povazuje za nulovou
        if (ux < (uy>>1)) dx = 0;
        if (uy < (ux>>1)) dy = 0;
        if (dx > 0) {
            return dy < 0? 1: 0;
        } else {
            return dy > 0? 3: 2;
        }
    }

    /**
     * Podle smeru (dx, dy) nastavi forcedDirection a animaci odvozenou od baseAnim.
     */
    public final void faceToward(int dx, int dy, int baseAnim) {
        int newAnim;
        int newForced;

        // Directions 0 and 1 map to baseAnim+dir, 2 maps to +1 and 3 maps to +0. A zero vector
        // uses baseAnim+1, facing left.
        int dir = directionOf(dx, dy);
        if (dir == -1) {
            newAnim = baseAnim+1;
            newForced = 3;
        } else if (dir < 2) {
            newAnim = baseAnim+dir;
            newForced = 3;
        } else {
            newAnim = baseAnim+3-dir;
            newForced = 1;
        }

        // Restarts only on a change, so repeated calls keep the running animation. The update
        // reads the first node at once but also moves the actor and counts a tick.
        if (forcedDirection != newForced || animIndex != newAnim) {
            forcedDirection = newForced;
            setAnimation(newAnim);
            update(); // provede zmenu
        }
    }

}
