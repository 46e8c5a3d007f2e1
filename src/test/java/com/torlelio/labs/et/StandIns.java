package com.torlelio.labs.et;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server (stubs/server, default package) in this JVM, and waits on its answers. */
public class StandIns {

    public static HttpServer start(Path folder) {
        try {
            return (HttpServer) Class.forName("StubServer").getMethod("start", Path.class).invoke(null, folder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds, as background tasks post their results to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

}
