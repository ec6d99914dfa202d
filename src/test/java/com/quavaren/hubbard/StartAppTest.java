package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.Host;
import com.quavaren.TestStation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestStation.restart();
        app = RuntimeEnvironment.getApplication();
        Host.boot();
    }

    @After
    public void tearDown() {
        TestStation.stop();
    }

    @Test
    public void launcherShowsTheStationAndTheListenRowPlaysTheLiveStreamWithItsTitle() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertTrue(app instanceof HubbardApplication);
        assertNotNull("injected by Dagger", activity.dispatchingAndroidInjector);

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        await(() -> "KAZG 1440 AM".equals(String.valueOf(toolbar.getTitle())));
        RecyclerView listen = activity.findViewById(R.id.list_listen);
        await(() -> listen.getChildCount() == 1);

        listen.getChildAt(0).performClick();
        Host.runServices();
        TextView nowPlaying = activity.findViewById(R.id.text_now_playing);
        await(() -> "The Dry Creek Band - Desert Highway".equals(String.valueOf(nowPlaying.getText())));
        await(() -> listen.getChildAt(0).findViewById(R.id.listenMenuItemPlayButton).isSelected());
        assertEquals(app.getString(R.string.main_nav_listen),
                ((TextView) ((RecyclerView) activity.findViewById(R.id.list_nav)).getChildAt(0)).getText().toString());
    }
}
