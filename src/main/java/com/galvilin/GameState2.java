package com.galvilin;

import android.graphics.Point;

import app.graphics.Graphics;
import com.obvator.thor5.GameActivity;

import java.util.Random;
import java.util.Vector;

/**
 * The world of one game: the loaded map, the player and the other units, the scripts, the open
 * menus, the camera and the timers. GameScreen creates it once the data is loaded and hands it the
 * play screen: update(key, touch) every frame (true = back to the title) and draw(g).
 */
public class GameState2 {
   /** Tile steps of the four facings: 0 down, 1 right, 2 up, 3 left. */
   public static short[][] DIR_OFFSETS = new short[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
   /** Product being ordered; PurchaseListener hands it to FeeRewardStore.performAction. */
   public static int feeId;
   /** Joystick base and knob, written by GameThread and read by MapScene; (-1, -1) = none yet. */
   public static Point touchStart = new Point(-1, -1);
   public static Point touchEnd = new Point(-1, -1);
   /** Rest point of the knob (the stick centre), set by GameScreen when it lays out the controls. */
   public static Point stickPoint;
   /** Goal of each achievement, in the order of TextTables.titles (see checkAchievement). */
   private static final int[] achievementGoals = {20, 100, 500, 1000, 10000, 5000, 30000, 200000, 1000000, 5000000,
         10, 30, 50, 70, 85, 99, 999, 999, 10000, 99999};
   /**
    * One generator shared by every GameState2, so random() draws from a single sequence.
    */
   private static final Random rng = new Random();

   public GameScreen screen;
   public MapScene player;
   /** The player's spirit; PetScreen and BattleScreen read and train it. */
   public BattleUnit pet;
   /** The scene renderer: map layers, camera shake, flash and fade. */
   public SceneRenderer camera;
   public PathFinder pathFinder;
   public ItemHandler itemHandler;
   /** The script engine; every ScriptRunner queued in pending/activeScripts runs through it. */
   public ScriptRunner scriptRunner;
   public InputControl controller;
   public QuestEntry questLog;

   // state slots: [0] mode (4 play, 6..18 and 22 menus, 19 scripts, 5 game over), [1] script
   // entry index, [2] current map, [4]/[5] values written by scripts
   private int[] states;
   public Vector units;
   public Vector enemies;
   public Vector drawList;
   /** The open menu (at most one BattleMenu); emptied whenever the mode changes. */
   public Vector menus;
   /** Set when a menu is to be (re)opened; cleared once update has built it (UpgradePanel and TaskPage ignore touches until then). */
   public boolean menuOpen;
   public Vector pendingScripts;
   public Vector activeScripts;
   /** BattleScreen's fight log: a String, then {reveal progress, pet HP, enemy HP}. */
   public Vector battleLog;
   public int dirtyFlags;
   public boolean needsRedraw;
   public boolean fireLocked;
   public int[] timers;

   // camera and view: view[0..1] pixel of the walk's first tile, [2..5] visible tile range,
   // [6..7] translation from map pixels to screen pixels, [8..9] map size in pixels, [10..11]
   // map size in tiles (GameScreen.loadMap writes 8..11)
   public short[] view;
   public short[] viewport;
   public short[] tileSize;
   public short cameraX;
   public short cameraY;
   public short panX;
   public short panY;
   public boolean cameraFollow;
   public boolean scrolling;
   private int cameraMode;

   // the loaded map, filled by GameScreen.loadMap and freed by GameScreen.unloadState
   public String mapName;
   public short[] tileIndices;
   public short[] tileOffsets;
   public byte[] tileMetrics;
   public int[] tileMasks;
   public short[] tileRules;
   public short[][] effectIds;
   public String[][] scriptTexts;
   public int[][] scripts;
   public int[][] tileMap;
   public int currentMap;
   public byte mapNode;
   public byte mapState;
   public int currentCard;

   // game progress (saved by SaveMenu)
   public byte[][] eventStates;
   public int[] variables;
   public byte[][] quests;
   public int difficulty;
   public int playTime;
   public byte[] selectedShopFlags;
   public byte[] questFlags;
   public byte[] moneyFlags;
   public byte[] counterData;
   public byte[] scaleFlags;
   public short tickCount;
   public short killCount;
   public short dropCount;
   public short stepTotal;
   public byte heroClass;
   public int timerCount;
   public boolean eventFlag;
   public int timerA;
   public int timerB;
   public int timerC;
   public byte charge;
   public boolean loading;
   public boolean interrupted;

   // slot headers and new game
   public short[] heroLevels;
   public byte[] heroTiers;
   public byte[] heroUnlocks;
   public short unlockedCount;
   public short rank;
   public byte lives;
   public byte newGameFlag;
   public int startMap = 1;
   public int startPoint;
   public int chapterIndex;
   public boolean showRecap;
   public boolean showStory;
   public String[] texts;
   public byte[] recoverRates;

   // achievements and the popup GameScreen draws for them
   public byte[] achieved;
   public short achievementPoints;
   public boolean popupActive;
   public int popupFrame;
   public int popupIndex;
   public int potionsUsed;
   public int ethersUsed;
   public short masteryLevel;
   public byte questNotice;

   // player and battle helpers
   public short[][] levelUpBonus;
   public short[] statusDurations;
   public int skillsPerClass;
   public BattleUnit lockTarget;
   public BattleUnit target;
   public boolean critFlash;
   public boolean holdLastFrame;
   public boolean inCutscene;
   public boolean playerDead;
   public boolean justDied;
   public boolean flying;
   public boolean messagesHidden;
   public int mapMode;
   public byte tutorialStep;
   public byte tutorialSlot;
   public byte guideSlot;
   public byte[] guideSkill;
   public short buttonSize;
   public short buttonInset;
   public boolean suppressEvents;
   public byte actionMode;
   public byte equipSlot;
   public byte itemSlot;
   public byte[] slotPattern;
   public short slotTimer;
   public int currentTime;
   public short pageRows;
   public byte activeTask;
   public byte menuMode;
   public int pageMode;
   public int region;
   public int shopIndex;
   public byte shopId;
   public byte shopCursor;
   public int selectedOption;
   public int saveSlot;
   public boolean keyCancel;
   public boolean boxVisible;
   public boolean boxReady;
   public long startTime;
   public int delaySteps;
   public byte frameSelect;

   // script state
   public boolean warping;
   public int fade;
   public boolean cutscene;
   public boolean npcControlled;
   public boolean waitAnim;
   public BattleUnit animUnit;
   public int animId;
   public boolean animStarted;
   public int walkTick;
   public int walkTime;
   public boolean walkForward;
   public int fxDirection;
   public int fxAnim;
   public int fxTick;
   public int fxDuration;
   public int fxEffect;
   public int countdown;
   public boolean countdownPaused;
   public boolean timerShown;
   public int timerTicks;
   public boolean conditionMet;
   public int eventStage;
   public byte weather;
   public Sprite[] particles;
   public boolean exitRequested;
   public short[] drawOptions;

   /**
    * Input state the scripts drive: auto-walk (autoTime ticks towards autoDir), reversed
    * directions, and a lock that holds the player still until the script frees it.
    */
   static final class InputControl {
      BattleUnit unit;
      boolean enabled;
      int autoTime;
      byte autoDir;
      boolean reversed;
      boolean locked;
      int lockTimer;
      boolean pressed;

      final void attach(BattleUnit unit) {
         this.unit = unit;
         this.enabled = true;
      }
   }

   /**
    * Every BattleUnit (and skillValue) reaches the world through the static BattleUnit.game, so
    * the newest GameState2 is the one they all use.
    */
   public GameState2(GameScreen screen, int mapCount) {
      this.screen = screen;
      BattleUnit.game = this;
      this.states = new int[6];
      // Starts in play mode (4) with no map (-1), so scriptState answers 0 until loadMap runs.
      this.states[0] = 4;
      this.states[2] = -1;
      this.units = new Vector();
      this.enemies = new Vector();
      this.drawList = new Vector();
      this.menus = new Vector();
      this.pendingScripts = new Vector();
      this.activeScripts = new Vector();
      this.battleLog = new Vector();
      this.timers = new int[1];
      this.view = new short[12];
      // A snapshot of the screen size at construction; setCamera centres within it.
      this.viewport = new short[]{0, 0, GameScreen.screenWidth, GameScreen.screenHeight};
      this.tileSize = new short[2];
      this.tileMetrics = new byte[12];
      this.tileMasks = new int[5];
      this.effectIds = new short[2][];
      this.currentMap = -1;
      this.mapState = -1;
      this.currentCard = -1;
      // One row per map, created on the map's first load in loadMap.
      this.eventStates = new byte[mapCount][];
      this.variables = new int[32];
      // One row per quest, {status, kind, item, goal, count}; MapScreen marks 63 of them on the map.
      this.quests = new byte[63][5];
      this.selectedShopFlags = new byte[8];
      this.questFlags = new byte[8];
      this.moneyFlags = new byte[8];
      this.counterData = new byte[8];
      this.scaleFlags = new byte[8];
      this.heroLevels = new short[3];
      this.heroTiers = new byte[3];
      this.heroUnlocks = new byte[3];
      this.recoverRates = new byte[2];
      this.achieved = new byte[TextTables.titles.length];
      // Level-up gains per hero class: the four attributes (stats 7, 8, 9, 24), max HP, max MP.
      this.levelUpBonus = new short[][]{{3, 1, 2, 1, 30, 5}, {2, 1, 3, 1, 25, 8}, {1, 3, 1, 2, 20, 15}};
      // Status lengths in half-frames: [0] stun, [1] slow, [2] freeze.
      this.statusDurations = new short[]{40, 50, 30};
      // SkillPanel's pages: seven skills per hero class.
      this.skillsPerClass = 7;
      this.buttonSize = 60;
      this.buttonInset = 30;
      this.pageRows = 5;
      this.activeTask = -1;
      // canContinue compares slot names against texts[81], so strings[1] needs at least 82 lines.
      this.texts = GameScreen.splitLines(screen.strings[1], '\n');
      this.questLog = new QuestEntry(-1, 0, 0);
      this.controller = new InputControl();
      this.itemHandler = new ItemHandler(this);
      this.scriptRunner = new ScriptRunner(this);
   }

   // ---------------------------------------------------------------- random numbers

   /** A number in 0..bound-1 (0 for a bound below 1). */
   public final int random(int bound) {
      // Random.nextInt throws for a bound of 0 or less, hence the guard.
      return bound <= 0 ? 0 : rng.nextInt(bound);
   }

   // ---------------------------------------------------------------- state slots

   /**
    * Reads slot `slot`, first writing `value` when `set` is true. Slot 0 is the mode: 4 is play,
    * 6..18 and 22 open the menu with that id, 19 runs the queued scripts; setting it empties the
    * menu list so the next update builds the menu of the new mode. Slot 2 is the current map.
    */
   public final int stateValue(int slot, int value, boolean set) {
      if (set) {
         // Only a real change of mode empties the menus and sets every dirty bit (127). Setting
         // the mode already in force keeps the open menu.
         if (slot == 0 && this.states[0] != value) {
            this.menus.removeAllElements();
            this.dirtyFlags = 127;
         }
         // slot must be 0..5; any other value throws ArrayIndexOutOfBoundsException.
         this.states[slot] = value;
      }
      return this.states[slot];
   }

   /**
    * Menu id of a mode, or -1 when the mode shows the map. A page's mode is its layout group + 6,
    * as the tab switch (BattleMenu.switchCharacter) counts it; the spirit page's is 22 (19 runs
    * the scripts).
    */
   private static int menuGroup(int mode) {
      switch (mode) {
      case 22:
         return 13;
      default:
         // For example, mode 6 gives group 0 (UpgradePanel2), mode 18 gives 12 (MapScreen), and 22
         // gives 13 (PetScreen through createMenu's default). Play (4) and scripts (19) give -1.
         return mode >= 6 && mode <= 18 ? mode - 6 : -1;
      }
   }

   private BattleMenu createMenu(int group) {
      switch (group) {
      case 0:
         return new UpgradePanel2(this);
      case 1:
         return new ItemPanel(this);
      case 2:
         return new SkillPanel(this);
      case 3:
         return new UpgradePanel(this);
      case 4:
         return new CraftPanel(this);
      case 5:
         return new TaskPage(this);
      case 6:
         return new AchievementPage(this);
      case 7:
         return new OptionsMenu(this);
      case 8:
         return new GuideScreen(this);
      case 9:
         return new ShopScreen(this);
      case 10:
         return new BattleScreen(this);
      case 11:
         return new WarehouseMenu(this);
      case 12:
         return new MapScreen(this);
      default:
         return new PetScreen(this);
      }
   }

   public final boolean isBusy() {
      return this.states[0] != 4 || this.menus.size() > 0;
   }

   /** True when any of the three slots holds a saved game. */
   public final boolean canContinue() {
      for (int slot = 0; slot < SaveMenu.slotNames.length; ++slot) {
         // A slot counts as saved when its name is set and differs from texts[81].
         if (SaveMenu.slotNames[slot] != null && !SaveMenu.slotNames[slot].equals(this.texts[81])) {
            return true;
         }
      }
      return false;
   }

   // ---------------------------------------------------------------- new game

   /** First start of the program: empty slot headers and achievements. */
   public final void initNewGame() {
      for (int slot = 0; slot < 3; ++slot) {
         this.heroLevels[slot] = 0;
         this.heroTiers[slot] = 0;
         this.heroUnlocks[slot] = 0;
      }
      for (int i = 0; i < this.achieved.length; ++i) {
         this.achieved[i] = 0;
      }
      for (int i = 0; i < this.scaleFlags.length; ++i) {
         this.scaleFlags[i] = 0;
      }
      this.achievementPoints = 0;
      this.unlockedCount = 0;
      this.rank = 0;
      this.lives = 3;
   }

   /**
    * Starts a new game in save slot chapterIndex with the hero picked on the new-game screen
    * (difficulty 0..2, the same value GameScreen uses for the hero's sprites): everything is
    * reset and the player stands at the start of map startMap.
    */
   public final void startGame() {
      this.resetPending();
      this.heroClass = (byte)this.difficulty;
      this.playTime = 0;
      this.tickCount = 0;
      this.killCount = 0;
      this.dropCount = 0;
      this.stepTotal = 0;
      this.potionsUsed = 0;
      this.ethersUsed = 0;
      this.masteryLevel = 0;
      this.countdown = 0;
      this.timerCount = 0;
      this.timerA = 0;
      this.timerB = 0;
      this.timerC = 0;
      this.charge = 0;
      this.eventFlag = false;
      this.eventStage = 0;
      this.playerDead = false;
      this.justDied = false;
      for (int i = 0; i < this.variables.length; ++i) {
         this.variables[i] = 0;
      }
      // Quest definitions come from the short table, 4 per quest: kind, item, goal, unused.
      for (int i = 0; i < this.quests.length; ++i) {
         for (int j = 0; j < this.quests[i].length; ++j) {
            this.quests[i][j] = 0;
         }
         // The row is filled only when all three entries exist; quest 5, for example, reads
         // shortTable[20..22]. Values are cast to byte, so anything outside -128..127 wraps.
         // Status [0] and count [4] stay 0.
         if (this.screen.shortTable != null && i * 4 + 2 < this.screen.shortTable.length) {
            this.quests[i][1] = (byte)this.screen.shortTable[i * 4];
            this.quests[i][2] = (byte)this.screen.shortTable[i * 4 + 1];
            this.quests[i][3] = (byte)this.screen.shortTable[i * 4 + 2];
         }
      }
      this.questLog.entries.removeAllElements();
      this.screen.loadMapStates();
      // GameScreen.loadMap loads the shared data sets the new player's tables are sized from,
      // and the map's units need the player when they are spawned, so the map is read once
      // before the player exists and then set up with it.
      this.player = null;
      if (this.screen.loadMap(this.startMap, this)) {
         this.player = new MapScene(this);
         this.pet = new HeroPanel(this);
         // x = -1 puts the player on the map's own start. This second load spawns the units,
         // because spawnUnits reads the player's level.
         if (this.loadMap(this.startMap, -1, -1, 0, false)) {
            this.player.resetState();
            this.pet.resetState();
         }
      }
      this.stateValue(0, 4, true);
      // stateValue sets 127 only on a mode change; this forces a full redraw even when the mode
      // already was play.
      this.dirtyFlags = 127;
   }

   /** Drops every queued script, menu and unit before a save is read into this world. */
   public final void resetPending() {
      // Player, pet and progress arrays are left as they are; only queued and per-map things go.
      this.pendingScripts.removeAllElements();
      this.activeScripts.removeAllElements();
      this.menus.removeAllElements();
      this.units.removeAllElements();
      this.enemies.removeAllElements();
      this.drawList.removeAllElements();
      this.menuOpen = false;
      this.cutscene = false;
      this.npcControlled = false;
      this.inCutscene = false;
      this.warping = false;
      this.scrolling = false;
      this.exitRequested = false;
   }

   // ---------------------------------------------------------------- maps

   /**
    * Loads map mapIndex through GameScreen.loadMap and sets it up: path grid, renderer, the units
    * of table 0 and the player at tile (x, y) facing dir. A negative x uses the map's own start
    * (tileMasks[2..4]). With restore set (a save being read) the units and the player's place come
    * from the save instead.
    */
   public final boolean loadMap(int mapIndex, int x, int y, int dir, boolean restore) {
      // These lists are emptied even when the load below fails; states[2] then still names the old
      // map.
      this.units.removeAllElements();
      this.enemies.removeAllElements();
      this.drawList.removeAllElements();
      this.activeScripts.removeAllElements();
      // Ground drops and spell effects lie on the map that is left.
      this.itemHandler.effects.removeAllElements();
      this.itemHandler.pending.removeAllElements();
      if (!this.screen.loadMap(mapIndex, this)) {
         return false;
      }
      this.states[2] = mapIndex;
      this.currentMap = mapIndex;
      this.mapNode = (byte)mapIndex;
      this.currentCard = mapIndex;
      // Without an explicit size the tile box is one column step plus one row step, e.g. m6 = 16,
      // m9 = 16 gives a width of 32.
      this.tileSize[0] = (short)(this.tileMetrics[10] != 0 ? this.tileMetrics[10] : this.tileMetrics[6] + this.tileMetrics[9]);
      this.tileSize[1] = (short)(this.tileMetrics[11] != 0 ? this.tileMetrics[11] : this.tileMetrics[7] + this.tileMetrics[8]);
      if (this.tileMap != null && this.tileMap.length > 0) {
         this.pathFinder = new PathFinder(this, DIR_OFFSETS, this.tileMap[0].length, this.tileMap.length);
         this.pathFinder.updateWalkable(this.tileMap);
      }
      if (this.camera == null) {
         this.camera = new SceneRenderer(this);
      }
      this.camera.reset();
      if (this.scripts != null && this.scripts.length > 0) {
         if (!restore && this.player != null) {
            // Must run before the next line overwrites table 0, since table 0 holds the
            // placements.
            this.spawnUnits(this.scripts[0]);
         }
         // Table 0 held the placements; slot 0 becomes the common script.
         this.scripts[0] = this.screen.indexA;
      }
      // Created only on the map's first visit, with every script state 1. Later visits keep what
      // scripts wrote.
      if (this.eventStates.length > mapIndex && this.eventStates[mapIndex] == null && this.scripts != null) {
         this.eventStates[mapIndex] = new byte[this.scripts.length];
         for (int i = 0; i < this.eventStates[mapIndex].length; ++i) {
            this.eventStates[mapIndex][i] = 1;
         }
      }
      if (this.player != null) {
         if (!restore) {
            // A restored save keeps the player's saved place, so only a fresh entry places the
            // player.
            this.placePlayer(x, y, dir);
         }
         this.controller.attach(this.player);
         this.setCamera(this.player.stats[0], this.player.stats[1], true);
         this.placeUnit(this.player);
      }
      for (int i = 0; i < this.units.size(); ++i) {
         // The player was placed first; units on the same tile therefore sort after it.
         this.placeUnit((BattleUnit)this.units.elementAt(i));
      }
      if (this.screen.tileFlags != null && mapIndex < this.screen.tileFlags.length) {
         this.screen.playMusic(this.screen.tileFlags[mapIndex], -1);
      }
      // dirtyFlags 127 marks every part of the screen for redraw after the switch.
      this.warping = false;
      this.dirtyFlags = 127;
      return true;
   }

   /**
    * Puts the player on tile (x, y) facing dir with the sprite of its hero class; a negative x
    * takes the map's start (tileMasks[2..4]).
    */
   private void placePlayer(int x, int y, int dir) {
      if (x < 0) {
         x = this.tileMasks[2];
         y = this.tileMasks[3];
         dir = this.tileMasks[4];
      }
      // effectIds[1] is indexed by heroClass, so it needs at least three entries.
      short type = this.effectIds[1][this.heroClass];
      this.player.setRoute(x, y, this.screen.mapTiles[type], this.screen.mapIds[type], 0, type);
      this.player.state[9] = (byte)dir;
      this.player.state[13] = 1;
      this.player.setAction(dir, dir, 0, false);
      // Must follow setRoute: placePet reads the player's new tile and facing.
      this.placePet();
   }

   /**
    * Puts the spirit (pet) on the player's tile, facing its way, with the first type of kind 47,
    * the helper unit ScriptRunner.handleActorInput drives; it is drawn and moved only while summoned.
    */
   private void placePet() {
      for (int i = 0; i < this.effectIds[1].length && this.pet != null; ++i) {
         short type = this.effectIds[1][i];
         // The kind sits in bits 4..9 of the type's flags. For example, flags 0x2F0 give (0x2F0 >>
         // 4) & 63 = 47. When no type has kind 47, the pet keeps its previous place.
         if ((this.screen.mapIds[type] >> 4 & 0x3f) == 47) {
            this.pet.setRoute(this.player.state[0], this.player.state[1], this.screen.mapTiles[type], this.screen.mapIds[type], 0, type);
            this.pet.setAction(this.player.state[9], this.player.state[9], 0, false);
            break;
         }
      }
   }

   /** Creates the units of a placement table: 7 ints each (x, y, type, unit row, script, id, level). */
   private void spawnUnits(int[] table) {
      if (table == null) {
         return;
      }
      // A trailing partial record is ignored; a table of 15 ints makes two units.
      for (int i = 0; i + 6 < table.length; i += 7) {
         short type = this.effectIds[1][table[i + 2]];
         int flags = this.screen.mapIds[type];
         short[][] frames = this.screen.mapTiles[type];
         BattleUnit unit = new BattleUnit(this);
         unit.allocate(frames != null && (flags >> 4 & 63) != 50);
         unit.setRoute(table[i], table[i + 1], frames, flags, table[i + 4], type);
         unit.state[13] = (byte)table[i + 5];
         // A level of 0 or less takes the player's level (stats[25]), never below 1.
         unit.updateStats(table[i + 6] > 0 ? table[i + 6] : Math.max(1, this.player.stats[25]), table[i + 3], false);
         if (unit.state.length > 11) {
            unit.setAction(unit.state[11], unit.state[11], 0, false);
         }
         this.units.addElement(unit);
      }
   }

   /** Warps the player to tile (x, y) of map `map`, facing dir (items and the world map use it). */
   public final void travel(int x, int y, int map, int dir) {
      this.scriptRunner.warpPlayer(map, x, y, dir);
      // Setting the mode back to play also closes any open menu.
      this.stateValue(0, 4, true);
   }

   /** Event state of script `script` on map `map` (-1 = the current map), written when set. */
   public final byte scriptState(int map, int script, int value, boolean set) {
      if (map < 0) {
         map = this.states[2];
      }
      // Out-of-range lookups answer 0 and drop the write; the same happens before any map is
      // loaded, because states[2] is then -1.
      if (map < 0 || map >= this.eventStates.length || this.eventStates[map] == null || script < 0 || script >= this.eventStates[map].length) {
         return 0;
      }
      if (set) {
         this.eventStates[map][script] = (byte)value;
      }
      return this.eventStates[map][script];
   }

   // ---------------------------------------------------------------- tiles and pixels

   private boolean inMap(int tx, int ty) {
      return this.tileMap != null && ty >= 0 && ty < this.tileMap.length && tx >= 0 && tx < this.tileMap[0].length;
   }

   /** A floor value of 0, or one whose rule has any of the low four bits set, blocks. */
   private boolean isWalkable(int tx, int ty) {
      if (!this.inMap(tx, ty)) {
         return false;
      }
      int floor = this.tileMap[ty][tx] >> this.tileMetrics[1] & this.tileMasks[0];
      // Rules come in pairs per floor value and the odd slot is checked: floor 3 reads
      // tileRules[5]. Floor values past the rule table count as walkable.
      return floor >= 1 && (this.tileRules == null || floor * 2 - 1 >= this.tileRules.length || (this.tileRules[floor * 2 - 1] & 15) == 0);
   }

   /**
    * Pixel centre of tile (tx, ty) into out[0..1]. A column step moves by (tileMetrics[6],
    * -tileMetrics[7]) and a row step by (tileMetrics[9], tileMetrics[8]), as SceneRenderer walks it.
    */
   public final void tileToPixel(int tx, int ty, short[] out) {
      int columns = this.view[10];
      out[0] = (short)(tx * this.tileMetrics[6] + ty * this.tileMetrics[9] + this.tileSize[0] / 2);
      // Columns run backwards on y. With m6 = m9 = 16, m7 = m8 = 8, ten columns and a 32 x 16
      // tile, tile (0, 0) centres at (16, 80). Results wrap above 32767.
      out[1] = (short)((columns - 1 - tx) * this.tileMetrics[7] + ty * this.tileMetrics[8] + this.tileSize[1] / 2);
   }

   /** The tile under pixel (px, py); with toTile false, that tile's pixel centre instead. */
   public final short[] pixelToTile(int px, int py, boolean toTile) {
      short[] result = new short[2];
      int m6 = this.tileMetrics[6];
      int m7 = this.tileMetrics[7];
      int m8 = this.tileMetrics[8];
      int m9 = this.tileMetrics[9];
      // A zero determinant means a degenerate tile shape; (0, 0) is returned.
      int det = m6 * m8 + m9 * m7;
      if (det == 0) {
         return result;
      }
      int x = px - this.tileSize[0] / 2;
      int y = py - this.tileSize[1] / 2 - (this.view[10] - 1) * m7;
      // floorDiv(2n + det, 2det) rounds n / det to the nearest integer, also for negative n, so
      // pixels left of or above the map give negative tiles that inMap rejects. In the example
      // above, pixel (32, 72) gives x = 16, y = -8, det = 256, tile (1, 0).
      int tx = Math.floorDiv(2 * (x * m8 - y * m9) + det, 2 * det);
      int ty = Math.floorDiv(2 * (x * m7 + y * m6) + det, 2 * det);
      if (toTile) {
         result[0] = (short)tx;
         result[1] = (short)ty;
      } else {
         this.tileToPixel(tx, ty, result);
      }
      return result;
   }

   /** Pixel position `distance` pixels from (x, y) towards facing dir. */
   public final short[] moveStep(int x, int y, int distance, int dir) {
      short[] result = new short[]{(short)x, (short)y};
      if (dir < 0 || dir >= DIR_OFFSETS.length) {
         return result;
      }
      // The direction is the pixel vector of one tile step, scaled to `distance`. With the metrics
      // above, dir 1 is (16, -8), so 10 pixels become (+9, -4). An unknown dir or a zero vector
      // returns (x, y) unchanged.
      int dx = DIR_OFFSETS[dir][0] * this.tileMetrics[6] + DIR_OFFSETS[dir][1] * this.tileMetrics[9];
      int dy = -DIR_OFFSETS[dir][0] * this.tileMetrics[7] + DIR_OFFSETS[dir][1] * this.tileMetrics[8];
      double length = Math.sqrt(dx * dx + dy * dy);
      if (length > 0.0) {
         result[0] = (short)(x + Math.round(dx * distance / length));
         result[1] = (short)(y + Math.round(dy * distance / length));
      }
      return result;
   }

   /**
    * What stands at pixel (x, y) for `self`: self itself when bit 2 of mode is set and the tile
    * cannot be walked, else (bit 1) the first other unit on that tile that is alive or has no
    * frames (frameless objects block and carry touch scripts), else null.
    */
   public final BattleUnit findUnitAt(int x, int y, BattleUnit self, SpellEffect effect, int mode) {
      short[] tile = this.pixelToTile(x, y, true);
      if ((mode & 2) != 0 && !this.isWalkable(tile[0], tile[1])) {
         return self;
      }
      if ((mode & 1) != 0) {
         // The player is checked before the other units, so it wins when both stand on the tile.
         if (this.player != null && this.player != self && this.player.state[0] == tile[0] && this.player.state[1] == tile[1] && !this.player.isIdle(false)) {
            return this.player;
         }
         for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit = (BattleUnit)this.units.elementAt(i);
            if (unit != self && unit.state[0] == tile[0] && unit.state[1] == tile[1] && (unit.frames == null || !unit.isIdle(false))) {
               return unit;
            }
         }
      }
      return null;
   }

