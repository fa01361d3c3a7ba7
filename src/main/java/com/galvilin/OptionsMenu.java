/*
 * Runs an options screen in two modes: in mode 0 the character panel and the tab list take input,
 * and in mode 1 the content panel of the selected tab (targetIndex) is active. The constructor
 * sizes the tab list from two layout points. draw renders the list, the highlight and the content
 * for tab 1 (four setting rows) or tab 2 (wrapped, scrollable text). handleInput first turns
 * touches into key codes through hit zones, then one switch applies every key code, writing
 * settings into shared game and owner state. Scroll limits in handleInput use lines and
 * visibleLines as last computed by draw.
 */
package com.galvilin;

import app.graphics.Graphics;

/**
 * Options menu. Tab 1 holds the music, sound and two percentage settings;
 * tab 2 shows a scrollable block of text.
 */
public final class OptionsMenu extends BattleMenu
{
    /**
     * Number of whole text rows that fit in the content panel, computed in draw and read by
     * handleInput to bound scrollOffset.
     */
    int visibleLines;

    /**
     * Holds a SaveMenu only while a save runs in handleInput; it is set back to null right after.
     */
    protected SaveMenu popup;

    /**
     * Wrapped text of tab 2, rebuilt on each draw while that tab shows; starts as a one-entry
     * array so lines.length is usable before the first draw.
     */
    String[] lines;

    /**
     * Index of the first text line shown in tab 2; reset to 0 when leaving tab 2 or entering mode
     * 1.
     */
    int scrollOffset;

    public OptionsMenu(GameState2 state)
    {
        super(state);

        lines = new String[] { "" };

        scrollOffset = 0;

        this.game = state.screen;

        // Height available to the tab list: the vertical distance between layout points 2 and 3,
        // less 8 pixels of padding.
        int range = layoutDistanceY(cursor, 2, cursor, 3) - 8;

        count = 4;
        // Row height is range shared among the four tabs but at least 26, and the visible row
        // count is range divided by that height, capped at count; e.g. range 200 gives height 50
        // and 4 rows, while range 80 gives 20, raised to 26, so only 3 rows fit and the list
        // scrolls.
        params[2] = (byte) (range / count);
        if (params[2] < 26)
            params[2] = 26;
        params[1] = (byte) (range / params[2]);
        if (params[1] > count)
            params[1] = (byte) count;
    }

