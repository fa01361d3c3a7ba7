/*
 * Runs one spell or projectile effect from start to finish. start() loads the animation, sets the
 * position and caster, and picks the damage, travel limit and repeat count for the effect type.
 * Each tick, update() does one of two things. When stats[2] is 0, the effect stays in place: it
 * plays its cells and tests units against per-cell hit boxes or tile points. Otherwise it moves
 * one step and checks the unit at the new spot. Both routes strike units through tryHitUnit and
 * applyHit, and draw() renders the current cell. params[3] holds the current sequence, and -1
 * marks the effect inactive; update and draw both stop on it, so a new effect does nothing until
 * start is called.
 */
package com.galvilin;

import app.graphics.Graphics;

/**
 * start() resets its fields and the discovered flags for its slot, so the same instance can be
 * started again once params[3] is -1.
 */
public final class SpellEffect {
    // -----------------------------------------------------------------------
    // Collaborators and frame data
    // -----------------------------------------------------------------------

    protected short[][] frames;
    /**
     * The low nibble is the tick divisor that update uses between cell advances. Bits 10-15 give
     * the initial move speed that start copies into params[2].
     */
    protected int animCode;
    /**
     * Counts ticks since the last cell advance. update keeps it below 126 so the byte never
     * overflows.
     */
    protected byte frameTimer;

    /**
     * Launch point for effect type 39. start sets it from the spawn position when owner.state[70]
     * is 2, 5 or 6, and update steers from it.
     */
    protected int originX;
    protected int originY;
    /**
     * Fixed aim point for effect type 39 in state 5. It is the player's position at start, while
     * state 2 follows the player's live position.
     */
    protected int targetX;
    protected int targetY;

    /**
     * Midpoint of the tile-point box for effect type 19. While trailing is set, update nudges
     * nearby units with it.
     */
    protected short centerX;
    protected short centerY;

    /**
     * Caster set by start and used for positions, stats and follow-up effects. update sets it back
     * to null once params[3] is -1.
     */
    private BattleUnit owner;
    private GameState2 world;

    /**
     * Indices: 0/1 hold tile coords; 2 the move speed; 3 the current sequence (-1 means inactive);
     * 4 the kind; 5 the cell index; 7 an end-on-last-sequence flag; 8 the direction; 12 the caster
     * side flag; 13 the slot marker; 14 the hit-box enable; 15 the effect type.
     */
    protected byte[] params;
    /**
     * Multiplier on the animation step, read from the cell timing nibble. It is never below 1, so
     * the modulo in update cannot divide by zero.
     */
    protected byte frameDelay;

    /**
     * Hit boxes in groups of four shorts: two x/y corner points relative to stats[0], stats[1].
     * decodeFrame may replace the array with one sized for the cell's box count.
     */
    protected short[] hitBox;
    /**
     * Four signed offsets decoded by decodeFrame mode 2. start clears them before decoding.
     */
    protected byte[] offsets;
    /**
     * Indices: 0/1 hold the pixel position; 2 the travel limit (0 means stationary); 3 the
     * distance travelled; 4 the base damage; 5 the remaining sequence replays.
     */
    protected short[] stats;

    /**
     * Ensures that, for kinds 15 and 12, only the first contact ends the effect and queues a
     * follow-up effect.
     */
    protected boolean triggered = false;
    protected int tick = 0;
    protected int phase = 3;
    /**
     * Set by area effect types in applyHit. While it is on, tryHitUnit skips units already marked
     * discovered for this slot, so each one is hit once per sequence pass.
     */
    protected boolean areaHit = false;
    /**
     * True while effect type 19 pulls nearby units toward centerX/centerY. It is set when a
     * tile-point box is found and cleared when the effect ends.
     */
    protected boolean trailing = false;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public SpellEffect(GameState2 world) {
        this.world = world;
        // Sixteen entries cover every params index from 0 to 15 that start and update use.
        this.params = new byte[16];
        // Starting at -1 makes update and draw return at once until start assigns a sequence.
        this.params[3] = -1;
        this.frameDelay = 1;

        // Default holds one box of four zeros. decodeFrame mode 1 may swap in a larger array.
        this.hitBox = new short[4];
        this.offsets = new byte[4];
        this.stats = new short[6];
    }

    // -----------------------------------------------------------------------
    // Frame metadata extraction helper
    // -----------------------------------------------------------------------