   /** Walkable tile nearest to tile (x, y) (ItemHandler.applyBuffs passes the unit's tile), searched ring by ring; its pixel centre is written into out. */
   public final void findNearbyTile(int x, int y, short[] out) {
      short[] tile = new short[]{(short)x, (short)y};
      // Searches at most five rings out, ring 0 being the tile itself, and only the border cells
      // of each ring. Cells are tried row by row from the top left, so ties go upward and left. If
      // nothing is found, the given tile is used even when blocked.
      for (int ring = 0; ring < 6; ++ring) {
         for (int dy = -ring; dy <= ring; ++dy) {
            for (int dx = -ring; dx <= ring; ++dx) {
               if ((Math.abs(dx) == ring || Math.abs(dy) == ring) && this.isWalkable(tile[0] + dx, tile[1] + dy)) {
                  this.tileToPixel(tile[0] + dx, tile[1] + dy, out);
                  return;
               }
            }
         }
      }
      this.tileToPixel(x, y, out);
   }

   // ---------------------------------------------------------------- camera

   /** Centres the view on map pixel (x, y), kept inside the map, and works out the visible tiles. */
   public final void setCamera(int x, int y, boolean snap) {
      int halfW = this.viewport[2] / 2;
      int halfH = this.viewport[3] / 2;
      int width = this.view[8];
      int height = this.view[9];
      // A map narrower than the view is centred; otherwise the centre is clamped so the view stays
      // inside. A 1000-pixel map in a 480-pixel view keeps x in 240..760.
      x = width <= this.viewport[2] ? width / 2 : Math.max(halfW, Math.min(width - halfW, x));
      y = height <= this.viewport[3] ? height / 2 : Math.max(halfH, Math.min(height - halfH, y));
      this.cameraX = (short)x;
      this.cameraY = (short)y;
      this.view[6] = (short)(this.viewport[0] + halfW - x);
      this.view[7] = (short)(this.viewport[1] + halfH - y);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      // Tiles are skewed, so the visible range is the bounding box of the tiles under the four
      // view corners. view[4..5] are exclusive ends, and none of the four is clamped to the map.
      for (int corner = 0; corner < 4; ++corner) {
         short[] tile = this.pixelToTile(x + (corner % 2 == 0 ? -halfW : halfW), y + (corner < 2 ? -halfH : halfH), true);
         minX = Math.min(minX, tile[0]);
         minY = Math.min(minY, tile[1]);
         maxX = Math.max(maxX, tile[0]);
         maxY = Math.max(maxY, tile[1]);
      }
      this.view[2] = (short)minX;
      this.view[3] = (short)minY;
      this.view[4] = (short)(maxX + 1);
      this.view[5] = (short)(maxY + 1);
      if (snap && this.camera != null) {
         this.camera.offsetX = 0;
         this.camera.offsetY = 0;
      }
      // Bit 2 is the same view bit that needsRedraw raises in update.
      this.dirtyFlags |= 2;
   }

