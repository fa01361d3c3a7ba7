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
        return start(null);
    }

    /** As start(), with the state a stopped activity saved (onCreate's bundle). */
    public GameHarness start(android.os.Bundle savedState) {
        freshProcess();
        controller = Robolectric.buildActivity(GameActivity.class);
        // setup(bundle) creates, starts and resumes like setup(), and also hands the bundle to the
        // restore callbacks.
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        activity = controller.get();
        GameSurfaceView view = activity.surfaceView;
        // The game gets its size only from this call; the touch points below, such as the joystick
        // at 110,370, assume 800x480.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
        idle(100);
        return this;
    }

    /** Static fields of the app's classes as a new process has them, taken before the first launch. */
    private static java.util.Map<java.lang.reflect.Field, Object> freshStatics;

    /**
     * A launch is a fresh process on a device (onDestroy kills it), but here every test shares one:
     * the game's statics (screen id, shared sprite sets, the dialog singleton, flags read from the
     * saves) are put back as a new process has them.
     */
    static void freshProcess() {
        try {
            // The snapshot is taken once, on the first launch, so it must come before any game
            // code changes a static.
            if (freshStatics == null) {
                freshStatics = new java.util.HashMap<>();
                java.nio.file.Path root = java.nio.file.Paths.get("target/classes");
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
                    for (Object p : files.filter(f -> f.toString().endsWith(".class")).toArray()) {
                        // For example, target/classes/com/galvilin/Geometry.class gives
                        // com.galvilin.Geometry; nested classes keep their $ names.
                        String name = root.relativize((java.nio.file.Path) p).toString().replace('/', '.').replace(".class", "");
                        if (name.startsWith("com.galvilin.") || name.startsWith("com.obvator.thor5.") || name.startsWith("app.")) {
                            // Initializing the class runs its static initializers, so the recorded
                            // value is what a new process starts with.
                            for (java.lang.reflect.Field f : Class.forName(name, true, GameHarness.class.getClassLoader()).getDeclaredFields()) {
                                int m = f.getModifiers();
                                // Final fields cannot be set this way, and synthetic fields and
                                // fields named with a leading __ are left alone.
                                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && !f.isSynthetic()
                                        && !f.getName().startsWith("__")) {
                                    f.setAccessible(true);
                                    // Both the snapshot and each reset are copied, so the game
                                    // never holds the snapshot's own arrays or Vectors.
                                    freshStatics.put(f, copy(f.get(null)));
                                }
                            }
                        }
                    }
                }
            }
            for (java.util.Map.Entry<java.lang.reflect.Field, Object> e : freshStatics.entrySet()) {
                e.getKey().set(null, copy(e.getValue()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot reset the game's statics", e);
        }
    }

    /** A copy of Vectors and arrays (nested ones too), so a reset value is never one the game changed. */
    private static Object copy(Object value) throws Exception {
        if (value instanceof java.util.Vector) {
            // The copy uses the same class, so that class needs a no-argument constructor. Its
            // elements are shared, not copied.
            java.util.Vector copy = (java.util.Vector) value.getClass().getDeclaredConstructor().newInstance();
            copy.addAll((java.util.Vector) value);
            return copy;
        }
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = java.lang.reflect.Array.getLength(value);
        // Arrays are copied level by level; any other object, and any element of a Vector, is
        // shared.
        Object copy = java.lang.reflect.Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            java.lang.reflect.Array.set(copy, i, copy(java.lang.reflect.Array.get(value, i)));
        }
        return copy;
    }

    /** Ends the game loop and its thread, so the next test starts alone. */
    public void stop() throws Exception {
        java.lang.reflect.Field exit = GameScreen.class.getDeclaredField("exitRequested");
        exit.setAccessible(true);
        // The loop stops at its next check of the flag. After 5 s the test carries on whether or
        // not the thread has ended.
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
        // The loop always runs at least once. idleFor moves the main looper's clock on and runs
        // what is due, and the sleep gives the game thread real time.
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
        // If cond already holds, this returns at once without idling.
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

    /**
     * An Android key press and release. The game keeps one pending key, read once a frame: the press
     * is held until it is read and its frame is over (up to 3 s each), so that on a loaded machine
     * the next press is neither replaced, merged nor wiped.
     */
    public void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(120);
        // Each of these waits is capped at 60 x 50 ms = 3 s; after that the key is released
        // anyway.
        for (int i = 0; i < 60 && screen() != null && (int) field(screen(), "keyPending") != 0; i++) {
            idle(50);
        }
        // The frame that read the press may still be handling it, and the handler's input reset
        // would wipe a press made now: wait until that frame is over. In play that is the second
        // tick of the play timer, which counts as a frame starts (a dialog's own loop counts it too);
        // elsewhere the next tick of animTick, which counts as a frame ends.
        boolean play = GameScreen.screenId == 101 && world() != null;
        // For example, with timers[0] at 40 this waits for 42.
        int next = screen() == null ? 0 : play ? world().timers[0] + 2 : screen().animTick + 1;
        for (int i = 0; i < 60 && screen() != null && (play ? world().timers[0] : screen().animTick) < next; i++) {
            idle(50);
        }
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
        // The event is recycled once the view returns, so the view must not keep it.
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

    /** Holds a finger on a HUD button (the game reads it once a frame while held) until cond holds, then lets go. */
    public void press(float x, float y, String what, BooleanSupplier cond) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        waitFor(what, 5000, cond);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /** Holds the joystick (rest point 110,370, lower left) towards x,y until cond holds, then lets go. */
    public void stick(float x, float y, String what, BooleanSupplier cond) {
        // The finger goes down on the rest point first, so the move that follows is read against
        // it.
        touch(MotionEvent.ACTION_DOWN, 110, 370);
        idle(50);
        touch(MotionEvent.ACTION_MOVE, x, y);
        waitFor(what, 15000, cond);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /**
     * Answers the dialog or notice on screen with OK. A press while its text is still being set out
     * only completes the text (a loaded machine sets it out slowly), so OK is pressed until it closes.
     */
    public void confirm() {
        waitFor("a dialog", 5000, () -> com.galvilin.Dialog2.wrappedText != null);
        String[] shown = com.galvilin.Dialog2.wrappedText;
        // The loop compares the text array by reference: any change ends it, whether the text is
        // cleared or replaced by the next dialog. Key 23 is DPAD_CENTER.
        for (int i = 0; com.galvilin.Dialog2.wrappedText == shown; i++) {
            if (i == 20) {
                fail("the dialog stays open (screen " + GameScreen.screenId + ")");
            }
            key(23);
            idle(300);
        }
    }

    /** Walks right along the village path and down into the merchant, answers his line: his shop opens. */
    public void talkToMerchant() {
        stick(170, 370, "right along the path", () -> ((byte[]) field(world().player, "state"))[0] >= 8);
        stick(110, 430, "the merchant's line", () -> com.galvilin.Dialog2.wrappedText != null);
        confirm();
        waitFor("merchant's shop", 5000, () -> !world().menus.isEmpty());
    }

    /** Presses the positive (-1) or negative (-2) button of the newest dialog. */
    public void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /** From launch through the title's "new game" (first hero, first slot) to play on the map. */
    public GameHarness newGame() {
        start();
        waitFor("sound prompt, intro or title", 30000,
                () -> GameScreen.screenId == 107 || GameScreen.screenId == 108 || GameScreen.screenId == 100);
        // A key pressed as the intro ends by itself can carry on past the title (120, 101).
        for (int i = 0; GameScreen.screenId != 100 && GameScreen.screenId != 120 && GameScreen.screenId != 101; i++) {
            if (i == 100) {
                fail("no title menu (screen " + GameScreen.screenId + ")");
            }
            key(23);
            idle(200);
        }
        // START, the slot, the hero: a loaded machine may drop a press while a screen comes up.
        for (int i = 0; i < 10 && GameScreen.screenId != 101; i++) {
            key(23);
            idle(300);
        }
        waitFor("play", 30000, () -> GameScreen.screenId == 101 && world() != null && world().player != null
                && world().stateValue(0, 0, false) == 4);
        return this;
    }

    /** Field `name` of target (declared in its class or a superclass), for state tests can't reach. */
    public static Object field(Object target, String name) {
        try {
            return fieldOf(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object target, String name, Object value) {
        try {
            fieldOf(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field fieldOf(Object target, String name) {
        // The search starts at the object's own class, so a field there hides a superclass field
        // with the same name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // An AssertionError makes the test fail with the field's name rather than raise an
        // unexpected exception.
        throw new AssertionError("no field " + name);
    }
}
