/*
 * Renders a character's attribute-training screen and turns its input into commands. Paying gold
 * or diamonds produces changes to four attributes that are held pending; the player then applies
 * or discards them. handleInput converts a packed touch into a command through hit zones placed at
 * findPoint anchors, and its switch moves between mode 0 and mode 1 (attribute selection) and
 * between phase 0 (ready to pay) and phase 1 (changes pending). draw reads the same mode, phase,
 * targetIndex and inherited rolls to show bars, pending deltas, derived stats, prices and a
 * scrolling description. Both methods use the same anchor numbering, so touch zones line up with
 * the drawn buttons and slots.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class UpgradePanel2 extends BattleMenu {
	/**
	 * The selected attribute's description, wrapped to the text box width. It is rebuilt on every
	 * draw in mode 1 and starts as a single empty string.
	 */
	String[] wrappedLines;
	/**
	 * One description per attribute slot, indexed by targetIndex 0 to 3, split from
	 * game.strings[17] at newlines.
	 */
	protected String[]descriptions;
	/**
	 * scrollY is the pixel offset of the description text, and scrollTimer paces it. Input resets
	 * both whenever the selection or mode changes, so a newly shown text starts at its top.
	 */
	short scrollY, scrollTimer;
	
	/**
	 * command arrives as a key code and touch as a packed point. While the tutorial flag is set,
	 * touches are not mapped and command passes straight to the switch. Every path except closing
	 * the menu ends by resetting cursor and setting dirty bit 1.
	 */
	final void handleInput(int command,int touch){
		if(!this.owner.player.attrTutorial){
		// In phase 1 only the two payment buttons get zones, mapping to 49 (apply) and 51
		// (discard). There is no cancel zone and no slot or character touch.
		if(this.phase==1){
			this.game.clearHitZones();
			if(touch!=0){
				owner.screen.playSfx(53);
				game.clearTouch();
				short[] anchor=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,57);
				// The zone is 156 by 80 and centred on the anchor. For an anchor at (400,300) it
				// spans x 322 to 478 and y 260 to 340.
				this.game.setHitZone(2, anchor[0]-78, anchor[1]-40, 78*2, 40*2, 49);
				anchor=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,58);
				this.game.setHitZone(3, anchor[0]-78, anchor[1]-40, 78*2, 40*2, 51);
				// touch packs x in the high 16 bits and y in the low 16 bits; zero means no
				// touch this frame.
				command=game.hitTestOption(touch>>16,touch&0xFFFF);
			}
			
		}else{
		game.clearHitZones();
		if(touch!=0){
			owner.screen.playSfx(53);
			int x=touch>>16,y=touch&0xFFFF;
			game.clearTouch();
			game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,0);
			short[] anchor=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,1);
			// The cancel zone returns -7 and lies up and to the left of anchor 1, ending exactly
			// at the anchor.
			this.game.setHitZone(1, anchor[0]-70*2, anchor[1]-35*2, 70*2, 35*2, -7);
			
			// The cancel hit-test runs before the character and slot checks, and
			// handleCharacterTouch receives the same raw point.
			command=game.hitTestOption(x,y);
			handleCharacterTouch(x, y);
			if(mode!=0){
			// find the attribute slot under the touch point
			int i=-1;
			// Each slot box reaches 70 px to either side of its anchor, 18 px above it and 45 px
			// below it. The loop does not break, so if boxes overlapped the highest slot index
			// would win.
			for(int j=0;j<4;j++){
			anchor=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,12+j);
			if(x<=anchor[0]+70&&x>=anchor[0]-70&&y<=anchor[1]+45&&y>=anchor[1]-18){
			i=j;}}
			int found;
			if(i!=-1){scrollY=scrollTimer=0;
			// A second tap on the already selected slot becomes 53, which in mode 1 only resets
			// input. A tap on a different slot just moves the selection and keeps the earlier
			// hit-test result.
			command=i==targetIndex?53:command;targetIndex=(short)i;
			found=1;}else{found=0;}
			// When no slot was hit, the payment zones are added next to the cancel zone and the
			// point is tested again, replacing the earlier command.
			if(found==0){
			anchor=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,57);
			this.game.setHitZone(2, anchor[0]-78, anchor[1]-40, 78*2, 40*2, 49);
			anchor=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,58);
			this.game.setHitZone(3, anchor[0]-78, anchor[1]-40, 78*2, 40*2, 51);
			
			command=game.hitTestOption(x,y);}
			
		}else{
		// In mode 0 a large 800 by 390 zone around the screen centre yields -6, which the switch
		// treats as entering attribute selection.
		this.game.setHitZone(2, GameScreen.screenWidth/2-200*2, GameScreen.screenHeight/2-75*2, 800, 390, -6);
		command=game.hitTestOption(x,y);
		}
		}
		
		}
		}
		
		
		switch(command){
		case -6:
		case -5:
		case 53:
			// These commands only act in mode 0, where they open attribute selection with the
			// description scrolled to the top.
			if(mode==0){
				scrollY=scrollTimer=0;
				mode=1;
			}
			game.resetInput();
			break;
		case 50:
		case 56:
			// In mode 0, 50 is ignored and 56 opens selection. In mode 1 both step targetIndex
			// through the four slots via moveCursor.
			if(mode==0){
				if(command==56){
					scrollY=scrollTimer=0;
					mode=1;
				}
			}else{
				scrollY=scrollTimer=0;
				targetIndex=(byte)GameScreen.moveCursor(targetIndex,4,command,2);
			}
			game.resetInput();
			break;
		case 52:
		case 54:
		case -4:
		case -3:
		case -1:
		case -2:
			// In mode 0, -3, -4, 52 and 54 switch the shown character, -2 opens selection and -1
			// does nothing. In mode 1 all six move the selection.
			if(mode==0){
				if(command==-3||command==-4||command==52||command==54){
					switchCharacter(command, cursor);
				}
				if(command==-2){
					scrollY=scrollTimer=0;
					mode=1;
					}

				
			}else{

				scrollY=scrollTimer=0;
			targetIndex=(byte)GameScreen.moveCursor(targetIndex,4,command,2);
			}
			game.resetInput();
			break;
		case -7://cancel
				// In mode 1, cancel returns to mode 0 with slot 0 selected, but not during phase
				// 1, so pending changes stay visible. In mode 0 it closes the menu and returns
				// before cursor and dirtyFlags are touched.
				if(mode==1){
					if(phase!=1){
					scrollY=scrollTimer=0;
					mode=0;
					targetIndex=0;
					}
					game.resetInput();
					
				}else{
					scrollY=scrollTimer=0;
					owner.menuOpen=false;
					exitMenu();
					return;
				}
			break;
		case 49://pay with gold
			// In phase 0 this button pays and rolls. In phase 1 the same button commits the
			// pending changes.
			if(this.phase==0){
				// Paying is refused only when all four attributes have reached statCap(); one
				// attribute below the cap is enough to allow a roll.
				if(owner.player.trainedAttributes[0]+owner.player.baseAttributes[0]==statCap()&&owner.player.trainedAttributes[1]+owner.player.baseAttributes[1]==statCap()&&owner.player.trainedAttributes[2]+owner.player.baseAttributes[2]==statCap()&&owner.player.trainedAttributes[3]+owner.player.baseAttributes[3]==statCap()){
					Dialog2.getInstance(owner).showNotice("当前所有属性已经修炼到最高",null,2);
				}else
				if(owner.pay(0,0,false,0)){
					owner.pay(0,0,true,0);
					rollBonuses(0);
					this.phase=1;game.advanceChapter();
				}else{
					Dialog2.getInstance(owner).showNotice("金钱不足",null,2);
				}
			}else if(this.phase==1){
				//apply the rolled changes
				owner.player.stats[7]+=rolls[0];
				// Each roll goes into both the shown stat and trainedAttributes, so the cap check
				// above sees trained plus base after the change.
				owner.player.trainedAttributes[0]+=rolls[0];
				owner.player.stats[8]+=rolls[1];
				owner.player.trainedAttributes[1]+=rolls[1];
				owner.player.stats[9]+=rolls[2];


				// The third roll also raises hitPoints[1] by ten per point, so a roll of 3 adds
				// 30. Current hitPoints[0] is left unchanged.
				owner.player.hitPoints[1]+=rolls[2]*10;


				owner.player.trainedAttributes[2]+=rolls[2];
				owner.player.stats[24]+=rolls[3];

				// The fourth roll raises stats[6] by ten per point. That is the maximum the second
				// bar in draw divides stats[4] by.
				owner.player.stats[6]+=rolls[3]*10;



				owner.player.trainedAttributes[3]+=rolls[3];
				// rolls is left as is here. draw reads it only in phase 1.
				this.phase=0;game.advanceChapter();
			}game.resetInput();
			break;
		case 51://pay with diamonds
			if(this.phase==0){
				if(owner.player.trainedAttributes[0]+owner.player.baseAttributes[0]==statCap()&&owner.player.trainedAttributes[1]+owner.player.baseAttributes[1]==statCap()&&owner.player.trainedAttributes[2]+owner.player.baseAttributes[2]==statCap()&&owner.player.trainedAttributes[3]+owner.player.baseAttributes[3]==statCap()){
					Dialog2.getInstance(owner).showNotice("当前所有属性已经修炼到最高",null,2);
				}else
				if(owner.pay(1,0,false,0)){
					owner.pay(1,0,true,0);
					rollBonuses(1);
					this.phase=1;game.advanceChapter();
				}else{
					Dialog2.getInstance(owner).showNotice("钻石不足",null,2);
				}
			}else if(this.phase==1){
				//discard the rolled changes
				this.phase=0;
			}
			game.resetInput();
			break;
		}
		cursor=0;
		// Bit 1 asks for a repaint, and draw clears every flag when it finishes.
		owner.dirtyFlags|=1;
		
	}
    
	public UpgradePanel2(GameState2 g) {
		super(g);
		scrollY=scrollTimer=0;
		game=g.screen;
		// There must be at least four entries, because draw indexes this array by targetIndex.
		this.descriptions=GameScreen.splitLines(game.strings[17],'\n');
		wrappedLines=new String[]{""};
	}
	// number of decimal digits, capped at 5
	private static int adjustSelection(int val){int limit;
	// For 345 the chain tests <10 and <100 and fails, then passes <1000, giving 3. Anything from
	// 10000 upward gives 5 and negatives give 1. draw multiplies the result by 8 px to right-align
	// numbers.
	return val<(limit=10)?1:val<(limit*=10)?2:val<(limit*=10)?3:val<(limit*10)?4:5;}
	
	
	
	
	@Override
	final void draw(Graphics g){int x,y,w,h;short[]hinfo;
		this.drawCharacterPanel(g,cursor,0);
		
		hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,11);
		// The frame depends on difficulty: 0 gives 21, 1 gives 20, 2 gives 52, and any other value
		// gives 20.
		this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],1,(owner.difficulty==0? 1 : (owner.difficulty==1 ? 0 : (owner.difficulty==2 ?32:0))) +20,null);
		
	    	hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,2);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1]+0,16,0,null);
	    x=hinfo[0]+58;y=hinfo[1]+0;
			
	    	this.drawText(g,x, y, this.owner.player.stats[25]+"", 10, 16);

	    	hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,3);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1]+0,16,1,null);
			this.game.drawVectorSprite(g, game.smallGlyphs, hinfo[0]+58, hinfo[1], 12, owner.difficulty+1,null);

	    	// stat bars: background, filled part, then value text
	    	hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,4);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1]+0,1,17,null);
	    	
			// The fill scales to 147 px, so 50 of 200 gives 36. barrect holds left, top, right and
			// bottom of the filled part drawn over the empty bar.
			w=147*owner.player.hitPoints[0]/owner.player.hitPoints[1];
			h = 12;
			x=0;
			y=0;
			short[]barrect={(short)(hinfo[0]+39+x),(short)(hinfo[1]+12+y), (short)(w+hinfo[0]+39+x),(short)(h+hinfo[1]+12+y) };
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+39,hinfo[1]+12,1,7,null);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+39,hinfo[1]+12,1,4,barrect);
	    	// The clamp runs after the width is computed and writes back into player state, not
	    	// just the text.
	    	if(owner.player.hitPoints[0]>owner.player.hitPoints[1]){
	        	owner.player.hitPoints[0]=owner.player.hitPoints[1];
	        }
	    	drawText(g,x+hinfo[0]+24+24,y+hinfo[1]-5,owner.player.hitPoints[0]+"/"+owner.player.hitPoints[1],6,10);
	    	hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,5);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+0,hinfo[1]+0,1,18,null);
			
			w=147*owner.player.stats[4]/owner.player.stats[6];
			h = 12;
			barrect= new short[]{(short)(hinfo[0]+39+x),(short)(hinfo[1]+12+y), (short)(w+hinfo[0]+39+x),(short)(h+hinfo[1]+12+y) };
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+39,hinfo[1]+12,1,7,null);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+39,hinfo[1]+12,1,5,barrect);
	    	if(owner.player.stats[4]>owner.player.stats[6]){
	        	owner.player.stats[4]=owner.player.stats[6];
	        }
	    	drawText(g,x+hinfo[0]+24+24,y+hinfo[1]-5,owner.player.stats[4]+"/"+owner.player.stats[6],6,10);
	    	hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,6);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1]+0,1,19,null);
			
			
			w=147*owner.player.expProgress[0]/owner.player.expProgress[1];
			h = 12;
			barrect= new short[]{(short)(hinfo[0]+39+x),(short)(hinfo[1]+12+y), (short)(w+hinfo[0]+39+x),(short)(h+hinfo[1]+12+y) };
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+39,hinfo[1]+12,1,7,null);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+39,hinfo[1]+12,1,6,barrect);
	    	// Integer percentage, so 37 of 120 shows 30%.
	    	drawText(g,x+hinfo[0]+24+24,y+hinfo[1]-5,(owner.player.expProgress[0]*100/owner.player.expProgress[1])+"%",6,10);

		// the four attribute slots
		for(int i=0;i<4;i++){
			hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,12+i);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,30,null);
		}
		// In mode 1 the highlight frame 31 is drawn over the selected slot's normal frame 30.
		if(mode==1){
			hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,12+targetIndex);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,31,null);
		}
		

		

		hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,7);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,4,null);
			
			// Phase 0 shows the plain value, moved left 8 px per digit so it ends near the anchor.
			if(this.phase==0){
							drawText(g,
									hinfo[0]+0 -adjustSelection(owner.player.stats[7])*8,
									hinfo[1]+33,
									owner.player.stats[7]+"",
											10,16);
			}else if(this.phase==1){
				// A positive roll draws value, '%' and roll in style 19, moved left two extra
				// characters. stats[7]=123 with roll 5 gives "123%5" shifted (3+2)*8 = 40 px. A
				// negative roll uses style 20 and prints the magnitude, and zero falls back to the
				// plain form.
				if(rolls[0]>0){
					drawText(g,
							hinfo[0]+0 -(adjustSelection(owner.player.stats[7])+(rolls[0]>0? 2: (rolls[0]!=0?2: 0) )) *8,
							hinfo[1]+33,
							owner.player.stats[7]+""+(rolls[0]>0? "%"+rolls[0]:"" )
									,19,16);
				}else if(rolls[0]<0){
					drawText(g,
							hinfo[0]+0 -(adjustSelection(owner.player.stats[7])+(rolls[0]>0? 2: (rolls[0]!=0?2: 0))) *8,
							hinfo[1]+33,
							owner.player.stats[7]+"%"+(-rolls[0])
									,20,16);
				}else{
					drawText(g,
							hinfo[0]+0 -adjustSelection(owner.player.stats[7])*8,
							hinfo[1]+33,
							owner.player.stats[7]+""
									,10,16);
				}}
			
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,8);
					this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,5,null);
					
					if(this.phase==0){
									drawText(g,
											hinfo[0]+0 -adjustSelection(owner.player.stats[8])*8,
											hinfo[1]+33,
											owner.player.stats[8]+"",
													10,16);
					}else if(this.phase==1){
						// Same layout as above for stats[8] and rolls[1].
						if(rolls[1]>0){
							drawText(g,
									hinfo[0]+0 -(adjustSelection(owner.player.stats[8])+(rolls[1]>0? 2: (rolls[1]!=0?2: 0) )) *8,
									hinfo[1]+33,
									owner.player.stats[8]+""+(rolls[1]>0? "%"+rolls[1]:"" )
											,19,16);
						}else if(rolls[1]<0){
							drawText(g,
									hinfo[0]+0 -(adjustSelection(owner.player.stats[8])+(rolls[1]>0? 2: (rolls[1]!=0?2: 0))) *8,
									hinfo[1]+33,
									owner.player.stats[8]+"%"+(-rolls[1])
											,20,16);
						}else{
							drawText(g,
									hinfo[0]+0 -adjustSelection(owner.player.stats[8])*8,
									hinfo[1]+33,
									owner.player.stats[8]+""
											,10,16);
						}
				}
					
				    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,9);
							this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,6,null);
							
							if(this.phase==0){
											drawText(g,
													hinfo[0]+0 -adjustSelection(owner.player.stats[9])*8,
													hinfo[1]+33,
													owner.player.stats[9]+"",
															10,16);
							}else if(this.phase==1){
								// Same layout for stats[9] and rolls[2].
								if(rolls[2]>0){
									drawText(g,
											hinfo[0]+0 -(adjustSelection(owner.player.stats[9])+(rolls[2]>0? 2: (rolls[2]!=0?2: 0) )) *8,
											hinfo[1]+33,
											owner.player.stats[9]+""+(rolls[2]>0? "%"+rolls[2]:"" )
													,19,16);
								}else if(rolls[2]<0){
									drawText(g,
											hinfo[0]+0 -(adjustSelection(owner.player.stats[9])+(rolls[2]>0? 2: (rolls[2]!=0?2: 0))) *8,
											hinfo[1]+33,
											owner.player.stats[9]+"%"+(-rolls[2])
													,20,16);
								}else{
									drawText(g,
											hinfo[0]+0 -adjustSelection(owner.player.stats[9])*8,
											hinfo[1]+33,
											owner.player.stats[9]+""
													,10,16);
								}
						}
					
					
				    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,10);
							this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,7,null);
							
							if(this.phase==0){
											drawText(g,
													hinfo[0]+0 -adjustSelection(owner.player.stats[24])*8,
													hinfo[1]+33,
													owner.player.stats[24]+"",
															10,16);
							}else if(this.phase==1){
								// Same layout for stats[24] and rolls[3].
								if(rolls[3]>0){
									drawText(g,
											hinfo[0]+0 -(adjustSelection(owner.player.stats[24])+(rolls[3]>0? 2: (rolls[3]!=0?2: 0) )) *8,
											hinfo[1]+33,
											owner.player.stats[24]+""+(rolls[3]>0? "%"+rolls[3]:"" )
													,19,16);
								}else if(rolls[3]<0){
									drawText(g,
											hinfo[0]+0 -(adjustSelection(owner.player.stats[24])+(rolls[3]>0? 2: (rolls[3]!=0?2: 0))) *8,
											hinfo[1]+33,
											owner.player.stats[24]+"%"+(-rolls[3])
													,20,16);
								}else{
									drawText(g,
											hinfo[0]+0 -adjustSelection(owner.player.stats[24])*8,
											hinfo[1]+33,
											owner.player.stats[24]+""
													,10,16);
								}
						}
				    
				    

		// derived values
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,16);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,8,null);
				// Derived values sit 55 px right of their icons. Most come from owner.getStat with
				// a fixed index.
				drawText(g,hinfo[0]+55,hinfo[1]+2,""+owner.getStat(0, owner.player),6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,17);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,9,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,""+owner.getStat(1, owner.player),6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,18);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,2,null);
				// These two rows show the maxima raised by the third and fourth rolls directly.
				drawText(g,hinfo[0]+55,hinfo[1]+2,""+owner.player.hitPoints[1],6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,19);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,3,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,""+owner.player.stats[6],6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,20);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,17,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(6,owner.player)+"%",6,10);
				
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,21);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,10,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(2,owner.player)+"%",6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,22);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,11,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(3,owner.player)+"%",6,10);

		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,23);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,24,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(4,owner.player)+"%",6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,24);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,15,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(5,owner.player)+"%",6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,25);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,18,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(7,owner.player)+"%",6,10);
				
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,26);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],16,29,null);
				drawText(g,hinfo[0]+55,hinfo[1]+2,owner.getStat(8,owner.player)+"%",6,10);
				

			// gold and diamond stock
			hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,59);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],9,16*4,null);
			this.owner.screen.drawTextSprites(g, hinfo[0]+25, hinfo[1]+2, owner.player.gold+"", null, 14, 10);
			
			hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,60);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0],hinfo[1],9,16*4+2,null);
			// The second stock row shows bonusRate.
			this.owner.screen.drawTextSprites(g, hinfo[0]+25, hinfo[1]+2, owner.player.bonusRate+"", null, 14, 10);

			
		    // gold button with its price
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,57);
		    if(this.phase==0){
			this.game.drawVectorSprite(g,game.smallGlyphs,hinfo[0],hinfo[1],20,2,null);
			this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+(-60)+0,hinfo[1]+(-5)+0,9,16*4,null);
			// The gold price is stats[25]*50, so 23 costs 1150.
			this.owner.screen.drawTextSprites(g, hinfo[0]+(-60)+25, hinfo[1]+(-5)+2, (owner.player.stats[25]*50)+"", null, 21, 8);
			
		    }else if(this.phase==1){
			// In phase 1 both buttons switch to frames 8 and 9, matching apply on 49 and discard
			// on 51.
			this.game.drawVectorSprite(g,game.smallGlyphs,hinfo[0],hinfo[1],20,8,null);
		    }


		    // diamond button with its price
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,58);
		    if(this.phase==0){
			this.game.drawVectorSprite(g,game.smallGlyphs,hinfo[0],hinfo[1],20,3,null);
				this.game.drawVectorSprite(g,GameScreen.itemSet,hinfo[0]+(-60)+0,hinfo[1]+(-5)+0,9,16*4+2,null);
				// The diamond price is stats[25]/10+2 in integer division, so 23 costs 4 and 5
				// costs 2.
				this.owner.screen.drawTextSprites(g, hinfo[0]+(-60)+25, hinfo[1]+(-5)+2, (owner.player.stats[25]/10+2)+"", null, 21, 8);
				
			    
		    }else if(this.phase==1){
			this.game.drawVectorSprite(g,game.smallGlyphs,hinfo[0],hinfo[1],20,9,null);
		    }