   /** Camera mode 0 follows the player; any other mode leaves the camera where scripts put it. */
   public final void setMode(int mode) {
      this.cameraMode = mode;
      // Following is cleared in every mode; updateUnits follows the player only while cameraMode
      // is 0.
      this.cameraFollow = false;
   }

   /** Puts the camera back on the player. */
   public final void resetView() {
      if (this.player != null) {
         this.setCamera(this.player.stats[0], this.player.stats[1], true);
      }
   }

   // ---------------------------------------------------------------- units

   /**
    * Puts a unit into the draw list in SceneRenderer's walk order: rows top to bottom, and inside
    * a row the columns from right to left.
    */
   public final void placeUnit(BattleUnit unit) {
      if (unit == null || unit.state == null) {
         return;
      }
      // Removing first keeps a single entry when a unit is re-placed after moving.
      this.drawList.removeElement(unit);
      int index = 0;
      while (index < this.drawList.size()) {
         BattleUnit other = (BattleUnit)this.drawList.elementAt(index);
         // Stops at the first entry drawn later (a lower row, or the same row further left). Units
         // on the same tile go after those already there.
         if (other.state[1] > unit.state[1] || other.state[1] == unit.state[1] && other.state[0] < unit.state[0]) {
            break;
         }
         ++index;
      }
      this.drawList.insertElementAt(unit, index);
   }

