package com.torlelio.labs.et;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the app's tests. MainActivity keeps one database helper for the whole process, and a
 * test's process outlives it, so each test closes it for the next test's fresh data folder.
 * Native graphics measure text for real, as the screens that fit their texts need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @After
    public void closeDatabase() {
        MainActivity.getDBHelper(RuntimeEnvironment.getApplication()).close();
    }
}
