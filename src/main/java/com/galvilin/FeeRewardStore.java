package com.galvilin;

import android.content.SharedPreferences;

import com.obvator.thor5.GameActivity;

public final class FeeRewardStore {
	public static String[] slotNames = new String[9];
	public static String[] slotTitles = new String[8];
	public static String[] slotIcons = new String[8];
	public static String[] slotHints = new String[8];
	public static String[] slotDescriptions = new String[9];
	
	public static int pendingFees = 0;
	static boolean autoSync = true;

	public static void save() {
		SharedPreferences.Editor editor = GameActivity.getInstance().getSharedPreferences("data", 0).edit();
		editor.putInt("feesHasPaid", ShopScreen.progress);
		editor.putBoolean("isRewardFullComplete", ShopScreen.allClaimed);
		editor.putInt("rewardsMileStone", ShopScreen.tier);
		editor.commit();
	}

	// Applies the purchase with the given index, then adds the pending fees to the stored total.
	public static void performAction(int i) {
		switch (i) {
		case 0:
			new ScriptRunner(GameActivity.getInstance().gameView.renderer.stage.world)
					.unlockByKeyA();
			break;

		case 1:
			GameActivity.getInstance().gameView.renderer.stage.world.player.refresh();
			break;

		case 2:
			new ShopScreen(GameActivity.getInstance().gameView.renderer.stage.world).purchaseLevelPack();
			break;

		case 3:
			new ShopScreen(GameActivity.getInstance().gameView.renderer.stage.world).purchaseCoins();
			break;

		case 4:
			new ShopScreen(GameActivity.getInstance().gameView.renderer.stage.world).purchaseRevive();
			break;

		case 5:
			new ScriptRunner(GameActivity.getInstance().gameView.renderer.stage.world)
					.unlockByKeyB();
			break;

		case 6:
			new ScriptRunner(GameActivity.getInstance().gameView.renderer.stage.world)
					.unlockByKeyC();
			break;

		case 7:
			new ShopScreen(GameActivity.getInstance().gameView.renderer.stage.world).purchaseUpgrade();
			break;

		case 8:
			new ShopScreen(GameActivity.getInstance().gameView.renderer.stage.world).purchaseFullVersion();
			break;

		case 9:
			new ShopScreen(GameActivity.getInstance().gameView.renderer.stage.world).purchaseBundle();
			break;

		}

		if (autoSync) {
			load();
			ShopScreen.progress = ShopScreen.progress + FeeRewardStore.pendingFees;
			save();
		}
	}

	public static void load() {
		SharedPreferences sharedPreferences = GameActivity.getInstance()
				.getSharedPreferences("data", 0);
		ShopScreen.progress = sharedPreferences.getInt("feesHasPaid", 0);
		ShopScreen.allClaimed = sharedPreferences.getBoolean("isRewardFullComplete", false);
		ShopScreen.tier = sharedPreferences.getInt("rewardsMileStone", 0);
	}
}
