/*
 * Shows and edits the owner's pet. draw paints the pet, its stats, a mount toggle, four stat
 * buttons, the unspent point count, a paged grid of items and a description box; handleInput turns
 * a key code or packed touch into changes to that view and to the pet. Inherited fields hold the
 * state the two share: mode 0 is an overview and mode 1 the edit view, where phase selects the
 * main view (0), an action popup (1) or a full description (2), and state says whether focus is on
 * the buttons (0, tracked by targetIndex) or on the grid (1, tracked by selected). Points spent on
 * stats are tallied in the player's rewardSlots so the reset action can give them back.
 */
package com.galvilin;

import app.graphics.Graphics;

/**
 * The inherited params array holds grid columns, rows and cell size, count holds the padded number
 * of grid cells, and entries holds the item rows the grid reads: column 0 is the data key, 2 the
 * quantity and 10 the icon frame.
 */
public final class PetScreen extends BattleMenu {
    /**
     * First visible line of the full description popup (phase 2); set to 0 when that popup opens
     * and moved only by the scroll keys.
     */
    int textScrollOffset;

    /**
     * Pixel offset subtracted from every description line in the main view; draw advances it to
     * scroll long text upward.
     */
    short lineScrollOffset = 0;
    /**
     * Per-frame counter that paces lineScrollOffset: it gains 7 each frame and decides when the
     * text moves and when it pauses.
     */
    short scrollTick = 0;
    /**
     * Last result of wrapText, shared by draw and the phase 2 scroll keys; it starts as one empty
     * line so length checks work before the first wrap.
     */
    String[] wrappedLines = {""};

    public PetScreen(GameState2 gameState2) {
        super(gameState2);
        // game and the state's screen are the same object from here on.
        this.game = gameState2.screen;

        // Grid layout is 4 columns by 2 rows with 35-pixel cells, so count starts at 8, one full
        // page. draw and handleInput both read these params, so changing them moves drawing
        // and hit testing together.
        this.params[2] = 35;
        this.params[1] = 2;
        this.params[0] = 4;
        this.count = (short) (this.params[0] * this.params[1]);
    }

    /**
     * Returns the item name for a grid row: element 0 of the '/' split of the row's column-0
     * option text, or an empty string when entries is null or the row is past its end.
     */
    private String adjustSelection(int rowIndex) {
        String[] resultHolder = {""};
        //获取选中的文本
        if (entries != null && rowIndex < entries.length) {
            // Column 0 of the entry's option data holds name and description joined by '/'; the
            // one-element holder receives that text.
            GameScreen.getOptionValue(game.dataSet3, entries[rowIndex][0], 0, resultHolder);
            resultHolder[0] = GameScreen.splitLines(resultHolder[0], '/')[0];
        }
        return resultHolder[0];
    }

    /**
     * Returns the description for a grid row as element 1 of the same '/' split adjustSelection
     * uses, so the stored text needs a '/' for this to apply; an empty string when entries is null
     * or the row is out of range.
     */
    private String getDescPart(int rowIndex) {
        String[] resultHolder = {""};
        //获取选中的文本
        if (entries != null && rowIndex < entries.length) {
            GameScreen.getOptionValue(game.dataSet3, entries[rowIndex][0], 0, resultHolder);
            resultHolder[0] = GameScreen.splitLines(resultHolder[0], '/')[1];
        }
        return resultHolder[0];
    }

    /**
     * Paints one frame from the mode, phase, state, cursor and selection fields, changing only
     * wrappedLines, the two auto-scroll counters and the owner's dirty flags. Every element sits
     * at a layout anchor fetched by findPoint from the small glyph set, centred on the screen and
     * keyed by the cursor field, so anchor numbers here must stay in step with the touch zones in
     * handleInput.
     */
    @Override
    final void draw(Graphics g) {
        drawCharacterPanel(g, cursor, 0);

        int centerX = GameScreen.screenWidth / 2;
        int centerY = GameScreen.screenHeight / 2;
        game.findPoint(game.smallGlyphs, centerX, centerY,
                cursor, 2);
        game.findPoint(game.smallGlyphs, centerX, centerY,
                cursor, 3);
        game.findPoint(game.smallGlyphs, centerX, centerY,
                cursor, 4);
        game.findPoint(game.smallGlyphs, centerX, centerY,
                cursor, 5);


        short[] p29 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 29);
        // The pet sprite is passed half of the owner's first timer, the same halved timer that
        // drives the cursor bob below.
        game.drawSpriteAt(g, owner.pet.frames[0], p29[0] + 0, p29[1] + 0, owner.timers[0] / 2, -1, owner.drawOptions);

