/*
 * Runs the inventory screen for one character. It has equipped slots, a paged grid of bag entries,
 * and pop-up phases for item details, equipping, using, discarding, socketing, enchanting and
 * refining. handleInput turns key codes, and touch points mapped onto the same codes through hit
 * zones, into changes of mode, phase, state, hp, selected, targetIndex and cooldown; draw renders
 * whatever those fields describe on every frame. With state 0 the target is the equipped slot
 * numbered hp, and edits go to owner.player.skillTable and stats; with state 1 the target is
 * entries[selected], and edits are copied into owner.player.bagItems through indexMap. The socket
 * and enchant flows first build [id, count, ownedItems index] tables on the player, let the user
 * pick a row, then apply the effect, take one unit from that ownedItems row and rebuild the list
 * with buildList(2, hp). Refining is paid for with one of two currencies through key codes 55 and
 * 57.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class ItemPanel extends BattleMenu {
    protected short[] refineRates = { 10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1 };
    /**
     * Wrapped description lines from the most recent draw. The phase 2 scrolling in handleInput
     * reads its length to bound scrollOffset, so it starts as one empty line to give a valid
     * length before the first frame.
     */
    String[] lines = new String[] { "" };
    /**
     * First visible row. In phase 2 it is a wrapped-line index; in phases 5 to 7 it is a row of
     * the material table. Every path into those phases sets it back to 0.
     */
    int scrollOffset;
    /**
     * Upward pixel shift of the auto-scrolling description in the side text box; draw subtracts it
     * from each line's y.
     */
    short scrollPixel = 0;
    /**
     * Frame counter behind scrollPixel, raised by 3 per drawn frame. Every selection change resets
     * both it and scrollPixel so a new description starts at its top.
     */
    short scrollTick = 0;

    public ItemPanel(final GameState2 gameState) {
        super(gameState);
        // Cached so that drawing and data lookups can go through this.game; other calls in this
        // class reach the same kind of data through this.owner.screen.
        this.game = gameState.screen;
        // Grid layout: params[2] is the cell size in pixels, params[1] the visible rows and
        // params[0] the columns.
        this.params[2] = 55;
        this.params[1] = 3;
        this.params[0] = 5;
        // Until a list is built, count is one full page (5 * 3 = 15), so the grid draws fifteen
        // empty cells.
        this.count = (short)(this.params[0] * this.params[1]);
        this.dirty = false;
    }

    /**
     * Counts ownedItems rows whose type column (index 3) is 12, the rows offered by the enchant
     * list in phase 6. Returns 0 when ownedItems is null; handleInput uses the result to size
     * recordTable before filling it.
     */
    private short countEnchantItems() {
        short count = 0;
        if (this.ownedItems != null) {
            for (int n = 0; n < this.ownedItems.length; ++n) {
                if (this.ownedItems[n][3] == 12) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Counts ownedItems rows whose type column is 11, the rows offered by the socket list in phase
     * 5. The result sizes spareInventory in handleInput's phase 3 confirm branch; it is 0 for a
     * null ownedItems.
     */
    private short countUpgradeItems() {
        short count = 0;
        if (this.ownedItems != null) {
            for (int n = 0; n < this.ownedItems.length; ++n) {
                if (this.ownedItems[n][3] == 11) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Two passes over ownedItems. The first counts rows of type 13; the second fills a new
     * owner.player.slotTable with one [id, count, ownedItems index] row per match, in ownedItems
     * order. For types [13, 5, 13] it builds rows from ownedItems 0 and 2 and returns 2. When
     * nothing matches, slotTable is left as it was and 0 is returned, so readers must go by
     * slotCount rather than the table length.
     */
    private short collectRefineItems() {
        short count = 0;
        if (this.ownedItems != null) {
            for (int i = 0; i < this.ownedItems.length; ++i) {
                if (this.ownedItems[i][3] == 13) {
                    ++count;
                }
            }
            // Allocating only for a positive count avoids a zero-length table; callers store the
            // return value in slotCount, and that value limits every later read.
            if (count > 0) {
                this.owner.player.slotTable = new short[count][3];
                short row = 0;
                for (int j = 0; j < this.ownedItems.length; ++j) {
                    if (this.ownedItems[j][3] == 13) {
                        this.owner.player.slotTable[row][0] = this.ownedItems[j][0];
                        this.owner.player.slotTable[row][1] = this.ownedItems[j][2];
                        // Keeps the source index so the chosen row can later be traced back to its
                        // ownedItems entry.
                        this.owner.player.slotTable[row][2] = (short)j;
                        ++row;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Stores enchantId in column 4 of the target item. State 0 writes skillTable[0] no matter what
     * hp is, because the enchant action is offered only for slot 0 (and for bag items of type 1).
     * Then one unit of the chosen material is removed and the list is rebuilt.
     */
    private void applyEnchantment(final int entryIndex, final int enchantId) {
        if (this.state == 0) {
            this.owner.player.skillTable[0][4] = (short)enchantId;
        }
        else if (this.state == 1) {
            this.entries[entryIndex][4] = (short)enchantId;
            // Walks bagItems to find the row whose index equals indexMap[entryIndex], so the
            // stored bag item receives the same enchant id as the display copy in entries.
            for (int i = 0; i < this.owner.player.bagItems.size(); ++i) {
                if (this.indexMap[entryIndex] == i) {
                    ((short[])this.owner.player.bagItems.elementAt(i))[4] = (short)enchantId;
                }
            }
        }
        // recordTable[targetIndex][2] is the ownedItems index saved when the table was built. Its
        // id, type and kind are passed with a count change of -1 to remove one unit. This depends
        // on targetIndex still naming the row the user picked, which is why handleInput clears
        // targetIndex only after this call returns.
        this.updateItemCount(this.ownedItems[this.owner.player.recordTable[this.targetIndex][2]][0], this.ownedItems[this.owner.player.recordTable[this.targetIndex][2]][3], -1, this.ownedItems[this.owner.player.recordTable[this.targetIndex][2]][1], 0, 0, 0, 0, 0, 0);
        // Rebuilds entries and counts for slot hp so the grid reflects the changed item and the
        // smaller material stack.
        this.buildList(2, this.hp);
    }

    /**
     * Puts the gem with effect id gemId into socket cooldown of the current item. entryIndex is the entries
     * row used when state is 1.
     */
    private void setSocketItem(final int entryIndex, final int gemId) {
        if (this.state == 0) {
            // A positive value in column cooldown + 5 means the socket already holds a gem, whose
            // bonuses must be taken off before the new id is written.
            if (this.owner.player.skillTable[this.hp][this.cooldown + 5] > 0) {
                // take off the bonuses of the gem that is replaced
                for (int i = 0; i < 6; ++i) {
                    // The gem's data row in dataSet1 is its id + rankLevel - 1; gem 2 at rankLevel
                    // 3 reads row 4. Columns 3 to 8 hold six bonus values, read as i + 3.
                    final short optionValue = (short)this.owner.screen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[this.hp][this.cooldown + 5] + this.owner.player.rankLevel - 1, i + 3, null);
                    if (optionValue != 0) {
                        // Bonus mapping, shared with the adding loop below: i 0 to 2 go to stats[7
                        // + i], i 3 to statBonuses[0], i 4 to stats[24] plus ten times into
                        // stats[6], and i 5 to statBonuses[4].
                        if (i < 3) {
                            final short[] heroStats = this.owner.player.stats;
                            heroStats[i + 7] -= optionValue;
                            // The third bonus also moves hitPoints[1] by ten times its value, so a
                            // value of 4 takes 40 off hitPoints[1].
                            if (i == 2) {
                                final int[] attrs = this.owner.player.hitPoints;
                                attrs[1] -= optionValue * 10;
                            }
                        }
                        else if (i == 3) {
                            final short[] heroAttrs = this.owner.player.statBonuses;
                            heroAttrs[0] -= optionValue;
                        }
                        else if (i == 5) {
                            final short[] heroAttrs2 = this.owner.player.statBonuses;
                            heroAttrs2[4] -= optionValue;
                        }
                        else {
                            // Reached only for i == 4: this bonus changes stats[24] by its value
                            // and stats[6] by ten times its value.
                            final short[] heroStats2 = this.owner.player.stats;
                            heroStats2[24] -= optionValue;
                            final short[] heroStats3 = this.owner.player.stats;
                            heroStats3[6] -= optionValue * 10;
                        }
                    }
                }
            }
            // The new id is written before the adding loop because that loop reads its data row
            // back from this same cell. If the mapping changes, both loops must be edited together
            // so that removing a gem undoes what adding it did.
            this.owner.player.skillTable[this.hp][this.cooldown + 5] = (short)gemId;
            for (int j = 0; j < 6; ++j) {
                final short optionValue2 = (short)this.owner.screen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[this.hp][this.cooldown + 5] + this.owner.player.rankLevel - 1, j + 3, null);
                if (optionValue2 != 0) {
                    if (j < 3) {
                        final short[] heroStats4 = this.owner.player.stats;
                        heroStats4[j + 7] += optionValue2;
                        if (j == 2) {
                            final int[] attrs2 = this.owner.player.hitPoints;
                            attrs2[1] += optionValue2 * 10;
                        }
                    }
                    else if (j == 3) {
                        final short[] heroAttrs3 = this.owner.player.statBonuses;
                        heroAttrs3[0] += optionValue2;
                    }
                    else if (j == 5) {
                        final short[] heroAttrs4 = this.owner.player.statBonuses;
                        heroAttrs4[4] += optionValue2;
                    }
                    else {
                        final short[] heroStats5 = this.owner.player.stats;
                        heroStats5[24] += optionValue2;
                        final short[] heroStats6 = this.owner.player.stats;
                        heroStats6[6] += optionValue2 * 10;
                    }
                }
            }
        }
        else if (this.state == 1) {
            // State 1 writes the gem id into the display entry and the matching bag item only; no
            // stat bonuses are applied in this branch.
            this.entries[entryIndex][this.cooldown + 5] = (short)gemId;
            for (int k = 0; k < this.owner.player.bagItems.size(); ++k) {
                if (this.indexMap[entryIndex] == k) {
                    ((short[])this.owner.player.bagItems.elementAt(k))[this.cooldown + 5] = (short)gemId;
                }
            }
        }
        // Removes one unit of the material picked in phase 5. spareInventory[targetIndex][2] holds
        // its ownedItems index, so targetIndex must still point at the chosen row here.
        this.updateItemCount(this.ownedItems[this.owner.player.spareInventory[this.targetIndex][2]][0], this.ownedItems[this.owner.player.spareInventory[this.targetIndex][2]][3], -1, this.ownedItems[this.owner.player.spareInventory[this.targetIndex][2]][1], 0, 0, 0, 0, 0, 0);
        // Rebuilds the list so the grid and socket data reflect the change.
        this.buildList(2, this.hp);
    }

    /**
     * Refines the selected item. entryIndex is the entries row and chanceFactor is the chance factor (1 for gold, 4
     * for diamonds). state 0 works on the equipped slot hp; state 1 works on a bag entry.
     */
    private void refineItem(final int entryIndex, final int chanceFactor) {
        // Loop index for the bag search in state 1, declared up front because that search uses a
        // while loop.
        int i = 0;
        // Roll for the success test below, compared against a threshold in units of 1/10000.
        final int roll = this.owner.random(10000);
        short level;
        // Column 8 holds the refine level, read from the equipped slot in state 0 or from the bag
        // entry in state 1.
        if (this.state == 0) {
            level = this.owner.player.skillTable[this.hp][8];
        }
        else {
            level = this.entries[entryIndex][8];
        }
        // success raises the level; failure keeps it below level 6 and lowers it from there on
        int levelChange;
        // Success when the 0..9999 roll is below chanceFactor*10000/(level+1). Gold passes chanceFactor=1: level 0
        // gives 10000 (certain) and level 3 gives 2500 (25%). Diamonds pass chanceFactor=4: level 3 gives
        // 10000 (certain) and level 4 gives 8000 (80%).
        if (roll < chanceFactor * 10000 / (level + 1)) {
            levelChange = 1;
        }
        else if (level < 6) {
            levelChange = 0;
        }
        else {
            levelChange = -1;
        }
        if (this.state == 0) {
            // State 0 changes the equipped item's level and then moves the stats by the amount
            // tied to that level step.
            this.owner.player.skillTable[this.hp][8] += levelChange;
            // For slot 0 the step scales with the level. Success adds base*3*newLevel to
            // stats[23]; failure below 0 takes off base*3*(newLevel + 1), the old level. With base
            // 4, going from level 0 to 1 adds 12, and dropping from 7 to 6 removes 84, which is
            // what the 6-to-7 step added.
            if (this.hp == 0) {
                if (levelChange == 1) {
                    final short[] heroStats = this.owner.player.stats;
                    // base is column 13 of the item's dataSet0 row. The -1 is needed because
                    // equipped ids in skillTable are stored one above their row, while bag entries
                    // hold the row directly.
                    heroStats[23] += (short)(this.game.getOptionValue(this.game.dataSet0, this.owner.player.skillTable[this.hp][0] - 1, 13, null) * 3 * this.owner.player.skillTable[this.hp][8]);
                }
                else if (levelChange == -1) {
                    final short[] heroStats2 = this.owner.player.stats;
                    heroStats2[23] -= (short)(this.game.getOptionValue(this.game.dataSet0, this.owner.player.skillTable[this.hp][0] - 1, 13, null) * 3 * (this.owner.player.skillTable[this.hp][8] + 1));
                }
            }
            else if (levelChange == 1) {
                final short[] heroStats3 = this.owner.player.stats;
                heroStats3[12] += (short)(this.game.getOptionValue(this.game.dataSet0, this.owner.player.skillTable[this.hp][0] - 1, 13, null) * 5);
            }
            else if (levelChange == -1) {
                final short[] heroStats4 = this.owner.player.stats;
                heroStats4[12] -= (short)(this.game.getOptionValue(this.game.dataSet0, this.owner.player.skillTable[this.hp][0] - 1, 13, null) * 5);
            }
        }
        else if (this.state == 1) {
            // A bag item only has its level changed, both in entries and in the bagItems row that
            // indexMap points to; no stats are touched.
            this.entries[entryIndex][8] += levelChange;
            while (i < this.owner.player.bagItems.size()) {
                // indexMap[entryIndex] is the bagItems index that entries[entryIndex] came from. Only that one bag row
                // is touched.
                if (this.indexMap[entryIndex] == i) {
                    final short[] bagItem = (short[])this.owner.player.bagItems.elementAt(i);
                    bagItem[8] += levelChange;
                }
                ++i;
            }
        }
        this.game.advanceChapter();
        // One of three notices is picked by levelChange: unchanged, raised by one, or lowered by
        // one.
        if (levelChange == 0) {
            Dialog2.getInstance(this.owner).showNotice("\u7cbe\u70bc\u5931\u8d25\uff0c\u7cbe\u70bc\u7b49\u7ea7\u4e0d\u53d8", null, 2);
        }
        else if (levelChange == 1) {
            Dialog2.getInstance(this.owner).showNotice("\u7cbe\u70bc\u6210\u529f\uff0c\u7cbe\u70bc\u7b49\u7ea7+1", null, 2);
        }
        else {
            Dialog2.getInstance(this.owner).showNotice("\u7cbe\u70bc\u5931\u8d25\uff0c\u7cbe\u70bc\u7b49\u7ea7-1", null, 2);
        }
        // Rebuilds the list so the grid and text show the new level.
        this.buildList(2, this.hp);
    }

    /**
     * Builds the display name of the equipped slot or bag entry at index, which draw uses as the
     * title. The name is the first '/'-separated part of column 0 in the item's data set. Items
     * with column 9 > 0 get a fixed prefix, and a refine level above 0 is put in front as "+N", so
     * level 3 yields "+3" followed by the rest. An empty string comes back for an empty slot, for
     * slot 8, or for an index past entries.
     */
    private String adjustSelection(final int index) {
        final String[] name = { "" };
        if (this.state == 0) {
            // stats[index + 15] holds the equipped item id plus one, so 0 means the slot is empty;
            // slot 8 never gets a name here.
            if (this.owner.player.stats[index + 15] > 0 && index != 8) {
                this.game.getOptionValue(this.game.dataSet0, this.owner.player.stats[index + 15] - 1, 0, name);
                name[0] = this.owner.screen.splitLines(name[0], '/')[0];
                if (this.owner.player.skillTable[index][9] > 0) {
                    name[0] = "\u5353\u8d8a\u7684" + name[0];
                }
                if (this.owner.player.skillTable[index][8] > 0) {
                    name[0] = "+" + this.owner.player.skillTable[index][8] + name[0];
                }
            }
        }
        else if (this.state == 1 && this.entries != null && index < this.entries.length) {
            if (this.entries[index][1] == 2) {
                // Entries of kind 2 are looked up in dataSet2 at their id minus regionSize, kind 1
                // in dataSet1 and everything else in dataSet0 at the id itself.
                this.game.getOptionValue(this.game.dataSet2, this.entries[index][0] - this.owner.player.regionSize, 0, name);
                name[0] = this.owner.screen.splitLines(name[0], '/')[0];
            }
            else if (this.entries[index][1] == 1) {
                this.game.getOptionValue(this.game.dataSet1, this.entries[index][0], 0, name);
                name[0] = this.owner.screen.splitLines(name[0], '/')[0];
            }
            else {
                this.game.getOptionValue(this.game.dataSet0, this.entries[index][0], 0, name);
                name[0] = this.owner.screen.splitLines(name[0], '/')[0];
                if (this.entries[index][9] > 0) {
                    name[0] = "\u5353\u8d8a\u7684" + name[0];
                }
                if (this.entries[index][8] > 0) {
                    name[0] = "+" + this.entries[index][8] + name[0];
                }
            }
        }
        return name[0];
    }

    /**
     * Returns the description text of the same item that adjustSelection names. It is the second
     * '/'-separated part of column 0, or the third part for items whose column 9 is above 0. Gives
     * an empty string for empty slots, slot 8, indexes past entries, and bag kinds other than 0, 1
     * and 2.
     */
    private String describeItemDetail(final int index) {
        final String[] detail = { "" };
        if (this.state == 0) {
            if (this.owner.player.stats[index + 15] > 0 && index != 8) {
                if (this.owner.player.skillTable[index][9] > 0) {
                    this.game.getOptionValue(this.game.dataSet0, this.owner.player.stats[index + 15] - 1, 0, detail);
                    detail[0] = this.owner.screen.splitLines(detail[0], '/')[2];
                }
                else {
                    this.game.getOptionValue(this.game.dataSet0, this.owner.player.stats[index + 15] - 1, 0, detail);
                    detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
                }
            }
        }
        else if (this.state == 1 && this.entries != null && index < this.entries.length) {
            if (this.entries[index][1] == 2) {
                this.game.getOptionValue(this.game.dataSet2, this.entries[index][0] - this.owner.player.regionSize, 0, detail);
                detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
            }
            else if (this.entries[index][1] == 1) {
                this.game.getOptionValue(this.game.dataSet1, this.entries[index][0], 0, detail);
                detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
            }
            else if (this.entries[index][1] == 0) {
                if (this.entries[index][9] > 0) {
                    this.game.getOptionValue(this.game.dataSet0, this.entries[index][0], 0, detail);
                    detail[0] = this.owner.screen.splitLines(detail[0], '/')[2];
                }
                else {
                    this.game.getOptionValue(this.game.dataSet0, this.entries[index][0], 0, detail);
                    detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
                }
            }
        }
        return detail[0];
    }

    /**
     * Sets entries of flags for each action the target allows, then packs the set indexes in
     * ascending order into slots, which phase 1 draws and handleInput dispatches on. Flags are
     * only set here, never cleared, so clearFlags must run before a new menu is built; every path
     * that leaves phase 1 through an action or back calls it. For example, an equippable bag item
     * with sockets sets flags 0, 5, 10 and 11, so slots becomes {0, 5, 10, 11}.
     */
    private void buildActionMenu(final int index) {
        // An occupied equipped slot gets flag 10 (details), flag 5 when its item has sockets, and
        // flag 6 (enchant) when it is slot 0. It gets no flag 11, so equipped items cannot be
        // discarded from here.
        if (this.state == 0) {
            if (this.owner.player.stats[index + 15] > 0) {
                this.flags[10] = 1;
                if (this.getSocketCount(this.owner.player.stats[index + 15] - 1) > 0) {
                    this.flags[5] = 1;
                }
                if (index == 0) {
                    this.flags[6] = 1;
                }
            }
        }
        else if (this.state == 1 && this.entries != null && index < this.entries.length) {
            this.flags[10] = 1;
            // Bag types 14, 15, 9 and 10 get flag 2 (use). Types below 9 get flag 0 (equip), plus
            // sockets and, for type 1, enchant. Types 11 to 13 and above 15 keep only details and
            // discard.
            if (this.entries[index][3] == 15) {
                this.flags[2] = 1;
            }
            else if (this.entries[index][3] == 14) {
                this.flags[2] = 1;
            }
            else if (this.entries[index][3] < 11) {
                if (this.entries[index][3] >= 9) {
                    this.flags[2] = 1;
                }
                else {
                    this.flags[0] = 1;
                    if (this.getSocketCount(this.entries[index][0]) > 0) {
                        this.flags[5] = 1;
                    }
                    if (this.entries[index][3] == 1) {
                        this.flags[6] = 1;
                    }
                }
            }
            this.flags[11] = 1;
        }
        byte actionCount = 0;
        for (int i = 0; i < this.flags.length; ++i) {
            if (this.flags[i] == 1) {
                ++actionCount;
            }
        }
        // The first pass counts set flags so slots can be allocated at exactly that length.
        this.slots = new byte[actionCount];
        byte slot = 0;
        for (int j = 0; j < this.flags.length; ++j) {
            if (this.flags[j] == 1) {
                this.slots[slot] = (byte)j;
                ++slot;
            }
        }
    }

    @Override
    final void draw(final Graphics graphics) {
        this.drawCharacterPanel(graphics, this.cursor, 0);
        short slotX = -1;
        short slotY = -1;
        final short[] anchorAt = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        // The character sprite is moved 35 px left when pageMode is 1, and it animates from
        // owner.timers[0] / 2.
        this.game.drawSpriteAt(graphics, this.owner.player.frames[0], anchorAt[0] - ((this.owner.pageMode == 1) ? 35 : 0), anchorAt[1], this.owner.timers[0] / 2, -1, this.owner.drawOptions);
        this.drawStats(graphics, 17, false);
        // Draws the nine slot frames and remembers the position of slot hp in slotX/slotY for the
        // selection marker. Slot 8 always shows icon 55; the other slots show column 10 of their
        // skillTable row when occupied.
        for (int i = 0; i < 9; ++i) {
            final short[] anchorAt2 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, i + 3);
            this.game.drawVectorSprite(graphics, this.game.iconSet, anchorAt2[0], anchorAt2[1], 4, 8, null);
            if (i == this.hp) {
                slotX = anchorAt2[0];
                slotY = anchorAt2[1];
            }
            if (this.owner.player.stats[i + 15] > 0 && i != 8) {
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, anchorAt2[0] - 7, anchorAt2[1] - 7, 9, this.owner.player.skillTable[i][10], null);
            }
            if (i == 8) {
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, anchorAt2[0] - 7, anchorAt2[1] - 7, 9, 55, null);
            }
        }
        // The slot marker is drawn only in mode 1; while slotX is still -1 (hp outside 0 to 8) it
        // is left out.
        if (slotX != -1 && slotY != -1 && this.state <= 1 && this.mode == 1) {
            this.game.drawVectorSprite(graphics, this.game.iconSet, slotX, slotY, 4, 5, null);
        }
        // Only slots 0 to 7 get refine-level badges and socket markers; slot 8 is left out.
        for (int j = 0; j < 8; ++j) {
            final short[] anchorAt3 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, j + 3);
            if (this.owner.player.stats[j + 15] > 0) {
                // A two-digit level starts its badge and number 12 px further left than a
                // one-digit level, so both end at the same place.
                if (this.owner.player.skillTable[j][8] > 9) {
                    this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt3[0] - 8, anchorAt3[1] - 25, 26, 10, null);
                    this.game.drawTextRow(graphics, anchorAt3[0] - 8 + 12, anchorAt3[1] - 25, "" + this.owner.player.skillTable[j][8]);
                }
                else if (this.owner.player.skillTable[j][8] > 0) {
                    this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt3[0] - 8 + 12, anchorAt3[1] - 25, 26, 10, null);
                    this.game.drawTextRow(graphics, anchorAt3[0] - 8 + 24, anchorAt3[1] - 25, "" + this.owner.player.skillTable[j][8]);
                }
                final byte sockets = this.getSocketCount(this.owner.player.stats[j + 15] - 1);
                if (sockets > 0) {
                    // One marker per socket: frame k + 12 when socket k is empty and k + 15 when
                    // it holds a gem, read from columns 5 onward.
                    for (int k = 0; k < sockets; ++k) {
                        if (this.owner.player.skillTable[j][k + 5] == 0) {
                            this.game.drawVectorSprite(graphics, this.game.iconSet, anchorAt3[0], anchorAt3[1], 4, k + 12, null);
                        }
                        else {
                            this.game.drawVectorSprite(graphics, this.game.iconSet, anchorAt3[0], anchorAt3[1], 4, k + 15, null);
                        }
                    }
                }
            }
        }
        final short[] anchorAt4 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 55);
        this.game.drawVectorSprite(graphics, GameScreen.itemSet, anchorAt4[0], anchorAt4[1], 9, 64, null);
        this.owner.screen.drawTextSprites(graphics, anchorAt4[0] + 25, anchorAt4[1] + 2, new StringBuilder(String.valueOf(this.owner.player.gold)).toString(), null, 14, 10);
        final short[] anchorAt5 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
        this.game.drawVectorSprite(graphics, GameScreen.itemSet, anchorAt5[0], anchorAt5[1], 9, 66, null);
        this.owner.screen.drawTextSprites(graphics, anchorAt5[0] + 25, anchorAt5[1] + 2, new StringBuilder(String.valueOf(this.owner.player.bonusRate)).toString(), null, 14, 10);
        final short[] anchorAt6 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 15);
        final short gridLeft = anchorAt6[0];
        final short gridTop = anchorAt6[1];
        final short[] anchorAt7 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 16);
        final byte cellSize = this.params[2];
        final byte columns = this.params[0];
        // Centers the grid between the two corner anchors. With 300 px between them, 5 columns and
        // 55 px cells: (300 - 4*55 - 16) / 2 - 2 = 30.
        final int offsetX = (anchorAt7[0] - gridLeft - (columns - 1) * cellSize - 16) / 2 - 2;
        final int offsetY = (anchorAt7[1] - gridTop - (this.params[1] - 1) * cellSize - 16) / 2;
        // Rounds count / columns up to whole rows, then caps the result at the visible rows. For
        // count 17: 17 / 5 = 3, plus (2 + 4) / 5 = 1, gives 4, which is capped to 3.
        int rows = this.count / columns + (this.count % columns + (columns - 1)) / columns;
        if (rows > this.params[1]) {
            rows = this.params[1];
        }
        // First index of the page that holds selected; with 15 cells per page, selected 16 gives
        // pageStart 15.
        final int pageStart = this.selected / (rows * columns) * (rows * columns);
        int index = 0;
        int row = 0;
        int cursorY = slotY;
        int cursorX = slotX;
        int cellY = gridTop + offsetY;
        while (row < rows) {
            for (int col = 0; col < columns; ++col) {
                index = row * columns + col + pageStart;
                final int cellX = col * cellSize + gridLeft + offsetX;
                // Cells past count are not drawn, so a short last page ends mid-row. The check
                // after the inner loop stops the outer loop at the same point.
                if (index >= this.count) {
                    break;
                }
                this.game.drawVectorSprite(graphics, this.game.iconSet, cellX + 8, cellY + 8, 4, 4, null);
                // Indexes from entries.length up to count are drawn as empty cells, filling out
                // the page.
                if (this.entries != null && index < this.entries.length) {
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, cellX + 1, cellY + 1, 9, this.entries[index][10], null);
                    // Equippable types (below 9) get an overlay when isUsableByClass or meetsLevel
                    // rejects the item.
                    if (this.entries[index][3] < 9 && (!this.isUsableByClass(this.entries[index][0]) || !this.meetsLevel(this.entries[index][0]))) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, cellX + 8, cellY + 8, 4, 9, null);
                    }
                    // Counts above 9 start 8 px further left so two digits fit in the cell corner.
                    if (this.entries[index][2] > 9) {
                        this.owner.screen.drawTextSprites(graphics, cellX + 21 - 8, cellY + 17, "" + this.entries[index][2], null, 21, 8);
                    }
                    else {
                        this.owner.screen.drawTextSprites(graphics, cellX + 21, cellY + 17, "" + this.entries[index][2], null, 21, 8);
                    }
                }
                // Stores the selected cell's center; the grid marker below is drawn only in state
                // 1 and mode 1.
                if (index == this.selected) {
                    cursorX = cellX + 8;
                    cursorY = cellY + 8;
                }
            }
            if (index >= this.count) {
                break;
            }
            ++row;
            cellY += cellSize;
        }
        if (cursorX != -1 && cursorY != -1 && this.state == 1 && this.mode == 1) {
            this.game.drawVectorSprite(graphics, this.game.iconSet, cursorX, cursorY, 4, 5, null);
        }
        // A scrollbar appears only when count is more than one page. pages = count / 15; the thumb
        // sits at 0 on the first page, at 132 on the last page, and at 132 / (pages - 1) * page in
        // between, so count 45 puts page 1 at 66.
        if (this.count > this.params[0] * this.params[1]) {
            int pages = this.count / (this.params[0] * this.params[1]);
            int barOffset;
            if (pageStart / (rows * columns) == 0) {
                barOffset = 0;
            }
            else if (pageStart / (rows * columns) == pages - 1) {
                barOffset = 132;
            }
            else {
                --pages;
                barOffset = 132 / pages * (pageStart / (rows * columns));
            }
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt7[0] - 12, anchorAt7[1] - 166, 13, 0, null);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt7[0] - 12, anchorAt7[1] - 166, 13, 2, null);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt7[0] - 12, anchorAt7[1] - 166, 13, 3, null);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt7[0] - 12, anchorAt7[1] - 166 + barOffset, 13, 1, null);
        }
        // refine costs for gold and for diamonds
        if ((this.state == 0 && this.mode == 1 && this.hp < 5 && this.owner.player.stats[this.hp + 15] > 0) || (this.state == 1 && this.entries != null && this.selected < this.entries.length && this.entries[this.selected][3] < 6)) {
            final short[] anchorAt8 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 53);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt8[0], anchorAt8[1], 20, 0, null);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt8[0], anchorAt8[1], 20, 6, null);
            int goldDivisor;
            if (this.state == 0) {
                goldDivisor = this.owner.player.skillTable[this.hp][8];
            }
            else {
                goldDivisor = this.entries[this.selected][8];
            }
            ++goldDivisor;
            // Success chance for gold is 100/(level+1). Level 3 shows 25%, which matches the roll
            // in refineItem with chanceFactor=1.
            this.owner.screen.drawTextSprites(graphics, anchorAt8[0] - 60 + 25, anchorAt8[1] - 15 + 2, new StringBuilder(String.valueOf(100 / goldDivisor)).append("%").toString(), null, 21, 8);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, anchorAt8[0] - 60, anchorAt8[1] + 5, 9, 64, null);
            // The first currency's displayed cost is column 23 of the item's dataSet0 row times 10
            // plus 100; a value of 20 shows 300. The equipped id is again reduced by one to reach
            // its row.
            this.owner.screen.drawTextSprites(graphics, anchorAt8[0] - 60 + 25, anchorAt8[1] + 5 + 2, new StringBuilder(String.valueOf(this.game.getOptionValue(this.game.dataSet0, (this.state == 0) ? (this.owner.player.stats[this.hp + 15] - 1) : this.entries[this.selected][0], 23, null) * 10 + 100)).toString(), null, 21, 8);
            final short[] anchorAt9 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 54);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt9[0], anchorAt9[1], 20, 1, null);
            this.game.drawVectorSprite(graphics, this.game.smallGlyphs, anchorAt9[0], anchorAt9[1], 20, 7, null);
            int diamondDivisor;
            if (this.state == 0) {
                diamondDivisor = this.owner.player.skillTable[this.hp][8];
            }
            else {
                diamondDivisor = this.entries[this.selected][8];
            }
            ++diamondDivisor;
            // The second currency's chance is 400 / (level + 1), matching refineItem with
            // chanceFactor 4: level 4 shows 80 and level 0 shows 400.
            this.owner.screen.drawTextSprites(graphics, anchorAt9[0] - 60 + 25, anchorAt9[1] - 15 + 2, new StringBuilder(String.valueOf(400 / diamondDivisor)).append("%").toString(), null, 21, 8);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, anchorAt9[0] - 60, anchorAt9[1] + 5, 9, 66, null);
            // The second currency's displayed cost is column 23 / 10 + 2 using integer division,
            // so a value of 20 shows 4.
            this.owner.screen.drawTextSprites(graphics, anchorAt9[0] - 60 + 25, anchorAt9[1] + 5 + 2, new StringBuilder(String.valueOf(this.game.getOptionValue(this.game.dataSet0, (this.state == 0) ? (this.owner.player.stats[this.hp + 15] - 1) : this.entries[this.selected][0], 23, null) / 10 + 2)).toString(), null, 21, 8);
        }
        final short[] anchorAt10 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 13);
        final short textLeft = anchorAt10[0];
        final short textTop = anchorAt10[1];
        final short[] anchorAt11 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 14);
        final String title = this.adjustSelection((this.state == 1) ? this.selected : this.hp);
        // Column 13 sets the title color here and is also the base for the refine bonus; bag
        // entries of type 9 and above read it from dataSet1, and types 16 and above keep 0.
        int quality = 0;
        if (this.state == 0) {
            if (this.owner.player.stats[this.hp + 15] > 0 && this.hp != 8) {
                quality = this.game.getOptionValue(this.game.dataSet0, this.owner.player.stats[this.hp + 15] - 1, 13, null);
            }
        }
        else if (this.state == 1 && this.entries != null && this.selected < this.entries.length) {
            if (this.entries[this.selected][3] < 16) {
                quality = this.game.getOptionValue((this.entries[this.selected][3] < 9) ? this.game.dataSet0 : this.game.dataSet1, this.entries[this.selected][0], 13, null);
            }
        }
        // Values 0 and 1 use color 0 and values 2 to 6 each pick a fixed color. Any other value
        // leaves the color that was last set on graphics.
        switch (quality) {
            case 0:
            case 1:
                graphics.setColor(0);
                break;
            case 2:
                graphics.setColor(490018);
                break;
            case 3:
                graphics.setColor(22448);
                break;
            case 4:
                graphics.setColor(12648664);
                break;
            case 5:
                graphics.setColor(15613440);
                break;
            case 6:
                graphics.setColor(16711680);
                break;
            default:
                break;
        }
        // The title and description are drawn only in mode 1, while a slot or grid cell is being
        // browsed.
        if (this.mode == 1) {
            graphics.drawString(title, (anchorAt11[0] - textLeft) / 2 + textLeft, textTop + 2 + 2, 17);
            if ((this.state == 0 && this.owner.player.stats[this.hp + 15] > 0 && this.hp != 8) || (this.state == 1 && this.entries != null && this.selected < this.entries.length)) {
                String extra;
                // Slot 0 and bag type 1 get an enchant line. The enchant id in column 4 maps to
                // dataSet1 row id + regionSize - 1, and 0 shows a fixed placeholder.
                if ((this.state == 0 && this.hp == 0) || (this.state == 1 && this.entries[this.selected][3] == 1)) {
                    final String[] enchant = { "" };
                    if (((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) > 0) {
                        this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) + this.owner.player.regionSize - 1, 0, enchant);
                        enchant[0] = this.owner.screen.splitLines(enchant[0], '/')[1];
                    }
                    else {
                        enchant[0] = "\u65e0";
                    }
                    extra = "" + "\n\u9644\u9b54\uff1a" + enchant[0];
                }
                else {
                    extra = "";
                }
                final byte sockets = this.getSocketCount((this.state == 1) ? this.entries[this.selected][0] : (this.owner.player.stats[this.hp + 15] - 1));
                // Socket lines are added for equipped items and for bag items of equippable type
                // (below 9); each socket's gem row is id + rankLevel - 1.
                if (sockets > 0 && (this.state == 0 || (this.state == 1 && this.entries[this.selected][3] < 9))) {
                    for (int k = 0; k < sockets; ++k) {
                        final String[] gem = { "" };
                        if (((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) > 0) {
                            this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) + this.owner.player.rankLevel - 1, 0, gem);
                            gem[0] = this.owner.screen.splitLines(gem[0], '/')[1];
                        }
                        else {
                            gem[0] = "\u65e0";
                        }
                        extra = extra + "\n\u5b54" + (k + 1) + "\uff1a" + gem[0];
                    }
                }
                // Refine bonus line for a level above 0. Slot 0 and type 1 show refineBonus(level)
                // * base * 3 with one label; others show level * base * 5 with another, so slot 2
                // at level 2 with base 4 shows 40.
                if ((this.state == 0 && this.owner.player.skillTable[this.hp][8] > 0) || (this.state == 1 && this.entries[this.selected][8] > 0)) {
                    final String prefix = extra + "\n\u7cbe\u70bc:+";
                    if (this.state == 0) {
                        final int base = this.game.getOptionValue(this.game.dataSet0, this.owner.player.stats[this.hp + 15] - 1, 13, null);
                        int level;
                        if (this.hp == 0) {
                            level = GameState2.refineBonus(this.owner.player.skillTable[this.hp][8]);
                        }
                        else {
                            level = this.owner.player.skillTable[this.hp][8];
                        }
                        final int bonus = level * base;
                        extra = prefix + ((this.hp == 0) ? (bonus * 3) : (bonus * 5)) + ((this.hp == 0) ? "\u653b\u51fb" : "\u9632\u5fa1");
                    }
                    else {
                        final int base = this.game.getOptionValue(this.game.dataSet0, this.entries[this.selected][0], 13, null);
                        int level;
                        if (this.entries[this.selected][3] == 1) {
                            level = GameState2.refineBonus(this.entries[this.selected][8]);
                        }
                        else {
                            level = this.entries[this.selected][8];
                        }
                        final int bonus = level * base;
                        extra = prefix + ((this.entries[this.selected][3] == 1) ? (bonus * 3) : (bonus * 5)) + ((this.entries[this.selected][3] == 1) ? "\u653b\u51fb" : "\u9632\u5fa1");
                    }
                }
                // Wraps description plus extra lines to the box width less 20 px, and keeps the
                // result in lines for the scroll logic below.
                this.lines = this.game.wrapText(this.describeItemDetail((this.state == 1) ? this.selected : this.hp) + extra, anchorAt11[0] - textLeft - 20, false);
                // Clips to the lower half of the text box so lines scrolled up by scrollPixel
                // disappear under the title instead of over it.
                graphics.setClip(textLeft, (anchorAt11[1] - textTop) / 2 + textTop + 3, anchorAt11[0] - textLeft + 0, (anchorAt11[1] - textTop) / 2 - 6);
                final int maxLines = anchorAt11[1] - textTop;
                int lineY = ((anchorAt11[1] - textTop) / 2 - this.game.rowHeight) / 2 + 2;
                for (int k = 0; k < maxLines && k < this.lines.length; ++k) {
                    GameScreen.drawTextColored(this.lines[k], textLeft + 10, (anchorAt11[1] + textTop) / 2 + lineY - this.scrollPixel, graphics, 5513217, 5513217, 20);
                    lineY += this.game.rowHeight;
                }
                // slow auto-scroll of the description
                if (this.lines.length > 1 && this.phase == 0) {
                    // Each frame adds 3 to scrollTick. Past rowHeight the text rises 1 px per
                    // frame until the tick passes 4 * rowHeight, then the tick restarts as a
                    // pause. With rowHeight 20 the pixel moves on ticks 21 to 78, 20 frames, one
                    // row per cycle.
                    this.scrollTick += 3;
                    if (this.scrollTick > this.game.rowHeight) {
                        if (this.scrollTick <= this.game.rowHeight * 4) {
                            ++this.scrollPixel;
                        }
                        else {
                            this.scrollTick = 0;
                        }
                    }
                    // After the last line has scrolled past, both counters reset and the
                    // description starts again from its top.
                    if (this.scrollPixel > (this.lines.length - 1) * this.game.rowHeight) {
                        this.scrollTick = 0;
                        this.scrollPixel = 0;
                    }
                }
            }
        }
        // Clears the clip before the pop-up phases, which draw across the whole screen.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.phase == 1) {
            // Each action gets 50 px plus one extra 50 px, so four actions make a 250 px menu
            // centered vertically.
            final short menuHeight = (short)((this.slots.length + 1) * 50);
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 210, menuHeight, 32, 32, 5, 3);
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + menuHeight / 2, 3);
            // Stores the menu's left edge, row top values, width and row step on game; phase 1
            // rewrites them every frame.
            this.game.stepA = GameScreen.screenWidth / 2 - 100;
            this.game.stepB = GameScreen.screenHeight / 2 - menuHeight / 2 + 5;
            this.game.stepC = GameScreen.screenHeight / 2 - menuHeight / 2 + 100 + 5;
            this.game.stepD = 200;
            this.game.stepE = 20;
            for (int k = 0; k < this.slots.length; ++k) {
                // The sprite frame of each menu row is the action id from slots, so action 10
                // draws frame 10.
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + 13 + k * 50, 22, this.slots[k], null);
                if (k == this.targetIndex) {
                    // bob cycles through 1, 2 and 3 from the shared timer, giving the selection
                    // arrow a small wobble.
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2 + 6 + bob, bob + (GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + k * 50) + 20, 5, 2, null);
                }
            }
        }
        // Phase 2 shows the name, a colon, the description and the same enchant, socket and refine
        // lines as the side box in one large scrollable frame.
        if (this.phase == 2) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            String extra;
            if ((this.state == 0 && this.hp == 0) || (this.state == 1 && this.entries[this.selected][3] == 1)) {
                final String[] enchant = { "" };
                if (((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) > 0) {
                    this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) + this.owner.player.regionSize - 1, 0, enchant);
                    enchant[0] = this.owner.screen.splitLines(enchant[0], '/')[1];
                }
                else {
                    enchant[0] = "\u65e0";
                }
                extra = "" + "\n\u9644\u9b54\uff1a" + enchant[0];
            }
            else {
                extra = "";
            }
            final byte sockets = this.getSocketCount((this.state == 1) ? this.entries[this.selected][0] : (this.owner.player.stats[this.hp + 15] - 1));
            if (sockets > 0 && (this.state == 0 || (this.state == 1 && this.entries[this.selected][3] < 9))) {
                for (int k = 0; k < sockets; ++k) {
                    final String[] gem = { "" };
                    if (((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) > 0) {
                        this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) + this.owner.player.rankLevel - 1, 0, gem);
                        gem[0] = this.owner.screen.splitLines(gem[0], '/')[1];
                    }
                    else {
                        gem[0] = "\u65e0";
                    }
                    extra = extra + "\n\u5b54" + (k + 1) + "\uff1a" + gem[0];
                }
            }
            if ((this.state == 0 && this.owner.player.skillTable[this.hp][8] > 0) || (this.state == 1 && this.entries[this.selected][8] > 0)) {
                final String prefix = extra + "\n\u7cbe\u70bc:+";
                if (this.state == 0) {
                    final int base = this.game.getOptionValue(this.game.dataSet0, this.owner.player.stats[this.hp + 15] - 1, 13, null);
                    int level;
                    if (this.hp == 0) {
                        level = GameState2.refineBonus(this.owner.player.skillTable[this.hp][8]);
                    }
                    else {
                        level = this.owner.player.skillTable[this.hp][8];
                    }
                    final int bonus = level * base;
                    extra = prefix + ((this.hp == 0) ? (bonus * 3) : (bonus * 5)) + ((this.hp == 0) ? "\u653b\u51fb" : "\u9632\u5fa1");
                }
                else {
                    final int base = this.game.getOptionValue(this.game.dataSet0, this.entries[this.selected][0], 13, null);
                    int level;
                    if (this.entries[this.selected][3] == 1) {
                        level = GameState2.refineBonus(this.entries[this.selected][8]);
                    }
                    else {
                        level = this.entries[this.selected][8];
                    }
                    final int bonus = level * base;
                    extra = prefix + ((this.entries[this.selected][3] == 1) ? (bonus * 3) : (bonus * 5)) + ((this.entries[this.selected][3] == 1) ? "\u653b\u51fb" : "\u9632\u5fa1");
                }
            }
            this.lines = this.game.wrapText(this.adjustSelection((this.state == 1) ? this.selected : this.hp) + "\uff1a\n" + this.describeItemDetail((this.state == 1) ? this.selected : this.hp) + extra, 270, false);
            Dialog2.getInstance(this.owner).drawItems(graphics, GameScreen.screenWidth / 2 - 140 + 5, GameScreen.screenHeight / 2 - 150 + 5, 290, 295, this.lines, this.scrollOffset, null, 5513217, 5513217, false);
            // Rows that fit in the 290 px frame; the down arrow shows while lines are left below
            // scrollOffset + visibleLines.
            final int visibleLines = 290 / this.game.rowHeight;
            if (this.scrollOffset > 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
            }
            if (visibleLines + this.scrollOffset < this.lines.length) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
            }
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
        }
        // Phase 3 lists one row per socket, 60 px apart, each with its gem icon and name or a
        // placeholder. The description of the gem in socket cooldown appears at a fixed spot near
        // the bottom.
        if (this.phase == 3) {
            final byte sockets = this.getSocketCount((this.state == 1) ? this.entries[this.selected][0] : (this.owner.player.stats[this.hp + 15] - 1));
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            final short iconX = (short)(GameScreen.screenWidth / 2 - 140 + 30);
            for (int k = 0; k < sockets; ++k) {
                final short iconY = (short)(GameScreen.screenHeight / 2 - 150 + 35 + k * 60);
                this.game.drawVectorSprite(graphics, this.game.iconSet, iconX, iconY, 4, 4, null);
                if (((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) > 0) {
                    // Column 14 of the gem's dataSet1 row gives its icon frame.
                    final byte icon = (byte)this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) + this.owner.player.rankLevel - 1, 14, null);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, iconX - 7, iconY - 7, 9, icon, null);
                    final String[] gem = { "" };
                    this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[this.hp][k + 5] : this.entries[this.selected][k + 5]) + this.owner.player.rankLevel - 1, 0, gem);
                    gem[0] = this.owner.screen.splitLines(gem[0], '/')[0];
                    GameScreen.drawTextColored(gem[0], iconX + 30, iconY - 9, graphics, 5513217, 5513217, 20);
                }
                else {
                    GameScreen.drawTextColored("\u65e0", iconX + 30, iconY - 9, graphics, 5513217, 5513217, 20);
                }
                if (((this.state == 0) ? this.owner.player.skillTable[this.hp][this.cooldown + 5] : this.entries[this.selected][this.cooldown + 5]) > 0 && this.cooldown == k) {
                    final String[] gem = { "" };
                    this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[this.hp][this.cooldown + 5] : this.entries[this.selected][this.cooldown + 5]) + this.owner.player.rankLevel - 1, 0, gem);
                    gem[0] = this.owner.screen.splitLines(gem[0], '/')[1];
                    GameScreen.drawTextColored(gem[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 25 + 180 - 9, graphics, 5513217, 5513217, 17);
                }
                if (k == this.cooldown) {
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, iconX + bob, iconY + bob, 5, 2, null);
                }
            }
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 3);
        }
        // Phase 4 shows the single enchant row of slot 0 or a type-1 bag item, with its name and
        // description, or a placeholder when column 4 is 0.
        if (this.phase == 4) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 90, 290, 180, 32, 32, 5, 3);
            final short iconX = (short)(GameScreen.screenWidth / 2 - 140 + 30);
            final short iconY = (short)(GameScreen.screenHeight / 2 - 90 + 35);
            this.game.drawVectorSprite(graphics, this.game.iconSet, iconX, iconY, 4, 4, null);
            if (((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) > 0) {
                final byte icon = (byte)this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) + this.owner.player.regionSize - 1, 14, null);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, iconX - 7, iconY - 7, 9, icon, null);
                final String[] enchant = { "" };
                this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) + this.owner.player.regionSize - 1, 0, enchant);
                enchant[0] = this.owner.screen.splitLines(enchant[0], '/')[0];
                GameScreen.drawTextColored(enchant[0], iconX + 30, iconY - 9, graphics, 5513217, 5513217, 20);
                this.game.getOptionValue(this.game.dataSet1, ((this.state == 0) ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) + this.owner.player.regionSize - 1, 0, enchant);
                enchant[0] = this.owner.screen.splitLines(enchant[0], '/')[1];
                GameScreen.drawTextColored(enchant[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 90 + 25 + 60 - 9, graphics, 5513217, 5513217, 17);
            }
            else {
                GameScreen.drawTextColored("\u65e0", iconX + 30, iconY - 9, graphics, 5513217, 5513217, 20);
            }
            final int bob = this.owner.timers[0] / 2 % 3 + 1;
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, iconX + bob, iconY + bob, 5, 2, null);
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 90, 3);
        }
        if (this.phase == 5) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            // Phase 5 lists spareInventory, the socket material table. When spareCount is 0 it
            // shows a fixed notice and a different soft key set instead.
            if (this.owner.player.spareCount != 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);
                for (int k = 0; k < this.owner.player.spareCount; ++k) {
                    // At most four rows are drawn, taken from scrollOffset onward; handleInput
                    // keeps targetIndex among them by moving scrollOffset.
                    if (k <= 3) {
                        final short rowX = (short)(GameScreen.screenWidth / 2);
                        final short rowY = (short)(GameScreen.screenHeight / 2 - 150 + 8 + k * 50);
                        final String[] name = { "" };
                        this.game.getOptionValue(this.game.dataSet1, this.owner.player.spareInventory[this.scrollOffset + k][0], 0, name);
                        name[0] = this.owner.screen.splitLines(name[0], '/')[0];
                        // Each row shows the material name and its owned count, from column 1 of
                        // the table.
                        GameScreen.drawTextColored(name[0] + "   " + this.owner.player.spareInventory[this.scrollOffset + k][1], rowX, rowY, graphics, 5513217, 5513217, 17);
                        // The chosen row also prints its description near the bottom and places
                        // the arrow beside itself.
                        if (this.scrollOffset + k == this.targetIndex) {
                            final String[] detail = { "" };
                            this.game.getOptionValue(this.game.dataSet1, this.owner.player.spareInventory[this.scrollOffset + k][0], 0, detail);
                            detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
                            GameScreen.drawTextColored(detail[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 18 + 200, graphics, 5513217, 5513217, 17);
                            cursorX = GameScreen.screenWidth / 2 - 5;
                            cursorY = rowY + 5;
                        }
                    }
                }
                if (cursorX != -1 && cursorY != -1 && this.mode == 1) {
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, cursorX + bob, cursorY + bob, 5, 2, null);
                }
                // Up and down arrows appear only when there is a row before or after targetIndex.
                if (this.owner.player.spareCount > 1) {
                    if (this.targetIndex > 0) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
                    }
                    if (this.targetIndex + 1 < this.owner.player.spareCount) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
                    }
                }
                this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 3);
            }
            else {
                GameScreen.drawTextColored("\u6ca1\u6709\u6750\u6599", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.font.getLineHeight() / 2, graphics, 5513217, 5513217, 17);
                this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
            }
        }
        // Phase 6 is the same list for recordTable, the enchant material table, and also stores
        // row layout values on game.
        if (this.phase == 6) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            this.game.stepA = GameScreen.screenWidth / 2 - 140;
            this.game.stepB = GameScreen.screenHeight / 2 - 150 + 4;
            this.game.stepD = 280;
            this.game.stepE = this.game.rowHeight + 4;
            if (this.owner.player.recordCount != 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);
                for (int k = 0; k < this.owner.player.recordCount; ++k) {
                    if (k <= 3) {
                        final short rowX = (short)(GameScreen.screenWidth / 2);
                        final short rowY = (short)(GameScreen.screenHeight / 2 - 150 + 8 + k * 50);
                        final String[] name = { "" };
                        this.game.getOptionValue(this.game.dataSet1, this.owner.player.recordTable[this.scrollOffset + k][0], 0, name);
                        name[0] = this.owner.screen.splitLines(name[0], '/')[0];
                        GameScreen.drawTextColored(name[0] + "   " + this.owner.player.recordTable[this.scrollOffset + k][1], rowX, rowY, graphics, 5513217, 5513217, 17);
                        if (this.scrollOffset + k == this.targetIndex) {
                            final String[] detail = { "" };
                            this.game.getOptionValue(this.game.dataSet1, this.owner.player.recordTable[this.scrollOffset + k][0], 0, detail);
                            detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
                            GameScreen.drawTextColored(detail[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 18 + 200, graphics, 5513217, 5513217, 17);
                            cursorX = GameScreen.screenWidth / 2 - 5;
                            cursorY = rowY + 5;
                        }
                    }
                }
                if (cursorX != -1 && cursorY != -1 && this.mode == 1) {
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, cursorX + bob, cursorY + bob, 5, 2, null);
                }
                if (this.owner.player.recordCount > 1) {
                    if (this.targetIndex > 0) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
                    }
                    if (this.targetIndex + 1 < this.owner.player.recordCount) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
                    }
                }
                this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 3);
            }
            else {
                GameScreen.drawTextColored("\u6ca1\u6709\u6750\u6599", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.font.getLineHeight() / 2, graphics, 5513217, 5513217, 17);
                this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
            }
        }
        // Phase 7 is the same list for slotTable, the refine material table filled by
        // collectRefineItems.
        if (this.phase == 7) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            this.game.stepA = GameScreen.screenWidth / 2 - 140;
            this.game.stepB = GameScreen.screenHeight / 2 - 150 + 4;
            this.game.stepD = 280;
            this.game.stepE = this.game.rowHeight + 4;
            if (this.owner.player.slotCount != 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);
                for (int k = 0; k < this.owner.player.slotCount; ++k) {
                    if (k <= 3) {
                        final short rowX = (short)(GameScreen.screenWidth / 2);
                        final short rowY = (short)(GameScreen.screenHeight / 2 - 150 + 8 + k * 50);
                        final String[] name = { "" };
                        this.game.getOptionValue(this.game.dataSet1, this.owner.player.slotTable[this.scrollOffset + k][0], 0, name);
                        name[0] = this.owner.screen.splitLines(name[0], '/')[0];
                        GameScreen.drawTextColored(name[0] + "   " + this.owner.player.slotTable[this.scrollOffset + k][1], rowX, rowY, graphics, 5513217, 5513217, 17);
                        if (this.scrollOffset + k == this.targetIndex) {
                            final String[] detail = { "" };
                            this.game.getOptionValue(this.game.dataSet1, this.owner.player.slotTable[this.scrollOffset + k][0], 0, detail);
                            detail[0] = this.owner.screen.splitLines(detail[0], '/')[1];
                            GameScreen.drawTextColored(detail[0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 150 + 18 + 200, graphics, 5513217, 5513217, 17);
                            cursorX = GameScreen.screenWidth / 2 - 5;
                            cursorY = rowY + 5;
                        }
                    }
                }
                if (cursorX != -1 && cursorY != -1 && this.mode == 1) {
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, cursorX + bob, cursorY + bob, 5, 2, null);
                }
                if (this.owner.player.slotCount > 1) {
                    if (this.targetIndex > 0) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
                    }
                    if (this.targetIndex + 1 < this.owner.player.slotCount) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
                    }
                }
                this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 3);
            }
            else {
                GameScreen.drawTextColored("\u6ca1\u6709\u6750\u6599", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.font.getLineHeight() / 2, graphics, 5513217, 5513217, 17);
                this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
            }
        }
        final short[] anchorAt12 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
        this.drawSoftKeys(graphics, GameScreen.screenWidth - anchorAt12[0], anchorAt12[1], 4);
        // Drawing finished; handleInput sets bit 1 again after each input to ask for the next
        // frame.
        this.owner.dirtyFlags = 0;
    }

    /**
     * Handles one input. keyCode is a key code, or 0 with a packed touch point in pointer; touch
     * hits are turned into the same key codes through hit zones, and the switch below acts on the
     * result. After the switch, cursor is set to 1 and a redraw is requested, except when the menu
     * is closed.
     */
    final void handleInput(int keyCode, final int pointer) {
        // All touch processing and the list refresh are skipped while any of the three tutorial
        // flags is set; keyCode then reaches the switch unchanged.
        if (!this.owner.player.itemTutorial && !this.owner.player.enchantTutorial && !this.owner.player.refineTutorial) {
            this.game.clearHitZones();
            // Rebuilds the list for slot hp and pads count before hit testing, so the grid math
            // uses the current number of cells.
            this.buildList(2, this.hp);
            this.count = this.paddedListSize(0);
            if (pointer != 0) {
                this.owner.screen.playSfx(53);
                // the pointer packs x in the high 16 bits and y in the low 16 bits
                final int x = pointer >> 16;
                final int y = pointer & 0xffff;
                this.game.clearHitZones();
                this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
                final short[] closeAnchor = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
                // Zone 1 around anchor 1 turns a tap there into -7, the back code.
                this.game.setHitZone(1, closeAnchor[0] - 140, closeAnchor[1] - 70, 140, 70, -7);
                keyCode = this.game.hitTestOption(x, y);
                // Touches are also passed to handleCharacterTouch so the character panel can react
                // to the same point.
                this.handleCharacterTouch(x, y);
                if (this.mode == 0) {
                    // In mode 0 a large zone over the middle of the screen returns -6, a confirm
                    // code, so a tap there enters mode 1.
                    this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                    keyCode = this.game.hitTestOption(x, y);
                }
                else if (this.phase == 0) {
                    // Clears the stat preview deltas before the touch is resolved, as each key
                    // branch below does too.
                    this.hpDelta = 0;
                    this.atkDelta = 0;
                    this.magicDelta = 0;
                    this.evadeDelta = 0;
                    this.critDelta = 0;
                    this.luckDelta = 0;
                    this.hitDelta = 0;
                    this.agiDelta = 0;
                    this.resistDelta = 0;
                    this.defDelta = 0;
                    this.speedDelta = 0;
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    boolean slotHit = false;
                    // Slots and grid are tested only when no zone was hit.
                    if (keyCode == 0) {
                        final int[] rect = new int[4];
                        // Each slot accepts taps within 30 px of its anchor in both directions.
                        // Tapping the slot already selected in state 0 becomes confirm (53); any
                        // other slot is only selected, which also moves focus to state 0 and
                        // rebuilds the list.
                        for (int k = 0; k < 9; ++k) {
                            final short[] anchorAt = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, k + 3);
                            rect[0] = anchorAt[0] - 30;
                            rect[1] = anchorAt[1] - 30;
                            rect[2] = anchorAt[0] + 30;
                            rect[3] = anchorAt[1] + 30;
                            if (GameScreen.pointInRect(rect, x, y)) {
                                keyCode = (k == this.hp && this.state == 0) ? 53 : keyCode;
                                this.state = 0;
                                this.hp = (short)k;
                                this.selected = 0;
                                this.buildList(2, this.hp);
                                this.count = this.paddedListSize(0);
                                slotHit = true;
                            }
                        }
                        if (!slotHit) {
                            final short[] anchorAt2 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 53);
                            // Zones for the two refine buttons return 55 and 57, the same codes as
                            // the refine keys; zones at the top and bottom of the scrollbar return
                            // 50 and 56, the page keys.
                            this.game.setHitZone(2, anchorAt2[0] - 78, anchorAt2[1] - 40, 156, 80, 55);
                            final short[] anchorAt3 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 54);
                            this.game.setHitZone(3, anchorAt3[0] - 78, anchorAt3[1] - 40, 156, 80, 57);
                            final short[] anchorAt4 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 16);
                            this.game.setHitZone(4, anchorAt4[0] - 17, anchorAt4[1] - 166, 40, 40, 50);
                            this.game.setHitZone(5, anchorAt4[0] - 17, anchorAt4[1] - 30, 40, 40, 56);
                            final short[] anchorAt5 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 15);
                            keyCode = this.game.hitTestOption(x, y);
                            if (keyCode == 0) {
                                final byte columns = this.params[0];
                                // Same rounded-up row count as draw uses, so the touch grid
                                // matches what is on screen.
                                int rows = (this.count % columns + (columns - 1)) / columns + this.count / columns;
                                if (rows > this.params[1]) {
                                    rows = this.params[1];
                                }
                                final int pageStart = this.selected / (rows * columns) * (rows * columns);
                                final int cell = this.game.findHitIndex(x, y, rows, columns, anchorAt5[0] + 15, anchorAt5[1] - 5, this.params[2], this.params[2]);
                                // Taps on cells past count are ignored. Tapping the cell already
                                // selected in state 1 becomes confirm (53).
                                if (cell != -1 && cell + pageStart < this.count) {
                                    if (cell + pageStart == this.selected && this.state == 1) {
                                        keyCode = 53;
                                    }
                                    this.selected = (short)(cell + pageStart);
                                    this.state = 1;
                                    // inputLocked is set first so handleDrag runs at least once
                                    // with the tap's keyCode; the loop ends only after
                                    // GameScreen.inputLocked is false again.
                                    GameScreen.inputLocked = true;
                                    // handleDrag is called repeatedly until it clears
                                    // repeatPending. Scroll is reset on every pass.
                                    while (GameScreen.inputLocked) {
                                        this.scrollPixel = 0;
                                        this.scrollTick = 0;
                                        this.handleDrag(keyCode);
                                    }
                                }
                            }
                        }
                    }
                }
                else if (this.phase == 1) {
                    // Phase 1 leaves the mapping of the touch to a key code to handleDialogTouch.
                    keyCode = this.handleDialogTouch(x, y);
                }
                else if (this.phase == 2) {
                    this.game.clearHitZones();
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
                    // The left and right halves of the detail frame return 50 and 56, which scroll
                    // the text; the lower-right corner returns -7 to go back.
                    this.game.setHitZone(1, (GameScreen.screenWidth >> 1) - 140, GameScreen.screenHeight / 2 - 150, 140, 300, 50);
                    this.game.setHitZone(2, GameScreen.screenWidth >> 1, GameScreen.screenHeight / 2 - 150, 140, 300, 56);
                    keyCode = this.game.hitTestOption(x, y);
                }
                else if (this.phase == 3) {
                    this.game.clearHitZones();
                    final byte sockets = this.getSocketCount((this.state == 1) ? this.entries[this.selected][0] : (this.owner.player.stats[this.hp + 15] - 1));
                    final short left = (short)(GameScreen.screenWidth / 2 - 140 + 30 - 30);
                    final short top = (short)(GameScreen.screenHeight / 2 - 150 + 35 - 30);
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -6);
                    this.game.setHitZone(1, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
                    keyCode = this.game.hitTestOption(x, y);
                    // Socket rows are 60 px tall, starting 30 px above the first icon. Tapping the
                    // socket already selected becomes confirm; any other row only moves cooldown.
                    final int socket = this.game.findHitIndex(x, y, sockets, 1, left, top, 280, 60);
                    if (socket != -1) {
                        keyCode = (socket == this.cooldown) ? 53 : keyCode;
                        this.cooldown = (short)socket;
                    }
                }
                else if (this.phase == 4) {
                    this.game.clearHitZones();
                    final short left = (short)(GameScreen.screenWidth / 2 - 140 + 30 - 30);
                    final short top = (short)(GameScreen.screenHeight / 2 - 90 + 35 - 30);
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 90 - 75, 75, 75, -6);
                    this.game.setHitZone(1, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 90 - 75, 75, 75, -7);
                    // Zone 2 covers the enchant row and returns -5, which the switch treats as
                    // confirm.
                    this.game.setHitZone(2, left, top, 280, 60, -5);
                    keyCode = this.game.hitTestOption(x, y);
                }
                else if (this.phase == 5 || this.phase == 6 || this.phase == 7) {
                    // All three material lists share this layout: back and confirm corners, plus
                    // halves that move the selection.
                    this.game.clearHitZones();
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -6);
                    this.game.setHitZone(1, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
                    this.game.setHitZone(2, (GameScreen.screenWidth >> 1) - 140, GameScreen.screenHeight / 2 - 150, 140, 300, 50);
                    this.game.setHitZone(3, GameScreen.screenWidth >> 1, GameScreen.screenHeight / 2 - 150, 140, 300, 56);
                    keyCode = this.game.hitTestOption(x, y);
                }
            }
        }
        switch (keyCode) {
            // Back: in mode 1 with no pop-up open, it returns to mode 0 and resets the selection,
            // grid and count to their starting values.
            case -7:
                this.hpDelta = 0;
                this.atkDelta = 0;
                this.magicDelta = 0;
                this.evadeDelta = 0;
                this.critDelta = 0;
                this.luckDelta = 0;
                this.hitDelta = 0;
                this.agiDelta = 0;
                this.resistDelta = 0;
                this.defDelta = 0;
                this.speedDelta = 0;
                if (this.mode == 1 && this.phase == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    this.mode = 0;
                    this.cooldown = 0;
                    this.targetIndex = 0;
                    this.selected = 0;
                    this.hp = 0;
                    this.state = 0;
                    this.entries = null;
                    this.count = (short)(this.params[0] * this.params[1]);
                }
                else {
                    switch (this.phase) {
                        // Back in mode 0 closes the menu and returns at once, so the cursor and
                        // dirty flag at the end of this method are not set.
                        case 0:
                            this.owner.menuOpen = false;
                            this.selected = 0;
                            this.hp = 0;
                            this.exitMenu();
                            return;
                        case 1:
                            this.targetIndex = 0;
                            this.clearFlags();
                            this.phase = 0;
                            break;
                        case 2:
                            this.phase = 0;
                            break;
                        case 3:
                            this.cooldown = 0;
                            this.phase = 0;
                            break;
                        case 4:
                            this.phase = 0;
                            break;
                        // Back from the material lists returns to the screen that opened them:
                        // phase 5 to the socket list (3), phase 6 to the enchant view (4), phase 7
                        // to the grid (0).
                        case 5:
                            this.targetIndex = 0;
                            this.phase = 3;
                            break;
                        case 6:
                            this.targetIndex = 0;
                            this.phase = 4;
                            break;
                        case 7:
                            this.targetIndex = 0;
                            this.phase = 0;
                            break;
                        default:
                            break;
                    }
                }
                this.game.resetInput();
                break;
            case -6:
            case -5:
            case 53:
                this.hpDelta = 0;
                this.atkDelta = 0;
                this.magicDelta = 0;
                this.evadeDelta = 0;
                this.critDelta = 0;
                this.luckDelta = 0;
                this.hitDelta = 0;
                this.agiDelta = 0;
                this.resistDelta = 0;
                this.defDelta = 0;
                this.speedDelta = 0;
                // Confirm in mode 0 enters mode 1 and builds the list for slot hp.
                if (this.mode == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    this.mode = 1;
                    this.buildList(2, this.hp);
                    this.count = this.paddedListSize(0);
                }
                else if (this.phase == 0) {
                    // State 0 opens the action menu only for occupied slots 0 to 7; slot 8 has
                    // none.
                    if (this.state == 0 && this.hp <= 7 && this.owner.player.stats[this.hp + 15] > 0) {
                        this.buildActionMenu(this.hp);
                        this.phase = 1;
                    }
                    if (this.state == 1 && this.entries != null && this.selected < this.entries.length) {
                        this.buildActionMenu(this.selected);
                        this.phase = 1;
                    }
                }
                else if (this.phase == 1) {
                    // Runs the action chosen in the menu; the values are the flag indexes set by
                    // buildActionMenu.
                    switch (this.slots[this.targetIndex]) {
                        case 0:
                            // Equip runs only if the class and level checks pass; otherwise a
                            // notice names the check that failed and nothing changes.
                            if (this.isUsableByClass(this.entries[this.selected][0]) && this.meetsLevel(this.entries[this.selected][0])) {
                                final String[] equipName = { "" };
                                this.game.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 0, equipName);
                                equipName[0] = this.owner.screen.splitLines(equipName[0], '/')[0];
                                if (this.entries[this.selected][9] > 0) {
                                    equipName[0] = "\u5353\u8d8a\u7684" + equipName[0];
                                }
                                // Type 1 goes into slot 0. Set bonuses of the old item are removed
                                // before the swap and those of the new item are added after it;
                                // the -1 turns the stored equipped id into its data row.
                                if (this.entries[this.selected][3] == 1) {
                                    this.applySetBonuses(this.owner.player.skillTable[0][0] - 1, -1);
                                    this.game.swapTile(0, this.owner.screen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                    this.changeEquipment(this.owner.player.skillTable[0], 1, 0, false);
                                    this.changeEquipment(this.entries[this.selected], 0, 0, false);
                                    this.applySetBonuses(this.owner.player.skillTable[0][0] - 1, 1);
                                }
                                else {
                                    // Other types go into slot type - 1. Types 2 and 3 also update
                                    // appearance tiles from column 15 of the item's row; type 3
                                    // updates three tiles.
                                    this.applySetBonuses(this.owner.player.skillTable[this.entries[this.selected][3] - 1][0] - 1, -1);
                                    if (this.entries[this.selected][3] == 2) {
                                        this.game.swapTile(1, this.owner.screen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                    }
                                    if (this.entries[this.selected][3] == 3) {
                                        this.game.swapTile(2, this.owner.screen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                        this.game.swapTile(3, this.owner.screen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                        this.game.swapTile(4, this.owner.screen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                    }
                                    this.changeEquipment(this.owner.player.skillTable[this.entries[this.selected][3] - 1], 1, this.entries[this.selected][3] - 1, false);
                                    // The bag entry's id is copied before changeEquipment runs, so
                                    // applySetBonuses receives the new item's row. That row is
                                    // passed without -1 because bag ids are already data rows.
                                    final short[] newItem = { this.entries[this.selected][0], this.entries[this.selected][1], this.entries[this.selected][2], this.entries[this.selected][3] };
                                    this.changeEquipment(this.entries[this.selected], 0, this.entries[this.selected][3] - 1, false);
                                    this.applySetBonuses(newItem[0], 1);
                                }
                                Dialog2.getInstance(this.owner).showNotice(this.owner.texts[102] + equipName[0], null, 2);
                            }
                            else if (!this.isUsableByClass(this.entries[this.selected][0])) {
                                Dialog2.getInstance(this.owner).showNotice("\u5f53\u524d\u804c\u4e1a\u4e0d\u53ef\u88c5\u5907", null, 2);
                            }
                            else if (!this.meetsLevel(this.entries[this.selected][0])) {
                                Dialog2.getInstance(this.owner).showNotice("\u7b49\u7ea7\u4e0d\u591f\u4e0d\u53ef\u88c5\u5907", null, 2);
                            }
                            // Whatever the result, equip returns to the grid and clears the flags
                            // so the next menu starts empty.
                            this.scrollPixel = 0;
                            this.scrollTick = 0;
                            this.phase = 0;
                            this.targetIndex = 0;
                            this.clearFlags();
                            break;
                        case 2:
                            // The stack is lowered by one only when useItem returns true; the list
                            // is rebuilt either way.
                            if (this.owner.player.useItem(this.entries[this.selected][0], false)) {
                                this.updateItemCount(this.entries[this.selected][0], this.entries[this.selected][3], -1, this.entries[this.selected][1], 0, 0, 0, 0, 0, 0);
                            }
                            this.buildList(2, this.hp);
                            this.phase = 0;
                            this.targetIndex = 0;
                            this.clearFlags();
                            break;
                        case 4:
                            // A refine level of 9 blocks this action with a notice and keeps the
                            // menu open, flags included.
                            if (((this.state == 0) ? this.owner.player.skillTable[this.hp][8] : this.entries[this.selected][8]) == 9) {
                                Dialog2.getInstance(this.owner).showNotice("\u7cbe\u70bc\u5df2\u8fbe\u6700\u9ad8\u7ea7", null, 2);
                                break;
                            }
                            this.scrollOffset = 0;
                            this.owner.player.slotCount = this.collectRefineItems();
                            this.phase = 7;
                            this.targetIndex = 0;
                            this.clearFlags();
                            break;
                        case 5:
                            this.phase = 3;
                            this.targetIndex = 0;
                            this.clearFlags();
                            break;
                        case 6:
                            this.phase = 4;
                            this.targetIndex = 0;
                            this.clearFlags();
                            break;
                        case 10:
                            this.scrollOffset = 0;
                            this.phase = 2;
                            this.targetIndex = 0;
                            this.clearFlags();
                            break;
                        case 11:
                            // Discard asks for confirmation first. On yes it passes the whole
                            // count as a negative change, together with columns 4 to 9, so the
                            // entire stack goes. On no the menu stays open.
                            if (Dialog2.getInstance(this.owner).showPrompt(this.owner.texts[91], 0)) {
                                this.updateItemCount(this.entries[this.selected][0], this.entries[this.selected][3], -this.entries[this.selected][2], this.entries[this.selected][1], this.entries[this.selected][4], this.entries[this.selected][5], this.entries[this.selected][6], this.entries[this.selected][7], this.entries[this.selected][8], this.entries[this.selected][9]);
                                this.buildList(2, this.hp);
                                this.phase = 0;
                                this.targetIndex = 0;
                                this.clearFlags();
                            }
                            break;
                        default:
                            break;
                    }
                    this.hpDelta = 0;
                    this.atkDelta = 0;
                    this.magicDelta = 0;
                    this.evadeDelta = 0;
                    this.critDelta = 0;
                    this.luckDelta = 0;
                    this.hitDelta = 0;
                    this.agiDelta = 0;
                    this.resistDelta = 0;
                    this.defDelta = 0;
                    this.speedDelta = 0;
                }
                else if (this.phase == 3) {
                    // Confirming in the socket list builds spareInventory from type-11 rows, [id,
                    // count, ownedItems index], then opens phase 5 even when nothing was found;
                    // phase 5 then shows its empty notice.
                    this.scrollOffset = 0;
                    this.owner.player.spareCount = this.countUpgradeItems();
                    if (this.owner.player.spareCount > 0) {
                        this.owner.player.spareInventory = new short[this.owner.player.spareCount][3];
                        short row = 0;
                        for (int i = 0; i < this.ownedItems.length; ++i) {
                            if (this.ownedItems[i][3] == 11) {
                                this.owner.player.spareInventory[row][0] = this.ownedItems[i][0];
                                this.owner.player.spareInventory[row][1] = this.ownedItems[i][2];
                                this.owner.player.spareInventory[row][2] = (short)i;
                                ++row;
                            }
                        }
                    }
                    this.phase = 5;
                }
                else if (this.phase == 4) {
                    // Same for the enchant view: recordTable is built from type-12 rows before
                    // phase 6 opens.
                    this.scrollOffset = 0;
                    this.owner.player.recordCount = this.countEnchantItems();
                    if (this.owner.player.recordCount > 0) {
                        this.owner.player.recordTable = new short[this.owner.player.recordCount][3];
                        short row = 0;
                        for (int i = 0; i < this.ownedItems.length; ++i) {
                            if (this.ownedItems[i][3] == 12) {
                                this.owner.player.recordTable[row][0] = this.ownedItems[i][0];
                                this.owner.player.recordTable[row][1] = this.ownedItems[i][2];
                                this.owner.player.recordTable[row][2] = (short)i;
                                ++row;
                            }
                        }
                    }
                    this.phase = 6;
                }
                else if (this.phase == 5) {
                    if (this.owner.player.spareCount > 0) {
                        // The gem id put into the socket is column 2 of the chosen material's
                        // dataSet1 row, and setSocketItem uses the socket numbered cooldown.
                        this.setSocketItem(this.selected, this.game.getOptionValue(this.game.dataSet1, this.owner.player.spareInventory[this.targetIndex][0], 2, null));
                        this.cooldown = 0;
                        this.targetIndex = 0;
                        this.phase = 0;
                    }
                }
                else if (this.phase == 6 && this.owner.player.recordCount > 0) {
                    // The enchant id is column 2 of the chosen material's row; targetIndex is
                    // cleared only after applyEnchantment has used it.
                    this.applyEnchantment(this.selected, this.game.getOptionValue(this.game.dataSet1, this.owner.player.recordTable[this.targetIndex][0], 2, null));
                    this.targetIndex = 0;
                    this.phase = 0;
                }
                this.game.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                this.hpDelta = 0;
                this.atkDelta = 0;
                this.magicDelta = 0;
                this.evadeDelta = 0;
                this.critDelta = 0;
                this.luckDelta = 0;
                this.hitDelta = 0;
                this.agiDelta = 0;
                this.resistDelta = 0;
                this.defDelta = 0;
                this.speedDelta = 0;
                if (this.mode == 0) {
                    // In mode 0 the left/right codes switch characters, and -2 or 56 enters mode 1
                    // like confirm.
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        this.switchCharacter(keyCode, this.cursor);
                    }
                    if (keyCode == -2 || keyCode == 56) {
                        this.scrollPixel = 0;
                        this.scrollTick = 0;
                        this.mode = 1;
                        this.buildList(2, this.hp);
                        this.count = this.paddedListSize(0);
                    }
                }
                else if (this.phase == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    if (this.state == 1) {
                        // Grid movement uses the rounded-up row count so clampPos keeps selected
                        // between 0 and count - 1.
                        final int rows = this.count / this.params[0] + (this.count % this.params[0] + (this.params[0] - 1)) / this.params[0];
                        this.selected = (short)this.clampPos(this.selected, rows, this.params[0], this.count - 1, keyCode);
                    }
                }
                else if (this.phase == 1) {
                    this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.slots.length, keyCode, 2);
                }
                else if (this.phase == 2) {
                    final int visibleLines = 290 / this.game.rowHeight;
                    if (this.lines.length > visibleLines) {
                        // Scroll positions run from 0 to lines.length - visibleLines, and only
                        // when the text is longer than the frame.
                        this.scrollOffset = GameScreen.moveCursor(this.scrollOffset, this.lines.length - visibleLines + 1, keyCode, 2);
                    }
                }
                else if (this.phase == 3) {
                    final byte sockets = this.getSocketCount((this.state == 1) ? this.entries[this.selected][0] : (this.owner.player.stats[this.hp + 15] - 1));
                    this.cooldown = (byte)GameScreen.moveCursor(this.cooldown, sockets, keyCode, 2);
                }
                else if (this.phase == 5) {
                    if (this.owner.player.spareCount > 0) {
                        this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.owner.player.spareCount, keyCode, 2);
                        // Keeps the chosen row as the fourth of the four visible rows: targetIndex
                        // 4 gives scrollOffset 1, showing rows 1 to 4.
                        if (this.targetIndex > 2) {
                            this.scrollOffset = (short)(this.targetIndex - 3);
                        }
                    }
                }
                else if (this.phase == 6) {
                    if (this.owner.player.recordCount > 0) {
                        this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.owner.player.recordCount, keyCode, 2);
                        if (this.targetIndex > 2) {
                            this.scrollOffset = (short)(this.targetIndex - 3);
                        }
                    }
                }
                else if (this.phase == 7 && this.owner.player.slotCount > 0) {
                    this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.owner.player.slotCount, keyCode, 2);
                }
                this.game.resetInput();
                break;
            case 48:
                this.hpDelta = 0;
                this.atkDelta = 0;
                this.magicDelta = 0;
                this.evadeDelta = 0;
                this.critDelta = 0;
                this.luckDelta = 0;
                this.hitDelta = 0;
                this.agiDelta = 0;
                this.resistDelta = 0;
                this.defDelta = 0;
                this.speedDelta = 0;
                // Key 48 moves focus from the slots to the grid, starting at cell 0; it does
                // nothing when the grid already has focus.
                if (this.mode != 0 && this.phase == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    if (this.state == 0) {
                        this.state = 1;
                        this.selected = 0;
                    }
                }
                this.game.resetInput();
                break;
            case 49:
                this.hpDelta = 0;
                this.atkDelta = 0;
                this.magicDelta = 0;
                this.evadeDelta = 0;
                this.critDelta = 0;
                this.luckDelta = 0;
                this.hitDelta = 0;
                this.agiDelta = 0;
                this.resistDelta = 0;
                this.defDelta = 0;
                this.speedDelta = 0;
                if (this.mode == 1 && this.phase == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    // Key 49 steps to the previous slot, wrapping from 0 to 8, and rebuilds the
                    // list for it. resetInput runs only inside this branch.
                    if (this.hp == 0) {
                        this.hp = 8;
                    }
                    else {
                        --this.hp;
                    }
                    this.buildList(2, this.hp);
                    this.count = this.paddedListSize(0);
                    this.selected = 0;
                    this.game.resetInput();
                }
                break;
            case 51:
                this.hpDelta = 0;
                this.atkDelta = 0;
                this.magicDelta = 0;
                this.evadeDelta = 0;
                this.critDelta = 0;
                this.luckDelta = 0;
                this.hitDelta = 0;
                this.agiDelta = 0;
                this.resistDelta = 0;
                this.defDelta = 0;
                this.speedDelta = 0;
                if (this.mode == 1 && this.phase == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    // Key 51 steps to the next slot, wrapping from 8 to 0.
                    if (this.hp == 8) {
                        this.hp = 0;
                    }
                    else {
                        ++this.hp;
                    }
                    this.buildList(2, this.hp);
                    this.count = this.paddedListSize(0);
                    this.selected = 0;
                    this.game.resetInput();
                }
                break;
            case 55:
                // Refining with the first currency uses the same conditions that make draw show
                // the prices. pay is first called with false; only if that returns true is it
                // called with true and the refine run.
                if (this.phase == 0 && ((this.state == 0 && this.hp < 5 && this.owner.player.stats[this.hp + 15] > 0) || (this.state == 1 && this.entries != null && this.selected < this.entries.length && this.entries[this.selected][3] < 6))) {
                    final int price = this.game.getOptionValue(this.game.dataSet0, (this.state == 0) ? (this.owner.player.stats[this.hp + 15] - 1) : this.entries[this.selected][0], 23, null);
                    if (this.owner.pay(0, 2, false, price)) {
                        this.owner.pay(0, 2, true, price);
                        // chanceFactor 1 makes the chance 1/(level + 1). In state 0 refineItem
                        // works on slot hp and does not use the entry index.
                        this.refineItem(this.selected, 1);
                        this.game.advanceChapter();
                    }
                    else {
                        Dialog2.getInstance(this.owner).showNotice("\u91d1\u94b1\u4e0d\u8db3", null, 2);
                    }
                    this.game.resetInput();
                }
                break;
            case 57:
                if (this.phase == 0 && ((this.state == 0 && this.hp < 5 && this.owner.player.stats[this.hp + 15] > 0) || (this.state == 1 && this.entries != null && this.selected < this.entries.length && this.entries[this.selected][3] < 6))) {
                    final int price = this.game.getOptionValue(this.game.dataSet0, (this.state == 0) ? (this.owner.player.stats[this.hp + 15] - 1) : this.entries[this.selected][0], 23, null);
                    if (this.owner.pay(1, 2, false, price)) {
                        this.owner.pay(1, 2, true, price);
                        // The second currency passes chanceFactor 4, four times the first
                        // currency's chance, with certain success up to level 3.
                        this.refineItem(this.selected, 4);
                        this.game.advanceChapter();
                    }
                    else {
                        Dialog2.getInstance(this.owner).showNotice("\u94bb\u77f3\u4e0d\u8db3", null, 2);
                    }
                    this.game.resetInput();
                }
                break;
            default:
                break;
        }
        // Every input that reaches here marks the screen for redraw; draw clears the flag again.
        this.cursor = 1;
        this.owner.dirtyFlags |= 1;
    }
}
