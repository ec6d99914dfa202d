package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.quavaren.App;
import com.quavaren.AppTest;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test
    public void notificationCategoriesAreSavedToTheAccountAndAnalyticsCanBeTurnedOff() throws Exception {
        MainActivity activity = App.launch();
        activity.registerUser("Robin", "Rivera", "robin@kazg.example", "saguaro", null, null, null, null, null, null, null);
        await(() -> activity.getUser_2() != null);
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        View screen = activity.findViewById(R.id.container_main);
        App.tap(screen, activity.getString(R.string.notifications_settings));
        App.tap(screen, "News");
        App.tap(screen, "Save");
        await(() -> Boolean.TRUE.equals(activity.getUser_2().getNotificationCategorySelections().get("news")));
        assertTrue(activity.getUser_2().getNotificationCategorySelections().get("rewards"));

        App.nav(activity, activity.getString(R.string.main_nav_notifications));
        App.tap(screen, activity.getString(R.string.notifications_settings));
        App.tap(screen, "Share usage statistics");
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
    }
}
