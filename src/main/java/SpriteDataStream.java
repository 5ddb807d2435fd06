/*
 * Presents sprite data split across fixed-size resources named spr_0, spr_1 and so on as one
 * continuous byte stream. The constructor reads the chunk size and, for a non-negative index, that
 * sprite's four-byte start offset from the spr_ header, then opens the chunk holding it and skips
 * ahead. read() opens the next chunk as soon as the current one is used up.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteDataStream extends InputStream
{
    private DataInputStream stream;
    private int offset;
    private int chunkIndex;
    private int chunkSize;

    public SpriteDataStream(final int spriteIndex) throws IOException
    {
        DataInputStream input;
        int startOffset;

        input = new DataInputStream(Engine.getResource(GMIDlet.instance.getClass(), "spr_"));
        this.chunkSize = input.readInt();

        if (spriteIndex >= 0)
        {
            input.skipBytes(spriteIndex << 2);
            startOffset = input.readInt();
            // A start offset of 10000 with a chunk size of 4096 gives chunk 2, position 1808.
            this.chunkIndex = startOffset / this.chunkSize;
            this.offset = startOffset % this.chunkSize;
        }
        else
        {
            this.chunkIndex = this.offset = 0;
        }

        this.stream = new DataInputStream(Engine.getResource(GMIDlet.instance.getClass(), "spr_" + this.chunkIndex));
        this.stream.skipBytes(this.offset);

        input.close();
    }
    private void openNextChunk() throws IOException
    {
        this.stream.close();
        this.stream = new DataInputStream(Engine.getResource(GMIDlet.instance.getClass(), "spr_" + (++this.chunkIndex)));
        this.offset = 0;
    }
    public final int read() throws IOException
    {
        final int result = this.stream.read();

        if (++this.offset == this.chunkSize)
            openNextChunk();

        return result;
    }
    public final void close() throws IOException
    {
        this.stream.close();
        this.stream = null;
    }
}
