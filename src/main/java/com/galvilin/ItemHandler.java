/*
 * Handles item and effect logic for the hero against a shared GameState2. useItem sets the unit's
 * action and the quick-slot selection. applyBuffs rolls per-slot rewards into effects as
 * positioned short[5] records, and toggleAuto later hands the ones near the player to giveReward.
 * Spell effects go through queueEffect into pending, which is kept in ascending stats[1] order and
 * reuses spent entries. Several lookups scan game.effectIds[1] for the first map entry whose bits
 * 4 to 9 match a wanted type and fall back to entry 0.
 */
package com.galvilin;

import com.obvator.thor5.GameActivity;

import java.util.Vector;

public final class ItemHandler
{
    /**
     * Static, so every instance shares it; it flips at the end of each toggleAuto call that is not
     * rejected, so the calls alternate between the two branches.
     */
    static boolean toggled = false;
    protected GameState2 game;
    protected GameScreen state;
    /**
     * Holds the short[5] records built by applyBuffs: [0] amount, [1] and [2] tile position, [3]
     * kind, [4] duration.
     */
    protected Vector effects = new Vector();
    /**
     * SpellEffect objects in ascending stats[1] order; see enqueue.
     */
    protected Vector pending = new Vector();
    protected byte[][] effectTable;

    public ItemHandler(GameState2 game)
    {
        // Row 0 is a zero offset and applyBuffs reads only that row, so its targets start at the
        // unit's own position; rows 1 to 4 are the four unit steps.
        effectTable = new byte[][]{
                {0, 0},
                {0, 1},
                {1, 0},
                {0, -1},
                {-1, 0}};
        this.game = game;
        this.state = game.screen;
    }

    static byte defaultValue()
    {
        return 0;
    }

    /**
     * Runs only while the player's state[10] is 0, 1, 11 or 12. The untoggled call sets action 12.
     * The toggled call first checks the next tile given by moveStep. If that tile is free, it
     * restores state[22] from state[32], sets action 0 and hands nearby effects records to
     * giveReward.
     */
    public final void toggleAuto(byte direction)
    {
        GameScreen.isDemo();
        if (game.player.state[10] != 0 && game.player.state[10] != 1
                && game.player.state[10] != 11 && game.player.state[10] != 12) {
            return;
        }
        if (game.player.state[10] == 6 || game.player.state[10] == 9) {
            return;
        }
        game.player.state[6] = 0;
        if (!toggled) {
            game.player.setAction(direction, direction, 12, false);
        } else {
            short[] targetPos = game.moveStep(game.player.stats[0], game.player.stats[1], game.player.state[22], game.player.state[9]);
            short targetX = targetPos[0];
            short targetY = targetPos[1];
            // suppressEvents is set only around the occupancy probe and is reset to false on both
            // exits.
            game.suppressEvents = true;
            if (game.findUnitAt(targetX, targetY, game.player, null, 3) != null) {
                game.suppressEvents = false;
                // An occupied target returns before toggled flips, so the next call tries this
                // branch again.
                return;
            }
            game.suppressEvents = false;
            game.player.state[22] = game.player.state[32];
            game.player.setAction(direction, direction, 0, false);
            for (int i = 0; i < effects.size(); i++) {
                short[] effect = (short[]) effects.elementAt(i);
                // A 15 by 15 box centred on the record; a record at (40, 20) gives rect (33, 13,
                // 47, 27).
                short[] rect = new short[]{(short) (effect[1] - 7), (short) (effect[2] - 7), (short) (effect[1] + 7), (short) (effect[2] + 7)};
                if (game.player.collidesWith(rect)
                        && game.player.giveReward(effect[0], effect[3], effect[4], true)) {
                    // A record is removed only when giveReward reports success.
                    effects.removeElementAt(i);
                }
            }
        }
        toggled = !toggled;
    }

