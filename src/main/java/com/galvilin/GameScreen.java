/*
 * Runs the game's screen layer: it loads packed resources from the app assets, keeps bitmaps alive
 * by reference count, draws sprites built from packed frame tables, and drives the main update
 * loop on its own thread. The constructor reads the shared tables from res.png. run() then loads
 * the startup sprite sets, creates the GameState2 and a SaveMenu, and loops every 40 ms. Each pass
 * polls a key and a touch, dispatches on the static screenId, and on actionConfirmed moves to the
 * next screen. render(Graphics) draws whichever screenId is current, reading the same fields the
 * loop writes. Maps load through loadMap, which must come after the constructor has filled
 * resourceCounts.
 */
package com.galvilin;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import app.audio.SoundClip;
import app.audio.SoundLoader;
import app.graphics.Font;
import app.graphics.GameImage;
import app.graphics.Graphics;

import com.obvator.thor5.GameActivity;
import com.obvator.thor5.GameThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One instance serves every screen. Screen state lives in the static screenId plus instance
 * fields, so render and run must agree on what each screen code uses, and sprite sets stay loaded
 * between screens until releaseSet or clearLists drops their references.
 */
public final class GameScreen implements Runnable {
   /**
    * Code of the current screen that both run and render switch on. The shown code uses 1 (options
    * rows), 2 and 5 (scrolling text), 99 and 100 (title), 101 (world), 102 (paused), 103
    * (save/load), 106 (two-image overlay), 107 (entry), 108 (intro animation) and 120 (slot and
    * difficulty choice).
    */
   public static byte screenId;
   /**
    * Set once in run as origWidth divided by screenWidth, and likewise for Y, after the startup
    * countdown.
    */
   public static float scaleX;
   public static float scaleY;
   public static int origWidth;
   /**
    * Per-frame reference counts, indexed by frame id like tileTable. refCountTiles raises or
    * lowers them. Being bytes, they wrap once they pass 127.
    */
   private static byte[] mapLoaded;
   public static int origHeight;
   public static short screenWidth;
   public static short screenHeight;
   public static int pendingAction = -1;
   /**
    * Compared with 600 when the on-screen controls are placed: below 600 the control radii are set
    * to the smaller values.
    */
   public static int screenLimit = 854;
   /**
    * Read from res.png only when header bit 23 is set, and in the same block as screenWidth and
    * screenHeight.
    */
   static byte extraMode = 0;
   protected static Font font = Font.create(Font.FACE_DEFAULT, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   public static boolean paused = false;
   /**
    * Static sprite set, which also supplies the glyphs drawn by drawTextSprites and the control
    * anchor points (parts 6 and 7 of frame 0) used in run.
    */
   public static Vector itemSet = new Vector();
   public static boolean introDone = false;
   static boolean overlayShown = false;
   public static boolean touchActive = false;
   public static boolean inputLocked = false;
   public static boolean musicOff = false;
   /**
    * Number of scroll positions for the current text screen. updateMenu and the screen 120 branch
    * set it, and checkSideButtons reads it to enable the forward arrow.
    */
   public int lineCount;
   /**
    * Percentage shown by the loading overlay in render. The overlay is drawn only while it is
    * above 0; -1 marks no loading. refCountTiles and loadSprites advance it, and only on screens
    * 99 and up with lazyLoad set.
    */
   public byte loadProgress;
   /**
    * Screen saved by pause so onStateChange can restore it. pause leaves it unchanged when already
    * on 102, so pausing twice still returns to the first screen.
    */
   public byte screenDir;
   public byte openMenuId;
   public byte returnScreen;
   public GameState2 m_gameState;
   public int musicOption;
   public int hpPercent;
   public int mpPercent;
   protected SaveMenu saveMenu;
   public int savedBufA;
   public int sfxOption;
   public int savedBufB;
   /**
    * Row cursor on screen 1, and the save slot cursor on screen 120. In menuMode 0 it also becomes
    * the chapterIndex of a new game.
    */
   public int selectedRow;
   public int stepA;
   public int stepB;
   public int stepC;
   public int stepD;
   public int stepE;
   int currentMap;
   public short touchStartX;
   public short touchStartY;
   public short touchX;
   public String[] paymentFailLines;
   public String[] smsNoticeLines;
   public String[] aboutLines;
   public int dragX;
   public int dragY;
   GameImage tempBitmap2;
   Graphics tempGraphics2;
   private int dialogX;
   private int dialogY;
   private byte dialogCount;
   private String[] helpLines;
   private String[] noticeLines;
   /**
    * Last touch position. A value of -1 means no touch is waiting, and pollTouch tests pointX >= 0
    * before using it.
    */
   private short pointX;
   private short pointY;
   public int menuCursor;
   /**
    * Despite the .png name this asset is read as a DataInputStream of tables, not decoded as an
    * image.
    */
   private String packedImageFile = "res.png";
   private String uiFile = "resUI.bin";
   private String dataSetsFile = "resDataSets.bin";
   private String filesFile = "resFiles.bin";
   private String imageFile = "resimg.png";
   private String frameFile = "resFrame.bin";
   /**
    * Kept false during the startup countdown in run so render draws no loading overlay over the
    * first frames.
    */
   private boolean drawEnabled = true;
   /**
    * When false, image loading in refCountTiles does not advance loadProgress or redraw; swapTile
    * clears it around its load pass for that reason.
    */
   public boolean lazyLoad = true;
   /**
    * Four extra sprite sets, each given an empty Vector in the constructor and released by
    * clearLists.
    */
   private Vector[] vectorSlots = new Vector[4];
   public boolean useTiles = true;
   /**
    * Pairs of bytes, device key code then game key code. setPendingKey uses the first pair whose
    * first byte matches. Stays null unless res.png carries the extra block with a non-zero count.
    */
   public byte[] remapTable = null;
   /**
    * Key currently held, or 0. pollKey returns it each frame until keyFlag marks the release.
    */
   private int keyPending = 0;
   /**
    * Repeat state. A positive value makes pollKey return 0 and count down. setPendingKey sets -1
    * for a fresh press after the cooldown and 0 otherwise.
    */
   private byte keyRepeat = 0;
   /**
    * Frames left before a new press counts as fresh. pollKey sets 16 after delivering a released
    * key, and handleKeyUp sets 8.
    */
   private byte keyCooldown = 0;
   /**
    * Non-zero once the held key was released. The next pollKey still returns that key one last
    * time, then clears all key state.
    */
   public int keyFlag = 0;
   public int animTick = 0;
   /**
    * Row height used for scroll math: a drag of more than this many pixels scrolls one row, and
    * page lengths divide the screen height by it.
    */
   protected byte rowHeight = (byte)(font.getLineHeight() + 2);
   public Vector iconSet = new Vector();
   protected Vector titleSprites = new Vector();
   private boolean exitRequested = false;
   private final byte keyNone;
   private final byte levelLimit;
   public final byte statePlay;
   public final byte statePause;
   public final byte stateShop;
   public final byte stateSkillMenu;
   public final byte stateItemMenu;
   public final byte stateLogo;
   public final byte stateLoading;
   public final byte stateBattleIntro;
   public final byte stateReward;
   public final byte stateSettings;
   public final byte stateWelcome;
   public final byte modeNormal;
   public final byte modeSix;
   public final byte modeOne;
   public final byte modeTwo;
   public final byte modeFive;
   public final byte modeFour;
   public final byte modeThree;
   public final byte stateSummary;
   public boolean canShop;
   public boolean featureFlagA;
   public boolean featureFlagB;
   protected boolean musicEnabled;
   protected boolean useSound;
   protected byte savedSoundIndex;
   protected boolean shopReturn;
   protected int savedIndex;
   protected byte sfxOn;
   protected byte savedBufC;
   protected byte savedBufD;
   private byte sceneMode;
   private String[] dialogText;
   protected Vector smallGlyphs;
   protected Vector uiSet6;
   protected Vector uiSet7;
   protected Vector spareSetA;
   protected Vector menuSprites;
   protected Vector hudSprites;
   protected Vector popupSprites;
   protected Vector battleSpritesA;
   protected Vector battleSpritesB;
   protected Vector battleSpritesC;
   protected Vector battleSpritesD;
   protected Vector spareSetB;
   protected Vector slotSpritesA;
   protected Vector slotSpritesB;
   protected Vector slotSpritesC;
   protected Vector dataSet0;
   protected Vector dataSet1;
   protected Vector dataSet2;
   protected Vector dataSet3;
   protected Vector dataSet4;
   protected Vector dataSet5;
   protected Vector dataSet6;
   protected Vector dataSet7;
   protected Vector dataSet8;
   protected Vector dataSet9;
   public int spinnerTick;
   public int battlePhase;
   public int frameA;
   public int frameB;
   public int frameC;
   public int frameD;
   public int spareCounterA;
   public int introLengthA;
   public int introLengthB;
   public int introLengthC;
   public int introLengthD;
   public int spareCounterB;
   /**
    * Slot 0 holds the music clip. Slot n holds effect sound n + 20, so the 42 slots cover effects
    * 21 to 61.
    */
   SoundClip[] soundSlots;
   /**
    * Track and loop value of the last playMusic call that played, kept so onStateChange can
    * restart the same music after a pause.
    */
   byte soundId;
   byte soundVolume;
   protected byte busyState;
   protected byte[] bufA;
   protected byte[] bufB;
   protected byte[] bufC;
   /**
    * Index of the tip line in strings[9] shown on the loading overlay. loadMap picks it at random
    * from 0 to 8.
    */
   protected byte tipIndex;
   /**
    * When false, onStateChange sets exitRequested, which ends the loop in run.
    */
   boolean ready;
   boolean saving;
   int tickCount;
   boolean actionConfirmed;
   boolean firstEnter;
   boolean listFull;
   boolean arrayFull;
   int titleCooldown;
   /**
    * Tutorial steps fire at multiples of this value, so with 10 the first scripted key comes on
    * the tenth frame of a tutorial and the rest every ten frames.
    */
   private short menuStep;
   public final byte actionCode1;
   public final byte actionCode2;
   public final byte actionCode3;
   public final byte actionCode4;
   public final byte actionCode5;
   public final byte actionCode6;
   public final byte actionCode7;
   public final byte actionCode8;
   public final byte actionCode9;
   public final byte actionCode10;
   public final byte actionCode11;
   public final byte actionCode12;
   public final byte actionCode13;
   public final byte actionCode14;
   public final byte actionCode15;
   public final byte actionCode16;
   public final byte actionCode17;
   public final byte actionCode18;
   public final byte actionCode64;
   public final byte actionCode65;
   public final byte actionCode66;
   public boolean dead;
   public String[] emptyLines;
   public int menuMode;
   public boolean arrayFullMap;
   public boolean canActDec;
   public boolean listFullDec;
   public boolean optionFlag;
   public int menuTop;
   /**
    * Indexed by m_gameState.currentCard when screen 1 turns music on. Entries left unassigned stay
    * 0, which playMusic treats as track 0, and -1 entries stop the music.
    */
   public byte[] tileFlags;
   int tabState;
   GameImage bitmapA;
   GameImage bitmapB;
   public boolean pauseBlocked;
   public int bgColor;
   public int fgColor;
   boolean grayscaleMode;
   private short touchFlag;
   public int touchCode;
   public int touchRepeatA;
   public int touchRepeatB;
   public int touchLast;
   public short touchY;
   public boolean touchLocked;
   public boolean touchEnabled;
   /**
    * Nineteen touch zones, each holding left, top, right and bottom edges and the key it produces.
    * A key of 0 disables the zone, which is how clearHitZones turns zones off.
    */
   public int[][] hitZones;
   // HUD and script switches kept for the map (MapScene, ItemHandler, ScriptRunner)
   public boolean highlightSlot1;
   public boolean highlightSlot2;
   public boolean highlightSlot3;
   public boolean autoMode;
   public boolean attackPressed;
   public boolean debugTouch;
   public boolean cameraFree;
   public boolean joystickOff;
   public int reviveCount;
   private Runtime runtime;
   /**
    * Bits from this shift upward in a frame part hold its visibility flag. With 24, all eight bits
    * set (255) mark a part that is not drawn.
    */
   int frameFlagShift;
   /**
    * Offset and count tables read from res.png. Index 1 gives data set offsets, 3 sizes the bitmap
    * array, 4 gives sprite set offsets into resUI.bin, 5 lists maps, and 6 sizes the frame table,
    * with [6][0] the offset into resFrame.bin.
    */
   private int[][] resourceCounts;
   /**
    * Loaded images, indexed by image id. An entry is null while its reference count in bitmapRefs
    * is 0 or below, or before the next loading pass.
    */
   protected GameImage[] bitmaps;
   /**
    * Reference count per image id. refCountTiles loads an image once its count is positive and
    * nulls it once the count drops to 0 or below.
    */
   private byte[] bitmapRefs;
   /**
    * Multi-line text blocks from res.png. getString and skipLines pick single lines out of them.
    */
   protected String[] strings;
   protected int[] indexA;
   protected int[] paramTable;
   protected short[] shortTable;
   /**
    * Two ints per module. The first packs the image id in bits 22 to 31 and the source x and y,
    * each biased by 1024, in bits 11 to 21 and 0 to 10. The second packs the transform in bits 24
    * to 31, the width in bits 12 to 23 and the height in bits 0 to 11.
    */
   protected int[] spriteTable;
   /**
    * Part lists indexed by frame id. An entry stays null until a refCountTiles pass with mode bit
    * 2 reads it from resFrame.bin.
    */
   protected int[][] tileTable;
   /**
    * One word per map animation. Bits 4 to 9 hold the kind that rebuildTiles compares with 1.
    * mapTiles holds the same animation's frame sequences, one per part.
    */
   protected int[] mapIds;
   protected short[][][] mapTiles;
   /**
    * Image swap tables, one row per slot. Column 0 and the difficulty columns hold original image
    * ids, and frameIndex[slot] names the column whose image is drawn in their place.
    */
   public short[][] spriteFrames;
   public short[] frameIndex;
   /**
    * Drawn centred on the title and slot screens. It is set to null when the game world starts and
    * loaded again on the way back to the title.
    */
   public GameImage coverImage;

   /**
    * Sets the constant codes and empty sets, then reads res.png in one fixed order: the header,
    * the count tables, a skipped string, strings, three lookup tables, the module table, the
    * animation table, an optional extra block and the swap tables. The order must match the file
    * byte for byte. Any exception aborts the rest silently and leaves the later fields null.
    */
   public GameScreen() {
      this.keyNone = 0;
      this.levelLimit = 99;
      this.statePlay = 101;
      this.statePause = 102;
      this.stateShop = 103;
      this.stateSkillMenu = 104;
      this.stateItemMenu = 105;
      this.stateLogo = 106;
      this.stateLoading = 107;
      this.stateBattleIntro = 108;
      this.stateReward = 109;
      this.stateSettings = 110;
      this.stateWelcome = 111;
      this.modeNormal = 0;
      this.modeSix = 6;
      this.modeOne = 1;
      this.modeTwo = 2;
      this.modeFive = 5;
      this.modeFour = 4;
      this.modeThree = 3;
      this.stateSummary = 120;
      this.canShop = true;
      this.featureFlagA = false;
      this.featureFlagB = false;
      this.musicEnabled = true;
      this.useSound = true;
      this.savedSoundIndex = 1;
      this.shopReturn = false;
      this.savedIndex = 0;
      this.sfxOn = 1;
      this.savedBufC = 0;
      this.savedBufD = 0;
      this.sceneMode = 0;
      this.dialogText = null;
      this.smallGlyphs = new Vector();
      this.uiSet6 = new Vector();
      this.uiSet7 = new Vector();
      this.spareSetA = new Vector();
      this.menuSprites = new Vector();
      this.hudSprites = new Vector();
      this.popupSprites = new Vector();
      this.battleSpritesA = new Vector();
      this.battleSpritesB = new Vector();
      this.battleSpritesC = new Vector();
      this.battleSpritesD = new Vector();
      this.spareSetB = new Vector();
      this.slotSpritesA = new Vector();
      this.slotSpritesB = new Vector();
      this.slotSpritesC = new Vector();
      this.dataSet0 = new Vector();
      this.dataSet1 = new Vector();
      this.dataSet2 = new Vector();
      this.dataSet3 = new Vector();
      this.dataSet4 = new Vector();
      this.dataSet5 = new Vector();
      this.dataSet6 = new Vector();
      this.dataSet7 = new Vector();
      this.dataSet8 = new Vector();
      this.dataSet9 = new Vector();
      this.spinnerTick = 0;
      this.battlePhase = 0;
      this.frameA = 0;
      this.frameB = 0;
      this.frameC = 0;
      this.frameD = 0;
      this.spareCounterA = 0;
      this.introLengthA = 0;
      this.introLengthB = 0;
      this.introLengthC = 0;
      this.introLengthD = 0;
      this.spareCounterB = 0;
      // Forty-two clip slots. loadSound writes slot sound - 20 for effects, so the highest usable
      // effect number is 61.
      this.soundSlots = new SoundClip[42];
      this.soundId = -1;
      this.soundVolume = -1;
      this.busyState = 0;
      this.bufA = new byte[2];
      this.bufB = new byte[8];
      this.bufC = new byte[12];
      this.tipIndex = 0;
      this.ready = true;
      this.saving = false;
      this.tickCount = 0;
      this.actionConfirmed = false;
      this.firstEnter = false;
      this.listFull = false;
      this.arrayFull = false;
      this.titleCooldown = 0;
      // Tutorial spacing; see the run loop, where step == menuStep * n triggers the n-th scripted
      // action.
      this.menuStep = 10;
      this.actionCode1 = 1;
      this.actionCode2 = 2;
      this.actionCode3 = 3;
      this.actionCode4 = 4;
      this.actionCode5 = 5;
      this.actionCode6 = 6;
      this.actionCode7 = 7;
      this.actionCode8 = 8;
      this.actionCode9 = 9;
      this.actionCode10 = 10;
      this.actionCode11 = 11;
      this.actionCode12 = 12;
      this.actionCode13 = 13;
      this.actionCode14 = 14;
      this.actionCode15 = 15;
      this.actionCode16 = 16;
      this.actionCode17 = 17;
      this.actionCode18 = 18;
      this.actionCode64 = 64;
      this.actionCode65 = 65;
      this.actionCode66 = 66;
      this.dead = false;
      this.emptyLines = new String[]{""};
      this.menuMode = 0;
      this.arrayFullMap = false;
      this.canActDec = false;
      this.listFullDec = false;
      this.optionFlag = false;
      // Provisional value. Once the constructor has read the resource file it resets this to
      // screenHeight / 2 + 80.
      this.menuTop = 180;
      // music track per level
      byte[] table = new byte[113];
      table[0] = -1;
      table[1] = 2;
      table[2] = 2;
      table[3] = 2;
      table[4] = 1;
      table[5] = 2;
      table[6] = 6;
      table[7] = 6;
      table[8] = 4;
      table[9] = 4;
      table[10] = 4;
      table[11] = 4;
      table[12] = 4;
      table[13] = 5;
      table[14] = 1;
      table[15] = 5;
      table[16] = 5;
      table[17] = 5;
      table[18] = 5;
      table[19] = 5;
      table[20] = 5;
      table[21] = 5;
      table[22] = 1;
      table[23] = 2;
      table[24] = 2;
      table[25] = 2;
      table[26] = 1;
      table[27] = 4;
      table[28] = 1;
      table[29] = 4;
      table[30] = 4;
      table[31] = 1;
      table[32] = 6;
      table[33] = 6;
      table[34] = 5;
      table[35] = 5;
      table[36] = 1;
      table[37] = 6;
      table[38] = 2;
      table[39] = 2;
      table[40] = 1;
      table[41] = 2;
      table[42] = 2;
      table[43] = 2;
      table[44] = 2;
      table[46] = 4;
      table[47] = 4;
      table[48] = 1;
      table[49] = 4;
      table[50] = 4;
      table[51] = 4;
      table[52] = 1;
      table[53] = 2;
      table[54] = 2;
      table[55] = 2;
      table[56] = 2;
      table[57] = 2;
      table[58] = 5;
      table[59] = 1;
      table[60] = 5;
      table[61] = 5;
      table[62] = 5;
      table[63] = 5;
      table[64] = 5;
      table[65] = 5;
      table[67] = 3;
      table[69] = 2;
      table[70] = -1;
      table[71] = 4;
      table[72] = 4;
      table[73] = 4;
      table[74] = 1;
      table[75] = 4;
      table[76] = 4;
      table[77] = 4;
      table[78] = 1;
      table[79] = 5;
      table[80] = 5;
      table[81] = 5;
      table[83] = 5;
      table[84] = 5;
      table[85] = 5;
      table[86] = 1;
      table[87] = 2;
      table[88] = 2;
      table[89] = 2;
      table[90] = 1;
      table[91] = 2;
      table[92] = 2;
      table[93] = 2;
      table[95] = 5;
      table[96] = 5;
      table[97] = 5;
      table[98] = 1;
      table[99] = 5;
      table[100] = 5;
      table[101] = 5;
      table[102] = 1;
      table[103] = 4;
      table[104] = 4;
      table[105] = 4;
      table[106] = 1;
      table[107] = 4;
      table[108] = 4;
      table[109] = 4;
      table[110] = 3;
      table[111] = -1;
      table[112] = 3;
      // Entries not set above keep the array default of 0, so those levels play track 0 when
      // screen 1 turns music on.
      this.tileFlags = table;
      this.tabState = 0;
      this.bitmapA = null;
      this.bitmapB = null;
      this.pauseBlocked = false;
      this.bgColor = -65281;
      this.fgColor = 1677215;
      this.grayscaleMode = false;
      this.touchFlag = 0;
      this.touchCode = 0;
      this.touchRepeatA = 0;
      this.touchRepeatB = 0;
      this.touchLast = 0;
      this.touchY = 0;
      this.touchLocked = false;
      this.touchEnabled = true;
      // Nineteen zones with five ints each, all zero at first, so every zone starts disabled.
      this.hitZones = new int[19][5];
      this.runtime = Runtime.getRuntime();
      // Splits each frame part word: getTileId shifts by this value and treats the top eight bits
      // as the visibility flag.
      this.frameFlagShift = 24;

      // Every read below shares one stream, so removing or reordering a read shifts every later
      // field. A failure anywhere is caught at the end with no report.
      try {
         InputStream input = GameActivity.getInstance().getAssets().open(this.packedImageFile);
         DataInputStream data = new DataInputStream(input);
         // The header's top byte is the number of count tables, and bit 23 says whether the extra
         // screen block follows the animation table.
         int header = data.readInt();
         boolean hasExtra = (header >> 23 & 0x1) != 0;
         this.resourceCounts = new int[header >> 24][];

         for(int index = 0; index < this.resourceCounts.length; ++index) {
            this.resourceCounts[index] = (int[])readArray(data, 0, 1);
         }

         // Image ids range over the length of count table 3, so that table sets the size of both
         // bitmaps and bitmapRefs.
         this.bitmaps = new GameImage[this.resourceCounts[3].length];
         this.bitmapRefs = new byte[this.bitmaps.length];

         for(int index = 0; index < this.bitmapRefs.length; ++index) {
            this.bitmapRefs[index] = 0;
         }

         // A string the constructor reads and does not keep, which moves the stream to the text
         // table.
         data.readUTF();
         this.strings = (String[])readArray(data, 0, 0);
         this.indexA = (int[])readArray(data, 0, 1);
         this.paramTable = (int[])readArray(data, 0, 1);
         this.shortTable = (short[])readArray(data, 0, 2);

         for(int pos = 0; pos < this.vectorSlots.length; ++pos) {
            this.vectorSlots[pos] = new Vector();
         }

         // The module count in the file counts pairs, so it is doubled. This array exists only to
         // pass its length to readArray, which returns a new array of that length.
         this.spriteTable = new int[data.readShort() << 1];
         this.spriteTable = (int[])readArray(data, this.spriteTable.length, 1);
         int frameCount = this.resourceCounts[6].length;
         this.tileTable = new int[frameCount][];
         mapLoaded = new byte[frameCount];
         // A stored count of 0 or below has 256 added, so 0 reads as 256 animations and -1 as 255.
         int animCount = data.readShort();
         if (animCount <= 0) {
            animCount += 256;
         }

         // Each animation gives an int word, a byte part count and one short array per part; a
         // part count above 127 reads as negative and yields no parts.
         this.mapIds = new int[animCount];
         this.mapTiles = new short[animCount][][];

         for(int anim = 0; anim < animCount; ++anim) {
            this.mapIds[anim] = data.readInt();
            byte partCount = data.readByte();
            this.mapTiles[anim] = new short[partCount][];

            for(int part = 0; part < partCount; ++part) {
               this.mapTiles[anim][part] = (short[])readArray(data, 0, 2);
            }
         }

         // The extra block overrides screenWidth and screenHeight. Without it they keep whatever
         // values they already held before the constructor ran.
         if (hasExtra) {
            extraMode = data.readByte();
            screenWidth = data.readShort();
            screenHeight = data.readShort();
            byte remapCount = data.readByte();
            if (remapCount > 0) {
               // remapCount pairs give twice that many bytes, read raw as type 3; a count of 0 or
               // less leaves remapTable null.
               this.remapTable = (byte[])readArray(data, remapCount << 1, 3);
            }
         }

         // Each swap slot is a short length followed by that many shorts. A count of 0 leaves
         // spriteFrames null, and drawSpriteAt and swapTile check for that.
         short swapCount = data.readShort();
         if (swapCount > 0) {
            this.spriteFrames = new short[swapCount][];
            this.frameIndex = new short[swapCount];

            for(int slot = 0; slot < swapCount; ++slot) {
               short length = data.readShort();
               this.spriteFrames[slot] = new short[length];

               for(int pos = 0; pos < length; ++pos) {
                  this.spriteFrames[slot][pos] = data.readShort();
               }
            }
         }

         data.close();
         // Depends on screenHeight, so it must follow the extra block that can set it.
         this.menuTop = screenHeight / 2 + 80;

         try {
            this.coverImage = GameImage.load("/cover.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Reads data set 0 into a vector that is dropped straight away. The only lasting effect
         // is running the reader once.
         this.loadStrings(0, new Vector());
         ShopScreen.initPromoTexts();
      } catch (Exception e) {
      }
   }

   /**
    * Moves a list cursor one place for a key. Bit 1 of dir enables the sideways keys (-4 or 54
    * forward, -3 or 52 back), bit 2 the vertical ones (-2 or 56 forward, -1 or 50 back), and bit 4
    * wraps at the ends. Example: cursor 2, size 3, key -2, dir 6 gives 2 + 1 = 3, which is not
    * below 3, so it wraps to 0.
    */
   static int moveCursor(int cursor, int size, int key, int dir) {
      if ((key == -2 || key == 56) && (dir & 2) != 0 || (key == -4 || key == 54) && (dir & 1) != 0) {
         if (cursor + 1 < size) {
            ++cursor;
         } else if ((dir & 4) != 0) {
            cursor = 0;
         }
      }

      if ((key == -1 || key == 50) && (dir & 2) != 0 || (key == -3 || key == 52) && (dir & 1) != 0) {
         if (cursor > 0) {
            --cursor;
         } else if ((dir & 4) != 0) {
            cursor = size - 1;
         }
      }

      return cursor;
   }

   /**
    * Like moveCursor, but steps by amount. Wrapping always lands on 0 or size - 1, not on the
    * matching cell. Example: cursor 5, size 8, amount 3, forward with bit 4 set: 5 + 3 = 8 is not
    * below 8, so the cursor becomes 0.
    */
   static int moveCursorStep(int cursor, int size, int key, int dir, int amount) {
      if ((key == -2 || key == 56) && (dir & 2) != 0 || (key == -4 || key == 54) && (dir & 1) != 0) {
         if (cursor + amount < size) {
            cursor += amount;
         } else if ((dir & 4) != 0) {
            cursor = 0;
         }
      }

      if ((key == -1 || key == 50) && (dir & 2) != 0 || (key == -3 || key == 52) && (dir & 1) != 0) {
         if (cursor > amount - 1) {
            cursor -= amount;
         } else if ((dir & 4) != 0) {
            cursor = size - 1;
         }
      }

      return cursor;
   }

   /**
    * Scans a grid of equal cells row by row and returns col + row * cols for the first cell
    * holding the point, or -1. Edges are inclusive, so a point on a shared border belongs to the
    * earlier cell. Example: four rows of height 100 from y 40, one column: y 150 gives row 1.
    */
   static int findHitIndex(int x, int y, int rows, int cols, int startX, int startY, int cellWidth, int cellHeight) {
      int[] bounds = new int[4];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            bounds[0] = startX + 0 + col * cellWidth;
            bounds[1] = startY + 0 + row * cellHeight;
            bounds[2] = bounds[0] + cellWidth;
            bounds[3] = bounds[1] + cellHeight;
            if (pointInRect(bounds, x, y)) {
               return col + row * cols;
            }
         }
      }

      return -1;
   }

   // '&' and '|' markers and the character after '&' take no width
   static int measureWidth(String text) {
      // Adds up single-character widths, so the result ignores any spacing the font applies
      // between characters. A null text measures 0.
      int width = 0;
      if (text != null) {
         for(int index = 0; index < text.length(); ++index) {
            if (text.charAt(index) != '&' && text.charAt(index) != '|' && (index <= 0 || text.charAt(index - 1) != '&')) {
               width += font.measureText("" + text.charAt(index));
            }
         }

         return width;
      } else {
         return 0;
      }
   }

   /**
    * Reads one field of one row from a data set built by loadStrings: element 0 holds the keys,
    * element 1 the layouts, then a texts array and a values array per row. A layout's low byte 0
    * marks a text field copied into label[0]. Otherwise the value is values[start] >> shift,
    * masked to bits bits. Example: start 3, shift 8, bits 4 gives (values[3] >> 8) & 15. A row or
    * field out of range gives 0.
    */
   static int getOptionValue(Vector source, int index, int sub, String[] label) {
      int base = index * 2 + 2;
      if (base + 1 >= source.size()) {
         return 0;
      } else {
         int[] info = (int[])source.elementAt(1);
         if (sub >= info.length) {
            return 0;
         } else {
            int mask = info[sub];
            int start = mask >> 8 & 255;
            int shift = mask >> 16 & 255;
            int bits = mask >> 24 & 255;
            if ((mask & 255) == 0) {
               if (label != null) {
                  label[0] = ((String[])source.elementAt(base))[start];
               }

               return 0;
            } else {
               int value = ((int[])source.elementAt(base + 1))[start] >> shift;
               if (bits < 32) {
                  value &= (1 << bits) - 1;
               }

               return value;
            }
         }
      }
   }

   /**
    * Returns the image id behind one part of the frame at frames[index], or -1 when the part's top
    * byte is all ones and so never drawn.
    */
   private int getTileId(short[] frames, int index, int part) {
      int[] frame = new int[]{frames[index]};
      int flags = this.tileTable[frame[0]][part] >> this.frameFlagShift & (1 << 32 - this.frameFlagShift) - 1;
      boolean hidden = flags == (1 << 32 - this.frameFlagShift) - 1;
      if (!hidden) {
         return this.spriteTable[(this.tileTable[frame[0]][part] >> 20 & 4095) << 1] >> 22 & 1023;
      } else {
         return -1;
      }
   }

   // type: 0 strings, 1 ints, 2 shorts, 3 bytes; a count of 0 or less is read from the stream
   protected static Object readArray(DataInputStream input, int count, int type) throws IOException {
      Object result = null;
      if (count <= 0) {
         count = input.readShort();
      }

      if (count > 0) {
         int index;
         switch(type) {
         case 0:
            String[] texts = new String[count];
            result = texts;

            for(index = 0; index < count; ++index) {
               texts[index] = input.readUTF();
            }
            break;
         case 1:
            int[] ints = new int[count];
            result = ints;

            for(index = 0; index < count; ++index) {
               ints[index] = input.readInt();
            }
            break;
         case 2:
            short[] shorts = new short[count];
            result = shorts;

            for(index = 0; index < count; ++index) {
               shorts[index] = input.readShort();
            }
            break;
         case 3:
            byte[] bytes = new byte[count];
            result = bytes;
            input.read(bytes);
         }
      }

      return result;
   }

   static String skipLines(String text, int line) {
      while(text.length() > 0) {
         int newline = text.indexOf(10);
         String current;
         if (newline < 0) {
            current = text;
            text = "";
         } else {
            current = text.substring(0, newline);
            text = text.substring(newline + 1);
         }

         if (line-- <= 0) {
            return current;
         }
      }

      return "";
   }

   /**
    * Replaces %0 to %9 with params entries. A missing or null entry is dropped. Any other
    * character after '%' is not written in place: it is appended to the end of the format and
    * emitted when the loop reaches it. Example: "HP %0/%1" with {"5","9"} gives "HP 5/9".
    */
   static String formatParams(String format, String[] params) {
      String result = "";
      String source = format;

      for(int index = 0; index < source.length(); ++index) {
         char ch = source.charAt(index);
         if (ch != '%') {
            result = result + ch;
         } else {
            ++index;
            int param = source.charAt(index);
            if (param >= 48 && param <= 57) {
               param -= 48;
               if (param < params.length && params[param] != null) {
                  result = result + params[param];
               }
            } else {
               source = source + (char)param;
            }
         }
      }

      return result;
   }

   /**
    * Swallows the interruption, so a caller cannot tell a short sleep from a full one.
    */
   static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }
   }

   /**
    * Drives a scrolling text screen. It sets the scroll count, installs four zones (bottom-left
    * key -6, bottom-right -7, and two centre buttons -1 and -2), and turns a tap into the key of
    * the zone it hits. Either soft key group sets actionConfirmed, and the loop in run then
    * returns to returnScreen.
    */
   private void updateMenu(int count, int key, int touch) {
      this.lineCount = (short)count;
      this.setHitZone(0, 0, screenHeight - 75, 75, 75, -6);
      this.setHitZone(1, screenWidth - 75, screenHeight - 75, 75, 75, -7);
      this.setHitZone(2, screenWidth / 2 - 60, screenHeight - 30, 50, 30, -1);
      this.setHitZone(3, screenWidth / 2 + 15, screenHeight - 30, 50, 30, -2);
      if (touch != 0) {
         key = this.hitTestOption(touch >> 16, 65535 & touch);
      }

      // a vertical drag of one row scrolls
      if (this.touchY > this.touchStartY + this.rowHeight) {
         this.touchStartY = this.touchY;
         key = -1;
      } else if (this.touchY < this.touchStartY - this.rowHeight) {
         this.touchStartY = this.touchY;
         key = -2;
      }

      if (key != 0) {
         this.menuCursor = moveCursor(this.menuCursor, count, key, 2);
         switch(key) {
         case -8:
         case -7:
            this.actionConfirmed = true;
            this.resetInput();
            this.clearTouch();
            // 127 sets the seven low dirty bits of the game state in one step.
            this.m_gameState.dirtyFlags = 127;
            break;
         case -6:
         case -5:
         case 53:
            this.actionConfirmed = true;
            this.resetInput();
            this.clearTouch();
            this.m_gameState.dirtyFlags = 127;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Shifts each colour channel by delta and clamps it to 0 to 255. Channel 0 is blue, 1 is green
    * and 2 is red, which is why the final call passes them in reverse order. Example: 0x808080
    * with delta 200 gives 255 on every channel.
    */
   static void setAdjustedColor(Graphics g, int rgb, int delta) {
      int[] channels = new int[3];

      for(int channel = 0; channel < 3; ++channel) {
         channels[channel] = rgb >> channel * 8 & 255;
         channels[channel] += delta;
         channels[channel] = Math.min(255, Math.max(0, channels[channel]));
      }

      g.setRgbColor(channels[2], channels[1], channels[0]);
   }

   /**
    * Writes the layout readArray reads: a short count, then the items. A null value writes count
    * 0, which readArray reads back as null, so nulls survive a round trip.
    */
   protected static void writeArray(DataOutputStream output, Object value, int type) throws IOException {
      if (value == null) {
         output.writeShort(0);
      } else {
         int index;
         switch(type) {
         case 0:
            String[] texts = (String[])value;
            output.writeShort(texts.length);

            for(index = 0; index < texts.length; ++index) {
               output.writeUTF(texts[index]);
            }
            break;
         case 1:
            int[] ints = (int[])value;
            output.writeShort(ints.length);

            for(index = 0; index < ints.length; ++index) {
               output.writeInt(ints[index]);
            }
            break;
         case 2:
            short[] shorts = (short[])value;
            output.writeShort(shorts.length);

            for(index = 0; index < shorts.length; ++index) {
               output.writeShort(shorts[index]);
            }
            break;
         case 3:
            byte[] bytes = (byte[])value;
            output.writeShort(bytes.length);
            output.write(bytes);
         }
      }
   }

   /**
    * Draws the text in black at the four one-pixel neighbours, then in white on top, which gives a
    * one-pixel outline.
    */
   static void drawOutlinedText(String text, int x, int y, Graphics g) {
      g.setColor(0);
      g.drawString(text, x + 1, y, 17);
      g.drawString(text, x - 1, y, 17);
      g.drawString(text, x, y + 1, 17);
      g.drawString(text, x, y - 1, 17);
      g.setColor(16777215);
      g.drawString(text, x, y, 17);
   }

   // 5513217 stands for white
   static void drawTextColored(String text, int x, int y, Graphics g, int textColor, int shadowColor, int anchor) {
      // The shadow is drawn one pixel above the text.
      int sysTextColor = textColor == 5513217 ? 16777215 : textColor;
      g.setColor(shadowColor == 5513217 ? 16777215 : shadowColor);
      g.drawString(text, x, y - 1, anchor);
      g.setColor(sysTextColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Drops the references a loaded set holds on its images (element 0) and frames (element 2),
    * then empties it. Mode 0 only lowers counts, so bitmaps are freed at the next pass with bit 2;
    * mode 2 also runs that pass at once.
    */
   private void releaseSet(Vector set, int mode) {
      if (set.size() > 0) {
         this.refCountTiles((short[])set.elementAt(0), (short[])set.elementAt(2), mode, false);
      }

      set.removeAllElements();
   }

   // mode bit 1 adds references, otherwise removes them; bit 2 loads missing frames and images
   private void refCountTiles(short[] images, short[] frames, int mode, boolean mapImages) {
      int imageIndex = 0;
      if (!mapImages && images != null) {
         for(int index = 0; index < images.length; ++index) {
            short image = images[index];
            if (image >= 0 && image < this.bitmaps.length) {
               if ((mode & 1) != 0) {
                  ++this.bitmapRefs[image];
               } else {
                  --this.bitmapRefs[image];
               }
            }
         }
      }

      if (frames != null) {
         for(int index = 0; index < frames.length; ++index) {
            short frame = frames[index];
            if (frame >= 0 && frame < this.tileTable.length) {
               if ((mode & 1) != 0) {
                  ++mapLoaded[frame];
               } else {
                  --mapLoaded[frame];
               }
            }
         }
      }

      // Only bit 2 does loading or freeing; calls with mode 0 or 1 change counts and return.
      if ((mode & 2) != 0) {
         int missingFrames = 0;

         for(int frame = 0; frame < mapLoaded.length; ++frame) {
            if (this.tileTable[frame] == null) {
               ++missingFrames;
            }
         }

         if (missingFrames > 0) {
            try {
               InputStream input = GameActivity.getInstance().getAssets().open(this.frameFile);
               DataInputStream data = new DataInputStream(input);
               data.skipBytes(this.resourceCounts[6][0]);

               for(int frame = 0; frame < mapLoaded.length; ++frame) {
                  if (this.tileTable[frame] == null) {
                     this.tileTable[frame] = (int[])readArray(data, 0, 1);
                  }
               }

               data.close();
            } catch (Exception e) {
            }
         }

         int missingImages;
         if (mapImages) {
            this.rebuildTiles();

            for(int index = 0; index < this.m_gameState.tileIndices.length; ++index) {
               short image = this.m_gameState.tileIndices[index];
               if (image >= 0 && image < this.bitmaps.length) {
                  if ((mode & 1) != 0) {
                     ++this.bitmapRefs[image];
                  } else {
                     --this.bitmapRefs[image];
                  }
               }
            }

            missingImages = 0;

            for(int image = 0; image < this.bitmapRefs.length; ++image) {
               if (this.bitmapRefs[image] <= 0) {
                  this.bitmaps[image] = null;
               } else if (this.bitmaps[image] == null) {
                  ++missingImages;
               }
            }
         } else {
            missingImages = 0;

            for(int image = 0; image < this.bitmapRefs.length; ++image) {
               if (this.bitmapRefs[image] <= 0) {
                  this.bitmaps[image] = null;
               } else if (this.bitmaps[image] == null) {
                  ++missingImages;
               }
            }
         }

         if (missingImages > 0) {
            // The first loading pass on the title or world screens starts the bar at 10 percent.
            if (screenId >= 99 && this.loadProgress <= 0 && this.lazyLoad) {
               this.loadProgress = 10;
            }

            int remaining = 100 - this.loadProgress;
            int loaded = 0;

            try {
               for(; imageIndex < this.bitmapRefs.length; ++imageIndex) {
                  if (this.bitmapRefs[imageIndex] > 0 && this.bitmaps[imageIndex] == null) {
                     this.bitmaps[imageIndex] = GameImage.load("/" + imageIndex + ".png");
                     ++loaded;
                     if (screenId >= 99 && this.lazyLoad) {
                        // Spreads the remaining percent over the missing images. Example: starting
                        // at 10, remaining is 90; with 3 missing images the first load gives 100 -
                        // 90 + 90 * 1 / 3 = 40. Each step draws a frame, so the overlay moves
                        // while loading.
                        this.loadProgress = (byte)(100 - remaining + remaining * loaded / missingImages);
                        GameThread.getInstance().draw();
                     }

                     if (this.loadProgress % 2 == 0) {
                        System.gc();
                     }
                  }
               }

               if (this.loadProgress >= 0 && this.lazyLoad && !this.saving) {
                  this.loadProgress = -1;
               }

               this.loadProgress = -1;
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Reads data set index from resDataSets.bin at offset resourceCounts[1][index]. The vector gets
    * the keys and the layouts, then one texts array and one values array per row, the order
    * getOptionValue expects. It returns true in every case, so on a read failure the vector keeps
    * only what was read before it.
    */
   private boolean loadStrings(int index, Vector target) {
      target.removeAllElements();
      InputStream input = null;

      try {
         input = GameActivity.getInstance().getAssets().open(this.dataSetsFile);
      } catch (IOException e) {
         e.printStackTrace();
      }

      DataInputStream data = new DataInputStream(input);

      try {
         data.skip(this.resourceCounts[1][index]);
         short keyCount = data.readShort();
         short rowCount = data.readShort();
         String[] keys = (String[])readArray(data, keyCount, 0);
         int[] layout = (int[])readArray(data, keyCount, 1);
         target.addElement(keys);
         target.addElement(layout);
         short textCount = data.readShort();
         short valueCount = data.readShort();

         for(int row = 0; row < rowCount; ++row) {
            String[] texts = new String[textCount];

            for(int pos = 0; pos < textCount; ++pos) {
               texts[pos] = data.readUTF();
            }

            target.addElement(texts);
            int[] values = new int[valueCount];

            for(int pos = 0; pos < valueCount; ++pos) {
               values[pos] = data.readInt();
            }

            target.addElement(values);
         }
      } catch (Exception e) {
      }

      try {
         data.close();
      } catch (Exception e) {
      }

      return true;
   }

   // element 0: image ids, element 1: frame sequence, element 2: frame ids
   private boolean loadSprites(int index, Vector target, boolean loadNow) {
      // The set's old references are dropped first with mode 0, so replacing a set never frees a
      // bitmap that the new contents still use.
      short[] frames = null;
      this.releaseSet(target, 0);
      InputStream input;

      try {
         input = GameActivity.getInstance().getAssets().open(this.uiFile);
      } catch (IOException e) {
         e.printStackTrace();
         input = null;
      }

      DataInputStream data = new DataInputStream(input);
      short[] images = null;

      try {
         data.skip(this.resourceCounts[4][index]);
         images = (short[])readArray(data, 0, 2);
         // The file stores images, frames and then the sequence, while the vector keeps images,
         // sequence and frames, so drawing code finds the sequence at index 1.
         frames = (short[])readArray(data, 0, 2);
         short[] sequence = (short[])readArray(data, 0, 2);
         target.addElement(images);
         target.addElement(sequence);
         target.addElement(frames);
      } catch (Exception e) {
      }

      try {
         // Each set loaded on the title or world screens adds five percent while the total stays
         // under 100.
         if (screenId >= 99 && this.lazyLoad && this.loadProgress + 5 < 100) {
            this.loadProgress = (byte)(this.loadProgress + 5);
         }

         data.close();
         // With loadNow the counts rise and the images load in the same call (mode 3). Otherwise
         // they are only counted and load at the next pass with bit 2, from any caller.
         this.refCountTiles(images, frames, loadNow ? 3 : 1, false);
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Tests a point against left, top, right and bottom edges, all inclusive.
    */
   static boolean pointInRect(int[] rect, int x, int y) {
      boolean inside = true;
      if (x >= rect[0] && x <= rect[2]) {
         if (y < rect[1] || y > rect[3]) {
            inside = false;
         }
      } else {
         inside = false;
      }

      return inside;
   }

   /**
    * Clips target in place to rect and reports whether any area is left. If the x ranges do not
    * overlap, the y entries of target are left unchanged. Example: rect {0,0,10,10} and target
    * {5,5,20,20} gives {5,5,10,10} and true.
    */
   static boolean intersectRect(short[] rect, short[] target) {
      boolean overlaps = false;
      target[0] = (short)Math.max(rect[0], target[0]);
      target[2] = (short)Math.min(rect[2], target[2]);
      if (target[2] > target[0]) {
         target[1] = (short)Math.max(rect[1], target[1]);
         target[3] = (short)Math.min(rect[3], target[3]);
         if (target[3] > target[1]) {
            overlaps = true;
         }
      }

      return overlaps;
   }

   /**
    * Splits on the separator and always returns at least one element. A separator at position 0
    * ends the splitting, so the rest, separator included, stays one piece. Example: "a\nb" gives
    * {"a","b"}.
    */
   static String[] splitLines(String text, char separator) {
      Vector parts = new Vector();

      while(true) {
         int index = text.indexOf(separator);
         if (index <= 0) {
            break;
         }

         parts.addElement(text.substring(0, index));
         text = text.substring(index + 1);
      }

      parts.addElement(text);
      String[] result = new String[parts.size()];

      for(int index = 0; index < parts.size(); ++index) {
         result[index] = (String)parts.elementAt(index);
      }

      parts.removeAllElements();
      return result;
   }

   /**
    * Wraps text to maxWidth. '\n' and '$' force a break. The character that makes a line reach the
    * width starts the next line. With skipMarkup, marker characters and the character after '&'
    * are left out of the width. Example: with every character 10 wide and maxWidth 30, "abcd"
    * gives {"ab","cd"}, because "abc" measures 30.
    */
   static String[] wrapText(String text, int maxWidth, boolean skipMarkup) {
      int index = 0;
      Vector lines = new Vector();
      int length = text.length();
      int pos = 0;
      int markupWidth = 0;
      String line = "";

      while(pos < length) {
         char ch = text.charAt(pos);
         String next;
         if (ch != '\n' && ch != '$') {
            if (skipMarkup && (ch == '&' || ch == '|' || pos > 0 && text.charAt(pos - 1) == '&')) {
               markupWidth += font.measureText(String.valueOf(ch));
            }

            next = line + ch;
            if (font.measureText(next) - markupWidth + 0 >= maxWidth) {
               lines.addElement(line);
               next = "" + ch;
               markupWidth = 0;
            }
         } else {
            lines.addElement(line);
            next = "";
         }

         ++pos;
         line = next;
      }

      // Only a non-empty last line is added. An empty line made by a forced break in the middle is
      // kept, but a trailing one is not.
      if (line.length() > 0) {
         lines.addElement(line);
      }

      String[] result = new String[lines.size()];

      for(; index < lines.size(); ++index) {
         result[index] = (String)lines.elementAt(index);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Time of the last refresh, shared by every caller of refresh. A modal loop and the main loop
    * therefore pace against the same clock.
    */
   private static long lastRefresh;

   /** Draws a frame and, as a device's surface does, waits for the 40 ms frame pace (modal loops draw through here). */
   public static void refresh() {
      GameThread.getInstance().draw();
      // Example: if 15 ms have passed since the last refresh, it sleeps for 25 ms.
      long wait = 40L - (System.currentTimeMillis() - lastRefresh);
      if (wait > 0L) {
         sleep((int)wait);
      }
      lastRefresh = System.currentTimeMillis();
   }

   /**
    * Writes the rectangle a module covers when centred on x, y. Example: a 20 by 10 module at
    * (100, 50) gives {90, 45, 110, 55}. Transforms are not applied, so rotated modules keep their
    * stored width and height.
    */
   private void computeSpriteBounds(int x, int y, int module, short[] outRect) {
      int entry = module << 1;
      int width = this.spriteTable[entry + 1] >> 12 & 4095;
      int height = this.spriteTable[entry + 1] & 4095;
      outRect[0] = (short)(x - (width >> 1));
      outRect[1] = (short)(y - (height >> 1));
      outRect[2] = (short)(width + outRect[0]);
      outRect[3] = (short)(height + outRect[1]);
   }

   /**
    * Draws only while dialogText is set. It places the menuSprites frame 0 parts around the screen
    * centre, with the positions taken from the frame data itself.
    */
   private void drawDialog(Graphics g) {
      if (this.dialogText != null) {
         String[] lines = this.dialogText;
         int[] widths = new int[lines.length];
         if (lines != null) {
            widths[0] = font.measureText(lines[0]);

            for(int index = 1; index < lines.length; ++index) {
               widths[index] = font.measureText(lines[index]);
            }
         }

         // The title menu draws its item parts plus five more. The count is the menu text's, one
         // item a line.
         if (screenId != 101) {
            int itemCount = lines.length;

            for(int item = 0; item < itemCount + 5; ++item) {
               this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 0, item, null);
            }
         }
      }
   }

   /**
    * Draws a string with menuSprites frame 2 glyphs, 16 pixels apart. Digits map to parts 0 to 9,
    * '%' and '@' to 10, '-', '/' and ':' to 11, and '*' and '+' to 12. Characters that map outside
    * 0 to 17 draw nothing but still take 16 pixels.
    */
   private void drawDigits(Graphics g, int x, int y, String text) {
      for(int index = 0; index < text.length(); ++index) {
         char ch = text.charAt(index);
         int glyph = ch - 48;
         switch(ch) {
         case '$':
            glyph = 18;
            break;
         case '%':
            glyph = 10;
            break;
         case '*':
            glyph = 12;
            break;
         case '+':
            glyph = 12;
            break;
         case '-':
            glyph = 11;
            break;
         case '/':
            glyph = 11;
            break;
         case ':':
            glyph = 11;
            break;
         case '@':
            glyph = 10;
            break;
         default:
            break;
         }

         if (glyph >= 0 && glyph <= 17) {
            this.drawVectorSprite(g, this.menuSprites, x, y, 2, glyph, null);
            x += 16;
         } else {
            x += 16;
         }
      }
   }

   /**
    * Draws the black copy one pixel down and right, then white text on top.
    */
   private static void drawShadowText(String text, int x, int y, Graphics g) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, 20);
      g.setColor(16777215);
      g.drawString(text, x, y, 20);
   }

   private static void drawBackground(Graphics g) {
      g.setColor(2296324);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static boolean isDemo() {
      return false;
   }

   /**
    * Marks the held key as released, but only when the release matches the key now pending.
    * pollKey then delivers it one last time and clears it.
    */
   private void handleKeyUp(int key) {
      if (this.keyPending != 0 && this.keyPending == key) {
         this.keyFlag = -1;
         if (this.keyCooldown <= 0) {
            this.keyCooldown = 8;
         }
      }
   }

   /**
    * Code 100 resumes from the pause screen: it restores the saved screen, replays the stored
    * music and marks the camera and the game state for redraw. Every call clears pending input, so
    * the resume tap or key is not passed on as a game action.
    */
   private void onStateChange(int code) {
      if (!this.ready) {
         this.exitRequested = true;
      }

      if (code == 100) {
         System.gc();
         screenId = this.screenDir;
         paused = false;
         this.playMusic(this.soundId, this.soundVolume);
         if (this.m_gameState != null) {
            if (this.m_gameState.camera != null) {
               this.m_gameState.camera.reset();
               this.m_gameState.camera.dirty = true;
            }

            if (this.m_gameState.player != null) {
               MapScene.resetStatics();
            }

            this.m_gameState.dirtyFlags |= 2;
         }
      }

      this.resetInput();
      this.clearTouch();
   }

   // keeps only the map images that the active animations use
   private void rebuildTiles() {
      try {
         if (this.m_gameState.tileIndices != null) {
            short[] current = this.m_gameState.tileIndices;
            short[] kept = (short[])this.m_gameState.tileIndices.clone();

            for(int trigger = 0; trigger < this.m_gameState.effectIds[1].length; ++trigger) {
               short anim = this.m_gameState.effectIds[1][trigger];
               if ((this.mapIds[anim] >> 4 & 63) == 1) {
                  if (trigger < 3) {
                     for(int part = 0; part < this.mapTiles[anim].length; ++part) {
                        for(int frame = 0; frame < this.mapTiles[anim][part].length; ++frame) {
                           for(int module = 0; module < this.tileTable[this.mapTiles[anim][part][frame]].length; ++module) {
                              int image = this.getTileId(this.mapTiles[anim][part], frame, module);

                              for(int slot = 0; slot < this.m_gameState.tileIndices.length; ++slot) {
                                 if (image == this.m_gameState.tileIndices[slot]) {
                                    kept[slot] = -1;
                                 }
                              }
                           }
                        }
                     }
                  }
               } else if ((this.mapIds[anim] >> 4 & 63) != 1) {
                  for(int part = 0; part < this.mapTiles[anim].length; ++part) {
                     for(int frame = 0; frame < this.mapTiles[anim][part].length; ++frame) {
                        for(int module = 0; module < this.tileTable[this.mapTiles[anim][part][frame]].length; ++module) {
                           int image = this.getTileId(this.mapTiles[anim][part], frame, module);

                           for(int slot = 0; slot < this.m_gameState.tileIndices.length; ++slot) {
                              if (image == this.m_gameState.tileIndices[slot]) {
                                 kept[slot] = this.m_gameState.tileIndices[slot];
                              }
                           }
                        }
                     }
                  }
               }
            }

            short anim = this.m_gameState.effectIds[1][this.m_gameState.difficulty];

            for(int part = 0; part < this.mapTiles[anim].length; ++part) {
               for(int frame = 0; frame < this.mapTiles[anim][part].length; ++frame) {
                  for(int module = 0; module < this.tileTable[this.mapTiles[anim][part][frame]].length; ++module) {
                     int image = this.getTileId(this.mapTiles[anim][part], frame, module);

                     for(int slot = 0; slot < this.m_gameState.tileIndices.length; ++slot) {
                        if (image == this.m_gameState.tileIndices[slot]) {
                           kept[slot] = this.m_gameState.tileIndices[slot];
                        }
                     }
                  }
               }
            }

            this.m_gameState.tileIndices = kept;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A negative line returns the whole text block. An index outside the table returns null.
    */
   final String getString(int index, int line) {
      if (index >= 0 && index < this.strings.length) {
         return line < 0 ? this.strings[index] : skipLines(this.strings[index], line);
      } else {
         return null;
      }
   }

   /**
    * Selects the swap column for each of slots 0 to 4. Difficulty 0 uses column 20 for slot 0 and
    * 18 for the others, 1 uses column 0, and 2 uses 10 and 9. These are the columns drawSpriteAt
    * compares against. Any other value leaves the slots unchanged.
    */
   final void applyDifficulty() {
      if (this.m_gameState.difficulty == 0) {
         this.swapTile(0, 20);
         this.swapTile(1, 18);
         this.swapTile(2, 18);
         this.swapTile(3, 18);
         this.swapTile(4, 18);
      } else if (this.m_gameState.difficulty == 1) {
         this.swapTile(0, 0);
         this.swapTile(1, 0);
         this.swapTile(2, 0);
         this.swapTile(3, 0);
         this.swapTile(4, 0);
      } else if (this.m_gameState.difficulty == 2) {
         this.swapTile(0, 10);
         this.swapTile(1, 9);
         this.swapTile(2, 9);
         this.swapTile(3, 9);
         this.swapTile(4, 9);
      }
   }

   /**
    * On the pause screen, any touch inside the screen resumes the game through onStateChange.
    * Otherwise the press records its start point, unless touchLocked, and sets touchFlag so
    * pollTouch keeps returning the touch while it is held.
    */
   public final void onTouchDown(float x, float y) {
      this.pointX = (short)((int)x);
      this.pointY = (short)((int)y);
      if (screenId == 102) {
         // With left and top left at 0, these bounds cover the whole screen.
         int[] bounds = new int[4];
         bounds[2] = screenWidth;
         bounds[3] = screenHeight;
         if (pointInRect(bounds, this.pointX, this.pointY)) {
            this.keyPending = 100;
         }

         this.onStateChange(this.keyPending);
      } else {
         if (!this.touchLocked) {
            this.touchStartX = this.touchX = (short)((int)x);
            this.touchStartY = this.touchY = (short)((int)y);
         }

         this.touchFlag = 1;
      }
   }

   /**
    * Stores the zone as corner coordinates, so right is x + width and bottom is y + height,
    * inclusive in pointInRect.
    */
   final void setHitZone(int index, int x, int y, int width, int height, int key) {
      this.hitZones[index][0] = x;
      this.hitZones[index][1] = y;
      this.hitZones[index][2] = x + width;
      this.hitZones[index][3] = y + height;
      this.hitZones[index][4] = key;
   }

   /**
    * Builds the union of the rectangles of every visible part of a frame, each part offset from x,
    * y. outRect is left unchanged when the frame has no visible part. Example: two 20 by 20 parts
    * at offsets (-10, 0) and (10, 0) around (0, 0) give {-20, -10, 20, 10}.
    */
   final void computeBounds(int x, int y, int frame, short[] outRect) {
      short[] partRect = new short[4];
      int[] frameIds = new int[]{frame};
      int[] modules = this.tileTable[frameIds[0]];
      if (modules.length > 0) {
         int started = 0;

         for(int part = 0; part < modules.length; ++part) {
            if ((modules[part] >> 24 & 255) != 255) {
               int module = modules[part] >> 20 & 4095;
               int offsetX = (modules[part] >> 10 & 1023) - 512;
               int offsetY = (modules[part] & 1023) - 512;
               if (started == 0) {
                  this.computeSpriteBounds(x + offsetX, y + offsetY, module, outRect);
                  started = 1;
               } else {
                  this.computeSpriteBounds(offsetX + x, offsetY + y, module, partRect);
                  if (outRect[0] > partRect[0]) {
                     outRect[0] = partRect[0];
                  }

                  if (outRect[1] > partRect[1]) {
                     outRect[1] = partRect[1];
                  }

                  if (outRect[2] < partRect[2]) {
                     outRect[2] = partRect[2];
                  }

                  if (outRect[3] < partRect[3]) {
                     outRect[3] = partRect[3];
                  }
               }
            }
         }
      }
   }

   // writes the positions of the last two parts of a frame
   final void computeTilePoints(int x, int y, short[] sequence, int index, short[] out) {
      byte point = 0;
      int[] frameIds = new int[]{sequence[index % sequence.length]};
      int[] modules = this.tileTable[frameIds[0]];
      if (modules.length > 0) {
         for(int part = modules.length - 2; part < modules.length; ++point) {
            if ((modules[part] >> 24 & 255) != 255) {
               int offsetX = (modules[part] >> 10 & 1023) - 512;
               int offsetY = (modules[part] & 1023) - 512;
               out[point * 2] = (short)(offsetX + x);
               out[point * 2 + 1] = (short)(offsetY + y);
            }

            ++part;
         }
      }
   }

   /**
    * Draws one frame. An open overlay replaces everything; otherwise the branch for screenId
    * draws, and then the loading overlay covers it whenever loadProgress is positive. With no
    * loading, a wrapped Dialog2 text box is drawn last. Exceptions are printed and the frame is
    * left partly drawn.
    */
   public final void render(Graphics g) {
      int index = 0;

      try {
         g.setFont(font);
         if (overlayShown) {
            switch(this.tabState) {
            case 0:
               if (this.bitmapA != null) {
                  g.drawImage(this.bitmapA, 0, 0, 0);
               }
               break;
            case 1:
               if (this.bitmapB != null) {
                  g.drawImage(this.bitmapB, 0, 0, 0);
               }
               break;
            default:
               break;
            }
         } else {
            switch(screenId) {
            case 1: {
               this.drawFrame(g, 0, 0, screenWidth, screenHeight, 60, 60, 5, 0);
               // Arrow offset of 1 to 3 pixels that cycles every two ticks, applied only to the
               // selected row. Example: animTick 7 gives 7 / 2 % 3 + 1 = 1.
               int wobble = this.animTick / 2 % 3 + 1;
               drawTextColored("\u97f3\u4e50", screenWidth / 2 - 60 - font.measureText("\u97f3\u4e50") / 2, 63, g, 5513217, 5513217, 20);
               String musicText;
               if (this.musicOption == 0) {
                  musicText = "\u5173";
               } else {
                  musicText = "\u5f00";
               }

               drawTextColored(musicText, screenWidth / 2 + 60 - font.measureText(musicText) / 2, 63, g, 5513217, 5513217, 20);
               // The two arrows sit 22 pixels to each side of the value, and on the selected row
               // they move outward by the offset.
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 - 22 - (this.selectedRow == 0 ? wobble : 0), 75, 4, 0, null);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 + 22 + (this.selectedRow == 0 ? wobble : 0), 75, 4, 1, null);
               drawTextColored("\u97f3\u6548", screenWidth / 2 - 60 - font.measureText("\u97f3\u6548") / 2, 163, g, 5513217, 5513217, 20);
               String sfxText;
               if (this.sfxOption == 0) {
                  sfxText = "\u5173";
               } else {
                  sfxText = "\u5f00";
               }

               drawTextColored(sfxText, screenWidth / 2 + 60 - font.measureText(sfxText) / 2, 163, g, 5513217, 5513217, 20);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 - 22 - (this.selectedRow == 1 ? wobble : 0), 175, 4, 0, null);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 + 22 + (this.selectedRow == 1 ? wobble : 0), 175, 4, 1, null);
               drawTextColored("\u81ea\u52a8\u8865\u8840", screenWidth / 2 - 60 - font.measureText("\u81ea\u52a8\u8865\u8840") / 2, 263, g, 5513217, 5513217, 20);
               // A rate of 0 is shown as fixed text in place of "0%".
               String hpText = this.m_gameState.recoverRates[0] + "%";
               if (this.m_gameState.recoverRates[0] == 0) {
                  hpText = "\u65e0";
               }

               drawTextColored(hpText, screenWidth / 2 + 60 - font.measureText(hpText) / 2, 263, g, 5513217, 5513217, 20);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 - 22 - (this.selectedRow == 2 ? wobble : 0), 275, 4, 0, null);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 + 22 + (this.selectedRow == 2 ? wobble : 0), 275, 4, 1, null);
               drawTextColored("\u81ea\u52a8\u8865\u84dd", screenWidth / 2 - 60 - font.measureText("\u81ea\u52a8\u8865\u84dd") / 2, 363, g, 5513217, 5513217, 20);
               String mpText = this.m_gameState.recoverRates[1] + "%";
               if (this.m_gameState.recoverRates[1] == 0) {
                  mpText = "\u65e0";
               }

               drawTextColored(mpText, screenWidth / 2 + 60 - font.measureText(mpText) / 2, 363, g, 5513217, 5513217, 20);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 - 22 - (this.selectedRow == 3 ? wobble : 0), 375, 4, 0, null);
               this.drawVectorSprite(g, this.iconSet, screenWidth / 2 + 60 + 22 + (this.selectedRow == 3 ? wobble : 0), 375, 4, 1, null);
               BattleMenu.drawLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", 25, screenHeight - 20, 5513217);
               break;
            }
            case 2:
               this.drawFrame(g, 0, 0, screenWidth, screenHeight, 60, 60, 5, 0);
               Dialog2.getInstance(this.m_gameState).drawItems(g, 20, 25, screenWidth - 20, screenHeight - 50, this.helpLines, this.menuCursor, null, 5513217, 5513217, true);
               BattleMenu.drawLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", 25, screenHeight - 20, 5513217);
               break;
            case 5:
               this.drawFrame(g, 0, 0, screenWidth, screenHeight, 60, 60, 5, 0);
               Dialog2.getInstance(this.m_gameState).drawItems(g, 20, 25, screenWidth - 20, screenHeight - 50, this.noticeLines, this.menuCursor, null, 5513217, 5513217, true);
               BattleMenu.drawLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", 25, screenHeight - 20, 5513217);
               break;
            case 99:
            case 100:
               // Nothing is drawn behind the title until titleSprites has loaded. sceneMode 0
               // shows the cover on black, on screen 100 only; sceneMode 1 shows black.
               if (this.titleSprites.size() > 0) {
                  switch(this.sceneMode) {
                  case 0:
                     if (screenId == 100) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(this.coverImage, screenWidth >> 1, screenHeight >> 1, 3);
                     }
                     break;
                  case 1:
                     g.setColor(0);
                     g.fillRect(0, 0, screenWidth, screenHeight);
                     break;
                  default:
                     break;
                  }
               }

               if (screenId == 100) {
                  this.drawDialog(g);
               }
               break;
            case 101:
               // Draws the world into an off-screen bitmap first cleared to white, reads its
               // pixels back, converts them and draws the result.
               if (this.grayscaleMode) {
                  this.tempBitmap2 = GameImage.create(screenWidth, screenHeight);
                  GameImage grayImage = this.tempBitmap2;
                  if (!grayImage.bitmap.isMutable()) {
                     throw new IllegalStateException();
                  }

                  grayImage.bitmap.eraseColor(-1);
                  this.tempGraphics2 = new Graphics(new Canvas(grayImage.bitmap));
                  this.m_gameState.dirtyFlags |= 1;
                  this.m_gameState.draw(this.tempGraphics2);
                  int width = this.tempBitmap2.bitmap.getWidth();
                  int height = this.tempBitmap2.bitmap.getHeight();
                  int[] pixels = new int[width * height];
                  this.tempBitmap2.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                  this.tempBitmap2 = null;

                  // grayscale everything except pure white
                  for(; index < pixels.length; ++index) {
                     int alpha = (pixels[index] & ~0xffffff) >> 24;
                     // Weighted luminance from the three channels. Example: R 200, G 100, B 50
                     // gives (600 + 600 + 50) / 10 = 125.
                     int luma = (((pixels[index] & 0xff0000) >> 16) * 3 + ((pixels[index] & 0xff00) >> 8) * 6 + (pixels[index] & 0xff)) / 10;
                     // Pure white is written as colour 0xFFFFFF with a zero alpha byte; every
                     // other pixel keeps its alpha byte.
                     if ((pixels[index] & 0xffffff) == 16777215) {
                        pixels[index] = 16777215;
                     } else {
                        pixels[index] = alpha << 24 | luma << 16 | luma << 8 | luma;
                     }
                  }

                  g.drawPixels(pixels, screenWidth, screenWidth, screenHeight);
               } else {
                  this.m_gameState.draw(g);
                  if (this.m_gameState.popupActive) {
                     // Each frame of the popup sequence is shown for three draws, which is why
                     // popupFrame is divided by 3 and the popup ends at three times the sequence
                     // length.
                     this.drawVectorSprite(g, this.popupSprites, screenWidth / 2, screenHeight / 2, this.m_gameState.popupFrame / 3, -1, null);
                     this.drawVectorSprite(g, itemSet, screenWidth / 2, 200, 1, 3, null);
                     drawOutlinedText(TextTables.titles[this.m_gameState.popupIndex], screenWidth / 2, (30 - font.getLineHeight()) / 2 + 200, g);
                     ++this.m_gameState.popupFrame;
                     if (this.m_gameState.popupFrame == ((short[])this.popupSprites.elementAt(1)).length * 3) {
                        this.m_gameState.popupFrame = 0;
                        this.m_gameState.popupActive = false;
                     }
                  }
               }

               // While the game state is busy, the dialog is drawn only if dialogText is set.
               if (this.m_gameState.isBusy() && this.dialogText == null) {
                  break;
               }

               this.drawDialog(g);
               break;
            case 102: {
               drawBackground(g);
               g.setColor(16777215);
               g.drawString("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed\u6e38\u620f", screenWidth / 2 - font.measureText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed\u6e38\u620f") / 2, screenHeight / 2 - font.getLineHeight() / 2, 0);
               // The pause screen returns early, so no loading overlay or dialog box is drawn over
               // it.
               return;
            }
            case 103:
               if (this.saveMenu != null) {
                  this.saveMenu.paint(g);
               }
               break;
            case 107:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               break;
            case 108:
               drawBackground(g);
               // Only the current phase's counter advances, and it advances here in render; the
               // loop in run reads these counters to move to the next phase.
               if (this.battlePhase == 0) {
                  ++this.frameA;
                  int frame = this.frameA / 3;
                  this.drawVectorSprite(g, this.battleSpritesA, screenWidth / 2, screenHeight / 2, frame, -1, null);
               } else if (this.battlePhase == 1) {
                  ++this.frameB;
                  int frame = this.frameB / 3;
                  this.drawVectorSprite(g, this.battleSpritesB, screenWidth / 2, screenHeight / 2, frame, -1, null);
               } else if (this.battlePhase == 2) {
                  ++this.frameC;
                  int frame = this.frameC / 3;
                  this.drawVectorSprite(g, this.battleSpritesC, screenWidth / 2, screenHeight / 2, frame, -1, null);
               } else if (this.battlePhase == 3) {
                  ++this.frameD;
                  int frame = this.frameD / 3;
                  this.drawVectorSprite(g, this.battleSpritesD, screenWidth / 2, screenHeight / 2, frame, -1, null);
               }

               this.drawVectorSprite(g, this.iconSet, screenWidth, screenHeight, 4, 10, null);
               break;
            case 120:
               // In menuMode 1, musicOption is the highlighted choice from 0 to 2, and each value
               // has its own sprite set.
               if (this.menuMode == 1) {
                  if (this.saveMenu != null) {
                     if (this.musicOption == 0) {
                        this.drawVectorSprite(g, this.slotSpritesA, screenWidth / 2, screenHeight / 2, this.animTick / 3, -1, null);
                     }

                     if (this.musicOption == 1) {
                        this.drawVectorSprite(g, this.slotSpritesB, screenWidth / 2, screenHeight / 2, this.animTick / 3, -1, null);
                     }

                     if (this.musicOption == 2) {
                        this.drawVectorSprite(g, this.slotSpritesC, screenWidth / 2, screenHeight / 2, this.animTick / 3, -1, null);
                     }
                  }
                  break;
               }

               if (this.menuMode == 0 && this.saveMenu != null) {
                  g.drawImage(this.coverImage, screenWidth >> 1, screenHeight >> 1, 3);
                  this.drawFrame(g, 0, 0, screenWidth + 0, screenHeight + 0, 60, 60, 7, -1);

                  for(int part = 0; part < 4; ++part) {
                     this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, part, null);
                  }

                  for(int slot = 0; slot < 3; ++slot) {
                     // texts[81] is the name an empty slot carries, so only used slots get a
                     // panel.
                     if (!SaveMenu.slotNames[slot].equals(this.m_gameState.texts[81])) {
                        this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 4, null);
                        this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 5, null);
                        this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 6, null);
                        if (this.m_gameState.heroTiers[slot] == 0) {
                           this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 7, null);
                        } else if (this.m_gameState.heroTiers[slot] == 1) {
                           this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 8, null);
                        } else if (this.m_gameState.heroTiers[slot] == 2) {
                           this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot + 31, null);
                        }

                        // Tiers 0 to 2 each pick a part after slot * 9 + 9, so a slot's parts sit
                        // nine apart.
                        this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, this.m_gameState.heroTiers[slot] + 9 + slot * 9, null);
                        this.drawVectorSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 12, null);
                        short[] anchor = this.findPoint(this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 12);
                        // One-digit levels start 37 pixels right of the anchor; two-digit ones
                        // start 8 pixels further left so they stay centred.
                        if (this.m_gameState.heroLevels[slot] < 10) {
                           this.drawDigits(g, anchor[0] + 37, anchor[1], "" + this.m_gameState.heroLevels[slot]);
                        } else {
                           this.drawDigits(g, anchor[0] + 37 - 8, anchor[1], "" + this.m_gameState.heroLevels[slot]);
                        }
                     }
                  }
               }
               break;
            default:
               break;
            }

            // loading screen with level title and a tip
            if (this.loadProgress > 0 && this.drawEnabled) {
               drawBackground(g);
               int textY = screenHeight / 4;
               g.setColor(16777215);
               g.drawString(this.loadProgress + "%", screenWidth - 5, screenHeight - 5, 40);
               if (this.m_gameState != null && this.m_gameState.currentCard >= 0) {
                  ++this.spinnerTick;
                  if (this.spinnerTick > 1000) {
                     this.spinnerTick = 0;
                  }

                  // Twelve spinner frames, each held for two draws; the tick wraps after 1000.
                  int spinnerFrame = this.spinnerTick / 2 % 12;
                  this.drawVectorSprite(g, this.hudSprites, screenWidth / 2, screenHeight - 10, spinnerFrame, -1, null);
                  String title = skipLines(this.strings[7], this.m_gameState.currentCard);
                  int titleWidth = font.measureText(title);
                  int titleX = screenWidth - titleWidth >> 1;
                  g.setColor(16777215);
                  g.drawString(title, titleX + 2, textY - font.getLineHeight() / 2, 20);
                  String level = skipLines(this.strings[16], this.m_gameState.currentCard);
                  if (!level.equals("0")) {
                     String levelText = "\u5efa\u8bae\u7b49\u7ea7 " + level + " \u7ea7";
                     int levelWidth = font.measureText(levelText);
                     int levelX = screenWidth - levelWidth >> 1;
                     g.setColor(16777215);
                     g.drawString(levelText, levelX + 2, textY - font.getLineHeight() / 2 + 30, 20);
                  }

                  // Tips that wrap to more than one line go through Dialog2's list drawing, and a
                  // single line is centred directly.
                  String[] tipLines = wrapText(skipLines(this.strings[9], this.tipIndex), screenWidth - 40, false);
                  g.setColor(16777215);
                  drawShadowText("\u5c0f\u8d34\u58eb:", screenWidth / 2 - font.measureText("\u5c0f\u8d34\u58eb:") / 2, screenHeight / 2 - 15, g);
                  if (tipLines.length > 1) {
                     Dialog2.getInstance(this.m_gameState).drawItems(g, 20, screenHeight / 2 + 10, screenWidth - 40, 150, tipLines, 0, null, 16777215, 0, false);
                  } else {
                     drawShadowText(skipLines(this.strings[9], this.tipIndex), screenWidth / 2 - font.measureText(skipLines(this.strings[9], this.tipIndex)) / 2, screenHeight / 2 + 10, g);
                  }
               }
            } else if (Dialog2.wrappedText != null) {
               Dialog2.getInstance(this.m_gameState).drawBox(g);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // fills a box with tiles of one frame and draws a border from another
   protected final void drawFrame(Graphics g, int x, int y, int width, int height, int stepX, int stepY, int fill, int border) {
      short[] sequence = (short[])this.iconSet.elementAt(1);
      int fillFrame = fill % sequence.length;
      int[] frameIds = new int[]{sequence[fillFrame]};
      int[] modules = this.tileTable[frameIds[0]];
      if (modules.length > 0) {
         int entry = (modules[0] >> 20 & 4095) << 1;
         int tileWidth = this.spriteTable[entry + 1] >> 12 & 4095;
         if (fillFrame > 8) {
            tileWidth -= 2;
         }

         int tileHeight = this.spriteTable[entry + 1] & 4095;
         // Rounds up without floating point: width / tileWidth plus 1 when there is a remainder.
         // Example: width 100, tile 30 gives 3 + (10 + 29) / 30 = 4 columns.
         int cols = width / tileWidth + (width % tileWidth + (tileWidth - 1)) / tileWidth;
         int rows = height / tileHeight + (height % tileHeight + (tileHeight - 1)) / tileHeight;

         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               // Whole tiles are drawn unclipped. A tile that would cross the box edge is clipped
               // to the box.
               if ((row + 1) * tileHeight <= height && (col + 1) * tileWidth <= width) {
                  if (fillFrame > 8 && col != 0) {
                     this.drawVectorSprite(g, this.iconSet, x + col * tileWidth, y + row * tileHeight, fillFrame, 1, null);
                  } else {
                     this.drawVectorSprite(g, this.iconSet, x + col * tileWidth, y + row * tileHeight, fillFrame, 0, null);
                     // A box no wider than 24 pixels gets a single tile per row when the fill
                     // frame is above 8.
                     if (width <= 24 && fillFrame > 8) {
                        break;
                     }
                  }
               } else if (fillFrame > 8) {
                  this.drawVectorSprite(g, this.iconSet, x + width - 24, y + row * tileHeight, fillFrame, 0, new short[]{(short)(col * tileWidth + x), (short)(row * tileHeight + y), (short)(x + width), (short)(y + height)});
               } else {
                  this.drawVectorSprite(g, this.iconSet, x + col * tileWidth, y + row * tileHeight, fillFrame, 0, new short[]{(short)(col * tileWidth + x), (short)(row * tileHeight + y), (short)(x + width), (short)(y + height)});
               }
            }
         }

         // Edge pieces first, every step along each side (parts 4 and 6 top and bottom, 5 and 7
         // left and right), then the four corners over them, clockwise from top-left as parts 0 to
         // 3.
         if (border >= 0) {
            for(int offset = stepX; offset < width - stepX; offset += stepX) {
               this.drawVectorSprite(g, this.iconSet, offset + x, y, border, 4, null);
               this.drawVectorSprite(g, this.iconSet, offset + x, y + height, border, 6, null);
            }

            for(int offset = stepY; offset < height - stepY; offset += stepY) {
               this.drawVectorSprite(g, this.iconSet, x, y + offset, border, 5, null);
               this.drawVectorSprite(g, this.iconSet, width + x, y + offset, border, 7, null);
            }

            this.drawVectorSprite(g, this.iconSet, x, y, border, 0, null);
            this.drawVectorSprite(g, this.iconSet, x + width, y, border, 1, null);
            this.drawVectorSprite(g, this.iconSet, x + width, y + height, border, 2, null);
            this.drawVectorSprite(g, this.iconSet, x, y + height, border, 3, null);
         }
      }
   }

   /**
    * Same character-to-glyph mapping as drawDigits, drawn from smallGlyphs frame 26 with a
    * 12-pixel advance.
    */
   protected final void drawTextRow(Graphics g, int x, int y, String text) {
      for(int index = 0; index < text.length(); ++index) {
         char ch = text.charAt(index);
         int glyph = ch - 48;
         switch(ch) {
         case '$':
            glyph = 18;
            break;
         case '%':
            glyph = 10;
            break;
         case '*':
            glyph = 12;
            break;
         case '+':
            glyph = 12;
            break;
         case '-':
            glyph = 11;
            break;
         case '/':
            glyph = 11;
            break;
         case ':':
            glyph = 11;
            break;
         case '@':
            glyph = 10;
            break;
         default:
            break;
         }

         if (glyph >= 0 && glyph <= 17) {
            this.drawVectorSprite(g, this.smallGlyphs, x, y, 26, glyph, null);
            x += 12;
         } else {
            x += 12;
         }
      }
   }

   /**
    * Same mapping again, drawn from itemSet with the caller's frame, step and clip;
    * drawStringSprites uses it to draw one character at a time.
    */
   protected final void drawTextSprites(Graphics g, int x, int y, String text, short[] clip, int frame, int step) {
      for(int index = 0; index < text.length(); ++index) {
         char ch = text.charAt(index);
         int glyph = ch - 48;
         switch(ch) {
         case '$':
            glyph = 18;
            break;
         case '%':
            glyph = 10;
            break;
         case '*':
            glyph = 12;
            break;
         case '+':
            glyph = 12;
            break;
         case '-':
            glyph = 11;
            break;
         case '/':
            glyph = 11;
            break;
         case ':':
            glyph = 11;
            break;
         case '@':
            glyph = 10;
            break;
         default:
            break;
         }

         if (glyph >= 0 && glyph <= 17) {
            this.drawVectorSprite(g, itemSet, x, y, frame, glyph, clip);
            x += step;
         } else {
            x += step;
         }
      }
   }

   /**
    * A set with fewer than two elements draws nothing, so sets that are not loaded yet or were
    * released are skipped.
    */
   final void drawVectorSprite(Graphics g, Vector sprites, int x, int y, int frame, int part, short[] clip) {
      if (sprites.size() >= 2) {
         this.drawSpriteAt(g, (short[])sprites.elementAt(1), x, y, frame, part, clip);
      }
   }

   /**
    * Treats each part of the frame as a slot for one character of text; extra characters beyond
    * the parts are ignored. The glyph frame depends on the slot module's image (2 gives 11, 3
    * gives 12, 4 gives 13, any other 7), and the text is shifted left by half its width plus 7.
    */
   final void drawStringSprites(Graphics g, Vector sprites, int x, int y, int frame, String text, short[] clip) {
      if (sprites.size() >= 2) {
         short[] sequence = (short[])sprites.elementAt(1);
         int[] frameIds = new int[]{sequence[frame % sequence.length]};
         int[] modules = this.tileTable[frameIds[0]];
         if (modules.length > 0) {
            for(int part = 0; part < modules.length && part < text.length(); ++part) {
               int module = modules[part] >> 20 & 4095;
               int offsetX = (modules[part] >> 10 & 1023) - 512;
               int offsetY = (modules[part] & 1023) - 512;
               int entry = module << 1;
               int glyphWidth = this.spriteTable[entry + 1] >> 12 & 4095;
               int glyphFrame = 7;
               if ((this.spriteTable[entry] >> 22 & 1023) == 2) {
                  glyphFrame = 11;
               }

               if ((this.spriteTable[entry] >> 22 & 1023) == 3) {
                  glyphFrame = 12;
               }

               int digitFrame = (this.spriteTable[entry] >> 22 & 1023) == 4 ? 13 : glyphFrame;
               this.drawTextSprites(g, x + offsetX - text.length() * glyphWidth / 2 - 7, offsetY + y, "" + text.charAt(part), clip, digitFrame, glyphWidth);
            }
         }
      }
   }

   // frame parts pack image module (bits 20-31), x offset (10-19) and y offset (0-9); image 315 is never drawn
   final void drawSpriteAt(Graphics g, short[] sequence, int x, int y, int frame, int part, short[] clip) {
      // A part below 0 draws every part of the frame, otherwise only that one. The frame wraps by
      // the sequence length.
      int[] frameIds = new int[]{sequence[frame % sequence.length]};
      int[] modules = this.tileTable[frameIds[0]];

      for(int index = 0; index < modules.length; ++index) {
         if ((part < 0 || index == part) && (modules[index] >> 24 & 255) != 255) {
            int module = modules[index] >> 20 & 4095;
            int offsetX = (modules[index] >> 10 & 1023) - 512;
            int offsetY = (modules[index] & 1023) - 512;
            short clipBottom;
            short clipRight;
            if (clip != null) {
               clipRight = clip[2];
               clipBottom = clip[3];
            } else {
               clipRight = screenWidth;
               clipBottom = screenHeight;
            }

            int centerX = x + offsetX;
            int centerY = offsetY + y;
            int entry = module << 1;
            int image = this.spriteTable[entry] >> 22 & 1023;
            // Besides image 315, an image equal to spriteFrames[0][0] is skipped while the
            // player's skillTable[0][0] is 0.
            if (image != 315 && (this.m_gameState.player == null || this.m_gameState.player.skillTable == null || this.m_gameState.player.skillTable[0][0] != 0 || this.spriteFrames[0][0] != image)) {
               if (this.spriteFrames != null) {
                  int column = 0;

                  // For each swap slot that has moved off column 0, an image matching the slot's
                  // column for the current difficulty is drawn as the slot's selected image.
                  // Example: on difficulty 2, slot 1 compares against column 9.
                  for(int slot = 0; slot < this.spriteFrames.length; ++slot) {
                     switch(this.m_gameState.difficulty) {
                     case 0:
                        column = slot == 0 ? 20 : 18;
                        break;
                     case 1:
                        column = 0;
                        break;
                     case 2:
                        column = slot == 0 ? 10 : 9;
                        break;
                     default:
                        break;
                     }

                     if (this.frameIndex[slot] > 0 && this.spriteFrames[slot][column] == image) {
                        image = this.spriteFrames[slot][this.frameIndex[slot]];
                     }
                  }
               }

               GameImage bitmap = this.bitmaps[image];
               int srcX = (this.spriteTable[entry] >> 11 & 2047) - 1024 + 0;
               int srcY = (this.spriteTable[entry] & 2047) - 1024;
               int transform = this.spriteTable[entry + 1] >> 24 & 255;
               int srcWidth = this.spriteTable[entry + 1] >> 12 & 4095;
               int srcHeight = this.spriteTable[entry + 1] & 4095;
               if (bitmap != null) {
                  int drawHeight;
                  int drawWidth;
                  // Transforms 1, 3, 6 and 7 turn the module by a quarter turn, so the screen
                  // width and height swap.
                  if (transform != 1 && transform != 3 && transform != 6 && transform != 7) {
                     drawHeight = srcHeight;
                     drawWidth = srcWidth;
                  } else {
                     drawHeight = srcWidth;
                     drawWidth = srcHeight;
                  }

                  int left = centerX - (drawWidth >> 1);
                  int top = centerY - (drawHeight >> 1);
                  int right = drawWidth + left;
                  int bottom = drawHeight + top;
                  int clipLeft;
                  int clipTop;
                  if (clip != null) {
                     // With a clip, a part that does not overlap it is skipped, and its drawn box
                     // is cut to the clip.
                     short maxLeft = (short)Math.max(left, clip[0]);
                     if ((short)Math.min(right, clip[2]) <= maxLeft) {
                        continue;
                     }

                     short maxTop = (short)Math.max(top, clip[1]);
                     if ((short)Math.min(bottom, clip[3]) <= maxTop) {
                        continue;
                     }

                     if (left < clip[0]) {
                        clipLeft = clip[0];
                     } else {
                        clipLeft = left;
                     }

                     if (top < clip[1]) {
                        clipTop = clip[1];
                     } else {
                        clipTop = top;
                     }

                     if (right > clip[2]) {
                        right = clip[2];
                     }

                     if (bottom > clip[3]) {
                        bottom = clip[3];
                     }
                  } else {
                     clipLeft = left;
                     clipTop = top;
                  }

                  if (right > clipLeft && bottom > clipTop && clipLeft < clipRight && clipTop < clipBottom && right > 0 && bottom > 0) {
                     // Source coordinates are 11-bit values stored with a 1024 bias; adding 2048
                     // brings negatives back into 0 to 2047.
                     if (srcX < 0) {
                        srcX += 2048;
                     }

                     if (srcY < 0) {
                        srcY += 2048;
                     }

                     // Trims the source rectangle to the bitmap so a module near its edge does not
                     // read past it.
                     if (srcX + srcWidth > bitmap.bitmap.getWidth()) {
                        srcWidth = bitmap.bitmap.getWidth() - srcX;
                     }

                     if (srcY + srcHeight > bitmap.bitmap.getHeight()) {
                        srcHeight = bitmap.bitmap.getHeight() - srcY;
                     }

                     g.setClip(clipLeft, clipTop, right - clipLeft, bottom - clipTop);
                     // Maps the stored transform codes 0 to 7 to the Graphics transform codes.
                     switch(transform) {
                     case 0:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 0, left, top);
                        break;
                     case 1:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 6, left, top);
                        break;
                     case 2:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 3, left, top);
                        break;
                     case 3:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 5, left, top);
                        break;
                     case 4:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 2, left, top);
                        break;
                     case 5:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 1, left, top);
                        break;
                     case 6:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 7, left, top);
                        break;
                     case 7:
                        g.drawImageTransformed(bitmap, srcX, srcY, srcWidth, srcHeight, 4, left, top);
                        break;
                     default:
                        break;
                     }

                     // The clip is reset to the full screen after every part, so later drawing is
                     // never clipped by an earlier part.
                     g.setClip(0, 0, screenWidth, screenHeight);
                  }
               }
            }
         }
      }
   }

   /**
    * Drops the state's map tile references with mode 0, so bitmaps are freed at the next pass with
    * bit 2, and clears data sets 1 to 3 and every map field. loadMap calls this first and then
    * reloads whatever is missing.
    */
   final void unloadState(GameState2 state) {
      this.dataSet1.removeAllElements();
      this.dataSet2.removeAllElements();
      this.dataSet3.removeAllElements();
      this.refCountTiles(state.tileIndices, state.tileOffsets, 0, false);
      state.tileIndices = null;
      state.tileOffsets = null;
      state.mapName = null;
      state.tileMetrics = null;
      state.tileMasks = null;
      state.tileRules = null;
      state.scriptTexts = null;
      state.scripts = null;
      state.tileMap = null;
   }

   /**
    * Packs the point the same way pollTouch does, x in the high 16 bits and y in the low 16.
    */
   public final void setTouchPoint(short pointX, short pointY) {
      this.pointX = pointX;
      this.pointY = pointY;
      this.touchCode = this.pointX << 16 | this.pointY;
   }

   /**
    * Loads resmap<index>.bin into state. The order is fixed: name, tile indices and offsets, base
    * texts and values, 12 metric bytes, 5 mask ints, rules, two effect lists, extra script tables
    * and the tile grid. It then reloads any emptied sprite and data sets and counts the map's
    * images. It returns true for every index in range, even when the read failed part way.
    */
   final boolean loadMap(int mapIndex, GameState2 state) {
      int row = 0;
      this.currentMap = mapIndex;
      this.unloadState(state);
      this.loadProgress = -1;
      boolean loaded;
      if (this.resourceCounts[5] != null && mapIndex >= 0 && mapIndex < this.resourceCounts[5].length) {
         String fileName = "resmap" + mapIndex + ".bin";
         if (screenId >= 99) {
            // On the title or world screens a random tip is chosen and the overlay starts at 10
            // percent.
            this.tipIndex = (byte)this.m_gameState.random(9);
            this.loadProgress = 10;
         }

         InputStream input = null;

         try {
            input = GameActivity.getInstance().getAssets().open(fileName);
         } catch (IOException e) {
            e.printStackTrace();
         }

         DataInputStream data = new DataInputStream(input);

         try {
            state.mapName = data.readUTF();
            state.tileIndices = (short[])readArray(data, 0, 2);
            state.tileOffsets = (short[])readArray(data, 0, 2);
            String[] texts = (String[])readArray(data, 0, 0);
            int[] values = (int[])readArray(data, 0, 1);
            state.tileMetrics = new byte[12];
            data.read(state.tileMetrics);
            state.tileMasks = (int[])readArray(data, 5, 1);
            short ruleCount = data.readShort();
            if (ruleCount > 0) {
               // Rules come in pairs of shorts, so the count is doubled.
               state.tileRules = (short[])readArray(data, ruleCount * 2, 2);
            }

            for(int list = 0; list < 2; ++list) {
               short count = data.readShort();
               state.effectIds[list] = new short[count];

               for(int pos = 0; pos < count; ++pos) {
                  state.effectIds[list][pos] = data.readShort();
               }
            }

            short tableCount = data.readShort();
            // Table 0 holds the texts and values read earlier in the file; the file's own tables
            // follow from index 1.
            state.scriptTexts = new String[tableCount + 1][];
            state.scripts = new int[tableCount + 1][];
            state.scriptTexts[0] = texts;
            state.scripts[0] = values;

            for(int table = 0; table < tableCount; ++table) {
               state.scriptTexts[table + 1] = (String[])readArray(data, 0, 0);
               state.scripts[table + 1] = (int[])readArray(data, 0, 1);
            }

            int columns = data.readByte();
            int rows = data.readByte();
            // Grid sizes are unsigned bytes, so -56 reads as 200.
            if (columns < 0) {
               columns += 256;
            }

            if (rows < 0) {
               rows += 256;
            }

            state.tileMap = new int[rows][];

            for(; row < rows; ++row) {
               state.tileMap[row] = (int[])readArray(data, columns, 1);
            }

            // Map extent in pixels from the metric bytes, for example view[8] = metrics[6] *
            // columns + metrics[9] * rows.
            state.view[8] = (short)(state.tileMetrics[6] * columns + state.tileMetrics[9] * rows);
            state.view[9] = (short)(state.tileMetrics[8] * rows + state.tileMetrics[7] * columns);
            state.view[10] = (short)columns;
            state.view[11] = (short)rows;
         } catch (Exception e) {
         }

         try {
            data.close();
            if (this.smallGlyphs.size() == 0) {
               this.loadSprites(4, this.smallGlyphs, false);
            }

            if (itemSet.size() == 0) {
               this.loadSprites(2, itemSet, false);
            }

            if (this.uiSet6.size() == 0) {
               this.loadSprites(6, this.uiSet6, false);
            }

            if (this.uiSet7.size() == 0) {
               this.loadSprites(7, this.uiSet7, false);
            }

            if (this.popupSprites.size() == 0) {
               this.loadSprites(9, this.popupSprites, false);
            }

            if (this.dataSet0.size() == 0) {
               this.loadStrings(0, this.dataSet0);
            }

            if (this.dataSet1.size() == 0) {
               this.loadStrings(1, this.dataSet1);
            }

            if (this.dataSet2.size() == 0) {
               this.loadStrings(2, this.dataSet2);
            }

            if (this.dataSet3.size() == 0) {
               this.loadStrings(3, this.dataSet3);
            }

            if (this.dataSet4.size() == 0) {
               this.loadStrings(4, this.dataSet4);
            }

            if (this.dataSet5.size() == 0) {
               this.loadStrings(5, this.dataSet5);
            }

            if (this.dataSet6.size() == 0) {
               this.loadStrings(6, this.dataSet6);
            }

            if (this.dataSet7.size() == 0) {
               this.loadStrings(7, this.dataSet7);
            }

            if (this.dataSet8.size() == 0) {
               this.loadStrings(8, this.dataSet8);
            }

            if (this.dataSet9.size() == 0) {
               this.loadStrings(9, this.dataSet9);
            }

            // Runs last so every set reloaded above is counted before one loading pass loads all
            // images at once.
            this.refCountTiles(state.tileIndices, state.tileOffsets, 3, true);
            if (this.loadProgress != -1) {
               this.loadProgress = 100;
               this.loadProgress = -1;
            }
         } catch (Exception e) {
         }

         loaded = true;
      } else {
         loaded = false;
      }

      return loaded;
   }

   /**
    * True if any visible part of the frame uses image 315, the image drawSpriteAt never draws.
    */
   final boolean hasTile315(short[] sequence, int frame) {
      boolean found = false;
      int[] frameIds = new int[]{sequence[frame % sequence.length]};
      int[] modules = this.tileTable[frameIds[0]];
      if (modules.length > 0) {
         for(int part = 0; part < modules.length; ++part) {
            if ((modules[part] >> 24 & 255) != 255) {
               int entry = (modules[part] >> 20 & 4095) << 1;
               if ((this.spriteTable[entry] >> 22 & 1023) == 315) {
                  return true;
               }
            }
         }
      }

      return found;
   }

   final short[] findPoint(Vector sprites, int x, int y, int frame, int part) {
      return this.findPointWrap(sprites, x, y, frame, part, false);
   }

   /**
    * Returns the screen position of one part of a frame, or null when the set is not loaded or the
    * part index is past the end. With wrap, a coordinate on one side of the screen centre moves
    * half a screen toward the other side. Example: width 800, x 600 becomes 200, x 100 becomes
    * 500, x 400 stays.
    */
   public final short[] findPointWrap(Vector sprites, int x, int y, int frame, int part, boolean wrap) {
      if (sprites.size() < 2) {
         return null;
      } else {
         short[] sequence = (short[])sprites.elementAt(1);
         int[] frameIds = new int[]{sequence[frame % sequence.length]};
         int[] modules = this.tileTable[frameIds[0]];
         if (modules.length <= 0) {
            return null;
         } else if (part > modules.length - 1) {
            return null;
         } else {
            int offsetX = (modules[part] >> 10 & 1023) - 512;
            int offsetY = (modules[part] & 1023) - 512;
            int pointX = x + offsetX;
            int pointY = y + offsetY;
            if (wrap) {
               if (pointX > screenWidth >> 1) {
                  pointX -= screenWidth >> 1;
               } else if (pointX < screenWidth >> 1) {
                  pointX += screenWidth >> 1;
               }

               if (pointY > screenHeight >> 1) {
                  pointY -= screenHeight >> 1;
               } else if (pointY < screenHeight >> 1) {
                  pointY += screenHeight >> 1;
               }
            }

            return new short[]{(short)pointX, (short)pointY};
         }
      }
   }

   /**
    * The current touch follows the finger unless locked. The pending point moves only while
    * touchFlag shows the press is still held.
    */
   public final void setTouchMoveFlag(float x, float y) {
      if (!this.touchLocked) {
         this.touchX = (short)((int)x);
         this.touchY = (short)((int)y);
      }

      if (this.touchFlag > 0) {
         this.pointX = (short)((int)x);
         this.pointY = (short)((int)y);
      }
   }

   /**
    * A device key press. The remap table turns the device code into the game's key (soft keys -1
    * to -9, digits 48 to 57) and the release follows at once, so pollKey delivers it one time.
    */
   public final void handleKey(int keyCode) {
      this.setPendingKey(keyCode);
      this.handleKeyUp(this.keyPending);
   }

   /**
    * Applies the first matching remap pair, then records the key if it differs from the one held.
    * A press with no key held and the cooldown over is marked fresh with keyRepeat -1. On the
    * pause screen any key becomes code 100 and resumes.
    */
   public final void setPendingKey(int key) {
      if (this.remapTable != null) {
         for(int index = 0; index < this.remapTable.length; index += 2) {
            if (key == this.remapTable[index]) {
               key = this.remapTable[index + 1];
               break;
            }
         }
      }

      if (this.keyPending != key) {
         if (this.keyPending == 0 && this.keyCooldown <= 0) {
            this.keyRepeat = -1;
         } else {
            this.keyRepeat = 0;
         }

         this.keyPending = key;
         this.keyFlag = 0;
      }

      if (screenId == 102) {
         this.keyPending = 100;
         this.onStateChange(this.keyPending);
      }
   }

   /**
    * Action 0 opens the save slots (option 0) or saves the current chapter (option 1). Action 1
    * opens settings, 2 opens help, 3 saves the header and quits or returns to the title, 5 opens
    * the notice and 6 opens the save/load screen. The method always returns false except on the
    * title return path.
    */
   public final boolean handleMenuAction(int action, int option) {
      boolean confirmed = true;
      switch(action) {
      case 0:
         if (option == 0) {
            // Entering the slot screen resets its cursors and result code; hpPercent there serves
            // as the outcome code that run reads on screen 120.
            this.returnScreen = screenId;
            screenId = 120;
            this.saveMenu = new SaveMenu(this.m_gameState);
            this.menuMode = 0;
            this.menuCursor = 0;
            this.musicOption = 0;
            this.hpPercent = 0;
            this.selectedRow = 0;
            break;
         }

         if (option == 1) {
            this.saveMenu = new SaveMenu(this.m_gameState);
            // Slots are numbered from 1, so chapter n saves to slot n + 1. A slot that already has
            // a name asks first, and a refusal skips the save.
            if (!SaveMenu.slotNames[this.m_gameState.chapterIndex].equals(this.m_gameState.texts[81]) && !Dialog2.getInstance(this.m_gameState).showPrompt(this.getString(4, 6), 0)) {
               confirmed = false;
            }

            if (confirmed) {
               if (!this.saveMenu.saveToSlot(this.m_gameState.chapterIndex + 1)) {
                  Dialog2.getInstance(this.m_gameState).showNotice(this.getString(4, 5), null, 2);
                  break;
               }

               // The slot takes the chapter's name from texts[chapterIndex + 82], and the header
               // is written so the name persists.
               SaveMenu.slotNames[this.m_gameState.chapterIndex] = this.m_gameState.texts[this.m_gameState.chapterIndex + 82];
               this.saveMenu.saveHeader();
               this.saveMenu = null;
               Dialog2.getInstance(this.m_gameState).showNotice(skipLines(this.strings[4], 4), null, 2);
            }
         }
         break;
      case 1:
         this.returnScreen = screenId;
         screenId = 1;
         this.selectedRow = 0;
         this.musicOption = this.savedSoundIndex;
         this.sfxOption = this.sfxOn;
         // Rates are stored in percent and the options screen steps in tens, so 50 becomes step 5.
         this.hpPercent = this.m_gameState.recoverRates[0] / 10;
         this.mpPercent = this.m_gameState.recoverRates[1] / 10;
         this.savedBufA = this.savedBufD;
         this.savedBufB = this.savedBufC;
         break;
      case 2:
         if (option != 0 && option != 1) {
            break;
         }

         this.returnScreen = screenId;
         screenId = 2;
         this.menuCursor = 0;
         break;
      case 5:
         this.returnScreen = screenId;
         screenId = 5;
         this.menuCursor = 0;
         break;
      case 3:
         if (option == 0) {
            this.saveMenu = new SaveMenu(this.m_gameState);
            this.saveMenu.saveHeader();
            this.saveMenu = null;
            // Saves the header and then posts RefreshTask to the UI thread.
            GameActivity.getInstance().runOnUiThread(new RefreshTask(this));
            break;
         }

         if (option == 1 && this.m_gameState.canContinue()) {
            BattleMenu.cursor = -1;
            this.m_gameState.currentCard = -1;
            try {
               this.coverImage = GameImage.load("/cover.png");
            } catch (IOException e) {
               e.printStackTrace();
            }

            // The title, with its cover, is the screen while its sprites load, so the loading
            // frames do not draw the world's menu that this closes.
            screenId = 100;
            this.loadSprites(3, this.menuSprites, false);
            this.loadSprites(10, this.slotSpritesA, false);
            this.loadSprites(11, this.slotSpritesB, false);
            this.loadSprites(12, this.slotSpritesC, false);
            this.loadSprites(0, this.titleSprites, true);
            this.menuCursor = 0;
            this.playMusic(0, -1);
            ItemHandler.toggled = false;
            return confirmed;
         }
         break;
      case 4:
         if (GameConfig.moreGamesEnabled && !"".equals("")) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(""));
            GameActivity.getInstance().startActivity(intent);
         }
         break;
      case 6:
         if (option == 0) {
            this.saveMenu = new SaveMenu(this.m_gameState);
            this.returnScreen = screenId;
            screenId = 103;
            this.shopReturn = false;
            break;
         }

         if (option == 1) {
            this.saveMenu = new SaveMenu(this.m_gameState);
            this.returnScreen = screenId;
            screenId = 103;
            this.shopReturn = false;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Returns the last part word of a frame when its top byte is all ones, the pattern 510 in bits
    * 1 to 8 after the shift by 23, and -1 otherwise.
    */
   public final int getLastFlag(int frame) {
      int last = this.tileTable[frame][this.tileTable[frame].length - 1];
      return (last >> 23 & 510) != 510 ? -1 : last;
   }

   /**
    * Moves one reference from the slot's current image to the image in column tile, then runs a
    * load pass at once. lazyLoad is off during the pass so no loading overlay appears. Does
    * nothing when no swap table was read.
    */
   public final void swapTile(int slot, int tile) {
      if (this.spriteFrames != null) {
         short oldImage = this.spriteFrames[slot][this.frameIndex[slot]];
         short newImage = this.spriteFrames[slot][tile];
         --this.bitmapRefs[oldImage];
         ++this.bitmapRefs[newImage];
         this.frameIndex[slot] = (short)tile;
         this.lazyLoad = false;
         this.refCountTiles(null, null, 2, false);
         this.lazyLoad = true;
      }
   }

   /**
    * Indices outside the table give 0, not an exception.
    */
   public final int getSpriteParam(int index) {
      return index >= 0 && index < this.paramTable.length ? this.paramTable[index] : 0;
   }

   public final void resetInput() {
      this.keyFlag = 0;
      this.keyPending = 0;
      this.keyRepeat = 0;
      this.keyCooldown = 0;
   }

   /**
    * Track -1 stops and releases the music. Any other track reuses the loaded clip if it is the
    * same track, otherwise replaces it, then stores the track and loop value for resume. While
    * musicEnabled is false nothing changes, so callers that must stop the music set it true for
    * the call and false again afterwards.
    */
   public final void playMusic(int track, int loops) {
      boolean enabled = this.musicEnabled;

      try {
         if (enabled) {
            if (track == -1) {
               if (this.soundSlots[0] != null) {
                  this.soundSlots[0].pause();
                  this.soundSlots[0].release();
                  this.soundSlots[0] = null;
               }
            } else {
               if (this.soundSlots[0] == null) {
                  this.loadSound(track);
               } else if (this.soundId != track) {
                  this.soundSlots[0].release();
                  this.soundSlots[0] = null;
                  this.loadSound(track);
               }

               this.soundId = (byte)track;
               this.soundVolume = (byte)loops;
               this.soundSlots[0].setLooping(loops);
               this.soundSlots[0].play();

               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Called once per loop pass. It returns the held key every pass. Once handleKeyUp has set
    * keyFlag, this call delivers the key one last time and then clears it with a 16-frame
    * cooldown. handleKey sets and releases in one call, so a device key comes out of here exactly
    * once.
    */
   public final int pollKey() {
      if (this.keyCooldown > 0) {
         --this.keyCooldown;
      }

      int key;
      if (this.keyRepeat > 0) {
         --this.keyRepeat;
         key = 0;
      } else if (this.keyPending != 0) {
         key = this.keyPending;
         if (this.keyRepeat < 0) {
            this.keyRepeat = 0;
         }
      } else {
         key = 0;
      }

      if (this.keyFlag != 0) {
         this.keyFlag = 0;
         this.keyPending = 0;
         this.keyRepeat = 0;
         this.keyCooldown = 16;
      }

      return key;
   }

   // sounds above 20 are effects in their own slots, the rest is music in slot 0
   final void loadSound(int sound) {
      try {
         // Slot is sound - 20, so sound 21 goes to slot 1. A failed load leaves the slot null.
         if (sound > 20) {
            this.soundSlots[sound - 20] = SoundLoader.load(2130968583 + sound - 21);
         } else {
            this.soundSlots[0] = SoundLoader.load(2130968576 + sound);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Two small arrows below the screen centre. The left one (7 by 8 pixels) sends -1 when the
    * cursor can go back, and the right one (7 by 16) sends -2 when more lines follow. Each is sent
    * as a press and release together.
    */
   final void checkSideButtons(int x, int y) {
      int center = screenWidth / 2;
      if (this.menuCursor > 0 && pointInRect(new int[]{center - 8, screenHeight - 8, center - 1, screenHeight}, x, y)) {
         this.setPendingKey(-1);
         this.handleKeyUp(-1);
      }

      if (this.menuCursor + 1 < this.lineCount) {
         int[] bounds = new int[4];
         bounds[0] = center + 1;
         bounds[1] = screenHeight - 16;
         center += 8;
         bounds[2] = center;
         bounds[3] = screenHeight;
         if (pointInRect(bounds, x, y)) {
            this.setPendingKey(-2);
            this.handleKeyUp(-2);
         }
      }
   }

   /**
    * Zones are tested in index order and the first enabled zone containing the point wins, so
    * lower indices take priority where zones overlap. Returns 0 for no hit.
    */
   public final int hitTestOption(int x, int y) {
      int key = 0;
      int[] bounds = new int[4];

      for(int zone = 0; zone < this.hitZones.length; ++zone) {
         if (this.hitZones[zone][4] != 0) {
            bounds[0] = this.hitZones[zone][0];
            bounds[1] = this.hitZones[zone][1];
            bounds[2] = this.hitZones[zone][2];
            bounds[3] = this.hitZones[zone][3];
            if (pointInRect(bounds, x, y)) {
               return this.hitZones[zone][4];
            }
         }
      }

      return key;
   }

   /**
    * Unless blocked, stops the music, remembers the screen and switches to the pause screen.
    * resume does not leave that screen; a later tap or key does, through onStateChange.
    */
   public final void pause() {
      if (!this.pauseBlocked) {
         if (this.m_gameState != null && this.m_gameState.player != null) {
            MapScene.resetStatics();
         }

         this.playMusic(-1, 0);
         if (screenId != 102) {
            this.screenDir = screenId;
         }

         screenId = 102;
         paused = true;
      }
   }

   /**
    * Effects must be numbered above 20, since the slot index is sound - 20. The clip loads on
    * first use and is played with a loop value of 1.
    */
   final void playSfx(int sound) {
      if (this.useSound) {
         try {
            if (this.soundSlots[sound - 20] == null) {
               this.loadSound(sound);
            }

            this.soundSlots[sound - 20].setLooping(1);
            this.soundSlots[sound - 20].play();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Clears the pause flags and forces a full redraw, while screenId stays 102 until the player
    * taps or presses a key.
    */
   public final void resume() {
      paused = false;
      this.pauseBlocked = false;
      if (this.m_gameState != null) {
         this.m_gameState.dirtyFlags = 127;
      }
   }

   /**
    * Releases the references of the map-time sprite sets with mode 0, so their bitmaps go at the
    * next loading pass, and empties every data set. It runs on the way back to the title.
    */
   protected final void clearLists() {
      this.releaseSet(this.smallGlyphs, 0);
      this.releaseSet(itemSet, 0);
      this.releaseSet(this.uiSet6, 0);
      this.releaseSet(this.uiSet7, 0);
      this.releaseSet(this.popupSprites, 0);

      for(int index = 0; index < this.vectorSlots.length; ++index) {
         this.releaseSet(this.vectorSlots[index], 0);
      }

      this.dataSet0.removeAllElements();
      this.dataSet1.removeAllElements();
      this.dataSet2.removeAllElements();
      this.dataSet3.removeAllElements();
      this.dataSet4.removeAllElements();
      this.dataSet6.removeAllElements();
      this.dataSet5.removeAllElements();
      this.dataSet7.removeAllElements();
      this.dataSet8.removeAllElements();
      this.dataSet9.removeAllElements();
   }

   /**
    * Reads each map file only far enough to learn its script table count, skipping the same fields
    * in the same order as loadMap. It then gives eventStates[map] one byte per table, table 0
    * included, all set to 1. A change to the map file layout must be made in both methods.
    */
   final void loadMapStates() {
      if (this.resourceCounts[5] != null) {
         for(int map = 0; map < this.resourceCounts[5].length; ++map) {
            String fileName = "resmap" + map + ".bin";
            InputStream input = null;

            try {
               input = GameActivity.getInstance().getAssets().open(fileName);
            } catch (IOException e) {
               e.printStackTrace();
            }

            DataInputStream data = new DataInputStream(input);

            try {
               data.readUTF();
               readArray(data, 0, 2);
               readArray(data, 0, 2);
               readArray(data, 0, 0);
               readArray(data, 0, 1);
               readArray(data, 12, 3);
               readArray(data, 5, 1);
               short ruleCount = data.readShort();
               if (ruleCount > 0) {
                  readArray(data, ruleCount * 2, 2);
               }

               for(int list = 0; list < 2; ++list) {
                  short count = data.readShort();

                  for(int pos = 0; pos < count; ++pos) {
                     data.readShort();
                  }
               }

               short tableCount = data.readShort();
               this.m_gameState.eventStates[map] = new byte[tableCount + 1];

               for(int region = 0; region < this.m_gameState.eventStates[map].length; ++region) {
                  this.m_gameState.eventStates[map][region] = 1;
               }
            } catch (Exception e) {
            }

            try {
               data.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Saves the chapter to slot chapterIndex + 1. On failure the state shows its recap; on success
    * it names the slot, writes the header and shows the story.
    */
   public final void advanceChapter() {
      this.saveMenu = new SaveMenu(this.m_gameState);
      if (!this.saveMenu.saveToSlot(this.m_gameState.chapterIndex + 1)) {
         this.m_gameState.showRecap = true;
         this.saveMenu = null;
      } else {
         SaveMenu.slotNames[this.m_gameState.chapterIndex] = this.m_gameState.texts[this.m_gameState.chapterIndex + 82];
         this.saveMenu.saveHeader();
         this.saveMenu = null;
         this.m_gameState.showStory = true;
      }
   }

   /**
    * A pointX of -1 tells pollTouch that no touch is waiting.
    */
   public final void clearTouch() {
      this.pointX = -1;
      this.pointY = -1;
      this.touchFlag = 0;
      this.touchCode = 0;
   }

   /**
    * Ends the press and zeroes both the start and the current points, which also stops updateMenu
    * from scrolling.
    */
   public final void onTouchUp() {
      Log.d("released", "nPoint=0");
      this.touchFlag = 0;
      this.touchLocked = false;
      touchActive = false;
      this.touchX = 0;
      this.touchStartX = 0;
      this.touchY = 0;
      this.touchStartY = 0;
   }

   // the bottom corners act as soft keys; other touches return x << 16 | y
   protected final int pollTouch() {
      int code = 0;
      if (this.pointX >= 0) {
         int top;
         int right;
         short bottom;
         // Screen 106 uses 60 by 35 corners and other screens 120 by 60. Screens 100, 101 and 120
         // use an empty rectangle at the origin in place of the corners.
         if (screenId != 101 && screenId != 100 && screenId != 120) {
            if (screenId == 106) {
               top = screenHeight - 35;
               right = 60;
               bottom = screenHeight;
            } else {
               top = screenHeight - 60;
               bottom = screenHeight;
               right = 120;
            }
         } else {
            bottom = 0;
            right = 0;
            top = 0;
         }

         if (pointInRect(new int[]{0, top, right, bottom}, this.pointX, this.pointY)) {
            this.setPendingKey(-6);
            this.clearTouch();
         } else {
            int rightLeft;
            int rightTop;
            short rightEdge;
            short rightBottom;
            if (screenId != 101 && screenId != 100 && screenId != 120) {
               if (screenId == 106) {
                  rightLeft = screenWidth - 60;
                  rightTop = screenHeight - 35;
                  rightEdge = screenWidth;
                  rightBottom = screenHeight;
               } else {
                  rightLeft = screenWidth - 120;
                  rightTop = screenHeight - 60;
                  rightEdge = screenWidth;
                  rightBottom = screenHeight;
               }
            } else {
               rightBottom = 0;
               rightEdge = 0;
               rightTop = 0;
               rightLeft = 0;
            }

            if (pointInRect(new int[]{rightLeft, rightTop, rightEdge, rightBottom}, this.pointX, this.pointY)) {
               this.setPendingKey(-7);
               this.clearTouch();
            } else {
               int shiftedX = this.pointX << 16;
               code = this.pointY | shiftedX;
               // While the press is held the point stays, so the same touch is returned every
               // pass. After release it is returned once and cleared.
               if (this.touchFlag <= 0) {
                  this.clearTouch();
               }
            }
         }
      }

      return code;
   }

   /**
    * Disabling only needs key 0; the coordinates stay as they are.
    */
   final void clearHitZones() {
      for(int zone = 0; zone < this.hitZones.length; ++zone) {
         this.hitZones[zone][4] = 0;
      }
   }

   @Override
   public final void run() {
      this.drawEnabled = false;
      this.animTick = 5;

      while(this.animTick > 0) {
         --this.animTick;
         ++this.tickCount;
         // Five passes give four refreshes before iconSet loads and the title scene starts.
         if (this.animTick <= 0) {
            this.loadSprites(1, this.iconSet, false);
            screenId = 99;
            this.sceneMode = 1;
            break;
         }

         refresh();
      }

      scaleX = (float)origWidth / screenWidth;
      scaleY = (float)origHeight / screenHeight;
      System.gc();
      this.drawEnabled = true;
      this.loadSprites(13, this.battleSpritesA, false);
      this.loadSprites(14, this.battleSpritesB, false);
      this.loadSprites(15, this.battleSpritesC, false);
      this.loadSprites(16, this.battleSpritesD, false);
      this.loadSprites(0, this.titleSprites, false);
      this.loadSprites(8, this.hudSprites, false);
      this.loadSprites(10, this.slotSpritesA, false);
      this.loadSprites(11, this.slotSpritesB, false);
      this.loadSprites(12, this.slotSpritesC, false);
      this.loadSprites(3, this.menuSprites, true);
      this.resetInput();
      this.clearTouch();
      screenId = 107;
      // The state gets one slot per map listed in count table 5.
      this.m_gameState = new GameState2(this, this.resourceCounts[5] == null ? 0 : this.resourceCounts[5].length);
      this.saveMenu = new SaveMenu(this.m_gameState);
      this.saveMenu.resetSlotNames();
      this.saveMenu.loadHeader();
      this.saveMenu.applySettings();
      // savedSoundIndex comes from the saved settings; the 107 transition reads menuCursor 0 as
      // music off.
      this.menuCursor = this.savedSoundIndex;
      this.firstEnter = true;

      try {
         long frameStart = System.currentTimeMillis();

         while(!this.exitRequested) {
            int key = this.pollKey();
            int touch = this.pollTouch();
            this.touchCode = touch;
            // touchLast keeps the last touch code seen. A repeat of the same code clears
            // touchActive.
            if (touch != 0 && this.touchLast != touch) {
               this.touchLast = touch;
            } else if (this.touchLast != 0 && this.touchLast == touch) {
               touchActive = false;
            }

            if (touch == 0) {
               this.dragX = 0;
               this.dragY = 0;
            }

            switch(screenId) {
            case 1:
               this.setHitZone(0, 0, screenHeight - 75, 75, 75, -6);
               this.setHitZone(1, screenWidth - 75, screenHeight - 75, 75, 75, -7);
               if (touch != 0) {
                  int tapX = touch >> 16;
                  int tapY = 65535 & touch;
                  this.hitTestOption(tapX, tapY);
                  // Four option rows, 360 pixels wide and 100 apart from y 40. A tap on a row
                  // selects it before the arrow zones for that row are placed.
                  int row = findHitIndex(tapX, tapY, 4, 1, screenWidth / 2 - 180, 40, 360, 100);
                  if (row != -1) {
                     this.selectedRow = (short)row;
                  }

                  this.setHitZone(2, screenWidth / 2 + 4 - 20 - 10, this.selectedRow * 100 + 67 - 10, 60, 60, -3);
                  this.setHitZone(3, screenWidth / 2 + 81 - 10, this.selectedRow * 100 + 67 - 10, 60, 60, -4);
                  key = this.hitTestOption(tapX, tapY);
               }

               if (key != 0) {
                  // Vertical keys with wrap (dir 6) move between rows, then sideways keys with
                  // wrap (dir 5) change the selected row's value. Example: HP step 9 with key -4
                  // wraps to 0, so the rate becomes 0.
                  this.selectedRow = moveCursor(this.selectedRow, 4, key, 6);
                  switch(this.selectedRow) {
                  case 0:
                     this.musicOption = moveCursor(this.musicOption, 2, key, 5);
                     this.savedSoundIndex = (byte)this.musicOption;
                     if (this.savedSoundIndex > 0) {
                        this.savedIndex = this.savedSoundIndex;
                        this.musicEnabled = true;
                        // Turning music on plays track 0 when the options were opened from the
                        // title, and otherwise the current level's track.
                        if (this.returnScreen == 100) {
                           this.playMusic(0, -1);
                           break;
                        }

                        this.playMusic(this.tileFlags[this.m_gameState.currentCard], -1);
                        break;
                     }

                     this.savedIndex = this.savedSoundIndex;
                     this.musicEnabled = true;
                     this.playMusic(-1, -1);
                     this.musicEnabled = false;
                     break;
                  case 1:
                     this.sfxOption = moveCursor(this.sfxOption, 2, key, 5);
                     this.sfxOn = (byte)this.sfxOption;
                     if (this.sfxOn > 0) {
                        this.useSound = true;
                        break;
                     }

                     this.useSound = false;
                     break;
                  case 2:
                     this.hpPercent = moveCursor(this.hpPercent, 10, key, 5);
                     this.m_gameState.recoverRates[0] = (byte)(this.hpPercent * 10);
                     break;
                  case 3:
                     this.mpPercent = moveCursor(this.mpPercent, 10, key, 5);
                     this.m_gameState.recoverRates[1] = (byte)(this.mpPercent * 10);
                     break;
                  default:
                     break;
                  }

                  // Settings are written after every change, not only when the screen closes.
                  this.saveMenu = new SaveMenu(this.m_gameState);
                  this.saveMenu.saveHeader();
                  this.saveMenu = null;
                  this.resetInput();
                  this.clearTouch();
                  switch(key) {
                  case -8:
                  case -7:
                     this.actionConfirmed = true;
                     this.resetInput();
                     this.clearTouch();
                     this.m_gameState.dirtyFlags = 127;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     this.actionConfirmed = true;
                     this.resetInput();
                     this.clearTouch();
                     this.m_gameState.dirtyFlags = 127;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 2: {
               // Scroll range is the line count plus 5 minus the rows that fit. Example: 40 lines,
               // height 480 and rows 24 high give 45 - 20 = 25.
               int lines = this.helpLines.length + 5 - screenHeight / this.rowHeight;
               if (lines < 0) {
                  lines = 0;
               }

               this.updateMenu(lines, key, touch);
               break;
            }
            case 5: {
               int lines = this.noticeLines.length + 5 - screenHeight / this.rowHeight;
               if (lines < 0) {
                  lines = 0;
               }

               this.updateMenu(lines, key, touch);
               break;
            }
            case 100: {
               // Menu items come from strings[0] or strings[11] and are set as dialogText on every
               // pass so render draws them. dialogCount holds at most 3.
               String[] items = splitLines(this.strings[GameConfig.moreGamesEnabled ? 0 : 11], '\n');
               int count = 3;
               int top = screenHeight - this.rowHeight * 3 - 10;
               if (3 > items.length) {
                  count = items.length;
               }

               this.dialogText = items;
               this.dialogCount = (byte)count;
               this.dialogX = -1;
               this.dialogY = top;
               if (screenId == 100) {
                  this.clearHitZones();
               }

               if (touch != 0) {
                  int tapX = touch >> 16;
                  int tapY = touch & 65535;
                  int hit = -1;
                  int itemCount = items.length;

                  for(int item = 0; item < itemCount; ++item) {
                     short[] anchor = this.findPoint(this.menuSprites, screenWidth / 2, screenHeight / 2, 0, item + 5);
                     // Each item's tap box is 140 by 60 around part item + 5 of frame 0. Every
                     // item is tested and the last hit wins. A hit confirms straight away with
                     // that item.
                     hit = tapX <= anchor[0] + 70 && tapX >= anchor[0] - 70 && tapY <= anchor[1] + 30 && tapY >= anchor[1] - 30 ? item : hit;
                  }

                  if (hit != -1) {
                     this.menuCursor = (short)hit;
                     this.actionConfirmed = true;
                  }

                  key = this.hitTestOption(tapX, tapY);
               }

               if (key != 0) {
                  this.menuCursor = moveCursor(this.menuCursor, this.dialogText.length, key, 5);
                  switch(key) {
                  case -6:
                  case -5:
                  case 53:
                     this.actionConfirmed = true;
                     break;
                  default:
                     break;
                  }

                  this.resetInput();
                  this.clearTouch();
                  this.clearHitZones();
               }

               // Input is cleared on every pass, so a held key on the title acts once instead of
               // repeating.
               this.resetInput();
               this.clearTouch();
               break;
            }
            case 101:
               // scripted tutorials feed keys step by step
               if (this.m_gameState.player.skillTutorial) {
                  if (this.m_gameState.player.skillTutorialStep == this.menuStep) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u6280\u80fd\u83dc\u5355", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.skillTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u79fb\u52a8\u624b\u6307\u9009\u62e9\u6280\u80fd", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.skillTutorialStep == this.menuStep * 3) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u786e\u8ba4\u952e\u6253\u5f00\u8be6\u7ec6\u83dc\u5355\uff0c\u53ef\u4ee5\u8fdb\u884c\u52a0\u70b9\u548c\u8bbe\u7f6e\u5feb\u6377\u952e", null, 2);
                     key = 56;
                  } else if (this.m_gameState.player.skillTutorialStep == this.menuStep * 4) {
                     key = -6;
                  } else if (this.m_gameState.player.skillTutorialStep == this.menuStep * 5) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u5feb\u6377\u952e\u8bbe\u7f6e\u5b8c\u540e\u53ef\u6309\u5c4f\u5e55\u4e0b\u65b9\u5bf9\u5e94\u7684\u6309\u952e\u91ca\u653e\u6280\u80fd", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.skillTutorialStep == this.menuStep * 6) {
                     key = -7;
                  } else if (this.m_gameState.player.skillTutorialStep == this.menuStep * 7) {
                     key = -7;
                     this.m_gameState.player.skillTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.skillTutorialStep;
               }

               if (this.m_gameState.player.craftTutorial) {
                  if (this.m_gameState.player.craftTutorialStep == this.menuStep) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u5408\u6210\u83dc\u5355", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.craftTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u70b9\u51fb\u9009\u4e2d\u60f3\u5408\u6210\u7684\u88c5\u5907", null, 2);
                     key = 48;
                  } else if (this.m_gameState.player.craftTutorialStep == this.menuStep * 3) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u53ef\u4ee5\u9009\u62e9\u5408\u6210\u6216\u8005\u795e\u7ea7\u5408\u6210", null, 2);
                     key = -7;
                  } else if (this.m_gameState.player.craftTutorialStep == this.menuStep * 4) {
                     key = -7;
                     this.m_gameState.player.craftTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.craftTutorialStep;
               }

               if (this.m_gameState.player.itemTutorial) {
                  if (this.m_gameState.player.itemTutorialStep == this.menuStep) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u7269\u54c1\u83dc\u5355", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.itemTutorialStep == this.menuStep * 2) {
                     key = 48;
                  } else if (this.m_gameState.player.itemTutorialStep == this.menuStep * 3) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u9009\u4e2d\u88c5\u5907", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.itemTutorialStep == this.menuStep * 4) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u70b9\u51fb\u88c5\u5907\u6253\u5f00\u8be6\u7ec6\u83dc\u5355\uff0c\u9009\u62e9\u88c5\u5907\u6309\u94ae", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.itemTutorialStep == this.menuStep * 5) {
                     key = -7;
                  } else if (this.m_gameState.player.itemTutorialStep == this.menuStep * 6) {
                     key = -7;
                     this.m_gameState.player.itemTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.itemTutorialStep;
               }

               if (this.m_gameState.player.enchantTutorial) {
                  if (this.m_gameState.player.enchantTutorialStep == this.menuStep) {
                     key = -6;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u7269\u54c1\u83dc\u5355\uff0c\u9009\u62e9\u6b66\u5668", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 3) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u70b9\u51fb\u88c5\u5907\u6253\u5f00\u8be6\u7ec6\u83dc\u5355\uff0c\u9009\u62e9\u9644\u9b54\u6309\u94ae", null, 2);
                     key = 56;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 4) {
                     key = -6;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 5) {
                     key = -6;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 6) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u9009\u62e9\u5377\u8f74\uff0c\u786e\u8ba4", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 7) {
                     key = -7;
                  } else if (this.m_gameState.player.enchantTutorialStep == this.menuStep * 8) {
                     key = -7;
                     this.m_gameState.player.enchantTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.enchantTutorialStep;
               }

               if (this.m_gameState.player.refineTutorial) {
                  if (this.m_gameState.player.refineTutorialStep == this.menuStep) {
                     key = -6;
                  } else if (this.m_gameState.player.refineTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u7269\u54c1\u83dc\u5355\uff0c\u9009\u62e9\u67d0\u4ef6\u88c5\u5907", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.refineTutorialStep == this.menuStep * 3) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u786e\u8ba4\u952e\u6253\u5f00\u8be6\u7ec6\u83dc\u5355\uff0c\u9009\u62e9\u7cbe\u70bc", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.refineTutorialStep == this.menuStep * 4) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u9009\u62e9\u7cbe\u70bc\u77f3\uff0c\u786e\u8ba4", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.refineTutorialStep == this.menuStep * 5) {
                     key = -7;
                  } else if (this.m_gameState.player.refineTutorialStep == this.menuStep * 6) {
                     key = -7;
                     this.m_gameState.player.refineTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.refineTutorialStep;
               }

               if (this.m_gameState.player.attrTutorial) {
                  if (this.m_gameState.player.attrTutorialStep == this.menuStep) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u5c5e\u6027\u83dc\u5355", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.attrTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u53ef\u9009\u4e2d4\u5c5e\u6027\uff0c\u786e\u8ba4\u52a0\u70b9\uff0c\u83dc\u5355\u4e0b\u65b9\u663e\u793a\u5c5e\u6027\u8be6\u7ec6\u8bf4\u660e", null, 2);
                     key = -7;
                  } else if (this.m_gameState.player.attrTutorialStep == this.menuStep * 3) {
                     key = -7;
                     this.m_gameState.player.attrTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.attrTutorialStep;
               }

               if (this.m_gameState.player.challengeTutorial) {
                  if (this.m_gameState.player.challengeTutorialStep == this.menuStep) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fd9\u91cc\u662f\u53ef\u4ee5\u6311\u6218\u7684\u602a\u7269\u540d\u5b57", null, 2);
                  } else if (this.m_gameState.player.challengeTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fd9\u91cc\u662f\u6311\u6218\u9700\u8981\u7684\u91d1\u94b1", null, 2);
                  } else if (this.m_gameState.player.challengeTutorialStep == this.menuStep * 3) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u6bcf\u6b21\u6253\u8d62\u90fd\u53ef\u4ee5\u83b7\u5f97\u4e00\u5b9a\u5956\u52b1", null, 2);
                  } else if (this.m_gameState.player.challengeTutorialStep == this.menuStep * 4) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u4e0b\u9762\u8fdb\u5165\u6218\u6597\u754c\u9762\uff0c\u4f60\u53ef\u4ee5\u7b49\u5f85\u6218\u6597\u4fe1\u606f\u663e\u793a\u5b8c\u6bd5\u6216\u8005\u6309\u53f3\u8f6f\u952e\u76f4\u63a5\u8df3\u8fc7\u770b\u7ed3\u679c", null, 2);
                     key = -6;
                     this.m_gameState.player.challengeTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.challengeTutorialStep;
               }

               if (this.m_gameState.player.spiritTutorial) {
                  if (this.m_gameState.player.spiritTutorialStep == this.menuStep) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fdb\u5165\u7cbe\u7075\u83dc\u5355", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 2) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fd9\u91cc\u53ef\u4ee5\u53ec\u5524\u6216\u8005\u89e3\u6563\u7cbe\u7075", null, 2);
                     key = -6;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 3) {
                     key = 56;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 4) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fd9\u91cc\u53ef\u9009\u4e2d\u7cbe\u70754\u5c5e\u6027\uff0c\u786e\u8ba4\u52a0\u70b9", null, 2);
                     key = 56;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 5) {
                     key = 56;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 6) {
                     key = 56;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 7) {
                     key = 56;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 8) {
                     Dialog2.getInstance(this.m_gameState).showNotice("\u8fd9\u91cc\u53ef\u4ee5\u4f7f\u7528\u7cbe\u7075\u679c\u5b9e\uff0c\u589e\u52a0\u7cbe\u7075\u5c5e\u6027", null, 2);
                     key = -7;
                  } else if (this.m_gameState.player.spiritTutorialStep == this.menuStep * 9) {
                     key = -7;
                     this.m_gameState.player.spiritTutorial = false;
                  } else {
                     key = 0;
                  }

                  ++this.m_gameState.player.spiritTutorialStep;
               }

               // A true result means the game wants the title. The world is torn down, the title
               // sets are reloaded and the cover comes back.
               if (this.m_gameState.update(key, touch)) {
                  // back to the title screen
                  screenId = 100;
                  this.grayscaleMode = false;
                  this.applyDifficulty();
                  this.unloadState(this.m_gameState);
                  if (this.m_gameState.camera != null) {
                     this.m_gameState.camera = null;
                  }

                  if (this.m_gameState.pathFinder != null) {
                     this.m_gameState.pathFinder = null;
                  }

                  if (this.m_gameState.pet != null) {
                     this.m_gameState.pet = null;
                  }

                  Dialog2.getInstance(this.m_gameState);
                  Dialog2.reset();
                  this.m_gameState.player = null;

                  // Marks field 3 of every quest entry as -1 when the world closes.
                  for(int entry = 0; entry < this.m_gameState.questLog.entries.size(); ++entry) {
                     ((QuestEntry)this.m_gameState.questLog.entries.elementAt(entry)).values[3] = -1;
                  }

                  this.clearLists();
                  BattleMenu.cursor = -1;
                  this.m_gameState.currentCard = -1;
                  this.playMusic(0, -1);
                  this.loadSprites(3, this.menuSprites, false);
                  this.loadSprites(10, this.slotSpritesA, false);
                  this.loadSprites(11, this.slotSpritesB, false);
                  this.loadSprites(12, this.slotSpritesC, false);
                  this.loadSprites(0, this.titleSprites, true);

                  try {
                     this.coverImage = GameImage.load("/cover.png");
                     break;
                  } catch (IOException e) {
                     e.printStackTrace();
                     break;
                  }
               }

               // Soft keys open the game's menus only while a key is still pending and the state
               // is not busy. -6 and -9 open menu state 6. -7 opens shop state 15 on page 1, or
               // shows a notice when canShop is false.
               if (key != 0 && !this.m_gameState.isBusy()) {
                  switch(key) {
                  case -9:
                  case -6:
                     if (this.keyPending != 0) {
                        this.m_gameState.stateValue(0, 6, true);
                        this.m_gameState.menus.removeAllElements();
                        this.m_gameState.menus.trimToSize();
                        this.m_gameState.menuOpen = true;
                        this.openMenuId = 4;
                        MapScene.resetStatics();
                     }

                     this.resetInput();
                     this.clearTouch();
                     break;
                  case -7:
                     if (this.keyPending != 0 && !this.canShop) {
                        Dialog2.getInstance(this.m_gameState).showNotice("\u6e38\u620f\u5546\u57ce\u5c1a\u672a\u5f00\u653e\u3002", null, 2);
                     } else if (this.keyPending != 0) {
                        ShopScreen.pageIndex = 1;
                        this.m_gameState.stateValue(0, 15, true);
                        this.m_gameState.menus.removeAllElements();
                        this.m_gameState.menus.trimToSize();
                        this.m_gameState.menuOpen = true;
                        this.openMenuId = 4;
                        MapScene.resetStatics();
                     }

                     this.resetInput();
                     this.clearTouch();
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 103:
               // The save/load screen handles its own input and reports back through
               // actionConfirmed and getActionResult.
               this.saveMenu.handleCommand(this.shopReturn, key, touch);
               break;
            case 106:
               // Tab 0 stops the music on every pass. -6 swaps in the second image for tab 1, and
               // -7 closes the overlay, restores music if it was on, and goes to the title. On tab
               // 1 both soft keys end in an exit message, and -6 opens a web page first.
               switch(this.tabState) {
               case 0:
                  this.musicEnabled = true;
                  this.playMusic(-1, -1);
                  this.musicEnabled = false;
                  if (key == -6) {
                     try {
                        this.bitmapB = GameImage.load("/logo/last.png");
                     } catch (IOException e) {
                     }

                     this.bitmapA = null;
                     System.gc();
                     this.tabState = 1;
                     this.resetInput();
                     this.clearTouch();
                  }

                  if (key == -7) {
                     overlayShown = false;
                     this.bitmapA = null;
                     System.gc();
                     this.resetInput();
                     this.clearTouch();
                     if (this.savedIndex > 0) {
                        this.musicEnabled = true;
                        this.savedSoundIndex = (byte)this.savedIndex;
                        this.playMusic(0, -1);
                     } else {
                        this.musicEnabled = false;
                     }

                     screenId = 100;
                  }
                  break;
               case 1:
                  if (key == -6) {
                     try {
                        GameActivity.getInstance().openUrl("http://wapgame.189.cn");
                     } catch (Exception e) {
                     }

                     GameActivity.getInstance().sendExitMessage();
                     this.resetInput();
                     this.clearTouch();
                  }

                  if (key == -7) {
                     GameActivity.getInstance().sendExitMessage();
                     this.resetInput();
                     this.clearTouch();
                  }
                  break;
               default:
                  break;
               }
               break;
            case 107:
               // The entry screen confirms on its first pass, so its work happens in the
               // transition block below.
               this.actionConfirmed = true;
               this.resetInput();
               this.clearTouch();
               break;
            case 108:
               // Each phase ends when its counter, which render advances, reaches three times its
               // frame count minus 1. -7 skips the rest.
               if (this.frameA == this.introLengthA * 3 - 1) {
                  this.battlePhase = 1;
               }

               if (this.frameB == this.introLengthB * 3 - 1) {
                  this.battlePhase = 2;
               }

               if (this.frameC == this.introLengthC * 3 - 1) {
                  this.battlePhase = 3;
               }

               if (this.frameD == this.introLengthD * 3 - 1) {
                  this.actionConfirmed = true;
                  this.resetInput();
                  this.clearTouch();
               }

               switch(key) {
               case -7:
                  this.actionConfirmed = true;
                  this.resetInput();
                  this.clearTouch();
                  break;
               default:
                  break;
               }
               break;
            case 120: {
               // menuTop is the top of the list area, so fewer rows fit than on the full-screen
               // text screens.
               int lines = this.emptyLines.length + 3 - (screenHeight - this.menuTop) / this.rowHeight;
               if (lines < 0) {
                  lines = 0;
               }

               this.lineCount = (short)lines;
               if (touch != 0) {
                  int tapX = touch >> 16;
                  int tapY = touch & 65535;
                  key = this.hitTestOption(tapX, tapY);
                  if (this.menuMode == 1) {
                     this.setHitZone(0, screenWidth / 2 - 80, screenHeight - 85, 160, 60, -6);
                     this.setHitZone(1, screenWidth - 75, 0, 75, 75, -7);
                     // In difficulty choice, three columns 267 wide and 200 tall, placed from 126
                     // pixels above the centre, set musicOption to the tapped column.
                     int option = findHitIndex(tapX, tapY, 1, 3, 0, screenHeight / 2 - 26 - 100, 267, 200);
                     if (option != -1) {
                        this.musicOption = (short)option;
                     }
                  } else if (this.menuMode == 0) {
                     this.setHitZone(0, screenWidth - 75, 0, 75, 75, -7);

                     for(int slot = 0; slot < 3; ++slot) {
                        short[] anchor = this.findPoint(this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot);
                        // A tap within 100 by 180 pixels of a slot panel selects it and confirms
                        // as -6.
                        if (tapX <= anchor[0] + 100 && tapX >= anchor[0] - 100 && tapY <= anchor[1] + 180 && tapY >= anchor[1] - 180) {
                           this.selectedRow = slot;
                           key = -6;
                           this.clearTouch();
                        }
                     }

                     for(int slot = 0; slot < 3; ++slot) {
                        if (!SaveMenu.slotNames[slot].equals(this.m_gameState.texts[81])) {
                           short[] anchor = this.findPoint(this.menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 5);
                           // The delete button of a used slot sits at part slot * 9 + 5. After a
                           // confirmed prompt the slot gets the empty name and the header is
                           // saved.
                           if (tapX <= anchor[0] + 70 && tapX >= anchor[0] - 70 && tapY <= anchor[1] + 30 && tapY >= anchor[1] - 30) {
                              this.clearTouch();
                              if (Dialog2.getInstance(this.m_gameState).showPrompt("\u662f\u5426\u5220\u9664\u5b58\u6863\uff1f", 0)) {
                                 this.clearTouch();
                                 SaveMenu.slotNames[slot] = this.m_gameState.texts[81];
                                 this.saveMenu.saveHeader();
                              }
                           }
                        }
                     }
                  }
               }

               if (key != 0) {
                  // hpPercent records the outcome for the transition block: 1 starts a new game, 2
                  // goes back, 3 loads a slot. In difficulty choice, -7 returns to slot choice
                  // with the outcome unchanged.
                  if (this.menuMode == 1) {
                     int previous = this.musicOption;
                     this.musicOption = moveCursor(this.musicOption, 3, key, 5);
                     if (this.musicOption != previous) {
                        this.menuCursor = 0;
                     }

                     this.resetInput();
                     this.clearTouch();
                     this.menuCursor = moveCursor(this.menuCursor, lines, key, 2);
                     switch(key) {
                     case -8:
                     case -7:
                        this.actionConfirmed = true;
                        this.menuMode = 0;
                        this.resetInput();
                        this.clearTouch();
                        this.m_gameState.dirtyFlags = 127;
                        break;
                     case -6:
                     case -5:
                     case 53:
                        this.actionConfirmed = true;
                        this.hpPercent = 1;
                        this.resetInput();
                        this.clearTouch();
                        this.m_gameState.dirtyFlags = 127;
                        break;
                     default:
                        break;
                     }
                     break;
                  }

                  if (this.menuMode == 0) {
                     this.selectedRow = moveCursor(this.selectedRow, 3, key, 5);
                     this.resetInput();
                     this.clearTouch();
                     switch(key) {
                     case -8:
                     case -7:
                        this.actionConfirmed = true;
                        this.hpPercent = 2;
                        this.resetInput();
                        this.clearTouch();
                        this.m_gameState.dirtyFlags = 127;
                        break;
                     case -6:
                     case -5:
                     case 53:
                        this.actionConfirmed = true;
                        // A used slot loads, and saving is set during the load. An empty slot
                        // moves to difficulty choice.
                        if (!SaveMenu.slotNames[this.selectedRow].equals(this.m_gameState.texts[81])) {
                           this.hpPercent = 3;
                           this.saving = true;
                           if (!this.saveMenu.loadFromSlot(this.selectedRow + 1)) {
                              this.saveMenu.actionResult = 2;
                              Dialog2.getInstance(this.m_gameState).showNotice("\u8bfb\u53d6\u5b58\u6863\u5931\u8d25", null, 2);
                           } else {
                              this.saveMenu.actionResult = 1;
                              this.saveMenu.loadGlobals();
                              this.saveMenu.applySettings();
                           }

                           this.saving = false;
                        } else {
                           this.menuMode = 1;
                        }

                        this.resetInput();
                        this.clearTouch();
                        this.m_gameState.dirtyFlags = 127;
                        break;
                     default:
                        break;
                     }
                  }
               }
               break;
            }
            default:
               break;
            }

            // While paused the loop only sleeps, so no transition, drawing or control placement
            // runs.
            if (paused) {
               sleep(40);
            } else {
               switch(screenId) {
               case 1:
                  if (this.actionConfirmed) {
                     screenId = this.returnScreen;
                     // Setting menuCursor to the action number leaves the title cursor on the item
                     // that opened the screen.
                     this.menuCursor = 1;
                     this.actionConfirmed = false;
                  }
                  break;
               case 2:
                  if (this.actionConfirmed) {
                     screenId = this.returnScreen;
                     this.menuCursor = 2;
                     this.actionConfirmed = false;
                  }
                  break;
               case 5:
                  if (this.actionConfirmed) {
                     screenId = this.returnScreen;
                     this.menuCursor = 5;
                     this.actionConfirmed = false;
                  }
                  break;
               case 100:
                  if (this.actionConfirmed) {
                     // The title item under the cursor is passed as the menu action with option 0.
                     this.handleMenuAction(this.menuCursor, 0);
                     this.actionConfirmed = false;
                  }
                  break;
               case 103:
                  if (this.actionConfirmed) {
                     this.actionConfirmed = false;
                     screenId = this.returnScreen;
                     if (this.returnScreen == 100) {
                        this.menuCursor = 6;
                     }

                     if (!this.shopReturn) {
                        // Only a successful load, result 1, moves to the world. It frees the title
                        // sets (menuSprites with an immediate pass), resets the battle menu and
                        // reopens the menu recorded in openMenuId.
                        byte result = this.saveMenu.getActionResult();
                        if (result != 2 && result == 1) {
                           this.releaseSet(this.titleSprites, 0);
                           this.releaseSet(this.slotSpritesA, 0);
                           this.releaseSet(this.slotSpritesB, 0);
                           this.releaseSet(this.slotSpritesC, 0);
                           this.releaseSet(this.menuSprites, 2);
                           this.coverImage = null;
                           this.dialogText = null;
                           System.gc();
                           screenId = 101;
                           if (this.openMenuId != 0) {
                              this.m_gameState.stateValue(0, this.openMenuId, true);
                              BattleMenu.cursor = -1;
                              BattleMenu.scroll = 0;
                              BattleMenu.state = 0;
                              this.m_gameState.menus.removeAllElements();
                              this.m_gameState.menuOpen = false;
                              this.resetInput();
                              this.clearTouch();
                              if (this.m_gameState.player != null) {
                                 MapScene.resetStatics();
                              }
                           }
                        }
                     }

                     this.saveMenu = null;
                  }
                  break;
               case 107:
                  if (this.actionConfirmed) {
                     // The first entry fills the text screens: help and notice are wrapped to the
                     // screen width minus 40 and about is split on lines. Before the intro has run
                     // it also creates a new game with both recover rates at 50.
                     if (this.firstEnter) {
                        if (!introDone) {
                           this.m_gameState.recoverRates[0] = 50;
                           this.m_gameState.recoverRates[1] = 50;
                           this.m_gameState.newGameFlag = 1;
                           this.m_gameState.initNewGame();
                           this.m_gameState.startMap = 1;
                           this.m_gameState.startPoint = 0;
                           introDone = true;
                           this.saveMenu.saveHeader();
                        }

                        this.saveMenu = null;
                        this.sceneMode = 0;
                        this.helpLines = wrapText(this.strings[3], screenWidth - 40, false);
                        this.noticeLines = wrapText(this.strings[12], screenWidth - 40, false);
                        this.aboutLines = splitLines(this.strings[14], '\n');
                        this.smsNoticeLines = wrapText("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u52ff\u9000\u51fa\u548c\u5207\u51fa\u6e38\u620f\uff0c\u8bf7\u52ff\u624b\u52a8\u56de\u590d\u77ed\u4fe1\uff0c\u5426\u5219\u5c06\u65e0\u6cd5\u8d2d\u4e70\u8be5\u529f\u80fd\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u5728\u6e38\u620f\u4e2d\u5b8c\u6210\u6240\u6709\u4ed8\u8d39\u64cd\u4f5c\u3002", screenWidth - 20, false);
                        this.paymentFailLines = wrapText("\u7528\u6237\u60a8\u597d\uff01\u6b64\u624b\u673a\u5e10\u53f7\u6682\u65f6\u65e0\u6cd5\u5b8c\u6210\u901a\u4fe1\u8d26\u6237\u652f\u4ed8\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u4f7f\u7528\u5176\u4ed6\u652f\u4ed8\u65b9\u5f0f\u8d2d\u4e70\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\u8be6\u60c5\u8bf7\u54a8\u8be24000000000\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth - 20, false);
                     }

                     // menuCursor 0 means music off; any other value is kept as the music setting
                     // and starts track 0.
                     if (this.menuCursor == 0) {
                        this.musicEnabled = false;
                        this.savedSoundIndex = 0;
                        this.savedIndex = 0;
                     } else {
                        this.musicEnabled = true;
                        this.savedSoundIndex = (byte)this.menuCursor;
                        this.savedIndex = this.menuCursor;
                        this.playMusic(0, -1);
                     }

                     this.introLengthA = ((short[])this.battleSpritesA.elementAt(1)).length;
                     short[] framesB = (short[])this.battleSpritesB.elementAt(1);
                     int lengthB = this.introLengthB;
                     this.introLengthB = framesB.length + lengthB;
                     short[] framesC = (short[])this.battleSpritesC.elementAt(1);
                     int lengthC = this.introLengthC;
                     this.introLengthC = framesC.length + lengthC;
                     short[] framesD = (short[])this.battleSpritesD.elementAt(1);
                     int lengthD = this.introLengthD;
                     this.introLengthD = framesD.length + lengthD;
                     // A first intro sequence of one frame or none skips the intro, goes to the
                     // title and releases all four intro sets.
                     if (this.introLengthA <= 1) {
                        screenId = 100;
                        this.releaseSet(this.battleSpritesA, 0);
                        this.releaseSet(this.battleSpritesB, 0);
                        this.releaseSet(this.battleSpritesC, 0);
                        this.releaseSet(this.battleSpritesD, 0);
                     } else {
                        screenId = 108;
                     }

                     if (!this.firstEnter) {
                        this.menuCursor = 107;
                     } else {
                        this.menuCursor = 0;
                     }

                     this.actionConfirmed = false;
                     this.firstEnter = false;
                  }
                  break;
               case 108:
                  if (this.actionConfirmed) {
                     this.actionConfirmed = false;
                     screenId = 100;
                     this.releaseSet(this.battleSpritesA, 0);
                     this.releaseSet(this.battleSpritesB, 0);
                     this.releaseSet(this.battleSpritesC, 0);
                     this.releaseSet(this.battleSpritesD, 0);
                  }
                  break;
               case 120:
                  if (this.actionConfirmed) {
                     // Outcome 3 returns to the saved screen, or enters the world if the load
                     // succeeded. Outcome 1 frees the title sets and starts a new game on the
                     // chosen difficulty and slot. Outcome 2 goes back.
                     if (this.hpPercent == 3) {
                        this.actionConfirmed = false;
                        screenId = this.returnScreen;
                        Log.e("nStatus", "" + screenId);
                        if (this.returnScreen == 100) {
                           this.menuCursor = 0;
                        }

                        byte result = this.saveMenu.getActionResult();
                        if (result != 2 && result == 1) {
                           this.releaseSet(this.titleSprites, 0);
                           this.releaseSet(this.slotSpritesA, 0);
                           this.releaseSet(this.slotSpritesB, 0);
                           this.releaseSet(this.slotSpritesC, 0);
                           this.releaseSet(this.menuSprites, 2);
                           this.coverImage = null;
                           this.dialogText = null;
                           System.gc();
                           screenId = 101;
                           if (this.openMenuId != 0) {
                              this.m_gameState.stateValue(0, this.openMenuId, true);
                              BattleMenu.cursor = -1;
                              BattleMenu.scroll = 0;
                              BattleMenu.state = 0;
                              this.m_gameState.menus.removeAllElements();
                              this.m_gameState.menuOpen = false;
                              this.resetInput();
                              this.clearTouch();
                              if (this.m_gameState.player != null) {
                                 MapScene.resetStatics();
                              }
                           }
                        }

                        this.saveMenu = null;
                        this.actionConfirmed = false;
                        break;
                     }

                     if (this.hpPercent == 1) {
                        this.saveMenu = null;
                        this.releaseSet(this.titleSprites, 0);
                        this.releaseSet(this.menuSprites, 0);
                        this.releaseSet(this.slotSpritesA, 2);
                        this.releaseSet(this.slotSpritesB, 2);
                        this.releaseSet(this.slotSpritesC, 2);
                        this.coverImage = null;
                        this.dialogText = null;
                        System.gc();
                        // The difficulty choice was stored in musicOption, and the slot cursor
                        // becomes the chapter.
                        this.m_gameState.difficulty = this.musicOption;
                        this.m_gameState.chapterIndex = this.selectedRow;
                        this.m_gameState.startGame();
                        this.saveMenu = new SaveMenu(this.m_gameState);
                        this.saveMenu.loadGlobals();
                        this.saveMenu.applySettings();
                        this.saveMenu = null;
                        screenId = 101;
                        this.actionConfirmed = false;
                        break;
                     }

                     if (this.hpPercent == 2) {
                        this.saveMenu = null;
                        screenId = this.returnScreen;
                        this.menuCursor = 0;
                     }

                     this.actionConfirmed = false;
                  }
                  break;
               default:
                  break;
               }

               // place the on-screen controls once the sprites are available
               if (GameThread.instance.touchStart == null && this.m_gameState != null && itemSet.size() > 0) {
                  if (!GameThread.instance.relativeMode) {
                     short[] point = this.findPointWrap(itemSet, screenWidth / 2, screenHeight / 2, 0, 7, this.useTiles);
                     GameThread.instance.touchStart = new Point(point[0], point[1]);
                     GameThread.instance.touchCurrent = new Point(GameThread.instance.touchStart.x, GameThread.instance.touchStart.y);
                     GameState2.stickPoint = new Point(GameThread.instance.touchCurrent.x, GameThread.instance.touchCurrent.y);
                  }

                  short[] point = this.findPointWrap(itemSet, screenWidth / 2, screenHeight / 2, 0, 6, this.useTiles);
                  GameThread.instance.centerPoint = new Point(point[0], point[1]);
                  if (screenLimit < 600) {
                     GameThread.instance.radius = 60;
                     GameThread.instance.fireRadius = 35;
                     GameThread.instance.minX = GameThread.instance.radius;
                     GameThread.instance.topBound = 150;
                     GameThread.instance.bottomMargin = GameThread.instance.radius;
                  }
               }

               refresh();
            }

            long now = System.currentTimeMillis();
            // Sleeps for the rest of the 40 ms frame, then advances animTick, which drives the
            // arrow, slot and popup animations.
            if (now - frameStart < 40L) {
               Thread.sleep(40L - (now - frameStart));
            }

            frameStart = System.currentTimeMillis();
            ++this.animTick;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
