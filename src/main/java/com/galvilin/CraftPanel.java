/*
 * Runs the blacksmith crafting screen on top of BattleMenu. handleInput turns key codes and packed
 * touch coordinates into changes to a category tab, a paged grid of recipes and two pop-ups, and
 * draw renders that state each frame. The shared fields carry the flow. mode separates the
 * character view (0) from the crafting view (1), state separates tab focus (0) from grid focus
 * (1), and phase selects normal (0), option menu (1), description pop-up (2), craft animation (3)
 * and animation finished (4). A craft takes two passes. Key 55 or 57 first checks materials and
 * funds and starts the animation; draw then moves phase to 4 and reposts the key, and the second
 * pass charges the cost and calls craftItem to consume materials, roll success and grant the item.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.util.Vector;

/**
 * 打造系统面板 — 锻造界面
 * 需要凑齐多种素材进行打造
 */
public final class CraftPanel extends BattleMenu {

   /**
    * First wrapped line shown in the description pop-up. It is set to 0 each time the pop-up opens
    * and is moved by the scroll keys within descLines.length - visible + 1 positions.
    */
   int scrollOffset;
   /**
    * Craft key (55 or 57) handed to game.setPendingKey when the animation ends, so the same switch
    * case runs again in phase 4. It is cleared to 0 once the craft is committed.
    */
   int pendingKey;
   /**
    * Pixel offset subtracted from every row of the material list. Draw's auto-scroll advances it,
    * and nearly every input path zeroes it so that a new selection starts at the top.
    */
   short materialScroll = 0;
   /**
    * Frame counter for the material auto-scroll, raised by 3 on each draw. Values up to rowHeight
    * are a pause, values up to 4 * rowHeight scroll the list, and anything above restarts the
    * counter.
    */
   short materialTick = 0;
   /**
    * Starts as one empty line so that handleInput's phase 2 scroll can read its length before draw
    * has wrapped any text.
    */
   String[] descLines = new String[]{""};
   /**
    * Extra pixels added to rowHeight between consecutive material rows in the info panel.
    */
   byte lineGap = 15;
   /**
    * 0 for a gold craft and 1 for a diamond craft; recorded when the animation starts.
    */
   int craftKind = 0;

   /**
    * Sets a 5-column, 3-row grid of 55 px cells. count starts as one full page of 15 cells until
    * handleInput replaces it with paddedListSize.
    */
   public CraftPanel(GameState2 gameState) {
      super(gameState);
      this.game = gameState.screen;
      this.params[2] = 55;
      this.params[1] = 3;
      this.params[0] = 5;
      this.count = (short)(this.params[0] * this.params[1]);
      this.dirty = true;
   }

   /**
    * In state 0, returns a fixed label for the tab index held in hp (0–8; any other value gives
    * ""). In state 1, looks up entries[index][0] in a dataset chosen by the type in
    * entries[index][3]: type 17 and up uses dataSet2, 9–16 uses dataSet1, and below 9 uses
    * dataSet0. Only the text before the first '/' is kept, and only dataSet0 items can take the
    * excellent prefix. A null entries array or an index past its end returns "".
    */
   private String itemName(int index, boolean excellent) {
      // One-element array because getOptionValue writes its string result into name[0].
      String[] name = new String[]{""};
      if(this.state == 0) {
         switch(this.hp) {
         case 0:
            name[0] = "\u6b66\u5668";
            break;
         case 1:
            name[0] = "\u9632\u51771";
            break;
         case 2:
            name[0] = "\u9632\u51772";
            break;
         case 3:
            name[0] = "\u9632\u51773";
            break;
         case 4:
            name[0] = "\u9632\u51774";
            break;
         case 5:
            name[0] = "\u6212\u6307";
            break;
         case 6:
            name[0] = "\u9879\u94fe";
            break;
         case 7:
            name[0] = "\u5b88\u62a4\u77f3";
            break;
         case 8:
            name[0] = "\u9053\u5177";
            break;
         default:
            break;
         }
      } else if(this.state == 1 && this.entries != null && index < this.entries.length) {
         if(this.entries[index][3] >= 17) {
            // For dataSet2 the entry id is reduced by regionOffset before indexing; the other two
            // datasets take the id as stored.
            GameScreen.getOptionValue(this.game.dataSet2, this.entries[index][0] - this.owner.player.regionOffset, 0, name);
            name[0] = GameScreen.splitLines(name[0], '/')[0];
         } else if(this.entries[index][3] >= 9) {
            GameScreen.getOptionValue(this.game.dataSet1, this.entries[index][0], 0, name);
            name[0] = GameScreen.splitLines(name[0], '/')[0];
         } else {
            GameScreen.getOptionValue(this.game.dataSet0, this.entries[index][0], 0, name);
            name[0] = GameScreen.splitLines(name[0], '/')[0];
            if(excellent) {
               name[0] = "\u5353\u8d8a\u7684" + name[0];
            }
         }
      }

      return name[0];
   }

