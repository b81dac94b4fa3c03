/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It records
 * each step's status in SharedPreferences and reports results through local broadcasts.
 * onHandleIntent dispatches LOAD to loadPlaylist and SAVE to savePlaylist, and builds an expanded
 * playlist from four string-array resources for EXPAND. A playlist that loads or expands
 * successfully becomes the static current playlist, which later EXPAND and SAVE requests read, so
 * one must be current before either can succeed. CANCEL is caught in onStartCommand on the calling
 * thread and flags the in-flight loader and expander through volatile fields, while static helpers
 * such as isLoading read the persisted status instead of instance fields.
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

/**
 * As an IntentService, requests are queued and handled on one background thread, while lifecycle
 * callbacks and onStartCommand run on the main thread; the volatile fields carry state between the
 * two.
 */
public class Audioplayer_1612646935_21885bd0cc_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, while extra keys use a separate fixed
     * prefix, so getActionPrefix matches only the former.
     */
    static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1612646935_21885bd0cc.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Preference file and key holding the status as an enum name; setStatus writes it and
     * loadStatus reads it back, so static queries see the state last committed by any instance.
     */
    static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1612646935_21885bd0cc.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The currently loaded Playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The Android system's local broadcast manager, for sending broadcasts to this app's other
     * components.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The Playlist.PlaylistLoader in use, may be null. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** The Playlist.PlaylistExpander in use, may be null. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Indicates whether cancellation has been requested. */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1612646935_21885bd0cc_PlaylistManager() {
        super("Audioplayer_1612646935_21885bd0cc_PlaylistManager");
    }

    /**
     * Creates an Intent that, when started, will load the Playlist whose filename is specified.
     *
     * @param c current context
     * @param filename filename of Playlist to load
     *
     * @return the requested Intent
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        // The intent names this service class explicitly, so only this service receives the load
        // request.
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1612646935_21885bd0cc_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Loads regardless of age
        return i;
    }

    /**
     * Attempts to load a Playlist file.
     *
     * @param filename the name of the Playlist file, without path info
     * @param maxAgeMillis the oldest age, in milliseconds, that is acceptable for this file. If
     *                     <=0, then the file will be loaded regardless of age.
     *
     * @return the loaded Playlist, if successfully loaded, otherwise null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The new loader is stored in the volatile field before reading, so onStartCommand or
        // onDestroy can mark it CANCELLED while load runs on the worker thread.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (playlistLoader != null) {
            try {
                // The clock is sampled before the read, so the age compares the file's timestamp
                // with the moment loading began.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled read leaves the status at LOADING and returns null, so the caller
                // decides between a cancelled and a not-loaded broadcast.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The age check applies only when maxAgeMillis is positive. With the one-day
                    // default of 86,400,000 ms, a timestamp two days old gives ageMillis
                    // 172,800,000, which exceeds it, so the status becomes STALE and null is
                    // returned. A timestamp later than the clock gives a negative age and is
                    // treated as stale too.
                    long ageMillis = currentMillis - playlistLoader.timestamp;
                    if ((0 < maxAgeMillis) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is converted; AudioService hears of it here, and the
                        // caller makes it current before broadcasting.
                        newPlaylist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A failure flagged by the loader itself, rather than thrown, maps to the same
                    // status as an IOException.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is told apart from other read errors, so receivers of
                // PLAYLIST_NOT_LOADED can see NOT_FOUND in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Loads the PlaylistManager's status.
     *
     * @param cw current context wrapper
     *
     * @return the PlaylistManager's status
     */
    static PlaylistStatus loadStatus(final ContextWrapper cw) {
        // With no stored key the result is UNKNOWN; otherwise valueOf turns the enum name written
        // by saveStatus back into its constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Exposes the prefix shared by action and broadcast names, not the extra keys.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Replaces the shared playlist that EXPAND and SAVE requests read; onHandleIntent also assigns
     * it after a successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1612646935_21885bd0cc_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Attempts to save the current Playlist to the specified filename.
     *
     * @param playlist playlist to be saved
     * @param filename name of file to be saved to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast carrying no playlist ID.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field while saving; onDestroy sees status SAVING and
            // leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls isSaving
                // already sees the save finished.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it, then the value is persisted
        // for the static queries.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Broadcasts the playlist as saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the status to this app's SharedPreferences.
     *
     * @param key key for value to save in SharedPreferences
     * @param status status object
     */
    private void saveStatus(final String key,
                            final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1612646935_21885bd0cc_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, a loadStatus call on
                // another thread sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers must call setStatus before this to
        // report the right cause.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist ID are each optional and added only when non-null, so receivers
        // must allow either to be absent.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the currently loaded Playlist.
     *
     * @return the currently loaded Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the Playlist is currently being expanded.
     *
     * @return true if it's currently being expanded
     */
    static boolean isExpanding(final ContextWrapper cw) {
        // Reads the persisted status, not the instance field, so it answers without access to the
        // running service.
        return PlaylistStatus.EXPANDING == loadStatus(cw);
    }

    /**
     * Indicates whether the PlaylistManager is currently loading a Playlist.
     *
     * @param cw the current ContextWrapper
     *
     * @return true if it's currently busy loading a Playlist, or expanding
     * one, which implies that it is loading
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // return true.
        return (PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Indicates whether the PlaylistManager is currently saving a Playlist.
     *
     * @param cw the current ContextWrapper
     *
     * @return true if it's currently busy saving a Playlist or expanding
     * one, which implies that it is saving
     */
    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return (PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every broadcast method uses it, so none may run
        // before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; otherwise a pending or running loader is marked
        // CANCELLED directly, which loadPlaylist then sees through isCancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander still pending or running is stopped through its own cancel method.
        if ((playlistExpander != null) && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so loads,
        // expansions and saves never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from here until a later status replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit defaults to one day; createLoadIntent passes 0
                // to disable it.
                long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel arriving after the
                    // file was read still reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged, even though AudioService was already told of the load.
                    if (cancelled ||
                            ((playlistLoader != null) &&
                             playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) &&
                             playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver can read it through getCurrentPlaylist.
                            Audioplayer_1612646935_21885bd0cc_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra holds what loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, letting receivers tell why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already current; without one it ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1612646935_21885bd0cc_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each missing resource ID extra defaults to 0, which names no resource, so
                    // getStringArray throws Resources.NotFoundException and the expansion ends in
                    // ERROR_EXPANDING.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename suppresses the save flag; a null filename still reads
                    // it, and savePlaylist then rejects the save with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point stops the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                try {
                                    String playlistFiles[] =
                                            res.getStringArray(filesResId);
                                    String playlistTitles[] =
                                            res.getStringArray(titlesResId);
                                    String playlistDescriptions[] =
                                            res.getStringArray(descriptionsResId);
                                    String playlistTrackTypes[] =
                                            res.getStringArray(trackTypesResId);
                                    // Metadata the expander's constructor does not take is copied
                                    // from the current playlist, so the expanded playlist keeps
                                    // it.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.subtitle = playlist.subtitle;
                                    playlistExpander.webUrl = playlist.webUrl;
                                    // The four arrays are passed to addTracks as parallel lists,
                                    // and build returns the new playlist.
                                    expandedPlaylist =
                                        playlistExpander.addTracks(playlistFiles,
                                                            playlistTitles,
                                                            playlistDescriptions,
                                                            playlistTrackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // a missing array leaves no playlist: ERROR_EXPANDING below
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null)
                            && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the broadcast and before the optional
                        // save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1612646935_21885bd0cc_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread and sets SAVING, then SAVED or
                        // ERROR_SAVING, replacing EXPANDED as the persisted status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its arguments; a null or empty
                // filename, or no current playlist, turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1612646935_21885bd0cc_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running request.
        if ((i != null) && ACTION_CANCEL.equals(i.getAction())) {
            // The volatile flag reaches the worker thread; the loader's state is set directly
            // while the expander is told through cancel.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The intent is still handed to super below, which queues it for onHandleIntent, where
            // CANCEL does nothing.
            stopSelf();
        }
        return super.onStartCommand(i, flags, startId);
    }
}