    /**
     * Decodes per-frame metadata from the packed cell descriptor for the given
     * frame and cell index.
     *
     * @param frame Sequence index.
     * @param index Cell index within the sequence frame.
     * @param mode  0 = timing nibble, 1 = hit bounds, 2 = offset bytes.
     * @return 1 when the timing was read, 2 when hit bounds were read,
     *         4 when offsets were read, otherwise 0.
     */
    private int decodeFrame(int frame, int index, int mode) {
        // In mode 1, count is the box loop counter before it becomes the result flag. In the other
        // modes it is only the flag.
        int count = 0;
        // Word offset past the base in the sprite parameter table. Each box consumes two words.
        int cursor = 1;
        // Boxes are zeroed first, so a missing descriptor leaves zero-sized boxes of the old array
        // length rather than stale ones.
        for (int i = 0; i < this.hitBox.length; ++i) {
            this.hitBox[i] = 0;
        }

        // Reset so that modes 1 and 2, and failed lookups, leave the default delay of 1.
        this.frameDelay = 1;
        // The descriptor packs the timing nibble, an 11-bit hit-bounds base at bits 8-18 and an
        // 8-bit offsets base at bits 0-7.
        int info = this.world.screen.getLastFlag(this.frames[frame][index]);
        // -1 means the cell has no descriptor. The method returns 0, so update falls back to tile
        // points.
        if (info == -1) {
            return count;
        }
        switch (mode) {
            case 0: {
                // The timing nibble is bits 19-22. A value of 0 keeps the default delay of 1.
                this.frameDelay = (byte) Math.max(1, info >> 19 & 0xF);
                count = 1;
                break;
            }
            case 1: {
                // An all-ones 11-bit base (2047) is mapped to -1 before the table lookup.
                int base = info >> 8 & 0x7FF;
                if (base == 2047) {
                    base = -1;
                }
                // The first word's top five bits give the box count. Its lower bits already carry
                // the first corner of box 0.
                int packed = this.world.screen.getSpriteParam(base);
                if (packed != 0) {
                    int count2 = packed >> 27 & 0x1F;
                    // Box i reads words base+2i and base+2i+1, so a count of 2 gives an
                    // eight-entry array filled from four words.
                    this.hitBox = new short[count2 * 4];
                    while (count < count2) {
                        // Coordinates are 10-bit values biased by 512, so a raw 500 becomes -12
                        // and a raw 600 becomes 88.
                        this.hitBox[count * 4] = (short) ((packed >> 16 & 0x3FF) - 512);
                        this.hitBox[count * 4 + 1] = (short) ((packed & 0x3FF) - 512);
                        packed = this.world.screen.getSpriteParam(cursor++ + base);
                        this.hitBox[count * 4 + 2] = (short) ((packed >> 16 & 0x3FF) - 512);
                        this.hitBox[count * 4 + 3] = (short) ((packed & 0x3FF) - 512);
                        packed = this.world.screen.getSpriteParam(cursor++ + base);
                        ++count;
                    }
                    // Returns 2 whenever the first word was non-zero, even with a box count of 0.
                    // update tests bit 1 of the result.
                    count = 2;
                }
                break;
            }
            case 2: {
                // Low byte of the descriptor; 255 is mapped to -1 like the bounds base.
                int base = info & 0xFF;
                if (base == 255) {
                    base = -1;
                }
                int packed = this.world.screen.getSpriteParam(base);
                if (packed != 0) {
                    // Each byte is effectively unsigned minus 128: 0x90 (144) casts to -112,
                    // subtracting 128 gives -240, and the byte cast wraps that to 16.
                    this.offsets[0] = (byte) ((byte) (packed >> 24 & 0xFF) - 128);
                    this.offsets[1] = (byte) ((byte) (packed >> 16 & 0xFF) - 128);
                    this.offsets[2] = (byte) ((byte) (packed >> 8 & 0xFF) - 128);
                    this.offsets[3] = (byte) ((byte) (packed & 0xFF) - 128);
                    count = 4;
                }
            }
        }
        return count;
    }

    // -----------------------------------------------------------------------
    // Unit collision and hit-resolution helpers
    // -----------------------------------------------------------------------

