/*
 * onCreate registers local receivers for the manager's playlist broadcasts and the cache service's
 * broadcasts, binds AudioService and AudioCacheService, and then asks the manager to load the
 * saved playlist. A not-loaded reply makes a fresh playlist and requests its expansion; a loaded
 * or expanded reply copies its tracks into the list. A tap plays a row, and a long press opens a
 * menu for downloads and track info. A track-info lookup runs on a TrackLoader, and its outcome
 * returns through the subclass's helpers posted to a main-thread handler. stopLookup and
 * clearMessages cut that path.
 */
package com.jalrorex.eltohamy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The player logic every series screen shares. A screen names its playlist manager (its load
 * intent, action and extra prefixes, current-playlist getter and setter), its resources and its
 * track-info helpers; this class loads or expands the playlist, lists the tracks with their
 * download status, plays them through AudioService, downloads them through AudioCacheService and
 * looks up their tags with TrackLoader.
 */
public abstract class PlayerActivity extends MenuActivity {
    /**
     * Every series screen shares this cache broadcast prefix, unlike the manager prefix each
     * screen supplies.
     */
    private static final String CACHE_ACTION_PREFIX = "com.example.player.AudioCache.";
    private static final String CACHE_EXTRA_PREFIX = "com.example.player.extra.";

    /**
     * Prepended to the "broadcast." names in the filter and to "action.EXPAND". playlistReceiver
     * strips exactly this many characters, so all three uses must agree.
     */
    private final String managerActionPrefix;
    private final String managerExtraPrefix;
    private final Class<?> managerClass;
    private final int titleRes;
    private final int playlistFileRes;
    /**
     * These four array ids are only handed to the manager, as extras of the expand intent.
     */
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;

    /**
     * Bound to the main looper, so posted helpers run on the UI thread even when the lookup's
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter's backing list. Click and context-menu positions index it, so it must match what
     * the adapter shows.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Null until onServiceConnected and again after a disconnect; play returns early while it is
     * null.
     */
    AudioService audioService;
    /**
     * While this is null, statusText shows "" and the context menu's download actions return
     * false.
     */
    AudioCacheService cacheService;
    /**
     * The running lookup, if any. showTrackInfo stops the old one before starting a new one, so at
     * most one runs.
     */
    private TrackLoader trackLoader;
    /**
     * Kept so the info dialog, which is created lazily, starts with the latest text from
     * fillTrackInfo.
     */
    private String infoText = "";
    /**
     * Null until dialog 2 is first created; after that, fillTrackInfo updates it in place.
     */
    private AlertDialog infoDialog;

