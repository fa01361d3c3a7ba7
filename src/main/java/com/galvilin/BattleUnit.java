/*
 * Models one combat actor on the tile map. The shared GameState2 in game supplies the tables,
 * screen, camera and player, and each unit keeps its position, animation, hit points, stats and
 * status timers in index-addressed arrays. A unit is sized by allocate or load, placed by setRoute
 * and filled from data tables by updateStats. After that, update drives it once per tick: it
 * advances the sprite frame, counts down statuses and runs the behaviour of the action code in
 * state[10], calling strikeTargets on frames whose data carries hit rectangles. setAction switches
 * actions and picks the sprite row, the draw methods render the result, and save and load stream
 * the same fields in one fixed order.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BattleUnit {
    /**
     * Static and shared by every unit. Each constructor call overwrites it, so all units read
     * tables, screen, player and timers from the GameState2 passed most recently.
     */
    protected static GameState2 game;
    static int[] keys = {273678753, 689963808, -1991245422};
    /**
     * Static, so there is one flag for all units. update sets it when a unit's hit points reach
     * zero, through the status drain or during a hit reaction, and clears it when a death
     * animation in action 5 finishes.
     */
    public static boolean deathFlag = false;
    protected byte[] packedData;
    /**
     * Set in setRoute as the bottom minus the top of the first frame's bounds. Drawing code
     * subtracts it from the foot position to place the health bar, status icons, effects and
     * damage numbers above the sprite.
     */
    protected short spriteHeight;
    /**
     * Width from the same bounds computation in setRoute; it is written by save and restored by
     * load together with spriteHeight.
     */
    protected short spriteWidth;
    /**
     * Allocated with 14 entries for major units only. Entries 0..7 add up equipment effect values
     * in updateStats, and some of them enable on-hit effects in strikeTargets ([2], [3], [5]) or
     * life drain ([6]). Entries 8..13 are countdowns that update decrements every other tick.
     * Entries 9, 10, 11 and 13 also draw status icons, and [13] drains hit points.
     */
    protected short[] statBonuses;
    /**
     * Read from data column 27 in updateStats and carried through save and load.
     */
    protected byte tier;
    /**
     * Set when an animation reaches its end, or when several actions finish in update. setRoute
     * clears it.
     */
    protected boolean animFinished;
    /**
     * When true, update makes the camera follow this unit while it walks, provided
     * game.cameraFollow is set. setRoute and resetState clear it.
     */
    protected boolean engaged;
    protected boolean moved;
    /**
     * Route id passed to setRoute. It stays -1 when the unit has no sprites and is saved and
     * loaded as an int.
     */
    protected int routeIndex;
    /**
     * True for the 76-byte state layout. load reads it first, because allocate needs it to size
     * the arrays before anything else is read.
     */
    protected boolean isMajor;
    /**
     * Allocated as [3] for major units: [0] current hit points, [1] maximum, and [2] the damage
     * that the latest strikeTargets call computed against this unit before subtracting it.
     */
    protected int[] hitPoints;
    /**
     * [0] and [1] are the pixel position and [2] is a countdown that calls resetState when it
     * reaches zero; minor units have only these three. Major units also use [4] as a spendable
     * pool refilled from [6], [7] and [24] in damage formulas, [14] as experience given on death,
     * [15..22] as equipment ids for the state[13] == 1 unit, and [25] as the level.
     */
    protected short[] stats;
    /**
     * Byte state with 14 entries for minor units and 76 for major ones. Some key slots: [0],[1]
     * current tile; [2],[3] start tile; [6] frame index; [7] sprite row (-1 hides the unit); [8]
     * script id; [9] direction; [10] action code; [11] sub-direction; [12] combo step; [22] move
     * step; [75] frame delay. Code that touches slots above 13 first checks state.length > 14.
     */
    protected byte[] state;
    /**
     * Counts ticks between frame advances and wraps at 126 so it stays inside a byte. update
     * resets it to 0 on each advance, so animTick % delay == 0 holds only on the tick a frame
     * changes, which is how per-frame triggers fire once.
     */
    protected byte animTick;
    protected boolean visible;
    /**
     * Null for units without sprites. Such units use tile-sized collision boxes, are tested for
     * visibility by tile range, and cannot run hit frames.
     */
    protected short[][] frames; // sprite sheet
    /**
     * Optional shadow strip drawn by drawShadow. When it is longer than the current sprite row,
     * update keeps counting frames up to its length.
     */
    protected short[] overlayFrames;
    /**
     * Packed control word. Bits 4..9 are the move class: 1 takes damage from game.player, 2..44
     * are script-driven and get input callbacks, 45 and up count as idle for strict checks, and 50
     * skips stat loading and status ticking. The low 4 bits are the frame delay used only by move
     * class 50.
     */
    protected int action;
    /**
     * Allocated as 45 rows of 6 bytes for major units. [n][1] is the level of skill n, [n][3] the
     * effect id that queueEffect receives in action 6, and [n][2] and [n][4] both start at the
     * cost read in updateStats.
     */
    protected byte[][] skills;
    /**
     * Rows of 18 bytes built in updateStats from data column 28 and dataSet7. save writes each row
     * with its own length byte, so rows of any length load back.
     */
    protected byte[][] hitBoxes;
    /**
     * Row of this unit in dataSet5; strikeTargets looks up the display name from it.
     */
    protected short cardId;
    protected Vector effects;
    /**
     * Queue of int[3] entries {damage, remaining ticks, damage percent}. strikeTargets appends
     * them, update counts [1] down and removes an entry at zero, and drawDamage uses [1] as the
     * frame and [2] > 100 to choose the critical-hit digit set.
     */
    protected Vector damageLabels;
    protected byte reserved = 0;
    protected byte attackCooldown = 0;
    /**
     * Knockback kind that strikeTargets writes on the struck unit and action 8 uses up. setAction
     * maps 4 to the lunge row and 5 or 6 to the sprint row. While such a reaction runs, the unit
     * takes damage but gets no new hit reaction.
     */
    protected byte attackStyle = 0;
    /**
     * Direction that action 8 knockback moves this unit in. strikeTargets sets it to 1 when the
     * attacker's facingIndex is 1 and to 3 otherwise, so knockback follows the attacker's facing
     * rather than the actual relative position.
     */
    protected byte attackDir = 0;
    /**
     * Set by setAction for hit styles 5 and 6 and cleared when action 8 ends. Together with
     * attackStyle >= 5, it makes strikeTargets skip the hit reaction.
     */
    protected boolean sprinting = false;
    protected boolean lunging = false;
    protected boolean extended = false;
    /**
     * Combo step recorded by setAction for heroClass 2 when action 3 starts: 0, 1 or 2 for those
     * steps and 3 for anything higher.
     */
    protected byte spellSlot = 0;
    /**
     * drawEffect resets it together with fxPhase and fxIndex when the effect strip ends.
     */
    protected byte fxCount = 0;
    /**
     * Selects the effect strip as fxPhase - 1; 0 means no effect is drawn.
     */
    protected byte fxPhase = 0;
    protected byte fxIndex = 0;
    protected short rushTimer = 0;
    /**
     * slowTimer, stunTimer and poisonTimer are decremented every other tick with a floor of 0, and
     * all three are saved. Boss actions set slowTimer to 200, 300 or 400 when they finish.
     */
    protected short slowTimer = 0;
    protected short stunTimer = 0;
    protected short poisonTimer = 0;
    /**
     * Counts projectiles fired in actions 78 and 80, one per animation loop. At 6 the action ends
     * and the count is reset.
     */
    protected short comboCount = 0;
    /**
     * Ticks left for the on-screen health bar (state[25] == 2) or the boss mark (state[25] == 3).
     * When it reaches zero for a state[25] == 3 unit, game.player.marked is cleared.
     */
    protected short hitCooldown = 0;
    protected boolean marked = false;
    /**
     * With pauseTicks, freezes the frame index for hit-stop. update decrements pauseTicks on each
     * frame tick; once it drops below zero it resets to 0 and clears charging. So pauseTicks = 1
     * holds one frame for one extra advance.
     */
    protected boolean charging = false;
    protected int pauseTicks = 0;
    /**
     * These six timers are set when some skills finish, such as hasteTimer after action 18 or
     * defenseTimer after action 25. They are only written and saved here; the code that counts
     * them down is elsewhere.
     */
    protected short hasteTimer = 0;
    protected short defenseTimer = 0;
    protected short attackBuffTimer = 0;
    protected short rangeBuffTimer = 0;
    protected short healTimer = 0;
    protected short auraTimer = 0;
    /**
     * While true, walking uses the stanceOffset row, and reaching the end of the queued path
     * switches to action 12 instead of idle.
     */
    protected boolean turning = false;
    /**
     * Enables the regen cycle in update, adds 20% to damage dealt in strikeTargets, and shows the
     * indicator in drawOverlay.
     */
    protected boolean regenActive = false;
    /**
     * Countdown of even ticks to the next regen payment. At zero the cost is taken from stats[4]
     * and the countdown restarts at 50; if the pool cannot pay, regen stops.
     */
    protected int regenRate = 50;
    /**
     * Total even ticks left for regen; regen ends when it reaches zero.
     */
    protected int regenTicks = 0;
    protected int speedScale = 1;
    /**
     * 0 or 1, added to a row base to pick the mirrored sprite row. setAction sets 1 for directions
     * 1, 4 and 5, sets 0 for 3, 6 and 7, and leaves it unchanged for 0 and 2.
     */
    protected int facingIndex = 0;
    protected boolean frozen = false;
    protected boolean autoAttack = false;
    /**
     * Row base used by actions 11 and 12 and by walking while turning.
     */
    byte stanceOffset = 20;
    /**
     * Chosen as game.random(4) on each normal hit. drawDamage uses it as the row of the hit spark
     * strip, so consecutive hits vary.
     */
    byte soundSlot = 0;
    /**
     * Only the first three rows are filled, by randomizeSpawnPoints; action 75 uses row 0.
     */
    byte[][] spawnPoints;
    short[][] scratchGrid;
    /**
     * fxManager and spellCaster keep the references that game held at construction time.
     */
    protected ScriptRunner fxManager;
    protected ItemHandler spellCaster;
    /**
     * Queue of short[] tile waypoints. Walking in action 1 heads for the first element and removes
     * it once within state[22] pixels on both axes.
     */
    protected Vector pendingMoves;
    /** Patrol points as x, y tile pairs; null for a unit without a patrol route. */
    protected short[] patrol;
    /**
     * Flat list of hit rectangles, four shorts each (left, top, right, bottom), relative to the
     * unit's pixel position. loadFrameData mode 1 rebuilds it for the current frame.
     */
    protected short[] hitRects;
    /**
     * Collision box offsets (left, top, right, bottom) from loadFrameData mode 2, read by
     * collidesWith.
     */
    protected byte[] boxBounds;
    /**
     * Multiplier on the frame delay state[75]. setAction resets it to 1, and each frame advance
     * reloads it from the frame data.
     */
    protected byte tickScale;
    protected boolean[] discovered;

    public BattleUnit(GameState2 game) {
        // Only the fixed-size helper arrays are created here. state, stats, hitPoints and the
        // other sized arrays come from allocate or load, so a new unit must go through one of
        // those before setRoute, setAction or update.
        this.spawnPoints = new byte[5][2];
        this.scratchGrid = new short[3][2];
        BattleUnit.game = game;
        this.fxManager = game.scriptRunner;
        this.spellCaster = game.itemHandler;
        this.pendingMoves = new Vector();
        this.hitRects = new short[4];
        this.boxBounds = new byte[4];
        this.tickScale = (byte) 1;
        this.discovered = new boolean[50];
    }

    /**
     * True past frame 0 (which never hits) on a frame that the sprite row holds. A longer shadow
     * strip keeps the animation going past the row's last frame, and those frames have no data.
     */
    private boolean onStrikeFrame() {
        // state[6] is the frame index and state[7] the row. The bound check matters because
        // loadFrameData indexes frames[row][frame] directly.
        return this.state[6] != 0 && this.state[6] < this.frames[this.state[7]].length;
    }

    /**
     * Load frame data from sprite/template databases.
     * @param spriteGroup which sprite list index (frames[spriteGroup])
     * @param frameIndex which frame within that group
     * @param mode 0=read tick scale, 1=read attack hitRects, 2=read collision bounds
     * @return 1, 2 or 4 when the requested data was read, 0 otherwise
     */
    private int loadFrameData(int spriteGroup, int frameIndex, int mode) {
        // The parameter word at spriteId describes the first rectangle's top-left corner and the
        // next word its bottom-right, so reading starts one word after spriteId and moves ahead by
        // one word per corner.
        int readIndex = 1;
        int resultFlags = 0;
        // Every call clears the existing rectangles in place, including calls in modes 0 and 2.
        // Mode 1 replaces the array only when the frame has rectangles, so a frame without them
        // leaves zeros.
        for (int i = 0; i < this.hitRects.length; i++) {
            this.hitRects[i] = 0;
        }
        // getLastFlag gives -1 when the frame entry has no packed data; every mode then returns 0.
        int frameData = game.screen.getLastFlag(this.frames[spriteGroup][frameIndex]);
        if (frameData != -1) {
            switch (mode) {
                case 0:
                    // Bits 19..22 hold the tick scale (0..15). For frameData 0x180000 the shift
                    // gives 3. A scale of 0 makes the delay 0, so update then advances a frame
                    // every tick.
                    this.tickScale = (byte) (frameData >> 19 & 0xf);
                    resultFlags = 1;
                    break;
                case 1: {
                    // Bits 8..18 give the first parameter word of the rectangle list. 2047 means
                    // none and becomes -1.
                    int spriteId = frameData >> 8 & 0x7ff;
                    if (spriteId == 2047) {
                        spriteId = -1;
                    }
                    // Word layout: bits 27..31 hold the rectangle count, bits 16..25 the x value
                    // and bits 0..9 the y value, each stored with a bias of 512. A stored x of 500
                    // becomes -12.
                    int bitmask = game.screen.getSpriteParam(spriteId);
                    if (bitmask != 0) {
                        // The shift reads the top five bits even when the word is negative,
                        // because the 0x1f mask drops the sign extension.
                        int rectCount = bitmask >> 27 & 0x1f;
                        this.hitRects = new short[rectCount * 4];
                        for (int n = 0; n < rectCount; n++) {
                            this.hitRects[n * 4 + 0] = (short) ((bitmask >> 16 & 0x3ff) - 512);
                            this.hitRects[n * 4 + 1] = (short) ((bitmask & 0x3ff) - 512);
                            int corner = game.screen.getSpriteParam(readIndex++ + spriteId);
                            this.hitRects[n * 4 + 2] = (short) ((corner >> 16 & 0x3ff) - 512);
                            this.hitRects[n * 4 + 3] = (short) ((corner & 0x3ff) - 512);
                            // Loads the next rectangle's top-left word. After the last rectangle
                            // this reads one more word, which the loop then does not use.
                            bitmask = game.screen.getSpriteParam(readIndex++ + spriteId);
                        }
                        // Callers test bit 1 of the result (value 2) to know that hitRects holds
                        // rectangles for this frame.
                        resultFlags = 2;
                    }
                    break;
                }
                case 2: {
                    // The low 8 bits index the collision box word. 255 means none and becomes -1.
                    int spriteIdx = frameData & 0xff;
                    if (spriteIdx == 255) {
                        spriteIdx = -1;
                    }
                    int bounds = game.screen.getSpriteParam(spriteIdx);
                    if (bounds != 0) {
                        // Each byte is stored with a bias of 128. 0x7C7C8484 gives left -4, top
                        // -4, right 4, bottom 4.
                        this.boxBounds[0] = (byte) (((bounds >> 24) & 0xff) - 128);
                        this.boxBounds[1] = (byte) (((bounds >> 16) & 0xff) - 128);
                        this.boxBounds[2] = (byte) (((bounds >> 8) & 0xff) - 128);
                        this.boxBounds[3] = (byte) ((bounds & 0xff) - 128);
                        resultFlags = 4;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return resultFlags;
    }

    static void reset() {
    }

    /**
     * Applies one attack rectangle to every unit in game.drawList (the units on screen and the
     * player): it filters out invalid targets, rolls evasion and critical hits, computes damage
     * into target.hitPoints[2], applies skill
     * side effects and knockback, subtracts the damage, and queues the on-screen number. skill 3
     * is a plain attack; other values select the per-skill formulas below.
     */
    private void strikeTargets(short[] rect, int skill) {
        // Direction buffer filled by computeDirection for each struck target; dirs[4] becomes the
        // hit reaction's direction.
        byte[] dirs = new byte[5];
        for (int i = 0; i < game.drawList.size(); ++i) {
            // The attacker's move class. 1 makes damage come from game.player's stats; otherwise
            // the attacker's own stats are used.
            int moveClass = this.action >> 4 & 0x3f;
            BattleUnit target = (BattleUnit) game.drawList.elementAt(i);
            // Skips a target when it is idle, on the same side (equal getMoveClass), or the attack
            // has a move class other than 1 while the player's phaseTimer runs. It also skips
            // targets in the listed action codes, in action 13 with state[65] == 2, or outside the
            // rectangle.
            if (target.isIdle(true) ||
                    this.getMoveClass() == target.getMoveClass() ||
                    moveClass != 1 && game.player.phaseTimer > 0 ||
                    target.state[10] == 11 || target.state[10] == 12 ||
                    target.state[10] == 77 || target.state[10] == 78 || target.state[10] == 79 || target.state[10] == 80 || target.state[10] == 82 || target.state[10] == 91 || target.state[10] == 20 || target.state[10] == 34 || target.state[10] == 27 || target.state[10] == 35 ||
                    target.state[10] == 13 && target.state[65] == 2 ||
                    !target.collidesWith(rect)) continue;
            // Evasion roll, used only when the attacker's state[64] is 0. The target dodges when
            // the roll is below its stat 3; no damage is dealt, and state[48] starts the miss
            // effect that draw plays as it counts down.
            if (this.state[64] == 0 && (game.random(100) < game.getStat(3, target) ? 0 : 1) == 0) {
                target.state[48] = (byte) game.screen.mapTiles[game.effectIds[0][1]][2].length;
                continue;
            }
            // 100 means normal damage. A critical hit replaces it with 200 plus a skill bonus, and
            // every later formula multiplies by damagePercent / 100.
            short damagePercent = 100;
            int roll = game.random(100);
            // Skill 44 lowers the roll and so raises the crit chance, but only for skill attacks
            // against targets other than the player.
            if (target != game.player && skill != 3) {
                roll -= GameState2.skillValue(44, this.skills[44][1], 0);
            }
            if (roll < game.getStat(2, this)) {
                // Crit percent is 200 plus skill 31's value, plus 20 when skill 44 is at level 4.
                // A skill value of 30 at level 4 gives 250.
                int critBase = GameState2.skillValue(31, this.skills[31][1], 0) + 200;
                damagePercent = (short) ((this.skills[44][1] == 4 ? 20 : 0) + critBase);
            }
            // Clears the target's statBonuses[11] so that only this hit's effects below can set it
            // again.
            target.statBonuses[11] = 0;
            if (moveClass == 1) {
                // Base damage is game.player's stat 9, reduced by the target's stat 10 weighted by
                // the player's stat 5. Example: stat 9 = 200, target stat 10 = 40, stat 5 = 25
                // gives 100 - 40*75/100 = 70%, so 140.
                target.hitPoints[2] = (short) game.getStat(9, game.player);
                target.hitPoints[2] = target.hitPoints[2] * (100 - game.getStat(10, target) * (100 - Math.min(100, game.getStat(5, game.player))) / 100) / 100;
                // A hit fully absorbed by defence still deals 1 point.
                if (target.hitPoints[2] <= 0) {
                    target.hitPoints[2] = 1;
                }
                // An equipped item in skillTable[0][4] whose dataSet1 column 4 is positive adds
                // that percent. A 20% bonus turns 140 into 168.
                if (game.player.skillTable[0][4] > 0 && GameScreen.getOptionValue(game.screen.dataSet1, game.player.skillTable[0][4] + game.player.regionSize - 1, 4, null) > 0) {
                    int setBonus = GameScreen.getOptionValue(game.screen.dataSet1, game.player.skillTable[0][4] + game.player.regionSize - 1, 4, null);
                    target.hitPoints[2] = setBonus * target.hitPoints[2] / 100 + target.hitPoints[2];
                }
                // Applies the crit scaling: 168 at 250% becomes 420.
                target.hitPoints[2] = target.hitPoints[2] * damagePercent / 100;
            } else {
                // Other attackers use their own stat 9 and stat 5, while the defence term reads
                // game.player's stat 10 whichever unit is struck.
                target.hitPoints[2] = (short) game.getStat(9, this);
                target.hitPoints[2] = target.hitPoints[2] * (100 - game.getStat(10, game.player) * (100 - Math.min(100, game.getStat(5, this))) / 100) / 100;
                if (target.hitPoints[2] <= 0) {
                    target.hitPoints[2] = 1;
                }
                target.hitPoints[2] = target.hitPoints[2] * damagePercent / 100;
            }
            // Skill 3 is the plain attack. For a move class 1 attacker it picks the target's
            // knockback style from the hero class and from the attacker's combo row in state[7].
            if (skill == 3) {
                if (moveClass == 1) {
                    if (game.heroClass == 1) {
                        if (BattleUnit.isNotPassive(target)) {
                            // Rows 14..15 select the lunge style 4 and rows 16..17 the long slide
                            // style 6; other rows give the short push style 1. Targets with
                            // state[26] == 2 keep their current style.
                            if (this.state[7] >= 14 && this.state[7] <= 15) {
                                target.attackStyle = 4;
                            } else if (this.state[7] >= 16 && this.state[7] <= 17) {
                                target.attackStyle = 6;
                                target.lunging = false;
                            } else {
                                target.attackStyle = 1;
                                target.lunging = false;
                            }
                        }
                    } else if (game.heroClass == 0 && BattleUnit.isNotPassive(target)) {
                        // heroClass 0 gives style 5 on rows 16..17 and style 7 on every other row.
                        if (this.state[7] >= 16 && this.state[7] <= 17) {
                            target.attackStyle = 5;
                            target.lunging = false;
                        } else {
                            target.attackStyle = 7;
                            target.lunging = false;
                        }
                    }
                    // Hit-stop for heroClass 1: attacker and target each hold their current frame
                    // for one more advance. A target in action 13 with state[65] > 0 is not
                    // frozen.
                    if (game.heroClass == 1) {
                        this.pauseTicks = 1;
                        this.charging = true;
                        if (target.state[10] != 13 || target.state[65] <= 0) {
                            target.pauseTicks = 1;
                            target.charging = true;
                        }
                    }
                    // Skill 42: against targets whose state[25] is not 3, a chance equal to its
                    // value sets the damage to the target's full maximum hit points. Against a
                    // state[25] == 3 target at level 4, a 10% chance adds a tenth of the maximum
                    // instead.
                    if (game.player.skills[42][1] > 0) {
                        if (BattleUnit.isNotNeutral(target) && game.random(100) < GameState2.skillValue(42, game.player.skills[42][1], 0)) {
                            target.hitPoints[2] = target.hitPoints[1];
                        }
                        if (!BattleUnit.isNotNeutral(target) && game.player.skills[42][1] == 4 && game.random(100) < 10) {
                            target.hitPoints[2] += target.hitPoints[1] / 10;
                        }
                    }
                }
            } else if (skill == 13) {
                // Action 13 attack: state[63] is a tenth-scale multiplier, so 15 turns 80 damage
                // into 120. state[66] then picks a follow-up effect.
                target.hitPoints[2] = target.hitPoints[2] * this.state[63] / 10;
                switch (this.state[66]) {
                    case 1: {
                        target.attackStyle = 5;
                        target.lunging = false;
                        break;
                    }
                    case 2: {
                        // The chance is (100 - skill 41's value) * 30 / 100, so a value of 20
                        // gives 24%. At level 4, skill 41 also halves the duration written, for
                        // example 20 to 10.
                        if (game.random(100) < (100 - GameState2.skillValue(41, game.player.skills[41][1], 0)) * 30 / 100) {
                            target.statBonuses[9] = (short) (20 / (game.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    case 3: {
                        if (game.random(100) < (100 - GameState2.skillValue(41, game.player.skills[41][1], 0)) * 30 / 100) {
                            target.statBonuses[11] = (short) (40 / (game.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    case 4: {
                        if (game.random(100) < (100 - GameState2.skillValue(41, game.player.skills[41][1], 0)) * 30 / 100) {
                            target.statBonuses[13] = (short) (150 / (game.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    case 5: {
                        if (game.random(100) < (100 - GameState2.skillValue(41, game.player.skills[41][1], 0)) * 30 / 100) {
                            target.statBonuses[10] = (short) (50 / (game.player.skills[41][1] == 4 ? 2 : 1));
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (skill == 14) {
                // Skill 14: 10% of base, plus 3% of base per level, plus stats[7]. With base 100,
                // level 3 and stats[7] 50 this is 10 + 9 + 50 = 69.
                target.hitPoints[2] = (int) (target.hitPoints[2] * 0.1 + target.hitPoints[2] * this.skills[0][1] * 0.03 + this.stats[7]);
                if (BattleUnit.isNotPassive(target)) {
                    target.attackStyle = 2;
                    target.lunging = false;
                }
            } else if (skill == 15) {
                // Skill 15: with base 100, level 2 and stats[7] 30 this is 20 + 12 + 60 = 92.
                // Skill 22 then adds its percent, so a value of 10 gives 101.
                target.hitPoints[2] = (int) (target.hitPoints[2] * 0.2 + target.hitPoints[2] * this.skills[1][1] * 0.06 + this.stats[7] * 2);
                target.hitPoints[2] = target.hitPoints[2] * (GameState2.skillValue(22, game.player.skills[22][1], 0) + 100) / 100;
                // Applies statBonuses[13] for 150 ticks with a chance of 100 minus the target's
                // stats[9].
                if (game.random(100) < 100 - target.stats[9]) {
                    target.statBonuses[13] = 150;
                }
                if (game.player.skills[22][1] == 4 && game.random(100) < (100 - target.stats[24]) * 100 / 100) {
                    target.statBonuses[9] = 20;
                }
            } else if (skill != 16) {
                if (skill == 17) {
                    // Skill 17: with base 100, level 1 and stats[24] 20 this is 350 + 30 + 100 =
                    // 480. At level 4, skill 25 adds a 20% chance to triple it.
                    target.hitPoints[2] = (int) (target.hitPoints[2] * 3.5 + target.hitPoints[2] * this.skills[3][1] * 0.3 + this.stats[24] * 5);
                    if (game.random(100) < (100 - target.stats[24]) * 100 / 100) {
                        target.statBonuses[11] = 40;
                    }
                    if (game.player.skills[25][1] == 4 && game.random(100) < 20) {
                        target.hitPoints[2] = target.hitPoints[2] * 3;
                    }
                } else if (skill == 18) {
                    if (game.heroClass == 0) {
                        // Skill 18: each hero class weighs base damage against level times
                        // (stats[7] + stats[24]) differently. heroClass 0 with base 100, level 2
                        // and a sum of 60 gives 80 + 30 = 110, before skill 24's percent.
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.8 + this.skills[4][1] * (this.stats[7] + this.stats[24]) * 0.25);
                    } else if (game.heroClass == 1) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.5 + this.skills[4][1] * (this.stats[7] + this.stats[24]) * 0.35);
                    } else {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.5 + this.skills[4][1] * (this.stats[7] + this.stats[24]) * 0.4);
                    }
                    target.hitPoints[2] = target.hitPoints[2] * (GameState2.skillValue(24, game.player.skills[24][1], 0) + 100) / 100;
                    if (game.heroClass == 0 && game.random(100) < 100) {
                        target.statBonuses[10] = 30;
                    }
                    if (game.heroClass == 1 && game.random(100) < (100 - target.stats[24]) * 30 / 100) {
                        target.statBonuses[11] = 40;
                    }
                    if (game.heroClass == 2 && game.random(100) < (100 - target.stats[24]) * 100 / 100) {
                        target.statBonuses[11] = 40;
                    }
                } else if (skill == 19) {
                    // Skill 19: three separate checks. A heroClass outside 0..2 leaves the base
                    // damage unchanged.
                    if (game.heroClass == 0) {
                        target.hitPoints[2] = target.hitPoints[2] * 3 + this.skills[5][1] * (this.stats[7] + this.stats[24]) * 1;
                    }
                    if (game.heroClass == 1) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 1 + this.skills[5][1] * (this.stats[7] + this.stats[24]) * 0.7);
                    }
                    if (game.heroClass == 2) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 2 + this.skills[5][1] * (this.stats[7] + this.stats[24]) * 1.6);
                    }
                    if (game.heroClass == 0 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 4;
                    }
                } else if (skill == 20) {
                    // Skill 20 scales base by 10% plus 5% per level, adds three times stats[7] +
                    // stats[24], then applies skill 26's percent, read with mode 1.
                    target.hitPoints[2] = (int) (target.hitPoints[2] * 0.1 + target.hitPoints[2] * this.skills[6][1] * 0.05 + (this.stats[7] + this.stats[24]) * 3);
                    target.hitPoints[2] = target.hitPoints[2] * (GameState2.skillValue(26, game.player.skills[26][1], 1) + 100) / 100;
                    if (BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 2;
                        target.lunging = false;
                    }
                    if (game.player.skills[26][1] == 4 && game.random(100) < 100 - target.stats[9]) {
                        target.statBonuses[13] = 150;
                    }
                } else if (skill == 28 || skill == 29 || skill == 30 || skill == 31) {
                    // these skills add nothing in the damage calculation
                } else if (skill == 32) {
                    // Skills 32 and 33 scale with stats[24] only. At level 4, player skill 37 adds
                    // 30% on top.
                    if (game.heroClass == 0) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.8 + this.skills[18][1] * this.stats[24] * 0.2);
                    } else if (game.heroClass == 1) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.5 + this.skills[18][1] * this.stats[24] * 0.2);
                    } else {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.3 + this.skills[18][1] * this.stats[24] * 0.4);
                    }
                    if (game.player.skills[37][1] == 4) {
                        target.hitPoints[2] = target.hitPoints[2] * 130 / 100;
                    }
                    if (game.heroClass == 0 && game.random(100) < (100 - target.stats[8]) * 30 / 100) {
                        target.statBonuses[9] = 20;
                    }
                    if (game.heroClass == 1 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 4;
                    }
                    if (game.heroClass == 2 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 6;
                        target.lunging = false;
                    }
                } else if (skill == 33) {
                    if (game.heroClass == 0) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.9 + this.skills[19][1] * this.stats[24] * 0.4);
                    } else if (game.heroClass == 1) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.4 + this.skills[19][1] * this.stats[24] * 0.4);
                    } else {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.4 + this.skills[19][1] * this.stats[24] * 0.35);
                    }
                    if (game.player.skills[37][1] == 4) {
                        target.hitPoints[2] = target.hitPoints[2] * 130 / 100;
                    }
                    if (game.heroClass < 2 && game.random(100) < (100 - target.stats[8]) * 30 / 100) {
                        target.statBonuses[9] = 20;
                    }
                    if (game.heroClass == 2 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 4;
                    }
                } else if (skill == 34) {
                    // this skill adds nothing in the damage calculation
                } else if (skill == 21) {
                    // Skill 21: with base 100, level 2 and stats[7] 40 this is 150 + 60 + 120 =
                    // 330. At level 4, skill 28 returns 5% of it (16) to the player's hit points,
                    // at least 1 and capped at the maximum.
                    target.hitPoints[2] = (int) (target.hitPoints[2] * 1.5 + target.hitPoints[2] * this.skills[7][1] * 0.3 + this.stats[7] * 3);
                    if (BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 5;
                        target.lunging = false;
                    }
                    if (game.player.skills[28][1] == 4) {
                        int drained = target.hitPoints[2] * 5 / 100;
                        if (drained <= 0) {
                            drained = 1;
                        }
                        game.player.hitPoints[0] += drained;
                        if (game.player.hitPoints[0] > game.player.hitPoints[1]) {
                            game.player.hitPoints[0] = game.player.hitPoints[1];
                        }
                    }
                } else if (skill == 22) {
                    // this skill adds nothing in the damage calculation
                } else if (skill == 23) {
                    // Skills 23 and 24 both take skill 29's percent boost, read with mode 1.
                    target.hitPoints[2] = (int) (target.hitPoints[2] * 1.8 + target.hitPoints[2] * this.skills[9][1] * 0.12);
                    target.hitPoints[2] = target.hitPoints[2] * (GameState2.skillValue(29, game.player.skills[29][1], 1) + 100) / 100;
                } else if (skill == 24) {
                    target.hitPoints[2] = (int) (target.hitPoints[2] * 2 + target.hitPoints[2] * this.skills[10][1] * 0.12);
                    target.hitPoints[2] = target.hitPoints[2] * (GameState2.skillValue(29, game.player.skills[29][1], 1) + 100) / 100;
                } else if (skill == 25) {
                    // Skill 25 weighs stats[7] by the skill 11 level, with a much larger factor
                    // for heroClass 2.
                    if (game.heroClass == 0) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.5 + this.skills[11][1] * this.stats[7] * 0.25);
                    } else if (game.heroClass == 1) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.15 + this.skills[11][1] * this.stats[7] * 0.2);
                    } else {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 0.5 + this.skills[11][1] * this.stats[7] * 2.5);
                    }
                    if (game.heroClass < 2 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 5;
                        target.lunging = false;
                    }
                    if (game.heroClass == 2 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 4;
                    }
                } else if (skill == 26) {
                    if (game.heroClass == 0) {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 2.5 + this.skills[12][1] * this.stats[7] * 1.5);
                    } else if (game.heroClass == 1) {
                        target.hitPoints[2] = target.hitPoints[2] * 2 + this.skills[12][1] * this.stats[7] * 2;
                    } else {
                        target.hitPoints[2] = (int) (target.hitPoints[2] * 2 + this.skills[12][1] * this.stats[7] * 2.5);
                    }
                    if (game.heroClass == 0 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 4;
                    }
                    if (game.heroClass == 2 && BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 6;
                        target.lunging = false;
                    }
                } else if (skill == 27) {
                    // Skill 27: with base 100, level 1 and stats[7] 20 this is 250 + 15 + 100 =
                    // 365, then skill 32's percent.
                    target.hitPoints[2] = (int) (target.hitPoints[2] * 2.5 + target.hitPoints[2] * this.skills[13][1] * 0.15 + this.stats[7] * 5);
                    target.hitPoints[2] = target.hitPoints[2] * (GameState2.skillValue(32, game.player.skills[32][1], 0) + 100) / 100;
                    if (BattleUnit.isNotPassive(target)) {
                        target.attackStyle = 5;
                        target.lunging = false;
                    }
                    if (game.player.skills[32][1] == 4 && game.random(100) < 100 - target.stats[9]) {
                        target.statBonuses[13] = 150;
                    }
                } else if (skill == 76) {
                    // Skill 76 heals the attacker by 2% of its maximum for each target struck and
                    // leaves the damage at base. The healed value is copied to partyTimers[1], and
                    // partyTimers[5] is raised to match.
                    this.hitPoints[0] += this.hitPoints[1] * 2 / 100;
                    if (this.hitPoints[0] > this.hitPoints[1]) {
                        this.hitPoints[0] = this.hitPoints[1];
                    }
                    game.player.partyTimers[1] = this.hitPoints[0];
                    if (game.player.partyTimers[5] < game.player.partyTimers[1]) {
                        game.player.partyTimers[5] = game.player.partyTimers[1];
                    }
                }
            }
            // With regen active, the attacker deals 20% more damage after every formula.
            if (this.regenActive) {
                target.hitPoints[2] = (int) (target.hitPoints[2] + target.hitPoints[2] * 0.2);
            }
            // Counts player-side hits on targets whose state[25] is not 4 and refreshes timeLimit
            // to 50.
            if (moveClass == 1 && target.state[25] != 4) {
                game.player.hitCount++;
                game.player.timeLimit = 50;
            }
            // Life drain on plain attacks while the player's statBonuses[6] is positive: stat 8
            // percent of the damage, at least 1. 420 damage at 10% heals 42.
            if (moveClass == 1 && game.player.statBonuses[6] > 0 && skill == 3) {
                int drained = target.hitPoints[2] * game.getStat(8, game.player) / 100;
                if (drained <= 0) {
                    drained = 1;
                }
                game.player.hitPoints[0] += drained;
                if (game.player.hitPoints[0] > game.player.hitPoints[1]) {
                    game.player.hitPoints[0] = game.player.hitPoints[1];
                }
            }
            // Final damage is kept between 1 and 99,999,999 whatever the formulas produced.
            if (target.hitPoints[2] <= 0) {
                target.hitPoints[2] = 1;
            }
            if (target.hitPoints[2] > 99999999) {
                target.hitPoints[2] = 99999999;
            }
            // state[39] starts as the second digit of the packed table value in updateStats. The
            // first hit moves it from 1 to 2.
            if (target.state[39] == 1) {
                target.state[39] = 2;
            }
            // Targets already in the listed skill animations, in action 13 with state[65] == 1, or
            // in a sprint or lunge reaction still take damage. For them the hit reaction and the
            // statuses below are skipped, and statBonuses 9 and 11 are cleared.
            int immune = 0;
            if (target.state[10] == 14 || target.state[10] == 15 ||
                target.state[10] == 16 || target.state[10] == 17 ||
                target.state[10] == 18 || target.state[10] == 19 ||
                target.state[10] == 28 || target.state[10] == 29 ||
                target.state[10] == 30 || target.state[10] == 31 ||
                target.state[10] == 32 || target.state[10] == 33 ||
                target.state[10] == 21 || target.state[10] == 22 ||
                target.state[10] == 23 || target.state[10] == 24 ||
                target.state[10] == 25 || target.state[10] == 26 ||
                target.state[10] == 75 || target.state[10] == 76 ||
                target.state[10] == 81 || target.state[10] == 92 ||
                target.state[10] == 13 && target.state[65] == 1 ||
                (target.attackStyle >= 5 && target.sprinting) ||
                target.lunging) {
                immune = 1;
                target.statBonuses[9] = 0;
                target.statBonuses[11] = 0;
            }
            if (immune == 0) {
                // Turns the target toward the attacker (dirs[4]) and starts hit reaction action 8.
                // setAction uses the attackStyle set above to choose the row.
                target.computeDirection(dirs, this.stats[0], this.stats[1]);
                target.attackDir = (byte) (this.facingIndex == 1 ? 1 : 3);
                target.setAction(dirs[4], dirs[4], 8, false);
                // On-hit statuses apply only to plain attacks. The chance is the attacker's stat
                // scaled down by the target's stats[24]: stat 6 = 30 against stats[24] = 20 gives
                // 24%.
                if (this.statBonuses[2] > 0 && skill == 3 && game.random(100) < game.getStat(6, this) * (100 - target.stats[24]) / 100) {
                    target.statBonuses[9] = game.statusDurations[2];
                }
                // The set bonus in dataSet1 column 5 (or column 8 at the next check) enables the
                // effect for move class 1 attackers even without the matching statBonuses entry.
                if ((this.statBonuses[3] > 0 ||
                     game.player.skillTable[0][4] > 0 && GameScreen.getOptionValue(game.screen.dataSet1, game.player.skillTable[0][4] + game.player.regionSize - 1, 5, null) > 0 && moveClass == 1) &&
                        skill == 3 && game.random(100) < game.getStat(7, this) * (100 - target.stats[24]) / 100) {
                    target.statBonuses[11] = game.statusDurations[0];
                }
                if ((this.statBonuses[5] > 0 ||
                     game.player.skillTable[0][4] > 0 && GameScreen.getOptionValue(game.screen.dataSet1, game.player.skillTable[0][4] + game.player.regionSize - 1, 8, null) > 0 && moveClass == 1) &&
                        skill == 3 && game.random(100) < game.getStat(4, this) - target.stats[9]) {
                    target.statBonuses[13] = 150;
                }
                // Clears the state[42] counter that actions 6 and 9 read to decide whether to
                // chain.
                target.state[42] = 0;
            }
            // Stores the pre-hit hit points in partyTimers[5], unless the player is already
            // marked. update later drains this trailing value by 5 per tick toward the current
            // value in partyTimers[1].
            if (target.state[13] > 1 && target.state[25] == 3 && !game.player.marked) {
                game.player.partyTimers[5] = target.hitPoints[0];
            }
            // Damage is subtracted even when the target was immune to the reaction above.
            target.hitPoints[0] -= target.hitPoints[2];
            // At zero the hit reaction starts even for immune targets, because action 8 in update
            // is where death (action 5) begins.
            if (target.hitPoints[0] <= 0) {
                target.hitPoints[0] = 0;
                target.state[42] = 0;
                target.setAction(dirs[4], dirs[4], 8, false);
            }
            // Targets with state[13] > 1 report to the player's HUD. state[25] == 2 shows a timed
            // health bar with the name as title, and state[25] == 3 marks a boss and copies its
            // maximum and current hit points.
            if (target.state[13] > 1) {
                String[] unitName = new String[]{""};
                GameScreen.getOptionValue(game.screen.dataSet5, target.cardId, 0, unitName);
                if (target.state[25] == 2) {
                    game.player.flyingTimer = game.player.rateLimit;
                    target.hitCooldown = game.player.rateLimit;
                    game.player.titleText = unitName[0];
                }
                if (target.state[25] == 3) {
                    target.hitCooldown = game.player.flightLimit;
                    game.player.marked = true;
                    game.player.partyTimers[0] = target.hitPoints[1];
                    game.player.partyTimers[1] = target.hitPoints[0];
                    game.player.subtitleText = unitName[0];
                }
                game.player.partyTimers[2] = target.stats[25];
                game.player.partyTimers[3] = target.state[13];
                game.player.partyTimers[4] = target.state[24];
            }
            // Must stay after the setAction calls above, because setAction resets state[41] to -1.
            // It records which side dealt the last hit.
            target.state[41] = this.state[13];
            if (target.state[25] != 4) {
                // Label lifetime is the frame count of element 1 of the crit or normal digit set,
                // so drawDamage can play the digits from frame 0 as the count falls.
                int[] label = new int[]{target.hitPoints[2],
                        damagePercent > 100 ?
                                (int) (short) ((short[]) game.screen.uiSet7.elementAt(1)).length :
                                (int) (short) ((short[]) game.screen.uiSet6.elementAt(1)).length,
                        damagePercent};
                target.damageLabels.addElement(label);
            }
            // A crit plays spark column 1, row 0 (state[45] = 4) and raises critFlash. update
            // shakes the camera one tick later, and continue skips the normal spark setup.
            if (damagePercent > 100) {
                game.critFlash = true;
                target.state[43] = (byte) game.screen.mapTiles[game.effectIds[0][1]][0].length;
                target.state[45] = (byte) 4;
                continue;
            }
            // A normal hit plays column 0 in a random row from soundSlot, with state[43] counting
            // down the strip length.
            target.state[43] = (byte) game.screen.mapTiles[game.effectIds[0][0]][0].length;
            target.state[45] = (byte) 0;
            target.soundSlot = (byte) game.random(4);
        }
    }

    /**
     * False only for units with state[25] == 3, the kind whose hit points drive the partyTimers
     * boss bar.
     */
    public static boolean isNotNeutral(BattleUnit battleUnit) {
        return battleUnit.state[25] != 3;
    }

    /**
     * Advances one step along the line from start to end, stepping along the longer axis from the
     * current coordinate and working out the other coordinate in 100x fixed point. Example: start
     * (0,0), end (100,50), current x 10, step 5 gives (15, 7). Equal axis lengths take the y
     * branch, and the coordinate of the axis not stepped is ignored.
     */
    public static short[] stepToward(int startX, int startY, int endX, int endY, int currentX, int currentY, int step) {
        int next;
        if (Math.abs(endY - startY) < Math.abs(endX - startX)) {
            next = currentX + (endX < startX ? -step : step);
            if (startY != endY) {
                startY = ((next - endX) * 100 * (startY - endY) / (startX - endX) + endY * 100) / 100;
                startX = next;
            } else {
                startX = next;
            }
        } else {
            next = currentY + (endY < startY ? -step : step);
            if (startX != endX) {
                startX = (next - endY) * 100 * (startX - endX) / (startY - endY) / 100 + endX;
                startY = next;
            } else {
                startY = next;
            }
        }
        return new short[]{(short) startX, (short) startY};
    }

    /**
     * Only units whose state[26] is not 2 receive knockback styles from strikeTargets. state[26]
     * is the last digit of the packed table value.
     */
    public static boolean isNotPassive(BattleUnit battleUnit) {
        return battleUnit.state[26] != 2;
    }

    private void randomizeSpawnPoints() {
        // Draws three offsets as game.random(6) - 3 per axis, retrying until none is (0,0) and no
        // two are equal.
        byte[][] offsets = new byte[3][2];
        int index = 0;
        while (index < 3) {
            offsets[index][0] = (byte) (game.random(6) - 3);
            offsets[index][1] = (byte) (game.random(6) - 3);
            if (index == 0) {
                if (offsets[index][0] == 0 && offsets[index][1] == 0) continue;
                ++index;
                continue;
            }
            if (index == 1) {
                if (offsets[index][0] == 0 && offsets[index][1] == 0 || offsets[index][0] == offsets[0][0] && offsets[index][1] == offsets[0][1]) continue;
                ++index;
                continue;
            }
            // Handles the third offset: it must be non-zero and differ from both earlier ones
            // before index moves to 3.
            if (index != 2 || (offsets[index][0] == 0 && offsets[index][1] == 0 || offsets[index][0] == offsets[0][0] && offsets[index][1] == offsets[0][1]) || offsets[index][0] == offsets[1][0] && offsets[index][1] == offsets[1][1]) continue;
            ++index;
        }
        for (index = 0; index < 3; ++index) {
            // Tile position is taken as the pixel position divided by 16, plus the offset.
            this.spawnPoints[index][0] = (byte) (this.stats[0] / 16 + offsets[index][0]);
            this.spawnPoints[index][1] = (byte) (this.stats[1] / 16 + offsets[index][1]);
        }
    }

    final int getRange(int mode) {
        // Below mode 2 it returns pixel y. Otherwise it returns a key from tile y*100 + 100 - tile
        // x, so tile (5, 3) gives 395.
        return mode < 2 ? this.stats[1] : this.state[1] * 100 + 100 - this.state[0];
    }

    final void setAction(int direction, int subDirection, int actionType, boolean useSubDirection) {
        // setAction stores direction, action and sub-direction first. The switch below reads
        // state[10], and update calls back with state[9] and state[11] to resume.
        this.state[9] = (byte) direction;
        this.state[10] = (byte) actionType;
        this.state[11] = (byte) subDirection;
        if (direction < 4) {
            if (direction == 1) {
                this.facingIndex = 1;
            } else if (direction == 3) {
                this.facingIndex = 0;
            }
        } else {
            if (direction == 4 || direction == 5) {
                this.facingIndex = 1;
            }
            if (direction == 6 || direction == 7) {
                this.facingIndex = 0;
            }
        }
        int facing = this.facingIndex;
        // Only the 76-byte layout has slot 41, the side of the last hit. Each new action forgets
        // it.
        if (this.state.length > 14) {
            this.state[41] = (byte) -1;
            this.extended = false;
        }
        // Back to the default scale until update reloads it from the new row's frame data.
        this.tickScale = (byte) 1;
        if (this.frames == null) {
            // A unit without frames stays hidden (row -1) whatever action it is given.
            this.state[7] = (byte) -1;
        } else {
            switch (this.state[10]) {
                case 0: 
                case 7: {
                    // Idle (0) and action 7 reset the combo step. With useSubDirection set, the
                    // caller's sub-direction is used as the row directly.
                    this.state[12] = (byte) 0;
                    this.state[6] = (byte) 0;
                    if (!useSubDirection) {
                        this.state[7] = (byte) facing;
                        break;
                    }
                    this.state[7] = (byte) subDirection;
                    break;
                }
                case 1: {
                    this.state[6] = (byte) 0;
                    // state[10] is 1 here, so the walking row is facing + 2, the same row update
                    // sets while walking.
                    this.state[7] = (byte) (facing + this.state[10] * 2);
                    break;
                }
                case 2: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 95);
                    break;
                }
                case 3: {
                    this.state[6] = (byte) 0;
                    // Combo rows for the state[13] == 1 unit are facing + 10 + 2*step, so facing 1
                    // at step 2 gives row 15. setAction also sets game.player.moveFlag, and update
                    // only chains the next step once that flag is cleared. Other units use facing
                    // + 12 + 2*step.
                    if (this.state[13] == 1) {
                        game.player.moveFlag = true;
                        this.state[7] = (byte) (facing + 10 + this.state[12] * 2);
                        // Steps 0..2 have their own sound per class and step 3 or higher shares
                        // one. heroClass 2 plays no sound here and records the step in spellSlot.
                        if (game.heroClass == 0) {
                            if (this.state[12] == 0) {
                                game.screen.playSfx(21);
                                break;
                            }
                            if (this.state[12] == 1) {
                                game.screen.playSfx(22);
                                break;
                            }
                            if (this.state[12] == 2) {
                                game.screen.playSfx(23);
                                break;
                            }
                            game.screen.playSfx(24);
                            break;
                        }
                        if (game.heroClass == 1) {
                            if (this.state[12] == 0) {
                                game.screen.playSfx(25);
                                break;
                            }
                            if (this.state[12] == 1) {
                                game.screen.playSfx(26);
                                break;
                            }
                            if (this.state[12] == 2) {
                                game.screen.playSfx(27);
                                break;
                            }
                            game.screen.playSfx(28);
                            break;
                        }
                        if (game.heroClass != 2) break;
                        if (this.state[12] == 0) {
                            this.spellSlot = 0;
                            break;
                        }
                        if (this.state[12] == 1) {
                            this.spellSlot = 1;
                            break;
                        }
                        if (this.state[12] == 2) {
                            this.spellSlot = 2;
                            break;
                        }
                        this.spellSlot = 3;
                        break;
                    }
                    this.state[7] = (byte) (facing + 12 + this.state[12] * 2);
                    break;
                }
                case 5: {
                    this.state[6] = (byte) 0;
                    if (this.state[13] == 1) {
                        // The death row is facing + 8 for the state[13] == 1 unit and facing + 10
                        // for others.
                        this.state[7] = (byte) (facing + 8);
                        break;
                    }
                    this.state[7] = (byte) (facing + 10);
                    break;
                }
                case 6: {
                    this.state[6] = (byte) 0;
                    if (this.state[13] == 1) {
                        this.state[7] = (byte) (facing + 59);
                        break;
                    }
                    this.state[7] = (byte) (facing + 20);
                    break;
                }
                case 8: {
                    this.state[6] = (byte) 0;
                    // Hit styles 5 and 6 use row facing + 6 and mark sprinting, style 4 uses
                    // facing + 8 and marks lunging, and other styles use facing + 4. sprinting and
                    // lunging make later hits skip the reaction until action 8 ends.
                    if (this.attackStyle >= 5 && this.attackStyle < 7) {
                        this.state[7] = (byte) (facing + 6);
                        this.sprinting = true;
                        break;
                    }
                    if (this.attackStyle == 4) {
                        this.state[7] = (byte) (facing + 8);
                        this.lunging = true;
                        break;
                    }
                    this.state[7] = (byte) (facing + 4);
                    break;
                }
                case 9: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 12);
                    break;
                }
                case 11: {
                    // Actions 11 and 12 keep the current frame index, so the stance continues from
                    // where it was.
                    this.state[7] = (byte) (facing + this.stanceOffset);
                    break;
                }
                case 12: {
                    this.state[7] = (byte) (facing + this.stanceOffset);
                    break;
                }
                case 13: {
                    this.state[6] = (byte) 0;
                    // Script-driven actions take the row from state[61]: as is when state[62] is
                    // 1, added to facing when state[62] is 4. Other state[62] values keep the
                    // previous row.
                    if (this.state[62] == 1) {
                        this.state[7] = this.state[61];
                        break;
                    }
                    if (this.state[62] != 4) break;
                    this.state[7] = (byte) (facing + this.state[61]);
                    break;
                }
                case 14: {
                    this.state[6] = (byte) 0;
                    // Skill actions 14..20, 21..27 and 28..34 share rows 18, 20, 22, 24, 26 +
                    // 2*heroClass, 32 + 2*heroClass and 38, plus facing. For heroClass 2 at facing
                    // 0, actions 19, 26 and 33 all use row 36.
                    this.state[7] = (byte) (facing + 18);
                    break;
                }
                case 15: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 20);
                    break;
                }
                case 16: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 22);
                    break;
                }
                case 17: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 24);
                    break;
                }
                case 18: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 26 + game.heroClass * 2);
                    break;
                }
                case 19: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 32 + game.heroClass * 2);
                    break;
                }
                case 20: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 38);
                    break;
                }
                case 21: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 18);
                    break;
                }
                case 22: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 20);
                    break;
                }
                case 23: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 22);
                    break;
                }
                case 24: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 24);
                    break;
                }
                case 25: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 26 + game.heroClass * 2);
                    break;
                }
                case 26: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 32 + game.heroClass * 2);
                    break;
                }
                case 27: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 38);
                    break;
                }
                case 28: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 18);
                    break;
                }
                case 29: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 20);
                    break;
                }
                case 30: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 22);
                    break;
                }
                case 31: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 24);
                    break;
                }
                case 32: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 26 + game.heroClass * 2);
                    break;
                }
                case 33: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 32 + game.heroClass * 2);
                    break;
                }
                case 34: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) (facing + 38);
                    break;
                }
                case 35: 
                case 75: 
                case 76: 
                case 77: 
                case 79: 
                case 81: 
                case 82: 
                case 91: {
                    this.state[6] = (byte) 0;
                    if (this.state[62] == 1) {
                        this.state[7] = this.state[61];
                        break;
                    }
                    if (this.state[62] != 4) break;
                    this.state[7] = (byte) (facing + this.state[61]);
                    break;
                }
                case 71: 
                case 72: 
                case 73: 
                case 74: {
                    this.state[6] = (byte) 0;
                    // Actions 71..74, 78, 80 and 92 use fixed rows without the facing offset.
                    this.state[7] = (byte) 8;
                    break;
                }
                case 78: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) 38;
                    break;
                }
                case 80: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) 26;
                    break;
                }
                case 92: {
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) 22;
                    break;
                }
                default: {
                    // Unknown action codes fall back to the facing row and reset the combo step.
                    this.state[12] = (byte) 0;
                    this.state[6] = (byte) 0;
                    this.state[7] = (byte) facing;
                }
            }
        }
    }

    final void updateStats(int level, int unitId, boolean levelUp) {
        // Units without frames and move class 50 units get no stats.
        if (this.frames == null || (this.action >> 4 & 0x3f) == 50) {
            return;
        }
        this.stats[25] = (short) level;
        // Level-up path: at or above 99 the level is clamped to 99 and no bonus is given.
        // Otherwise the per-class levelUpBonus row raises the maximum hit points and the [6] pool,
        // refills both, and adds attributes to game.player's stats and baseAttributes. The table
        // data is not reloaded.
        if (levelUp) {
            if (this.stats[25] > 99) {
                this.stats[25] = 99;
            } else {
                game.checkAchievement(10);
                game.checkAchievement(11);
                game.checkAchievement(12);
                game.checkAchievement(13);
                game.checkAchievement(14);
                game.checkAchievement(15);
                this.hitPoints[1] += game.levelUpBonus[game.heroClass][4];
                this.stats[6] += game.levelUpBonus[game.heroClass][5];
                this.hitPoints[0] = this.hitPoints[1];
                this.stats[4] = this.stats[6];
                game.player.stats[7] += game.levelUpBonus[game.heroClass][0];
                game.player.stats[8] += game.levelUpBonus[game.heroClass][1];
                game.player.stats[9] += game.levelUpBonus[game.heroClass][2];
                game.player.stats[24] += game.levelUpBonus[game.heroClass][3];
                game.player.baseAttributes[0] += game.levelUpBonus[game.heroClass][0];
                game.player.baseAttributes[1] += game.levelUpBonus[game.heroClass][1];
                game.player.baseAttributes[2] += game.levelUpBonus[game.heroClass][2];
                game.player.baseAttributes[3] += game.levelUpBonus[game.heroClass][3];
            }
            return;
        }
        // A level of zero or less is taken from the player's level plus game.random(5) - 1, then
        // clamped to 1..99.
        if (this.stats[25] <= 0) {
            this.stats[25] = game.player.stats[25];
            this.stats[25] += game.random(5) - 1;
            if (this.stats[25] <= 0) {
                this.stats[25] = 1;
            } else if (this.stats[25] > 99) {
                this.stats[25] = 99;
            }
        }
        this.cardId = (short) unitId;
        // state[75] (frame delay) and state[22] (move step) are working copies. state[31] and
        // state[32] keep the table values so that status effects can halve the copies and restore
        // them.
        this.state[74] = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 11, null);
        this.state[75] = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 12, null);
        this.state[31] = this.state[75];
        this.state[22] = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 13, null);
        this.state[32] = this.state[22];
        this.state[30] = (byte) 0;
        if (this.state[13] == 1) {
            // Equipment ids are stored as bytes, so negative values are moved back by 256: -56
            // becomes item 200.
            for (int i = 0; i < 8; ++i) {
                this.stats[i + 15] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, i + 14, null);
                if (this.stats[i + 15] < 0) {
                    this.stats[i + 15] += 256;
                }
            }
        } else {
            // Other units get a drop table. Entry i uses columns 14 + 3i, 15 + 3i and 16 + 3i for
            // type, id and chance, so entry 2 reads columns 20..22. The values go to state[50+i],
            // stats[16+i] and state[15+i].
            this.state[49] = (byte) 5;
            this.state[14] = (byte) 50;
            this.stats[15] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 3, null);
            this.state[54] = (byte) 0;
            this.state[19] = (byte) 50;
            this.stats[20] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 30, null);
            for (int i = 0; i < 4; ++i) {
                byte dropType = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, i * 3 + 14, null);
                short dropId = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, i * 3 + 15, null);
                if (dropId < 0) {
                    dropId = (short) (dropId + 256);
                }
                byte dropChance = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, i * 3 + 16, null);
                this.state[i + 50] = dropType;
                this.state[i + 15] = dropChance;
                this.stats[i + 16] = dropId;
            }
            // At level 4, player skill 40 fills the fifth drop slot with a copy of one of the four
            // entries, chosen at random.
            if (game.player.skills[40][1] == 4) {
                int pick = game.random(4);
                byte dropType = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, pick * 3 + 14, null);
                short dropId = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, pick * 3 + 15, null);
                if (dropId < 0) {
                    dropId = (short) (dropId + 256);
                }
                byte dropChance = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, pick * 3 + 16, null);
                this.state[54] = dropType;
                this.state[19] = dropChance;
                this.stats[20] = dropId;
            }
        }
        // four decimal digits packed into one value
        short digits = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 1, null);
        // Splits a four-digit value into state[23..26]: 1203 gives 1, 2, 0, 3. state[25] and
        // state[26] are the kind and knockback flags that strikeTargets tests.
        int divisor = 1000;
        for (int i = 0; i < 4; ++i) {
            this.state[i + 23] = (byte) (digits / divisor);
            digits -= this.state[i + 23] * divisor;
            divisor /= 10;
        }
        this.state[39] = this.state[24];
        String[] text = new String[]{""};
        GameScreen.getOptionValue(game.screen.dataSet5, unitId, 28, text);
        // Column 28 holds five '%'-separated lists of '/'-separated numbers: box ids, then four
        // per-unit values. Each id's dataSet7 entry holds 14 more '%'-separated numbers. A list
        // shorter than the id list, or text that is not a number, throws while parsing.
        if (!text[0].equals("")) {
            text = GameScreen.splitLines(text[0], '%');
            String[] boxIds = GameScreen.splitLines(text[0], '/');
            String[] values1 = GameScreen.splitLines(text[1], '/');
            String[] values2 = GameScreen.splitLines(text[2], '/');
            String[] values3 = GameScreen.splitLines(text[3], '/');
            String[] values4 = GameScreen.splitLines(text[4], '/');
            String[] boxFields = new String[]{""};
            this.hitBoxes = new byte[boxIds.length][18];
            for (int i = 0; i < boxIds.length; ++i) {
                GameScreen.getOptionValue(game.screen.dataSet7, Integer.parseInt(boxIds[i]), 0, boxFields);
                boxFields = GameScreen.splitLines(boxFields[0], '%');
                // Row layout: [0] the first dataSet7 field, [1..4] the per-unit values, [5..17]
                // the other thirteen dataSet7 fields.
                this.hitBoxes[i][0] = (byte) Integer.parseInt(boxFields[0]);
                this.hitBoxes[i][1] = (byte) Integer.parseInt(values1[i]);
                this.hitBoxes[i][2] = (byte) Integer.parseInt(values2[i]);
                this.hitBoxes[i][3] = (byte) Integer.parseInt(values3[i]);
                this.hitBoxes[i][4] = (byte) Integer.parseInt(values4[i]);
                this.hitBoxes[i][5] = (byte) Integer.parseInt(boxFields[1]);
                this.hitBoxes[i][6] = (byte) Integer.parseInt(boxFields[2]);
                this.hitBoxes[i][7] = (byte) Integer.parseInt(boxFields[3]);
                this.hitBoxes[i][8] = (byte) Integer.parseInt(boxFields[4]);
                this.hitBoxes[i][9] = (byte) Integer.parseInt(boxFields[5]);
                this.hitBoxes[i][10] = (byte) Integer.parseInt(boxFields[6]);
                this.hitBoxes[i][11] = (byte) Integer.parseInt(boxFields[7]);
                this.hitBoxes[i][12] = (byte) Integer.parseInt(boxFields[8]);
                this.hitBoxes[i][13] = (byte) Integer.parseInt(boxFields[9]);
                this.hitBoxes[i][14] = (byte) Integer.parseInt(boxFields[10]);
                this.hitBoxes[i][15] = (byte) Integer.parseInt(boxFields[11]);
                this.hitBoxes[i][16] = (byte) Integer.parseInt(boxFields[12]);
                this.hitBoxes[i][17] = (byte) Integer.parseInt(boxFields[13]);
            }
        }
        text[0] = "";
        GameScreen.getOptionValue(game.screen.dataSet5, unitId, 29, text);
        // Column 29 pairs skill ids with levels. An id outside 0..44 exceeds the skills array.
        if (!text[0].equals("")) {
            String[] parts = GameScreen.splitLines(text[0], '%');
            String[] skillIds = GameScreen.splitLines(parts[0], '/');
            String[] skillLevels = GameScreen.splitLines(parts[1], '/');
            for (int i = 0; i < skillIds.length; ++i) {
                byte skillId = (byte) Integer.parseInt(skillIds[i]);
                this.skills[skillId][0] = ItemHandler.defaultValue();
                this.skills[skillId][1] = (byte) Integer.parseInt(skillLevels[i]);
                this.skills[skillId][3] = (byte) GameScreen.getOptionValue(game.screen.dataSet4, skillId, 1, null);
                byte cost = (byte) GameScreen.getOptionValue(game.screen.dataSet4, skillId, 4, null);
                this.skills[skillId][2] = cost;
                this.skills[skillId][4] = cost;
            }
        }
        // Pass 0 sets the maximum hit points from column 2, and passes 1..4 set stats[6..9] from
        // columns 3..6. For the state[13] == 1 unit, passes 2..4 also seed
        // game.player.baseAttributes[0..2].
        for (int i = 0; i < 5; ++i) {
            if (i == 0) {
                this.hitPoints[1] = GameScreen.getOptionValue(game.screen.dataSet5, unitId, i + 2, null);
                continue;
            }
            this.stats[i + 5] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, i + 2, null);
            if (this.state[13] != 1 || i <= 1) continue;
            game.player.baseAttributes[i - 2] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, i + 2, null);
        }
        this.stats[24] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 7, null);
        if (this.state[13] == 1) {
            game.player.baseAttributes[3] = this.stats[24];
        }
        this.stats[10] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 8, null);
        this.stats[12] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 10, null);
        if (this.state[13] == 1) {
            // Rebuilds game.player's skillTable rows from the equipped ids, with dataSet0 rows
            // indexed as id - 1, and zeroes their working columns.
            for (int i = 0; i < game.player.skillTable.length; ++i) {
                game.player.skillTable[i][0] = game.player.stats[i + 15];
                game.player.skillTable[i][1] = (short) 0;
                game.player.skillTable[i][2] = (short) 1;
                game.player.skillTable[i][3] = (short) GameScreen.getOptionValue(game.screen.dataSet0, game.player.stats[i + 15] - 1, 1, null);
                game.player.skillTable[i][4] = (short) 0;
                game.player.skillTable[i][5] = (short) 0;
                game.player.skillTable[i][6] = (short) 0;
                game.player.skillTable[i][7] = (short) 0;
                game.player.skillTable[i][8] = (short) 0;
                game.player.skillTable[i][9] = (short) 0;
                game.player.skillTable[i][10] = (short) GameScreen.getOptionValue(game.screen.dataSet0, game.player.stats[i + 15] - 1, 14, null);
                game.player.skillTable[i][11] = (short) GameScreen.getOptionValue(game.screen.dataSet0, game.player.stats[i + 15] - 1, 22, null);
                game.player.skillTable[i][12] = (short) GameScreen.getOptionValue(game.screen.dataSet0, game.player.stats[i + 15] - 1, 23, null);
            }
            for (int i = 0; i < 8; ++i) {
                // Each set bit of the item's column-2 mask consumes the next value from column 3
                // on. Mask 33 (bits 0 and 5) reads column 3 into stats[5] and the maximum, and
                // column 4 into the player's stats[24] and ten times that into the player's
                // stats[6].
                if (this.stats[i + 15] == 0) continue;
                short statMask = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, 2, null);
                short bonus12 = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, 7, null);
                this.stats[12] = (short) (bonus12 + this.stats[12]);
                short bonus23 = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, 6, null);
                this.stats[23] = (short) (bonus23 + this.stats[23]);
                if (statMask > 0) {
                    byte valueIndex = 0;
                    for (int bit = 0; bit < 6; bit++) {
                        if ((statMask >> bit & 1) != 1) continue;
                        short value = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, valueIndex + 3, null);
                        if (bit == 5) {
                            game.player.stats[24] += value;
                            game.player.stats[6] = (short) (value * 10 + game.player.stats[6]);
                        } else {
                            this.stats[bit + 5] += value;
                            if (bit == 0) {
                                this.hitPoints[1] += value;
                            }
                            // Bit 4 adds its value to stats[9] and ten times the value to the
                            // maximum hit points.
                            if (bit == 4) {
                                this.hitPoints[1] = value * 10 + this.hitPoints[1];
                            }
                        }
                        valueIndex++;
                    }
                }
                // Effect bits 0..7 take their values in order from column 9 and add them to
                // statBonuses[bit].
                short effectMask = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, 8, null);
                if (effectMask > 0) {
                    byte valueIndex = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((effectMask >> bit & 1) != 1) continue;
                        short value = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, valueIndex + 9, null);
                        this.statBonuses[bit] = (short) (value + this.statBonuses[bit]);
                        valueIndex++;
                    }
                }
            }
            // equipment set bonuses: remember up to four distinct sets
            byte setSlot1 = 0;
            byte setSlot2 = 0;
            byte setSlot3 = 0;
            byte setSlot4 = 0;
            for (int i = 0; i < 8; ++i) {
                byte setId = (byte) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, 17, null);
                byte piecesNeeded = (byte) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[i + 15] - 1, 16, null);
                if (setId <= 0 || setSlot4 == setId || setSlot3 == setId || setSlot2 == setId || setSlot1 == setId) continue;
                if (setSlot4 == 0) {
                    setSlot4 = setId;
                } else if (setSlot3 == 0) {
                    setSlot3 = setId;
                } else if (setSlot2 == 0) {
                    setSlot2 = setId;
                } else if (setSlot1 == 0) {
                    setSlot1 = setId;
                }
                byte piecesWorn = 0;
                for (int slot = 0; slot < 8; slot++) {
                    if (GameScreen.getOptionValue(game.screen.dataSet0, this.stats[slot + 15] - 1, 17, null) != setId) continue;
                    piecesWorn++;
                }
                // The piece count needed comes from the item in the current slot. When enough are
                // worn, the column-18 mask of every matching piece adds values from column 19 on.
                if (piecesWorn >= piecesNeeded) {
                    for (int slot = 0; slot < 8; slot++) {
                        if (GameScreen.getOptionValue(game.screen.dataSet0, this.stats[slot + 15] - 1, 17, null) != setId) continue;
                        short setMask = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[slot + 15] - 1, 18, null);
                        if (setMask <= 0) continue;
                        byte valueIndex = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if ((setMask >> bit & 1) != 1) continue;
                            short value = (short) GameScreen.getOptionValue(game.screen.dataSet0, this.stats[slot + 15] - 1, valueIndex + 19, null);
                            this.statBonuses[bit] = (short) (value + this.statBonuses[bit]);
                            valueIndex++;
                        }
                    }
                }
            }
        } else {
            this.stats[11] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 9, null);
        }
        // Experience on death and tier come last, then the unit starts at full hit points and a
        // full pool.
        this.stats[14] = (short) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 26, null);
        this.tier = (byte) GameScreen.getOptionValue(game.screen.dataSet5, unitId, 27, null);
        this.hitPoints[0] = this.hitPoints[1];
        this.stats[4] = this.stats[6];
    }

    final void setRoute(int x, int y, short[][] sprites, int action, int scriptId, int routeId) {
        // Current and start tiles both begin at (x, y); tileToPixel then writes the pixel position
        // into stats[0] and stats[1].
        this.state[0] = (byte) x;
        this.state[2] = (byte) x;
        this.state[1] = (byte) y;
        this.state[3] = (byte) y;
        if (this.state.length > 14) {
            // state[27] and state[28] are the scripted move target; -1 means none, which makes a
            // move class above 1 stop at once when walking.
            this.state[27] = (byte) -1;
            this.state[28] = (byte) -1;
            this.isMajor = true;
        } else {
            this.isMajor = false;
        }
        this.visible = false;
        game.tileToPixel(this.state[2], this.state[3], this.stats);
        this.state[8] = (byte) scriptId;
        // The unit stays hidden (row -1) until a setAction call picks a row.
        this.state[7] = (byte) -1;
        this.routeIndex = -1;
        if (sprites != null) {
            this.action = action;
            this.frames = sprites;
            this.routeIndex = routeId;
            // Loads the collision box from row 0, frame 0. This call also clears hitRects.
            this.loadFrameData(0, 0, 2);
            short[] bounds = new short[4];
            short[] firstFrames = this.frames[0];
            // computeBounds is given tile coordinates here. Only the difference between the edges
            // is kept, so the result is the sprite's size.
            game.screen.computeBounds(x, y, firstFrames[0], bounds);
            this.spriteWidth = (short) (bounds[2] - bounds[0]);
            this.spriteHeight = (short) (bounds[3] - bounds[1]);
        }
        // Cancels any pending resetState countdown.
        this.stats[2] = 0;
        this.animFinished = false;
        this.engaged = false;
        this.moved = false;
    }

    /**
     * Empty here. update calls it for the state[13] == 1 unit outside cutscenes, while statBonuses
     * 9 and 11 are both inactive.
     */
    void onRouteStep(int keyState, boolean frameAdvanced, int keyEvent) {
    }

    final void drawEffect(Graphics graphics) {
        if (this.fxPhase > 0) {
            int effect = 0;
            // Uses the first effect id whose bits 4..9 in mapIds equal 52, or index 0 if none
            // matches.
            for (int i = 0; i < game.effectIds[1].length; ++i) {
                short id = game.effectIds[1][i];
                if ((game.screen.mapIds[id] >> 4 & 0x3f) != 52) continue;
                effect = i;
                break;
            }
            game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[1][effect]][this.fxPhase - 1], game.view[6] + this.stats[0], this.stats[1] + game.view[7] - this.spriteHeight, this.fxIndex, -1, null);
            // Moves one frame per call, so the effect runs at the draw rate. The strip ends after
            // its last frame, which clears fxPhase, fxIndex and fxCount.
            ++this.fxIndex;
            if (this.fxIndex > game.screen.mapTiles[game.effectIds[1][effect]][this.fxPhase - 1].length - 1) {
                this.fxIndex = 0;
                this.fxPhase = 0;
                this.fxCount = 0;
            }
        }
    }

    final void draw(Graphics graphics, short[] clipBounds) {
        // The pet is drawn only while the player is mounted and ItemHandler.toggled is off. Hidden
        // units (row -1) are never drawn.
        if (this == game.pet && (!game.player.mounted || ItemHandler.toggled) || this.state[7] < 0) {
            return;
        }
        int drawX = this.stats[0] + game.view[6];
        int drawY = this.stats[1] + game.view[7];
        // The frame index is clamped because a longer shadow strip can carry state[6] past the
        // row's last frame.
        game.screen.drawSpriteAt(graphics, this.frames[this.state[7]], drawX, drawY, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clipBounds);
        if (this.state.length > 14) {
            int effect;
            if (this.state[25] == 2 && this.hitCooldown > 0) {
                // The bar is 141 pixels wide at full health; 300 of 1200 hit points gives 35. The
                // fill is drawn through a clip rectangle over the full bar sprite.
                int barWidth = this.hitPoints[0] * 141 / this.hitPoints[1];
                short[] barClip = new short[]{(short) (drawX - 70), (short) (drawY - this.spriteHeight), (short) (barWidth + drawX - 70), (short) (drawY - this.spriteHeight + 7)};
                game.screen.drawVectorSprite(graphics, GameScreen.itemSet, drawX - 70, drawY - this.spriteHeight, 1, 33, null);
                game.screen.drawVectorSprite(graphics, GameScreen.itemSet, drawX - 70, drawY - this.spriteHeight, 1, 34, barClip);
                graphics.setFont(GameScreen.font);
                GameScreen.drawTextColored(game.player.titleText, drawX - GameScreen.font.measureText(game.player.titleText) / 2, drawY - this.spriteHeight - game.screen.rowHeight, graphics, 0xffffff, 0, 20);
            }
            if (this.state[47] > 0) {
                // Plays strip 1 forward as state[47] counts down: the frame is the strip length
                // minus the counter.
                game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[0][1]][1], drawX, drawY, game.screen.mapTiles[game.effectIds[0][1]][1].length - this.state[47], -1, clipBounds);
            }
            if (this.statBonuses != null && this.statBonuses[9] > 0) {
                // Each status icon looks up its strip by the bits 4..9 code in mapIds (54, 60, 61,
                // 58), falling back to index 0, and animates on game.timers[0].
                effect = 0;
                for (int i = 0; i < game.effectIds[1].length; ++i) {
                    short id = game.effectIds[1][i];
                    if ((game.screen.mapIds[id] >> 4 & 0x3f) != 54) continue;
                    effect = i;
                    break;
                }
                game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[1][effect]][0], drawX, drawY - this.spriteHeight, game.timers[0], -1, clipBounds);
            }
            if (this.statBonuses != null && this.statBonuses[11] > 0) {
                effect = 0;
                for (int i = 0; i < game.effectIds[1].length; ++i) {
                    short id = game.effectIds[1][i];
                    if ((game.screen.mapIds[id] >> 4 & 0x3f) != 60) continue;
                    effect = i;
                    break;
                }
                game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[1][effect]][0], drawX, drawY, game.timers[0], -1, clipBounds);
            }
            if (this.statBonuses != null && this.statBonuses[13] > 0) {
                effect = 0;
                for (int i = 0; i < game.effectIds[1].length; ++i) {
                    short id = game.effectIds[1][i];
                    if ((game.screen.mapIds[id] >> 4 & 0x3f) != 61) continue;
                    effect = i;
                    break;
                }
                // In actions 11 and 12 the [13] icon is raised 50 pixels.
                if (this.state[10] == 11 || this.state[10] == 12) {
                    game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[1][effect]][0], drawX, drawY - 50, game.timers[0], -1, clipBounds);
                } else {
                    game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[1][effect]][0], drawX, drawY, game.timers[0], -1, clipBounds);
                }
            }
            if (this.statBonuses != null && this.statBonuses[10] > 0) {
                effect = 0;
                for (int i = 0; i < game.effectIds[1].length; ++i) {
                    short id = game.effectIds[1][i];
                    if ((game.screen.mapIds[id] >> 4 & 0x3f) != 58) continue;
                    effect = i;
                    break;
                }
                game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[1][effect]][0], drawX, drawY, game.timers[0], -1, clipBounds);
            }
            if (this.state[48] > 0) {
                // Evasion marker set by strikeTargets, played forward as state[48] counts down.
                game.screen.drawSpriteAt(graphics, game.screen.mapTiles[game.effectIds[0][1]][2], drawX, drawY, game.screen.mapTiles[game.effectIds[0][1]][2].length - this.state[48], -1, clipBounds);
            }
        }
    }

    final void load(DataInputStream dataInputStream) throws IOException {
        // The order must match save exactly. isMajor comes first so allocate can size state and
        // the other arrays before they are filled.
        this.isMajor = dataInputStream.readBoolean();
        this.allocate(this.isMajor);
        this.hitPoints = (int[]) GameScreen.readArray(dataInputStream, 0, 1);
        this.stats = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
        this.overlayFrames = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
        // Reads 14 or 76 bytes, depending on the size allocate gave state.
        dataInputStream.read(this.state);
        this.hitRects = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
        dataInputStream.read(this.boxBounds);
        this.spriteHeight = dataInputStream.readShort();
        this.spriteWidth = dataInputStream.readShort();
        this.routeIndex = dataInputStream.readInt();
        this.action = dataInputStream.readInt();
        if (this.state.length > 14) {
            this.cardId = dataInputStream.readShort();
            this.statBonuses = (short[]) GameScreen.readArray(dataInputStream, 0, 2);
            int skillCount = dataInputStream.readInt();
            // The skills array is rebuilt with the saved row count.
            this.skills = new byte[skillCount][6];
            for (int i = 0; i < skillCount; ++i) {
                dataInputStream.read(this.skills[i]);
            }
            byte boxCount = dataInputStream.readByte();
            // A count of 0 leaves hitBoxes as it was.
            if (boxCount != 0) {
                this.hitBoxes = new byte[boxCount][];
                for (int i = 0; i < boxCount; ++i) {
                    byte boxLength = dataInputStream.readByte();
                    this.hitBoxes[i] = new byte[boxLength];
                    dataInputStream.read(this.hitBoxes[i]);
                }
            }
            this.tier = dataInputStream.readByte();
            this.slowTimer = dataInputStream.readShort();
            this.stunTimer = dataInputStream.readShort();
            this.poisonTimer = dataInputStream.readShort();
            this.hasteTimer = dataInputStream.readShort();
            this.defenseTimer = dataInputStream.readShort();
            this.attackBuffTimer = dataInputStream.readShort();
            this.rangeBuffTimer = dataInputStream.readShort();
            this.healTimer = dataInputStream.readShort();
            this.auraTimer = dataInputStream.readShort();
        }
    }

    final void save(DataOutputStream dataOutputStream) throws IOException {
        // Frames, sprite data and most timers and flags are not written; only the fields listed
        // here survive a save and load.
        dataOutputStream.writeBoolean(this.isMajor);
        GameScreen.writeArray(dataOutputStream, this.hitPoints, 1);
        GameScreen.writeArray(dataOutputStream, this.stats, 2);
        GameScreen.writeArray(dataOutputStream, this.overlayFrames, 2);
        dataOutputStream.write(this.state);
        GameScreen.writeArray(dataOutputStream, this.hitRects, 2);
        dataOutputStream.write(this.boxBounds);
        dataOutputStream.writeShort(this.spriteHeight);
        dataOutputStream.writeShort(this.spriteWidth);
        dataOutputStream.writeInt(this.routeIndex);
        dataOutputStream.writeInt(this.action);
        if (this.state.length > 14) {
            dataOutputStream.writeShort(this.cardId);
            GameScreen.writeArray(dataOutputStream, this.statBonuses, 2);
            dataOutputStream.writeInt(this.skills.length);
            for (int i = 0; i < this.skills.length; ++i) {
                dataOutputStream.write(this.skills[i]);
            }
            // A null hitBoxes is written as count 0, which load reads back as no boxes. Lengths
            // are single bytes.
            if (this.hitBoxes == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(this.hitBoxes.length);
                for (int i = 0; i < this.hitBoxes.length; ++i) {
                    dataOutputStream.writeByte(this.hitBoxes[i].length);
                    dataOutputStream.write(this.hitBoxes[i]);
                }
            }
            dataOutputStream.writeByte(this.tier);
            dataOutputStream.writeShort(this.slowTimer);
            dataOutputStream.writeShort(this.stunTimer);
            dataOutputStream.writeShort(this.poisonTimer);
            dataOutputStream.writeShort(this.hasteTimer);
            dataOutputStream.writeShort(this.defenseTimer);
            dataOutputStream.writeShort(this.attackBuffTimer);
            dataOutputStream.writeShort(this.rangeBuffTimer);
            dataOutputStream.writeShort(this.healTimer);
            dataOutputStream.writeShort(this.auraTimer);
        }
    }

    final void allocate(boolean major) {
        // Major units get the full arrays. Minor units get only position, reset countdown and 14
        // state bytes; their hitPoints, skills, statBonuses and queues stay unset, so only code
        // behind a state.length > 14 check may use them.
        if (major) {
            this.hitPoints = new int[3];
            this.skills = new byte[45][6];
            this.stats = new short[26];
            this.state = new byte[76];
            this.effects = new Vector();
            this.damageLabels = new Vector();
            this.statBonuses = new short[14];
        } else {
            this.stats = new short[3];
            this.state = new byte[14];
        }
        this.state[7] = (byte) -1;
    }

    final void computeDirection(byte[] dirs, int targetX, int targetY) {
        // Scales the offset to the target by 10 before converting to tiles, so a target 3 pixels
        // away is treated as 30 and still gives a tile difference.
        targetX = (targetX - this.stats[0]) * 10 + this.stats[0];
        targetY = (targetY - this.stats[1]) * 10 + this.stats[1];
        short[] target = game.pixelToTile(targetX, targetY, true);
        int dx = target[0] - this.state[0];
        int dy = target[1] - this.state[1];
        // dirs[0] is the main direction (0 when y grows, 2 when it shrinks, 1 when x grows, 3 when
        // it shrinks), dirs[3] its opposite, dirs[1] and dirs[2] the minor axis and its opposite,
        // and dirs[4] the facing used. Equal offsets pick the x axis.
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[4] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[4] = 2;
                dirs[3] = 0;
            }
            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
                if (this.state[23] == 2) {
                    if (dirs[0] == 2) {
                        dirs[4] = 2;
                    }
                } else if (this.state[23] == 3 && dirs[0] == 2) {
                    dirs[4] = 2;
                }
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
                if (this.state[23] == 2) {
                    if (dirs[0] == 0 && dx < 0) {
                        dirs[4] = 0;
                    }
                } else if (this.state[23] == 3 && dirs[0] == 0) {
                    dirs[4] = 0;
                }
            }
        } else {
            if (dx > 0) {
                dirs[0] = 1;
                dirs[4] = 1;
                dirs[3] = 3;
            } else {
                dirs[0] = 3;
                dirs[4] = 3;
                dirs[3] = 1;
            }
            if (dy > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
            } else {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }
    }

    final boolean update(int keyState, int keyEvent) {
        // Per tick: animation timing, then status countdowns (except move class 50), then the
        // action's behaviour, then the route step and reset countdown. It returns true only when
        // walking or a stance hook stops the caller.
        int moveClass = this.action >> 4 & 0x3f;
        boolean animDone;
        boolean frameAdvanced;
        if (this.state[7] >= 0 && this.frames != null) {
            this.animTick++;
            this.animTick %= 126;
            // Only move class 50 keeps this delay; other units replace it with state[75] *
            // tickScale below.
            int frameDelay = this.action & 0xf;
            if (moveClass != 50) {
                // state[43] counts down the hit spark. For a crit (state[45] == 4), the first
                // decrement reaches strip length - 1, which shakes the camera for 3 ticks and
                // clears critFlash.
                if (this.state[43] > 0) {
                    this.state[43]--;
                    if (this.state[45] == 4 && this.state[43] == game.screen.mapTiles[game.effectIds[0][1]][0].length - 1) {
                        game.camera.shakeTime = 3;
                        game.camera.shakeFlags = 0;
                        game.critFlash = false;
                    }
                }
                if (this.state[47] > 0) {
                    this.state[47]--;
                }
                if (this.state[48] > 0) {
                    this.state[48]--;
                }
                if (this.hitCooldown > 0) {
                    this.hitCooldown--;
                    if (this.hitCooldown == 0 && this.state[25] == 3) {
                        game.player.marked = false;
                    }
                }
                // Drains the boss bar's trailing value by 5 toward the current value. This runs
                // once for every unit updated, so several units drain it faster.
                if (game.player.partyTimers[5] > game.player.partyTimers[1]) {
                    game.player.partyTimers[5] -= 5;
                    if (game.player.partyTimers[5] <= game.player.partyTimers[1]) {
                        game.player.partyTimers[5] = game.player.partyTimers[1];
                    }
                }
                // While statBonuses[13] is active, every 60 ticks of timers[0] take 2% of the
                // maximum: 20 of 1000. At zero the unit goes straight to the death action.
                if (game.timers[0] % 60 == 0 && this.statBonuses[13] > 0) {
                    this.hitPoints[0] -= this.hitPoints[1] * 2 / 100;
                    if (this.hitPoints[0] <= 0) {
                        this.hitPoints[0] = 0;
                        this.state[46] = (byte) 7;
                        BattleUnit.deathFlag = true;
                        this.setAction(this.state[9], this.state[11], 5, false);
                    }
                    if (this.state[25] == 3) {
                        game.player.partyTimers[1] = this.hitPoints[0];
                    }
                }
                if (game.timers[0] % 2 == 0) {
                    // Every other tick, statuses 8..13 count down. While [8] runs, the frame delay
                    // is half its base value; while [10] runs, the move step is half, for example
                    // 4 becomes 2. When either ends both are restored, and a [10] still active
                    // halves the step again on the next even tick.
                    for (int i = 0; i < 6; ++i) {
                        if (this.statBonuses[i + 8] > 0) {
                            if (i == 0) {
                                this.state[75] = (byte) (this.state[31] / 2);
                                this.state[22] = this.state[32];
                            } else if (i == 2) {
                                this.state[22] = (byte) (this.state[32] / 2);
                            }
                            this.statBonuses[i + 8]--;
                            if (this.statBonuses[i + 8] <= 0 && (i == 0 || i == 2)) {
                                this.state[75] = this.state[31];
                                this.state[22] = this.state[32];
                            }
                        }
                    }
                    if (this.slowTimer > 0) {
                        --this.slowTimer;
                        if (this.slowTimer <= 0) {
                            this.slowTimer = 0;
                        }
                    }
                    if (this.stunTimer > 0) {
                        --this.stunTimer;
                        if (this.stunTimer <= 0) {
                            this.stunTimer = 0;
                        }
                    }
                    if (this.poisonTimer > 0) {
                        --this.poisonTimer;
                        if (this.poisonTimer <= 0) {
                            this.poisonTimer = 0;
                        }
                    }
                    // Regen spends the pool in stats[4] at a cost from dataSet4 row 0, column 3,
                    // every 50 even ticks. It stops when regenTicks runs out or the pool cannot
                    // pay.
                    if (this.regenActive && this.regenRate > 0 && this.regenTicks > 0) {
                        --this.regenRate;
                        --this.regenTicks;
                        if (this.regenTicks <= 0) {
                            this.regenRate = 0;
                            this.regenTicks = 0;
                            this.regenActive = false;
                        }
                        if (this.regenRate <= 0 && this.regenTicks > 0) {
                            if (this.stats[4] >= GameScreen.getOptionValue(game.screen.dataSet4, 0, 3, null)) {
                                this.regenRate = 50;
                                this.stats[4] = (short) (this.stats[4] - GameScreen.getOptionValue(game.screen.dataSet4, 0, 3, null));
                            } else {
                                this.regenRate = 0;
                                this.regenTicks = 0;
                                this.regenActive = false;
                            }
                        }
                    }
                }
                if (this.damageLabels != null && this.damageLabels.size() != 0) {
                    // Removing a label moves the next one into index i, so that one is not counted
                    // down until the next tick.
                    for (int i = 0; i < this.damageLabels.size(); ++i) {
                        int[] label = (int[]) this.damageLabels.elementAt(i);
                        if (label[1] > 0) {
                            label[1]--;
                            if (label[1] <= 0) {
                                this.damageLabels.removeElementAt(i);
                            }
                        }
                    }
                }
                frameDelay = this.state[75] * this.tickScale;
            }
            // Delays 0 and 1 advance every tick; otherwise every delay ticks, because animTick
            // restarts at 0 on each advance.
            if (frameDelay < 2 || this.animTick % frameDelay == 0) {
                this.animTick = (byte) 0;
                int length = this.frames[this.state[7]].length;
                // A longer shadow strip extends the animation; those extra frames have no sprite
                // data.
                int frameCount = this.overlayFrames != null && length < this.overlayFrames.length ? this.overlayFrames.length : length;
                boolean looped;
                if (this.state[6] + 1 < frameCount) {
                    // The hit-stop hold: while charging, the frame index stays the same.
                    if (this.pauseTicks >= 0) {
                        this.pauseTicks--;
                        if (this.pauseTicks < 0) {
                            this.pauseTicks = 0;
                            this.charging = false;
                        }
                    }
                    if (!this.charging) {
                        this.state[6]++;
                    }
                    looped = false;
                } else if (!game.holdLastFrame) {
                    this.state[6] = (byte) 0;
                    looped = true;
                } else {
                    this.animFinished = true;
                    looped = false;
                }
                // Frames past the row's end carry no data, so the previous tick scale stays in
                // effect.
                if (this.state[6] < this.frames[this.state[7]].length) {
                    this.loadFrameData(this.state[7], this.state[6], 0);
                }
                game.dirtyFlags |= 1;
                animDone = looped;
                frameAdvanced = true;
            } else {
                animDone = false;
                frameAdvanced = false;
            }
        } else {
            animDone = false;
            frameAdvanced = false;
        }
        switch (this.state[10]) {
            case 0: {
                // state[4] counts down one per tick while idle. Script-driven units get an input
                // callback each time the idle loop ends.
                if (this.state[4] > 0) {
                    this.state[4]--;
                }
                if (animDone) {
                    if (moveClass > 1) {
                        this.fxManager.handleActorInput(this, 0, 0, moveClass);
                    }
                    this.animFinished = true;
                }
                break;
            }
            case 1: {
                if (this.frames == null) break;
                byte[] dirs = new byte[5];
                short[] target = new short[2];
                int blocked = 0;
                byte moveFlags;
                if (this.pendingMoves != null && this.pendingMoves.size() > 0) {
                    short[] nextMove = (short[]) this.pendingMoves.firstElement();
                    game.tileToPixel(nextMove[0], nextMove[1], target);
                    // The waypoint is reached when both axes are within the move step in
                    // state[22]. Otherwise the unit turns toward it and uses the turning stance
                    // row or the walk row; state[11] keeps the row mod 4.
                    if (Math.abs(this.stats[0] - target[0]) <= this.state[22] && Math.abs(this.stats[1] - target[1]) <= this.state[22]) {
                        this.pendingMoves.removeElement(nextMove);
                    } else {
                        this.computeDirection(dirs, target[0], target[1]);
                        this.state[9] = dirs[0];
                        if (this.turning) {
                            if (dirs[0] == 1) {
                                this.facingIndex = 1;
                            } else if (dirs[0] == 3) {
                                this.facingIndex = 0;
                            }
                            this.state[7] = (byte) (this.facingIndex + this.stanceOffset);
                        } else {
                            if (dirs[0] == 1) {
                                this.facingIndex = 1;
                            } else if (dirs[0] == 3) {
                                this.facingIndex = 0;
                            }
                            this.state[7] = (byte) (this.facingIndex + 2);
                        }
                        this.state[11] = (byte) (this.state[7] % 4);
                        ScriptRunner.trackStuckActor(this);
                    }
                    // Once the path is empty, move class 1 goes idle (or to stance 12 when
                    // turning), and moveFlags 1 tells the script that the unit arrived.
                    if (this.pendingMoves.size() == 0) {
                        if (moveClass == 1) {
                            if (this.turning) {
                                this.turning = false;
                                this.setAction(this.state[9], this.state[11], 12, false);
                            } else {
                                this.setAction(this.state[9] % 4, this.state[11], 0, false);
                            }
                        }
                        this.state[40] = (byte) 0;
                        moveFlags = 1;
                    } else {
                        moveFlags = 0;
                    }
                } else if (moveClass > 1) {
                    // With no target set, the unit goes idle, reports to its script and returns at
                    // once, which skips the route step and the reset countdown for this tick.
                    if (this.state[27] == -1 || this.state[28] == -1) {
                        this.setAction(this.state[9] % 4, this.state[11], 0, false);
                        this.fxManager.handleActorInput(this, 1, 1, moveClass);
                        game.dirtyFlags |= 2;
                        return false;
                    }
                    game.tileToPixel(this.state[27], this.state[28], target);
                    if (Math.abs(this.stats[0] - target[0]) > this.state[22] || Math.abs(this.stats[1] - target[1]) > this.state[22]) {
                        this.computeDirection(dirs, target[0], target[1]);
                        this.state[9] = dirs[0];
                        if (dirs[0] == 1) {
                            this.facingIndex = 1;
                        } else if (dirs[0] == 3) {
                            this.facingIndex = 0;
                        }
                        this.state[7] = (byte) (this.facingIndex + 2);
                        this.state[11] = (byte) (this.state[7] % 4);
                        ScriptRunner.trackStuckActor(this);
                        moveFlags = 0;
                    } else if (moveClass > 1) {
                        this.state[27] = (byte) -1;
                        this.state[28] = (byte) -1;
                        this.state[40] = (byte) 0;
                        moveFlags = 1;
                    } else {
                        moveFlags = 0;
                    }
                } else {
                    moveFlags = 0;
                }
                // One step of state[22] pixels in state[9]. The move happens only if findUnitAt
                // finds nothing in the way.
                short[] step = game.moveStep(this.stats[0], this.stats[1], this.state[22], this.state[9]);
                short nextX = step[0];
                short nextY = step[1];
                BattleUnit blocker = game.findUnitAt(nextX, nextY, this, null, 3);
                BattleUnit obstacle;
                if (blocker != null && blocker != this) {
                    int reported;
                    // For move class 1, an unsprited blocker stops the tick, and a blocker whose
                    // script has a type 4 trigger starts that script and opens menu 4. A sprited
                    // blocker without it simply blocks the step.
                    if (moveClass == 1) {
                        if (blocker.frames == null) {
                            return true;
                        }
                        if (blocker.hasAura(4)) {
                            ScriptRunner scriptRunner = new ScriptRunner(blocker.state[8], 4, game.scriptState(-1, blocker.state[8], 0, false), blocker);
                            game.pendingScripts.addElement(scriptRunner);
                            game.screen.openMenuId = 4;
                            game.stateValue(0, 19, true);
                            return true;
                        }
                        reported = 0;
                    } else if (blocker.frames != null) {
                        moveFlags |= 2;
                        reported = 1;
                        this.fxManager.handleActorInput(this, 1, moveFlags, moveClass);
                    } else {
                        reported = 0;
                    }
                    blocked = reported;
                    obstacle = blocker.frames == null ? null : blocker;
                } else if (blocker != null) {
                    if (moveClass > 1) {
                        moveFlags |= 2;
                        blocked = 1;
                        this.fxManager.handleActorInput(this, 1, moveFlags, moveClass);
                    } else if (game.player.lastEvent >= 0) {
                        this.stepTo(this.state[22] / 2, game.player.lastEvent);
                        game.player.lastEvent = -1;
                    }
                    obstacle = blocker;
                } else {
                    obstacle = blocker;
                }
                // Position and tile change only when nothing blocked the step.
                if (obstacle == null) {
                    this.stats[0] = nextX;
                    this.stats[1] = nextY;
                    short[] tile = game.pixelToTile(this.stats[0], this.stats[1], true);
                    this.state[0] = (byte) tile[0];
                    this.state[1] = (byte) tile[1];
                    game.dirtyFlags |= 2;
                }
                if (moveClass > 1) {
                    if (this.engaged && game.cameraFollow) {
                        game.camera.followUnit(this);
                    }
                    // Script-driven units report progress on every even frame index while not
                    // blocked.
                    if (this.state[6] % 2 == 0 && blocked == 0) {
                        this.fxManager.handleActorInput(this, 1, moveFlags, moveClass);
                    }
                }
                break;
            }
            case 2: {
                frameAdvanced = false;
                if (animDone) {
                    // When the teleport animation ends, the teleport is finished and the linked
                    // unit is hidden.
                    game.player.endTeleport();
                    game.player.linkedUnit.state[7] = -1;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 3: {
                frameAdvanced = false;
                // Hit frames use rectangles from frame data when present, otherwise a rectangle
                // from the frame's tile points. The timing check lets each frame strike once, on
                // its advance tick.
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if ((delay < 2 || this.animTick % delay == 0) && !this.charging) {
                                // heroClass 1, and heroClass 0 on combo rows 16..17, move 8 pixels
                                // forward before each rectangle strikes.
                                if (moveClass == 1 && (game.heroClass == 1 || game.heroClass == 0 && this.state[7] >= 16 && this.state[7] <= 17)) {
                                    this.stepTo(8, this.facingIndex == 1 ? 1 : 3);
                                }
                                this.strikeTargets(rect, 3);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            if (moveClass == 1 && (game.heroClass == 1 || game.heroClass == 0 && this.state[7] >= 16 && this.state[7] <= 17)) {
                                this.stepTo(8, this.facingIndex == 1 ? 1 : 3);
                            }
                            this.strikeTargets(rect, 3);
                        }
                    }
                }
                if (animDone) {
                    if (moveClass > 1) {
                        this.fxManager.handleActorInput(this, 3, 0, moveClass);
                    } else if (this.state[12] != 0 && !game.player.moveFlag) {
                        this.setAction(this.state[9], this.state[11], 3, false);
                    } else {
                        this.setAction(this.state[9], this.state[11], 0, false);
                    }
                    this.animFinished = true;
                }
                break;
            }
            case 4: {
                if (animDone && moveClass > 1) {
                    this.fxManager.handleActorInput(this, 4, 0, moveClass);
                }
                break;
            }
            case 5: {
                frameAdvanced = false;
                if (animDone) {
                    // The state[13] == 1 unit is parked on frame 4 after death. Other units get
                    // their drop handling, experience from stats[14], a kill count and achievement
                    // checks, except in cutscenes.
                    if (this.state[13] == 1) {
                        this.state[6] = (byte) 4;
                    }
                    BattleUnit.deathFlag = false;
                    this.statBonuses[9] = 0;
                    this.statBonuses[11] = 0;
                    this.statBonuses[13] = 0;
                    this.hitCooldown = 0;
                    if (this.state[25] == 3) {
                        game.player.marked = false;
                    }
                    this.onDeath();
                    if (this.state[13] != 1 && !game.inCutscene) {
                        this.spellCaster.applyBuffs(this);
                        short exp = this.stats[14];
                        game.player.addExp(exp, false);
                        game.killCount++;
                        game.checkAchievement(0);
                        game.checkAchievement(1);
                        game.checkAchievement(2);
                        game.checkAchievement(3);
                        game.checkAchievement(4);
                    }
                    this.animFinished = true;
                }
                break;
            }
            case 6: {
                // Frame 2 launches the chosen skill's effect. Afterwards, a positive state[42]
                // continues in action 9 until it runs out.
                if (this.state[6] == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
                    }
                }
                if (animDone) {
                    if (this.state[42] > 0) {
                        this.setAction(this.state[9], this.state[11], 9, false);
                    } else {
                        this.setAction(this.state[9], this.state[11], 0, false);
                    }
                }
                frameAdvanced = false;
                break;
            }
            case 7: {
                if (this.state[4] > 0) {
                    this.state[4]--;
                }
                if (animDone && moveClass > 1) {
                    this.fxManager.handleActorInput(this, 7, 0, moveClass);
                }
                break;
            }
            case 8: {
                frameAdvanced = false;
                if (this.state[6] != 0) {
                    int delay = this.state[75] * this.tickScale;
                    if ((delay < 2 || this.animTick % delay == 0) && this.attackStyle > 0) {
                        // knockback distance depends on the hit style
                        switch (this.attackStyle) {
                            case 1: {
                                for (int k = 0; k <= 0; ++k) {
                                    this.stepTo(16, this.attackDir);
                                }
                                this.attackStyle = (byte) 0;
                                break;
                            }
                            case 2: {
                                for (int k = 0; k < 2; ++k) {
                                    this.stepTo(16, this.attackDir);
                                }
                                this.attackStyle = (byte) 0;
                                break;
                            }
                            case 3: {
                                for (int k = 0; k < 4; ++k) {
                                    this.stepTo(16, this.attackDir);
                                }
                                this.attackStyle = (byte) 0;
                                break;
                            }
                            case 5: {
                                this.stepTo(16, this.attackDir);
                                if (this.state[6] == 8) {
                                    this.attackStyle = (byte) 0;
                                }
                                break;
                            }
                            case 6: {
                                this.stepTo(32, this.attackDir);
                                if (this.state[6] == 8) {
                                    this.attackStyle = (byte) 0;
                                }
                                break;
                            }
                            case 7: {
                                for (int k = 0; k <= 0; ++k) {
                                    this.stepTo(8, this.attackDir);
                                }
                                this.attackStyle = (byte) 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Death is checked every tick of the reaction, so a lethal hit changes to action 5
                // without waiting for the reaction to end.
                if (this.hitPoints[0] <= 0) {
                    this.hitPoints[0] = 0;
                    this.state[46] = (byte) 7;
                    BattleUnit.deathFlag = true;
                    this.setAction(this.state[9], this.state[11], 5, false);
                }
                if (animDone) {
                    this.attackStyle = (byte) 0;
                    this.sprinting = false;
                    this.lunging = false;
                    if (this.hitPoints[0] <= 0) {
                        this.hitPoints[0] = 0;
                        this.state[46] = (byte) 7;
                        BattleUnit.deathFlag = true;
                        this.setAction(this.state[9], this.state[11], 5, false);
                    } else if (this.statBonuses[9] <= 0) {
                        if (this.pendingMoves != null && this.pendingMoves.size() > 0) {
                            this.setAction(this.state[9], this.state[11], 1, false);
                        } else {
                            this.setAction(this.state[9], this.state[11], 0, false);
                        }
                        if (moveClass > 1) {
                            this.fxManager.handleActorInput(this, 8, 0, moveClass);
                        }
                    } else {
                        this.setAction(this.state[9], this.state[11], 0, false);
                    }
                    this.animFinished = true;
                }
                break;
            }
            case 9: {
                frameAdvanced = false;
                if (animDone && this.state[42] <= 0) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 11: {
                frameAdvanced = false;
                // isBlocked is a hook that returns false here; a true result stops update for this
                // tick.
                if (this.isBlocked(moveClass)) {
                    return true;
                }
                break;
            }
            case 12: {
                frameAdvanced = false;
                break;
            }
            case 13: {
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        // This step sits outside the advance check, so it runs on every tick spent
                        // on a hitting frame, and loadFrameData rebuilds the rectangles each tick
                        // as well.
                        if (this.state[67] > 0) {
                            this.stepTo(this.state[67], this.facingIndex == 1 ? 1 : 3);
                        }
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 13);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 13);
                        }
                    }
                }
                if (animDone) {
                    // state[68] > 0 queues effect state[69] at the player's position when
                    // state[70] is 3, and at the unit's own position otherwise.
                    if (this.state[68] > 0) {
                        this.spellCaster.queueEffect(this.state[70] == 3 ? (int) game.player.stats[0] : (int) this.stats[0], this.state[70] == 3 ? (int) game.player.stats[1] : (int) this.stats[1], this.facingIndex == 1 ? 1 : 0, this.state[69], 39, this);
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 14: {
                // camera.flagged stays raised for the whole skill animation and is cleared when it
                // ends.
                game.camera.flagged = true;
                if (this.state[6] == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(34);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 29, 80, this);
                    }
                }
                if (this.onStrikeFrame()) {
                    if (this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        // The 16-pixel forward step is also outside the advance check, so it
                        // repeats on each tick of a hitting frame.
                        this.stepTo(16, this.facingIndex == 1 ? 1 : 3);
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 14);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 14);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 15: {
                frameAdvanced = false;
                if (this.state[6] == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(35);
                    }
                }
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 15);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 15);
                        }
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 16: {
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(38);
                    }
                }
                if (this.state[6] == 11) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(36);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], 0, 18, 21, this);
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 17: {
                frameAdvanced = false;
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(58);
                    }
                }
                if (this.state[6] == 7) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(37);
                    }
                }
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 17);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 17);
                        }
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 18: {
                frameAdvanced = false;
                game.camera.flagged = true;
                if (this.state[6] == 1 && game.heroClass == 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(59);
                    }
                }
                if (this.state[6] == 7 && game.heroClass == 0 || this.state[6] == 1 && game.heroClass > 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        if (game.heroClass == 0) {
                            game.screen.playSfx(39);
                        } else {
                            game.screen.playSfx(54);
                        }
                    }
                }
                if (this.onStrikeFrame()) {
                    if (this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 18);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 18);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    if (game.player.skills[24][1] > 0) {
                        // At the end of action 18, skill 24 grants 6 units of haste, 12 at level
                        // 4, counted as 25 ticks each (150 or 300).
                        int duration = game.player.skills[24][1] == 4 ? 6 : 0;
                        duration += 6;
                        this.hasteTimer = (short) (duration * 25);
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 19: {
                frameAdvanced = false;
                if (this.state[6] == 1 && game.heroClass == 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(40);
                    }
                }
                if (this.state[6] == 3 && game.heroClass == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(41);
                    }
                }
                if (this.state[6] == 3 && game.heroClass == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(42);
                    }
                }
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 19);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 19);
                        }
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 20: {
                frameAdvanced = false;
                game.camera.flagged = true;
                if (this.state[6] == 3) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(39);
                    }
                }
                if (this.state[6] == 16) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(34);
                    }
                }
                if (this.onStrikeFrame()) {
                    if (this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 20);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 20);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 21: {
                frameAdvanced = false;
                game.camera.flagged = true;
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(38);
                    }
                }
                if (this.state[6] == 14) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(49);
                    }
                }
                if (this.onStrikeFrame()) {
                    if (this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 21);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 21);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 22: {
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(58);
                    }
                }
                if (this.state[6] == 12) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(50);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 21, 14, this);
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 23: {
                frameAdvanced = false;
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(59);
                    }
                }
                if (this.state[6] == 9) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(46);
                    }
                }
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 23);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 23);
                        }
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 24: {
                frameAdvanced = false;
                if (this.state[6] == 3) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(46);
                    }
                }
                if (this.onStrikeFrame()) {
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 24);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 24);
                        }
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 25: {
                frameAdvanced = false;
                game.camera.flagged = true;
                if (this.state[6] == 4 && game.heroClass == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(37);
                    }
                }
                if (this.onStrikeFrame()) {
                    if (game.heroClass == 0 && this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 25);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 25);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    if (game.player.skills[30][1] > 0) {
                        int duration = game.player.skills[30][1] == 4 ? 6 : 0;
                        duration += 6;
                        this.defenseTimer = (short) (duration * 25);
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 26: {
                game.camera.flagged = true;
                if (this.state[6] == 1 && game.heroClass == 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(60);
                    }
                }
                if (this.state[6] == 9 && game.heroClass == 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(51);
                    }
                }
                if (this.state[6] == 1 && game.heroClass == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(52);
                    }
                }
                if (this.state[6] == 3 && game.heroClass == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(50);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 21, 14, this);
                    }
                }
                if (this.onStrikeFrame()) {
                    if (game.heroClass == 0 && this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 26);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 26);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 27: {
                frameAdvanced = false;
                game.camera.flagged = true;
                if (this.onStrikeFrame()) {
                    if (this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.screen.playSfx(61);
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 27);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 27);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 28: {
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(38);
                    }
                }
                if (this.state[6] == 8) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(33);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 12, 16, this);
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 29: {
                game.camera.flagged = true;
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(58);
                    }
                }
                if (this.state[6] == 9) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.camera.shakeFlags = 1;
                        game.camera.shakeTime = 10;
                        game.screen.playSfx(43);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 11, 17, this);
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 30: {
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(59);
                    }
                }
                game.camera.flagged = true;
                if (this.state[6] == 16) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.camera.shakeFlags = 1;
                        game.camera.shakeTime = 10;
                        game.screen.playSfx(44);
                        // Checks enemies within a tile distance of 15 that are not idle.
                        // lockTarget ends on the last one in list order, the effect is cast there,
                        // or on itself when none qualifies.
                        for (int i = 0; i < game.enemies.size(); ++i) {
                            BattleUnit enemy = (BattleUnit) game.enemies.elementAt(i);
                            if (Math.abs(Math.abs(this.state[0] - enemy.state[0]) + Math.abs(this.state[1] - enemy.state[1])) < 15 && !enemy.isIdle(true)) {
                                game.lockTarget = enemy;
                            }
                        }
                        if (game.lockTarget != null) {
                            this.spellCaster.queueEffect(game.lockTarget.stats[0], game.lockTarget.stats[1], 0, 17, 18, this);
                            game.lockTarget = null;
                        } else {
                            this.spellCaster.queueEffect(this.stats[0], this.stats[1], 0, 17, 18, this);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 31: {
                if (this.state[6] == 7) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(33);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 13, 19, this);
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 32: {
                frameAdvanced = false;
                if (game.heroClass == 2) {
                    game.camera.flagged = true;
                }
                if (this.state[6] == 4 && game.heroClass == 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(47);
                    }
                }
                if ((this.state[6] == 2 || this.state[6] == 6) && game.heroClass == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        if (this.state[6] == 2) {
                            game.screen.playSfx(55);
                        } else {
                            game.screen.playSfx(57);
                        }
                    }
                }
                if (this.state[6] == 5 && game.heroClass == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(37);
                    }
                }
                if (this.onStrikeFrame()) {
                    if (game.heroClass == 2 && this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 32);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 32);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    if (game.player.skills[37][1] > 0) {
                        // Skill 37 gives a fixed 250-tick attack buff; skill 38 below scales its
                        // buff by its value times 25.
                        this.attackBuffTimer = 250;
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 33: {
                frameAdvanced = false;
                if (this.state[6] == 4 && game.heroClass == 0) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(46);
                    }
                }
                if (this.state[6] == 3 && game.heroClass == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(47);
                    }
                }
                if (this.state[6] == 1 && game.heroClass == 2) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(48);
                    }
                }
                if (game.heroClass == 2) {
                    game.camera.flagged = true;
                }
                if (this.onStrikeFrame()) {
                    if (game.heroClass == 2 && this.state[6] == 1) {
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            game.camera.shakeFlags = 1;
                            game.camera.shakeTime = 10;
                        }
                    }
                    if ((this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        for (int r = 0; r < this.hitRects.length / 4; ++r) {
                            short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                            int delay = this.state[75] * this.tickScale;
                            if (delay < 2 || this.animTick % delay == 0) {
                                this.strikeTargets(rect, 33);
                            }
                        }
                    } else if (game.screen.hasTile315(this.frames[this.state[7]], this.state[6])) {
                        short[] rect = new short[4];
                        game.screen.computeTilePoints(this.stats[0], this.stats[1], this.frames[this.state[7]], this.state[6], rect);
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 33);
                        }
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 34: {
                game.camera.flagged = true;
                if (this.state[6] == 1) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.screen.playSfx(60);
                    }
                }
                if (this.state[6] == 12) {
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        game.camera.shakeFlags = 1;
                        game.camera.shakeTime = 10;
                        game.screen.playSfx(43);
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.facingIndex == 1 ? 1 : 0, 15, 20, this);
                    }
                }
                if (animDone) {
                    game.camera.flagged = false;
                    if (game.player.skills[38][1] > 0) {
                        this.rangeBuffTimer = (short) (GameState2.skillValue(38, this.skills[38][1], 1) * 25);
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 35: {
                frameAdvanced = false;
                if (animDone) {
                    // Heals 25% of the maximum, updates the boss bar copy, and adds a 300-tick
                    // slow.
                    this.hitPoints[0] += this.hitPoints[1] * 25 / 100;
                    if (this.hitPoints[0] > this.hitPoints[1]) {
                        this.hitPoints[0] = this.hitPoints[1];
                    }
                    game.player.partyTimers[1] = this.hitPoints[0];
                    if (game.player.partyTimers[5] < game.player.partyTimers[1]) {
                        game.player.partyTimers[5] = game.player.partyTimers[1];
                    }
                    this.slowTimer = 300;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 71: {
                if (animDone) {
                    this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.state[9], 12, 14, this);
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 72: {
                if (animDone) {
                    // At the end, effect 19 is queued on every non-idle enemy within tile distance
                    // 12; action 73 does the same with effect 20.
                    for (int i = 0; i < game.enemies.size(); ++i) {
                        BattleUnit enemy = (BattleUnit) game.enemies.elementAt(i);
                        int distance = Math.abs(Math.abs(this.state[0] - enemy.state[0]) + Math.abs(this.state[1] - enemy.state[1]));
                        if (this.state[10] != 11 && this.state[10] != 12 && distance < 12 && !enemy.isIdle(true)) {
                            this.spellCaster.queueEffect(enemy.stats[0], enemy.stats[1], 0, 19, 33, this);
                        }
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 73: {
                if (animDone) {
                    for (int i = 0; i < game.enemies.size(); ++i) {
                        BattleUnit enemy = (BattleUnit) game.enemies.elementAt(i);
                        int distance = Math.abs(Math.abs(this.state[0] - enemy.state[0]) + Math.abs(this.state[1] - enemy.state[1]));
                        if (this.state[10] != 11 && this.state[10] != 12 && distance < 12 && !enemy.isIdle(true)) {
                            this.spellCaster.queueEffect(enemy.stats[0], enemy.stats[1], 0, 20, 33, this);
                        }
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 74: {
                if (animDone) {
                    this.spellCaster.queueEffect(this.stats[0], this.stats[1], this.state[9], 16, 14, this);
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 75: {
                frameAdvanced = false;
                if (this.state[6] == 1) {
                    // Frame 1 picks new spawn tiles; the summon appears on the first of them when
                    // the animation ends.
                    int delay = this.state[75] * this.tickScale;
                    if (delay < 2 || this.animTick % delay == 0) {
                        this.randomizeSpawnPoints();
                    }
                }
                if (animDone) {
                    this.slowTimer = 300;
                    game.itemHandler.spawnSummon(this.spawnPoints[0][0], this.spawnPoints[0][1]);
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 76: {
                frameAdvanced = false;
                if (this.onStrikeFrame() && (this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    for (int r = 0; r < this.hitRects.length / 4; ++r) {
                        short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 76);
                        }
                    }
                }
                if (animDone) {
                    this.slowTimer = 200;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 77: {
                frameAdvanced = false;
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 78, false);
                }
                break;
            }
            case 78: {
                if (this.state[6] > 1) {
                    int delay = this.state[75] * this.tickScale;
                    if ((delay < 2 || this.animTick % delay == 0) && this.state[6] == 2) {
                        // Fires once per loop at frame 2, at a random offset from the player
                        // (game.random(120) - 60 per axis). The action repeats until six shots
                        // have been fired.
                        this.spellCaster.queueEffect(game.player.stats[0] + game.random(120) - 60, game.player.stats[1] + game.random(120) - 60, 0, 19, 33, this);
                        this.comboCount++;
                    }
                }
                if (animDone) {
                    if (this.comboCount >= 6) {
                        this.comboCount = (short) 0;
                        this.slowTimer = 400;
                        this.setAction(this.state[9], this.state[11], 0, false);
                    } else {
                        this.setAction(this.state[9], this.state[11], 78, false);
                    }
                }
                frameAdvanced = false;
                break;
            }
            case 79: {
                frameAdvanced = false;
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 80, false);
                }
                break;
            }
            case 80: {
                if (this.state[6] > 1) {
                    int delay = this.state[75] * this.tickScale;
                    if ((delay < 2 || this.animTick % delay == 0) && this.state[6] == 2) {
                        this.spellCaster.queueEffect(game.player.stats[0] + game.random(120) - 60, game.player.stats[1] + game.random(120) - 60, 0, 19, 33, this);
                        this.comboCount++;
                    }
                }
                if (animDone) {
                    if (this.comboCount >= 6) {
                        this.comboCount = (short) 0;
                        this.slowTimer = 200;
                        this.setAction(this.state[9], this.state[11], 0, false);
                    } else {
                        this.setAction(this.state[9], this.state[11], 80, false);
                    }
                }
                frameAdvanced = false;
                break;
            }
            case 81: {
                if (animDone) {
                    for (int k = 0; k < 3; ++k) {
                        this.spellCaster.queueEffect(this.stats[0], this.stats[1], 0, 18, k + 21, this);
                    }
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                frameAdvanced = false;
                break;
            }
            case 82: {
                frameAdvanced = false;
                if (this.onStrikeFrame() && (this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    for (int r = 0; r < this.hitRects.length / 4; ++r) {
                        short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 82);
                        }
                    }
                }
                if (animDone) {
                    this.slowTimer = 400;
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            case 91: {
                frameAdvanced = false;
                if (animDone) {
                    // Moves 20 pixels to a random side of the player and attacks from there with
                    // action 92. The tile in state[0..1] is not updated at this point.
                    switch (game.random(4)) {
                        case 0: {
                            this.stats[0] = (short) (game.player.stats[0] - 20);
                            this.stats[1] = game.player.stats[1];
                            break;
                        }
                        case 1: {
                            this.stats[0] = (short) (game.player.stats[0] + 20);
                            this.stats[1] = game.player.stats[1];
                            break;
                        }
                        case 2: {
                            this.stats[0] = game.player.stats[0];
                            this.stats[1] = (short) (game.player.stats[1] - 20);
                            break;
                        }
                        case 3: {
                            this.stats[0] = game.player.stats[0];
                            this.stats[1] = (short) (game.player.stats[1] + 20);
                            break;
                        }
                        default:
                            break;
                    }
                    this.setAction(this.state[9], this.state[11], 92, false);
                }
                break;
            }
            case 92: {
                frameAdvanced = false;
                if (this.onStrikeFrame() && (this.loadFrameData(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                    for (int r = 0; r < this.hitRects.length / 4; ++r) {
                        short[] rect = new short[]{(short) (this.hitRects[r * 4 + 0] + this.stats[0]), (short) (this.hitRects[r * 4 + 1] + this.stats[1]), (short) (this.hitRects[r * 4 + 2] + this.stats[0]), (short) (this.hitRects[r * 4 + 3] + this.stats[1])};
                        int delay = this.state[75] * this.tickScale;
                        if (delay < 2 || this.animTick % delay == 0) {
                            this.strikeTargets(rect, 92);
                        }
                    }
                }
                if (animDone) {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
                break;
            }
            default:
                break;
        }
        // Input and route handling for the state[13] == 1 unit are skipped in cutscenes and while
        // statuses 9 or 11 are active.
        if (this.state[13] == 1 && !game.inCutscene && this.statBonuses[9] <= 0 && this.statBonuses[11] <= 0) {
            this.onRouteStep(keyState, frameAdvanced, keyEvent);
        }
        // The stats[2] countdown ends in a full resetState.
        if (this.stats[2] > 0) {
            this.stats[2]--;
            if (this.stats[2] <= 0) {
                this.resetState();
            }
        }
        return false;
    }

    final boolean collidesWith(short[] rect) {
        int left = this.boxBounds[0];
        int top = this.boxBounds[1];
        int right = this.boxBounds[2];
        int bottom = this.boxBounds[3];
        // Unsprited units use a box of half the tile metrics plus 2 pixels; hidden or dying
        // sprited units cannot be hit.
        if (this.frames == null) {
            left = -((game.tileMetrics[10] >> 1) + 2);
            top = -((game.tileMetrics[11] >> 1) + 2);
            right = (game.tileMetrics[10] >> 1) + 2;
            bottom = (game.tileMetrics[11] >> 1) + 2;
        } else if (this.isIdle(false)) {
            return false;
        }
        // The box is placed around the point that pixelToTile returns for the unit's position and
        // tested against the attack rectangle.
        short[] origin = game.pixelToTile(this.stats[0], this.stats[1], false);
        return GameScreen.intersectRect(rect, new short[]{(short) (left + origin[0]), (short) (top + origin[1]), (short) (right + origin[0]), (short) (bottom + origin[1])});
    }

    void onDeath() {
        // A unit with a script id queues its trigger-2 script and opens menu 4. It then returns to
        // idle and is hidden.
        if (this.state[8] > 0) {
            ScriptRunner scriptRunner = new ScriptRunner(this.state[8], 2, game.scriptState(-1, this.state[8], 0, false), this, true);
            game.pendingScripts.addElement(scriptRunner);
            game.screen.openMenuId = 4;
            game.stateValue(0, 19, true);
        }
        this.setAction(this.state[9], this.state[11], 0, false);
        this.state[7] = (byte) -1;
    }

    final void stepTo(int distance, int direction) {
        short[] targets = game.moveStep(this.stats[0], this.stats[1], distance, direction);
        short newX = targets[0];
        short newY = targets[1];
        // All or nothing: the unit moves only when the destination is free, and its tile is then
        // recomputed from the new pixel position.
        if (game.findUnitAt(newX, newY, this, null, 3) == null) {
            this.stats[0] = newX;
            this.stats[1] = newY;
            short[] gridTarget = game.pixelToTile(this.stats[0], this.stats[1], true);
            this.state[0] = (byte) gridTarget[0];
            this.state[1] = (byte) gridTarget[1];
        }
    }

    public final void drawOverlay(Graphics g) {
        // Drawn only for the state[13] == 1 unit with regen active, at game.player's position.
        // Strip row 1 is used during stances 11 and 12, row 0 otherwise.
        if (!this.regenActive || this.state[13] != 1) return;
        int indicatorSprite = 0;
        for (int i = 0; i < game.effectIds[1].length; ++i) {
            short spriteKey = game.effectIds[1][i];
            if ((game.screen.mapIds[spriteKey] >> 4 & 0x3F) == 11) {
                indicatorSprite = i;
                break;
            }
        }
        int row = this.state[10] == 0 || this.state[10] == 1 ? 0 : (this.state[10] == 12 || this.state[10] == 11 ? 1 : 0);
        game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[1][indicatorSprite]][row], game.player.stats[0] + game.view[6], game.player.stats[1] + game.view[7], game.timers[0] / 2, -1, null);
    }

    final void drawDamage(Graphics g, short[] clipBounds) {
        if (this.state[7] < 0) {
            return;
        }
        int drawX = this.stats[0] + game.view[6];
        int drawY = this.stats[1] + game.view[7];
        if (this.state.length <= 14) {
            return;
        }
        // Plays the spark forward as state[43] counts down. state[45] 0 uses the random row in
        // column 0, 4 uses column 1 row 0, and 5 uses column 1 row 1.
        if (this.state[43] > 0 && this.state[25] != 4) {
            byte row;
            int col;
            if (this.state[45] == 0) {
                row = this.soundSlot;
                col = 0;
            } else if (this.state[45] == 4) {
                row = (byte) 0;
                col = 1;
            } else if (this.state[45] == 5) {
                row = (byte) 1;
                col = 1;
            } else {
                row = 0;
                col = 0;
            }
            game.screen.drawSpriteAt(g,
                    game.screen.mapTiles[game.effectIds[0][col]][row],
                    drawX, drawY - 5,
                    game.screen.mapTiles[game.effectIds[0][col]][row].length - this.state[43],
                    -1, clipBounds);
            // Before update first decrements the counter, a crit spark on anything but the player
            // shakes the camera for 10 ticks.
            if (col == 1 && this != game.player && this.state[43] == game.screen.mapTiles[game.effectIds[0][1]][0].length) {
                game.camera.shakeTime = 10;
            }
        }
        if (this.damageLabels == null) {
            return;
        }
        for (int i = 0; i < this.damageLabels.size(); ++i) {
            int[] dmgEntry = (int[]) this.damageLabels.elementAt(i);
            // Labels above 100% use the crit digit set. The frame is the lifetime minus the
            // remaining ticks, so digits play from frame 0.
            if (dmgEntry[2] > 100) {
                game.screen.drawStringSprites(g, game.screen.uiSet7, drawX, drawY - this.spriteHeight / 2,
                        ((short[]) game.screen.uiSet7.elementAt(1)).length - dmgEntry[1],
                        new StringBuilder(String.valueOf(dmgEntry[0])).toString(), clipBounds);
            } else {
                game.screen.drawStringSprites(g, game.screen.uiSet6, drawX, drawY - this.spriteHeight / 2,
                        ((short[]) game.screen.uiSet6.elementAt(1)).length - dmgEntry[1],
                        new StringBuilder(String.valueOf(dmgEntry[0])).toString(), clipBounds);
            }
        }
    }

    /**
     * Hook for actions 11 and 12; true makes update return true at once.
     */
    boolean isBlocked(int moveClass) {
        return false;
    }

    final boolean isIdle(boolean strict) {
        // Hidden units and units in the death action count as idle; strict mode also counts move
        // classes 45 and up.
        return this.state[7] < 0 || this.state[10] == 5 || strict && (this.action >> 4 & 0x3f) >= 45;
    }

    final boolean isVisibleIn(short[] bounds) {
        // Hidden sprited units are not visible. Unsprited units are checked by tile range with a
        // one-tile margin; sprited ones by the current frame's bounds.
        boolean result = this.state[7] >= 0 || this.frames == null;
        if (result) {
            if (this.frames == null) {
                result = this.state[0] >= game.view[2] - 1 && this.state[0] < game.view[4] + 1 &&
                        this.state[1] >= game.view[3] - 1 && this.state[1] < game.view[5] + 1;
            } else {
                short[] frameBounds = new short[4];
                int drawX = this.stats[0] + game.view[6];
                int drawY = this.stats[1] + game.view[7];
                short[] frame = this.frames[this.state[7]];
                int idx = Math.min(this.state[6], frame.length - 1);
                game.screen.computeBounds(drawX, drawY, frame[idx], frameBounds);
                result = GameScreen.intersectRect(bounds, frameBounds);
            }
        }
        // Any change in visibility sets dirty bit 2 so the draw list is rebuilt.
        if (this.visible != result) {
            game.dirtyFlags |= 2;
            this.visible = result;
        }
        return result;
    }

    final int getMoveClass() {
        int moveType = this.action >> 4 & 0x3f;
        // Move classes 2..44 map to 1 and all others to 0. strikeTargets only hits units whose
        // value differs, so a move class 1 attacker hits script-driven units and not the reverse
        // within a side.
        return moveType > 1 && moveType < 45 ? 1 : 0;
    }

    final void drawShadow(Graphics g, short[] clipBounds) {
        if (this.overlayFrames == null) {
            return;
        }
        // The shadow is placed half a tile below the sprite's top edge and shares the body's frame
        // index, clamped to its own length.
        game.screen.drawSpriteAt(g, this.overlayFrames,
                game.view[6] + this.stats[0],
                game.tileSize[1] / 2 + (this.stats[1] + game.view[7] - this.spriteHeight),
                Math.min(this.state[6], this.overlayFrames.length - 1),
                -1, clipBounds);
    }

    final boolean hasAura(int flagBit) {
        boolean found = false;
        // Only units with a script id are checked, and only if they have sprites with a move class
        // above 0, or no sprites at all.
        if (((this.action >> 4 & 0x3f) > 0 || this.frames == null) && this.state[8] > 0) {
            int[] script = game.scripts[this.state[8]];
            byte runner = game.scriptState(-1, this.state[8], 0, false);
            if (script != null && runner < 16) {
                for (int i = 0; i < script.length; ++i) {
                    // Top 4 bits of a script word are the trigger type and the next 4 the required
                    // runner state, where 0 matches any. Only types 1, 4 and 7 return true.
                    if ((script[i] >> 28 & 0xf) == flagBit) {
                        int flagValue = script[i] >> 24 & 0xf;
                        if ((flagValue == 0 || flagValue == runner) && (flagBit == 4 || flagBit == 7 || flagBit == 1)) {
                            return true;
                        }
                    }
                }
            }
        }
        return found;
    }

    final boolean tryUseItem() {
        boolean used = false;
        if (((this.action >> 4 & 0x3f) > 0 || this.frames == null) && this.state[8] > 0) {
            // Runs the trigger-1 script at once. If it stops before the end, the rest is queued
            // and menu 4 opens; the return value is the result of executeScript.
            ScriptRunner scriptRunner = new ScriptRunner(this.state[8], 1, game.scriptState(-1, this.state[8], 0, false), this);
            used = game.scriptRunner.executeScript(scriptRunner);
            if (game.scripts[this.state[8]] != null && scriptRunner.scriptPos != game.scripts[this.state[8]].length) {
                game.pendingScripts.addElement(scriptRunner);
                game.screen.openMenuId = 4;
                game.stateValue(0, 19, true);
            }
        }
        return used;
    }

    void resetState() {
        // Full hit points and pool, cleared queues and statuses 8..13, the base frame delay and
        // move step restored, then idle. It uses the major-only arrays, so it suits major units.
        this.hitPoints[0] = this.hitPoints[1];
        this.stats[4] = this.stats[6];
        this.engaged = false;
        this.pendingMoves.removeAllElements();
        this.effects.removeAllElements();
        this.damageLabels.removeAllElements();
        for (int i = 0; i < 6; ++i) {
            this.statBonuses[i + 8] = 0;
        }
        this.state[43] = 0;
        this.state[75] = this.state[31];
        this.state[22] = this.state[32];
        this.setAction(this.state[9], this.state[11], 0, false);
        game.dirtyFlags |= 2;
    }
}
