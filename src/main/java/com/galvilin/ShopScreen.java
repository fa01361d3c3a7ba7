/*
 * Shows a shop of six offers plus a tiered recharge reward, and routes touches and key commands to
 * purchase requests, cursor moves or reward claims. The reward state is held in static fields:
 * progress is compared with the current tier's target in feeRewardTarget[rewardLevel][0], and a
 * claim adds that tier's column 1 amount to the player's bonusRate. FeeRewardStore.load runs in
 * the constructor and FeeRewardStore.save runs after each claim. draw and isGoalReached depend on
 * initPromoTexts having filled the tables first. The apply, activate and add methods grant a
 * bought pack and then call advanceChapter.
 */
package com.galvilin;

import app.graphics.Graphics;
import com.obvator.thor5.GameActivity;

public final class ShopScreen extends BattleMenu {
	protected SaveMenu dialog;
	public static int pageIndex = 0;
	/**
	 * Rows are indexed by offer, and initPromoTexts fills only column 0 of each row.
	 */
	static String[][] promoTexts = new String[8][5];
	/**
	 * Only the first six of the eight slots are filled, and draw reads exactly those six.
	 */
	static String[] rewardName = new String[8];
	static String[] rewardInfo = new String[8];
	// 充值进度全局变量
	public static int progress = 0;
	/**
	 * Index of the current tier, from 0 to 5. The claim handler holds it at 5 and sets isAllReward
	 * instead of letting it run past the table.
	 */
	public static int rewardLevel = 0;
	public static boolean isAllReward = false;
	/**
	 * Six tiers. Column 0 is the recharge target and column 1 is the amount added on claim, both
	 * stored as strings and parsed each time they are used.
	 */
	static String[][] feeRewardTarget = new String[6][2];
	/**
	 * Layout point indices in smallGlyphs. draw and handleInput both use buttonIndex, so the drawn
	 * claim button and its touch box line up.
	 */
	private final int titleIndex = 36;
	private final int buttonIndex = 37;
	public ShopScreen(GameState2 gameState) {
		super(gameState);
		this.game = gameState.screen;
		// The visible row count params[1] is the usable height divided by the 50-pixel row height
		// in params[2], capped at count. A distance of 308 gives 300 / 50 = 6, which is trimmed to
		// 5.
		int i = (layoutDistanceY(9, 2, 9, 3) - 8);
		count = 5;
		params[2] = 50;
		params[1]= (byte)(i / params[2]);
		if(params[1]>count) {
			params[1]= (byte)count;
		}
		// Loads the saved recharge state before the first draw reads it.
		FeeRewardStore.load();
	}

