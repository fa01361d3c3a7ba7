/*
 * A singleton modal text box. showDialog lays out wrapped text for a numeric mode, sizes and
 * places the box, and may run a blocking loop (mode 1 paging in setLines, scrolling or timed
 * screens for modes 4–8). It then polls keys and touches, calling GameScreen.refresh on every pass
 * until a result code is chosen. drawBox, drawLines and drawItems render from the static fields
 * that showDialog fills (type, wrappedText, lines, options, frameRect, fade, timer); showDialog
 * clears most of them before returning. showOptions, showNotice and showPrompt pick the style
 * flags and decode the result.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.util.Vector;

public final class Dialog2 {
    /**
     * Created on the first getInstance call; any GameState2 passed on later calls is ignored.
     */
    private static Dialog2 instance;
    /**
     * Text rows for the current dialog, either wrapped to a width or split on '$'; set to null
     * when showDialog returns.
     */
    public static String[] wrappedText = null;
    /**
     * Mode of the dialog in progress; drawBox and drawLines switch on it to choose a layout.
     */
    public static byte type = 0;
    /**
     * Menu entries of the current dialog; while non-null, showDialog packs the selected index into
     * bits 8 and up of its result.
     */
    public static String[] options = null;
    /**
     * Portrait or icon shape data passed to the sprite drawers; mode 2 replaces the caller's value
     * with iconSet element 1.
     */
    public static short[] frameRect = null;
    /**
     * Signed brightness for mode 6: 0 to 255 while fading in, negative while fading out; drawBox
     * passes it to setAdjustedColor.
     */
    public static int fade = 0;
    /**
     * Drawn above the text in modes 1 and 2 only when non-empty; showDialog resets it to "" after
     * every dialog, so callers set it before each call.
     */
    public static String title = "";
    /**
     * Index of the first entry of lines that drawLines renders; setLines advances it one page at a
     * time.
     */
    public static int scrollOffset = 0;
    /**
     * Copy of wrappedText with colour runs carried across rows; drawLines may rewrite its entries
     * while drawing.
     */
    public static String[] lines = null;
    /**
     * Scroll position in pixels for modes 4 and 5; showDialog's loop and drawBox both increment
     * it, and showDialog sets it back to 0 afterwards.
     */
    public static short timer = 0;
    public short lineIndex = 0;
    /**
     * Used as the mode 1 text offset when a portrait is shown and side is 1; wideWidth is used for
     * any other side.
     */
    public short maxWidth = 310;
    public short wideWidth = 370;
    /**
     * Holds a height in pixels, not a width: three rows in modes 0 and 10, at least five rows in
     * mode 1. drawBox sizes the frame from it and setLines derives the page size from it.
     */
    public static short labelWidth;
    public short margin = 82;
    public short gap = 31;
    public byte spacing = 8;
    public byte buttonOffset = 88;
    public byte closeOffset = 29;
    /**
     * While true, mode 1 recomputes textOffset from the portrait and side; when false, the current
     * textOffset is kept.
     */
    public boolean autoWidth = true;
    /**
     * Pixels reserved beside the text for a portrait; the wrap width is top minus textOffset.
     */
    public int textOffset = 0;
    protected GameState2 host;
    protected GameScreen screen;
    /**
     * Key code left by setLines paging; -7 here makes showDialog's loop end on its first pass,
     * after which it is cleared.
     */
    public int lastKey;
    /**
     * Pixel height of the box; showDialog caps it at screenHeight - 24 and turns the excess into
     * scrollable rows.
     */
    private short boxHeight;
    /**
     * Holds the text width in pixels, not a coordinate; drawBox centres the box at (screenWidth -
     * top) / 2.
     */
    private short top;
    private short boxY;
    private short scrollBase;
    /**
     * Style bits: 0x1 affirmative answer, 0x2 negative answer, 0x4 close; a value of 0 in the low
     * three bits means any input closes. Bit 0x8 is read from the style argument, not from this
     * field.
     */
    private byte flags;
    /**
     * Highlighted option index; becomes bits 8 and up of the result.
     */
    private byte selected;
    /**
     * 1 puts the portrait and the cancel zone at the screen's left-hand layout; any other value
     * uses the right-hand one.
     */
    public byte side;
    /**
     * Frame growth in percent; drawBox draws only the frame until it reaches 100.
     */
    public byte anim;
    /**
     * Row pitch of the option list, one text row plus 20 px.
     */
    public int lineHeight;

    /**
     * Caches the screen and computes lineHeight once, so later changes to rowHeight do not reach
     * lineHeight.
     */
    private Dialog2(GameState2 state) {
        this.host = state;
        this.screen = state.screen;
        this.lineHeight = this.screen.rowHeight + 20;
    }

    /**
     * Returns 1 for affirmative, 2 for negative and 4 for dismiss, with the option index OR-ed in
     * at bits 8+ when menuItems is given. Mode 4 never enters the input loop, so it returns 0 when
     * the scroll ends and 1 when skipped.
     */
    private int showDialog(String text, int style, String[] menuItems, short[] frameData, int mode) {
        type = (byte) mode;
        // Default text width; most modes overwrite it below.
        this.top = (short) (GameScreen.screenWidth - 16);
        frameRect = frameData;
        this.flags = (byte) style;
        switch (mode) {
            // Mode 10 wraps to a fixed 400 px and uses a three-row box.
            case 10: {
                this.textOffset = 2 * this.margin;
                this.top = (short) (GameScreen.screenWidth / 2);
                wrappedText = GameScreen.wrapText(text, 400, true);
                labelWidth = this.boxHeight = (short) (3 * this.screen.rowHeight);
                break;
            }
            case 6: {
                // Modes 6 and 8 are not wrapped; '$' in the text marks each line break.
                wrappedText = GameScreen.splitLines(text, '$');
                break;
            }
            case 8: {
                wrappedText = GameScreen.splitLines(text, '$');
                break;
            }
            case 3: {
                this.top = (short) (GameScreen.screenWidth - 16);
                wrappedText = GameScreen.wrapText(text, this.top, true);
                this.boxHeight = (short) (wrappedText.length * this.screen.rowHeight);
                break;
            }
            // Mode 1 is the portrait dialog; its text width shrinks by textOffset so the text
            // clears the portrait.
            case 1: {
                if (this.autoWidth) {
                    if (frameRect == null) {
                        this.textOffset = 2 * this.margin + 0;
                    } else if (this.side == 1) {
                        this.textOffset = this.maxWidth + this.margin;
                    } else {
                        this.textOffset = this.wideWidth + this.margin;
                    }
                }
                labelWidth = (short) (5 * this.screen.rowHeight);
                this.top = (short) (GameScreen.screenWidth - 36);
                wrappedText = GameScreen.wrapText(text, this.top - this.textOffset, true);
                // At least five rows tall: with rowHeight 30, three wrapped lines give max(90,
                // 150) = 150.
                this.boxHeight = (short) Math.max(wrappedText.length * this.screen.rowHeight, labelWidth);
                break;
            }
            case 2: {
                // Height is the text plus one row, but never under four rows: two lines at
                // rowHeight 30 give max(90, 120) = 120.
                this.textOffset = 2 * this.margin;
                this.top = (short) (GameScreen.screenWidth - 36);
                wrappedText = GameScreen.wrapText(text, this.top - this.textOffset, true);
                if (title.equals("")) {
                    this.boxHeight = (short) (wrappedText.length * this.screen.rowHeight + this.screen.rowHeight);
                } else {
                    this.boxHeight = (short) (wrappedText.length * this.screen.rowHeight + this.screen.rowHeight);
                }
                this.boxHeight = (short) Math.max(this.boxHeight, this.screen.rowHeight * 4);
                labelWidth = this.boxHeight;
                // The frameData argument is discarded in this mode.
                frameRect = (short[]) this.screen.iconSet.elementAt(1);
                break;
            }
            case 4:
            case 5: {
                // Modes 4 and 5 are the scrolling screens; the box height is the full text height
                // and is only used for sizing.
                this.top = (short) (GameScreen.screenWidth - 24);
                wrappedText = GameScreen.wrapText(text, this.top, true);
                this.boxHeight = (short) (wrappedText.length * this.screen.rowHeight);
                break;
            }
            case 0: {
                // Mode 0 is the menu layout used by showOptions.
                this.textOffset = 2 * this.margin;
                this.top = (short) (GameScreen.screenWidth - 36);
                wrappedText = GameScreen.wrapText(text, this.top - this.textOffset, true);
                labelWidth = this.boxHeight = (short) (3 * this.screen.rowHeight);
                break;
            }
            default:
                break;
        }
        this.host.boxVisible = true;
        this.host.boxReady = true;
        // Any answer button adds half a row to hold the button row.
        if ((this.flags & 0x7) != 0x0) {
            this.boxHeight += this.screen.rowHeight / 2;
        }
        if (menuItems != null) {
            options = menuItems;
            // Each option adds lineHeight, less one row already counted: 3 options with lineHeight
            // 50 and rowHeight 30 add 120.
            this.boxHeight += menuItems.length * this.lineHeight - this.screen.rowHeight;
            labelWidth += menuItems.length * this.lineHeight - this.screen.rowHeight;
        }
        // Rows that do not fit become screen.lineCount, the scroll range for menuCursor. With
        // screenHeight 480, rowHeight 30 and boxHeight 516: (516 - 456) / 30 = 2 rows, plus 2 more
        // when buttons are present.
        if (this.boxHeight > GameScreen.screenHeight - 24) {
            this.screen.lineCount = (this.boxHeight - GameScreen.screenHeight + 24) / this.screen.rowHeight;
            this.boxHeight = (short) (GameScreen.screenHeight - 24);
            if ((this.flags & 0x7) != 0x0) {
                this.screen.lineCount += 2;
            }
        } else {
            this.screen.lineCount = 0;
        }
        int result = 0;
        this.screen.menuCursor = 0;
        this.selected = 0;
        // Anchored 4 px above the screen bottom, or centred vertically when a menu is shown; some
        // modes override this below.
        this.boxY = (short) (GameScreen.screenHeight - this.boxHeight - 4);
        if (menuItems != null) {
            this.boxY = (short) (GameScreen.screenHeight / 2 - this.boxHeight / 2);
        }
        switch (mode) {
            case 1: {
                // Anchored on labelWidth, the five-row minimum, rather than the capped boxHeight.
                this.boxY = (short) (GameScreen.screenHeight - labelWidth - 5);
                this.anim = 20;
                // Steps 20, 40, 60, 80, 100 with no refresh between them, so anim is already 100
                // when setLines runs.
                while (this.anim < 100) {
                    this.anim += 20;
                }
                // In mode 1 this blocks while the player pages through the text; a cancel there
                // leaves lastKey at -7.
                this.setLines(wrappedText, labelWidth, this.top, this.boxY, mode);
                break;
            }
            case 2: {
                this.boxY = (short) (GameScreen.screenHeight / 2 - this.boxHeight / 2);
                this.anim = 20;
                while (this.anim < 100) {
                    this.anim += 20;
                }
                this.setLines(wrappedText, this.boxHeight, this.top, this.boxY, mode);
                break;
            }
            case 3: {
                // Mode 3 puts its single line a quarter of the screen height above the bottom and
                // resets the save menu to page 0.
                this.boxY = (short) (GameScreen.screenHeight - GameScreen.screenHeight / 4);
                this.screen.saveMenu.pageIndex = 0;
                break;
            }
            case 4: {
                // scrolls the text upwards until it has left the screen or the player skips
                while (timer < wrappedText.length * this.screen.rowHeight + GameScreen.screenHeight) {
                    // Touch is packed with x in the high 16 bits and y in the low 16 bits; 0 means
                    // no touch.
                    final int touch = this.screen.pollTouch();
                    this.screen.pollKey();
                    // A 100 x 100 zone in the bottom-right corner maps to key -7, the skip button
                    // drawn by drawBox for types 4 to 6.
                    this.screen.setHitZone(0, GameScreen.screenWidth - 100, GameScreen.screenHeight - 100, 100, 100, -7);
                    final int hit = this.screen.hitTestOption(touch >> 16, touch & 0xFFFF);
                    if (hit != 0 || touch != 0) {
                        if (hit == -7) {
                            this.host.interrupted = true;
                            // Mode 4 is excluded from the input loop below, so this 1 is the
                            // return value.
                            result = 1;
                            break;
                        }
                        // Besides drawBox's own per-frame increment, any touch outside the zone
                        // advances the scroll one extra pixel.
                        ++timer;
                    }
                    GameScreen.refresh();
                }
                timer = 0;
                break;
            }
            case 5: {
                // The limit is half a screen shorter than in mode 4 because drawBox starts this
                // text 60 px below the screen and clips it to the lower half.
                while (timer < wrappedText.length * this.screen.rowHeight + GameScreen.screenHeight / 2) {
                    final int touch = this.screen.pollTouch();
                    this.screen.pollKey();
                    this.screen.setHitZone(0, GameScreen.screenWidth - 100, GameScreen.screenHeight - 100, 100, 100, -7);
                    final int hit = this.screen.hitTestOption(touch >> 16, touch & 0xFFFF);
                    if (hit != 0 || touch != 0) {
                        if (hit == -7) {
                            this.host.interrupted = true;
                            break;
                        }
                        ++timer;
                    }
                    GameScreen.refresh();
                }
                timer = 0;
                // Always 1, whether the text finished or was skipped.
                result = 1;
                break;
            }
            case 6: {
                // fade in during the first third, hold, fade out during the last third
                fade = 0;
                this.host.startTime = System.currentTimeMillis();
                // Total duration is (delaySteps + 1) * 3000 ms; with delaySteps 0 that is 3 s.
                while (System.currentTimeMillis() - this.host.startTime < (this.host.delaySteps + 1) * 3000) {
                    final int touch = this.screen.pollTouch();
                    this.screen.pollKey();
                    this.screen.setHitZone(0, GameScreen.screenWidth - 100, GameScreen.screenHeight - 100, 100, 100, -7);
                    final int hit = this.screen.hitTestOption(touch >> 16, touch & 0xFFFF);
                    // Only the skip zone ends this early; other touches are ignored.
                    if ((hit != 0 || touch != 0) && hit == -7) {
                        this.host.interrupted = true;
                        break;
                    }
                    if (System.currentTimeMillis() - this.host.startTime < (this.host.delaySteps + 1) * 1000) {
                        // With delaySteps 0 and 500 ms elapsed: 255 * 500 / 1000 = 127. The
                        // product is formed in long. Between 1 s and 2 s fade keeps its last
                        // value.
                        fade = (int) (255L * (System.currentTimeMillis() - this.host.startTime) / ((this.host.delaySteps + 1) * 1000));
                    } else if (System.currentTimeMillis() - this.host.startTime > (this.host.delaySteps + 1) * 2000) {
                        // At 2500 ms elapsed with delaySteps 0: -(255 * 500 / 1000) = -127;
                        // drawBox treats negative values as fading out.
                        fade = -(int) (255L * (System.currentTimeMillis() - this.host.startTime - (this.host.delaySteps + 1) * 2000) / ((this.host.delaySteps + 1) * 1000));
                    }
                    GameScreen.refresh();
                }
                result = 1;
                fade = 0;
                break;
            }
            case 8: {
                this.host.startTime = System.currentTimeMillis();
                // Waits the full (delaySteps + 1) * 3000 ms with no input check.
                while (System.currentTimeMillis() - this.host.startTime < (this.host.delaySteps + 1) * 3000) {
                    GameScreen.refresh();
                }
                result = 1;
                break;
            }
            default:
                break;
        }
        // Pending input is cleared unless a cancel (-7) is pending either now or from setLines, so
        // that cancel reaches the loop below.
        if (this.screen.pollKey() != -7 && this.lastKey != -7) {
            this.screen.resetInput();
        }
        // Must be true for the flag 0x1 touch zone below to respond.
        this.screen.touchEnabled = true;
        // Runs until a handler sets a non-zero result; every mode that set result above skips it.
        while (result == 0 && mode != 4) {
            int pollKey = this.screen.pollKey();
            final int touch = this.screen.pollTouch();
            // Cleared right after reading so each touch is handled once.
            this.screen.clearTouch();
            if (touch != 0) {
                final int touchX = touch >> 16;
                final int touchY = touch & 0xFFFF;
                int boxTop = this.boxY;
                final int boxBottom = this.boxHeight + boxTop;
                if (menuItems != null) {
                    // Matches the option y used by drawBox for mode 0: three rows less 20 px below
                    // the box top, with the hit rows starting 5 px higher.
                    final int listY = boxTop + (this.screen.rowHeight * 3 - 20);
                    final int hit = GameScreen.findHitIndex(touchX, touchY, options.length, 1, 0, listY - 5, GameScreen.screenWidth, this.lineHeight);
                    if (hit != -1) {
                        this.selected = (byte) hit;
                        // A tapped option is turned into the confirm key -6, so the key switch
                        // below settles the result.
                        pollKey = -6;
                    }
                } else {
                    final int bottom = boxBottom - 8;
                    this.screen.checkSideButtons(touchX, touchY);
                    // With no answer buttons, outside mode 1 a touch on the box, or up to 100 px
                    // above it, dismisses with 4.
                    if ((this.flags & 0x7) == 0x0) {
                        if (mode != 1) {
                            boxTop -= 100;
                            if (GameScreen.pointInRect(new int[] { 0, boxTop, GameScreen.screenWidth, bottom + 300 }, touchX, touchY)) {
                                result = 4;
                            }
                        } else {
                            // Mode 1 maps the whole screen to confirm (-6) and a corner zone to
                            // cancel (-7), placed by side to match the button drawn by drawBox.
                            // The touch is then fed to the key handling as that code.
                            this.screen.setHitZone(1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, -6);
                            if (this.side == 1) {
                                this.screen.setHitZone(0, GameScreen.screenWidth - 100, GameScreen.screenHeight - 80, 100, 80, -7);
                            } else {
                                this.screen.setHitZone(0, GameScreen.screenWidth - this.textOffset + this.margin, GameScreen.screenHeight - 80, this.buttonOffset, 80, -7);
                            }
                            pollKey = this.screen.hitTestOption(touchX, touchY);
                        }
                    }
                    final int closeTop = bottom - this.screen.rowHeight - 6;
                    // Close zone: the last 12 px of the screen's width, spanning the bottom text
                    // row.
                    if ((this.flags & 0x4) == 0x4 && GameScreen.pointInRect(new int[] { GameScreen.screenWidth - 12, closeTop, GameScreen.screenWidth, bottom - 2 }, touchX, touchY)) {
                        result = 4;
                    }
                    // Touches in the bottom-right 200 x 200 corner answer negative and in the
                    // bottom-left corner answer affirmative. The affirmative check runs last, so
                    // it wins where zones overlap.
                    if ((this.flags & 0x2) == 0x2 && GameScreen.pointInRect(new int[] { GameScreen.screenWidth - 200, GameScreen.screenHeight - 200, GameScreen.screenWidth + 0, GameScreen.screenHeight }, touchX, touchY)) {
                        result = 2;
                    }
                    if ((this.flags & 0x1) == 0x1 && this.screen.touchEnabled && GameScreen.pointInRect(new int[] { 0, GameScreen.screenHeight - 200, 200, GameScreen.screenHeight }, touchX, touchY)) {
                        result = 1;
                    }
                }
            }
            if (pollKey != 0) {
                if (menuItems != null) {
                    // With a menu, keys move the selection; the lines below scroll by one row once
                    // the selection enters the last lineCount entries. With 5 options, lineCount 2
                    // and menuCursor 0, selecting index 3 gives 3 - 0 >= 3, so menuCursor becomes
                    // 1.
                    this.selected = (byte) GameScreen.moveCursor(this.selected, menuItems.length, pollKey, 6);
                    this.screen.resetInput();
                    if (this.screen.lineCount > 0 && this.screen.menuCursor < this.screen.lineCount && this.selected - this.screen.menuCursor >= menuItems.length - this.screen.lineCount) {
                        ++this.screen.menuCursor;
                    }
                } else if (this.screen.lineCount > 0) {
                    // Without a menu, keys scroll the text through lineCount rows.
                    this.screen.menuCursor = GameScreen.moveCursor(this.screen.menuCursor, this.screen.lineCount, pollKey, 2);
                }
                switch (pollKey) {
                    // Confirm keys. Later checks overwrite earlier ones: flags 0x5 yields 4, and
                    // flags 0x3 (the low bits of style 11) yields 1.
                    case -6:
                    case -5:
                    case 53: {
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                    // Negative key: flag 0x2 wins and breaks before the close check.
                    case -8: {
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                    case -7: {
                        // When the host allows cancelling, -7 marks the host interrupted and
                        // returns 1 whatever the flags are.
                        if (this.host.keyCancel) {
                            this.host.interrupted = true;
                            result = 1;
                            break;
                        }
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Handles a cancel left over from setLines once, with the same priorities as the -7
            // key, then clears it.
            if (this.lastKey == -7) {
                if (this.host.keyCancel) {
                    this.host.interrupted = true;
                    result = 1;
                } else {
                    if ((this.flags & 0x7) == 0x0) {
                        result = 4;
                    }
                    if ((this.flags & 0x2) == 0x2) {
                        result = 2;
                    } else if ((this.flags & 0x4) == 0x4) {
                        result = 4;
                    }
                }
                this.lastKey = 0;
            }
            // Per-frame bookkeeping: marks the host for redraw and advances the timers that drive
            // the portrait, bobbing arrow and icon animations.
            this.host.dirtyFlags |= 0x1;
            this.host.timers[0]++;
            GameScreen.refresh();
            ++this.screen.animTick;
        }
        this.screen.resetInput();
        frameRect = null;
        if (options != null) {
            // E.g. selected 2 with result 1 gives 0x201 = 513; callers test the low byte and shift
            // right by 8.
            result |= this.selected << 8;
        }
        wrappedText = null;
        lines = null;
        title = "";
        options = null;
        fade = 0;
        // Style bit 0x8 requests one full redraw (all seven dirty bits) after the box closes.
        if ((style & 0x8) != 0x0) {
            this.host.dirtyFlags = 127;
            GameScreen.refresh();
        }
        return result;
    }

    public static Dialog2 getInstance(final GameState2 gameState2) {
        if (instance == null) {
            instance = new Dialog2(gameState2);
        }
        return instance;
    }

    /**
     * Clears the shared arrays only; title, fade and timer keep their values.
     */
    public static void reset() {
        frameRect = null;
        options = null;
        wrappedText = null;
        lines = null;
    }

    /**
     * Draws up to maxLines rows of lines starting at scrollOffset, one character at a time so
     * colour markers can change the colour mid-row. The header for types 1 and 2 may draw a
     * portrait and title first.
     */
    private void drawLines(final Graphics graphics, int x, int y, final short[] portrait, int maxLines) {
        int rowY;
        switch (type) {
            case 1: {
                if (portrait != null) {
                    if (this.side == 1) {
                        // The portrait sits at the bottom-left when side is 1 and at the
                        // bottom-right otherwise, animated at half the host tick rate.
                        this.screen.drawSpriteAt(graphics, portrait, 0, GameScreen.screenHeight - 5, this.host.timers[0] / 2, -1, null);
                    } else {
                        this.screen.drawSpriteAt(graphics, portrait, GameScreen.screenWidth, GameScreen.screenHeight - 5, this.host.timers[0] / 2, -1, null);
                    }
                }
                if (!title.equals("")) {
                    if (this.side == 1) {
                        // The title plate is itemSet frame 2 on the right or frame 3 on the left,
                        // with the title centred 106 px in from that edge.
                        this.screen.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth, y - 4 - this.screen.rowHeight / 2, 2, -1, null);
                        graphics.setColor(16777215);
                        GameScreen.drawTextColored(title, GameScreen.screenWidth - 106, y - 4 - this.screen.rowHeight / 2 - 21 - GameScreen.font.getLineHeight() / 2, graphics, 16777215, 0, 17);
                        rowY = y;
                        break;
                    }
                    this.screen.drawVectorSprite(graphics, GameScreen.itemSet, 0, y - 4 - this.screen.rowHeight / 2, 3, -1, null);
                    graphics.setColor(16777215);
                    GameScreen.drawTextColored(title, 106, y - 4 - this.screen.rowHeight / 2 - 21 - GameScreen.font.getLineHeight() / 2, graphics, 16777215, 0, 17);
                    rowY = y;
                    break;
                }
                rowY = y;
                break;
            }
            case 2: {
                if (portrait != null && !title.equals("")) {
                    // Type 2 puts the icon just left of the centred title, and the text rows start
                    // one row lower.
                    this.screen.drawSpriteAt(graphics, portrait, GameScreen.screenWidth / 2 - GameScreen.font.measureText(title) / 2 - 10, y + 3, 9, -1, null);
                    graphics.setColor(16777215);
                    graphics.drawString(title, GameScreen.screenWidth / 2 - GameScreen.font.measureText(title) / 2, y, 0);
                    rowY = this.screen.rowHeight + y;
                    break;
                }
                rowY = y;
                break;
            }
            default:
                rowY = y;
                break;
        }
        // Clips to the box height so rows past the bottom are cut off.
        graphics.setClip(x, y, GameScreen.screenWidth, this.boxHeight);
        final int length = lines.length;
        if (length <= maxLines) {
            maxLines = length;
        }
        int start = scrollOffset;
        if (start < 0) {
            start = 0;
        }
        // '&' followed by a digit starts a coloured run, '|' ends it
        byte color = 0;
        // Stops at the end of lines or at the first null entry.
        for (int i = 0; i < maxLines; ++i) {
            final int index = (i + start) % lines.length;
            if (i + start >= lines.length || lines[index] == null) {
                break;
            }
            int offsetX = 0;
            for (int j = 0; j < lines[index].length(); ++j) {
                if (lines[index].charAt(j) == '&') {
                    // The single character after '&' is read as the colour digit; a non-digit
                    // would throw NumberFormatException.
                    color = (byte) Integer.parseInt(lines[index].substring(j + 1, j + 2));
                } else if (lines[index].charAt(j) == '|') {
                    color = 0;
                } else if (j <= 0 || lines[index].charAt(j - 1) != '&') {
                    // When a row starts inside a run, "&" plus the digit is prepended to the
                    // stored row. The loop then skips the new marker and draws the original first
                    // character at j = 2, so later frames start the row already coloured.
                    if (j == 0 && index != lines.length - 1 && color != 0) {
                        lines[index] = "&" + color + lines[index];
                    } else {
                        switch (color) {
                            case 1: {
                                // Colour 1 is red (0xFF0000); any digit other than 1 or 2 draws
                                // white.
                                graphics.setColor(16711680);
                                break;
                            }
                            case 2: {
                                graphics.setColor(7402495);
                                break;
                            }
                            default: {
                                graphics.setColor(16777215);
                                break;
                            }
                        }
                        if (type == 2) {
                            if (lines.length == 1) {
                                final String value = String.valueOf(lines[index].charAt(j));
                                final int charX = x + 1 + offsetX + this.top / 2;
                                // A single-line type 2 dialog is centred: each character shifts
                                // left by half the width of the whole row.
                                graphics.drawString(value, charX - GameScreen.measureWidth(lines[index]) / 2, rowY, 0);
                            } else {
                                graphics.drawString(String.valueOf(lines[index].charAt(j)), x + 1 + offsetX, rowY + 2, 0);
                            }
                        } else {
                            graphics.drawString(String.valueOf(lines[index].charAt(j)), x + 1 + offsetX, rowY + 2, 0);
                        }
                        // Advances by each character's own measured width, so proportional fonts
                        // line up.
                        offsetX += GameScreen.font.measureText("" + lines[index].charAt(j));
                    }
                }
            }
            rowY += this.screen.rowHeight;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the icon so its bounding box's top-left lands at (x, y), then the rows of text from
     * firstLine shifted right by the icon width. Scroll arrows appear when menuCursor shows that
     * rows lie above or below.
     */
    final void drawItems(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] text, final int firstLine, final short[] icon, final int color, final int shadow, final boolean showArrows) {
        int iconWidth;
        if (icon != null) {
            final short[] bounds = new short[4];
            this.screen.computeBounds(0, 0, icon[0], bounds);
            this.screen.drawSpriteAt(graphics, icon, x - bounds[0], y - bounds[1], this.screen.animTick, -1, null);
            iconWidth = bounds[2] - bounds[0] + 0;
        } else {
            iconWidth = 0;
        }
        graphics.setClip(x, y, width, height);
        int rowY = y + 1;
        // Only whole rows fit: a height of 100 with rowHeight 30 draws 3 rows.
        final int rows = height / this.screen.rowHeight;
        for (int i = 0; i < rows; ++i) {
            final int index = i + firstLine;
            if (index >= text.length) {
                break;
            }
            GameScreen.drawTextColored(text[index], iconWidth + x + 1, rowY, graphics, color, shadow, 20);
            rowY += this.screen.rowHeight;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.screen.menuCursor > 0 && showArrows) {
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight - 25, 4, 2, null);
        }
        if (this.screen.menuCursor + 1 < this.screen.lineCount && showArrows) {
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth / 2 + 25, GameScreen.screenHeight - 25, 4, 3, null);
        }
    }

    private void setLines(final String[] source, final int height, final int width, final int y, final int mode) {
        // Resets scrolling and input, then stores the box geometry that drawBox reads.
        scrollOffset = 0;
        this.scrollBase = 0;
        this.lineIndex = 0;
        lines = null;
        this.screen.resetInput();
        this.screen.clearTouch();
        this.boxHeight = (short) height;
        this.top = (short) width;
        this.boxY = (short) y;
        (lines = new String[source.length])[0] = "";
        for (int i = 0; i < source.length; ++i) {
            lines[i] = source[i];
        }
        // carry an unterminated colour run over to the next line
        for (int j = 0; j < source.length; ++j) {
            // For each row, finds the last '&' and whether a '|' follows it. If the run is still
            // open, the row below is prefixed with "&" and the digit. Example: "ab&1cd" gives the
            // next row a "&1" prefix; that row, if it lacks '|', passes the run on in turn.
            int open = 0;
            int colorPos = 0;
            for (int k = 0; k < lines[j].length(); ++k) {
                if (lines[j].charAt(k) == '&') {
                    open = 1;
                    colorPos = k + 1;
                }
                if (open != 0 && lines[j].charAt(k) == '|') {
                    open = 0;
                }
            }
            if (open != 0 && j + 1 < source.length) {
                lines[j + 1] = "&" + lines[j].charAt(colorPos) + lines[j + 1];
            }
        }
        if (mode == 1) {
            // page through the text, waiting for a key or touch between pages
            for (int l = 0; labelWidth / this.screen.rowHeight + l - 1 < source.length; l = scrollOffset = labelWidth / this.screen.rowHeight - 1 + l) {
                // Spins until a confirm or cancel key or any touch arrives, keeping the animations
                // running.
                while (this.screen.pollKey() != -6 && this.screen.pollKey() != -7 && this.screen.pollKey() != -5 && this.screen.pollKey() != 53 && this.screen.pollTouch() == 0) {
                    ++this.screen.animTick;
                    this.host.timers[0]++;
                    this.host.dirtyFlags |= 1;
                    GameScreen.refresh();
                }
                this.lastKey = this.screen.pollKey();
                final int touch = this.screen.pollTouch();
                this.screen.clearTouch();
                if (touch != 0) {
                    final int touchX = touch >> 16;
                    final int touchY = touch & 0xFFFF;
                    this.screen.setHitZone(1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, -6);
                    if (this.side == 1) {
                        this.screen.setHitZone(0, GameScreen.screenWidth - 100, GameScreen.screenHeight - 80, 100, 80, -7);
                    } else {
                        this.screen.setHitZone(0, GameScreen.screenWidth - this.textOffset + this.margin, GameScreen.screenHeight - 80, this.buttonOffset, 80, -7);
                    }
                    // A touch becomes -6 or -7 through the same zones showDialog uses for mode 1.
                    this.lastKey = this.screen.hitTestOption(touchX, touchY);
                }
                if (this.screen.pollKey() == -7 || this.lastKey == -7) {
                    // Returns at once on cancel, leaving lastKey at -7 so showDialog's loop ends
                    // on its first pass.
                    return;
                }
                this.screen.resetInput();
                this.screen.clearTouch();
            }
        }
        this.screen.resetInput();
        this.screen.clearTouch();
    }

    /**
     * Style 11 is 0x1 | 0x2 | 0x8 and style 9 is 0x1 | 0x8. Returns the chosen index only when the
     * low byte of the result is 1, otherwise -1. Because keyCancel is cleared, -7 answers rather
     * than interrupting.
     */
    final int showOptions(final String text, final String[] items, final boolean withNo) {
        this.host.keyCancel = false;
        this.screen.clearTouch();
        int result;
        if (withNo) {
            result = this.showDialog(text, 11, items, null, 0);
        } else {
            result = this.showDialog(text, 9, items, null, 0);
        }
        return ((result & 0xFF) != 0x1) ? -1 : (result >> 8);
    }

    final void drawBox(final Graphics graphics) {
        // Centres the text column: screenWidth 640 with top 604 gives left 18.
        final int left = (GameScreen.screenWidth - this.top) / 2;
        final short boxTop = this.boxY;
        int bottom = boxTop + this.boxHeight;
        int right = GameScreen.screenWidth - 2;
        int textY;
        switch (type) {
            case 0: {
                // The frame starts 13 px above the box and is labelWidth + 30 px tall; the text
                // scrolls by menuCursor and options start three rows less 20 px down.
                this.screen.drawFrame(graphics, 0, boxTop - 13, GameScreen.screenWidth, labelWidth + 26 + 4, 100, 100, 8, 2);
                this.drawItems(graphics, left + this.margin, boxTop + 5, this.top, this.boxHeight, wrappedText, this.screen.menuCursor, frameRect, 16777215, 0, true);
                textY = this.screen.rowHeight * 3 - 20 + boxTop;
                break;
            }
            case 1:
            case 2: {
                // the frame grows from the centre while anim goes up to 100
                final int half = (GameScreen.screenWidth - 10) / 2;
                this.screen.drawFrame(graphics, half - this.anim * half / 100 + 0, boxTop + (labelWidth / 2 - labelWidth / 2 * this.anim / 100), (GameScreen.screenWidth + 0) * this.anim / 100,
                        (labelWidth + 5) * this.anim / 100, 100, 100, 8, 2);
                // Text appears only once the frame is full size and setLines has filled lines.
                if (this.anim >= 100 && lines != null) {
                    if (type == 2) {
                        final int length = wrappedText.length;
                        if (length == 1) {
                            this.drawLines(graphics, left, boxTop + 4 + this.screen.rowHeight / 2, frameRect, length);
                        } else {
                            this.drawLines(graphics, left + this.margin, boxTop + 4 + this.screen.rowHeight / 2, frameRect, length);
                        }
                    } else if (frameRect != null) {
                        if (this.side == 1) {
                            // With side 1 the text is pushed right by textOffset to clear the left
                            // portrait; the other side starts near the left edge.
                            this.drawLines(graphics, this.textOffset + left - this.margin + this.spacing / 2, boxTop + 4 + this.screen.rowHeight / 2, frameRect, 4);
                        } else {
                            this.drawLines(graphics, this.margin + left + this.spacing / 2, boxTop + 4 + this.screen.rowHeight / 2, frameRect, 4);
                        }
                    } else {
                        this.drawLines(graphics, left + this.margin, boxTop + 4 + this.screen.rowHeight / 2, frameRect, 4);
                    }
                }
                right -= 5;
                bottom += 2;
                textY = boxTop;
                break;
            }
            case 3: {
                GameScreen.font.measureText(wrappedText[0]);
                GameScreen.font.measureText(wrappedText[0]);
                SaveMenu.initSlots();
                // The prompt line is drawn only while the save menu shows page 0.
                if (this.screen.saveMenu.pageIndex == 0) {
                    graphics.setColor(16777215);
                    graphics.drawString(wrappedText[0], GameScreen.screenWidth / 2 - GameScreen.font.measureText(wrappedText[0]) / 2, GameScreen.screenHeight - GameScreen.screenHeight / 4, 0);
                }
                textY = boxTop;
                break;
            }
            default: {
                textY = boxTop;
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 60);
                // Rows start at the screen bottom and move up by timer pixels. At most 30 rows are
                // drawn, and the bottom 60 px are clipped for the skip icon.
                int rowY = GameScreen.screenHeight;
                for (int i = 0; i < 30 && i < wrappedText.length; ++i) {
                    GameScreen.drawTextColored(wrappedText[i], 12, rowY - timer, graphics, 16777215, 0, 20);
                    rowY += this.screen.rowHeight;
                }
                ++timer;
                textY = boxTop;
                break;
            }
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // A map tile sprite is centred on screen, and the text scrolls in a clip between
                // 60 px below the centre and 25 px above the bottom.
                this.screen.drawSpriteAt(graphics, this.screen.mapTiles[this.host.effectIds[1][3]][0], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.host.timers[0] / 2, -1, null);
                int rowY = GameScreen.screenHeight + 60;
                graphics.setClip(0, GameScreen.screenHeight / 2 + 60, GameScreen.screenWidth, GameScreen.screenHeight / 2 - 25 - 60);
                for (int j = 0; j < 30 && j < wrappedText.length; ++j) {
                    GameScreen.drawTextColored(wrappedText[j], 12, rowY - timer, graphics, 16777215, 0, 20);
                    rowY += this.screen.rowHeight;
                }
                ++timer;
                textY = boxTop;
                break;
            }
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Negative fade darkens from white and positive fade brightens from black,
                // matching the ramp in showDialog.
                if (fade < 0) {
                    GameScreen.setAdjustedColor(graphics, 16777215, fade);
                } else {
                    GameScreen.setAdjustedColor(graphics, 0, fade);
                }
                for (int k = 0; k < wrappedText.length; ++k) {
                    // Rows are centred both across and down the screen.
                    graphics.drawString(wrappedText[k], GameScreen.screenWidth / 2 - GameScreen.font.measureText(wrappedText[k]) / 2, GameScreen.screenHeight / 2 - wrappedText.length * this.screen.rowHeight / 2 + this.screen.rowHeight * k, 0);
                }
                // A bottom of -20 keeps the option loop below from drawing anything in this mode.
                bottom = -20;
                textY = boxTop;
                break;
            }
            case 8: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                int frameIndex = 0;
                // Picks the first entry of effectIds[1] whose map id has 63 in bits 4 to 9, or
                // entry 0 if none does. The sprite frame then advances every 200 ms since the wait
                // began.
                for (int l = 0; l < this.host.effectIds[1].length; ++l) {
                    final short mapId = this.host.effectIds[1][l];
                    if ((this.host.screen.mapIds[mapId] >> 4 & 0x3F) == 63) {
                        frameIndex = l;
                        break;
                    }
                }
                this.screen.drawSpriteAt(graphics, this.screen.mapTiles[this.host.effectIds[1][frameIndex]][this.host.frameSelect], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
                        (int) (System.currentTimeMillis() - this.host.startTime) / 200, -1, null);
                textY = boxTop;
                break;
            }
            case 10: {
                this.screen.drawFrame(graphics, 0, boxTop - 13, GameScreen.screenWidth, labelWidth + 26 + 4, 100, 100, 8, 2);
                // Mode 10 draws its text at the fixed x of 350, 50 px narrower than top.
                this.drawItems(graphics, 350, boxTop + 5, this.top - 50, this.boxHeight, wrappedText, this.screen.menuCursor, frameRect, 16777215, 0, true);
                textY = boxTop + (this.screen.rowHeight * 3 - 20);
                this.screen.drawVectorSprite(graphics, this.screen.smallGlyphs, 250, boxTop - 13, 27, -1, null);
                break;
            }
        }
        graphics.setClip(left, textY, this.top, this.boxHeight);
        if (options != null) {
            final int centerX = left + this.top / 2;
            int index = 0;
            // Options are centred on the box, one per lineHeight, each followed by an arrow icon
            // 40 px past its text; drawing stops once a row would start at or below bottom.
            for (; index < options.length && textY < bottom; textY += this.lineHeight, ++index) {
                final int halfWidth = GameScreen.font.measureText(options[index]) / 2;
                graphics.setColor(16777215);
                graphics.drawString(options[index], centerX - halfWidth, textY, 20);
                this.screen.drawVectorSprite(graphics, this.screen.iconSet, centerX - halfWidth + GameScreen.font.measureText(options[index]) + 40, textY - 2, 4, 18, null);
            }
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // When any input closes the box, a bobbing prompt icon is drawn. bob cycles 1, 2, 3 as
        // timers[0] advances by two.
        if ((this.flags & 0x7) == 0x0 && type < 3) {
            final int bob = this.host.timers[0] / 2 % 3 + 1;
            if (type == 1) {
                if (frameRect != null) {
                    if (this.side == 1) {
                        this.screen.drawVectorSprite(graphics, this.screen.iconSet, this.textOffset - this.margin - 15, bottom - 25 + bob, 10, 0, null);
                        // In mode 1 the cancel icon is drawn where showDialog puts the -7 touch
                        // zone for the same side.
                        this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth, bottom + 6, 4, 10, null);
                    } else {
                        this.screen.drawVectorSprite(graphics, this.screen.iconSet, 15, bottom - 25 + bob, 10, 0, null);
                        final Vector icons = this.screen.iconSet;
                        final int buttonX = GameScreen.screenWidth - this.textOffset + this.margin;
                        this.screen.drawVectorSprite(graphics, icons, this.buttonOffset + buttonX, bottom + 6, 4, 10, null);
                    }
                } else {
                    this.screen.drawVectorSprite(graphics, this.screen.iconSet, 15, bottom - 25 + bob, 10, 0, null);
                    this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth, bottom + 6, 4, 10, null);
                }
            } else {
                this.screen.drawVectorSprite(graphics, this.screen.iconSet, right - 40, bottom - 11 - this.boxHeight / 2 + bob, 10, 0, null);
            }
        }
        // Types 4 to 6 show the skip icon in the bottom-right corner, over the -7 zone.
        if (type >= 4 && type <= 6) {
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth, GameScreen.screenHeight, 4, 10, null);
        }
        // Label for the negative answer (flag 0x2), with an arrow icon right-aligned toward the
        // screen edge; it is not drawn when options or types 3 and 10 are present.
        if ((this.flags & 0x2) == 0x2 && type != 3 && type != 10 && options == null) {
            final int boxLeft = (GameScreen.screenWidth - this.top) / 2;
            BattleMenu.drawLabels(graphics, "", "\u5426", this.margin + boxLeft, this.screen.rowHeight + textY - 2, 16777215);
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth - ((GameScreen.screenWidth - this.top) / 2 + this.margin) - GameScreen.font.measureText("\u5426") - 10 - this.closeOffset, textY - 2, 4, 18, null);
        }
        // Label for the affirmative answer (flag 0x1) at the left margin, with its icon 10 px
        // after the text.
        if ((this.flags & 0x1) == 0x1 && type != 3 && type != 10 && options == null) {
            final int boxLeft = (GameScreen.screenWidth - this.top) / 2;
            BattleMenu.drawLabels(graphics, "\u662f", "", this.margin + boxLeft, this.screen.rowHeight + textY - 2, 16777215);
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, (GameScreen.screenWidth - this.top) / 2 + this.margin + GameScreen.font.measureText("\u662f") + 10, textY - 2, 4, 18, null);
        }
        if (type == 10) {
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, 0, GameScreen.screenHeight, 4, 19, null);
            final int bob = this.host.timers[0] / 2 % 3 + 1;
            this.screen.drawVectorSprite(graphics, this.screen.iconSet, GameScreen.screenWidth, GameScreen.screenHeight + bob, 4, 20, null);
        }
    }

    /**
     * Uses style 8: no answer bits, so any input closes, followed by a full redraw. Mode 1 keeps
     * the caller's keyCancel setting, so a cancel may interrupt the host. After the box closes,
     * text equal to either of two fixed strings opens the purchase screen with arguments (2, 1) or
     * (4, 1).
     */
    final void showNotice(final String text, final short[] portrait, final int mode) {
        if (mode != 1) {
            this.host.keyCancel = false;
        }
        this.showDialog(text, 8, null, portrait, mode);
        if ("\u94bb\u77f3\u4e0d\u8db3".equals(text)) {
            this.host.openPurchase(2, 1);
        } else if ("\u91d1\u94b1\u4e0d\u8db3".equals(text)) {
            this.host.openPurchase(4, 1);
        }
    }

    /**
     * Style 11 shows both answers; true only when the result is exactly 1, so a negative answer, a
     * close or a packed option all give false.
     */
    final boolean showPrompt(final String text, final int mode) {
        this.host.keyCancel = false;
        return this.showDialog(text, 11, null, null, mode) == 1;
    }
}
