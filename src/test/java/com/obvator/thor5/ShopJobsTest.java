package com.obvator.thor5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galvilin.BattleMenu;
import com.galvilin.Dialog2;
import com.galvilin.GameState2;
import com.galvilin.ShopScreen;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obvator.thor5.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * Names of public static boolean fields of GameActivity, read by reflection here and in
     * PayRulesTest; a name GameActivity lacks makes getField throw.
     */
    static final String[] PAY_FLAGS = {"isPayForGame", "isPayForLevel", "isPayForGold", "isPayForWeapon",
            "isPayForBox", "isPayForHalfPrice", "isPayForSlot2", "isPayForSlot8", "isPayForSlot9"};

    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Job 9: a tap on the HUD's SHOP opens the shop; walk into the merchant, answer his line, buy the first offer: gold drops by its price (100). */
    @Test
    public void merchantSellsForGold() throws Exception {
        game.newGame();
        // 690,30 is the HUD's SHOP button.
        game.press(690, 30, "the shop by the HUD's SHOP", () -> game.world().menus.size() == 1 && game.world().menus.get(0) instanceof ShopScreen);
        game.key(2);
        game.waitFor("back in play", 5000, () -> game.world().menus.isEmpty());
        // 150 gold covers one sword at 100 and leaves 50 to wait on.
        GameHarness.setField(game.world().player, "gold", 150);
        int swords = game.world().getItemCount(0, true, false);
        game.talkToMerchant();
        game.key(23);
        game.waitFor("buy list", 5000, () -> BattleMenu.state == 2);
        game.key(23);
        game.waitFor("gold paid", 5000, () -> (int) field(game.world().player, "gold") == 50);
        assertEquals(swords + 1, game.world().getItemCount(0, true, false));
        closeNotice(game);
    }

    /** The HUD's red and blue potion buttons count item rows 0-3 and 4-7: a bought blue potion counts under the
     *  blue one beside the new hero's ten, the ten red ones stay under the red one, a refine stone under neither. */
    @Test
    public void boughtBluePotionCountsUnderTheBlueButton() throws Exception {
        game.newGame();
        short[][] inventory = (short[][]) field(game.world().player, "inventory");
        // Row 10 lies outside rows 0-7, so the stone must count under neither button.
        inventory[10][2] = 1;  // a refine stone (item row 10)
        // 20 gold is the blue potion's price, so the wait for 0 shows it was bought.
        GameHarness.setField(game.world().player, "gold", 20);
        game.talkToMerchant();
        game.key(23);
        game.waitFor("buy list", 5000, () -> BattleMenu.state == 2);
        game.key(20);  // the grid's second row: red potion, then the blue one
        game.key(22);
        game.key(23);  // its quantity popup
        game.key(23);  // one
        game.waitFor("gold paid", 5000, () -> (int) field(game.world().player, "gold") == 0);
        int[] buttons = new int[2];
        for (int row = 0; row < 8; row++) {
            // row / 4 sends rows 0-3 to the red button and 4-7 to the blue one.
            buttons[row / 4] += inventory[row][2];
        }
        assertEquals(10, buttons[0]);
        assertEquals(11, buttons[1]);
        closeNotice(game);
    }

    /** Job 10: orders from the paid shop (key -7), down to its sixth offer, and through the purchase dialog answer
     *  unpaid: nothing unlocks, and the milestone key claims nothing. */
    @Test
    public void unpaidOrdersUnlockNothing() throws Exception {
        game.newGame();
        GameState2.feeId = -1;
        game.key(2);
        game.waitFor("paid shop", 5000, () -> !game.world().menus.isEmpty());
        game.key(20);
        game.key(20);
        game.key(23);
        game.waitFor("discount card order answered", 5000, () -> GameState2.feeId == 7 && !GameActivity.purchaseStarted);
        int diamonds = game.world().player.bonusRate;
        game.key(7); // the digit 0: the milestone claim, refused with no fee paid
        assertEquals(diamonds, game.world().player.bonusRate);
        assertEquals(0, ShopScreen.rewardLevel);
        for (int i = 0; i < 3; i++) {
            game.key(20);
        }
        game.key(23);
        game.waitFor("sixth offer's order answered", 5000, () -> GameState2.feeId == 9 && !GameActivity.purchaseStarted);
        // A purchase dialog confirmed while answers are unpaid must still unlock nothing.
        game.activity.showPurchaseDialog(7, false);
        game.dialogButton(DialogInterface.BUTTON_POSITIVE);
        SharedPreferences data = game.activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        for (String flag : PAY_FLAGS) {
            assertFalse(flag, GameActivity.class.getField(flag).getBoolean(null));
            assertFalse(flag + " in data", data.getBoolean(flag, false));
        }
        // Nothing paid, so the fee progress stays 0.
        assertEquals(0, ShopScreen.progress);
    }

    /** Closes the game's modal notice (its loop holds the game thread until a key comes). */
    static void closeNotice(GameHarness game) {
        // Any confirm key ends the notice's loop and frees the game thread.
        game.confirm();
    }
}
