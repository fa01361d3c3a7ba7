package com.obvator.thor5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.storage.SaveStore;

import com.galvilin.BattleMenu;
import com.galvilin.GameState2;
import com.galvilin.ShopScreen;

import java.io.IOException;
import java.util.Arrays;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the shop and the paid products rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * One harness per test: each test starts its own activity and game thread through it, and
     * stop() ends them.
     */
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        // The paid answer is static, so it is reset here; otherwise the next test would find every
        // order answered paid.
        Purchase.setAnswerPaid(false);
        game.stop();
    }

    /** The gold shop charges full price until a paid answer for the discount card (product 7) halves it. */
    @Test
    public void halfPriceOnlyWhenPaid() throws Exception {
        game.newGame();
        // 1000 gold covers both purchases: 100 at full price, then 50 at half.
        GameHarness.setField(game.world().player, "gold", 1000);
        // The SDK still answers unpaid here, so this order must leave the discount off.
        order(2, 7);
        assertFalse(GameActivity.isPayForHalfPrice);
        assertEquals(100, buyFirstOffer());
        Purchase.setAnswerPaid(true);
        order(2, 7);
        assertTrue(GameActivity.isPayForHalfPrice);
        assertTrue(data().getBoolean("isPayForHalfPrice", false));
        assertEquals(50, buyFirstOffer());
    }

    /** A paid gold pack (product 4) gives 30000 gold and its own flag only, and its fee (2 yuan) reaches the first milestone, claimed for 50 diamonds. */
    @Test
    public void paidAnswerUnlocksWhatTheProductSays() throws Exception {
        game.newGame();
        Purchase.setAnswerPaid(true);
        order(1, 4);
        assertEquals(30000, gold());
        for (String flag : ShopJobsTest.PAY_FLAGS) {
            boolean gold = flag.equals("isPayForGold");
            assertEquals(flag, gold, GameActivity.class.getField(flag).getBoolean(null));
            assertEquals(flag + " in data", gold, data().getBoolean(flag, false));
        }
        // feesHasPaid adds up the fees of paid orders; this pack's 2 is what lets the milestone
        // tap below claim.
        assertEquals(2, data().getInt("feesHasPaid", 0));
        // bonusRate holds the diamonds the milestone adds 50 to.
        int diamonds = game.world().player.bonusRate;
        game.key(2);
        game.waitFor("paid shop", 5000, () -> !game.world().menus.isEmpty());
        game.tap(600, 280);
        game.waitFor("milestone claimed", 5000, () -> ShopScreen.rewardLevel == 1);
        assertEquals(diamonds + 50, game.world().player.bonusRate);
        assertEquals(1, data().getInt("rewardsMileStone", 0));
    }

    /** savePayFlags writes under the keys loadPayFlags reads. */
    @Test
    public void payFlagsRoundTrip() throws Exception {
        game.start();
        // hasRated is no pay flag but is saved and loaded with them, so the round trip covers it
        // too.
        String[] flags = Arrays.copyOf(ShopJobsTest.PAY_FLAGS, ShopJobsTest.PAY_FLAGS.length + 1);
        flags[flags.length - 1] = "hasRated";
        for (String flag : flags) {
            GameActivity.class.getField(flag).setBoolean(null, true);
        }
        GameActivity.savePayFlags();
        for (String flag : flags) {
            // Every flag is cleared before loading, so a key that load skips stays false and fails
            // the check below.
            GameActivity.class.getField(flag).setBoolean(null, false);
        }
        GameActivity.loadPayFlags();
        for (String flag : flags) {
            assertTrue(flag, GameActivity.class.getField(flag).getBoolean(null));
        }
    }

    /** Records keep their ids (from 1) and bytes through a new open; delete removes the store. */
    @Test
    public void saveStoreRecords() throws Exception {
        game.start();
        SaveStore store = SaveStore.open("shoptest");
        // Ids start at 1, and add keeps only the first `count` bytes: {1, 2, 3} with 2 stores {1,
        // 2}.
        assertEquals(1, store.add(new byte[] {1, 2, 3}, 2));
        assertEquals(2, store.add(new byte[0], 0));
        store.close();
        store = SaveStore.open("shoptest");
        assertArrayEquals(new byte[] {1, 2}, store.getRecord(1));
        // A record stored with zero bytes reads back as null, not as an empty array.
        assertNull(store.getRecord(2));
        // The next id outlives the reopen: two records stored, so 3.
        assertEquals(3, store.nextRecordId());
        SaveStore.delete("shoptest");
        // After delete, a new open makes an empty store whose ids start at 1 again.
        assertEquals(1, SaveStore.open("shoptest").nextRecordId());
        try {
            SaveStore.delete("shoptest");
            fail("deleted a store that is not there");
        } catch (IOException expected) {
        }
    }

    /** SMS results for a pending product: the first sent marks it, the second unlocks; a failure resets and unlocks nothing. */
    @Test
    public void smsResultBroadcasts() throws Exception {
        game.start();
        // pendingDialogId names the product the SMS results apply to; product 3 here unlocks half
        // price.
        GameActivity.pendingDialogId = 3;
        sms(Activity.RESULT_OK);
        assertTrue(data().getBoolean("bSecondSMS3", false));
        assertFalse(GameActivity.isPayForHalfPrice);
        sms(Activity.RESULT_OK);
        assertTrue(GameActivity.isPayForHalfPrice);
        assertTrue(data().getBoolean("isPayForHalfPrice", false));
        // The second result also clears the product's sent mark.
        assertFalse(GameActivity.smsSent[3]);
        GameActivity.pendingDialogId = 5;
        sms(Activity.RESULT_OK);
        // One sent, then a failure: the pending product is dropped (-1) and nothing unlocks.
        sms(android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(-1, GameActivity.pendingDialogId);
        assertFalse(GameActivity.isPayForBox);
    }

    void sms(int resultCode) {
        // The result code rides on an ordered broadcast, as for an SMS send report; idle lets the
        // receiver run.
        game.activity.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, resultCode, null, null);
        game.idle(50);
    }

    SharedPreferences data() {
        return game.activity.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    int gold() {
        return (int) GameHarness.field(game.world().player, "gold");
    }

    /** Orders `product` from cell `cell` of the paid shop (key -7) and closes the shop once the SDK has answered. */
    void order(int cell, int product) {
        // feeId is set to -1 so the wait below cannot take an earlier order's id for this one's
        // answer.
        GameState2.feeId = -1;
        game.key(2);
        // The wait also checks the one menu is the ShopScreen, so the cell keys go to the right
        // menu.
        game.waitFor("paid shop", 5000, () -> game.world().menus.size() == 1 && game.world().menus.get(0) instanceof ShopScreen);
        for (int i = 0; i < cell; i++) {
            // Each key 20 moves down one cell.
            game.key(20);
        }
        game.key(23);
        // purchaseStarted must be clear too: the id is set before the SDK answers, and closing
        // early would drop the answer.
        game.waitFor("order answered", 5000, () -> GameState2.feeId == product && !GameActivity.purchaseStarted);
        game.key(2);
        game.waitFor("back in play", 5000, () -> game.world().menus.isEmpty());
    }

    /** Buys the merchant's first offer (a 100 gold sword) and returns the gold it cost. */
    int buyFirstOffer() {
        int before = gold();
        game.talkToMerchant();
        game.key(23);
        game.waitFor("buy list", 5000, () -> BattleMenu.state == 2);
        game.key(23);
        // Waits for the gold to change rather than a fixed time; the buy runs on the game thread.
        game.waitFor("bought", 5000, () -> gold() != before);
        // The buy shows a modal notice that holds the game thread, so it is closed before key 2
        // can reach the shop.
        ShopJobsTest.closeNotice(game);
        game.key(2);
        game.waitFor("back in play", 5000, () -> game.world().menus.isEmpty());
        return before - gold();
    }
}