    /**
     * Applies damage and side-effects of the current spell effect to a target unit.
     */
    private void applyHit(BattleUnit victim, byte direction, BattleUnit attacker, int slot) {
        // Filled by computeDirection in the branch where the victim is turned toward the attacker.
        byte[] scratch = new byte[5];
        // Records the caster's state[13] on the victim. When the hit comes through update, the
        // caller overwrites this slot with the slot marker afterwards.
        victim.state[41] = this.owner.state[13];
        byte spellId = this.params[15];
        // Damage percentage: 100 for a normal hit, raised to 200 or more on a critical roll below.
        short hitMultiplier = 100;
        int roll = this.world.random(100);
        if (attacker == this.world.player && spellId != 15) {
            // For the player, the skill 44 value lowers the roll and so raises the critical
            // chance. Effect type 15 is excluded.
            roll -= GameState2.skillValue(44, attacker.skills[44][1], 0);
        }
        if (roll < this.world.getStat(2, attacker)) {
            // A critical gives 200 plus the skill 31 value, plus 20 at skill 44 level 4. For
            // example, a value of 30 at level 4 gives 250, a 2.5x hit.
            hitMultiplier = (short) (GameState2.skillValue(31, attacker.skills[31][1], 0) + 200 + (attacker.skills[44][1] == 4 ? 20 : 0));
        }
        // Cleared before any branch can grant it, so only this hit decides the bonus.
        victim.statBonuses[11] = 0;
        if (attacker != this.world.player && attacker != this.world.pet) {
            // An attacker that is neither player nor pet has its base damage reduced by the
            // player's stat 10, scaled by 100 minus the attacker's stat 5 (capped at 100). For
            // example, 200 base, stat 10 of 40 and stat 5 of 25 gives 40*75/100 = 30% off, so 140.
            victim.hitPoints[2] = this.stats[4] * (100 - this.world.getStat(10, this.world.player) * (100 - Math.min(100, this.world.getStat(5, attacker))) / 100) / 100;
            if (this.params[15] == 39) {
                // state[63] scales the damage in tenths, so 15 gives 1.5x.
                victim.hitPoints[2] = victim.hitPoints[2] * attacker.state[63] / 10;
                // Selects a status for this attacker. Case 1 always applies; the others roll
                // against (100 - skill 41 value)*30/100, and the bonus is halved at skill 41 level
                // 4. For example, a value of 20 gives a 24% chance of 40 or 20.
                switch (attacker.state[66]) {
                    case 1: {
                        victim.attackStyle = 5;
                        victim.lunging = false;
                        break;
                    }
                    case 2: {
                        if (this.world.random(100) < (100 - GameState2.skillValue(41, this.world.player.skills[41][1], 0)) * 30 / 100) {
                            victim.statBonuses[9] = (short) (20 / (this.world.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    case 5: {
                        if (this.world.random(100) < (100 - GameState2.skillValue(41, this.world.player.skills[41][1], 0)) * 30 / 100) {
                            victim.statBonuses[10] = (short) (50 / (this.world.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    case 4: {
                        if (this.world.random(100) < (100 - GameState2.skillValue(41, this.world.player.skills[41][1], 0)) * 30 / 100) {
                            victim.statBonuses[13] = (short) (150 / (this.world.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    case 3: {
                        if (this.world.random(100) < (100 - GameState2.skillValue(41, this.world.player.skills[41][1], 0)) * 30 / 100) {
                            victim.statBonuses[11] = (short) (40 / (this.world.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                }
            }
            // Non-player attackers always deal at least 1 before the multiplier.
            if (victim.hitPoints[2] <= 0) {
                victim.hitPoints[2] = 1;
            }
        } else if (attacker == this.world.pet) {
            // Pet damage uses the stored base damage unreduced, with a minimum of 1.
            victim.hitPoints[2] = this.stats[4];
            if (victim.hitPoints[2] <= 0) {
                victim.hitPoints[2] = 1;
            }
        } else {
            // Same reduction as above, with the roles swapped: the victim's stat 10 and the
            // player's stat 5.
            victim.hitPoints[2] = this.stats[4] * (100 - this.world.getStat(10, victim) * (100 - Math.min(100, this.world.getStat(5, this.world.player))) / 100) / 100;
            if (this.params[15] == 46) {
                // Effect type 46 deals an amount equal to victim.hitPoints[1] before the
                // multiplier.
                victim.hitPoints[2] = victim.hitPoints[1];
            }
            // Each case scales the reduced base by attacker skills and stats. Types 14, 15, 17 and
            // 23 also mark the victim discovered and set areaHit, so tryHitUnit skips it for the
            // rest of the pass.
            switch (spellId) {
                case 14: {
                    victim.discovered[slot] = true;
                    this.areaHit = true;
                    // For example, a base of 100, skill level 2 and stats[7] of 10 gives 200 + 60
                    // + 30 = 290.
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 2 + victim.hitPoints[2] * attacker.skills[8][1] * 0.3 + attacker.stats[7] * 3);
                    if (this.world.random(100) < 50 - victim.stats[9]) {
                        victim.statBonuses[13] = 150;
                    }
                    break;
                }
                case 16: {
                    // For example, a base of 100, skill level 2 and stats[24] of 10 gives 50 + 30
                    // + 30 = 110, before the skill 34 percentage.
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 0.5 + victim.hitPoints[2] * attacker.skills[14][1] * 0.15 + attacker.stats[24] * 3);
                    victim.hitPoints[2] = victim.hitPoints[2] * (GameState2.skillValue(34, this.world.player.skills[34][1], 0) + 100) / 100;
                    // At skill 34 level 4, a further 20% roll doubles the result.
                    if (this.world.player.skills[34][1] == 4 && this.world.random(100) < 20) {
                        victim.hitPoints[2] *= 2;
                    }
                    if (BattleUnit.isNotPassive(victim)) {
                        victim.attackStyle = 4;
                    }
                    break;
                }
                case 17: {
                    victim.discovered[slot] = true;
                    this.areaHit = true;
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 2 + victim.hitPoints[2] * attacker.skills[15][1] * 0.3 + attacker.stats[24] * 3);
                    if (BattleUnit.isNotPassive(victim)) {
                        victim.attackStyle = 5;
                        victim.lunging = false;
                    }
                    if (this.world.player.skills[36][1] > 0) {
                        int freezeRoll = this.world.random(100);
                        // The chance is 20, or 50 at skill 36 level 4, scaled by 100 minus the
                        // victim's stats[8]. For example, 50 with stats[8] of 40 gives 30.
                        int freezeChance = (this.world.player.skills[36][1] == 4 ? 30 : 0) + 20;
                        if (freezeRoll < freezeChance * (100 - victim.stats[8]) / 100) {
                            victim.statBonuses[9] = 20;
                        }
                    }
                    break;
                }
                case 18: {
                    // The attacker's skill 16 level multiplies the sum of stats[24] and stats[8],
                    // and that product adds at 0.2 weight to 1.2x the base.
                    victim.hitPoints[2] = (int) ((double) victim.hitPoints[2] * 1.2 + (double) (attacker.skills[16][1] * (attacker.stats[24] + attacker.stats[8])) * 0.2);
                    if (this.world.player.skills[35][1] == 4) {
                        victim.hitPoints[2] = victim.hitPoints[2] * 120 / 100;
                    }
                    if (this.world.random(100) < 100 - victim.stats[9]) {
                        victim.statBonuses[13] = 150;
                    }
                    break;
                }
                case 19: {
                    victim.hitPoints[2] = (int) ((double) victim.hitPoints[2] * 1.3 + (double) (attacker.skills[17][1] * (attacker.stats[24] + attacker.stats[8])) * 0.2);
                    if (this.world.player.skills[35][1] > 0) {
                        int freezeRoll = this.world.random(100);
                        // Unlike case 17, the chance comes from the skill 35 value itself, again
                        // scaled by 100 minus the victim's stats[8].
                        if (freezeRoll < GameState2.skillValue(35, this.world.player.skills[35][1], 1) * (100 - victim.stats[8]) / 100) {
                            victim.statBonuses[9] = 20;
                        }
                    }
                    break;
                }
                case 21: {
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 0.5 + victim.hitPoints[2] * attacker.skills[2][1] * 0.06 + attacker.stats[8] * 1.5);
                    victim.hitPoints[2] = victim.hitPoints[2] * (GameState2.skillValue(23, this.world.player.skills[23][1], 0) + 100) / 100;
                    if (this.world.random(100) < 100) {
                        victim.statBonuses[10] = 30;
                    }
                    break;
                }
                case 20: {
                    // The largest base factor here (8x), plus the skill 20 level and stats[24]
                    // terms.
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 8 + victim.hitPoints[2] * attacker.skills[20][1] * 0.7 + attacker.stats[24] * 5);
                    if (this.world.player.skills[38][1] == 4 && BattleUnit.isNotPassive(victim)) {
                        victim.attackStyle = 4;
                    }
                    break;
                }
                case 22: {
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 1 + attacker.skills[5][1] * (attacker.stats[7] + attacker.stats[24]) * 0.7);
                    break;
                }
                case 23: {
                    victim.discovered[slot] = true;
                    this.areaHit = true;
                    victim.hitPoints[2] = (int) (victim.hitPoints[2] * 2 + attacker.skills[5][1] * (attacker.stats[7] + attacker.stats[24]) * 1.6);
                    if (BattleUnit.isNotPassive(victim)) {
                        victim.attackStyle = 5;
                        victim.lunging = false;
                    }
                    break;
                }
                case 15: {
                    victim.discovered[slot] = true;
                    this.areaHit = true;
                    if (this.world.player.skills[42][1] > 0) {
                        // A skill 42 roll sets the damage to victim.hitPoints[1] for units that
                        // pass isNotNeutral. Units that fail it can instead get a 10% chance of an
                        // extra tenth of hitPoints[1] at level 4.
                        if (BattleUnit.isNotNeutral(victim) && this.world.random(100) < GameState2.skillValue(42, this.world.player.skills[42][1], 0)) {
                            victim.hitPoints[2] = victim.hitPoints[1];
                        }
                        if (!BattleUnit.isNotNeutral(victim) && this.world.player.skills[42][1] == 4) {
                            int bonusRoll = this.world.random(100);
                            if (bonusRoll < 10) {
                                victim.hitPoints[2] += victim.hitPoints[1] / 10;
                            }
                        }
                    }
                    if (BattleUnit.isNotPassive(victim)) {
                        // The kind in params[4] chooses the attack style given to the victim: 19
                        // gives 1, 20 gives 2 and 14 gives 3.
                        if (this.params[4] == 19) {
                            victim.attackStyle = 1;
                            victim.lunging = false;
                        }
                        if (this.params[4] == 20) {
                            victim.attackStyle = 2;
                            victim.lunging = false;
                        }
                        if (this.params[4] == 14) {
                            victim.attackStyle = 3;
                            victim.lunging = false;
                        }
                    }
                    break;
                }
            }
            // A percentage bonus is looked up from dataSet1 by the player's skill table entry and
            // region. For example, 15 turns 100 into 115.
            if (this.world.player.skillTable[0][4] > 0) {
                if (GameScreen.getOptionValue(this.world.screen.dataSet1, this.world.player.skillTable[0][4] + this.world.player.regionSize - 1, 4, null) > 0) {
                    int bonus = GameScreen.getOptionValue(this.world.screen.dataSet1, this.world.player.skillTable[0][4] + this.world.player.regionSize - 1, 4, null);
                    victim.hitPoints[2] += bonus * victim.hitPoints[2] / 100;
                }
            }
        }
        // The multiplier applies after all per-type scaling, so 290 at 250% becomes 725.
        victim.hitPoints[2] = victim.hitPoints[2] * hitMultiplier / 100;
        if (victim.state[25] != 4) {
            // The popup holds the damage, a length taken from uiSet7 on a critical or uiSet6
            // otherwise, and the multiplier. It is skipped when state[25] is 4.
            int[] popup = new int[]{victim.hitPoints[2], hitMultiplier > 100 ? (short) ((short[]) this.world.screen.uiSet7.elementAt(1)).length : (short) ((short[]) this.world.screen.uiSet6.elementAt(1)).length, hitMultiplier};
            victim.damageLabels.addElement(popup);
        }
        if (victim.state[10] == 11) {
            victim.state[75] = victim.state[31];
            victim.state[22] = victim.state[32];
        }
        if (victim != this.world.player && victim.state[25] != 4) {
            // Counts hits on anything but the player and resets timeLimit to 50.
            this.world.player.hitCount++;
            this.world.player.timeLimit = 50;
        }
        boolean canFlinch = false;
        // In these action states, or while lunging or sprinting in style 5 or higher, the victim
        // keeps its action and loses bonuses 9 and 11 granted above. Note that the state 13 test
        // needs state[65] == 1, since && binds before ||.
        if (victim.state[10] == 14 || victim.state[10] == 15 || victim.state[10] == 16 || victim.state[10] == 17 || victim.state[10] == 18 || victim.state[10] == 19 || victim.state[10] == 28 || victim.state[10] == 29 || victim.state[10] == 30 || victim.state[10] == 31 || victim.state[10] == 32 || victim.state[10] == 33 || victim.state[10] == 21 || victim.state[10] == 22 || victim.state[10] == 23 || victim.state[10] == 24 || victim.state[10] == 25 || victim.state[10] == 26 || victim.state[10] == 75 || victim.state[10] == 76 || victim.state[10] == 81 || victim.state[10] == 92 || victim.state[10] == 13 && victim.state[65] == 1 || (victim.attackStyle >= 5 && victim.sprinting || victim.lunging)) {
            canFlinch = true;
            victim.statBonuses[9] = 0;
            victim.statBonuses[11] = 0;
        }
        if (!canFlinch) {
            // Otherwise the victim faces the attacker's position and is forced into action 8.
            victim.computeDirection(scratch, attacker.stats[0], attacker.stats[1]);
            victim.attackDir = (byte) (attacker.facingIndex == 1 ? 1 : 3);
            victim.setAction(direction, direction, 8, false);
            victim.state[42] = 0;
        }
        // Caps damage at 99999999 before it is subtracted from hitPoints[0].
        if (victim.hitPoints[2] > 99999999) {
            victim.hitPoints[2] = 99999999;
        }
        if (victim.state[39] == 1) {
            victim.state[39] = 2;
        }
        // Saves the victim's hitPoints[0] from before this hit, but only while the player is not
        // yet marked.
        if (victim.state[13] > 1 && victim.state[25] == 3 && !this.world.player.marked) {
            this.world.player.partyTimers[5] = victim.hitPoints[0];
        }
        victim.hitPoints[0] -= victim.hitPoints[2];
        // Hit points never go below 0. Reaching 0 clears state[42] and forces action 8.
        if (victim.hitPoints[0] <= 0) {
            victim.hitPoints[0] = 0;
            victim.state[42] = 0;
            victim.setAction(direction, direction, 8, false);
        }
        // A critical requests a redraw and uses the second effect id's tile length with state[45]
        // 4. A normal hit uses the first and picks a random soundSlot from 0 to 3.
        if (hitMultiplier > 100) {
            this.world.needsRedraw = true;
            victim.state[43] = (byte) this.world.screen.mapTiles[this.world.effectIds[0][1]][0].length;
            victim.state[45] = 4;
        } else {
            victim.state[43] = (byte) this.world.screen.mapTiles[this.world.effectIds[0][0]][0].length;
            victim.state[45] = 0;
            victim.soundSlot = (byte) this.world.random(4);
        }
        // For units with state[13] above 1, the name is fetched from dataSet5 by cardId into the
        // one-element buffer. The player's timers and texts are then copied depending on state[25]
        // 2 or 3.
        if (victim.state[13] > 1) {
            String[] nameBuffer = new String[]{""};
            GameScreen.getOptionValue(this.world.screen.dataSet5, victim.cardId, 0, nameBuffer);
            if (victim.state[25] == 2) {
                this.world.player.flyingTimer = this.world.player.rateLimit;
                victim.hitCooldown = this.world.player.rateLimit;
                this.world.player.titleText = nameBuffer[0];
            }
            if (victim.state[25] == 3) {
                victim.hitCooldown = this.world.player.flightLimit;
                this.world.player.marked = true;
                this.world.player.partyTimers[0] = victim.hitPoints[1];
                this.world.player.partyTimers[1] = victim.hitPoints[0];
                this.world.player.subtitleText = nameBuffer[0];
            }
            this.world.player.partyTimers[2] = victim.stats[25];
            this.world.player.partyTimers[3] = victim.state[13];
            this.world.player.partyTimers[4] = victim.state[24];
        }
    }

    /**
     * Checks whether a single unit may be struck by this spell effect and applies the hit if so.
     */
    private void tryHitUnit(BattleUnit victim, BattleUnit attacker, int slot) {
        // Each check below returns without damage. Only the switch at the end applies a hit or
        // ends the effect.
        if (victim == null) {
            return;
        }
        // While phaseTimer is positive, the player cannot be struck.
        if (this.world.player.phaseTimer > 0 && victim == this.world.player) {
            return;
        }
        // Units in these action states are ignored, unless the effect type is 46.
        if ((victim.state[10] == 11 || victim.state[10] == 12 || victim.state[10] == 77 || victim.state[10] == 78 || victim.state[10] == 79 || victim.state[10] == 80 || victim.state[10] == 82 || victim.state[10] == 91 || victim.state[10] == 20 || victim.state[10] == 34 || victim.state[10] == 27 || victim.state[10] == 35 || victim.state[10] == 13 && victim.state[65] == 2) && this.params[15] != 46) {
            return;
        }
        // discovered[slot] is set only by the area types in applyHit. start and the end of each
        // stationary pass clear it.
        if (victim.discovered[slot] && this.areaHit) {
            return; // already struck during this pass
        }
        byte[] scratch = new byte[5];
        // scratch[4] is passed to applyHit as the direction for the forced action.
        victim.computeDirection(scratch, this.owner.stats[0], this.owner.stats[1]);
        // Types 11-13 end the effect after one hit. Type 15 ends only for kind 19, and type 39
        // only when attacker.state[72] is 1. Type 80 ends without damage, and unlisted types do
        // nothing.
        switch (this.params[15]) {
            case 11:
            case 12:
            case 13: {
                this.applyHit(victim, scratch[4], attacker, slot);
                this.params[3] = -1;
                break;
            }
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 33:
            case 46: {
                this.applyHit(victim, scratch[4], attacker, slot);
                break;
            }
            case 15: {
                this.applyHit(victim, scratch[4], attacker, slot);
                if (this.params[4] == 19) {
                    this.params[3] = -1;
                }
                break;
            }
            case 39: {
                this.applyHit(victim, scratch[4], attacker, slot);
                if (attacker.state[72] == 1) {
                    this.params[3] = -1;
                }
                break;
            }
            case 80: {
                this.params[3] = -1;
                break;
            }
        }
    }

    /** Converts an int to a byte-boolean (1 = true, anything else = false). */
    private static byte toFlag(int value) {
        // update compares this flag with params[12]. Units whose flag equals the caster's side
        // flag are skipped.
        return value == 1 ? (byte) 1 : (byte) 0;
    }

    // -----------------------------------------------------------------------
    // Per-tick update
    // -----------------------------------------------------------------------

    final void update(int slot) {
        // True only on the tick when the cell index wraps from the last cell back to 0.
        boolean sequenceFinished = false;
        // Clears owner and sets dirty bit 2 every tick while inactive. This happens before frames
        // is touched.
        if (this.params[3] == -1) {
            this.owner = null;
            this.world.dirtyFlags |= 2;
            return;
        }
        if (this.params[3] >= 0 && this.frames != null) {
            ++this.frameTimer;
            // The modulo keeps the byte counter in the range 0-125.
            this.frameTimer = (byte) (this.frameTimer % 126);
            int step = this.animCode & 0xF;
            // A step of 0 or 1 advances every tick. Otherwise the cell advances every
            // step*frameDelay ticks, so step 3 with delay 2 advances on every 6th tick.
            if (step < 2 || this.frameTimer % (step * this.frameDelay) == 0) {
                this.frameTimer = 0;
                // Moving past the last cell wraps to 0 and flags the pass as finished.
                int count = this.frames[this.params[3]].length;
                if (this.params[5] + 1 < count) {
                    // advance within current frame
                    this.params[5]++;
                } else {
                    this.params[5] = 0;
                    sequenceFinished = true;
                }
                // Reads the new cell's timing so that frameDelay governs the next advance.
                this.decodeFrame(this.params[3], this.params[5], 0);
                this.world.dirtyFlags |= 1;
            }
        }
        // On the last sequence with params[7] set to 1, the effect ends when the pass completes.
        // Until then it only animates, with no hit tests.
        if (this.params[3] == this.frames.length - 1 && this.params[7] == 1) {
            if (sequenceFinished) {
                this.world.dirtyFlags |= 2;
                this.params[3] = -1;
            }
            return;
        }
        // stats[2] of 0 means a stationary effect: it replays sequences and tests hit areas
        // instead of moving.
        if (this.stats[2] == 0) {
            if (sequenceFinished) {
                // Clearing discovered for this slot lets the next pass strike the same units
                // again.
                for (int i = 0; i < this.world.drawList.size(); ++i) {
                    ((BattleUnit) this.world.drawList.elementAt(i)).discovered[slot] = false;
                }
                this.world.dirtyFlags |= 2;
                // Each finished pass uses up one replay. Type 22 started at sequence 1 has 10, so
                // it plays ten times before ending, and a count of 0 ends after one pass.
                if (this.stats[5] > 0) {
                    --this.stats[5];
                    if (this.stats[5] <= 0) {
                        this.stats[5] = 0;
                    }
                }
                if (this.stats[5] == 0) {
                    // Type 22 does not simply end. Sequence 0 queues a follow-up with 1 and
                    // sequence 1 with 2, both with 35, at the current position.
                    if (this.params[15] == 22 && this.params[3] == 0) {
                        this.params[3] = -1;
                        this.owner.spellCaster.queueEffect(this.stats[0], this.stats[1], 1, 35, this.params[15], this.owner);
                        return;
                    }
                    if (this.params[15] == 22 && this.params[3] == 1) {
                        this.params[3] = -1;
                        this.owner.spellCaster.queueEffect(this.stats[0], this.stats[1], 2, 35, this.params[15], this.owner);
                        return;
                    }
                    if (this.params[15] == 19) {
                        this.trailing = false;
                        this.params[3] = -1;
                        return;
                    }
                    this.params[3] = -1;
                }
                return;
            }
            if (this.params[15] == 21) {
                // Type 21 keeps its position on the player each tick.
                this.stats[0] = this.world.player.stats[0];
                this.stats[1] = this.world.player.stats[1];
            }
            if (this.params[15] == 19) {
                if (this.params[5] == 4) {
                    // The sound plays when cell 4 is reached.
                    this.world.screen.playSfx(45);
                }
                if (this.trailing) {
                    for (int i = 0; i < this.world.drawList.size(); ++i) {
                        BattleUnit unit = (BattleUnit) this.world.drawList.elementAt(i);
                        // Only units within 8 tiles horizontally and 10 vertically of the centre
                        // are moved, and only if they do not share the player's move class and
                        // pass isNotNeutral.
                        if (Math.abs(unit.stats[0] - (int) this.centerX) >= this.world.tileSize[0] * 8 || Math.abs(unit.stats[1] - (int) this.centerY) >= this.world.tileSize[1] * 10 || unit.getMoveClass() == this.world.player.getMoveClass() || !BattleUnit.isNotNeutral(unit)) continue;
                        // The unit takes one step with direction 1 or 3 depending on its x
                        // distance from centerX, then 0 or 2 for the y distance. Units exactly one
                        // tile away on an axis are not moved on that axis.
                        if (unit.stats[0] - (int) this.centerX < this.world.tileSize[0]) {
                            unit.stepTo(8, 1);
                        } else if (unit.stats[0] - (int) this.centerX > this.world.tileSize[0]) {
                            unit.stepTo(8, 3);
                        }
                        if (unit.stats[1] - (int) this.centerY < this.world.tileSize[1]) {
                            unit.stepTo(8, 0);
                            continue;
                        }
                        if (unit.stats[1] - (int) this.centerY > this.world.tileSize[1]) {
                            unit.stepTo(8, 2);
                        }
                    }
                }
            }
            // Hit boxes are used only when the kind is not 80, params[14] is 1, and decodeFrame
            // reports boxes (bit 1 of its result). Otherwise the cell's tile points are used.
            if (this.params[4] != 80 && this.params[14] == 1 && (this.decodeFrame(this.params[3], this.params[5], 1) >> 1 & 1) == 1) {
                for (int hb = 0; hb < this.hitBox.length / 4; ++hb) {
                    // Converts the relative corners to world coordinates using the current
                    // position.
                    short[] box = new short[]{(short) (this.hitBox[hb * 4] + this.stats[0]), (short) (this.hitBox[hb * 4 + 1] + this.stats[1]), (short) (this.hitBox[hb * 4 + 2] + this.stats[0]), (short) (this.hitBox[hb * 4 + 3] + this.stats[1])};
                    for (int i = 0; i < this.world.drawList.size(); ++i) {
                        BattleUnit unit = (BattleUnit) this.world.drawList.elementAt(i);
                        // Skips units that are invisible, idle, on the caster's side, already
                        // tagged with this slot marker, not colliding, or without frames.
                        if (!unit.visible || unit.isIdle(true) || SpellEffect.toFlag(unit.state[13]) == this.params[12] || unit.state[41] == this.params[13] || !unit.collidesWith(box) || unit.frames == null) continue;
                        this.tryHitUnit(unit, this.owner, slot);
                        // The tag makes later ticks and boxes of this effect skip the unit until
                        // another hit overwrites state[41].
                        unit.state[41] = this.params[13];
                    }
                }
            } else if (this.world.screen.hasTile315(this.frames[this.params[3]], this.params[5])) {
                short[] box = new short[4];
                // Fills the box from the current cell's tile points at the effect's position.
                this.world.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.params[3]], this.params[5], box);
                if (this.params[15] == 19) {
                    this.trailing = true;
                    // Type 19 records the box centre and starts trailing, which the pull loop
                    // above uses on later ticks.
                    this.centerX = (short) ((box[0] + box[2]) / 2);
                    this.centerY = (short) ((box[1] + box[3]) / 2);
                }
                for (int i = 0; i < this.world.drawList.size(); ++i) {
                    BattleUnit unit = (BattleUnit) this.world.drawList.elementAt(i);
                    if (!unit.visible || unit.isIdle(true) || SpellEffect.toFlag(unit.state[13]) == this.params[12] || unit.state[41] == this.params[13] || !unit.collidesWith(box) || unit.frames == null) continue;
                    this.tryHitUnit(unit, this.owner, slot);
                    unit.state[41] = this.params[13];
                }
            }
        } else {
            // Ends the effect once the travelled distance in stats[3] reaches the limit in
            // stats[2]. Only type 39's homing states add to stats[3].
            if (this.stats[3] >= this.stats[2]) {
                this.params[3] = -1;
                return;
            }
            // Passed to findUnitAt. Types 14-17, 20 and 23 use 1, and type 39 uses 1 or 3 from
            // owner.state[71].
            int wrapAxis = 3;
            short[] nextCell = null;
            if (this.params[15] == 39) {
                int dir = this.owner.state[71] == 1 ? 1 : 3;
                // State 2 homes on the player's current position and state 5 on the target stored
                // at start. Both add the speed to the distance travelled.
                if (this.owner.state[70] == 2 || this.owner.state[70] == 5) {
                    if (this.owner.state[70] == 2) {
                        nextCell = BattleUnit.stepToward(this.originX, this.originY, this.world.player.stats[0], this.world.player.stats[1], this.stats[0], this.stats[1], this.params[2]);
                    } else {
                        nextCell = BattleUnit.stepToward(this.originX, this.originY, this.targetX, this.targetY, this.stats[0], this.stats[1], this.params[2]);
                    }
                    this.stats[3] += this.params[2];
                } else if (this.owner.state[70] == 6) {
                    // State 6 moves diagonally, aiming 5 pixels from the origin toward the
                    // target's quadrant, when the target is more than 40 pixels away on both axes.
                    // Otherwise it moves straight along params[8].
                    nextCell = Math.abs(this.originX - this.targetX) > 40 && Math.abs(this.originY - this.targetY) > 40 ? (this.targetX > this.originX ? (this.targetY > this.originY ? BattleUnit.stepToward(this.originX, this.originY, this.originX + 5, this.originY + 5, this.stats[0], this.stats[1], this.params[2]) : BattleUnit.stepToward(this.originX, this.originY, this.originX + 5, this.originY - 5, this.stats[0], this.stats[1], this.params[2])) : (this.targetY > this.originY ? BattleUnit.stepToward(this.originX, this.originY, this.originX - 5, this.originY + 5, this.stats[0], this.stats[1], this.params[2]) : BattleUnit.stepToward(this.originX, this.originY, this.originX - 5, this.originY - 5, this.stats[0], this.stats[1], this.params[2]))) : this.world.moveStep(this.stats[0], this.stats[1], this.params[2], this.params[8]);
                } else {
                    nextCell = this.world.moveStep(this.stats[0], this.stats[1], this.params[2], this.params[8]);
                }
                wrapAxis = dir;
            } else if (this.params[15] == 23) {
                wrapAxis = 1;
                if (this.params[8] == 0) {
                    // Before each step, the position shifts 20 pixels left for direction 0 or
                    // right for direction 1. moveStep then runs with direction 1 or 3.
                    this.stats[0] -= 20;
                } else if (this.params[8] == 1) {
                    this.stats[0] += 20;
                }
                nextCell = this.world.moveStep(this.stats[0], this.stats[1], this.params[2], this.params[8] == 1 ? 1 : 3);
            } else if (this.params[15] == 14 || this.params[15] == 15 || this.params[15] == 16 || this.params[15] == 17 || this.params[15] == 20) {
                wrapAxis = 1;
                if (this.params[8] == 0) {
                    // Same as type 23 but with a 40-pixel shift per tick, on top of moveStep's own
                    // speed.
                    this.stats[0] -= 40;
                } else if (this.params[8] == 1) {
                    this.stats[0] += 40;
                }
                nextCell = this.world.moveStep(this.stats[0], this.stats[1], this.params[2], this.params[8] == 1 ? 1 : 3);
            } else {
                nextCell = this.world.moveStep(this.stats[0], this.stats[1], this.params[2], this.params[8]);
            }
            short nextX = nextCell[0];
            short nextY = nextCell[1];
            // Looks for a unit at the candidate position before the effect moves there.
            BattleUnit hitUnit = this.world.findUnitAt(nextX, nextY, this.owner, this, wrapAxis);
            // While the player is in action state 11 or 12, or in phaseTimer for effects not cast
            // by the player, no unit is treated as hit.
            if (this.world.player.state[10] == 11 || this.world.player.state[10] == 12) {
                hitUnit = null;
            } else if (this.world.player.phaseTimer > 0 && this.owner != this.world.player) {
                hitUnit = null;
            }
            if (hitUnit != null && hitUnit.isIdle(true)) {
                hitUnit = null;
            }
            if (hitUnit != null && hitUnit != this.owner) {
                // Kinds 15 and 12 do not strike on contact. They end this effect and queue one
                // follow-up at the contact point, guarded by triggered.
                if (this.params[4] != 15 && this.params[4] != 12) {
                    this.tryHitUnit(hitUnit, this.owner, slot);
                } else if (!this.triggered) {
                    this.triggered = true;
                    this.params[3] = -1;
                    if (this.params[4] == 15) {
                        this.world.screen.playSfx(46);
                        this.owner.spellCaster.queueEffect(nextX, nextY, 0, 16, this.params[15], this.owner);
                    } else if (this.params[4] == 12) {
                        this.world.screen.playSfx(46);
                        this.owner.spellCaster.queueEffect(nextX, nextY, 2, 12, this.params[15], this.owner);
                    }
                }
            } else if (hitUnit != null) {
                this.params[3] = -1;
            }
            // The effect advances only when nothing blocked it. The tile coordinates are then
            // refreshed and dirty bit 2 is set.
            if (hitUnit == null) {
                this.stats[0] = nextX;
                this.stats[1] = nextY;
                short[] tc = this.world.pixelToTile(this.stats[0], this.stats[1], true);
                this.params[0] = (byte) tc[0];
                this.params[1] = (byte) tc[1];
                this.world.dirtyFlags |= 2;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Start-effect initialisation
    // -----------------------------------------------------------------------

    final void start(int startX, int startY, short[][] frames, int animCode, int kind, int startFrame, int effectType, BattleUnit caster, int slotIndex) {
        // Clears this slot's hit marks on all units, so the new effect can strike units the
        // previous one hit.
        for (int i = 0; i < this.world.drawList.size(); ++i) {
            BattleUnit unit = (BattleUnit) this.world.drawList.elementAt(i);
            unit.discovered[slotIndex] = false;
        }
        this.areaHit = false;
        this.animCode = animCode;
        this.frames = frames;
        this.owner = caster;
        this.stats[3] = 0;
        this.stats[0] = (short) startX;
        this.stats[1] = (short) startY;
        // The speed comes from animCode bits 10-15, a range of 0-63. Type 39 later replaces it.
        this.params[2] = (byte) (this.animCode >> 10 & 0x3F);
        // startFrame is both the first sequence and the direction used by moveStep and the x
        // shifts.
        this.params[8] = this.params[3] = (byte) startFrame;
        this.params[4] = (byte) kind;
        this.params[15] = (byte) effectType;
        this.params[5] = 0;
        this.params[6] = 0;
        this.params[9] = 1;
        this.params[7] = 0;
        this.params[11] = 0;
        this.params[12] = 0;
        this.frameTimer = 0;
        this.frameDelay = 1;
        this.offsets[0] = 0;
        this.offsets[1] = 0;
        this.offsets[2] = 0;
        this.offsets[3] = 0;
        // The slot index becomes the marker that update writes into unit.state[41] to stop repeat
        // hits.
        this.params[13] = (byte) slotIndex;
        this.params[14] = 1;
        this.stats[4] = 0;
        // Offsets are always decoded from sequence 0, cell 0, whatever startFrame is.
        this.decodeFrame(0, 0, 2);
        // Side flag: 1 when the caster's state[13] is 1 or equals the player's bossPhase. update
        // skips units whose toFlag(state[13]) matches it.
        if (this.owner != null && (this.owner.state[13] == 1 || this.owner.state[13] == this.world.player.bossPhase)) {
            this.params[12] = 1;
        }
        // Each type sets the base damage from stat 9, a travel limit (1250 moving, 0 stationary)
        // and params[11].
        switch (this.params[15]) {
            case 14: 
            case 15: 
            case 17: {
                this.stats[4] = (short) this.world.getStat(9, this.owner);
                this.stats[2] = 1250;
                this.params[7] = 0;
                this.params[11] = 1;
                break;
            }
            case 16: 
            case 20: {
                this.stats[4] = (short) this.world.getStat(9, this.owner);
                // Types 16 and 20 stay in place for kind 16, or for kind 12 started at sequence 2.
                // Kind 16 also restarts at sequence 0.
                if (this.params[4] != 16 && (this.params[4] != 12 || this.params[3] != 2)) {
                    this.stats[2] = 1250;
                } else {
                    this.stats[2] = 0;
                    this.triggered = false;
                }
                if (this.params[4] == 16) {
                    this.params[3] = 0;
                }
                this.params[7] = 0;
                this.params[11] = 1;
                break;
            }
            case 22: {
                this.stats[4] = (short) this.world.getStat(9, this.owner);
                this.stats[2] = 0;
                this.params[7] = 0;
                this.params[11] = 1;
                // Only sequence 1 gets 10 replays. Other sequences keep the replay count already
                // in stats[5].
                if (this.params[3] != 1) {
                    break;
                }
                this.stats[5] = 10;
                break;
            }
            case 18: 
            case 19: {
                // Types 18 and 19 set damage and then take type 80's stationary settings. Type 80
                // leaves damage at 0.
                this.stats[4] = (short) this.world.getStat(9, this.owner);
            }
            // fall through
            case 80: {
                this.stats[2] = 0;
                this.params[7] = 0;
                this.params[11] = 1;
                break;
            }
            case 21: {
                this.stats[4] = (short) this.world.getStat(9, this.owner);
                this.stats[2] = 0;
                this.params[7] = 0;
                this.params[11] = 1;
                // Type 21 replays its sequence six times while following the player.
                this.stats[5] = 6;
                break;
            }
            case 23: {
                this.stats[4] = (short) this.world.getStat(9, this.owner);
                this.stats[2] = 1250;
                this.params[7] = 0;
                this.params[11] = 1;
                break;
            }
            case 39: {
                if (this.params[3] == 0) {
                    // Sequence 0 forces direction 3.
                    this.params[8] = 3;
                }
                this.stats[4] = (short) this.world.getStat(9, this.owner);
                // Caster state 3 makes the effect stationary and state 2 gives a 120-pixel homing
                // range. Any other state gives 1720.
                if (this.owner.state[70] == 3) {
                    this.stats[2] = 0;
                } else if (this.owner.state[70] == 2) {
                    this.stats[2] = 120;
                } else {
                    this.stats[2] = 1720;
                }
                this.params[7] = 0;
                // Spawns half the caster's sprite size away in the direction's offset. For
                // example, width 32 with an x offset of 1 adds 16. The y shift is skipped for
                // direction 0.
                this.stats[0] += GameState2.DIR_OFFSETS[this.params[8]][0] * this.owner.spriteWidth / 2;
                if (this.params[8] != 0) {
                    this.stats[1] += GameState2.DIR_OFFSETS[this.params[8]][1] * this.owner.spriteHeight / 2;
                }
                // Only states 4, 5 and 6 keep startFrame as the sequence; the others restart at 0.
                if (this.owner.state[70] != 4 && this.owner.state[70] != 5 && this.owner.state[70] != 6) {
                    this.params[3] = 0;
                }
                // The caster's state[73] replaces the animCode speed.
                this.params[2] = this.owner.state[73];
                if (this.owner.state[70] == 2 || this.owner.state[70] == 5 || this.owner.state[70] == 6) {
                    // Records the launch point and the player's current position for the steering
                    // in update.
                    this.originX = this.stats[0];
                    this.originY = this.stats[1];
                    this.targetX = this.world.player.stats[0];
                    this.targetY = this.world.player.stats[1];
                }
                this.params[11] = 1;
                break;
            }
            case 46: {
                // Type 46 is stationary at sequence 0, and stats[4] stays 0 here.
                this.stats[2] = 0;
                this.params[7] = 0;
                this.params[3] = 0;
                this.params[11] = 1;
                break;
            }
        }
        // Stores the tile coordinates for the final spawn position, after any type 39 offset.
        short[] tile = this.world.pixelToTile(this.stats[0], this.stats[1], true);
        this.params[0] = (byte) tile[0];
        this.params[1] = (byte) tile[1];
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /**
     * Renders the current spell-effect animation frame to the graphics context.
     */
    final void draw(Graphics g, short[] palette) {
        // Inactive effects are not drawn.
        if (this.params[3] < 0) {
            return;
        }
        // view[6] and view[7] offset world pixels to screen pixels.
        int px = this.stats[0] + this.world.view[6];
        int py = this.stats[1] + this.world.view[7];
        // The cell index is clamped to the sequence's last cell, in case params[5] exceeds it
        // after a sequence change.
        this.world.screen.drawSpriteAt(g, this.frames[this.params[3]], px, py, Math.min(this.params[5], this.frames[this.params[3]].length - 1), -1, palette);
    }
}
