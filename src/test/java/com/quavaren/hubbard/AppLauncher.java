/*
 * Boots the app the way a launcher would and reports the main screen instead of asserting
 * anything. It restarts the test station, boots the host, builds MainActivity from the package's
 * launch intent, then waits until the navigation list has rows. After that it prints the view
 * tree, indented one level per depth, and tries to render the decor view into a PNG under target/.
 * The picture step is guarded so that a graphics failure still leaves the text dump, and the
 * station is stopped after either outcome.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.Host;
import com.quavaren.TestStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program as a user would: the stand-in station server, then MainActivity from the
 * launcher under Robolectric, the host. Prints what the main screen holds and draws it to
 * target/main-screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        System.out.println("Station server: " + TestStation.restart().getBase());
        Application app = RuntimeEnvironment.getApplication();
        Host.boot();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView nav = activity.findViewById(R.id.list_nav);
        // The navigation list fills asynchronously, so the test waits for it before printing or
        // drawing; otherwise both would show an empty screen.
        await(() -> nav.getChildCount() > 0);

        View root = activity.getWindow().getDecorView();
        print(root, "");
        try {
            // The bitmap uses the decor view's laid-out size, which the qualifiers on the class
            // fix at 360 by 640 dp.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Drawn to target/main-screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No picture: Robolectric's native graphics did not load (" + e + ")");
        }
        TestStation.stop();
    }

    /**
     * Prints one line per view, two spaces deeper per level: the class name, the id's resource
     * entry name when an id is set, any non-empty text, an image's content description, and a gone
     * or invisible marker. The children of a gone group are not printed, but an invisible group is
     * still walked.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