   /**
    * Called first with commit false as a pure check, then with commit true to perform the craft.
    * Returns true when materials suffice; after a commit this holds whether the roll succeeded or
    * failed. Returns false after showing a notice when materials are short or the stack is full.
    * successRate is a percentage compared with random(100), and kind 1 (diamond) changes the
    * excellent chance, the loss on failure and the experience.
    */
   private boolean craftItem(int kind, boolean commit, int successRate) {
      // Types 8 and below pass straight through. Higher types are blocked once inventory[id][2]
      // reaches 99, and texts[40] is shown instead.
      if(this.entries[this.selected][3] <= 8 || this.owner.player.inventory[this.entries[this.selected][0]][2] < 99) {
         // Each of the three recipe rows holds [0] material kind (1 equipment, 2 region-relative
         // item, 3 plain item, 4 soul), [1] id, [2] required amount, [3] type and [4] icon. A kind
         // that matches no branch, such as 0, is ignored here.
         short[][] recipe = this.getRewards(this.order[this.selected]);
         // 检查素材是否足够
         boolean enough = true;
         // All three rows are checked with no early exit, and any row that is short clears enough.
         for(int k = 0; k < 3; ++k) {
            if(recipe[k][0] == 1) {
               if(this.owner.getItemCount(recipe[k][1], true, true) < recipe[k][2]) {
                  enough = false;
               }
            } else if(recipe[k][0] == 2) {
               // Kind-2 ids are relative, so regionOffset is added before counting. The same
               // offset is added again when the item is consumed below.
               if(this.owner.getItemCount(recipe[k][1] + this.owner.player.regionOffset, false, false) < recipe[k][2]) {
                  enough = false;
               }
            } else if(recipe[k][0] == 3) {
               if(this.owner.getItemCount(recipe[k][1], false, false) < recipe[k][2]) {
                  enough = false;
               }
            } else if(recipe[k][0] == 4 && this.owner.player.soulCount < recipe[k][2]) {
               enough = false;
            }
         }

         if(enough) {
            int grade;
            // Only equipment types (below 9) read a grade, from column 13 of dataSet0. All other
            // types get grade 0 and therefore an excellent chance of 0.
            if(this.entries[this.selected][3] < 9) {
               grade = GameScreen.getOptionValue(this.game.dataSet0, this.entries[this.selected][0], 13, null);
            } else {
               grade = 0;
            }

            // With commit false nothing is changed and the method returns true at the end of this
            // block.
            if(commit) {
               boolean excellent = false;
               // The craft succeeds when the roll is below successRate, which is the percentage
               // shown on the chosen button.
               boolean success = this.owner.random(100) < successRate;
               // 卓越几率
               int excellentChance = 0;
               // Grades 1–3 give 60, grade 4 gives 10, grade 5 gives 5 and grade 6 gives 1; any
               // other grade gives 0.
               switch(grade) {
               case 1:
                  excellentChance = 60;
                  break;
               case 2:
                  excellentChance = 60;
                  break;
               case 3:
                  excellentChance = 60;
                  break;
               case 4:
                  excellentChance = 10;
                  break;
               case 5:
                  excellentChance = 5;
                  break;
               case 6:
                  excellentChance = 1;
                  break;
               default:
                  break;
               }

               if(kind == 1) {
                  // A diamond craft adds 10, so grade 5 gives 15. The highest value, 70, still
                  // fits the byte cast.
                  excellentChance = (byte)(excellentChance + 10);
               }

               // inBag is true when the base material in row 0 is equipment (kind 1) and a bag
               // entry carries its id.
               boolean inBag = false;
               for(int k = 0; k < this.owner.player.bagItems.size(); ++k) {
                  short[] bagItem = (short[])this.owner.player.bagItems.elementAt(k);
                  if(recipe[0][0] == 1 && recipe[0][1] == bagItem[0]) {
                     inBag = true;
                     break;
                  }
               }

               boolean equipped = false;
               // skillTable[k][0] holds item id + 1, so an empty slot (0) becomes -1 and matches
               // no real id.
               for(int k = 0; k < 8; ++k) {
                  if(recipe[0][0] == 1 && recipe[0][1] == this.owner.player.skillTable[k][0] - 1) {
                     equipped = true;
                     break;
                  }
               }

               // Consumption pass. It runs on both success and failure; only the amounts differ.
               for(int k = 0; k < 3; ++k) {
                  if(recipe[k][0] == 1) {
                     // Kind-1 rows are handled only for row 0 with an equipment type below 9.
                     // Because every branch also needs success, a failed craft leaves the base
                     // equipment where it is.
                     if(k == 0 && recipe[k][3] < 9) {
                        // A bag copy is preferred over an equipped copy. The first matching bag
                        // entry is charged, and continue skips the equipped branch.
                        if(inBag && success) {
                           for(int bagIndex = 0; bagIndex < this.owner.player.bagItems.size(); ++bagIndex) {
                              short[] bagItem = (short[])this.owner.player.bagItems.elementAt(bagIndex);
                              if(recipe[0][0] == 1 && recipe[0][1] == bagItem[0]) {
                                 // The matched bag entry's fields [1] and [4]–[9] are passed along
                                 // with the negative amount.
                                 this.updateItemCount(recipe[k][1], recipe[k][3], -recipe[k][2], bagItem[1], bagItem[4], bagItem[5], bagItem[6], bagItem[7], bagItem[8], bagItem[9]);
                                 break;
                              }
                           }
                           continue;
                        }

                        if(equipped && success) {
                           // 用打造结果替换已装备的素材
                           for(int slot = 0; slot < 8; ++slot) {
                              if(recipe[0][1] == this.owner.player.skillTable[slot][0] - 1) {
                                 // The old item's set bonuses are removed before the slot is
                                 // overwritten and added back for the new item at the end.
                                 // Changing that order would leave the old item's bonuses applied.
                                 this.applySetBonuses(this.owner.player.skillTable[slot][0] - 1, -1);
                                 // The slot type decides which tiles take column 15 of the new
                                 // item. Type 1 updates tile 0, type 2 updates tile 1, and type 3
                                 // updates tiles 2, 3 and 4.
                                 short slotType = this.owner.player.skillTable[slot][3];
                                 if(slotType == 1) {
                                    this.game.swapTile(0, GameScreen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                 } else if(slotType == 2) {
                                    this.game.swapTile(1, GameScreen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                 } else if(slotType == 3) {
                                    this.game.swapTile(2, GameScreen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                    this.game.swapTile(3, GameScreen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                    this.game.swapTile(4, GameScreen.getOptionValue(this.owner.screen.dataSet0, this.entries[this.selected][0], 15, null));
                                 }

                                 // A type-1 entry uses skillTable[0] and index 0. Any other type t
                                 // uses skillTable[t - 1] and index t - 1, so type 4 uses
                                 // skillTable[3].
                                 if(this.entries[this.selected][3] == 1) {
                                    this.changeEquipment(this.owner.player.skillTable[0], 1, 0, true);
                                 } else {
                                    this.changeEquipment(this.owner.player.skillTable[this.entries[this.selected][3] - 1], 1, this.entries[this.selected][3] - 1, true);
                                 }

                                 // The slot is rewritten as a fresh item: id + 1, field [2] set to
                                 // 1, the entry's type, [1] and [4]–[8] cleared, and [10]–[12]
                                 // copied from the entry. stats[slot + 15] mirrors the id + 1 that
                                 // draw later reads back as stats[hp + 15] - 1.
                                 this.owner.player.skillTable[slot][0] = (short)(this.entries[this.selected][0] + 1);
                                 this.owner.player.skillTable[slot][1] = 0;
                                 this.owner.player.skillTable[slot][2] = 1;
                                 this.owner.player.skillTable[slot][3] = this.entries[this.selected][3];
                                 this.owner.player.skillTable[slot][4] = 0;
                                 this.owner.player.skillTable[slot][5] = 0;
                                 this.owner.player.skillTable[slot][6] = 0;
                                 this.owner.player.skillTable[slot][7] = 0;
                                 this.owner.player.skillTable[slot][8] = 0;
                                 this.owner.player.skillTable[slot][10] = this.entries[this.selected][10];
                                 this.owner.player.skillTable[slot][11] = this.entries[this.selected][11];
                                 this.owner.player.skillTable[slot][12] = this.entries[this.selected][12];
                                 this.owner.player.stats[slot + 15] = this.owner.player.skillTable[slot][0];
                                 // The excellent roll applies only to slot 0. It adds column 6 /
                                 // 10 to stats[23] (85 gives 8) and adds 5 to statBonuses[bit] for
                                 // each set bit of column 8; a mask of 6 raises bits 1 and 2.
                                 if(slot == 0 && this.owner.random(100) < excellentChance) {
                                    excellent = true;
                                    this.owner.player.skillTable[slot][9] = 1;
                                    this.owner.player.stats[23] = (short)(this.owner.player.stats[23] + GameScreen.getOptionValue(this.game.dataSet0, this.owner.player.skillTable[slot][0] - 1, 6, null) / 10);
                                    short bonusMask = (short)GameScreen.getOptionValue(this.game.dataSet0, this.owner.player.skillTable[slot][0] - 1, 8, null);
                                    if(bonusMask > 0) {
                                       for(int bit = 0; bit < 8; ++bit) {
                                          if((bonusMask >> bit & 1) == 1) {
                                             this.owner.player.statBonuses[bit] += 5;
                                          }
                                       }
                                    }
                                 } else {
                                    // Clearing the flag keeps a previous excellent mark from
                                    // carrying over to the new item.
                                    this.owner.player.skillTable[slot][9] = 0;
                                 }

                                 this.applySetBonuses(this.owner.player.skillTable[slot][0] - 1, 1);
                                 break;
                              }
                           }
                        }
                     }
                  } else if(recipe[k][0] == 2) {
                     // A failed diamond craft deducts half the amount, using integer division that
                     // truncates toward zero, so an amount of 5 costs 2. A failed gold craft, and
                     // any success, deducts the full amount.
                     if(!success && kind == 1) {
                        this.updateItemCount(this.owner.player.regionOffset + recipe[k][1], recipe[k][3], -recipe[k][2] / 2, 0, 0, 0, 0, 0, 0, 0);
                     } else {
                        this.updateItemCount(this.owner.player.regionOffset + recipe[k][1], recipe[k][3], -recipe[k][2], 0, 0, 0, 0, 0, 0, 0);
                     }
                  } else if(recipe[k][0] == 3) {
                     if(!success && kind == 1) {
                        this.updateItemCount(recipe[k][1], recipe[k][3], -recipe[k][2] / 2, 0, 0, 0, 0, 0, 0, 0);
                     } else {
                        this.updateItemCount(recipe[k][1], recipe[k][3], -recipe[k][2], 0, 0, 0, 0, 0, 0, 0);
                     }
                  } else if(recipe[k][0] == 4) {
                     if(!success && kind == 1) {
                        // Souls follow the same rule: half on a failed diamond craft, the full
                        // amount otherwise.
                        this.owner.player.soulCount -= recipe[k][2] / 2;
                     } else {
                        this.owner.player.soulCount -= recipe[k][2];
                     }
                  }
               }

               // The crafted item goes to the inventory unless the base existed only as an
               // equipped copy, because that path already put the result in the slot. A base that
               // is not equipment leaves both flags false, so the item is added.
               if((inBag || !equipped) && success) {
                  // On this path only type-1 entries can roll excellent. The flag is written into
                  // the entry row before addItem receives it.
                  if(this.entries[this.selected][3] == 1 && this.owner.random(100) < excellentChance) {
                     excellent = true;
                     this.entries[this.selected][9] = 1;
                  }

                  this.addItem(this.entries[this.selected], 1);
               }

               // The list is rebuilt so that counts and overlays reflect the consumed materials,
               // before itemName reads entries for the notice.
               this.buildList(3, this.hp);
               // The experience amount rangeMin is granted once for gold and twice for diamond.
               if(kind == 0) {
                  this.owner.player.addSkillExp(this.rangeMin);
               } else if(kind == 1) {
                  this.owner.player.addSkillExp(this.rangeMin);
                  this.owner.player.addSkillExp(this.rangeMin);
               }

               // Reloads the per-recipe values for the index that is still selected, so the
               // buttons show current figures.
               this.loadEntryTimes(this.order[this.selected]);
               this.game.refresh();
               if(success) {
                  // The success notice is texts[88], a fixed word, the item name with its
                  // excellent prefix, and "X1".
                  Dialog2.getInstance(this.owner).showNotice(new StringBuilder(String.valueOf(this.owner.texts[88])).append("\u83b7\u5f97").append(this.itemName(this.selected, excellent)).append("X1").toString(), null, 2);
                  return true;
               }

               // A failure still returns true because the materials were already deducted above.
               Dialog2.getInstance(this.owner).showNotice("\u5408\u6210\u5931\u8d25\uff0c\u635f\u5931\u90e8\u5206\u7d20\u6750", null, 2);
               return true;
            }

            return true;
         }

         // Reached when any recipe row was short. Nothing is deducted.
         Dialog2.getInstance(this.owner).showNotice("\u6750\u6599\u4e0d\u8db3\uff0c\u8bf7\u53bb\u6751\u5e84\u5546\u5e97\u8d2d\u4e70\u5408\u6210\u6240\u9700\u6b66\u5668\u548c\u7d20\u6750\uff0c\u6253\u602a\u83b7\u5f97\u9b42", null, 2);
      } else {
         Dialog2.getInstance(this.owner).showNotice(this.owner.texts[40], null, 2);
      }

      return false;
   }

   /**
    * Type 18 and up returns a fixed soul label. Type 17 indexes dataSet2 with the id unchanged,
    * 9–16 uses dataSet1, and lower types use dataSet0; only the text before the first '/' is kept.
    */
   private String materialName(int type, int id) {
      String[] name = new String[]{""};
      if(type >= 18) {
         name[0] = "\u9b42";
      } else if(type >= 17) {
         GameScreen.getOptionValue(this.game.dataSet2, id, 0, name);
         name[0] = GameScreen.splitLines(name[0], '/')[0];
      } else if(type >= 9) {
         GameScreen.getOptionValue(this.game.dataSet1, id, 0, name);
         name[0] = GameScreen.splitLines(name[0], '/')[0];
      } else {
         GameScreen.getOptionValue(this.game.dataSet0, id, 0, name);
         name[0] = GameScreen.splitLines(name[0], '/')[0];
      }

      return name[0];
   }

   /**
    * Every anchor comes from findPoint on smallGlyphs around the screen centre, with an index for
    * each spot: 1 back key, 2–10 tabs, 11/12 grid corners, 13/14 info corners, 51/52 craft
    * buttons, 53 progress bar, 56–58 level, gold and diamond. Overlays follow the phase, and
    * dirtyFlags is cleared at the end.
    */
   @Override
   final void draw(Graphics gfx) {
      this.drawCharacterPanel(gfx, this.cursor, 0);
      short tabX = -1;
      short tabY = -1;
      this.drawStats(gfx, 15, true);
      short[] barPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 53);
      // The bar is scaled to 147 px, so a progress of 30 out of 60 gives 73. barClip limits the
      // filled sprite 6, which is drawn over the empty sprite 7.
      int barWidth = this.owner.player.skillProgress[0] * 147 / this.owner.player.skillProgress[1];
      short[] barClip = new short[]{barPos[0], barPos[1], (short)(barWidth + barPos[0]), (short)(barPos[1] + 12)};
      this.game.drawVectorSprite(gfx, GameScreen.itemSet, barPos[0], barPos[1], 1, 7, null);
      this.game.drawVectorSprite(gfx, GameScreen.itemSet, barPos[0], barPos[1], 1, 6, barClip);

      // Draws nine tab icons. The position of tab hp is kept for the highlight and as the fallback
      // cursor position.
      for(int tab = 0; tab < 9; ++tab) {
         short[] tabPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, tab + 2);
         this.game.drawVectorSprite(gfx, this.game.iconSet, tabPos[0], tabPos[1], 4, 8, null);
         if(tab == this.hp) {
            tabX = tabPos[0];
            tabY = tabPos[1];
         }

         this.game.drawVectorSprite(gfx, GameScreen.itemSet, tabPos[0] - 7, tabPos[1] - 7, 9, tab + 68, null);
      }

      // The tab highlight appears only in the crafting view while focus is on the tabs or the
      // grid.
      if(tabX != -1 && tabY != -1 && this.state <= 1 && this.mode == 1) {
         this.game.drawVectorSprite(gfx, this.game.iconSet, tabX, tabY, 4, 5, null);
      }

      short[] goldPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 57);
      this.game.drawVectorSprite(gfx, GameScreen.itemSet, goldPos[0], goldPos[1], 9, 64, null);
      this.owner.screen.drawTextSprites(gfx, goldPos[0] + 25, goldPos[1] + 2, new StringBuilder(String.valueOf(this.owner.player.gold)).toString(), null, 14, 10);
      short[] diamondPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 58);
      this.game.drawVectorSprite(gfx, GameScreen.itemSet, diamondPos[0], diamondPos[1], 9, 66, null);
      // The value drawn next to the diamond icon is bonusRate.
      this.owner.screen.drawTextSprites(gfx, diamondPos[0] + 25, diamondPos[1] + 2, new StringBuilder(String.valueOf(this.owner.player.bonusRate)).toString(), null, 14, 10);
      short[] levelPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 56);
      this.drawText(gfx, levelPos[0] + 30, levelPos[1] - 10, "" + (int)this.owner.masteryLevel, 10, 16);
      gfx.setColor(0);
      gfx.drawString("\u94c1\u5320\u7b49\u7ea7", levelPos[0] - 22, levelPos[1] - 20 - this.game.rowHeight, 20);
      short[] gridTopLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 11);
      short gridX = gridTopLeft[0];
      short gridY = gridTopLeft[1];
      short[] gridBottomRight = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
      byte cellSize = this.params[2];
      byte columns = this.params[0];
      // The grid is centred by splitting the space left after (columns - 1) cells and a 16 px
      // marker, then moving 2 px further left horizontally.
      int padX = (gridBottomRight[0] - gridX - (columns - 1) * cellSize - 16) / 2 - 2;
      int padY = (gridBottomRight[1] - gridY - (this.params[1] - 1) * cellSize - 16) / 2;
      // rows is a ceiling division. A count of 17 with 5 columns gives 3 + (2 + 4) / 5 = 4 rows,
      // which is then capped at params[1] = 3.
      int rows = this.count / columns + (this.count % columns + (columns - 1)) / columns;
      if(rows > this.params[1]) {
         rows = this.params[1];
      }

      // pageStart is the first index of the page that holds selected. With 15 cells per page,
      // selected 17 gives 15, so the page shown follows the selection.
      int pageStart = this.selected / (rows * columns) * (rows * columns);
      int index = 0;
      int row = 0;
      int cursorY = tabY;
      int cursorX = tabX;
      int cellY = gridY + padY + 0;

      while(row < rows) {
         for(int col = 0; col < columns; ++col) {
            index = row * columns + col + pageStart;
            int cellX = col * cellSize + gridX + padX;
            // Stops at the end of the padded list. The matching check after the column loop stops
            // any further rows.
            if(index >= this.count) {
               break;
            }

            this.game.drawVectorSprite(gfx, this.game.iconSet, cellX + 8, cellY + 8, 4, 4, null);
            if(this.entries != null && index < this.entries.length) {
               this.game.drawVectorSprite(gfx, GameScreen.itemSet, cellX + 1, cellY + 1, 9, this.entries[index][10], null);
               // Overlay 9 marks equipment that the current class cannot use or whose level
               // requirement is not met.
               if(this.entries[index][3] < 9 && (!this.isUsableByClass(this.entries[index][0]) || !this.meetsLevel(this.entries[index][0]))) {
                  this.game.drawVectorSprite(gfx, this.game.iconSet, cellX + 8, cellY + 8, 4, 9, null);
               }

               // Overlay 11 marks recipes whose requirement, mapTable[order[index]][2], is above
               // masteryLevel + 4. The same rule stops key 53 from opening the pop-up.
               if(this.owner.masteryLevel + 4 < this.owner.player.mapTable[this.order[index]][2]) {
                  this.game.drawVectorSprite(gfx, this.game.iconSet, cellX + 8, cellY + 8, 4, 11, null);
               }
            }

            // The cursor moves to the selected cell. Because pageStart is derived from selected,
            // that cell is always on the drawn page.
            if(index == this.selected) {
               cursorX = cellX + 8;
               cursorY = cellY + 8;
            }
         }

         if(index >= this.count) {
            break;
         }

         ++row;
         cellY += cellSize;
      }

      // The grid cursor appears only while the grid has focus in the crafting view.
      if(cursorX != -1 && cursorY != -1 && this.state == 1 && this.mode == 1) {
         this.game.drawVectorSprite(gfx, this.game.iconSet, cursorX, cursorY, 4, 5, null);
      }

      short total = this.count;
      // The scrollbar appears only when there is more than one page. pages is total / 15 rounded
      // down. The thumb sits at 0 on the first page, at 132 on the last, and at 132 / (pages - 1)
      // * page in between, so a total of 60 on page 2 gives 44 * 2 = 88.
      if(total > this.params[0] * this.params[1]) {
         int pages = total / (this.params[0] * this.params[1]);
         int thumbOffset;
         if(pageStart / (rows * columns) == 0) {
            thumbOffset = 0;
         } else if(pageStart / (rows * columns) == pages - 1) {
            thumbOffset = 132;
         } else {
            --pages;
            thumbOffset = 132 / pages * (pageStart / (rows * columns));
         }

         this.game.drawVectorSprite(gfx, this.game.smallGlyphs, gridBottomRight[0] - 12, gridBottomRight[1] - 166, 13, 0, null);
         this.game.drawVectorSprite(gfx, this.game.smallGlyphs, gridBottomRight[0] - 12, gridBottomRight[1] - 166, 13, 2, null);
         this.game.drawVectorSprite(gfx, this.game.smallGlyphs, gridBottomRight[0] - 12, gridBottomRight[1] - 166, 13, 3, null);
         this.game.drawVectorSprite(gfx, this.game.smallGlyphs, gridBottomRight[0] - 12, gridBottomRight[1] - 166 + thumbOffset, 13, 1, null);
      }

      short[] infoTopLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 13);
      short infoX = infoTopLeft[0];
      short infoY = infoTopLeft[1];
      short[] infoBottomRight = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 14);
      // The title uses the selected grid index in state 1 and the tab index otherwise.
      String title = this.itemName(this.state == 1 ? (int)this.selected : (int)this.hp, false);
      int grade = 0;
      if(this.state == 0) {
         grade = 0;
      } else if(this.state == 1 && this.entries != null && this.selected < this.entries.length) {
         // Only types below 16 read a grade, from dataSet0 below 9 and from dataSet1 for 9–15.
         // Higher types keep grade 0.
         if(this.entries[this.selected][3] < 16) {
            Vector table = this.entries[this.selected][3] < 9 ? this.game.dataSet0 : this.game.dataSet1;
            grade = GameScreen.getOptionValue(table, this.entries[this.selected][0], 13, null);
         }
      }

      // 按品质设置名称颜色
      switch(grade) {
      // Grades 0 and 1 draw in black. Grades outside 0–6 leave the previous colour in place.
      case 0:
      case 1:
         gfx.setColor(0);
         break;
      case 2:
         gfx.setColor(490018);
         break;
      case 3:
         gfx.setColor(22448);
         break;
      case 4:
         gfx.setColor(12648664);
         break;
      case 5:
         gfx.setColor(15613440);
         break;
      case 6:
         gfx.setColor(16711680);
         break;
      default:
         break;
      }

      // The info panel and the craft animation exist only in the crafting view.
      if(this.mode == 1) {
         if(this.state == 0) {
            gfx.drawString(title, (infoBottomRight[0] - infoX) / 2 + infoX, infoY + 5, 17);
         }

         if(this.state == 1 && this.entries != null && this.selected < this.entries.length) {
            // When sizeValue is above masteryLevel + 4, a fixed warning replaces the material list
            // and buttons. Keys 55 and 57 check the same condition.
            if(this.owner.masteryLevel + 4 < this.sizeValue) {
               gfx.setColor(0);
               gfx.drawString("????\u94c1\u5320\u7b49\u7ea7\u4e0d\u591f", (infoBottomRight[0] - infoX) / 2 + infoX, infoY + 5, 17);
            } else {
               short[][] recipe = this.getRewards(this.order[this.selected]);
               // Every row is shifted up by materialScroll. The clip keeps icons and text inside
               // the info rectangle.
               int lineY = infoY + 1 + 2;
               short[] clip = new short[]{(short)(infoX + 5), (short)(infoY + 0), (short)(infoBottomRight[0] - 5), (short)(infoBottomRight[1] + 0)};
               gfx.setClip(infoX, infoY + 0, infoBottomRight[0] - infoX + 0, infoBottomRight[1] - infoY + 0);
               gfx.drawString(title, infoX + 5, lineY - this.materialScroll, 20);
               int rowY = lineY + (this.game.rowHeight + this.lineGap);
               this.game.drawVectorSprite(gfx, GameScreen.itemSet, infoX + 21, rowY + 1 - this.materialScroll, 9, recipe[0][4], clip);
               String material = this.materialName(recipe[0][3], recipe[0][1]);
               gfx.setClip(infoX, infoY + 0, infoBottomRight[0] - infoX + 0, infoBottomRight[1] - infoY + 0);
               GameScreen.drawTextColored(material, infoX + 21 + 30, rowY - 2 - this.materialScroll, gfx, 5513217, 5513217, 20);
               // The owned count depends on the recipe type. Below 9 counts equipment, 9–16 counts
               // plain items, 17 adds regionOffset, and 18 and up reads soulCount. It is shown as
               // owned/required, for example "3/5".
               int owned;
               if(recipe[0][3] < 9) {
                  owned = this.owner.getItemCount(recipe[0][1], true, true);
               } else if(recipe[0][3] < 17) {
                  owned = this.owner.getItemCount(recipe[0][1], false, false);
               } else {
                  owned = recipe[0][3] < 18 ? (int)this.owner.getItemCount(recipe[0][1] + this.owner.player.regionOffset, false, false) : this.owner.player.soulCount;
               }

               String amount = new StringBuilder(String.valueOf(owned)).append("/").append(recipe[0][2]).toString();
               // The amount is placed just after the measured width of the material name.
               this.owner.screen.drawTextSprites(gfx, infoX + 21 + 35 + GameScreen.font.measureText(material), rowY + 4 - this.materialScroll, amount, clip, 14, 10);
               // The second row is drawn only when its kind is nonzero, one rowHeight + lineGap
               // lower.
               if(recipe[1][0] != 0) {
                  rowY += this.game.rowHeight + this.lineGap;
                  this.game.drawVectorSprite(gfx, GameScreen.itemSet, infoX + 21, rowY + 1 - this.materialScroll, 9, recipe[1][4], clip);
                  String secondMaterial = this.materialName(recipe[1][3], recipe[1][1]);
                  gfx.setClip(infoX, infoY + 0, infoBottomRight[0] - infoX + 0, infoBottomRight[1] - infoY + 0);
                  GameScreen.drawTextColored(secondMaterial, infoX + 21 + 30, rowY - 2 - this.materialScroll, gfx, 5513217, 5513217, 20);
                  int secondOwned;
                  if(recipe[1][3] < 9) {
                     secondOwned = this.owner.getItemCount(recipe[1][1], true, true);
                  } else if(recipe[1][3] < 17) {
                     secondOwned = this.owner.getItemCount(recipe[1][1], false, false);
                  } else {
                     secondOwned = recipe[1][3] < 18 ? (int)this.owner.getItemCount(recipe[1][1] + this.owner.player.regionOffset, false, false) : this.owner.player.soulCount;
                  }

                  String secondAmount = new StringBuilder(String.valueOf(secondOwned)).append("/").append(recipe[1][2]).toString();
                  this.owner.screen.drawTextSprites(gfx, infoX + 21 + 35 + GameScreen.font.measureText(secondMaterial), rowY + 4 - this.materialScroll, secondAmount, clip, 14, 10);
               }

               if(recipe[2][0] != 0) {
                  // The third row is placed relative to rowY, so when the second row is empty it
                  // takes the second row's place.
                  int thirdY = rowY + (this.game.rowHeight + this.lineGap);
                  this.game.drawVectorSprite(gfx, GameScreen.itemSet, infoX + 21, thirdY + 1 - this.materialScroll, 9, recipe[2][4], clip);
                  String thirdMaterial = this.materialName(recipe[2][3], recipe[2][1]);
                  gfx.setClip(infoX, infoY + 0, infoBottomRight[0] - infoX + 0, infoBottomRight[1] - infoY + 0);
                  GameScreen.drawTextColored(thirdMaterial, infoX + 21 + 30, thirdY - 2 - this.materialScroll, gfx, 5513217, 5513217, 20);
                  int thirdOwned;
                  if(recipe[2][3] < 9) {
                     thirdOwned = this.owner.getItemCount(recipe[2][1], true, true);
                  } else if(recipe[2][3] < 17) {
                     thirdOwned = this.owner.getItemCount(recipe[2][1], false, false);
                  } else {
                     thirdOwned = recipe[2][3] < 18 ? (int)this.owner.getItemCount(recipe[2][1] + this.owner.player.regionOffset, false, false) : this.owner.player.soulCount;
                  }

                  String thirdAmount = new StringBuilder(String.valueOf(thirdOwned)).append("/").append(recipe[2][2]).toString();
                  this.owner.screen.drawTextSprites(gfx, infoX + 21 + 35 + GameScreen.font.measureText(thirdMaterial), thirdY + 4 - this.materialScroll, thirdAmount, clip, 14, 10);
               }

               // 素材较多时自动滚动列表
               if(recipe[1][0] != 0 && this.phase == 0) {
                  // With rowHeight 20 the counter passes 3..18 (6 paused frames), then 21..78 (20
                  // frames at 1 px each), then 81 resets it to 0 while the scroll offset is kept.
                  this.materialTick += 3;
                  if(this.materialTick > this.game.rowHeight) {
                     if(this.materialTick <= this.game.rowHeight * 4) {
                        ++this.materialScroll;
                     } else {
                        this.materialTick = 0;
                     }
                  }

                  // The scroll restarts from the top once it passes lines * rowHeight, where lines
                  // is 2 or 3. With two rows and rowHeight 20 it resets at 41.
                  short scroll = this.materialScroll;
                  int lines;
                  if(recipe[2][0] != 0) {
                     lines = 1;
                  } else {
                     lines = 0;
                  }

                  lines += 2;
                  if(scroll > lines * this.game.rowHeight) {
                     this.materialTick = 0;
                     this.materialScroll = 0;
                  }
               }

               // The gold button shows the timerStart rate and the rangeMax cost. The diamond
               // button shows the timerEnd rate and the timerStep cost. Keys 55 and 57 pass these
               // same values to pay and craftItem.
               short[] goldButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 51);
               this.game.drawVectorSprite(gfx, this.game.smallGlyphs, goldButton[0], goldButton[1], 20, 0, null);
               this.game.drawVectorSprite(gfx, this.game.smallGlyphs, goldButton[0], goldButton[1], 20, 4, null);
               this.owner.screen.drawTextSprites(gfx, goldButton[0] - 60 + 25, goldButton[1] - 15 + 2, new StringBuilder(String.valueOf(this.timerStart)).append("%").toString(), null, 21, 8);
               this.game.drawVectorSprite(gfx, GameScreen.itemSet, goldButton[0] - 60, goldButton[1] + 5, 9, 64, null);
               this.owner.screen.drawTextSprites(gfx, goldButton[0] - 60 + 25, goldButton[1] + 5 + 2, new StringBuilder(String.valueOf(this.rangeMax)).toString(), null, 21, 8);
               short[] diamondButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 52);
               this.game.drawVectorSprite(gfx, this.game.smallGlyphs, diamondButton[0], diamondButton[1], 20, 1, null);
               this.game.drawVectorSprite(gfx, this.game.smallGlyphs, diamondButton[0], diamondButton[1], 20, 5, null);
               this.owner.screen.drawTextSprites(gfx, diamondButton[0] - 60 + 25, diamondButton[1] - 15 + 2, new StringBuilder(String.valueOf(this.timerEnd)).append("%").toString(), null, 21, 8);
               this.game.drawVectorSprite(gfx, GameScreen.itemSet, diamondButton[0] - 60, diamondButton[1] + 5, 9, 66, null);
               this.owner.screen.drawTextSprites(gfx, diamondButton[0] - 60 + 25, diamondButton[1] + 5 + 2, new StringBuilder(String.valueOf(this.timerStep)).toString(), null, 21, 8);
            }
         }

         // drawAnimation returns true when the animation finishes. Phase 4 and the reposted key
         // make handleInput run the commit branch of 55 or 57 on its next pass.
         if(this.phase == 3 && this.drawAnimation(gfx, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2)) {
            this.phase = 4;
            this.game.setPendingKey(this.pendingKey);
         }
      }

      // Restores the full-screen clip, because the info panel narrowed it.
      gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.phase == 1) {
         // The menu is 50 px per slot plus one extra, so 2 slots give 150, and it is centred
         // vertically.
         short menuHeight = (short)((this.slots.length + 1) * 50);
         this.game.drawFrame(gfx, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - menuHeight / 2, 210, menuHeight, 32, 32, 5, 3);
         this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + menuHeight / 2, 3);
         // Stores the menu's left edge, first row top, width 200 and row height 20 in the game's
         // step fields.
         this.game.stepA = GameScreen.screenWidth / 2 - 100;
         this.game.stepB = GameScreen.screenHeight / 2 - menuHeight / 2 + 5;
         this.game.stepD = 200;
         this.game.stepE = 20;

         for(int option = 0; option < this.slots.length; ++option) {
            this.game.drawVectorSprite(gfx, GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + 13 + option * 50, 22, this.slots[option], null);
            if(option == this.targetIndex) {
               // bob cycles through 1..3 as timers[0] advances, which makes the marker on the
               // chosen option move.
               int bob = this.owner.timers[0] / 2 % 3 + 1;
               this.game.drawVectorSprite(gfx, GameScreen.itemSet, GameScreen.screenWidth / 2 + 6 + bob, bob + (GameScreen.screenHeight / 2 - menuHeight / 2 + 5 + option * 50) + 20, 5, 2, null);
            }
         }
      }

      // Builds the description pop-up text afresh on every frame from the current tab or
      // selection.
      if(this.phase == 2) {
         this.game.drawFrame(gfx, GameScreen.screenWidth / 2 - 140 - 5, GameScreen.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);
         // 附魔信息
         String extra = "";
         // The enchant line appears for the weapon tab in state 0 or for a type-1 entry in state
         // 1. A positive enchant id is looked up in dataSet1 at id + regionSize - 1 and uses the
         // text after the '/'; 0 shows a fixed empty label.
         if(this.state == 0 && this.hp == 0 || this.state == 1 && this.entries[this.selected][3] == 1) {
            String[] enchantName = new String[]{""};
            if((this.state == 0 ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) > 0) {
               GameScreen.getOptionValue(this.game.dataSet1, (this.state == 0 ? this.owner.player.skillTable[0][4] : this.entries[this.selected][4]) + this.owner.player.regionSize - 1, 0, enchantName);
               enchantName[0] = GameScreen.splitLines(enchantName[0], '/')[1];
            } else {
               enchantName[0] = "\u65e0";
            }

            extra = new StringBuilder(String.valueOf("")).append("\n\u9644\u9b54\uff1a").append(enchantName[0]).toString();
         }

         // 镶孔信息
         byte holes = this.getSocketCount(this.state == 1 ? (int)this.entries[this.selected][0] : this.owner.player.stats[this.hp + 15] - 1);
         // Sockets are listed for any tab in state 0, but in state 1 only for equipment types
         // below 9.
         if(holes > 0 && this.state == 0 || holes > 0 && this.state == 1 && this.entries[this.selected][3] < 9) {
            for(int hole = 0; hole < holes; ++hole) {
               String[] gemName = new String[]{""};
               if((this.state == 0 ? this.owner.player.skillTable[this.hp][hole + 5] : this.entries[this.selected][hole + 5]) > 0) {
                  GameScreen.getOptionValue(this.game.dataSet1, (this.state == 0 ? this.owner.player.skillTable[this.hp][hole + 5] : this.entries[this.selected][hole + 5]) + this.owner.player.rankLevel - 1, 0, gemName);
                  gemName[0] = GameScreen.splitLines(gemName[0], '/')[1];
               } else {
                  gemName[0] = "\u65e0";
               }

               extra = new StringBuilder(String.valueOf(extra)).append("\n\u5b54").append(hole + 1).append("\uff1a").append(gemName[0]).toString();
            }
         }

         StringBuilder text = new StringBuilder(String.valueOf(this.itemName(this.state == 1 ? (int)this.selected : (int)this.hp, false))).append("\uff1a\n");
         short shown;
         if(this.state == 1) {
            shown = this.selected;
         } else {
            shown = this.hp;
         }

         String[] description = new String[]{""};
         // The description uses the same dataset choice by type as itemName but keeps the text
         // after the '/'. In state 0 it stays "", so only the name and the extra lines appear.
         if(this.state != 0 && this.state == 1 && this.entries != null && shown < this.entries.length) {
            if(this.entries[shown][3] >= 17) {
               GameScreen.getOptionValue(this.game.dataSet2, this.entries[shown][0] - this.owner.player.regionOffset, 0, description);
               description[0] = GameScreen.splitLines(description[0], '/')[1];
            } else if(this.entries[shown][3] >= 9) {
               GameScreen.getOptionValue(this.game.dataSet1, this.entries[shown][0], 0, description);
               description[0] = GameScreen.splitLines(description[0], '/')[1];
            } else {
               GameScreen.getOptionValue(this.game.dataSet0, this.entries[shown][0], 0, description);
               description[0] = GameScreen.splitLines(description[0], '/')[1];
            }
         }

         // Wraps the text to 270 px and keeps the result in descLines, which handleInput uses to
         // bound scrolling.
         this.descLines = GameScreen.wrapText(text.append(description[0]).append(extra).toString(), 270, false);
         Dialog2.getInstance(this.owner).drawItems(gfx, GameScreen.screenWidth / 2 - 140 + 5, GameScreen.screenHeight / 2 - 150 + 5, 290, 295, this.descLines, this.scrollOffset, null, 5513217, 5513217, false);
         // With rowHeight 20, 290 / 20 gives 14 visible lines. The up arrow shows when scrolled
         // down, and the down arrow shows while lines remain below the window.
         int visibleLines = 290 / this.game.rowHeight;
         if(this.scrollOffset > 0) {
            this.game.drawVectorSprite(gfx, this.game.iconSet, GameScreen.screenWidth / 2 - 35, GameScreen.screenHeight / 2 + 150 - 25, 4, 2, null);
         }

         if(this.scrollOffset + visibleLines < this.descLines.length) {
            this.game.drawVectorSprite(gfx, this.game.iconSet, GameScreen.screenWidth / 2 + 5, GameScreen.screenHeight / 2 + 150 - 25, 4, 3, null);
         }

         this.drawSoftKeys(gfx, GameScreen.screenWidth / 2 - 140, GameScreen.screenHeight / 2 + 150, 2);
      }

      // The back key anchor is mirrored horizontally as screenWidth - x.
      short[] backPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
      this.drawSoftKeys(gfx, GameScreen.screenWidth - backPos[0], backPos[1], 4);
      this.owner.dirtyFlags = 0;
   }

   /**
    * A nonzero touch is turned into a key through hit zones; the switch below then handles the key
    * in either case. Touch processing is skipped during either tutorial and in phases 3 and 4, but
    * the switch still runs, which is how the reposted craft key reaches the phase-4 branch.
    */
   final void handleInput(int key, int touch) {
      if(!this.owner.player.craftTutorial && !this.owner.player.spiritTutorial && this.phase != 3 && this.phase != 4) {
         this.game.clearHitZones();
         // The list and padded count are rebuilt on every touch call, so hit tests work on current
         // entries.
         this.buildList(3, this.hp);
         this.count = this.paddedListSize(0);
         if(touch != 0) {
            this.owner.screen.playSfx(53);
            // 触摸坐标：高16位为x，低16位为y
            int touchX = touch >> 16;
            int touchY = touch & 0xffff;
            this.game.clearTouch();
            this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
            short[] backPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
            // A 140 x 70 area to the left of and above the back anchor maps to -7.
            this.game.setHitZone(1, backPos[0] - 140, backPos[1] - 70, 140, 70, -7);
            key = this.game.hitTestOption(touchX, touchY);
            this.handleCharacterTouch(touchX, touchY);
            if(this.mode == 0) {
               // In the character view, a central 800 x 390 area maps to -6. This overrides the
               // earlier hit result, so a tap there enters the crafting view.
               this.game.setHitZone(2, GameScreen.screenWidth / 2 - 400, GameScreen.screenHeight / 2 - 150, 800, 390, -6);
               key = this.game.hitTestOption(touchX, touchY);
            } else if(this.phase == 0) {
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
               this.materialScroll = 0;
               this.materialTick = 0;
               boolean tabHit = false;
               // key 0 means nothing has been hit yet. Tabs are tested first, then buttons, then
               // grid cells.
               if(key == 0) {
                  int[] area = new int[4];

                  // Each tab has a 60 x 60 square centred on its icon. A hit moves focus to the
                  // tabs on that category and rebuilds the list; the loop does not stop after a
                  // hit.
                  for(int tab = 0; tab < 9; ++tab) {
                     short[] tabPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, tab + 2);
                     area[0] = tabPos[0] - 30;
                     area[1] = tabPos[1] - 30;
                     area[2] = tabPos[0] + 30;
                     area[3] = tabPos[1] + 30;
                     if(GameScreen.pointInRect(area, touchX, touchY)) {
                        this.state = 0;
                        this.hp = (short)tab;
                        this.selected = 0;
                        this.buildList(3, this.hp);
                        this.count = this.paddedListSize(0);
                        tabHit = true;
                     }
                  }

                  if(!tabHit) {
                     short[] scrollPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 12);
                     // These zones map the scrollbar's up and down arrows to 50 and 56, the gold
                     // button to 55 and the diamond button to 57.
                     this.game.setHitZone(5, scrollPos[0] - 17, scrollPos[1] - 166, 40, 40, 50);
                     this.game.setHitZone(6, scrollPos[0] - 17, scrollPos[1] - 30, 40, 40, 56);
                     short[] goldButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 51);
                     this.game.setHitZone(7, goldButton[0] - 78, goldButton[1] - 40, 156, 80, 55);
                     short[] diamondButton = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 52);
                     this.game.setHitZone(8, diamondButton[0] - 78, diamondButton[1] - 40, 156, 80, 57);
                     short[] gridTopLeft = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 11);
                     key = this.game.hitTestOption(touchX, touchY);
                     if(key == 0) {
                        byte columns = this.params[0];
                        int rows = this.count / columns + (this.count % columns + (columns - 1)) / columns;
                        if(rows > this.params[1]) {
                           rows = this.params[1];
                        }

                        int pageStart = this.selected / (rows * columns) * (rows * columns);
                        // findHitIndex maps the touch to a cell in a rows x columns grid that
                        // starts 15 px right of and 5 px above the grid corner, with square cells
                        // of params[2]; -1 means no cell. Adding pageStart gives the list index.
                        int cell = GameScreen.findHitIndex(touchX, touchY, rows, columns, gridTopLeft[0] + 15, gridTopLeft[1] - 5, this.params[2], this.params[2]);
                        if(cell != -1 && cell + pageStart < this.count) {
                           // 再次点击已选中的格子视为确认
                           if(cell + pageStart == this.selected && this.state == 1) {
                              key = 53;
                           }

                           this.selected = (short)(cell + pageStart);
                           this.state = 1;
                           if(this.entries != null && this.selected < this.entries.length) {
                              this.loadEntryTimes(this.order[this.selected]);
                           }

                           GameScreen.inputLocked = true;

                           // handleDrag is called until it clears repeatPending. The material
                           // scroll is reset on every pass so the detail panel starts from the
                           // top.
                           while(GameScreen.inputLocked) {
                              this.materialScroll = 0;
                              this.materialTick = 0;
                              // Each pass replaces key with handleDrag's return value, so the
                              // switch below sees the value from the final pass.
                              key = this.handleDrag(key);
                           }
                        }
                     }
                  }
               }
            } else if(this.phase == 1) {
               // Touches on the option menu are resolved by handleDialogTouch.
               key = this.handleDialogTouch(touchX, touchY);
            } else if(this.phase == 2) {
               this.game.clearTouch();
               // In the pop-up, a 75 px corner box maps to -7 (close), the left half to 50 (scroll
               // up) and the right half to 56 (scroll down).
               this.game.setHitZone(0, GameScreen.screenWidth / 2 + 140 - 75, GameScreen.screenHeight / 2 + 150 - 75, 75, 75, -7);
               this.game.setHitZone(1, (GameScreen.screenWidth >> 1) - 140, GameScreen.screenHeight / 2 - 150, 140, 300, 50);
               this.game.setHitZone(2, GameScreen.screenWidth >> 1, GameScreen.screenHeight / 2 - 150, 140, 300, 56);
               key = this.game.hitTestOption(touchX, touchY);
            }
         }
      }

      switch(key) {
      // Back. It first clears the stat preview deltas, then steps out one level: the pop-up, the
      // option menu, the crafting view, or the whole menu.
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
         // Leaving the crafting view resets the tab, selection, focus and count to one 15-cell
         // page.
         if(this.mode == 1 && this.phase == 0) {
            this.materialScroll = 0;
            this.materialTick = 0;
            this.mode = 0;
            this.cooldown = 0;
            this.targetIndex = 0;
            this.selected = 0;
            this.hp = 0;
            this.state = 0;
            this.count = (short)(this.params[0] * this.params[1]);
         } else {
            switch(this.phase) {
            case 0:
               this.owner.menuOpen = false;
               this.selected = 0;
               this.hp = 0;
               // Closing the menu returns early, so the cursor and dirty-flag updates at the end
               // are skipped.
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
            default:
               break;
            }
         }

         this.game.resetInput();
         break;
      // Confirm keys. In the character view they enter the crafting view; in the crafting view
      // they step deeper.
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
         if(this.mode == 0) {
            this.materialScroll = 0;
            this.materialTick = 0;
            this.mode = 1;
            this.buildList(3, this.hp);
            this.count = this.paddedListSize(0);
         } else if(this.phase == 0) {
            // The first confirm moves focus from the tabs to grid index 0. The next confirm opens
            // the pop-up, but only when masteryLevel + 4 meets the recipe's mapTable requirement.
            if(this.state == 0) {
               this.state = 1;
               this.selected = 0;
               if(this.entries != null) {
                  this.loadEntryTimes(this.order[this.selected]);
               }
            } else if(this.state == 1 && this.entries != null && this.selected < this.entries.length && this.owner.masteryLevel + 4 >= this.owner.player.mapTable[this.order[this.selected]][2]) {
               this.scrollOffset = 0;
               this.phase = 2;
            }
         } else if(this.phase == 1) {
            // Option slot value 10 is the only one handled; it opens the description pop-up.
            switch(this.slots[this.targetIndex]) {
            case 10:
               this.scrollOffset = 0;
               this.phase = 2;
               this.targetIndex = 0;
               this.clearFlags();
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

         this.game.resetInput();
         break;
      // Direction keys. Their meaning depends on mode and phase.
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
         if(this.mode == 0) {
            // In the character view -4, -3, 52 and 54 switch characters, while -2 and 56 enter the
            // crafting view.
            if(key == -4 || key == -3 || key == 52 || key == 54) {
               this.switchCharacter(key, this.cursor);
            }

            if(key == -2 || key == 56) {
               this.materialScroll = 0;
               this.materialTick = 0;
               this.mode = 1;
               this.buildList(3, this.hp);
               this.count = this.paddedListSize(0);
            }
         } else if(this.phase == 0) {
            this.materialScroll = 0;
            this.materialTick = 0;
            switch(this.state) {
            case 1:
               // rows is the uncapped total across all pages here, so clampPos can move the
               // selection onto another page within 0..count - 1.
               int rows = this.count / this.params[0] + (this.count % this.params[0] + (this.params[0] - 1)) / this.params[0];
               this.selected = (short)this.clampPos(this.selected, rows, this.params[0], this.count - 1, key);
               if(this.entries != null && this.selected < this.entries.length) {
                  this.loadEntryTimes(this.order[this.selected]);
               }
               break;
            default:
               break;
            }
         } else if(this.phase == 1) {
            // In the option menu, keys step targetIndex through slots, wrapping at either end.
            this.targetIndex = (byte)GameScreen.moveCursor(this.targetIndex, this.slots.length, key, 2);
         } else if(this.phase == 2) {
            // Scrolling is allowed only when the text is longer than the window. For example, 20
            // lines with 14 visible give 7 positions, 0..6.
            int visibleLines = 290 / this.game.rowHeight;
            if(this.descLines.length > visibleLines) {
               this.scrollOffset = GameScreen.moveCursor(this.scrollOffset, this.descLines.length - visibleLines + 1, key, 2);
            }
         }

         this.game.resetInput();
         break;
      // Key 48 moves focus from the tabs to the first grid cell and reloads that recipe's values.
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
         if(this.mode != 0 && this.phase == 0) {
            this.materialScroll = 0;
            this.materialTick = 0;
            switch(this.state) {
            case 0:
               this.state = 1;
               this.selected = 0;
               if(this.entries != null) {
                  this.loadEntryTimes(this.order[this.selected]);
               }
               break;
            default:
               break;
            }
         }

         this.game.resetInput();
         break;
      // Key 49 selects the previous tab, wrapping from 0 to 7, rebuilds the list and resets the
      // selection. resetInput runs only when the key was handled.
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
         if(this.mode == 1 && this.phase == 0) {
            this.materialScroll = 0;
            this.materialTick = 0;
            if(this.hp == 0) {
               this.hp = 7;
            } else {
               --this.hp;
            }

            this.buildList(3, this.hp);
            this.count = this.paddedListSize(0);
            this.selected = 0;
            this.game.resetInput();
         }
         break;
      // Key 51 selects the next tab, wrapping from 7 or above back to 0.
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
         if(this.mode == 1 && this.phase == 0) {
            this.materialScroll = 0;
            this.materialTick = 0;
            if(this.hp >= 7) {
               this.hp = 0;
            } else {
               ++this.hp;
            }

            this.buildList(3, this.hp);
            this.count = this.paddedListSize(0);
            this.selected = 0;
            this.game.resetInput();
         }
         break;
      case 55:
         // 金钱打造：先播放动画，结束后再扣费并合成
         if(this.owner.masteryLevel + 4 >= this.sizeValue && this.state == 1 && this.entries != null && this.selected < this.entries.length) {
            // The dry-run craftItem shows its own notice when materials are short. The animation
            // starts only if pay called with false also returns true; otherwise a fixed notice is
            // shown.
            if(this.phase == 0 && this.craftItem(0, false, 0)) {
               if(this.owner.pay(0, 3, false, this.rangeMax)) {
                  this.craftKind = 0;
                  this.phase = 3;
                  this.frame = 0;
                  this.tick = 0;
                  this.remaining = 5;
                  this.pendingKey = 55;
               } else {
                  Dialog2.getInstance(this.owner).showNotice("\u91d1\u94b1\u4e0d\u8db3", null, 2);
               }
            }

            // This is a separate if, not an else. On the call that started the animation, phase is
            // already 3, so it is skipped; it runs when the reposted key arrives in phase 4. It
            // charges rangeMax with true and then commits the craft at the timerStart rate.
            if(this.phase == 4) {
               this.phase = 0;
               this.pendingKey = 0;
               this.owner.pay(0, 3, true, this.rangeMax);
               this.craftItem(0, true, this.timerStart);
            }
         }

         this.game.resetInput();
         break;
      // Diamond craft. It follows the same two-pass flow with currency 1, the timerStep cost and
      // the timerEnd rate. craftItem then adds 10 to the excellent chance, halves the kind 2–4
      // losses on failure and grants experience twice.
      case 57:
         // 钻石打造
         if(this.owner.masteryLevel + 4 >= this.sizeValue && this.state == 1 && this.entries != null && this.selected < this.entries.length) {
            if(this.phase == 0 && this.craftItem(1, false, 0)) {
               if(this.owner.pay(1, 3, false, this.timerStep)) {
                  this.craftKind = 1;
                  this.phase = 3;
                  this.frame = 0;
                  this.tick = 0;
                  this.remaining = 5;
                  this.pendingKey = 57;
               } else {
                  Dialog2.getInstance(this.owner).showNotice("\u94bb\u77f3\u4e0d\u8db3", null, 2);
               }
            }

            if(this.phase == 4) {
               this.phase = 0;
               this.pendingKey = 0;
               this.owner.pay(1, 3, true, this.timerStep);
               this.craftItem(1, true, this.timerEnd);
            }
         }

         this.game.resetInput();
         break;
      default:
         break;
      }

      // After every key path except closing the menu, the cursor is set to 4 and bit 1 of
      // dirtyFlags is raised for the next draw.
      this.cursor = 4;
      this.owner.dirtyFlags |= 1;
   }
}
