/*
 * Runs playlist work on an IntentService worker thread: each queued intent either loads a playlist
 * file, expands the current playlist from string-array resources, or saves the current playlist to
 * a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoading can read progress from any component.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name.
 * Successful loads and expansions replace the static currentPlaylist before broadcasting. A cancel
 * intent is intercepted in onStartCommand on the main thread, which flags the loader or expander
 * the worker is using.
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

public class Audioplayer_1612647771_2623afb7bc_PlaylistManager
extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ constant starts with the string returned by getActionPrefix, so
     * receivers can match them by that prefix.
     */
    public static final String ACTION_LOAD = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.action.CANCEL";
    /**
     * The EXTRA_ keys use a shorter prefix than the actions and broadcasts, so getActionPrefix
     * does not cover them.
     */
    public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions sent through the LocalBroadcastManager, so they reach only receivers
     * registered in this app process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long in onHandleIntent. A load intent without it gets a one-day limit, and
     * createLoadIntent sets it to 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The preferences file and key where setStatus persists the status name, which readStatus
     * turns back into the enum.
     */
    private static final String PREFS_NAME = "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so getCurrentPlaylist and setCurrentPlaylist share it with other classes without
     * holding a service instance.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and checked by the worker before a load result is
     * broadcast and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Returns the loaded playlist or null; on null the reason is left in status (ERROR_LOADING,
     * STALE or NOT_FOUND), except after a cancelled load, where status stays LOADING for the
     * caller to handle.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long playlistAge;
                // The clock is read before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                // A cancel from onStartCommand can flip the loader's state during load; returning
                // here leaves the caller to detect the cancel and set CANCELLED_LOADING.
                if (this.loader.isCancelled()) return playlist;
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Age of the stored playlist. With the default maxAge of 86,400,000 and a file
                // saved two days earlier, age is about 172,800,000, so the playlist is STALE and
                // null is returned. A timestamp later than now gives a negative age, which also
                // counts as stale.
                playlistAge = now - this.loader.timestamp;
                // A maxAge of zero or less disables the staleness check.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends
                // BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Each status change is written through to preferences at once, so the static readers see it
     * even from another component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is parsed back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null && settings.contains(PREFS_KEY_STATUS)) {
            String statusName = settings.getString(PREFS_KEY_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Uses commit, which writes synchronously, so the status is on disk before the worker moves to
     * its next step.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included, so receivers can tell which step failed; filename and id
     * are added only when known.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1612647771_2623afb7bc_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The shared leading part of every ACTION_ and BROADCAST_ constant, including the trailing
     * dot.
     */
    public static String getActionPrefix() {
        return "com.example.player.Audioplayer_1612647771_2623afb7bc.PlaylistManager.";
    }

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612647771_2623afb7bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1612647771_2623afb7bc_PlaylistManager() {
        super("Audioplayer_1612647771_2623afb7bc_PlaylistManager");
    }

    /**
     * Gets the local broadcaster once per service instance; every broadcast helper below depends
     * on it being set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is destroyed, loader or expander work still pending or running is
     * cancelled. The loader is left alone while status is SAVING, because savePlaylist then holds
     * a loader performing the save.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time. Load, expand and save each set a
     * starting status first, then broadcast either success or an error carrying the final status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        boolean saveAfterExpanding;
        Playlist playlist;
        Playlist newPlaylist;
        Playlist loadedPlaylist;
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; an explicit 0 from createLoadIntent disables
            // the age check.
            long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                loadedPlaylist = this.loadPlaylist(playlistFilename, maxPlaylistAge);
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(playlistFilename, null);
                return;
            }
            // Checked after loading so a cancel that arrived mid-load wins over any result, and
            // the load is reported as CANCELLED_LOADING.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(playlistFilename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Reached when loading yielded null without a cancel; status then holds STALE,
            // NOT_FOUND or ERROR_LOADING for receivers to inspect.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            String playlistId;
            // Expansion works on the current playlist, so a load must have succeeded first; with
            // none, ERROR_EXPANDING is broadcast.
            this.setStatus(PlaylistStatus.EXPANDING);
            newPlaylist = currentPlaylist;
            if (newPlaylist != null) {
                playlistId = newPlaylist.id;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // Resource ids default to 0; getStringArray then throws Resources.NotFoundException,
            // which is caught below and ends in ERROR_EXPANDING.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A missing filename does not, so with the save
            // flag set savePlaylist receives null and reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, newPlaylist.id);
                return;
            } else if (newPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                    if (this.expander != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // Carry the playlist-wide values over to the expanded playlist.
                            expander.artist = newPlaylist.artist;
                            expander.artwork = newPlaylist.artwork;
                            expander.album = newPlaylist.album;
                            expander.genre = newPlaylist.genre;
                            // The four arrays are passed together to addTracks, and build produces
                            // the expanded playlist that replaces the current one.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Checked after building so a cancel from onStartCommand during expansion discards the
            // result.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast and before any save.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with loading, currentPlaylist is swapped before broadcasting so receivers
                    // read the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs on the same worker thread, so status moves EXPANDED, SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, playlistFilename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
        }
        // After a successful expansion control also reaches this test, but the action does not
        // match, so nothing more happens.
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current, so a load or expansion must have run first; with
            // none, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, filename);
            return;
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and stores that loader in the
     * field, which is why onDestroy skips cancelling it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, null filename or empty filename ends with ERROR_SAVING before anything
        // is written.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, playlistFilename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(playlistFilename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind the intent the worker is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag and the loader and expander states are all set, because onHandleIntent
                // checks each of them at different points.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent matches no action
        // for it and returns without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
}
