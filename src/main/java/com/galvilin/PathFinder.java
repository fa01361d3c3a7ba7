/*
 * Grid A* search over a mapHeight by mapWidth area. Callers set bit 0 of walkFlags through
 * markBlocked, markWalkable or updateWalkable, call findPath, then read pathResult. A PathNode is
 * allocated once per cell and reset on each search, and both nodes and walkFlags are indexed
 * [y][x]. Neighbours come from the offset table passed to findPath.
 */
package com.galvilin;

import java.lang.reflect.Array;
import java.util.Vector;

public final class PathFinder
{
    protected short[][] moveOffsets;
    protected GameState2 game;
    protected int[][] walkFlags;
    Vector openList;
    Vector closedList;
    Vector pathResult;
    protected PathNode[][] nodes;
    short startX;
    short startY;
    short goalX;
    short goalY;
    PathNode current;

    public PathFinder(GameState2 game, short[][] moveOffsets, int mapWidth, int mapHeight)
    {
        startX = 0;
        startY = 0;
        goalX = 0;
        goalY = 0;
        this.game = game;
        this.moveOffsets = moveOffsets;
        walkFlags = new int[mapHeight][mapWidth];
        openList = new Vector(10);
        closedList = new Vector(10);
        pathResult = new Vector();
        int[] nodeDims = new int[2];
        nodeDims[0] = walkFlags.length;
        // mapHeight must be at least 1, because walkFlags[0] is read here to size the
        // PathNode[height][width] grid.
        nodeDims[1] = walkFlags[0].length;
        nodes = (PathNode[][]) Array.newInstance(PathNode.class, nodeDims);
        for (short y = 0; y < walkFlags.length; y++)
            for (short x = 0; x < walkFlags[0].length; x++)
                nodes[y][x] = new PathNode(this, x, y);
        current = new PathNode(this, (short) 0, (short) 0);
    }

    private void insertOpen(PathNode node)
    {
        // The open list is not fully sorted. A node goes to the front only when its cost is at
        // most the front node's cost, otherwise to the back, and the search always expands the
        // front.
        node.state = 1;
        if (openList.size() == 0) {
            openList.addElement(node);
        } else if (node.cost <= ((PathNode) openList.elementAt(0)).cost) {
            openList.insertElementAt(node, 0);
        } else {
            openList.addElement(node);
        }
    }

    private void computeCost(PathNode node)
    {
        // Cost is Manhattan distance to the goal plus steps from the start. For example, a node at
        // (3, 4) with goal (0, 0) and parent steps 2 gets steps 3 and cost 7 + 3 = 10.
        int manhattan = Math.abs(Math.abs(node.x - goalX) + Math.abs(node.y - goalY));
        node.steps = node.parent.steps + 1;
        node.cost = manhattan + node.steps;
    }

    final void markBlocked(int x, int y)
    {
        walkFlags[y][x] |= 1;
    }

    final void markWalkable(int x, int y)
    {
        // -2 has every bit set except bit 0, so only the blocked bit is cleared.
        walkFlags[y][x] &= -2;
    }

    final void updateWalkable(int[][] map)
    {
        // Border rows and columns are never touched, and bits are only set. A cell is blocked when
        // its extracted tile value is 0, or when the low four bits of tileRules[value * 2 - 1] are
        // nonzero; for example, value 3 reads tileRules[5].
        for (int y = 1; y < map.length - 1; y++)
            for (int x = 1; x < map[0].length - 1; x++)
                if ((map[y][x] >> game.tileMetrics[1] & game.tileMasks[0]) * 2 < 2) {
                    walkFlags[y][x] |= 1;
                } else {
                    int tileIndex = (map[y][x] >> game.tileMetrics[1] & game.tileMasks[0]) * 2;
                    if ((game.tileRules[tileIndex - 1] & 15) != 0)
                        walkFlags[y][x] |= 1;
                }
    }

    // A* search from the start to the goal tile; the steps found are stored in pathResult
    final void findPath(short startX, short startY, short goalX, short goalY, short[][] offsets)
    {
        pathResult.removeAllElements();
        openList.removeAllElements();
        closedList.removeAllElements();
        this.startX = startX;
        this.startY = startY;
        this.goalX = goalX;
        this.goalY = goalY;
        this.moveOffsets = offsets;
        for (int i = 0; i < walkFlags.length; i++)
            for (int j = 0; j < walkFlags[0].length; j++) {
                nodes[i][j].parent = null;
                nodes[i][j].x = (short) j;
                nodes[i][j].y = (short) i;
                nodes[i][j].state = 0;
            }
        // The start node is a fresh object, not one from nodes, so its parent stays null and the
        // path walk stops at it. Its cost of Integer.MAX_VALUE only matters for the first
        // insertOpen.
        current = new PathNode(this, startX, startY);
        current.cost = Integer.MAX_VALUE;
        insertOpen(current);
        for(;;) {
            if (current.x == this.goalX && current.y == this.goalY) {
                // Closing the goal node on arrival is what lets the state check after the loop
                // find it.
                if (current.state != 2) {
                    current.state = 2;
                    this.closedList.addElement(current);
                }
                break;
            }
            for (int k = 0; k < this.moveOffsets.length; k++) {
                short nx = (short) (current.x + this.moveOffsets[k][0]);
                short ny = (short) (current.y + this.moveOffsets[k][1]);
                if (nx < 0 || nx >= walkFlags[0].length || ny < 0 || ny >= walkFlags.length) {
                    continue;
                }
                if (nx == current.x && ny == current.y) {
                    continue;
                }
                if ((walkFlags[ny][nx] >> 0 & 1) == 1) {
                    continue;
                }
                PathNode other = nodes[ny][nx];
                if (other.state == 2) {
                    continue;
                }
                if (other.state == 0) {
                    other.state = 1;
                    other.parent = current;
                    computeCost(other);
                    insertOpen(other);
                } else {
                    PathNode oldParent = other.parent;
                    other.parent = current;
                    int oldCost = other.cost;
                    computeCost(other);
                    // A re-reached open node keeps its cheaper parent; at a lower or equal cost it
                    // is moved through insertOpen again.
                    if (other.cost > oldCost) {
                        other.parent = oldParent;
                        computeCost(other);
                    } else {
                        openList.removeElement(other);
                        insertOpen(other);
                    }
                }
            }
            openList.removeElement(current);
            // An empty open list leaves nothing to expand, so the search ends without the goal
            // being closed.
            if (openList.size() == 0)
                break;
            closedList.addElement(current);
            current.state = 2;
            current = (openList.size() == 0) ? null : (PathNode) openList.elementAt(0);
        }
        // pathResult runs from the first move to the goal and leaves out the start; for example,
        // start (0, 0) and goal (2, 0) with a (1, 0) offset yield [(1, 0), (2, 0)]. It stays empty
        // when the goal was not closed, including when the start equals the goal.
        PathNode node = nodes[goalY][goalX];
        if (nodes[goalY][goalX].state == 2) {
            PathNode ptr = node;
            while (ptr.parent != null) {
                short[] pos = new short[2];
                pos[0] = ptr.x;
                pos[1] = ptr.y;
                pathResult.insertElementAt(pos, 0);
                ptr = ptr.parent;
            }
        }
    }
}
