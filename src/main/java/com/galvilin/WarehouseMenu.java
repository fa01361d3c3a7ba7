/*
 * Shows two grids of item slots side by side, filled from itemList and storedItems, and moves
 * items between them through a small state machine kept in phase. Phase 0 picks a grid with hp.
 * Phases 1 and 2 move a cursor in the first or second grid. Phase 3 shows a popup of options built
 * into slots, and phase 4 shows a scrollable detail text. handleInput turns keys or packed touches
 * into phase changes and cursor moves, and draw renders whatever phase, selection and cached text
 * fields are current. That cached state includes titleText, wrappedLines and detailText, which the
 * later phases reuse. Grid sizes come from count and limit, which must be recomputed whenever the
 * underlying lists or the second grid's capacity change.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class WarehouseMenu extends BattleMenu
{

    /**
     * Sets up both grids and the cached text so that draw can run before any input arrives.
     * params[0] is read as the column count (5), params[1] as the rows per page (3) and params[2]
     * as the pixel spacing between slots (55). With these values one page holds 15 slots.
     */
    public WarehouseMenu(GameState2 gameState2)
    {
        super(gameState2);
        textScrollOffset = 0;
        textScrollTimer = 0;
        linesPerPage = 0;
        // Both text caches start as one empty line rather than null, because draw reads
        // wrappedLines.length for auto-scroll in phases 0 to 2 before any item has been described.
        wrappedLines = (new String[] {
            ""
        });
        descriptionLines = (new String[] {
            ""
        });
        // A hover position of -1 means no selection marker is drawn.
        hoverX = -1;
        hoverY = -1;
        // previousSelection starts at 101, the hit zone id of the first tab. So the very first tap
        // on that tab already counts as a repeated tap and opens it at once.
        previousSelection = 101;
        game = gameState2.screen;
        params[2] = 55;
        params[1] = 3;
        params[0] = 5;
        phase = 0;
        // This must run before paddedListSize() so that both page sizes reflect the freshly loaded
        // lists.
        buildList(2, 10);
        // count and limit are the slot counts drawn for the two grids. They can exceed the real
        // list lengths, and the extra slots are drawn empty.
        count = paddedListSize(1);
        limit = paddedListSize(2);
    }

    // Display name of the item at index i of the active list (bag in phase 1, warehouse in phase 2).
    private String adjustSelection(int i)
    {
        // text is a one-element array that getOptionValue fills as an out parameter. If the phase
        // is not 1 or 2, the index is past the list, or column 1 is not 0 to 3, the empty string
        // is returned.
        String text[] = {
            ""
        };
        if(phase == 1 && itemList != null && i < itemList.length)
        {
            // Column 1 of an entry picks which data set holds its row, and column 0 is the row
            // index within it. The first '/'-separated field of that row is used as the display
            // name.
            if(itemList[i][1] == 3)
            {
                GameScreen.getOptionValue(game.dataSet3, itemList[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
            } else
            if(itemList[i][1] == 2)
            {
                // Rows of dataSet2 are addressed relative to owner.player.regionOffset, so that
                // offset is subtracted from the stored id first.
                GameScreen.getOptionValue(game.dataSet2, itemList[i][0] - owner.player.regionOffset, 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
            } else
            if(itemList[i][1] == 1)
            {
                GameScreen.getOptionValue(game.dataSet1, itemList[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
            } else
            if(itemList[i][1] == 0)
            {
                GameScreen.getOptionValue(game.dataSet0, itemList[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
                // Column 9 above zero prepends a fixed prefix, and column 8 above zero then
                // prepends "+n" in front of everything. For example, column 8 = 3 with column 9
                // set yields "+3", then the prefix, then the name.
                if(itemList[i][9] > 0)
                {
                    text[0] = (new StringBuilder("\u5353\u8D8A\u7684")).append(text[0]).toString();
                }
                if(itemList[i][8] > 0)
                {
                    text[0] = (new StringBuilder("+")).append(itemList[i][8]).append(text[0]).toString();
                }
            }
        }
        // Same lookup for the second grid. Only one of the two blocks can run, because phase is
        // either 1 or 2.
        if(phase == 2 && storedItems != null && i < storedItems.length)
        {
            if(storedItems[i][1] == 3)
            {
                GameScreen.getOptionValue(game.dataSet3, storedItems[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
            } else
            if(storedItems[i][1] == 2)
            {
                GameScreen.getOptionValue(game.dataSet2, storedItems[i][0] - owner.player.regionOffset, 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
            } else
            if(storedItems[i][1] == 1)
            {
                GameScreen.getOptionValue(game.dataSet1, storedItems[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
            } else
            if(storedItems[i][1] == 0)
            {
                GameScreen.getOptionValue(game.dataSet0, storedItems[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[0];
                if(storedItems[i][9] > 0)
                {
                    text[0] = (new StringBuilder("\u5353\u8D8A\u7684")).append(text[0]).toString();
                }
                if(storedItems[i][8] > 0)
                {
                    text[0] = (new StringBuilder("+")).append(storedItems[i][8]).append(text[0]).toString();
                }
            }
        }
        return text[0];
    }

    // Description text of the item at index i of the active list.
    private String getItemCategory(int i)
    {
        // Reads the second '/'-separated field of the same row adjustSelection uses. Category 0
        // entries with column 9 above zero read the third field instead. Out-of-range input gives
        // the empty string.
        String text[] = {
            ""
        };
        if(phase == 1 && itemList != null && i < itemList.length)
        {
            if(itemList[i][1] == 3)
            {
                GameScreen.getOptionValue(game.dataSet3, itemList[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[1];
            } else
            if(itemList[i][1] == 2)
            {
                GameScreen.getOptionValue(game.dataSet2, itemList[i][0] - owner.player.regionOffset, 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[1];
            } else
            if(itemList[i][1] == 1)
            {
                GameScreen.getOptionValue(game.dataSet1, itemList[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[1];
            } else
            if(itemList[i][1] == 0)
            {
                if(itemList[i][9] > 0)
                {
                    GameScreen.getOptionValue(game.dataSet0, itemList[i][0], 0, text);
                    text[0] = GameScreen.splitLines(text[0], '/')[2];
                } else
                {
                    GameScreen.getOptionValue(game.dataSet0, itemList[i][0], 0, text);
                    text[0] = GameScreen.splitLines(text[0], '/')[1];
                }
            }
        }
        if(phase == 2 && storedItems != null && i < storedItems.length)
        {
            if(storedItems[i][1] == 3)
            {
                GameScreen.getOptionValue(game.dataSet3, storedItems[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[1];
            } else
            if(storedItems[i][1] == 2)
            {
                GameScreen.getOptionValue(game.dataSet2, storedItems[i][0] - owner.player.regionOffset, 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[1];
            } else
            if(storedItems[i][1] == 1)
            {
                GameScreen.getOptionValue(game.dataSet1, storedItems[i][0], 0, text);
                text[0] = GameScreen.splitLines(text[0], '/')[1];
            } else
            if(storedItems[i][1] == 0)
            {
                if(storedItems[i][9] > 0)
                {
                    GameScreen.getOptionValue(game.dataSet0, storedItems[i][0], 0, text);
                    text[0] = GameScreen.splitLines(text[0], '/')[2];
                } else
                {
                    GameScreen.getOptionValue(game.dataSet0, storedItems[i][0], 0, text);
                    text[0] = GameScreen.splitLines(text[0], '/')[1];
                }
            }
        }
        return text[0];
    }

    /**
     * Marks option ids in flags for the item at index i, then packs the indices of every set flag
     * into slots in ascending order. The first grid adds options 8 and 10, and the second adds 9
     * and 10, which are the ids the phase 3 confirm branch acts on. Flags are only set here, never
     * cleared, so callers rely on clearFlags when the popup closes. For example, with clean flags
     * and a valid first-grid index, slots becomes {8, 10}.
     */
    private void buildOptionList(int i)
    {
        byte slotIndex = 0;
        if(phase == 1 && itemList != null && i < itemList.length)
        {
            flags[8] = 1;
            flags[10] = 1;
        }
        if(phase == 2 && storedItems != null && i < storedItems.length)
        {
            flags[9] = 1;
            flags[10] = 1;
        }
        byte slotCount = 0;
        // A counting pass first, so slots is sized exactly to the number of set flags before the
        // second pass fills it.
        for(int j = 0; j < flags.length; j++)
        {
            if(flags[j] == 1)
            {
                slotCount++;
            }
        }

        slots = new byte[slotCount];
        for(int k = 0; k < flags.length; k++)
        {
            if(flags[k] == 1)
            {
                slots[slotIndex] = (byte)k;
                slotIndex++;
            }
        }

    }

    /**
     * Renders one frame. It draws the character panel, both grids with page arrows, the tab
     * highlight, the title and description for the current phase, the popup in phase 3, the detail
     * view in phase 4 and the soft keys. Each region's corners come from game.findPoint with the
     * current cursor layout and an entry number: 2/3 for the first grid, 4/5 for the second, 6/7
     * for the description box, 8/9 for the title box and 1 for the soft keys. It also advances the
     * description auto-scroll and clears owner.dirtyFlags.
     */
    @Override
    final void draw(Graphics graphics)
    {
        byte spacing = params[2];
        byte columns = params[0];
        drawCharacterPanel(graphics, cursor, 2);
        short point[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 2);
        short left = point[0];
        short top = point[1];
        point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 3);
        // Row count is count divided by columns, rounded up. For count 12 and 5 columns this is 2
        // + (2 + 4) / 5 = 3, and for count 10 it is 2 + 4 / 5 = 2.
        int rows = count / columns + (count % columns + (columns - 1)) / columns;
        // Centers the grid horizontally: the box width minus the span between the first and last
        // column and minus the 16-pixel slot, halved. The next line does the same vertically using
        // the full page of params[1] rows.
        int offsetX = (((point[0] - left) - (columns - 1) * spacing) - 16) / 2;
        int offsetY = (((point[1] - top) - (params[1] - 1) * spacing) - 16) / 2;
        if(rows > params[1])
        {
            rows = params[1];
        }
        // Index of the first slot on the page that holds selected. With 15 slots per page and
        // selected 17, this gives 15, so the second page is drawn.
        int firstIndex = (selected / (rows * columns)) * (rows * columns);
        int index = 0;
        int y = offsetY + top;
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                index = row * columns + column + firstIndex;
                int x = column * spacing + left + offsetX;
                if(index >= count)
                {
                    break;
                }
                // The slot frame is drawn for every index below count. The item icon (frame from
                // column 10) and quantity (column 2) are drawn only when itemList really has that
                // entry.
                game.drawVectorSprite(graphics, game.iconSet, x + 8, y + 8, 4, 4, null);
                if(itemList != null && index < itemList.length)
                {
                    game.drawVectorSprite(graphics, GameScreen.itemSet, x + 1, y + 1, 9, itemList[index][10], null);
                    // Quantities above 9 are shifted 8 pixels left so the second digit stays
                    // inside the slot.
                    if(itemList[index][2] > 9)
                    {
                        owner.screen.drawTextSprites(graphics, (x + 21) - 8, y + 17, (new StringBuilder()).append(itemList[index][2]).toString(), null, 21, 8);
                    } else
                    {
                        owner.screen.drawTextSprites(graphics, x + 21, y + 17, (new StringBuilder()).append(itemList[index][2]).toString(), null, 21, 8);
                    }
                }
                // Remembers the selected slot's position so the marker can be drawn after all
                // grids and text.
                if(index == selected && phase == 1)
                {
                    hoverX = x + 8;
                    hoverY = y + 8;
                }
            }

            // index still holds the last value computed in the inner loop, so this stops the row
            // loop once the grid runs past count.
            if(index >= count)
            {
                break;
            }
            y += spacing;
        }

        // The up arrow appears when selected lies beyond the first page.
        if(selected >= rows * columns && phase == 1)
        {
            game.drawVectorSprite(graphics, game.iconSet, point[0] + 11, top + 13, 4, 2, null);
        }
        // The down arrow appears while selected lies before the start of the last page. With count
        // 20 and 15 per page, the last page starts at 15, so selected 7 shows the arrow and
        // selected 16 does not.
        if(selected < ((count - 1) / (rows * columns)) * (rows * columns) && phase == 1)
        {
            game.drawVectorSprite(graphics, game.iconSet, point[0] + 11, top + 128, 4, 3, null);
        }
        point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 4);
        short storedLeft = point[0];
        short storedTop = point[1];
        point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 5);
        // Second grid, laid out exactly like the first but sized by limit and paged by
        // selectedSecond, with its marker and arrows shown only in phase 2.
        int storedRows = limit / columns + (limit % columns + (columns - 1)) / columns;
        int storedOffsetX = (((point[0] - storedLeft) - (columns - 1) * spacing) - 16) / 2;
        int storedOffsetY = (((point[1] - storedTop) - (params[1] + 0 - 1) * spacing) - 16) / 2;
        if(storedRows > params[1] + 0)
        {
            storedRows = params[1] + 0;
        }
        int storedFirst = (selectedSecond / (storedRows * columns)) * (storedRows * columns);
        int storedIndex = 0;
        int storedY = storedOffsetY + storedTop;
        for(int row = 0; row < storedRows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                storedIndex = row * columns + column + storedFirst;
                int x = column * spacing + storedLeft + storedOffsetX;
                if(storedIndex >= limit)
                {
                    break;
                }
                game.drawVectorSprite(graphics, game.iconSet, x + 8, storedY + 8, 4, 4, null);
                if(storedItems != null && storedIndex < storedItems.length)
                {
                    game.drawVectorSprite(graphics, GameScreen.itemSet, x + 1, storedY + 1, 9, storedItems[storedIndex][10], null);
                    if(storedItems[storedIndex][2] > 9)
                    {
                        owner.screen.drawTextSprites(graphics, (x + 21) - 8, storedY + 17, (new StringBuilder()).append(storedItems[storedIndex][2]).toString(), null, 21, 8);
                    } else
                    {
                        owner.screen.drawTextSprites(graphics, x + 21, storedY + 17, (new StringBuilder()).append(storedItems[storedIndex][2]).toString(), null, 21, 8);
                    }
                }
                if(storedIndex == selectedSecond && phase == 2)
                {
                    hoverX = x + 8;
                    hoverY = storedY + 8;
                }
            }

            if(storedIndex >= limit)
            {
                break;
            }
            storedY += spacing;
        }

        if(selectedSecond >= storedRows * columns && phase == 2)
        {
            game.drawVectorSprite(graphics, game.iconSet, point[0] + 11, storedTop + 13, 4, 2, null);
        }
        if(selectedSecond < ((limit - 1) / (storedRows * columns)) * (storedRows * columns) && phase == 2)
        {
            game.drawVectorSprite(graphics, game.iconSet, point[0] + 11, storedTop + 128, 4, 3, null);
        }
        if(phase >= 0)
        {
            // Tab frames sit at layout entries 2/3 for tab 0 and 4/5 for tab 1, which is why
            // hp * 2 + 2 is used.
            point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, hp * 2 + 2);
            short tabLeft = point[0];
            short tabTop = point[1];
            short tabCorner[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, hp * 2 + 3);
            graphics.setColor(0xffff00);
            // The tab frame pulses only while the tab itself is being chosen.
            int pulse = (owner.timers[0] / 4) % 3;
            if(phase > 0)
            {
                pulse = 0;
            }
            // The rectangle grows by pulse pixels on every side: its origin moves up-left by
            // pulse, and its width and height grow by twice that.
            graphics.drawRect((tabLeft + 1) - pulse, (tabTop + 1) - pulse, ((tabCorner[0] - tabLeft) - 2) + pulse * 2, (tabCorner[1] - tabTop - 3) + pulse * 2);
        }
        short titleStart[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 8);
        short titleLeft = titleStart[0];
        short titleTop = titleStart[1];
        short titleEnd[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 9);
        short titleRight = titleEnd[0];
        short titleBottom = titleEnd[1];
        short descStart[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 6);
        short descLeft = descStart[0];
        short descTop = descStart[1];
        short descEnd[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 7);
        short descRight = descEnd[0];
        short descBottom = descEnd[1];
        if(phase == 1)
        {
            if(itemList != null && selected < itemList.length)
            {
                titleText = adjustSelection(selected);
                titleColorIndex = 0;
                // The title color index comes from field 13 of dataSet0 or dataSet1 for categories
                // 0 and 1, and from field 4 of dataSet3 for category 3. Category 2 keeps 0, which
                // draws in black.
                if(itemList[selected][1] < 2)
                {
                    titleColorIndex = GameScreen.getOptionValue(itemList[selected][1] != 0 ? game.dataSet1 : game.dataSet0, itemList[selected][0], 13, null);
                }
                if(itemList[selected][1] == 3)
                {
                    titleColorIndex = GameScreen.getOptionValue(game.dataSet3, itemList[selected][0], 4, null);
                }
                // An index outside 0 to 6 matches no case, so the title keeps whatever color was
                // last set.
                switch(titleColorIndex)
                {
                case 0:
                case 1:
                    graphics.setColor(0);
                    break;

                case 2:
                    graphics.setColor(0x77a22);
                    break;

                case 3:
                    graphics.setColor(0x57b0);
                    break;

                case 4:
                    graphics.setColor(0xc100d8);
                    break;

                case 5:
                    graphics.setColor(0xee3e00);
                    break;

                case 6:
                    graphics.setColor(0xff0000);
                    break;
                }
                // x is the midpoint of the title box, and the text sits 2 pixels below its top.
                graphics.drawString(titleText, (titleLeft + titleRight) / 2, titleTop + 2, 17);
            }
            if(itemList != null && selected < itemList.length)
            {
                graphics.setColor(0);
                String extra = "";
                // Column 3 equal to 1 adds a line built from column 4. Column 4 is looked up in
                // dataSet1 at regionSize + value - 1, and a fixed word is used when column 4 is 0
                // or less.
                if(itemList[selected][3] == 1)
                {
                    String enchantName[] = {
                        ""
                    };
                    if(itemList[selected][4] > 0)
                    {
                        GameScreen.getOptionValue(game.dataSet1, (itemList[selected][4] + owner.player.regionSize) - 1, 0, enchantName);
                        enchantName[0] = GameScreen.splitLines(enchantName[0], '/')[1];
                    } else
                    {
                        enchantName[0] = "\u65E0";
                    }
                    extra = (new StringBuilder(String.valueOf(extra))).append("\n\u9644\u9B54\uFF1A").append(enchantName[0]).toString();
                }
                // Items with column 3 below 9 list one line per socket reported by getSocketCount.
                // Socket n reads column n + 5, looked up in dataSet1 at rankLevel + value - 1. For
                // example, a value of 2 with rankLevel 40 reads entry 41.
                if(itemList[selected][3] < 9)
                {
                    byte socketCount = getSocketCount(itemList[selected][0]);
                    if(socketCount > 0)
                    {
                        for(int socket = 0; socket < socketCount; socket++)
                        {
                            String gemName[] = {
                                ""
                            };
                            if(itemList[selected][socket + 5] > 0)
                            {
                                GameScreen.getOptionValue(game.dataSet1, (itemList[selected][socket + 5] + owner.player.rankLevel) - 1, 0, gemName);
                                gemName[0] = GameScreen.splitLines(gemName[0], '/')[1];
                            } else
                            {
                                gemName[0] = "\u65E0";
                            }
                            extra = (new StringBuilder(String.valueOf(extra))).append("\n\u5B54").append(socket + 1).append("\uFF1A").append(gemName[0]).toString();
                        }

                    }
                }
                // Adds a "+amount" line when column 8 is above zero. When column 3 is 1, the
                // amount is refineBonus(level) times field 13 of the item's dataSet0 row, times 3.
                // Otherwise it is level times that field, times 5. For example, level 2 with field
                // value 4 and column 3 = 2 gives 2 * 4 * 5 = 40.
                if(itemList[selected][8] > 0)
                {
                    String refineText = (new StringBuilder(String.valueOf(extra))).append("\n\u7CBE\u70BC:+").toString();
                    int baseValue = GameScreen.getOptionValue(game.dataSet0, itemList[selected][0], 13, null);
                    int bonus = (itemList[selected][3] == 1 ? GameState2.refineBonus(itemList[selected][8]) : itemList[selected][8]) * baseValue;
                    refineText = (new StringBuilder(String.valueOf(refineText))).append(itemList[selected][3] != 1 ? bonus * 5 : bonus * 3).toString();
                    extra = (new StringBuilder(String.valueOf(refineText))).append(itemList[selected][3] == 1 ? "\u653B\u51FB" : "\u9632\u5FA1").toString();
                }
                // wrappedLines is wrapped to the description box width minus 40 pixels and is also
                // what phases 3 and up redraw. detailText adds the name in front and is wrapped
                // again at 270 pixels for the phase 4 view.
                wrappedLines = GameScreen.wrapText((new StringBuilder(String.valueOf(getItemCategory(selected)))).append(extra).toString(), (descRight - descLeft) - 40, false);
                detailText = (new StringBuilder(String.valueOf(adjustSelection(selected)))).append("\uFF1A\n").append(getItemCategory(selected)).append(extra).toString();
                // The clip confines the scrolling text to the area between the title box and the
                // bottom of the description box.
                graphics.setClip(descLeft + 5, titleBottom + 2, (descRight - descLeft) - 10, (descBottom - titleBottom) - 5);
                // linesPerPage is how many rows fit in that area. The auto-scroll below compares
                // it with wrappedLines.length.
                linesPerPage = (descBottom - titleBottom) / game.rowHeight;
                int descHeight = descBottom - descTop;
                // Starts at half the leftover pixels so the visible lines are centered. For
                // example, 100 pixels with rowHeight 24 fits 4 lines, leaves 4 pixels, and starts
                // at 2.
                int lineY = ((descBottom - titleBottom) - linesPerPage * game.rowHeight) / 2;
                for(int line = 0; line < descHeight && line < wrappedLines.length; line++)
                {
                    // Every line is shifted up by textScrollOffset pixels, which the auto-scroll
                    // at the end of draw advances.
                    GameScreen.drawTextColored(wrappedLines[line], descLeft + 20, (titleBottom + lineY) - textScrollOffset, graphics, 0x542001, 0x542001, 20);
                    lineY += game.rowHeight;
                }

            }
        }
        // Same title and description drawing for the selected entry of the second grid.
        if(phase == 2)
        {
            if(storedItems != null && selectedSecond < storedItems.length)
            {
                titleText = adjustSelection(selectedSecond);
                titleColorIndex = 0;
                if(storedItems[selectedSecond][1] < 2)
                {
                    titleColorIndex = GameScreen.getOptionValue(storedItems[selectedSecond][1] != 0 ? game.dataSet1 : game.dataSet0, storedItems[selectedSecond][0], 13, null);
                }
                if(storedItems[selectedSecond][1] == 3)
                {
                    titleColorIndex = GameScreen.getOptionValue(game.dataSet3, storedItems[selectedSecond][0], 4, null);
                }
                switch(titleColorIndex)
                {
                case 0:
                case 1:
                    graphics.setColor(0);
                    break;

                case 2:
                    graphics.setColor(0x77a22);
                    break;

                case 3:
                    graphics.setColor(0x57b0);
                    break;

                case 4:
                    graphics.setColor(0xc100d8);
                    break;

                case 5:
                    graphics.setColor(0xee3e00);
                    break;

                case 6:
                    graphics.setColor(0xff0000);
                    break;
                }
                graphics.drawString(titleText, (titleLeft + titleRight) / 2, titleTop + 2, 17);
            }
            if(storedItems != null && selectedSecond < storedItems.length)
            {
                graphics.setColor(0);
                String extra = "";
                if(storedItems[selectedSecond][3] == 1)
                {
                    String enchantName[] = {
                        ""
                    };
                    if(storedItems[selectedSecond][4] > 0)
                    {
                        GameScreen.getOptionValue(game.dataSet1, (storedItems[selectedSecond][4] + owner.player.regionSize) - 1, 0, enchantName);
                        enchantName[0] = GameScreen.splitLines(enchantName[0], '/')[1];
                    } else
                    {
                        enchantName[0] = "\u65E0";
                    }
                    extra = (new StringBuilder(String.valueOf(extra))).append("\n\u9644\u9B54\uFF1A").append(enchantName[0]).toString();
                }
                if(storedItems[selectedSecond][3] < 9)
                {
                    byte socketCount = getSocketCount(storedItems[selectedSecond][0]);
                    if(socketCount > 0)
                    {
                        for(int socket = 0; socket < socketCount; socket++)
                        {
                            String gemName[] = {
                                ""
                            };
                            if(storedItems[selectedSecond][socket + 5] > 0)
                            {
                                GameScreen.getOptionValue(game.dataSet1, (storedItems[selectedSecond][socket + 5] + owner.player.rankLevel) - 1, 0, gemName);
                                gemName[0] = GameScreen.splitLines(gemName[0], '/')[1];
                            } else
                            {
                                gemName[0] = "\u65E0";
                            }
                            extra = (new StringBuilder(String.valueOf(extra))).append("\n\u5B54").append(socket + 1).append("\uFF1A").append(gemName[0]).toString();
                        }

                    }
                }
                if(storedItems[selectedSecond][8] > 0)
                {
                    String refineText = (new StringBuilder(String.valueOf(extra))).append("\n\u7CBE\u70BC:+").toString();
                    int baseValue = GameScreen.getOptionValue(game.dataSet0, storedItems[selectedSecond][0], 13, null);
                    int bonus = (storedItems[selectedSecond][3] == 1 ? GameState2.refineBonus(storedItems[selectedSecond][8]) : storedItems[selectedSecond][8]) * baseValue;
                    refineText = (new StringBuilder(String.valueOf(refineText))).append(storedItems[selectedSecond][3] == 1 ? bonus * 3 : bonus * 5).toString();
                    extra = (new StringBuilder(String.valueOf(refineText))).append(storedItems[selectedSecond][3] == 1 ? "\u653B\u51FB" : "\u9632\u5FA1").toString();
                }
                wrappedLines = GameScreen.wrapText((new StringBuilder(String.valueOf(getItemCategory(selectedSecond)))).append(extra).toString(), (descRight - descLeft) - 40, false);
                detailText = (new StringBuilder(String.valueOf(adjustSelection(selectedSecond)))).append("\uFF1A\n").append(getItemCategory(selectedSecond)).append(extra).toString();
                graphics.setClip(descLeft + 5, titleBottom + 2, (descRight - descLeft) - 10, (descBottom - titleBottom) - 5);
                linesPerPage = (descBottom - titleBottom) / game.rowHeight;
                int descHeight = descBottom - descTop;
                int lineY = ((descBottom - titleBottom) - linesPerPage * game.rowHeight) / 2;
                for(int line = 0; line < descHeight && line < wrappedLines.length; line++)
                {
                    GameScreen.drawTextColored(wrappedLines[line], descLeft + 20, (titleBottom + lineY) - textScrollOffset, graphics, 0x542001, 0x542001, 20);
                    lineY += game.rowHeight;
                }

            }
        }
        // Phases 3 and 4 do not look anything up. They redraw titleText, titleColorIndex and
        // wrappedLines as last cached by phase 1 or 2, so the popup still shows the item it was
        // opened for.
        if(phase >= 3)
        {
            switch(titleColorIndex)
            {
            case 0:
            case 1:
                graphics.setColor(0);
                break;

            case 2:
                graphics.setColor(0x77a22);
                break;

            case 3:
                graphics.setColor(0x57b0);
                break;

            case 4:
                graphics.setColor(0xc100d8);
                break;

            case 5:
                graphics.setColor(0xee3e00);
                break;

            case 6:
                graphics.setColor(0xff0000);
                break;
            }
            graphics.drawString(titleText, (titleLeft + titleRight) / 2, titleTop + 2, 17);
            graphics.setClip(descLeft + 5, titleBottom + 2, (descRight - descLeft) - 10, (descBottom - titleBottom) - 5);
            linesPerPage = (descBottom - titleBottom) / game.rowHeight;
            int descHeight = descBottom - descTop;
            int lineY = ((descBottom - titleBottom) - linesPerPage * game.rowHeight) / 2;
            for(int line = 0; line < descHeight && line < wrappedLines.length; line++)
            {
                GameScreen.drawTextColored(wrappedLines[line], descLeft + 20, (titleBottom + lineY) - textScrollOffset, graphics, 0x542001, 0x542001, 20);
                lineY += game.rowHeight;
            }

        }
        // Phase 0 has no slot selection, so the marker is hidden.
        if(phase == 0)
        {
            hoverX = -1;
            hoverY = -1;
        }
        // The marker uses the position recorded while drawing the grid that matches the current
        // phase.
        if(hoverX != -1 && hoverY != -1)
        {
            game.drawVectorSprite(graphics, game.iconSet, hoverX, hoverY, 4, 5, null);
        }
        if(phase == 3)
        {
            // The popup is 50 pixels per option plus one extra 50. For example, two options give a
            // 150-pixel-tall frame centered on screen.
            short menuHeight = (short)((slots.length + 1) * 50);
            game.drawFrame(graphics, (GameScreen.screenWidth / 2 - 100) - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 210, menuHeight, 32, 32, 5, 3);
            drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + menuHeight / 2, 3);
            game.stepA = GameScreen.screenWidth / 2 - 100;
            game.stepB = (GameScreen.screenHeight / 2 - menuHeight / 2) + 5;
            game.stepD = 200;
            game.stepE = 20;
            for(int option = 0; option < slots.length; option++)
            {
                // Each option's icon frame is its option id from slots.
                game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2, (GameScreen.screenHeight / 2 - menuHeight / 2) + 5 + 13 + option * 50, 22, slots[option], null);
                if(option != targetIndex)
                {
                    continue;
                }
                // bounce runs 1, 2, 3, changing every 2 ticks, and nudges the pointer diagonally
                // beside the option at targetIndex.
                int bounce = owner.timers[0] / 2;
                bounce = (bounce % 3) + 1;
                game.drawVectorSprite(graphics, GameScreen.itemSet, (GameScreen.screenWidth / 2 + 6) + bounce, (bounce + (GameScreen.screenHeight / 2 - menuHeight / 2) + 5 + option * 50) + 20, 5, 2, null);
            }

        }
        if(phase == 4)
        {
            game.drawFrame(graphics, (GameScreen.screenWidth / 2 - 140) - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            // detailText is re-wrapped every frame, and the list is drawn from line scrollOffset.
            descriptionLines = GameScreen.wrapText(detailText, 270, false);
            // For example, with rowHeight 24, visibleLines is 12, and the down arrow shows while
            // scrollOffset + 12 is less than the number of wrapped lines.
            int visibleLines = 290 / game.rowHeight;
            Dialog2.getInstance(owner).drawItems(graphics, (GameScreen.screenWidth / 2 - 140) + 5, (GameScreen.screenHeight / 2 - 150) + 5, 290, 295, descriptionLines, scrollOffset, null, 0x542001, 0x542001, false);
            if(scrollOffset > 0)
            {
                game.drawVectorSprite(graphics, game.iconSet, GameScreen.screenWidth / 2 - 35, (GameScreen.screenHeight / 2 + 150) - 25, 4, 2, null);
            }
            if(scrollOffset + visibleLines < descriptionLines.length)
            {
                game.drawVectorSprite(graphics, game.iconSet, GameScreen.screenWidth / 2 + 5, (GameScreen.screenHeight / 2 + 150) - 25, 4, 3, null);
            }
            drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
        }
        // Slowly scroll descriptions that do not fit, pausing between passes.
        if(wrappedLines.length > linesPerPage && phase <= 2)
        {
            // The timer grows 7 per frame, and the text moves 1 pixel per frame only while the
            // timer is above rowHeight and at most 8 * rowHeight. With rowHeight 24, the timer
            // scrolls on values 28 through 189, which is 24 frames or exactly one row. At 196 it
            // resets, and together with 7, 14 and 21 that makes a 4-frame pause before the next
            // row.
            textScrollTimer += 7;
            if(textScrollTimer > game.rowHeight)
            {
                if(textScrollTimer <= game.rowHeight * 8)
                {
                    textScrollOffset++;
                } else
                {
                    textScrollTimer = 0;
                }
            }
            // Once the offset passes the rows that do not fit, times rowHeight, the text jumps
            // back to the top and the pause restarts.
            if(textScrollOffset > (wrappedLines.length - linesPerPage) * game.rowHeight)
            {
                textScrollOffset = 0;
                textScrollTimer = 0;
            }
        }
        // The soft keys are placed at entry 1 mirrored from the right edge of the screen.
        point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 1);
        drawSoftKeys(graphics, GameScreen.screenWidth - point[0], point[1], 4);
        // handleInput sets bit 0 of dirtyFlags after each input, and draw clears the flags once
        // the frame is drawn.
        owner.dirtyFlags = 0;
    }

    /**
     * Handles one input. key is a key code, and touch, when non-zero, is a packed screen position.
     * A touch first rebuilds the hit zones for the current phase and replaces key with the code of
     * the zone hit. The switch then moves cursors, changes phase, moves items through storeItem
     * and retrieveItem, or buys warehouse space.
     */
    final void handleInput(int key, int touch)
    {
        game.clearHitZones();
        if(touch != 0)
        {
            // A touch also queues key 53, the same code the confirm branch below accepts.
            owner.screen.setPendingKey(53);
            // Touch position is packed as x in the high and y in the low 16 bits.
            int touchX = touch >> 16;
            int touchY = touch & 0xffff;
            game.clearHitZones();
            game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 0);
            short point[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 1);
            // The area reaching 140 pixels left and 70 pixels up from the soft-key point returns
            // -7, the back code.
            game.setHitZone(1, point[0] - 140, point[1] - 70, 140, 70, -7);
            key = game.hitTestOption(touchX, touchY);
            point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 11, 16);
            // This zone uses layout 11 directly, the same value cursor is set to at the end, and
            // returns 48, which triggers the expand prompt.
            game.setHitZone(10, point[0] - 8 - 16, point[1] - 4 - 10, 80, 24, 48);
            if(phase == 0)
            {
                point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 2);
                short left = point[0];
                short top = point[1];
                point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 3);
                // In tab choice, each grid's whole box is a hit zone returning 101 for the first
                // tab or 102 for the second.
                game.setHitZone(2, left, top, point[0] - left, point[1] - top, 101);
                point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 4);
                left = point[0];
                top = point[1];
                point = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 5);
                game.setHitZone(3, left, top, point[0] - left, point[1] - top, 102);
                key = game.hitTestOption(touchX, touchY);
                // previousSelection is updated only when the last tap hit a tab, since only tab
                // zones return values above 100. Taps elsewhere leave it unchanged.
                if(lastSelection > 100)
                {
                    previousSelection = lastSelection;
                }
                lastSelection = game.hitTestOption(touchX, touchY);
                // A second tap on the same tab opens it.
                if(lastSelection == previousSelection)
                {
                    key = 53;
                }
                // Tapping a tab also moves hp there, so the highlight follows even when the tab is
                // not yet opened.
                if(lastSelection == 101)
                {
                    hp = 0;
                } else
                if(lastSelection == 102)
                {
                    hp = 1;
                }
            } else
            if(phase == 1)
            {
                // The call with 3 supplies the key for a touch on the grid. When the call with 4
                // returns 0, the description scroll restarts from the top.
                key = handleListTouch(touchX, touchY, textScrollOffset, 3, 0);
                if(handleListTouch(touchX, touchY, textScrollOffset, 4, 0) == 0)
                {
                    textScrollOffset = 0;
                    textScrollTimer = 0;
                }
                short top = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 2)[1];
                short corner[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 3);
                // Touch zones sit over the page arrows that draw places at corner x + 11 and top +
                // 13 or top + 128. They are widened to 35-pixel squares and return 50 and 56,
                // which the move branch treats as up and down.
                game.setHitZone(2, corner[0] + 11 - 6, top + 13 - 8, 35, 35, 50);
                game.setHitZone(3, corner[0] + 11 - 6, top + 128 - 8, 35, 35, 56);
            } else
            if(phase == 2)
            {
                key = handleListTouch(touchX, touchY, textScrollOffset, 3, 1);
                if(handleListTouch(touchX, touchY, textScrollOffset, 4, 1) == 0)
                {
                    textScrollOffset = 0;
                    textScrollTimer = 0;
                }
                short top = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 4)[1];
                short corner[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 5);
                game.setHitZone(2, corner[0] + 11 - 6, top + 13 - 8, 35, 35, 50);
                game.setHitZone(3, corner[0] + 11 - 6, top + 128 - 8, 35, 35, 56);
            } else
            if(phase == 3)
            {
                key = handleDialogTouch(touchX, touchY);
            } else
            if(phase == 4)
            {
                // In the detail view, a 75-pixel square at the bottom right returns -7. The left
                // half of the frame returns 50 and the right half returns 56, scrolling the text
                // up or down.
                game.clearHitZones();
                game.setHitZone(0, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
                game.setHitZone(1, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 - 150, 140, 300, 50);
                game.setHitZone(2, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150, 140, 300, 56);
                key = game.hitTestOption(touchX, touchY);
            }
            // If the phase-specific mapping gave -50 or 0, the touch is tested again against all
            // zones registered so far.
            if(key == -50 || key == 0)
            {
                key = game.hitTestOption(touchX, touchY);
            }
        }
        switch(key)
        {
        case -7: 
            // Back from phase 0 leaves the menu, and from a list it returns to tab choice. From a
            // popup it returns to the list given by hp.
            switch(phase)
            {
            case 0:
                exitMenu();
                return;
            case 1:
                phase = 0;
                break;
            case 2:
                phase = 0;
                break;
            case 3:
            case 4:
                // Leaving the popup or detail view resets targetIndex and flags, so the next
                // buildOptionList starts from clean flags.
                targetIndex = 0;
                clearFlags();
                if(hp == 0)
                {
                    phase = 1;
                } else
                if(hp == 1)
                {
                    phase = 2;
                }
                break;
            }
            game.resetInput();
            break;

        case -6: 
        case -5: 
        case 53:
            // Confirm from tab choice opens the grid chosen by hp (phase 1 or 2) with its
            // description scrolled to the top.
            if(phase == 0)
            {
                phase = (byte)(hp + 1);
                textScrollOffset = 0;
                textScrollTimer = 0;
            } else
            if(phase == 1 && itemList != null && selected < itemList.length)
            {
                buildOptionList(selected);
                phase = 3;
            } else
            if(phase == 2 && storedItems != null && selectedSecond < storedItems.length)
            {
                buildOptionList(selectedSecond);
                phase = 3;
            } else
            if(phase == 3)
            {
                short option = targetIndex;
                switch(slots[option])
                {
                // Storing goes ahead only while the player's stored list is shorter than limit.
                // Otherwise a notice is shown and nothing moves. Either way the view returns to
                // the first grid.
                case 8:
                    if(owner.player.storedItems.size() < limit)
                    {
                        storeItem(itemList[selected], selected);
                        buildList(2, 10);
                        textScrollOffset = 0;
                        textScrollTimer = 0;
                    } else
                    {
                        Dialog2.getInstance(owner).showNotice("\u4ED3\u5E93\u5DF2\u6EE1\u4E0D\u80FD\u5B58\u653E", null, 2);
                    }
                    phase = 1;
                    targetIndex = 0;
                    clearFlags();
                    break;

                case 9:
                    // After retrieving, the lists are rebuilt and count recomputed, and selected
                    // is pulled back inside the first grid. For example, if count falls to 5 with
                    // selected 7, selected becomes 4.
                    retrieveItem(storedItems[selectedSecond], selectedSecond);
                    buildList(2, 10);
                    count = paddedListSize(1);
                    if(selected >= count)
                    {
                        selected = (short)(count - 1);
                    }
                    textScrollOffset = 0;
                    textScrollTimer = 0;
                    phase = 2;
                    targetIndex = 0;
                    clearFlags();
                    break;

                case 10:
                    // Opens the detail view scrolled to its first line.
                    scrollOffset = 0;
                    phase = 4;
                    targetIndex = 0;
                    clearFlags();
                    break;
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
            switch(phase)
            {
            case 0:
                // In tab choice the keys move hp between the 2 tabs.
                hp = (byte)GameScreen.moveCursor(hp, 2, key, 6);
                break;

            case 1:
                textScrollOffset = 0;
                textScrollTimer = 0;
                // The row count is the same rounded-up division draw uses, so clampPos keeps
                // selected within 0 to count - 1 on the same grid.
                int rowCount = count / params[0] + (count % params[0] + (params[0] - 1)) / params[0];
                selected = (short)clampPos(selected, rowCount, params[0], count - 1, key);
                break;

            case 2:
                textScrollOffset = 0;
                textScrollTimer = 0;
                int storedRowCount = limit / params[0] + (limit % params[0] + (params[0] - 1)) / params[0];
                selectedSecond = (short)clampPos(selectedSecond, storedRowCount, params[0], limit - 1, key);
                break;

            case 3:
                targetIndex = (byte)GameScreen.moveCursor(targetIndex, slots.length, key, 2);
                break;

            case 4:
                // Scrolling is allowed only when the text has more lines than fit. For example, 20
                // lines with rowHeight 24 gives 134 / 24 = 5 visible lines and scroll positions 0
                // to 15.
                int visibleLines = 134 / game.rowHeight;
                if(descriptionLines.length > visibleLines)
                {
                    scrollOffset = GameScreen.moveCursor(scrollOffset, (descriptionLines.length - visibleLines) + 1, key, 2);
                }
                break;
            }
            game.resetInput();
            break;

        case 48:
            // Buying space is allowed from tab choice and from either grid, but not from the popup
            // or detail view.
            if(phase <= 2)
            {
                // Each further warehouse row costs twice as much as the previous one.
                byte level = owner.charge;
                // The cost is 2 to the power of owner.charge, times 1000: 1000, 2000, 4000, then
                // 8000. Since charge is capped at 3 below, the price never goes above 8000.
                int cost = 1;
                if(level == 0)
                {
                    cost = 1;
                } else
                {
                    cost = 1;
                    for(int n = 0; n < level; n++)
                    {
                        cost *= 2;
                    }

                }
                cost *= 1000;
                if(Dialog2.getInstance(owner).showPrompt((new StringBuilder("\u662F\u5426\u82B1\u8D39")).append(cost).append("\u91D1\u591A\u5F00\u542F\u4E00\u884C\u4ED3\u5E93\uFF1F").toString(), 0))
                {
                    // Gold is checked and taken only after the prompt returns true. limit is
                    // recomputed after charge changes so the second grid is redrawn with the new
                    // value.
                    if(owner.player.gold >= cost)
                    {
                        owner.player.gold -= cost;
                        owner.timerCount++;
                        owner.charge++;
                        if(owner.charge > 3)
                        {
                            owner.charge = 3;
                        }
                        limit = paddedListSize(2);
                        game.advanceChapter();
                        Dialog2.getInstance(owner).showNotice("\u4ED3\u5E93\u5DF2\u6269\u5BB9", null, 2);
                    } else
                    {
                        Dialog2.getInstance(owner).showNotice("\u91D1\u94B1\u4E0D\u8DB3", null, 2);
                    }
                }
            }
            game.resetInput();
            break;
        }
        // Every handled input switches the layout to entry set 11 and marks the screen dirty.
        cursor = 11;
        owner.dirtyFlags |= 1;
    }

    /**
     * Kept from the last phase 1 or 2 frame so that phases 3 and 4 can redraw the title in the
     * same color.
     */
    int titleColorIndex;
    /**
     * Pixel position of the selection marker, with -1 meaning none.
     */
    int hoverX;
    int hoverY;
    /**
     * First wrapped line shown in the detail view. It is reset to 0 when that view opens.
     */
    int scrollOffset;
    /**
     * Cached title and full detail text, rebuilt each time a grid entry is described.
     */
    String titleText;
    String detailText;
    /**
     * Hit zone id from the latest phase 0 tap. Only values above 100 are copied into
     * previousSelection.
     */
    private int lastSelection;
    /**
     * Pixel offset and frame timer for the description auto-scroll. Both are reset whenever the
     * selection or phase changes.
     */
    short textScrollOffset;
    short textScrollTimer;
    /**
     * Rows that fit in the description area, recomputed on every description draw.
     */
    int linesPerPage;
    /**
     * Description lines wrapped to the side box, and detail lines wrapped for the phase 4 view.
     */
    String wrappedLines[];
    String descriptionLines[];
    private int previousSelection;
}
