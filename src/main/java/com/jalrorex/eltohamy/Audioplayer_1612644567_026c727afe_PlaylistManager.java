/*
 * Runs playlist loading, expanding and saving as queued background requests. It sends each outcome
 * as a local broadcast and records a status in shared preferences, which other components can
 * poll. A load reads a file through a loader, rejects results older than a maximum age, and makes
 * the result the process-wide current playlist. An expand copies the current playlist's metadata
 * into an expander fed from four string-array resources, then replaces the current playlist with
 * the result; a save writes a playlist to a file. Cancel requests arrive on the main thread
 * through onStartCommand, and the worker sees them through volatile flags on the service, loader
 * and expander.
 */
package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles requests one at a time on a single worker thread, in arrival
 * order.
 */
public class Audioplayer_1612644567_026c727afe_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD_PLAYLIST = "com.example.player.Audioplayer_1612644567_026c727afe.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.example.player.Audioplayer_1612644567_026c727afe.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.example.player.Audioplayer_1612644567_026c727afe.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1612644567_026c727afe.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_MAX_AGE = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

    /**
     * Delivers only to receivers in this process. It is assigned in onCreate, which runs before
     * any request is handled.
     */
    private LocalBroadcastManager broadcaster; 
    /**
     * Replaced by every load and every save. It is volatile because onStartCommand and onDestroy
     * read and cancel it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this instance, so every later load or expand
     * that this instance handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the last status, which goes into error and not-loaded broadcasts;
     * setStatus keeps the stored copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1612644567_026c727afe_PlaylistManager() {
        super("Audioplayer_1612644567_026c727afe_PlaylistManager");
    }
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
	 * maxAge > 0, so any file that reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1612644567_026c727afe_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE, 0L);
	    return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);

	            // The 24-hour default (86,400,000 ms) applies only when the intent carries no
	            // max-age extra.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600 * 1000);
	            
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            
	            Playlist playlist = loadPlaylist(filename, maxAge);
	            
	            // Checked after the load returns because a cancel can land on the main thread
	            // mid-load. Any earlier status such as FRESH is overwritten with
	            // CANCELLED_LOADING.
	            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
	            }

	            // No cancellation and no playlist means loadPlaylist left a reason in status, such
	            // as STALE or NOT_FOUND, which the receiver reads from the status extra.
	            if (playlist == null) {
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(broadcastIntent);
	                
	                return;
	            }
	            
	            if (playlist != null) {
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so a receiver that calls getCurrentPlaylist gets the new
                    // playlist. The status stays FRESH from loadPlaylist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcaster.sendBroadcast(broadcastIntent);
	            }
	        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            Playlist playlist = null;
	            
	            // Read into a local once, so a concurrent setCurrentPlaylist cannot change the
	            // source partway through the expand.
	            final Playlist inPlaylist = currentPlaylist;
	            if (inPlaylist == null) {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            final String inPlaylistId = inPlaylist.id;
	            
	            // A missing id defaults to 0, getStringArray(0) then throws NotFoundException, and
	            // the request ends as ERROR_EXPANDING.
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	            final String outFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this test when the flag is true, and savePlaylist then
	            // rejects it with ERROR_SAVING.
	            final boolean saveAfterExpand = !"".equals(outFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

	            // a cancelled request ends here with its one error
	            if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylistId);
                    return;
	            } else {
	                Resources resources = getResources();
	                if (resources != null) {
	                    // A fresh expander for each request, stored in the field so that
	                    // onStartCommand or onDestroy can cancel this one.
	                    expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
	                    
	                    if (expander != null) {
	                        try {
	                            // All four arrays are read before any metadata is copied, so one
	                            // missing array aborts the expand with nothing built.
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        
	                            Playlist.PlaylistExpander exp = expander;
	                            exp.author = inPlaylist.author;
	                            exp.category = inPlaylist.category;
	                            exp.description = inPlaylist.description;
	                            exp.artwork = inPlaylist.artwork;

	                            playlist = exp.addTracks(files, titles, descriptions, trackTypes).build();
	                        } catch (Resources.NotFoundException e) {
	                            // a missing array leaves no playlist: ERROR_EXPANDING below
	                        }
	                    }
	                }
	            }

	            // A cancel that reaches the expander before this check keeps the built playlist
	            // from being published or made current.
	            if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylistId);
	                
	                return;
	            }
	            
	            if (playlist != null) { 
	                setStatus(PlaylistStatus.EXPANDED);
	                
	                // tell the player
	                AudioService.onPlaylistExpanded(playlist);
	                
	                // tell the UI
	                if (playlist != null) {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Made current before the broadcast, for the same reason as after a load.
	                    setCurrentPlaylist(playlist);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
	                }
	                
	                // The save runs after the broadcast, and its SAVING then SAVED or ERROR_SAVING
	                // statuses replace EXPANDED.
	                if (saveAfterExpand) {
	                    savePlaylist(playlist, outFilename);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inPlaylistId);
	            }
	        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saves whatever is current at this moment; a null current playlist or a missing
	            // filename gives ERROR_SAVING and an error broadcast.
	            savePlaylist(Audioplayer_1612644567_026c727afe_PlaylistManager.currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	            // handled in onStartCommand
	        }
            
	    }
	}

	/**
	 * Shared by every broadcast action. With its trailing dot removed, it also names the
	 * preferences file that storeStatus and readStatus use.
	 */
	public static String getActionPrefix() {
	    return "com.example.player.Audioplayer_1612644567_026c727afe.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each status change goes through here, so the field and the stored value always change
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // The file name must match the one readStatus computes, or pollers would read a different
        // file.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}	

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        String key = "STATUS";
        
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(key)) {
            String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static Playlist currentPlaylist;

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	                expander.cancel();
	            }
	            // Stops the service, which leads to onDestroy and its own cancellation of any
	            // pending or running work.
	            stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is doing a save and is left to finish; a loading
        // loader is cancelled. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status extra comes from the field, so callers set the status before calling; every
     * caller here does. Filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Counts EXPANDING as loading; isSaving below also counts EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the loaded playlist only when the read succeeded, was not cancelled and is fresh;
     * every other path returns null with a status explaining why. A cancelled loader leaves the
     * status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is taken before the load, so the read time does not count. Example:
                    // maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000 > maxAge, so the status is STALE and null is returned.
                    long age = now - loader.timestamp;
                    // a playlist older than maxAge (or dated in the future) is stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        
                    	setStatus(PlaylistStatus.FRESH);
                    	
                    	// The player is told before the caller broadcasts or sets the current
                    	// playlist.
                    	AudioService.onPlaylistLoaded(playlist);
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
        
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field, so a cancel during the save
     * targets this loader. The SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sent only after SAVED is stored, so a receiver that polls readStatus sees SAVED.
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
