package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartAppTest extends AppTest {

    @Test
    public void launcherShowsTheStationAndTheListenRowPlaysTheLiveStreamWithItsTitle() throws Exception {
        MainActivity activity = App.launch();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HubbardApplication);
        assertNotNull("injected by Dagger", activity.dispatchingAndroidInjector);
        assertEquals("KAZG 1440 AM", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle()));

        RecyclerView listen = activity.findViewById(R.id.list_listen);
        listen.getChildAt(0).performClick();
        Host.runServices();
        TextView nowPlaying = activity.findViewById(R.id.text_now_playing);
        await(() -> "The Dry Creek Band - Desert Highway".equals(String.valueOf(nowPlaying.getText())));
        await(() -> listen.getChildAt(0).findViewById(R.id.listenMenuItemPlayButton).isSelected());
        assertEquals(base + "/live-aac.m3u", mediaService.getOriginalStreamUrl());
    }
}
