package com.galvilin;

import app.graphics.Graphics;

/**
 * Skill tree panel. It shows seven skill nodes per page, each skill's level and maximum, a
 * description box, and the spare skill points. It handles upgrading a skill, assigning it to a
 * party slot, and refunding every point for gold. `mode` 0 is the overview and `mode` 1 is the
 * active tree. Within the tree, `phase` 0 is browsing, 1 is choosing a party slot, 2 is the full
 * description and 3 is the choice list.
 */
public final class SkillPanel extends BattleMenu {

    int skillCount;
    int scrollLine;
    short textScrollOffset;
    short scrollTimer;
    String[] wrappedLines;
   
    public SkillPanel(GameState2 host) {
        super(host);
        this.textScrollOffset = 0;
        this.scrollTimer = 0;
        this.wrappedLines = new String[] { "" };
        // Seven skills per page. A skill's global index is `skillCount * pageIndex + local index`,
        // so local node 3 on page 2 is skill 17.
        this.skillCount = 7;
        this.game = host.screen;
        this.selected = 0;
    }

    private void drawText(final Graphics graphics, final int x, final int y, final String string) {
        this.owner.screen.drawTextSprites(graphics, x, y, string, null, 6, 10);
    }

    private String adjustSelection(final int n) {
        final String[] values = { "" };
        final GameScreen screen = this.owner.screen;
        // Looks up column 0 of the option table for the skill at local index `n` on the current
        // page. With page 1 and n = 2 that is skill 9.
        GameScreen.getOptionValue(this.game.dataSet4, this.skillCount * this.owner.heroClass + n, 0, values);
        return values[0];
    }

