package com.galvilin;

import android.graphics.Bitmap;
import com.obvator.thor5.GameHarness;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Temporary exploration probe of task menusrun (deleted when done). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusrunProbe {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    void shot(String name) throws Exception {
        synchronized (game.activity.surfaceView.getHolder()) {
            try (FileOutputStream out = new FileOutputStream("/tmp/mr/" + name + ".png")) {
                buf().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    Bitmap buf() throws Exception {
        java.lang.reflect.Field f = com.obvator.thor5.GameThread.class.getDeclaredField("buffer");
        f.setAccessible(true);
        return (Bitmap) f.get(game.activity.surfaceView.gameThread);
    }

    void newGame() {
        GameScreen.screenId = 0;
        game.start();
        game.waitFor("prompt", 30000, () -> GameScreen.screenId == 107 || GameScreen.screenId == 108 || GameScreen.screenId == 100);
        p("first screen " + GameScreen.screenId);
        while (GameScreen.screenId != 100) {
            game.key(23);
            game.idle(300);
        }
        game.key(23);
        game.idle(800);
        game.key(23);
        game.idle(800);
        game.key(23);
        game.waitFor("play", 30000, () -> GameScreen.screenId == 101 && game.world() != null && game.world().player != null
                && game.world().stateValue(0, 0, false) == 4);
        game.idle(500);
    }

    void p(String s) {
        System.out.println("PROBE " + s);
    }

    GameState2 w() {
        return game.world();
    }

    String menu() {
        return "mode=" + w().stateValue(0, 0, false) + " menus=" + (w().menus.size() > 0 ? w().menus.lastElement().getClass().getSimpleName() : "-")
                + " BM.mode=" + BattleMenu.mode + " BM.state=" + BattleMenu.state + " cursor=" + BattleMenu.cursor;
    }

    boolean alive() {
        try {
            java.lang.reflect.Field f = com.obvator.thor5.GameThread.class.getDeclaredField("thread");
            f.setAccessible(true);
            return ((Thread) f.get(game.activity.surfaceView.gameThread)).isAlive();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void open(int st) {
        w().stateValue(0, st, true);
        w().menuOpen = true;
        game.screen().openMenuId = 4;
        game.waitFor("menu " + st, 5000, () -> w().menus.size() > 0);
        game.idle(200);
    }

    void keys(String tag, int... ks) throws Exception {
        for (int k : ks) {
            game.key(k);
            game.idle(150);
            p(tag + " key " + k + " " + menu() + " phase=" + (w().menus.size() > 0 ? ((BattleMenu) w().menus.lastElement()).phase : -9) + " alive=" + alive());
        }
        shot(tag);
    }

    BattleMenu m() {
        return w().menus.size() > 0 ? (BattleMenu) w().menus.lastElement() : null;
    }

    String arr(short[] a) {
        return java.util.Arrays.toString(a);
    }

    @Test
    public void items() throws Exception {
        newGame();
        MapScene pl = w().player;
        pl.giveReward(4, 0, 1, false);
        pl.giveReward(2, 6, 1, false);
        pl.giveReward(3, 6, 1, false);
        pl.giveReward(6, 6, 1, false);
        p("start stats " + arr(pl.stats) + " hp " + java.util.Arrays.toString(pl.hitPoints) + " st0 " + arr(pl.skillTable[0]) + " dia " + pl.bonusRate + " gold " + pl.gold);
        game.key(1);
        game.key(22);
        game.key(23);
        game.key(10);
        game.key(10);
        game.key(7);
        p("A " + menu() + " hp=" + m().hp + " entries " + java.util.Arrays.deepToString(BattleMenu.entries));
        game.key(23);
        p("B phase=" + m().phase + " slots " + java.util.Arrays.toString(m().slots));
        game.key(23);
        game.idle(300);
        shot("i1");
        game.key(23);
        p("C equip helmet stats " + arr(pl.stats) + " st2 " + arr(pl.skillTable[2]) + " bag " + pl.bagItems.size() + " phase=" + m().phase);
        game.key(2);
        game.key(23);
        p("D " + menu() + " hp=" + m().hp + " phase=" + m().phase);
        game.key(23);
        p("E phase=" + m().phase + " slots " + java.util.Arrays.toString(m().slots));
        game.key(23);
        p("F socket phase=" + m().phase);
        game.key(23);
        p("G gems phase=" + m().phase + " spare " + pl.spareCount);
        shot("i2");
        game.key(23);
        game.idle(300);
        p("H socketed st0 " + arr(pl.skillTable[0]) + " stats " + arr(pl.stats) + " inv2 " + pl.inventory[2][2] + " phase=" + m().phase);
        game.key(23);
        game.key(20);
        p("I phase=" + m().phase + " target=" + m().targetIndex);
        game.key(23);
        game.key(23);
        p("J enchant list phase=" + m().phase + " rec " + pl.recordCount);
        game.key(23);
        game.idle(300);
        p("K enchanted st0 " + arr(pl.skillTable[0]) + " inv3 " + pl.inventory[3][2] + " phase=" + m().phase);
        game.key(16);
        game.idle(500);
        shot("i3");
        game.key(23);
        game.idle(300);
        p("L refined st0 " + arr(pl.skillTable[0]) + " stats23 " + pl.stats[23] + " dia " + pl.bonusRate + " phase=" + m().phase);
        game.key(2);
        game.key(2);
        game.idle(300);
        p("M closed " + menu());
    }

    @Test
    public void attrs() throws Exception {
        newGame();
        MapScene pl = w().player;
        pl.gold = 5000;
        p("start stats " + arr(pl.stats) + " trained " + arr(pl.trainedAttributes) + " base " + arr(pl.baseAttributes));
        game.key(1);
        game.key(23);
        game.key(8);
        game.idle(200);
        p("A " + menu() + " phase=" + m().phase + " rolls " + java.util.Arrays.toString(m().rolls) + " gold " + pl.gold);
        game.key(8);
        game.idle(200);
        p("B phase=" + m().phase + " stats " + arr(pl.stats) + " trained " + arr(pl.trainedAttributes) + " gold " + pl.gold);
        game.key(2);
        game.key(22);
        game.key(22);
        game.key(22);
        p("C " + menu());
        game.key(23);
        game.key(14);
        game.idle(1500);
        p("D upgrade phase=" + m().phase + " gold " + pl.gold);
        game.key(14);
        game.idle(300);
        p("E skills21 " + java.util.Arrays.toString(pl.skills[21]) + " phase=" + m().phase);
        shot("u1");
        game.tap(400, 240);
        game.tap(400 - 240, 240 - 120);
        game.idle(300);
        p("F touch selected=" + m().selected + " " + menu());
        game.tap(150, 25);
        game.idle(500);
        p("G tab touch " + menu());
        pl.skills[0][5] = 1;
        pl.bonusCount = 1;
        game.tap(400, 240);
        game.tap(520, 410);
        game.idle(500);
        p("H skill learn skills0 " + java.util.Arrays.toString(pl.skills[0]) + " bonus " + pl.bonusCount + " " + menu());
        shot("u2");
    }

    @Test
    public void others() throws Exception {
        newGame();
        MapScene pl = w().player;
        pl.giveReward(5, 0, 1, false);
        p("bag " + pl.bagItems.size() + " stored " + pl.storedItems.size());
        open(16);
        game.key(23);
        game.key(23);
        p("A phase=" + m().phase + " slots " + java.util.Arrays.toString(m().slots) + " itemList " + (m().itemList == null ? 0 : m().itemList.length));
        game.key(23);
        p("B stored bag " + pl.bagItems.size() + " stored " + pl.storedItems.size() + " phase=" + m().phase);
        game.key(2);
        game.key(20);
        game.key(23);
        game.key(23);
        p("C phase=" + m().phase + " slots " + java.util.Arrays.toString(m().slots));
        game.key(23);
        p("D back bag " + pl.bagItems.size() + " stored " + pl.storedItems.size() + " phase=" + m().phase);
        game.key(2);
        game.key(2);
        game.idle(300);
        p("E " + menu());
        pl.arrived = true;
        pl.giveReward(0, 7, 2, false);
        open(22);
        game.key(23);
        p("F pet " + menu() + " mounted " + pl.mounted + " frames " + (w().pet.frames != null));
        game.key(23);
        p("G summoned mounted " + pl.mounted + " petstats " + arr(w().pet.stats));
        for (int k = 0; k < 5; k++) {
            game.key(20);
        }
        shot("pet1");
        p("H pet state=" + BattleMenu.state + " sel=" + m().selected + " entries " + java.util.Arrays.deepToString(BattleMenu.entries));
        game.key(23);
        game.key(23);
        p("I fed petstats " + arr(w().pet.stats) + " goods " + pl.gearInventory[0][2] + " phase=" + m().phase);
        shot("pet2");
        game.key(2);
        game.key(2);
        game.idle(500);
        p("J " + menu() + " drawList has pet " + w().drawList.contains(w().pet));
        shot("pet3");
        open(13);
        game.tap(400, 240);
        game.idle(200);
        p("K " + menu() + " params " + java.util.Arrays.toString(m().params));
        game.tap(205, 74 + 4 + m().params[2] + m().params[2] / 2);
        game.idle(200);
        p("L target=" + m().targetIndex + " recover " + java.util.Arrays.toString(w().recoverRates));
        game.key(20);
        game.key(20);
        game.key(22);
        p("M row=" + game.screen().selectedRow + " recover " + java.util.Arrays.toString(w().recoverRates));
        shot("opt1");
    }

    @Test
    public void all() throws Exception {
        newGame();
        MapScene pl = w().player;
        pl.gold = 5000;
        int[] states = {6, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 22};
        for (int st : states) {
            if (!alive()) break;
            open(st);
            p("OPEN " + st + " " + menu());
            keys("s" + st, 23, 20, 22, 23);
            shot("s" + st + "b");
            game.key(2);
            game.key(2);
            game.key(2);
            game.idle(300);
            p("after back " + menu());
            w().stateValue(0, 4, true);
            game.idle(300);
        }
    }

    @Test
    public void probe() throws Exception {
        newGame();
        MapScene pl = w().player;
        pl.giveReward(0, 6, 3, false);
        p("hp " + pl.hitPoints[0] + "/" + pl.hitPoints[1] + " inv0=" + pl.inventory[0][2] + " stats15.. " + java.util.Arrays.toString(pl.stats));
        pl.hitPoints[0] = 10;
        game.key(1);
        game.idle(300);
        p(menu());
        game.key(22);
        game.idle(300);
        p(menu());
        game.key(23);
        game.idle(300);
        p(menu());
        game.key(8);   // 49: slot back to 8
        game.idle(300);
        p(menu() + " hp=" + ((BattleMenu) w().menus.lastElement()).hp);
        game.key(7);   // 48: bag view
        game.idle(300);
        p(menu() + " entries=" + (BattleMenu.entries == null ? "null" : java.util.Arrays.deepToString(BattleMenu.entries)));
        game.key(23);
        game.idle(300);
        BattleMenu m = (BattleMenu) w().menus.lastElement();
        p(menu() + " phase=" + m.phase + " slots=" + java.util.Arrays.toString(m.slots));
        shot("p1");
        game.key(23);
        game.idle(500);
        p(menu() + " phase=" + m.phase + " hp " + pl.hitPoints[0] + " inv0=" + pl.inventory[0][2]);
        shot("p2");
    }
}
