/*
 * Drives the in-app web view from the main screen. A navigation item starts WebActivity, which is
 * then built from the captured intent, and its web view loads a page on the test server. The
 * page's WebViewClient keeps server pages inside the view and hands a resolvable outside link to
 * another activity. The second case opens a notification's "more" link and checks that the web
 * layer already holds the app's session cookie. Both cases rely on AppTest for `base` and a
 * running app.
 */
package com.quavaren.hubbard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavaren.App;
import com.quavaren.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebTest extends AppTest {

    @Test
    public void aStationLinkOpensInTheAppAndAFacebookLinkGoesOut() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, "Contact us");
        // The nav tap only records an intent. Building WebActivity from that same intent runs the
        // real launch path, extras included.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        WebView page = web.findViewById(R.id.web_page);
        assertEquals(base + "/pages/contact.html", shadowOf(page).getLastLoadedUrl());

        String facebook = "https://www.facebook.com/kazg";
        // The fake activity is registered for exactly this VIEW intent, so the package manager can
        // resolve the outside link to something to start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(facebook)), browser);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // False means the web view loads the server page itself. True means the client took the
        // URL and started an activity, which the next assertion inspects.
        assertFalse(client.shouldOverrideUrlLoading(page, base + "/pages/home.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, facebook));
        assertEquals(facebook, shadowOf(web).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNotificationPageOpensSignedInWithTheAppsSession() throws Exception {
        MainActivity activity = App.launch();
        // The nav label carries the unread count, 4 here, through the format string, so it must
        // match the label exactly.
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        View list = activity.findViewById(R.id.list_notifications);
        App.tap(list, "Road closures on Main Street this weekend.");
        App.tap(list, activity.getString(R.string.podcast_more));
        // The notification's link travels to WebActivity as the EXTRA_URL string, not as intent
        // data.
        assertEquals(base + "/pages/news.html", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
        // This is the WebView cookie store, so the check shows the app's session was copied into
        // it before the page opens.
        assertTrue(CookieManager.getInstance().getCookie(base + "/pages/news.html").contains("station_session="));
        assertEquals("LOG_APPH", activity.getLastDmrSource());
    }
}