   /** Sorts the player and the units on screen into the draw list; units off screen sleep. */
   private void rebuildDrawList() {
      this.drawList.removeAllElements();
      this.enemies.removeAllElements();
      if (this.player != null) {
         // Called for its side effect only: the player is always drawn.
         this.player.isVisibleIn(this.viewport);
         this.placeUnit(this.player);
      }
      if (this.player != null && this.player.mounted && this.pet != null && this.pet.frames != null) {
         this.placeUnit(this.pet);
      }
      for (int i = 0; i < this.units.size(); ++i) {
         BattleUnit unit = (BattleUnit)this.units.elementAt(i);
         if (unit.isVisibleIn(this.viewport)) {
            this.placeUnit(unit);
         }
         // The enemy list includes units off screen; only drawing depends on visibility.
         if (unit.frames != null && unit.getMoveClass() == 1) {
            this.enemies.addElement(unit);
         }
      }
   }

   // ---------------------------------------------------------------- stats and formulas

   /**
    * Stat `stat` of a unit: 0 attack, 1 defence, 2 magic %, 3 resist %, 4 crit %, 5 pierce %,
    * 6 hit %, 7 evade %, 8 drain %, 9 one rolled hit (attack +-10%), 10 damage reduction %.
    */
   public final int getStat(int stat, BattleUnit unit) {
      // Stat indices up to 25 are read, so shorter stat arrays yield 0 for every stat.
      if (unit == null || unit.stats == null || unit.stats.length < 26) {
         return 0;
      }
      short[] bonus = unit.statBonuses;
      switch (stat) {
      case 0: {
         int attribute = unit == this.player && this.heroClass == 2 ? unit.stats[8] : unit.stats[7];
         return unit.stats[10] + unit.stats[23] + attribute;
      }
      case 1:
         return unit.stats[11] + unit.stats[12] + unit.stats[7] / 2;
      case 2:
         return bonus[0] + unit.stats[8] / 28;
      case 3:
         return bonus[1] + unit.stats[8] / 56;
      case 4:
         return bonus[5];
      case 5:
         return bonus[4];
      case 6:
         return bonus[2];
      case 7:
         return bonus[3];
      case 8:
         return bonus[6];
      case 9: {
         int attack = this.getStat(0, unit);
         // 90 + random(21) spans 90..110, so an attack of 50 rolls 45..55, never below 1.
         return Math.max(1, attack * (90 + this.random(21)) / 100);
      }
      case 10: {
         int defence = Math.max(0, this.getStat(1, unit));
         // Defence 100 gives 50 % and defence 300 gives 75 %; the value approaches 100 but never
         // reaches it. Negative defence counts as 0.
         return defence * 100 / (defence + 100);
      }
      default:
         return 0;
      }
   }

