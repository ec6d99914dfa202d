package com.quavaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavaren.stationserver.StationServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The stand-in station server on the port the app's api_domain names, with the data of stubs/, and
 * a wait that runs the main looper until a condition holds.
 */
public final class TestStation {
    private static StationServer server;

    private TestStation() {}

    /** A fresh server, so each test starts from the data files alone. */
    public static StationServer restart() throws Exception {
        stop();
        server = StationServer.start(StationServer.DEFAULT_PORT, Paths.get("stubs/server/data"));
        return server;
    }

    public static StationServer server() {
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
