/*
 * Runs account flows end to end against the station server: registering with a form or a social
 * profile, logging out and in, failed logins, the password reset link, profile edits, and
 * listening rewards. Each flow acts only through the screen or the activity's API, then waits on
 * what the user would see, such as the name in the drawer header or a toast. The reward test also
 * steps the main looper's clock to drive the minute pings.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.hubbard.volley.CircleNetworkImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountTest extends AppTest {

    @Test
    public void registerLogOutAndLogInAgain() throws Exception {
        MainActivity activity = App.launch();
        View screen = activity.getWindow().getDecorView();
        TextView user = activity.findViewById(R.id.text_nav_user);
        // Before login, the drawer header shows "Log in". Tapping it opens the login screen.
        App.tap(user, "Log in");
        App.tap(screen, "Register");
        App.typeRegistration(screen);
        // The birthday is typed as eight digits, with no slashes.
        App.type(screen, "Birthday (MM/DD/YYYY)", "03141990");
        App.tap(screen, "Register");
        await(() -> "Robin Rivera".contentEquals(user.getText()));

        App.nav(activity, "Log out");
        // After logout, the header goes back to the "Log in" prompt.
        await(() -> "Log in".contentEquals(user.getText()));
        // The drawer's photo, cleared, draws no picture: only its ring.
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.image_nav_user).draw(canvas);
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            assertNull(shadowOf(canvas).getDrawnCircle(i).paint.getShader());
        }

        App.tap(user, "Log in");
        App.type(screen, "Email", "robin@kazg.example");
        // A deliberately wrong password, to reach the failure path.
        App.type(screen, "Password", "cactus");
        App.tap(screen, "Log in");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed login shows its message as a toast.
        assertEquals("The email address or password is not right.", ShadowToast.getTextOfLatestToast());
        App.tap(screen, "Forgot your password?");
        // The reset link is built from the server base URL and opened in WebActivity.
        assertEquals(base + "/pages/password-reset.html", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
        App.type(screen, "Password", "saguaro");
        App.tap(screen, "Log in");
        await(() -> "Robin Rivera".contentEquals(user.getText()));
    }

    @Test
    public void registerWithFacebookThenLogInWithIt() throws Exception {
        MainActivity activity = App.launch();
        View screen = activity.getWindow().getDecorView();
        TextView user = activity.findViewById(R.id.text_nav_user);
        App.tap(user, "Log in");
        App.tap(screen, "Log in with Facebook");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A first social login with no linked account fails with a message asking the user to
        // register.
        assertEquals("No account is linked to this facebook account yet. Please register.", ShadowToast.getTextOfLatestToast());

        App.tap(screen, "Register");
        App.tap(screen, "Register with Facebook");
        // The form is ready once the profile's first name appears on screen.
        await(() -> App.find(screen, "Frankie") != null);
        App.tap(screen, "Register");
        await(() -> "Frankie Friend".contentEquals(user.getText()));
        App.nav(activity, "Log out");
        App.tap(user, "Log in");
        App.tap(screen, "Log in with Facebook");
        // The second login with the same social profile finds the linked account.
        await(() -> "Frankie Friend".contentEquals(user.getText()));
    }

    @Test
    public void editTheProfile() throws Exception {
        MainActivity activity = App.launch();
        View screen = activity.getWindow().getDecorView();
        TextView user = activity.findViewById(R.id.text_nav_user);
        App.tap(user, "Log in");
        App.tap(screen, "Register");
        App.tap(screen, "Register with Twitter");
        await(() -> App.find(screen, "Terry") != null);
        App.tap(screen, "Register");
        await(() -> "Terry Tweeter".contentEquals(user.getText()));

        // Tapping the logged-in name opens the profile editor.
        App.tap(user, "Terry Tweeter");
        App.type(screen, "First name", "Teddy");
        App.type(screen, "City", "Tucson");
        App.tap(screen, "Save");
        await(() -> "Teddy Tweeter".contentEquals(user.getText()));
        // City has no place in the header, so it is checked on the current user.
        assertEquals("Tucson", activity.getCurrentUser().getCity());
    }

    @Test
    public void listeningLoggedInPingsEachMinuteAndFillsTheRingTowardTheNextReward() throws Exception {
        MainActivity activity = App.launch();
        App.register(activity);
        TextView user = activity.findViewById(R.id.text_nav_user);
        await(() -> "Robin Rivera".contentEquals(user.getText()));
        CircleNetworkImageView photo = activity.findViewById(R.id.image_nav_user);
        // The reward ring starts empty, before any listening.
        assertEquals(0, photo.getPercent(), 0);
        // The companion starts with MediaService and first checks rewards, before the listening.
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first ping must complete before the stream starts, so later percent values come only
        // from listening pings.
        await(() -> ((HubbardApplication) activity.getApplication()).getLastPingResult() != null);

        ((RecyclerView) activity.findViewById(R.id.list_listen)).getChildAt(0).performClick();
        // Delivers the start command that playback sends to MediaService.
        Host.runServices();
        await(() -> mediaService.isPlaying());
        // The companion hears that the stream plays, then pings 100 ms later.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> photo.getPercent() > 0);
        // One minute toward a 60-minute daily goal is 100 / 60, about 1.667 percent.
        assertEquals(100f / 60, photo.getPercent(), 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> photo.getPercent() > 100f / 60);
        // A second minute gives 200 / 60, about 3.333 percent.
        assertEquals(200f / 60, photo.getPercent(), 0.001);
        // An hour today reaches the daily reward, and the ping names the weekly one, of five hours.
        for (int minute = 0; minute < 200 && activity.getCurrentUser().getListenedToday() < 60; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Past the daily goal, the ring measures against 300 minutes. For example, 60 minutes in
        // the week gives 20 percent.
        assertEquals(activity.getCurrentUser().getListenedWeek() * 100f / 300, photo.getPercent(), 0.001);
    }
}
