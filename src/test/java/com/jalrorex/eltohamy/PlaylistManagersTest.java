/*
 * Runs the same four scenarios against every playlist manager service listed in series(), pairing
 * each manager with the resource prefix of the screen that uses it. Series finds each manager's
 * load-intent factory and current-playlist accessors by signature, and learns its action and extra
 * prefixes from one load intent, so intents and broadcast names can be built for any manager.
 * listen() registers a local receiver that records each broadcast as one "NAME status filename
 * playlistId" line, and run() starts intents through a ServiceHost and returns those lines. The
 * current playlist is static state in each manager, so setup clears it and tests set it before
 * expanding or saving.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives each series' playlist manager as its screen does: intents in, local broadcasts out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each row is a manager class's simple name and the prefix of its series' resources; the name
     * pattern labels each run with the manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> series() {
        return Arrays.asList(new Object[][] {
            {"AudioplayerPlaylistManager", "Audioplayer_1612644232_8573c8102f"},
            {"PlaylistManager", "Audioplayer_1612646075_2f0796711d"},
            {"Audioplayer_Service_PlaylistManager", "Audioplayer_1612647521_4f465a61d0"},
            {"Audioplayer_1612643112_92408a4cb0_PlaylistManager", "Audioplayer_1612643112_92408a4cb0"},
            {"Audioplayer_1612643780_cb15142a2a_PlaylistManager", "Audioplayer_1612643780_cb15142a2a"},
            {"Audioplayer_1612645794_3d534331ac_PlaylistManager", "Audioplayer_1612645794_3d534331ac"},
            {"Audioplayer_1612646712_c299b113a4_PlaylistManager", "Audioplayer_1612646712_c299b113a4"},
            {"Audioplayer_1612646935_21885bd0cc_PlaylistManager", "Audioplayer_1612646935_21885bd0cc"},
            {"Audioplayer_1612647250_7639289a73_PlaylistManager", "Audioplayer_1612647250_7639289a73"},
            {"Audioplayer_1612644567_026c727afe_PlaylistManager", "Audioplayer_1612644567_026c727afe"},
            {"Audioplayer_1612647771_2623afb7bc_PlaylistManager", "Audioplayer_1612647771_2623afb7bc"},
            {"Audioplayer_1612645466_6388bb2fa9_PlaylistManager", "Audioplayer_1612645466_6388bb2fa9"},
            {"Audioplayer_1612642248_8b1ef3de8e_PlaylistManager", "Audioplayer_Activity"},
            {"Audioplayer_1612646390_70904de920_PlaylistManager", "AudioplayerActivity"},
            {"Audioplayer_1612648028_10a1cdc55e_PlaylistManager", "Audioplayer_1612648028_10a1cdc55e"},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, services and
     * broadcast list.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<String> broadcasts = new ArrayList<>();
    private final Series series;

    public PlaylistManagersTest(String manager, String screen) throws Exception {
        series = new Series(Class.forName("com.jalrorex.eltohamy." + manager), screen);
    }

    /**
     * A series as its screen reaches it: the manager's load-intent, current-playlist getter and
     * setter (named differently in some managers), its action and extra prefixes, and the series'
     * resources.
     */
    static final class Series {
        final Class<?> manager;
        final String screen;
        final String actions;
        final String extras;

        /**
         * The prefixes come from the manager's own load intent for filename "x": an action
         * "p.action.LOAD" gives actions "p.", and the last extra key ending in "extra.FILENAME"
         * gives extras in the same way.
         */
        Series(Class<?> manager, String screen) throws Exception {
            this.manager = manager;
            this.screen = screen;
            Intent load = loadIntent(RuntimeEnvironment.getApplication(), "x");
            actions = load.getAction().replace("action.LOAD", "");
            String filenameKey = "";
            for (String key : load.getExtras().keySet()) {
                filenameKey = key.endsWith("extra.FILENAME") ? key : filenameKey;
            }
            extras = filenameKey.replace("extra.FILENAME", "");
        }

        /**
         * Looks methods up by return and parameter types, not by name, because the accessors are
         * named differently across managers; the first declared static match wins, and no match
         * fails the test.
         */
        private Method staticMethod(Class<?> returns, Class<?>... parameters) {
            for (Method method : manager.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                        && Arrays.equals(method.getParameterTypes(), parameters)) {
                    return method;
                }
            }
            throw new AssertionError(manager + " has no static " + returns);
        }

        Intent loadIntent(Context context, String filename) throws Exception {
            return (Intent) staticMethod(Intent.class, Context.class, String.class).invoke(null, context, filename);
        }

        Playlist current() throws Exception {
            return (Playlist) staticMethod(Playlist.class).invoke(null);
        }

        void setCurrent(Playlist playlist) throws Exception {
            staticMethod(void.class, Playlist.class).invoke(null, playlist);
        }

        /**
         * Resource names are the screen prefix, an underscore and the name, so screen
         * "AudioplayerActivity" and name "files" look up "AudioplayerActivity_files";
         * getIdentifier returns 0 when no such resource exists.
         */
        int res(String type, String name) {
            Context context = RuntimeEnvironment.getApplication();
            return context.getResources().getIdentifier(screen + "_" + name, type, context.getPackageName());
        }

        String filename() {
            return RuntimeEnvironment.getApplication().getString(res("string", "playlist_file"));
        }

        /**
         * Builds an explicit intent to the manager class with the prefixed action; a null filename
         * still adds the extra key, with a null value.
         */
        Intent intent(String action, String filename) {
            return new Intent(actions + "action." + action, null, RuntimeEnvironment.getApplication(), manager)
                    .putExtra(extras + "extra.FILENAME", filename);
        }

        /**
         * The expand intent names the series' four arrays by resource id and asks the manager to
         * save afterwards, which is why a successful expand is followed by a SAVED broadcast.
         */
        Intent expandIntent(String filename) {
            return intent("EXPAND", filename)
                    .putExtra(extras + "extra.FILES_RES_ID", res("array", "files"))
                    .putExtra(extras + "extra.TITLES_RES_ID", res("array", "titles"))
                    .putExtra(extras + "extra.DESCRIPTIONS_RES_ID", res("array", "descriptions"))
                    .putExtra(extras + "extra.TRACK_TYPES_RES_ID", res("array", "track_types"))
                    .putExtra(extras + "extra.SAVE_AFTER_EXPANDING", true);
        }
    }

    @Before
    public void listen() throws Exception {
        // Every media source prepares at once with a 1000 ms duration, so idling the main looper
        // for 1000 ms lets a playing track finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The current playlist is static, so a value left by an earlier test would change the
        // expand and save results.
        series.setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(series.actions + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category match, as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An absent extra prints as "null", so a SAVED broadcast for file "f" records
                // "PLAYLIST_SAVED null f null".
                broadcasts.add(intent.getAction().replace(series.actions + "broadcast.", "") + " "
                        + intent.getStringExtra(series.extras + "extra.STATUS") + " "
                        + intent.getStringExtra(series.extras + "extra.FILENAME") + " "
                        + intent.getStringExtra(series.extras + "extra.PLAYLIST_ID"));
            }
        }, filter);
    }

    /**
     * Starts all intents before the host delivers any, so they reach the manager in the given
     * order. The list returned is the shared field, which the next run clears, so compare it
     * before calling run again.
     */
    private List<String> run(Intent... intents) throws Exception {
        broadcasts.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
        return broadcasts;
    }

    @Test
    public void expandsFromTheSeriesArraysSavesAndLoadsTheSavedPlaylist() throws Exception {
        String file = series.filename();
        String[] files = app.getResources().getStringArray(series.res("array", "files"));
        Playlist playing = new Playlist("pl", app.getString(series.res("string", "title")));
        playing.tracks.add(new AudioItem("1", "", files[0], "audio"));
        // The expansion should drop this second track, so the player must not move on to it.
        playing.tracks.add(new AudioItem("old", "", "http://127.0.0.1:8080/old.mp3", "audio"));
        series.setCurrent(playing);
        AudioService player = host.service(AudioService.class);
        // Playback starts at the first track, which the expansion keeps in first place.
        player.play(playing, 0);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null null pl", "PLAYLIST_SAVED null " + file + " null"),
                run(series.expandIntent(file)));
        // The player goes on in the expanded playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the first track's 1000 ms the player is at the series' second file rather than the
        // dropped track, so the expansion replaced the tracks of the playlist being played.
        assertEquals(files[1], player.getCurrentItem().url);
        player.onDestroy();

        // Clearing the current playlist means the following load can only come from the saved
        // file.
        series.setCurrent(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null " + file + " pl"), run(series.loadIntent(app, file)));
        Playlist loaded = series.current();
        assertEquals(app.getString(series.res("string", "title")), loaded.title);
        String[] titles = app.getResources().getStringArray(series.res("array", "titles"));
        // The loaded playlist holds exactly the series' files, each with the title at the same
        // index of the titles array.
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).url);
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
    }

    @Test
    public void saysWhyNothingWasLoaded() throws Exception {
        // A missing file is reported with status NOT_FOUND and its filename, but with no playlist
        // id.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND missing null"), run(series.loadIntent(app, "missing")));

        // Without a max age a load takes a file up to one day old.
        new Playlist.PlaylistLoader(new Playlist("pl", "old")).save(app, "old");
        Intent load = series.loadIntent(app, "old");
        // Without the max-age extra the manager applies its default, which this test pins at one
        // day.
        load.removeExtra(series.extras + "extra.MAX_AGE_MILLISECS");
        assertEquals(Arrays.asList("PLAYLIST_LOADED null old pl"), run(load));
        // Setting the file two days back (2 × 86400000 ms = 172800000 ms) makes it older than the
        // default, so the same intent now reports STALE.
        assertTrue(app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE old null"), run(load));

        // A file that holds no playlist fails the load without an exception.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("other", 0))) {
            // The file holds a serialized String rather than a Playlist, so reading it back fails
            // with ERROR_LOADING.
            out.writeObject("not a playlist");
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING other null"), run(series.loadIntent(app, "other")));
    }

    @Test
    public void aCancelTurnsTheWaitingLoadAndExpandIntoErrors() throws Exception {
        // The expand needs a current playlist; otherwise it would fail at once rather than wait.
        series.setCurrent(new Playlist("pl", "title"));
        // Creating the manager here gives access to its worker looper before any intent is
        // delivered.
        Service manager = host.service(series.manager.asSubclass(Service.class));
        // mServiceLooper is the IntentService worker's looper; pausing it keeps the load and the
        // expand queued.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        app.startService(series.loadIntent(app, "f"));
        app.startService(series.expandIntent("f"));
        // step delivers both starts with start ids 1 and 2 but, unlike run, does not idle the
        // paused worker.
        host.step();
        // The cancel reaches the service on the main thread while the load and expand wait.
        manager.onStartCommand(series.intent("CANCEL", null), 0, 3);
        shadowOf(worker).unPause();
        // Called with no intents, run only lets the unpaused worker and the main looper finish.
        List<String> got = run();
        // Only the first two broadcasts are checked; the load is reported with its filename and
        // the expand with the playlist id.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING f null", "ERROR CANCELLED_EXPANDING null pl"),
                got.subList(0, 2));
    }

    @Test
    public void rejectsAnExpandWithoutPlaylistAndAnEmptyFileName() throws Exception {
        // With no current playlist the expand fails before a filename or id is known, so both
        // print as null.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING null null"), run(series.expandIntent("f")));

        series.setCurrent(new Playlist("pl", "title"));
        // An empty filename is echoed as an empty field, which leaves two spaces between the
        // status and the id.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING  null", "ERROR ERROR_SAVING  null"),
                run(series.loadIntent(app, ""), series.intent("SAVE", "")));
        // Removing one array id makes an otherwise valid expand fail, and the failure is reported
        // with the playlist id.
        Intent noTitles = series.expandIntent("f");
        noTitles.removeExtra(series.extras + "extra.TITLES_RES_ID");
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING null pl"), run(noTitles));
    }
}
