package com.obvator.thor5;

import com.galvilin.GameScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    GameHarness game = new GameHarness();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Job 1: billing init answers, the loading dialog closes, sound prompt, intro, title. */
    @Test
    public void launchReachesTitleMenu() {
        game.start();
        assertFalse(game.activity.initPending);
        game.waitForScreen(107);
        game.key(23);
        game.waitFor("intro or title", 30000, () -> GameScreen.screenId == 108 || GameScreen.screenId == 100);
        game.key(23);
        game.waitForScreen(100);
    }
}