    PlayerActivity(String managerActionPrefix, String managerExtraPrefix, Class<?> managerClass,
            int titleRes, int playlistFileRes, int filesRes, int titlesRes, int descriptionsRes,
            int trackTypesRes) {
        this.managerActionPrefix = managerActionPrefix;
        this.managerExtraPrefix = managerExtraPrefix;
        this.managerClass = managerClass;
        this.titleRes = titleRes;
        this.playlistFileRes = playlistFileRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    /** The manager's intent that loads the playlist saved under filename. */
    abstract Intent createLoadIntent(String filename);

    /**
     * May return null; showTracks treats null as an empty list.
     */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's TrackLoaderListener: hears the lookup's result and status. */
    abstract TrackLoader.ItemListener newTrackLoaderListener(AudioItem item);

    /** The screen's TrackInfoCallback: fills the info dialog from the track's tag. */
    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /** The screen's ItemInfoRunnable: fills the info dialog from the item alone. */
    abstract Runnable newItemInfoRunnable(AudioItem item);

    /** The screen's TrackInfoErrorRunnable: tells that the lookup failed. */
    abstract Runnable newTrackInfoErrorRunnable();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With managerActionPrefix "p.", the action "p.broadcast.PLAYLIST_LOADED" becomes
            // "broadcast.PLAYLIST_LOADED". The filter admits only actions that start with the
            // prefix.
            String action = intent.getAction().substring(managerActionPrefix.length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A new playlist, whose id is seriesId and whose title is the screen's title,
                // becomes current before the expand request is sent.
                setCurrentPlaylist(new Playlist(seriesId(), getString(titleRes)));
                startService(createExpandIntent());
            } else if ("broadcast.PLAYLIST_LOADED".equals(action)
                    || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                showTracks();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast redraws every row so statusText reads the new state. adapter is
            // already set, because the receivers are registered after it is built.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder is a ServiceBinder; the cast is unchecked.
            audioService = ((ServiceBinder<AudioService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each series keeps its downloads in a cache file of its own.
            cacheService.switchFile(seriesId() + ".cache");
            // Rows drawn before binding showed "" as their status, so they are redrawn once the
            // cache is connected.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** The series' name, which is also its playlist's id. */
    final String seriesId() {
        // For Audioplayer_Activity this gives "Audioplayer_Activity", so its cache file is
        // "Audioplayer_Activity.cache".
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleRes);
        setContentView(R.layout.player);
        ListView list = findViewById(R.id.tracks);
        adapter = new ArrayAdapter<AudioItem>(this, R.layout.track_row, tracks) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.track_row, parent, false);
                }
                // Title and status are set on every call, because a reused view still shows the
                // previous row.
                AudioItem item = getItem(position);
                ((TextView) view.findViewById(R.id.track_title)).setText(item.title);
                ((TextView) view.findViewById(R.id.track_status)).setText(statusText(item));
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });
        registerForContextMenu(list);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // Each action has the form managerActionPrefix + "broadcast." + name, which
        // playlistReceiver strips back to "broadcast." + name.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(managerActionPrefix + "broadcast." + action);
        }
        // A filter admits an intent only if it holds every one of the intent's categories, so this
        // lets broadcasts tagged with the default category through.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "CANCELLED", "ERROR", "ALREADY_IN_CACHE", "LOADED"}) {
            cacheFilter.addAction(CACHE_ACTION_PREFIX + "broadcast." + action);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // Binding connects asynchronously, so the playlist may be listed before cacheService is
        // set.
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Asks the manager to load the playlist saved in the file named by playlistFileRes;
        // playlistReceiver handles the resulting broadcasts.
        startService(createLoadIntent(getString(playlistFileRes)));
    }

    @Override
    protected void onDestroy() {
        // The lookup is stopped and queued helpers are dropped first, so none of them touches the
        // activity after it is destroyed.
        stopLookup();
        clearMessages();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Expands a new playlist from the series' resource arrays and saves it afterwards. */
    private Intent createExpandIntent() {
        // For Audioplayer_Activity this action is
        // "com.sample.media.Audioplayer_1612642248_8b1ef3de8e.PlaylistManager.action.EXPAND", sent
        // straight to managerClass.
        Intent intent = new Intent(managerActionPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(managerExtraPrefix + "extra.FILES_RES_ID", filesRes);
        intent.putExtra(managerExtraPrefix + "extra.TITLES_RES_ID", titlesRes);
        intent.putExtra(managerExtraPrefix + "extra.DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(managerExtraPrefix + "extra.TRACK_TYPES_RES_ID", trackTypesRes);
        // The same file name that onCreate asks the manager to load.
        intent.putExtra(managerExtraPrefix + "extra.FILENAME", getString(playlistFileRes));
        intent.putExtra(managerExtraPrefix + "extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void showTracks() {
        // The list is refilled from the current playlist's tracks and holds the same AudioItem
        // objects; a null playlist leaves it empty.
        tracks.clear();
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private String statusText(AudioItem item) {
        if (cacheService == null) {
            return "";
        }
        // A downloaded file takes precedence over the stored status; otherwise the cache entry's
        // own status is used.
        CacheItem.CacheItemStatus status = cacheService.isDownloaded(item.url)
                ? CacheItem.CacheItemStatus.DOWNLOADED : cacheService.getItem(item.url).status;
        // The cache_status array is indexed by ordinal, so it needs one entry per status in enum
        // order, for example QUEUED at index 1 and ERROR at index 5.
        return getResources().getStringArray(R.array.cache_status)[status.ordinal()];
    }

    /** Plays the track, from its downloaded file when there is one; the playing track pauses or resumes. */
    void play(int position) {
        if (audioService == null) {
            return;
        }
        AudioItem item = tracks.get(position);
        AudioItem current = audioService.getCurrentItem();
        // Tracks are matched by URL, so tapping the current track only pauses or resumes it.
        if (current != null && item.url.equals(current.url)) {
            if (audioService.isPlaying()) {
                audioService.pause();
            } else {
                audioService.resume();
            }
            return;
        }
        // Because tracks shares the playlist's objects, this sets the path on the playlist's item
        // too. The path is reset to null when there is no downloaded file.
        item.filePath = cacheService != null && cacheService.isDownloaded(item.url)
                ? cacheService.getFilePath(item.url) : null;
        // The item's index in the current playlist is used, not its list position.
        audioService.play(getCurrentPlaylist(), getCurrentPlaylist().tracks.indexOf(item));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Each item's id is its title string id, and onContextItemSelected compares against those
        // ids.
        menu.add(0, R.string.download, 0, R.string.download);
        menu.add(0, R.string.cancel_download, 0, R.string.cancel_download);
        menu.add(0, R.string.delete_download, 0, R.string.delete_download);
        menu.add(0, R.string.track_info, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context menu is registered on a ListView, so its menu info is an
        // AdapterContextMenuInfo.
        AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        int id = menuItem.getItemId();
        // Track info is checked before the null test because it needs no cache service.
        if (id == R.string.track_info) {
            showTrackInfo(item);
        } else if (cacheService == null) {
            return false;
        } else if (id == R.string.download) {
            download(item);
        } else if (id == R.string.cancel_download) {
            cacheService.cancelDownload(item.url);
        } else if (id == R.string.delete_download) {
            cacheService.deleteCachedFile(item.url);
        }
        return true;
    }

    /** Queues the download; with the setting on, AudioService plays the track once it is in. */
    private void download(AudioItem item) {
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SettingsActivity.KEY_AUTOPLAY_DOWNLOADS, false);
        // The pending intent is built only when autoplay is on; otherwise null is passed.
        cacheService.queueDownload(item.url, false, autoplay, autoplay ? createPlayIntent(item) : null);
        if (autoplay) {
            // The track's file is named once its download is queued: this updates the intent's
            // extras with it, so the track plays from the file.
            createPlayIntent(item);
        }
    }

    private PendingIntent createPlayIntent(AudioItem item) {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_URL, item.url);
        play.putExtra(AudioService.EXTRA_FILE_PATH, cacheService.getFilePath(item.url));
        // The URL's hash is the request code, and FLAG_UPDATE_CURRENT lets a later call with the
        // same URL replace the extras.
        return PendingIntent.getService(this, item.url.hashCode(), play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Looks up the track's tag; an item with no URL shows its own fields at once. */
    void showTrackInfo(AudioItem item) {
        stopLookup();
        // A null or empty URL skips the lookup. The helper is posted rather than run directly, so
        // it runs on the handler like the lookup's results.
        if (item.url == null || item.url.length() == 0) {
            handler.post(newItemInfoRunnable(item));
            return;
        }
        // Dialog 3 is the loading dialog, and cancelling it stops the lookup.
        showDialog(3);
        // The shown listeners pass the loaded TrackData on to handleTrackInfoResult.
        trackLoader = new TrackLoader(item.url, newTrackLoaderListener(item));
        trackLoader.start();
    }

    /** Handles the lookup's result, on the lookup's thread: null after a failure. */
    final void handleTrackInfoResult(AudioItem item, TrackData result) {
        if (result == null) {
            handler.post(newTrackInfoErrorRunnable());
            return;
        }
        // Parsing happens on the calling thread; only the callback call is posted, and it captures
        // these final locals.
        final TrackInfo info = TrackInfo.parse(result);
        final TrackInfoCallback callback = newTrackInfoCallback(item);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(info);
            }
        });
    }

    final void stopLookup() {
        // Does nothing when no lookup is running; otherwise the loader is stopped and forgotten.
        if (trackLoader != null) {
            trackLoader.stop();
            trackLoader = null;
        }
    }

    /** Shows the filled fields in the info dialog; empty ones are left out. */
    final void fillTrackInfo(String... fields) {
        StringBuilder text = new StringBuilder();
        // For example, fields "Song", "", "Album" and null give "Song\nAlbum", and all-empty
        // fields give "".
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        infoText = text.toString();
        // Before dialog 2 exists only infoText changes, and onCreateDialog picks it up when the
        // dialog is created.
        if (infoDialog != null) {
            infoDialog.setMessage(infoText);
        }
    }

    /** Drops lookup results and helpers still waiting to run. */
    final void clearMessages() {
        // A null token removes every pending callback and message on this handler, including
        // posted helpers and lookup results.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls onCreateDialog once per id until removeDialog, so dialog 2 is reused
        // across showDialog(2) calls unless it is removed. This is why fillTrackInfo updates
        // infoDialog directly.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setOnCancelListener(dialog -> stopLookup());
            return progress;
        } else if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }
}
