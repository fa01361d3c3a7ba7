package com.obvator.thor5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.galvilin.Dialog2;
import com.galvilin.GameScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static com.obvator.thor5.GameHarness.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The launch, title and shell jobs (1-5, 11-13), played through GameActivity and the running game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleJobsTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Launches and waits for this launch's title menu (the sound prompt and the intro pass by themselves). */
    private void title() {
        // screenId 100 is the title menu; the world must exist too, as the helpers read it.
        game.waitFor("title menu", 30000, () -> game.world() != null && GameScreen.screenId == 100);
    }

    /** Ends this launch and starts the app again, as after an exit. */
    private void relaunch() throws Exception {
        game.stop();
        game.start();
        title();
    }

    /** Distinct colours on a 20-pixel grid of the last frame: a blank screen has one. */
    private int colours() {
        // The idle lets the game thread draw a frame before the buffer is read.
        game.idle(200);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // The 800x480 frame sampled every 20 pixels: 40 x 24 = 960 points.
        for (int y = 0; y < 480; y += 20) {
            for (int x = 0; x < 800; x += 20) {
                seen.add(game.activity.surfaceView.gameThread.buffer.getPixel(x, y));
            }
        }
        return seen.size();
    }

    /** Job 1: billing init answers, the loading dialog closes, the game thread reaches the title menu. */
    @Test
    public void launchReachesTitleMenu() {
        game.start();
        // Billing init has already answered by the time start() returns.
        assertFalse(game.activity.initPending);
        // The loading dialog is the first dialog shown.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        game.waitFor("loading dialog closed", 5000, () -> !loading.isShowing());
        title();
    }

    /** Job 2: new game on the second slot with the second hero, into play at the start of the start map, also in a later launch. */
    @Test
    public void newGameFromTitleStartsPlay() throws Exception {
        game.start();
        title();
        // The new game is started in a second launch, to cover a launch after saves exist.
        relaunch();
        game.key(23);
        // 120 is the slot choice; key 22 then 23 pick the second slot, then the second hero.
        game.waitForScreen(120);
        game.key(22);
        game.key(23);
        game.key(22);
        game.key(23);
        game.waitFor("play", 30000, () -> GameScreen.screenId == 101 && game.world().player != null);
        assertEquals(1, game.world().chapterIndex);
        assertEquals(1, game.world().difficulty);
        assertEquals(1, game.world().stateValue(2, 0, false));
        byte[] tile = (byte[]) field(game.world().player, "state");
        assertEquals(2, tile[0]);
        assertEquals(5, tile[1]);
    }

    /** Job 3: music and the HP/MP auto-recover rates changed on the settings screen, saved as one header, outlive a relaunch. */
    @Test
    public void settingsAreKeptAcrossLaunches() throws Exception {
        game.start();
        title();
        game.key(22);
        game.key(23);
        game.waitForScreen(1);
        // More than two colours shows the settings screen was drawn, not a blank frame.
        assertTrue(colours() > 2);
        Object music = field(game.screen(), "savedSoundIndex");
        game.key(22);
        game.key(20);
        game.key(20);
        game.key(22);
        game.key(20);
        game.key(21);
        game.key(2);
        game.waitForScreen(100);
        assertNotEquals(music, field(game.screen(), "savedSoundIndex"));
        // The recover rates left by the key presses above: 60 for HP, 40 for MP.
        assertArrayEquals(new byte[] {60, 40}, game.world().recoverRates);
        // Each change rewrote the one header record; the title has no warehouse list to write.
        assertEquals(2, app.storage.SaveStore.open("game").nextRecordId());
        // The Warehouse store stays empty, so its ids still start at 1.
        assertEquals(1, app.storage.SaveStore.open("Warehouse").nextRecordId());
        relaunch();
        assertNotEquals(music, field(game.screen(), "savedSoundIndex"));
        assertArrayEquals(new byte[] {60, 40}, game.world().recoverRates);
    }

    /** Job 4: help (keys) and notice (a tap on its entry) open from the title, scroll with the keys, and go back. */
    @Test
    public void helpAndNoticeScroll() throws Exception {
        game.start();
        title();
        game.key(22);
        game.key(22);
        game.key(23);
        game.waitForScreen(2);
        assertTrue(colours() > 2);
        game.key(20);
        game.key(20);
        // Two presses of key 20 put the cursor on row 2.
        assertEquals(2, field(game.screen(), "menuCursor"));
        game.key(2);
        game.waitForScreen(100);
        // 140,300 is the title's notice entry.
        game.tap(140, 300);
        game.waitForScreen(5);
        game.key(20);
        assertEquals(1, field(game.screen(), "menuCursor"));
        game.key(2);
        game.waitForScreen(100);
    }

    /**
     * Job 5: saved from the in-game options on map 0 (through the village door), the game continues
     * after a relaunch on that map and tile, loaded from the title's LOAD entry. On the way the
     * options' music row turns off the music only, and TITLE goes back with no exception drawn.
     */
    @Test
    public void savedGameContinuesFromTitle() throws Exception {
        game.newGame();
        byte[] state = (byte[]) field(game.world().player, "state");
        short[] stats = (short[]) field(game.world().player, "stats");
        // tileToPixel writes straight into stats, so pixel and tile position agree.
        game.world().tileToPixel(17, 5, stats);
        state[0] = 17;
        state[1] = 5;
        state[9] = 1;
        game.stick(170, 370, "the door to map 0", () -> game.world().stateValue(2, 0, false) == 0);
        game.waitFor("play on map 0", 5000, () -> game.world().stateValue(0, 0, false) == 4 && Dialog2.wrappedText == null);
        // Cloned, as the player's state array goes on changing.
        byte[] where = state.clone();
        game.key(1);
        game.key(21);
        game.waitFor("options menu", 5000, () -> game.world().stateValue(0, 0, false) == 13);
        game.key(23);
        game.key(23);
        // canContinue turns true once the slot is written.
        game.waitFor("slot saved", 5000, () -> game.world().canContinue());
        game.key(23);
        game.tap(205, 200);
        game.key(22);
        // The options' music row turns off the music while sound stays on.
        assertEquals(false, field(game.screen(), "musicEnabled"));
        assertEquals(true, field(game.screen(), "useSound"));
        game.key(2);
        game.key(23);
        game.tap(205, 390);
        // Only the return to the title is captured, and any exception printed there fails the
        // check below.
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log, true));
        try {
            game.key(23);
            game.waitForScreen(100);
        } finally {
            // Restored in finally so a failure above still leaves output going to the real stream.
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        relaunch();
        // 660,300 is the title's LOAD entry.
        game.tap(660, 300);
        game.waitForScreen(103);
        game.key(23);
        game.key(23);
        game.waitFor("play", 30000, () -> GameScreen.screenId == 101 && game.world().player != null);
        byte[] loaded = (byte[]) field(game.world().player, "state");
        // Map 0 belongs to chapter 0.
        assertEquals(0, game.world().chapterIndex);
        assertEquals(0, game.world().stateValue(2, 0, false));
        assertEquals(where[0], loaded[0]);
        assertEquals(where[1], loaded[1]);
    }

    /** Job 11: Back pauses under an exit question; cancel and a key go on, confirm ends the activity. */
    @Test
    public void backKeyAsksBeforeExit() {
        game.start();
        title();
        game.back();
        // Back first pauses the game (screen 102) under the exit question.
        assertEquals(102, GameScreen.screenId);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        game.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        // After cancel, a key leaves the pause for the title.
        game.key(23);
        game.waitForScreen(100);
        game.back();
        game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.activity.isFinishing());
    }

    /** Job 11: the rate key (150) in play asks for a rating; accepting it marks the game rated, also after a relaunch. */
    @Test
    public void ratePromptMarksRated() throws Exception {
        game.newGame();
        assertFalse(GameActivity.hasRated);
        game.key(150);
        game.waitFor("rate prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        game.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(GameActivity.hasRated);
        game.stop();
        game.start();
        // The flag is read back from the saved data in the new launch.
        assertTrue(GameActivity.hasRated);
    }

    /** Job 12: pausing the activity or losing focus holds the game on the pause screen; a key goes back. */
    @Test
    public void pauseAndResumeKeepScreen() {
        game.start();
        title();
        game.controller.pause();
        assertEquals(102, GameScreen.screenId);
        assertTrue(GameScreen.paused);
        game.controller.resume();
        game.idle(200);
        assertEquals(102, GameScreen.screenId);
        game.key(23);
        game.waitForScreen(100);
        // Losing window focus pauses the game the same way.
        game.activity.surfaceView.onWindowFocusChanged(false);
        assertEquals(102, GameScreen.screenId);
        game.activity.surfaceView.onWindowFocusChanged(true);
        game.key(23);
        game.waitForScreen(100);
    }

    /** Job 12: the state saved when the activity stops brings a new activity back up with the saves. */
    @Test
    public void savedInstanceStateRestoresGame() throws Exception {
        game.start();
        title();
        game.key(22);
        game.key(23);
        game.waitForScreen(1);
        game.key(20);
        game.key(20);
        game.key(21);
        game.key(2);
        game.waitForScreen(100);
        Bundle saved = new Bundle();
        // The state is saved after the pause, as Android orders them.
        game.controller.pause().saveInstanceState(saved);
        assertEquals(102, GameScreen.screenId);
        game.stop();
        game.start(saved);
        title();
        // The recover rate changed on the settings screen comes back from the saved state.
        assertEquals(40, game.world().recoverRates[0]);
    }

    /** Job 12: an activity recreated in play takes over the running game, paused where it was; a tap goes on. */
    @Test
    public void recreatedActivityKeepsGameInPlay() {
        game.newGame();
        game.stick(200, 370, "a step right", () -> ((byte[]) field(game.world().player, "state"))[0] > 2);
        game.idle(500);
        Object player = game.world().player;
        byte[] where = ((byte[]) field(player, "state")).clone();
        game.controller.recreate();
        // The old activity is gone, so the harness must point at the new one for its keys and
        // taps.
        game.activity = game.controller.get();
        // The new surface gets the 800x480 size the taps' coordinates assume.
        game.activity.surfaceView.surfaceChanged(game.activity.surfaceView.getHolder(), android.graphics.PixelFormat.RGBA_8888, 800, 480);
        game.idle(300);
        assertEquals(102, GameScreen.screenId);
        game.tap(400, 240);
        game.waitForScreen(101);
        // The same player object shows the running game was kept, not reloaded.
        assertSame(player, game.world().player);
        assertEquals(1, game.world().stateValue(2, 0, false));
        assertArrayEquals(new byte[] {where[0], where[1]}, java.util.Arrays.copyOf((byte[]) field(player, "state"), 2));
    }

    /** Job 13: pausing and resuming the activity reports usage. */
    @Test
    public void pauseAndResumeReportUsage() {
        game.start();
        game.controller.pause();
        game.controller.resume();
        String log = ShadowLog.getLogsForTag("UsageReporter").toString();
        assertTrue(log, log.contains("pause") && log.contains("resume"));
        // Pause and resume log at once, but the report is sent by UsageThread, so it is waited
        // for.
        game.waitFor("usage sent by UsageThread", 5000,
                () -> ShadowLog.getLogsForTag("UsageReporter").toString().contains("send usage"));
    }
}
