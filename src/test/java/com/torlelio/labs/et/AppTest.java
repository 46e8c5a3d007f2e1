package com.torlelio.labs.et;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests. MainActivity keeps one database helper for the whole process, and a
 * test's process outlives it, so each test closes it for the next test's fresh data folder.
 * Native graphics measure text for real, as the screens that fit their texts need, and every
 * sound plays for a tenth of a second, as Robolectric's player plays only what it is told of.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @Before
    public void describeSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void closeDatabase() {
        MainActivity.getDBHelper(RuntimeEnvironment.getApplication()).close();
    }

    /** Runs the step on a thread of its own, and fails if it throws or has not ended in 20 s, as a hung layout never does. */
    static void endsSoon(Runnable step) throws Exception {
        FutureTask<Void> task = new FutureTask<>(step, null);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        task.get(20, TimeUnit.SECONDS);
    }
}
