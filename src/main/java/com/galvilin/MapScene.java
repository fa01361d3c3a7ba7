/*
 * Runs the player's unit on the map: it turns touches, swipes, keys and HUD buttons into turns,
 * walks, attacks, skill casts and menu changes, draws the player's HUD, and keeps the player's
 * inventories, gold, souls, experience and rewards. onRouteStep maps input to one key code, the
 * key to a direction or an action, and finally to setAction poses and combo steps; isBlocked then
 * moves the player one step when the tile ahead is free. getMenuAction turns a touch point into
 * the same key codes onRouteStep switches on, so the two must agree on 49, 51, 55, -6, -7, 99, 100
 * and 101. giveReward, useItem and autoUseItem share the inventory rows built by initUnit, where
 * material v lives at row regionOffset + v. Death goes through onDeath to reviveInPlace,
 * retreatFromBattle or a purchase, and most state is shared through the static BattleUnit.game and
 * the GameScreen held in view.
 */
package com.galvilin;

import android.graphics.Point;

import app.graphics.Graphics;
import com.obvator.thor5.GameActivity;
import com.obvator.thor5.GameThread;

import java.util.Vector;

/**
 * Several methods read BattleUnit.game.player instead of this (maxLevel, skill levels for costs
 * and bonuses, gold in loadFrameData, tradeType), so they match this object's own fields only when
 * this object is game.player.
 */
public final class MapScene extends BattleUnit {
    /**
     * Twelve x/y corners that drawScene outlines as 54 by 54 red squares while the view's
     * debugTouch flag is on.
     */
    public static int[][] hotspots;
    /**
     * Rows of five shorts: id (the row index), kind (1 item, 2 material), count kept at most 99 by
     * giveReward, type and icon. Items fill rows 0 to regionOffset - 1 and material v sits at row
     * regionOffset + v.
     */
    protected short[][] inventory;
    /**
     * One row per set-3 entry with the same five columns as inventory and kind 3; giveReward type
     * 7 fills it.
     */
    protected short[][] gearInventory;
    protected short[][] spareInventory;
    protected short spareCount;
    protected short[][] recordTable;
    protected short recordCount;
    protected short[][] slotTable;
    protected short slotCount;
    /**
     * First material row in inventory, equal to the item row count; loadFrameData and giveReward
     * add it to a material id, e.g. with 40 item rows material 3 is row 43.
     */
    protected short regionOffset;
    protected short regionSize;
    protected short[][] mapTable;
    /**
     * Held only while reviveInPlace or randomizeSpawnPoints builds a SaveMenu and calls
     * saveHeader, and set back to null right after.
     */
    protected SaveMenu currentPanel;
    /**
     * Skill index per party slot, -1 when empty. Keys 49, 51, 55 and 57 cast slots 0 to 3 and key
     * 42 casts slot 4; onRouteStep refreshes readiness for all six, and drawScene shows buttons
     * for slots 0 to 2 only.
     */
    protected byte[] partySlots;
    /**
     * Set while an attack is in its last three frames, it lets onRouteStep advance the combo step
     * state[12] once and is cleared there.
     */
    protected boolean moveFlag;
    /**
     * Number of the material autoUseItem gives; read through game.player.
     */
    protected byte tradeType;
    /**
     * Rank autoUseItem matches: the tens digit picks the group and a units digit of 0 accepts
     * every rank in it.
     */
    protected short targetRank;
    protected byte rankLevel;
    BattleUnit linkedUnit;
    /** The scripted hit of script op 14, taken by endTeleport when action 2 ends. */
    protected byte hurtForce;
    protected short hurtDamage;
    protected byte hurtTime;
    protected String titleText;
    protected String subtitleText;
    /**
     * Cooldown ticks per party slot, set on a cast to (cooldown - bonus) * 1000 / 40, so a
     * cooldown of 5 without bonus gives 125. onRouteStep marks the slot's skill ready only while
     * this is 0, and drawScene turns it into the cooldown arc.
     */
    protected int[] equipCharges = new int[6];
    protected short stepCount = 0;
    /**
     * While not -1 and pendingItem is -1, a touch that carries no key is read as a swipe by
     * onRouteStep.
     */
    public byte selectedItem = -1;
    /**
     * While not -1, a touch with a nonzero touchCode becomes the attack key 53 and lights the
     * attack button.
     */
    public byte pendingItem = -1;
    /**
     * Key to run on the next touch that produced no key; it takes precedence over the swipe and is
     * reset to -1 once read.
     */
    public byte queuedAction = -1;
    public byte inputState = 0;
    public byte inputHold = 0;
    public byte inputRepeat = 0;
    public byte inputLock = 0;
    /** Facing (0 left, 1 right) a swipe asked for, applied by the next move in that direction. */
    protected int pendingFacing;
    /**
     * Equipment entries of 13 shorts added by giveReward's fallback branch; a loss removes the
     * first entry whose column 0 is the id and column 1 the reward type.
     */
    protected Vector bagItems = new Vector<>();
    protected Vector storedItems = new Vector<>();
    protected final byte gridColumns;
    protected short[][] skillTable;
    protected short gridRows;
    protected short cellSize;
    protected short chargeLevel;
    /**
     * {current, needed}; addExp carries surplus into later levels and drawScene draws the bar as
     * current * 134 / needed pixels.
     */
    protected int[] expProgress;
    /**
     * {current, needed} for game.masteryLevel, advanced by addSkillExp.
     */
    protected int[] skillProgress;
    /**
     * Alternating entries: a message text at index 2n and its int[] {y, color} at 2n + 1, so
     * size() / 2 is the message count.
     */
    protected Vector messageLog;
    /**
     * Capped at 99999999 on gains by giveReward; retreatFromBattle takes 10 percent of it and
     * floors the result at 0.
     */
    protected int gold;
    public int bonusRate;
    /**
     * Raised or lowered by reward type 8 and capped at 99999999.
     */
    protected int soulCount;
    /**
     * Raised once per level gained in addExp; while above 0 drawScene blinks the alert icon.
     */
    protected short bonusCount;
    protected short[] slotFlags;
    protected int[] partyTimers;
    /**
     * Counted down once per onRouteStep call; the call that brings it to 0 clears game.flying.
     */
    protected byte flyingTimer;
    protected short timeLimit;
    protected byte rateLimit;
    protected byte lastEvent;
    protected byte eventStage;
    /**
     * Row of rewardTable last marked by markBoss; resetState sets it back to 0.
     */
    protected byte bossPhase;
    /**
     * Set to 200 on game.player whenever the player is revived.
     */
    protected short phaseTimer;
    protected short[] rewardSlots;
    protected short[] baseAttributes;
    protected short rewardIndex;
    protected short[] trainedAttributes;
    protected boolean mounted;
    /**
     * While true drawScene draws no HUD at all.
     */
    protected boolean hidden;
    /**
     * While above 0 drawScene shows it right-aligned beside an '@' drawn at screenWidth - 70.
     */
    protected short hitCount;
    protected byte bonusType;
    /**
     * 10 means flight has not been opened, and key 48 then shows only a notice. At 0, with
     * view.bufB[6] also 0, key 48 toggles flight even when bufB[7] is not 1.
     */
    protected short flightStage;
    protected short flightLimit;
    protected boolean skillTutorial;
    protected short skillTutorialStep;
    protected boolean craftTutorial;
    protected short craftTutorialStep;
    protected boolean itemTutorial;
    protected short itemTutorialStep;
    protected boolean enchantTutorial;
    protected short enchantTutorialStep;
    protected boolean refineTutorial;
    protected short refineTutorialStep;
    protected boolean attrTutorial;
    protected short attrTutorialStep;
    protected boolean challengeTutorial;
    protected short challengeTutorialStep;
    protected boolean spiritTutorial;
    protected short spiritTutorialStep;
    protected byte stepIndex;
    protected boolean stepDone;
    /**
     * addExp stops levelling at this level (read through game.player) and throws away any further
     * experience.
     */
    protected final short maxLevel = 99;
    protected final short masteryCap;
    /**
     * Rows of four bytes. Row 0 is passed to game.travel as its four arguments by key 101 and by
     * retreatFromBattle; markBoss matches column 0 and sets column 3 to 1.
     */
    protected byte[][] rewardTable;
    protected byte warpIndex;
    protected boolean arrived;
    protected boolean departed;
    /**
     * Joystick centre, refreshed from layout point 7 in each drawScene call outside relative mode.
     */
    short[] cursorPos;
    /**
     * 200 when GameScreen.screenLimit exceeds 600, 120 otherwise.
     */
    final short panelSize;
    /**
     * The GameScreen of the GameState2 passed to the constructor; every hit zone, sprite, data set
     * and menu id here goes through it.
     */
    private GameScreen view;
    protected short maxCharge;

    static {
        hotspots = new int[12][2];
    }

    public MapScene(final GameState2 gameState) {
        super(gameState);
        this.gridColumns = 13;
        this.skillTable = new short[8][13];
        this.gridRows = 8;
        this.cellSize = 35;
        this.chargeLevel = 0;
        // The first level needs 100 experience; addExp raises the need from there.
        this.expProgress = new int[] { 0, 100 };
        // The first mastery level needs 50 points.
        this.skillProgress = new int[] { 0, 50 };
        this.messageLog = new Vector<>();
        this.gold = 0;
        this.bonusRate = 100;
        this.soulCount = 0;
        this.bonusCount = 0;
        this.slotFlags = new short[5];
        this.partyTimers = new int[6];
        this.flyingTimer = 0;
        this.timeLimit = 600;
        this.rateLimit = 50;
        this.lastEvent = -1;
        this.eventStage = 0;
        this.bossPhase = 0;
        this.phaseTimer = 0;
        this.rewardSlots = new short[4];
        this.baseAttributes = new short[4];
        this.rewardIndex = 0;
        this.trainedAttributes = new short[4];
        this.mounted = false;
        this.hidden = false;
        this.hitCount = 0;
        this.bonusType = 0;
        this.flightStage = 10;
        this.flightLimit = 3;
        this.skillTutorial = false;
        this.skillTutorialStep = 0;
        this.craftTutorial = false;
        this.craftTutorialStep = 0;
        this.itemTutorial = false;
        this.itemTutorialStep = 0;
        this.enchantTutorial = false;
        this.enchantTutorialStep = 0;
        this.refineTutorial = false;
        this.refineTutorialStep = 0;
        this.attrTutorial = false;
        this.attrTutorialStep = 0;
        this.challengeTutorial = false;
        this.challengeTutorialStep = 0;
        this.spiritTutorial = false;
        this.spiritTutorialStep = 0;
        this.stepIndex = 0;
        this.stepDone = false;
        this.masteryCap = 10;
        this.rewardTable = new byte[][] { { 3, 3, 14, 1 }, { 112, 7, 14, 1 } };
        this.warpIndex = 0;
        this.arrived = false;
        this.departed = false;
        this.cursorPos = new short[2];
        this.panelSize = (short)(GameScreen.screenLimit > 600 ? 200 : 120);
        // Must be set before initUnit runs, because initUnit sizes the inventories and recipe
        // table from this view's data sets.
        this.view = gameState.screen;
        this.maxCharge = 32000;
        this.initUnit(true);
    }
    