    /**
     * Creates a BattleUnit at (x, y) from the first effectIds[1] entry whose type bits equal 3, or
     * from entry 0 if none match. For example, a mapIds value of 0x35 gives (0x35 >> 4) & 63 = 3.
     * It is allocated with true only when that entry has tile data.
     */
    final void spawnSummon(int x, int y)
    {
        BattleUnit summon = new BattleUnit(game);
        int foundIndex = 0;
        for (int i = 0; i < game.effectIds[1].length; i++) {
            short itemIndex = game.effectIds[1][i];
            int itemType = (game.screen.mapIds[itemIndex] >> 4 & 63);
            if (itemType == 3) {
                foundIndex = i;
                break;
            }
        }
        short foundItemIndex = game.effectIds[1][foundIndex];
        int itemCode = state.mapIds[foundItemIndex];
        short[][] itemData = state.mapTiles[foundItemIndex];
        if (itemData == null) {
            summon.allocate(false);
        } else {
            summon.allocate(true);
        }
        summon.setRoute(x, y, itemData, itemCode, 0, foundItemIndex);
        // The unit joins game.units before its state is set, so the writes below land on the
        // listed unit.
        game.units.addElement(summon);
        summon.state[8] = 6;
        summon.state[13] = 6;
        summon.updateStats(1, 57, false);
        summon.setAction(summon.state[11], summon.state[11], 0, false);
        // Sets the two low dirty bits.
        game.dirtyFlags |= 3;
    }

    // Keeps pending sorted by stats[1], finding the slot with a binary search
    private boolean enqueue(SpellEffect effect)
    {
        // Effects whose params[3] is below zero are rejected with false; every other path returns
        // true.
        if ((effect.params[3]) < 0)
            return false;
        if (pending.size() == 0) {
            pending.addElement(effect);
        } else {
            int speed = effect.stats[1];
            int left = 0;
            int right = pending.size() - 1;
            int mid = (left + right) / 2;
            // A value equal to the first goes in front and a value equal to the last goes after
            // it, so the search below only meets values strictly between the two ends.
            if (speed <= ((SpellEffect) pending.elementAt(left)).stats[1]) {
                pending.insertElementAt(effect, left);
            } else if (speed >= ((SpellEffect) pending.elementAt(right)).stats[1]) {
                pending.insertElementAt(effect, right + 1);
            } else {
                // Example: with speeds [2, 5, 9] and a new 7, mid 1 holds 5, and 7 > 5 moves left
                // to 1. The gap is then 1, so it inserts at mid + 1 = 2, giving [2, 5, 7, 9].
                do {
                    mid = (left + right) / 2;
                    if (right - left <= 1)
                        break;
                    int midSpeed = ((SpellEffect) pending.elementAt(mid)).stats[1];
                    // An equal value stops at mid, and the effect goes right after that match.
                    if (speed == midSpeed)
                        break;
                    if (speed > midSpeed) {
                        left = mid;
                    } else {
                        right = mid;
                    }
                } while (true);
                pending.insertElementAt(effect, mid + 1);
            }
        }
        return true;
    }

    /**
     * Only subtype 0 is handled; any other subtype changes nothing. Type 1 targets the player, and
     * any other type targets each unit whose state[8] equals type.
     */
    final void refreshTargets(int subtype, int type, int index)
    {
        BattleUnit unit;
        switch (subtype) {
            case 0:
                if (type == 1) {
                    // Index 5 clears the overlay. Any other index takes that row of tiles from the
                    // first effectIds[1] entry of type 53, or from entry 0 if none match.
                    if (index == 5) {
                        game.player.overlayFrames = null;
                    } else {
                        int foundIndex = 0;
                        for (int i = 0; i < game.effectIds[1].length; i++) {
                            short itemIndex = game.effectIds[1][i];
                            int itemType = (game.screen.mapIds[itemIndex] >> 4 & 63);
                            if (itemType == 53) {
                                foundIndex = i;
                                break;
                            }
                        }
                        game.player.overlayFrames = game.screen.mapTiles[game.effectIds[1][foundIndex]][index];
                    }
                } else {
                    for (int j = 0; j < game.units.size(); j++) {
                        unit = (BattleUnit) game.units.elementAt(j);
                        // Units without frames are skipped even when their state[8] matches.
                        if (unit.frames != null && unit.state[8] == type) {
                            if (index != 5) {
                                int foundIdx = 0;
                                for (int i = 0; i < game.effectIds[1].length; i++) {
                                    short itemIndex = game.effectIds[1][i];
                                    int itemType = (game.screen.mapIds[itemIndex] >> 4) & 63;
                                    if (itemType == 53) {
                                        foundIdx = i;
                                        break;
                                    }
                                }
                                unit.overlayFrames = game.screen.mapTiles[game.effectIds[1][foundIdx]][index];
                            } else {
                                unit.overlayFrames = null;
                            }
                        }
                    }
                }
        }

    }

