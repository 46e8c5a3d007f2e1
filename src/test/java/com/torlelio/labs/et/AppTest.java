package com.torlelio.labs.et;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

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
}
