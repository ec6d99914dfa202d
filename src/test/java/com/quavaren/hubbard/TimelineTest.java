/*
 * Exercises the recently played timeline, track details and contests for a registered user. The
 * list helpers read the RecyclerView that is the main container's first child and match rows whose
 * song text starts with the title and a newline, so a title that is only a prefix of another
 * doesn't match. song polls until the row is shown, while row, liked, likeButtons and allShow look
 * only at rows that are laid out now. The first test checks paging past ten items, and that a like
 * or unlike from any of a song's three rows updates all three and is still shown after the screen
 * is reopened.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.App;
import com.quavaren.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TimelineTest extends AppTest {
    private MainActivity activity;
    private View screen;

    private void launchLoggedIn() throws Exception {
        activity = App.launch();
        screen = activity.getWindow().getDecorView();
        App.register(activity);
    }

    /** The timeline's row of the song with this title, once it is shown. */
    private View song(String title) throws InterruptedException {
        await(() -> row(title) != null);
        return row(title);
    }

    private View row(String title) {
        // When the container has no child yet, list is null and the method returns null, so
        // callers can keep polling.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.container_main)).getChildAt(0);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_song)).getText().toString().startsWith(title + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean liked(String title) {
        return row(title) != null && "Liked (1)".contentEquals(((TextView) row(title).findViewById(R.id.button_song_like)).getText());
    }

    /** The like buttons on the rows shown of the song with this title. */
    private List<TextView> likeButtons(String title) {
        // Unlike row, there is no null check here, so this is called only after song has found the
        // list.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.container_main)).getChildAt(0);
        List<TextView> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_song)).getText().toString().startsWith(title + "\n")) {
                buttons.add(list.getChildAt(i).findViewById(R.id.button_song_like));
            }
        }
        return buttons;
    }

    private boolean allShow(String title, String likes) {
        // Exactly three rows must be shown, one for each play of the song, and every one must show
        // the same label.
        return likeButtons(title).size() == 3 && likeButtons(title).stream().allMatch(button -> likes.contentEquals(button.getText()));
    }

    @Test
    public void theTimelineLoadsPageAfterPageAndALikeIsKept() throws Exception {
        launchLoggedIn();
        App.nav(activity, "Recently played");
        song("Desert Highway");
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.container_main)).getChildAt(0);
        // Waiting until getLastSong returns null lets the later pages load before the item count
        // is checked.
        await(() -> activity.getLastSong() == null);
        assertTrue("more than the first page of 10", list.getAdapter().getItemCount() > 10);

        // Each of the song's three plays shows the server's count after a like, and after an unlike of another.
        App.tap(song("Monsoon Season"), "Like (0)");
        await(() -> allShow("Monsoon Season", "Liked (1)"));
        // Tapping the second row unlikes for all three, and tapping the third likes again, so any
        // row acts on the same song.
        likeButtons("Monsoon Season").get(1).performClick();
        await(() -> allShow("Monsoon Season", "Like (0)"));
        likeButtons("Monsoon Season").get(2).performClick();
        await(() -> allShow("Monsoon Season", "Liked (1)"));
        activity.goBack();
        // Draining the main looper finishes the back navigation before the screen is opened again,
        // so the rebuilt list must still show the like.
        shadowOf(Looper.getMainLooper()).idle();
        App.nav(activity, "Recently played");
        await(() -> liked("Monsoon Season"));
    }

    @Test
    public void aTrackShowsItsCommentsAndLeadsToItsArtistToFavorite() throws Exception {
        launchLoggedIn();
        App.nav(activity, "Recently played");
        song("Desert Highway").performClick();
        // Comments are shown as a commenter name and text joined by a colon.
        await(() -> App.find(screen, "Pat Listener: Love this one on the morning drive.") != null);
        App.tap(screen, "The Dry Creek Band");
        TextView bio = activity.findViewById(R.id.text_detail_body);
        // The body is trimmed before comparing, so surrounding whitespace in the shown text
        // doesn't matter.
        await(() -> bio.getText().toString().trim().equals("A four-piece from the east valley."));
        App.tap(screen, "Favorite (0)");
        await(() -> App.find(screen, "Favorited (1)") != null);
        activity.goBack();
        // The back navigation must finish before the artist is tapped again, so the favorite is
        // checked on a page built anew.
        shadowOf(Looper.getMainLooper()).idle();
        App.tap(screen, "The Dry Creek Band");
        await(() -> App.find(screen, "Favorited (1)") != null);
    }

    @Test
    public void contestsListFeaturedFirstAndOpenTheirPages() throws Exception {
        activity = App.launch();
        screen = activity.getWindow().getDecorView();
        App.nav(activity, "Contests");
        App.tap(screen, "Photo of the week");
        ViewGroup list = activity.findViewById(R.id.layout_list);
        // The tap opens the contest's page in WebActivity without leaving the list, so the list
        // can still be read to check that the featured contest heads it.
        assertEquals("Holiday giveaway", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(base + "/pages/photo-contest.html", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
    }
}