   /** Player level needed to learn skill row `skill` (skill table column 2). */
   public final int requiredLevel(int skill) {
      return GameScreen.getOptionValue(this.screen.dataSet4, skill, 2, null);
   }

   /**
    * Effect value `column` (0 or 1) of skill row `skill` at `level`: the per-level value in
    * skill table column 11 + column times the level. Rows 21 and up of a unit's skills are the
    * skill table rows 0 and up.
    */
   public static int skillValue(int skill, int level, int column) {
      if (level <= 0 || BattleUnit.game == null) {
         return 0;
      }
      // For example, skill 23 at level 3 gives table row 2, column 11 + column, times 3. Level 0
      // gives 0.
      return GameScreen.getOptionValue(BattleUnit.game.screen.dataSet4, skill - 21, 11 + column, null) * level;
   }

   /** Skills row whose level shortens the cooldown of active skill `skill`: its own learned row. */
   public static int cooldownBonusSkill(int skill) {
      return skill + 21;
   }

   /** Skills row whose level lowers the mana cost of active skill `skill`: its own learned row. */
   public static int costBonusSkill(int skill) {
      return skill + 21;
   }

   /** Multiplier of a refine level: 1, 3, 6, 10 ... (level * (level + 1) / 2). */
   public static int refineBonus(int level) {
      return level * (level + 1) / 2;
   }

