/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * setStatus. That method keeps the status in a field and also commits it to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * ContextWrapper. A loaded or expanded playlist becomes the static currentPlaylist, which later
 * expand and save requests read. A cancel intent is acted on in onStartCommand on the main thread,
 * where it flags the running loader or expander instead of waiting behind earlier queued requests.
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

public class Audioplayer_1612642248_8b1ef3de8e_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand before it is
     * queued.
     */
    public static final String ACTION_CANCEL = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions sent back after each request; receivers read EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS from them.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.sample.media.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.sample.media.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sample.media.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.sample.media.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sample.media.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sample.media.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sample.media.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.sample.media.PlaylistManager.extra.STATUS";
    /**
     * Age limit for a load; zero or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sample.media.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Preference key under which saveStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives one service instance; shared with getCurrentPlaylist and
     * setCurrentPlaylist and replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; loader and expander hold the current job so a cancel can reach
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audioplayer_1612642248_8b1ef3de8e_PlaylistManager() {
        super("Audioplayer_1612642248_8b1ef3de8e_PlaylistManager");
    }


    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the playlist only when the loader finished without cancel or failure and passed the
     * age check; otherwise it returns null and leaves the reason in status. Age is the time read
     * before loading minus the loader's timestamp. With a one-day limit, a timestamp two days old
     * gives 172,800,000 > 86,400,000, so STALE; a timestamp in the future gives a negative age,
     * also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timeBeforeLoad = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = timeBeforeLoad - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent publishes and broadcasts the
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader sets no status here; onHandleIntent checks isCancelled
                    // afterwards and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // Kept apart from other read errors so receivers of PLAYLIST_NOT_LOADED can tell a
                // missing file from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status last committed by setStatus; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This name must match the one in saveStatus, or readers would only ever see UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Same string as the preferences name, with a trailing dot.
     */
    public static String getPrefix() {
        return "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED plus a PLAYLIST_SAVED broadcast, or in ERROR_SAVING plus an error broadcast; a
     * null playlist or a null or empty filename fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;

        }

        setStatus(PlaylistStatus.SAVING);

        try {
            // Kept in the loader field so onDestroy can see it; the SAVING status keeps onDestroy
            // from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

            }
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() is synchronous, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }


    /**
     * Sends the status field as it is at send time, so callers set the error status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent reaches onHandleIntent, since every result is sent through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader cancelled unless a save is in progress, so a running save is
        // not flagged.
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

            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always puts 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result: a flag from onStartCommand or a cancelled
                    // loader or expander discards even a loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            final Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);


                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // Snapshot of the static playlist; the expansion builds from it and replaces the
                // static field only on success.
                Playlist currentPlaylist = Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.currentPlaylist;
                String playlistId = null;
                String filename = null;

                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    // An absent resource id defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException, so the request ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still enables the save; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Checked once before building; a cancel that arrives later is caught by the
                    // expander's isCancelled test below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources r = getResources();


                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                try {
                                    final String[] audioFiles = r.getStringArray(filesResId);
                                    final String[] trackTitles = r.getStringArray(titlesResId);
                                    final String[] trackDescriptions = r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // carry the current playlist's settings over to the expander
                                    expander.baseUrl = currentPlaylist.baseUrl;
                                    expander.storagePath = currentPlaylist.storagePath;
                                    expander.streamPath = currentPlaylist.streamPath;
                                    expander.downloadAllowed = currentPlaylist.downloadAllowed;


                                    // The new playlist takes the id and title handed to the
                                    // expander, plus tracks built from the four arrays.
                                    playlist = expander.addTracks(audioFiles, trackTitles, trackDescriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // a missing array leaves no playlist: ERROR_EXPANDING below
                                }

                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService hears of the expansion before the broadcast and before
                            // any save.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.currentPlaylist = playlist;

                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Runs after the EXPANDED broadcast, so the status moves on to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {

                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING.
                savePlaylist(Audioplayer_1612642248_8b1ef3de8e_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    /**
     * Runs on the main thread for every start, so a cancel takes effect while the worker is still
     * busy. Flagging the loader and expander lets a running job notice. The cancel intent is still
     * passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }
}
