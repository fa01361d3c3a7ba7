/*
 * Runs the equipment upgrade screen: a grid of twelve equipment slots with their star levels, a
 * scrolling description of the selected slot, and gold and diamond buttons that roll a new star
 * grade. Two fields not declared here drive it. mode switches between the grid alone (0) and the
 * upgrade view (1). phase moves from idle (0) to a rolling animation (2) to a pending result (1).
 * handleInput turns touches into key codes through hit zones, pays, rolls the grade and sets
 * phase. draw moves phase 2 on to 1 when the animation finishes and shows only the buttons the
 * current phase allows.
 */
package com.galvilin;

import app.graphics.Graphics;

/**
 * Equipment upgrade panel.
 * Allows players to upgrade equipment using gold or diamonds,
 * with a star-upgrade animation sequence.
 */
public final class UpgradePanel extends BattleMenu {

  /** Text scroll pixel offset for long descriptions */
  short scrollOffset = 0;
  /** Scroll animation timer tick */
  short scrollTick = 0;
  /** Wrapped text lines of equipment description */
  String[] textLines = {""};
  /** Target upgrade star level rolled */
  byte grade = 0;

  /** Constructs the upgrade panel with the given state reference */
  public UpgradePanel(GameState2 state) {
    super(state);
    // game caches state.screen, and every findPoint, hit zone and sprite call in this panel goes
    // through it.
    this.game = state.screen;
    this.selected = 0;
  }

  /**
   * Draws star icons for equipment upgrade level.
   *
   * @param g     graphics context
   * @param level number of stars to display (0-4)
   * @param x     center x coordinate
   * @param y     center y coordinate
   */
  private void drawStars(Graphics g, int level, int x, int y) {
    // A level of 0 or less draws nothing. Otherwise frames 24 to 27 are drawn for all four
    // positions, then frames from 28 upward for each earned star; level 2 draws 24-27 and then 28
    // and 29. Level 4 also draws frame 32 underneath first.
    if (level > 0) {
      if (level == 4)
        game.drawVectorSprite(g, GameScreen.itemSet, x, y, 4, 32, null);
      for (int i = 0; i < 4; i++)
        game.drawVectorSprite(g, GameScreen.itemSet, x, y, 4, i + 24, null);
      for (int i = 0; i < level; i++)
        game.drawVectorSprite(g, GameScreen.itemSet, x, y, 4, i + 4 + 24, null);
    }
  }