    /**
     * Unhides messages and appends one with its line position, except when the newest logged text
     * equals texts[39]: each message takes two entries, so size() - 2 is the newest text, and
     * after texts[39] further messages are dropped. A log with fewer than two entries always
     * accepts. The line y starts at screenHeight - 30 and moves down one rowHeight per earlier
     * message, so with two messages logged the third gets screenHeight - 30 + 2 * rowHeight. The
     * colour 16777215 is 0xFFFFFF, white in RGB.
     */
    private void addMessage(final String text) {
        BattleUnit.game.messagesHidden = false;
        if (this.messageLog.size() <= 1 || !BattleUnit.game.texts[39].equals(this.messageLog.elementAt(this.messageLog.size() - 2).toString())) {
            final int[] line = { GameScreen.screenHeight - 30 + this.messageLog.size() / 2 * this.view.rowHeight, 16777215 };
            this.messageLog.addElement(text);
            this.messageLog.addElement(line);
        }
    }
    
    /**
     * Takes an action state (state[10]) and is true for 0 and 12, the poses onRouteStep sets when
     * there is no input, and 1 and 11, the ones it sets to walk; direction keys and swipes steer
     * the player only from these, so during an attack (3) they are ignored.
     */
    private static boolean isSafeTile(final byte actionType) {
        return actionType == 0 || actionType == 1 || actionType == 11 || actionType == 12;
    }
    
    /**
     * Tells whether game.player holds a cost: kind 0 is gold counted in hundreds (amount 3 needs
     * 300), kinds 1 and 2 ask getItemCount with true/true and false/false flags, and any other
     * kind counts the material at regionOffset + id.
     */
    static boolean loadFrameData(final int kind, final int id, final int amount) {
        return (kind == 0) ? (BattleUnit.game.player.gold >= amount * 100) : ((kind == 1) ? (BattleUnit.game.getItemCount(id, true, true) >= amount) : ((kind == 2) ? (BattleUnit.game.getItemCount(id, false, false) >= amount) : (BattleUnit.game.getItemCount(BattleUnit.game.player.regionOffset + id, false, false) >= amount)));
    }
    
    /**
     * Credits amount to the first active quest (column 0 equal to 1) among quests 11 to 15 whose
     * column 2 is this item, then returns, so two quests on one item never both advance. Reaching
     * the target in column 3 marks the quest 2 and sets questNotice to 9 unless another notice is
     * already pending.
     */
    private static void addQuestProgress(final int item, final int amount) {
        int i = 0;
        while (i < 5) {
            if (BattleUnit.game.quests[i + 11][0] == 1 && item == BattleUnit.game.quests[i + 11][2]) {
                final byte[] quest = BattleUnit.game.quests[i + 11];
                quest[4] += amount;
                if (BattleUnit.game.quests[i + 11][4] >= BattleUnit.game.quests[i + 11][3]) {
                    BattleUnit.game.quests[i + 11][0] = 2;
                    if (BattleUnit.game.questNotice == 0) {
                        BattleUnit.game.questNotice = 9;
                    }
                }
                return;
            }
            ++i;
        }
    }
    
    /**
     * True for skills 6, 7, 8, 10, 15, 16, 18 and 20, the only ones whose cooldown is shortened by
     * their cooldownBonusSkill value when a slot key starts the cooldown and when drawScene sizes
     * the arc.
     */
    private static boolean isSpecialTile(final int skill) {
        return skill == 6 || skill == 7 || skill == 8 || skill == 10 || skill == 15 || skill == 16 || skill == 18 || skill == 20;
    }
    
    /**
     * Mana (stats[4]) cost of a skill, checked and charged by the slot keys in onRouteStep and
     * compared by drawScene to grey out a slot.
     */
    private short calcItemCost(final int skill) {
        // Level 1 costs set 4's column 3 value and each level above adds 5, so a value of 20 at
        // level 3 gives 30. The level comes from this.skills, the bonus level below from
        // game.player.skills.
        final short baseCost = (short)((short)GameScreen.getOptionValue(BattleUnit.game.screen.dataSet4, skill, 3, null) + (this.skills[skill][1] - 1) * 5);
        // The multiply runs before the integer division by 100. An effect of 50 on a base of 20
        // gives 20 * 150 / 100 = 30.
        final short cost = (short)(baseCost * (GameState2.skillValue(GameState2.costBonusSkill(skill), BattleUnit.game.player.skills[GameState2.costBonusSkill(skill)][1], 1) + 100) / 100);
        // Skill 43 at level 4 halves the result, rounding down, so 31 becomes 15.
        return (BattleUnit.game.player.skills[43][1] == 4) ? (short)(cost / 2) : cost;
    }
    
    /**
     * True unless stateValue(2, 0, false) returns 74; key 53 starts an attack only while this is
     * true.
     */
    static boolean checkNotCancelled() {
        return BattleUnit.game.stateValue(2, 0, false) != 74;
    }
    
    static void resetStatics() {
    }
    
    /**
     * Allocates the unit's arrays, then the player's item tables from the data sets: inventory
     * holds the item rows (set 1) followed by the materials (set 2) from regionOffset on, and
     * gearInventory the set-3 goods. Gems (type 11) and enchant scrolls (type 12) are addressed
     * as "row of the first one + id - 1", so their first rows are kept in rankLevel and regionSize.
     */
    private void initUnit(final boolean major) {
        this.allocate(major);
        // Every data set here is taken as size() / 2 - 1 rows, the same count useItem and
        // autoUseItem walk with indices 0 to size() / 2 - 2.
        final int itemRows = this.view.dataSet1.size() / 2 - 1;
        this.regionOffset = (short)itemRows;
        this.inventory = new short[itemRows + this.view.dataSet2.size() / 2 - 1][5];
        this.gearInventory = new short[this.view.dataSet3.size() / 2 - 1][5];
        this.mapTable = new short[this.view.dataSet6.size() / 2 - 1][7];
        // A recipe (set 6 row) opens with its product as kind, id and smith level (kind as
        // BattleMenu.getRewards reads the material rows: 1 equipment, 2 material, 3 item; 0 = not
        // listed); type, icon, classes and level come from the product's table, as getRewards does.
        for (int i = 0; i < this.mapTable.length; ++i) {
            final short[] recipe = this.mapTable[i];
            // Kinds 2 and 3 fill only columns 3 and 4, and any kind other than 1, 2 or 3 leaves
            // columns 3 to 6 at 0.
            for (int c = 0; c < 3; ++c) {
                recipe[c] = (short)GameScreen.getOptionValue(this.view.dataSet6, i, c, null);
            }
            if (recipe[0] == 1) {
                recipe[3] = (short)GameScreen.getOptionValue(this.view.dataSet0, recipe[1], 1, null);
                recipe[4] = (short)GameScreen.getOptionValue(this.view.dataSet0, recipe[1], 14, null);
                recipe[5] = (short)GameScreen.getOptionValue(this.view.dataSet0, recipe[1], 22, null);
                recipe[6] = (short)GameScreen.getOptionValue(this.view.dataSet0, recipe[1], 23, null);
            }
            else if (recipe[0] == 2) {
                recipe[3] = (short)GameScreen.getOptionValue(this.view.dataSet2, recipe[1], 2, null);
                recipe[4] = (short)GameScreen.getOptionValue(this.view.dataSet2, recipe[1], 6, null);
            }
            else if (recipe[0] == 3) {
                recipe[3] = (short)GameScreen.getOptionValue(this.view.dataSet1, recipe[1], 1, null);
                recipe[4] = (short)GameScreen.getOptionValue(this.view.dataSet1, recipe[1], 14, null);
            }
        }
        // Walking downward makes the last assignment the lowest matching row; if no row has type
        // 11 or 12 the field keeps its previous value, 0 on a new object.
        for (int i = itemRows - 1; i >= 0; --i) {
            final int type = GameScreen.getOptionValue(this.view.dataSet1, i, 1, null);
            if (type == 11) {
                this.rankLevel = (byte)i;
            }
            else if (type == 12) {
                this.regionSize = (short)i;
            }
        }
    }
    
    /**
     * Ends the scripted hit of script op 14 (action 2): hurtDamage is taken, hurtForce 16-pixel
     * steps push the player away from the side it faces, and hurtTime stuns it (status 9).
     */
    final void endTeleport() {
        this.hitPoints[0] -= this.hurtDamage;
        if (this.hitPoints[0] < 0) {
            this.hitPoints[0] = 0;
        }
        // Each step moves 16 pixels, so a force of 3 pushes 48; (d + 2) % 4 pairs the four
        // directions as 0 with 2 and 1 with 3.
        for (int i = 0; i < this.hurtForce; ++i) {
            this.stepTo(16, (this.state[9] + 2) % 4);
        }
        this.statBonuses[9] = this.hurtTime;
    }
    
    /**
     * Brings the player back where it fell: leaves auto mode, returns to pose 0 keeping its
     * facing, writes the save header, clears damage labels and timed effects, and refills HP and
     * MP. state[22], the step value given to moveStep, is restored from state[32], and state[75]
     * from state[31].
     */
    private void reviveInPlace() {
        this.view.autoMode = false;
        this.setAction(this.state[9], this.state[11], 0, false);
        BattleUnit.game.playerDead = false;
        BattleUnit.game.player.phaseTimer = 200;
        this.currentPanel = new SaveMenu(BattleUnit.game);
        this.currentPanel.saveHeader();
        this.currentPanel = null;
        this.damageLabels.removeAllElements();
        // Indices 8 to 13 include the stun (9) set by endTeleport and the effects drawScene shows
        // as status icons (10 and 11).
        for (int i = 0; i < 6; ++i) {
            this.statBonuses[i + 8] = 0;
        }
        this.state[43] = 0;
        this.state[75] = this.state[31];
        this.state[22] = this.state[32];
        this.hitPoints[0] = this.hitPoints[1];
        this.stats[4] = this.stats[6];
    }
    
    /**
     * With exact false the gain is doubled while GameActivity.isPayForLevel is set; with exact
     * true amount is added unchanged.
     */
    public final void addExp(final int amount, final boolean exact) {
        if (!exact) {
            if (GameActivity.isPayForLevel) {
                this.expProgress[0] += amount * 2;
            }
            else {
                this.expProgress[0] += amount;
            }
        }
        else {
            this.expProgress[0] += amount;
        }
        // Each pass spends one level's need and raises it by level squared plus 100: at level 1
        // the need goes from 100 to 201, at level 2 from 201 to 305. So 250 experience at level 1
        // gives one level and leaves 150 of 201.
        while (this.expProgress[0] >= this.expProgress[1]) {
            // At maxLevel the surplus is dropped by zeroing current, which also ends the loop.
            if (this.stats[25] < BattleUnit.game.player.maxLevel) {
                this.expProgress[0] -= this.expProgress[1];
                this.expProgress[1] = this.expProgress[1] + this.stats[25] * this.stats[25] + 100;
                this.updateStats(this.stats[25] + 1, 1, true);
                this.state[47] = (byte)BattleUnit.game.screen.mapTiles[BattleUnit.game.effectIds[0][1]][1].length;
                // Each level adds one to game.player.bonusCount, which keeps drawScene's alert
                // icon blinking.
                ++BattleUnit.game.player.bonusCount;
                this.addMessage(String.valueOf(BattleUnit.game.texts[99]) + this.stats[25] + BattleUnit.game.texts[100]);
                continue;
            }
            this.expProgress[0] = 0;
        }
    }
    
