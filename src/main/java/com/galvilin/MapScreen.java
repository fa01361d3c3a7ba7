/*
 * Shows a node map inside a framed panel and lets the player move a selection between nodes with
 * keys or touch. The constructor builds fixed tables: nodePos gives each node's grid cell and
 * sprite frame, links gives the lines drawn between nodes, moveTable gives the node reached in
 * each of four directions, and slotNodes gives the node marked for each active quest. originX and
 * originY are recomputed whenever currentNode changes, so the selected node sits at screen center.
 * handleInput turns touches into the same codes as the keypad and switches between mode 0
 * (character panel) and mode 1 (map browsing). draw repaints everything and clears dirtyFlags.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class MapScreen extends BattleMenu {

    /**
     * Each entry is {firstNode, secondNode, kind}. Kind 0 joins nodes in one column, 1 joins nodes
     * in one row, and 3 joins the diagonal from lower-left to upper-right. For example, {62, 61,
     * 1} joins (1,3) to (2,3). In this table the first node is the upper or left one, because draw
     * pulls the first end forward and the second end back by edgeOffset.
     */
    protected byte[][] links;
    /**
     * Pixel spacing of the grid: node (x, y) is drawn at x*cellSize + originX, y*cellSize +
     * originY.
     */
    protected byte cellSize;
    /**
     * Pixels each link end is pulled in from a node center along the link.
     */
    protected byte edgeOffset;
    /**
     * Indexed by quest number; holds the node that gets a marker while that quest's status is 1 or
     * 2. An entry of -1 draws no marker.
     */
    protected short[] slotNodes;
    private int offsetX;
    private int offsetY;
    /**
     * One row per node. Column 0 leads to larger y, 1 to larger x, 2 to smaller y and 3 to smaller
     * x, and an entry equal to the row's own index means no move. For example, row 0 {0, 9, 28, 7}
     * from (5,10) goes right to (7,10), up to (5,6), left to (4,10), and stays put on down.
     * Targets need not be adjacent cells.
     */
    protected byte[][] moveTable;
    /**
     * Each row is {gridX, gridY, spriteFrame}; the row index is the node id used by links,
     * moveTable, slotNodes and owner.mapNode.
     */
    protected short[][] nodePos;
    /**
     * Pixel position of grid cell (0,0), chosen so currentNode lands at screen center.
     */
    short originX;
    short originY;
    /**
     * Node being browsed; it can differ from owner.mapNode, which marks the player's own node.
     */
    protected byte currentNode;

    public MapScreen(GameState2 gs) {
        super(gs);
        this.links = new byte[][]{{62, 61, 1}, {62, 59, 0}, {59, 60, 1}, {61, 60, 0}, {44, 43, 1}, {43, 42, 0}, {42, 41, 1}, {40, 41, 0}, {46, 45, 0}, {45, 35, 0}, {35, 33, 1}, {37, 36, 0}, {36, 33, 0}, {33, 31, 0}, {32, 31, 1}, {33, 34, 1}, {38, 34, 0}, {31, 30, 1}, {30, 29, 0}, {29, 28, 0}, {40, 39, 1}, {40, 41, 0}, {31, 39, 0}, {57, 56, 1}, {56, 55, 1}, {54, 55, 0}, {54, 28, 1}, {28, 27, 1}, {25, 24, 0}, {24, 26, 0}, {26, 27, 0}, {24, 21, 1}, {27, 47, 1}, {63, 64, 1}, {64, 65, 0}, {65, 66, 1}, {66, 67, 1}, {68, 67, 0}, {70, 68, 1}, {71, 70, 0}, {69, 68, 0}, {21, 20, 1}, {20, 19, 1}, {21, 22, 0}, {22, 23, 1}, {23, 47, 0}, {15, 17, 0}, {15, 14, 1}, {19, 14, 0}, {14, 16, 1}, {14, 13, 0}, {16, 18, 0}, {13, 12, 0}, {47, 48, 0}, {52, 48, 1}, {48, 49, 0}, {50, 49, 1}, {51, 50, 1}, {50, 8, 0}, {8, 9, 0}, {9, 10, 1}, {10, 11, 1}, {11, 12, 1}, {53, 1, 0}, {1, 2, 1}, {2, 3, 1}, {4, 3, 0}, {5, 4, 1}, {6, 5, 0}, {3, 7, 1}, {7, 0, 1}, {51, 52, 3},};
        this.cellSize = 40;
        this.edgeOffset = 8;
        this.slotNodes = new short[]{0, 4, 4, 6, 6, 7, 8, 9, 12, 12, 14, 15, 19, 23, 25, 25, 28, 28, 29, 31, 39, 36, 25, 39, 42, 42, 43, 44, 44, 39, 54, 57, 32, 39, 6, 6, 25, 25, 51, 39, 46, 36, 65, 65, 66, 70, 70, 71, 73, 73, 74, 10, 9, 11, 11, 18, 26, 25, 27, 28, 31, 32, 45};
        this.offsetX = 0;
        this.offsetY = 0;
        this.moveTable = new byte[][]{
            // 0 (5,10)
            {0, 9, 28, 7},
            // 1 (1,10)
            {1, 2, 53, 1},
            // 2 (2,10)
            {2, 3, 5, 1},
            // 3 (3,10)
            {3, 7, 4, 2},
            // 4 (3,9)
            {3, 8, 56, 5},
            // 5 (2,9)
            {2, 4, 6, 53},
            // 6 (2,8)
            {5, 51, 57, 6},
            // 7 (4,10)
            {7, 0, 55, 3},
            // 8 (7,9)
            {9, 8, 50, 4},
            // 9 (7,10)
            {9, 10, 8, 0},
            // 10 (8,10)
            {10, 11, 49, 9},
            // 11 (9,10)
            {11, 12, 17, 10},
            // 12 (10,10)
            {12, 74, 13, 11},
            // 13 (10,6)
            {12, 18, 14, 17},
            // 14 (10,5)
            {13, 16, 19, 15},
            // 15 (9,5)
            {17, 14, 67, 23},
            // 16 (11,5)
            {18, 16, 16, 14}, 
            // 17 (9,6)
            {11, 13, 15, 47},
            // 18 (11,6)
            {73, 18, 16, 13},
            // 19 (10,4)
            {14, 19, 19, 20},
            // 20 (8,4)
            {23, 19, 66, 21},
            // 21 (7,4)
            {22, 20, 65, 24},
            // 22 (7,5)
            {52, 23, 21, 26},
            // 23 (8,5)
            {47, 15, 20, 22},
            // 24 (6,4)
            {26, 21, 25, 30},
            // 25 (6,3)
            {24, 65, 63, 34},
            // 26 (6,5)
            {27, 22, 24, 29},
            // 27 (6,6)
            {51, 47, 26, 28},
            // 28 (5,6)
            {0, 27, 29, 54},
            // 29 (5,5)
            {28, 26, 30, 39},
            // 30 (5,4)
            {29, 24, 34, 31},
            // 31 (4,4)
            {39, 30, 33, 32},
            // 32 (3,4)
            {40, 31, 35, 60},
            // 33 (4,3)
            {31, 34, 36, 35},
            // 34 (5,3)
            {30, 25, 38, 33},
            // 35 (3,3)
            {32, 33, 45, 61},
            // 36 (4,2)
            {33, 38, 37, 45},
            // 37 (4,1)
            {36, 71, 37, 46},
            // 38 (5,2)
            {34, 63, 38, 36},
            // 39 (4,5)
            {54, 29, 31, 40},
            // 40 (3,5)
            {41, 39, 32, 43},
            // 41 (3,6)
            {56, 54, 40, 42},
            // 42 (2,6)
            {57, 41, 43, 58},
            // 43 (2,5)
            {42, 40, 60, 44},
            // 44 (1,5)
            {58, 43, 59, 44},
            // 45 (3,2)
            {35, 36, 46, 45},
            // 46 (3,1)
            {45, 37, 46, 46},
            // 47 (8,6)
            {48, 17, 23, 27},
            // 48 (8,7)
            {49, 73, 47, 52},
            // 49 (8,8)
            {10, 72, 48, 50},
            // 50 (7,8)
            {8, 49, 52, 51},
            // 51 (6,8)
            {51, 50, 27, 6},
            // 52 (7,7)
            {50, 48, 22, 55},
            // 53 (1,9)
            {1, 5, 58, 53},
            // 54 (4,6)
            {55, 28, 39, 41},
            // 55 (4,7)
            {7, 52, 54, 56},
            // 56 (3,7)
            {4, 55, 41, 57},
            // 57 (2,7)
            {6, 56, 42, 57},
            // 58 (1,6)
            {53, 42, 44, 58},
            // 59 (1,4)
            {44, 60, 62, 59},
            // 60 (2,4)
            {43, 32, 61, 59},
            // 61 (2,3)
            {60, 35, 61, 62},
            // 62 (1,3)
            {59, 61, 62, 62},
            // 63 (6,2)
            {25, 64, 63, 38},
            // 64 (7,2)
            {65, 70, 64, 63},
            // 65 (7,3)
            {21, 66, 64, 25},
            // 66 (8,3)
            {20, 67, 70, 65},
            // 67 (9,3)
            {15, 67, 68, 66},
            // 68 (9,2)
            {67, 68, 69, 70},
            // 69 (9,1)
            {68, 69, 69, 71},
            // 70 (8,2)
            {66, 68, 71, 64},
            // 71 (8,1)
            {70, 69, 71, 37},
            // 72 (11,8)
            {74, 72, 73, 49},
            // 73 (11,7)
            {72, 73, 18, 48},
            // 74 (11,10)
            {74, 74, 72, 12}};
         this.nodePos = new short[][]{{5, 10, 2}, {1, 10, 5}, {2, 10, 3}, {3, 10, 3}, {3, 9, 3}, {2, 9, 3}, {2, 8, 3}, {4, 10, 3}, {7, 9, 2}, {7, 10, 2}, {8, 10, 2}, {9, 10, 2}, {10, 10, 2}, {10, 6, 5}, {10, 5, 5}, {9, 5, 5}, {11, 5, 5}, {9, 6, 5}, {11, 6, 5}, {10, 4, 5}, {8, 4, 5}, {7, 4, 5}, {7, 5, 5}, {8, 5, 5}, {6, 4, 5}, {6, 3, 5}, {6, 5, 5}, {6, 6, 2}, {5, 6, 2}, {5, 5, 4}, {5, 4, 4}, {4, 4, 4}, {3, 4, 4}, {4, 3, 4}, {5, 3, 4}, {3, 3, 4}, {4, 2, 4}, {4, 1, 4}, {5, 2, 4}, {4, 5, 7}, {3, 5, 7}, {3, 6, 7}, {2, 6, 7}, {2, 5, 7}, {1, 5, 7}, {3, 2, 4}, {3, 1, 4}, {8, 6, 2}, {8, 7, 2}, {8, 8, 2}, {7, 8, 2}, {6, 8, 2}, {7, 7, 5}, {1, 9, 5}, {4, 6, 4}, {4, 7, 4}, {3, 7, 4}, {2, 7, 4}, {1, 6, 7}, {1, 4, 4}, {2, 4, 2}, {2, 3, 5}, {1, 3, 7}, {6, 2, 6}, {7, 2, 6}, {7, 3, 6}, {8, 3, 6}, {9, 3, 6}, {9, 2, 6}, {9, 1, 6}, {8, 2, 6}, {8, 1, 6}, {11, 8, 4}, {11, 7, 4}, {11, 10, 2}};

        this.game = gs.screen;
        // Worked example: with a screen 240 wide and node 0 at x=5, originX = 120 - 200 = -80. The
        // node is then drawn at 5*40 - 80 = 120, the center.
        this.originX = (short) ((GameScreen.screenWidth / 2) - (this.nodePos[this.owner.mapNode][0])*this.cellSize);
        this.originY = (short) ((GameScreen.screenHeight / 2) - (this.nodePos[this.owner.mapNode][1])*this.cellSize);
        // Browsing starts on the player's own node, and state resumes from owner.mapState, which
        // selecting in mode 1 later resets to -1.
        this.currentNode = this.owner.mapNode;
        this.state = this.owner.mapState;
    }

    /**
     * type is a moveTable column. The origin is recomputed from the new node, so the map scrolls
     * and the selection stays centered.
     */
    private void adjustSelection(int type) {
        this.currentNode = this.moveTable[this.currentNode][type];
        this.originX = (short) ((GameScreen.screenWidth / 2) - (this.nodePos[this.currentNode][0])*this.cellSize);
        this.originY = (short) ((GameScreen.screenHeight / 2) - (this.nodePos[this.currentNode][1])*this.cellSize);
    }

    /**
     * Paints in layers, each over the earlier ones: character panel, frame, clipped links, nodes,
     * the player's node, the blinking center marker, the node name, quest markers, arrows and soft
     * keys.
     */
    @Override
    final void draw(Graphics gfx) {
        this.drawCharacterPanel(gfx, this.cursor, 0);
        // Points 2 and 3 bound the frame. Its width, screenWidth - 2*x0, mirrors the left margin,
        // so the frame is centered horizontally.
        short[] p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        short x0 = p1[0];
        short y0 = p1[1];
        p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
        this.game.drawFrame(gfx, x0, y0, GameScreen.screenWidth - x0 * 2, p1[1] - y0, 12, 12, 5, 1);
        p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        x0 = p1[0];
        y0 = p1[1];
        p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
        // Holds left, top, right, bottom, inset 3 px inside the frame, unlike setClip, which takes
        // width and height. Sprite draws receive this box.
        short[] clipBox = new short[4];
        gfx.setClip(x0 + 3, y0 + 3, p1[0] - x0 - 6, p1[1] - y0 - 6);
        clipBox[0] = (short) (x0 + 3);
        clipBox[1] = (short) (y0 + 3);
        clipBox[2] = (short) (p1[0] - 3);
        clipBox[3] = (short) (p1[1] - 3);
        // Links are drawn before nodes, so node sprites cover the line ends.
        for (int i = 0; i < this.links.length; i++) {
            gfx.setColor(0x9C9C9C);            
            // For {62, 61, 1}: the start x is 1*40 + 8 + originX and the end x is 2*40 - 8 +
            // originX, with y unchanged. That gives a 24 px line between centers 40 px apart.
            gfx.drawLine(((this.offsetX + this.nodePos[this.links[i][0]][0] * this.cellSize) + ((this.links[i][2] == 0) ? 0 : this.edgeOffset) + this.originX), ((this.offsetY + this.nodePos[this.links[i][0]][1] * this.cellSize) + (this.links[i][2] == 1 ? 0 : (this.links[i][2] != 3) ? this.edgeOffset : -this.edgeOffset) + this.originY), ((this.offsetX + this.nodePos[this.links[i][1]][0] * this.cellSize) - ((this.links[i][2] == 0) ? 0 : this.edgeOffset) + this.originX), ((this.offsetY + this.nodePos[this.links[i][1]][1] * this.cellSize) - (this.links[i][2] == 1 ? 0 : (this.links[i][2] != 3) ? this.edgeOffset : -this.edgeOffset) + this.originY));
        }
        // 74 is the last row of nodePos, so all 75 nodes are drawn with their own frame.
        for (int i = 0; i <= 74; i++) {
            this.game.drawVectorSprite(gfx, GameScreen.itemSet, this.offsetX + this.nodePos[i][0] * this.cellSize + this.originX, this.offsetY + this.nodePos[i][1] * this.cellSize + this.originY, 15, this.nodePos[i][2], clipBox);
        }
        // The player's node is drawn again with frame 0, on top of its normal sprite.
        this.game.drawVectorSprite(gfx, GameScreen.itemSet, this.offsetX + this.nodePos[this.owner.mapNode][0] * this.cellSize + this.originX, this.offsetY + this.nodePos[this.owner.mapNode][1] * this.cellSize + this.originY, 15, 0, clipBox);
        // bb is 0 for timer values 0-3 and 1 for 4-7, and so on, so the center marker alternates
        // icons 13 and 14.
        int bb = (this.owner.timers[0] / 4) % 2;
        if (this.mode == 1) {
            this.game.drawVectorSprite(gfx, this.game.iconSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 13 + bb, -1, clipBox);
        }
        gfx.setColor(0xFFFFFF);
        // The label follows currentNode, not the player's node. It is centered with measureText
        // and drawn 25 px above the y of point 1.
        String s = GameScreen.skipLines(this.game.strings[7], this.currentNode);
        short[] textPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
        gfx.drawString("" + s, GameScreen.screenWidth / 2 - GameScreen.font.measureText(s) / 2, textPos[1] - 25, 20);
        for (int i = 0; i < this.owner.quests.length; i++) {
            // Only quests whose status field [0] is 1 or 2 get a frame-1 marker on their slot
            // node.
            if ((this.owner.quests[i][0] == 1 || this.owner.quests[i][0] == 2) && this.slotNodes[i] != -1) {
                this.game.drawVectorSprite(gfx, GameScreen.itemSet, this.offsetX + this.nodePos[this.slotNodes[i]][0] * this.cellSize + this.originX, this.offsetY + this.nodePos[this.slotNodes[i]][1] * this.cellSize + this.originY, 15, 1, clipBox);
            }
        }
        int bb2;
        if (this.mode == 1) {
            // bb2 cycles 1, 2, 3 every 2 ticks. The four arrows push out by it, so they bob in and
            // out. handleInput uses the same formula so its hit zones follow the arrows.
            bb2 = (this.owner.timers[0] / 2) % 3 + 1;
            this.game.drawVectorSprite(gfx, this.game.iconSet, GameScreen.screenWidth / 2 - 4, y0 + p1[1] - y0 - 8 + bb2, 4, 3, null);
            this.game.drawVectorSprite(gfx, this.game.iconSet, GameScreen.screenWidth / 2 - 4, y0 + 2 - bb2, 4, 2, null);
            this.game.drawVectorSprite(gfx, this.game.iconSet, x0 + p1[0] - x0 - 10 + bb2, (p1[1] + y0) / 2, 4, 1, null);
            this.game.drawVectorSprite(gfx, this.game.iconSet, x0 + 11 - bb2, (p1[1] + y0) / 2, 4, 0, null);
        }
        // Soft key style 1 is used while a state is pending, and style 4 when state is -1.
        if (this.state != -1) {
            p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            this.drawSoftKeys(gfx, GameScreen.screenWidth - p1[0], p1[1], 1);
        } else {
            p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            this.drawSoftKeys(gfx, GameScreen.screenWidth - p1[0], p1[1], 4);
        }
        // Clearing dirtyFlags after a full draw lets handleInput force the next redraw by setting
        // bit 1.
        this.owner.dirtyFlags = 0;
    }

    /**
     * keyDir is a key code; note is a packed touch position or 0. A touch is converted into a key
     * code through hit zones, and then one switch handles both kinds of input.
     */
    final void handleInput(int keyDir, int note) {
        // During the spirit tutorial, hit zones are not rebuilt and touches are ignored; keyDir is
        // handled as passed.
        if (!this.owner.player.spiritTutorial) {
            this.game.clearHitZones();
            if (note != 0) {
                // touch position packed as x in the high and y in the low 16 bits
                int x = note >> 16;
                int y = note & 0xffff;
                this.game.clearTouch();
                short[] p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
                short x0 = p1[0];
                short y0 = p1[1];
                p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
                // Zone 0 reports -6 (select) and zone 1 reports -7 (back). In mode 1 they are
                // rebuilt below, along with the arrow zones.
                this.game.setHitZone(0, x0, p1[1] - 40, 40, 40, -6);
                this.game.setHitZone(1, p1[0] - 50, y0, 50, 50, -7);
                this.game.hitTestOption(x, y);
                if (this.state == -1) {
                    // Character touches are handled only when no state is pending.
                    this.handleCharacterTouch(x, y);
                }
                // In mode 0, a 800 by 390 zone around the center also reports -6, so a tap on the
                // map enters browsing. The hit-test result replaces keyDir.
                if (this.mode == 0) {
                    this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                    keyDir = this.game.hitTestOption(x, y);
                } else {
                    p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
                    x0 = p1[0];
                    y0 = p1[1];
                    p1 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
                    int step = (this.owner.timers[0] / 2) % 3 + 1;
                    // The four zones report 52, 54, 50 and 56, the same codes the keypad sends for
                    // left, right, up and down. The switch therefore treats touch and keys alike.
                    this.game.setHitZone(2, x0 + 10 - step, (p1[1] + y0) / 2 - 6, 21, 21, 52);
                    this.game.setHitZone(3, p1[0] - 35 + step, (p1[1] + y0) / 2 - 6, 21, 21, 54);
                    this.game.setHitZone(4, GameScreen.screenWidth / 2 - 12, y0 + 40 - step, 21, 21, 50);
                    this.game.setHitZone(5, GameScreen.screenWidth / 2 - 12, p1[1] - 40 + step, 21, 21, 56);
                    keyDir = this.game.hitTestOption(x, y);
                }
            }
        }
        switch (keyDir) {
            // Back leaves mode 1 when no state is pending. In mode 0 it closes the menu. With a
            // pending state it only resets input.
            case -7:
                if (this.mode == 1) {
                    if (this.state == -1) {
                        this.mode = 0;
                    }
                } else if (this.state == -1) {
                    this.owner.menuOpen = false;
                    // Returns early, skipping the cursor reset and dirty flag at the end.
                    this.exitMenu();
                    return;
                }
                this.game.resetInput();
                break;
            case 53:
            case -5:
            case -6:
                // Select enters browsing from mode 0. In mode 1 it either ends a pending state or
                // commits state 11.
                if (this.mode == 0) {
                    this.mode = 1;
                } else {
                    if (this.state != -1) {
                        // Clearing mapState means the next MapScreen opens with state -1.
                        this.owner.mapState = -1;
                        this.mode = 0;
                        this.exitMenu();
                        return;
                    }
                    // Calls stateValue(0, 11, true), then empties and trims the menu stack and
                    // sets menuOpen.
                    this.owner.stateValue(0, 11, true);
                    this.owner.menus.removeAllElements();
                    this.owner.menus.trimToSize();
                    this.owner.menuOpen = true;
                }
                this.game.resetInput();
                break;
            case -1:
            case -2:
            case -3:
            case 50:
            case -4:
            case 52:
            case 54:
            case 56:
                // In mode 0, left and right change character, down enters browsing and up only
                // resets input.
                if (this.mode == 0) {
                    if (keyDir == -4 || keyDir == -3 || keyDir == 52 || keyDir == 54) {
                        this.switchCharacter(keyDir, this.cursor);
                    }
                    if (keyDir == -2 || keyDir == 56) {
                        this.mode = 1;
                    }
                    this.game.resetInput();
                } else {
                    // Down uses column 0, up column 2, right column 1 and left column 3. Each
                    // column moves the selection one step along moveTable.
                    if (keyDir == -2 || keyDir == 56) {
                        this.adjustSelection(0);
                    }
                    if (keyDir == -1 || keyDir == 50) {
                        this.adjustSelection(2);
                    }
                    if (keyDir == -4 || keyDir == 54) {
                        this.adjustSelection(1);
                    }
                    if (keyDir == -3 || keyDir == 52) {
                        this.adjustSelection(3);
                    }
                    this.game.resetInput();
                }
                break;
        }
        // Runs for every key that does not return early, including unhandled codes, so the screen
        // is redrawn with cursor 12.
        this.cursor = 12;
        this.owner.dirtyFlags |= 1;
    }
}