   /** Owned count of item `id`: in the bag (equipment, plus what is worn) or in the inventory. */
   public final int getItemCount(int id, boolean equipment, boolean worn) {
      int count = 0;
      if (!equipment) {
         if (id >= 0 && id < this.player.inventory.length) {
            // Column [2] of an inventory row is the owned count; ids outside the table count 0.
            count = this.player.inventory[id][2];
         }
         return count;
      }
      for (int i = 0; i < this.player.bagItems.size(); ++i) {
         short[] item = (short[])this.player.bagItems.elementAt(i);
         if (item[0] == id) {
            count += item[2];
         }
      }
      if (worn) {
         for (int slot = 0; slot < 8; ++slot) {
            // Equipment slots stats[15..22] hold the item id + 1, so 0 is an empty slot.
            if (this.player.stats[slot + 15] - 1 == id) {
               ++count;
            }
         }
      }
      return count;
   }

   /**
    * Checks (commit false) or takes (commit true) a price in gold (currency 0) or diamonds (1).
    * Kind 0 is attribute training, 1 skill stars, 2 refining (amount = the item's price field),
    * 3 crafting (amount = the price itself).
    */
   public final boolean pay(int currency, int kind, boolean commit, int amount) {
      int level = this.player.stats[25];
      int price;
      switch (kind) {
      case 0:
         // At level 30 training costs 1500 gold or 5 diamonds, skill stars 3000 gold or 5
         // diamonds, and refining an item with a price field of 40 costs 500 gold or 6 diamonds.
         price = currency == 0 ? level * 50 : level / 10 + 2;
         break;
      case 1:
         price = currency == 0 ? level * 100 : 5;
         break;
      case 2:
         price = currency == 0 ? amount * 10 + 100 : amount / 10 + 2;
         break;
      default:
         price = amount;
         break;
      }
      // The diamond balance is the player's bonusRate. The check comes first, so a commit never
      // takes a balance below 0.
      int owned = currency == 0 ? this.player.gold : this.player.bonusRate;
      if (owned < price) {
         return false;
      }
      if (commit) {
         if (currency == 0) {
            this.player.gold -= price;
         } else {
            this.player.bonusRate -= price;
         }
         this.dirtyFlags |= 1;
      }
      return true;
   }

   /** Learns skill table row `skill` at level 1 when it is not learned yet. */
   public final void unlockSkill(int skill) {
      byte[] row = this.player.skills[skill + 21];
      row[5] = 1;
      // Keeps the level of a skill already learned; only an unlearned one starts at 1.
      if (row[1] == 0) {
         row[1] = 1;
      }
      this.dirtyFlags |= 1;
   }

   // ---------------------------------------------------------------- achievements and quests

   /**
    * Awards achievement `id` once its goal is reached: kills (0..4), gold (5..9), level (10..15),
    * potions and ethers used (16, 17) and souls (18, 19). GameScreen shows the popup.
    */
   public final void checkAchievement(int id) {
      if (id < 0 || id >= this.achieved.length || this.achieved[id] == 1 || this.player == null) {
         return;
      }
      int value;
      if (id < 5) {
         value = this.killCount;
      } else if (id < 10) {
         value = this.player.gold;
      } else if (id < 16) {
         value = this.player.stats[25];
      } else if (id == 16) {
         value = this.potionsUsed;
      } else if (id == 17) {
         value = this.ethersUsed;
      } else {
         value = this.player.soulCount;
      }
      // For example, id 5 needs 5000 gold and id 16 needs 999 potions. Each award adds 10 points
      // and shows once, because achieved[id] then stops the method. A newer award takes over the
      // popup.
      if (value >= achievementGoals[id]) {
         this.achieved[id] = 1;
         this.achievementPoints += 10;
         this.popupIndex = id;
         this.popupFrame = 0;
         this.popupActive = true;
      }
   }

   /**
    * After progress on quest `index`: a running quest (status 1 or 2) whose count [4] reached its
    * goal [3] moves on one status and raises the HUD notice. The quest log line follows it.
    */
   public final void checkQuest(int index) {
      byte[] quest = this.quests[index];
      if ((quest[0] == 1 || quest[0] == 2) && quest[4] >= quest[3]) {
         // One status step per call: 1 becomes 2, 2 becomes 3.
         ++quest[0];
         if (this.questNotice == 0) {
            // The notice drops by 1 every 20 frames in updateUnits, so 9 lasts 180 frames. A
            // notice still showing is not restarted.
            this.questNotice = 9;
         }
      }
      QuestEntry line = null;
      for (int i = 0; i < this.questLog.entries.size(); ++i) {
         QuestEntry entry = (QuestEntry)this.questLog.entries.elementAt(i);
         if (entry.values[0] == index) {
            // No break here, so the last matching line is the one updated.
            line = entry;
         }
      }
      if (line == null) {
         line = new QuestEntry(index, quest[0], quest[4]);
         this.questLog.entries.addElement(line);
      }
      line.values[1] = quest[0];
      line.values[2] = quest[4];
      line.values[3] = 60;
      this.dirtyFlags |= 1;
   }

   // ---------------------------------------------------------------- purchases and dialogs

   /**
    * Orders paid product `product` through the billing SDK on the UI thread; its price (yuan) is
    * the fee FeeRewardStore adds to the milestones once paid. Products 8 and 9 (ShopScreen's
    * legendary weapons and armour) have no row in GameActivity.products: no pay code, no fee.
    */
   public final void openPurchase(int product, int arg) {
      feeId = product;
      GameActivity.purchaseStarted = true;
      boolean listed = product < GameActivity.products.length;
      // Column [1] of a product row is its order id and column [3] its price. The price must parse
      // as an integer, or Integer.parseInt throws.
      GameActivity.orderId = listed ? GameActivity.products[product][1] : "0000000000";
      FeeRewardStore.pendingFees = listed ? Integer.parseInt(GameActivity.products[product][3]) : 0;
      // The activity's UI calls must run on its UI thread, not the game thread.
      GameActivity.getInstance().runOnUiThread(new ActivityTask(this, product));
   }

   /** Shows picture `frame` of the picture type for a few seconds. */
   public final void showPanel(int frame) {
      this.frameSelect = (byte)frame;
      this.delaySteps = 0;
      Dialog2.getInstance(this).showNotice("", null, 8);
   }

   /** Starts the timed map event; timerA counts its frames while eventFlag is set. */
   public final void startEvent() {
      this.eventFlag = true;
      this.timerA = 0;
      this.dirtyFlags = 127;
   }

   // ---------------------------------------------------------------- frame

   /** Direction key for a facing, in the game's key codes (down, right, up, left). */
   private static int keyFor(int dir) {
      switch (dir) {
      case 0:
         return -2;
      case 1:
         return -4;
      case 2:
         return -1;
      default:
         return -3;
      }
   }

