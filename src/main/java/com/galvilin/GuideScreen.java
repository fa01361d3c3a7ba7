/*
 * Draws a guide panel with four buttons placed around the screen centre. It turns touches or key
 * commands into either leaving the menu or travelling to the destination stored in row 1 of the
 * player's rewardTable. Touch handling rebuilds its hit boxes from the same smallGlyphs layout
 * points that draw uses, so both methods must agree on point 1 and points 4 to 7.
 */
package com.galvilin;

import app.graphics.Graphics;

public final class GuideScreen extends BattleMenu {

	public GuideScreen(GameState2 gameState) {
		super(gameState);

		this.game = gameState.screen;
	}



	@Override
	final void draw(Graphics g) {
		// 绘制界面元素
		drawCharacterPanel(g, this.cursor, 0);

		// Layout points 4 to 7 place the four buttons, and handleInput tests touches against 64 by
		// 40 boxes centred on these same points.
		for (int i = 0; i < 4; i++) {
			short[] o = game.findPoint(game.smallGlyphs,
					GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
					this.cursor, 4 + i);
			game.drawVectorSprite(g, game.smallGlyphs, o[0], o[1], 25, 0, null);
		}
		// 绘制选项文字
		short[] o = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 1);
		drawSoftKeys(g, GameScreen.screenWidth - o[0], o[1], 4);


		// Clearing every dirty flag here stops further redraws until handleInput sets bit 0 again.
		owner.dirtyFlags = 0x00;
	}

	final void handleInput(int cmd, int pos) {
		// 需要处理按键

		game.clearTouch();
		game.clearHitZones();
		if (pos != 0) {
			owner.screen.playSfx(53);// 点击按钮
			// 高16位为x，低16位为y
			int pos_x = pos >> 16;
			int pos_y = pos & 0xFFFF;
			game.clearTouch();
			// 下角返回
			game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, this.cursor, 0);
			short o[]= game.findPoint(game.smallGlyphs,
					GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
					this.cursor, 1);

			// Zone 1 is registered with -7, the value the switch below treats as leaving; its
			// rectangle starts 140 left of and 70 above point 1.
			game.setHitZone(1, o[0] - 140, o[1] - 70, 140, 70, -7);

			// 方向键
			cmd = game.hitTestOption(pos_x, pos_y);
			boolean isLogicBtn = false;
			// The button boxes are checked only when no zone matched. A touch inside any of them
			// becomes 48, the travel command, and skips the zones for points 2 and 3.
			if (cmd == 0) {
				int temp[] = new int[4];
				for (int i = 0; i < 4; i++) {
					o=game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 4+i);

					temp[0]= o[0] - 32;
					temp[1]= o[1] - 20;
					temp[2]= o[0] + 32;
					temp[3]= o[1] + 20;
					if(GameScreen.pointInRect(temp,pos_x,pos_y)) {
						cmd=48;
						isLogicBtn=true;						
					}
				}				
			}
			if (!isLogicBtn) {
				o=game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, this.cursor, 2);
				// Zones 2 and 3 are 40 by 30 boxes centred on points 2 and 3, carrying 50 and 56,
				// which the switch passes to the default branch.
				game.setHitZone(2, o[0] - 20, o[1] - 15, 40, 30, 50);
				o=game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2, this.cursor, 3);
				game.setHitZone(3, o[0] - 20, o[1] - 15, 40, 30, 56);
				cmd = game.hitTestOption(pos_x, pos_y);
			}
		}
		switch (cmd) {
			case -7:
				exitMenu();
				break;
			case 48:
				exitMenu();
				owner.travel(
						(int) owner.player.rewardTable[1][0],
						(int) owner.player.rewardTable[1][1],
						(int) owner.player.rewardTable[1][2],
						(int) owner.player.rewardTable[1][3]);
				// 继续执行 default
			default:
				// Every command ends here, including travel after its fall-through, so the next
				// draw uses cursor 8 and bit 0 of dirtyFlags requests that redraw.
				cursor = 8;
				owner.dirtyFlags |= 1;
				break;
		}

	}
}
