/*
 * Covers the rewards screens through the UI: the reward list, entering a contest after registering
 * and completing the profile, checking in with a promo code or a scanned QR code, and checking in
 * at a location once permission is granted. launch must run first in each test, because logIn and
 * the other helpers use the activity and screen fields it sets. toast waits for a toast, returns
 * its text and resets the shadow, so each call sees only toasts raised since the previous call.
 * The QR reader and the location list are built by hand from the intents MainActivity starts, and
 * any result is fed back to MainActivity.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.TestStation;
import com.quavaren.hubbard.data.UserUpdate;
import com.quavaren.hubbard.geolocation.GeolocationListActivity;
import com.quavaren.qrreader.QrReaderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RewardsTest extends AppTest {
    private MainActivity activity;
    private View screen;

    private void launch() throws Exception {
        activity = App.launch();
        screen = activity.getWindow().getDecorView();
    }

    /**
     * With completeProfile the user also gets every field the rewards ask for, and the method
     * waits until the user counts as complete; without it the user is only registered.
     */
    private void logIn(boolean completeProfile) throws Exception {
        App.register(activity);
        if (completeProfile) {
            activity.updateUser(new UserUpdate("Robin", "Rivera", null, "03/14/1990", null, "robin@kazg.example",
                    "602-555-0100", "1 Main St", "Phoenix", "AZ", "85004"), false);
            await(() -> activity.getCurrentUser().isRewardProfileComplete());
        }
    }

    private String toast() throws InterruptedException {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Without the reset the latest toast would stay set, and the next call would return the
        // old text at once.
        ShadowToast.reset();
        return text;
    }

    @Test
    public void enterListenAndWinAfterLoggingInAndCompletingTheProfile() throws Exception {
        launch();
        App.nav(activity, "Rewards");
        // The last reward's title appearing marks the list as loaded; the rows are then read in
        // order and must match this list exactly.
        await(() -> App.find(screen, "Secret word") != null);
        ViewGroup list = activity.findViewById(R.id.layout_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Summer concert tickets", "Daily listener", "Weekly listener", "Visit the studio",
                "Scan at the van", "Secret word"), titles);

        // Entering without an account leads through registration, so the rules and Enter are
        // tapped again and the missing profile fields are then asked for.
        App.tap(screen, "Summer concert tickets");
        App.tap(screen, "I agree to the rules");
        App.tap(screen, "Enter");
        App.tap(screen, "Register");
        App.typeRegistration(screen);
        App.tap(screen, "Register");

        App.tap(screen, "I agree to the rules");
        App.tap(screen, "Enter");
        App.type(screen, "Phone", "602-555-0100");
        App.type(screen, "Address", "1 Main St");
        App.type(screen, "City", "Phoenix");
        App.type(screen, "State", "AZ");
        App.type(screen, "ZIP code", "85004");
        App.type(screen, "Birthday (MM/DD/YYYY)", "03141990");
        App.tap(screen, "Save");

        // Time rows are tagged by day and time; waiting until Save is gone makes sure the profile
        // form has closed before a row is chosen.
        await(() -> screen.findViewWithTag("tue-1700") != null && App.find(screen, "Save") == null);
        screen.findViewWithTag("tue-1700").performClick();
        App.tap(screen, "I agree to the rules");
        App.tap(screen, "Enter");
        // mon-0800 appears in the entry although only tue-1700 was tapped here.
        assertEquals("Entered Summer concert tickets (1) for mon-0800, tue-1700", toast());
        assertEntries(1);
        App.tap(screen, "Remind me");
        assertEquals("notifications on", toast());

        App.nav(activity, "Rewards");
        openReward("Summer concert tickets");
        await(() -> screen.findViewWithTag("tue-1700") != null);
        // Reopening the reward must restore the chosen time's switch from the saved entry.
        assertTrue("the time chosen", ((SwitchCompat) screen.findViewWithTag("tue-1700")).isChecked());
    }

    /** Taps the reward with this title in the rewards list, once the list is there. */
    private void openReward(String title) throws InterruptedException {
        await(() -> activity.findViewById(R.id.layout_list) != null);
        App.tap(activity.findViewById(R.id.layout_list), title);
    }

    private void assertEntries(int entries) {
        String status = String.valueOf(((TextView) activity.findViewById(R.id.text_reward_status)).getText());
        assertTrue(status, status.endsWith("Your entries: " + entries));
    }

    @Test
    public void checkInWithThePromoCodeOfTheOpenTimeAndAScannedQrCode() throws Exception {
        launch();
        logIn(true);
        App.nav(activity, "Rewards");
        App.tap(screen, "Secret word");
        // The open window's row is found by its enabled check-in button, which appears only after
        // the reward's times have loaded.
        await(() -> openPromoTime(screen) != null);
        View open = openPromoTime(screen);
        EditText code = open.findViewById(R.id.input_promo_time);
        code.setText("CACTUS");
        App.tap(open, "Check in");
        // A wrong code gives the mismatch toast and adds no entry; the right code then checks in
        // once.
        assertEquals("That code doesn't match Secret word.", toast());
        code.setText("SAGUARO");
        App.tap(open, "Check in");
        assertEquals("Checked in to Secret word (1)", toast());
        assertEquals(View.VISIBLE, open.findViewById(R.id.image_promo_time_check).getVisibility());
        assertEntries(1);
        // Opened again, the window checked into is marked and closed to another check-in.
        activity.goBack();
        openReward("Secret word");
        await(() -> activity.findViewById(R.id.image_promo_time_check) != null);
        // After the check-in no window has an enabled button, so no open row is found.
        assertNull(openPromoTime(screen));
        assertEntries(1);

        activity.goBack();
        App.tap(screen, "Scan at the van");
        // The code the scanner activity will return is set before the scan starts.
        QrReaderActivity.setCode("KAZG-VAN-2026");
        App.tap(screen, "Scan the code");
        // The scan is started for a result, so the scanner is built from that intent, and its
        // result code and intent are handed back to MainActivity as the system would do.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        QrReaderActivity scanner = Robolectric.buildActivity(QrReaderActivity.class, scan.intent).setup().get();
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Checked in to Scan at the van (1)", toast());
    }

    /** The row of the promo-code time whose window is open now: its check-in button is enabled. */
    private static View openPromoTime(View root) {
        if (root.getId() == R.id.button_promo_time && root.isEnabled()) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = openPromoTime(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void checkInAtAStudioLocationOnceTheLocationIsAllowed() throws Exception {
        launch();
        // A location check-in needs only a login, not a complete profile.
        logIn(false);
        App.nav(activity, "Rewards");
        App.tap(screen, "Visit the studio");
        App.tap(screen, "Locations");
        Intent locations = shadowOf(activity).getNextStartedActivity();
        // The location list opens as its own activity; it is built from the started intent only to
        // check that a location is listed.
        GeolocationListActivity list = Robolectric.buildActivity(GeolocationListActivity.class, locations).setup().get();
        assertNotNull(App.find(list.getWindow().getDecorView(), "Stage at the park"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.4501);
        here.setLongitude(-112.0702);
        // The location is simulated before the check-in so the app has a fix as soon as permission
        // is granted.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        App.tap(screen, "Check in here");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted in the shadow, then the result is delivered to the activity as
        // the system would deliver it after the user allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Checked in to Visit the studio (1)", toast());
        // The check-in must also reach the station, as a recorded device call that carries status
        // 1.
        await(() -> TestStation.server().getDevices().values().stream().anyMatch(calls -> calls.toString().contains("\"status\":1")));
    }
}