   /**
    * The digit keys 2, 8, 4 and 6 are turned into the opposite arrow code, so a reversed digit
    * press comes out as an arrow key.
    */
   private static int reverseKey(int key) {
      switch (key) {
      case -1:
      case 50:
         return -2;
      case -2:
      case 56:
         return -1;
      case -3:
      case 52:
         return -4;
      case -4:
      case 54:
         return -3;
      default:
         return key;
      }
   }

   /**
    * One frame of play. Returns true when the game ends and GameScreen goes back to the title.
    */
   public final boolean update(int key, int touch) {
      ++this.timers[0];
      ++this.playTime;
      // 25 frames make one second, so currentTime counts seconds of play.
      this.currentTime = this.playTime / 25;
      // Until GameThread reports the stick, its base is the rest point GameScreen laid out.
      if (touchStart.x < 0 && stickPoint != null) {
         // A new Point, so the stick base does not alias stickPoint.
         touchStart = new Point(stickPoint.x, stickPoint.y);
      }
      if (this.needsRedraw) {
         this.needsRedraw = false;
         this.dirtyFlags |= 2;
      }
      if (this.exitRequested || this.states[0] == 5) {
         this.exitRequested = false;
         this.resetPending();
         // Set directly, not through stateValue: resetPending has already emptied the menus.
         this.states[0] = 4;
         return true;
      }
      this.advanceLog();
      int mode = this.states[0];
      int group = menuGroup(mode);
      // The menu is built on the first frame of a menu mode. While a menu is open the world is
      // frozen, but the frame and play-time counters still run.
      if (this.menus.size() == 0 && group >= 0) {
         BattleMenu.cursor = (byte)group;
         BattleMenu.mode = 0;
         this.menus.addElement(this.createMenu(group));
         this.menuOpen = false;
         this.dirtyFlags = 127;
      }
      if (this.menus.size() > 0) {
         ((BattleMenu)this.menus.lastElement()).handleInput(key, touch);
         return false;
      }
      if (this.player == null) {
         return false;
      }
      if (this.loading) {
         // First frame after SaveMenu read a slot: the restored player takes the input.
         this.loading = false;
         if (this.pet == null) {
            this.pet = new HeroPanel(this);
            this.pet.resetState();
         }
         this.placePet();
         this.controller.attach(this.player);
         this.rebuildDrawList();
      }
      // While scripts run, the player gets no input this frame.
      if (mode == 19) {
         this.runScripts();
         key = 0;
         // Note that the units still update in this frame.
         touch = 0;
      } else if (this.pendingScripts.size() > 0 || this.activeScripts.size() > 0 || !this.controller.enabled) {
         // Also after a page a script opened (it returns to play): the script goes on or ends.
         this.stateValue(0, 19, true);
      }
      this.updateUnits(key, touch);
      return false;
   }

   /** Input to the player, then every unit, spell effect and timer, then the camera. */
   private void updateUnits(int key, int touch) {
      InputControl control = this.controller;
      if (!control.enabled || control.locked) {
         ++control.lockTimer;
         // pressed latches any key seen while input is locked; this method never clears it.
         control.pressed = key != 0 || control.pressed;
         key = 0;
         touch = 0;
      } else if (control.autoTime > 0) {
         --control.autoTime;
         // Auto-walk replaces whatever the player pressed.
         key = keyFor(control.autoDir);
      } else if (control.reversed) {
         key = reverseKey(key);
      }
      this.fireLocked = !control.enabled || control.locked;
      this.inCutscene = this.cutscene;
      // The player moves before the units, and the draw list is rebuilt after both, so sorting
      // uses this frame's tiles.
      this.player.update(key, touch);
      if (this.player.mounted && this.pet.frames != null) {
         this.pet.update(0, 0);
      }
      for (int i = 0; i < this.units.size(); ++i) {
         ((BattleUnit)this.units.elementAt(i)).update(0, 0);
      }
      if (this.itemHandler.pending != null) {
         for (int i = 0; i < this.itemHandler.pending.size(); ++i) {
            SpellEffect effect = (SpellEffect)this.itemHandler.pending.elementAt(i);
            // Effects with a negative params[3] are kept but not updated.
            if (effect.params[3] >= 0) {
               effect.update(i);
            }
         }
      }
      this.rebuildDrawList();
      if (this.countdown > 0 && !this.countdownPaused) {
         --this.countdown;
      }
      this.timerShown = this.countdown > 0;
      this.timerTicks = this.countdown;
      if (this.questNotice > 0 && this.timers[0] % 20 == 0) {
         --this.questNotice;
      }
      if (this.slotTimer > 0) {
         --this.slotTimer;
      }
      // The HUD's message line (MapScene.addMessage): the first line's y counts its frames down
      // from screenHeight - 30; after 50 (2 s) it is dropped and the lines behind it move up a row,
      // the next one onto the line, where MapScene.drawScene shows it.
      Vector log = this.player.messageLog;
      // Entries come in pairs: the text at even indices and an int[] y at odd ones. The y is
      // lowered before the compare.
      if (log.size() > 1 && --((int[])log.elementAt(1))[0] < GameScreen.screenHeight - 80) {
         log.removeElementAt(0);
         log.removeElementAt(0);
         for (int i = 1; i < log.size(); i += 2) {
            ((int[])log.elementAt(i))[0] -= this.screen.rowHeight;
         }
      }
      if (this.eventFlag) {
         ++this.timerA;
      }
      // HUD and combat timers of the player: invulnerability and the combo window.
      if (this.player.phaseTimer > 0) {
         --this.player.phaseTimer;
      }
      // Potion cooldowns (MapScene.useItem sets 50): one a frame, to 0.
      if (this.player.healTimer > 0) {
         --this.player.healTimer;
      }
      if (this.player.auraTimer > 0) {
         --this.player.auraTimer;
      }
      if (this.player.timeLimit > 0) {
         --this.player.timeLimit;
         if (this.player.timeLimit == 0) {
            this.player.hitCount = 0;
         }
      }
      // Skill cooldowns in 40 ms ticks; at 0 MapScene.onRouteStep marks the skill ready again.
      for (int j = 0; j < this.player.equipCharges.length; ++j) {
         if (this.player.equipCharges[j] > 0) {
            --this.player.equipCharges[j];
         }
      }
      // Ground drops (ItemHandler.effects) are picked up by walking onto them, with the box of
      // ItemHandler.toggleAuto; a flying player passes over them and picks them up on landing.
      for (int i = 0; !ItemHandler.toggled && i < this.itemHandler.effects.size(); ++i) {
         short[] drop = (short[])this.itemHandler.effects.elementAt(i);
         // The drop's box reaches 7 pixels each way around its point.
         if (this.player.collidesWith(new short[]{(short)(drop[1] - 7), (short)(drop[2] - 7), (short)(drop[1] + 7), (short)(drop[2] + 7)})
               && this.player.giveReward(drop[0], drop[3], drop[4], true)) {
            // i-- so the entry that moves into this index is not skipped.
            this.itemHandler.effects.removeElementAt(i--);
         }
      }
      this.autoRecover();
      if (this.camera != null && !this.scrolling && this.cameraMode == 0 && !this.camera.flagged) {
         this.camera.followUnit(this.player);
      }
   }