    /**
     * Makes one roll per slot i from 0 to 5, checked against unit.state[14 + i]. The slot's kind
     * comes from unit.state[49 + i]. Successes stop at 5, or at 6 when the player's skill 40 is at
     * level 4. Each success appends a short[5] record to effects, placed on the tile that
     * findNearbyTile picks near the unit.
     */
    final void applyBuffs(BattleUnit unit)
    {
        int maxBuffs = 5;
        if (game.player.skills[40][1] == 4) {
            maxBuffs = 6;
        }
        int appliedCount = 0;
        short[] nearbyPos = new short[2];
        for (int i = 0; i < 6; i++) {
            if (appliedCount >= maxBuffs)
                break;
            int randChance = game.random(100);
            // The skill value is subtracted from the roll, so a larger skill value lowers
            // rollResult and makes the state[14 + i] threshold easier to pass.
            int rollResult = randChance - GameState2.skillValue(40, game.player.skills[40][1], 0);
            int targetX = effectTable[0][0] + (short) unit.state[0];
            int targetY = effectTable[0][1] + (short) unit.state[1];
            int amount;
            byte duration = 1;
            short[] buff = new short[5];
            switch (unit.state[49 + i]) {
                case 0:
                    if (rollResult < unit.state[14 + i] && unit.stats[15 + i] > 0) {
                        buff[3] = 4;
                        // Example: stats 200 with variance 10 gives 200 + 2000 / 100 = 220, which
                        // is doubled to 440 when isPayForGold is set.
                        int variance = game.random(31) - 15;
                        if (GameActivity.isPayForGold) {
                            buff[0] = (short) ((unit.stats[15 + i] + (unit.stats[15 + i] * variance) / 100) * 2);
                        } else {
                            buff[0] = (short) (unit.stats[15 + i] + (unit.stats[15 + i] * variance) / 100);
                        }
                    } else {
                        continue;
                    }
                    break;
                case 1:
                    if (rollResult < unit.state[14 + i] && unit.stats[15 + i] >= 0) {
                        buff[3] = 0;
                        buff[0] = (short) unit.stats[15 + i];
                    } else {
                        continue;
                    }
                    break;
                case 2:
                    if (rollResult < unit.state[14 + i] && unit.stats[15 + i] >= 0) {
                        buff[3] = 5;
                        // Kinds 2 to 4 get a duration of game.random(3) + 1; every other kind
                        // keeps 1.
                        duration = (byte) (game.random(3) + 1);
                        buff[0] = (short) unit.stats[15 + i];
                    } else {
                        continue;
                    }
                    break;
                case 3:
                    if (rollResult < unit.state[14 + i] && unit.stats[15 + i] >= 0) {
                        buff[3] = 6;
                        duration = (byte) (game.random(3) + 1);
                        buff[0] = (short) unit.stats[15 + i];
                    } else {
                        continue;
                    }
                    break;
                case 4:
                    if (rollResult < unit.state[14 + i] && unit.stats[15 + i] >= 0) {
                        buff[3] = 7;
                        duration = (byte) (game.random(3) + 1);
                        buff[0] = (short) unit.stats[15 + i];
                    } else {
                        continue;
                    }
                    break;
                case 5:
                    if (rollResult < unit.state[14 + i] && unit.stats[15 + i] > 0) {
                        buff[3] = 8;
                        amount = game.random(31) - 15;
                        buff[0] = (short) (unit.stats[15 + i] + (unit.stats[15 + i] * amount) / 100);
                    } else {
                        continue;
                    }
                    break;
                // Kind 9 never adds a record. A kind not listed here falls to default and adds a
                // record whose amount and kind stay 0.
                case 9:
                    continue;
                default:
                    break;
            }

            appliedCount++;
            // nearbyPos is reused on every pass, and its values are copied into buff right away.
            game.findNearbyTile(targetX, targetY, nearbyPos);
            buff[1] = nearbyPos[0];
            buff[2] = nearbyPos[1];
            buff[4] = duration;
            effects.addElement(buff);
        }
    }