// The marker sits 55 px right and 15 px below the selected slot's anchor.
hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,12+targetIndex);
		x=hinfo[0]+55;
		y=hinfo[1]+15;
		// blinking marker on the selected attribute
		if(x!=-1&&y!=-1){
		if(mode==1){
        // bob cycles 1, 2, 3, advancing every two animation ticks, to make the marker bob.
        final int bob=1+(owner.timers[0]/2)%3;
        this.game.drawVectorSprite(g,GameScreen.itemSet,x+bob,y+bob,5,2,null);
        }}

		// description text of the selected attribute, scrolled when longer than two lines
		hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,27);
		x=hinfo[0];
		y=hinfo[1];
        hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,28);
		h=hinfo[1];w=hinfo[0];
		// Clips to the box from anchor 27 (top left) to anchor 28 (bottom right), inset 2 px
		// horizontally and 3 px vertically on each side.
		g.setClip(x+2, y+3, w-x-2*2, h-y-3*2);
		
		if(mode==1){
		// Wrapping runs every frame in mode 1. The width leaves 10 px margins on both sides of the
		// box.
		wrappedLines=GameScreen.wrapText(descriptions[targetIndex], w-x-10*2,false);
		h-=y;
		// Centres a two-row block in the box. A 60 px box with rowHeight 20 moves y down by 12.
		y+=(h-this.game.rowHeight*2)/2+2;
		// Rows past the clip rectangle are drawn but hidden, so normally only two show at once.
		for(int i=0;i<h&&i<wrappedLines.length;i++){
			GameScreen.drawTextColored(wrappedLines[i], x+10, y-scrollY, g, 0x542001, 0x542001, 20);
			y+=this.game.rowHeight;
		}if(wrappedLines.length>2&&phase==0){
			scrollTimer+=3;
			if(scrollTimer>this.game.rowHeight){
				if(scrollTimer<=this.game.rowHeight*4){
					++scrollY;
				}else{
					scrollTimer=0;
				}
			}
			// Past the last two rows the text jumps back to the top. Five lines at rowHeight 20
			// reset once scrollY exceeds 60.
			if(scrollY>(wrappedLines.length-2)*this.game.rowHeight){
				scrollY=scrollTimer=0;
			}
		}
		
		}
		    hinfo=this.game.findPoint(game.smallGlyphs,GameScreen.screenWidth/2,GameScreen.screenHeight/2,cursor,1);
		    // The soft-key x is mirrored from anchor 1 across the screen width.
		    drawSoftKeys(g,GameScreen.screenWidth-hinfo[0],hinfo[1],4);
		// Clears every repaint flag after a full draw, including the bit handleInput sets.
		owner.dirtyFlags=0;
	}
}
