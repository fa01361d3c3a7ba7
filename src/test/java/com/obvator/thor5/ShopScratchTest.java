package com.obvator.thor5;

import android.view.MotionEvent;

import com.galvilin.BattleMenu;
import com.galvilin.GameScreen;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ShopScratchTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    String where() throws Exception {
        byte[] st = (byte[]) get(game.world().player, "state");
        short[] ss = (short[]) get(game.world().player, "stats");
        return "tile " + st[0] + "," + st[1] + " px " + ss[0] + "," + ss[1] + " mode " + game.world().stateValue(0, 0, false)
                + " menus " + game.world().menus + " gold " + get(game.world().player, "gold");
    }

    void shot(String path) throws Exception {
        synchronized (game.activity.surfaceView.getHolder()) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
                game.activity.surfaceView.gameThread.buffer.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void explore() throws Exception {
        game.start();
        game.waitForScreen(107);
        game.key(23);
        game.waitFor("intro or title", 30000, () -> GameScreen.screenId == 108 || GameScreen.screenId == 100);
        game.key(23);
        game.waitForScreen(100);
        game.key(23);
        game.idle(500);
        game.key(23);
        game.idle(500);
        game.key(23);
        game.waitFor("play", 30000, () -> GameScreen.screenId == 101 && game.world() != null && game.world().player != null
                && game.world().stateValue(0, 0, false) == 4);
        System.out.println("START " + where());
        game.key(2);
        game.idle(500);
        System.out.println("SHOP " + where());
        shot("/tmp/shop/ps1.png");
        for (int i = 0; i < 4; i++) game.key(20);
        System.out.println("SEL " + get(game.world().menus.get(0), "targetIndex"));
        game.key(23);
        game.idle(1000);
        System.out.println("AFTER " + where() + " thread alive " + game.activity.surfaceView.gameThread.thread.isAlive());
        mm.purchasesdk.Purchase.setAnswerPaid(true);
        game.key(20); game.key(20);
        System.out.println("SEL " + get(game.world().menus.get(0), "targetIndex"));
        game.key(23);
        game.idle(1000);
        mm.purchasesdk.Purchase.setAnswerPaid(false);
        System.out.println("PAID " + where() + " progress " + com.galvilin.ShopScreen.progress + " level " + GameActivity.isPayForLevel + " lvl " + ((short[]) get(game.world().player, "stats"))[25]);
        shot("/tmp/shop/ps2.png");
        System.out.println("cursor " + BattleMenu.cursor);
    }
}
