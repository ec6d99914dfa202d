package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.App;
import com.quavaren.AppTest;

import org.junit.Test;

import java.lang.reflect.Field;

public class SettingsTest extends AppTest {

    @Test
    public void notificationCategoriesAreSavedToTheAccountAndAnalyticsStopsWhenTurnedOff() throws Exception {
        MainActivity activity = App.launch();
        App.register(activity);
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        View screen = activity.findViewById(R.id.container_main);
        App.tap(screen, activity.getString(R.string.notifications_settings));
        App.tap(screen, "News");
        App.tap(screen, "Save");
        await(() -> Boolean.TRUE.equals(activity.getUser_2().getNotificationCategorySelections().get("news")));
        assertTrue(activity.getUser_2().getNotificationCategorySelections().get("rewards"));

        Tracker tracker = tracker(activity);
        App.nav(activity, "The Morning Show");
        assertEquals("The Morning Show", tracker.getHits().get(tracker.getHits().size() - 1).get("&cd"));
        App.nav(activity, activity.getString(R.string.main_nav_notifications));
        App.tap(screen, activity.getString(R.string.notifications_settings));
        App.tap(screen, "Share usage statistics");
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
        int hits = tracker.getHits().size();
        App.nav(activity, "The Morning Show");
        assertEquals(hits, tracker.getHits().size());
    }

    private static Tracker tracker(MainActivity activity) throws ReflectiveOperationException {
        Field tracker = MainActivity.class.getDeclaredField("_tracker");
        tracker.setAccessible(true);
        return (Tracker) tracker.get(activity);
    }
}
