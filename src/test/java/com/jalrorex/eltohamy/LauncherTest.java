/*
 * Checks LauncherActivity's series grid against PlayerScreenTest.SCREENS: one tile per screen, in
 * the same order, each titled by the string resource named after the screen's simple name plus
 * "_title", and a click on tile i starts screen i. It also checks that the manifest declares
 * exactly one Glide module, GlideConfiguration.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theGridShowsEverySeriesAndATileOpensIt() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.series_grid);
        assertEquals(PlayerScreenTest.SCREENS.length, grid.getChildCount());
        for (int i = 0; i < PlayerScreenTest.SCREENS.length; i++) {
            String name = PlayerScreenTest.SCREENS[i].getSimpleName();
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.tile_title);
            // The title resource is looked up by name at run time, e.g. Audioplayer_Activity_title
            // for Audioplayer_Activity.
            assertEquals(app.getString(app.getResources().getIdentifier(name + "_title", "string",
                    app.getPackageName())), title.getText().toString());
            // The click must start the activity class at the same index, read back from
            // Robolectric's started-activity queue.
            grid.getChildAt(i).performClick();
            assertEquals(PlayerScreenTest.SCREENS[i].getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void glideTakesGlideConfigurationFromTheManifest() {
        // ManifestParser collects the GlideModule classes declared in the manifest's metadata.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