    /**
     * Handles one input step for the player. key is a key code (49 to 57, 35, 42, 48, the negative
     * direction and soft-key codes, or 99 to 150 from getMenuAction), touch nonzero means a touch
     * is being handled, and resetPose lets a step without input drop a running pose. The method
     * runs the flight and readiness timers, turns a touch into a key, the key into a direction or
     * action, and then applies attack combos, turns and walks.
     */
    @Override
    final void onRouteStep(int key, final boolean resetPose, final int touch) {
        // Cleared on every call; only a touch turned into key 53 below sets it again.
        this.view.attackPressed = false;
        if (this.flyingTimer > 0) {
            --this.flyingTimer;
            if (this.flyingTimer <= 0) {
                BattleUnit.game.flying = false;
            }
        }
        // A slot whose skill is still charging (column 4 below the cooldown in column 2) is made
        // ready once its equipCharges count is 0; the slot keys below cast only when column 4 has
        // reached column 2.
        for (int j = 0; j < 6; ++j) {
            if (this.partySlots[j] >= 0 && this.skills[this.partySlots[j]][4] < this.skills[this.partySlots[j]][2] && this.equipCharges[j] == 0) {
                this.skills[this.partySlots[j]][4] = this.skills[this.partySlots[j]][2];
            }
        }
        // No key and no touch: mark a redraw, optionally drop back to the idle pose (12 while
        // ItemHandler.toggled, else 0), and flag a pose-11 walk as moved so isBlocked switches it
        // to pose 12 without stepping.
        if (key == 0 && touch == 0) {
            BattleUnit.game.dirtyFlags |= 0x1;
            if (resetPose && this.state[10] != 0 && this.state[10] != 12) {
                if (ItemHandler.toggled) {
                    this.setAction(this.state[9], this.state[11], 12, false);
                }
                else {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
            }
            if (this.state[10] == 11) {
                this.moved = true;
            }
        }
        else if (this.state[10] != 8 && this.state[10] != 5) {
            int attacking = 0;
            // A touch never keeps its incoming key: it becomes 53 only with a nonzero touchCode
            // and a pending item, otherwise 0, which sends it through the swipe logic.
            if (touch != 0) {
                this.view.clearHitZones();
                if (this.view.touchCode != 0) {
                    if (this.pendingItem != -1) {
                        this.view.attackPressed = true;
                        key = 53;
                    }
                    else {
                        key = 0;
                    }
                }
                else {
                    key = 0;
                }
                if (key == 0) {
                    byte swipe;
                    // Swipes are read only while an item is selected and none is pending;
                    // otherwise the touch yields key 0.
                    if (this.selectedItem != -1 && this.pendingItem == -1) {
                        this.view.clearHitZones();
                        int swipeKey = -1;
                        if (this.view.touchCode != 0) {
                            // swipe angle in degrees, measured counter-clockwise from the right
                            final short angle = (short)Math.round(Geometry.angle(new Point(GameState2.touchStart), new Point(GameState2.touchEnd)) / 3.141592653589793 * 180.0);
                            short degrees;
                            // Folds the signed angle into 0 to 359. A negative or zero angle gives
                            // its magnitude, and a positive one gives 360 - angle, so 90 becomes 270.
                            if (angle <= 0) {
                                degrees = (short)(-angle);
                            }
                            else {
                                degrees = (short)(180 - angle + 180);
                            }
                            final int distance = Geometry.distance(GameState2.touchStart.x, GameState2.touchStart.y, GameState2.touchEnd.x, GameState2.touchEnd.y);
                            // facing starts at the current facingIndex; eight 45-degree sectors
                            // centred on 0, 45, ..., 315 pick a key, and the sectors nearest right
                            // and left also set facing 1 or 0. For example 100 degrees falls in 68
                            // to 112 and gives key 50 with facing unchanged.
                            int facing = this.facingIndex;
                            if ((degrees < 23 && degrees >= 0) || (degrees >= 338 && degrees < 360)) {
                                swipeKey = 54;
                                facing = 1;
                            }
                            else if (23 <= degrees && degrees < 68) {
                                swipeKey = -10;
                                facing = 1;
                            }
                            else if (degrees >= 68 && degrees < 113) {
                                swipeKey = 50;
                            }
                            else if (degrees >= 113 && degrees < 158) {
                                swipeKey = -11;
                                facing = 0;
                            }
                            else if (degrees >= 158 && degrees < 203) {
                                swipeKey = 52;
                                facing = 0;
                            }
                            else if (degrees >= 203 && degrees < 248) {
                                swipeKey = -12;
                                facing = 0;
                            }
                            else if (degrees >= 248 && degrees < 293) {
                                swipeKey = 56;
                            }
                            else if (degrees >= 293 && degrees < 338) {
                                swipeKey = -13;
                            }
                            // These wider bands override the sectors: 290 to 359 and 0 to 70 face
                            // 1, 110 to 250 face 0, so only near-vertical swipes (71 to 109 and
                            // 251 to 289) keep the old facing. A 300-degree swipe gives key -13
                            // and facing 1.
                            if (290 <= degrees || degrees <= 70) {
                                facing = 1;
                            }
                            if (degrees >= 110 && degrees <= 250) {
                                facing = 0;
                            }
                            // A new facing is stored and autoAttack set; the move code at the end
                            // applies it when the swipe's direction equals the one already faced.
                            if (this.pendingFacing != facing) {
                                this.pendingFacing = facing;
                                this.autoAttack = true;
                            }
                            // A movement shorter than 10 pixels counts as a tap and gives key 0,
                            // though the facing change above still stands.
                            if (distance < 10) {
                                swipe = 0;
                            }
                            else {
                                swipe = (byte)swipeKey;
                            }
                        }
                        else {
                            swipe = (byte)swipeKey;
                        }
                    }
                    else {
                        swipe = 0;
                    }
                    // A queued key wins over the swipe and is consumed.
                    if (this.queuedAction != -1) {
                        key = this.queuedAction;
                        this.queuedAction = -1;
                    }
                    else {
                        key = swipe;
                    }
                    // With no key a walking pose (1) returns to idle at once.
                    if (key == 0 && this.state[10] == 1) {
                        if (ItemHandler.toggled) {
                            this.setAction(this.state[9], this.state[11], 12, false);
                        }
                        else {
                            this.setAction(this.state[9], this.state[11], 0, false);
                        }
                    }
                }
            }
            int direction;
            // Keys 56, 54, 50 and 52 (and -2, -4, -1, -3) give directions 0, 1, 2 and 3; swipe
            // diagonals -13, -10, -11 and -12 give 4, 5, 6 and 7. All of them act only from a pose
            // isSafeTile accepts, and every other key leaves direction -1 so nothing turns or
            // walks.
            switch (key) {
                case -13: {
                    if (isSafeTile(this.state[10])) {
                        direction = 4;
                        break;
                    }
                    direction = -1;
                    break;
                }
                case -12: {
                    if (isSafeTile(this.state[10])) {
                        direction = 7;
                        break;
                    }
                    direction = -1;
                    break;
                }
                case -11: {
                    if (isSafeTile(this.state[10])) {
                        direction = 6;
                        break;
                    }
                    direction = -1;
                    break;
                }
                case -10: {
                    if (isSafeTile(this.state[10])) {
                        direction = 5;
                        break;
                    }
                    direction = -1;
                    break;
                }
                // Keys -6 and -9 empty the menu stack and open menu state 6.
                case -9:
                case -6: {
                    if (key != 0) {
                        BattleUnit.game.stateValue(0, 6, true);
                        BattleUnit.game.menus.removeAllElements();
                        BattleUnit.game.menus.trimToSize();
                        BattleUnit.game.menuOpen = true;
                        this.view.openMenuId = 4;
                    }
                    this.view.resetInput();
                    this.view.clearTouch();
                    direction = -1;
                    break;
                }
                // -7 opens the shop (state 15 on page 1) while view.canShop is set, and shows a
                // notice otherwise.
                case -7: {
                    if (key != 0 && !this.view.canShop) {
                        Dialog2.getInstance(BattleUnit.game).showNotice("\u6e38\u620f\u5546\u57ce\u5c1a\u672a\u5f00\u653e\u3002", null, 2);
                    }
                    else if (key != 0) {
                        ShopScreen.pageIndex = 1;
                        BattleUnit.game.stateValue(0, 15, true);
                        BattleUnit.game.menus.removeAllElements();
                        BattleUnit.game.menus.trimToSize();
                        BattleUnit.game.menuOpen = true;
                        this.view.openMenuId = 4;
                    }
                    this.view.resetInput();
                    this.view.clearTouch();
                    direction = -1;
                    break;
                }
                // 53 and -5 look at the tile ahead, found by moveStep with state[22] in the facing
                // direction. A unit there with aura 7 gets its event-7 script queued and state 19
                // opened instead of an attack; otherwise attacking follows checkNotCancelled.
                case -5:
                case 53: {
                    final short[] next = BattleUnit.game.moveStep(this.stats[0], this.stats[1], this.state[22], this.state[9]);
                    final short nextX = next[0];
                    final short nextY = next[1];
                    final BattleUnit target = BattleUnit.game.findUnitAt(nextX, nextY, this, null, 3);
                    if (target != null && target != this && target.frames != null && target.hasAura(7)) {
                        final byte targetId = target.state[8];
                        final byte script = BattleUnit.game.scriptState(-1, target.state[8], 0, false);
                        BattleUnit.game.pendingScripts.addElement(new ScriptRunner(targetId, 7, script, target));
                        BattleUnit.game.screen.openMenuId = 4;
                        BattleUnit.game.stateValue(0, 19, true);
                        direction = -1;
                        break;
                    }
                    attacking = (checkNotCancelled() ? 1 : 0);
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                case -4:
                case 54: {
                    if (isSafeTile(this.state[10])) {
                        direction = 1;
                        break;
                    }
                    direction = -1;
                    break;
                }
                case -3:
                case 52: {
                    if (isSafeTile(this.state[10])) {
                        direction = 3;
                        break;
                    }
                    direction = -1;
                    break;
                }
                case -2:
                case 56: {
                    if (isSafeTile(this.state[10])) {
                        direction = 0;
                        break;
                    }
                    direction = -1;
                    break;
                }
                case -1:
                case 50: {
                    if (isSafeTile(this.state[10])) {
                        direction = 2;
                        break;
                    }
                    direction = -1;
                    break;
                }
                // 35 only resets input, marks a redraw and clears hit zones, keeping the touch
                // while an item is selected.
                case 35: {
                    checkNotCancelled();
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    if (this.selectedItem == -1) {
                        this.view.clearTouch();
                    }
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                // 42 casts slot 4 like the slot keys below but without a guide step; tutorialSlot
                // 5 first runs the tutorial use with mode 1.
                case 42: {
                    if (BattleUnit.game.tutorialSlot == 5) {
                        BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[4]], this.state[9], 5, 1);
                    }
                    // A cast needs a filled slot, a ready skill, stats[4] of at least calcItemCost
                    // and a successful ItemHandler.useItem with mode 0; only then is state[44] set
                    // to the skill, the mana taken and the cooldown restarted.
                    if (this.partySlots[4] >= 0 && this.skills[this.partySlots[4]][4] >= this.skills[this.partySlots[4]][2] && this.stats[4] >= this.calcItemCost(this.partySlots[4]) && BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[4]], this.state[9], 5, 0)) {
                        this.state[44] = this.partySlots[4];
                        this.stats[4] -= this.calcItemCost(this.partySlots[4]);
                        // Cooldown ticks are (cooldown - bonus) * 1000 / 40, so a cooldown of 6
                        // with a bonus of 2 gives 100 ticks; the bonus applies only to
                        // isSpecialTile skills.
                        this.equipCharges[4] = (this.skills[this.partySlots[4]][2] - (isSpecialTile(this.partySlots[4]) ? GameState2.skillValue(GameState2.cooldownBonusSkill(this.partySlots[4]), BattleUnit.game.player.skills[GameState2.cooldownBonusSkill(this.partySlots[4])][1], 0) : 0)) * 1000 / 40;
                        this.skills[this.partySlots[4]][4] = 0;
                    }
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    if (this.selectedItem == -1) {
                        this.view.clearTouch();
                    }
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                // 48 toggles flight. flightStage 10 blocks it with a notice; with bufB[7] equal to
                // 1 it always toggles; otherwise it toggles only while ItemHandler.toggled is
                // already on, or when bufB[6] and flightStage are both 0, and shows a purchase
                // notice in every other case.
                case 48: {
                    if (this.flightStage == 10) {
                        Dialog2.getInstance(BattleUnit.game).showNotice("\u672a\u5f00\u542f\u98de\u884c\u5267\u60c5", null, 2);
                    }
                    else if (this.view.bufB[7] != 1) {
                        if (!ItemHandler.toggled && (this.view.bufB[6] != 0 || this.flightStage != 0)) {
                            Dialog2.getInstance(BattleUnit.game).showNotice("\u6ca1\u6709\u8d2d\u4e70\u98de\u884c\uff0c\u8bf7\u8fdb\u5165\u6e38\u620f\u5546\u57ce\u8fdb\u884c\u8d2d\u4e70", null, 2);
                        }
                        else {
                            BattleUnit.game.itemHandler.toggleAuto(this.state[9]);
                        }
                    }
                    else {
                        BattleUnit.game.itemHandler.toggleAuto(this.state[9]);
                    }
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    this.view.clearTouch();
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                // 49, 51, 55 and 57 cast slots 0 to 3. Before the real cast a guide use (guideSlot
                // 1, 2, 3 or 5, mode 2 with game.guideSkill) and a tutorial use (tutorialSlot 1 to
                // 4, mode 1) may run.
                case 49: {
                    if (BattleUnit.game.guideSlot == 1) {
                        BattleUnit.game.itemHandler.useItem(this, BattleUnit.game.guideSkill, this.state[9], 1, 2);
                    }
                    if (BattleUnit.game.tutorialSlot == 1) {
                        BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[0]], this.state[9], 1, 1);
                    }
                    if (this.partySlots[0] >= 0 && this.skills[this.partySlots[0]][4] >= this.skills[this.partySlots[0]][2] && this.stats[4] >= this.calcItemCost(this.partySlots[0]) && BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[0]], this.state[9], 1, 0)) {
                        this.state[44] = this.partySlots[0];
                        this.stats[4] -= this.calcItemCost(this.partySlots[0]);
                        this.equipCharges[0] = (this.skills[this.partySlots[0]][2] - (isSpecialTile(this.partySlots[0]) ? GameState2.skillValue(GameState2.cooldownBonusSkill(this.partySlots[0]), BattleUnit.game.player.skills[GameState2.cooldownBonusSkill(this.partySlots[0])][1], 0) : 0)) * 1000 / 40;
                        this.skills[this.partySlots[0]][4] = 0;
                    }
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    if (this.selectedItem == -1) {
                        this.view.clearTouch();
                    }
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                case 51: {
                    if (BattleUnit.game.guideSlot == 2) {
                        BattleUnit.game.itemHandler.useItem(this, BattleUnit.game.guideSkill, this.state[9], 2, 2);
                    }
                    if (BattleUnit.game.tutorialSlot == 2) {
                        BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[1]], this.state[9], 2, 1);
                    }
                    if (this.partySlots[1] >= 0 && this.skills[this.partySlots[1]][4] >= this.skills[this.partySlots[1]][2] && this.stats[4] >= this.calcItemCost(this.partySlots[1]) && BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[1]], this.state[9], 2, 0)) {
                        this.state[44] = this.partySlots[1];
                        this.stats[4] -= this.calcItemCost(this.partySlots[1]);
                        this.equipCharges[1] = (this.skills[this.partySlots[1]][2] - (isSpecialTile(this.partySlots[1]) ? GameState2.skillValue(GameState2.cooldownBonusSkill(this.partySlots[1]), BattleUnit.game.player.skills[GameState2.cooldownBonusSkill(this.partySlots[1])][1], 0) : 0)) * 1000 / 40;
                        this.skills[this.partySlots[1]][4] = 0;
                    }
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    if (this.selectedItem == -1) {
                        this.view.clearTouch();
                    }
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                case 55: {
                    if (BattleUnit.game.guideSlot == 3) {
                        BattleUnit.game.itemHandler.useItem(this, BattleUnit.game.guideSkill, this.state[9], 3, 2);
                    }
                    if (BattleUnit.game.tutorialSlot == 3) {
                        BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[2]], this.state[9], 3, 1);
                    }
                    if (this.partySlots[2] >= 0 && this.skills[this.partySlots[2]][4] >= this.skills[this.partySlots[2]][2] && this.stats[4] >= this.calcItemCost(this.partySlots[2]) && BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[2]], this.state[9], 3, 0)) {
                        this.state[44] = this.partySlots[2];
                        this.stats[4] -= this.calcItemCost(this.partySlots[2]);
                        this.equipCharges[2] = (this.skills[this.partySlots[2]][2] - (isSpecialTile(this.partySlots[2]) ? GameState2.skillValue(GameState2.cooldownBonusSkill(this.partySlots[2]), BattleUnit.game.player.skills[GameState2.cooldownBonusSkill(this.partySlots[2])][1], 0) : 0)) * 1000 / 40;
                        this.skills[this.partySlots[2]][4] = 0;
                    }
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    if (this.selectedItem == -1) {
                        this.view.clearTouch();
                    }
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                case 57: {
                    if (BattleUnit.game.guideSlot == 5) {
                        BattleUnit.game.itemHandler.useItem(this, BattleUnit.game.guideSkill, this.state[9], 4, 2);
                    }
                    if (BattleUnit.game.tutorialSlot == 4) {
                        BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[3]], this.state[9], 4, 1);
                    }
                    if (this.partySlots[3] >= 0 && this.skills[this.partySlots[3]][4] >= this.skills[this.partySlots[3]][2] && this.stats[4] >= this.calcItemCost(this.partySlots[3]) && BattleUnit.game.itemHandler.useItem(this, this.skills[this.partySlots[3]], this.state[9], 4, 0)) {
                        this.state[44] = this.partySlots[3];
                        this.stats[4] -= this.calcItemCost(this.partySlots[3]);
                        this.equipCharges[3] = (this.skills[this.partySlots[3]][2] - (isSpecialTile(this.partySlots[3]) ? GameState2.skillValue(GameState2.cooldownBonusSkill(this.partySlots[3]), BattleUnit.game.player.skills[GameState2.cooldownBonusSkill(this.partySlots[3])][1], 0) : 0)) * 1000 / 40;
                        this.skills[this.partySlots[3]][4] = 0;
                    }
                    BattleUnit.game.dirtyFlags |= 0x1;
                    this.view.resetInput();
                    if (this.selectedItem == -1) {
                        this.view.clearTouch();
                    }
                    this.view.clearHitZones();
                    direction = -1;
                    break;
                }
                // 99 comes from the zone at layout point 14 in getMenuAction and changes nothing
                // here.
                case 99: {
                    direction = -1;
                    break;
                }
                // 100 opens menu state 14 while view.featureFlagA is set, the same flag that makes
                // drawScene show the icon at point 15.
                case 100: {
                    if (this.view.featureFlagA && key != 0) {
                        BattleUnit.game.stateValue(0, 14, true);
                        BattleUnit.game.menus.removeAllElements();
                        BattleUnit.game.menus.trimToSize();
                        BattleUnit.game.menuOpen = true;
                        this.view.openMenuId = 4;
                    }
                    this.view.resetInput();
                    this.view.clearTouch();
                    direction = -1;
                    break;
                }
                // 101 asks, outside mapMode 3 and only with view.featureFlagB, to travel to
                // rewardTable row 0 for level * 50 gold, so level 20 costs 1000. Declining does
                // nothing, and too little gold only shows a notice.
                case 101: {
                    if (this.view.featureFlagB && BattleUnit.game.mapMode != 3) {
                        final int cost = this.stats[25] * 50;
                        if (Dialog2.getInstance(BattleUnit.game).showPrompt("\u662f\u5426\u8fd4\u56de\u5927\u5730\u56fe\uff1f\u9700\u6d88\u8017\u91d1\u94b1" + cost, 0)) {
                            if (this.gold >= cost) {
                                this.gold -= cost;
                                BattleUnit.game.travel(this.rewardTable[0][0], this.rewardTable[0][1], this.rewardTable[0][2], this.rewardTable[0][3]);
                            }
                            else {
                                Dialog2.getInstance(BattleUnit.game).showNotice("\u91d1\u94b1\u4e0d\u8db3", null, 2);
                            }
                        }
                    }
                    this.view.resetInput();
                    this.view.clearTouch();
                    direction = -1;
                    break;
                }
                // 150 posts a RespawnTask to the UI thread unless GameActivity.hasRated is set.
                case 150: {
                    if (!GameActivity.hasRated) {
                        GameActivity.getInstance().runOnUiThread(new RespawnTask(this));
                    }
                    this.view.resetInput();
                    this.view.clearTouch();
                    direction = -1;
                    break;
                }
                default: {
                    direction = -1;
                    break;
                }
            }
            // From idle or walking (0 or 1) an attack starts pose 3 with combo step state[12] and
            // state[42] at 0. During pose 3 a press within the last three frames (state[6] above
            // frame count - 4, so 7, 8 and 9 of a 10-frame pose) moves to the next step if
            // moveFlag is set, wrapping from 4 back to 0, or from 3 for heroClass 2.
            if (attacking > 0) {
                switch (this.state[10]) {
                    case 0:
                    case 1: {
                        this.state[12] = 0;
                        this.state[42] = 0;
                        this.setAction(this.state[9], this.state[11], 3, false);
                        break;
                    }
                    case 3: {
                        if (this.state[6] > this.frames[this.state[7]].length - 4) {
                            if (this.moveFlag) {
                                ++this.state[12];
                                this.moveFlag = false;
                            }
                            if (BattleUnit.game.heroClass != 2) {
                                if (this.state[12] > 3) {
                                    this.state[12] = 0;
                                }
                            }
                            else if (this.state[12] > 2) {
                                this.state[12] = 0;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                BattleUnit.game.dirtyFlags |= 0x1;
            }
            // A new direction first only turns the player and keeps its action. Pressing the
            // direction already faced applies a pending swipe facing when autoAttack is set, or
            // else starts walking from frame 1 (pose 11 while toggled, 1 otherwise); a pose
            // already 1 or 11 is left running.
            if (direction >= 0) {
                this.moved = false;
                if (this.state[9] != direction) {
                    this.setAction(direction, direction, this.state[10], false);
                }
                else if (this.autoAttack) {
                    this.facingIndex = this.pendingFacing;
                    this.setAction(direction, direction, this.state[10], false);
                    this.autoAttack = false;
                }
                else if (this.state[10] != 1 && this.state[10] != 11) {
                    if (ItemHandler.toggled) {
                        this.setAction(direction, direction, 11, false);
                    }
                    else {
                        this.setAction(direction, direction, 1, false);
                    }
                    this.state[6] = 1;
                    BattleUnit.game.dirtyFlags |= 0x1;
                }
            }
        }
    }
    
    /**
     * Clears guide, tutorial, highlight and dash flags and hides the camera, then picks a revival:
     * free and in place while GameActivity.isPayForGame is false, in place using one of
     * view.reviveCount after a prompt (declining calls retreatFromBattle), or otherwise through a
     * purchase.
     */
    @Override
    final void onDeath() {
        BattleUnit.game.playerDead = true;
        this.view.autoMode = false;
        BattleUnit.game.tutorialStep = 0;
        BattleUnit.game.tutorialSlot = 0;
        BattleUnit.game.guideSlot = 0;
        BattleUnit.game.guideSkill = null;
        this.view.highlightSlot1 = false;
        this.view.highlightSlot2 = false;
        this.view.highlightSlot3 = false;
        this.sprinting = false;
        this.lunging = false;
        BattleUnit.game.camera.visible = false;
        if (!GameActivity.isPayForGame) {
            Dialog2.getInstance(BattleUnit.game).showNotice("\u4e0d\u5f53\u5fc3\u6302\u4e86\uff1f\u73b0\u5728\u8bd5\u73a9\u5927\u4f18\u60e0\uff0c\u514d\u8d39\u9001\u4f60\u539f\u5730\u590d\u6d3b\u3002", null, 2);
            this.reviveInPlace();
        }
        else if (this.view.reviveCount > 0) {
            if (Dialog2.getInstance(BattleUnit.game).showPrompt("\u60a8\u8fd8\u6709" + this.view.reviveCount + "\u6b21\u539f\u5730\u590d\u6d3b\u7684\u673a\u4f1a\uff0c\u662f\u5426\u4f7f\u7528\uff1f", 0)) {
                --this.view.reviveCount;
                this.reviveInPlace();
            }
            else {
                this.retreatFromBattle();
            }
        }
        else {
            // PurchaseListener answers the revive order on the UI thread, reviving the player or
            // sending them to the world map; the game waits for it, drawing no frame meanwhile.
            BattleUnit.game.openPurchase(1, -1);
            while (GameActivity.purchaseStarted) {
                GameScreen.sleep(40);
            }
        }
    }
    
    /**
     * Tries to move the player one step of state[22] * 2 pixels in its facing direction; after a
     * walk with no input (moved set) it switches to pose 12 and uses offset 0. It returns true
     * only in mode 1 when the unit ahead has no frames or carries aura 4, whose event-4 script is
     * then queued with state 19 opened. Every other case returns false; the step is taken only
     * when no unit with frames holds the target, and outside mode 1 a frameless unit does not stop
     * it.
     */
    @Override
    final boolean isBlocked(final int mode) {
        byte offset = (byte)(this.state[22] * 2);
        if (this.moved) {
            this.setAction(this.state[9], this.state[11], 12, false);
            this.moved = false;
            offset = 0;
        }
        final short[] next = BattleUnit.game.moveStep(this.stats[0], this.stats[1], offset, this.state[9]);
        final short nextX = next[0];
        final short nextY = next[1];
        BattleUnit occupant = BattleUnit.game.findUnitAt(nextX, nextY, this, null, 3);
        if (occupant != null && occupant != this) {
            if (mode == 1) {
                if (occupant.frames == null) {
                    return true;
                }
                if (occupant.hasAura(4)) {
                    BattleUnit.game.pendingScripts.addElement(new ScriptRunner(occupant.state[8], 4, BattleUnit.game.scriptState(-1, occupant.state[8], 0, false), occupant));
                    BattleUnit.game.screen.openMenuId = 4;
                    BattleUnit.game.stateValue(0, 19, true);
                    return true;
                }
            }
            if (occupant.frames == null) {
                occupant = null;
            }
        }
        if (occupant == null) {
            this.stats[0] = nextX;
            this.stats[1] = nextY;
            // The tile cell is recomputed from the new pixel position and dirtyFlags bit 0x2
            // records the move.
            final short[] tile = BattleUnit.game.pixelToTile(this.stats[0], this.stats[1], true);
            this.state[0] = (byte)tile[0];
            this.state[1] = (byte)tile[1];
            BattleUnit.game.dirtyFlags |= 0x2;
        }
        return false;
    }
    
    /**
     * Applies a gain or a loss (negative count, or negative value for gold and souls) by type: 4
     * gold, 5 material value, 6 item value, 7 set-3 good, 8 souls, anything else one equipment
     * piece. It returns false only when ItemHandler.adjustCount refuses a material, item or
     * equipment change; notify decides whether addMessage logs the result.
     */
    final boolean giveReward(final int value, final int type, final int count, final boolean notify) {
        final String[] name = { "" };
        if (type == 4) {
            this.gold += value;
            // Gains are capped at 99999999; achievements 5 to 9 are rechecked after every gold
            // change.
            if (this.gold > 99999999) {
                this.gold = 99999999;
            }
            if (value < 0) {
                if (notify) {
                    this.addMessage("\u5931\u53bb" + BattleUnit.game.texts[41] + -value);
                }
            }
            else if (notify) {
                this.addMessage("\u83b7\u5f97" + BattleUnit.game.texts[41] + value);
            }
            BattleUnit.game.checkAchievement(5);
            BattleUnit.game.checkAchievement(6);
            BattleUnit.game.checkAchievement(7);
            BattleUnit.game.checkAchievement(8);
            BattleUnit.game.checkAchievement(9);
        }
        else if (type == 5) {
            // A stack that would pass 99 is set to 99 and texts[40] is logged without calling
            // adjustCount: holding 97 and gaining 5 leaves 99 and returns true.
            if (this.inventory[BattleUnit.game.player.regionOffset + value][2] + count > 99) {
                this.inventory[BattleUnit.game.player.regionOffset + value][2] = 99;
                if (notify) {
                    this.addMessage(BattleUnit.game.texts[40]);
                }
            }
            else {
                // adjustCount is asked first; a refusal logs texts[39], after which addMessage
                // drops further messages, and returns false with the row untouched.
                if (!BattleUnit.game.itemHandler.adjustCount(BattleUnit.game.player.regionOffset + value, GameScreen.getOptionValue(this.view.dataSet2, value, 2, null), count, false)) {
                    if (notify) {
                        this.addMessage(BattleUnit.game.texts[39]);
                    }
                    return false;
                }
                // The row is refilled on every change: id regionOffset + value, kind 2, count,
                // type from set 2 column 2 and icon from column 6.
                this.inventory[BattleUnit.game.player.regionOffset + value][0] = (short)(BattleUnit.game.player.regionOffset + value);
                this.inventory[BattleUnit.game.player.regionOffset + value][1] = 2;
                this.inventory[BattleUnit.game.player.regionOffset + value][2] += count;
                this.inventory[BattleUnit.game.player.regionOffset + value][3] = (short)GameScreen.getOptionValue(this.view.dataSet2, value, 2, null);
                this.inventory[BattleUnit.game.player.regionOffset + value][4] = (short)GameScreen.getOptionValue(this.view.dataSet2, value, 6, null);
                GameScreen.getOptionValue(BattleUnit.game.screen.dataSet2, value, 0, name);
                // Only the text before the first '/' of a name is shown in messages.
                name[0] = GameScreen.splitLines(name[0], '/')[0];
                if (count < 0) {
                    if (notify) {
                        this.addMessage("\u5931\u53bb" + name[0] + " X" + -count);
                    }
                }
                else {
                    // Only gained materials advance quests.
                    addQuestProgress(value, count);
                    if (notify) {
                        this.addMessage("\u83b7\u5f97" + name[0] + " X" + count);
                    }
                }
            }
        }
        else if (type == 6) {
            if (this.inventory[value][2] + count > 99) {
                this.inventory[value][2] = 99;
                if (notify) {
                    this.addMessage(BattleUnit.game.texts[40]);
                }
            }
            else {
                if (!BattleUnit.game.itemHandler.adjustCount(value, GameScreen.getOptionValue(this.view.dataSet1, value, 1, null), count, false)) {
                    if (notify) {
                        this.addMessage(BattleUnit.game.texts[39]);
                    }
                    return false;
                }
                this.inventory[value][0] = (short)value;
                this.inventory[value][1] = 1;
                this.inventory[value][2] += count;
                this.inventory[value][3] = (short)GameScreen.getOptionValue(this.view.dataSet1, value, 1, null);
                this.inventory[value][4] = (short)GameScreen.getOptionValue(this.view.dataSet1, value, 14, null);
                GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, value, 0, name);
                name[0] = GameScreen.splitLines(name[0], '/')[0];
                if (count < 0) {
                    if (notify) {
                        this.addMessage("\u5931\u53bb" + name[0] + " X" + -count);
                    }
                }
                else if (notify) {
                    this.addMessage("\u83b7\u5f97" + name[0] + " X" + count);
                }
            }
        }
        else if (type == 7) {
            // Set-3 goods skip adjustCount, so below the cap they are granted and true is
            // returned.
            if (this.gearInventory[value][2] + count > 99) {
                this.gearInventory[value][2] = 99;
                if (notify) {
                    this.addMessage(BattleUnit.game.texts[40]);
                }
            }
            else {
                this.gearInventory[value][0] = (short)value;
                this.gearInventory[value][1] = 3;
                this.gearInventory[value][2] += count;
                this.gearInventory[value][3] = (short)GameScreen.getOptionValue(this.view.dataSet3, value, 1, null);
                this.gearInventory[value][4] = (short)GameScreen.getOptionValue(this.view.dataSet3, value, 10, null);
                GameScreen.getOptionValue(BattleUnit.game.screen.dataSet3, value, 0, name);
                name[0] = GameScreen.splitLines(name[0], '/')[0];
                if (count < 0) {
                    if (notify) {
                        this.addMessage("\u5931\u53bb" + name[0] + " X" + -count);
                    }
                }
                else if (notify) {
                    this.addMessage("\u83b7\u5f97" + name[0] + " X" + count);
                }
            }
        }
        else if (type == 8) {
            // Achievements 18 and 19 are rechecked after every soul change.
            this.soulCount += value;
            if (this.soulCount > 99999999) {
                this.soulCount = 99999999;
            }
            if (value < 0) {
                if (notify) {
                    this.addMessage("\u5931\u53bb \u9b42" + -value);
                }
            }
            else if (notify) {
                this.addMessage("\u83b7\u5f97 \u9b42" + value);
            }
            BattleUnit.game.checkAchievement(18);
            BattleUnit.game.checkAchievement(19);
        }
        else {
            // Any type outside 4 to 8 is equipment and goes through adjustCount with kind 1.
            if (!BattleUnit.game.itemHandler.adjustCount(value, 1, count, false)) {
                if (notify) {
                    this.addMessage(BattleUnit.game.texts[39]);
                }
                return false;
            }
            GameScreen.getOptionValue(BattleUnit.game.screen.dataSet0, value, 0, name);
            name[0] = GameScreen.splitLines(name[0], '/')[0];
            if (count < 0) {
                // A loss removes the first bag entry matching id and type in columns 0 and 1, at
                // most one entry whatever count is.
                for (int i = 0; i < this.bagItems.size(); ++i) {
                    final short[] entry = (short[])this.bagItems.elementAt(i);
                    if (value == entry[0] && type == entry[1]) {
                        this.bagItems.removeElementAt(i);
                        break;
                    }
                }
                if (notify) {
                    this.addMessage("\u5931\u53bb" + name[0] + " X" + -count);
                }
                return true;
            }
            // A gain adds one entry with count column 1 regardless of count; columns 3 and 10 to
            // 12 copy set 0's columns 1, 14, 22 and 23 as initUnit does for equipment recipes, and
            // the rest start at 0.
            final short[] entry = { (short)value, 0, 1, (short)GameScreen.getOptionValue(this.view.dataSet0, value, 1, null), 0, 0, 0, 0, 0, 0, (short)GameScreen.getOptionValue(this.view.dataSet0, value, 14, null), (short)GameScreen.getOptionValue(this.view.dataSet0, value, 22, null), (short)GameScreen.getOptionValue(this.view.dataSet0, value, 23, null) };
            this.bagItems.addElement(entry);
            if (notify) {
                this.addMessage("\u83b7\u5f97" + name[0] + " X" + count);
            }
        }
        return true;
    }
    
    /**
     * Uses one set-1 item by its type: 9 heals HP, 10 restores MP, 14 opens a lucky bag, 15
     * teleports, and any other type changes nothing but still returns true. It returns false when
     * a potion cannot be used or a bag yields only refused rewards; silent hides only the
     * potion-cooldown notices, not the full-bar ones.
     */
    final boolean useItem(final int item, final boolean silent) {
        final int itemType = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 1, null);
        if (itemType == 9) {
            if (this.hitPoints[0] == this.hitPoints[1]) {
                Dialog2.getInstance(BattleUnit.game).showNotice("\u6ee1\u8840\u65e0\u6cd5\u4f7f\u7528\u836f\u5242", null, 2);
                return false;
            }
            if (this.healTimer > 0) {
                if (!silent) {
                    Dialog2.getInstance(BattleUnit.game).showNotice("\u77ed\u65f6\u95f4\u5185\u65e0\u6cd5\u7ee7\u7eed\u4f7f\u7528\u6062\u590d\u5242", null, 2);
                }
                return false;
            }
            // Skill 39 at level 4 skips the 50-tick wait; drawScene shades the potion button from
            // healTimer.
            if (BattleUnit.game.player.skills[39][1] != 4) {
                this.healTimer = 50;
            }
            // Heal is column 3 times 10, raised by skill 39's value as a percentage: 30 with a
            // value of 20 gives 300 * 120 / 100 = 360, then capped at full HP.
            final int base = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 3, null) * 10;
            final int amount = base * (GameState2.skillValue(39, BattleUnit.game.player.skills[39][1], 0) + 100) / 100;
            this.hitPoints[0] = amount + this.hitPoints[0];
            if (this.hitPoints[0] > this.hitPoints[1]) {
                this.hitPoints[0] = this.hitPoints[1];
            }
            ++BattleUnit.game.potionsUsed;
        }
        else if (itemType == 10) {
            if (this.stats[4] == this.stats[6]) {
                Dialog2.getInstance(BattleUnit.game).showNotice("\u6ee1\u84dd\u65e0\u6cd5\u4f7f\u7528\u836f\u5242", null, 2);
                return false;
            }
            if (this.auraTimer > 0) {
                if (!silent) {
                    Dialog2.getInstance(BattleUnit.game).showNotice("\u77ed\u65f6\u95f4\u5185\u65e0\u6cd5\u7ee7\u7eed\u4f7f\u7528\u9b54\u529b\u6c34", null, 2);
                }
                return false;
            }
            if (BattleUnit.game.player.skills[39][1] != 4) {
                this.auraTimer = 50;
            }
            // Same formula as the heal, applied to stats[4] with stats[6] as its cap.
            final int base = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 3, null) * 10;
            final int amount = base * (GameState2.skillValue(39, BattleUnit.game.player.skills[39][1], 0) + 100) / 100;
            this.stats[4] = (short)(amount + this.stats[4]);
            if (this.stats[4] > this.stats[6]) {
                this.stats[4] = this.stats[6];
            }
            ++BattleUnit.game.ethersUsed;
        }
        else if (itemType == 14) {
            // lucky bag: up to three random rewards
            final Vector<String> rewards = new Vector<String>();
            final String[] name = { "" };
            // A reward that a full bag refuses is not listed. If every rolled reward is refused,
            // the bag is kept.
            boolean refused = false;
            // Bag slot i uses columns 2 + 3i (kind), 3 + 3i (value) and 4 + 3i (chance); a slot
            // pays when its kind is nonzero and game.random(100) is below chance, in a count of
            // random(3) + 1.
            for (int i = 0; i < 3; ++i) {
                final int kind = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, i * 3 + 2, null);
                final int chance = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, i * 3 + 4, null);
                final int roll = BattleUnit.game.random(100);
                if (kind != 0 && roll < chance) {
                    final int value = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, i * 3 + 3, null);
                    final int count = BattleUnit.game.random(3) + 1;
                    switch (kind) {
                        // Kind 1 gives one equipment piece through giveReward's fallback with type
                        // 0, ignoring count.
                        case 1: {
                            if (!this.giveReward(value, 0, 1, false)) {
                                refused = true;
                                break;
                            }
                            GameScreen.getOptionValue(BattleUnit.game.screen.dataSet0, value, 0, name);
                            name[0] = GameScreen.splitLines(name[0], '/')[0];
                            rewards.addElement(name[0] + " X1");
                            break;
                        }
                        // Kind 2 picks a random material by rank: tens digits must match value's,
                        // and a value ending in 0 accepts the whole ten, so 30 takes ranks 30 to
                        // 39 while 34 takes only 34. No match gives nothing and does not count as
                        // refused.
                        case 2: {
                            final Vector<String> materials = new Vector<String>();
                            for (int j = 0; j <= this.view.dataSet2.size() / 2 - 2; ++j) {
                                final int rank = GameScreen.getOptionValue(this.view.dataSet2, j, 4, null);
                                if (rank / 10 == value / 10) {
                                    if (value % 10 == 0) {
                                        materials.addElement(new StringBuilder(String.valueOf(j)).toString());
                                    }
                                    else if (rank % 10 == value % 10) {
                                        materials.addElement(new StringBuilder(String.valueOf(j)).toString());
                                    }
                                }
                            }
                            if (materials.size() > 0) {
                                final byte material = (byte)Integer.parseInt(materials.elementAt((byte)BattleUnit.game.random(materials.size())).toString());
                                if (!this.giveReward(material, 5, count, false)) {
                                    refused = true;
                                    break;
                                }
                                GameScreen.getOptionValue(BattleUnit.game.screen.dataSet2, material, 0, name);
                                name[0] = GameScreen.splitLines(name[0], '/')[0];
                                rewards.addElement(name[0] + " X" + count);
                            }
                            break;
                        }
                        case 3: {
                            if (!this.giveReward(value, 6, count, false)) {
                                refused = true;
                                break;
                            }
                            GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, value, 0, name);
                            name[0] = GameScreen.splitLines(name[0], '/')[0];
                            rewards.addElement(name[0] + " X" + count);
                            break;
                        }
                        case 4: {
                            // Kind 4 gives value gold changed by random(41) - 20 percent: 1000
                            // with -5 gives 950, and the notice shows the same sum.
                            final int percent = BattleUnit.game.random(41) - 20;
                            this.giveReward(value * percent / 100 + value, 4, 0, false);
                            rewards.addElement("\u91d1\u94b1" + (percent * value / 100 + value));
                            break;
                        }
                        case 5: {
                            // Kind 5's set-3 grant is never refused here and is always listed.
                            this.giveReward(value, 7, count, false);
                            GameScreen.getOptionValue(BattleUnit.game.screen.dataSet3, value, 0, name);
                            name[0] = GameScreen.splitLines(name[0], '/')[0];
                            rewards.addElement(name[0] + " X" + count);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            // Up to three reward names are joined with commas into one notice.
            if (rewards.size() > 0) {
                final String first = rewards.elementAt(0).toString();
                final String second = (rewards.size() > 1) ? ("," + rewards.elementAt(1).toString()) : "";
                final String third = (rewards.size() > 2) ? ("," + rewards.elementAt(2).toString()) : "";
                Dialog2.getInstance(BattleUnit.game).showNotice("\u606d\u559c\u4f60\u83b7\u5f97\u4e86" + first + second + third, null, 2);
            }
            else if (refused) {
                Dialog2.getInstance(BattleUnit.game).showNotice(BattleUnit.game.texts[39], null, 2);
                return false;
            }
            else {
                Dialog2.getInstance(BattleUnit.game).showNotice("\u798f\u888b\u91cc\u4ec0\u4e48\u90fd\u6ca1\uff0c\u795d\u60a8\u597d\u8fd0", null, 2);
            }
        }
        else if (itemType == 15) {
            // BattleMenu.mode is reset to 0 before game.travel gets columns 2 to 5 of the item.
            BattleMenu.mode = 0;
            final int x = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 2, null);
            final int y = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 3, null);
            final int map = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 4, null);
            final int direction = GameScreen.getOptionValue(BattleUnit.game.screen.dataSet1, item, 5, null);
            BattleUnit.game.travel(x, y, map, direction);
        }
        // Achievements 16 and 17 are checked after every use that returns true.
        BattleUnit.game.checkAchievement(16);
        BattleUnit.game.checkAchievement(17);
        return true;
    }
    
    /**
     * Maps a touch point to the key codes onRouteStep handles: skill buttons at layout points 3, 4
     * and 5 give 49, 51 and 55 (slots 0 to 2), buttons at points 12, 14, 13, 15 and 16 give -6,
     * 99, -7, 100 and 101, and 0 means nothing was hit. Zones are rebuilt on each call from the
     * current layout.
     */
    public final byte getMenuAction(final int x, final int y) {
        byte action = 0;
        this.view.clearHitZones();
        for (int i = 0; i < 3; ++i) {
            final short[] skillPoint = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, i + 3, this.view.useTiles);
            // Each skill zone pads its button by 5 pixels on every side; one zone is added per
            // pass and they are not cleared between passes.
            this.view.setHitZone(i, skillPoint[0] - BattleUnit.game.buttonInset - 5, skillPoint[1] - BattleUnit.game.buttonInset - 5, BattleUnit.game.buttonSize + 10, BattleUnit.game.buttonSize + 10, i + 3);
            action = (byte)this.view.hitTestOption(x, y);
            switch (action) {
                case 3: {
                    action = 49;
                    break;
                }
                case 4: {
                    action = 51;
                    break;
                }
                case 5: {
                    action = 55;
                    break;
                }
                default: {
                    break;
                }
            }
            if (action != 0) {
                return action;
            }
        }
        // The other buttons get 8 pixels of padding, except points 15 and 16, which use fixed 62
        // by 88 and 90 by 86 boxes centred on them.
        if (action == 0) {
            this.view.clearHitZones();
            final short[] menuPoint = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 12, this.view.useTiles);
            this.view.setHitZone(6, menuPoint[0] - BattleUnit.game.buttonInset - 8, menuPoint[1] - BattleUnit.game.buttonInset - 8, BattleUnit.game.buttonSize + 16, BattleUnit.game.buttonSize + 16, 12);
            final short[] ratedPoint = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 14, this.view.useTiles);
            this.view.setHitZone(7, ratedPoint[0] - BattleUnit.game.buttonInset - 8, ratedPoint[1] - BattleUnit.game.buttonInset - 8, BattleUnit.game.buttonSize + 16, BattleUnit.game.buttonSize + 16, 14);
            final short[] shopPoint = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 13, this.view.useTiles);
            this.view.setHitZone(8, shopPoint[0] - BattleUnit.game.buttonInset - 8, shopPoint[1] - BattleUnit.game.buttonInset - 8, BattleUnit.game.buttonSize + 16, BattleUnit.game.buttonSize + 16, 13);
            final short[] upgradePoint = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 15, this.view.useTiles);
            this.view.setHitZone(9, upgradePoint[0] - 31, upgradePoint[1] - 44, 62, 88, 15);
            final short[] returnPoint = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 16, this.view.useTiles);
            this.view.setHitZone(10, returnPoint[0] - 45, returnPoint[1] - 43, 90, 86, 16);
            action = (byte)this.view.hitTestOption(x, y);
            // Each button hit also clears the touch state before the code is returned.
            if (action == 14) {
                action = 99;
                this.view.clearTouch();
            }
            else if (action == 12) {
                action = -6;
                this.view.clearTouch();
            }
            else if (action == 13) {
                action = -7;
                this.view.clearTouch();
            }
            else if (action == 15) {
                action = 100;
                this.view.clearTouch();
            }
            else if (action == 16) {
                action = 101;
                this.view.clearTouch();
            }
        }
        return action;
    }
    
    /**
     * Draws the player's HUD, and nothing while frames is null or hidden is set: corner art,
     * joystick, portrait, bars, slot and attack buttons, status icons, optional buttons, timer,
     * hit counter, potion counters, cooldown arcs, tutorial arrows and the newest message.
     */
    final void drawScene(final Graphics graphics) {
        if (this.frames != null && !this.hidden) {
            if (this.view.debugTouch) {
                for (int i = 0; i < MapScene.hotspots.length; ++i) {
                    graphics.setColor(16711680);
                    graphics.drawRect(MapScene.hotspots[i][0], MapScene.hotspots[i][1], 54, 54);
                }
            }
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, 0, 0, 0, -1, null);
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, 0, GameScreen.screenHeight, 0, -1, null);
            // Once rated, the top-right art shows button 14 in place of 13, while getMenuAction
            // keeps zones for both.
            if (GameActivity.hasRated) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth, 0, 0, 12, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth, 0, 0, 14, null);
            }
            else {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth, 0, 0, 12, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth, 0, 0, 13, null);
            }
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, -1, null);
            // Outside relative mode the joystick is drawn at layout point 7, which is also kept in
            // cursorPos.
            if (GameThread.instance.relativeMode) {
                BattleUnit.game.drawJoystick(graphics);
            }
            else {
                this.cursorPos = this.view.findPointWrap(GameScreen.itemSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 7, this.view.useTiles);
                BattleUnit.game.drawJoystick(graphics, this.cursorPos[0], this.cursorPos[1]);
            }
            final short[] portraitPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 8);
            int portrait;
            // Portrait frame is 15 plus 0, 1 or 36 by heroClass; any other class falls back to 15.
            switch (BattleUnit.game.heroClass) {
                case 0: {
                    portrait = 0;
                    break;
                }
                case 1: {
                    portrait = 1;
                    break;
                }
                case 2: {
                    portrait = 36;
                    break;
                }
                default: {
                    portrait = 0;
                    break;
                }
            }
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, portraitPoint[0], portraitPoint[1], 1, portrait + 15, null);
            final short[] hpPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 0);
            // Bars scale to 134 pixels, so 50 of 200 HP gives 33; the clip array {left, top,
            // right, bottom} is 15 pixels tall.
            final int hpWidth = this.hitPoints[0] * 134 / this.hitPoints[1];
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, hpPoint[0], hpPoint[1], 1, 0, new short[] { hpPoint[0], hpPoint[1], (short)(hpWidth + hpPoint[0]), (short)(hpPoint[1] + 15) });
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, hpPoint[0], hpPoint[1], 1, 12, null);
            final short[] mpPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 1);
            final int mpWidth = this.stats[4] * 134 / this.stats[6];
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, mpPoint[0], mpPoint[1], 1, 1, new short[] { mpPoint[0], mpPoint[1], (short)(mpWidth + mpPoint[0]), (short)(mpPoint[1] + 15) });
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, mpPoint[0], mpPoint[1], 1, 13, null);
            final short[] expPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 2);
            final int expWidth = this.expProgress[0] * 134 / this.expProgress[1];
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, expPoint[0], expPoint[1], 1, 2, new short[] { expPoint[0], expPoint[1], (short)(expWidth + expPoint[0]), (short)(expPoint[1] + 15) });
            this.view.drawVectorSprite(graphics, GameScreen.itemSet, expPoint[0], expPoint[1], 1, 14, null);
            final short[] slot1Point = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 3);
            if (this.view.highlightSlot1) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot1Point[0], slot1Point[1], 1, 23, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot1Point[0], slot1Point[1], 1, 25, null);
            }
            else {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot1Point[0], slot1Point[1], 1, 22, null);
            }
            final short[] slot2Point = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 4);
            if (this.view.highlightSlot2) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot2Point[0], slot2Point[1], 1, 23, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot2Point[0], slot2Point[1], 1, 25, null);
            }
            else {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot2Point[0], slot2Point[1], 1, 22, null);
            }
            final short[] slot3Point = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 5);
            if (this.view.highlightSlot3) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot3Point[0], slot3Point[1], 1, 23, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot3Point[0], slot3Point[1], 1, 25, null);
            }
            else {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot3Point[0], slot3Point[1], 1, 22, null);
            }
            final short[] attackPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 6);
            if (this.view.attackPressed) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, attackPoint[0], attackPoint[1], 1, 9, null);
            }
            else {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, attackPoint[0], attackPoint[1], 1, 8, null);
            }
            final short[] levelPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 9);
            BattleUnit.game.screen.drawTextSprites(graphics, levelPoint[0], levelPoint[1], "" + BattleUnit.game.player.stats[25], null, 10, 16);
            final short[] statusPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 18);
            this.view.drawVectorSprite(graphics, this.view.smallGlyphs, statusPoint[0], statusPoint[1], 19, 10, null);
            this.view.drawVectorSprite(graphics, this.view.smallGlyphs, statusPoint[0], statusPoint[1], 19, 1, null);
            // statBonuses[10], slowTimer, and stunTimer or statBonuses[11] each overlay icon 43,
            // 44 or 45 at the same spot, with a frame switching between 46 and 47 every 5 ticks of
            // timers[0].
            if (this.statBonuses[10] > 0) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, statusPoint[0], statusPoint[1] + 50, 1, 43, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, statusPoint[0], statusPoint[1] + 50, 1, BattleUnit.game.timers[0] / 5 % 2 + 46, null);
            }
            if (this.slowTimer > 0) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, statusPoint[0], statusPoint[1] + 50, 1, 44, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, statusPoint[0], statusPoint[1] + 50, 1, BattleUnit.game.timers[0] / 5 % 2 + 46, null);
            }
            if (this.stunTimer > 0 || this.statBonuses[11] > 0) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, statusPoint[0], statusPoint[1] + 50, 1, 45, null);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, statusPoint[0], statusPoint[1] + 50, 1, BattleUnit.game.timers[0] / 5 % 2 + 46, null);
            }
            final short[] returnPoint = this.view.findPoint(GameScreen.itemSet, 0, 0, 0, 16);
            if (this.view.featureFlagB) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, returnPoint[0], returnPoint[1], 1, 42, null);
            }
            final short[] upgradePoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, 0, 0, 15);
            // The icon at point 15 cycles frames 35 to 38, one every 5 ticks.
            final int frame = BattleUnit.game.timers[0] / 5 % 4;
            if (this.view.featureFlagA) {
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, upgradePoint[0], upgradePoint[1], 1, frame + 35, null);
            }
            final short[] alertPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, 0, 0, 17);
            // any skill not yet learned whose unlock level has been reached
            boolean hasNewSkill = false;
            for (int j = 0; j < 12; ++j) {
                // j below 6 takes the class's six skills (heroClass * 6 + j) and j from 6 takes 18
                // to 23; a skill's learned level sits at skills[skill + 21]. For heroClass 1 that
                // checks skills 6 to 11 and 18 to 23.
                final int skill = (j < 6) ? (BattleUnit.game.heroClass * 6 + j) : (j + 12);
                if (BattleUnit.game.player.skills[skill + 21][1] == 0 && BattleUnit.game.requiredLevel(skill) <= BattleUnit.game.player.stats[25]) {
                    hasNewSkill = true;
                }
            }
            if (this.bonusCount > 0 || hasNewSkill) {
                // The alert cycles frames 39 to 41, one every 5 ticks.
                final int blink = BattleUnit.game.timers[0] / 5 % 3;
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, alertPoint[0], alertPoint[1], 1, blink + 39, null);
            }
            graphics.setColor(1827328);
            if (BattleUnit.game.timerShown) {
                // timerTicks count 20 per second and 1200 per minute, so 2500 ticks show 02:05:
                // 2500 / 1200 = 2 minutes and 2500 % 1200 / 20 = 5 seconds.
                final int minutes = BattleUnit.game.timerTicks / 1200;
                if (minutes < 10) {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 88, 20, "0" + minutes, null, 7, 35);
                }
                else {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 88, 20, "" + minutes, null, 7, 35);
                }
                BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 49, 20, ":", null, 7, 35);
                final int seconds = BattleUnit.game.timerTicks % 1200 / 20;
                if (seconds < 10) {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 75 + 35, 20, "0" + seconds, null, 7, 35);
                }
                else {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 75 + 35, 20, "" + seconds, null, 7, 35);
                }
            }
            final int lineHeight = GameScreen.font.getLineHeight();
            // Digits grow leftward from the '@' at 35 pixels each, so 123 starts at screenWidth -
            // 175.
            if (this.hitCount > 0) {
                BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 70, lineHeight + 160, "@", null, 7, 35);
                if (this.hitCount < 10) {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 70 - 35, lineHeight + 160, "" + this.hitCount, null, 7, 35);
                }
                else if (this.hitCount < 100) {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 70 - 70, lineHeight + 160, "" + this.hitCount, null, 7, 35);
                }
                else if (this.hitCount < 1000) {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 70 - 105, lineHeight + 160, "" + this.hitCount, null, 7, 35);
                }
                else {
                    BattleUnit.game.screen.drawTextSprites(graphics, GameScreen.screenWidth - 70 - 140, lineHeight + 160, "" + this.hitCount, null, 7, 35);
                }
            }
            // Potion buttons sit at layout points 10 and 11. While a timer runs, the icon is
            // clipped to the part of a 50-pixel box below timer * 49 / 50: at 50 only the bottom
            // row shows, at 25 the lower 26 rows.
            for (int k = 0; k < 2; ++k) {
                final short[] potionPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, k + 10);
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, potionPoint[0] - 6, potionPoint[1] - 6, 1, 48, null);
                if (k == 0) {
                    if (this.healTimer == 0) {
                        this.view.drawVectorSprite(graphics, GameScreen.itemSet, potionPoint[0] - 6, potionPoint[1] - 6, 1, 49, null);
                    }
                    else {
                        final int cover = this.healTimer * 49 / 50;
                        this.view.drawVectorSprite(graphics, GameScreen.itemSet, potionPoint[0] - 6, potionPoint[1] - 6, 1, 49, new short[] { (short)(potionPoint[0] - 6 - 16), (short)(cover + (potionPoint[1] - 6 - 25)), (short)(potionPoint[0] - 6 + 16), (short)(potionPoint[1] - 6 + 25) });
                    }
                }
                else if (k == 1) {
                    if (this.auraTimer == 0) {
                        this.view.drawVectorSprite(graphics, GameScreen.itemSet, potionPoint[0] - 6, potionPoint[1] - 6, 1, 50, null);
                    }
                    else {
                        final int cover = this.auraTimer * 49 / 50;
                        this.view.drawVectorSprite(graphics, GameScreen.itemSet, potionPoint[0] - 6, potionPoint[1] - 6, 1, 50, new short[] { (short)(potionPoint[0] - 6 - 16), (short)(cover + (potionPoint[1] - 6 - 25)), (short)(potionPoint[0] - 6 + 16), (short)(potionPoint[1] - 6 + 25) });
                    }
                }
                short total = 0;
                // Each counter sums four inventory rows: 0 to 3 for the first button, 4 to 7 for
                // the second.
                for (int l = 0; l < 4; ++l) {
                    total += this.inventory[k * 4 + l][2];
                }
                // Counts are right-aligned at 8 pixels per digit: three digits start at +2, two at
                // +10 and one at +18.
                if (total > 99) {
                    BattleUnit.game.screen.drawTextSprites(graphics, potionPoint[0] + 2, potionPoint[1] + 0, "" + total, null, 10, 16);
                }
                else if (total > 9) {
                    BattleUnit.game.screen.drawTextSprites(graphics, potionPoint[0] + 2 + 8, potionPoint[1] + 0, "" + total, null, 10, 16);
                }
                else {
                    BattleUnit.game.screen.drawTextSprites(graphics, potionPoint[0] + 2 + 16, potionPoint[1] + 0, "" + total, null, 10, 16);
                }
            }
            // Only slots 0 to 2 have buttons; a slot without enough mana for calcItemCost gets
            // overlay 21.
            for (int slot = 0; slot < 3; ++slot) {
                final short[] slotPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, slot + 3);
                if (this.partySlots[slot] >= 0) {
                    BattleUnit.game.screen.drawVectorSprite(graphics, GameScreen.itemSet, slotPoint[0] + 0, slotPoint[1] + 1, 8, this.partySlots[slot], null);
                    if (this.stats[4] < this.calcItemCost(this.partySlots[slot])) {
                        BattleUnit.game.screen.drawVectorSprite(graphics, GameScreen.itemSet, slotPoint[0], slotPoint[1], 8, 21, null);
                    }
                    if (this.skills[this.partySlots[slot]][4] < this.skills[this.partySlots[slot]][2]) {
                        // cooldown sweep in degrees
                        final int remaining = this.equipCharges[slot] * 40 * 360;
                        final byte cooldown = this.skills[this.partySlots[slot]][2];
                        final int bonus = isSpecialTile(this.partySlots[slot]) ? GameState2.skillValue(GameState2.cooldownBonusSkill(this.partySlots[slot]), BattleUnit.game.player.skills[GameState2.cooldownBonusSkill(this.partySlots[slot])][1], 0) : 0;
                        final int sweep = remaining / ((cooldown - bonus) * 1000);
                        graphics.setColor(1973790);
                        graphics.drawArc(slotPoint[0] - 23 - 4, slotPoint[1] - 23 - 4, sweep);
                    }
                }
            }
            final short[] slot1ArrowPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 3);
            if (this.view.highlightSlot1) {
                // Tutorial arrows bob down 1 to 10 pixels with timers[0].
                final int bob = BattleUnit.game.timers[0] % 10 + 1;
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot1ArrowPoint[0], bob + slot1ArrowPoint[1], 1, 26, null);
            }
            final short[] slot2ArrowPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 4);
            if (this.view.highlightSlot2) {
                final int bob = BattleUnit.game.timers[0] % 10 + 1;
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot2ArrowPoint[0], bob + slot2ArrowPoint[1], 1, 26, null);
            }
            final short[] slot3ArrowPoint = this.view.findPoint(GameScreen.itemSet, GameScreen.screenWidth, GameScreen.screenHeight, 0, 5);
            if (this.view.highlightSlot3) {
                final int bob = BattleUnit.game.timers[0] % 10 + 1;
                this.view.drawVectorSprite(graphics, GameScreen.itemSet, slot3ArrowPoint[0], bob + slot3ArrowPoint[1], 1, 26, null);
            }
            if (!BattleUnit.game.messagesHidden) {
                // Only the first logged message is drawn, at y 290 over background sprite 3, and
                // only while its stored line is no lower than screenHeight - 30, which holds for a
                // message logged into an empty log.
                for (int line = 0; line < this.messageLog.size() / 2; ++line) {
                    if (line == 0) {
                        this.view.drawVectorSprite(graphics, GameScreen.itemSet, GameScreen.screenWidth / 2, 290, 1, 3, null);
                    }
                    if (line > 0) {
                        break;
                    }
                    if (((int[])this.messageLog.elementAt(line * 2 + 1))[0] <= GameScreen.screenHeight - 30) {
                        GameScreen.drawOutlinedText(this.messageLog.elementAt(line * 2).toString(), GameScreen.screenWidth / 2, (30 - GameScreen.font.getLineHeight()) / 2 + 290, graphics);
                    }
                }
            }
            // Ends with a full-screen clip, so drawing after the HUD starts unclipped.
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }
    
    /**
     * Adds mastery points and raises game.masteryLevel by at most one per call, any surplus
     * staying in current. The need grows by the new level times 100, so going from level 0 to 1
     * with a need of 50 leaves a need of 150. Reaching level 10, or being there already, sets
     * current to the need, filling the bar.
     */
    public final void addSkillExp(final int amount) {
        this.skillProgress[0] += amount;
        if (this.skillProgress[0] >= this.skillProgress[1]) {
            if (BattleUnit.game.masteryLevel < 10) {
                ++BattleUnit.game.masteryLevel;
                if (BattleUnit.game.masteryLevel != 10) {
                    this.skillProgress[0] -= this.skillProgress[1];
                    this.skillProgress[1] = this.skillProgress[1] + BattleUnit.game.masteryLevel * 100;
                }
                else {
                    this.skillProgress[0] = this.skillProgress[1];
                }
            }
            else {
                this.skillProgress[0] = this.skillProgress[1];
            }
        }
    }
    
    /**
     * Turns the player into a new level-1 character of game.heroClass: every skill level, stat
     * bonus and party timer cleared, the class's first two skills (skillsPerClass * heroClass and
     * the next) in slots 0 and 1, the other slots -1, and experience and mastery back to needs of
     * 100 and 50. Ten each of items 0 and 4 are added quietly to whatever inventory holds; they
     * fall in the two potion groups drawScene counts.
     */
    @Override
    final void resetState() {
        for (int i = 0; i < BattleUnit.game.player.skills.length; ++i) {
            BattleUnit.game.player.skills[i][1] = 0;
        }
        for (int j = 0; j < this.statBonuses.length; ++j) {
            this.statBonuses[j] = 0;
        }
        this.stats[12] = 0;
        this.stats[23] = 0;
        this.partySlots = new byte[6];
        this.partyTimers = new int[6];
        this.state[13] = 1;
        this.updateStats(1, BattleUnit.game.heroClass, false);
        this.chargeLevel = 0;
        this.partySlots[0] = (byte)(BattleUnit.game.skillsPerClass * BattleUnit.game.heroClass + 0);
        this.partySlots[1] = (byte)(BattleUnit.game.skillsPerClass * BattleUnit.game.heroClass + 1);
        this.partySlots[2] = -1;
        this.partySlots[3] = -1;
        this.partySlots[4] = -1;
        this.partySlots[5] = -1;
        this.bossPhase = 0;
        this.expProgress[0] = 0;
        this.expProgress[1] = 100;
        this.skillProgress[0] = 0;
        this.skillProgress[1] = 50;
        this.giveReward(0, 6, 10, false);
        this.giveReward(4, 6, 10, false);
    }
    
    /**
     * Marks the first rewardTable row whose column 0 equals map by setting column 3 to 1 and
     * keeping its index in bossPhase; no match changes nothing.
     */
    final void markBoss(final int map) {
        for (int i = 0; i < this.rewardTable.length; ++i) {
            if (map == this.rewardTable[i][0]) {
                this.rewardTable[i][3] = 1;
                this.bossPhase = (byte)i;
                break;
            }
        }
    }
    
    /**
     * Repeats reviveInPlace's revival step by step, adds two revives to view.reviveCount and 10000
     * gold to game.player (capped at 99999999), and calls advanceChapter after the save header is
     * written.
     */
    public final void randomizeSpawnPoints() {
        this.view.autoMode = false;
        this.setAction(this.state[9], this.state[11], 0, false);
        BattleUnit.game.playerDead = false;
        BattleUnit.game.player.phaseTimer = 200;
        this.view.reviveCount += 2;
        BattleUnit.game.player.gold += 10000;
        if (BattleUnit.game.player.gold > 99999999) {
            BattleUnit.game.player.gold = 99999999;
        }
        this.currentPanel = new SaveMenu(BattleUnit.game);
        this.currentPanel.saveHeader();
        this.currentPanel = null;
        this.view.advanceChapter();
        this.damageLabels.removeAllElements();
        for (int i = 0; i < 6; ++i) {
            this.statBonuses[i + 8] = 0;
        }
        this.state[43] = 0;
        this.state[75] = this.state[31];
        this.state[22] = this.state[32];
        this.hitPoints[0] = this.hitPoints[1];
        this.stats[4] = this.stats[6];
    }
    
    /**
     * Revives the player in place with a penalty: justDied is set and a toast task posted to the
     * UI thread, then 10 percent of the current need is taken from experience and 10 percent of
     * gold, each floored at 0. A need of 305 costs 30 experience and 999 gold loses 99. The player
     * is sent to rewardTable row 0 unless stateValue(2, 0, false) returns 0.
     */
    public final void retreatFromBattle() {
        BattleUnit.game.justDied = true;
        GameActivity.getInstance().runOnUiThread(new DeathToastTask(this));
        this.reviveInPlace();
        this.expProgress[0] -= this.expProgress[1] * 10 / 100;
        if (this.expProgress[0] < 0) {
            this.expProgress[0] = 0;
        }
        this.gold -= this.gold * 10 / 100;
        if (this.gold < 0) {
            this.gold = 0;
        }
        if (BattleUnit.game.stateValue(2, 0, false) != 0) {
            BattleUnit.game.travel(this.rewardTable[0][0], this.rewardTable[0][1], this.rewardTable[0][2], this.rewardTable[0][3]);
        }
    }
    
    /**
     * Gives game.player.tradeType of a random material whose rank matches targetRank by the lucky
     * bag's kind-2 rule (same tens digit, units 0 accepting the whole ten), with notify on;
     * nothing happens when no rank matches.
     */
    final void autoUseItem() {
        final Vector<String> materials = new Vector<String>();
        for (int i = 0; i <= this.view.dataSet2.size() / 2 - 2; ++i) {
            final int rank = GameScreen.getOptionValue(this.view.dataSet2, i, 4, null);
            if (rank / 10 == this.targetRank / 10) {
                if (this.targetRank % 10 == 0) {
                    materials.addElement(new StringBuilder(String.valueOf(i)).toString());
                }
                else if (rank % 10 == this.targetRank % 10) {
                    materials.addElement(new StringBuilder(String.valueOf(i)).toString());
                }
            }
        }
        if (materials.size() > 0) {
            this.giveReward((byte)Integer.parseInt(materials.elementAt((byte)BattleUnit.game.random(materials.size())).toString()), 5, BattleUnit.game.player.tradeType, true);
        }
    }
}
