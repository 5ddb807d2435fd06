import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends Canvas implements Runnable {
    public static Graphics graphics;
    private GameScreen controller;
    private boolean active;
    public static int screenHeight;
    public static int centerX;
    private int keyState;
    public boolean completed;
    private boolean selecting;
    public boolean enabled;
    private static int pendingIndex;
    public static Board currentLevel;
    public static Board enemyGroup;
    public static Unit enemySprite;
    public static Actor cursor;
    private static int[] stats;
    private int messageY;
    private int total3;
    private boolean hitByThief;
    public static int status;
    private UnitInfo[] availableDeck;
    private int deckSize;
    private UnitInfo drawnCard;
    private boolean started;
    private int rowActionsRemaining;
    private int discardCount;
    private int discardedThisTurn;
    private boolean canDiscard;
    private int selectedHandIndex;
    private int handScroll;
    private static int curRowIdx;
    private short selectedRow;
    private short selectedCol;
    private Actor consoleLeft;
    private Actor consoleRight;
    private int delayA;
    private int speed;
    private int delayB;
    private int introFrames;
    private int acceleration;
    private int driftStep;
    private int driftDivisor;
    private Board swapScene;
    private static String[] encodedStrings;
    private static byte[] resourceData;
    private int decodedCount = 0;
    private int time;
    private long splashDuration;
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image hotImage;
    private byte formatVersion = 2;
    private final byte[] sbox = new byte[256];
    private int rc4I;
    private int rc4J;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long processedBits;
    private int bufferLength;
    private byte[] block;
    private int[] schedule;
    private static int startupStage;
    private static long expectedHash3 = -516222615;
    private static int expectedHash10 = -77340701;
    private static long expectedHash17 = -128478028;

    private void updateCursor2() {
        // Only one key bit is handled per call, in this order; row and column wrap within 0..3.
        if ((this.keyState & 8) != 0) {
            this.selectedRow--;
            if (this.selectedRow < 0) {
                this.selectedRow = 3;
            }
        } else if ((this.keyState & 4) != 0) {
            this.selectedRow++;
            if (this.selectedRow >= 4) {
                this.selectedRow = 0;
            }
        } else if ((this.keyState & 1) != 0) {
            this.selectedCol--;
            if (this.selectedCol < 0) {
                this.selectedCol = 3;
            }
        } else if ((this.keyState & 2) != 0) {
            this.selectedCol++;
            if (this.selectedCol >= 4) {
                this.selectedCol = 0;
            }
        } else if ((this.keyState & 16) != 0) {
            if (!this.selecting) {
                this.handleFire();
            } else if (GameScreen.resumeMode) {
                this.messageY = screenHeight - 20;
                // Looks up with 2 when curRowIdx is above 2, otherwise 1; the id is added locally
                // and sent with command 32.
                byte unitId = UnitInfo.findUnit(0, curRowIdx > 2 ? 2 : 1).typeId;
                currentLevel.addCard(unitId, true);
                this.sendCommand(new byte[]{unitId}, 32);
            } else {
                this.goBack();
            }
        } else if ((this.keyState & 32) != 0 && GameScreen.resumeMode && !this.selecting) {
            this.goBack();
        }
    }

    private void resetIntro() {
        // delayA holds the marker position in 1/64 pixels, so shifting by 6 starts it at centerX.
        this.delayA = centerX << 6;
        this.delayB = 0;
        this.introFrames = 0;
        this.driftStep = 93;
        this.driftDivisor = 85;
        this.consoleLeft.setAnimation(1);
        this.consoleLeft.update();
    }

    private void drawIntro() {
        int middleY = screenHeight / 2;
        int markerX = this.delayA >> 6;
        this.controller.scrollPattern();
        if (this.introFrames < 100) {
            graphics.setColor(0);
            graphics.fillRect(centerX - 100, middleY + 25, 200, 20);
            Unit.progressBar(48, centerX + 50, middleY + 50, 24, 100 - this.introFrames, 100);
        }
        if (this.introFrames < 100) {
            this.consoleRight.drawFrame(markerX, middleY + 34);
        } else {
            Unit.deathEffect.drawFrame(centerX, middleY);
        }
        this.consoleLeft.drawFrame(centerX, middleY);
    }

    private void updateIntro() {
        int random = randomInt(4);
        this.speed += this.acceleration;
        this.delayA += this.speed;
        // Each key press resets delayB, so drift is skipped on the first frame after a press and
        // afterwards pushes speed further in its current direction.
        if (this.delayB++ > 0) {
            int drift = this.driftStep * ((random & 4) != 0 ? this.introFrames / this.driftDivisor : 1);
            if (this.speed > 0) {
                this.speed += drift;
            } else {
                this.speed -= drift;
            }
        }
        // Caps speed at 210/64, about 3.3 pixels per frame, in either direction.
        if (this.speed > 210) {
            this.speed = 210;
        }
        if (this.speed < -210) {
            this.speed = -210;
        }
        this.introFrames++;
        // Frame 100 decides the result: within 33 pixels of centre succeeds, anything else goes to
        // state 31.
        if (this.introFrames == 100) {
            if (this.isOnTarget()) {
                this.consoleLeft.setAnimation(2);
                ((Actor) Unit.deathEffect).offsetX = 0;
                ((Actor) Unit.deathEffect).offsetY = 0;
                Unit.deathEffect.visible = true;
                Unit.deathEffect.setAnimation(0);
            } else {
                this.setState(31);
            }
        } else if (this.introFrames < 100) {
            if (this.isOnTarget()) {
                if (this.consoleRight.currentAnimation == 1) {
                    this.consoleRight.setAnimation(0);
                    this.consoleLeft.setAnimation(1);
                }
            } else if (this.consoleRight.currentAnimation == 0) {
                this.consoleRight.setAnimation(1);
                this.consoleLeft.setAnimation(0);
            }
            int minX = centerX - 100;
            int maxX = centerX + 100;
            int markerX = this.delayA >> 6;
            // Leaving the 200-pixel track before frame 100 ends the run early.
            if (markerX < minX || markerX > maxX) {
                this.setState(31);
            }
        }
        this.consoleRight.update();
        this.consoleLeft.update();
        Unit.deathEffect.update();
    }

    private boolean isOnTarget() {
        int n = centerX - 33;
        int n2 = centerX + 33;
        int n3 = this.delayA >> 6;
        // An inclusive 67-pixel window around centerX.
        return n3 >= n && n3 <= n2;
    }

    private void updateScrollSpeed() {
        if ((this.keyState & 8) != 0) {
            int previous = this.acceleration;
            // Example: at speed 80, each press changes acceleration by 1 + 80/8 = 11.
            this.acceleration -= 1 + Math.abs(this.speed) / 8;
            // Once pressing against the motion carries speed past zero, the marker restarts at a
            // fixed 55 in the new direction with no acceleration.
            if (previous > 0 && this.speed <= 0) {
                this.acceleration = 0;
                this.speed = -55;
            } else {
                this.speed += this.acceleration;
            }
            this.delayB = 0;
        } else if ((this.keyState & 4) != 0) {
            int previous = this.acceleration;
            this.acceleration += 1 + Math.abs(this.speed) / 8;
            if (previous < 0 && this.speed >= 0) {
                this.acceleration = 0;
                this.speed = 55;
            } else {
                this.speed += this.acceleration;
            }
            this.delayB = 0;
        }
    }

    private void swapSceneData() {
        enemyGroup.setCards(currentLevel.getCards());
        currentLevel.refresh();
        enemyGroup.refresh();
    }

    private void swapScenes() {
        // swapScene is only a temporary for the exchange; the opponent flags then follow the new
        // roles.
        this.swapScene = currentLevel;
        currentLevel = enemyGroup;
        enemyGroup = this.swapScene;
        currentLevel.setOpponent(false);
        enemyGroup.setOpponent(true);
    }

    private final void saveState() {
        try {
            ByteArrayOutputStream arrayo = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(arrayo);
            // loadState reads these in the same order: started, deck size as a short, one type id
            // per card, completed, canDiscard, then the cards.
            stream.writeBoolean(this.started);
            if (this.availableDeck == null) {
                this.initDefaultItems();
            }
            stream.writeShort(this.deckSize);
            for (int j = 0; j < this.deckSize; j++) {
                stream.writeByte(this.availableDeck[j].typeId);
            }
            stream.writeBoolean(this.completed);
            stream.writeBoolean(this.canDiscard);
            currentLevel.saveCards(stream);
            arrayo.close();
            stream.close();
            GameScreen.currentData = arrayo.toByteArray();
            // The cards-only copy is refreshed while not finished and pendingAction has reached
            // cachedCount, or always at the last level.
            if ((!GameScreen.finished && GameScreen.cachedCount <= GameEventHandler.pendingAction) || GameEventHandler.pendingAction == GameScreen.levelCount - 1) {
                GameScreen.cachedCount = GameEventHandler.pendingAction;
                arrayo = new ByteArrayOutputStream();
                stream = new DataOutputStream(arrayo);
                currentLevel.saveCards(stream);
                arrayo.close();
                stream.close();
                GameScreen.cachedData = arrayo.toByteArray();
            }
            // A completed game keeps currentData as savedData and, in resume mode, drops the
            // mid-game snapshot. Otherwise both boards, counters and cursor go into pendingData.
            if (this.completed) {
                GameScreen.savedData = GameScreen.currentData;
                if (GameScreen.resumeMode) {
                    GameScreen.pendingData = null;
                }
            } else {
                arrayo = new ByteArrayOutputStream();
                stream = new DataOutputStream(arrayo);
                currentLevel.saveState(stream);
                enemyGroup.saveState(stream);
                stream.writeInt(this.total3);
                for (int j = 0; j < stats.length; j++) {
                    stream.writeInt(stats[j]);
                }
                stream.writeInt(Engine.cursor.offsetX);
                stream.writeInt(Engine.cursor.offsetY);
                arrayo.close();
                stream.close();
                GameScreen.pendingData = arrayo.toByteArray();
            }
        } catch (Exception ex) {
        }
    }

    private final void loadState() throws IOException {
        this.hitByThief = false;
        // Outside resume mode, cached cards take priority, and the deck and flags are not
        // restored.
        if (!GameScreen.resumeMode && GameScreen.cachedData != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameScreen.cachedData));
            currentLevel.loadCards(stream, true);
            stream.close();
            return;
        }
        if (GameScreen.currentData != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameScreen.currentData));
            this.started = stream.readBoolean();
            this.deckSize = stream.readShort();
            if (this.availableDeck == null) {
                // Fixed at 30 entries; a stored deckSize above 30 makes the loop throw.
                this.availableDeck = new UnitInfo[30];
            }
            for (int j = 0; j < this.deckSize; j++) {
                this.availableDeck[j] = UnitInfo.getUnit(stream.readByte());
            }
            boolean wasCompleted = stream.readBoolean();
            this.hitByThief = !wasCompleted;
            if (!GameScreen.flagCleared) {
                currentLevel.deck.removeAllElements();
            }
            this.canDiscard = stream.readBoolean();
            currentLevel.loadCards(stream, true);
            stream.close();
            if (GameScreen.resumeMode && !wasCompleted) {
                // An unfinished game in resume mode needs pendingData here, read in the order
                // saveState wrote it.
                stream = new DataInputStream(new ByteArrayInputStream(GameScreen.pendingData));
                currentLevel.loadState(stream);
                enemyGroup.loadState(stream);
                this.total3 = stream.readInt();
                int load = 0;
                while (load < stats.length) {
                    stats[load] = stream.readInt();
                    ++load;
                }
                Engine.cursor.offsetX = stream.readInt();
                Engine.cursor.offsetY = stream.readInt();
                Engine.pendingIndex = -1;
                stream.close();
            }
            return;
        }
        // With no saved data, a game outside resume mode starts with card 7.
        if (!GameScreen.resumeMode) {
            currentLevel.addCard((byte) 7, true);
        }
    }

    // RC4 key schedule
    private void initCipher(final byte[] key) {
        for (int i = 0; i < 256; ++i) {
            this.sbox[i] = (byte) i;
        }
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            // The mask keeps the index in 0..255 although sbox bytes are signed. The key must be
            // non-empty, or j % key.length divides by zero.
            n = (n + this.sbox[j] + key[j % key.length]) & 0xFF;
            final byte b = this.sbox[j];
            this.sbox[j] = this.sbox[n];
            this.sbox[n] = b;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        // Bytes are folded from last to first, and bytes above 127 enter sign-extended. getBytes
        // uses the platform default encoding, so non-ASCII text can hash differently across
        // devices.
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long getTime() {
        if (startupStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(final Class type, String name) {
        if (startupStage >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            // Class.getResourceAsStream resolves a relative name against the class's package, here
            // java.lang; the leading slash makes it absolute.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(final String text) {
        final char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int counter = (char) 0;
        for (int j = 0; j < chars.length; ++j) {
            // Subtracts 1 from each char, then XORs it with its position, so the result depends on
            // where the char sits.
            chars[j] = (char) (chars[j] - 1 ^ counter++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to input
    private void crypt(final byte[] input, int inputOffset, final byte[] output, final int outputOffset, final int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        for (int n = 0; n < length; ++n) {
            i = i + 1 & 0xFF;
            j = j + this.sbox[i] & 0xFF;

            byte swap = this.sbox[i];
            this.sbox[i] = this.sbox[j];
            this.sbox[j] = swap;
            output[outputOffset + n] = (byte) (input[inputOffset + n] ^ this.sbox[this.sbox[i] + this.sbox[j] & 0xFF]);
        }

        // Storing the indices back lets consecutive calls continue one keystream; initCipher
        // restarts it.
        this.rc4I = i;
        this.rc4J = j;
    }

    // SHA-1 initial state
    private final void resetDigest() {
        this.h0 = 0x67452301;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 0x10325476;
        this.h4 = 0;
        this.processedBits = 0L;
        this.bufferLength = 0;
        // Standard SHA-1 start value 0xC3D2E1F0; it replaces the zero set above.
        this.h4 = -1009589776;
        this.block = new byte[64];
        this.schedule = new int[80];
    }

    private static void putInt(final byte[] out, int offset, final int value) {
        out[offset++] = (byte) (value >>> 24);
        out[offset++] = (byte) (value >>> 16);
        out[offset++] = (byte) (value >>> 8);
        out[offset++] = (byte) value;
    }

    private void processBlock(final byte[] data, int offset) {
        final int[] w = this.schedule;
        for (int j = 0; j < 16; ++j) {
            // The first byte is not masked; its sign extension is shifted out by << 24, so the
            // word stays big-endian.
            w[j] = (data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF));
            offset += 4;
        }
        for (int k = 16; k < 80; ++k) {
            final int mixed = w[k - 3] ^ w[k - 8] ^ w[k - 14] ^ w[k - 16];
            w[k] = (mixed << 1 | mixed >>> 31);
        }
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        int n = 0;
        while (n < 20) {
            final int temp = (a << 5 | a >>> 27) + (d ^ (b & (c ^ d))) + e + w[n] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        while (n < 40) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[n] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        while (n < 60) {
            final int temp = (a << 5 | a >>> 27) + ((b & c) | (d & (b | c))) + e + w[n] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        while (n < 80) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[n] + 0xCA62C1D6;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.processedBits += 512L;
    }

    private final void finishDigest(final byte[] out, final int offset) {
        final byte[] buffer = this.block;
        if (null != buffer) {
            // The length field counts only message bits, so it is taken before padding; the 512
            // that processBlock adds for the padding block is not counted.
            long totalBits = this.processedBits + (this.bufferLength << 3);
            int position = this.bufferLength;
            final int next = position + 1;
            buffer[position] = -128;
            // The 0x80 byte and the 8-byte length must fit in one block; if the marker lands past
            // byte 55, an extra block is needed. Example: 55 buffered bytes finish in one block,
            // 56 need two.
            if (next > 56) {
                for (int j = next; j < 64; ++j) {
                    buffer[j] = 0;
                }
                this.processBlock(buffer, 0);
                for (int k = 0; k < 56; ++k) {
                    buffer[k] = 0;
                }
            }
            else {
                for (int l = next; l < 56; ++l) {
                    buffer[l] = 0;
                }
            }
            putInt(buffer, 56, (int) (totalBits >> 32));
            putInt(buffer, 60, (int) totalBits);
            this.processBlock(buffer, 0);
            // Dropping the buffers makes the digest single-use. Later calls skip padding and
            // return the same words, and updateDigest fails until resetDigest runs.
            this.block = null;
            this.schedule = null;
        }
        putInt(out, offset + 0, this.h0);
        putInt(out, offset + 4, this.h1);
        putInt(out, offset + 8, this.h2);
        putInt(out, offset + 12, this.h3);
        putInt(out, offset + 16, this.h4);
    }

    private final byte[] digest() {
        final byte[] result = new byte[20];
        this.finishDigest(result, 0);
        return result;
    }

    /**
     * Needs resetDigest first, because block is allocated there. Input is buffered until 64 bytes
     * are available, and whole blocks are hashed straight from data.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
        if (this.bufferLength > 0) {
            int free = 64 - this.bufferLength;
            if (length >= free) {
                System.arraycopy(data, offset, this.block, this.bufferLength, free);
                this.processBlock(this.block, 0);
                this.bufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            this.processBlock(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, this.block, this.bufferLength, length);
        this.bufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(Engine.midlet).getCurrent() == null ? null : startupStage < 1 ? null : Display.getDisplay(Engine.midlet).getCurrent();
    }

    private void advanceStage() {
        startupStage++;
    }

    private static int readInt(final byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    // Layout: version byte, 7 salt bytes, then RC4-encrypted payload ending in a SHA-1 checksum
    private byte[] decryptResource(final byte[] key, final byte[] encrypted) {
        final int length = encrypted.length;
        // 36 bytes is the smallest accepted input: 8 header bytes, a 4-byte size, a 4-byte marker
        // and the 20-byte checksum, leaving an empty payload.
        if (length < 36 || encrypted[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        }
        this.resetDigest();
        this.updateDigest(encrypted, 1, 7);
        this.updateDigest(key, 0, key.length);
        // The cipher key is the 20-byte SHA-1 of the seven salt bytes followed by the caller's
        // key, so one key gives a different keystream for each salt.
        this.initCipher(this.digest());
        // Example: a 100-byte input gives 92 plain bytes. The checksum is plain[72..91] and the
        // payload is plain[8..71], which is 64 bytes, or length - 36.
        final byte[] plain = new byte[length - 8];
        this.crypt(encrypted, 8, plain, 0, length - 8);
        this.resetDigest();
        this.updateDigest(encrypted, 0, 8);
        // The checksum covers the version and salt bytes plus the decrypted text, minus its last
        // 20 bytes, which hold the stored checksum.
        this.updateDigest(plain, 0, length - 8 - 20);
        final byte[] checksum = this.digest();
        for (int i = 0; i < 20; ++i) {
            if (checksum[i] != plain[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        final int size = readInt(plain, 0);
        final int marker = readInt(plain, 4);
        final byte[] result = new byte[size];
        // A marker other than -1 rejects the data even when the checksum matched.
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        // The stored size must be at least length - 36 or the copy throws; a larger size leaves
        // zero bytes at the end.
        System.arraycopy(plain, 8, result, 0, length - 36);
        return result;
    }

    private byte[] loadResourceKey() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes, or arraycopy throws and null is
            // returned.
            System.arraycopy(decodeString(":dab>hh8").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("d:4f86?d").getBytes(), 0, key, 8, 8);
            key = decryptResource(key, Engine.resourceData);
            return key;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // loadResourceKey returns null on any failure; the first read below then throws, and
            // the catch ends the MIDlet.
            resourceData = loadResourceKey();
            int n = 0;
            for (int i = 0; i < Engine.encodedStrings.length; ++i) {
                // Each entry becomes the decimal text of a big-endian 4-byte value. With 20
                // entries this uses bytes 0..79, exactly where the image data begins.
                Engine.encodedStrings[i] = new StringBuffer().append("").append((resourceData[n] & 0xFF) << 24 | (resourceData[n + 1] & 0xFF) << 16 | (resourceData[n + 2] & 0xFF) << 8 | (resourceData[n + 3] & 0xFF)).toString();
                n += 4;
            }
            this.hotImage = Image.createImage(resourceData, 80, resourceData.length - 80);
            Engine.resourceData = null;
            if (this.hotImage == null) {
                Engine.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            Engine.resourceData = null;
            Engine.midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(final Graphics graphics, final String s, final int n, final int n2) {
        // Anchor 20 is TOP | LEFT. Four black copies offset by one pixel, then white on top, give
        // the text an outline.
        graphics.setColor(0);
        graphics.drawString(s, n, n2 - 1, 20);
        graphics.drawString(s, n - 1, n2, 20);
        graphics.drawString(s, n + 1, n2, 20);
        graphics.drawString(s, n, n2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, n, n2, 20);
    }

    public void startGame() throws Exception {
        ((GMIDlet) Engine.midlet).initialize();
        ((GMIDlet) Engine.midlet).launch();
    }

    private void tick() {
    }

    public Engine(final MIDlet midlet, final int mode) {
        this.time = 64;
        this.splashDuration = 2048L;
        Engine.elapsedTime = 0L;
        Engine.midlet = midlet;
        this.loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(Engine.midlet).setCurrent(this);
    }

    public void run() {
        // elapsedTime advances by the nominal 64 ms per shown frame, not wall-clock time, and not
        // at all while the canvas is hidden; 2048 / 64 = 32 frames.
        while (Engine.elapsedTime < this.splashDuration) {
            if (this.isShown()) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.tick();
                this.repaint();
                this.serviceRepaints();
                final int n = (int) (System.currentTimeMillis() - currentTimeMillis);
                // Sleeps the rest of the frame budget; a frame that ran long still counts as 64
                // ms.
                if (n < this.time) {
                    try {
                        Thread.sleep(this.time - n);
                    }
                    catch (Exception ex) {}
                    Engine.elapsedTime += this.time;
                }
                else {
                    Engine.elapsedTime += this.time;
                }
            }
        }
        // Stage 1 unlocks getTime, getResource and getCurrentDisplayable, and stops the startup
        // drawing in paint.
        this.advanceStage();
        try {
            this.startGame();
        }
        catch (Exception ex2) {}
    }

    public void start2() {
        new Thread(this).start();
    }

    public void paint(final Graphics graphics) {
        if (startupStage < 1) {
            // Decodes at most one string per repaint, spreading the work over the splash frames.
            if (this.decodedCount < 20) {
                Engine.encodedStrings[this.decodedCount] = this.decodeString(Engine.encodedStrings[this.decodedCount]);
                ++this.decodedCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.hotImage != null) {
                // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
                graphics.drawImage(this.hotImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        }
    }

    /**
     * elapsedTime is subtracted, so these comparisons depend on the splash loop having run; after
     * it, elapsedTime holds 2048.
     */
    public static boolean hashMismatch17() {
        return expectedHash17 != hashString(encodedStrings[17]) - elapsedTime;
    }

    public static boolean hashMismatch10() {
        return expectedHash10 != hashString(encodedStrings[10]) - elapsedTime;
    }

    public static boolean hashMismatch3() {
        return expectedHash3 != hashString(encodedStrings[3]) - elapsedTime;
    }
}
