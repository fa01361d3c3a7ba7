/*
 * Gives the game's menu screens their shared list building, cursor and touch handling, stat
 * previews and item and equipment changes. buildList fills the static entries array and the
 * itemList, storedItems and ownedItems arrays from shop data, the bag, item stacks, stored items
 * or mapTable. handleListTouch, scrollPage and handleDrag then move selected over those rows in
 * pages of params[0] columns by params[1] rows. drawStats calls applyEquipBonuses to show how each
 * stat would change if the selected piece replaced the worn one. Items travel as 13-short rows
 * with the id in field 0 and the slot type in field 3; worn ids are stored one higher, so 0 marks
 * an empty slot.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.lang.reflect.Array;

public abstract class BattleMenu {
   /**
    * Rows of the list shown now, 13 shorts each, shared by every menu because the field is static.
    * buildList sets it to null first and leaves it null when its source has no matching rows, so
    * readers check for null before indexing it with selected.
    */
   public static short[][] entries;
   /**
    * Bag pieces of the chosen slot from buildList source 2, in the same order as the bag rows at
    * the front of entries; null when there are none.
    */
   public short[][] itemList;
   /**
    * Copies of the player.storedItems rows that match the slot (every stored row when the slot is
    * 10); paddedListSize pages this list by owner.pageRows instead of params[1].
    */
   public short[][] storedItems;
   /**
    * Copies of every inventory stack with a count above zero; buildList only replaces the array
    * when there is at least one such stack, so an older array can remain after the inventory
    * empties.
    */
   public short[][] ownedItems;
   /**
    * Maps each bag row of entries back to its index in player.bagItems, which storeItem needs;
    * only the leading bag rows of entries have a meaningful value here.
    */
   public short[] indexMap;
   /**
    * For buildList source 3, the mapTable index behind each row of entries; scrollPage and
    * drawStats pass order[selected] to mapTable and loadEntryTimes.
    */
   public short[] order;
   /**
    * Layout group whose points drawStats uses for its stat rows; exitMenu sets it back to -1.
    */
   protected static byte mode = -1;
   /**
    * drawStats only previews an equipment change while this is 1; as the field is static, each new
    * menu's constructor resets it to 0 for all menus.
    */
   public static byte state;
   /**
    * Layout group from which handleListTouch reads its list corners; handleCharacterTouch resets
    * it to 0.
    */
   public static byte cursor;
   protected static byte scroll;
   protected static String title;
   /**
    * owner is the game state that the menus read and change; game is owner.screen, held directly
    * for drawing, layout and hit testing.
    */
   protected GameState2 owner;
   protected GameScreen game;
   protected byte[] slots;
   /**
    * Grid settings read by the list code: params[0] columns, params[1] rows per page and params[2]
    * the cell size in pixels, which handleDrag also uses as its drag threshold. They start at zero
    * and must be set before paddedListSize or handleListTouch divide by them.
    */
   protected byte[] params;
   protected String[] names;
   protected String[] labels;
   protected short hp;
   protected short selected;
   protected short selectedSecond;
   protected short cooldown;
   protected short targetIndex;
   protected short count;
   protected short limit;
   protected byte kind;
   protected short power;
   protected byte level;
   protected byte flag;
   protected byte phase;
   protected short bonus;
   /**
    * Value tables that rollBonuses indexes with owner.random: weightsA holds -4, -3, -2, -1, -1,
    * 0, 1, 1, 2, 3 (sum -4) and weightsB holds -3 to 4 (sum +4), so table 0 has more negative
    * entries and table 1 more positive ones.
    */
   public byte[] weightsA;
   public byte[] weightsB;
   /**
    * The four changes from the last rollBonuses call, already clamped against the player's
    * attribute totals.
    */
   public byte[] rolls;
   /**
    * When set, scrollPage reloads the timing fields for the newly selected row through
    * loadEntryTimes.
    */
   protected boolean dirty;
   /**
    * Filled by loadEntryTimes from mapTable and dataSet6 for one mapTable index; timerStart and
    * timerEnd already include owner.masteryLevel.
    */
   protected int sizeValue;
   protected int rangeMin;
   protected int rangeMax;
   /**
    * State of drawAnimation: tick counts 0 to 7 inside a cycle, frame is the sprite offset derived
    * from tick, and remaining is the number of cycles still to play.
    */
   int frame;
   int tick;
   int remaining;
   /**
    * Twelve flags that clearFlags sets back to 0.
    */
   protected byte[] flags;
   protected int timerStart;
   protected int timerStep;
   protected int timerEnd;
   /**
    * Per-stat differences written by applyEquipBonuses and read by drawStats; they keep their last
    * values until the next applyEquipBonuses call, so drawStats shows the previous preview
    * whenever its own conditions for a new one fail.
    */
   int atkDelta;
   int defDelta;
   int hpDelta;
   int agiDelta;
   int hitDelta;
   int luckDelta;
   int critDelta;
   int evadeDelta;
   int magicDelta;
   int resistDelta;
   int speedDelta;

   /**
    * Moves a cursor through a grid of rows by cols cells whose last valid index is spread, so the
    * last row may be short. pos splits into a column (offset) and a row (cell); codes -4, -3, 52,
    * 54, 49 and 51 pass the column to GameScreen.moveCursor, codes -2, -1, 50 and 56 pass the row,
    * and any other code keeps the position. Example: rows 3, cols 4, spread 9 leaves 9 % 4 + 1 = 2
    * cells on the last row.
    */
   static int clampPos(int pos, int rows, int cols, int spread, int dir) {
      int offset = pos % cols;
      int cell = pos / cols;
      switch(dir) {
      case -4:
      case -3:
      case 52:
      case 54:
         // Rows above the last are full, so the column moves within cols; on the last row it moves
         // within spread % cols + 1 cells. These cases fall through into default, which only
         // breaks.
         if (cell + 1 < rows) {
            offset = GameScreen.moveCursor(offset, cols, dir, 5);
         } else {
            offset = GameScreen.moveCursor(offset, spread % cols + 1, dir, 5);
         }
      default:
         break;
      case -2:
      case -1:
      case 50:
      case 56:
         if (offset < spread % cols + 1) {
            cell = GameScreen.moveCursor(cell, rows, dir, 2);
         } else {
            cell = GameScreen.moveCursor(cell, rows, dir, 2);
         }
         break;
      case 49:
      case 51:
         // Codes 49 and 51 are turned into -3 and -4 before the same column move, so they act
         // exactly like those two codes.
         int corrected = dir == 49 ? -3 : -4;
         if (cell + 1 < rows) {
            offset = GameScreen.moveCursor(offset, cols, corrected, 5);
         } else {
            offset = GameScreen.moveCursor(offset, spread % cols + 1, corrected, 5);
         }
      }

      // The rebuilt index is capped at spread, so moving down into a column the short last row
      // lacks lands on its last cell: with the example above, row 2 column 3 gives 11 and the
      // method returns 9.
      int result = cell * cols + offset;
      return result <= spread ? result : spread;
   }

   /**
    * Draws up to two strings just above the y line, left at x and right at the same distance from
    * the right screen edge, each raised by 2 pixels; a null string is skipped.
    */
   static void drawLabels(Graphics g, String left, String right, int x, int y, int bgColor) {
      // This one background color is swapped for white, and the clip is opened to the whole screen.
      g.setColor(bgColor == 5513217 ? 16777215 : bgColor);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if (left != null) {
         g.drawString(left, x, y - 2, 36);
      }

      if (right != null) {
         g.drawString(right, GameScreen.screenWidth - x, y - 2, 40);
      }

   }

   /**
    * Links the menu to its GameState2 and that state's screen, then resets selection, counters and
    * the static state and scroll that all menus share. Array.newInstance yields zero-filled
    * arrays, so weightsA[5] and weightsB[3] are 0 without an assignment.
    */
   public BattleMenu(GameState2 gs) {
      byte[] values = (byte[])Array.newInstance(Byte.TYPE, 10);
      values[0] = -4;
      values[1] = -3;
      values[2] = -2;
      values[3] = -1;
      values[4] = -1;
      values[6] = 1;
      values[7] = 1;
      values[8] = 2;
      values[9] = 3;
      this.weightsA = values;
      values = (byte[])Array.newInstance(Byte.TYPE, 8);
      values[0] = -3;
      values[1] = -2;
      values[2] = -1;
      values[4] = 1;
      values[5] = 2;
      values[6] = 3;
      values[7] = 4;
      this.weightsB = values;
      this.rolls = new byte[4];
      this.frame = 0;
      this.tick = 0;
      this.remaining = 0;
      this.owner = gs;
      this.game = gs.screen;
      this.selected = 0;
      this.selectedSecond = 0;
      this.cooldown = 0;
      this.targetIndex = 0;
      this.hp = 0;
      state = 0;
      this.count = 0;
      this.limit = 0;
      scroll = 0;
      this.params = new byte[3];
      this.names = null;
      this.labels = null;
      this.kind = 0;
      this.power = 0;
      this.level = 0;
      this.phase = 0;
      this.bonus = 0;
      this.flag = 0;
      this.flags = new byte[12];
   }

   // Computes the stat differences between the given item and the item currently equipped in its slot.
   private void applyEquipBonuses(short[] item) {
      // item is a 13-short row whose field 0 is its dataSet0 id and field 3 its slot type, the
      // slot being item[3] - 1. Every delta is cleared first, so a stat with no source stays 0.
      // For each stat two totals are built, new with item in its slot and old with the worn
      // equipment, from set, base, bonus, skill, socket, upgrade and awakening values; the fields
      // then receive new minus old.
      this.luckDelta = 0;
      this.critDelta = 0;
      this.evadeDelta = 0;
      this.hitDelta = 0;
      this.speedDelta = 0;
      this.resistDelta = 0;
      this.magicDelta = 0;
      this.agiDelta = 0;
      this.hpDelta = 0;
      this.defDelta = 0;
      this.atkDelta = 0;
      short oldAtk = 0;
      short oldDef = 0;
      short oldResist = 0;
      short oldMagic = 0;
      short oldSpeed = 0;
      short oldHit = 0;
      short oldEvade = 0;
      short oldCrit = 0;
      short oldLuck = 0;
      short newResist = 0;
      short newMagic = 0;
      short newSpeed = 0;
      short newHit = 0;
      short newEvade = 0;
      short newCrit = 0;
      short newLuck = 0;
      // Up to four distinct set ids already counted in the current pass; a set's values are added
      // once per pass however many of its pieces are worn.
      byte firstSet = 0;
      byte secondSet = 0;
      byte thirdSet = 0;
      byte fourthSet = 0;

      // Set bonuses with the given item placed in its slot.
      for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
         byte setId;
         byte needed;
         // In the item's own slot the given item stands in for what is worn; other slots read the
         // worn id from stats[slotIndex + 15], where 0 means empty and any other value is the
         // dataSet0 id plus one. Option 17 is the set id and option 16 the number of pieces the
         // set needs, taken from the first piece met.
         if (item[3] - 1 == slotIndex) {
            setId = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 17, null);
            needed = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 16, null);
         } else {
            if (this.owner.player.stats[slotIndex + 15] == 0) {
               continue;
            }
            setId = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[slotIndex + 15] - 1, 17, null);
            needed = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[slotIndex + 15] - 1, 16, null);
         }
         if (setId > 0 && firstSet != setId && secondSet != setId && thirdSet != setId && fourthSet != setId) {
            if (firstSet == 0) {
               firstSet = setId;
            } else if (secondSet == 0) {
               secondSet = setId;
            } else if (thirdSet == 0) {
               thirdSet = setId;
            } else if (fourthSet == 0) {
               fourthSet = setId;
            }
            // pieces counts the slots, with the item substituted, whose set id matches. Example:
            // needed 3 with two matching worn pieces and the item as a third gives 3, so every
            // piece's set values are added.
            byte pieces = 0;
            for (int other = 0; other < 8; other++) {
               if (item[3] - 1 == other) {
                  if (GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 17, null) == setId) {
                     pieces++;
                  }
               } else if (this.owner.player.stats[other + 15] != 0) {
                  if (GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 17, null) == setId) {
                     pieces++;
                  }
               }
            }
            if (pieces >= needed) {
               for (int other = 0; other < 8; other++) {
                  byte otherSet;
                  if (item[3] - 1 == other) {
                     otherSet = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 17, null);
                  } else {
                     if (this.owner.player.stats[other + 15] == 0) {
                        continue;
                     }
                     otherSet = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 17, null);
                  }
                  if (otherSet == setId) {
                     short mask;
                     if (item[3] - 1 == other) {
                        mask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 18, null);
                     } else {
                        if (this.owner.player.stats[other + 15] == 0) {
                           continue;
                        }
                        mask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 18, null);
                     }
                     // Option 18 is a bit mask whose values are packed from option 19 on, one per
                     // set bit, so valueIndex counts set bits, not bit positions. Bits 0 to 6 add
                     // to magic, resist, hit, evade, speed, crit and luck; bit 7 takes a value
                     // slot but adds to no stat. Example: mask 5 (bits 0 and 2) reads option 19
                     // into magic and option 20 into hit.
                     if (mask > 0) {
                        byte valueIndex = 0;
                        for (int bit = 0; bit < 8; bit++) {
                           if ((mask >> bit & 1) == 1) {
                              short value;
                              if (item[3] - 1 == other) {
                                 value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], valueIndex + 19, null);
                              } else {
                                 if (this.owner.player.stats[other + 15] == 0) {
                                    continue;
                                 }
                                 value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, valueIndex + 19, null);
                              }
                              if (bit == 0) {
                                 newMagic += value;
                              }
                              if (bit == 1) {
                                 newResist += value;
                              }
                              if (bit == 2) {
                                 newHit += value;
                              }
                              if (bit == 3) {
                                 newEvade += value;
                              }
                              if (bit == 4) {
                                 newSpeed += value;
                              }
                              if (bit == 5) {
                                 newCrit += value;
                              }
                              if (bit == 6) {
                                 newLuck += value;
                              }
                              valueIndex++;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Set bonuses of the current equipment.
      firstSet = 0;
      secondSet = 0;
      thirdSet = 0;
      fourthSet = 0;
      // The same set rules over the worn equipment alone give the old totals; the four recorded
      // ids are cleared first so that sets found in the first pass are counted again here.
      for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
         if (this.owner.player.stats[slotIndex + 15] != 0) {
            byte setId = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[slotIndex + 15] - 1, 17, null);
            byte needed = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[slotIndex + 15] - 1, 16, null);
            if (setId > 0 && firstSet != setId && secondSet != setId && thirdSet != setId && fourthSet != setId) {
               if (firstSet == 0) {
                  firstSet = setId;
               } else if (secondSet == 0) {
                  secondSet = setId;
               } else if (thirdSet == 0) {
                  thirdSet = setId;
               } else if (fourthSet == 0) {
                  fourthSet = setId;
               }
               byte pieces = 0;
               for (int other = 0; other < 8; other++) {
                  if (this.owner.player.stats[other + 15] != 0) {
                     if (GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 17, null) == setId) {
                        pieces++;
                     }
                  }
               }
               if (pieces >= needed) {
                  for (int other = 0; other < 8; other++) {
                     if (this.owner.player.stats[other + 15] != 0) {
                        if (GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 17, null) == setId) {
                           short mask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 18, null);
                           if (mask > 0) {
                              byte valueIndex = 0;
                              for (int bit = 0; bit < 8; bit++) {
                                 if ((mask >> bit & 1) == 1) {
                                    short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, valueIndex + 19, null);
                                    if (bit == 0) {
                                       oldMagic += value;
                                    }
                                    if (bit == 1) {
                                       oldResist += value;
                                    }
                                    if (bit == 2) {
                                       oldHit += value;
                                    }
                                    if (bit == 3) {
                                       oldEvade += value;
                                    }
                                    if (bit == 4) {
                                       oldSpeed += value;
                                    }
                                    if (bit == 5) {
                                       oldCrit += value;
                                    }
                                    if (bit == 6) {
                                       oldLuck += value;
                                    }
                                    valueIndex++;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Base values of the given item.
      short newHp = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 6, null);
      // Options 6 and 7 go straight into the new hp and agility totals; upgrade and awakening
      // shares are added further down.
      short newAgi = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 7, null);
      // Option 2 is a mask of six base stats with values packed from option 3: bits 0 to 3 add to
      // attack, defence, power and spirit, and bits 4 and 5 add ten times their value to attack
      // and defence. Example: mask 17 (bits 0 and 4) with option 3 = 5 and option 4 = 2 gives
      // newAtk 5 + 20 = 25.
      short baseMask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 2, null);
      short newAtk = 0;
      short newDef = 0;
      short newPower = 0;
      short newSpirit = 0;
      if (baseMask > 0) {
         byte valueIndex = 0;
         for (int bit = 0; bit < 6; bit++) {
            if ((baseMask >> bit & 1) == 1) {
               short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], valueIndex + 3, null);
               switch (bit) {
               case 0:
                  newAtk += value;
                  break;
               case 1:
                  newDef += value;
                  break;
               case 2:
                  newPower += value;
                  break;
               case 3:
                  newSpirit += value;
                  break;
               case 4:
                  newAtk += value * 10;
                  break;
               case 5:
                  newDef += value * 10;
                  break;
               default:
                  break;
               }
               valueIndex++;
            }
         }
      }
      // Option 8 is the bonus mask, values packed from option 9, with the same bit order as the
      // set values: magic, resist, hit, evade, speed, crit, luck.
      short bonusMask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], 8, null);
      if (bonusMask > 0) {
         byte valueIndex = 0;
         for (int bit = 0; bit < 8; bit++) {
            if ((bonusMask >> bit & 1) == 1) {
               short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0], valueIndex + 9, null);
               if (bit == 0) {
                  newMagic += value;
               }
               if (bit == 1) {
                  newResist += value;
               }
               if (bit == 2) {
                  newHit += value;
               }
               if (bit == 3) {
                  newEvade += value;
               }
               if (bit == 4) {
                  newSpeed += value;
               }
               if (bit == 5) {
                  newCrit += value;
               }
               if (bit == 6) {
                  newLuck += value;
               }
               valueIndex++;
            }
         }
      }

      // Skill bonuses of the given item.
      int skillBonus = 0;
      // Only a slot-type-1 item with a skill id in field 4 gets these; the dataSet1 row is field 4
      // plus player.regionSize minus one, and options 7, 5, 6, 9 and 8 feed speed, evade, magic,
      // resist and crit. A value of zero or less is ignored.
      if (item[4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 7, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 7, null);
         }
      }
      newSpeed = (short) (skillBonus + newSpeed);
      skillBonus = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 5, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 5, null);
         }
      }
      newEvade = (short) (skillBonus + newEvade);
      skillBonus = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 6, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 6, null);
         }
      }
      newMagic = (short) (skillBonus + newMagic);
      skillBonus = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 9, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 9, null);
         }
      }
      newResist = (short) (skillBonus + newResist);
      skillBonus = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 8, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, item[4] + this.owner.player.regionSize - 1, 8, null);
         }
      }
      newCrit = (short) (skillBonus + newCrit);

      // Base values of the item currently equipped in the slot.
      short oldHp;
      short oldAgi;
      short oldPower = 0;
      short oldSpirit = 0;
      // stats[item[3] + 14] is stats[slot + 15], the worn id plus one, so an empty slot gives -1
      // here; then the old hp and agility stay 0 and no base or bonus values are added.
      if (this.owner.player.stats[item[3] + 14] - 1 >= 0) {
         oldHp = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[item[3] + 14] - 1, 6, null);
         oldAgi = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[item[3] + 14] - 1, 7, null);
         short oldMask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[item[3] + 14] - 1, 2, null);
         if (oldMask > 0) {
            byte valueIndex = 0;
            for (int bit = 0; bit < 6; bit++) {
               if ((oldMask >> bit & 1) == 1) {
                  short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[item[3] + 14] - 1, valueIndex + 3, null);
                  switch (bit) {
                  case 0:
                     oldAtk += value;
                     break;
                  case 1:
                     oldDef += value;
                     break;
                  case 2:
                     oldPower += value;
                     break;
                  case 3:
                     oldSpirit += value;
                     break;
                  case 4:
                     oldAtk += value * 10;
                     break;
                  case 5:
                     oldDef += value * 10;
                     break;
                  default:
                     break;
                  }
                  valueIndex++;
               }
            }
         }
         short oldBonusMask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[item[3] + 14] - 1, 8, null);
         if (oldBonusMask > 0) {
            byte valueIndex = 0;
            for (int bit = 0; bit < 8; bit++) {
               if ((oldBonusMask >> bit & 1) == 1) {
                  short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[item[3] + 14] - 1, valueIndex + 9, null);
                  if (bit == 0) {
                     oldMagic += value;
                  }
                  if (bit == 1) {
                     oldResist += value;
                  }
                  if (bit == 2) {
                     oldHit += value;
                  }
                  if (bit == 3) {
                     oldEvade += value;
                  }
                  if (bit == 4) {
                     oldSpeed += value;
                  }
                  if (bit == 5) {
                     oldCrit += value;
                  }
                  if (bit == 6) {
                     oldLuck += value;
                  }
                  valueIndex++;
               }
            }
         }
      } else {
         oldAgi = 0;
         oldHp = 0;
      }

      // Skill bonuses of the item currently equipped.
      skillBonus = 0;
      // The worn skill is read from skillTable[0][4], the row of slot 0, which is the only slot
      // these bonuses cover since item[3] must be 1.
      if (this.owner.player.skillTable[0][4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 7, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 7, null);
         }
      }
      oldSpeed = (short) (skillBonus + oldSpeed);
      skillBonus = 0;
      if (this.owner.player.skillTable[0][4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 5, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 5, null);
         }
      }
      oldEvade = (short) (skillBonus + oldEvade);
      skillBonus = 0;
      if (this.owner.player.skillTable[0][4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 6, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 6, null);
         }
      }
      oldMagic = (short) (skillBonus + oldMagic);
      skillBonus = 0;
      if (this.owner.player.skillTable[0][4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 9, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 9, null);
         }
      }
      oldResist = (short) (skillBonus + oldResist);
      skillBonus = 0;
      if (this.owner.player.skillTable[0][4] > 0 && item[3] == 1) {
         if (GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 8, null) > 0) {
            skillBonus = GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.skillTable[0][4] + this.owner.player.regionSize - 1, 8, null);
         }
      }
      oldCrit = (short) (skillBonus + oldCrit);

      // Socket bonuses of the item currently equipped.
      byte oldSockets;
      // Worn socket ids come from skillTable[slot][5] onward, as many as option 21 of the worn
      // item gives. Each nonzero socket reads dataSet1 row player.rankLevel + socket - 1, options
      // 3 to 8: power, spirit, ten times attack, magic, ten times defence and speed.
      if (this.owner.player.stats[item[3] + 14] - 1 >= 0 && (oldSockets = getSocketCount(this.owner.player.stats[item[3] + 14] - 1)) > 0) {
         for (int socketIndex = 0; socketIndex < oldSockets; socketIndex++) {
            short socket = this.owner.player.skillTable[item[3] - 1][socketIndex + 5];
            if (socket > 0) {
               for (int stat = 0; stat < 6; stat++) {
                  short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.rankLevel + socket - 1, stat + 3, null);
                  if (value != 0) {
                     switch (stat) {
                     case 0:
                        oldPower += value;
                        break;
                     case 1:
                        oldSpirit += value;
                        break;
                     case 2:
                        oldAtk += value * 10;
                        break;
                     case 3:
                        oldMagic += value;
                        break;
                     case 4:
                        oldDef += value * 10;
                        break;
                     case 5:
                        oldSpeed += value;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }
         }
      }

      // Socket bonuses of the given item.
      byte newSockets = getSocketCount(item[0]);
      // The new item's sockets are item[5] onward, counted by its own option 21 and read through
      // the same dataSet1 rows and order as the worn ones.
      if (newSockets > 0) {
         for (int socketIndex = 0; socketIndex < newSockets; socketIndex++) {
            short socket = item[socketIndex + 5];
            if (socket > 0) {
               for (int stat = 0; stat < 6; stat++) {
                  short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.rankLevel + socket - 1, stat + 3, null);
                  if (value != 0) {
                     switch (stat) {
                     case 0:
                        newPower += value;
                        break;
                     case 1:
                        newSpirit += value;
                        break;
                     case 2:
                        newAtk += value * 10;
                        break;
                     case 3:
                        newMagic += value;
                        break;
                     case 4:
                        newDef += value * 10;
                        break;
                     case 5:
                        newSpeed += value;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }
         }
      }

      // Upgrade level bonuses.
      if (item[8] > 0) {
         if (item[3] == 1) {
            int base = GameScreen.getOptionValue(this.game.dataSet0, item[0], 13, null);
            newHp = (short) (base * GameState2.refineBonus(item[8]) * 3 + newHp);
         } else {
            newAgi = (short) (GameScreen.getOptionValue(this.game.dataSet0, item[0], 13, null) * 5 * item[8] + newAgi);
         }
      }
      // The worn piece's level is skillTable[slot][8]; for slot type 1 its option 13 is read from
      // stats[15], the worn slot-0 id plus one, minus one.
      if (this.owner.player.skillTable[item[3] - 1][8] > 0) {
         if (item[3] == 1) {
            int base = GameScreen.getOptionValue(this.game.dataSet0, this.owner.player.stats[15] - 1, 13, null);
            oldHp += base * GameState2.refineBonus(this.owner.player.skillTable[0][8]) * 3;
         } else {
            oldAgi += GameScreen.getOptionValue(this.game.dataSet0, this.owner.player.stats[item[3] + 14] - 1, 13, null) * 5 * this.owner.player.skillTable[item[3] - 1][8];
         }
      }

      // Awakening bonuses.
      if (item[9] > 0 && item[3] == 1) {
         newHp += GameScreen.getOptionValue(this.game.dataSet0, item[0], 6, null) / 10;
         short mask = (short) GameScreen.getOptionValue(this.game.dataSet0, item[0], 8, null);
         if (mask > 0) {
            for (int bit = 0; bit < 8; bit++) {
               if ((mask >> bit & 1) == 1) {
                  if (bit == 0) {
                     newMagic += 5;
                  }
                  if (bit == 1) {
                     newResist += 5;
                  }
                  if (bit == 2) {
                     newHit += 5;
                  }
                  if (bit == 3) {
                     newEvade += 5;
                  }
                  if (bit == 4) {
                     newSpeed += 5;
                  }
                  if (bit == 5) {
                     newCrit += 5;
                  }
                  if (bit == 6) {
                     newLuck += 5;
                  }
               }
            }
         }
      }
      // The worn piece's awakening flag is skillTable[slot][9], and its values come from the
      // dataSet0 row of stats[15] minus one, the slot-0 piece.
      if (this.owner.player.skillTable[item[3] - 1][9] > 0 && item[3] == 1) {
         oldHp += GameScreen.getOptionValue(this.game.dataSet0, this.owner.player.stats[15] - 1, 6, null) / 10;
         short mask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[15] - 1, 8, null);
         if (mask > 0) {
            for (int bit = 0; bit < 8; bit++) {
               if ((mask >> bit & 1) == 1) {
                  if (bit == 0) {
                     oldMagic += 5;
                  }
                  if (bit == 1) {
                     oldResist += 5;
                  }
                  if (bit == 2) {
                     oldHit += 5;
                  }
                  if (bit == 3) {
                     oldEvade += 5;
                  }
                  if (bit == 4) {
                     oldSpeed += 5;
                  }
                  if (bit == 5) {
                     oldCrit += 5;
                  }
                  if (bit == 6) {
                     oldLuck += 5;
                  }
               }
            }
         }
      }

      // Attack, defence and the rate stats are plain new minus old. hp adds the power change for
      // hero class 0 or 1 and the spirit change for class 2; the stats[7] and stats[8] terms
      // cancel out, and any other class leaves hpDelta at 0.
      this.atkDelta = newAtk - oldAtk;
      this.defDelta = newDef - oldDef;
      switch (this.owner.heroClass) {
      case 0:
         this.hpDelta = newHp - oldHp + (this.owner.player.stats[7] + newPower - oldPower) - this.owner.player.stats[7];
         break;
      case 1:
         this.hpDelta = newHp - oldHp + (this.owner.player.stats[7] + newPower - oldPower) - this.owner.player.stats[7];
         break;
      case 2:
         this.hpDelta = newHp - oldHp + (this.owner.player.stats[8] + newSpirit - oldSpirit) - this.owner.player.stats[8];
         break;
      default:
         break;
      }
      // Agility, magic and resist compare rounded results: half of power, spirit / 28 and spirit /
      // 56 are taken from the totals before and after. Example: stats[7] 15 and a power gain of 3
      // give 18 / 2 - 15 / 2 = 9 - 7 = 2 extra agility, not 3 / 2 = 1; stats[8] 50 and spirit +10
      // give 60 / 28 - 50 / 28 = 1 magic.
      int agiGain = newAgi - oldAgi;
      this.agiDelta = (newPower + this.owner.player.stats[7] - oldPower) / 2 + agiGain - this.owner.player.stats[7] / 2;
      this.magicDelta = newMagic - oldMagic + (this.owner.player.stats[8] + newSpirit - oldSpirit) / 28 - this.owner.player.stats[8] / 28;
      this.resistDelta = (newSpirit + this.owner.player.stats[8] - oldSpirit) / 56 + (newResist - oldResist) - this.owner.player.stats[8] / 56;
      this.speedDelta = newSpeed - oldSpeed;
      this.hitDelta = newHit - oldHit;
      this.evadeDelta = newEvade - oldEvade;
      this.critDelta = newCrit - oldCrit;
      this.luckDelta = newLuck - oldLuck;
   }

   /**
    * direction -1 moves selected back one page of params[0] × params[1] rows and -2 moves it
    * forward, clamped to 0 and count - 1; any other value only reaches the reload. Example: 12 per
    * page, selected 5 moved back gives 0; selected 20 moved forward with count 25 gives 24. With
    * count 0 a forward move leaves selected at -1.
    */
   private void scrollPage(int direction) {
      int pageSize = this.params[0] * this.params[1];
      if (direction == -1) {
         this.selected -= pageSize;
         if (this.selected < 0) {
            this.selected = 0;
         }
      } else if (direction == -2) {
         this.selected = (short) (pageSize + this.selected);
         if (this.selected > this.count - 1) {
            this.selected = (short) (this.count - 1);
         }
      }
      // The reload reads order, which only buildList source 3 fills, and runs only while dirty is
      // set and selected is below the length of entries.
      if (this.dirty && entries != null && this.selected < entries.length) {
         loadEntryTimes(this.order[this.selected]);
      }
   }

   /**
    * Field 1 picks the data set and option: 3 reads dataSet3 option 2, 2 reads dataSet2 option 3
    * after removing player.regionOffset (which buildList adds to those ids), 1 reads dataSet1
    * option 11 and 0 reads dataSet0 option 11. Any other category gives 0.
    */
   final int getItemValue(short[] item) {
      int value = 0;
      if (item[1] == 3) {
         value = GameScreen.getOptionValue(this.owner.screen.dataSet3, item[0], 2, null);
      } else if (item[1] == 2) {
         value = GameScreen.getOptionValue(this.owner.screen.dataSet2, item[0] - this.owner.player.regionOffset, 3, null);
      } else if (item[1] == 1) {
         value = GameScreen.getOptionValue(this.owner.screen.dataSet1, item[0], 11, null);
      } else if (item[1] == 0) {
         value = GameScreen.getOptionValue(this.owner.screen.dataSet0, item[0] + 0, 11, null);
      }
      return value;
   }

   // Rounds the length of a list up to whole pages.
   final short paddedListSize(int list) {
      // List 0 is entries and 1 is itemList, both paged by params[1] rows; list 2 is storedItems
      // paged by owner.pageRows; any other value gives size and rows 0. An empty or one-page list
      // still pads to a full page. Example: 4 columns by 3 rows make pages of 12, so sizes 0 and 5
      // give 12, 24 stays 24, and 25 gives 25 / 12 + 1 = 3 pages, 36.
      int size;
      short rows;
      if (list == 0) {
         size = entries != null ? entries.length : 0;
         rows = this.params[1];
      } else if (list == 1) {
         size = this.itemList != null ? this.itemList.length : 0;
         rows = this.params[1];
      } else if (list == 2) {
         size = this.storedItems != null ? this.storedItems.length : 0;
         rows = this.owner.pageRows;
      } else {
         rows = 0;
         size = 0;
      }
      short padded;
      if (size <= this.params[0] * rows) {
         padded = (short) (rows * this.params[0]);
      } else if (size % (this.params[0] * rows) == 0) {
         padded = (short) size;
      } else {
         int pages = size / (this.params[0] * rows) + 1;
         padded = (short) (rows * this.params[0] * pages);
      }
      return padded;
   }

   /**
    * Returns the second layout point's y minus the first's, both taken from smallGlyphs drawn at
    * the screen centre.
    */
   final short layoutDistanceY(int fromGroup, int fromIndex, int toGroup, int toIndex) {
      short fromY = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, fromGroup, fromIndex)[1];
      return (short) (this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, toGroup, toIndex)[1] - fromY);
   }

   /**
    * Leaves the menu system: passes openMenuId to owner.stateValue, resets the static mode and
    * scroll, empties owner.menus and clears input, hit zones and touch. MapScene.resetStatics runs
    * only when a player exists.
    */
   final void exitMenu() {
      this.owner.stateValue(0, this.game.openMenuId, true);
      mode = -1;
      scroll = 0;
      this.owner.menus.removeAllElements();
      this.owner.menuOpen = false;
      this.game.resetInput();
      this.game.clearHitZones();
      this.game.clearTouch();
      if (this.owner.player != null) {
         MapScene.resetStatics();
      }
   }

   /**
    * Steps current through eight positions with GameScreen.moveCursor and moves the owner to state
    * next + 6, so positions 0 to 7 map to states 6 to 13, the same mapping handleCharacterTouch
    * uses. The menu stack is emptied and menuOpen stays true.
    */
   final void switchCharacter(int direction, int current) {
      byte next = (byte) GameScreen.moveCursor(current, 8, direction, 5);
      this.owner.stateValue(0, next + 6, true);
      this.owner.menus.removeAllElements();
      this.owner.menus.trimToSize();
      this.owner.menuOpen = true;
   }

   /**
    * Slot types up to 8 are single pieces in player.bagItems: the first bag row whose id and
    * fields 4 to 9 all match is removed and the handler count drops by one, whatever delta is;
    * with no match nothing changes. Fields 2, 3 and 10 to 12 are not compared.
    */
   final void updateItemCount(int id, int slotType, int delta, int category, int skill, int socket1, int socket2, int socket3, int upgrade, int awakened) {
      if (slotType <= 8) {
         for (int index = 0; index < this.owner.player.bagItems.size(); index++) {
            short[] entry = (short[]) this.owner.player.bagItems.elementAt(index);
            if (entry[0] == id && entry[4] == skill && entry[5] == socket1 && entry[6] == socket2 && entry[7] == socket3 && entry[8] == upgrade && entry[9] == awakened) {
               this.owner.itemHandler.adjustCount(id, slotType, -1, false);
               this.owner.player.bagItems.removeElementAt(index);
               return;
            }
         }
         return;
      }
      // Higher slot types are stacks: category 3 lives in gearInventory, the rest in inventory,
      // which also reports delta to itemHandler. A negative delta is only applied while the count
      // is above zero, and the result is floored at 0. Example: a count of 2 with delta -5 ends at
      // 0.
      if (category == 3) {
         if (delta >= 0 || this.owner.player.gearInventory[id][2] > 0) {
            this.owner.player.gearInventory[id][2] += delta;
            if (this.owner.player.gearInventory[id][2] <= 0) {
               this.owner.player.gearInventory[id][2] = 0;
            }
         }
      } else if (delta >= 0 || this.owner.player.inventory[id][2] > 0) {
         this.owner.itemHandler.adjustCount(id, slotType, delta, false);
         this.owner.player.inventory[id][2] += delta;
         if (this.owner.player.inventory[id][2] <= 0) {
            this.owner.player.inventory[id][2] = 0;
         }
      }
   }

   /**
    * Draws nothing by default; each menu that shows something overrides it.
    */
   void draw(Graphics g) {
   }

   // One input step of the open menu: key is the pressed key code (0 for none) and touch packs a
   // tap as x << 16 | y (0 for none). Each menu ends it by setting cursor to its layout group.
   abstract void handleInput(int key, int touch);

   /**
    * Draws layout group group of smallGlyphs at the screen centre. Groups below 8 also get up to
    * two blinking markers at points 8 and 9 of group 17: one while player.bonusCount is above
    * zero, one while any skill can be learned.
    */
   final void drawCharacterPanel(Graphics g, int group, int offset) {
      this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, group, 0);
      this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, group, 1);
      if (group < 8) {
         this.game.drawVectorSprite(g, this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, group, -1, null);
         short[] bagPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17, 8);
         if (this.owner.player.bonusCount > 0) {
            // blink steps through 0, 1 and 2, changing every 5 ticks of owner.timers[0], so the
            // marker cycles through itemSet frames 39 to 41.
            int blink = this.owner.timers[0] / 5 % 3;
            this.game.drawVectorSprite(g, GameScreen.itemSet, bagPos[0], bagPos[1], 1, blink + 39, null);
         }
         short[] skillPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17, 9);
         int learnable = 0;
         // Twelve skills are checked: indices 0 to 5 use the hero class's own six rows (class × 6
         // + index) and 6 to 11 use index + 12, giving 18 to 23; the skills table is read 21 rows
         // further on. Example: class 2, index 3 gives row 15 and table row 36. A skill counts
         // when its flag [1] is 0 and owner.requiredLevel of the row without the offset is at most
         // stats[25].
         for (int skillIndex = 0; skillIndex < 12; skillIndex++) {
            byte[][] skillFlags = this.owner.player.skills;
            int row;
            if (skillIndex < 6) {
               row = this.owner.heroClass * 6 + skillIndex;
            } else {
               row = skillIndex + 12;
            }
            row += 21;
            learnable = skillFlags[row][1] == 0 && this.owner.requiredLevel(skillIndex < 6 ? this.owner.heroClass * 6 + skillIndex : skillIndex + 12) <= this.owner.player.stats[25] ? 1 : learnable;
         }
         if (learnable != 0) {
            int blink = this.owner.timers[0] / 5 % 3;
            this.game.drawVectorSprite(g, GameScreen.itemSet, skillPos[0], skillPos[1], 1, blink + 39, null);
         }
         return;
      }
      this.game.drawVectorSprite(g, this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, group, -1, null);
   }

   /**
    * keys is a bit set: bit 1 draws itemSet group 5 frame 0 near the left edge, bit 2 frame 1 and
    * bit 4 frame 5 measured from the right edge, all above y.
    */
   final void drawSoftKeys(Graphics g, int x, int y, int keys) {
      if ((keys & 1) != 0) {
         this.game.drawVectorSprite(g, GameScreen.itemSet, x + 2, y - 44, 5, 0, null);
      }
      if ((keys & 2) != 0) {
         this.game.drawVectorSprite(g, GameScreen.itemSet, GameScreen.screenWidth - x - 60, y - 44, 5, 1, null);
      }
      if ((keys & 4) != 0) {
         this.game.drawVectorSprite(g, GameScreen.itemSet, GameScreen.screenWidth - x - 70, y - 67, 5, 5, null);
      }
   }

   final void drawText(Graphics g, int x, int y, String text, int color, int font) {
      this.owner.screen.drawTextSprites(g, x, y, text, null, color, font);
   }

   /**
    * Draws eleven stat rows at points baseIndex to baseIndex + 10 of layout group mode, each an
    * icon and a number. A new preview is computed only while state is 1, on an equipment row (slot
    * type below 9) that the hero class may use and, when checkTime is set, whose
    * mapTable[order[selected]][2] is at most owner.masteryLevel + 4.
    */
   final void drawStats(Graphics g, int baseIndex, boolean checkTime) {
      if (state == 1 && entries != null && this.selected < entries.length) {
         short slotType = entries[this.selected][3];
         if (slotType < 9 && isUsableByClass(entries[this.selected][0]) && (!checkTime || this.owner.masteryLevel + 4 >= this.owner.player.mapTable[this.order[this.selected]][2])) {
            applyEquipBonuses(entries[this.selected]);
         }
      }
      short[] atkPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 2);
      this.game.drawVectorSprite(g, GameScreen.itemSet, atkPos[0], atkPos[1], 16, 2, null);
      // Drawing also writes player state: hitPoints[0] is capped at hitPoints[1] here, and
      // stats[4] is capped at stats[6] before the defence row.
      if (this.owner.player.hitPoints[0] > this.owner.player.hitPoints[1]) {
         this.owner.player.hitPoints[0] = this.owner.player.hitPoints[1];
      }
      // A nonzero delta draws the resulting total with a trailing marker in color 17 for a gain or
      // 18 for a loss; with no change the current value is drawn in color 14. The attack row shows
      // hitPoints[1] and the defence row stats[6].
      if (this.atkDelta > 0) {
         this.owner.screen.drawTextSprites(g, atkPos[0] + 55, atkPos[1] + 2, this.owner.player.hitPoints[1] + this.atkDelta + "@", null, 17, 10);
      } else if (this.atkDelta < 0) {
         this.owner.screen.drawTextSprites(g, atkPos[0] + 55, atkPos[1] + 2, this.owner.player.hitPoints[1] + this.atkDelta + "@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, atkPos[0] + 55, atkPos[1] + 2, "" + this.owner.player.hitPoints[1], null, 14, 10);
      }
      short[] defPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 3);
      this.game.drawVectorSprite(g, GameScreen.itemSet, defPos[0], defPos[1], 16, 3, null);
      if (this.owner.player.stats[4] > this.owner.player.stats[6]) {
         this.owner.player.stats[4] = this.owner.player.stats[6];
      }
      if (this.defDelta > 0) {
         this.owner.screen.drawTextSprites(g, defPos[0] + 55, defPos[1] + 2, this.owner.player.stats[6] + this.defDelta + "@", null, 17, 10);
      } else if (this.defDelta < 0) {
         this.owner.screen.drawTextSprites(g, defPos[0] + 55, defPos[1] + 2, this.owner.player.stats[6] + this.defDelta + "@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, defPos[0] + 55, defPos[1] + 2, "" + this.owner.player.stats[6], null, 14, 10);
      }
      // The remaining rows read owner.getStat: 0 hp, 1 agility, 3 resist, 8 luck, 2 magic, 5
      // speed, 6 hit, 7 evade and 4 crit.
      short[] hpPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex);
      this.game.drawVectorSprite(g, GameScreen.itemSet, hpPos[0], hpPos[1], 16, 8, null);
      if (this.hpDelta > 0) {
         this.owner.screen.drawTextSprites(g, hpPos[0] + 55, hpPos[1] + 2, this.owner.getStat(0, this.owner.player) + this.hpDelta + "@", null, 17, 10);
      } else if (this.hpDelta < 0) {
         this.owner.screen.drawTextSprites(g, hpPos[0] + 55, hpPos[1] + 2, this.owner.getStat(0, this.owner.player) + this.hpDelta + "@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, hpPos[0] + 55, hpPos[1] + 2, "" + this.owner.getStat(0, this.owner.player), null, 14, 10);
      }
      short[] agiPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 1);
      this.game.drawVectorSprite(g, GameScreen.itemSet, agiPos[0], agiPos[1], 16, 9, null);
      if (this.agiDelta > 0) {
         this.owner.screen.drawTextSprites(g, agiPos[0] + 55, agiPos[1] + 2, this.owner.getStat(1, this.owner.player) + this.agiDelta + "@", null, 17, 10);
      } else if (this.agiDelta < 0) {
         this.owner.screen.drawTextSprites(g, agiPos[0] + 55, agiPos[1] + 2, this.owner.getStat(1, this.owner.player) + this.agiDelta + "@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, agiPos[0] + 55, agiPos[1] + 2, "" + this.owner.getStat(1, this.owner.player), null, 14, 10);
      }
      short[] resistPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 6);
      this.game.drawVectorSprite(g, GameScreen.itemSet, resistPos[0], resistPos[1], 16, 11, null);
      // Percentage rows with a change first draw a filler string with three, two or one leading $
      // by digit count (100 or more, 10 to 99, otherwise), then the value on top at the same spot.
      // Example: 57 gives 57 / 100 = 0 and 57 / 10 = 5, so the two-$ string; a negative total such
      // as -15 falls to the one-$ case.
      if (this.resistDelta > 0) {
         short value = (short) (this.owner.getStat(3, this.owner.player) + this.resistDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.resistDelta < 0) {
         short value = (short) (this.owner.getStat(3, this.owner.player) + this.resistDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, resistPos[0] + 55, resistPos[1] + 2, this.owner.getStat(3, this.owner.player) + "%", null, 14, 10);
      }
      short[] luckPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 10);
      this.game.drawVectorSprite(g, GameScreen.itemSet, luckPos[0], luckPos[1], 16, 29, null);
      if (this.luckDelta > 0) {
         short value = (short) (this.owner.getStat(8, this.owner.player) + this.luckDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.luckDelta < 0) {
         short value = (short) (this.owner.getStat(8, this.owner.player) + this.luckDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, luckPos[0] + 55, luckPos[1] + 2, this.owner.getStat(8, this.owner.player) + "%", null, 14, 10);
      }
      short[] magicPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 5);
      this.game.drawVectorSprite(g, GameScreen.itemSet, magicPos[0], magicPos[1], 16, 10, null);
      if (this.magicDelta > 0) {
         short value = (short) (this.owner.getStat(2, this.owner.player) + this.magicDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.magicDelta < 0) {
         short value = (short) (this.owner.getStat(2, this.owner.player) + this.magicDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, magicPos[0] + 55, magicPos[1] + 2, this.owner.getStat(2, this.owner.player) + "%", null, 14, 10);
      }
      short[] speedPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 8);
      this.game.drawVectorSprite(g, GameScreen.itemSet, speedPos[0], speedPos[1], 16, 15, null);
      if (this.speedDelta > 0) {
         short value = (short) (this.owner.getStat(5, this.owner.player) + this.speedDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.speedDelta < 0) {
         short value = (short) (this.owner.getStat(5, this.owner.player) + this.speedDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, speedPos[0] + 55, speedPos[1] + 2, this.owner.getStat(5, this.owner.player) + "%", null, 14, 10);
      }
      short[] hitPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 4);
      this.game.drawVectorSprite(g, GameScreen.itemSet, hitPos[0], hitPos[1], 16, 17, null);
      if (this.hitDelta > 0) {
         short value = (short) (this.owner.getStat(6, this.owner.player) + this.hitDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.hitDelta < 0) {
         short value = (short) (this.owner.getStat(6, this.owner.player) + this.hitDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, hitPos[0] + 55, hitPos[1] + 2, this.owner.getStat(6, this.owner.player) + "%", null, 14, 10);
      }
      short[] evadePos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 9);
      this.game.drawVectorSprite(g, GameScreen.itemSet, evadePos[0], evadePos[1], 16, 18, null);
      if (this.evadeDelta > 0) {
         short value = (short) (this.owner.getStat(7, this.owner.player) + this.evadeDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.evadeDelta < 0) {
         short value = (short) (this.owner.getStat(7, this.owner.player) + this.evadeDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, evadePos[0] + 55, evadePos[1] + 2, this.owner.getStat(7, this.owner.player) + "%", null, 14, 10);
      }
      short[] critPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, mode, baseIndex + 7);
      this.game.drawVectorSprite(g, GameScreen.itemSet, critPos[0], critPos[1], 16, 24, null);
      if (this.critDelta > 0) {
         short value = (short) (this.owner.getStat(4, this.owner.player) + this.critDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, value + "$@", null, 17, 10);
      } else if (this.critDelta < 0) {
         short value = (short) (this.owner.getStat(4, this.owner.player) + this.critDelta);
         if (value / 100 > 0) {
            this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, "$$$%", null, 14, 10);
         } else if (value / 10 > 0) {
            this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, "$$%", null, 14, 10);
         } else {
            this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, "$%", null, 14, 10);
         }
         this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, value + "$@", null, 18, 10);
      } else {
         this.owner.screen.drawTextSprites(g, critPos[0] + 55, critPos[1] + 2, this.owner.getStat(4, this.owner.player) + "%", null, 14, 10);
      }
   }

   /**
    * Appends two elements to owner.battleLog, the text and then an int[] of 0, x and y, so the
    * log's readers take them in pairs.
    */
   final void queueMessage(String text, int x, int y) {
      int[] info = {0, x, y};
      this.owner.battleLog.addElement(text);
      this.owner.battleLog.addElement(info);
   }

   // action 0 equips the item into the slot, action 1 takes it off again.
   final void changeEquipment(short[] item, int action, int slot, boolean skipBag) {
      // Action 0 expects a bag row with a plain id; action 1 expects a worn row from skillTable,
      // whose id is stored one higher. Of the stats, only upgrade, awakening and socket shares
      // change here; base values and set bonuses are applied by applySetBonuses.
      switch (action) {
      case 0: {
         // The row is copied into skillTable[slot] and the id plus one into stats[slot + 15], so 0
         // can mark an empty slot; the socket loop below reads skillTable[slot], so this copy has
         // to come first.
         this.owner.player.skillTable[slot][0] = (short) (item[0] + 1);
         this.owner.player.skillTable[slot][1] = item[1];
         this.owner.player.skillTable[slot][2] = item[2];
         this.owner.player.skillTable[slot][3] = item[3];
         this.owner.player.skillTable[slot][4] = item[4];
         this.owner.player.skillTable[slot][5] = item[5];
         this.owner.player.skillTable[slot][6] = item[6];
         this.owner.player.skillTable[slot][7] = item[7];
         this.owner.player.skillTable[slot][8] = item[8];
         this.owner.player.skillTable[slot][9] = item[9];
         this.owner.player.skillTable[slot][10] = item[10];
         this.owner.player.skillTable[slot][11] = item[11];
         this.owner.player.skillTable[slot][12] = item[12];
         this.owner.player.stats[slot + 15] = (short) (item[0] + 1);
         // Same upgrade formulas as the preview: slot type 1 adds to stats[23], any other slot
         // type adds option 13 × 5 × level to stats[12].
         if (item[8] > 0) {
            if (item[3] == 1) {
               this.owner.player.stats[23] += GameScreen.getOptionValue(this.game.dataSet0, item[0], 13, null) * GameState2.refineBonus(item[8]) * 3;
            } else {
               this.owner.player.stats[12] += GameScreen.getOptionValue(this.game.dataSet0, item[0], 13, null) * 5 * item[8];
            }
         }
         // Awakening adds a tenth of option 6 to stats[23] and 5 to statBonuses for every set bit
         // of bonus mask option 8, bit 7 included.
         if (item[9] > 0) {
            this.owner.player.stats[23] += GameScreen.getOptionValue(this.game.dataSet0, item[0], 6, null) / 10;
            short mask = (short) GameScreen.getOptionValue(this.game.dataSet0, item[0], 8, null);
            if (mask > 0) {
               for (int bit = 0; bit < 8; bit++) {
                  if ((mask >> bit & 1) == 1) {
                     this.owner.player.statBonuses[bit] += 5;
                  }
               }
            }
         }
         byte sockets = getSocketCount(item[0]);
         if (sockets > 0) {
            for (int socketIndex = 0; socketIndex < sockets; socketIndex++) {
               short socket = this.owner.player.skillTable[slot][socketIndex + 5];
               if (socket > 0) {
                  for (int stat = 0; stat < 6; stat++) {
                     short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.rankLevel + socket - 1, stat + 3, null);
                     if (value != 0) {
                        // Socket stats 0 to 2 go to stats[7] to stats[9], stat 2 also adding ten
                        // times its value to hitPoints[1]; stat 3 goes to statBonuses[0], stat 5
                        // to statBonuses[4], and stat 4 to stats[24] with ten times its value to
                        // stats[6].
                        if (stat < 3) {
                           this.owner.player.stats[stat + 7] += value;
                           if (stat == 2) {
                              this.owner.player.hitPoints[1] = value * 10 + this.owner.player.hitPoints[1];
                           }
                        } else if (stat == 3) {
                           this.owner.player.statBonuses[0] = (short) (value + this.owner.player.statBonuses[0]);
                        } else if (stat == 5) {
                           this.owner.player.statBonuses[4] = (short) (value + this.owner.player.statBonuses[4]);
                        } else {
                           this.owner.player.stats[24] += value;
                           this.owner.player.stats[6] = (short) (value * 10 + this.owner.player.stats[6]);
                        }
                     }
                  }
               }
            }
         }
         // Passing -item[2] takes the piece out of the bag (for equipment the amount is ignored
         // and one matching row removed); the bag list is then rebuilt for the slot.
         updateItemCount(item[0], item[3], -item[2], item[1], item[4], item[5], item[6], item[7], item[8], item[9]);
         buildList(2, item[3] - 1);
         break;
      }
      case 1: {
         // The bag copy gets the plain id and a count of 1. A negative id means the slot was
         // empty, and then nothing happens at all. skipBag keeps the piece out of the bag while
         // its stats are still reversed.
         short[] removed = {(short) (item[0] - 1), item[1], 1, item[3], item[4], item[5], item[6], item[7], item[8], item[9], item[10], item[11], item[12]};
         if (removed[0] >= 0) {
            if (!skipBag) {
               this.owner.player.bagItems.addElement(removed);
               this.owner.itemHandler.adjustCount(removed[0], removed[3], removed[2], true);
            }
            // Each addition of action 0 is subtracted with the same formula, so the worn row's
            // level, flag and sockets must still be in item and skillTable[slot] when this runs;
            // skillTable[slot] and stats[slot + 15] are left unchanged here.
            if (item[8] > 0) {
               if (item[3] == 1) {
                  this.owner.player.stats[23] -= GameScreen.getOptionValue(this.game.dataSet0, item[0] - 1, 13, null) * GameState2.refineBonus(item[8]) * 3;
               } else {
                  this.owner.player.stats[12] -= GameScreen.getOptionValue(this.game.dataSet0, item[0] - 1, 13, null) * 5 * item[8];
               }
            }
            if (item[9] > 0) {
               this.owner.player.stats[23] -= GameScreen.getOptionValue(this.game.dataSet0, item[0] - 1, 6, null) / 10;
               short mask = (short) GameScreen.getOptionValue(this.game.dataSet0, item[0] - 1, 8, null);
               if (mask > 0) {
                  for (int bit = 0; bit < 8; bit++) {
                     if ((mask >> bit & 1) == 1) {
                        this.owner.player.statBonuses[bit] -= 5;
                     }
                  }
               }
            }
            byte sockets = getSocketCount(item[0] - 1);
            if (sockets > 0) {
               for (int socketIndex = 0; socketIndex < sockets; socketIndex++) {
                  short socket = this.owner.player.skillTable[slot][socketIndex + 5];
                  if (socket > 0) {
                     for (int stat = 0; stat < 6; stat++) {
                        short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet1, this.owner.player.rankLevel + socket - 1, stat + 3, null);
                        if (value != 0) {
                           if (stat < 3) {
                              this.owner.player.stats[stat + 7] -= value;
                              if (stat == 2) {
                                 this.owner.player.hitPoints[1] -= value * 10;
                              }
                           } else if (stat == 3) {
                              this.owner.player.statBonuses[0] -= value;
                           } else if (stat == 5) {
                              this.owner.player.statBonuses[4] -= value;
                           } else {
                              this.owner.player.stats[24] -= value;
                              this.owner.player.stats[6] -= value * 10;
                           }
                        }
                     }
                  }
               }
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Moves a bag row into player.storedItems as a new 13-short array and removes bag element
    * index, which must be the row's position in player.bagItems (indexMap gives it for bag rows of
    * entries).
    */
   final void storeItem(short[] item, short index) {
      short[] copy = {item[0], item[1], item[2], item[3], item[4], item[5], item[6], item[7], item[8], item[9], item[10], item[11], item[12]};
      this.owner.player.storedItems.addElement(copy);
      this.owner.player.bagItems.removeElementAt(index);
      this.game.refresh();
   }

   /**
    * Stack types above 8 add item[2] × amount, capped at 99; reaching the cap shows
    * owner.texts[40] and returns false though the stack is raised to 99 (95 plus 1 × 10 gives 99
    * and false). Category 3 goes to gearInventory without itemHandler; other stacks first need
    * itemHandler.adjustCount to succeed, otherwise texts[39] shows and phase and cooldown reset.
    * Equipment adds one bag row with count 1, ignoring amount.
    */
   final boolean addItem(short[] item, int amount) {
      boolean added = false;
      short slotType = item[3];
      if (slotType > 8) {
         if (item[1] == 3) {
            this.owner.player.gearInventory[item[0]][0] = item[0];
            this.owner.player.gearInventory[item[0]][1] = item[1];
            this.owner.player.gearInventory[item[0]][2] += item[2] * amount;
            this.owner.player.gearInventory[item[0]][3] = item[3];
            this.owner.player.gearInventory[item[0]][4] = item[10];
            if (this.owner.player.gearInventory[item[0]][2] > 99) {
               this.owner.player.gearInventory[item[0]][2] = 99;
               Dialog2.getInstance(this.owner).showNotice(this.owner.texts[40], null, 2);
            } else {
               added = true;
            }
         } else if (this.owner.itemHandler.adjustCount(item[0], item[3], 1, false)) {
            this.owner.player.inventory[item[0]][0] = item[0];
            this.owner.player.inventory[item[0]][1] = item[1];
            this.owner.player.inventory[item[0]][2] += item[2] * amount;
            this.owner.player.inventory[item[0]][3] = item[3];
            this.owner.player.inventory[item[0]][4] = item[10];
            if (this.owner.player.inventory[item[0]][2] > 99) {
               this.owner.player.inventory[item[0]][2] = 99;
               Dialog2.getInstance(this.owner).showNotice(this.owner.texts[40], null, 2);
            } else {
               added = true;
            }
         } else {
            Dialog2.getInstance(this.owner).showNotice(this.owner.texts[39], null, 2);
            this.phase = 0;
            this.cooldown = 0;
         }
      } else if (this.owner.itemHandler.adjustCount(item[0], 1, 1, false)) {
         short[] copy = {item[0], item[1], 1, item[3], item[4], item[5], item[6], item[7], item[8], item[9], item[10], item[11], item[12]};
         this.owner.player.bagItems.addElement(copy);
         added = true;
      } else {
         Dialog2.getInstance(this.owner).showNotice(this.owner.texts[39], null, 2);
      }
      return added;
   }

   /**
    * Socket count of an item from dataSet0 option 21; callers pass the plain id, not the stored
    * plus-one form.
    */
   final byte getSocketCount(int itemId) {
      return (byte) GameScreen.getOptionValue(this.game.dataSet0, itemId, 21, null);
   }

   /**
    * Maps a tap at x, y to a cell of list 0 (selected over count rows, corners at points 2 and 3
    * of layout group cursor) or list 1 (selectedSecond over limit, points 4 and 5). Any other list
    * has no rows, so a tap selects nothing. A tap on a cell inside the list moves the selection to
    * it for any action.
    */
   final int handleListTouch(int x, int y, int key, int action, int list) {
      int topIndex = 0;
      short current;
      short total;
      int bottomIndex;
      switch (list) {
      case 0:
         topIndex = 2;
         current = this.selected;
         total = this.count;
         bottomIndex = 3;
         break;
      case 1:
         topIndex = 4;
         current = this.selectedSecond;
         total = this.limit;
         bottomIndex = 5;
         break;
      default:
         current = 0;
         total = 0;
         bottomIndex = 0;
         break;
      }
      short[] topPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, topIndex);
      short left = topPos[0];
      short top = topPos[1];
      short[] bottomPos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, cursor, bottomIndex);
      byte columns = this.params[0];
      // The space left over after whole cells of params[2] pixels becomes margins: half of the
      // leftover width and a third of the leftover height.
      int padX = (GameScreen.screenWidth - left * 2 - 12 - 16) % this.params[2] / 2;
      int padY = (bottomPos[1] - top - 8) % this.params[2] / 3;
      // rows is total divided by columns, rounded up and capped at params[1]: total 10 with 4
      // columns gives 2 + 5 / 4 = 3. pageStart is the first index of the page holding current:
      // with 12 per page and current 13 it is 12.
      int rows = total / columns + (total % columns + (columns - 1)) / columns;
      if (rows > this.params[1] + 0) {
         rows = this.params[1] + 0;
      }
      int pageStart = rows == 0 ? 0 : current / (rows * columns) * (rows * columns);
      int cell = GameScreen.findHitIndex(x, y, rows, columns, left + 3 + padX, top - 14 + padY, this.params[2], this.params[2]);
      int result;
      int hit;
      if (cell != -1 && cell + pageStart < total) {
         if (cell + pageStart == current && action == 3) {
            result = 53;
            hit = 0;
         } else {
            hit = 1;
            result = -50;
         }
         switch (list) {
         case 0:
            this.selected = (short) (cell + pageStart);
            break;
         case 1:
            this.selectedSecond = (short) (cell + pageStart);
            break;
         default:
            break;
         }
      } else {
         hit = 0;
         result = -50;
      }
      // Action 3 returns 53 only for a tap on the already selected cell, otherwise -50. Action 4
      // returns 0 for a hit on a cell, the given key for a miss when key is nonzero, and otherwise
      // falls through to -50. Any other action returns -50.
      switch (action) {
      case 3:
         if (result == 53) {
            key = result;
            break;
         }
         key = -50;
         break;
      case 4:
         if (hit != 0) {
            key = 0;
            break;
         }
         if (key != 0) {
            break;
         }
      default:
         key = -50;
         break;
      }
      return key;
   }

   final void clearFlags() {
      for (int index = 0; index < this.flags.length; index++) {
         this.flags[index] = 0;
      }
   }

   // Fills the lists for the given source: 1 shop, 2 bag, 3 shop entries, 4 materials.
   final void buildList(int source, int slot) {
      // Each source counts matching rows, then fills a new array in a second pass with the same
      // tests; the two passes must stay in step or the fill overruns or leaves zero rows. entries,
      // itemList and storedItems are cleared first; ownedItems, indexMap and order are only
      // replaced when their source builds them. slot is read only by sources 2 and 3.
      int total = 0;
      int ownedCount = 0;
      entries = null;
      this.itemList = null;
      this.storedItems = null;
      if (source == 1) {
         // A data-set row is sold when bit owner.shopIndex of its shop mask is set: option 12 in
         // dataSet0 and dataSet1, option 5 in dataSet2 and option 3 in dataSet3. Each set is
         // scanned from 0 to size() / 2 - 2 inclusive.
         for (int index = 0; index <= this.owner.screen.dataSet0.size() / 2 - 2; index++) {
            if ((GameScreen.getOptionValue(this.game.dataSet0, index, 12, null) >> this.owner.shopIndex & 1) == 1) {
               total++;
            }
         }
         for (int index = 0; index <= this.owner.screen.dataSet1.size() / 2 - 2; index++) {
            if ((GameScreen.getOptionValue(this.game.dataSet1, index, 12, null) >> this.owner.shopIndex & 1) == 1) {
               total++;
            }
         }
         for (int index = 0; index <= this.owner.screen.dataSet2.size() / 2 - 2; index++) {
            if ((GameScreen.getOptionValue(this.game.dataSet2, index, 5, null) >> this.owner.shopIndex & 1) == 1) {
               total++;
            }
         }
         for (int index = 0; index <= this.owner.screen.dataSet3.size() / 2 - 2; index++) {
            if ((GameScreen.getOptionValue(this.game.dataSet3, index, 3, null) >> this.owner.shopIndex & 1) == 1) {
               total++;
            }
         }
         if (total > 0) {
            int[] dims = {total, 13};
            // Shop rows are laid out in data-set order 0 to 3 with count 1 and fields 4 to 9 zero;
            // only dataSet0 rows fill fields 11 and 12, from options 22 and 23, the options
            // isUsableByClass and meetsLevel read.
            entries = (short[][]) Array.newInstance(short.class, dims);
            int row = 0;
            for (int index = 0; index <= this.owner.screen.dataSet0.size() / 2 - 2; index++) {
               if ((GameScreen.getOptionValue(this.game.dataSet0, index, 12, null) >> this.owner.shopIndex & 1) == 1) {
                  int type = GameScreen.getOptionValue(this.game.dataSet0, index, 1, null);
                  entries[row][0] = (short) index;
                  entries[row][1] = 0;
                  entries[row][2] = 1;
                  entries[row][3] = (short) type;
                  entries[row][4] = 0;
                  entries[row][5] = 0;
                  entries[row][6] = 0;
                  entries[row][7] = 0;
                  entries[row][8] = 0;
                  entries[row][9] = 0;
                  entries[row][10] = (short) GameScreen.getOptionValue(this.game.dataSet0, index, 14, null);
                  entries[row][11] = (short) GameScreen.getOptionValue(this.game.dataSet0, index, 22, null);
                  entries[row][12] = (short) GameScreen.getOptionValue(this.game.dataSet0, index, 23, null);
                  row++;
               }
            }
            for (int index = 0; index <= this.owner.screen.dataSet1.size() / 2 - 2; index++) {
               if ((GameScreen.getOptionValue(this.game.dataSet1, index, 12, null) >> this.owner.shopIndex & 1) == 1) {
                  int type = GameScreen.getOptionValue(this.game.dataSet1, index, 1, null);
                  entries[row][0] = (short) index;
                  entries[row][1] = 1;
                  entries[row][2] = 1;
                  entries[row][3] = (short) type;
                  entries[row][4] = 0;
                  entries[row][5] = 0;
                  entries[row][6] = 0;
                  entries[row][7] = 0;
                  entries[row][8] = 0;
                  entries[row][9] = 0;
                  entries[row][10] = (short) GameScreen.getOptionValue(this.game.dataSet1, index, 14, null);
                  entries[row][11] = 0;
                  entries[row][12] = 0;
                  row++;
               }
            }
            for (int index = 0; index <= this.owner.screen.dataSet2.size() / 2 - 2; index++) {
               if ((GameScreen.getOptionValue(this.game.dataSet2, index, 5, null) >> this.owner.shopIndex & 1) == 1) {
                  int type = GameScreen.getOptionValue(this.game.dataSet2, index, 2, null);
                  // dataSet2 ids are stored with player.regionOffset added; getItemValue removes
                  // it again.
                  entries[row][0] = (short) (this.owner.player.regionOffset + index);
                  entries[row][1] = 2;
                  entries[row][2] = 1;
                  entries[row][3] = (short) type;
                  entries[row][4] = 0;
                  entries[row][5] = 0;
                  entries[row][6] = 0;
                  entries[row][7] = 0;
                  entries[row][8] = 0;
                  entries[row][9] = 0;
                  entries[row][10] = (short) GameScreen.getOptionValue(this.game.dataSet2, index, 6, null);
                  entries[row][11] = 0;
                  entries[row][12] = 0;
                  row++;
               }
            }
            for (int index = 0; index <= this.owner.screen.dataSet3.size() / 2 - 2; index++) {
               if ((GameScreen.getOptionValue(this.game.dataSet3, index, 3, null) >> this.owner.shopIndex & 1) == 1) {
                  int type = GameScreen.getOptionValue(this.game.dataSet3, index, 1, null);
                  entries[row][0] = (short) index;
                  entries[row][1] = 3;
                  entries[row][2] = 1;
                  entries[row][3] = (short) type;
                  entries[row][4] = 0;
                  entries[row][5] = 0;
                  entries[row][6] = 0;
                  entries[row][7] = 0;
                  entries[row][8] = 0;
                  entries[row][9] = 0;
                  entries[row][10] = (short) GameScreen.getOptionValue(this.game.dataSet3, index, 10, null);
                  entries[row][11] = 0;
                  entries[row][12] = 0;
                  row++;
               }
            }
            return;
         }
         return;
      }
      if (source == 2) {
         // Source 2 lists what fits slot: bag pieces of slot type slot + 1 with a count above 0,
         // plus every inventory stack when slot is above 7. Slot 10 takes every bag row, every
         // gear stack and every stored row, counts of 0 included for bag and stored rows, since &&
         // binds tighter than ||.
         for (int index = 0; index < this.owner.player.inventory.length; index++) {
            if (this.owner.player.inventory[index][2] > 0) {
               ownedCount++;
               if (slot > 7) {
                  total++;
               }
            }
         }
         int bagCount = 0;
         for (int index = 0; index < this.owner.player.bagItems.size(); index++) {
            short[] entry = (short[]) this.owner.player.bagItems.elementAt(index);
            if (entry[3] - 1 == slot && entry[2] > 0 || slot == 10) {
               total++;
               bagCount++;
            }
         }
         for (int index = 0; index < this.owner.player.gearInventory.length; index++) {
            if (this.owner.player.gearInventory[index][2] > 0 && slot == 10) {
               total++;
            }
         }
         int depotCount = 0;
         for (int index = 0; index < this.owner.player.storedItems.size(); index++) {
            short[] entry = (short[]) this.owner.player.storedItems.elementAt(index);
            depotCount = entry[3] - 1 == slot && entry[2] > 0 || slot == 10 ? depotCount + 1 : depotCount;
         }
         if (total > 0) {
            int[] dims = {total, 13};
            entries = (short[][]) Array.newInstance(short.class, dims);
            // Bag rows fill entries first, so indexMap holds bagItems positions for rows 0 to
            // bagCount - 1 only.
            this.indexMap = new short[total];
            int row = 0;
            for (int index = 0; index < this.owner.player.bagItems.size(); index++) {
               short[] entry = (short[]) this.owner.player.bagItems.elementAt(index);
               if (entry[3] - 1 == slot && entry[2] > 0 || slot == 10) {
                  this.indexMap[row] = (short) index;
                  entries[row][0] = entry[0];
                  entries[row][1] = entry[1];
                  entries[row][2] = entry[2];
                  entries[row][3] = entry[3];
                  entries[row][4] = entry[4];
                  entries[row][5] = entry[5];
                  entries[row][6] = entry[6];
                  entries[row][7] = entry[7];
                  entries[row][8] = entry[8];
                  entries[row][9] = entry[9];
                  entries[row][10] = entry[10];
                  entries[row][11] = entry[11];
                  entries[row][12] = entry[12];
                  row++;
               }
            }
            // Inventory and gear stacks carry no skill, sockets, level or flag, so fields 4 to 9
            // are zero; field 10 comes from the stack's own field 4.
            if (slot > 7) {
               for (int index = 0; index < this.owner.player.inventory.length; index++) {
                  if (this.owner.player.inventory[index][2] > 0) {
                     entries[row][0] = (short) index;
                     entries[row][1] = this.owner.player.inventory[index][1];
                     entries[row][2] = this.owner.player.inventory[index][2];
                     entries[row][3] = this.owner.player.inventory[index][3];
                     entries[row][4] = 0;
                     entries[row][5] = 0;
                     entries[row][6] = 0;
                     entries[row][7] = 0;
                     entries[row][8] = 0;
                     entries[row][9] = 0;
                     entries[row][10] = this.owner.player.inventory[index][4];
                     entries[row][11] = 0;
                     entries[row][12] = 0;
                     row++;
                  }
               }
            }
            if (slot == 10) {
               for (int index = 0; index < this.owner.player.gearInventory.length; index++) {
                  if (this.owner.player.gearInventory[index][2] > 0) {
                     entries[row][0] = (short) index;
                     entries[row][1] = this.owner.player.gearInventory[index][1];
                     entries[row][2] = this.owner.player.gearInventory[index][2];
                     entries[row][3] = this.owner.player.gearInventory[index][3];
                     entries[row][4] = 0;
                     entries[row][5] = 0;
                     entries[row][6] = 0;
                     entries[row][7] = 0;
                     entries[row][8] = 0;
                     entries[row][9] = 0;
                     entries[row][10] = this.owner.player.gearInventory[index][4];
                     entries[row][11] = 0;
                     entries[row][12] = 0;
                     row++;
                  }
               }
            }
         }
         // ownedItems lists every inventory stack whatever slot is; storedItems and itemList use
         // the same slot filter as the bag rows of entries.
         if (ownedCount > 0) {
            int[] dims = {ownedCount, 13};
            this.ownedItems = (short[][]) Array.newInstance(short.class, dims);
            int row = 0;
            for (int index = 0; index < this.owner.player.inventory.length; index++) {
               if (this.owner.player.inventory[index][2] > 0) {
                  this.ownedItems[row][0] = (short) index;
                  this.ownedItems[row][1] = this.owner.player.inventory[index][1];
                  this.ownedItems[row][2] = this.owner.player.inventory[index][2];
                  this.ownedItems[row][3] = this.owner.player.inventory[index][3];
                  this.ownedItems[row][4] = 0;
                  this.ownedItems[row][5] = 0;
                  this.ownedItems[row][6] = 0;
                  this.ownedItems[row][7] = 0;
                  this.ownedItems[row][8] = 0;
                  this.ownedItems[row][9] = 0;
                  this.ownedItems[row][10] = this.owner.player.inventory[index][4];
                  this.ownedItems[row][11] = 0;
                  this.ownedItems[row][12] = 0;
                  row++;
               }
            }
         }
         if (depotCount > 0) {
            int[] dims = {depotCount, 13};
            this.storedItems = (short[][]) Array.newInstance(short.class, dims);
            int row = 0;
            for (int index = 0; index < this.owner.player.storedItems.size(); index++) {
               short[] entry = (short[]) this.owner.player.storedItems.elementAt(index);
               if (entry[3] - 1 == slot && entry[2] > 0 || slot == 10) {
                  this.storedItems[row][0] = entry[0];
                  this.storedItems[row][1] = entry[1];
                  this.storedItems[row][2] = entry[2];
                  this.storedItems[row][3] = entry[3];
                  this.storedItems[row][4] = entry[4];
                  this.storedItems[row][5] = entry[5];
                  this.storedItems[row][6] = entry[6];
                  this.storedItems[row][7] = entry[7];
                  this.storedItems[row][8] = entry[8];
                  this.storedItems[row][9] = entry[9];
                  this.storedItems[row][10] = entry[10];
                  this.storedItems[row][11] = entry[11];
                  this.storedItems[row][12] = entry[12];
                  row++;
               }
            }
         }
         if (bagCount > 0) {
            int[] dims = {bagCount, 13};
            this.itemList = (short[][]) Array.newInstance(short.class, dims);
            int row = 0;
            for (int index = 0; index < this.owner.player.bagItems.size(); index++) {
               short[] entry = (short[]) this.owner.player.bagItems.elementAt(index);
               if (entry[3] - 1 == slot && entry[2] > 0 || slot == 10) {
                  this.itemList[row][0] = entry[0];
                  this.itemList[row][1] = entry[1];
                  this.itemList[row][2] = entry[2];
                  this.itemList[row][3] = entry[3];
                  this.itemList[row][4] = entry[4];
                  this.itemList[row][5] = entry[5];
                  this.itemList[row][6] = entry[6];
                  this.itemList[row][7] = entry[7];
                  this.itemList[row][8] = entry[8];
                  this.itemList[row][9] = entry[9];
                  this.itemList[row][10] = entry[10];
                  this.itemList[row][11] = entry[11];
                  this.itemList[row][12] = entry[12];
                  row++;
               }
            }
         }
         return;
      }
      if (source == 3) {
         // Source 3 lists mapTable rows in use (field 0 not 0) whose group equals slot: a type
         // (field 3) of 1 or less maps to 0, 2 to 8 to type - 1 and above 8 to 8. Example: type 5
         // gives group 4 and type 12 gives 8.
         int matches = 0;
         for (int index = 0; index < this.owner.player.mapTable.length; index++) {
            if (this.owner.player.mapTable[index][0] != 0) {
               short type = this.owner.player.mapTable[index][3];
               int group;
               if (type > 1) {
                  if (type > 8) {
                     group = 8;
                  } else {
                     group = type - 1;
                  }
               } else {
                  group = 0;
               }
               if (group == slot) {
                  matches++;
               }
            }
         }
         if (matches > 0) {
            int[] dims = {matches, 13};
            entries = (short[][]) Array.newInstance(short.class, dims);
            this.order = new short[matches];
            int row = 0;
            for (int index = 0; index < this.owner.player.mapTable.length; index++) {
               if (this.owner.player.mapTable[index][0] != 0) {
                  short type = this.owner.player.mapTable[index][3];
                  int group;
                  if (type > 1) {
                     if (type > 8) {
                        group = 8;
                     } else {
                        group = type - 1;
                     }
                  } else {
                     group = 0;
                  }
                  if (group == slot) {
                     this.order[row] = (short) index;
                     // The type also picks the category: below 9 a dataSet0 id, 9 to 15 a dataSet1
                     // id, 16 and up a dataSet2 id taken from option 1 of that row with
                     // regionOffset added.
                     if (type < 9) {
                        entries[row][0] = this.owner.player.mapTable[index][1];
                        entries[row][1] = 0;
                     } else if (type < 16) {
                        entries[row][0] = this.owner.player.mapTable[index][1];
                        entries[row][1] = 1;
                     } else {
                        entries[row][0] = (short) (GameScreen.getOptionValue(this.game.dataSet2, this.owner.player.mapTable[index][1], 1, null) + this.owner.player.regionOffset);
                        entries[row][1] = 2;
                     }
                     entries[row][2] = 1;
                     entries[row][3] = this.owner.player.mapTable[index][3];
                     entries[row][4] = 0;
                     entries[row][5] = 0;
                     entries[row][6] = 0;
                     entries[row][7] = 0;
                     entries[row][8] = 0;
                     entries[row][9] = 0;
                     entries[row][10] = this.owner.player.mapTable[index][4];
                     entries[row][11] = this.owner.player.mapTable[index][5];
                     entries[row][12] = this.owner.player.mapTable[index][6];
                     row++;
                  }
               }
            }
         }
         return;
      }
      if (source == 4) {
         // Source 4 lists gear stacks with a count above 0; fields 4 to 9, 11 and 12 stay zero
         // from the new array.
         for (int index = 0; index < this.owner.player.gearInventory.length; index++) {
            if (this.owner.player.gearInventory[index][2] > 0) {
               total++;
            }
         }
         if (total > 0) {
            int[] dims = {total, 13};
            entries = (short[][]) Array.newInstance(short.class, dims);
            int row = 0;
            for (int index = 0; index < this.owner.player.gearInventory.length; index++) {
               if (this.owner.player.gearInventory[index][2] > 0) {
                  entries[row][0] = this.owner.player.gearInventory[index][0];
                  entries[row][1] = this.owner.player.gearInventory[index][1];
                  entries[row][2] = this.owner.player.gearInventory[index][2];
                  entries[row][3] = this.owner.player.gearInventory[index][3];
                  entries[row][10] = this.owner.player.gearInventory[index][4];
                  row++;
               }
            }
         }
         return;
      }
   }

   /**
    * The reverse of storeItem: a copy of the row goes to bagItems and stored element index is
    * removed, so index must be the row's position in player.storedItems.
    */
   final void retrieveItem(short[] item, short index) {
      short[] copy = {item[0], item[1], item[2], item[3], item[4], item[5], item[6], item[7], item[8], item[9], item[10], item[11], item[12]};
      this.owner.player.bagItems.addElement(copy);
      this.owner.player.storedItems.removeElementAt(index);
      this.game.refresh();
   }

   /**
    * Draws smallGlyphs group 21 + frame with frame = tick / 2 % 4, so eight calls show groups 21,
    * 21, 22, 22, 23, 23, 24, 24, after which remaining drops by one. Returns true once remaining
    * is 0; starting from 0 it returns true at once, and after a further cycle remaining is below 0
    * and it returns false.
    */
   public final boolean drawAnimation(Graphics g, int x, int y) {
      this.frame = this.tick / 2 % 4;
      this.game.drawVectorSprite(g, this.game.smallGlyphs, x, y, this.frame + 21, -1, null);
      this.tick++;
      if (this.tick == 8) {
         this.remaining--;
         this.tick = 0;
      }
      return this.remaining == 0;
   }

   /**
    * Cap for an attribute total: stats[25] × 10 + 20, so 5 gives 70.
    */
   public final short statCap() {
      return (short) (this.owner.player.stats[25] * 10 + 20);
   }

   /**
    * index is a mapTable row and also the dataSet6 row; options 12 and 13 give the range, 14 to 16
    * the timer, with owner.masteryLevel added to start and end.
    */
   final void loadEntryTimes(int index) {
      this.sizeValue = this.owner.player.mapTable[index][2];
      this.rangeMin = GameScreen.getOptionValue(this.game.dataSet6, index, 12, null);
      this.rangeMax = GameScreen.getOptionValue(this.game.dataSet6, index, 13, null);
      this.timerStart = GameScreen.getOptionValue(this.game.dataSet6, index, 14, null) + this.owner.masteryLevel;
      this.timerStep = GameScreen.getOptionValue(this.game.dataSet6, index, 15, null);
      this.timerEnd = GameScreen.getOptionValue(this.game.dataSet6, index, 16, null) + this.owner.masteryLevel;
   }

   // Adds (sign 1) or removes (sign -1) set bonuses and the bonuses of the given item.
   final void applySetBonuses(int itemId, int sign) {
      // The set part reads the gear worn in stats[15] to stats[22] at call time, so a -1 call has
      // to run before the slots change and a +1 call after, or the amounts will not cancel. Here
      // every mask bit 0 to 7 goes to statBonuses[bit].
      byte firstSet = 0;
      byte secondSet = 0;
      byte thirdSet = 0;
      byte fourthSet = 0;
      for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
         if (this.owner.player.stats[slotIndex + 15] != 0) {
            byte setId = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[slotIndex + 15] - 1, 17, null);
            byte needed = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[slotIndex + 15] - 1, 16, null);
            if (setId > 0 && firstSet != setId && secondSet != setId && thirdSet != setId && fourthSet != setId) {
               if (firstSet == 0) {
                  firstSet = setId;
               } else if (secondSet == 0) {
                  secondSet = setId;
               } else if (thirdSet == 0) {
                  thirdSet = setId;
               } else if (fourthSet == 0) {
                  fourthSet = setId;
               }
               byte pieces = 0;
               for (int other = 0; other < 8; other++) {
                  if (this.owner.player.stats[other + 15] != 0) {
                     if (GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 17, null) == setId) {
                        pieces++;
                     }
                  }
               }
               if (pieces >= needed) {
                  for (int other = 0; other < 8; other++) {
                     if (this.owner.player.stats[other + 15] != 0) {
                        if (GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 17, null) == setId) {
                           short mask = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, 18, null);
                           if (mask > 0) {
                              byte valueIndex = 0;
                              for (int bit = 0; bit < 8; bit++) {
                                 if ((mask >> bit & 1) == 1) {
                                    short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, this.owner.player.stats[other + 15] - 1, valueIndex + 19, null);
                                    this.owner.player.statBonuses[bit] = (short) (value * sign + this.owner.player.statBonuses[bit]);
                                    valueIndex++;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      // A negative itemId, such as an empty slot's stored 0 minus one, skips the item part. Option
      // 6 goes to stats[23] and option 7 to stats[12]; base bits 0 to 4 go to stats[5] to
      // stats[9], bit 0 also to hitPoints[1] and bit 4 ten times to it, and bit 5 to stats[24]
      // with ten times to stats[6]. Bonus-mask values go to statBonuses.
      if (itemId >= 0) {
         short hpValue = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, 6, null);
         this.owner.player.stats[23] = (short) (hpValue * sign + this.owner.player.stats[23]);
         short agiValue = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, 7, null);
         this.owner.player.stats[12] = (short) (agiValue * sign + this.owner.player.stats[12]);
         byte baseMask = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, 2, null);
         if (baseMask > 0) {
            byte valueIndex = 0;
            for (int bit = 0; bit < 6; bit++) {
               if ((baseMask >> bit & 1) == 1) {
                  short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, valueIndex + 3, null);
                  if (bit == 5) {
                     this.owner.player.stats[24] += value * sign;
                     this.owner.player.stats[6] = (short) (value * sign * 10 + this.owner.player.stats[6]);
                  } else {
                     this.owner.player.stats[bit + 5] += value * sign;
                     if (bit == 0) {
                        this.owner.player.hitPoints[1] += value * sign;
                     }
                     if (bit == 4) {
                        this.owner.player.hitPoints[1] = value * sign * 10 + this.owner.player.hitPoints[1];
                     }
                  }
                  valueIndex++;
               }
            }
         }
         byte bonusMask = (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, 8, null);
         if (bonusMask > 0) {
            byte valueIndex = 0;
            for (int bit = 0; bit < 8; bit++) {
               if ((bonusMask >> bit & 1) == 1) {
                  short value = (short) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, valueIndex + 9, null);
                  this.owner.player.statBonuses[bit] = (short) (value * sign + this.owner.player.statBonuses[bit]);
                  valueIndex++;
               }
            }
         }
      }
   }

   /**
    * Tests the tap against eight 66 by 86 pixel boxes around points 0 to 7 of layout group 17;
    * where boxes overlap the later one wins. A hit moves to state index + 6 like switchCharacter
    * and resets the static cursor.
    */
   public final void handleCharacterTouch(int x, int y) {
      int hit = -1;
      for (int index = 0; index < 8; index++) {
         short[] pos = this.game.findPoint(this.game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17, index);
         hit = x <= pos[0] + 33 && x >= pos[0] - 33 && y <= pos[1] + 43 && y >= pos[1] - 43 ? index : hit;
      }
      if (hit != -1) {
         this.owner.stateValue(0, hit + 6, true);
         this.owner.menus.removeAllElements();
         this.owner.menus.trimToSize();
         this.owner.menuOpen = true;
         cursor = 0;
      }
   }

   /**
    * Builds three reward rows of seven shorts from dataSet6 row index: row r reads type, id and
    * amount from options 3(r + 1) to 3(r + 1) + 2, options 3 to 11 in all. Type 1 adds dataSet0
    * options 1, 14, 22, 23; type 2 dataSet2 options 2 and 6; type 3 dataSet1 options 1 and 14;
    * type 4 the fixed values 18 and 65. Type 0 leaves the row all zeros.
    */
   final short[][] getRewards(int index) {
      int[] dims = {3, 7};
      short[][] rewards = (short[][]) Array.newInstance(short.class, dims);
      for (int row = 0; row < rewards.length; row++) {
         byte type = (byte) GameScreen.getOptionValue(this.game.dataSet6, index, (row + 1) * 3, null);
         short id = (short) GameScreen.getOptionValue(this.game.dataSet6, index, (row + 1) * 3 + 1, null);
         short amount = (short) GameScreen.getOptionValue(this.game.dataSet6, index, (row + 1) * 3 + 2, null);
         rewards[row][0] = type;
         if (rewards[row][0] != 0) {
            rewards[row][1] = id;
            rewards[row][2] = amount;
            if (rewards[row][0] == 1) {
               rewards[row][3] = (short) GameScreen.getOptionValue(this.game.dataSet0, rewards[row][1], 1, null);
               rewards[row][4] = (short) GameScreen.getOptionValue(this.game.dataSet0, rewards[row][1], 14, null);
               rewards[row][5] = (short) GameScreen.getOptionValue(this.game.dataSet0, rewards[row][1], 22, null);
               rewards[row][6] = (short) GameScreen.getOptionValue(this.game.dataSet0, rewards[row][1], 23, null);
            } else if (rewards[row][0] == 2) {
               rewards[row][3] = (short) GameScreen.getOptionValue(this.game.dataSet2, rewards[row][1], 2, null);
               rewards[row][4] = (short) GameScreen.getOptionValue(this.game.dataSet2, rewards[row][1], 6, null);
               rewards[row][5] = 0;
               rewards[row][6] = 0;
            } else if (rewards[row][0] == 3) {
               rewards[row][3] = (short) GameScreen.getOptionValue(this.game.dataSet1, rewards[row][1], 1, null);
               rewards[row][4] = (short) GameScreen.getOptionValue(this.game.dataSet1, rewards[row][1], 14, null);
               rewards[row][5] = 0;
               rewards[row][6] = 0;
            } else if (rewards[row][0] == 4) {
               rewards[row][3] = 18;
               rewards[row][4] = 65;
               rewards[row][5] = 0;
               rewards[row][6] = 0;
            }
         }
      }
      return rewards;
   }

   /**
    * The dialog is (slots.length + 1) × 50 pixels high and centred; two 50-pixel zones at the ends
    * of its bottom edge, 200 pixels across, return -6 on the left and -7 on the right through
    * hitTestOption. Example: three slots give height 200 and zones at screen centre y + 50.
    * Tapping the row already at targetIndex returns 53; any other row becomes targetIndex and the
    * zone result is kept.
    */
   final int handleDialogTouch(int x, int y) {
      this.game.clearHitZones();
      short height = (short) ((this.slots.length + 1) * 50);
      this.game.setHitZone(0, GameScreen.screenWidth / 2 - 100, GameScreen.screenHeight / 2 + height / 2 - 50, 50, 50, -6);
      this.game.setHitZone(1, GameScreen.screenWidth / 2 + 100 - 50, GameScreen.screenHeight / 2 + height / 2 - 50, 50, 50, -7);
      int key = this.game.hitTestOption(x, y);
      int cell = GameScreen.findHitIndex(x, y, this.slots.length, 1, GameScreen.screenWidth / 2 - 100 - 5, GameScreen.screenHeight / 2 - height / 2, 200, 50);
      if (cell != -1) {
         if (cell == this.targetIndex) {
            key = 53;
         }
         this.targetIndex = (short) cell;
      }
      return key;
   }

   /**
    * True when bit owner.heroClass of dataSet0 option 22 is set; the option is cut to a byte
    * first, so only its low eight bits count. Example: option 5 allows classes 0 and 2.
    */
   final boolean isUsableByClass(int itemId) {
      return ((byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, 22, null) >> this.owner.heroClass & 1) == 1;
   }

   /**
    * True when dataSet0 option 23, cut to a byte, is at most stats[25], the value statCap also
    * grows with.
    */
   final boolean meetsLevel(int itemId) {
      return (byte) GameScreen.getOptionValue(this.owner.screen.dataSet0, itemId, 23, null) <= this.owner.player.stats[25];
   }

   final int getIconIndex(int index) {
      return GameScreen.getOptionValue(this.owner.screen.dataSet8, index, 2, null);
   }

   // Rolls four attribute changes and clamps them to the range 0..statCap().
   public final void rollBonuses(int table) {
      // Table 0 draws from weightsA and table 1 from weightsB; any other table keeps the previous
      // rolls, which are still clamped below.
      if (table == 0) {
         for (int index = 0; index < 4; index++) {
            byte pick = (byte) this.owner.random(this.weightsA.length);
            this.rolls[index] = this.weightsA[pick];
         }
      } else if (table == 1) {
         for (int index = 0; index < 4; index++) {
            byte pick = (byte) this.owner.random(this.weightsB.length);
            this.rolls[index] = this.weightsB[pick];
         }
      }
      // Each total is baseAttributes plus trainedAttributes. At exactly the cap the change becomes
      // 0; otherwise it is cut so the total stays between 0 and statCap(). Example: cap 70 and
      // total 68 turn +4 into +2; total 1 turns -3 into -1.
      if (this.owner.player.baseAttributes[0] + this.owner.player.trainedAttributes[0] == statCap()) {
         this.rolls[0] = 0;
      } else if (this.owner.player.baseAttributes[0] + this.owner.player.trainedAttributes[0] + this.rolls[0] < 0) {
         this.rolls[0] = (byte) -(this.owner.player.baseAttributes[0] + this.owner.player.trainedAttributes[0]);
      } else if (this.owner.player.baseAttributes[0] + this.owner.player.trainedAttributes[0] + this.rolls[0] > statCap()) {
         this.rolls[0] = (byte) (statCap() - this.owner.player.baseAttributes[0] - this.owner.player.trainedAttributes[0]);
      }
      if (this.owner.player.baseAttributes[1] + this.owner.player.trainedAttributes[1] == statCap()) {
         this.rolls[1] = 0;
      } else if (this.owner.player.baseAttributes[1] + this.owner.player.trainedAttributes[1] + this.rolls[1] < 0) {
         this.rolls[1] = (byte) -(this.owner.player.baseAttributes[1] + this.owner.player.trainedAttributes[1]);
      } else if (this.owner.player.baseAttributes[1] + this.owner.player.trainedAttributes[1] + this.rolls[1] > statCap()) {
         this.rolls[1] = (byte) (statCap() - this.owner.player.baseAttributes[1] - this.owner.player.trainedAttributes[1]);
      }
      if (this.owner.player.baseAttributes[2] + this.owner.player.trainedAttributes[2] == statCap()) {
         this.rolls[2] = 0;
      } else if (this.owner.player.baseAttributes[2] + this.owner.player.trainedAttributes[2] + this.rolls[2] < 0) {
         this.rolls[2] = (byte) -(this.owner.player.baseAttributes[2] + this.owner.player.trainedAttributes[2]);
      } else if (this.owner.player.baseAttributes[2] + this.owner.player.trainedAttributes[2] + this.rolls[2] > statCap()) {
         this.rolls[2] = (byte) (statCap() - this.owner.player.baseAttributes[2] - this.owner.player.trainedAttributes[2]);
      }
      if (this.owner.player.baseAttributes[3] + this.owner.player.trainedAttributes[3] == statCap()) {
         this.rolls[3] = 0;
      } else if (this.owner.player.baseAttributes[3] + this.owner.player.trainedAttributes[3] + this.rolls[3] < 0) {
         this.rolls[3] = (byte) -(this.owner.player.baseAttributes[3] + this.owner.player.trainedAttributes[3]);
      } else if (this.owner.player.baseAttributes[3] + this.owner.player.trainedAttributes[3] + this.rolls[3] > statCap()) {
         this.rolls[3] = (byte) (statCap() - this.owner.player.baseAttributes[3] - this.owner.player.trainedAttributes[3]);
      }
   }

   // Turns a vertical drag of more than one cell into a page scroll.
   protected final int handleDrag(int key) {
      // Dragging down more than one cell (params[2] pixels) goes back a page and dragging up goes
      // forward. After a scroll the start point moves to the current touch, so the next page needs
      // another full cell of drag; hit zones are cleared, touchLocked is set and -123 replaces
      // key. Otherwise key is returned unchanged.
      if (this.game.touchY > this.game.touchStartY + this.params[2]) {
         scrollPage(-1);
         this.game.touchStartY = this.game.touchY;
         this.game.touchLocked = true;
         this.game.clearHitZones();
         key = -123;
      } else if (this.game.touchY < this.game.touchStartY - this.params[2]) {
         scrollPage(-2);
         this.game.touchStartY = this.game.touchY;
         this.game.touchLocked = true;
         this.game.clearHitZones();
         key = -123;
      }
      // Ends the repeat that a tap on a grid cell starts (the callers loop while it is set).
      GameScreen.inputLocked = false;
      return key;
   }
}
