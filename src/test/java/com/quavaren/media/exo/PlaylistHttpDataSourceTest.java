/*
 * Serves, from a local HTTP server, a PLS playlist whose first entry answers 404 and whose second
 * is an ICY stream carrying one title. Both tests drive PlaylistHttpDataSource, wrapped around a
 * data source from IcyHttpDataSourceFactory, against that server. One test checks that the open
 * lands on the live entry, that metadata is removed from the bytes read, and that the title
 * reaches the listener once the main looper runs. The other makes every entry fail, then checks
 * that a later open tries them again.
 */
package com.quavaren.media.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class PlaylistHttpDataSourceTest {
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read on the server's handling thread, hence volatile; while
     * true, /live answers 503 so both playlist entries fail.
     */
    private volatile boolean outage;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/live.pls", exchange -> {
            // The dead /gone entry comes first, so reaching /live requires the data source to move
            // past a failed entry.
            byte[] pls = ("[playlist]\nFile1=" + base + "/gone\nFile2=" + base + "/live\nNumberOfEntries=2\n").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/x-scpls");
            exchange.sendResponseHeaders(200, pls.length);
            exchange.getResponseBody().write(pls);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/live", exchange -> {
            if (outage) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] audio = new byte[16];
            byte[] meta = "StreamTitle='Artist - Song';".getBytes(StandardCharsets.UTF_8);
            body.write(audio);
            // The ICY length byte counts 16-byte blocks: the 28-byte title needs (28 + 15) / 16 =
            // 2.
            body.write((meta.length + 15) / 16);
            body.write(meta);
            // Pads the title to whole blocks, 4 zero bytes here; the outer % 16 makes this 0 when
            // the title is already aligned.
            body.write(new byte[(16 - meta.length % 16) % 16]);
            body.write(audio);
            exchange.getResponseHeaders().set("icy-metaint", "16");
            // Length 0 makes the server send the 65-byte body chunked, with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void plsLeadsPastADeadEntryToTheIcyStreamWhoseTitleReachesTheListener() throws Exception {
        List<String> titles = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();
        IcyHttpDataSourceFactory icyFactory = new IcyHttpDataSourceFactory(client, "test", null,
                new Handler(Looper.getMainLooper()), (title, metadata) -> titles.add(title));
        DataSource source = new PlaylistHttpDataSource(client, "test", icyFactory.createDataSource());

        source.open(new DataSpec(Uri.parse(base + "/live.pls")));
        // getUri reports the entry that served the data, not the playlist's URI.
        assertEquals(base + "/live", source.getUri().toString());
        byte[] buffer = new byte[64];
        int audioBytes = 0;
        for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            audioBytes += read;
        }
        source.close();
        // Runs what is queued on the main looper, whose Handler the factory received, so titles
        // delivered there are counted before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Two 16-byte audio runs; the length byte and the 32 metadata bytes must not reach the
        // reader.
        assertEquals("metadata is stripped from the audio", 32, audioBytes);
        assertEquals(1, titles.size());
        assertTrue(titles.contains("Artist - Song"));
    }

    @Test
    public void afterEveryEntryFailedOnceTheNextOpenTriesThemAgain() throws Exception {
        OkHttpClient client = new OkHttpClient();
        DataSource source = new PlaylistHttpDataSource(client, "test",
                new IcyHttpDataSourceFactory(client, "test", null,
                new Handler(Looper.getMainLooper()), (title, metadata) -> {}).createDataSource());
        outage = true;
        // /gone answers 404 and /live 503, so every entry fails and the open throws.
        assertThrows(HttpDataSource.HttpDataSourceException.class, () -> source.open(new DataSpec(Uri.parse(base + "/live.pls"))));
        outage = false;
        // The same instance opens again after a fully failed round, and with the outage over it
        // reaches /live.
        source.open(new DataSpec(Uri.parse(base + "/live.pls")));
        assertEquals(base + "/live", source.getUri().toString());
        source.close();
    }
}
