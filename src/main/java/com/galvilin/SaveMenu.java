/*
 * Runs a three-slot save and load screen and stores the game in a SaveStore record store. paint
 * draws three stacked panels from the static slotNames and the gameState hero summary arrays.
 * handleCommand turns a key code or a packed touch point into a cursor move, a back, or a
 * confirmed save or load of the selected slot. A save writes the game to the store storePrefix
 * plus the 1-based slot number, then saveHeader rewrites the shared header in storePrefix and the
 * warehouse list in storeName; a successful load reads the slot, then the list and header. Each
 * writer emits fields in a fixed order that its reader consumes in the same order, so both sides
 * must change together.
 */
package com.galvilin;

import app.graphics.Graphics;
import app.storage.SaveStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Keeps no save data of its own beyond the static slot labels and the cached bonus rate;
 * everything else is read from and written into gameState and canvas.
 */
public final class SaveMenu
{
  /**
   * Shared game state that every save and load reads from and writes into.
   */
  protected GameState2 gameState;
  /**
   * Only page 0 is set here; paint draws the hint line only while this is 0.
   */
  protected byte pageIndex;
  /**
   * The header lives in the store named by this prefix alone, and each slot's game in the prefix
   * followed by 1, 2 or 3, such as game1.
   */
  protected String storePrefix="game";
  /**
   * Store holding the player's storedItems as one record, shared by all three slots.
   */
  protected String storeName="Warehouse";
  protected GameScreen canvas;
  /**
   * Cursor over the three panels, 0 to 2; the slot's store number is this plus 1. It returns to 0
   * after each completed back, save or load.
   */
  protected int selectedSlot, counter=0;
  /**
   * True while a save runs or waits on its overwrite prompt; paint then shows the saving notice in
   * place of the slot hint.
   */
  protected boolean saving=false;
  /**
   * How the last command ended, read through getActionResult: 0 after back, 1 after a successful
   * load, 2 after any save or a failed load.
   */
  protected byte actionResult=0;
  /**
   * Label of each slot panel; an entry equal to gameState.texts[81] marks the slot empty, and any
   * other value marks it used. Being static, the labels are shared by every SaveMenu and are
   * persisted by saveHeader and restored by loadHeader.
   */
  protected static String[] slotNames=new String[3];
  // The player's bonusRate as the header holds it (a new player's 100 until one is read), kept for
  // headers saved with no player (title).
  protected static int headerBonusRate=100;
  /**
   * Size of each slot panel in pixels, used both by paint and by the touch hit test in
   * handleCommand so taps line up with the drawn panels.
   */
  short panelWidth=200, panelHeight=60;

  /**
   * canvas caches gameState.screen as it is at construction; the menu starts on page 0 with the
   * cursor on the first slot.
   */
  public SaveMenu(GameState2 gameState)
  {
    this.gameState = gameState;
    this.canvas=gameState.screen;

    this.pageIndex=0;
    this.selectedSlot=0;
  }

  static void initSlots()
  {

  }

  /**
   * Writes player.storedItems to the store storeName as one record: a short count, then each item
   * through writeArray with element type 2, the layout loadSlotList reads back. Returns true only
   * when the new record was added.
   */
  private boolean saveSlotList()
  {
    boolean success=false;
    boolean written=false;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try
    {
      out.writeShort(gameState.player.storedItems.size());
      for(int i=0;i<gameState.player.storedItems.size();i++)
      gameState.screen.writeArray(out,gameState.player.storedItems.elementAt(i),2);
      // The delete is the last step of the try block, so if any write fails the old record stays
      // and nothing is added below.
      written=true;
      SaveStore.delete(this.storeName);
    } catch (Exception e) { if (!written) return false; }
    // Reached even when the delete above threw, provided every item was written; a failure to open
    // the store or add the record leaves success false.
    try { out.close();
      byte[] data = byteStream.toByteArray();
      SaveStore recordStore = SaveStore.open(storeName);
      recordStore.add(data, data.length);
      recordStore.close();
        success=true;
    } catch (Exception e) {
    }
    return success;
  }


  /**
   * Marks all three slots empty by setting each label to texts[81], the value paint and
   * handleCommand compare against.
   */
  protected final void resetSlotNames()
  {
    slotNames[0] = this.gameState.texts[81];
    slotNames[1] = this.gameState.texts[81];
    slotNames[2] = this.gameState.texts[81];
  }