        // Anchors 18 to 21 each get a backing sprite 5 pixels up and left; these rows show the
        // four spendable pet stats.
        for (int i = 0; i < 4; i++) {
            short[] statRow = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, i + 18);
            game.drawVectorSprite(g, GameScreen.itemSet, statRow[0] - 5, statRow[1] - 5, 16, 30, null);
        }
        // Highlights the stat row of the focused stat button: targetIndex 1 to 4 maps to anchors
        // 18 to 21, while 0, the mount toggle, has no row.
        if(mode == 1 && state ==0 && targetIndex >0){
            short[] p = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 17+targetIndex);
            game.drawVectorSprite(g, GameScreen.itemSet, p[0] - 5, p[1] - 5, 16, 31, null);
        }
        short[] p12 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 12);
        game.drawVectorSprite(g, GameScreen.itemSet, p12[0], p12[1], 16, 0, null);
        // Values sit 55 pixels right of their icon. Anchor 12 shows player stat 25; anchors 13 to
        // 16 show getStat 0 to 3 for the pet, the last two as percentages.
        this.drawText(g, p12[0] + 5 + 50, p12[1] + 4, owner.player.stats[25] + "", 6, 10);

        short[] p13 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 13);
        game.drawVectorSprite(g, GameScreen.itemSet, p13[0], p13[1], 16, 8, null);
        this.drawText(g, p13[0] + 5 + 50, p13[1] + 4, owner.getStat(0, owner.pet) + "", 6, 10);
        short[] p14 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 14);
        game.drawVectorSprite(g, GameScreen.itemSet, p14[0], p14[1], 16, 9, null);
        this.drawText(g, p14[0] + 5 + 50, p14[1] + 4, owner.getStat(1, owner.pet) + "", 6, 10);
        short[] p15 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 15);
        game.drawVectorSprite(g, GameScreen.itemSet, p15[0], p15[1], 16, 10, null);
        this.drawText(g, p15[0] + 5 + 50, p15[1] + 4, owner.getStat(2, owner.pet) + "%", 6, 10);
        short[] p16 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 16);
        game.drawVectorSprite(g, GameScreen.itemSet, p16[0], p16[1], 16, 11, null);
        this.drawText(g, p16[0] + 5 + 50, p16[1] + 4, owner.getStat(3, owner.pet) + "%", 6, 10);

        //宠物属性
        short[] p18 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 18);
        game.drawVectorSprite(g, GameScreen.itemSet, p18[0], p18[1], 16, 4, null);
        // These four values are pet stats 7, 8, 9 and 24, the same ones the stat buttons and item
        // bonuses raise and the reset lowers.
        this.drawText(g, p18[0] + 5 + 43, p18[1] + 3, (int) owner.pet.stats[7] + "", 10, 16);

        short[] p19 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 19);
        game.drawVectorSprite(g, GameScreen.itemSet, p19[0], p19[1], 16, 5, null);
        this.drawText(g, p19[0] + 5 + 43, p19[1] + 3, (int) owner.pet.stats[8] + "", 10, 16);
        short[] p20 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 20);
        game.drawVectorSprite(g, GameScreen.itemSet, p20[0], p20[1], 16, 6, null);
        this.drawText(g, p20[0] + 5 + 43, p20[1] + 3, (int) owner.pet.stats[9] + "", 10, 16);
        short[] p21 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 21);
        game.drawVectorSprite(g, GameScreen.itemSet, p21[0], p21[1], 16, 7, null);
        this.drawText(g, p21[0] + 5 + 43, p21[1] + 3, (int) owner.pet.stats[24] + "", 10, 16);

        short[] p22 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 22);
        g.setColor(0xFFFFFF);
        // The toggle sprite follows player.mounted, which select flips while targetIndex is 0.
        if (!owner.player.mounted) {
            game.drawVectorSprite(g, GameScreen.itemSet, p22[0] - 10 -5, p22[1], 16, 27, null); // 开关关闭
        } else {
            game.drawVectorSprite(g, GameScreen.itemSet, p22[0] - 10 -5 , p22[1], 16, 28, null); // 开关打开
        }

        for (int i = 0; i < 4; i++) {
            short[] statButton = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, i + 23);
            // Stat buttons use frame 13 while unspent points remain and 14 when rewardIndex is 0
            // or less; the select branch spends nothing in that case either.
            if (owner.player.rewardIndex > 0) {
                game.drawVectorSprite(g, GameScreen.itemSet, statButton[0], statButton[1], 16, 13, null);
            } else {
                game.drawVectorSprite(g, GameScreen.itemSet, statButton[0], statButton[1], 16, 14, null);
            }
        }

        short[] p27 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 27);
        // The anchor 27 button appears only in mode 1, the only mode where its touch zone (which
        // sends key 48, the reset) is set up and where key 48 acts.
        if (mode == 1) {
            game.drawVectorSprite(g, GameScreen.itemSet, p27[0], p27[1], 16, 22, null);
            game.drawVectorSprite(g, GameScreen.itemSet, p27[0], p27[1], 16, 23, null);
        }
        short[] p28 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 28);
        game.drawVectorSprite(g, GameScreen.itemSet, p28[0], p28[1], 16, 19, null);
        game.drawVectorSprite(g, GameScreen.itemSet, p28[0], p28[1], 16, 20, null);
        // Shows the number of unspent stat points, rewardIndex.
        this.drawText(g, p28[0] + 5 + 65, p28[1] + 3, owner.player.rewardIndex + "", 10, 16);

        // Anchors 22..26 are the buttons: 22 is the raid toggle and 23..26 are the four stat
        // buttons, matching the 22 + i tap loop in handleInput.
        short[] buttonPoint = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 22 + targetIndex);
        // The cursor starts on the focused button plus 5; the grid loop below moves it onto the
        // selected cell when that cell is on the shown page.
        int cursorX = buttonPoint[0] + 5;
        int cursorY = buttonPoint[1] + 5;
        if (cursorX != -1 && cursorY != -1) {
            if (mode == 1 && state == 0) {
                // The bob offset cycles through 1, 2, 3 as the halved timer grows; for example
                // timers[0] = 10 gives 5 % 3 + 1 = 3.
                int effectOffset = owner.timers[0] / 2 % 3 + 1;
                game.drawVectorSprite(g, GameScreen.itemSet, cursorX + effectOffset, cursorY + effectOffset, 5, 2, null);
            }
        }


        // Anchors 6 and 7 give the start and end corners of the item grid area.
        short[] p6 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 6);
        short startX = p6[0];
        short startY = p6[1];

        short[] p7 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 7);
        short endX = p7[0];
        short endY = p7[1];


        byte cellSize = params[2];
        byte perRowCount = params[0];
        // Centres the grid in that area: the width left after (columns - 1) cells and a 16-pixel
        // icon is halved, then shifted 2 pixels left. With width 200, 4 columns and 35-pixel
        // cells, (200 - 105 - 16) / 2 - 2 = 37.
        int offsetX = (endX - startX - (perRowCount - 1) * cellSize - 16) / 2 - 2;
        int offsetY = (endY - startY - (params[1] - 1) * cellSize - 16) / 2;

        //分页显示始末下标
        int maxRows = this.count / perRowCount + (perRowCount - 1 + this.count % perRowCount) / perRowCount;
        if (maxRows > params[1]) {
            maxRows = params[1];
        }
        // The page is the block of columns * rows cells holding selected; with 8 cells per page
        // and selected 10, page is 1 and drawing starts at index 8.
        int page = this.selected / (perRowCount * maxRows);
        int startIndex = perRowCount * maxRows * page;
        int cellY = startY + offsetY + 0;
        int itemIndex = 0;


        for (int row = 0;  row < maxRows; row++) {
            for(int column = 0; column < perRowCount; column++){
                itemIndex = startIndex + (perRowCount * row + column);
                int cellX = cellSize * column + startX + offsetX;
                // Every index below count gets a frame even with no entry behind it; the first
                // index at or past count ends the row.
                if (itemIndex >= this.count) {
                    break;
                }
                //框
                game.drawVectorSprite(g, game.iconSet, cellX + 8, cellY + 8, 4, 4, null);
                //图标
                if (entries != null && itemIndex < entries.length) {
                    game.drawVectorSprite(g, GameScreen.itemSet, cellX + 1, cellY + 1,
                            9, (int) entries[itemIndex][10], null);
                    //数量
                    if (entries[itemIndex][2] > 9) {
                        // Quantities above 9 start 5 pixels further left than single digits so
                        // both end near the same right edge.
                        owner.screen.drawTextSprites(g, cellX + 6, cellY + 7, entries[itemIndex][2] + "", null, 6, 10);
                    } else {
                        owner.screen.drawTextSprites(g, cellX + 11, cellY + 7, entries[itemIndex][2] + "", null, 6, 10);
                    }
                }
                //定位光标
                if (itemIndex == selected) {
                    cursorX = cellX + 8;
                    cursorY = cellY + 8;
                }
            }

      // Ends the row loop once the inner loop has reached count, so no empty rows are stepped
      // through.
      if (itemIndex >= this.count) {
      break;
            }
            cellY += cellSize;
        }

        if (cursorX != -1 && cursorY != -1) {
            // The grid cursor frame is drawn only while focus is on the grid (state 1).
            if (mode == 1 && state == 1) {
                game.drawVectorSprite(g, game.iconSet, cursorX , cursorY , 4, 5, null);
            }
        }

        //物品描述
        short[] p8 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 8);
        short descX = p8[0];
        short descY = p8[1];
        short[] p9 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 9);
        // Anchors 8 and 9 bound the description box.
        game.drawFrame(g, descX, descY, p9[0] - descX, p9[1] - descY, 16, 16, 5, 3);

        int rank = 0;
        if (entries != null && this.selected < entries.length) {
            // Column 4 of the selected item's option data is its rank, which picks the name
            // colour; rank stays 0 when there is no selected entry.
            rank = GameScreen.getOptionValue(game.dataSet3, entries[this.selected][0], 4, null);
        }
        switch (rank) {
            case 0:
            case 1: {
                g.setColor(0x000000);
                break;
            }
            case 2: {
                g.setColor(0x077a22);
                break;
            }
            case 3: {
                g.setColor(0x57b0);
                break;
            }
            case 4: {
                g.setColor(0xc100d8);
                break;
            }
            case 5: {
                g.setColor(0xee3e00);
                break;
            }
            case 6: {
                g.setColor(0xff0000);
                break;
            }
            // Other ranks keep whatever colour is current.
            default: {
                break;
            }
        }
        if (mode == 1 && state == 1) {
            // The name goes at the box's middle x, 2 pixels under its top.
            g.drawString(adjustSelection(selected), (p9[0] - descX) / 2 + descX, descY + 2, 1 | 16);
            wrappedLines = GameScreen.wrapText(getDescPart(selected), p9[0] - descX-30, false);
            // Clips to the box below the title row, so lines pushed up by lineScrollOffset vanish
            // at that edge instead of covering the title.
            g.setClip(descX + 0, descY + game.rowHeight + 4, p9[0] - descX + 0, (p9[1] - descY) - game.rowHeight - 4);
            int visibleHeight = p9[1] - descY;
            int drawY = 0;
            // The bound is the box height in pixels, but the line count ends the loop first
            // whenever the text has fewer lines than that; lines below the box are cut by the
            // clip.
            for (int i = 0; i < visibleHeight; i++) {
                if (i >= wrappedLines.length) break;
                GameScreen.drawTextColored(wrappedLines[i], descX + 15 + 1,
                        descY + game.rowHeight + 4 + drawY - lineScrollOffset, g, 0x542001, 0x542001, 16 | 4);
                drawY += game.rowHeight;
            }

            //说明文字滚动
            short renderOffset = 7;
            // Auto-scroll runs only for multi-line text in phase 0 and steps once per drawn frame.
            // Once scrollTick passes one row height, the text rises a pixel per frame until the
            // tick passes eight row heights, then the tick resets and the text pauses. With
            // rowHeight 20 the tick runs 7, 14, 21 ... 154, moving the text 20 pixels over 20
            // frames, then 161 resets it, giving a 3-frame pause.
            if (wrappedLines.length > 1) {
                if (phase == 0) {
                    this.scrollTick += renderOffset;
                    if (this.scrollTick > game.rowHeight) {
                        if (this.scrollTick <= game.rowHeight * 8) {
                            this.lineScrollOffset++;
                        } else {
                            this.scrollTick = 0;
                        }
                    }
                    // Once the offset passes the top of the last line, both counters return to 0
                    // and the text starts again from its first line.
                    if (lineScrollOffset > (wrappedLines.length - 1) * game.rowHeight) {
                        this.scrollTick = 0;
                        this.lineScrollOffset = 0;
                    }
                }
            }
        }

        // Back to a full-screen clip before the popups and soft keys.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        if (phase == 1) {
            short boxWidth = 80 * 2 + 10;
            // The popup holds one 30-pixel row per action slot plus one row for its buttons.
            // handleInput uses the same height for its hit zones.
            short boxHeight = (short) ((slots.length + 1) * 30);
            // The frame is 170 pixels wide, starting 85 left of centre, and vertically centred.
            game.drawFrame(g, GameScreen.screenWidth / 2 - 80 - 0 - 5, GameScreen.screenHeight / 2 - boxHeight / 2, boxWidth, boxHeight, 16, 16, 5, 3);
            drawSoftKeys(g, GameScreen.screenWidth / 2 - 80 - 0, GameScreen.screenHeight / 2 + boxHeight / 2, 1 + 2);

            for (int i = 0; i < slots.length; i++) {
                // Each slot value is a flag index (2 for use, 10 for description, as handleInput
                // sets them) and also serves as the sprite frame shown for that action.
                game.drawVectorSprite(g, GameScreen.itemSet, GameScreen.screenWidth / 2 - 0, GameScreen.screenHeight / 2 - boxHeight / 2 + 5 + 13 + i * 30,
                        22, slots[i], null);
                if (i == targetIndex) {
                    // In phase 1 targetIndex indexes slots, not the stat buttons.
                    cursorX = GameScreen.screenWidth / 2 - 0 + 6;
                    cursorY = GameScreen.screenHeight / 2 - boxHeight / 2 + 5 + i * 30 + 16;
                }
            }
            if (cursorX != -1 && cursorY != -1) {
                if (mode == 1) {
                    int effectOffset = owner.timers[0] / 2 % 3 + 1;
                    game.drawVectorSprite(g, GameScreen.itemSet, cursorX + effectOffset, cursorY + effectOffset, 5, 2, null);
                }
            }
        }
        //道具描述
        if (phase == 2) {
            short boxSize = 250;
            // The box is 250 pixels square with its left edge 125 left of centre; the phase 2
            // touch zones in handleInput use the same 250.
            game.drawFrame(g, GameScreen.screenWidth / 2 - 120 - 5, GameScreen.screenHeight / 2 - boxSize / 2, boxSize, boxSize, 16, 16, 5, 3);
            // Title and description are joined and rewrapped to 230 pixels every frame, replacing
            // the wrappedLines the scroll keys read.
            wrappedLines = GameScreen.wrapText(adjustSelection(selected) + "：\n" + getDescPart(selected), 230, false);
            Dialog2.getInstance(owner).drawItems(g, GameScreen.screenWidth / 2 - 120 + 5, GameScreen.screenHeight / 2 - boxSize / 2 + 5, boxSize, boxSize - 5, wrappedLines, this.textScrollOffset, null, 0x542001, 0x542001, false);
            // Lines that fit after a 10-pixel margin; with rowHeight 20 that is 240 / 20 = 12.
            // handleInput computes the same figure to bound textScrollOffset.
            int visibleLineCount = (boxSize - 10) / game.rowHeight;
            if (textScrollOffset > 0) {
                // Shown while lines are hidden above; handleInput puts the touch zone that sends
                // 50 just around this spot.
                game.drawVectorSprite(g, game.iconSet, GameScreen.screenWidth / 2 - 15, GameScreen.screenHeight / 2 + (boxSize / 2) - 15, 4, 2, null);
            }
            // Shown while lines remain below the visible ones; its neighbouring touch zone sends
            // 56.
            if (textScrollOffset + visibleLineCount < wrappedLines.length) {
                game.drawVectorSprite(g, game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + (boxSize / 2) - 15, 4, 3, null);
            }
            drawSoftKeys(g, GameScreen.screenWidth / 2 - 120, GameScreen.screenHeight / 2 + boxSize / 2, 2);
        }

        short[] p1 = game.findPoint(game.smallGlyphs, centerX, centerY, cursor, 1);
        drawSoftKeys(g, GameScreen.screenWidth - p1[0], p1[1], 4);

        // Clears the repaint request after a full frame is drawn. handleInput sets bit 1 again.
        owner.dirtyFlags = 0;
    }


    /**
     * Handles one input, where key is a key code and touch a packed position or 0. A touch is
     * first turned into a key code through hit zones that mirror draw's layout; one switch then
     * acts on the code: -7 is back, -5, -6 and 53 select, -1 to -4 and 50, 52, 54, 56 navigate,
     * and 48 resets stat points. 48 and 50 to 56 are the character codes of '0', '2', '4', '5',
     * '6' and '8'.
     */
    final void handleInput(int key, int touch) {
        // During the spirit tutorial the list is not rebuilt and touches are ignored, but the key
        // still reaches the switch below.
        if (!owner.player.spiritTutorial) {
            game.refresh();
            // Rebuilds the item list and recounts the padded grid size on each call, so the grid
            // hit test below works from the current count.
            buildList(4, hp);
            this.count = this.paddedListSize(0);

            if (touch != 0) {
                // packed touch position: x in the high 16 bits, y in the low 16 bits
                int x = touch >> 16;
                int y = touch & 0xffff;

                game.clearHitZones();

                // Back button hit zone
                short[] p01 = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                        this.cursor, 0);
                // Soft key zones: zone 0 is a 40-pixel square at anchor 0's x and just above
                // anchor 1's y, sending -6; zone 1 is a 50-pixel square left of anchor 1's x at
                // anchor 0's y, sending -7.
                short sx = p01[0];
                short sy = p01[1];
                short[] p1 = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                        this.cursor, 1);
                game.setHitZone(0, sx, p1[1] - 40, 40, 40, -6);
                game.setHitZone(1, p1[0] - 50, sy, 50, 50, -7);
                key = game.hitTestOption(x, y);
                handleCharacterTouch(x, y);

                if (this.mode == 0) {
                    // In the overview an 800 by 390 zone around the centre sends -6, so a tap over
                    // most of the panel acts as select and opens the edit view.
                    game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                    key = game.hitTestOption(x, y);
                } else {
                    // In main UI
                    if (this.phase == 0) {
                        // Key 0 here means no soft key zone was hit, so the tap is tried against
                        // the buttons, then the reset button, then the grid, stopping at the first
                        // that takes it.
                        if (key == 0) {
                            int clicked = -1;

                            for (int i = 0; i < 5; i++) {
                                // Anchors 22 to 26 are the five buttons, each tested as a 22-pixel
                                // square from its anchor; if squares overlap, the last match wins.
                                short[] p0 = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2,                                         GameScreen.screenHeight / 2, this.cursor, i + 22);
                                int x1 = p0[0];
                                int y1 = p0[1];

                                if (x <= x1 + 22 && x >= x1 && y <= y1 + 22 && y >= y1) {
                                    clicked = i;
                                }
                            }

                            if (clicked != -1) {
                                // A tap on the button that already has focus becomes 53, so the
                                // first tap focuses and the second activates. Focus moves to the
                                // buttons and the grid selection returns to 0.
                                key = clicked == this.targetIndex && this.state == 0 ? 53 : key;
                                this.targetIndex = (short) clicked;
                                this.state = 0;
                                this.selected = 0;
                                // clicked now serves as a found flag: 1 when a button took the
                                // tap, 0 otherwise.
                                clicked = 1;
                            } else {
                                clicked = 0;
                            }

                            if (clicked == 0) {
                                short[] p27 = game.findPoint(game.smallGlyphs,
                                        GameScreen.screenWidth / 2,
                                        GameScreen.screenHeight / 2, this.cursor, 27);
                                // The reset button zone, 80 by 24 around anchor 27, sends 48.
                                game.setHitZone(2, p27[0] - 10, p27[1] - 12, 80, 24, 0 + 48);

                                // Check what item was clicked
                                short[] p6 = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 6);

                                key = game.hitTestOption(x, y);

                                if (key == 0) {
                                    // Same row count and page cap as draw, so the tapped cell maps
                                    // onto the page draw shows.
                                    int maxRows = this.count / this.params[0] + (this.params[0] - 1 + this.count % this.params[0]) / this.params[0];
                                    if (maxRows > this.params[1]) {
                                        maxRows = this.params[1];
                                    }

                                    // Get index of first item on the page
                                    int startIndex = this.selected / (maxRows * this.params[0]) * (maxRows * this.params[0]);

                                    // Get the item that was clicked
                                    int itemIdx = GameScreen.findHitIndex(x, y, maxRows, this.params[0], p6[0] - 30 + 38, p6[1] - 2, this.params[2], this.params[2]);

                                    // findHitIndex returns a cell within the page or -1, measured
                                    // from anchor 6 plus 8 across and minus 2 down with
                                    // params[2]-pixel cells; the result is dropped when page start
                                    // plus cell reaches count. A second tap on the selected cell
                                    // while the grid has focus becomes 53, and any accepted tap
                                    // moves focus to the grid.
                                    if (itemIdx != -1 && itemIdx + startIndex < this.count) {
                                        key = itemIdx + startIndex == this.selected && this.state == 1 ? 53 : key;
                                        this.selected = (short) (itemIdx + startIndex);
                                        this.targetIndex = 0;
                                        this.state = 1;
                                    }
                                }
                            }
                        }
                    } else if (this.phase == 1) {
                        game.clearHitZones();

                        // Set zone to exit menu
                        short boxHeight = (short) ((this.slots.length + 1) * 30);
                        // Zones at the popup's bottom corners: the left one sends -6 (select) and
                        // the right one -7 (back).
                        game.setHitZone(0, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + boxHeight / 2 - 40, 40, 40, -6);
                        game.setHitZone(1, GameScreen.screenWidth / 2 + 80 - 40, GameScreen.screenHeight / 2 + boxHeight / 2 - 40, 40, 40, -7);

                        key = game.hitTestOption(x, y);

                        // Each slot is a 160 by 30 row from the popup's top; tapping the focused
                        // slot again becomes 53 and runs its action.
                        int itemIndex = GameScreen.findHitIndex(x, y, this.slots.length, 1, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - boxHeight / 2, 80 * 2, 30);
                        if (itemIndex != -1) {
                            key = itemIndex == this.targetIndex ? 53 : key;
                            this.targetIndex = (short) itemIndex;
                        }

                    } else if (this.phase == 2) {
                        // Just viewing the item
                        game.clearHitZones();
                        // Two 21-pixel squares under the box centre send 50 and 56 to scroll, and
                        // the box's bottom-right corner sends -7 to close; 250 is the box size
                        // draw uses.
                        game.setHitZone(0, (GameScreen.screenWidth >> 1) - 18, (GameScreen.screenHeight / 2 + 250 / 2 - 27), 21, 21, 50);
                        game.setHitZone(1, (GameScreen.screenWidth >> 1) + 2, (GameScreen.screenHeight / 2 + 250 / 2 - 27), 21, 21, 56);

                        game.setHitZone(2, GameScreen.screenWidth / 2 + 120 - 40, GameScreen.screenHeight / 2 + 250 / 2 - 40, 40, 40, -7);

                        key = game.hitTestOption(x, y);
                    }
                }
            }
        }



        switch (key) {
            case -7:       // CANCEL / BACK / 结束按钮
                // Back from the edit view's main screen returns to the overview: auto-scroll,
                // focus and selection reset, entries is dropped and count goes back to one page of
                // columns * rows cells.
                if (mode == 1 && phase == 0) {
                    this.lineScrollOffset = 0;
                    this.scrollTick = 0;

                    mode = 0;
                    cooldown =          0;
                    this.targetIndex        = 0x0;
                    this.selected       = 0;
                    this.state           = 0;
                    this.entries        = null;
                    this.count          = (short)          (this.params[0] * this.params[1]);
                } else {
                    // Otherwise back closes one level: phase 0 here means the overview, which
                    // closes the menu and returns at once, leaving cursor and the repaint bit
                    // below untouched; the popup clears its flags; the description returns to the
                    // main view.
                    switch (phase) {
                        case 0:
                            owner.menuOpen = false;
                            this.selected   = 0;

                            exitMenu();
                            return;
                        case 1:
                            this.targetIndex     = 0;

                            clearFlags();

                            phase = 0;
                            break;
                        case 2:
                            phase = 0;
                            break;
                        default:
                            break;
                    }
                }
                game.resetInput();
                break;
            case -5:
            case -6:
            case 53:       // SELECT /确定按钮
             // Every select path shows a notice and does nothing else until player.arrived is set.
             if(!owner.player.arrived){
                    Dialog2.getInstance(owner).showNotice("该功能尚未开启",null,2);
                }else {
                    // From the overview, select opens the edit view with the list rebuilt and the
                    // first cell selected.
                    if (this.mode == 0) {
                        this.lineScrollOffset = 0;
                        this.scrollTick = 0;
                        this.mode = 1;
                        this.selected = 0;
                        this.buildList(4, hp);
                        this.count = this.paddedListSize(0);
                    } else if (this.phase == 0) {
                        // Choosing a button
                        if (this.state == 0) {
                            // targetIndex 0 toggles mounting; when it turns on, the pet takes the
                            // player's state[0] and state[1], and tileToPixel is called with them
                            // and the pet's stats array.
                            if (this.targetIndex == 0) {
                                owner.player.mounted = !owner.player.mounted;
                                if (owner.player.mounted) {
                                    owner.pet.state[0] = owner.player.state[0];
                                    owner.pet.state[1] = owner.player.state[1];
                                    owner.tileToPixel(owner.pet.state[0], owner.pet.state[1], owner.pet.stats);
                                }
                            } else {
                                // Buttons 1 to 4 each spend one point, raising pet stat 7, 8, 9 or
                                // 24 and counting it in rewardSlots 0 to 3 so the 48 reset can
                                // refund it; stat 9 also adds 10 to hitPoints[1]. With no points
                                // left nothing changes.
                                if (owner.player.rewardIndex > 0) {
                                    switch (targetIndex) {
                                        case 1: {
                                            owner.pet.stats[7]++;
                                            owner.player.rewardSlots[0]++;
                                            owner.player.rewardIndex--;
                                            break;
                                        }
                                        case 2: {
                                            owner.pet.stats[8]++;
                                            owner.player.rewardSlots[1]++;
                                            owner.player.rewardIndex--;
                                            break;
                                        }
                                        case 3: {
                                            owner.pet.stats[9]++;
                                            owner.player.rewardSlots[2]++;
                                            owner.player.rewardIndex--;
                                            owner.pet.hitPoints[1] += 10;
                                            break;
                                        }
                                        case 4: {
                                            owner.pet.stats[24]++;
                                            owner.player.rewardSlots[3]++;
                                            owner.player.rewardIndex--;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Select on a grid cell with a real entry opens the action popup. Flags 2
                        // and 10 are marked, then slots lists each flag index whose flag is 1, in
                        // ascending order; with only those two set, slots is {2, 10}, so
                        // targetIndex 0 means use and 1 means description. Any other flag already
                        // at 1 also becomes a slot.
                        if (this.state == 1 && this.entries != null && this.selected < this.entries.length) {
                            short idx = this.selected;
                            int slotCount = 0;
                            if (state == 1 && entries != null && idx < entries.length) {
                                flags[2] = 1;
                                flags[10] = 1;
                            }

                            for (int flagIndex = 0; flagIndex < flags.length; flagIndex++) {
                                if (flags[flagIndex] == 1) {
                                    slotCount++;
                                }
                            }

                            // Sized by the first pass, so the second pass fills it exactly.
                            this.slots = new byte[slotCount];

                            int slotIndex = 0;
                            for (int flagIndex = 0; flagIndex < flags.length; flagIndex++) {
                                if (flags[flagIndex] == 1) {
                                    this.slots[slotIndex] = (byte) flagIndex;
                                    slotIndex++;
                                }
                            }

                            this.phase = 1;
                        }
                    } else if (this.phase == 1) {
                        // In the popup, targetIndex indexes slots and the slot value picks the
                        // action.
                        short sel = this.targetIndex;
                        switch (slots[sel]) {
                            case 2: {
                                int bonus;
                                for(int j = 0; j < 5; j++){
                                    // Using an item reads option columns 5 to 9 of its key; only
                                    // positive values apply. Columns 6 to 9 add to pet stats 7, 8,
                                    // 9 and 24, with column 8 also adding 10 hitPoints[1] per
                                    // point, while column 5 matches no case. These gains are not
                                    // written to rewardSlots, so the 48 reset leaves them in
                                    // place.
                                    bonus = GameScreen.getOptionValue(
                                            owner.screen.dataSet3,
                                            entries[this.selected][0], j + 5, null);

                                    if(bonus>0){
                                        switch (j) {
                                            case 1: {
                                                owner.pet.stats[7] += bonus;
                                                break;
                                            }
                                            case 2: {
                                                owner.pet.stats[8] += bonus;
                                                break;
                                            }
                                            case 3: {
                                                owner.pet.stats[9] += bonus;
                                                owner.pet.hitPoints[1] += bonus * 10;
                                                break;
                                            }
                                            case 4: {
                                                owner.pet.stats[24] += bonus;
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                }

                               // Passes -1 as the change for the used entry, identified by its
                               // columns 0, 3 and 1.
                               updateItemCount(
                                        entries[this.selected][0],
                                        entries[this.selected][3],
                                        -1,
                                        entries[this.selected][1],
                                        (byte) 0, 0, 0, (byte) 0, (byte) 0, (byte) 0);



                            // count keeps its old value until the rebuild at the top of the next
                            // handleInput call.
                            buildList(4, hp);

                            this.phase = 0;
                            this.targetIndex = 0;

                            this.clearFlags();
                            break;
                            }
                            case 10:
                                //使用说明
                                textScrollOffset = 0;
                                // Opens the full description popup at its first line.
                                this.phase = 2;
                                this.targetIndex = 0;

                                this.clearFlags();
                                break;
                            default:
                                break;
                        }
                    }
                }
                game.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In the overview, -4, -3, 52 and 54 switch character, and -2 or 56 opens the edit
                // view once arrived is set.
                if (this.mode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        switchCharacter(key, this.cursor);
                    }
                    if (key == -2 || key == 56) {
                        if(!owner.player.arrived){
                            Dialog2.getInstance(owner).showNotice("该功能尚未开启",null,2);
                        }else {
                            this.lineScrollOffset = 0;
                            this.scrollTick = 0;

                            mode = 1;
                            this.selected = 0;
                            this.buildList(4, hp);
                            this.count = this.paddedListSize(0);
                        }
                    }
                } else if (this.phase == 0) {
                    // Choosing a button
                    this.lineScrollOffset = 0;
                    // Any movement in the main view restarts the description auto-scroll from the
                    // top, since the shown item may change.
                    this.scrollTick = 0;

                    switch (this.state) {
                        case 0:
                            // From the last button (4), -2 or 56 moves focus into the grid;
                            // otherwise moveCursor steps the focus among buttons 0 to 4.
                            if (this.targetIndex == 4 && (key == -2 || key == 56)) {
                                this.state = 1;
                                this.targetIndex = 0;
                                break;
                            }
                            this.targetIndex = (short) GameScreen.moveCursor(this.targetIndex, 5, key, 2);
                            break;
                        case 1: {
                            // On the top grid row, -1 or 50 returns focus to button 4, so buttons
                            // and grid form one vertical path.
                            if (this.selected < this.params[0]) {
                                if (key == -1 || key == 50) {
                                    this.state = 0;
                                    this.selected = 0;
                                    this.targetIndex = 4;
                                    break;
                                }
                            }

                            int maxRows = this.count / this.params[0] + (this.params[0] - 1 + this.count % this.params[0]) / this.params[0];
                            // clampPos moves selected inside a grid of maxRows by columns cells,
                            // limited to count - 1. maxRows is not capped to one page here, so the
                            // selection can pass the first page and draw then shows the page
                            // holding it.
                            this.selected = (short) clampPos(this.selected, maxRows, this.params[0], this.count - 1, key);
                            break;
                        }
                    }
                } else if (this.phase == 1) {
                    // In the popup, the cursor moves over the slot list.
                    this.targetIndex = (byte) GameScreen.moveCursor(this.targetIndex, this.slots.length, key, 2);
                } else if (this.phase == 2) {
                    //详情文字滚动
                    final int visibleLineCount = (250 - 10) / game.rowHeight;
                    // Scrolling works only when the text is longer than the box. With 15 lines and
                    // 12 visible, moveCursor gets a range of 15 - 12 + 1 = 4.
                    if (wrappedLines.length > visibleLineCount) {
                        //文本内容滚动
                        this.textScrollOffset = GameScreen.moveCursor(this.textScrollOffset, wrappedLines.length - visibleLineCount + 1, key, 2);
                    }
                }
                game.resetInput();
                break;
            case 48:
                if (mode != 0) {
                    if (phase == 0) {
                        //确认重置属性点
                        if (Dialog2.getInstance(owner).showPrompt("是否花费10000金重置宠物属性点数？",0)) {
                            // When the prompt returns true and gold is at least 10000: the gold is
                            // taken, each rewardSlots count is subtracted from its stat (slot 2
                            // also removes 10 hitPoints[1] per point, undoing the button rule),
                            // the total goes back to rewardIndex and the slots are zeroed. For
                            // slots {2, 0, 3, 1}: stat 7 drops 2, stat 9 drops 3, hitPoints[1]
                            // drops 30, stat 24 drops 1 and rewardIndex gains 6.
                            if (owner.player.gold >= 10000) {
                                owner.player.gold -= 10000;
                                int count = 0;
                                for (int i = 0; i < owner.player.rewardSlots.length; i++) {
                                    switch (i) {
                                        case 0: {
                                            owner.pet.stats[7] -= owner.player.rewardSlots[i];
                                            break;
                                        }
                                        case 1: {
                                            owner.pet.stats[8] -= owner.player.rewardSlots[i];
                                            break;
                                        }
                                        case 2: {
                                            owner.pet.stats[9] -= owner.player.rewardSlots[i];
                                            owner.pet.hitPoints[1] -= owner.player.rewardSlots[i] * 10;
                                            break;
                                        }
                                        case 3: {
                                            owner.pet.stats[24] -= owner.player.rewardSlots[i];
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    count += owner.player.rewardSlots[i];
                                }
                                owner.player.rewardIndex += count;
                                for (int i = 0; i < owner.player.rewardSlots.length; i++) {
                                    owner.player.rewardSlots[i] = 0;
                                }
                                Dialog2.getInstance(owner).showNotice("属性点已全部归还，请重新分配属性",null,2);
                            } else {
                                Dialog2.getInstance(owner).showNotice("金钱不足",null,2);
                            }
                        }
                    }
                }
                game.resetInput();
                break;
            default:
                break;
        }

        // Each input that does not close the menu leaves cursor at 13, the layout key that draw
        // and the touch tests pass to findPoint.
        cursor = 13;

        // Sets the repaint bit so the next frame is drawn.
        owner.dirtyFlags |= 1;
    }

}
