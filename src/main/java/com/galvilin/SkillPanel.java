/*
 * Runs a skill-tree menu. `draw` renders the current class's skill nodes, their links, levels, the
 * bonus-point counter and a scrolling description box, then an overlay chosen by `phase`.
 * `handleInput` turns a touch into a key code through hit zones around layout anchors from
 * `findPoint`. A switch on that key then changes `mode`, `phase` and `selected`, upgrades a skill,
 * assigns it to a party slot, or refunds all points for gold. Every skill is addressed as row
 * `selected + skillCount * heroClass` in both `dataSet4` and `player.skills`. `handleInput` marks
 * `dirtyFlags` and `draw` clears it, so input comes before each redraw.
 */
package com.galvilin;

import app.graphics.Graphics;

/**
 * Inherited `mode` picks between character switching (0) and the skill tree (1). Inherited `phase`
 * picks the overlay in mode 1: 0 is none, 1 is slot picking, 2 is the full description and 3 is a
 * choice list.
 */
public final class SkillPanel extends BattleMenu {

    /**
     * Skills per class. It is both the row stride for class offsets and the count of node anchors,
     * 4 to 4 + skillCount - 1. For example, with 7 skills, heroClass 2 and selected 3, the row is
     * 3 + 14 = 17.
     */
    int skillCount;
    /**
     * First wrapped line shown in the phase 2 description overlay. It is moved by `moveCursor` in
     * `handleInput` and passed to `drawItems` in `draw`.
     */
    int scrollLine;
    /**
     * Pixel amount subtracted from every row's y in the description box. It is reset to 0 whenever
     * the selection, mode or touch target changes, so new text starts at its top.
     */
    short textScrollOffset;
    /**
     * Auto-scroll clock that advances by 3 on each mode 1 draw while the text overflows. It only
     * moves `textScrollOffset` while inside a window, which gives a pause between scroll steps.
     */
    short scrollTimer;
    /**
     * Rewrapped on every mode 1 draw. Starting with a single empty line keeps the array non-null
     * before the first draw.
     */
    String[] wrappedLines;
   
    public SkillPanel(GameState2 host) {
        super(host);
        this.textScrollOffset = 0;
        this.scrollTimer = 0;
        this.wrappedLines = new String[] { "" };
        // Fixing the count at 7 places the node anchors at 4 to 10. That is why the counter,
        // reset, box and button anchors start at 11.
        this.skillCount = 7;
        // `game` is taken from `host.screen`. The drawing code uses `game` and `owner.screen` for
        // the same kinds of calls.
        this.game = host.screen;
        this.selected = 0;
    }

    /**
     * Draws the small level counters beside each node with the fixed text style arguments 6 and
     * 10.
     */
    private void drawText(final Graphics graphics, final int x, final int y, final String string) {
        this.owner.screen.drawTextSprites(graphics, x, y, string, null, 6, 10);
    }

    /**
     * Takes `n` as an index within the current class and adds the class offset. It reads column 0
     * of that `dataSet4` row through a one-element out-array and returns the string. `draw` uses
     * it as the heading in front of the description.
     */
    private String adjustSelection(final int n) {
        final String[] values = { "" };
        GameScreen.getOptionValue(this.game.dataSet4, this.skillCount * this.owner.heroClass + n, 0, values);
        return values[0];
    }

