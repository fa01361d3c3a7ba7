package com.obvator.thor5;

import com.galvilin.BattleMenu;
import com.galvilin.BattleScreen;
import com.galvilin.CraftPanel;
import com.galvilin.Dialog2;
import com.galvilin.GameState2;
import com.galvilin.ItemPanel;
import com.galvilin.MapScene;
import com.galvilin.MapScreen;
import com.galvilin.PetScreen;
import com.galvilin.SkillPanel;
import com.galvilin.UpgradePanel2;
import com.galvilin.WarehouseMenu;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obvator.thor5.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8, the in-game menu (key -6 = Android 1), and the rules its pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    MapScene player() {
        return game.world().player;
    }

    short[] stats() {
        return (short[]) field(player(), "stats");
    }

    short[][] inventory() {
        return (short[][]) field(player(), "inventory");
    }

    short[][] equipped() {
        return (short[][]) field(player(), "skillTable");
    }

    /** MapScene.giveReward: type 0 equipment, 4 gold, 6 item, 7 spirit goods. */
    boolean give(int value, int type, int count) throws Exception {
        Method m = MapScene.class.getDeclaredMethod("giveReward", int.class, int.class, int.class, boolean.class);
        m.setAccessible(true);
        return (boolean) m.invoke(player(), value, type, count, false);
    }

    /** No red potions (a reward of them needs a free place), then equipment until the bag refuses more. */
    void fillBag() throws Exception {
        inventory()[0][2] = 0;
        while (give(0, 0, 1)) {
        }
    }

    BattleMenu menu() {
        Vector menus = game.world().menus;
        return menus.isEmpty() ? null : (BattleMenu) menus.lastElement();
    }

    int phase() {
        return (byte) field(menu(), "phase");
    }

    /** Waits for the notice a menu shows (Dialog2 blocks the game loop) and closes it with OK. */
    String dismiss() {
        game.waitFor("a notice", 5000, () -> Dialog2.wrappedText != null);
        String text = String.join("", Dialog2.wrappedText);
        game.confirm();
        int frame = game.world().timers[0];   // the menu saves after some notices: wait for its next frames
        game.waitFor("the menu's next frames", 5000, () -> game.world().timers[0] >= frame + 2);
        return text;
    }

    /** The tabs: key 1 opens the role sheet, right (22) moves to the item page, OK (23) enters it. */
    void openItems() {
        game.key(1);
        game.waitFor("role sheet", 5000, () -> menu() instanceof UpgradePanel2);
        game.key(22);
        game.waitFor("item page", 5000, () -> menu() instanceof ItemPanel);
        game.key(23);
    }

    /** Job 8: the menu key opens the menu, the item page uses a potion: HP rises, one potion less. */
    @Test
    public void menuKeyUsesPotionFromItemPage() {
        game.newGame();
        int[] hp = (int[]) field(player(), "hitPoints");
        hp[0] = 10;
        int potions = inventory()[0][2];
        openItems();
        game.key(8);   // key "1" (49): the slot that lists potions and materials
        game.key(7);   // key "0" (48): the bag list, first cell = red potion
        game.key(23);  // actions of the potion
        game.key(23);  // "use"
        game.waitFor("potion used", 5000, () -> hp[0] > 10);
        assertEquals(60, hp[0]);
        assertEquals(potions - 1, inventory()[0][2]);
    }

    /** Equipping from the bag fills the slot and adds the item's stats; gems and scrolls go onto weapons. */
    @Test
    public void equipSocketAndEnchantChangeTheGear() throws Exception {
        game.newGame();
        give(4, 0, 1);      // leather cap (defence 1)
        give(0, 0, 1);      // a second wooden sword, in the bag
        give(8, 6, 1);      // ruby (attribute 0 +5)
        give(9, 6, 2);      // fire scrolls (enchant 1)
        short defence = stats()[12];
        short power = stats()[7];
        openItems();
        game.key(10);
        game.key(10);  // key "3" (51) twice: helmet slot
        game.key(7);
        game.key(23);
        game.key(23);  // equip
        dismiss();
        assertEquals("cap worn", 5, stats()[17]);
        assertEquals(defence + 1, stats()[12]);

        game.key(2);   // back to the page, then the weapon slot's actions: socket, enchant, info
        game.key(23);
        game.key(23);
        game.key(23);  // socket: the socket list
        game.key(23);  // the gem list
        game.key(23);  // set the ruby
        game.waitFor("ruby set", 5000, () -> equipped()[0][5] == 1);
        assertEquals(power + 1 + 5, stats()[7]);   // cap's attribute and the ruby
        assertEquals(0, inventory()[8][2]);

        game.key(23);
        game.key(20);  // second action: enchant
        game.key(23);
        game.key(23);
        game.key(23);
        game.waitFor("worn sword enchanted", 5000, () -> equipped()[0][4] == 1);
        assertEquals(1, inventory()[9][2]);

        game.key(7);   // the bag's sword: equip, socket, enchant, info, drop
        game.key(23);
        game.key(20);
        game.key(20);
        game.key(23);
        game.key(23);
        game.key(23);
        short[] bagSword = (short[]) ((Vector) field(player(), "bagItems")).elementAt(0);
        game.waitFor("bag sword enchanted", 5000, () -> bagSword[4] == 1);
        assertEquals(0, inventory()[9][2]);
    }

    /** Refining: success raises the level (and attack), failure keeps it below 6 and drops it from 6 on. */
    @Test
    public void refineOutcomesFollowTheRoll() throws Exception {
        game.newGame();
        Random rng = (Random) field(game.world(), "rng");
        GameHarness.setField(player(), "gold", 1000);
        short[] sword = equipped()[0];
        openItems();
        short attack = stats()[23];
        game.key(16);  // key "9" (57): refine with diamonds, certain at level 0
        assertTrue(dismiss().contains("+1"));
        assertEquals(1, sword[8]);
        assertEquals(attack + 3, stats()[23]);   // quality 1 x 3 x new level
        assertEquals(98, player().bonusRate);

        sword[8] = 3;
        rng.setSeed(9);   // first roll 9989: fails (gold at level 3 needs < 2500)
        game.key(14);     // key "7" (55): refine with gold
        assertTrue(dismiss().contains("不变"));
        assertEquals(3, sword[8]);
        assertEquals(1000 - 110, (int) field(player(), "gold"));

        sword[8] = 6;
        attack = stats()[23];
        rng.setSeed(9);
        game.key(14);
        assertTrue(dismiss().contains("-1"));
        assertEquals(5, sword[8]);
        assertEquals(attack - 18, stats()[23]);   // the bonus of level 6 comes off

        rng.setSeed(13);  // first roll 492: succeeds (level 5 needs < 1666)
        game.key(14);
        assertTrue(dismiss().contains("+1"));
        assertEquals(6, sword[8]);
        assertEquals(attack, stats()[23]);
    }

    /** Attribute training: a paid roll is discarded or applied; applied, the four attributes move by it. */
    @Test
    public void attributeTrainingAppliesOrDiscardsTheRoll() throws Exception {
        game.newGame();
        GameHarness.setField(player(), "gold", 1000);
        short[] before = stats().clone();
        int maxHp = ((int[]) field(player(), "hitPoints"))[1];
        game.key(1);
        game.waitFor("role sheet", 5000, () -> menu() instanceof UpgradePanel2);
        game.key(23);
        game.key(8);   // key "1" (49): train with gold (50 per level)
        game.waitFor("rolled", 5000, () -> phase() == 1);
        game.key(10);  // key "3" (51): discard
        game.waitFor("discarded", 5000, () -> phase() == 0);
        assertEquals(before[7], stats()[7]);
        assertEquals(950, (int) field(player(), "gold"));

        game.key(8);
        game.waitFor("rolled", 5000, () -> phase() == 1);
        byte[] rolls = menu().rolls.clone();
        game.key(8);   // apply
        game.waitFor("applied", 5000, () -> phase() == 0);
        int[] index = {7, 8, 9, 24};
        short[] trained = (short[]) field(player(), "trainedAttributes");
        short[] base = (short[]) field(player(), "baseAttributes");
        for (int i = 0; i < 4; i++) {
            assertEquals(before[index[i]] + rolls[i], stats()[index[i]]);
            assertEquals(rolls[i], trained[i]);
            assertTrue(base[i] + trained[i] >= 0 && base[i] + trained[i] <= 30);   // 0..level*10+20
        }
        assertEquals(maxHp + rolls[2] * 10, ((int[]) field(player(), "hitPoints"))[1]);
        assertEquals(900, (int) field(player(), "gold"));
    }

    /** The skill page's reset (key 0) asks first; a tap on the prompt's 是 answers yes: 10000 gold paid, levels back. */
    @Test
    public void skillResetPromptTakesATapOnYes() throws Exception {
        game.newGame();
        GameHarness.setField(player(), "gold", 10000);
        game.key(1);
        game.key(22);
        game.key(22);
        game.waitFor("skill page", 5000, () -> menu() instanceof SkillPanel);
        game.key(23);
        game.key(7);
        game.waitFor("the prompt", 5000, () -> Dialog2.wrappedText != null);
        game.tap(110, 440);
        game.waitFor("reset paid", 5000, () -> (int) field(player(), "gold") == 0);
        assertEquals(0, ((byte[][]) field(player(), "skills"))[0][1]);
        dismiss();
    }

    /** The skill-star page takes keys and touches: tab touch opens it, a paid roll sets the stars. */
    @Test
    public void skillStarsUpgradeAndTouchSelects() throws Exception {
        game.newGame();
        GameHarness.setField(player(), "gold", 1000);
        game.key(1);
        game.waitFor("role sheet", 5000, () -> menu() instanceof UpgradePanel2);
        game.tap(350, 25);   // fourth tab
        game.waitFor("star page", 5000, () -> menu() != null && menu().getClass().getSimpleName().equals("UpgradePanel"));
        game.key(23);
        game.key(14);   // key "7" (55): roll the first skill's stars for 100 gold
        game.key(2);    // back while the roll's animation runs: ignored, the roll stays with this skill
        game.waitFor("rolled", 5000, () -> phase() == 1);
        assertEquals(1, (byte) field(menu(), "mode"));
        byte grade = (byte) field(menu(), "grade");
        game.key(14);   // accept
        byte[][] skills = (byte[][]) field(player(), "skills");
        game.waitFor("stars set", 5000, () -> skills[21][1] == grade);
        assertTrue(grade >= 1 && grade <= 4);
        assertEquals(900, (int) field(player(), "gold"));
        game.tap(150, 220);  // sixth cell
        game.waitFor("touch selects", 5000, () -> (short) field(menu(), "selected") == 5);
    }

    /** The spirit: the keeper's page (its tutorial summons it; it stands on the map and follows the hero), again to feed
     *  it, a challenge won with a full bag (its refused reward not listed); after each page play goes on. */
    @Test
    public void spiritSummonFeedAndChallenge() throws Exception {
        game.newGame();
        GameState2 world = game.world();
        game.stick(110, 310, "the keeper's dialog", () -> Dialog2.wrappedText != null);   // he stands above the start
        game.confirm();    // two fruits and the spirit page, whose tutorial summons the spirit and closes the page
        for (int i = 0; i < 4; i++) {
            dismiss();
        }
        game.waitFor("summoned, page closed", 5000, () -> (boolean) field(player(), "mounted") && menu() == null);
        game.waitFor("controls back", 5000, () -> (boolean) field(field(world, "controller"), "enabled") && world.stateValue(0, 0, false) == 4);
        game.key(1);
        game.waitFor("the menu after the page", 5000, () -> menu() instanceof UpgradePanel2);
        game.key(2);
        game.key(23);    // facing the keeper: his line, then the page again, now the player's
        game.confirm();
        game.waitFor("spirit page", 5000, () -> menu() instanceof PetScreen);
        short power = ((short[]) field(world.pet, "stats"))[7];
        for (int i = 0; i < 10 && (byte) field(menu(), "mode") == 0; i++) {
            game.key(23);    // into the page (the dialog's last OK may have gone there already)
        }
        int[] hitPoints = (int[]) field(world.pet, "hitPoints");
        int maxHp = hitPoints[1];
        GameHarness.setField(player(), "rewardIndex", (short) 1);
        for (int i = 0; i < 3; i++) {
            game.key(20);  // down through the buttons to the third stat
        }
        game.key(23);      // a point on it: 10 more HP, as the reset takes back for it
        game.waitFor("point spent", 5000, () -> hitPoints[1] == maxHp + 10);
        game.key(20);
        game.key(20);      // on to the fruit grid
        game.key(23);
        game.key(23);    // feed
        game.waitFor("fed", 5000, () -> ((short[]) field(world.pet, "stats"))[7] == power + 2);
        assertEquals(1, ((short[][]) field(player(), "gearInventory"))[0][2]);   // a fruit each visit, one eaten
        game.key(2);
        game.key(2);     // out of the page
        game.waitFor("spirit on the map", 5000, () -> menu() == null && world.drawList.contains(world.pet));
        byte[] spirit = (byte[]) field(world.pet, "state");
        assertTrue("an animation row", spirit[7] >= 0);

        GameHarness.setField(player(), "gold", 500);
        fillBag();   // the first challenge's red potions find no free place
        game.stick(110, 440, "the master's dialog", () -> Dialog2.wrappedText != null);   // he stands below the start
        game.confirm();    // his script's picker and shop open the challenge list
        game.waitFor("challenge list", 5000, () -> menu() instanceof BattleScreen);
        game.key(23);    // first challenge, 100 gold
        game.waitFor("fought", 5000, () -> world.battleLog.size() > 4);
        int fullHp = hitPoints[1];
        int[] last = (int[]) world.battleLog.lastElement();
        for (int i = 1; i < world.battleLog.size(); i += 2) {
            assertTrue(((int[]) world.battleLog.elementAt(i))[1] <= fullHp);
        }
        assertTrue("one side down", last[1] == 0 || last[2] == 0);
        assertEquals(400, (int) field(player(), "gold"));
        game.waitFor("the result", 30000, () -> Dialog2.wrappedText != null);
        assertEquals("挑战成功", dismiss());   // the refused reward is not listed
        assertEquals(0, inventory()[0][2]);
        game.key(2);     // the list closes
        game.waitFor("controls back", 5000, () -> (boolean) field(field(world, "controller"), "enabled") && world.stateValue(0, 0, false) == 4);
        byte[] tile = (byte[]) field(player(), "state");
        int from = spirit[0];
        game.stick(170, 370, "right to tile 5", () -> tile[0] >= 5);
        game.waitFor("the spirit following the hero", 10000, () -> spirit[0] > from);
        game.waitFor("the hero standing", 5000, () -> tile[10] == 0);
        game.key(1);
        game.waitFor("the menu after the challenge", 5000, () -> menu() instanceof UpgradePanel2);
    }

    /** Crafting: the first recipe combines 2 slime gel (a drop) and 2 iron ore (sold) with 5 diamonds or 50 gold into an
     *  iron sword; a touch on its drawn cell picks it (the list with the recipe's prices), and key 9 on the empty cell
     *  beside it does nothing. */
    @Test
    public void craftCombinesMaterialsIntoAnItem() throws Exception {
        game.newGame();
        give(0, 5, 4);       // slime gel
        give(2, 5, 4);       // iron ore
        GameHarness.setField(player(), "gold", 50);
        game.key(1);
        game.waitFor("role sheet", 5000, () -> menu() instanceof UpgradePanel2);
        game.tap(450, 25);   // fifth tab
        game.waitFor("craft page", 5000, () -> menu() instanceof CraftPanel);
        game.key(23);        // into the page: the weapons tab
        assertEquals(0, BattleMenu.state);
        game.tap(47, 137);   // the first recipe's drawn cell (layout group 4 point 11): the iron sword
        game.waitFor("recipe picked by touch", 5000, () -> BattleMenu.state == 1 && (short) field(menu(), "selected") == 0);
        game.key(16);        // key "9": craft with diamonds (5, 100%)
        assertTrue(dismiss().contains("铁剑"));
        assertEquals(95, player().bonusRate);
        Vector bag = (Vector) field(player(), "bagItems");
        int items = bag.size();
        game.key(22);        // right: the empty cell beside the recipe; key 9 there
        game.key(16);
        int frame = game.world().timers[0];
        game.waitFor("the game going on", 5000, () -> game.world().timers[0] >= frame + 2);
        assertEquals(items, bag.size());
        game.tap(47, 137);   // the first cell, the iron sword
        game.waitFor("first cell by touch", 5000, () -> (short) field(menu(), "selected") == 0);
        game.tap(510, 418);  // craft with gold (100%), the button at point 51
        assertTrue(dismiss().contains("铁剑"));
        assertEquals(5, ((short[]) bag.lastElement())[0]);
        assertEquals(items + 1, bag.size());
        assertEquals(0, inventory()[13][2]);   // materials follow the 13 item rows
        assertEquals(0, inventory()[15][2]);
        assertEquals(0, (int) field(player(), "gold"));
    }

    /** A lucky bag opened when the bag is full lists only what it gave, and is kept when it gave nothing. */
    @Test
    public void luckyBagInAFullBagListsOnlyWhatItGave() throws Exception {
        game.newGame();
        give(11, 6, 1);   // a lucky bag
        fillBag();        // its red potions find no free place
        int gold = (int) field(player(), "gold");
        openItems();
        game.key(8);
        game.key(7);
        game.waitFor("the bag list", 5000, () -> BattleMenu.entries != null);
        for (int i = 0; BattleMenu.entries[i][0] != 11; i++) {
            game.key(22);
        }
        game.key(23);
        game.key(23);    // use
        String text = dismiss();
        boolean gaveGold = (int) field(player(), "gold") > gold;   // its second reward, at 50 %
        assertEquals(gaveGold ? "恭喜你获得了金钱" + ((int) field(player(), "gold") - gold) : "背包已满", text);
        assertEquals(0, inventory()[0][2]);
        assertEquals(gaveGold ? 0 : 1, inventory()[11][2]);
    }

    /** Auto-recover (HP under the 50 % rate) drinks a potion from the bag, another after the cooldown, and heals nothing when none is left. */
    @Test
    public void autoRecoverTakesAPotionFromTheBag() {
        game.newGame();
        int[] hp = (int[]) field(player(), "hitPoints");
        inventory()[0][2] = 2;
        hp[0] = 10;
        game.waitFor("a potion drunk", 5000, () -> hp[0] > 10);
        assertEquals(1, inventory()[0][2]);
        hp[0] = 10;
        game.waitFor("a second potion after the cooldown", 10000, () -> hp[0] > 10);
        assertEquals(0, inventory()[0][2]);
        hp[0] = 10;
        int frame = game.world().timers[0];
        game.waitFor("two recover checks", 10000, () -> game.world().timers[0] >= frame + 60);
        assertEquals(10, hp[0]);
    }

    /** Travel: the elder shows the HUD's guide button, the guide goes to the world map (14), a scroll back to the village. */
    @Test
    public void guideAndScrollTravel() throws Exception {
        game.newGame();
        byte[] tile = (byte[]) field(player(), "state");
        game.stick(170, 370, "right to tile 4,5", () -> tile[0] >= 4);
        game.stick(110, 310, "up to tile 4,4", () -> tile[1] == 4);
        game.stick(170, 370, "the elder's dialog", () -> Dialog2.wrappedText != null);
        game.confirm();    // his script shows the HUD's guide button
        game.waitFor("guide button", 5000, () -> game.screen().featureFlagA && game.world().stateValue(0, 0, false) == 4);
        game.press(620, 40, "guide", () -> menu() != null);
        game.key(2);
        game.waitFor("play", 5000, () -> menu() == null);
        game.press(620, 40, "guide again", () -> menu() != null);
        game.key(7);     // key "0" (48): the guide's travel button
        game.waitFor("world map", 5000, () -> game.world().stateValue(2, 0, false) == 14 && menu() == null);
        assertEquals(112, tile[0]);
        assertEquals(7, tile[1]);

        give(12, 6, 1);   // travel scroll
        openItems();
        game.key(8);
        game.key(7);
        for (int i = 0; BattleMenu.entries[i][0] != 12; i++) {
            game.key(22);
        }
        game.key(23);
        game.key(23);    // use
        game.waitFor("village", 5000, () -> game.world().stateValue(2, 0, false) == 1);
        assertEquals(3, tile[0]);
        assertEquals(6, tile[1]);
        assertEquals(0, inventory()[12][2]);
    }

    /** The storekeeper's warehouse keeps a bag item and gives it back; the guide's world-map page has it as its left tab. */
    @Test
    public void warehouseStoresAndReturns() throws Exception {
        game.newGame();
        give(5, 0, 1);   // iron sword
        Vector bag = (Vector) field(player(), "bagItems");
        Vector stored = (Vector) field(player(), "storedItems");
        byte[] tile = (byte[]) field(player(), "state");
        game.stick(170, 370, "right to tile 4,5", () -> tile[0] >= 4);
        game.stick(110, 440, "the storekeeper's dialog", () -> Dialog2.wrappedText != null);
        game.confirm();
        game.waitFor("warehouse", 5000, () -> menu() instanceof WarehouseMenu);
        game.key(23);    // the bag side
        game.key(23);
        game.key(23);    // store
        game.waitFor("stored", 5000, () -> stored.size() == 1 && bag.isEmpty());
        game.key(2);
        game.key(20);    // the warehouse side
        game.key(23);
        game.key(23);
        game.key(23);    // take back
        game.waitFor("taken back", 5000, () -> stored.isEmpty() && bag.size() == 1);
        assertEquals(5, ((short[]) bag.elementAt(0))[0]);
        game.key(2);
        game.key(2);

        game.stick(170, 370, "right to tile 10,5", () -> tile[0] >= 10);
        game.stick(110, 310, "the guide's dialog", () -> Dialog2.wrappedText != null);
        game.confirm();
        game.waitFor("world-map page", 5000, () -> menu() instanceof MapScreen);
        game.key(21);
        game.waitFor("warehouse left of it", 5000, () -> menu() instanceof WarehouseMenu);
    }
}
