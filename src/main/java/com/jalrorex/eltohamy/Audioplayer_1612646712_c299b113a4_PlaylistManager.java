/*
 * Runs playlist work in a background intent service: it loads a saved playlist file, expands the
 * current playlist from four string-array resources, and saves a playlist to a file. Each request
 * arrives as an intent whose action onHandleIntent dispatches on the worker thread, and each step
 * records its state through setStatus, which writes both a field and shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can read it from any context. Results leave
 * as local broadcasts, and the current playlist lives in a static field that successful loads and
 * expands set and SAVE reads. A cancel intent is caught in onStartCommand, which flags the service
 * and cancels the active loader or expander.
 */
package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * never overlap inside one instance; the volatile fields are the ones also touched from
 * onStartCommand and onDestroy on the main thread.
 */
public class Audioplayer_1612646712_c299b113a4_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; the error broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a cancel intent and never cleared, so afterwards every load in this instance
     * ends as CANCELLED_LOADING and every expand of a non-null playlist as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Used both for loading and, replaced by a new instance, for saving; onDestroy leaves it alone
     * while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Preferences file and key under which the status enum's name is persisted.
     */
    private static final String PREFS_STORE = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Every action and broadcast string starts with the prefix returned by getActionPrefix.
     */
    private static final String LOAD_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.action.CANCEL";

    /**
     * Loaded and expanded broadcasts carry the playlist id; the not-loaded and error broadcasts
     * carry the status name.
     */
    private static final String LOAD_BROADCAST_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String LOAD_ERROR_BROADCAST_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVE_BROADCAST_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXPAND_BROADCAST_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST_ACTION = "com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix that does not start with getActionPrefix.
     */
    private static final String EXTRA_MAX_AGE = "com.jalrorex.eltohamy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.jalrorex.eltohamy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.jalrorex.eltohamy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalrorex.eltohamy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrorex.eltohamy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrorex.eltohamy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrorex.eltohamy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.jalrorex.eltohamy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalrorex.eltohamy.PlaylistManager.extra.PLAYLIST_ID";

    // Holds the playlist after it is loaded or expanded
    private static Playlist loadedPlaylist;

    /**
     * The string names the worker thread; the initial UNKNOWN is held in memory only and reaches
     * preferences at the first setStatus.
     */
    public Audioplayer_1612646712_c299b113a4_PlaylistManager() {
        super("Audioplayer_1612646712_c299b113a4_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAgeMillis is above 0; a load intent built without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1612646712_c299b113a4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);      // do not allow age-based invalidation of saved playlist

        return(intent);
    }

    /**
     * Returns a playlist only on the fresh path and null otherwise; a loader that ends cancelled
     * without failing sets no status here, leaving LOADING for the caller to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimestamp = System.currentTimeMillis();

                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: started at 100,000,000 ms with a saved timestamp of 10,000,000
                    // gives an age of 90,000,000, which exceeds one day (86,400,000) and marks it
                    // STALE; a negative age, meaning a timestamp later than now, is stale too.
                    long playlistAgeMillis = startTimestamp - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before any broadcast; the static
                        // current playlist is set later, by broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none was ever written; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name, though saveStatus only
     * writes name() values.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return(playlistStatus);
    }

    /**
     * EXPANDING counts as loading here and as saving below; once work ends the persisted final
     * status makes both return false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);

        return(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);

        return(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return("com.jalrorex.eltohamy.Audioplayer_1612646712_c299b113a4.PlaylistManager.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside the process and reach only receivers registered with this same
        // LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only if it is pending or running and status is not SAVING,
        // so a loader that is writing a file is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Dispatch order is load, then expand, then save; cancel and unknown actions fall
            // through to empty branches.
            if (!LOAD_ACTION.equals(action)) {
                if (!EXPAND_ACTION.equals(action)) {
                    if (!SAVE_ACTION.equals(action)) {
                        if (!CANCEL_ACTION.equals(action)) {
                            // Unknown action: nothing to do
                        } else {
                            // Cancel requests are handled in onStartCommand
                        }
                    } else {
                        // savePlaylist sets SAVING again itself and reports ERROR_SAVING when no
                        // playlist is current or the filename is missing.
                        setStatus(PlaylistStatus.SAVING);

                        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Reads the static field once, so the rest of this expand works on one
                    // playlist even if the field is replaced meanwhile.
                    Playlist sourcePlaylist = loadedPlaylist;
                    if (sourcePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String sPlaylistId = sourcePlaylist.id;
                        int filesRoot, titlesRoot, descrsRoot, typesRoot;
                        Playlist newPlaylist = null;
                        boolean autoSave = false;

                        // A missing id defaults to 0, which is not a valid resource id, so
                        // getStringArray throws NotFoundException and the request ends as
                        // ERROR_EXPANDING.
                        filesRoot = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesRoot = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descrsRoot = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        typesRoot = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        String tempFile = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test, so with the save flag set the expand
                        // succeeds and then savePlaylist reports ERROR_SAVING.
                        if (!"".equals(tempFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            autoSave = true;
                        }

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                            return;
                        } else if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A fresh expander per request replaces the field, so
                                // onStartCommand and onDestroy cancel the current one.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    try {
                                        String[] expandedFiles = resources.getStringArray(filesRoot);
                                        String[] expandedTitles = resources.getStringArray(titlesRoot);
                                        String[] expandedDescriptions = resources.getStringArray(descrsRoot);
                                        String[] expandedTypes = resources.getStringArray(typesRoot);

                                        // Source metadata is copied so the expanded playlist keeps
                                        // it; tracks come from the four arrays in files, titles,
                                        // descriptions, types order.
                                        expander.description = sourcePlaylist.description;
                                        expander.author = sourcePlaylist.author;
                                        expander.artwork = sourcePlaylist.artwork;
                                        expander.category = sourcePlaylist.category;

                                        newPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        // a missing array leaves no playlist: ERROR_EXPANDING below
                                    }
                                }
                            }
                        }

                        // Cancellation is tested before the result, so a playlist built just as a
                        // cancel arrived is dropped with CANCELLED_EXPANDING.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sPlaylistId);
                        } else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Order: AudioService first, then the broadcast that also sets the
                            // static current playlist, then the optional save, which moves status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            broadcastPlaylistExpanded(newPlaylist);

                            if (autoSave) {
                                savePlaylist(newPlaylist, tempFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sPlaylistId);
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.LOADING);

                String tempFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day counts as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (tempFile == null || "".equals(tempFile)) {
                    // Missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(tempFile, null);
                } else {
                    // Local variable; the static current playlist is set only when
                    // broadcastPlaylistLoaded runs below.
                    Playlist loadedPlaylist = loadPlaylist(tempFile, maxAge);
                    // On any sign of cancellation a playlist already read is discarded and not
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(tempFile, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, tempFile);
                    } else {
                        // Status here is already STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist and goes out as EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(tempFile);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, whereas onHandleIntent
        // would see a cancel only after the current job finished, so the running work is
        // interrupted here.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // A cancel request stops any running load or expand and shuts the service down

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id stops the service without waiting for queued intents, and
            // onDestroy then cancels whatever is still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change is written to preferences on the calling thread, keeping the static
     * helpers in step with the field.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(PREFS_STATUS, playlistStatus);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String sFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOAD_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers calling getLoadedPlaylist see the new playlist.
        setLoadedPlaylist(playlist);

        broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(EXPAND_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String sFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOAD_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // status is read at send time, so it carries whatever setStatus stored last.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String sFilename, String sPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers get null from getStringExtra for these keys.
        if (sFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
        }
        if (sPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // A loader built around the playlist does the writing and replaces the loader field,
            // which onDestroy then spares because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFile);

                    // SAVED is set only once save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(playlistFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFile, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String sFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SAVE_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit, unlike apply, blocks until the value is written to disk.
                editor.commit();
            }
        }
    }
}
