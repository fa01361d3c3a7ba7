/*
 * Shows an achievement list beside the character panel. draw lays out one page of titles from
 * TextTables.titles, with a status label per entry taken from owner.achieved, plus scroll arrows
 * and the total achievement points; in list mode it also shows the wrapped description of the
 * selected entry. handleInput turns touches into key codes through hit zones and drag detection,
 * then one switch updates mode, firstRow, selectedRow and selected. Mode 0 keeps focus on the
 * character panel and mode 1 moves it into the list. draw clears owner.dirtyFlags and handleInput
 * sets bit 0 again, so every handled input asks for another frame.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class AchievementPage extends BattleMenu {
    /**
     * Zeroed together with detailOffset whenever the selection, the mode or the menu changes.
     */
    short detailScroll = 0;
    short detailOffset = 0;
    /**
     * Index in TextTables.titles of the top visible row; selected is rebuilt as firstRow +
     * selectedRow after every tap or scroll.
     */
    short firstRow = 0;
    /**
     * Cursor row within the current page, from 0 to pageSize - 1.
     */
    short selectedRow = 0;
    /**
     * Number of rows shown per page; it is also passed to moveCursorStep as the page step.
     */
    byte pageSize = 6;

    public AchievementPage(final GameState2 gameState) {
        super(gameState);
        this.game = gameState.screen;
    }

    @Override
    final void draw(final Graphics graphics) {
        // findPoint returns a layout point as {x, y}; with the current cursor layout, point 2 is
        // the list's top-left corner and point 3 its bottom-right corner.
        this.drawCharacterPanel(graphics, this.cursor, 0);
        final short[] listRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        final short listLeft = listRect[0];
        final short listTop = listRect[1];
        final short[] listEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
        // Rows are 2 * rowHeight apart, so with rowHeight 20 row 2 sits at listTop + 85. The bound
        // on titles.length cuts the last page short: firstRow 6 with 10 titles draws 4 rows.
        for (int i = 0; i < this.pageSize && this.firstRow + i < TextTables.titles.length; ++i) {
            GameScreen.drawTextColored(TextTables.titles[this.firstRow + i], listLeft + 5, listTop + 5 + this.game.rowHeight * 2 * i, graphics, 5513217, 5513217, 20);
            // The status text reads owner.achieved at the same absolute index, so achieved must be
            // at least as long as titles; a value of 1 picks the first of the two labels.
            GameScreen.drawTextColored((this.owner.achieved[this.firstRow + i] == 1) ? "\u5df2\u8fbe\u6210" : "\u672a\u8fbe\u6210", listEndRect[0] - 5, listTop + 5 + this.game.rowHeight * 2 * i, graphics, 5513217, 5513217, 24);
        }
        final int cursorX = listLeft + 25;
        final int cursorY = listTop + 10 + this.game.rowHeight * 2 * this.selectedRow;
        if (cursorX != -1 && cursorY != -1 && this.mode == 1) {
            // When phase is 0 the cursor offset cycles 1,1,2,2,3,3 as timers[0] advances (timer 4
            // gives 4 / 2 % 3 + 1 = 3); otherwise the offset stays at 1.
            final int cursorBob = (this.phase == 0) ? (this.owner.timers[0] / 2 % 3 + 1) : 1;
            this.game.drawVectorSprite(graphics, GameScreen.itemSet, cursorX + cursorBob, cursorY + cursorBob, 5, 2, null);
        }
        // The up arrow appears only when rows exist above the page, and the down arrow only when
        // titles remain past firstRow + pageSize.
        if (this.firstRow > 0) {
            this.game.drawVectorSprite(graphics, this.game.iconSet, (GameScreen.screenWidth >> 1) - 13, listTop + 2, 4, 2, null);
        }
        if (this.firstRow + this.pageSize < TextTables.titles.length) {
            this.game.drawVectorSprite(graphics, this.game.iconSet, (GameScreen.screenWidth >> 1) - 13, listEndRect[1] - 8, 4, 3, null);
        }
        final short[] textRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4);
        final short textLeft = textRect[0];
        final short textTop = textRect[1];
        final short[] textEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);
        final short textRight = textEndRect[0];
        final short textBottom = textEndRect[1];
        GameScreen.drawTextColored("\u6210\u5c31\u70b9\u6570\uff1a" + (int) this.owner.achievementPoints, textLeft + 5, textBottom - this.game.rowHeight, graphics, 5513217, 5513217, 20);
        this.game.drawVectorSprite(graphics, this.game.iconSet, GameScreen.screenWidth / 2, textTop, 17, -1, null);
        // The description is shown only in list mode and follows selected, the absolute title
        // index; wrapping leaves a 10-pixel margin on each side of the text box.
        if (this.mode == 1) {
            final int maxLines = textBottom - textTop;
            int lineY = textTop + 5;
            final String description = TextTables.achievements[this.selected];
            final String[] lines = GameScreen.wrapText(description, textRight - textLeft - 20, false);
            // The loop ends at the last wrapped line or at maxLines, which holds the box height in
            // pixels.
            for (int line = 0; line < maxLines && line < lines.length; ++line) {
                GameScreen.drawTextColored(lines[line], textLeft + 10, lineY, graphics, 5513217, 5513217, 20);
                lineY += this.game.rowHeight;
            }
        }
        final short[] buttonRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
        // The soft keys are anchored at point 1's x mirrored across the screen width.
        this.drawSoftKeys(graphics, GameScreen.screenWidth - buttonRect[0], buttonRect[1], 4);
        this.owner.dirtyFlags = 0;
    }

    final void handleInput(int key, final int touch) {
        // Hit zones are rebuilt on every call, so zones set up for another page cannot match here.
        this.game.clearHitZones();
        if (touch != 0) {
            this.owner.screen.playSfx(53);
            // touch packs x in the high 16 bits and y in the low 16 bits
            final int touchX = touch >> 16;
            final int touchY = touch & 0xFFFF;
            this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
            final short[] buttonRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            // A 140 by 70 box that ends at point 1 maps to -7, the back key handled in the switch
            // below.
            this.game.setHitZone(1, buttonRect[0] - 140, buttonRect[1] - 70, 140, 70, -7);
            key = this.game.hitTestOption(touchX, touchY);
            // Touches on the character panel are handled separately and do not replace the key
            // chosen above.
            this.handleCharacterTouch(touchX, touchY);
            if (this.mode != 0) {
                int hitRow = -1;
                final byte pageSize = this.pageSize;
                // Only rows that are actually drawn are tested; firstRow 6 with 10 titles tests 4
                // rows.
                final int visibleRows = (this.firstRow + this.pageSize > TextTables.titles.length) ? (TextTables.titles.length - this.firstRow) : pageSize;
                for (int i = 0; i < visibleRows; ++i) {
                    final short[] listRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                    final short listLeft = listRect[0];
                    final short listTop = listRect[1];
                    // Row i accepts touches from half a row above its text line to one and a half
                    // rows below it, a band 2 * rowHeight tall that matches the row spacing. With
                    // rowHeight 20, row 1 spans listTop + 40 to listTop + 80. Later rows overwrite
                    // earlier matches, so a touch on a shared edge goes to the lower row.
                    hitRow = ((touchX <= this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3)[0] - 5 && touchX >= listLeft + 5 && touchY <= listTop + 10 + this.game.rowHeight * 2 * i + this.game.rowHeight * 3 / 2 && touchY >= listTop + 10 + this.game.rowHeight * 2 * i - this.game.rowHeight / 2) ? i : hitRow);
                }
                boolean rowHit;
                if (hitRow != -1) {
                    this.detailScroll = 0;
                    this.detailOffset = 0;
                    // A tapped row becomes selectedRow and, offset by firstRow, the absolute
                    // selected index.
                    this.selectedRow = (short) hitRow;
                    this.selected = (short) (this.selectedRow + this.firstRow);
                    rowHit = true;
                    this.game.clearTouch();
                }
                else {
                    rowHit = false;
                }
                if (!rowHit) {
                    // Away from the rows, taps on the up and down arrows map to keys 50 and 56.
                    final short upTop = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2)[1];
                    final short[] listEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
                    final short listBottom = listEndRect[1];
                    this.game.setHitZone(3, (GameScreen.screenWidth >> 1) - 13 - 12, upTop + 2 - 8, 50, 40, 50);
                    this.game.setHitZone(4, (GameScreen.screenWidth >> 1) - 13 - 12, listBottom - 8 - 8, 50, 40, 56);
                    key = this.game.hitTestOption(touchX, touchY);
                    // A drag of more than one rowHeight from touchStartY becomes key -1 (finger
                    // moving down) or -2 (finger moving up). Resetting touchStartY to the current
                    // point makes each further rowHeight of dragging yield one more step, and
                    // touchLocked marks the gesture as used.
                    if (this.game.touchY > this.game.touchStartY + this.game.rowHeight) {
                        key = -1;
                        this.game.touchStartY = this.game.touchY;
                        this.game.touchLocked = true;
                        this.game.clearTouch();
                    }
                    else if (this.game.touchY < this.game.touchStartY - this.game.rowHeight) {
                        key = -2;
                        this.game.touchStartY = this.game.touchY;
                        this.game.touchLocked = true;
                        this.game.clearTouch();
                    }
                }
            }
            else {
                // In mode 0 most of the screen is a single zone that returns -6, so a tap almost
                // anywhere enters list mode.
                this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                key = this.game.hitTestOption(touchX, touchY);
            }
        }
        switch (key) {
            case -7: {
                // Back first leaves list mode. Only a back press from mode 0 closes the menu, and
                // it returns early, skipping the dirty flag at the end.
                if (this.mode == 1) {
                    this.detailScroll = 0;
                    this.detailOffset = 0;
                    this.mode = 0;
                    this.game.resetInput();
                    this.game.clearTouch();
                    break;
                }
                this.owner.menuOpen = false;
                this.detailScroll = 0;
                this.detailOffset = 0;
                this.selected = 0;
                this.exitMenu();
                return;
            }
            case -6:
            case -5:
            case 53: {
                // Confirm enters list mode at the first title; in list mode it only clears pending
                // input.
                if (this.mode == 0) {
                    this.detailScroll = 0;
                    this.detailOffset = 0;
                    this.mode = 1;
                    this.selected = 0;
                    this.firstRow = 0;
                    this.selectedRow = 0;
                }
                this.game.resetInput();
                this.game.clearTouch();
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
                    // In mode 0 the horizontal keys switch character and the down keys open the
                    // list at its top.
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.switchCharacter(key, this.cursor);
                    }
                    if (key == -2 || key == 56) {
                        this.detailScroll = 0;
                        this.detailOffset = 0;
                        this.mode = 1;
                        this.selected = 0;
                        this.firstRow = 0;
                        this.selectedRow = 0;
                    }
                }
                else {
                    // In list mode the vertical keys move firstRow through moveCursorStep, given
                    // the title count, argument 2 and the page size; selectedRow is kept.
                    this.firstRow = (short) GameScreen.moveCursorStep(this.firstRow, TextTables.titles.length, key, 2, this.pageSize);
                    this.selected = (short) (this.firstRow + this.selectedRow);
                    // If the page now ends before selectedRow, the selection clamps to the last
                    // title: with 10 titles, firstRow 6 and selectedRow 5, selected 11 becomes 9
                    // and selectedRow becomes 3.
                    if (this.selected > TextTables.titles.length - 1) {
                        this.selected = (short) (TextTables.titles.length - 1);
                        this.selectedRow = (short) (this.selected - this.firstRow);
                    }
                }
                this.game.resetInput();
                this.game.clearTouch();
                break;
            }
            default:
                break;
        }
        // Sets the layout index that later findPoint calls on this page read, then flags a redraw.
        this.cursor = 6;
        final GameState2 owner = this.owner;
        owner.dirtyFlags |= 0x1;
    }
}