    private void upgradeSkill(final int n) {
        switch (n) {
            case 0: {
                final String[] array = { "" };
                final GameScreen game = this.game;
                GameScreen.getOptionValue(game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 10, array);
                final GameScreen gameScreen = this.game;
                final byte b = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 9, null);
                final GameScreen screen = this.owner.screen;
                // prerequisites are '%'-separated "skill/level" pairs, skill -1 meaning none
                final String[] splitLines = GameScreen.splitLines(array[0], '%');
                final GameScreen screen2 = this.owner.screen;
                final String[] splitLines2 = GameScreen.splitLines(splitLines[0], '/');
                int n2;
                // The first prerequisite sets `n2`. The second and third can only clear it, so all
                // listed prerequisites must hold. A malformed number makes `parseInt` throw
                // `NumberFormatException`.
                if (Integer.parseInt(splitLines2[0]) == -1 || this.owner.player.skills[Integer.parseInt(splitLines2[0])][1] >= Integer.parseInt(splitLines2[1])) {
                    n2 = 1;
                }
                else {
                    n2 = 0;
                }
                if (splitLines.length > 1) {
                    final GameScreen screen3 = this.owner.screen;
                    final String[] splitLines3 = GameScreen.splitLines(splitLines[1], '/');
                    if (Integer.parseInt(splitLines3[0]) != -1 && this.owner.player.skills[Integer.parseInt(splitLines3[0])][1] < Integer.parseInt(splitLines3[1])) {
                        n2 = 0;
                    }
                }
                if (splitLines.length > 2) {
                    final GameScreen screen4 = this.owner.screen;
                    final String[] splitLines4 = GameScreen.splitLines(splitLines[2], '/');
                    if (Integer.parseInt(splitLines4[0]) != -1 && this.owner.player.skills[Integer.parseInt(splitLines4[0])][1] < Integer.parseInt(splitLines4[1])) {
                        n2 = 0;
                    }
                }
                if (n2 != 0) {
                    // Column 1 of a `skillLevels` row is the current level, and `b` is the maximum
                    // level from option 9. The upgrade only happens below the maximum and while a
                    // bonus point remains.
                    if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][1] < b) {
                        if (this.owner.player.bonusCount > 0) {
                            final byte[] array2 = this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass];
                            final int n3 = 1;
                            // Spends exactly one bonus point for one level.
                            ++array2[n3];
                            --this.owner.player.bonusCount;
                            final byte[] array3 = this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass];
                            final int n4 = 3;
                            final GameScreen game2 = this.game;
                            // Column 3 is refreshed from option 1, and columns 2 and 4 both take
                            // option 4. These are written only after the level has risen.
                            array3[n4] = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 1, null);
                            final GameScreen screen5 = this.owner.screen;
                            final byte b2 = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 4, null);
                            final byte[] array4 = this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass];
                            final byte[] array5 = this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass];
                            final int n5 = 4;
                            array4[n5] = (array5[2] = b2);
                        }
                        else {
                            Dialog2.getInstance(this.owner).showNotice(new StringBuilder(String.valueOf(this.owner.texts[93])).append("1").toString(), null, 2);
                        }
                    }
                    else {
                        Dialog2.getInstance(this.owner).showNotice(this.owner.texts[94], null, 2);
                    }
                }
                else {
                    Dialog2.getInstance(this.owner).showNotice("上一级技能需要5点", null, 2);
                }
                // Every outcome of an upgrade attempt returns to browsing, whether it succeeded or
                // showed a notice.
                this.phase = 0;
                break;
            }
            case 1: {
                // The slot picker (`phase` 1) only opens for a skill that has at least one level.
                // `targetIndex` is reset so the picker starts at its first entry.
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
        // Reached only for choices 0 and 1. Any other index returns above without clearing the
        // buffer.
        this.clearFlags();
    }

    @Override
    final void draw(final Graphics graphics) {
        // Cursor anchors used in this method: 1 is the soft-key corner, `4 + i` is skill node i,
        // 11 is the point counter, 12 is the reset button, 13 and 14 are the description box
        // corners, and 15 and 16 are the two action buttons.
        this.drawCharacterPanel(graphics, this.cursor, 0);
        this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
        String[] array = { "" };
        final short[] moveCursorStep = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, this.selected + 4);
        final short n = moveCursorStep[0];
        final short n2 = moveCursorStep[1];
        this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4);
        final short fullWidth = GameScreen.screenWidth;
        final short fullHeight = GameScreen.screenHeight;
        for (int i = 0; i < this.skillCount; ++i) {
            final short[] moveCursorStep2 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, i + 4);
            final short n3 = moveCursorStep2[0];
            final short n4 = moveCursorStep2[1];
            final GameScreen screen = this.owner.screen;
            // Option 5 is a '/'-separated list of global skill indices. The first entry is drawn
            // as a three-pixel-wide link, and later non-zero entries as single lines. Subtracting
            // the page base turns each index into this page's node anchor.
            GameScreen.getOptionValue(this.game.dataSet4, this.skillCount * this.owner.heroClass + i, 5, array);
            if (!array[0].equals("")) {
                graphics.setColor(16777215);
                final GameScreen screen2 = this.owner.screen;
                array = GameScreen.splitLines(array[0], '/');
                final short[] moveCursorStep3 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, Integer.parseInt(array[0]) - this.skillCount * this.owner.heroClass + 4);
                graphics.drawLine(n3 + 0, n4 + 0, moveCursorStep3[0] + 0, moveCursorStep3[1] + 0);
                graphics.drawLine(n3 - 1, n4 + 0, moveCursorStep3[0] - 1, moveCursorStep3[1] + 0);
                graphics.drawLine(n3 + 1, n4 + 0, moveCursorStep3[0] + 1, moveCursorStep3[1] + 0);
                for (int j = 1; j < array.length; ++j) {
                    if (Integer.parseInt(array[j]) != 0) {
                        final short[] moveCursorStep4 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, Integer.parseInt(array[j]) - this.skillCount * this.owner.heroClass + 4);
                        graphics.drawLine(n3 + 0, n4 + 0, moveCursorStep4[0] + 0, moveCursorStep4[1] + 0);
                    }
                }
            }
        }
        // Nodes are drawn in a second pass so they sit on top of every link line.
        for (int k = 0; k < this.skillCount; ++k) {
            final short[] moveCursorStep5 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, k + 4);
            final short n5 = moveCursorStep5[0];
            final short n6 = moveCursorStep5[1];
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, n5, n6, 8, 22, null);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, n5, n6, 8, k + this.skillCount * this.owner.heroClass, null);
            // The dimming overlay (sprite 21) marks a skill that is not opened (column 5 is 0) or
            // has no level yet.
            if (this.owner.player.skills[this.skillCount * this.owner.heroClass + k][5] == 0 || this.owner.player.skills[this.skillCount * this.owner.heroClass + k][1] == 0) {
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, n5, n6, 8, 21, null);
            }
            // A skill whose required character level is above `playerStats[25]` gets the overlay,
            // a lock sprite and the required number. Two-digit numbers shift a further 8 px left
            // so they stay roughly centred.
            if (this.getIconIndex(this.skillCount * this.owner.heroClass + k) > this.owner.player.stats[25]) {
                final int iconId = this.getIconIndex(this.skillCount * this.owner.heroClass + k);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, n5, n6, 8, 21, null);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, n5, n6, 1, 27, null);
                if (iconId <= 9) {
                    this.owner.screen.drawTextSprites(graphics, n5 - 8, n6, "" + iconId, null, 10, 16);
                }
                else {
                    this.owner.screen.drawTextSprites(graphics, n5 - 16, n6, "" + iconId, null, 10, 16);
                }
            }
            final byte b = this.owner.player.skills[this.skillCount * this.owner.heroClass + k][1];
            final GameScreen game = this.game;
            final int n7 = GameScreen.getOptionValue(this.owner.screen.dataSet4, this.skillCount * this.owner.heroClass + k, 9, null);
            this.drawText(graphics, n5 - 5, n6 - 48, "/" + n7);
            // The current level is drawn right-aligned in front of "/max". Two-digit levels move
            // 10 px further left.
            if (b < 10) {
                this.drawText(graphics, n5 - 5 - 10, n6 - 48, "" + b);
            }
            else {
                this.drawText(graphics, n5 - 5 - 20, n6 - 48, "" + b);
            }
        }
        final short[] moveCursorStep6 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 11);
        this.game.drawVectorSprite(graphics, GameScreen.itemSet, moveCursorStep6[0], moveCursorStep6[1], 16, 21, null);
        this.owner.screen.drawTextSprites(graphics, moveCursorStep6[0] + 60, moveCursorStep6[1] + 1, "" + this.owner.player.bonusCount, null, 10, 16);
        if (this.mode == 1) {
            final short[] moveCursorStep7 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, moveCursorStep7[0], moveCursorStep7[1], 16, 23, null);
        }
        final short[] moveCursorStep8 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 13);
        final short n8 = moveCursorStep8[0];
        final short n9 = moveCursorStep8[1];
        final short[] moveCursorStep9 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 14);
        // The clip is inset from the box corners (2, 3 and 4, 6 px) so the scrolling text cannot
        // paint over the frame.
        graphics.setClip(n8 + 2, n9 + 3, moveCursorStep9[0] - n8 - 4, moveCursorStep9[1] - n9 - 6);
        String s = new StringBuilder("").append(this.adjustSelection(this.selected)).append("：").toString();
        final GameScreen screen3 = this.owner.screen;
        GameScreen.getOptionValue(this.game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 7, array);
        String s2 = new StringBuilder(s).append(array[0]).toString();
        // Unopened skills hide their description behind "????".
        if (this.owner.player.skills[this.selected + this.skillCount * this.owner.heroClass][5] == 0) {
            s2 = "????";
        }
        GameScreen.font.measureText(s2);
        if (this.mode == 1) {
            final GameScreen game2 = this.game;
            this.wrappedLines = GameScreen.wrapText(s2, moveCursorStep9[0] - n8 - 10, false);
            // `n10` is the number of whole rows that fit, and `n12` centres them vertically. For
            // example, a 100 px box with 24 px rows gives 4 rows and 2 px padding.
            final int n10 = (moveCursorStep9[1] - n9) / this.game.rowHeight;
            final int n11 = moveCursorStep9[1] - n9;
            int n12 = (moveCursorStep9[1] - n9 - this.game.rowHeight * n10) / 2;
            // The loop bound `n11` is in pixels, so in practice the line count limits the loop.
            // The clip hides the rows that overflow.
            for (int l = 0; l < n11 && l < this.wrappedLines.length; ++l) {
                GameScreen.drawTextColored(this.wrappedLines[l], n8 + 5, n9 + n12 - this.textScrollOffset, graphics, 5513217, 5513217, 20);
                n12 += this.game.rowHeight;
            }
            // Auto-scroll runs only while browsing and only when the text is taller than the box.
            // The timer rises by 3 each frame. For the first `rowHeight` it only pauses, then the
            // text moves one pixel per frame until the timer passes `4 * rowHeight`, then it
            // pauses again. With 24 px rows the text pauses 8 frames and then scrolls 24 px. It
            // rewinds to the top once it has scrolled past the last row.
            if (this.wrappedLines.length > n10 && this.phase == 0) {
                this.scrollTimer += 3;
                if (this.scrollTimer > this.game.rowHeight) {
                    if (this.scrollTimer <= this.game.rowHeight * 4) {
                        ++this.textScrollOffset;
                    }
                    else {
                        this.scrollTimer = 0;
                    }
                }
                if (this.textScrollOffset > (this.wrappedLines.length - n10) * this.game.rowHeight) {
                    this.scrollTimer = 0;
                    this.textScrollOffset = 0;
                }
            }
            final short[] moveCursorStep10 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 15);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, moveCursorStep10[0], moveCursorStep10[1], 22, 17, null);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, moveCursorStep10[0], moveCursorStep10[1], 22, 19, null);
            final short[] moveCursorStep11 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 16);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, moveCursorStep11[0], moveCursorStep11[1], 22, 17, null);
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, moveCursorStep11[0], moveCursorStep11[1], 22, 18, null);
        }
        if (n != -1 && n2 != -1 && this.mode == 1) {
            int n13;
            if (this.phase == 0) {
                // The cursor bobs 1 to 3 px, changing every two animation ticks. It stays still
                // while a dialog phase is open.
                n13 = this.owner.timers[0] / 2 % 3 + 1;
            }
            else {
                n13 = 1;
            }
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, n + n13, n2 + n13, 5, 2, null);
        }
        // The full-screen clip is restored before the dialogs, which lie outside the description
        // box.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.phase == 1) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 175 - 5, GameScreen.screenHeight / 2 - 80, 360, 160, 32, 32, 5, 3);
            for (int n14 = 0; n14 < 3; ++n14) {
                // Three slot boxes 105 px apart (`70 * 3 / 2`), starting 70 px inside the frame.
                // The touch handler uses the same geometry in `findHitIndex`.
                final short n15 = (short)(GameScreen.screenWidth / 2 - 175 + 70 + n14 * 70 * 3 / 2);
                final short n16 = (short)(GameScreen.screenHeight / 2 - 80 + 40);
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, n15, n16, 8, 22, null);
                if (this.owner.player.partySlots[n14] != -1) {
                    final GameScreen screen4 = this.owner.screen;
                    final GameScreen screen5 = this.owner.screen;
                    screen4.drawVectorSprite(graphics, GameScreen.itemSet, n15, n16, 8, this.owner.player.partySlots[n14], null);
                }
                GameScreen.drawTextColored(this.owner.texts[n14 + 55], n15 - GameScreen.font.measureText(this.owner.texts[n14 + 55]) / 2, n16 + 35, graphics, 5513217, 5513217, 20);
                // In this phase `hp` holds the highlighted slot index.
                if (n14 == this.hp) {
                    final int n17 = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, n15 + n17, n16 + n17, 5, 2, null);
                }
            }
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 175, GameScreen.screenHeight / 2 + 80, 3);
        }
        if (this.phase == 2) {
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
            final GameScreen screen6 = this.owner.screen;
            GameScreen.getOptionValue(this.game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 7, array);
            final GameScreen game3 = this.game;
            final String[] wrapText = GameScreen.wrapText(this.adjustSelection(this.selected) + "：\n" + array[0], 270, false);
            Dialog2.getInstance(this.owner).drawItems(graphics, GameScreen.screenWidth / 2 - 140 + 5, GameScreen.screenHeight / 2 - 150 + 5, 290, 295, wrapText, this.scrollLine, null, 5513217, 5513217, false);
            // Visible rows in the 290 px text area. The arrows appear only when more text lies
            // above or below.
            final int n18 = 290 / this.game.rowHeight;
            if (this.scrollLine > 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
            }
            if (n18 + this.scrollLine < wrapText.length) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
            }
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
        }
        if (this.phase == 3) {
            // Each choice takes 50 px, plus 50 px for the frame's header and soft keys. Two
            // choices give a 150 px frame.
            final short n19 = (short)((this.slots.length + 1) * 50);
            this.game.drawFrame(graphics, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - n19 / 2, 210, n19, 32, 32, 5, 3);
            this.drawSoftKeys(graphics, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + n19 / 2, 3);
            final GameScreen game4 = this.game;
            final int screenWidth = GameScreen.screenWidth;
            final GameScreen game5 = this.game;
            // These layout values are written on every frame in which `phase` 3 is drawn.
            game4.stepA = screenWidth / 2 - 100;
            final GameScreen game6 = this.game;
            final int screenHeight = GameScreen.screenHeight;
            final GameScreen game7 = this.game;
            game6.stepB = screenHeight / 2 - n19 / 2 + 50 + 5;
            this.game.stepD = 200;
            this.game.stepE = 20;
            for (int n20 = 0; n20 < this.slots.length; ++n20) {
                this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - n19 / 2 + 5 + 13 + n20 * 50, 22, this.slots[n20], null);
                if (n20 == this.targetIndex) {
                    final int n21 = this.owner.timers[0] / 2 % 3 + 1;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2 + 6 + n21, GameScreen.screenHeight / 2 - n19 / 2 + 5 + n20 * 50 + 20 + n21, 5, 2, null);
                }
            }
        }
        final short[] moveCursorStep12 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
        this.drawSoftKeys(graphics, GameScreen.screenWidth - moveCursorStep12[0], moveCursorStep12[1], 4);
        // The redraw consumes the dirty flag that `handleInput` sets at its end.
        this.owner.dirtyFlags = 0;
    }

    final void handleInput(final int n, final int n2) {
        int n3 = n;
        // While either of these flags is set, touches are ignored, and only a key code passed in
        // `n` reaches the switch below.
        if (!this.owner.player.skillTutorial && !this.owner.player.spiritTutorial) {
            this.game.clearHitZones();
            if (n2 != 0) {
                this.owner.screen.playSfx(53);
                // touch position is packed as x << 16 | y
                final int x = n2 >> 16;
                final int y = n2 & 0xFFFF;
                this.game.clearTouch();
                this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
                final short[] closeAnchor = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
                // The close area in the top corner returns -7, which backs out one level.
                this.game.setHitZone(1, closeAnchor[0] - 140, closeAnchor[1] - 70, 140, 70, -7);
                n3 = this.game.hitTestOption(x, y);
                this.handleCharacterTouch(x, y);
                if (this.mode == 0) {
                    // In the overview, a tap anywhere on the large area returns -6, which enters
                    // the tree.
                    this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                    n3 = this.game.hitTestOption(x, y);
                }
                else if (this.phase == 0) {
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    int n4 = 0;
                    if (n3 == 0) {
                        final int[] array = new int[4];
                        // Each node has an 80 by 80 hit box centred on its anchor. If boxes
                        // overlap, the last matching node wins. Changing node restarts the
                        // description scroll.
                        for (int i = 0; i < this.skillCount; ++i) {
                            final short[] moveCursorStep = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, i + 4);
                            array[0] = moveCursorStep[0] - 40;
                            array[1] = moveCursorStep[1] - 40;
                            array[2] = moveCursorStep[0] + 40;
                            array[3] = moveCursorStep[1] + 40;
                            if (GameScreen.pointInRect(array, x, y)) {
                                if (i != this.selected) {
                                    this.textScrollOffset = 0;
                                }
                                this.selected = (short)i;
                                n4 = 1;
                            }
                        }
                    }
                    if (n4 == 0) {
                        final int[] array2 = new int[4];
                        final short[] moveCursorStep2 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
                        // The reset zone returns key 48. It is only tested when the tap did not
                        // land on a node.
                        this.game.setHitZone(2, moveCursorStep2[0] - 20, moveCursorStep2[1] - 4, 80, 30, 48);
                        final short[] moveCursorStep3 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 15);
                        array2[0] = moveCursorStep3[0] - 60;
                        array2[1] = moveCursorStep3[1] - 25;
                        array2[2] = moveCursorStep3[0] + 60;
                        array2[3] = moveCursorStep3[1] + 25;
                        if (GameScreen.pointInRect(array2, x, y)) {
                            // Both buttons require an opened skill (column 5 is 1) and enough
                            // character level before `upgradeSkill` runs. Button 15 upgrades and
                            // button 16 opens slot assignment.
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
                        final short[] moveCursorStep4 = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 16);
                        array2[0] = moveCursorStep4[0] - 63;
                        array2[1] = moveCursorStep4[1] - 25;
                        array2[2] = moveCursorStep4[0] + 63;
                        array2[3] = moveCursorStep4[1] + 25;
                        if (GameScreen.pointInRect(array2, x, y)) {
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
                        n3 = this.game.hitTestOption(x, y);
                    }
                }
                else if (this.phase == 3) {
                    n3 = this.handleDialogTouch(x, y);
                }
                else if (this.phase == 1) {
                    final short n5 = (short)(GameScreen.screenWidth / 2 - 175 + 70);
                    final short n6 = (short)(GameScreen.screenHeight / 2 - 80 + 40);
                    this.game.clearTouch();
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 - 175, GameScreen.screenHeight / 2 + 80 - 40, 40, 40, -6);
                    this.game.setHitZone(1, GameScreen.screenWidth / 2 + 175 - 40, GameScreen.screenHeight / 2 + 80 - 40, 40, 40, -7);
                    n3 = this.game.hitTestOption(x, y);
                    final GameScreen game = this.game;
                    // Slots form one row of three 105 px cells. Tapping the already highlighted
                    // slot turns into confirm (53), and tapping another slot only moves the
                    // highlight.
                    final int hitIndex = GameScreen.findHitIndex(x, y, 1, 3, n5 - 52, n6 - 30, 105, 60);
                    if (hitIndex != -1) {
                        int n7;
                        if (hitIndex == this.hp) {
                            n7 = 53;
                        }
                        else {
                            n7 = n3;
                        }
                        n3 = n7;
                        this.hp = (short)hitIndex;
                    }
                }
                else if (this.phase == 2) {
                    this.game.clearTouch();
                    this.game.setHitZone(0, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
                    // In the description dialog, the left half returns 50 and the right half
                    // returns 56. Both are scroll keys handled below.
                    this.game.setHitZone(1, (GameScreen.screenWidth >> 1) - 140, GameScreen.screenHeight / 2 - 150, 140, 300, 50);
                    this.game.setHitZone(2, GameScreen.screenWidth >> 1, GameScreen.screenHeight / 2 - 150, 140, 300, 56);
                    n3 = this.game.hitTestOption(x, y);
                }
            }
        }
        switch (n3) {
            case -7: {
                // Back leaves the tree to the overview only from browsing. From a dialog phase it
                // returns to browsing, and from browsing in the overview it closes the panel and
                // resets it.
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
            case 53: {
                if (this.mode == 0) {
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    this.mode = 1;
                    this.selected = 0;
                }
                else if (this.phase != 0) {
                    if (this.phase == 1) {
                        // Writes the global skill index into the chosen slot, then clears any of
                        // the six slots that already held it. This keeps each skill in at most one
                        // slot.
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
                    if (n3 == -4 || n3 == -3 || n3 == 52 || n3 == 54) {
                        this.switchCharacter(n3, this.cursor);
                    }
                    if (n3 == -2 || n3 == 56) {
                        this.textScrollOffset = 0;
                        this.scrollTimer = 0;
                        this.mode = 1;
                        this.selected = 0;
                    }
                }
                else if (this.phase == 0) {
                    this.textScrollOffset = 0;
                    this.scrollTimer = 0;
                    final String[] array3 = { "" };
                    final GameScreen screen = this.owner.screen;
                    GameScreen.getOptionValue(this.game.dataSet4, this.selected, 6, array3);
                    if (!array3[0].equals("")) {
                        final GameScreen screen2 = this.owner.screen;
                        // neighbour skill indices per direction
                        final String[] splitLines = GameScreen.splitLines(array3[0], '/');
                        if (n3 != -2 && n3 != 56) {
                            if (n3 != -4 && n3 != 54) {
                                if (n3 != -1 && n3 != 50) {
                                    this.selected = (short)Integer.parseInt(splitLines[3]);
                                }
                                else {
                                    this.selected = (short)Integer.parseInt(splitLines[2]);
                                }
                            }
                            else {
                                this.selected = (short)Integer.parseInt(splitLines[1]);
                            }
                        }
                        else {
                            this.selected = (short)Integer.parseInt(splitLines[0]);
                        }
                    }
                }
                else if (this.phase == 1) {
                    // Wraps the slot highlight within 0..2.
                    this.hp = (byte)GameScreen.moveCursor(this.hp, 3, n3, 1);
                }
                else if (this.phase == 2) {
                    final String[] array4 = { "" };
                    final GameScreen screen3 = this.owner.screen;
                    GameScreen.getOptionValue(this.game.dataSet4, this.selected + this.skillCount * this.owner.heroClass, 7, array4);
                    final GameScreen game2 = this.game;
                    final String[] wrapText = GameScreen.wrapText(this.adjustSelection(this.selected) + "：\n" + array4[0], 270, false);
                    final int n8 = 290 / this.game.rowHeight;
                    if (wrapText.length > n8) {
                        // The scroll range is `length - visible + 1` positions. Text that fits in
                        // the box never scrolls.
                        this.scrollLine = GameScreen.moveCursor(this.scrollLine, wrapText.length - n8 + 1, n3, 2);
                    }
                }
                else if (this.phase == 3) {
                    // Moves the choice highlight within the entries of `slots`.
                    this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.slots.length, n3, 2);
                }
                this.game.resetInput();
                break;
            }
            case 48: {
                // Nothing changes unless the prompt is accepted and at least 10000 gold is
                // available.
                if (this.mode != 0 && this.phase == 0 && Dialog2.getInstance(this.owner).showPrompt("是否花费10000金重置技能点数？", 0)) {
                    if (this.owner.player.gold >= 10000) {
                        this.owner.player.gold -= 10000;
                        int n9 = 0;
                        // Sums levels across three pages (21 skills) and refunds them one point
                        // per level. Levels 2 and 3 return 5 points. Levels and all six party
                        // slots are then cleared, because no skill has a level left to assign.
                        for (int k = 0; k < this.skillCount * 3; ++k) {
                            n9 += this.owner.player.skills[k][1];
                        }
                        final MapScene mapScene = this.owner.player;
                        mapScene.bonusCount += (short)(n9 + 0);
                        for (int l = 0; l < this.skillCount * 3; ++l) {
                            this.owner.player.skills[l][1] = 0;
                        }
                        for (int n10 = 0; n10 < 6; ++n10) {
                            this.owner.player.partySlots[n10] = -1;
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
        // Every input resets the cursor anchor set and marks the panel for redraw.
        this.cursor = 2;
        this.owner.dirtyFlags |= 0x1;
    }
}
