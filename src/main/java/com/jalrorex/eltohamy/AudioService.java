package com.jalrorex.eltohamy;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays tracks with MediaPlayer: from the track's downloaded file when there is one, else from its
 * URL. When a track of the playlist ends the next one plays; after the last one playback stops, or
 * starts over when the playlist loops. Screens bind to it; the autoplay PendingIntent that a
 * download carries starts it with ACTION_PLAY.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.jalrorex.eltohamy.AudioService.action.PLAY";
    /** The URL of the track to play; the track is looked up in the playlist being played. */
    static final String EXTRA_URL = "com.jalrorex.eltohamy.AudioService.extra.URL";
    /** The downloaded file to play the track from, when the sender knows it. */
    static final String EXTRA_FILE_PATH = "com.jalrorex.eltohamy.AudioService.extra.FILE_PATH";

    /** The running instance, reached by the playlist managers through the static calls. */
    private static volatile AudioService instance;

    /**
     * Every change to the player's state runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The current track's place in the playlist, or -1 for a track from outside it. */
    private int index = -1;

    /** A manager loaded a playlist: it replaces the one playing when the ids match. */
    static void onPlaylistLoaded(Playlist playlist) {
        update(playlist);
    }

    /** A manager expanded a playlist: it replaces the one playing when the ids match. */
    static void onPlaylistExpanded(Playlist playlist) {
        update(playlist);
    }

    private static void update(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        // The managers call from their worker threads; the player's state is kept on the main one.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Playlist playing = service.playlist;
                // A playlist without an id never replaces the one playing.
                if (playing != null && playing.id != null && playing.id.equals(newPlaylist.id)) {
                    service.playlist = newPlaylist;
                    // The track is found again by URL, since the new playlist may order it
                    // differently. When it is gone the index is -1, and playback stops after it.
                    service.index = service.currentItem == null
                            ? -1 : indexOf(newPlaylist, service.currentItem.url);
                }
            }
        });
    }

    private static int indexOf(Playlist playlist, String url) {
        // A null playlist gives -1.
        for (int i = 0; playlist != null && i < playlist.tracks.size(); i++) {
            if (playlist.tracks.get(i).url != null && playlist.tracks.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // The instance is published only once the player exists and has its listeners.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** ACTION_PLAY plays the track with EXTRA_URL, from the playlist when it is in it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_URL);
            int found = indexOf(playlist, url);
            // A URL that is not in the playlist plays as a bare track, and its index -1 stops
            // playback at its end. A given file path overwrites the path of the playlist's own
            // track.
            AudioItem item = found >= 0 ? playlist.tracks.get(found) : new AudioItem(null, null, url, null);
            if (intent.hasExtra(EXTRA_FILE_PATH)) {
                item.filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            }
            index = found;
            playItem(item);
        }
        // After being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at index; the playlist then goes on with the tracks after it. */
    public void play(Playlist playlist, int index) {
        this.playlist = playlist;
        this.index = index;
        // index must lie within tracks, or get throws.
        playItem(playlist.tracks.get(index));
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        // MediaPlayer may start only once onPrepared has run.
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** The track playing or paused, or null when playback has stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private void playItem(AudioItem item) {
        currentItem = item;
        prepared = false;
        // The player must be reset before setDataSource from any state but idle.
        player.reset();
        try {
            // A path whose file is gone, for example evicted by the cache, falls back to streaming
            // the URL.
            boolean downloaded = item.filePath != null && new File(item.filePath).isFile();
            player.setDataSource(downloaded ? item.filePath : item.url);
            // Playback starts later, in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        currentItem = null;
        index = -1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The next track plays; a track from outside the playlist (-1) never advances.
        if (index >= 0 && index + 1 < playlist.tracks.size()) {
            play(playlist, index + 1);
        } else if (index >= 0 && playlist.loop) {
            play(playlist, 0);
        } else {
            stop();
        }
    }
}
