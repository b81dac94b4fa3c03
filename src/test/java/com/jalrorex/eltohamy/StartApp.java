/*
 * Builds the launcher in Robolectric and, through the ServiceHost, waits until every visible tile
 * has its image. It then prints the tile titles in grid rows and writes a screenshot. Clicking the
 * first tile records an activity start, which is rebuilt as a real activity; its services are run
 * to completion, and its title, screenshot and track titles are printed.
 */
package com.jalrorex.eltohamy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, not part of the test run: starts the app in its host, Robolectric,
 * from the launcher, with the services run as the tests run them; prints what the launcher shows,
 * saves its screenshot as target/launcher.png, then opens the first tile's series and prints it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // Both services are created before the launcher exists, so its binds get their binders.
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.series_grid);
        // Tile images come from background work the host does not wait for, so this polls until
        // they arrive; runUntil fails after ten seconds.
        host.runUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.tile_image)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        int columns = ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
        System.out.println("== " + launcher.getTitle() + " (" + columns + " columns)");
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.tile_title);
            // Each title is padded to 12 characters and a line ends after the last column, so with
            // 3 columns, titles 0 to 2 form the first row.
            System.out.print(String.format("%-12s", "[" + title.getText() + "]") + (i % columns == columns - 1 ? "\n" : ""));
        }
        System.out.println();
        System.out.println("screenshot: " + screenshot(launcher, "launcher.png"));

        grid.getChildAt(0).performClick();
        // The click only records the start; the activity is built from the class named in that
        // recorded intent.
        Activity screen = Robolectric.buildActivity(LauncherActivity.class.getClassLoader()
                .loadClass(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                        .getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
        // Lets the work the screen started in its services finish before its track list is read.
        host.run();
        ListView tracks = (ListView) screen.findViewById(R.id.tracks);
        System.out.println("== tile 1 opens " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        System.out.println("screenshot: " + screenshot(screen, "series.png"));
        for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
            System.out.println("  " + ((AudioItem) tracks.getAdapter().getItem(i)).title);
        }
    }

    private static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Relies on setup() having laid out the decor view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist.
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