    // Updates the used count for an inventory slot; returns false when the limit would be exceeded
    final boolean adjustCount(int slot, int kind, int delta, boolean force)
    {
        // For kinds above 8, chargeLevel changes only when a slot fills or empties. It rises when
        // inventory[slot][2] is 0 or less and falls when that count plus delta reaches 0 or less.
        // For kinds up to 8 every call counts, and a zero delta decrements.
        if (kind > 8) {
            if (delta > 0) {
                if (game.player.inventory[slot][2] <= 0)
                    game.player.chargeLevel++;
            } else if (delta < 0) {
                if (game.player.inventory[slot][2] + delta <= 0)
                    game.player.chargeLevel--;
            }
        } else if (delta > 0) {
            game.player.chargeLevel++;
        } else {
            game.player.chargeLevel--;
        }
        // Example: with maxCharge 10 and chargeLevel 10, adding a kind 3 item makes 11, which is
        // clamped back to 10 and returns false; force skips the clamp and leaves 11.
        if (game.player.chargeLevel > game.player.maxCharge && !force) {
            game.player.chargeLevel = game.player.maxCharge;
            return false;
        }
        return true;
    }

    public final boolean useItem(BattleUnit unit, byte[] itemData, byte actionType, int id, int index)
    {
        // Returns false with no effect unless checkNotCancelled passes and the unit's state[10] is
        // 0, 1, 3, 4 or 7. Past these checks it always returns true.
        if (!MapScene.checkNotCancelled()) {
            return false;
        }
        if (unit.state[10] != 0 && unit.state[10] != 1 && unit.state[10] != 3
                && unit.state[10] != 4 && unit.state[10] != 7) {
            return false;
        }
        game.actionMode = (byte) index;
        // Item kinds 9 to 29 map to action kind + 5, so 9 gives 14 and 29 gives 34; other kinds
        // set no action.
        switch (itemData[3]) {
            case 9:
                unit.setAction(actionType, actionType, 14, false);
                break;
            case 10:
                unit.setAction(actionType, actionType, 15, false);
                break;
            case 11:
                unit.setAction(actionType, actionType, 16, false);
                break;
            case 12:
                unit.setAction(actionType, actionType, 17, false);
                break;
            case 13:
                unit.setAction(actionType, actionType, 18, false);
                break;
            case 14:
                unit.setAction(actionType, actionType, 19, false);
                break;
            case 15:
                unit.setAction(actionType, actionType, 20, false);
                break;
            case 16:
                unit.setAction(actionType, actionType, 21, false);
                break;
            case 17:
                unit.setAction(actionType, actionType, 22, false);
                break;
            case 18:
                unit.setAction(actionType, actionType, 23, false);
                break;
            case 19:
                unit.setAction(actionType, actionType, 24, false);
                break;
            case 20:
                unit.setAction(actionType, actionType, 25, false);
                break;
            case 21:
                unit.setAction(actionType, actionType, 26, false);
                break;
            case 22:
                unit.setAction(actionType, actionType, 27, false);
                break;
            case 23:
                unit.setAction(actionType, actionType, 28, false);
                break;
            case 24:
                unit.setAction(actionType, actionType, 29, false);
                break;
            case 25:
                unit.setAction(actionType, actionType, 30, false);
                break;
            case 26:
                unit.setAction(actionType, actionType, 31, false);
                break;
            case 27:
                unit.setAction(actionType, actionType, 32, false);
                break;
            case 28:
                unit.setAction(actionType, actionType, 33, false);
                break;
            case 29:
                unit.setAction(actionType, actionType, 34, false);
        }
        // Only these six kinds with itemData[1] of at least 5 touch the quick slots. Mode 0
        // selects equipSlot with slotTimer 60. Mode 1 selects itemSlot with slotTimer 100, but
        // only when itemData[1] is 10 or more. Otherwise the selection and every highlight are
        // cleared.
        if (itemData[1] >= 5 && (itemData[3] == 13
                || itemData[3] == 14 || itemData[3] == 20
                || itemData[3] == 21 || itemData[3] == 27
                || itemData[3] == 28)) {
            if (game.actionMode == 0) {
                game.equipSlot = (byte) id;
                game.itemSlot = 0;
                game.slotPattern = itemData;
                game.slotTimer = 60;
                // Only ids 1 to 3 change the highlights, and then exactly one is lit; any other id
                // leaves the earlier highlights as they were.
                if (id == 1) {
                    state.highlightSlot1 = true;
                    state.highlightSlot2 = false;
                    state.highlightSlot3 = false;
                } else if (id == 2) {
                    state.highlightSlot2 = true;
                    state.highlightSlot1 = false;
                    state.highlightSlot3 = false;
                } else if (id == 3) {
                    state.highlightSlot3 = true;
                    state.highlightSlot1 = false;
                    state.highlightSlot2 = false;
                }
            } else if (game.actionMode == 1) {
                if (itemData[1] >= 10) {
                    game.equipSlot = 0;
                    game.itemSlot = (byte) id;
                    game.slotPattern = itemData;
                    game.slotTimer = 100;
                    if (id == 1) {
                        state.highlightSlot1 = true;
                        state.highlightSlot2 = false;
                        state.highlightSlot3 = false;
                    } else if (id == 2) {
                        state.highlightSlot2 = true;
                        state.highlightSlot1 = false;
                        state.highlightSlot3 = false;
                    } else if (id == 3) {
                        state.highlightSlot3 = true;
                        state.highlightSlot1 = false;
                        state.highlightSlot2 = false;
                    }
                } else {
                    game.equipSlot = 0;
                    game.slotPattern = null;
                    game.slotTimer = 0;
                    game.itemSlot = 0;
                    state.highlightSlot1 = false;
                    state.highlightSlot2 = false;
                    state.highlightSlot3 = false;
                }
            } else if (game.actionMode == 2) {
                game.equipSlot = 0;
                game.slotPattern = null;
                game.slotTimer = 0;
                game.itemSlot = 0;
                state.highlightSlot1 = false;
                state.highlightSlot2 = false;
                state.highlightSlot3 = false;
            }
        }
        return true;
    }