	public static void initPromoTexts() {
		ShopScreen.promoTexts[3][0] = "立即激活双倍经验,加速您的人物成长，";
		ShopScreen.promoTexts[4][0] = "获得兑换3万金币，首次点播赠送双倍金钱功能（怪物掉落），让你获取金钱更轻松，";
		ShopScreen.promoTexts[7][0] = "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石，";
		ShopScreen.promoTexts[2][0] = "立即获得100钻石币，轻松强化合成修炼，神装人物等你来，";
		ShopScreen.promoTexts[0][0] = "美女公主已经出现，更多惊险的挑战即将到来，立即开启游戏所有关卡！！";
		ShopScreen.promoTexts[6][0] = "立即获得开锁技能，开启所有高级宝箱锁，";
		ShopScreen.promoTexts[1][0] = "角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱，";
		ShopScreen.promoTexts[5][0] = "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿，";

		ShopScreen.rewardName[0] = "经验礼包";
		ShopScreen.rewardName[1] = "金币礼包";
		ShopScreen.rewardName[2] = "惊喜打折";
		ShopScreen.rewardName[3] = "钻石礼包";
		ShopScreen.rewardName[4] = "传说武器";
		ShopScreen.rewardName[5] = "传说防具";

		ShopScreen.rewardInfo[0] = "等级连升5级";
		ShopScreen.rewardInfo[1] = "获得3万金钱";
		ShopScreen.rewardInfo[2] = "半价购买道具";
		ShopScreen.rewardInfo[3] = "兑换100钻石";
		ShopScreen.rewardInfo[4] = "获得传说武器";
		ShopScreen.rewardInfo[5] = "获得传说防具";

		ShopScreen.feeRewardTarget[0][0] = "2";
		ShopScreen.feeRewardTarget[1][0] = "4";
		ShopScreen.feeRewardTarget[2][0] = "8";
		ShopScreen.feeRewardTarget[3][0] = "16";
		ShopScreen.feeRewardTarget[4][0] = "30";
		ShopScreen.feeRewardTarget[5][0] = "100";
		// 注意-钻石币
		ShopScreen.feeRewardTarget[0][1] = "50";
		ShopScreen.feeRewardTarget[1][1] = "100";
		ShopScreen.feeRewardTarget[2][1] = "200";
		ShopScreen.feeRewardTarget[3][1] = "400";
		ShopScreen.feeRewardTarget[4][1] = "800";
		ShopScreen.feeRewardTarget[5][1] = "3000";
	}
	private static boolean isGoalReached() {
		// Integer.parseInt needs the target filled by initPromoTexts; an unset entry throws
		// NumberFormatException.
		return progress >= Integer.parseInt(ShopScreen.feeRewardTarget[rewardLevel][0]);
	}
	@Override
	final void draw(Graphics g) {
		// 绘制界面元素
		drawCharacterPanel(g, this.cursor, 0);
		g.setColor(0x00ffffff);
		// 文字描述
		for (int i = 0; i < 6; i++) {
			// Points 28 to 33 position the six offer labels, with the name on one line and its
			// info one line height below.
			short o[] = game.findPoint(game.smallGlyphs,GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,this.cursor, 28 + i);
			g.drawString(ShopScreen.rewardName[i], o[0] + 10, o[1],0);
			g.drawString(ShopScreen.rewardInfo[i], o[0] + 10, o[1] + GameScreen.font.getLineHeight(), 0);
		}
		if (!ShopScreen.isAllReward) {
			// 图标
			short os[] = game.findPoint(game.smallGlyphs,GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,this.cursor, titleIndex);
			game.drawVectorSprite(g, game.smallGlyphs, os[0], os[1], 28, 1, null);
			// The three text lines start half a line height above the icon point and advance by
			// one line height each.
			int fontHeight = GameScreen.font.getLineHeight() / 2;
			int targetY=os[1] - fontHeight;
			g.drawString(ShopScreen.feeRewardTarget[ShopScreen.rewardLevel][1]+ "钻石", os[0] + 80, targetY, 0);
			targetY+=GameScreen.font.getLineHeight();
			g.drawString("充值目标 " + ShopScreen.feeRewardTarget[ShopScreen.rewardLevel][0] + "元",os[0] + 80, targetY, 0);
			targetY+=GameScreen.font.getLineHeight();
			g.drawString("进度 " + ShopScreen.progress + "/" + ShopScreen.feeRewardTarget[ShopScreen.rewardLevel][0],os[0] + 80, targetY, 0);
			
			// 领取
			short too[]= game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2,GameScreen.screenHeight / 2, this.cursor, buttonIndex);
			// The claim button uses one sprite until the goal is reached and another after that.
			// handleInput accepts a touch on it only in the reached state.
			if (!isGoalReached()) {
				game.drawVectorSprite(g, game.smallGlyphs, too[0], too[1], 28, 2, null);
			} else {
				game.drawVectorSprite(g, game.smallGlyphs, too[0], too[1], 25, 9, null);
			}
		} else {
			short t[] = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 36);
			// Centres the message on x = screenWidth / 4 by subtracting half its measured width.
			g.drawString("您已领取所有的充值奖励!",GameScreen.screenWidth / 4- GameScreen.font.measureText("您已领取所有的充值奖励!") / 2,t[1], 0);
		}

		// 绘制选项文字
		short o[]= game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2,GameScreen.screenHeight / 2, this.cursor, 1);
		drawSoftKeys(g, GameScreen.screenWidth - o[0], o[1], 4);

		// Clearing all flags stops redraws until handleInput sets bit 0 again.
		owner.dirtyFlags = 0x00;
	}

	public final void showGiftPanel() {
		owner.player.bonusRate += 100;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		// The SaveMenu is built only to call saveHeader and is released right away, so dialog
		// holds nothing afterwards.
		dialog = new SaveMenu(owner);
		dialog.saveHeader();
		dialog = null;
		game.advanceChapter();
	}

	public final void applyBonusPack() {
		GameActivity.isPayForLevel=true;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		// expProgress is read again on each pass, so each addExp call adds the gap as it stands
		// after the previous call.
		for (int i = 0; i < 5; i++) {
			owner.player.addExp(owner.player.expProgress[1]- owner.player.expProgress[0], true);
		}
		game.advanceChapter();
	}

	final void handleInput(int cmd, int pos) {

		// 需要处理按键
		game.clearTouch();
		game.clearHitZones();
		if (pos != 0) {
			// 高16位为x，低16位为y
			int pos_x = pos >> 16;
			int pos_y = pos & 0xFFFF;
			game.clearTouch();

			// 下角返回
			game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 0);
			short o[]= game.findPoint(game.smallGlyphs,GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,this.cursor, 1);
			game.setHitZone(1, o[0] - 140, o[1] - 70, 140, 70, -7);

			// 方向键
			cmd = game.hitTestOption(pos_x, pos_y);
			// Offer boxes are 140 by 60 around points 22 to 27, with their edges excluded. A hit
			// selects that offer and sets cmd to 53, so the confirm branch opens its purchase at
			// once.
			for (int i = 0; i < 6; i++) {
				o = game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, 22 + i);
				int rect[] = { o[0] - 70, o[1] - 30, o[0] + 70, o[1] + 30 };
				if (rect[0] < pos_x && pos_x < rect[2] && rect[1] < pos_y&& pos_y < rect[3]) {
					cmd = 53;// 虚拟确定
					this.targetIndex = (short) (i);
				}
			}
			o= game.findPoint(game.smallGlyphs, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.cursor, buttonIndex);
			// The 80 by 40 claim box counts only while the current goal is met and tiers remain. A
			// hit there overrides any earlier result with 48.
			if (isGoalReached() && !ShopScreen.isAllReward) {
				int rect[] = { o[0] - 40, o[1] - 20, o[0] + 40, o[1] + 20 };
				if (rect[0] < pos_x && pos_x < rect[2] && rect[1] < pos_y&& pos_y < rect[3]) {
					cmd = 48;
				}
			}
		}
		switch (cmd) {
		case -7:
			exitMenu();
			return;
		case 53:
		case -6:
		case -5: {
			// targetIndex comes from a touch or from cursor moves, and each offer passes its own
			// purchase code to openPurchase.
			switch (targetIndex) {
				case 0: {
					// 一键升级
					short levels[] = owner.player.stats;
					// stats[25] is compared with 99. Below 99 a purchase opens, at exactly 99 a
					// notice shows, and above 99 nothing happens.
					if (levels[25] < 99) {
						owner.openPurchase(0x03, -1);
					} else {
						levels = owner.player.stats;
						if (levels[25] == 99) {
							// 等级满级
							Dialog2.getInstance(owner).showNotice("等级已经最高",null, 2);
						}
					}
				}
				break;
				case 1: {
					// 购买金钱
					if (owner.player.gold >= 99999999) {
						// 钱够了不用买
						Dialog2.getInstance(owner).showNotice("您的金币已经过多，无法购买。",
								null, 2);
					} else {
						owner.openPurchase(0x04, -1);
					}
				}
				break;
				case 2: {
					// 购买打折卡
					if (game.bufB[0] == 1) {
						Dialog2.getInstance(owner).showNotice("已经购买打折卡", null,
								2);
					} else {
						owner.openPurchase(0x07, -1);
					}
				}
				break;
				case 3: {
					// 购买钻石
					owner.openPurchase(0x02, -1);
				}
				break;
				case 4: {
					// 传说武器
					owner.openPurchase(0x08, -1);
				}
				break;
				case 5: {
					// 传说防具
					owner.openPurchase(0x09, 0x01);
				}
				break;
				default:
					break;
			}
			// The input reset runs after any offer branch, including the default branch for an
			// index outside 0 to 5.
			game.resetInput();
		}
		break;
		case 50:
		case -1:
			// All four direction pairs move the same cursor over the 6 items.
			// Which direction moves it comes from cmd itself.
			this.targetIndex = (byte) GameScreen.moveCursor(this.targetIndex, 6,cmd, 6);
			game.resetInput();
			break;
		case 56:
		case -2:
			this.targetIndex = (byte) GameScreen.moveCursor(this.targetIndex, 6,cmd, 6);
			game.resetInput();
			break;
		case 52:
		case -3:
			this.targetIndex = (byte) GameScreen.moveCursor(this.targetIndex, 6,cmd, 6);
			game.resetInput();
			break;
		case 54:
		case -4:
			this.targetIndex = (byte) GameScreen.moveCursor(this.targetIndex, 6,cmd, 6);
			game.resetInput();
			break;
		case 48:
			// 领取充值奖励: a key claims on the same terms as the touch path.
			if (!isGoalReached() || ShopScreen.isAllReward) {
				break;
			}
			// Claiming tier 0 adds 50 to bonusRate and moves rewardLevel to 1. Claiming tier 5
			// adds 3000 and pushes rewardLevel to 6, which is set back to 5 with isAllReward on,
			// so the guard rejects every later claim.
			game.m_gameState.player.bonusRate += Integer.parseInt(ShopScreen.feeRewardTarget[rewardLevel][1]);
			ShopScreen.rewardLevel++;
			if (ShopScreen.rewardLevel > 5) {
				ShopScreen.rewardLevel = 5;
				isAllReward = true;
			}
			// Saving comes after the tier update, so the values written already reflect the claim.
			dialog = new SaveMenu(owner);
			dialog.saveHeader();
			dialog = null;
			FeeRewardStore.save();
			break;
		default:
			break;
		}
		// Every path except -7 ends here, and the next draw uses cursor 9.
		cursor = 0x09;
		owner.dirtyFlags |= 1;

	}
	public final void applyCoinPack() {
		GameActivity.isPayForGold = true;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		owner.player.gold += 30000;
		owner.unlockSkill(5);
		owner.unlockSkill(6);
		owner.unlockSkill(7);
		owner.unlockSkill(8);
		owner.unlockSkill(9);
		// The clamp follows the addition, so 99990000 plus 30000 ends at 99999999.
		if (owner.player.gold > 99999999) {
			owner.player.gold = 99999999;
		}
		game.advanceChapter();
	}
	public final void activateDiscountCard() {
		GameActivity.isPayForHalfPrice=true;
		GameActivity.savePayFlags();
		GameActivity.loadPayFlags();
		// The discount branch of handleInput checks this slot to refuse a second purchase.
		game.bufB[0] = 1;
		dialog = new SaveMenu(owner);
		dialog.saveHeader();
		dialog = null;
		game.advanceChapter();
	}
	public final void addSpecialItems() {
		
		int i;		
		for ( i = 0; i < 3; i++) {
			// When giveReward returns false, a five-entry record is queued in itemHandler.effects
			// instead: the item id, the pixel x and y of the player's tile shifted by
			// effectTable[0], then 0 and 1.
			if (!owner.player.giveReward(96 + i, 0, 1,true)) {
				final short[] item = new short[5];
				final short[] screenPos=new short[2];
				
				int itemX = (short)owner.player.state[0]+ owner.itemHandler.effectTable[0][0];
				int itemY = (short)owner.player.state[1]+ owner.itemHandler.effectTable[0][1];
				item[0] = (short) (96 + i);
				item[3] = 0;
				item[4] = 1;
				owner.tileToPixel(itemX, itemY, screenPos);
				item[1] = screenPos[0];
				item[2] = screenPos[1];
				owner.itemHandler.effects.addElement(item);
			}
		}
		game.advanceChapter();
	}
	public final void addWeaponItems() {
		int itemIdOffset = 0;
		// The region picks a base id of 359, 351 or 355, and four consecutive ids follow. Region 1
		// therefore gives ids 351 to 354, and any other region uses base 0.
		switch (owner.region) {
			case 0:
				itemIdOffset = 359;
				break;
			case 1:
				itemIdOffset = 351;
				break;
			case 2:
				itemIdOffset = 355;
				break;
			default:
				break;
		}
		for (int i = 0; i < 4; i++) {	
			// A reward that giveReward accepts is skipped. Only refused ones get the same queued
			// record as in addSpecialItems.
			if (owner.player.giveReward(i + itemIdOffset, 0, 1,true)) {
					continue;
			}
			final short[] item = new short[5];
			final short[] screenPos=new short[2];
			int itemX = (short)owner.player.state[0]+ owner.itemHandler.effectTable[0][0];
			int itemY = (short)owner.player.state[1]+ owner.itemHandler.effectTable[0][1];
			item[0] = (short) (i + itemIdOffset);
			item[3] = 0;
			item[4] = 1;
			
			owner.tileToPixel(itemX, itemY, screenPos);
			item[1] = screenPos[0];
			item[2] = screenPos[1];
			owner.itemHandler.effects.addElement(item);
		}
		game.advanceChapter();
	}
}