  /**
   * Renders the upgrade panel UI including equipment grid,
   * description box, and upgrade buttons.
   *
   * @param g graphics context
   */
  @Override
  final void draw(Graphics g) {
    // cursor is passed to drawCharacterPanel and to every findPoint, so it selects which layout
    // points the whole panel uses; handleInput fixes it at 3.
    drawCharacterPanel(g, cursor, 0);
    int invIdx;
    int line;
    int cy;
    int boxH;
    int visLines;
    game.drawVectorSprite(g, game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        18, owner.heroClass * 2, null);
    game.drawVectorSprite(g, game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        18, owner.heroClass * 2 + 1, null);
    game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        cursor, 2);
    game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        cursor, 3);
    String[] descOut = {""};
    short[] sp = game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        cursor, selected + 4);
    int selX = sp[0];
    int selY = sp[1];
    game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        cursor, 4);
    // Each of the twelve grid points 4 to 15 maps to an equipment id. Slots 0-5 depend on the hero
    // class and slots 6-11 are shared. With heroClass 1, slot 2 gives id 8 and slot 7 gives id 19.
    for (int i = 0; i < 12; i++) {
      sp = game.findPoint(game.smallGlyphs,
          GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
          cursor, i + 4);
      int gx = sp[0];
      int gy = sp[1];
      if (i < 6)
        invIdx = i + owner.heroClass * 6;
      else
        invIdx = i + 12;
      game.drawVectorSprite(g, GameScreen.itemSet, gx, gy, 4, invIdx, null);
      // A slot's star level lives in skills[id + 21][1]. For example, slot 10 maps to id 22 and
      // reads skills[43].
      int starLvl = owner.player.skills[((i < 6)
          ? (i + owner.heroClass * 6)
          : (i + 12)) + 21][1];
      drawStars(g, starLvl, gx, gy);
      int eqId = (i < 6)
          ? (i + owner.heroClass * 6)
          : (i + 12);
      int reqLvl = owner.requiredLevel(eqId);
      // The slot is locked while its required level is above stats[25]. It then gets an overlay
      // and the required level number.
      if (reqLvl > owner.player.stats[25]) {
        int lv = owner.requiredLevel((i < 6)
            ? (i + owner.heroClass * 6)
            : (i + 12));
        game.drawVectorSprite(g, GameScreen.itemSet, gx, gy, 8, 21, null);
        game.drawVectorSprite(g, GameScreen.itemSet, gx, gy, 1, 27,
            null);
        // Two-digit levels start 16 px left of centre and one-digit levels start 8 px left, so the
        // number stays roughly centred on the slot.
        if (lv > 9)
          owner.screen.drawTextSprites(g, gx - 16, gy, "" + lv, null, 10, 16);
        else
          owner.screen.drawTextSprites(g, gx - 8, gy, "" + lv, null, 10, 16);
      }
    }
    sp = game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        cursor, 16);
    int dLeft = sp[0];
    int dTop = sp[1];
    sp = game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
        cursor, 17);
    int dRight = sp[0];
    int dBottom = sp[1];
    // The clip is inset 2 px horizontally and 3 px vertically from layout points 16 and 17, so
    // scrolled text cannot spill over the frame. It stays in force until it is reset after the
    // highlight is drawn.
    g.setClip(dLeft + 2, dTop + 3,
        dRight - dLeft - 4, dBottom - dTop - 6);
    String[] titleOut = {""};
    GameScreen.getOptionValue(game.dataSet4,
        (selected < 6)
            ? (selected + owner.heroClass * 6)
            : (selected + 12),
        0, titleOut);
    // The description shown is the entry's field 0, a separator character, then field 3, both
    // taken from dataSet4 for the selected slot's id.
    String descStr = "" + titleOut[0] + "\uff1a";
    GameScreen.getOptionValue(game.dataSet4,
        (selected < 6)
            ? (selected + owner.heroClass * 6)
            : (selected + 12),
        3, descOut);
    descStr += descOut[0];
    GameScreen.font.measureText(descStr);
    if (mode == 1) {
      // The text is rewrapped on every draw to the box width minus 10. Drawing at dLeft + 5 leaves
      // a 5 px margin on each side.
      textLines = GameScreen.wrapText(descStr,
          dRight - dLeft - 10, false);
      // The box holds as many whole rows as fit, and the leftover height is split above and below.
      // A 110 px box with rowHeight 20 gives 5 rows and starts text at dTop + 5.
      visLines = (dBottom - dTop) /
          game.rowHeight;
      boxH = dBottom - dTop;
      cy = dTop + (dBottom - dTop
          - game.rowHeight * visLines) / 2;
      line = 0;
      while (line < boxH && line < textLines.length) {
        GameScreen.drawTextColored(
            textLines[line],
            dLeft + 5, cy - scrollOffset,
            g, 5513217, 5513217, 20);
        cy += game.rowHeight;
        line++;
      }
      // The text auto-scrolls only when it is longer than the box and the panel is idle.
      // scrollTick grows by 3 each draw, and scrolling runs 1 px per draw while the tick is
      // between rowHeight and 4 × rowHeight. With rowHeight 20 it pauses 6 draws, scrolls 20 px
      // (one row) over ticks 21 to 78, then resets the tick at 81.
      if (textLines.length > visLines &&
          phase == 0) {
        scrollTick += 3;
        if (scrollTick > game.rowHeight) {
          if (scrollTick <=
              game.rowHeight * 4) {
            scrollOffset++;
          } else {
            scrollTick = 0;
          }
        }
        // Once the text has scrolled past its last full screen, which is (lines − visible rows) ×
        // rowHeight pixels, it jumps back to the top.
        if (scrollOffset >
            (textLines.length - visLines) *
                game.rowHeight) {
          scrollTick = 0;
          scrollOffset = 0;
        }
      }
      // The rolling animation plays centred on screen. When drawAnimation reports it is done, the
      // panel waits in phase 1 for the player to choose.
      if (phase == 2 &&
          drawAnimation(g,
              GameScreen.screenWidth / 2,
              GameScreen.screenHeight / 2))
        phase = 1;
      // Phase 1 shows the result over the description box: the item with its current stars on the
      // left, an icon between, and the same item with the rolled grade on the right.
      if (phase == 1) {
        game.drawFrame(g, dLeft, dTop,
            dRight - dLeft,
            dBottom - dTop,
            32, 32, 5, 3);
        game.drawVectorSprite(g, GameScreen.itemSet,
            dLeft + 80,
            (dBottom + dTop) / 2,
            4,
            (selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12),
            null);
        int starLvl =
            owner.player.skills[((selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12)) + 21][1];
        drawStars(g, starLvl, dLeft + 80,
            (dBottom + dTop) / 2);
        game.drawVectorSprite(g, game.iconSet,
            (dRight + dLeft) / 2 - 15,
            (dBottom + dTop) / 2, 4, 1,
            null);
        game.drawVectorSprite(g, GameScreen.itemSet,
            dRight - 80,
            (dBottom + dTop) / 2,
            4,
            (selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12),
            null);
        drawStars(g, grade,
            dRight - 80,
            (dBottom + dTop) / 2);
      }
      // Cost buttons are shown only for items the player's level has unlocked. This matches the
      // level check in handleInput.
      if (owner.player.stats[25] >=
          owner.requiredLevel((selected < 6)
              ? (selected + owner.heroClass * 6)
              : (selected + 12))) {
        sp = game.findPoint(game.smallGlyphs,
            GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2,
            cursor, 18);
        game.drawVectorSprite(g, game.smallGlyphs, sp[0], sp[1],
            20, 0, null);
        if (phase == 0) {
          game.drawVectorSprite(g, game.smallGlyphs, sp[0], sp[1],
              20, 2, null);
          game.drawVectorSprite(g, GameScreen.itemSet,
              sp[0] - 60, sp[1] - 5, 9, 64,
              null);
          // The gold cost shown is the player's level times 100, so level 12 shows 1200.
          owner.screen.drawTextSprites(g, sp[0] - 60 + 25,
              sp[1] - 5 + 2,
              "" + (owner.player.stats[25] * 100),
              null, 21, 8);
        } else if (phase == 1) {
          game.drawVectorSprite(g, game.smallGlyphs, sp[0], sp[1],
              20, 8, null);
        }
        sp = game.findPoint(game.smallGlyphs,
            GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2,
            cursor, 19);
        game.drawVectorSprite(g, game.smallGlyphs, sp[0], sp[1],
            20, 1, null);
        if (phase == 0) {
          game.drawVectorSprite(g, game.smallGlyphs, sp[0], sp[1],
              20, 3, null);
          game.drawVectorSprite(g, GameScreen.itemSet,
              sp[0] - 60, sp[1] - 5, 9, 66,
              null);
          // The diamond cost is drawn as the fixed text "5".
          owner.screen.drawTextSprites(g, sp[0] - 60 + 25,
              sp[1] - 5 + 2, "5", null, 21, 8);
        } else if (phase == 1) {
          // In phase 1 this button's alternate sprite appears only when the current level is
          // already at or above the rolled grade. This is the same condition under which handleInput
          // lets it return to phase 0.
          if (owner.player.skills[((selected < 6)
              ? (selected + owner.heroClass * 6)
              : (selected + 12)) + 21][1]
              >= grade)
            game.drawVectorSprite(g, game.smallGlyphs,
                sp[0], sp[1], 20, 9, null);
        }
      }
      sp = game.findPoint(game.smallGlyphs,
          GameScreen.screenWidth / 2,
          GameScreen.screenHeight / 2,
          cursor, 43);
      game.drawVectorSprite(g, GameScreen.itemSet,
          sp[0], sp[1], 9, 64, null);
      owner.screen.drawTextSprites(g, sp[0] + 25,
          sp[1] + 2,
          "" + owner.player.gold, null, 14, 10);
      sp = game.findPoint(game.smallGlyphs,
          GameScreen.screenWidth / 2,
          GameScreen.screenHeight / 2,
          cursor, 44);
      game.drawVectorSprite(g, GameScreen.itemSet,
          sp[0], sp[1], 9, 66, null);
      owner.screen.drawTextSprites(g, sp[0] + 25,
          sp[1] + 2,
          "" + owner.player.bonusRate, null, 14, 10);
    }
    // Points come back as -1 when the slot has no layout point, and the highlight is then skipped.
    // While idle, the marker offset cycles through 1 to 3 px with owner.timers[0]; for example, a
    // timer of 10 gives 10/2 % 3 + 1 = 3. Otherwise it stays at 1 px.
    if (selX != -1 && selY != -1) {
      if (mode == 1) {
        cy = 0;
        if (phase == 0)
          cy = owner.timers[0] / 2 % 3 + 1;
        else
          cy = 1;
        game.drawVectorSprite(g, GameScreen.itemSet,
            selX + cy,
            selY + cy, 5, 2, null);
      }
    }
    // The full-screen clip is restored before the soft keys, which lie outside the description
    // box.
    g.setClip(0, 0, GameScreen.screenWidth,
        GameScreen.screenHeight);
    sp = game.findPoint(game.smallGlyphs,
        GameScreen.screenWidth / 2,
        GameScreen.screenHeight / 2,
        cursor, 1);
    drawSoftKeys(g,
        GameScreen.screenWidth - sp[0],
        sp[1], 4);
    // Cleared after every draw. handleInput sets bit 1 again to request a redraw.
    owner.dirtyFlags = 0;
  }

  /**
   * Handles touch/tap input on the upgrade panel.
   *
   * @param key  the touch action button id
   * @param pos  packed screen coordinate x&lt;&lt;16|y
   */
  final void handleInput(int key, int pos) {
    int roll;
    // Touches are ignored during the tutorial, while another menu is open, or during the rolling
    // animation. The key passed in still reaches the switch below.
    if (!owner.player.skillTutorial && !owner.menuOpen &&
        phase != 2) {
      // A pending result gets hit zones for the two buttons only. The gold button reports key 55
      // and the diamond button reports key 57, so a grid tap cannot change the selection
      // mid-choice.
      if (phase == 1) {
        game.clearHitZones();
        if (pos != 0) {
          owner.screen.playSfx(53);
          game.clearTouch();
          short[] sp = game.findPoint(game.smallGlyphs,
              GameScreen.screenWidth / 2,
              GameScreen.screenHeight / 2,
              cursor, 18);
          game.setHitZone(2, sp[0] - 78,
              sp[1] - 40, 156, 80, 55);
          sp = game.findPoint(game.smallGlyphs,
              GameScreen.screenWidth / 2,
              GameScreen.screenHeight / 2,
              cursor, 19);
          game.setHitZone(3, sp[0] - 78,
              sp[1] - 40, 156, 80, 57);
          // The touch position is packed as x << 16 | y. For example, (300 << 16) | 200 unpacks to
          // x 300 and y 200, and a pos of 0 means there was no touch.
          int touchX = pos >> 16;
          int touchY = pos & 65535;
          key = game.hitTestOption(touchX, touchY);
        }
      } else {
        game.clearHitZones();
        if (pos != 0) {
          owner.screen.playSfx(53);
          int touchX = pos >> 16;
          int touchY = pos & 65535;
          game.clearTouch();
          short[] sp = game.findPoint(game.smallGlyphs,
              GameScreen.screenWidth / 2,
              GameScreen.screenHeight / 2,
              cursor, 0);
          sp = game.findPoint(game.smallGlyphs,
              GameScreen.screenWidth / 2,
              GameScreen.screenHeight / 2,
              cursor, 1);
          // The back zone returns -7. It is tested before the mode-specific zones, and later hit
          // tests may overwrite key.
          game.setHitZone(1, sp[0] - 140,
              sp[1] - 70, 140, 70, -7);
          key = game.hitTestOption(touchX, touchY);
          handleCharacterTouch(touchX, touchY);
          // In the grid-only mode, one large central zone reports -6, which the switch treats as
          // entering the upgrade view.
          if (mode == 0) {
            game.setHitZone(2,
                GameScreen.screenWidth / 2 - 400,
                GameScreen.screenHeight / 2 - 150,
                800, 390, -6);
            key =
                game.hitTestOption(touchX, touchY);
          } else {
            scrollOffset = 0;
            scrollTick = 0;
            boolean hit = false;
            if (key == 0) {
              int[] rect = new int[4];
              // Each slot is hit by a 60×60 square around its point. The loop does not stop at a
              // match, so if squares overlap, the later slot wins.
              for (int i = 0; i < 12;
                   i++) {
                sp = game.findPoint(game.smallGlyphs,
                    GameScreen.screenWidth / 2,
                    GameScreen.screenHeight / 2,
                    cursor, i + 4);
                rect[0] = sp[0] - 30;
                rect[1] = sp[1] - 30;
                rect[2] = sp[0] + 30;
                rect[3] = sp[1] + 30;
                if (GameScreen.pointInRect(rect, touchX, touchY)) {
                  if (i != selected)
                    scrollOffset = 0;
                  selected = (short) i;
                  hit = true;
                }
              }
            }
            // The cost buttons are only tested when no slot was tapped. Their zones match the
            // button sprites drawn at points 18 and 19.
            if (!hit) {
              sp = game.findPoint(game.smallGlyphs,
                  GameScreen.screenWidth / 2,
                  GameScreen.screenHeight / 2,
                  cursor, 18);
              game.setHitZone(2, sp[0] - 78,
                  sp[1] - 40, 156, 80, 55);
              sp = game.findPoint(game.smallGlyphs,
                  GameScreen.screenWidth / 2,
                  GameScreen.screenHeight / 2,
                  cursor, 19);
              game.setHitZone(3, sp[0] - 78,
                  sp[1] - 40, 156, 80, 57);
              key =
                  game.hitTestOption(touchX, touchY);
            }
          }
        }
      }
    }
    // -7 means back, and -6, -5 and 53 open the upgrade view. 55 and 57 are the gold and diamond
    // buttons.
    switch (key) {
      case -7:
        // Back in the upgrade view returns to the grid only while idle (phase 0). During the
        // animation or a pending result it is ignored. Back in mode 0 closes the panel.
        if (mode == 1) {
          if (phase == 0) {
            mode = 0;
            scrollOffset = 0;
            scrollTick = 0;
            selected = 0;
          }
          game.resetInput();
          break;
        }
        scrollOffset = 0;
        scrollTick = 0;
        selected = 0;
        owner.menuOpen = false;
        exitMenu();
        return;
      case -6:
      case -5:
      case 53:
        if (mode == 0) {
          scrollOffset = 0;
          scrollTick = 0;
          mode = 1;
          selected = 0;
        }
        game.resetInput();
        break;
      case 48:
        game.resetInput();
        break;
      case 55:
        if (owner.player.stats[25] >=
            owner.requiredLevel((selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12))) {
          if (phase == 0) {
            // The call with false decides whether the purchase can proceed. Only then is the same
            // call repeated with true, and failure shows a notice instead.
            if (owner.pay(0, 1, false, 0)) {
              owner.pay(0, 1, true, 0);
              // Gold rolls grade 1 to 4. Under 25 gives 4, under 200 gives 3, under 2500 gives 2,
              // and anything else gives 1. A roll of 150 therefore yields grade 3.
              roll =
                  owner.random(10000);
              if (roll < 25) {
                grade = 4;
              } else if (roll < 200) {
                grade = 3;
              } else if (roll < 2500) {
                grade = 2;
              } else {
                grade = 1;
              }
              // frame, tick and remaining are reset as phase enters 2. draw waits in that phase
              // until drawAnimation returns true.
              phase = 2;
              frame = 0;
              tick = 0;
              remaining = 5;
              game.resetInput();
            } else {
              Dialog2.getInstance(owner)
                  .showNotice("\u91d1\u94b1\u4e0d\u8db3",
                      null, 2);
            }
          } else if (phase == 1) {
            // Confirming with gold always writes the rolled grade, even if it is lower than the
            // current level.
            int eqIdx =
                ((selected < 6)
                    ? (selected + owner.heroClass * 6)
                    : (selected + 12)) + 21;
            // Skill 43 contributes to hitPoints[1] and stats[6]. The old level's contribution is
            // removed before the level changes and the new one is added after, so those totals
            // track the current level.
            if (eqIdx == 43) {
              owner.player.hitPoints[1] -=
                  GameState2.skillValue(43,
                      owner.player.skills[43][1],
                      0);
              short[] playerStats = owner.player.stats;
              playerStats[6] = (short) (playerStats[6] -
                  GameState2.skillValue(43,
                      owner.player.skills[43][1],
                      1));
            }
            owner.player.skills[((selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12)) + 21][1] =
                grade;
            if (((selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12)) + 21 == 43) {
              owner.player.hitPoints[1] +=
                  GameState2.skillValue(43,
                      owner.player.skills[43][1],
                      0);
              short[] playerStats = owner.player.stats;
              playerStats[6] = (short) (playerStats[6] +
                  GameState2.skillValue(43,
                      owner.player.skills[43][1],
                      1));
            }
            phase = 0;
            game.resetInput();
          }
        }
        game.resetInput();
        break;
      case 57:
        if (owner.player.stats[25] >=
            owner.requiredLevel((selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12))) {
          if (phase == 0) {
            if (owner.pay(1, 1, false, 0)) {
              owner.pay(1, 1, true, 0);
              // Diamond rolls never give grade 1. Under 100 gives 4, under 800 gives 3, and
              // anything else gives 2.
              roll =
                  owner.random(10000);
              if (roll < 100) {
                grade = 4;
              } else if (roll < 800) {
                grade = 3;
              } else {
                grade = 2;
              }
              phase = 2;
              frame = 0;
              tick = 0;
              remaining = 5;
              game.resetInput();
            } else {
              Dialog2.getInstance(owner)
                  .showNotice("\u94bb\u77f3\u4e0d\u8db3",
                      null, 2);
            }
          } else if (phase == 1) {
            // Unlike the gold button, a pending result with diamonds only goes back to idle when
            // the current level is already at least the rolled grade, and the level is not
            // written.
            if (owner.player.skills[((selected < 6)
                ? (selected + owner.heroClass * 6)
                : (selected + 12)) + 21][1] >= grade)
              phase = 0;
          }
        }
        game.resetInput();
        break;
      default:
        break;
    }
    // Every call ends by fixing the layout selector and setting dirty bit 1, whatever key was
    // handled.
    cursor = 3;
    owner.dirtyFlags |= 1;
  }
}