    /**
     * The template for type is the first effectIds[1] entry whose bits 4 to 9 equal type, or entry
     * 0. The first pending effect whose params[3] is below zero is removed, restarted with j as
     * its index and enqueued again. With none spent, a new SpellEffect gets index pending.size() +
     * 1.
     */
    protected final void queueEffect(int y, int x, int speed, int type, int damage, BattleUnit source)
    {
        int foundIndex = 0;
        for (int i = 0; i < game.effectIds[1].length; i++) {
            short itemIndex = game.effectIds[1][i];
            int itemType = (state.mapIds[itemIndex] >> 4 & 63);
            if (itemType == type) {
                foundIndex = i;
                break;
            }
        }
        boolean queued = false;
        for (int j = 0; j < pending.size(); j++) {
            SpellEffect existing = (SpellEffect) pending.elementAt(j);
            if (existing.params[3] < 0) {
                pending.removeElementAt(j);
                short itemIndex = game.effectIds[1][foundIndex];
                existing.start(y, x, state.mapTiles[itemIndex], state.mapIds[itemIndex], type, speed, damage, source, j);
                // enqueue keeps the reused effect only if start has left its params[3] at zero or
                // above.
                enqueue(existing);
                queued = true;
                // At most one spent effect is reused per call.
                break;
            }
        }
        if (!queued) {
            SpellEffect effect = new SpellEffect(game);
            short itemIndex = game.effectIds[1][foundIndex];
            effect.start(y, x, state.mapTiles[itemIndex], state.mapIds[itemIndex], type, speed, damage, source, pending.size() + 1);
            enqueue(effect);
        }
    }
}
