/*
 * Runs the station server that the app talks to during tests, one instance at a time, held in a
 * static field. restart serves the data directory as it is. restartWith first copies that
 * directory to a temporary one and edits a single file, so a test can change one server reply
 * without touching the originals. await is the common wait: it keeps running the main looper until
 * a condition holds or 15 seconds pass.
 */
package com.quavaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavaren.stationserver.StationServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The stand-in station server on the port the app's api_domain names, with the data of stubs/, and
 * a wait that runs the main looper until a condition holds.
 */
public final class TestStation {
    /**
     * Null while stopped. Only the restart methods set it.
     */
    private static StationServer server;

    private TestStation() {}

    /** A fresh server, so each test starts from the data files alone. */
    public static StationServer restart() throws Exception {
        // The old server is stopped first, so the new one can bind the same port.
        stop();
        // The path is relative to the working directory that tests run in.
        server = StationServer.start(StationServer.DEFAULT_PORT, Paths.get("stubs/server/data"));
        return server;
    }

    /** A fresh server on a copy of the data, whose file has each text given replaced by the one after it. */
    public static StationServer restartWith(String file, String... replacements) throws Exception {
        stop();
        Path source = Paths.get("stubs/server/data");
        Path data = Files.createTempDirectory("station");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so each parent exists before its
            // files are copied. The first entry is the source directory itself, which resolves to
            // the new temporary directory.
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, data.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String text = new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
        // Arguments come in pairs of old and new text, and every occurrence is replaced. For
        // example, restartWith(f, "a", "b", "c", "d") turns a into b, then c into d.
        for (int i = 0; i < replacements.length; i += 2) {
            // A pair whose text is absent fails the test, so a replacement that no longer matches
            // the data is not silently skipped.
            assertTrue(replacements[i], text.contains(replacements[i]));
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(data.resolve(file), text.getBytes(StandardCharsets.UTF_8));
        server = StationServer.start(StationServer.DEFAULT_PORT, data);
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
        // A wall-clock deadline, 15 seconds from the call.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs the main looper's posted work. The sleep lets network and worker threads
            // make progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
