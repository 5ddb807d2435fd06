/**
 * A node of the breadth-first search over grid cells (Unit.findPath): the cell, the step cost that
 * orders the open set, the node it was reached from and the number of steps from the start.
 */
public final class PathNode {
    public short gridX;
    public short gridY;
    public int cost;
    public PathNode parent;
    public int steps;

    public PathNode(int x, int y, int cost, PathNode parent) {
        this.gridX = (short) x;
        this.gridY = (short) y;
        this.cost = cost;
        this.parent = parent;
        // The start node has 0 steps; each child one more than its parent.
        this.steps = parent == null ? 0 : parent.steps + 1;
    }

    public final boolean isAt(int x, int y) {
        return gridX == x && gridY == y;
    }

    /**
     * Two nodes are equal when they stand on the same cell; the search meets its goal and finds
     * visited cells (Vector.indexOf) through this.
     */
    public boolean equals(Object o) {
        // Cost and parent are ignored, so a node reached again on a visited cell matches the
        // earlier one.
        return o instanceof PathNode && ((PathNode) o).isAt(gridX, gridY);
    }
}
