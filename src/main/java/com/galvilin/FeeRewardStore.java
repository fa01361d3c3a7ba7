/*
 * Persists the shop's fee total, reward-complete flag and reward milestone, which are held as
 * static fields of ShopScreen, in the "data" preferences file, and dispatches purchase actions by
 * index. performAction runs one action, then, while autoSync is set, reloads the stored values,
 * adds pendingFees to the progress and writes all three back.
 */
package com.galvilin;

import android.content.SharedPreferences;

import com.obvator.thor5.GameActivity;

public final class FeeRewardStore {
	public static String[] slotNames = new String[9];
	public static String[] slotTitles = new String[8];
	public static String[] slotIcons = new String[8];
	public static String[] slotHints = new String[8];
	public static String[] slotDescriptions = new String[9];
	
	/**
	 * Amount added to the stored fee total after each action; nothing in this class resets it.
	 */
	public static int pendingFees = 0;
	/**
	 * When false, performAction runs the action but neither reads nor writes the stored values.
	 */
	static boolean autoSync = true;

	/**
	 * Writes under the same keys that load reads; commit writes synchronously before returning.
	 */
	public static void save() {
		SharedPreferences.Editor editor = GameActivity.getInstance().getSharedPreferences("data", 0).edit();
		editor.putInt("feesHasPaid", ShopScreen.progress);
		editor.putBoolean("isRewardFullComplete", ShopScreen.isAllReward);
		editor.putInt("rewardsMileStone", ShopScreen.rewardLevel);
		editor.commit();
	}

	// Applies the purchase with the given index, then adds the pending fees to the stored total.
	public static void performAction(int i) {
		// An index outside 0 to 9 matches no case, but the sync below still runs.
		switch (i) {
		case 0:
			new ScriptRunner(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState)
					.unlockByKeyA();
			break;

		case 1:
			GameActivity.getInstance().surfaceView.gameThread.game.m_gameState.player.randomizeSpawnPoints();
			break;

		case 2:
			new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState).showGiftPanel();
			break;

		case 3:
			new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState).applyBonusPack();
			break;

		case 4:
			new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState).applyCoinPack();
			break;

		case 5:
			new ScriptRunner(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState)
					.unlockByKeyB();
			break;

		case 6:
			new ScriptRunner(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState)
					.unlockByKeyC();
			break;

		case 7:
			new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState).activateDiscountCard();
			break;

		case 8:
			new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState).addWeaponItems();
			break;

		case 9:
			new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.game.m_gameState).addSpecialItems();
			break;

		}

		// load replaces the in-memory values with the stored ones before adding, so with 5 stored
		// and pendingFees 3 the saved total becomes 8.
		if (autoSync) {
			load();
			ShopScreen.progress = ShopScreen.progress + FeeRewardStore.pendingFees;
			save();
		}
	}

	public static void load() {
		SharedPreferences sharedPreferences = GameActivity.getInstance()
				.getSharedPreferences("data", 0);
		// Missing keys fall back to 0, false and 0.
		ShopScreen.progress = sharedPreferences.getInt("feesHasPaid", 0);
		ShopScreen.isAllReward = sharedPreferences.getBoolean("isRewardFullComplete", false);
		ShopScreen.rewardLevel = sharedPreferences.getInt("rewardsMileStone", 0);
	}
}
