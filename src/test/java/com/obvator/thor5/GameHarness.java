package com.obvator.thor5;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galvilin.GameScreen;
import com.galvilin.GameState2;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric as Android does, and acts as a player on it. */
public class GameHarness {
    public ActivityController<GameActivity> controller;
    public GameActivity activity;

    /** Created, started and resumed, then the surface reports its 800x480 size. */
    public GameHarness start() {
        // A launch is a fresh process on a device (onDestroy kills it): no screen left from a test before.
        GameScreen.screenId = 0;
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        GameSurfaceView view = activity.surfaceView;
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
        idle(100);
        return this;
    }

    /** Ends the game loop and its thread, so the next test starts alone. */
    public void stop() throws Exception {
        java.lang.reflect.Field exit = GameScreen.class.getDeclaredField("exitRequested");
        exit.setAccessible(true);
        exit.setBoolean(screen(), true);
        Thread loop = activity.surfaceView.gameThread.thread;
        if (loop != null) {
            loop.join(5000);
        }
    }

    public GameScreen screen() {
        return activity.surfaceView.gameThread.game;
    }

    public GameState2 world() {
        return screen().m_gameState;
    }

    /** Lets the game thread run for ms while the main looper handles what it posts. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until cond holds; fails after timeoutMs. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameScreen.screenId + ")");
            }
            idle(50);
        }
    }

    public void waitForScreen(int id) {
        waitFor("screen " + id, 30000, () -> GameScreen.screenId == id);
    }

    /** An Android key press and release. */
    public void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(120);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(80);
    }

    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.surfaceView.onTouchEvent(e);
        e.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    public void drag(float x1, float y1, float x2, float y2, long holdMs) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        idle(100);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(100);
    }

    /** Presses the positive (-1) or negative (-2) button of the newest dialog. */
    public void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /** From launch through the title's "new game" (first hero, first slot) to play on the map. */
    public GameHarness newGame() {
        start();
        waitForScreen(107);
        key(23);
        waitFor("intro or title", 30000, () -> GameScreen.screenId == 108 || GameScreen.screenId == 100);
        key(23);
        waitForScreen(100);
        for (int i = 0; i < 3; i++) {
            key(23);
            idle(300);
        }
        waitFor("play", 30000, () -> GameScreen.screenId == 101 && world() != null && world().player != null
                && world().stateValue(0, 0, false) == 4);
        return this;
    }

    /** Field `name` of target (declared in its class or a superclass), for state tests can't reach. */
    public static Object field(Object target, String name) throws Exception {
        return fieldOf(target, name).get(target);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        fieldOf(target, name).set(target, value);
    }

    private static java.lang.reflect.Field fieldOf(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
