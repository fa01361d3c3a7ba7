/*
 * Runs one particle of a screen effect, with the effect chosen by the kind argument; callers must
 * pass the same kind to the constructor, update and draw. Kinds 1 to 3 fall down the screen while
 * sliding sideways. Kind 4 drifts left across the map as a tile sprite, kind 5 only draws a tile
 * at the right screen edge, and kind 6 streaks left as a long horizontal line. When a particle
 * leaves its area, update respawns it with fresh random values instead of removing it. All
 * randomness comes from the one shared static Random.
 */
package com.galvilin;

import app.graphics.Graphics;
import java.util.Random;

public final class Sprite {
    public static Random random;
    /**
     * For kinds 1 to 3 this decides whether offsetX creeps right by 1 or slides left by 8 on each
     * movement step.
     */
    private boolean active;
    /**
     * Number of update calls between movement steps; it is 2 for kinds 1 to 3 and 6, so those
     * kinds move on every second call.
     */
    private int frameInterval;
    private int frameCounter;
    int areaWidth;
    int areaHeight;
    /**
     * originX and originY shift the drawing position of kinds 1 to 3 only.
     */
    int originX;
    int originY;
    int anchorX;
    int anchorY;
    private int posX;
    private int posY;
    /**
     * Pixels moved per step; with size 16 the value falls in 8..16.
     */
    private int speed;
    private int rangeX;
    private int offsetX;
    public int size;
    protected GameState2 host;

    static {
        Sprite.random = new Random();
    }

    public Sprite(final GameState2 host, final int kind) {
        this.active = true;
        this.frameInterval = 0;
        this.frameCounter = 0;
        this.areaWidth = GameScreen.screenWidth;
        this.areaHeight = GameScreen.screenHeight;
        this.originX = 0;
        this.originY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.host = host;
        switch (kind) {
            case 1:
            case 2:
            case 3: {
                this.frameInterval = 2;
                this.size = 16;
                // posX spans twice the area width because offsetX later drags particles to the
                // left.
                this.posX = randomRange(this.areaWidth * 2);
                this.speed = randomRange(this.size / 2) + this.size / 2;
                this.rangeX = randomRange(this.size) + this.size + 10;
                this.offsetX = randomRange(this.size) + this.size + 10;
                // The start height is areaHeight minus up to 1.5 areaHeight; areaHeight 320 gives
                // -160 to 320, so some particles begin above the screen.
                this.posY = -randomRange(this.areaHeight + this.areaHeight / 2) + this.areaHeight;
                this.active = false;
                break;
            }
            case 4: {
                // Kind 4 starts anywhere inside a fixed 480 by 480 square.
                this.posX = randomRange(480);
                this.posY = randomRange(480);
                break;
            }
            case 6: {
                this.frameInterval = 2;
                this.size = 16;
                this.posX = randomRange(this.areaWidth);
                this.speed = randomRange(this.size / 2) + this.size / 2;
                this.rangeX = randomRange(this.size) + this.size + 10;
                this.offsetX = randomRange(this.size) + this.size + 10;
                this.posY = randomRange(this.areaHeight);
                break;
            }
        }
    }

    /**
     * Returns a value in 0..bound inclusive. The remainder of nextInt() lies in -bound..bound and
     * abs folds it, so for bound 2 the values 1 and 2 each come from two remainders and 0 from
     * only one. A bound of 0 always yields 0.
     */
    private static int randomRange(final int bound) {
        return Math.abs(Sprite.random.nextInt() % (bound + 1));
    }

