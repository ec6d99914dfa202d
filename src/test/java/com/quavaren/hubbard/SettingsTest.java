/*
 * Registers a user from the drawer, saves a notification category in settings, and checks that the
 * account keeps it. The category and opt-in choices that neither the settings nor the profile form
 * shows must survive a later profile save. The test then checks that navigation sends a screen hit
 * to the analytics tracker. Once usage statistics are turned off, the app-wide opt-out is set and
 * navigation adds no more hits.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.App;
import com.quavaren.AppTest;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test
    public void notificationCategoriesAreSavedToTheAccountAndAnalyticsStopsWhenTurnedOff() throws Exception {
        MainActivity activity = App.launch();
        View screen = activity.getWindow().getDecorView();
        TextView user = activity.findViewById(R.id.text_nav_user);
        App.tap(user, "Log in");
        App.tap(screen, "Register");
        App.typeRegistration(screen);
        // Ticking partner offers during registration is what the later partners opt-in check
        // relies on.
        App.tap(screen, "Send me offers from station partners");
        App.tap(screen, "Register");
        await(() -> "Robin Rivera".contentEquals(user.getText()));
        // The notifications item's label includes a count, so it is matched through the format
        // string with 4.
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        App.tap(screen, activity.getString(R.string.notifications_settings));
        App.tap(screen, "News");
        App.tap(screen, "Save");
        await(() -> Boolean.TRUE.equals(activity.getCurrentUser().getNotificationCategorySelections().get("news")));
        // rewards was not tapped, so it must still be on after the news category is saved.
        assertTrue(activity.getCurrentUser().getNotificationCategorySelections().get("rewards"));
        // Saving the settings, then the profile, keeps the choices that neither form shows.
        App.tap(user, "Robin Rivera");
        App.type(screen, "City", "Tucson");
        App.tap(screen, "Save");
        await(() -> "Tucson".equals(activity.getCurrentUser().getCity()));
        assertTrue(activity.getCurrentUser().getNotificationCategorySelections().get("news"));
        assertTrue(activity.getCurrentUser().getOptInSelections().get("newsletter"));
        assertTrue(activity.getCurrentUser().getOptInSelections().get("partners"));

        Tracker tracker = App.tracker(activity);
        App.nav(activity, "The Morning Show");
        // &cd is the screen-name field of an analytics hit, so the last hit must name the screen
        // just opened.
        assertEquals("The Morning Show", tracker.getHits().get(tracker.getHits().size() - 1).get("&cd"));
        App.nav(activity, activity.getString(R.string.main_nav_notifications));
        App.tap(screen, activity.getString(R.string.notifications_settings));
        App.tap(screen, "Share usage statistics");
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
        // Hits are counted before the next navigation, so an unchanged count shows that the
        // opt-out stops tracking.
        int hits = tracker.getHits().size();
        App.nav(activity, "The Morning Show");
        assertEquals(hits, tracker.getHits().size());
    }
}
