/*
 * Lists the player's open quests and shows the wrapped text of one of them; when owner.activeTask
 * names a quest, it shows that quest alone for confirmation. The constructor counts quests whose
 * status, quests[i][0], is 1 or 2. It builds rowLabels and rowIndices from their titles and calls
 * buildLines to wrap the chosen quest's text into names. draw reads these arrays. handleInput
 * turns touches into key codes, moves firstRow, cursorOffset and selected, and rebuilds names
 * whenever the chosen quest changes. state, copied from activeTask, splits each method into list
 * behavior (-1) and single-quest behavior; mode 0 keeps focus on the character panel and mode 1 on
 * the list or text.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.util.Vector;

public final class TaskPage extends BattleMenu {
    /**
     * First line of each open quest's text, in quest order; null when no quest is open, or in the
     * single-quest view.
     */
    protected String[] rowLabels;
    /**
     * Maps each list row to its quest index in owner.quests and in game.strings.
     */
    protected byte[] rowIndices;
    /**
     * Index of the top visible row.
     */
    int firstRow = 0;
    /**
     * Cursor row within the page; the chosen row, firstRow + cursorOffset, is stored in hp.
     */
    short cursorOffset = 0;
    /**
     * Number of rows shown per page; it is also the page step passed to moveCursorStep.
     */
    byte rowsPerPage = 7;

    public TaskPage(GameState2 gameState) {
        super(gameState);
        this.game = gameState.screen;
        // power is the number of text lines that fit in the detail box: the layout distance from
        // point 4 to point 5, less 8, divided by rowHeight. A distance of 168 with rowHeight 20
        // gives (168 - 8) / 20 = 8.
        this.power = (short) ((this.layoutDistanceY(this.cursor, 4, this.cursor, 5) - 8) / this.game.rowHeight);
        final short textLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4)[0];
        // bonus is the wrap width: the box width between points 4 and 5 less a 10-pixel margin.
        this.bonus = (short) (this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5)[0] - textLeft - 10);
        // kind counts the open quests; handleInput uses it as the row count for hit tests and list
        // scrolling.
        for (int i = 0; i < this.owner.quests.length; ++i) {
            if (this.owner.quests[i][0] == 1 || this.owner.quests[i][0] == 2) {
                ++this.kind;
            }
        }
        // An activeTask of -1 selects the list view; any other value makes state that quest's
        // index.
        if ((this.state = this.owner.activeTask) == -1) {
            int openCount = 0;
            for (int j = 0; j < this.owner.quests.length; ++j) {
                if (this.owner.quests[j][0] == 1 || this.owner.quests[j][0] == 2) {
                    // count ends as the highest open quest index.
                    this.count = (short) j;
                    ++openCount;
                }
            }
            if (openCount != 0) {
                this.rowLabels = new String[openCount];
                this.rowIndices = new byte[openCount];
                int k = 0;
                for (int task = 0; task < this.owner.quests.length; ++task) {
                    if (this.owner.quests[task][0] == 1 || this.owner.quests[task][0] == 2) {
                        this.rowLabels[k] = GameScreen.splitLines(this.game.strings[task + 18], '\n')[0];
                        this.rowIndices[k] = (byte) task;
                        ++k;
                    }
                }
                // Builds the text for the row held in hp, where the list starts.
                this.buildLines(this.rowIndices[this.hp], this.bonus);
            }
            else {
                this.rowLabels = null;
                this.rowIndices = null;
            }
        }
        else {
            // Recomputes power and bonus the same way as above, then wraps the single quest's
            // text.
            this.power = (short) ((this.layoutDistanceY(this.cursor, 4, this.cursor, 5) - 8) / this.game.rowHeight);
            final short detailLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4)[0];
            this.bonus = (short) (this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5)[0] - detailLeft - 10);
            this.buildLines(this.state, this.bonus);
        }
    }

    private void buildLines(final int taskIndex, final int wrapWidth) {
        int i = 0;
        final Vector allLines = new Vector<String>();
        this.labels = GameScreen.splitLines(this.game.strings[taskIndex + 18], '\n');
        for (int j = 1; j < this.labels.length; ++j) {
            // Progress reads quests[taskIndex][3] as the target. Type 1 counts item
            // quests[taskIndex][2] + player.regionOffset, capped at the target, so 7 held against
            // a target of 5 gives "   5/5". Type 3 counts the raw item id with both flags true.
            // Any other type shows the stored counter quests[taskIndex][4].
            if (j == 2 && this.owner.quests[taskIndex][1] != 0) {
                if (this.owner.quests[taskIndex][1] == 1) {
                    final String[] lines = this.labels;
                    final int line = j;
                    lines[line] = String.valueOf(lines[line]) + "   " + Math.min(this.owner.getItemCount(this.owner.quests[taskIndex][2] + this.owner.player.regionOffset, false, false), this.owner.quests[taskIndex][3]) + "/" + this.owner.quests[taskIndex][3];
                }
                else if (this.owner.quests[taskIndex][1] == 3) {
                    final String[] lines = this.labels;
                    final int line = j;
                    lines[line] = String.valueOf(lines[line]) + "   " + this.owner.getItemCount(this.owner.quests[taskIndex][2], true, true) + "/" + this.owner.quests[taskIndex][3];
                }
                else {
                    final String[] lines = this.labels;
                    final int line = j;
                    lines[line] = String.valueOf(lines[line]) + "   " + this.owner.quests[taskIndex][4] + "/" + this.owner.quests[taskIndex][3];
                }
            }
            final String[] wrapped = GameScreen.wrapText(this.labels[j], wrapWidth, false);
            for (int k = 0; k < wrapped.length; ++k) {
                allLines.addElement(wrapped[k]);
            }
        }
        // Copies the Vector into a plain array so that draw can index names directly.
        this.names = new String[allLines.size()];
        while (i < allLines.size()) {
            this.names[i] = (String) allLines.elementAt(i);
            ++i;
        }
        allLines.removeAllElements();
    }

    @Override
    final void draw(final Graphics graphics) {
        this.drawCharacterPanel(graphics, this.cursor, 0);
        final short[] listRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
        final short listLeft = listRect[0];
        final short listTop = listRect[1];
        final short[] listEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
        final short listRight = listEndRect[0];
        final short listBottom = listEndRect[1];
        final short[] textRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4);
        final short textLeft = textRect[0];
        final short textTop = textRect[1];
        final short[] textEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);
        final short textRight = textEndRect[0];
        final short textBottom = textEndRect[1];
        // List view: rows on the left, the chosen quest's text in the text box, and soft keys
        // drawn with argument 4.
        if (this.state == -1) {
            int cursorY = -1;
            int cursorX = -1;
            if (this.rowLabels != null) {
                // Each row is drawn 2 * rowHeight below the one before, with a bullet glyph before
                // its label.
                for (int i = 0; i < this.rowsPerPage && this.firstRow + i < this.rowLabels.length; ++i) {
                    this.game.drawVectorSprite(graphics, this.game.smallGlyphs, listLeft + 5 + 10, listTop + 10 + this.game.rowHeight * i * 2 + 9, 12, 0, null);
                    GameScreen.drawTextColored(this.rowLabels[this.firstRow + i], listLeft + 28, listTop + 10 + this.game.rowHeight * i * 2, graphics, 5513217, 5513217, 20);
                    // The cursor position is set only once a row is drawn, so with no rows it
                    // stays -1 and no cursor appears.
                    cursorY = listTop + this.cursorOffset * this.game.rowHeight * 2 + 15;
                    cursorX = listLeft + 50;
                }
                // Scroll arrows appear only in list focus and only when there is more than one
                // row.
                if (this.mode == 1 && this.rowLabels.length > 1) {
                    if (this.firstRow > 0) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, (GameScreen.screenWidth >> 1) - 13, listTop + 2, 4, 2, null);
                    }
                    if (this.firstRow + this.rowsPerPage < this.rowLabels.length) {
                        this.game.drawVectorSprite(graphics, this.game.iconSet, (GameScreen.screenWidth >> 1) - 13, listBottom - 8, 4, 3, null);
                    }
                }
            }
            else {
                // With no open quests, a single fixed message is centered in the list box.
                GameScreen.drawTextColored("\u65e0\u4efb\u52a1", (listRight - listLeft) / 2 - GameScreen.font.measureText("\u65e0\u4efb\u52a1") / 2, listTop + 4 + (listBottom - listTop) / 2 - GameScreen.font.getLineHeight() / 2, graphics, 5513217, 5513217, 20);
            }
            final byte rowHeight = this.game.rowHeight;
            final short power = this.power;
            final int firstLineY = textTop + 4;
            if (this.names != null) {
                int lineY = firstLineY;
                // Here selected is the first visible text line; at most power lines are drawn,
                // stopping at the end of names.
                for (int j = 0; j < power; ++j) {
                    final int line = this.selected + j;
                    if (line >= this.names.length) {
                        break;
                    }
                    GameScreen.drawTextColored(this.names[line], textLeft + 5, lineY, graphics, 5513217, 5513217, 20);
                    lineY += rowHeight;
                }
            }
            if (this.mode == 1) {
                if (cursorX != -1 && cursorY != -1) {
                    // The cursor alternates between a 0 and a 1 pixel offset every 4 ticks of
                    // timers[0].
                    final int cursorBob = this.owner.timers[0] / 4 % 2;
                    this.game.drawVectorSprite(graphics, GameScreen.itemSet, cursorX + cursorBob, cursorY + cursorBob, 5, 2, null);
                }
                final int arrowBob = this.owner.timers[0] / 2 % 3 + 1;
                // Text arrows: up when lines have scrolled off the top, down when lines remain
                // below the box.
                if (this.selected > 0) {
                    this.game.drawVectorSprite(graphics, this.game.iconSet, textRight - 24 - arrowBob, textBottom - 7, 4, 0, null);
                }
                if (this.names != null && this.selected + power < this.names.length) {
                    this.game.drawVectorSprite(graphics, this.game.iconSet, textRight - 28 + arrowBob, textBottom - 7, 4, 1, null);
                }
            }
            final short[] buttonRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            this.drawSoftKeys(graphics, GameScreen.screenWidth - buttonRect[0], buttonRect[1], 4);
        }
        else {
            GameScreen.drawTextColored(GameScreen.splitLines(this.game.strings[this.state + 18], '\n')[0], listLeft + 5, listTop + 4, graphics, 5513217, 5513217, 20);
            final byte rowHeight = this.game.rowHeight;
            final short power = this.power;
            final int firstLineY = textTop + 4;
            if (this.names != null) {
                int lineY = firstLineY;
                for (int k = 0; k < power; ++k) {
                    final int line = this.selected + k;
                    if (line >= this.names.length) {
                        break;
                    }
                    GameScreen.drawTextColored(this.names[line], textLeft + 5, lineY, graphics, 5513217, 5513217, 20);
                    lineY += rowHeight;
                }
            }
            final int arrowBob = this.owner.timers[0] / 2 % 3 + 1;
            if (this.selected > 0) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, textRight - 55 - arrowBob, textBottom - 17, 4, 0, null);
            }
            if (this.names != null && this.selected + power < this.names.length) {
                this.game.drawVectorSprite(graphics, this.game.iconSet, textRight - 50 + arrowBob, textBottom - 17, 4, 1, null);
            }
            final short[] buttonRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            this.drawSoftKeys(graphics, GameScreen.screenWidth - buttonRect[0], buttonRect[1], 1);
        }
        // Clearing the flags marks the page as drawn, and handleInput sets bit 0 again to request
        // a redraw.
        this.owner.dirtyFlags = 0;
    }

    final void handleInput(int key, final int touch) {
        // Touches are ignored while owner.menuOpen is set, but key codes still reach the switch.
        if (!this.owner.menuOpen) {
            this.game.clearHitZones();
            if (touch != 0) {
                this.owner.screen.playSfx(53);
                // touch packs x in the high 16 bits and y in the low 16 bits
                final int touchX = touch >> 16;
                final int touchY = touch & 0xFFFF;
                final short panelLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0)[0];
                final short[] buttonRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
                // Zone 0 covers the panel area above point 1 and returns -6; zone 1 is the back
                // box and returns -7.
                this.game.setHitZone(0, panelLeft, buttonRect[1] - 390, 400, 390, -6);
                this.game.setHitZone(1, buttonRect[0] - 140, buttonRect[1] - 70, 140, 70, -7);
                key = this.game.hitTestOption(touchX, touchY);
                // The character panel takes touches only in the list view.
                if (this.state == -1) {
                    this.handleCharacterTouch(touchX, touchY);
                }
                if (this.mode != 0) {
                    int hitRow = -1;
                    final byte rowsPerPage = this.rowsPerPage;
                    // The rows tested are capped by the open-quest count; firstRow 7 with 9 quests
                    // tests 2 rows.
                    final int visibleRows = (this.firstRow + this.rowsPerPage > this.kind) ? (this.kind - this.firstRow) : rowsPerPage;
                    for (int i = 0; i < visibleRows; ++i) {
                        final short[] listRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2);
                        final short listLeft = listRect[0];
                        final short listTop = listRect[1];
                        // Each row accepts touches from half a row above its line to one and a
                        // half rows below it, matching the row spacing, and the last match wins.
                        hitRow = ((touchX <= this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3)[0] - 5 && touchX >= listLeft + 5 && touchY <= listTop + 10 + this.game.rowHeight * 2 * i + this.game.rowHeight * 3 / 2 && touchY >= listTop + 10 + this.game.rowHeight * 2 * i - this.game.rowHeight / 2) ? i : hitRow);
                    }
                    boolean rowHit;
                    if (hitRow != -1) {
                        // A tapped row becomes the chosen quest and its text is rebuilt; in the
                        // single-quest view rowLabels is null, so nothing is rebuilt.
                        this.cursorOffset = (short) hitRow;
                        this.hp = (short) (this.cursorOffset + this.firstRow);
                        if (this.rowLabels != null) {
                            this.buildLines(this.rowIndices[this.hp], this.bonus);
                        }
                        rowHit = true;
                        this.game.clearTouch();
                    }
                    else {
                        rowHit = false;
                    }
                    if (!rowHit) {
                        final short upTop = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 2)[1];
                        final short[] listEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 3);
                        final short listBottom = listEndRect[1];
                        // The up and down list arrows return 50 and 56. The two small zones at the
                        // text box's bottom right return 52 and 54, which page the text, and they
                        // shift with arrowBob like the drawn arrows.
                        this.game.setHitZone(2, (GameScreen.screenWidth >> 1) - 13 - 12, upTop + 2 - 8, 50, 40, 50);
                        this.game.setHitZone(3, (GameScreen.screenWidth >> 1) - 13 - 12, listBottom - 8 - 8, 50, 40, 56);
                        final short[] textEndRect = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 5);
                        final short textRight = textEndRect[0];
                        final short textBottom = textEndRect[1];
                        final int arrowBob = this.owner.timers[0] / 2 % 3 + 1;
                        this.game.setHitZone(4, textRight - 75 + arrowBob, textBottom - 29, 21, 21, 52);
                        this.game.setHitZone(5, textRight - 50 - arrowBob, textBottom - 29, 21, 21, 54);
                        key = this.game.hitTestOption(touchX, touchY);
                        // A drag of more than one rowHeight becomes key -1 or -2 and restarts from
                        // the current point, so a long drag steps repeatedly.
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
                    // In mode 0 a tap over most of the screen returns -6, which enters list focus.
                    this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                    key = this.game.hitTestOption(touchX, touchY);
                }
            }
        }
        switch (key) {
            case -7: {
                // Back in list focus returns to panel focus and resets every selection index. In
                // the single-quest view, back only clears input. From panel focus in the list view
                // it closes the menu, clears activeTask and returns early, skipping the redraw
                // flag.
                if (this.mode == 1) {
                    if (this.state == -1) {
                        this.mode = 0;
                        this.selected = 0;
                        this.targetIndex = 0;
                        this.hp = 0;
                        this.firstRow = 0;
                        this.cursorOffset = 0;
                    }
                }
                else if (this.state == -1) {
                    this.owner.menuOpen = false;
                    this.selected = 0;
                    this.owner.activeTask = -1;
                    this.exitMenu();
                    return;
                }
                this.game.resetInput();
                this.game.clearTouch();
                break;
            }
            case -6:
            case -5:
            case 53: {
                // Confirm in panel focus enters list focus at the first row. In the single-quest
                // view with list focus, it sets the quest's status to 1, clears activeTask and
                // leaves the menu.
                if (this.mode == 0) {
                    this.hp = 0;
                    if (this.rowLabels != null) {
                        this.buildLines(this.rowIndices[this.hp], this.bonus);
                    }
                    this.mode = 1;
                }
                else if (this.state != -1) {
                    this.owner.quests[this.state][0] = 1;
                    this.owner.activeTask = -1;
                    this.mode = 0;
                    this.exitMenu();
                    return;
                }
                this.game.resetInput();
                this.game.clearTouch();
                break;
            }
            case -4:
            case -3:
            case 52:
            case 54: {
                if (this.mode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        this.switchCharacter(key, this.cursor);
                    }
                }
                else if (this.names != null) {
                    // In text focus the horizontal keys scroll the text. The limit names.length -
                    // power + 1 stops scrolling once the last page fills the box (12 lines with
                    // power 5 gives a limit of 8), and power is also the step.
                    this.selected = (byte) GameScreen.moveCursorStep(this.selected, this.names.length - this.power + 1, key, 1, this.power);
                }
                this.game.resetInput();
                this.game.clearTouch();
                break;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                // From panel focus the vertical keys open the list at the first row, as confirm
                // does.
                if (this.mode == 0) {
                    if (key == -2 || key == 56) {
                        this.hp = 0;
                        if (this.rowLabels != null) {
                            this.buildLines(this.rowIndices[this.hp], this.bonus);
                        }
                        this.mode = 1;
                    }
                }
                else if (this.state == -1) {
                    this.selected = 0;
                    if (this.rowLabels != null) {
                        this.firstRow = (short) GameScreen.moveCursorStep(this.firstRow, this.kind, key, 2, this.rowsPerPage);
                        this.hp = (short) (this.firstRow + this.cursorOffset);
                        // Clamps when the page runs past the last row: with 9 quests, firstRow 7
                        // and cursorOffset 4, hp 11 becomes 8 and cursorOffset becomes 1.
                        if (this.hp > this.rowLabels.length - 1) {
                            this.hp = (short) (this.rowLabels.length - 1);
                            this.cursorOffset = (short) (this.hp - this.firstRow);
                        }
                        this.buildLines(this.rowIndices[this.hp], this.bonus);
                    }
                }
                this.game.resetInput();
                this.game.clearTouch();
                break;
            }
            default:
                break;
        }
        // Sets the layout index that later findPoint calls on this page read, then requests a
        // redraw.
        this.cursor = 5;
        final GameState2 owner = this.owner;
        owner.dirtyFlags |= 0x1;
    }
}
