package com.obvator.thor5;

import com.galvilin.BattleUnit;
import com.galvilin.Dialog2;
import com.galvilin.GameState2;
import com.galvilin.MapScene;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obvator.thor5.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Play on the map and fights (jobs 6 and 7) through GameActivity and the running game, and the rules fights rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        // The pay flags are static; left set, they would make the next test's game a paid one.
        GameActivity.isPayForGame = false;
        GameActivity.isPayForLevel = false;
        Purchase.setAnswerPaid(false);
        game.stop();
    }

    /**
     * state: tile x at 0, tile y at 1, facing at 9, as place() writes them.
     */
    static byte[] state(Object unit) {
        return (byte[]) field(unit, "state");
    }

    /**
     * stats: pixel x and y at 0 and 1, MP at 4, level at 25.
     */
    static short[] stats(Object unit) {
        return (short[]) field(unit, "stats");
    }

    /**
     * hitPoints: current at 0, max at 1, the last damage taken at 2.
     */
    static int[] hp(Object unit) {
        return (int[]) field(unit, "hitPoints");
    }

    /** Puts a unit on the centre of tile (tx, ty) facing dir (0 down, 1 right, 2 up, 3 left). */
    void place(Object unit, int tx, int ty, int dir) {
        short[] px = new short[2];
        // Tile and pixel position are both set so they agree; a unit moved by tile alone would go
        // on walking from its old pixels.
        game.world().tileToPixel(tx, ty, px);
        state(unit)[0] = (byte) tx;
        state(unit)[1] = (byte) ty;
        state(unit)[9] = (byte) dir;
        stats(unit)[0] = px[0];
        stats(unit)[1] = px[1];
    }

    /** Waits until the map takes input again (no script running, no dialog open). */
    void waitForPlay() {
        // stateValue(0, 0) is 4 only while the map takes input.
        game.waitFor("play", 5000, () -> game.world().stateValue(0, 0, false) == 4 && Dialog2.wrappedText == null);
    }

    /** The new game's village (map 1): the player at 2,5 on the path, the elder at 6,4, a wall block at 3..5,2..3, the door at 19,5. */
    GameState2 village() {
        game.newGame();
        GameState2 world = game.world();
        // stateValue(2, 0) is the map id; the village is map 1.
        assertEquals(1, world.stateValue(2, 0, false));
        return world;
    }

    /** Job 6: keys and the stick walk, a wall stops the walk, bumping the elder shows his dialog, the door leads to map 0. */
    @Test
    public void walkTalkAndTakeTheDoor() {
        GameState2 world = village();
        Object player = world.player;
        short x = stats(player)[0];
        game.key(22);
        game.key(22);
        assertTrue("d-pad right walks", stats(player)[0] > x);
        // The stick at 170,370 pushes right and at 110,310 pushes up, as the waits below show.
        game.stick(170, 370, "stick walks right onto tile 4,5", () -> state(player)[0] >= 4);
        assertEquals(5, state(player)[1]);

        place(player, 4, 4, 1);
        // A push against the wall never ends by itself, so it runs a fixed 1.5 seconds.
        long until = System.currentTimeMillis() + 1500;
        game.stick(110, 310, "a push up against the wall", () -> System.currentTimeMillis() > until);
        assertEquals("turned up", 2, state(player)[9]);
        assertEquals("the wall at 4,3 stops the walk", 4, state(player)[1]);

        // From 4,4 facing right, the walk meets the elder at 6,4.
        place(player, 4, 4, 1);
        game.stick(170, 370, "the elder's dialog", () -> Dialog2.wrappedText != null);
        game.confirm();
        game.waitFor("the elder's quest taken", 5000, () -> world.quests[0][0] == 2);

        waitForPlay();
        place(player, 17, 5, 1);
        // From 17,5 a walk right reaches the door at 19,5.
        game.stick(170, 370, "the door to map 0", () -> world.stateValue(2, 0, false) == 0);
        waitForPlay();
        // Map 0 is entered at tile 1,3.
        assertEquals(1, state(player)[0]);
        assertEquals(3, state(player)[1]);
    }

    /** The player at 10,7 facing right, a slime next to it at 11,7 facing left (open ground in the village). */
    Object slimeAhead(GameState2 world) {
        // Unit 3 of the village is the slime the fights use.
        Object slime = world.units.elementAt(3);
        place(world.player, 10, 7, 1);
        place(slime, 11, 7, 3);
        return slime;
    }

    /**
     * Job 7: a skill (digit 1) and attacks (key 23) hurt a slime to death: experience to level 2,
     * and a drop picked up by walking onto it; the HUD's line shows the level-up, then the pick-up,
     * then clears.
     */
    @Test
    public void skillAndAttacksKillASlime() {
        GameState2 world = village();
        Object player = world.player;
        Object slime = slimeAhead(world);
        state(slime)[16] = 100;                       // its gold drop (80%) always falls
        exp(player)[0] = 90;                          // the slime's 20 reach level 2 (100)
        Vector log = (Vector) field(player, "messageLog");
        short mp = stats(player)[4];
        game.key(8);
        // The slime starts at 40 HP, so any drop below it is the skill's hit.
        game.waitFor("the skill's hit", 5000, () -> hp(slime)[0] < 40);
        assertEquals("the skill's MP cost", mp - 5, stats(player)[4]);
        int[] charges = (int[]) field(player, "equipCharges");
        // A positive charge under 500 means the skill is cooling down.
        assertTrue("the skill cools down", charges[0] > 0 && charges[0] < 500);
        game.waitFor("the slime's death", 15000, () -> {
            // Attacks are pressed only while the slime lives, so no extra one reaches the next
            // frame.
            if (hp(slime)[0] > 0) {
                game.key(23);
            }
            return hp(slime)[0] <= 0;
        });
        // 90 + 20 = 110 passes the threshold of 100: level 2 with 10 left over.
        game.waitFor("experience for the slime", 5000, () -> exp(player)[0] == 10 && stats(player)[25] == 2);
        // The level-up line is texts[99], the new level, then texts[100].
        game.waitFor("the level-up line", 8000, () -> (world.texts[99] + 2 + world.texts[100]).equals(firstLine(log)));
        Vector drops = (Vector) field(world.itemHandler, "effects");
        assertFalse("a drop on the ground", drops.isEmpty());
        waitForPlay();
        // The drop falls where the slime died, right of the player, so a walk right picks it up.
        game.stick(170, 370, "the drop picked up", drops::isEmpty);
        assertTrue("gold from the drop", (int) field(player, "gold") > 0);
        game.waitFor("a pick-up line", 8000, () -> firstLine(log).startsWith("\u83b7\u5f97"));
        game.waitFor("the line cleared", 15000, log::isEmpty);
    }

    /** The text on the HUD's message line (the log holds text, {y, colour} pairs). */
    static String firstLine(Vector log) {
        // The game thread writes the log, so it is read under the Vector's own lock.
        synchronized (log) {
            return log.isEmpty() ? "" : log.elementAt(0).toString();
        }
    }

    static int[] exp(Object player) {
        return (int[]) field(player, "expProgress");
    }

    /**
     * A player's hit: the attack rolled within 90..110%, less the target's defence share (cut by
     * the player's pierce), at least 1, doubled on a critical hit; the slime loses just that.
     */
    @Test
    public void attackDamageIsAttackLessDefenceShare() {
        GameState2 world = village();
        BattleUnit slime = (BattleUnit) slimeAhead(world);
        int attack = world.getStat(0, world.player);
        // Example: defence 20 and pierce 25 give 20 * 75 / 100 = 15 cut.
        int cut = world.getStat(10, slime) * (100 - Math.min(100, world.getStat(5, world.player))) / 100;
        // With attack 30 and cut 15: low = 27 * 85 / 100 = 22, high = 33 * 85 / 100 = 28.
        int low = Math.max(1, Math.max(1, attack * 90 / 100) * (100 - cut) / 100);
        int high = Math.max(1, attack * 110 / 100 * (100 - cut) / 100);
        game.waitFor("a hit on the slime", 10000, () -> {
            // Attacks only while the slime is unhurt, so the damage read below is one hit.
            if (hp(slime)[0] == 40) {
                game.key(23);
            }
            return hp(slime)[0] < 40;
        });
        int dealt = 40 - hp(slime)[0];
        assertEquals(dealt, hp(slime)[2]);
        // A critical hit doubles both bounds: 44..56 in the example above.
        assertTrue(dealt + " not in " + low + ".." + high + " (or doubled)",
                dealt >= low && dealt <= high || dealt >= 2 * low && dealt <= 2 * high);
    }

    /**
     * Experience past the threshold raises the level, several at once, each raising the threshold
     * by level squared + 100 and max HP by the class's 30; paid double experience doubles a gain;
     * at the top level the surplus is dropped.
     */
    @Test
    public void experienceRaisesLevelsAndThreshold() {
        MapScene player = village().player;
        // Pausing the screen keeps the game thread from changing experience or HP between the
        // calls and checks.
        game.screen().pause();
        // From level 1 (threshold 100): 500 - 100 = 400 at level 2, threshold 100 + 1 + 100 = 201;
        // 400 - 201 = 199 at level 3, threshold 201 + 4 + 100 = 305; max HP 120 + 30 + 30 = 180.
        player.addExp(500, true);
        assertEquals(3, stats(player)[25]);
        assertEquals(199, exp(player)[0]);
        assertEquals(305, exp(player)[1]);
        assertEquals(180, hp(player)[1]);
        GameActivity.isPayForLevel = true;
        // Doubled by paid double experience: 199 + 20 = 219, still under 305.
        player.addExp(10, false);
        assertEquals(219, exp(player)[0]);
        // Level 99 is the top: the 1000 is dropped and experience stays 0.
        stats(player)[25] = 99;
        player.addExp(1000, true);
        assertEquals(99, stats(player)[25]);
        assertEquals(0, exp(player)[0]);
    }

    /** Lets the slime ahead hit the player (HP 1, no potion drunk, no guard time left) until it falls and what follows shows. */
    void die(GameState2 world, String then, BooleanSupplier shown) throws Exception {
        waitForPlay();
        // A recover rate of 0 drinks no potion, a phaseTimer of 0 leaves no guard time, and 1 HP
        // makes the next hit fatal.
        world.recoverRates[0] = 0;
        GameHarness.setField(world.player, "phaseTimer", (short) 0);
        hp(world.player)[0] = 1;
        GameState2.feeId = -1;
        slimeAhead(world);
        game.waitFor("the player's death, then " + then, 20000, shown);
    }

    void dieToADialog(GameState2 world) throws Exception {
        die(world, "its dialog", () -> Dialog2.wrappedText != null && world.playerDead);
    }

    /** The full game bought: the game product's order (ScriptRunner's gate makes it), answered paid by the test's own call. */
    void buyTheGame(GameState2 world, boolean answerPaidAfter) {
        Purchase.setAnswerPaid(true);
        // openPurchase(0, 0) makes the game product's order, answered paid by the line above.
        world.openPurchase(0, 0);
        game.waitFor("the game bought", 5000, () -> GameActivity.isPayForGame);
        // This sets how the revive order made after the next death is answered.
        Purchase.setAnswerPaid(answerPaidAfter);
    }

    /**
     * Death: in the trial a notice and a free revive in place; paid with no revive left, the
     * revive order (product 1), answered paid, revives in place with 2 revives and 10000 gold; a
     * revive left is offered, and taken (one fewer left) or declined (for the world map).
     */
    @Test
    public void deathRevivesOrOrdersARevive() throws Exception {
        GameState2 world = village();
        MapScene player = world.player;
        dieToADialog(world);
        // In the trial, key 23 on the death dialog takes the free revive.
        game.key(23);
        game.waitFor("revived in place", 5000, () -> hp(player)[0] == hp(player)[1] && !world.playerDead);
        // The revive also gives a while unhurt, held in phaseTimer.
        assertTrue("a while unhurt", (short) field(player, "phaseTimer") > 100);

        buyTheGame(world, true);
        int gold = (int) field(player, "gold");
        die(world, "the revive order", () -> GameState2.feeId == 1 && !GameActivity.purchaseStarted);
        // orderId carries the revive product's code from the products table.
        assertEquals(GameActivity.products[1][1], GameActivity.orderId);
        game.waitFor("revived by the order", 5000, () -> hp(player)[0] == hp(player)[1] && !world.playerDead);
        assertEquals(2, game.screen().reviveCount);
        // The revive order also grants 10000 gold.
        assertEquals(gold + 10000, (int) field(player, "gold"));
        assertEquals(1, world.stateValue(2, 0, false));

        dieToADialog(world);
        game.key(23);
        game.waitFor("revive taken", 5000, () -> hp(player)[0] == hp(player)[1] && !world.playerDead);
        assertEquals(1, game.screen().reviveCount);
        assertEquals(1, world.stateValue(2, 0, false));

        dieToADialog(world);
        // Key 2 declines the offered revive, so no revive is used.
        game.key(2);
        game.waitFor("declined: the world map", 10000, () -> world.stateValue(2, 0, false) == 14);
        assertEquals(1, game.screen().reviveCount);
    }

    /** Paid, no revive left, the revive order answered unpaid: back to the world map (14) at 3,3 with 10% of the level's threshold in experience and 10% of the gold lost. */
    @Test
    public void unpaidReviveOrderCostsExpAndGoldAndLeavesForTheWorldMap() throws Exception {
        GameState2 world = village();
        MapScene player = world.player;
        buyTheGame(world, false);
        exp(player)[0] = 50;
        GameHarness.setField(player, "gold", 1000);
        die(world, "the revive order", () -> GameState2.feeId == 1 && !GameActivity.purchaseStarted);
        game.waitFor("the world map", 10000, () -> world.stateValue(2, 0, false) == 14);
        waitForPlay();
        // At level 1 the threshold is 100: 50 - 10% of 100 = 40, and 1000 gold less 10% is 900.
        assertEquals(40, exp(player)[0]);
        assertEquals(900, (int) field(player, "gold"));
        int frame = world.timers[0];
        // Waits over 25 frames, so a revive still pending would have been applied before the count
        // and HP are checked.
        game.waitFor("the game going on", 5000, () -> world.timers[0] > frame + 25);
        assertEquals(0, game.screen().reviveCount);
        assertEquals(hp(player)[1], hp(player)[0]);
        assertEquals(3, state(player)[0]);
        assertEquals(3, state(player)[1]);
    }
}