  /**
   * Draws the background, the three slot panels, each slot's summary or empty label, the hint line
   * and the soft-key labels. Every selection branch first draws all three plain frames, then the
   * inner frame and the pulsing outline over the selected panel only.
   */
  protected final void paint(Graphics graphics)
  {
    short width = GameScreen.screenWidth;
    short height = GameScreen.screenHeight;
    graphics.setColor(2296324);
    graphics.fillRect(0, 0, width, height);

    int p = this.selectedSlot;
    short[] coords=new short[2];
    // The panels stack edge to edge as a block centred on the screen: the top starts 1.5 panel
    // heights above mid-screen, the middle 0.5 above, the bottom 0.5 below. On a 320 px tall
    // screen with 60 px panels that gives y = 70, 130 and 190; ix, coords[0] and jx are the same
    // x.
    short ix=(short)((GameScreen.screenWidth-panelWidth)/2);
    short iy=(short)(GameScreen.screenHeight/2-panelHeight*3/2);
    coords[0]=(short)((GameScreen.screenWidth-panelWidth)/2);
    coords[1]=(short)(GameScreen.screenHeight/2-panelHeight/2);
    short jx=(short)((GameScreen.screenWidth-panelWidth)/2);
    short jy=(short)(GameScreen.screenHeight/2+panelHeight/2);
    //draw item panels with selection highlight
    if (p==0) {
    this.canvas.drawFrame(graphics,ix,iy,panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,coords[0],coords[1],panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,jx,jy,panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,ix+3,iy+3,panelWidth-6,panelHeight-6, 16, 16, 8, -1);
       // draw rectangle around cursor item
       graphics.setColor(0xffff00);
       // The outline grows by sx pixels on each side, and sx steps through 0, 1, 2 once every four
       // animation ticks: animTick 12 gives 3 % 3 = 0, animTick 20 gives 5 % 3 = 2.
       int sx=this.canvas.animTick/4%3;
       graphics.drawRect(ix-sx, iy-sx, panelWidth-1+2*sx, panelHeight-1+2*sx);
    } else if (p==1) {
    this.canvas.drawFrame(graphics,ix,iy,panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,coords[0],coords[1],panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,jx,jy,panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,coords[0]+3,coords[1]+3,panelWidth-6,panelHeight-6, 16, 16, 8, -1);
       // draw rectangle around cursor item
       graphics.setColor(0xffff00);
       int sx=this.canvas.animTick/4%3;
       graphics.drawRect(coords[0]-sx, coords[1]-sx, panelWidth-1+2*sx, panelHeight-1+2*sx);
    } else if (p==2) {
    this.canvas.drawFrame(graphics,ix,iy,panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,coords[0],coords[1],panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,jx,jy,panelWidth,panelHeight, 16, 16, 5, 0);
    this.canvas.drawFrame(graphics,jx+3,jy+3,panelWidth-6,panelHeight-6, 16, 16, 8, -1);
       // draw rectangle around cursor item
       graphics.setColor(0xffff00);
       int sx=this.canvas.animTick/4%3;
       graphics.drawRect(jx-sx, jy-sx, panelWidth-1+2*sx, panelHeight-1+2*sx);
    }
      // draw items: a used slot shows icon, level and tier, an empty one its placeholder text
    if (!slotNames[0].equals(this.gameState.texts[81])){
	   String lv=""+(int)this.gameState.heroLevels[0];
    // The tier line comes from canvas.strings[7] through skipLines with the slot's heroTiers
    // entry, which saveToSlot fills from heroClass.
    String ti=this.canvas.skipLines(this.canvas.strings[7],this.gameState.heroTiers[0]);
    // The sprite frame is the slot's heroUnlocks entry, which saveToSlot fills with the
    // difficulty.
    byte unlock=this.gameState.heroUnlocks[0];
    // Splits the spare height into three equal gaps around two lines of text. For a 60 px panel
    // and the game font's 29 px lines, u = (60-58)/3 = 0.
    int u=(panelHeight-GameScreen.font.getLineHeight()*2)/3;
      // The selected slot's text is yellow and the others white; the icon sits 20 px left of the
      // panel centre, the level label is centred 20 px right of it, and the tier line sits one
      // line height plus a gap below.
      if (p==0){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,iy+u,18,unlock,null);
       graphics.setColor(0xffff00);
       graphics.drawString("等级"+lv,panelWidth/2+ix+20-GameScreen.font.measureText("等级"+lv)/2,iy+u,0);
       graphics.drawString(ti,panelWidth/2+ix-GameScreen.font.measureText(ti)/2,iy+u*2+GameScreen.font.getLineHeight(),0);
      } else if (p==1){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,iy+u,18,unlock,null);
       graphics.setColor(0xffffff);
       graphics.drawString("等级"+lv,panelWidth/2+ix+20-GameScreen.font.measureText("等级"+lv)/2,iy+u,0);
       graphics.drawString(ti,panelWidth/2+ix-GameScreen.font.measureText(ti)/2,iy+u*2+GameScreen.font.getLineHeight(),0);
      } else if (p==2){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,iy+u,18,unlock,null);
       graphics.setColor(0xffffff);
       graphics.drawString("等级"+lv,panelWidth/2+ix+20-GameScreen.font.measureText("等级"+lv)/2,iy+u,0);
       graphics.drawString(ti,panelWidth/2+ix-GameScreen.font.measureText(ti)/2,iy+u*2+GameScreen.font.getLineHeight(),0);
      } 
    } else{
      if (p==0){
       graphics.setColor(0xffff00);
       // An empty slot shows only the texts[81] label, centred both ways in its panel.
       graphics.drawString(this.gameState.texts[81],panelWidth/2+ix-GameScreen.font.measureText(this.gameState.texts[81])/2,iy+panelHeight/2-GameScreen.font.getLineHeight()/2,0);
      } else if (p==1){
       graphics.setColor(0xffffff);
       graphics.drawString(this.gameState.texts[81],panelWidth/2+ix-GameScreen.font.measureText(this.gameState.texts[81])/2,iy+panelHeight/2-GameScreen.font.getLineHeight()/2,0);
      } else if (p==2){
       graphics.setColor(0xffffff);
       graphics.drawString(this.gameState.texts[81],panelWidth/2+ix-GameScreen.font.measureText(this.gameState.texts[81])/2,iy+panelHeight/2-GameScreen.font.getLineHeight()/2,0);
      }
    }
             // The middle and bottom panels repeat this layout at their own y; the icon's x uses
             // ix, which equals coords[0] and jx.
             if (!slotNames[1].equals(this.gameState.texts[81])){
	   String lv=""+(int)this.gameState.heroLevels[1];
    String ti=this.canvas.skipLines(this.canvas.strings[7],this.gameState.heroTiers[1]);
    byte unlock=this.gameState.heroUnlocks[1];
    int u=(panelHeight-GameScreen.font.getLineHeight()*2)/3;
    if (p==0){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,coords[1]+u,18,unlock,null);
       graphics.setColor(0xffffff);
       graphics.drawString("等级"+lv,coords[0]+panelWidth/2+20-GameScreen.font.measureText("等级"+lv)/2,coords[1]+u,0);
       graphics.drawString(ti,coords[0]+panelWidth/2-GameScreen.font.measureText(ti)/2,coords[1]+u*2+GameScreen.font.getLineHeight(),0);
      } else if (p==1){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,coords[1]+u,18,unlock,null);
       graphics.setColor(0xffff00);
       graphics.drawString("等级"+lv,coords[0]+panelWidth/2+20-GameScreen.font.measureText("等级"+lv)/2,coords[1]+u,0);
       graphics.drawString(ti,coords[0]+panelWidth/2-GameScreen.font.measureText(ti)/2,coords[1]+u*2+GameScreen.font.getLineHeight(),0);
      } else if (p==2){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,coords[1]+u,18,unlock,null);
       graphics.setColor(0xffffff);
       graphics.drawString("等级"+lv,coords[0]+panelWidth/2+20-GameScreen.font.measureText("等级"+lv)/2,coords[1]+u,0);
       graphics.drawString(ti,coords[0]+panelWidth/2-GameScreen.font.measureText(ti)/2,coords[1]+u*2+GameScreen.font.getLineHeight(),0);
      } 
    } else{
      if (p==0){
       graphics.setColor(0xffffff);
       graphics.drawString(this.gameState.texts[81],coords[0]+panelWidth/2-GameScreen.font.measureText(this.gameState.texts[81])/2,coords[1]+panelHeight/2-GameScreen.font.getLineHeight()/2,0);
      } else if (p==1){
       graphics.setColor(0xffff00);
       graphics.drawString(this.gameState.texts[81],coords[0]+panelWidth/2-GameScreen.font.measureText(this.gameState.texts[81])/2,coords[1]+panelHeight/2-GameScreen.font.getLineHeight()/2,0);
      } else if (p==2){
       graphics.setColor(0xffffff);
       graphics.drawString(this.gameState.texts[81],coords[0]+panelWidth/2-GameScreen.font.measureText(this.gameState.texts[81])/2,coords[1]+panelHeight/2-GameScreen.font.getLineHeight()/2,0);
      }
    }

       if (!slotNames[2].equals(this.gameState.texts[81])){
	   String lv=""+(int)this.gameState.heroLevels[2];
    String ti=this.canvas.skipLines(this.canvas.strings[7],this.gameState.heroTiers[2]);
    byte unlock=this.gameState.heroUnlocks[2];
    int u=(panelHeight-GameScreen.font.getLineHeight()*2)/3; 
    if (p==0){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,jy+u,18,unlock,null);
       graphics.setColor(0xffffff);
       graphics.drawString("等级"+lv,coords[0]+panelWidth/2+20-GameScreen.font.measureText("等级"+lv)/2,jy+u,0);
       graphics.drawString(ti,coords[0]+panelWidth/2-GameScreen.font.measureText(ti)/2,jy+u*2+GameScreen.font.getLineHeight(),0);
     } else if (p==1){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,jy+u,18,unlock,null);
       graphics.setColor(0xffffff);
       graphics.drawString("等级"+lv,coords[0]+panelWidth/2+20-GameScreen.font.measureText("等级"+lv)/2,jy+u,0);
       graphics.drawString(ti,coords[0]+panelWidth/2-GameScreen.font.measureText(ti)/2,jy+u*2+GameScreen.font.getLineHeight(),0);
      } else if (p==2){
       this.canvas.drawVectorSprite(graphics,this.canvas.iconSet,panelWidth/2+ix-20,jy+u,18,unlock,null);
       graphics.setColor(0xffff00);
       graphics.drawString("等级"+lv,coords[0]+panelWidth/2+20-GameScreen.font.measureText("等级"+lv)/2,jy+u,0);
       graphics.drawString(ti,coords[0]+panelWidth/2-GameScreen.font.measureText(ti)/2,jy+u*2+GameScreen.font.getLineHeight(),0);
      } 
    } else{
      if (p==0){
       graphics.setColor(0xffffff);
       graphics.drawString(this.gameState.texts[81],panelWidth/2+jx-GameScreen.font.measureText(this.gameState.texts[81])/2,panelHeight/2+jy-GameScreen.font.getLineHeight()/2,0);
      } else if (p==1){
       graphics.setColor(0xffffff);
       graphics.drawString(this.gameState.texts[81],panelWidth/2+jx-GameScreen.font.measureText(this.gameState.texts[81])/2,panelHeight/2+jy-GameScreen.font.getLineHeight()/2,0);
      } else if (p==2){
       graphics.setColor(0xffff00);
       graphics.drawString(this.gameState.texts[81],panelWidth/2+jx-GameScreen.font.measureText(this.gameState.texts[81])/2,panelHeight/2+jy-GameScreen.font.getLineHeight()/2,0);
      }
    }

       // hint for the selected slot, or the saving notice
      if (Dialog2.wrappedText==null)
        if (this.pageIndex==0)
        {
           // The hint is texts[82+p], the same string a successful save stores as that slot's
           // label; it sits at three quarters of the screen height and is not drawn while Dialog2
           // holds wrapped text.
           graphics.setColor(0xffffff);
          if(!saving){
         graphics.drawString(gameState.texts[82+p], width/2-GameScreen.font.measureText(gameState.texts[82+p]) / 2, GameScreen.screenHeight-GameScreen.screenHeight/4, 0);
         }else graphics.drawString("保存中...", width/2-GameScreen.font.measureText("保存中...") / 2, GameScreen.screenHeight-GameScreen.screenHeight/4, 0);
       }
    // The soft-key labels are drawn on every page and last, so they sit over everything else.
    BattleMenu.drawLabels(graphics, "确定", "返回", 5, GameScreen.screenHeight, 16777215);
  }

  /**
   * saveMode chooses between saving (true) and loading (false). A non-zero p is a packed touch point;
   * when p is non-zero, the cmd passed in is replaced by the touch hit test.
   */
  final void handleCommand(boolean saveMode, int cmd, int p)
  {
    // touch input: x in the high 16 bits, y in the low 16 bits
    if (p!=0) {
    // A touch at x 100, y 50 arrives as 100 << 16 | 50 = 6553650. The soft-key hit test replaces
    // cmd, and a hit on one of the panels, tested from the top panel's corner with the panel size,
    // also moves the cursor to that slot.
    int ix=p>>16;int iy=p&0xFFFF;cmd=this.canvas.hitTestOption(ix, iy);
    int hitSlot = this.canvas.findHitIndex(ix, iy, 3, 1,
                                         GameScreen.screenWidth /2-panelWidth/2, GameScreen.screenHeight/2-panelHeight*3/2,
				       panelWidth, panelHeight);
    if (hitSlot!=-1) {
        this.selectedSlot=(short)hitSlot;
    }this.canvas.setHitZone(0, 0, GameScreen.screenHeight-34, 30, 22, -6);
    this.canvas.setHitZone(1, GameScreen.screenWidth-34, GameScreen.screenHeight-34, 30, 22, -7);
    }
    this.canvas.clearTouch();
    this.canvas.resetInput();
    switch (cmd)
    {
    // Back: leaves with actionResult 0 and the cursor on the first slot; actionConfirmed and
    // dirtyFlags 127 are set the same way by each completed save or load.
    case -7:
      {
           this.selectedSlot=0;
              this.canvas.refresh();
      this.canvas.resetInput();
        this.canvas.actionConfirmed = true;
        this.gameState.dirtyFlags = 127;
        this.actionResult = 0;
      }break;
    case -2:
    case -1:
    case 50: // '2'
    case 56: // '8'
       // moveCursor gives the new index among the three slots for this key.
       this.selectedSlot = this.canvas.moveCursor(this.selectedSlot, 3, cmd, 2);
       this.canvas.refresh();
       this.canvas.resetInput();
      break;
    // Confirm keys: save or load the selected slot, depending on saveMode.
    case -6:
    case 53:
    case -5:
      {
        boolean confirmed=false;
         if (saveMode) {
          // Overwriting a used slot needs a yes from the prompt, while an empty slot is saved at
          // once. saving goes true before the prompt, so a repaint meanwhile shows the saving
          // notice; a declined prompt ends the command with no further change.
          if (!slotNames[this.selectedSlot].equals(this.gameState.texts[81])) {
          this.saving=true;
          if(Dialog2.getInstance(this.gameState).showPrompt(this.canvas.getString(4, 6), 3)){
          confirmed=true;
          }else this.saving=false;
          }
          else {
          this.saving=true;
          confirmed=true;
          }
          if (confirmed) {
          // Slot stores are numbered from 1, so cursor 0 writes the store game1.
          boolean saved=saveToSlot(this.selectedSlot+1);
          if(!saved) { this.saving=false;
          Dialog2.getInstance(this.gameState).showNotice(this.canvas.getString(4, 5), null, 3);
          }else {
          // On success the slot's label becomes texts[82+slot], and saveHeader then persists that
          // label along with the hero summary saveToSlot just filled in.
          this.gameState.chapterIndex=selectedSlot;
          this.saving=false;
           slotNames[this.selectedSlot]= this.gameState.texts[82+selectedSlot];
          saveHeader();
          Dialog2.getInstance(this.gameState).showNotice(this.canvas.skipLines(this.canvas.strings[4], 4), null, 3);
          }this.canvas.refresh();
        this.canvas.resetInput();
        this.canvas.actionConfirmed = true;
        this.gameState.dirtyFlags = 127;
        this.selectedSlot=0;
        // A save ends with actionResult 2 whether it succeeded or not.
        this.actionResult = 2;
          }
        } else {
          // Loading an empty slot only shows a notice; a used slot needs a yes from the prompt,
          // and the canvas saving flag stays true while the load runs.
          if (!slotNames[this.selectedSlot].equals(this.gameState.texts[81])) {
          if(Dialog2.getInstance(this.gameState).showPrompt(this.canvas.getString(4, 8), 3)){
          this.canvas.saving=true;
          // On failure the result ends as 2; a notice appears only when canvas.screenId is 100,
          // otherwise gameState.interrupted is set.
          if(!loadFromSlot(this.selectedSlot+1)) {
          if(this.canvas.screenId == 100){
          Dialog2.getInstance(this.gameState).showNotice(this.canvas.skipLines(this.canvas.strings[4], 2), null, 3);
          }else {
        this.gameState.interrupted = true;
        this.actionResult = 1;}
          this.actionResult = 2;
          }else {
           // After the slot record, the shared warehouse list and header are read too, since the
           // slot record holds neither.
           this.actionResult = 1;
           loadSlotList();
           loadHeader();
        }this.canvas.saving=false;
        this.canvas.refresh();
        this.canvas.resetInput();
        this.canvas.actionConfirmed = true;
        this.gameState.dirtyFlags = 127;
        this.selectedSlot=0;
          }
          }
          else Dialog2.getInstance(this.gameState).showNotice(this.canvas.skipLines(this.canvas.strings[4], 10), null, 3);
          
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Writes the whole game into the store storePrefix+i, with i from 1 to 3, and returns true only
   * when the record was added. Fields go out in exactly the order loadFromSlot reads them, so any
   * field added, removed or moved here must change there too.
   */
  final boolean saveToSlot(int i)
  {
    boolean success=false;
    boolean written=false;
    System.gc();
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try
    {
      out.writeInt(this.gameState.difficulty);
      out.writeInt(this.gameState.playTime);
      this.canvas.writeArray(out, this.gameState.variables, 1);
      // No count precedes eventStates: loadFromSlot loops over its own eventStates array, so that
      // array must have the same length when saving and loading. Each entry is a length byte and
      // its bytes, with 0 standing for null.
      for (int j = 0; j < this.gameState.eventStates.length; j++)
      {
        if (this.gameState.eventStates[j] == null)
        {
          out.writeByte(0);
          continue;
        }
        out.writeByte(this.gameState.eventStates[j].length);
        out.write(this.gameState.eventStates[j]);
      }
      out.writeByte(this.gameState.quests.length);
      for (int j = 0; j < this.gameState.quests.length; j++)
      {
        // Quest rows carry no length of their own; loadFromSlot reads each back as 5 bytes, so
        // every row must be exactly 5 bytes long.
        out.write(this.gameState.quests[j]);
      }
      // The current map comes before the player, so a load can read the map's data first.
      out.writeInt(this.gameState.stateValue(2, 0, false));
      // The player, units and enemies serialize themselves; their load methods must consume
      // exactly what these save methods write, or every later field shifts.
      this.gameState.player.save(out);
      out.writeShort(this.gameState.units.size());
      for (int j = 0; j < this.gameState.units.size(); j++)
        ((BattleUnit)this.gameState.units.elementAt(j)).save(out);
      out.writeShort(this.gameState.enemies.size());
      for (int j = 0; j < this.gameState.enemies.size(); j++)
        ((BattleUnit)this.gameState.enemies.elementAt(j)).save(out);
  
      // Written raw with no length; loadFromSlot reads exactly 6 bytes back.
      out.write(this.gameState.player.partySlots);
      // loadFromSlot reads the first entry of rows 0, 1 and 2, so the table needs at least three
      // rows for a load to succeed.
      out.writeByte(this.gameState.player.skillTable.length);
      for (int j = 0; j < this.gameState.player.skillTable.length; j++)
        this.gameState.screen.writeArray(out, this.gameState.player.skillTable[j], 2);

      //save bag inventory
      out.writeShort(this.gameState.player.bagItems.size());
      for(int j=0;j<this.gameState.player.bagItems.size();j++)
      this.gameState.screen.writeArray(out,this.gameState.player.bagItems.elementAt(j),2);

     out.writeShort(this.gameState.player.inventory.length);
      for(int j=0;j<this.gameState.player.inventory.length;j++)
      this.gameState.screen.writeArray(out,this.gameState.player.inventory[j],2);
     out.writeShort(this.gameState.player.gearInventory.length);
      for(int j=0;j<this.gameState.player.gearInventory.length;j++)
      this.gameState.screen.writeArray(out,this.gameState.player.gearInventory[j],2);

     out.writeShort(this.gameState.player.mapTable.length);
      for(int j=0;j<this.gameState.player.mapTable.length;j++)
      this.gameState.screen.writeArray(out,this.gameState.player.mapTable[j],2);
     out.writeShort(this.gameState.player.regionOffset);
     out.writeShort(this.gameState.player.regionSize);

       this.gameState.screen.writeArray(out, this.gameState.player.expProgress, 1);
       this.gameState.screen.writeArray(out, this.gameState.player.skillProgress, 1);
       out.writeShort(this.gameState.player.bonusCount);
       out.writeShort(this.gameState.player.stepCount);
this.gameState.screen.writeArray(out, this.gameState.player.baseAttributes, 2);
this.gameState.screen.writeArray(out, this.gameState.player.trainedAttributes, 2);
        out.writeShort(this.gameState.player.rewardIndex);
this.gameState.screen.writeArray(out, this.gameState.player.rewardSlots, 2);

 // Each flag array goes out as a one-byte length and its bytes; the reader turns that length back
 // into a signed byte, so only lengths up to 127 round-trip.
 out.writeByte(this.gameState.selectedShopFlags.length);
 out.write(this.gameState.selectedShopFlags);
 out.writeByte(this.gameState.questFlags.length);
 out.write(this.gameState.questFlags);
 out.writeByte(this.gameState.moneyFlags.length);
 out.write(this.gameState.moneyFlags);
 out.writeShort(this.gameState.tickCount);
 out.writeShort(this.gameState.killCount);
 out.writeShort(this.gameState.dropCount);
 out.writeShort(this.gameState.stepTotal);
 out.writeShort(this.gameState.player.maxCharge);
 out.writeByte(this.gameState.player.chargeLevel);
 out.writeInt(this.gameState.player.gold);
 out.writeInt(this.gameState.player.soulCount);
 out.writeByte(this.gameState.player.warpIndex);
 out.writeByte(this.gameState.heroClass);
 // Reward rows also go out with no per-row length; loadFromSlot reads each back as 4 bytes.
 out.writeByte(this.gameState.player.rewardTable.length);
 for (int j = 0; j < this.gameState.player.rewardTable.length; j++)
        {
        out.write(this.gameState.player.rewardTable[j]);
        }

 out.writeByte(this.gameState.player.bossPhase);
 // The music track is stored one higher (so -1, no music, is 0); loadFromSlot subtracts one when it
 // calls playMusic.
 out.writeByte(this.canvas.soundId+1);
 out.writeByte(this.canvas.soundVolume);

 out.writeBoolean(this.canvas.canShop);
 out.writeBoolean(this.canvas.grayscaleMode);
 out.writeByte(this.canvas.bufA.length);
 out.write(this.canvas.bufA);
 // loadFromSlot reads this second stateValue, under key 0, here in the stream but applies it only
 // after the camera and units are placed.
 out.writeInt(this.gameState.stateValue(0,0,false));
  out.writeByte(this.canvas.openMenuId);
  out.writeBoolean(ItemHandler.toggled);
out.writeShort(this.gameState.player.flightStage);
out.writeShort(this.gameState.player.flightLimit);
out.writeByte(this.gameState.counterData.length);
out.write(this.gameState.counterData);
out.writeInt(this.gameState.timerCount);
out.writeBoolean(this.gameState.eventFlag);
out.writeInt(this.gameState.timerA);
out.writeInt(this.gameState.timerB);
out.writeInt(this.gameState.timerC);
out.writeByte(this.gameState.charge);

// The summary paint and saveHeader use is filled in before the store is touched: level from
// player.stats[25], tier from heroClass, sprite frame from difficulty.
gameState.heroLevels[i-1]=this.gameState.player.stats[25];
this.gameState.heroTiers[i-1]=this.gameState.heroClass;
this.gameState.heroUnlocks[i-1]=(byte)this.gameState.difficulty;

      written=true;
      // As in saveSlotList, the old slot store is deleted only after every field was written, so a
      // write failure returns false with the old save kept.
      SaveStore.delete(storePrefix+i);
     }
    catch (Exception e)
    {
      if (!written) return false;
    }
    try
    {
    // The buffer becomes one record of the reopened store; a failure to open or add here leaves
    // success false.
    out.close();
      byte[] data = byteStream.toByteArray();
      SaveStore recordStore = SaveStore.open(storePrefix+i);
      recordStore.add(data, data.length);
      recordStore.close();
        success=true;
    }
    catch (Exception e)
    {
    }
    return success;
  }

  /**
   * Reads the store storeName into player.storedItems: each record holds a short count then that
   * many short arrays, and each record read replaces the list, so the last readable record wins.
   * All errors are swallowed; one partway through a record leaves the items read so far, and with
   * no player the read ends at once.
   */
  final void loadSlotList()
  {
    try
    {
      SaveStore recordStore = SaveStore.open(storeName);
      for (int i = 1; i < recordStore.nextRecordId(); i++)
      {
        byte[] data = recordStore.getRecord(i);
        if (data == null)
          continue;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
        DataInputStream in = new DataInputStream(byteStream);
	try {
      short max=in.readShort();
      this.gameState.player.storedItems=new Vector(max);
        for (int j = 0; j < max; j++)
        {
      this.gameState.player.storedItems.addElement((short[])this.gameState.screen.readArray(in,0,2));

        }
	}
        catch (Exception e)
          {
          }
        in.close();
      }
      recordStore.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads slot i, from 1 to 3, from the store storePrefix+i into gameState and returns true only
   * when the whole record was read. It reads the first non-null record and stops; an error inside
   * it is swallowed and leaves the fields read so far in place, with the result false.
   */
  final boolean loadFromSlot(int i)
  {
    boolean success=false;
    System.gc();
    this.gameState.resetPending();
    SaveStore recordStore;
    try
    {
      this.gameState.loading = true;
      recordStore = SaveStore.open(storePrefix+i);
      // only the first stored record is read
      for (int j = 1; j < recordStore.nextRecordId(); j++)
      {
        byte[] data = recordStore.getRecord(j);
        if (data == null)
          continue;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
        DataInputStream in = new DataInputStream(byteStream);
	try {
      this.gameState.difficulty=in.readInt();

      // The difficulty read first selects the five canvas.frameIndex values (image
      // swap columns, as applyDifficulty). Any other value
      // leaves the scales as they were before the load.
      switch(this.gameState.difficulty)
        {
          case 0:
               this.canvas.frameIndex[0] = 20;
               this.canvas.frameIndex[1] = 18;
               this.canvas.frameIndex[2] = 18;
               this.canvas.frameIndex[3] = 18;
               this.canvas.frameIndex[4] = 18;
          break;

          case 1:
               this.canvas.frameIndex[0] = 0;
               this.canvas.frameIndex[1] = 0;
               this.canvas.frameIndex[2] = 0;
               this.canvas.frameIndex[3] = 0;
               this.canvas.frameIndex[4] = 0;
          break;
          case 2:
               this.canvas.frameIndex[0] = 10;
               this.canvas.frameIndex[1] = 9;
               this.canvas.frameIndex[2] = 9;
               this.canvas.frameIndex[3] = 9;
               this.canvas.frameIndex[4] = 9;
          break;
        }

      this.gameState.playTime=in.readInt();
      this.gameState.variables=(int[])this.canvas.readArray(in, 0, 1);
      for (int k = 0; k < this.gameState.eventStates.length; k++)
      {
        byte entryLength = in.readByte();
        if (entryLength == 0)
        {
          this.gameState.eventStates[k] = null;
          continue;
        }
        this.gameState.eventStates[k] = new byte[entryLength];
        in.read(this.gameState.eventStates[k]);
      }
      // readByte is signed, so a party count above 127 comes back negative and new byte[questCount][5]
      // throws. saveToSlot writes the length with writeByte, so the party must stay at 127 entries
      // or fewer.
      int questCount = in.readByte();
      this.gameState.quests = new byte[questCount][5];
      for (int k = 0; k < questCount; k++)
      {
        in.read(this.gameState.quests[k]);
      }
      this.gameState.interrupted = false;

      // The saved map is loaded first, as startGame does: it loads the data sets the new player's
      // tables are sized from.
      this.gameState.stateValue(2, in.readInt(), true);
      this.canvas.loadMap(this.gameState.stateValue(2, 0, false), this.gameState);
      this.gameState.player = new MapScene(this.gameState);
      this.gameState.player.load(in);
      // The player's frames come back from its type like the units' below.
      if(this.gameState.player.routeIndex>=0) this.gameState.player.frames=this.canvas.mapTiles[this.gameState.player.routeIndex];
      // Everything from the unit lists to the end of the record is read only when loadMap
      // succeeds; if it returns false the rest stays unread and the method returns false.
      if(this.gameState.loadMap(this.gameState.stateValue(2, 0, false), -1, -1, 0, true)) {

        {
          int k = in.readShort();
          for (int l = 0; l < k; l++)
          {
      // Each unit is appended and then loaded through elementAt(l), which is the unit just added
      // only when units held nothing before this loop.
      BattleUnit battleUnit = new BattleUnit(this.gameState);

          this.gameState.units.addElement(battleUnit);
           ((BattleUnit)this.gameState.units.elementAt(l)).load(in);
           // As for the player, a routeIndex of 0 or more takes the unit's frames from
           // canvas.mapTiles; a negative one leaves frames untouched.
           if(((BattleUnit)this.gameState.units.elementAt(l)).routeIndex>=0) ((BattleUnit)this.gameState.units.elementAt(l)).frames=this.canvas.mapTiles[((BattleUnit)this.gameState.units.elementAt(l)).routeIndex];
      }
    }

        {
          int k = in.readShort();
          for (int l = 0; l < k; l++)
          {
      BattleUnit battleUnit = new BattleUnit(this.gameState);
          this.gameState.enemies.addElement(battleUnit);
           ((BattleUnit)this.gameState.enemies.elementAt(l)).load(in);
           if(((BattleUnit)this.gameState.enemies.elementAt(l)).routeIndex>=0) ((BattleUnit)this.gameState.enemies.elementAt(l)).frames=this.canvas.mapTiles[((BattleUnit)this.gameState.enemies.elementAt(l)).routeIndex];
      }
    }

      this.gameState.player.partySlots = new byte[6];
        in.read(this.gameState.player.partySlots);

      // Each row this allocation creates is then replaced by the array readArray returns.
      this.gameState.player.skillTable = new short[in.readByte()][13];
        for (int l = 0; l < this.gameState.player.skillTable.length; l++)
          this.gameState.player.skillTable[l] = (short[])this.gameState.screen.readArray(in, 0, 2);
    // A first entry of 0 means no tile swap; otherwise it is 1-based, so a stored 3 looks up index
    // 2 of dataSet0. Rows 0 and 1 set tiles 0 and 1, and row 2 sets tiles 2, 3 and 4 to the same
    // value.
    if(this.gameState.player.skillTable[0][0]!=0) this.canvas.swapTile(0,
    this.gameState.screen.getOptionValue(this.gameState.screen.dataSet0, this.gameState.player.skillTable[0][0]-1, 15, null));
    if(this.gameState.player.skillTable[1][0]!=0) this.canvas.swapTile(1,
    this.gameState.screen.getOptionValue(this.gameState.screen.dataSet0, this.gameState.player.skillTable[1][0]-1, 15, null));
    if(this.gameState.player.skillTable[2][0]!=0) {
    this.canvas.swapTile(2,
    this.gameState.screen.getOptionValue(this.gameState.screen.dataSet0, this.gameState.player.skillTable[2][0]-1, 15, null));
    this.canvas.swapTile(3,
    this.gameState.screen.getOptionValue(this.gameState.screen.dataSet0, this.gameState.player.skillTable[2][0]-1, 15, null));
    this.canvas.swapTile(4,
    this.gameState.screen.getOptionValue(this.gameState.screen.dataSet0, this.gameState.player.skillTable[2][0]-1, 15, null));
    }
        {
          int l = in.readShort();
          this.gameState.player.bagItems = new Vector(l);
          for (int k = 0; k < l; k++)
          {
      this.gameState.player.bagItems.addElement((short[])this.gameState.screen.readArray(in,0,2));

          }
    }

      this.gameState.player.inventory = new short[in.readShort()][5];
        for (int l = 0; l < this.gameState.player.inventory.length; l++)
          this.gameState.player.inventory[l] = (short[])this.gameState.screen.readArray(in, 0, 2);
      this.gameState.player.gearInventory = new short[in.readShort()][5];
        for (int l = 0; l < this.gameState.player.gearInventory.length; l++)
          this.gameState.player.gearInventory[l] = (short[])this.gameState.screen.readArray(in, 0, 2);

      this.gameState.player.mapTable = new short[in.readShort()][7];
        for (int l = 0; l < this.gameState.player.mapTable.length; l++)
          this.gameState.player.mapTable[l] = (short[])this.gameState.screen.readArray(in, 0, 2);
      this.gameState.player.regionOffset=in.readShort();
     this.gameState.player.regionSize=in.readShort();

       this.gameState.player.expProgress=(int[])this.gameState.screen.readArray(in,0,1);
       this.gameState.player.skillProgress=(int[])this.gameState.screen.readArray(in,0,1);
       this.gameState.player.bonusCount=in.readShort();
       this.gameState.player.stepCount=in.readShort();
     this.gameState.player.baseAttributes=(short[])this.gameState.screen.readArray(in,0,2);
     this.gameState.player.trainedAttributes=(short[])this.gameState.screen.readArray(in,0,2);
        this.gameState.player.rewardIndex=in.readShort();
    this.gameState.player.rewardSlots=(short[])this.gameState.screen.readArray(in,0,2);

 byte length=in.readByte();
 this.gameState.selectedShopFlags=new byte[length];
 in.read(this.gameState.selectedShopFlags);
 length=in.readByte();
 this.gameState.questFlags=new byte[length];
 in.read(this.gameState.questFlags);
 length=in.readByte();
 this.gameState.moneyFlags=new byte[length];
 in.read(this.gameState.moneyFlags);
 this.gameState.tickCount=in.readShort();
 this.gameState.killCount=in.readShort();
 this.gameState.dropCount=in.readShort();
 this.gameState.stepTotal=in.readShort();
 this.gameState.player.maxCharge=in.readShort();
 this.gameState.player.chargeLevel=in.readByte();
 this.gameState.player.gold=in.readInt();

this.gameState.player.soulCount=in.readInt();
this.gameState.player.warpIndex=in.readByte();
this.gameState.heroClass=in.readByte();
this.gameState.player.rewardTable=new byte[in.readByte()][4];
for (int l = 0; l < this.gameState.player.rewardTable.length; l++)
          in.read(this.gameState.player.rewardTable[l]);
this.gameState.player.bossPhase=in.readByte();

 // saveToSlot stored the track + 1, so the value read here is one higher than the track; playMusic
 // gets soundId-1 and, while music is enabled, sets soundId back to the track.
 this.canvas.soundId=in.readByte();
 this.canvas.soundVolume=in.readByte();

 // Loads the effect sounds 21..61 (41 of them) before the saved music track and loops restart.
 for (int l=0;l<41;l++){
         this.canvas.loadSound(21+l);
         }
this.canvas.playMusic(this.canvas.soundId-1, this.canvas.soundVolume);

 this.canvas.canShop=in.readBoolean();
 this.canvas.grayscaleMode=in.readBoolean();
 length=in.readByte();
 this.canvas.bufA=new byte[length];
 in.read(this.canvas.bufA);
// Read now because the stream is in order, but applied only after the camera and units are placed
// below.
int mapId=in.readInt();
			short[] spawnLoc=new short[2];
	// The camera goes to the pixel position of the tile next to the player's, at tile state[0],
	// state[1] offset by the DIR_OFFSETS row that player.state[9] picks.
	this.gameState.tileToPixel(this.gameState.player.state[0]+this.gameState.DIR_OFFSETS[this.gameState.player.state[9]][0],this.gameState.player.state[1]+this.gameState.DIR_OFFSETS[this.gameState.player.state[9]][1], spawnLoc);
        this.gameState.cameraX=spawnLoc[0];
        this.gameState.cameraY=spawnLoc[1];
        this.gameState.setCamera(this.gameState.cameraX, this.gameState.cameraY, true);
        // The draw list is rebuilt from scratch with the player and the units; enemies are not
        // placed here.
        this.gameState.drawList.removeAllElements();
        this.gameState.placeUnit(this.gameState.player);
          for (int l = 0; l < this.gameState.units.size(); l++)
           this.gameState.placeUnit((BattleUnit)this.gameState.units.elementAt(l));
          this.gameState.stateValue(0,mapId,true);
this.canvas.openMenuId=in.readByte();
ItemHandler.toggled=in.readBoolean();
this.gameState.player.flightStage=in.readShort();
this.gameState.player.flightLimit=in.readShort();
this.gameState.counterData=new byte[in.readByte()];
in.read(this.gameState.counterData);
this.gameState.timerCount=in.readInt();
this.gameState.eventFlag=in.readBoolean();
this.gameState.timerA=in.readInt();
this.gameState.timerB=in.readInt();
this.gameState.timerC=in.readInt();
this.gameState.charge=in.readByte();

    // chapterIndex records the loaded slot as a 0-based index, as a save does with selectedSlot.
    this.gameState.chapterIndex=i-1;
        success = true;
      }
            }
      catch(Exception e){}
      in.close();
      break;
    }
  }
      catch(Exception e){ return success; }
  // The store is closed after the record loop whether the read succeeded or not; a failing close
  // leaves the result unchanged.
  try{
     recordStore.close();
     }
     catch(Exception e){}
    return success;
  }

  /**
   * Writes the settings and the three slot summaries to the store named storePrefix, and then the
   * shared store list. It returns false only if writing or adding the header fails; a failure in saveSlotList
   * is ignored.
   */
  public final boolean saveHeader() {
    boolean success=true;
    boolean written=false;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try
    {
  // Header layout, in the order loadHeader reads it: sound settings, both recoverRates bytes, the
  // three slot labels as UTF strings, bufB and bufC with byte lengths, unlockedCount, the per-slot
  // heroLevels, heroTiers and heroUnlocks, scaleFlags, introDone, busyState, rank, lives and the
  // bonus rate.
  out.writeBoolean(this.canvas.useSound);
  out.writeBoolean(this.canvas.musicEnabled);
  out.writeByte(this.canvas.savedSoundIndex);
  out.writeByte(this.canvas.sfxOn);
  out.writeByte(this.gameState.recoverRates[0]);
  out.writeByte(this.gameState.recoverRates[1]);
  for (int i=0;i<3;i++){
   out.writeUTF(slotNames[i]);
  }
  out.writeByte(this.canvas.bufB.length);
 out.write(this.canvas.bufB);
 out.writeByte(this.canvas.bufC.length);
 out.write(this.canvas.bufC);

 out.writeShort(this.gameState.unlockedCount);
 this.canvas.writeArray(out, this.gameState.heroLevels, 2);
 out.writeByte(this.gameState.heroTiers.length);
 out.write(this.gameState.heroTiers);
 out.writeByte(this.gameState.heroUnlocks.length);
 out.write(this.gameState.heroUnlocks);

 out.writeByte(this.gameState.scaleFlags.length);
 out.write(this.gameState.scaleFlags);

 out.writeBoolean(canvas.introDone);
 out.writeByte(this.canvas.busyState);

        out.writeShort(this.gameState.rank);
        out.writeByte(this.gameState.lives);
        if (this.gameState.player != null) headerBonusRate=this.gameState.player.bonusRate;
        out.writeInt(headerBonusRate);

      written=true;
      // The old header store is deleted only after every field was written, so a write failure
      // returns false with the old header kept.
      SaveStore.delete(storePrefix);
    }
    catch (Exception e) { if (!written) return false; }
    try { out.close();
      byte[] data = byteStream.toByteArray();
      SaveStore recordStore = SaveStore.open(storePrefix);
      recordStore.add(data, data.length);
      recordStore.close();
    }
      catch (Exception e)
      {return false;}
  // With no player (the title) the warehouse list is not in memory, and its store stays.
  try { if (this.gameState.player != null) saveSlotList(); }
      catch (Exception e)
      {  }
    return success;
  }

  /**
   * Reads the store storePrefix back in saveHeader's field order; each record read overwrites the
   * fields, and an error partway through keeps the fields already restored. musicEnabled and
   * useSound come from their own stored flags here; applySettings later recomputes them from
   * savedSoundIndex and sfxOn.
   */
  final void loadHeader()
  {
    try
    {
      SaveStore recordStore = SaveStore.open(storePrefix);
      for (int i = 1; i < recordStore.nextRecordId(); i++)
      {
        byte[] data = recordStore.getRecord(i);
        if (data == null)
          continue;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
        DataInputStream in = new DataInputStream(byteStream);
        try{
   this.canvas.useSound=in.readBoolean();
   this.canvas.musicEnabled=in.readBoolean();
   this.canvas.savedSoundIndex=in.readByte();
  this.canvas.sfxOn=in.readByte();
  this.gameState.recoverRates[0]=in.readByte();
  this.gameState.recoverRates[1]=in.readByte();
  for (int l=0;l<3;l++) {
    slotNames[l]=in.readUTF();

    }
  byte length=in.readByte();
  this.canvas.bufB=new byte[length];
  in.read(this.canvas.bufB);
  length=in.readByte();
  this.canvas.bufC=new byte[length];
  in.read(this.canvas.bufC);

  this.gameState.unlockedCount=in.readShort();
  this.gameState.heroLevels=(short[])this.canvas.readArray(in,0,2);

  length=in.readByte();
  this.gameState.heroTiers=new byte[length];
  in.read(this.gameState.heroTiers);
  length=in.readByte();
  this.gameState.heroUnlocks=new byte[length];
  in.read(this.gameState.heroUnlocks);

  length=in.readByte();
  this.gameState.scaleFlags=new byte[length];
  in.read(this.gameState.scaleFlags);

  canvas.introDone=in.readBoolean();
   this.canvas.busyState=in.readByte();

        this.gameState.rank=in.readShort();
        this.gameState.lives=in.readByte();
        // Kept in headerBonusRate even with no player, so the next saveHeader writes the same
        // value back.
        headerBonusRate=in.readInt();
        if (this.gameState.player != null) this.gameState.player.bonusRate=headerBonusRate;
        }
      catch(Exception e){}
        in.close();
      }
  recordStore.close();
   }
      catch(Exception e){}
  }

  /**
   * Reads what all slots share: the warehouse list and then the header (which also restores
   * bankGold into the current player), as handleCommand does after a successful load.
   */
  final void loadGlobals()
  {
    // loadSlotList fills player.storedItems, so with no player it stops in its own catch and only
    // the header is restored.
    loadSlotList();
    loadHeader();
  }

  /**
   * Puts the header's sound settings into effect the way the settings screen sets them: music is
   * on while savedSoundIndex is above 0, effects while sfxOn is.
   */
  final void applySettings()
  {
    // Example: savedSoundIndex 0 with sfxOn 2 turns music off and effects on, and savedIndex takes
    // the stored index 0.
    this.canvas.savedIndex=this.canvas.savedSoundIndex;
    this.canvas.musicEnabled=this.canvas.savedSoundIndex>0;
    this.canvas.useSound=this.canvas.sfxOn>0;
  }

  /**
   * A declined prompt or a cursor move leaves the previous value in place.
   */
  final byte getActionResult() { return this.actionResult; }
}
