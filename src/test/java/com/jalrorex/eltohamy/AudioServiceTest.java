/*
 * Drives AudioService under Robolectric, where every MediaPlayer source reports a 1000 ms duration
 * and the create listener keeps the shadow of the newest player in player so tests can read its
 * data source. The tests check that a track with a file path plays the file and one without plays
 * its URL. They also check moving to the next track when one ends, stopping or looping after the
 * last, an autoplay PendingIntent that picks a track by URL, and following a playlist reloaded
 * through PlaylistManager.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base of every track URL built by playlist().
     */
    private static final String URL = "http://127.0.0.1:8080/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private ShadowMediaPlayer player;
    private AudioService service;

    @Before
    public void bind() {
        // Each source gets a 1000 ms duration and no preparation delay, so trackEnds, which
        // advances the clock by 1000 ms, reaches the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Replaced on every player creation, so player always holds the shadow of the most recent
        // one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        host.service(AudioService.class);
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ServiceBinder<AudioService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
    }

    @After
    public void stop() {
        // Called directly because the test's binding is never undone.
        service.onDestroy();
    }

    private static Playlist playlist(String id, String... names) {
        Playlist playlist = new Playlist(id, id);
        for (String name : names) {
            playlist.tracks.add(new AudioItem(name, "", URL + name, "audio"));
        }
        return playlist;
    }

    /**
     * Idling the main looper lets the queued prepare and start complete; the shadow's data source
     * must then equal the given file path or URL.
     */
    private void playsFrom(String source) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue("playing " + source, DataSource.toDataSource(source).equals(player.getDataSource()));
    }

    /**
     * Advancing the clock by the 1000 ms duration set in bind makes the current track complete.
     */
    private void trackEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsTheDownloadedFileElseTheUrlThenTheNextTrackAndStopsAfterTheLast() throws Exception {
        Playlist playlist = playlist("pl", "a.mp3", "b.mp3");
        File file = new File(app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        // Only track 0 gets a file path, so it plays from the file while b.mp3 falls back to its
        // URL.
        playlist.tracks.get(0).filePath = file.getPath();

        service.play(playlist, 0);
        playsFrom(file.getPath());
        trackEnds();
        assertSame(playlist.tracks.get(1), service.getCurrentItem());
        playsFrom(URL + "b.mp3");
        trackEnds();
        // Without loop, the end of the last track stops playback and clears the current item.
        assertFalse(service.isPlaying());
        assertNull(service.getCurrentItem());

        // With loop on, the end of track 1, the last, wraps round to track 0.
        playlist.loop = true;
        service.play(playlist, 1);
        trackEnds();
        assertSame(playlist.tracks.get(0), service.getCurrentItem());
    }

    @Test
    public void playsWhatTheAutoplayIntentOfADownloadAsksFor() throws Exception {
        Playlist playlist = playlist("pl", "a.mp3", "b.mp3");
        service.play(playlist, 0);
        File file = new File(app.getFilesDir(), "b.mp3");
        assertTrue(file.createNewFile());

        // Built like a finished download's autoplay intent: the URL selects b.mp3 in the playing
        // playlist, and the given file path is played instead of that URL.
        PendingIntent.getService(app, 0, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_URL, URL + "b.mp3")
                .putExtra(AudioService.EXTRA_FILE_PATH, file.getPath()), PendingIntent.FLAG_IMMUTABLE).send();
        host.run();
        assertSame(playlist.tracks.get(1), service.getCurrentItem());
        playsFrom(file.getPath());
    }

    @Test
    public void goesOnInThePlaylistAManagerReloaded() throws Exception {
        Playlist playlist = playlist("pl", "a.mp3", "b.mp3");
        service.play(playlist, 0);

        // A saved playlist with the same id "pl" but c.mp3 as its second track; once
        // PlaylistManager loads it, the end of track 0 must lead to c.mp3.
        new Playlist.PlaylistLoader(playlist("pl", "a.mp3", "c.mp3")).save(app, "reloaded");
        app.startService(PlaylistManager.createLoadIntent(app, "reloaded"));
        host.run();
        trackEnds();
        playsFrom(URL + "c.mp3");
    }
}
