package com.obvator.thor5;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as Android does, and plays the steps of a
 * plain text file (-Dsteps=FILE), one a line:
 * wait MS | tap X Y | drag X1 Y1 X2 Y2 | key CODE | back | button positive|negative | pause |
 * resume | recreate | relaunch | shot FILE.png. Lines starting with # are comments. Points are screen pixels
 * (800x480).
 * Not run by default; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GameRunner {
    ActivityController<GameActivity> controller;
    GameActivity activity;

    @Test
    public void run() throws Exception {
        // Sends the app's log output to stdout, so it lines up with the "> step" echo below.
        ShadowLog.stream = System.out;
        start();
        // The steps property must be set. Without it, Paths.get receives null and the run stops
        // with a NullPointerException.
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps")));
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Arguments are split on whitespace and their count is not checked, so a step with too
            // few fields throws ArrayIndexOutOfBoundsException.
            step(line.split("\\s+"));
        }
    }

    /** Created, started and resumed, then the surface reports its size, as Android does. */
    void start() {
        GameHarness.freshProcess();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        GameSurfaceView view = activity.surfaceView;
        // The size is reported by hand with the same 800x480 that step coordinates are written
        // for.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
        idle(100);
    }

    void step(String[] s) throws Exception {
        // Read per step, since recreate and relaunch replace the activity and its view.
        GameSurfaceView view = activity.surfaceView;
        switch (s[0]) {
            case "wait":
                idle(Integer.parseInt(s[1]));
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, s[1], s[2]);
                idle(100);
                touch(MotionEvent.ACTION_UP, s[1], s[2]);
                idle(100);
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, s[1], s[2]);
                idle(100);
                touch(MotionEvent.ACTION_MOVE, s[3], s[4]);
                // An optional sixth field sets how long the drag is held before release, in ms;
                // the default is 300.
                idle(Integer.parseInt(s.length > 5 ? s[5] : "300"));
                touch(MotionEvent.ACTION_UP, s[3], s[4]);
                idle(100);
                break;
            case "key":
                int code = Integer.parseInt(s[1]);
                // Down and up are 150 ms apart, so the game loop sees the key held for several
                // passes.
                activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                idle(150);
                activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                idle(100);
                break;
            case "back":
                // Back sends only the key down; no key up follows.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                idle(100);
                break;
            case "button":
                ShadowAlertDialog.getLatestAlertDialog()
                        .getButton(s[1].equals("positive") ? -1 : -2).performClick();
                idle(100);
                break;
            case "pause":
                controller.pause();
                idle(100);
                break;
            case "resume":
                controller.resume();
                idle(100);
                break;
            case "recreate":
                // The activity is recreated with its saved state (as on a configuration change),
                // and the new surface reports its size.
                controller.recreate();
                activity = controller.get();
                activity.surfaceView.surfaceChanged(activity.surfaceView.getHolder(), PixelFormat.RGBA_8888, 800, 480);
                idle(100);
                break;
            case "relaunch":
                // The app ends and is launched again as a new process; its stored data are kept.
                GameHarness ended = new GameHarness();
                ended.activity = activity;
                ended.stop();
                start();
                break;
            case "shot":
                // Reads the buffer under the holder's monitor, so the PNG is not taken while
                // another block holding that monitor runs.
                synchronized (view.getHolder()) {
                    try (FileOutputStream out = new FileOutputStream(s[1])) {
                        view.gameThread.buffer.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                System.out.println("saved " + s[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + s[0]);
        }
    }

    void touch(int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0, so each event stands alone rather
        // than continuing a gesture.
        MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        activity.surfaceView.onTouchEvent(e);
        // The event goes back to the pool here, so it must not be kept after onTouchEvent returns.
        e.recycle();
    }

    /** Lets the game thread run for ms while the main looper handles what it posts. */
    void idle(int ms) {
        // The loop runs at least once, so idle(0) still advances 20 ms. Each pass moves the paused
        // main looper 20 ms of fake time and sleeps 20 ms of real time, which lets the game thread
        // run.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and clears the interrupt flag.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