    public final void update(final int kind) {
        switch (kind) {
            case 1:
            case 2:
            case 3: {
                ++this.frameCounter;
                if (this.frameCounter == this.frameInterval) {
                    this.frameCounter = 0;
                    this.posY += this.speed;
                    // Once a particle passes areaHeight - 3 it respawns up to half a screen above
                    // the top, with a new speed and new offsets.
                    if (this.posY > this.areaHeight - 3) {
                        this.posX = randomRange(this.areaWidth * 2);
                        this.posY = -randomRange(this.areaHeight / 2);
                        this.speed = randomRange(this.size / 2) + this.size / 2;
                        this.rangeX = randomRange(this.size) + this.size + 10;
                        this.offsetX = randomRange(this.size) + this.size + 10;
                        if (randomRange(1) == 0) {
                            this.active = false;
                        }
                        else {
                            this.active = true;
                        }
                        this.active = false;
                    }
                    if (this.active) {
                        ++this.offsetX;
                        break;
                    }
                    // Inactive particles slide 8 pixels left per step, and active ones move 1
                    // pixel right.
                    this.offsetX -= 8;
                    break;
                }
                break;
            }
            case 4: {
                --this.posX;
                // Kind 4 moves 1 pixel per call. Past -195 it respawns just beyond the right map
                // edge, at host.view[10] * tileSize[0] plus up to 100, and at a random height
                // within host.view[11] * tileSize[1].
                if (this.posX < -195) {
                    this.posX = this.host.view[10] * this.host.tileSize[0] + randomRange(100);
                    this.posY = randomRange(this.host.view[11] * this.host.tileSize[1]);
                    break;
                }
                break;
            }
            case 6: {
                ++this.frameCounter;
                if (this.frameCounter == this.frameInterval) {
                    this.frameCounter = 0;
                    // Kind 6 moves speed * 20 pixels per step, which is 160 to 320 with size 16,
                    // and reenters between one and two area widths to the right.
                    this.posX -= this.speed * 20;
                    if (this.posX < -250) {
                        this.posX = randomRange(this.areaWidth) + this.areaWidth;
                        this.posY = randomRange(this.areaHeight);
                        this.speed = randomRange(this.size / 2) + this.size / 2;
                        this.rangeX = randomRange(this.size) + this.size + 10;
                        this.offsetX = randomRange(this.size) + this.size + 10;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    public final void draw(final Graphics graphics, final int kind) {
        // The clip is set to the effect area on every call and stays set for whatever the caller
        // draws next.
        graphics.setClip(0, 0, this.areaWidth, this.areaHeight);
        switch (kind) {
            case 1: {
                graphics.setColor(16777215);
                // Only particles with speed above size / 2 draw as 2x2 dots; speed exactly 8 draws
                // a single pixel.
                if (this.speed > this.size / 2) {
                    graphics.fillRect(this.originX + this.posX + this.offsetX, this.originY + this.posY, 2, 2);
                    break;
                }
                graphics.fillRect(this.originX + this.posX + this.offsetX, this.originY + this.posY, 1, 1);
                break;
            }
            case 2: {
                graphics.setColor(12171701);
                // Both line kinds draw an 8-pixel slant going down and 4 pixels to the left; they
                // differ only in color.
                graphics.drawLine(this.originX + this.posX + this.offsetX, this.originY + this.posY, this.originX + this.posX + this.offsetX - 4, this.originY + this.posY + 8);
                break;
            }
            case 3: {
                graphics.setColor(8096108);
                graphics.drawLine(this.originX + this.posX + this.offsetX, this.originY + this.posY, this.originX + this.posX + this.offsetX - 4, this.originY + this.posY + 8);
                break;
            }
            case 4: {
                // falls back to the first entry when no tile of this type exists
                int tileIndex = 0;
                for (int i = 0; i < this.host.effectIds[1].length; ++i) {
                    final short tileId = this.host.effectIds[1][i];
                    // Takes the 6-bit field in bits 4 to 9 of the tile's mapIds entry and compares
                    // it with 0x1F here and with 0x20 in kind 5.
                    if ((this.host.screen.mapIds[tileId] >> 4 & 0x3F) == 0x1F) {
                        tileIndex = i;
                        break;
                    }
                }
                // The position is shifted by host.view[6] and host.view[7], and the animation
                // frame follows host.timers[0].
                this.host.screen.drawSpriteAt(graphics, this.host.screen.mapTiles[this.host.effectIds[1][tileIndex]][0], this.posX + this.host.view[6], this.posY + this.host.view[7], this.host.timers[0], -1, this.host.drawOptions);
                break;
            }
            case 5: {
                int tileIndex = 0;
                for (int j = 0; j < this.host.effectIds[1].length; ++j) {
                    final short tileId = this.host.effectIds[1][j];
                    if ((this.host.screen.mapIds[tileId] >> 4 & 0x3F) == 0x20) {
                        tileIndex = j;
                        break;
                    }
                }
                // Kind 5 ignores posX and posY and draws at the screen's top-right corner.
                this.host.screen.drawSpriteAt(graphics, this.host.screen.mapTiles[this.host.effectIds[1][tileIndex]][0], GameScreen.screenWidth, 0, this.host.timers[0], -1, this.host.drawOptions);
                break;
            }
            case 6: {
                graphics.setColor(16777215);
                // Kind 6 ignores originX and originY.
                graphics.drawLine(this.posX + this.offsetX, this.posY, this.posX + this.offsetX + 200, this.posY);
                break;
            }
        }
    }
}
