/*
 * One grid cell of the search, holding its position, a state (0 unvisited, 1 open, 2 closed),
 * steps from the start, estimated total cost and the parent used to rebuild the path.
 */
package com.galvilin;

final class PathNode
{
    final PathFinder finder;
    short x;
    short y;
    short state;
    int steps;
    int cost;
    PathNode parent;

    public PathNode(PathFinder finder, short x, short y)
    {
        this.finder = finder;
        this.state = 0;
        this.steps = 0;
        this.cost = 0;
        this.parent = null;
        this.x = x;
        this.y = y;
    }
}
