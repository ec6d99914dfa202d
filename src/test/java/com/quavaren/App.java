/*
 * Gives tests a user's view of the running app. Launch helpers build MainActivity from the
 * launcher intent and wait until navigation is filled. The other helpers walk the view tree to
 * find views by text, hint, or id, then click, type, or swipe. After each action they run the main
 * looper so the app reacts before the next step. Downloads queued with the platform download
 * manager are fetched over the network and marked complete, as the system would do.
 */
package com.quavaren;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;

import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * Drives the app as a user does: launches it, taps what the screen shows, and finds views by
 * their text.
 */
public final class App {
    private App() {}

    /** The app from its launcher, once its config has built the navigation, with its promos closed. */
    public static MainActivity launch() throws InterruptedException {
        MainActivity activity = launchWithPromos();
        // The promo pager is closed only when it is shown, so a launch without promos does not
        // wait on a missing Close button.
        if (activity.findViewById(R.id.pager_promo).isShown()) {
            tap(activity.findViewById(R.id.pager_promo), activity.getString(R.string.close));
        }
        return activity;
    }

    /** The app from its launcher, once its config has built the navigation. */
    public static MainActivity launchWithPromos() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView nav = activity.findViewById(R.id.list_nav);
        // The nav list counts as ready once it has more than one child, which here marks that the
        // config has arrived.
        await(() -> nav.getChildCount() > 1);
        return activity;
    }

    /** The analytics tracker the app sends its hits to. */
    public static Tracker tracker(MainActivity activity) throws ReflectiveOperationException {
        // Read through reflection because the field is private to MainActivity; a rename there
        // makes this throw NoSuchFieldException.
        Field tracker = MainActivity.class.getDeclaredField("_tracker");
        tracker.setAccessible(true);
        return (Tracker) tracker.get(activity);
    }

    /** A finger's swipe to the right over the view, sent to the window as the screen sends it. */
    public static void swipe(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch stays on the view's vertical middle. Positions are computed in window
        // coordinates, because the events go to the window.
        float y = at[1] + view.getHeight() / 2f;
        // For a view at x 0 that is 100 wide, the points are 30, 40 and 90.
        float[] x = {at[0] + view.getWidth() * 0.3f, at[0] + view.getWidth() * 0.4f, at[0] + view.getWidth() * 0.9f};
        long down = SystemClock.uptimeMillis();
        // Four events, 50 ms apart: a down at the first point, moves to the second and third
        // points, then an up. Math.min repeats the third point for the up, so the finger lifts
        // where the last move ended.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, action, x[Math.min(i, 2)], y, 0));
        }
    }

    /** Types Robin Rivera's name, email and password into the registration form under root. */
    public static void typeRegistration(View root) {
        // Fields are found by hint text, so the form must show those hints in English.
        type(root, "First name", "Robin");
        type(root, "Last name", "Rivera");
        type(root, "Email", "robin@kazg.example");
        type(root, "Password", "saguaro");
    }

    /** Registers Robin Rivera through the app, who is then logged in. */
    public static void register(MainActivity activity) throws InterruptedException {
        // Goes through the activity's API rather than the form, passing null for the seven
        // remaining arguments.
        activity.registerUser("Robin", "Rivera", "robin@kazg.example", "saguaro", null, null, null, null, null, null, null);
        // Registration finishes asynchronously, so the helper waits for a current user instead of
        // returning at once.
        await(() -> activity.getCurrentUser() != null);
    }

    /** Opens the drawer, taps the navigation item with this text, and lets the drawer close. */
    public static void nav(MainActivity activity, String title) throws InterruptedException {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_main);
        // Opens without animation, and idles so the nav list lays out its items before the search.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        View item = find(activity.findViewById(R.id.list_nav), title);
        // Fails with the title in the message instead of a NullPointerException on the click.
        assertNotNull("no menu item " + title, item);
        item.performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a view with this text under root and taps it, or the row it is in, as a finger would. */
    public static View tap(View root, String text) throws InterruptedException {
        // A one-element array holds the found view, because the lambda may only assign captured
        // effectively final variables through a holder.
        View[] view = new View[1];
        await(() -> (view[0] = find(root, text)) != null);
        View target = view[0];
        // Text often sits in a non-clickable label inside a clickable row, so the loop climbs to
        // the nearest clickable ancestor. If there is none, it stops at the top of the tree and
        // clicks that view.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the view that carries the text, not the ancestor that was clicked.
        return view[0];
    }

    /** The first shown view under root whose text, or content description, is this text. */
    public static View find(View root, String text) {
        // A hidden or gone view ends the search of its whole subtree. Each level is checked on the
        // way down, so a view under a hidden parent is never matched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The && binds first, so text is compared only on TextViews, while the content description
        // is compared on every view. The match must be exact, so a partial match fails.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        // Depth-first in child order, so the earliest match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text into the field under root that has this hint, as the keyboard would. */
    public static void type(View root, String hint, String text) {
        assertNotNull("no field " + hint, field(root, hint));
        // setText replaces the field's whole content, as in the profile test where "Teddy"
        // replaces the existing first name.
        field(root, hint).setText(text);
    }

    private static EditText field(View root, String hint) {
        // Unlike find, this search ignores visibility, so a field in a hidden layout can still be
        // typed into.
        if (root instanceof TextInputLayout && hint.contentEquals(((TextInputLayout) root).getHint())) {
            return ((TextInputLayout) root).getEditText();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a shown view with this id under root is selected. */
    public static boolean selected(View root, int id) {
        // isShown also checks ancestors, so a selected view inside a hidden parent does not count.
        if (root.getId() == id && root.isShown() && root.isSelected()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (selected(((ViewGroup) root).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Does what the device's download manager does: fetches each pending download to its file. */
    public static void runDownloads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids are tried up to and including the request count. Ids with no request return null and
        // are skipped.
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            // Requests already marked successful are skipped, so calling this again fetches only
            // new downloads.
            if (request != null && shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                File file = new File(shadowOf(request).getDestination().getPath());
                // Creates the destination directory, because FileOutputStream does not create
                // missing parents.
                file.getParentFile().mkdirs();
                long size = 0;
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // size adds up the bytes written, for example 8192 + 8192 + 100 = 16484 for
                    // three reads.
                    for (int read; (read = in.read(buffer)) > 0; size += read) {
                        out.write(buffer, 0, read);
                    }
                }
                // Sets the totals and the status after the copy, so the app never sees a completed
                // download with a partial file.
                shadowOf(request).setTotalSize(size);
                shadowOf(request).setBytesSoFar(size);
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
        }
    }
}
