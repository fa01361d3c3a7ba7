package com.obvator.thor5;

import android.graphics.Bitmap;
import com.galvilin.GameScreen;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Scratch (title helper), to be deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleScratchTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    void shot(String name) throws Exception {
        synchronized (game.activity.surfaceView.getHolder()) {
            try (FileOutputStream out = new FileOutputStream("/tmp/title/" + name + ".png")) {
                game.activity.surfaceView.gameThread.buffer.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Bitmap b = game.activity.surfaceView.gameThread.buffer;
        StringBuilder sb = new StringBuilder();
        for (int y = 10; y < 480; y += 60) for (int x = 10; x < 800; x += 130) sb.append(Integer.toHexString(b.getPixel(x, y))).append(' ');
        System.out.println("SHOT " + name + " screen " + GameScreen.screenId + " " + sb);
    }

    void k(int code) {
        game.key(code);
        System.out.println("KEY " + code + " -> screen " + GameScreen.screenId);
    }

    void st(String w) {
        com.galvilin.GameState2 gs = game.world();
        System.out.println("ST " + w + " screen " + GameScreen.screenId + " mode " + (gs == null ? -99 : gs.stateValue(0, 0, false)) + " player " + (gs != null && gs.player != null) + " menus " + (gs == null ? -1 : gs.menus.size()));
    }

    @Test
    public void save() throws Exception {
        ShadowLog.stream = System.out;
        game.start();
        game.waitForScreen(100);
        game.idle(300);
        k(23);
        k(23);
        st("hero");
        shot("hero");
        k(23);
        game.waitForScreen(101);
        game.waitFor("player", 20000, () -> game.world().player != null);
        game.idle(1500);
        st("play");
        shot("play");
        k(1);
        game.idle(500);
        st("menu");
        k(21);
        game.idle(500);
        st("options");
        shot("options");
        k(23);
        game.idle(300);
        shot("options1");
        k(23);
        game.idle(800);
        st("saved?");
        shot("saved");
        System.out.println("SLOTS " + java.util.Arrays.toString(getSlots()));
        k(23);
        game.idle(500);
        st("after notice");
        int gold = gold();
        System.out.println("GOLD " + gold + " pt " + game.world().playTime + " map " + game.world().stateValue(2, 0, false));
        game.stop();
        game = new GameHarness();
        game.start();
        game.waitForScreen(100);
        game.idle(300);
        System.out.println("SLOTS2 " + java.util.Arrays.toString(getSlots()));
        k(23);
        st("slots");
        shot("slots");
        k(23);
        game.waitForScreen(101);
        game.idle(2000);
        st("loaded?");
        shot("loaded");
        for (String n : new String[]{"frames", "hidden", "routeIndex"}) {
            Class<?> c = n.equals("hidden") ? com.galvilin.MapScene.class : com.galvilin.BattleUnit.class;
            java.lang.reflect.Field f = c.getDeclaredField(n);
            f.setAccessible(true);
            System.out.println("FIELD " + n + " = " + f.get(game.world().player));
        }
        System.out.println("ITEMSET " + GameScreen.itemSet.size());
        if (game.world().player != null) System.out.println("GOLD2 " + gold() + " pt " + game.world().playTime + " map " + game.world().stateValue(2, 0, false));
    }

    int gold() throws Exception {
        java.lang.reflect.Field f = com.galvilin.MapScene.class.getDeclaredField("gold");
        f.setAccessible(true);
        return f.getInt(game.world().player);
    }

    String[] getSlots() throws Exception {
        java.lang.reflect.Field f = com.galvilin.SaveMenu.class.getDeclaredField("slotNames");
        f.setAccessible(true);
        return (String[]) f.get(null);
    }

    @Test
    public void runx() throws Exception {
        ShadowLog.stream = System.out;
        game.start();
        game.waitForScreen(100);
        System.out.println("at title");
        game.idle(300);
        k(22);
        k(23);
        game.idle(500);
        shot("settings");
        {
            Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
            app.graphics.Graphics g = new app.graphics.Graphics(new android.graphics.Canvas(bmp));
            java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("drawFrame", app.graphics.Graphics.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            m.invoke(game.screen(), g, 0, 0, 800, 480, 60, 60, 5, 0);
            System.out.println("FRAME " + Integer.toHexString(bmp.getPixel(100, 100)) + " " + Integer.toHexString(bmp.getPixel(500, 300)));
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField("iconSet");
            f.setAccessible(true);
            java.util.Vector v = (java.util.Vector) f.get(game.screen());
            System.out.println("ICONSET " + v.size() + " " + java.util.Arrays.toString((short[]) v.elementAt(1)));
            Bitmap bmp2 = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
            game.screen().render(new app.graphics.Graphics(new android.graphics.Canvas(bmp2)));
            System.out.println("RENDER " + Integer.toHexString(bmp2.getPixel(100, 100)) + " " + Integer.toHexString(bmp2.getPixel(500, 300)));
        }
        k(22);
        k(20);
        k(20);
        k(22);
        game.idle(300);
        shot("settings2");
        k(2);
        game.idle(500);
        shot("after-settings");
        k(22);
        k(23);
        game.idle(500);
        shot("help");
        for (int i = 0; i < 6; i++) k(20);
        shot("help2");
        k(2);
        game.idle(300);
        k(22); k(22); k(22); k(22);
        shot("cursor5");
        k(23);
        game.idle(500);
        shot("notice");
        k(2);
        game.idle(300);
        k(22);
        k(23);
        game.idle(800);
        shot("saveload");
    }
}
