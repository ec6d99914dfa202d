/*
 * Sets up every app test the same way. Before each test it starts a fresh station server and
 * records its base URL. It boots the host, which clears earlier singletons and returns a running
 * MediaService, then turns the music volume up. After each test it stops the server.
 */
package com.quavaren;

import android.content.Context;
import android.media.AudioManager;

import com.quavaren.media.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A device with its volume up and MediaService running, and a fresh stand-in station server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected String base;
    protected MediaService mediaService;

    @Before
    public void startDevice() throws Exception {
        // The base URL lets tests check links the app builds from the server address.
        base = TestStation.restart().getBase();
        mediaService = Host.boot();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 rather than 0, so the music stream is not muted at the start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    @After
    public void stopServer() {
        // Stopping frees the port, so the next test's restart can bind it again.
        TestStation.stop();
    }
}
