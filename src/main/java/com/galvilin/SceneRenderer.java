/*
 * Draws a tile-map scene layer by layer and applies screen effects on top of it, reading and
 * writing fields of the game state passed to the constructor. drawLayers walks the whole map once
 * per layer type, from 8 down to 1, and in each pass draws only the tiles whose type bits match
 * that layer. Two passes are shifted for parallax, and units, spell effects and damage are merged
 * into the layer 3 and layer 1 passes in map order. followUnit moves the game camera toward a
 * unit. applyShake, drawFlash, drawOverlay and updateFade read the effect fields that reset
 * clears, and createEffects builds the particles that drawOverlay draws.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class SceneRenderer {

	// camera translation
	int offsetX;
	/**
	 * drawLayers subtracts both offsets from the starting position of every pass, so raising them
	 * shifts the drawn map left and up.
	 */
	int offsetY;
	
	// shake effect
    protected short shakeTime;
    /**
     * Bit 1 keeps shakeX and bit 2 keeps shakeY from being re-rolled in applyShake; the flags are
     * cleared once a call finds shakeTime at zero.
     */
    protected byte shakeFlags;
    /**
     * These are the pixel offsets of the current shake frame, which applyShake passes to
     * g.translate.
     */
    protected byte shakeY;
    protected byte shakeX;
    
    // flash and fade
    protected byte flashTimer;
    /**
     * Either flag makes drawOverlay black out the screen. hidden also suppresses every tile layer
     * in drawLayers and adds the particles to the overlay.
     */
    protected boolean visible;
    protected boolean hidden;
    protected boolean fadingIn;
    /**
     * fadeLevel only changes in steps of 4 in updateFade and is zeroed by reset, so it stays a
     * multiple of 4 and tops out at exactly 40.
     */
    protected short fadeLevel;
    
    // screen dimensions
    short drawX = 0;
	/**
	 * The constructor overwrites both values, with the screen width and with the game's
	 * viewport[3]. They bound the flash and overlay fills.
	 */
	short drawY = 0;
	
	// tile type constants
    int tileType1 = 1;
    /**
     * drawLayers compares each value with six bits of a tile's map id to pick the pass that draws
     * that tile.
     */
    int tileType2 = 2;
    int tileType3 = 3;
    int tileType4 = 4;
    int tileType5 = 5;
    int tileType6 = 6;
    int tileType7 = 7;
    int tileType8 = 8;
    
    // flags
    protected boolean dirty = false;
    protected boolean flagged = false;
    
    // reference back to the main game state
    private GameState2 game;

    /**
     * Constructs a SceneRenderer for the given game state.
     */
    public SceneRenderer(GameState2 game) {
    	this.game = game;
    	drawX = GameScreen.screenWidth;
        drawY = this.game.viewport[3];
    }

    /**
     * Resets all rendering effects and flags to their default state.
     */
    public final void reset() {
        // offsetX, offsetY and flagged are left unchanged, so the camera offsets survive a reset.
        this.flashTimer = 0;
        this.visible = false;
        this.hidden = false;
        this.dirty = false;
        this.shakeTime = 0;
        this.shakeFlags = 0;
        this.shakeY = 0;
        this.shakeX = 0;
        this.fadingIn = false;
        this.fadeLevel = 0;
    }

    /**
     * Draws all layers of the map scene in the correct rendering order,
     * from bottom-most tiles to topmost tiles and sprites.
     */
    public final void drawLayers(Graphics g) {
        // Nothing is drawn until the game has a tile map.
        if (game.tileMap != null) {
            if (game.view[4] + 10 > game.tileMap[0].length) {
                int[][] tiles = game.tileMap;
            }
            if (game.view[5] + 12 > game.tileMap.length) {
                int[][] tiles = game.tileMap;
            }
            // The map is taken as rectangular: the length of row 0 serves as the column count for
            // every row.
            int columns = game.tileMap[0].length;
            int rows = game.tileMap.length;
            game.tileToPixel(columns - 1, 0, game.view);

            int rowX;
            int rowY;

            // layer 8 is drawn without the horizontal scroll offset
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            for (int row = 0; row < game.tileMap.length; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = game.tileMap[0].length - 1; col >= 0; col--) {
                    // The map cell is shifted right by tileMetrics[2] and masked with
                    // tileMasks[1]. A result of 0 means an empty cell; otherwise the value minus
                    // one indexes effectIds[0].
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden) {
                        short tileId = game.effectIds[0][tile - 1];
                        // The shift by 4 and the mask 0x3f give the layer type. For example, a map
                        // id of 0x85 yields 8, so that tile is drawn in this pass only.
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType8) {
                            // Subtracting (view[6] - offsetX) cancels that term from rowX. For
                            // example, with view[0] 10, view[6] 40 and offsetX 4, rowX is 46 and
                            // the tile is drawn at x 10 whatever view[6] is.
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    tileX - (game.view[6] - this.offsetX), tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 7 scrolls at a fifth of the map offset
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            for (int row = 0; row < game.tileMap.length; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = game.tileMap[0].length - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType7) {
                            int baseX = tileX - (game.view[6] - this.offsetX);
                            // Example: with view[6] at 1500 and a screen width of 240, parallax is
                            // 300, and 300 % 240 adds 60 to the fixed position, wrapping once per
                            // screen width.
                            int parallax = game.view[6] / 5;
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    parallax % GameScreen.screenWidth + baseX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 6 scrolls at half of the map offset
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            for (int row = 0; row < game.tileMap.length; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = game.tileMap[0].length - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType6) {
                            int baseX = tileX - (game.view[6] - this.offsetX);
                            // Example: with view[6] at 600 and a screen width of 240, parallax is
                            // 300 and 60 is added. Dividing by 2 rather than 5 makes this layer
                            // shift farther than layer 7 for the same view[6].
                            int parallax = game.view[6] / 2;
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    parallax % GameScreen.screenWidth + baseX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 5
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            for (int row = 0; row < rows; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = columns - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType5) {
                            // Layers 5 to 1 are drawn at the fully scrolled tileX and tileY.
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    tileX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 4
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            for (int row = 0; row < rows; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = columns - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    // From layer 4 down, tiles are also skipped while game.screen.savedBufC is
                    // non-zero; layers 8 to 5 ignore that value.
                    if (tile > 0 && !this.hidden && game.screen.savedBufC == 0) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType4) {
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    tileX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 3, with units and spell effects drawn in tile order
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            // Both indices carry over from cell to cell, so drawList and pending are each walked
            // once during this pass. An item is drawn only once the scan reaches its cell, so the
            // items land between the right tiles only if both lists follow the same order as the
            // scan: rows ascending, then columns descending.
            int effectIndex = 0;
            int unitIndex = 0;
            for (int row = 0; row < rows; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = columns - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden && game.screen.savedBufC == 0) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType3) {
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    tileX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    for (; unitIndex < game.drawList.size(); unitIndex++) {
                        BattleUnit unit = (BattleUnit) game.drawList.elementAt(unitIndex);
                        // state[1] is compared with the row and state[0] with the column. The walk
                        // stops at the first unit whose cell is still ahead. For example, at row
                        // 2, column 5, a unit at row 2, column 3 waits, while one at row 2, column
                        // 7 is drawn now.
                        if (unit.state[1] > row || unit.state[1] == row && unit.state[0] < col) {
                            break;
                        }
                        // The player is drawn only while ItemHandler.toggled is false. It gets
                        // BattleUnit.reset() first and an extra overlay; other units get neither.
                        if (unit == game.player) {
                            if (!ItemHandler.toggled) {
                                BattleUnit.reset();
                                unit.draw(g, game.viewport);
                                unit.drawShadow(g, game.viewport);
                                unit.drawEffect(g);
                                unit.drawOverlay(g);
                            }
                        } else {
                            unit.draw(g, game.viewport);
                            unit.drawShadow(g, game.viewport);
                            unit.drawEffect(g);
                        }
                    }
                    for (; effectIndex < game.itemHandler.pending.size(); effectIndex++) {
                        SpellEffect effect = (SpellEffect) game.itemHandler.pending.elementAt(effectIndex);
                        // An effect whose params[3] is -1 ends the walk for this cell. The index
                        // is advanced past it by hand because break skips the loop increment, so
                        // that effect is never drawn and the next cell resumes after it.
                        if (effect.params[3] == -1) {
                            effectIndex++;
                            break;
                        }
                        // params[1] and params[0] are tested the same way as a unit's row and
                        // column above.
                        if (effect.params[1] > row || effect.params[1] == row && effect.params[0] < col) {
                            break;
                        }
                        effect.draw(g, game.viewport);
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 2
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            for (int row = 0; row < rows; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = columns - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden && game.screen.savedBufC == 0) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType2) {
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    tileX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // layer 1, with unit damage drawn in tile order
            rowX = game.view[0] + game.view[6] - this.offsetX;
            rowY = game.view[1] + game.view[7] - this.offsetY;
            // damageIndex starts again at 0, so every unit is walked a second time for its damage,
            // using the same cell test as in layer 3.
            int damageIndex = 0;
            for (int row = 0; row < rows; row++) {
                int tileX = rowX;
                int tileY = rowY;
                for (int col = columns - 1; col >= 0; col--) {
                    int tile = game.tileMasks[1] & (game.tileMap[row][col] >> game.tileMetrics[2]);
                    if (tile > 0 && !this.hidden && game.screen.savedBufC == 0) {
                        short tileId = game.effectIds[0][tile - 1];
                        if ((game.screen.mapIds[tileId] >> 4 & 0x3f) == this.tileType1) {
                            game.screen.drawSpriteAt(g, game.screen.mapTiles[game.effectIds[0][tile - 1]][0],
                                    tileX, tileY, game.timers[0] >> 2, -1, game.viewport);
                        }
                    }
                    for (; damageIndex < game.drawList.size(); damageIndex++) {
                        BattleUnit unit = (BattleUnit) game.drawList.elementAt(damageIndex);
                        if (unit.state[1] > row || unit.state[1] == row && unit.state[0] < col) {
                            break;
                        }
                        // Damage is skipped only for the player, and only while
                        // ItemHandler.toggled is set.
                        if (unit != game.player || !ItemHandler.toggled) {
                            unit.drawDamage(g, game.viewport);
                        }
                    }
                    tileX -= game.tileMetrics[6];
                    tileY += game.tileMetrics[7];
                }
                rowX += game.tileMetrics[9];
                rowY += game.tileMetrics[8];
            }

            // the player is drawn on top in states 11 and 12 (12 only when not flying)
            if (game.player.state[10] == 11 || game.player.state[10] == 12 && !ItemHandler.toggled) {
                MapScene.resetStatics();
                game.player.draw(g, game.viewport);
                game.player.drawOverlay(g);
            }
        }
    }

    /**
     * Moves the camera toward the given unit, at most twice the unit's speed per call.
     */
    public final void followUnit(BattleUnit unit) {
        // These hold the camera position before the move, for the redraw check at the end.
        short oldX = this.game.cameraX;
        short oldY = this.game.cameraY;
        // Doubling and then halving leaves halfStep equal to state[22], and step is twice that.
        int step = unit.state[22] * 2;
        int halfStep = step / 2;
        short targetX = unit.stats[0];
        // Each axis follows the same rule. A gap over 8 moves a full step. A smaller gap below
        // halfStep snaps the camera to the target; otherwise the camera moves halfStep. Example:
        // camera 100, target 105, state[22] 3. The gap of 5 is not over 8 and is not below 3, so
        // the camera moves to 103. On the next call the gap of 2 is below 3, so it snaps to 105.
        if (targetX > this.game.cameraX) {
            if (targetX - this.game.cameraX > 8) {
                this.game.cameraX += step;
            } else if (halfStep > targetX - this.game.cameraX) {
                this.game.cameraX += targetX - this.game.cameraX;
            } else {
                this.game.cameraX += halfStep;
            }
        } else if (targetX < this.game.cameraX) {
            if (targetX - this.game.cameraX < -8) {
                this.game.cameraX -= step;
            } else if (halfStep > this.game.cameraX - targetX) {
                this.game.cameraX -= this.game.cameraX - targetX;
            } else {
                this.game.cameraX -= halfStep;
            }
        }
        short targetY = unit.stats[1];
        if (targetY > this.game.cameraY) {
            if (targetY - this.game.cameraY > 8) {
                this.game.cameraY += step;
            } else if (halfStep > targetY - this.game.cameraY) {
                this.game.cameraY += targetY - this.game.cameraY;
            } else {
                this.game.cameraY += halfStep;
            }
        } else if (targetY < this.game.cameraY) {
            if (targetY - this.game.cameraY < -8) {
                this.game.cameraY -= step;
            } else if (halfStep > this.game.cameraY - targetY) {
                this.game.cameraY -= this.game.cameraY - targetY;
            } else {
                this.game.cameraY -= halfStep;
            }
        }
        // The target differs from the old position exactly when this call moved the camera. Only
        // then is setCamera called and bit value 2 set in dirtyFlags.
        if (targetY != oldY || targetX != oldX) {
            this.game.setCamera(this.game.cameraX, this.game.cameraY, false);
            this.game.dirtyFlags |= 2;
        }
    }

	/**
     * This applies the screen shaking effect when triggered.
     */
    protected final void applyShake(Graphics g) {
        // shakeTime drops by one per call. The call that brings it to zero zeroes both offsets and
        // translates by 0. The next call finds it at zero, clears shakeFlags and skips the
        // translation.
        if(this.shakeTime <= 0) {
           this.shakeFlags = 0;
        } else {
	        if(this.shakeTime > 0) {
	           --this.shakeTime;
	        }
	
	        if((this.shakeFlags & 1) == 0) {
	           // (random(3) - 1) * 3 scales the roll into a pixel offset; for example, a roll of 2
	           // gives 3 and a roll of 0 gives -3.
	           this.shakeX = (byte)((this.game.random(3) - 1) * 3);
	        }
	
	     	if((this.shakeFlags & 2) == 0) {
	        	this.shakeY = (byte)((this.game.random(3) - 1) * 3);
	     	}
	
	        if(this.shakeTime <= 0) {
	           this.shakeY = 0;
	           this.shakeX = 0;
	        }
	
	        // The translation is applied to g and is not undone in this method, so later drawing
	        // with g is shifted by this frame's offsets.
	        g.translate(this.shakeX, this.shakeY);
        }
    }

    /**
     * This function handles the screen flash (white flash) effect when triggered.
     */
    final boolean drawFlash(Graphics g) {

        byte flashDelay = 2;
        boolean drawFlash = true;
        // The fill is drawn only on even, positive timer values: at 4 or 2 the screen fills white,
        // at 3 or 1 it does not. A timer that steps by one therefore flashes on alternate frames.
        // The method returns whether it filled.
        if (this.flashTimer > 0 && this.flashTimer % flashDelay == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.drawX, this.drawY);
            return drawFlash;
        }
        drawFlash = false;
        return drawFlash;
    }

    /**
     * Fills the screen black when visible or hidden is set.
     * 		If hidden is true, draws the particles on top of the overlay.
     **/
    final boolean drawOverlay(Graphics g) {

    	boolean drawOverlay = false;
    	
        if (visible || hidden) {
        	//draw a black background
            g.setColor(0);
            g.fillRect(0, 0, drawX, drawY);
            drawOverlay = true;
            //draw the particles if hidden
            if (hidden && game.particles != null) {
            	int flakeCount = game.particles.length;
            	int numFlakes = 0;
            	while (numFlakes < flakeCount) {
            		game.particles[numFlakes].draw(g, 6);
            		numFlakes++;
            	}
            }
        }

        return drawOverlay;
        
    }

    /**
     * Draws black bars at the top and bottom of the screen. The bars grow while
     * fadingIn is set and shrink away once it is cleared.
     */
    final void updateFade(Graphics g) {
        if (fadingIn) {
            // Example: starting from 0, ten calls with fadingIn set reach 40, and later calls hold
            // it there. After fadingIn is cleared, ten more calls bring it back to 0 and then
            // nothing more is drawn. The top bar spans fadeLevel pixels from y 0, and the bottom
            // bar starts fadeLevel above screenHeight.
            if (fadeLevel < 40) {
                fadeLevel += 4;
            }
            g.setColor(0); //black
            g.fillRect(0, 0, drawX, (int)fadeLevel);
            g.fillRect(0, GameScreen.screenHeight - (int)fadeLevel, drawX, GameScreen.screenHeight);
        } else if (fadeLevel > 0) {
            fadeLevel -= 4;
            g.setColor(0); //black
            g.fillRect(0, 0, drawX, (int)fadeLevel);
            g.fillRect(0, GameScreen.screenHeight - (int)fadeLevel, drawX, GameScreen.screenHeight);
        }
    }

    /**
     * Creates the ten particles drawn by drawOverlay.
     */
	final void createEffects() {
        // Any earlier particle array is replaced. drawOverlay draws these particles only while
        // hidden is set.
        game.particles = new Sprite[10];
        int numFlakes = 0;
        while (numFlakes < game.particles.length) {
            game.particles[numFlakes] = new Sprite(game, 6);
            numFlakes++;
        }
    }

}