    /**
     * Choice 0 tries to upgrade the selected skill and choice 1 opens slot assignment. Any other
     * choice returns at once without calling `clearFlags`. Touch calls it directly, and the
     * confirm key in phase 3 calls it with the listed choice.
     */
    private void upgradeSkill(final int choice) {
        switch (choice) {
            case 0: {
                final String[] prereqText = { "" };
                final GameScreen game = this.game;
                // Column 10 of the skill's option row holds the prerequisite text, and column 9
                // holds its maximum level.
                GameScreen.getOptionValue(game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 10, prereqText);
                final byte maxLevel = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 9, null);
                // prerequisites are '%'-separated "skill/level" pairs, skill -1 meaning none
                final String[] prereqs = GameScreen.splitLines(prereqText[0], '%');
                // For example, text "3/2%-1/0" splits into "3/2" and "-1/0". The first requires
                // `skills[3][1] >= 2` and the second is ignored. The skill number is used as an
                // absolute row index, not one relative to the class. Pairs after the third are
                // never checked.
                final String[] firstPrereq = GameScreen.splitLines(prereqs[0], '/');
                int prereqsMet;
                // The first prerequisite sets `prereqsMet`. The second and third can only clear it, so all
                // listed prerequisites must hold. A malformed number makes `parseInt` throw
                // `NumberFormatException`.
                if (Integer.parseInt(firstPrereq[0]) == -1 || this.owner.player.skills[Integer.parseInt(firstPrereq[0])][1] >= Integer.parseInt(firstPrereq[1])) {
                    prereqsMet = 1;
                }
                else {
                    prereqsMet = 0;
                }
                if (prereqs.length > 1) {
                    final String[] secondPrereq = GameScreen.splitLines(prereqs[1], '/');
                    if (Integer.parseInt(secondPrereq[0]) != -1 && this.owner.player.skills[Integer.parseInt(secondPrereq[0])][1] < Integer.parseInt(secondPrereq[1])) {
                        prereqsMet = 0;
                    }
                }
                if (prereqs.length > 2) {
                    final String[] thirdPrereq = GameScreen.splitLines(prereqs[2], '/');
                    if (Integer.parseInt(thirdPrereq[0]) != -1 && this.owner.player.skills[Integer.parseInt(thirdPrereq[0])][1] < Integer.parseInt(thirdPrereq[1])) {
                        prereqsMet = 0;
                    }
                }
                if (prereqsMet != 0) {
                    // Column 1 of a `skillLevels` row is the current level, and `maxLevel` is the maximum
                    // level from option 9. The upgrade only happens below the maximum and while a
                    // bonus point remains.
                    if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][1] < maxLevel) {
                        if (this.owner.player.bonusCount > 0) {
                            // `skillRow` is the player's own row array, so the increment and the
                            // column writes below change the stored skill data directly.
                            final byte[] skillRow = this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass];
                            ++skillRow[1];
                            --this.owner.player.bonusCount;
                            // After the level rises, column 3 is refreshed from option column 1.
                            // Columns 2 and 4 both receive option column 4.
                            skillRow[3] = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 1, null);
                            final byte cost = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 4, null);
                            skillRow[4] = (skillRow[2] = cost);
                        }
                        else {
                            // No bonus points left, so the notice is `texts[93]` followed by "1".
                            Dialog2.getInstance(this.owner).showNotice(new StringBuilder(String.valueOf(this.owner.texts[93])).append("1").toString(), null, 2);
                        }
                    }
                    else {
                        Dialog2.getInstance(this.owner).showNotice(this.owner.texts[94], null, 2);
                    }
                }
                else {
                    // Prerequisites failed, so only the notice is shown and no level or point
                    // changes.
                    Dialog2.getInstance(this.owner).showNotice("上一级技能需要5点", null, 2);
                }
                // Every outcome of choice 0 returns to phase 0, which closes the phase 3 list when
                // the call came from there.
                this.phase = 0;
                break;
            }
            case 1: {
                // A skill can only be put in a slot once its level is above 0. Then the slot
                // cursor starts at 0 and phase 1 opens.
                if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][1] > 0) {
                    this.targetIndex = 0;
                    this.phase = 1;
                }
                else {
                    Dialog2.getInstance(this.owner).showNotice(this.owner.texts[96], null, 2);
                }
                break;
            }
            default:
                return;
        }
        this.clearFlags();
    }

    /**
     * Draws in layers. Links come first so the node icons cover their ends, then nodes, counters,
     * the clipped description box and the cursor. The clip is restored before the phase overlays
     * and soft keys, which are drawn on top. Each anchor comes from `findPoint` with the screen
     * centre and `cursor`. Anchor 1 is the soft keys, anchors 4 and up are the nodes, 11 the
     * counter, 12 reset, 13 and 14 the box corners, and 15 and 16 the buttons.
     */
    @Override
    final void draw(final Graphics graphics) {
        this.drawCharacterPanel(graphics, this.cursor, 0);
        this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
        String[] optionText = { "" };
        // The arrow is drawn at the selected node's anchor. It is skipped later when either
        // coordinate is -1.
        final short[] selectedPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, this.selected + 4);
        final short cursorX = selectedPoint[0];
        final short cursorY = selectedPoint[1];
        this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4);
        // First pass, links only. Option column 5 of each skill holds '/'-separated absolute skill
        // indices. Each index minus the class offset, plus 4, gives the anchor to connect to. For
        // example, with heroClass 1, the link "9" becomes 9 - 7 + 4 = anchor 6.
        for (int i = 0; i < this.skillCount; ++i) {
            final short[] nodePoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, i + 4);
            final short nodeX = nodePoint[0];
            final short nodeY = nodePoint[1];
            GameScreen.getOptionValue(this.game.dataSet4, this.skillCount * this.owner.heroClass + i, 5, optionText);
            if (!optionText[0].equals("")) {
                // 16777215 is 0xFFFFFF, so links are white.
                graphics.setColor(16777215);
                optionText = GameScreen.splitLines(optionText[0], '/');
                final short[] firstLinkPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, Integer.parseInt(optionText[0]) - this.skillCount * this.owner.heroClass + 4);
                // The first link is drawn three times, at x offsets 0, -1 and +1, so it is 3 px
                // wide. Later links are single lines, and a value of 0 skips them.
                graphics.drawLine(nodeX + 0, nodeY + 0, firstLinkPoint[0] + 0, firstLinkPoint[1] + 0);
                graphics.drawLine(nodeX - 1, nodeY + 0, firstLinkPoint[0] - 1, firstLinkPoint[1] + 0);
                graphics.drawLine(nodeX + 1, nodeY + 0, firstLinkPoint[0] + 1, firstLinkPoint[1] + 0);
                for (int j = 1; j < optionText.length; ++j) {
                    if (Integer.parseInt(optionText[j]) != 0) {
                        final short[] linkPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, Integer.parseInt(optionText[j]) - this.skillCount * this.owner.heroClass + 4);
                        graphics.drawLine(nodeX + 0, nodeY + 0, linkPoint[0] + 0, linkPoint[1] + 0);
                    }
                }
            }
        }
        // Second pass draws each node's frame (22) and icon, the latter indexed by absolute skill
        // row. Overlay 21 dims the node when column 5 of the player's row is 0 or its level is 0.
        for (int k = 0; k < this.skillCount; ++k) {
            final short[] nodePoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, k + 4);
            final short nodeX = nodePoint[0];
            final short nodeY = nodePoint[1];
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, nodeX, nodeY, 8, 22, null);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, nodeX, nodeY, 8, k + this.skillCount * this.owner.heroClass, null);
            if (this.owner.player.skills[this.skillCount * this.owner.heroClass + k][5] == 0 || this.owner.player.skills[this.skillCount * this.owner.heroClass + k][1] == 0) {
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, nodeX, nodeY, 8, 21, null);
            }
            // When `getIconIndex` for the row exceeds `stats[25]`, the node is dimmed, badge 27 is
            // drawn, and that number is printed on the node.
            if (this.getIconIndex(this.skillCount * this.owner.heroClass + k) > this.owner.player.stats[25]) {
                final int requiredLevel = this.getIconIndex(this.skillCount * this.owner.heroClass + k);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, nodeX, nodeY, 8, 21, null);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, nodeX, nodeY, 1, 27, null);
                // One digit is shifted 8 px left and two or more digits 16 px, so the number stays
                // roughly centred.
                if (requiredLevel <= 9) {
                    this.owner.screen.drawTextSprites(graphics, nodeX - 8, nodeY, "" + requiredLevel, null, 10, 16);
                }
                else {
                    this.owner.screen.drawTextSprites(graphics, nodeX - 16, nodeY, "" + requiredLevel, null, 10, 16);
                }
            }
            final byte level = this.owner.player.skills[this.skillCount * this.owner.heroClass + k][1];
            final int maxLevel = GameScreen.getOptionValue(this.owner.screen.dataSet4, this.skillCount * this.owner.heroClass + k, 9, null);
            // "/max" is drawn at x - 5 and the current level to its left. Level 3 lands at x - 15
            // and level 12 at x - 25, so both end next to the slash.
            this.drawText(graphics, nodeX - 5, nodeY - 48, "/" + maxLevel);
            if (level < 10) {
                this.drawText(graphics, nodeX - 5 - 10, nodeY - 48, "" + level);
            }
            else {
                this.drawText(graphics, nodeX - 5 - 20, nodeY - 48, "" + level);
            }
        }
        final short[] counterPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 11);
        this.game.drawVectorSprite(graphics, GameScreen.itemSet, counterPoint[0], counterPoint[1], 16, 21, null);
        // The bonus point count is drawn 60 px right of the counter sprite at anchor 11.
        this.owner.screen.drawTextSprites(graphics, counterPoint[0] + 60, counterPoint[1] + 1, "" + this.owner.player.bonusCount, null, 10, 16);
        // The reset button (anchor 12) is drawn only in tree mode. The touch zone for it is
        // likewise only added when `mode` is 1.
        if (this.mode == 1) {
            final short[] resetPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, resetPoint[0], resetPoint[1], 16, 23, null);
        }
        final short[] boxTopLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 13);
        final short boxX = boxTopLeft[0];
        final short boxY = boxTopLeft[1];
        final short[] boxBottomRight = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 14);
        // The clip insets the box by 2 px on the left and right and by 3 px at the top and bottom,
        // so scrolled rows cannot spill over the frame.
        graphics.setClip(boxX + 2, boxY + 3, boxBottomRight[0] - boxX - 4, boxBottomRight[1] - boxY - 6);
        // The heading is the skill name from `adjustSelection` and a full-width colon. The body
        // comes from option column 7 of the skill's row.
        String heading = new StringBuilder("").append(this.adjustSelection(this.selected)).append("：").toString();
        GameScreen.getOptionValue(this.game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 7, optionText);
        String description = new StringBuilder(heading).append(optionText[0]).toString();
        // The same column 5 test that dims a node replaces its whole description with "????".
        if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][5] == 0) {
            description = "????";
        }
        GameScreen.font.measureText(description);
        if (this.mode == 1) {
            // The wrap width is the box width minus 10 because text starts 5 px inside the left
            // edge.
            this.wrappedLines = GameScreen.wrapText(description, boxBottomRight[0] - boxX - 10, false);
            // `visibleRows` is the number of whole rows that fit, and `rowY` centres them vertically. For
            // example, a 100 px box with 24 px rows gives 4 rows and 2 px padding.
            final int visibleRows = (boxBottomRight[1] - boxY) / this.game.rowHeight;
            final int boxHeight = boxBottomRight[1] - boxY;
            int rowY = (boxBottomRight[1] - boxY - this.game.rowHeight * visibleRows) / 2;
            // The loop bound `boxHeight` is in pixels, so in practice the line count limits the loop.
            // The clip hides the rows that overflow.
            for (int l = 0; l < boxHeight && l < this.wrappedLines.length; ++l) {
                GameScreen.drawTextColored(this.wrappedLines[l], boxX + 5, boxY + rowY - this.textScrollOffset, graphics, 5513217, 5513217, 20);
                rowY += this.game.rowHeight;
            }
            // Auto-scroll only runs when more lines exist than fit and no overlay is open. With a
            // 24 px `rowHeight` the timer runs 3, 6 … 24 without scrolling. From 27 to 96 it adds
            // 1 px per draw, which is 24 draws and so one row. At 99 it resets to 0 and the pause
            // repeats.
            if (this.wrappedLines.length > visibleRows && this.phase == 0) {
                this.scrollTimer += 3;
                if (this.scrollTimer > this.game.rowHeight) {
                    if (this.scrollTimer <= this.game.rowHeight * 4) {
                        ++this.textScrollOffset;
                    }
                    else {
                        this.scrollTimer = 0;
                    }
                }
                // When the offset passes the last full screen, the text jumps back to the top. For
                // example, 6 lines, 4 visible and 24 px rows reset once the offset exceeds 48.
                if (this.textScrollOffset > (this.wrappedLines.length - visibleRows) * this.game.rowHeight) {
                    this.scrollTimer = 0;
                    this.textScrollOffset = 0;
                }
            }
            // The upgrade button (anchor 15) and the assign button (anchor 16) share frame sprite
            // 17 and differ by label sprites 19 and 18.
            final short[] upgradeButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 15);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, upgradeButton[0], upgradeButton[1], 22, 17, null);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, upgradeButton[0], upgradeButton[1], 22, 19, null);
            final short[] assignButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 16);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, assignButton[0], assignButton[1], 22, 17, null);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, assignButton[0], assignButton[1], 22, 18, null);
        }
        if (cursorX != -1 && cursorY != -1 && this.mode == 1) {
            int bob;
            if (this.phase == 0) {
                // `timers[0] / 2 % 3 + 1` cycles through 1, 2 and 3, changing every two ticks.
                // This bobs the arrow up to 3 px. It is held at 1 while an overlay is open.
                bob = this.owner.timers[0] / 2 % 3 + 1;
            }
            else {
                bob = 1;
            }
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, cursorX + bob, cursorY + bob, 5, 2, null);
        }
        // The full-screen clip is restored so the overlays below are not cut to the description
        // box.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.phase == 1) {
            // The phase 1 frame is 360 × 160 and centred. The three slots sit at centre - 105,
            // centre and centre + 105, since `slot * 70 * 3 / 2` is `slot * 105`.
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 175 - 5, GameScreen.screenHeight / 2 - 80, 360, 160, 32, 32, 5, 3);
            for (int slot = 0; slot < 3; ++slot) {
                final short slotX = (short)(GameScreen.screenWidth / 2 - 175 + 70 + slot * 70 * 3 / 2);
                final short slotY = (short)(GameScreen.screenHeight / 2 - 80 + 40);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, slotX, slotY, 8, 22, null);
                // -1 marks an empty slot. Any other value is an absolute skill row and is drawn as
                // that skill's icon. Only slots 0 to 2 are shown here, although assignment and
                // reset clear entries 0 to 5.
                if (this.owner.player.partySlots[slot] != -1) {
                    this.owner.screen.drawVectorSprite(graphics, GameScreen.itemSet, slotX, slotY, 8, this.owner.player.partySlots[slot], null);
                }
                // Each label is `texts[55 + slot]`, centred under its slot by subtracting half its
                // measured width.
                GameScreen.drawTextColored(this.owner.texts[slot + 55], slotX - GameScreen.font.measureText(this.owner.texts[slot + 55]) / 2, slotY + 35, graphics, 5513217, 5513217, 20);
                // The slot whose index equals `hp` gets the bobbing arrow.
                if (slot == this.hp) {
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, slotX + bob, slotY + bob, 5, 2, null);
                }
            }
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 175, GameScreen.screenHeight / 2 + 80, 3);
        }
        if (this.phase == 2) {
            // The phase 2 overlay rewraps the heading and description at 270 px on each draw and
            // shows them from `scrollLine`. The arrows appear only when lines remain above or
            // below.
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            GameScreen.getOptionValue(this.game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 7, optionText);
            final String[] lines = GameScreen.wrapText(this.adjustSelection(this.selected) + "：\n" + optionText[0], 270, false);
            Dialog2.getInstance(this.owner).drawItems(graphics, GameScreen.screenWidth / 2 - 140 + 5, GameScreen.screenHeight / 2 - 150 + 5, 290, 295, lines, this.scrollLine, null, 5513217, 5513217, false);
            // The 290 px height here must match the `visibleRows` computed in `handleInput`, or
            // scroll limits and arrows disagree. With 24 px rows it is 12 rows.
            final int visibleRows = 290 / this.game.rowHeight;
            if (this.scrollLine > 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
            }
            if (visibleRows + this.scrollLine < lines.length) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
            }
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
        }
        if (this.phase == 3) {
            // The frame grows 50 px per choice plus one extra row. For example, 2 choices give a
            // 150 px frame.
            final short frameHeight = (short)((this.slots.length + 1) * 50);
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - frameHeight / 2, 210, frameHeight, 32, 32, 5, 3);
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + frameHeight / 2, 3);
            // The frame's first-row position and size are stored on `game` as `stepA`, `stepB`,
            // `stepD` and `stepE`.
            this.game.stepA = GameScreen.screenWidth / 2 - 100;
            this.game.stepB = GameScreen.screenHeight / 2 - frameHeight / 2 + 50 + 5;
            this.game.stepD = 200;
            this.game.stepE = 20;
            for (int choice = 0; choice < this.slots.length; ++choice) {
                // Choice sprites are spaced 50 px apart, and the arrow follows `targetIndex`.
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - frameHeight / 2 + 5 + 13 + choice * 50, 22, this.slots[choice], null);
                if (choice == this.targetIndex) {
                    final int bob = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2 + 6 + bob, GameScreen.screenHeight / 2 - frameHeight / 2 + 5 + choice * 50 + 20 + bob, 5, 2, null);
                }
            }
        }
        final short[] softKeyPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
        // The soft keys are placed at `screenWidth` minus anchor 1's x, mirroring that anchor
        // horizontally.
        this.drawSoftKeys(graphics, GameScreen.screenWidth - softKeyPoint[0], softKeyPoint[1], 4);
        // The redraw consumes the dirty flag that `handleInput` sets at its end.
        this.owner.dirtyFlags = 0;
    }

    /**
     * Touch input first becomes a key code. Keys -7 and -6, tree nodes and buttons come from hit
     * zones, and buttons may act right away. The shared switch then handles the key or the
     * resolved code. The keys are -7 back, -6, -5 and 53 confirm, -4 to -1 and 50, 52, 54, 56
     * movement, and 48 reset. Except on menu exit, it ends by setting `cursor` to 2 and raising
     * the dirty bit for `draw`.
     */
    final void handleInput(final int keyCode, final int touch) {
        int key = keyCode;
        // While either of these flags is set, touches are ignored, and only a key code passed in
        // `keyCode` reaches the switch below.
        if (!this.owner.player.skillTutorial && !this.owner.player.spiritTutorial) {
            // Hit zones are rebuilt on every call, so they always match the current `mode` and
            // `phase`.
            this.game.clearHitZones();
            if (touch != 0) {
                this.owner.screen.playSfx(53);
                // touch position is packed as x << 16 | y
                final int x = touch >> 16;
                final int y = touch & 0xFFFF;
                this.game.clearTouch();
                this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
                final short[] closeAnchor = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
                // A 140 × 70 zone left of and above anchor 1 maps to -7, in every mode and phase.
                this.game.setHitZone(1, closeAnchor[0] - 140, closeAnchor[1] - 70, 140, 70, -7);
                // A result of 0 is treated below as "no zone hit", which is the only case in which
                // tree nodes are tested.
                key = this.game.hitTestOption(x, y);
                this.handleCharacterTouch(x, y);
                if (this.mode == 0) {
                    // In character mode a large central 800 × 390 zone maps to -6, so tapping the
                    // panel enters tree mode through the confirm case.
                    this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                    key = this.game.hitTestOption(x, y);
                }
                else if (this.phase == 0) {
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    int nodeHit = 0;
                    if (key == 0) {
                        final int[] rect = new int[4];
                        // Each node has an 80 × 80 square around its anchor. The loop does not
                        // stop at a match, so with overlapping squares the later node wins.
                        for (int i = 0; i < this.skillCount; ++i) {
                            final short[] nodePoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, i + 4);
                            rect[0] = nodePoint[0] - 40;
                            rect[1] = nodePoint[1] - 40;
                            rect[2] = nodePoint[0] + 40;
                            rect[3] = nodePoint[1] + 40;
                            if (GameScreen.pointInRect(rect, x, y)) {
                                if (i != this.selected) {
                                    this.textScrollOffset = 0;
                                }
                                this.selected = (short)i;
                                nodeHit = 1;
                            }
                        }
                    }
                    // Buttons are only tested when no node was hit. The reset zone maps to 48 and
                    // is handled by the switch. The upgrade box (120 × 50) and the assign box (126
                    // × 50) act immediately.
                    if (nodeHit == 0) {
                        final int[] buttonRect = new int[4];
                        final short[] resetPoint = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
                        this.game.setHitZone(2, resetPoint[0] - 20, resetPoint[1] - 4, 80, 30, 48);
                        final short[] upgradeButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 15);
                        buttonRect[0] = upgradeButton[0] - 60;
                        buttonRect[1] = upgradeButton[1] - 25;
                        buttonRect[2] = upgradeButton[0] + 60;
                        buttonRect[3] = upgradeButton[1] + 25;
                        if (GameScreen.pointInRect(buttonRect, x, y)) {
                            // Both buttons use the same gates before calling `upgradeSkill`.
                            // Column 5 must be 1, then the `getIconIndex` value must not exceed
                            // `stats[25]`, or a notice is shown instead.
                            if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][5] == 1) {
                                if (this.getIconIndex(this.selected + this.skillCount * this.owner.heroClass) > this.owner.player.stats[25]) {
                                    Dialog2.getInstance(this.owner).showNotice("需要人物等级达到" + this.getIconIndex(this.selected + this.skillCount * this.owner.heroClass), null, 2);
                                }
                                else {
                                    this.upgradeSkill(0);
                                }
                            }
                            else {
                                Dialog2.getInstance(this.owner).showNotice("该技能尚未开启", null, 2);
                            }
                        }
                        final short[] assignButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 16);
                        buttonRect[0] = assignButton[0] - 63;
                        buttonRect[1] = assignButton[1] - 25;
                        buttonRect[2] = assignButton[0] + 63;
                        buttonRect[3] = assignButton[1] + 25;
                        if (GameScreen.pointInRect(buttonRect, x, y)) {
                            if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][5] == 1) {
                                if (this.getIconIndex(this.selected + this.skillCount * this.owner.heroClass) > this.owner.player.stats[25]) {
                                    Dialog2.getInstance(this.owner).showNotice("需要人物等级达到" + this.getIconIndex(this.selected + this.skillCount * this.owner.heroClass), null, 2);
                                }
                                else {
                                    this.upgradeSkill(1);
                                }
                            }
                            else {
                                Dialog2.getInstance(this.owner).showNotice("该技能尚未开启", null, 2);
                            }
                        }
                        // This is tested again after the reset zone is added, so a tap on reset
                        // yields 48 and a tap on close still yields -7.
                        key = this.game.hitTestOption(x, y);
                    }
                }
                else if (this.phase == 3) {
                    key = this.handleDialogTouch(x, y);
                }
                else if (this.phase == 1) {
                    // Slot picking. The bottom corners are 40 × 40 zones for -6 and -7.
                    // `findHitIndex` tests three 105 × 60 boxes, one per slot. Tapping the index
                    // already in `hp` becomes 53 and confirms. A different index only moves there,
                    // so one tap selects and a second confirms.
                    final short firstSlotX = (short)(GameScreen.screenWidth / 2 - 175 + 70);
                    final short slotY = (short)(GameScreen.screenHeight / 2 - 80 + 40);
                    this.game.clearTouch();
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 - 175, GameScreen.screenHeight / 2 + 80 - 40, 40, 40, -6);
                    this.game.setHitZone(1, GameScreen.screenWidth / 2 + 175 - 40, GameScreen.screenHeight / 2 + 80 - 40, 40, 40, -7);
                    key = this.game.hitTestOption(x, y);
                    final int hitIndex = GameScreen.findHitIndex(x, y, 1, 3, firstSlotX - 52, slotY - 30, 105, 60);
                    if (hitIndex != -1) {
                        int newKey;
                        if (hitIndex == this.hp) {
                            newKey = 53;
                        }
                        else {
                            newKey = key;
                        }
                        key = newKey;
                        this.hp = (short)hitIndex;
                    }
                }
                else if (this.phase == 2) {
                    this.game.clearTouch();
                    // In the description overlay a 75 × 75 bottom-right zone maps to -7. The left
                    // and right halves map to 50 and 56, which scroll through the movement case.
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
                    this.game.setHitZone(1, (GameScreen.screenWidth >> 1) - 140, GameScreen.screenHeight / 2 - 150, 140, 300, 50);
                    this.game.setHitZone(2, GameScreen.screenWidth >> 1, GameScreen.screenHeight / 2 - 150, 140, 300, 56);
                    key = this.game.hitTestOption(x, y);
                }
            }
        }
        switch (key) {
            case -7: {
                // Back leaves tree mode for character mode when no overlay is open. From character
                // mode (phase 0) it closes the menu. The early return skips the final `cursor` and
                // dirty-flag update.
                if (this.mode == 1 && this.phase == 0) {
                    this.mode = 0;
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    this.selected = 0;
                }
                else {
                    switch (this.phase) {
                        default: {
                            break;
                        }
                        case 1: {
                            this.hp = 0;
                            this.phase = 0;
                            break;
                        }
                        case 0: {
                            this.owner.menuOpen = false;
                            this.textScrollOffset = 0;
                            this.scrollTimer = 0;
                            this.selected = 0;
                            this.exitMenu();
                            return;
                        }
                        case 2: {
                            this.phase = 0;
                            break;
                        }
                        case 3: {
                            this.targetIndex = 0;
                            this.clearFlags();
                            this.phase = 0;
                            break;
                        }
                    }
                }
                this.game.resetInput();
                break;
            }
            case -6:
            case -5:
            // Confirm in character mode enters tree mode. In tree mode with no overlay and in
            // phase 2 it does nothing beyond `resetInput`.
            case 53: {
                if (this.mode == 0) {
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    this.mode = 1;
                    this.selected = 0;
                }
                else if (this.phase != 0) {
                    if (this.phase == 1) {
                        // The selected skill's absolute row is stored in the chosen slot. Any
                        // other entry from 0 to 5 holding the same row is cleared, so a skill sits
                        // in one slot at most. For example, skill 9 in slot 2 assigned to slot 0
                        // leaves slot 2 at -1.
                        this.owner.player.partySlots[this.hp] = (byte)(this.selected + this.skillCount * this.owner.heroClass);
                        for (int j = 0; j < 6; ++j) {
                            if (j != this.hp && this.selected + this.skillCount * this.owner.heroClass == this.owner.player.partySlots[j]) {
                                this.owner.player.partySlots[j] = -1;
                            }
                        }
                        this.hp = 0;
                        this.phase = 0;
                    }
                    else if (this.phase == 3) {
                        // `targetIndex` is passed as the choice, so row 0 of the list upgrades and
                        // row 1 assigns.
                        this.upgradeSkill(this.targetIndex);
                    }
                }
                this.game.resetInput();
                break;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                if (this.mode == 0) {
                    // In character mode -4, -3, 52 and 54 switch character, and -2 and 56 open the
                    // tree. The other keys do nothing there.
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.switchCharacter(key, this.cursor);
                    }
                    if (key == -2 || key == 56) {
                        this.textScrollOffset = 0;
                        this.scrollTimer = 0;
                        this.mode = 1;
                        this.selected = 0;
                    }
                }
                else if (this.phase == 0) {
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    final String[] neighbourText = { "" };
                    // Column 6 of row `selected` holds four '/'-separated neighbour indices. It is
                    // read without the class offset. An empty entry leaves the selection
                    // unchanged.
                    GameScreen.getOptionValue(this.game.dataSet4, this.selected, 6, neighbourText);
                    if (!neighbourText[0].equals("")) {
                        // neighbour skill indices per direction
                        final String[] neighbours = GameScreen.splitLines(neighbourText[0], '/');
                        // Key mapping: -2 and 56 use entry 0, -4 and 54 entry 1, -1 and 50 entry
                        // 2, and -3 and 52 (the remaining case) entry 3. The parsed value becomes
                        // `selected` directly and is later added to the class offset.
                        if (key != -2 && key != 56) {
                            if (key != -4 && key != 54) {
                                if (key != -1 && key != 50) {
                                    this.selected = (short)Integer.parseInt(neighbours[3]);
                                }
                                else {
                                    this.selected = (short)Integer.parseInt(neighbours[2]);
                                }
                            }
                            else {
                                this.selected = (short)Integer.parseInt(neighbours[1]);
                            }
                        }
                        else {
                            this.selected = (short)Integer.parseInt(neighbours[0]);
                        }
                    }
                }
                else if (this.phase == 1) {
                    // Phase 1 moves among three slots with mode argument 1.
                    this.hp = (byte)GameScreen.moveCursor(this.hp, 3, key, 1);
                }
                else if (this.phase == 2) {
                    final String[] descText = { "" };
                    GameScreen.getOptionValue(this.game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 7, descText);
                    final String[] lines = GameScreen.wrapText(this.adjustSelection(this.selected) + "：\n" + descText[0], 270, false);
                    final int visibleRows = 290 / this.game.rowHeight;
                    if (lines.length > visibleRows) {
                        // There are `lines - visibleRows + 1` scroll positions. For example, 15
                        // lines with 12 visible give positions 0 to 3. Text that fits needs no
                        // scrolling.
                        this.scrollLine = GameScreen.moveCursor(this.scrollLine, lines.length - visibleRows + 1, key, 2);
                    }
                }
                else if (this.phase == 3) {
                    this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.slots.length, key, 2);
                }
                this.game.resetInput();
                break;
            }
            case 48: {
                // Short-circuit evaluation means the prompt only appears in tree mode with no
                // overlay. Any other state just resets input.
                if (this.mode != 0 && this.phase == 0 && Dialog2.getInstance(this.owner).showPrompt("是否花费10000金重置技能点数？", 0)) {
                    if (this.owner.player.gold >= 10000) {
                        this.owner.player.gold -= 10000;
                        int refund = 0;
                        // Levels are summed over the first `skillCount * 3` rows, not just the
                        // current class's. For example, levels 3, 2 and 5 refund 10 points. Only
                        // column 1 is zeroed, so columns 2 to 4 keep their values.
                        for (int k = 0; k < this.skillCount * 3; ++k) {
                            refund += this.owner.player.skills[k][1];
                        }
                        final MapScene mapScene = this.owner.player;
                        mapScene.bonusCount += (short)(refund + 0);
                        for (int l = 0; l < this.skillCount * 3; ++l) {
                            this.owner.player.skills[l][1] = 0;
                        }
                        // Every slot entry is emptied because levels of 0 cannot stay assigned.
                        // Assignment also requires a level above 0.
                        for (int slot = 0; slot < 6; ++slot) {
                            this.owner.player.partySlots[slot] = -1;
                        }
                        Dialog2.getInstance(this.owner).showNotice("技能点已全部归还，请重新分配技能", null, 2);
                    }
                    else {
                        Dialog2.getInstance(this.owner).showNotice("金钱不足", null, 2);
                    }
                }
                this.game.resetInput();
                break;
            }
        }
        // Every handled input except the exit path resets `cursor` to 2 and sets bit 0x1 so the
        // next `draw` repaints.
        this.cursor = 2;
        this.owner.dirtyFlags |= 0x1;
    }
}
