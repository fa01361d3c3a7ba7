/*
 * Runs a shop and pet-challenge screen whose behaviour depends on state: 0 and 1 are small option
 * menus, 2 to 4 share one item grid for buying, selling and listing, 5 is a priced challenge list
 * and 6 replays a battle that has already been fought. The constructor takes the starting state
 * from owner.menuMode and, for state 5, parses the challenge records once into names and prices.
 * handleInput first turns a packed touch into a key code through hit zones, then applies that key
 * to the current state and phase, and draw renders the result. A challenge is fought to its end
 * inside a single handleInput call, which writes every blow to owner.battleLog, and draw then
 * reveals that log a little at a time. Phases 1 and 2 are the buy and sell quantity dialogs, where
 * cooldown holds the chosen quantity minus one and maxQuantity bounds it.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.util.Vector;

public final class BattleScreen extends BattleMenu {

    // ---- General state ----
    short scrollOffset = 0;
    /**
     * scrollOffset is the number of pixels subtracted from the description text's y position, and
     * scrollTimer paces it, growing by 3 each frame in draw. Both go back to 0 when the selection
     * changes or an item is sold, so a new description starts at its top.
     */
    short scrollTimer = 0;
    /**
     * Number of description rows that fit the text box. Every draw in states 2 and 3 recomputes
     * it, and the auto-scroll only runs while descriptionLines has more rows than this.
     */
    int rowsPerPage = 0;
    /**
     * Wrapped lines of the selected item's price, description and extra text, rebuilt by draw on
     * each frame.
     */
    String[] descriptionLines = {""};

    // ---- Battle sandbox fields ----
    int enemyHp;    // enemy HP
    /**
     * The enemy fields are loaded from fields 2 to 8 of the chosen challenge record when it is
     * paid for. maxHp keeps the starting HP so that the battle view can scale the enemy's bar to
     * 55 pixels.
     */
    int maxHp;      // enemy max HP
    int attack;
    int defense;
    int enemySpeed;
    int magic;
    int resistance;
    int luck;
    int petHp;
    int petMaxHp;
    int petAttack;
    int petDefense;
    /**
     * Turn order in battleLoop compares this value, taken from owner.pet.stats[8], with
     * enemySpeed. petSpeed below is a separate value that comes from owner.getStat(3, ...).
     */
    int petSpeedStat;
    int petSpeed;
    int petMagic;
    /**
     * Bits 1, 2, 4 and 8 mark which of player skill slots 10 to 13 have a positive second column.
     * The mask is built when a challenge starts.
     */
    int petBuffFlags;
    /**
     * hasRevived and battleOver are both reset to false each time a challenge starts.
     */
    boolean hasRevived;
    boolean battleOver;
    /**
     * Upper bound passed to moveCursor for the quantity cursor. When buying it is 99 minus the
     * held count; when selling it is the held count itself.
     */
    byte maxQuantity;

    // Set once the battle log has been shown to its end.
    boolean listOverflow = false;

    // Challenge data rows and their parsed names and prices.
    String[] petRecords;
    /**
     * Parallel to petRecords: itemNames[i] is field 0 of record i, and itemPrices[i] is its field
     * 1 parsed as an int and narrowed to short, so a price above 32767 wraps.
     */
    String[] itemNames;
    short[] itemPrices;
    // ---- Summary / tab info ----
    String[] hintLines = {""};


    // ---- Constructor: set up grid metrics and initial data ----
    public BattleScreen(GameState2 init) {
        super(init);
        game = init.screen; // main screen reference

        // Grid cell size, visible rows and columns
        params[2] = 55;
        // params[2] is the cell pitch in pixels, params[1] the most rows shown on one page and
        // params[0] the number of columns, so one grid page holds up to 25 entries. Both draw and
        // handleInput read these values.
        params[1] = 5;
        params[0] = 5;

        // Determine current state and pre-load the challenge list if needed
        if ((state = owner.menuMode) == 5) { // 5 == challenge selection list
            // Records come from game.strings[13], one per line. Each is a '|' separated row read
            // here as: field 0 name, 1 price, 2 to 8 enemy stats, 9 reward kind, 10 reward
            // argument. For example, a record starting "X|300|" yields the name X and the price
            // 300.
            petRecords = GameScreen.splitLines(game.strings[13], '\n');

            itemNames = new String[petRecords.length];
            itemPrices = new short[petRecords.length];
            for (int i = 0; i < petRecords.length; i++) {
                itemNames[i] = GameScreen.splitLines(petRecords[i], '|')[0];
                itemPrices[i] = (short) Integer.parseInt(GameScreen.splitLines(petRecords[i], '|')[1]);
            }
            // Only state 5 uses the parsed list; in every other state petRecords, itemNames and
            // itemPrices keep their default null.
            return;
        }
    }

    // Repeats until the battle has a result.
    private void battleLoop() {
        // Each pass of this empty-bodied loop is one round. The faster side strikes first, with
        // ties going to the enemy, and strikes a second time when its speed is more than double
        // the other's; the slower side then strikes once. Every strike returns the battle result,
        // and any non-zero result stops the chain through short-circuiting, so no blow lands after
        // a death. Example: enemySpeed 25 against petSpeedStat 10 gives two enemy strikes and then
        // one pet strike per round, while 20 against 10 gives only one enemy strike.
        while (checkBattleResult() == 0 &&
                (enemySpeed >= petSpeedStat
                        ? enemyStrike() <= 0 &&
                        (enemySpeed <= petSpeedStat * 2 || enemyStrike() <= 0) &&
                        petStrike() <= 0
                        : petStrike() <= 0 &&
                        (petSpeedStat <= enemySpeed * 2 || petStrike() <= 0) &&
                        enemyStrike() <= 0)) {
        }
    }

    // The pet hits the enemy: its attack less the enemy's defense, at least 1. Logs the blow with
    // both HP values and returns the battle result after it.
    private int petStrike() {
        // Example: petAttack 12 against defense 15 gives -3, which is raised to 1. Since every
        // strike removes at least 1 HP, the battle loop cannot stall.
        int damage = petAttack - defense;
        if (damage < 1) {
            damage = 1;
        }
        // HP is floored at 0 instead of going negative, so the HP passed to queueMessage with each
        // message is never below 0.
        enemyHp = enemyHp > damage ? enemyHp - damage : 0;
        queueMessage("宠物攻击，造成" + damage + "点伤害", petHp, enemyHp);
        return checkBattleResult();
    }

    // The enemy hits the pet: its attack less the pet's defense, at least 1.
    private int enemyStrike() {
        // Mirrors petStrike with the roles swapped; for example, attack 20 against petDefense 8
        // takes 12 HP. The logged HP pair is always pet first, enemy second.
        int damage = attack - petDefense;
        if (damage < 1) {
            damage = 1;
        }
        petHp = petHp > damage ? petHp - damage : 0;
        queueMessage("怪物攻击，造成" + damage + "点伤害", petHp, enemyHp);
        return checkBattleResult();
    }

    // 1: pet lost, 2: enemy lost, 0: undecided
    private int checkBattleResult() {
        // Pet death is checked first, so if both HP values were 0 the pet loses. Callers treat 1
        // as failure and any other value as success.
        return petHp <= 0 ? 1 : enemyHp <= 0 ? 2 : 0;
    }


    /**
     * Grants the reward of the selected challenge and shows one notice listing what was received.
     * Kinds other than 1..5, and a reward that a full bag refuses, grant nothing and show the
     * plain success notice.
     */
    private void showBattleRewards() {
        // Only one case runs and each adds at most one string, so the notice below shows either
        // one reward or none.
        Vector rewards = new Vector();   // list of received item/gold strings
        String[] out = {""};

        // Reward kind and argument of the selected challenge
        int itemKind = Integer.parseInt(GameScreen.splitLines(petRecords[selected], '|')[9]);
        // Field 9 selects the reward kind handled by the switch, and field 10 is its argument: an
        // item id for kinds 1, 3 and 5, a level code for kind 2 and a base amount of money for
        // kind 4.
        int itemArg = Integer.parseInt(GameScreen.splitLines(petRecords[selected], '|')[10]);
        // count is the stack size used by kinds 2, 3 and 5; kinds 1 and 4 ignore it.
        int count = owner.random(3) + 1;

        switch (itemKind) {
            case 1: { // equipment
                // When giveReward returns false, break skips adding a line, so the notice falls
                // back to the plain success text.
                if (!owner.player.giveReward(itemArg, 0, 1, false)) {
                    break;
                }
                GameScreen.getOptionValue(owner.screen.dataSet0, itemArg, 0, out);
                // Names in the data tables are '/' separated, and the first token is the display
                // name. Every kind uses the same split.
                out[0] = GameScreen.splitLines(out[0], '/')[0];
                rewards.addElement(out[0] + " X1");
                break;
            }

            case 2: { // random entry of the requested category
                Vector candidates = new Vector();

                // Scans rows 0 to dataSet2.size() / 2 - 2 of dataSet2, taking column 4 of each row
                // as its level code.
                for (int k = 0; k <= this.game.dataSet2.size() / 2 - 2; k++) {
                    int level = GameScreen.getOptionValue(this.game.dataSet2, k, 4, null);
                    // A code whose units digit is 0 matches every level in its tens group; any
                    // other code matches only itself. Example: itemArg 30 accepts levels 30 to 39,
                    // while itemArg 32 accepts only 32.
                    if (level / 10 == itemArg / 10) {
                        if (itemArg % 10 == 0) {
                            // same tens-digit group -> candidate
                            candidates.addElement(k + "");
                        } else if (level % 10 == itemArg % 10) {
                            // same units-digit -> candidate
                            candidates.addElement(k + "");
                        }
                    }
                }

                if (candidates.size() > 0) {
                    // The chosen row index travels through the Vector as a string, is parsed back
                    // and is narrowed to byte, so a row past 127 would come back negative.
                    byte pick = (byte) Integer.parseInt(
                            candidates.elementAt((byte) owner.random(candidates.size())).toString());
                    if (!owner.player.giveReward(pick, 5, count, false)) {
                        break;
                    }
                    GameScreen.getOptionValue(owner.screen.dataSet2, pick, 0, out);
                    out[0] = GameScreen.splitLines(out[0], '/')[0];
                    rewards.addElement(out[0] + " X" + count);
                }
                break;
            }

            case 3: { // item
                if (!owner.player.giveReward(itemArg, 6, count, false)) {
                    break;
                }
                GameScreen.getOptionValue(owner.screen.dataSet1, itemArg, 0, out);
                out[0] = GameScreen.splitLines(out[0], '/')[0];
                rewards.addElement(out[0] + " X" + count);
                break;
            }

            case 4: { // money reward adjusted by ±20%
                int roll = owner.random(41) - 20; // range [-20,20]
                // The amount granted and the amount displayed are the same integer expression with
                // its operands swapped. Example: itemArg 500 with roll 15 gives 500 * 15 / 100 +
                // 500 = 575, and roll -20 gives 400.
                owner.player.giveReward(itemArg * roll / 100 + itemArg, 4, 0, false);
                rewards.addElement("金钱" + (roll * itemArg / 100 + itemArg));
                break;
            }

            case 5: { // material
                owner.player.giveReward(itemArg, 7, count, false);
                GameScreen.getOptionValue(owner.screen.dataSet3, itemArg, 0, out);
                out[0] = GameScreen.splitLines(out[0], '/')[0];
                rewards.addElement(out[0] + " X" + count);
                break;
            }
            default:
                break;
        }

        // Show notice with up to 3 reward strings
        if (rewards.size() > 0) {
            // Up to three reward lines are joined with commas after the success prefix; with no
            // reward lines, only the prefix is shown.
            String first = rewards.elementAt(0).toString();
            String second = rewards.size() > 1 ? "," + rewards.elementAt(1).toString() : "";
            String third = rewards.size() > 2 ? "," + rewards.elementAt(2).toString() : "";
            Dialog2.getInstance(owner).showNotice("挑战成功，获得" + first + second + third, null, 2);
        } else {
            Dialog2.getInstance(owner).showNotice("挑战成功", null, 2);
        }
    }

    /**
     * Returns column 2 of row idx, taken from gearInventory when type is 3 and from
     * player.inventory otherwise, narrowed to byte. Callers use it as the count already held. An
     * idx outside the table leaves the result at 0.
     */
    private byte lookupItemCost(int idx, int type) {
        byte cost = 0;

        if (type == 3) { // materials
            for (int k = 0; k < owner.player.gearInventory.length; k++) {
                if (k == idx) cost = (byte) owner.player.gearInventory[k][2];
            }
            return cost;
        }
        // other items
        for (int k = 0; k < owner.player.inventory.length; k++) {
            if (k == idx) cost = (byte) owner.player.inventory[k][2];
        }
        return cost;
    }

    // ---- Read item name string for a given selection index ----
    private String adjustSelection(int idx) {
        // Builds the display name of entry idx, returning "" outside states 2 to 4 or past the end
        // of entries. Column 1 of the entry selects the table: 3 reads dataSet3, 2 dataSet2, 1
        // dataSet1 and 0 dataSet0.
        String[] out = {""};

        // Only valid in shop/bag modes and when index within entries
        if ((state != 2 && state != 3 && state != 4) ||
                entries == null || idx >= entries.length) {
            return out[0];
        }

        // entries[idx][1] denotes the item type
        if (entries[idx][1] == 3) { // material
            GameScreen.getOptionValue(this.game.dataSet3, entries[idx][0], 0, out);
            out[0] = GameScreen.splitLines(out[0], '/')[0]; // first token
        } else if (entries[idx][1] == 2) {
            // Type-2 ids are stored offset by player.regionOffset, so the offset is subtracted
            // before the dataSet2 lookup. draw applies the same shift when it reads the
            // description.
            GameScreen.getOptionValue(this.game.dataSet2, entries[idx][0] - owner.player.regionOffset, 0, out);
            out[0] = GameScreen.splitLines(out[0], '/')[0];
        } else if (entries[idx][1] == 1) {
            GameScreen.getOptionValue(this.game.dataSet1, entries[idx][0], 0, out);
            out[0] = GameScreen.splitLines(out[0], '/')[0];
        } else if (entries[idx][1] == 0) { // equipment
            GameScreen.getOptionValue(this.game.dataSet0, entries[idx][0], 0, out);
            out[0] = GameScreen.splitLines(out[0], '/')[0];
            // Equipment takes prefixes from its own columns: column 9 above 0 adds 卓越的, and column
            // 8 above 0 adds +level in front of that. Example: column 8 = 3 and column 9 = 1 give
            // "+3卓越的" followed by the name.
            if (entries[idx][9] > 0) {
                out[0] = "卓越的" + out[0];
            }
            if (entries[idx][8] > 0) {
                out[0] = "+" + (int) entries[idx][8] + out[0];
            }
        }
        return out[0];
    }

    // ---- Main render routine ----
    @Override
    final void draw(Graphics graphics) {
        // colHi and rowHi stay -1 unless the grid pass finds the selected cell on the current
        // page; they gate the highlight sprite drawn at the end of the grid case.
        byte spacing = params[2];   // grid cell size
        byte columns = params[0];   // columns per row
        int rowHi = -1;             // cursor cell y
        int colHi = -1;             // cursor cell x

        switch (state) {
            case 0:
            case 1: {
                // Option menus: three entries in state 0, two in state 1
                int optionCount;

                if (state == 1) {
                    optionCount = 2;
                } else {
                    optionCount = 3;
                }

                // The frame is 50 pixels tall per option plus one extra row, so 200 for the three
                // options of state 0 and 150 for the two of state 1, centred vertically on the
                // screen.
                short height = (short) ((optionCount + 1) * 50);
                this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - height / 2, 210, height, 32, 32, 5, 3);
                drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + height / 2, 3);

                for (int index = 0; index < optionCount; index++) {
                    // Option sprites start at frame 12, so state 0 shows frames 12 to 14 and state
                    // 1 shows frames 12 and 13.
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - height / 2 + 13 + index * 50, 22, index + 12, null); // option

                    if (index == this.selected) { // cursor marker
                        // For a non-negative timer, timers[0] / 2 % 3 + 1 steps through 1, 2, 3,
                        // advancing every two ticks, which gives the cursor a small bounce.
                        int bounce = owner.timers[0] / 2 % 3 + 1;
                        this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2 + 6 + bounce, bounce + (GameScreen.screenHeight / 2 - height / 2 + index * 50) + 20, 5, 2, null);
                    }
                }
                break;
            }

            case 2:
            case 3:
            case 4: {
                // Buy / sell / list screens share one grid layout
                drawCharacterPanel(graphics, cursor, 0);
                // The grid area is read from the layout as two corner points: index 2 is the
                // top-left and index 3 the bottom-right.
                short[] gridBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                short gridLeft = gridBounds[0];
                short gridTop = gridBounds[1];

                short[] gridEnd = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
                // rows is the ceiling of count / columns, then clamped to 1..params[1]. Example:
                // count 12 with 5 columns gives 2 + (2 + 4) / 5 = 3 rows. A count of 0 still
                // yields one row, so the page arithmetic never divides by zero.
                int rows = count / columns + (count % columns + (columns - 1)) / columns;
                // The margins centre the cells in the area: the width minus the spans between
                // columns minus one 16-pixel cell, halved. Example: a 300-pixel area with 5
                // columns at a 55 pitch gives (300 - 220 - 16) / 2 = 32. The vertical margin is
                // raised by a further 10 pixels.
                int marginX = (gridEnd[0] - gridLeft - (columns - 1) * spacing - 16) / 2;
                int marginY = (gridEnd[1] - gridTop - (params[1] - 1) * spacing - 16) / 2 - 10;

                if (rows > params[1]) {
                    rows = params[1];
                }

                if (rows < 1) {
                    rows = 1;
                }
                // First index of the current page
                int pageStart = (selected / (rows * columns)) * (rows * columns);
                // pageStart, just above, rounds selected down to a page boundary. With 25 cells
                // per page, selected 27 puts the page start at 25, so the page only changes when
                // the cursor crosses a boundary.
                int index = 0;
                int row = 0;
                rowHi = -1;
                colHi = -1;
                int y = marginY + gridTop;

                // Grid loop
                while (row < rows) {
                    for (int col = 0; col < columns; col++) {
                        // A slot at or past count ends the row, and the check after the inner loop
                        // then ends the whole grid.
                        index = row * columns + col + pageStart;
                        int x = col * spacing + gridLeft + marginX;
                        if (index >= count) {
                            break; // end of visible entries
                        }
                        // Background slot
                        this.game.drawVectorSprite(graphics, this.game.iconSet, x + 8, y + 8, 4, 4, null);

                        if (entries != null && index < entries.length) {
                            // Column 10 of an entry is its icon frame. A slot that is within count
                            // but past the end of entries shows only its empty background.
                            this.game.drawVectorSprite(graphics, GameScreen.itemSet, x + 1, y + 1, 9, entries[index][10], null);

                            // Entries whose column 3 is below 9 are single items. Those the
                            // player's class cannot use get overlay frame 9 drawn on top.
                            if (entries[index][3] < 9 && !isUsableByClass(entries[index][0])) {
                                this.game.drawVectorSprite(graphics, this.game.iconSet, x + 8, y + 8, 4, 9, null);
                            }

                            // Stack counts in the sell view
                            if (state == 3) {
                                // Two-digit stack counts are shifted 8 pixels left so that they
                                // stay inside the slot.
                                if (entries[index][2] > 9) {
                                    owner.screen.drawTextSprites(graphics, x + 21 - 8, y + 17, "" + (int) entries[index][2], null, 21, 8);
                                } else {
                                    owner.screen.drawTextSprites(graphics, x + 21, y + 17, "" + (int) entries[index][2], null, 21, 8);
                                }
                            }
                        }

                        // Cursor
                        if (index == this.selected) {
                            colHi = x + 8;
                            rowHi = y + 8;
                        }
                    }

                    if (index >= count) {
                        break;
                    }
                    row++;
                    y += spacing;
                }
                // Page indicators
                if (selected >= rows * columns) {
                    // The up arrow appears once selected is past the first page, and the down
                    // arrow while selected is before the start of the last page. Example: count 30
                    // with 25 cells per page puts the last page at 29 / 25 * 25 = 25, so selected
                    // 10 shows only the down arrow.
                    this.game.drawVectorSprite(graphics, this.game.iconSet, gridEnd[0] + 11, gridTop + 13, 4, 2, null);
                }
                if (selected < (count - 1) / (rows * columns) * (rows * columns)) {
                    this.game.drawVectorSprite(graphics, this.game.iconSet, gridEnd[0] + 11, gridTop + 264, 4, 3, null);
                }

                // Money indicator
                if (state == 2 || state == 3 || state == 4) {
                    // Gold is shown under the grid in all three grid states. The buy state also
                    // draws a blinking sprite and the discount card sprites near the spot where
                    // handleInput places its key-48 zone.
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, gridLeft + 11, gridEnd[1] - 20, 9, 64, null);
                    owner.screen.drawTextSprites(graphics, gridLeft + 30, gridEnd[1] - 17, String.valueOf(owner.player.gold), null, 14, 10);

                    if (state == 2) {
                        // blink steps through 15 frames, one every two ticks, added to base frame
                        // 33.
                        int blink = owner.timers[0] / 2 % 15;
                        this.game.drawVectorSprite(graphics, GameScreen.itemSet, gridLeft + 201, gridEnd[1] - 22, blink + 33, -1, null);
                        this.game.drawVectorSprite(graphics, GameScreen.itemSet, gridLeft + 218, gridEnd[1] - 20, 16, 22, null);
                        this.game.drawVectorSprite(graphics, GameScreen.itemSet, gridLeft + 218, gridEnd[1] - 20, 16, 26, null);
                    }
                }

                // Title and description areas
                short[] titleBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 6);
                // The title box comes from layout points 6 and 7 and the description box from
                // points 4 and 5. The name is centred between titleLeft and titleRight.
                short titleLeft = titleBounds[0];
                short titleTop = titleBounds[1];
                short[] titleEnd = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 7);
                short titleRight = titleEnd[0];
                short textTop = titleEnd[1];
                short[] descBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4);
                short descLeft = descBounds[0];
                short descTop = descBounds[1];
                short[] descEnd = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);

                // Title colored by quality if selection valid
                if (entries != null && selected < entries.length) {
                    String name = this.adjustSelection(this.selected);
                    int quality = 0;
                    // Quality comes from column 13 for equipment and items and from column 4 for
                    // materials, and stays 0 for type 2. Qualities 0 and 1 both draw black, and
                    // any value outside 0..6 keeps the current colour.
                    if (entries[selected][1] < 2) {
                        Vector table = entries[selected][1] == 0 ? this.game.dataSet0 : this.game.dataSet1;
                        quality = GameScreen.getOptionValue(table, entries[selected][0], 13, null);
                    }

                    if (entries[selected][1] == 3) {
                        quality = GameScreen.getOptionValue(this.game.dataSet3, entries[selected][0], 4, null);
                    }
                    switch (quality) {
                        case 0:
                        case 1:
                            graphics.setColor(0);        // black
                            break;
                        case 2:
                            graphics.setColor(490018);   // green
                            break;
                        case 3:
                            graphics.setColor(22448);    // blue
                            break;
                        case 4:
                            graphics.setColor(12648664); // purple
                            break;
                        case 5:
                            graphics.setColor(15613440); // orange
                            break;
                        case 6:
                            graphics.setColor(16711680); // red
                            break;
                        default:
                            break;
                    }

                    graphics.drawString(name, (titleLeft + titleRight) / 2, titleTop + 2, 17);
                }

                // Detail text (buy/sell only)
                if (state == 2 || state == 3) {
                    if (entries != null && selected < entries.length) {
                        graphics.setColor(0);
                        // The base value comes from getItemValue; buying divides it by bufB[0] + 1
                        // and selling by 10. Example: a base of 300 shows 150 when bufB[0] is 1,
                        // and 30 in the sell view.
                        int price = this.getItemValue(entries[selected]);
                        if (state == 2) {
                            price /= this.game.bufB[0] + 1; // discount card
                        }

                        if (state == 3) {
                            price /= 10; // sell price
                        }

                        String priceText = price != 1 ? "价格" + price + "\n" : "价格" + price + "\n";
                        String extra = "";

                        // Enchantment line
                        if (entries[selected][3] == 1) {
                            String[] enchant = {""};
                            // Column 4 holds the enchantment id, which is mapped into dataSet1 by
                            // adding player.regionSize - 1; a value of 0 or less shows 无. Only
                            // entries whose column 3 is 1 get this line.
                            if (entries[selected][4] > 0) {
                                GameScreen.getOptionValue(this.game.dataSet1, entries[selected][4] + owner.player.regionSize - 1, 0, enchant);
                                enchant[0] = GameScreen.splitLines(enchant[0], '/')[1];
                            } else {
                                enchant[0] = "无";
                            }
                            extra = "" + "\n附魔：" + enchant[0];
                        }

                        // Socket lines
                        if (entries[selected][3] < 9) {
                            // Sockets are read from columns 5 onward, as many as getSocketCount
                            // returns. Each gem id is mapped into dataSet1 by adding
                            // player.rankLevel - 1, and an empty socket shows 无.
                            byte sockets = this.getSocketCount(entries[selected][0]);
                            if (sockets > 0) {
                                for (int socket = 0; socket < sockets; ++socket) {
                                    String[] gem = {""};
                                    if (entries[selected][socket + 5] > 0) {
                                        GameScreen.getOptionValue(this.game.dataSet1, entries[selected][socket + 5] + owner.player.rankLevel - 1, 0, gem);
                                        gem[0] = GameScreen.splitLines(gem[0], '/')[1];
                                    } else {
                                        gem[0] = "无";
                                    }
                                    extra = extra + "\n孔" + (socket + 1) + "：" + gem[0];
                                }
                            }
                        }

                        // Refinement bonus
                        if (entries[this.selected][8] > 0) {
                            String refineText = extra + "\n精炼:+";
                            int itemQuality = GameScreen.getOptionValue(this.game.dataSet0, entries[selected][0], 13, null);
                            int factor;
                            // Column 8 is the refine level. When column 3 is 1, the factor is
                            // GameState2.refineBonus(level) and the bonus is factor times quality
                            // times 3, shown as attack. Otherwise it is level times quality times
                            // 5, shown as defense. Quality is always column 13 of dataSet0.
                            // Example: level 2 on a non-1 item of quality 4 shows 40 defense.
                            if (entries[selected][3] == 1) {
                                factor = GameState2.refineBonus(entries[selected][8]);
                            } else {
                                factor = entries[this.selected][8];
                            }

                            int bonus = factor * itemQuality;
                            refineText = refineText + (entries[selected][3] == 1 ? bonus * 3 : bonus * 5);
                            extra = refineText + (entries[selected][3] == 1 ? "攻击" : "防御");
                        }

                        // Item description text
                        int sel = this.selected;
                        String[] description = {""};
                        // Uses the same table choice as adjustSelection but takes the second '/'
                        // token. Equipment whose column 9 is above 0 takes the third token
                        // instead.
                        if ((state == 2 || state == 3 || state == 4) && entries != null && sel < entries.length) {
                            if (entries[sel][1] == 3) {
                                GameScreen.getOptionValue(this.game.dataSet3, entries[sel][0], 0, description);
                                description[0] = GameScreen.splitLines(description[0], '/')[1];
                            } else if (entries[sel][1] == 2) {
                                GameScreen.getOptionValue(this.game.dataSet2, entries[sel][0] - owner.player.regionOffset, 0, description);
                                description[0] = GameScreen.splitLines(description[0], '/')[1];
                            } else if (entries[sel][1] == 1) {
                                GameScreen.getOptionValue(this.game.dataSet1, entries[sel][0], 0, description);
                                description[0] = GameScreen.splitLines(description[0], '/')[1];
                            } else if (entries[sel][1] == 0) {
                                if (entries[sel][9] > 0) {
                                    GameScreen.getOptionValue(this.game.dataSet0, entries[sel][0], 0, description);
                                    description[0] = GameScreen.splitLines(description[0], '/')[2];
                                } else {
                                    GameScreen.getOptionValue(this.game.dataSet0, entries[sel][0], 0, description);
                                    description[0] = GameScreen.splitLines(description[0], '/')[1];
                                }
                            }
                        }

                        // The wrap width leaves 40 pixels of padding, and the clip rectangle keeps
                        // scrolled lines inside the box.
                        descriptionLines = GameScreen.wrapText(priceText + description[0] + extra, descEnd[0] - descLeft - 40, false);
                        graphics.setClip(descLeft + 5, textTop + 2, descEnd[0] - descLeft - 10, descEnd[1] - textTop - 5);
                        // rowsPerPage is the box height divided by rowHeight. lineY starts at half
                        // the leftover pixels, so the visible rows sit centred in the box.
                        rowsPerPage = (descEnd[1] - textTop) / this.game.rowHeight;
                        int lineLimit = descEnd[1] - descTop;
                        int lineY = (descEnd[1] - textTop - this.game.rowHeight * rowsPerPage) / 2;

                        for (int line = 0; line < lineLimit && line < descriptionLines.length; line++) {
                            GameScreen.drawTextColored(descriptionLines[line], descLeft + 20, textTop + lineY - scrollOffset, graphics, 5513217, 5513217, 20);
                            lineY += this.game.rowHeight;
                        }
                    }
                    // Scrolling runs only while no quantity dialog is open and the wrapped text
                    // has more lines than fit.
                    if (descriptionLines.length > rowsPerPage && phase == 0) { // auto-scroll long text
                        // Scrolling runs in cycles. scrollTimer grows by 3 each frame; once it
                        // passes one rowHeight, the text moves up 1 pixel per frame until the
                        // timer passes four rowHeights, when the timer resets and the pause begins
                        // again. Example with rowHeight 20: frames 1 to 6 pause, frames 7 to 26
                        // scroll 20 pixels (one row), and frame 27 resets the timer.
                        this.scrollTimer += 3;
                        if (this.scrollTimer > this.game.rowHeight) {
                            if (this.scrollTimer <= this.game.rowHeight * 4) {
                                this.scrollOffset++;
                            } else {
                                this.scrollTimer = 0;
                            }
                        }
                        // Once the offset passes the last full page of text, which is (lines -
                        // rowsPerPage) * rowHeight pixels, both counters reset and the text jumps
                        // back to its top.
                        if (this.scrollOffset > (descriptionLines.length - rowsPerPage) * this.game.rowHeight) {
                            this.scrollTimer = 0;
                            this.scrollOffset = 0;
                        }
                    }

                    // Draw grid cursor highlight
                    if (colHi != -1 && rowHi != -1) {
                        // The highlight frame is drawn after the grid pass, so it sits above the
                        // icons and counts.
                        this.game.drawVectorSprite(graphics, this.game.iconSet, colHi, rowHi, 4, 5, null);
                    }
                }
                // Drawn over the grid. Its layout around bx and by must stay in step with the hit
                // zones handleInput sets for phases 1 and 2, such as the arrows at bx + 101 and bx
                // + 121.
                if (phase == 1) { // buy quantity dialog
                    this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - 100, 210, 200, 32, 32, 5, 3);
                    int bx = GameScreen.screenWidth / 2 - 100 + 35;
                    int by = GameScreen.screenHeight / 2 - 100 + 38;
                    this.game.drawVectorSprite(graphics, this.game.iconSet, bx, by, 4, 4, null);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx - 7, by - 7, 9, entries[selected][10], null);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx + 48, by - 5, 6, 13, null);
                    int bounce = owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, this.game.iconSet, bx + 101 - bounce, by, 4, 0, null);
                    this.game.drawVectorSprite(graphics, this.game.iconSet, bx + 121 + bounce, by, 4, 1, null);
                    // The label shows cooldown + 1, the chosen quantity. From 10 upward it shifts
                    // 5 pixels left to fit two digits.
                    if (cooldown + 1 > 9) {
                        owner.screen.drawTextSprites(graphics, bx + 102, by - 7, "" + (cooldown + 1), null, 14, 10);
                    } else {
                        owner.screen.drawTextSprites(graphics, bx + 102 + 5, by - 7, "" + (cooldown + 1), null, 14, 10);
                    }
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx + 5, by + 36, 22, 15, null);
                    // This must match the unit price charged in handleInput state 2, including
                    // the discount division.
                    int unitPrice = this.getItemValue(entries[selected]) / (this.game.bufB[0] + 1);
                    owner.screen.drawTextSprites(graphics, GameScreen.font.measureText("价格") + bx + 27, by + 38, "" + unitPrice * (cooldown + 1), null, 14, 10);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx + 5, by + 61, 22, 16, null);
                    owner.screen.drawTextSprites(graphics, GameScreen.font.measureText("金钱") + bx + 27, by + 63, String.valueOf(owner.player.gold), null, 14, 10);
                    drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + 100, 3);
                }
                // Uses the same layout as the buy dialog; only the total differs.
                if (phase == 2) { // sell quantity dialog
                    this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - 100, 210, 200, 32, 32, 5, 3);
                    int bx = GameScreen.screenWidth / 2 - 100 + 35;
                    int by = GameScreen.screenHeight / 2 - 100 + 38;
                    this.game.drawVectorSprite(graphics, this.game.iconSet, bx, by, 4, 4, null);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx - 7, by - 7, 9, entries[selected][10], null);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx + 48, by - 5, 6, 13, null);
                    int bounce = owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, this.game.iconSet, bx + 101 - bounce, by, 4, 0, null);
                    this.game.drawVectorSprite(graphics, this.game.iconSet, bx + 121 + bounce, by, 4, 1, null);
                    if (cooldown + 1 > 9) {
                        owner.screen.drawTextSprites(graphics, bx + 102, by - 7, "" + (cooldown + 1), null, 14, 10);
                    } else {
                        owner.screen.drawTextSprites(graphics, bx + 102 + 5, by - 7, "" + (cooldown + 1), null, 14, 10);
                    }
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx + 5, by + 36, 22, 15, null);
                    // Example: a base of 250 sells for 25 per unit, so a quantity of 3 shows 75.
                    int fullPrice = this.getItemValue(entries[selected]);
                    // This matches the sell credit in handleInput: base / 10 per unit, times the
                    // quantity.
                    owner.screen.drawTextSprites(graphics, GameScreen.font.measureText("价格") + bx + 27, by + 38, "" + fullPrice / 10 * (cooldown + 1), null, 14, 10);
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, bx + 5, by + 61, 22, 16, null);
                    owner.screen.drawTextSprites(graphics, GameScreen.font.measureText("金钱") + bx + 27, by + 63, String.valueOf(owner.player.gold), null, 14, 10);
                    drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + 100, 3);
                }
                break;
            }

            case 5: {
                // Challenge list with prices
                drawCharacterPanel(graphics, cursor, 1);
                short[] listBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                // The list column sits 60 pixels to the right of layout point 2.
                short listLeft = (short) (listBounds[0] + 60);
                short listTop = listBounds[1];
                short[] listEnd = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);
                int firstRow;
                // Eight rows are shown. Once selected reaches 8, the window scrolls so the
                // selection stays on the last row. Example: selected 10 shows records 3 to 10 with
                // the cursor on row 7.
                if (this.selected >= 8) {
                    firstRow = this.selected - 8 + 1;
                } else {
                    firstRow = 0;
                }
                GameScreen.drawTextColored("金钱", listLeft + 105, listTop - 6, graphics, 5513217, 5513217, 20);
                for (int line = 0; line < 8; line++) {
                    GameScreen.drawTextColored(itemNames[line + firstRow], listLeft + 10, listTop + 22 + line * 25, graphics, 5513217, 5513217, 20);
                    owner.screen.drawTextSprites(graphics, listLeft + 125, line * 25 + (listTop + 27),
                            String.valueOf(itemPrices[line + firstRow]), null, 14, 10);
                }
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, listLeft + 98, listTop + 21 + 200, 9, 64, null);
                owner.screen.drawTextSprites(graphics, listLeft + 115, listTop + 26 + 200, String.valueOf(owner.player.gold), null, 14, 10);
                // The arrow and the yellow rounded rectangle both sit on row min(selected, 7),
                // matching the window above.
                this.game.drawVectorSprite(graphics, this.game.iconSet, listLeft - 10, listTop + 31 + (this.selected >= 8 ? (short) 7 : this.selected) * 25, 4, 1, null);
                graphics.setColor(16776960);
                graphics.drawRoundRect(listLeft + 5, (this.selected >= 8 ? (short) 7 : this.selected) * 25 + (listTop + 21), this.game.rowHeight);
                // The up arrow shows while any record is above the selection, and the down arrow
                // until the last record is selected.
                if (this.selected > 0) {
                    this.game.drawVectorSprite(graphics, this.game.iconSet, (GameScreen.screenWidth >> 1) - 4, listTop + 8, 4, 2, null);
                }
                if (this.selected != petRecords.length - 1) {
                    this.game.drawVectorSprite(graphics, this.game.iconSet, (GameScreen.screenWidth >> 1) - 4, listEnd[1] + 4 - 22, 4, 3, null);
                }
                break;
            }

            case 6: {
                // Battle log with health bars
                drawCharacterPanel(graphics, cursor, 1);
                short[] listBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                short listLeft = (short) (listBounds[0] + 60);
                short listTop = listBounds[1];
                short[] detailBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);
                // owner.battleLog holds pairs: a message at even index 2i and an int[] at 2i + 1.
                // Its [0] is a reveal counter, and [1] and [2] are the pet and enemy HP logged
                // with that line. progress is the first pair's counter.
                int[] progress = (int[]) owner.battleLog.elementAt(1);
                int firstLine;
                if (progress[0] >= 50) {
                    firstLine = progress[0] / 10 - 5 + 1;
                } else {
                    firstLine = 0;
                }
                // The window stops at the last full page and marks the log as finished.
                // handleInput then reports the result on the next input.
                if (firstLine >= owner.battleLog.size() / 2 - 5 && owner.battleLog.size() / 2 - 5 >= 0) {
                    firstLine = owner.battleLog.size() / 2 - 5;
                    this.listOverflow = true;
                }
                // A log of fewer than 5 lines never scrolls; it is marked finished once the
                // counter reaches its last line. Example: a 4-line log finishes when progress / 10
                // + 1 reaches 4, which is at progress 30.
                if (owner.battleLog.size() / 2 - 5 < 0 && progress[0] / 10 + 1 >= owner.battleLog.size() / 2) {
                    firstLine = 0;
                    this.listOverflow = true;
                }
                // With fewer than 5 lines, the loop stops at the log's length instead of reading
                // past it.
                for (int line = 0; line < 5 && (5 <= owner.battleLog.size() / 2 || line != owner.battleLog.size() / 2); line++) {
                    // Each line is drawn only once its own counter reaches its index times 10. The
                    // back key adds 100000 to every counter so that all lines show at once.
                    if (((int[]) owner.battleLog.elementAt((line + firstLine) * 2 + 1))[0] >= (line + firstLine) * 10) {
                        GameScreen.drawTextColored(owner.battleLog.elementAt((line + firstLine) * 2).toString(), GameScreen.screenWidth / 2 - (detailBounds[0] - listLeft) / 2 + 6,
                                listTop + 60 + line * 25, graphics, 5513217, 5513217, 20);
                    }
                }
                // The HP bars follow the newest due line, capped at the log's last pair.
                int shownLine = progress[0] / 10;
                if (shownLine >= owner.battleLog.size() / 2 - 1) {
                    shownLine = owner.battleLog.size() / 2 - 1;
                }
                int[] snapshot = (int[]) owner.battleLog.elementAt(shownLine * 2 + 1);
                int shownPetHp = snapshot[1];
                int shownEnemyHp = snapshot[2];
                GameScreen.drawTextColored(itemNames[this.selected], listLeft + 95, listTop + 10, graphics, 5513217, 5513217, 20);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, listLeft + 10, listTop + 12, 16, 2, null); // HP icon
                // Bars are 55 pixels wide at full HP. Example: 30 of 120 enemy HP gives 30 * 55 /
                // 120 = 13 pixels.
                int enemyBar = shownEnemyHp * 55 / this.maxHp;
                graphics.setColor(0);
                graphics.drawRect(listLeft + 27, listTop + 17, 56, 4);
                graphics.setColor(16711680);
                graphics.fillRect(listLeft + 28, listTop + 18, enemyBar, 3);
                GameScreen.drawTextColored("艾莫斯", listLeft + 10, detailBounds[1] - 30, graphics, 5513217, 5513217, 20);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, listLeft + 85, detailBounds[1] - 30, 16, 2, null);
                int petBar = shownPetHp * 55 / this.petMaxHp;
                graphics.setColor(0);
                graphics.drawRect(listLeft + 102, detailBounds[1] - 23, 56, 4);
                graphics.setColor(16711680);
                graphics.fillRect(listLeft + 103, detailBounds[1] - 22, petBar, 3);
                break;
            }

            case 7: {
                // State 7 draws only the character panel; the two layout lookups below discard
                // their results.
                drawCharacterPanel(graphics, cursor, 2);
                this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);
                break;
            }

            default:
                break;
        }

        // ---- Bouncing arrow next to the highlighted cell (menu states only) ----
        if (colHi != -1 && rowHi != -1 && state < 2) {
            int bounce = owner.timers[0] / 2 % 3 + 1;
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, colHi + bounce, rowHi + bounce, 5, 2, null);
        }

        // ---- Bottom soft keys ----
        if (state >= 2) {
            // Layout point 1 places the bottom soft keys, mirrored from the right edge.
            // handleInput uses the same point for its back zone.
            short[] keyBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            drawSoftKeys(graphics, GameScreen.screenWidth - keyBounds[0], keyBounds[1], 4);
        }
        // Clears the redraw request now that a frame has been drawn. handleInput sets bit 1
        // again.
        owner.dirtyFlags = 0;
    }



    // ---- Input handling: maps touch -> keys, then processes actions per state ----
    final void handleInput(int inputKey, int touch) {
        // key starts as the pressed key, and a touch replaces it with whatever the hit zones
        // resolve to.
        int key = inputKey;
        // Battle log finished: show the result and return to the list
        if (this.state == 6 && this.listOverflow) {
            // Runs on the first input after draw marks the log finished: the result is shown,
            // rewards are granted and state falls back to 5. The same key is then handled below as
            // a state 5 key.
            listOverflow = false;
            if (checkBattleResult() == 1) {
                Dialog2.getInstance(owner).showNotice("挑战失败，请继续努力", null, 2);
            } else {
                showBattleRewards();
            }
            this.state = 5;
        }
        // ========== Phase 1: touch position to key ==========
        this.game.clearHitZones();
        if (touch != 0) {
            // Decode coordinate from int touch (x = high 16 bits / y = low 16 bits)
            owner.screen.playSfx(53);
            // The touch packs x into the high 16 bits and y into the low 16 bits. Example: (120 <<
            // 16) | 300 decodes to px 120 and py 300.
            int px = touch >> 16;
            int py = touch & 0xFFFF;

            this.game.clearTouch();

            short centerX = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0)[0];
            short[] keyBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            // Zone 0 maps a 40-pixel square at the layout centre, just above the soft keys, to -6
            // (confirm). Zone 1 maps a 140 by 70 box to the left of point 1 to -7 (back).
            this.game.setHitZone(0, centerX, keyBounds[1] - 40, 40, 40, -6);
            this.game.setHitZone(1, keyBounds[0] - 140, keyBounds[1] - 70, 140, 70, -7);
            key = this.game.hitTestOption(px, py);
            // The grid states rebuild their zones according to phase. Every other state gets the
            // dialog-style confirm and back corners plus row picking.
            if (this.state >= 2 && this.state <= 4) {
                if (phase == 0) {
                    // Only when the soft-key test yields 0 are the grid's own arrows, discount
                    // card and cells tested.
                    if (key == 0) {
                        short[] gridBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                        short gridLeft = gridBounds[0];
                        short gridTop = gridBounds[1];
                        short[] gridEnd = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
                        this.game.setHitZone(0, gridEnd[0] + 11 - 10, gridTop + 13 - 10, 35, 35, 50); // 向上箭头
                        this.game.setHitZone(1, gridEnd[0] + 11 - 10, gridTop + 264 - 10, 35, 35, 56); // 向下箭头
                        this.game.setHitZone(2, gridLeft + 218 - 8, gridEnd[1] - 20, 80, 24, 48); // 打折卡
                        key = this.game.hitTestOption(px, py);
                        // Item grid cells
                        short[] cellBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                        byte columnCount = this.params[0];
                        int fullRows = this.count / columnCount;
                        // Uses the same row count and clamp as draw, so the cell indices here map
                        // onto the page that is on screen.
                        int rows = (this.count % columnCount + (columnCount - 1)) / columnCount + fullRows;
                        if (rows > params[1]) {
                            rows = params[1];
                        }

                        if (rows < 1) {
                            rows = 1;
                        }
                        int pageStart = this.selected / (rows * columnCount) * (rows * columnCount);
                        // Cells are hit-tested on a params[2] pitch starting 15 pixels inside the
                        // grid corner. hit is the cell number within the page.
                        int hit = GameScreen.findHitIndex(px, py, rows, columnCount, cellBounds[0] + 15, cellBounds[1] + 15, params[2], params[2]);
                        if (hit != -1 && hit + pageStart < count) {
                            // Tapping the selected cell again confirms it as key 53. Tapping a
                            // different cell only moves the selection and restarts its description
                            // scroll.
                            if (hit + pageStart == selected) {
                                key = 53; // 确认键
                            } else {
                                scrollOffset = 0;
                            }

                            this.selected = (short) (hit + pageStart);
                        }
                    }
                } else if (phase == 1 || phase == 2) {
                    // These zones copy the quantity dialog's layout from draw: the two corners
                    // confirm and cancel, and the two arrows act as the left (52) and right (54)
                    // keys on the quantity.
                    int bx = GameScreen.screenWidth / 2 - 100 + 35;
                    int by = GameScreen.screenHeight / 2 - 100 + 38;
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + 100 - 50, 50, 50, -6); // 选项0
                    this.game.setHitZone(1, GameScreen.screenWidth / 2 + 100 - 50, GameScreen.screenHeight / 2 + 100 - 50, 50, 50, -7); // 选项1
                    this.game.setHitZone(2, bx + 101 - 35, by - 18, 35, 35, 52); // quantity down
                    this.game.setHitZone(3, bx + 121 - 2, by - 18, 35, 35, 54); // quantity up
                    key = this.game.hitTestOption(px, py);
                }
            } else {
                this.game.clearTouch();
                this.game.setHitZone(0, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + 100 - 50, 50, 50, -6); // 选项0
                this.game.setHitZone(1, GameScreen.screenWidth / 2 + 100 - 50, GameScreen.screenHeight / 2 + 100 - 50, 50, 50, -7); // 选项1
                key = this.game.hitTestOption(px, py);
                // Option rows are 50 pixels tall, three of them, measured from the top of the
                // option frame. Tapping the row that is already selected confirms it.
                int hit = GameScreen.findHitIndex(px, py, 3, 1, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - 100, 200, 50);
                if (hit != -1) {
                    key = hit == this.selected ? 53 : key;
                    this.selected = (short) hit;
                }
            }
        }

        // ========== Phase 2: key/action -> state transitions ==========
        switch (key) {
            case -7: // back
                // Cancel overlays
                if (phase == 1) {
                    // Backing out of either quantity dialog closes it and resets the quantity to
                    // one, since cooldown 0 means a quantity of 1.
                    phase = 0;
                    cooldown = 0;
                } else if (phase == 2) {
                    phase = 0;
                    cooldown = 0;
                } else {
                    switch (this.state) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // States 0 to 5 leave the menu directly. The return also skips the
                            // cursor reset and the redraw request at the end.
                            exitMenu();
                            return;
                        case 6: // battle log
                            // Reveal the whole battle log
                            for (int i = 0; i < owner.battleLog.size() / 2; i++) {
                                ((int[]) owner.battleLog.elementAt(i * 2 + 1))[0] += 100000;
                            }
                            // In state 6, back reports the result at once instead of waiting for
                            // the replay to finish, then returns to the list.
                            if (checkBattleResult() == 1) {
                                Dialog2.getInstance(owner).showNotice("挑战失败，请继续努力", null, 2);
                            } else {
                                showBattleRewards();
                            }
                            state = 5;
                            this.game.resetInput();
                            return;
                        default:
                            break;
                    }
                }
                this.game.resetInput();
                break;
            case -6:
            case -5:
            case 53: // OK / select
                switch (this.state) {
                    case 0:
                        switch (this.selected) {
                            case 0: { // buy
                                // Entering a grid resets selected and builds entries; in buy and
                                // list modes, count is the number of entries.
                                this.state = 2;
                                this.selected = 0;
                                this.buildList(1, 0);
                                this.count = (short) this.entries.length;
                                break;
                            }
                            case 1: { // sell
                                this.state = 3;
                                this.selected = 0;
                                this.buildList(2, 10);
                                // In sell mode count comes from paddedListSize(0) rather than
                                // entries.length.
                                this.count = this.paddedListSize(0);
                                break;
                            }
                            case 2: // back
                                exitMenu();
                                return;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (this.selected) {
                            case 0: {
                                this.state = 4;
                                this.selected = 0;
                                this.buildList(3, 0);
                                this.count = (short) this.entries.length;
                                break;
                            }
                            case 1: // back
                                exitMenu();
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2: { // buy mode
                        if (phase == 0) {
                            int unitPrice = this.getItemValue(entries[selected]) / (this.game.bufB[0] + 1);
                            // Single items are bought one at a time. Gold is checked first and is
                            // only taken once addItem accepts the entry, so a refused add costs
                            // nothing.
                            if (entries[selected][3] < 9) { // single items
                                if (owner.player.gold >= unitPrice) { // has enough money
                                    if (addItem(entries[selected], 1)) { // add to bag
                                        owner.player.gold -= unitPrice;
                                        Dialog2.getInstance(owner).showNotice("成功购买" + this.adjustSelection(this.selected), null, 2);
                                    }
                                } else {
                                    Dialog2.getInstance(owner).showNotice(owner.texts[85], null, 2);
                                }
                            } else { // stackable items -> ask for quantity
                                // maxQuantity is the most that can still be bought, 99 minus the
                                // held count. 0 means the stack is full, so no dialog opens.
                                maxQuantity = (byte) (99 - this.lookupItemCost(entries[selected][0], entries[selected][1]));
                                // Example: holding 95 of an item gives maxQuantity 4, and holding
                                // none gives 99. The dialog's quantity is cooldown + 1.
                                if (maxQuantity == 0) {
                                    Dialog2.getInstance(owner).showNotice(owner.texts[40] + ",不能购买", null, 2);
                                } else {
                                    phase = 1; // quantity dialog
                                }
                            }
                        } else if (phase == 1) {
                            int unitPrice = this.getItemValue(entries[selected]) / (this.game.bufB[0] + 1);
                            // The dialog buys cooldown + 1 units. Example: cooldown 2 at a unit
                            // price of 40 needs 120 gold. If addItem refuses, nothing is charged
                            // and the dialog stays open; too little gold closes it with a notice.
                            if (owner.player.gold >= (cooldown + 1) * unitPrice) {
                                if (addItem(entries[selected], cooldown + 1)) {
                                    owner.player.gold -= unitPrice * (cooldown + 1);
                                    Dialog2.getInstance(owner).showNotice("成功购买" + this.adjustSelection(this.selected), null, 2);
                                    phase = 0;
                                    cooldown = 0;
                                }
                            } else {
                                Dialog2.getInstance(owner).showNotice(owner.texts[85], null, 2);
                                phase = 0;
                                cooldown = 0;
                            }
                        }
                        break;
                    }
                    case 3: { // sell mode
                        if (phase == 0) {
                            // Selling needs a real entry, so slots past the end of entries do
                            // nothing here.
                            if (entries != null && selected < entries.length) {
                                if (entries[selected][3] < 9) { // single items
                                    int price = this.getItemValue(entries[selected]);
                                    // Single items credit a tenth of their value by integer
                                    // division, so a base below 10 sells for 0. Gold is capped at
                                    // 99999999.
                                    owner.player.gold += price / 10;
                                    if (owner.player.gold > 99999999) {
                                        owner.player.gold = 99999999;
                                    }
                                    // Achievements 5 to 9 are checked after the gold change.
                                    owner.checkAchievement(5);
                                    owner.checkAchievement(6);
                                    owner.checkAchievement(7);
                                    owner.checkAchievement(8);
                                    owner.checkAchievement(9);
                                    // updateItemCount gets a delta of -1 together with the entry's
                                    // columns 0, 3 and 1 and its columns 4 to 9.
                                    updateItemCount(entries[selected][0], entries[selected][3], -1, entries[selected][1], entries[selected][4],
                                            entries[selected][5], entries[selected][6], entries[selected][7], entries[selected][8], entries[selected][9]);
                                    Dialog2.getInstance(owner).showNotice(owner.texts[86] + price / 10, null, 2);
                                    // The sell list is rebuilt so that the grid and the
                                    // description reflect the removal.
                                    this.buildList(2, 10);
                                    this.scrollOffset = 0;
                                    this.scrollTimer = 0;
                                } else { // stackable items -> ask for quantity
                                    // The sell dialog's bound is the held count, as read by
                                    // lookupItemCost.
                                    this.maxQuantity = this.lookupItemCost(entries[selected][0], entries[selected][1]);
                                    this.phase = 2;
                                }
                            }
                        } else if (phase == 2) {
                            int price = this.getItemValue(entries[selected]);
                            // Example: a base of 250 credits 25 per unit, so selling 3 adds 75
                            // gold and updateItemCount gets -3.
                            owner.player.gold += price / 10 * (this.cooldown + 1);
                            if (owner.player.gold > 99999999) {
                                owner.player.gold = 99999999;
                            }
                            owner.checkAchievement(5);
                            owner.checkAchievement(6);
                            owner.checkAchievement(7);
                            owner.checkAchievement(8);
                            owner.checkAchievement(9);
                            updateItemCount(entries[selected][0], entries[selected][3], -(this.cooldown + 1), entries[selected][1], entries[selected][4],
                                    entries[selected][5], entries[selected][6], entries[selected][7], entries[selected][8], entries[selected][9]);
                            Dialog2.getInstance(owner).showNotice(owner.texts[86] + price / 10 * (this.cooldown + 1), null, 2);
                            this.buildList(2, 10);
                            this.scrollOffset = 0;
                            this.scrollTimer = 0;
                            phase = 0;
                            cooldown = 0;
                        }
                        break;
                    }
                    case 5: { // challenge list
                        // Paying the price from field 1 starts the challenge; with too little
                        // gold, only a notice is shown.
                        short petPrice = itemPrices[selected];
                        if (owner.player.gold >= petPrice) {
                            owner.player.gold -= petPrice;
                            int[] enemyStats = new int[7];
                            // Fields 2 to 8 give, in order, HP, attack, defense, speed, magic,
                            // resistance and luck. A field that is not a number makes
                            // Integer.parseInt throw NumberFormatException.
                            for (int i = 0; i < 7; i++) {
                                enemyStats[i] = Integer.parseInt(
                                        GameScreen.splitLines(petRecords[selected], '|')[i + 2]
                                );
                            }
                            enemyHp = maxHp = enemyStats[0];
                            attack = enemyStats[1];
                            defense = enemyStats[2];
                            enemySpeed = enemyStats[3];
                            magic = enemyStats[4];
                            resistance = enemyStats[5];
                            luck = enemyStats[6];

                            battleOver = false;
                            hasRevived = false;
                            // petHp and petMaxHp both take hitPoints[1]. getStat indexes 0 to 3
                            // feed attack, defense, magic and speed.
                            petHp = petMaxHp = owner.pet.hitPoints[1];
                            petAttack = owner.getStat(0, owner.pet);
                            petDefense = owner.getStat(1, owner.pet);
                            petSpeedStat = owner.pet.stats[8];
                            petSpeed = owner.getStat(3, owner.pet);
                            petMagic = owner.getStat(2, owner.pet);
                            // Bit mask of slots 10..13 that are in use
                            petBuffFlags = 0;
                            // Example: with slots 10 and 12 in use, the mask is 1 + 4 = 5.
                            for (int i = 0; i < 4; i++) {
                                if (owner.player.skills[i + 10][1] > 0) {
                                    switch (i) {
                                        case 0:
                                            petBuffFlags++;
                                            break;
                                        case 1:
                                            petBuffFlags += 2;
                                            break;
                                        case 2:
                                            petBuffFlags += 4;
                                            break;
                                        case 3:
                                            petBuffFlags += 8;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The log is cleared before the fight so its indices start at 0, which
                            // the state 6 view and its reveal counters rely on.
                            owner.battleLog.removeAllElements();
                            listOverflow = false;
                            this.state = 6;
                            // The whole fight runs here, before any frame is drawn, and state 6
                            // only replays the log. The two closing lines below follow the last
                            // blow.
                            battleLoop();
                            if (checkBattleResult() == 1) {
                                queueMessage("宠物死亡", petHp, enemyHp);
                                queueMessage("宠物挑战失败", petHp, enemyHp);
                            } else {
                                queueMessage("怪物死亡", petHp, enemyHp);
                                queueMessage("宠物挑战成功。", petHp, enemyHp);
                            }
                        } else {
                            Dialog2.getInstance(owner).showNotice(owner.texts[85], null, 2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.game.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50: // up
            case 52: // left
            case 54: // right
            case 56: // down
                switch (this.state) {
                    case 0:
                        // State 0 has three options and state 1 has two; the result of moveCursor
                        // is narrowed back to byte.
                        this.selected = (byte) GameScreen.moveCursor(this.selected, 3, key, 2);
                        break;
                    case 1:
                        this.selected = (byte) GameScreen.moveCursor(this.selected, 2, key, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (phase == 0) {
                            // selection move
                            this.scrollOffset = 0;
                            this.scrollTimer = 0;
                            // listRows is the ceiling of count / columns without the per-page
                            // clamp that draw applies, and count - 1 is passed as the highest
                            // index.
                            int listRows = this.count / params[0] + (count % params[0] + (params[0] - 1)) / params[0];
                            this.selected = (short) clampPos(this.selected, listRows, this.params[0], count - 1, key);
                        } else if (phase == 1) {
                            // The quantity cursor is bounded by maxQuantity, the stack room when
                            // buying or the held count when selling.
                            this.cooldown = (byte) GameScreen.moveCursor(this.cooldown, maxQuantity, key, 5);
                        } else if (phase == 2) {
                            this.cooldown = (byte) GameScreen.moveCursor(this.cooldown, maxQuantity, key, 5);
                        }
                        break;
                    case 5:
                        // The challenge list moves over all records, and draw's 8-row window
                        // follows selected.
                        this.selected = (byte) GameScreen.moveCursor(this.selected, petRecords.length, key, 2);
                        break;
                    default:
                        break;
                }
                this.game.resetInput();
                break;
            case 48: // discount card hint
                if (this.state == 2) {
                    // Key 48 comes from the discount card zone. A bufB[0] of 1 is the value that
                    // halves buy prices through the division by bufB[0] + 1.
                    if (this.game.bufB[0] == 1) {
                        Dialog2.getInstance(owner).showNotice("已经购买打折卡", null, 2);
                    } else {
                        Dialog2.getInstance(owner).showNotice("请去游戏商城购买打折卡", null, 2);
                    }
                }

                this.game.resetInput();
                break;
            default:
                break;
        }
        // cursor, the layout selector passed to findPoint and drawCharacterPanel, is reset to 10
        // after every input that reaches here, including keys that match no case.
        cursor = 10;
        owner.dirtyFlags |= 1; // request a redraw
    }
}
