/*
 * Walks an episode download through the app's screens. A tap starts the download and
 * `App.runDownloads` drives the queued work. A selected download button marks the download as
 * finished, and the test waits on that. Playing from the downloads list uses the local file but
 * still reports the remote URL, and removal is confirmed through an alert dialog. The second case
 * removes a download while it is still running and checks that its watcher thread ends. It then
 * checks that an episode chosen again after another still shows its download's end.
 */
package com.quavaren.hubbard.download;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DownloadsTest extends AppTest {

    @Test
    public void downloadedEpisodePlaysFromTheDownloadsListUntilRemoved() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, "The Morning Show");
        RecyclerView list = activity.findViewById(R.id.list_podcast);
        App.tap(list, activity.getString(R.string.podcast_download));
        // Tapping download shows a dialog that must be closed before the list can be tapped again.
        ShadowDialog.getLatestDialog().dismiss();
        App.runDownloads();
        // The download button turns selected once the file is complete, so this waits for the end
        // of the download.
        await(() -> App.selected(list, R.id.button_podcast_player_item_download));

        activity.onBackPressed();
        App.nav(activity, activity.getString(R.string.main_nav_downloads));
        RecyclerView downloads = activity.findViewById(R.id.list_podcast);
        App.tap(downloads, "The Morning Show, episode 7");
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        // Played from downloads, the service streams the local file ("file:" URL) but keeps the
        // episode's remote URL as its original.
        assertTrue(mediaService.getOriginalStreamUrl().startsWith("file:"));
        assertEquals(base + "/media/morning-show-7.mp3?seconds=120", mediaService.getOriginalRemoteStreamUrl());

        App.tap(downloads, activity.getString(R.string.podcast_remove));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finding and tapping the empty-list text serves as the check that the downloads list is
        // now empty.
        App.tap(activity.findViewById(R.id.text_podcast_empty), activity.getString(R.string.podcast_empty));
    }

    @Test
    public void aDownloadWatchedAgainReportsItsEndAndARemovedOneIsNoLongerWatched() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, "The Morning Show");
        RecyclerView list = activity.findViewById(R.id.list_podcast);
        App.tap(list, activity.getString(R.string.podcast_download));
        ShadowDialog.getLatestDialog().dismiss();
        // Chosen in the downloads while it downloads, then removed, it is no longer watched.
        activity.onBackPressed();
        App.nav(activity, activity.getString(R.string.main_nav_downloads));
        // The episode is chosen while its download is still running, so a watcher is attached when
        // it is removed.
        App.tap(activity.findViewById(R.id.list_podcast), "The Morning Show, episode 7");
        App.tap(activity.findViewById(R.id.list_podcast), activity.getString(R.string.podcast_remove));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until no thread named after the download manager's watch thread remains, which
        // shows the removal stopped watching.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                thread -> thread.getName().endsWith("DownloadManagerImpl$WatchThread")));

        // Left for another episode and chosen again, a download still shows its end.
        activity.onBackPressed();
        App.nav(activity, "The Morning Show");
        RecyclerView episodes = activity.findViewById(R.id.list_podcast);
        App.tap(episodes, activity.getString(R.string.podcast_download));
        // Choosing episode 6 and then episode 7 again moves the selection away and back while
        // episode 7's download runs.
        App.tap(episodes, "The Morning Show, episode 6");
        App.tap(episodes, "The Morning Show, episode 7");
        App.runDownloads();
        // Only the re-chosen item can report the end, so a selected button here shows the watch
        // survived the switch.
        await(() -> App.selected(episodes, R.id.button_podcast_player_item_download));
    }
}
