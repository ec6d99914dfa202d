/*
 * Runs the Open Mic recorder. Record asks for the audio permission, and the test grants it and
 * delivers the result itself. Stop and Send then produce a chooser that wraps an email intent,
 * with the recording shared through the app's file provider. The preview plays through
 * ShadowMediaPlayer, which is set to fail, so the preview button must clear and a toast must
 * report the failure.
 */
package com.quavaren.hubbard.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.hubbard.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class OpenMicTest extends AppTest {

    @Test
    public void recordsAMessageAndSendsItByEmail() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, "Open Mic");
        App.tap(activity.getWindow().getDecorView(), "Record");
        // Record does not start straight away; it asks for RECORD_AUDIO first.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not call back on its own, so the granted result is passed to the
        // activity directly. This is what starts the recording.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        App.tap(activity.getWindow().getDecorView(), "Stop");
        App.tap(activity.getWindow().getDecorView(), "Send");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"studio@kazg.example", "producer@kazg.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Open Mic", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri recording = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The recording goes out as a file-provider URI under this authority, so the receiving app
        // can read it.
        assertEquals("com.quavaren.kazgam.fileprovider", recording.getAuthority());

        // A recording the player fails on: the preview stops and shows the error.
        ShadowMediaPlayer.MediaInfo unplayable = new ShadowMediaPlayer.MediaInfo(30000, 0);
        unplayable.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Every player created after this gets the failing media, whatever its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> unplayable);
        View preview = App.tap(activity.getWindow().getDecorView(), "Preview");
        assertTrue(preview.isSelected());
        // Advancing 1 s passes the 100 ms error, so the preview button clears and the toast
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(preview.isSelected());
        assertEquals("The message couldn't be played.", ShadowToast.getTextOfLatestToast());
    }
}