   /** Drinks a potion when HP or MP falls under the rates set in the settings screen. */
   private void autoRecover() {
      // Checked every 25 frames (once a second) and never while the player is dead.
      if (this.timers[0] % 25 != 0 || this.player.hitPoints == null || this.player.hitPoints[0] <= 0) {
         return;
      }
      // Compared as products to avoid rounding: at rate 30 and max HP 1000, a potion is drunk
      // below 300 HP.
      if (this.recoverRates[0] > 0 && this.player.hitPoints[0] * 100 < this.player.hitPoints[1] * this.recoverRates[0]) {
         this.usePotion(9);
      }
      if (this.recoverRates[1] > 0 && this.player.stats[4] * 100 < this.player.stats[6] * this.recoverRates[1]) {
         this.usePotion(10);
      }
   }

   private void usePotion(int type) {
      // Only items below regionOffset are potions. At most one is tried per call; the first item
      // of that type ends the search even when using it fails.
      for (int item = 0; item < this.player.inventory.length && item < this.player.regionOffset; ++item) {
         if (this.player.inventory[item][2] > 0 && GameScreen.getOptionValue(this.screen.dataSet1, item, 1, null) == type) {
            if (this.player.useItem(item, true)) {
               this.itemHandler.adjustCount(item, this.player.inventory[item][3], -1, false);
               // The count drops only when useItem accepted the item.
               --this.player.inventory[item][2];
            }
            return;
         }
      }
   }

   /**
    * Mode 19: runs the first queued script. A script that paused waits for its condition (dialog
    * answered, camera pan, effect, walk, moving units, animation, shop closed), then goes on with
    * the next instruction. When no script is left the mode goes back to play.
    */
   private void runScripts() {
      while (this.pendingScripts.size() > 0) {
         // Queued scripts join in order; only the first active script advances each frame.
         this.activeScripts.addElement(this.pendingScripts.elementAt(0));
         this.pendingScripts.removeElementAt(0);
      }
      if (this.activeScripts.size() == 0) {
         this.cutscene = false;
         this.npcControlled = false;
         this.waitAnim = false;
         this.scrolling = false;
         this.controller.enabled = true;
         this.stateValue(0, 4, true);
         return;
      }
      ScriptRunner seq = (ScriptRunner)this.activeScripts.elementAt(0);
      seq.begin();
      boolean resume;
      switch (seq.nextState) {
      case 0:
         // A running script advances its own position inside executeScript, so this case returns
         // without the step below.
         this.scriptRunner.executeScript(seq);
         return;
      case 1:
      case 2:
      case 3:
         seq.resultCode = seq.nextState;
         resume = true;
         break;
      case 7:
         this.scrolling = true;
         resume = this.scriptRunner.stepTowardTarget(this.cameraX, this.cameraY, this.panX, this.panY);
         break;
      case 8:
         ++this.fxTick;
         if (this.fxEffect == 1 && this.camera != null) {
            this.camera.shakeTime = 2;
         }
         resume = this.fxTick >= this.fxDuration;
         break;
      case 9:
         ++this.walkTick;
         // Walking backwards turns the facing around: (dir + 2) % 4 swaps 0 with 2 and 1 with 3.
         this.player.stepTo(this.player.state[22], this.walkForward ? this.player.state[9] : (this.player.state[9] + 2) % 4);
         resume = this.walkTick >= this.walkTime;
         break;
      case 10:
         resume = this.scriptRunner.advanceTurn();
         if (resume) {
            this.npcControlled = false;
         }
         break;
      case 11:
         resume = this.scriptRunner.tryEndTurn();
         if (resume) {
            this.waitAnim = false;
         }
         break;
      case 12:
         resume = this.menus.size() == 0;
         break;
      default:
         resume = true;
         break;
      }
      if (resume) {
         this.scrolling = false;
         seq.nextState = 0;
         ++seq.scriptPos;
         // The script is dropped once its position passes the end, or when its table is missing.
         if (this.scripts == null || seq.scriptId >= this.scripts.length || this.scripts[seq.scriptId] == null || seq.scriptPos >= this.scripts[seq.scriptId].length) {
            this.activeScripts.removeElement(seq);
         }
      }
   }

   /** Every line of the fight log gains one step of reveal progress per frame. */
   private void advanceLog() {
      for (int i = 1; i < this.battleLog.size(); i += 2) {
         ++((int[])this.battleLog.elementAt(i))[0];
      }
   }

   /** Draws the open menu, or the map with its units and effects and the player's HUD on top. */
   public final void draw(Graphics g) {
      if (this.menus.size() > 0) {
         ((BattleMenu)this.menus.lastElement()).draw(g);
      } else if (this.player != null && this.camera != null) {
         g.setColor(0);
         g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // When the overlay covers the screen, the layers and drops are not drawn.
         if (!this.camera.drawOverlay(g)) {
            this.camera.applyShake(g);
            this.camera.drawLayers(g);
            this.drawDrops(g);
            // Undoes the shake offset applied above, so the flash, fade and HUD are drawn
            // unshaken.
            g.translate(-this.camera.shakeX, -this.camera.shakeY);
         }
         this.camera.drawFlash(g);
         this.camera.updateFade(g);
         // After a warp the new map comes out of black.
         if (this.fade > 0) {
            // Counted down in draw, not update. From 127 the black band shrinks over 8 drawn
            // frames.
            this.fade -= 16;
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight * Math.max(this.fade, 0) / 127);
         }
         this.player.drawScene(g);
      }
   }

   /** Ground drops {id, x, y, kind as MapScene.giveReward reads it, count} as their item icons (itemSet frame 9; 64 gold). */
   private void drawDrops(Graphics g) {
      for (int i = 0; i < this.itemHandler.effects.size(); ++i) {
         short[] drop = (short[])this.itemHandler.effects.elementAt(i);
         int icon = drop[3] == 0 ? GameScreen.getOptionValue(this.screen.dataSet0, drop[0], 14, null)
               : drop[3] == 5 ? GameScreen.getOptionValue(this.screen.dataSet2, drop[0], 6, null)
               : drop[3] == 6 ? GameScreen.getOptionValue(this.screen.dataSet1, drop[0], 14, null)
               : drop[3] == 7 ? GameScreen.getOptionValue(this.screen.dataSet3, drop[0], 10, null) : 64;
         // Drops are kept in map pixels; view[6..7] moves them to the screen.
         this.screen.drawVectorSprite(g, GameScreen.itemSet, drop[1] + this.view[6], drop[2] + this.view[7], 9, icon, null);
      }
   }

   /** Draws the joystick where the stick was touched, or at its rest point. */
   public final void drawJoystick(Graphics g) {
      if (touchStart != null && touchStart.x >= 0) {
         this.drawJoystick(g, (short)touchStart.x, (short)touchStart.y);
      } else if (stickPoint != null) {
         this.drawJoystick(g, (short)stickPoint.x, (short)stickPoint.y);
      }
   }

   /** Draws the stick's base ring at (x, y) (itemSet frame 1 part 54) and its knob (part 55). */
   public final void drawJoystick(Graphics g, short x, short y) {
      this.screen.drawVectorSprite(g, GameScreen.itemSet, x, y, 1, 54, null);
      if (touchEnd != null && touchEnd.x >= 0) {
         // The knob follows the touch when there is one, otherwise it rests on the base.
         this.screen.drawVectorSprite(g, GameScreen.itemSet, touchEnd.x, touchEnd.y, 1, 55, null);
      } else {
         this.screen.drawVectorSprite(g, GameScreen.itemSet, x, y, 1, 55, null);
      }
   }
}
