/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread, and
 * reports each outcome to in-process listeners through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so the static query
 * methods can read progress from any context without the service instance. The static
 * currentPlaylist is shared by the actions: save and expand read it as input, and a successful
 * load or expand replaces it just before its broadcast goes out. A CANCEL intent is acted on as it
 * arrives, while other work waits its turn in the queue.
 */
package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612646390_70904de920_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and broadcastNotLoaded copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last: loadPlaylist and savePlaylist each replace it, and
     * cancellation reaches it by setting its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and checked by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    public Audioplayer_1612646390_70904de920_PlaylistManager() {
        // The name passed to the superclass labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1612646390_70904de920_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper even when no service instance exists; every other status, including UNKNOWN
     * when nothing was stored, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        switch (status) {
            case EXPANDING:
                return true;
        }
        return false;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent; the max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted, while a LOAD intent without this extra gets
     * one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1612646390_70904de920_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager", Context.MODE_PRIVATE);

        // UNKNOWN is returned while the preferences file has no STATUS key; a stored value must be
        // a PlaylistStatus constant name, since valueOf accepts nothing else.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This prefix ends with a dot, so it differs from the preferences file that readStatus and
     * writeStatus use.
     */
    public static String getActionPrefix() {
        return "com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once a context exists, because every broadcast method sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader belongs to a save, so stopping the service leaves
        // it alone; otherwise a pending or running loader is marked cancelled, and a pending or
        // running expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it waits in the queue, so a
        // CANCEL can flag work that onHandleIntent is running right now; the call to super still
        // queues the CANCEL intent, where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, so load, save and expand never
        // overlap each other.
        Playlist loadedPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty name goes straight to ERROR_LOADING; when the name was null the
                // error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    // empty filename, indicate error and do nothing else
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of three signals counts as a cancel: the flag from onStartCommand, a
                    // cancelled loader, or a cancelled expander left from an earlier expand.
                    // Without this check a cancelled load, which returns null, would be reported
                    // as not loaded.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            // The broadcast carries whatever status loadPlaylist left, such as
                            // STALE or NOT_FOUND.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds when this intent is reached, not when the
                // SAVE was sent.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a later change to currentPlaylist does not affect this expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // string array resource ids from the intent
                    int tracksResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra yields id 0, which getStringArray cannot resolve, so the
                    // NotFoundException catch below turns it into ERROR_EXPANDING.
                    int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String expandedPlaylistFilename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a name that is not empty; a null name passes
                    // this test, but savePlaylist then refuses it and reports ERROR_SAVING.
                    boolean shouldSavePlaylist = !("".equals(expandedPlaylistFilename))
                            && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // make sure not cancelled before starting
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        // Returns after reporting, so a cancelled expansion never builds an
                        // expander.
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before the arrays are read, so onDestroy or a
                            // CANCEL can reach it while addTracks runs.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (expander != null) {
                                try {
                                    String[] tracksArray = res.getStringArray(tracksResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                    // Carries the unexpanded playlist's metadata over to the built
                                    // playlist.
                                    expander.source = unexpandedPlaylist.source;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.folder = unexpandedPlaylist.folder;
                                    expander.trackType = unexpandedPlaylist.trackType;

                                    expandedPlaylist =
                                            expander
                                            .addTracks(tracksArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // a missing array leaves no playlist: ERROR_EXPANDING below
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expander cancelled after
                    // building still reports CANCELLED_EXPANDING and the expanded playlist is
                    // dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before broadcastExpanded replaces currentPlaylist,
                        // so during this call getCurrentPlaylist still returns the unexpanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }
                        if (shouldSavePlaylist) {
                            // Saving after the broadcast moves the status on to SAVING and then
                            // SAVED or ERROR_SAVING, so EXPANDED does not stay persisted.
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
            } else if ("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation handled in onStartCommand
            }
        }
    }

    /**
     * The STATUS extra is read from the field at send time, so callers set the status first for
     * the broadcast to name the cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the error and not-loaded broadcasts, this one carries no STATUS extra; SAVED is kept
     * only in the field and preferences.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver calling getCurrentPlaylist sees the loaded
            // playlist.
            currentPlaylist = loadedPlaylist;
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and the
     * reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (this.loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = now - loader.timestamp; // diff between lastModified of file and now
                    // A zero or negative max age skips the check. Example: now 10,000 and
                    // timestamp 4,000 give an age of 6,000, which is STALE with a max of 5,000 and
                    // loads with a max of 0. A negative age, from a timestamp after now, is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.toPlaylist(this); // load into a playlist object
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Always reports: SAVED with a saved broadcast only when save returns without an IOException,
     * otherwise ERROR_SAVING with an error broadcast, which also covers a null playlist and a null
     * or empty name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later CANCEL or onDestroy acts on this save's loader
            // rather than the last load's.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Both writes are needed: the field feeds this instance's broadcasts, and the preferences
        // feed the static readers.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.player.Audioplayer_1612646390_70904de920.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor
                        .commit();
            }
        }
    }
}