    /**
     * Renders the options screen with left tab menu and right content panel.
     */
    @Override
    final void draw(Graphics g)
    {
        drawCharacterPanel(g, cursor, 0);
        // Layout point 2 gives the list's left x and top y, point 3 its right x and bottom y;
        // their mean x is the column centre used below.
        short[] leftPanel = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 2);
        int leftRight = leftPanel[0];
        int leftTop = leftPanel[1];
        short[] rightPanel = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 3);
        int visibleRows = params[1];
        int hlX = -1, hlY = -1;
        // Scrolls just enough to keep targetIndex on the last visible row; e.g. 3 rows with
        // targetIndex 3 gives startRow 1 (tabs 1 to 3), and targetIndex 1 gives -1, clamped to 0.
        int startRow = targetIndex - visibleRows + 1;
        if (startRow < 0)
            startRow = 0;
        int cy = leftTop + 8;
        int rowH = params[2];

        for (int row = 0; row < visibleRows; row++) {
            int idx = (row + startRow) % count;

            // Frame 16 is the row background; the next call draws label frame 23 + idx, one frame
            // per tab.
            this.game.drawVectorSprite(g, GameScreen.itemSet, (rightPanel[0] + leftRight) / 2, cy, 16, 12, null);

            this.game.drawVectorSprite(g, GameScreen.itemSet, (rightPanel[0] + leftRight) / 2, cy + 6, 23 + idx, -1, null);

            // The selected row's position is only recorded here so the marker can be drawn after
            // the loop, on top of every row.
            if (idx == targetIndex) {
                hlX = (rightPanel[0] + leftRight) / 2 + 25;

                hlY = cy + 10 + 2;
            }

            cy += rowH;
        }

        if (hlX != -1 && hlY != -1 && mode == 1)
        {
            // Offset cycles 0, 1, 2 as owner.timers[0] advances, each value held for two ticks, so
            // the marker shakes diagonally.
            int wobble = (owner.timers[0] / 2) % 3;
            this.game.drawVectorSprite(g, GameScreen.itemSet, hlX + wobble + 1, hlY + wobble + 1, 5, 2, null);
        }

        // Up arrow while rows above are hidden; down arrow while targetIndex + visibleRows is
        // below count, e.g. 3 rows with targetIndex 0 gives 3 < 4.
        if (startRow > 0)
        {
            this.game.drawVectorSprite(g, this.game.iconSet, GameScreen.screenWidth / 2 - 4, leftTop, 1, 6, null);
        }
        if (targetIndex + visibleRows < count)
        {
            this.game.drawVectorSprite(g, this.game.iconSet, GameScreen.screenWidth / 2 - 4, rightPanel[1], 1, 5, null);
        }

        // Points 4 and 5 bound the content panel; the clip is inset 2 pixels at the sides and 3 at
        // top and bottom to keep content inside its frame.
        leftPanel = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 4);
        leftRight = leftPanel[0];
        leftTop = leftPanel[1];
        rightPanel = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 5);
        g.setClip(leftRight + 2, leftTop + 3, rightPanel[0] - leftRight - 4, rightPanel[1] - leftTop - 6);

        if (mode == 1)
        {
            if (targetIndex == 1)
            {
                // Arrows of the selected row are pushed outward by 1 to 3 pixels, changing every
                // two animation ticks.
                int bounce = (this.game.animTick / 2) % 3 + 1;
                int cx = (rightPanel[0] + leftRight) / 2 - 60;
                int top = 113;

                // Tab 1 draws four rows at fixed y 113, 193, 273 and 353 (80 apart), each with
                // label frame 27 to 30, a value centred 60 pixels right of the panel centre, and
                // arrows 22 pixels either side of it.
                this.game.drawVectorSprite(g, GameScreen.itemSet, cx, top, 27, -1, null);
                // The value text is one of two strings, picked by whether musicOption is 0.
                String onOff = this.game.musicOption == 0 ? "\u5173" : "\u5f00";
                GameScreen.drawTextColored(onOff, (rightPanel[0] + leftRight) / 2 + 60 - GameScreen.font.measureText(onOff) / 2, top, g, 0x542001, 0x542001, 20);

                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 - 22 - (this.game.selectedRow == 0 ? bounce : 0), top + 12, 4, 0, null);
                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 + 22 + (this.game.selectedRow == 0 ? bounce : 0), top + 12, 4, 1, null);

                cx = (rightPanel[0] + leftRight) / 2 - 60;

                this.game.drawVectorSprite(g, GameScreen.itemSet, cx, 193, 28, -1, null);
                String sfxOnOff = this.game.sfxOption == 0 ? "\u5173" : "\u5f00";

                GameScreen.drawTextColored(sfxOnOff, (rightPanel[0] + leftRight) / 2 + 60 - GameScreen.font.measureText(sfxOnOff) / 2, 193, g, 0x542001, 0x542001, 20);

                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 - 22 - (this.game.selectedRow == 1 ? bounce : 0), 193 + 12, 4, 0, null);
                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 + 22 + (this.game.selectedRow == 1 ? bounce : 0), 193 + 12, 4, 1, null);

                cx = (rightPanel[0] + leftRight) / 2 - 60;
                this.game.drawVectorSprite(g, GameScreen.itemSet, cx, 273, 29, -1, null);
                // Shows the rate as a whole number with a percent sign, or a separate string when
                // the rate is 0.
                String hpStr = (int) owner.recoverRates[0] + "%";
                if (owner.recoverRates[0] == 0)
                    hpStr = "\u65e0";

                GameScreen.drawTextColored(hpStr, (rightPanel[0] + leftRight) / 2 + 60 - GameScreen.font.measureText(hpStr) / 2, 273, g, 0x542001, 0x542001, 20);

                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 - 22 - (this.game.selectedRow == 2 ? bounce : 0), 273 + 12, 4, 0, null);
                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 + 22 + (this.game.selectedRow == 2 ? bounce : 0), 273 + 12, 4, 1, null);

                this.game.drawVectorSprite(g, GameScreen.itemSet, (rightPanel[0] + leftRight) / 2 - 60, 353, 30, -1, null);
                String mpStr = (int) owner.recoverRates[1] + "%";
                if (owner.recoverRates[1] == 0)
                    mpStr = "\u65e0";

                GameScreen.drawTextColored(mpStr, (rightPanel[0] + leftRight) / 2 + 60 - GameScreen.font.measureText(mpStr) / 2, 353, g, 0x542001, 0x542001, 20);

                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 - 22 - (this.game.selectedRow == 3 ? bounce : 0), 353 + 12, 4, 0, null);
                this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 60 + 22 + (this.game.selectedRow == 3 ? bounce : 0), 353 + 12, 4, 1, null);
            }

            if (targetIndex == 2)
            {
                // Rewrapped each frame to the panel width minus 10 pixels.
                lines = this.game.wrapText(this.game.strings[3], rightPanel[0] - leftRight - 10, false);

                // Leftover height is split to centre the text block; e.g. height 300 with
                // rowHeight 28 fits 10 lines, leaving 20, so text starts 10 pixels down.
                visibleLines = (rightPanel[1] - leftTop) / this.game.rowHeight;
                int hSpace = rightPanel[1] - leftTop;
                int vSpace = (rightPanel[1] - leftTop - (this.game.rowHeight * visibleLines)) / 2;
                // The loop bound is the panel height in pixels, not a line count; rows past the
                // bottom are cut by the clip, and the break stops at the end of the text.
                for (int row = 0; row < hSpace; row++)
                {
                    int i = row + scrollOffset;
                    if (i >= lines.length)
                        break;

                    GameScreen.drawTextColored(lines[i], leftRight + 5, leftTop + vSpace + 0, g, 0x542001, 0x542001, 20);

                    vSpace += this.game.rowHeight;
                }

                if (scrollOffset > 0)
                {
                    this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 - 25, rightPanel[1] + 10, 4, 2, null);
                }
                // Right arrow while more lines remain below than fit in the panel.
                if (scrollOffset < lines.length - visibleLines + 0)
                {
                    this.game.drawVectorSprite(g, this.game.iconSet, (rightPanel[0] + leftRight) / 2 + 20, rightPanel[1] + 10, 4, 3, null);
                }
            }
        }

        leftPanel = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 1);
        // Soft keys are placed from layout point 1, its x mirrored from the right screen edge.
        drawSoftKeys(g, GameScreen.screenWidth - leftPanel[0], leftPanel[1], 4);
        // Cleared after a full redraw; handleInput sets bit 1 again to request the next one.
        owner.dirtyFlags = 0;
    }

    final void handleInput(int key, int touch)
    {
        short[] tabBounds;
        // Zones are rebuilt on each call, so only zones set in this call can match.
        this.game.clearHitZones();

        if (touch != 0) {
            owner.screen.playSfx(53);

            // Touch packs x in the high 16 bits and y in the low 16.
            int tx = touch >> 16, ty = touch & 65535;
            tabBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 0);

            tabBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 1);
            // A 140 by 70 area left of and above point 1 maps to key -7 (back); hitTestOption
            // returns the key of the zone hit.
            this.game.setHitZone(1, tabBounds[0] - 140, tabBounds[1] - 70, 140, 70, -7);
            key = this.game.hitTestOption(tx, ty);
            handleCharacterTouch(tx, ty);

            if (mode == 0)
            {
                // In mode 0 a large central area maps to -6, which enters mode 1 in the switch
                // below.
                this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
                key = this.game.hitTestOption(tx, ty);
            } else {
                short[] tabPanel = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 2);
                int left = tabPanel[0], top = tabPanel[1];
                tabBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 3);

                boolean handled = false;

                // Same geometry as draw: params[1] rows of height params[2], 146 pixels wide,
                // centred on the list.
                int pos = GameScreen.findHitIndex(tx, ty, params[1], 1, (tabBounds[0] + left) / 2 - 73, top + 4, 146, params[2]);

                if (pos != -1)
                {
                    // Adds the startRow that draw used to turn a visible row into a tab index;
                    // e.g. 3 rows with targetIndex 3 maps row 0 to tab 1.
                    pos = (pos + Math.max(0, targetIndex - params[1] + 1)) % count;
                    // Tapping tab 0 or 3 when already selected acts as key 53, which runs
                    // handleMenuAction; other taps only select.
                    key = (pos == targetIndex && (targetIndex == 0 || targetIndex == 3)) ? 53 : key;
                    targetIndex = (short) pos;
                    if (targetIndex != 2)
                        scrollOffset = 0;

                    if (targetIndex != 1)
                    {
                        // Leaving tab 1 reloads the editing copies from stored values: rates are
                        // kept as tenths, so a rate of 70 becomes 7.
                        this.game.selectedRow = 0;
                        this.game.musicOption = this.game.savedSoundIndex;
                        this.game.sfxOption = this.game.sfxOn;
                        this.game.hpPercent = owner.recoverRates[0] / 10;
                        this.game.mpPercent = owner.recoverRates[1] / 10;
                    }

                    handled = true;
                    this.game.clearTouch();
                }

                tabBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 4);
                left = tabBounds[0];
                top = tabBounds[1];
                tabBounds = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, 5);

                // a touch inside the content panel that did not hit a tab
                handled = handled ? handled : !GameScreen.pointInRect(new int[] { left, top, tabBounds[0], tabBounds[1] }, tx, ty);
                if (!handled) {
                    key = this.game.hitTestOption(tx, ty);
                    if (targetIndex == 1)
                    {
                        // Four rows 80 pixels high from y 90, 360 wide; a hit selects that setting
                        // row.
                        int hitRow = GameScreen.findHitIndex(tx, ty, 4, 1, (tabBounds[0] + left) / 2 - 180, 90, 360, 80);
                        if (hitRow != -1)
                            this.game.selectedRow = (short) hitRow;

                        // Y of the selected row, 117 + 80 per row (row 2 gives 277); the two 60 by
                        // 60 zones beside its value map to -3 and -4, handled as direction keys
                        // below.
                        pos = this.game.selectedRow * 80 + 117;

                        this.game.setHitZone(3, (tabBounds[0] + left) / 2 + 4 - 30 * 2 / 3 - 10, pos - 10, 30 * 2, 30 * 2, -3);
                        this.game.setHitZone(4, (tabBounds[0] + left) / 2 + 81 - 10, pos - 10, 30 * 2, 30 * 2, -4);
                        key = this.game.hitTestOption(tx, ty);
                    }

                    if (targetIndex == 2)
                    {
                        // A drag of more than one rowHeight becomes one scroll step (-1 downward,
                        // -2 upward); resetting touchStartY lets a long drag step once per row.
                        if (this.game.touchY > this.game.touchStartY + this.game.rowHeight)
                        {
                            key = -1;
                            this.game.touchStartY = this.game.touchY;
                        }
                        else if (this.game.touchY < this.game.touchStartY - this.game.rowHeight)
                        {
                            key = -2;
                            this.game.touchStartY = this.game.touchY;
                        }
                    }
                }

            }
        }

        switch (key)
        {
        case -7:
            // Back from mode 1 returns to the tab list at tab 0; from mode 0 it closes the menu,
            // and the return skips the cursor and redraw updates at the end.
            if (mode == 1)
            {
                mode = 0;
                targetIndex = 0;
                this.game.resetInput();
                this.game.clearTouch();
                break;
            } else {

                owner.menuOpen = false;
                exitMenu();
                return;
            }

        case -6:
        case -5:
        case 53:
            if (mode == 0)
            {
                scrollOffset = 0;
                this.game.selectedRow = 0;
                this.game.musicOption = this.game.savedSoundIndex;
                this.game.sfxOption = this.game.sfxOn;
                this.game.hpPercent = owner.recoverRates[0] / 10;
                this.game.mpPercent = owner.recoverRates[1] / 10;
                mode = 1;

            } else {

                this.game.resetInput();
                // A true result from handleMenuAction for this tab closes the menu.
                if (this.game.handleMenuAction(targetIndex, 1))
                {
                    exitMenu();
                    return;
                }
            }

            this.game.resetInput();
            this.game.clearTouch();
            break;

        case -4:
        case -3:
        case -2:
        case -1:
        case 50:
        case 52:
        case 54:
        case 56:
            if (mode == 0)
            {
                // In mode 0, keys -4, -3, 52 and 54 switch character, and -2 or 56 enter mode 1
                // the same way as confirm.
                if (key == -4 || key == -3 || key == 52 || key == 54)
                {
                    switchCharacter(key, cursor);
                }
                if (key == -2 || key == 56)
                {
                    scrollOffset = 0;
                    this.game.selectedRow = 0;
                    this.game.musicOption = this.game.savedSoundIndex;
                    this.game.sfxOption = this.game.sfxOn;
                    this.game.hpPercent = owner.recoverRates[0] / 10;
                    this.game.mpPercent = owner.recoverRates[1] / 10;
                    mode = 1;
                }
            } else {
                if (targetIndex == 1)
                {
                    // The same key moves selectedRow among four rows and then changes the setting
                    // of the row now selected; the calls differ only in their last argument.
                    this.game.selectedRow = GameScreen.moveCursor(this.game.selectedRow, 4, key, 6);
                    switch (this.game.selectedRow)
                    {
                    case 0:
                        this.game.musicOption = GameScreen.moveCursor(this.game.musicOption, 2, key, 5);
                        // savedSoundIndex mirrors musicOption; a positive value plays the track
                        // listed in tileFlags for owner.currentCard, and 0 stops music.
                        this.game.savedSoundIndex = (byte) this.game.musicOption;
                        if (this.game.savedSoundIndex > 0)
                        {
                            this.game.savedIndex = this.game.savedSoundIndex;
                            this.game.musicEnabled = true;
                            this.game.playMusic(this.game.tileFlags[owner.currentCard], -1);
                        } else {
                            this.game.savedIndex = this.game.savedSoundIndex;
                            this.game.musicEnabled = true;
                            this.game.playMusic(-1, -1);
                            // musicEnabled is set only for the stop call, so music stays disabled
                            // afterwards.
                            this.game.musicEnabled = false;
                        }
                        break;
                    case 1:
                        this.game.sfxOption = GameScreen.moveCursor(this.game.sfxOption, 2, key, 5);
                        // sfxOn mirrors sfxOption and useSound follows whether it is positive.
                        this.game.sfxOn = (byte) this.game.sfxOption;
                        if (this.game.sfxOn > 0)
                        {
                            this.game.useSound = true;
                        } else {

                            this.game.useSound = false;
                        }
                        break;
                    case 2:
                        this.game.hpPercent = GameScreen.moveCursor(this.game.hpPercent, 10, key, 5);
                        // Step count 0 to 9 is stored times ten, e.g. 5 becomes a rate of 50.
                        owner.recoverRates[0] = (byte) (this.game.hpPercent * 10);
                        break;
                    case 3:
                        this.game.mpPercent = GameScreen.moveCursor(this.game.mpPercent, 10, key, 5);
                        owner.recoverRates[1] = (byte) (this.game.mpPercent * 10);
                        break;
                    }

                    // Each direction key in tab 1 writes the save header through a temporary
                    // SaveMenu, so changes are stored at once.
                    popup = new SaveMenu(owner);

                    popup.saveHeader();
                    popup = null;
                    this.game.clearTouch();
                }
                if (targetIndex == 2)
                    scrollOffset = GameScreen.moveCursor(scrollOffset, lines.length - visibleLines + 1, key, 2);
            }

            this.game.resetInput();
            break;
        }

        // cursor goes back to 7, the layout set that the findPoint calls in draw and here read
        // from; bit 1 of dirtyFlags requests a redraw.
        cursor = 7;
        owner.dirtyFlags |= 1;
    }
}
