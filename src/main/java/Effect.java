import java.io.DataInputStream;
import java.io.IOException;

/**
 * A waypoint of the enemy's route network, loaded with each battle level. Record layout (one per
 * waypoint): short posX, short posY (pixels), byte n, then n bytes: indices of the linked
 * waypoints.
 */
public final class Effect {
    public static Effect[] table;
    public static int count;
    public static int linkCount;        // number of links in the level, 0 = no route network

    public byte tableIndex;             // index in table
    public short posX, posY;
    public short gridX, gridY;
    private byte[] links;

    public Effect() {}

    public final void load(DataInputStream in, byte index) throws IOException {
        // Index 0 begins a new level, so waypoints must be loaded in index order from 0 for
        // linkCount to count only this level's links.
        if (index == 0) {
            linkCount = 0;
        }

        tableIndex = index;
        posX = in.readShort();
        posY = in.readShort();
        // The count is a signed byte, so a waypoint holds at most 127 links.
        links = new byte[in.readByte()];
        in.readFully(links);
        linkCount += links.length;
    }

    // The grid origin is known only once the map is loaded.
    public final void init() {
        gridX = Actor.toGridX(posX, posY);
        gridY = Actor.toGridY(posX, posY);
    }

    /**
     * The waypoint nearest (in grid steps) to the cell under pixel (px, py), or null when the level
     * has none.
     */
    public static final Effect findNearest(int px, int py) {
        short x = Actor.toGridX(px, py);
        short y = Actor.toGridY(px, py);
        Effect best = null;
        int bestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < count; ++i) {
            int d;
            // Strictly less, so of equally near waypoints the first in the table wins.
            if ((d = Unit.distance(x, y, table[i].gridX, table[i].gridY)) < bestDistance) {
                bestDistance = d;
                best = table[i];
            }
        }

        return best;
    }

    /**
     * Breadth-first search over the links: the waypoint indices from start to goal, route[0] =
     * start, or null when goal cannot be reached.
     */
    public static final byte[] findRoute(byte start, byte goal) {
        // A waypoint is marked in from when queued, so it enters the queue at most once and count
        // slots suffice.
        byte[] from = new byte[count];
        byte[] queue = new byte[count];
        int head = 0, tail = 0;

        for (int i = 0; i < count; ++i) {
            from[i] = -1;
        }

        from[start] = start;
        queue[tail++] = start;

        while (head < tail) {
            byte current = queue[head++];
            if (current == goal) {
                // One for goal plus one per step back, e.g. 0 -> 3 -> 5 gives length 3 and route
                // {0, 3, 5}; start == goal gives {start}.
                int length = 1;
                for (byte k = goal; k != start; k = from[k]) {
                    ++length;
                }

                byte[] route = new byte[length];
                // Filled from the end, since the walk runs from goal back to start.
                for (byte k = goal; length > 0; k = from[k]) {
                    route[--length] = k;
                }

                return route;
            }

            byte[] next = table[current].links;
            for (int i = 0; i < next.length; ++i) {
                if (from[next[i]] == -1) {
                    from[next[i]] = current;
                    queue[tail++] = next[i];
                }
            }
        }

        return null;
    }
}
