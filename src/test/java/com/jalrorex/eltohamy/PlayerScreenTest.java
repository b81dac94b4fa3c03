/*
 * Opens the app's player screens through Robolectric with AudioService and AudioCacheService
 * handed to ServiceHost, and with a local HTTP server serving audio. Paths under /tagged return a
 * tag built by TrackLoaderTest's helpers, holding TPE1, TALB and TPE2 text frames and followed by
 * 64 zero bytes. /missing answers 404, /slow pauses after ten bytes until release opens, and other
 * paths return 64 zero bytes. The tests drive screens through list clicks, context-menu actions
 * and the options menu, then read row text, dialogs, toasts, preferences and the state of the
 * bound services.
 */
package com.jalrorex.eltohamy;

import static com.jalrorex.eltohamy.TrackLoaderTest.concat;
import static com.jalrorex.eltohamy.TrackLoaderTest.frame;
import static com.jalrorex.eltohamy.TrackLoaderTest.tag;
import static com.jalrorex.eltohamy.TrackLoaderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The player screens as the app starts them, with the services run by the test host. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Every player screen class, in the order the launcher grid shows them; LauncherTest checks
     * its tiles against this array.
     */
    static final Class<?>[] SCREENS = {Audioplayer_1612644232_8573c8102f.class,
            Audioplayer_1612646075_2f0796711d.class, Audioplayer_1612647521_4f465a61d0.class,
            Audioplayer_1612643112_92408a4cb0.class, Audioplayer_1612643780_cb15142a2a.class,
            Audioplayer_1612645794_3d534331ac.class, Audioplayer_1612646712_c299b113a4.class,
            Audioplayer_1612646935_21885bd0cc.class, Audioplayer_1612647250_7639289a73.class,
            Audioplayer_1612644567_026c727afe.class, Audioplayer_1612647771_2623afb7bc.class,
            Audioplayer_1612645466_6388bb2fa9.class, Audioplayer_Activity.class,
            AudioplayerActivity.class, Audioplayer_1612648028_10a1cdc55e.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A tag with artist, album and band text frames, then 64 zero bytes of audio; /tagged paths
     * serve this body.
     */
    private final byte[] tagged = concat(tag(3,
            frame(3, "TPE1", text(0, "The Lecturer", StandardCharsets.ISO_8859_1)),
            frame(3, "TALB", text(0, "The Album", StandardCharsets.ISO_8859_1)),
            frame(3, "TPE2", text(0, "The Band", StandardCharsets.ISO_8859_1))), new byte[64]);
    private String tmpdir;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // A 60000 ms duration keeps a started track playing for the length of a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/tagged") ? tagged : new byte[64];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // /missing answers 404 but still sends a 64-byte body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 10);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The wait is capped at ten seconds, so a test that never opens the latch
                    // cannot block the handler thread for good.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 10, body.length - 10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored instead of failing, and the rest of the body is
                // then never written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host.service(AudioService.class);
        // Both services are handed to the host before any screen binds or starts them.
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends PlayerActivity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume; host.run() then lets the
        // services it started or bound do their work.
        T screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    private static ListView list(PlayerActivity screen) {
        return (ListView) screen.findViewById(R.id.tracks);
    }

    /** The row's title and download status as the list shows them. */
    private static String row(PlayerActivity screen, int position) {
        ListView list = list(screen);
        // Builds a fresh row view from the adapter, so the text reflects the adapter's current
        // data even if the ListView has not redrawn.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.track_title)).getText() + "|"
                + ((TextView) view.findViewById(R.id.track_status)).getText();
    }

    private static AudioItem track(PlayerActivity screen, int position) {
        return (AudioItem) list(screen).getAdapter().getItem(position);
    }

    /**
     * Calls onContextItemSelected directly with a menu item whose menu info names the row, as a
     * long press on that row followed by a menu choice would.
     */
    private static void longPress(PlayerActivity screen, int position, int action) {
        screen.onContextItemSelected(new RoboMenuItem(action) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /**
     * Points row 0 at path on the server and asks for its track info. It returns the message of
     * the info dialog, or null when no such dialog is showing. Dialog id 3 must be the last shown
     * at once, except for an empty path, and the wait ends at dialog id 2 or the first toast.
     */
    private String trackInfo(PlayerActivity screen, String path) throws InterruptedException {
        track(screen, 0).url = url(path);
        longPress(screen, 0, R.string.track_info);
        assertTrue(shadowOf(screen).getLastShownDialogId() == 3 || path.isEmpty());
        host.runUntil(() -> shadowOf(screen).getLastShownDialogId() == 2 || ShadowToast.shownToastCount() > 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog, or a dialog no longer showing, means no info dialog is up, as after
        // the 404 case.
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstOpenExpandsSavesAndListsThePlaylistAndAReopenLoadsIt() {
        Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals("Lecture 1|", row(screen, 0));
        assertTrue(new File(app.getFilesDir(), app.getString(R.string.Audioplayer_Activity_playlist_file)).isFile());
        // The first open leaves the playlist SAVED; the reopen below reads it back from the saved
        // file and reports FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.readStatus(app));

        screen.finish();
        // Clearing the manager's current playlist makes the reopen load from the file instead of
        // reusing the one in memory.
        Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.setCurrentPlaylist(null);
        screen = open(Audioplayer_Activity.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.readStatus(app));
        assertEquals("Lecture 2|", row(screen, 1));
    }

    @Test
    public void aTapPlaysTheTrackAndASecondTapPausesIt() {
        Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        // A click on row 1 plays Lecture 2; the same click while it is playing pauses it.
        list(screen).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.audioService.isPlaying());
        assertEquals("Lecture 2", screen.audioService.getCurrentItem().title);
        list(screen).performItemClick(null, 1, 1);
        assertFalse(screen.audioService.isPlaying());
    }

    @Test
    public void downloadCancelAndDeleteChangeTheList() throws Exception {
        Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        track(screen, 0).url = url("/lecture.mp3");
        longPress(screen, 0, R.string.download);
        // The wait ends only when the row text has caught up with the finished download.
        host.runUntil(() -> row(screen, 0).equals("Lecture 1|Downloaded"));
        File file = new File(screen.cacheService.getFilePath(track(screen, 0).url));
        assertTrue(file.isFile());

        list(screen).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Playing a downloaded track uses its cache file, not its URL.
        assertEquals(file.getPath(), screen.audioService.getCurrentItem().filePath);

        longPress(screen, 0, R.string.delete_download);
        host.runUntil(() -> row(screen, 0).equals("Lecture 1|"));
        assertFalse(file.exists());

        track(screen, 1).url = url("/slow.mp3");
        longPress(screen, 1, R.string.download);
        // /slow keeps the download running, so the cancel lands mid-transfer.
        host.runUntil(() -> row(screen, 1).equals("Lecture 2|Downloading…"));
        longPress(screen, 1, R.string.cancel_download);
        host.runUntil(() -> row(screen, 1).equals("Lecture 2|Download cancelled"));
    }

    @Test
    public void theSettingDecidesWhetherAFinishedDownloadPlays() throws Exception {
        ListView prefs = Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView();
        View view = prefs.getAdapter().getView(0, null, prefs);
        // The first preference's title may wrap; clicking the row turns the autoplay setting on.
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
        prefs.performItemClick(view, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(SettingsActivity.KEY_AUTOPLAY_DOWNLOADS, false));

        Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        track(screen, 1).url = url("/second.mp3");
        longPress(screen, 1, R.string.download);
        // With autoplay on, the finished download starts playing by itself, and it plays from its
        // cache file.
        host.runUntil(() -> screen.audioService.isPlaying());
        assertEquals(track(screen, 1).url, screen.audioService.getCurrentItem().url);
        assertEquals(screen.cacheService.getFilePath(track(screen, 1).url), screen.audioService.getCurrentItem().filePath);

        // commit() writes synchronously, so the setting is off before the next download finishes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.KEY_AUTOPLAY_DOWNLOADS, false).commit();
        screen.audioService.pause();
        track(screen, 0).url = url("/first.mp3");
        longPress(screen, 0, R.string.download);
        host.runUntil(() -> row(screen, 0).equals("Lecture 1|Downloaded"));
        assertFalse(screen.audioService.isPlaying());
    }

    @Test
    public void trackInfoShowsTheTagOrTheItemOrTellsOfAFailure() throws Exception {
        Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        // A tagged file gives the title, the artist, the album and a line from the item; this
        // screen does not show the band frame.
        assertEquals("Lecture 1\nThe Lecturer\nThe Album\nSeries 13, lecture 1", trackInfo(screen, "/tagged.mp3"));
        assertTrue(screen.trackInfoVisible);
        assertEquals("Lecture 1\nSeries 13, lecture 1", trackInfo(screen, "/untagged.mp3"));
        // url("") has no path, so no dialog id 3 is required, and the info comes from the item
        // alone.
        assertEquals("Lecture 1\nSeries 13, lecture 1", trackInfo(screen, ""));
        // A 404 shows no info dialog but a toast, and records an error message that contains the
        // status code.
        assertEquals(null, trackInfo(screen, "/missing.mp3"));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.lastError.contains("404"));
    }

    @Test
    public void theMenuOpensTheSettingsAndTheStorePage() {
        Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_rate);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.jalrorex.eltohamy", store.getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOpensItsOwnPlaylistAndItsTrackInfo() throws Exception {
        // Each screen's playlist id equals its class's simple name, its title comes from the
        // matching _title string, and its tagged track info shows either the album or the band.
        for (Class<?> type : SCREENS) {
            String name = type.getSimpleName();
            PlayerActivity screen = open((Class<? extends PlayerActivity>) type);
            assertEquals(name, screen.getCurrentPlaylist().id);
            assertEquals(app.getString(app.getResources().getIdentifier(name + "_title", "string",
                    app.getPackageName())), screen.getTitle().toString());
            String info = trackInfo(screen, "/tagged.mp3");
            assertTrue(name + ": " + info, info.startsWith("Lecture 1\n")
                    && (info.contains("The Album") || info.contains("The Band")));
            // Finished before the next screen opens, so each loop pass starts from a fresh
            // activity.
            screen.finish();
        }
    }
}
