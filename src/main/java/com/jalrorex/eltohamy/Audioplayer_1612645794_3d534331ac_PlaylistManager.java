/*
 * Runs playlist work in the background: it loads a saved playlist file, expands the current
 * playlist from string-array resources, and saves a playlist, one request at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through the static readers. Each outcome goes
 * out as a local broadcast. The last loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read, so one must be loaded or set before either can succeed. A CANCEL intent is
 * acted on at once in onStartCommand, on the main thread.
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
 * Requests are told apart by intent action, and results go out as BROADCAST_* intents whose extras
 * reuse the EXTRA_* keys.
 */
public class Audioplayer_1612645794_3d534331ac_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.jalrorex.eltohamy.Audioplayer_1612645794_3d534331ac.PlaylistManager.";
		
	private static final String APP_PREFS = "com.jalrorex.eltohamy.Audioplayer_1612645794_3d534331ac.PlaylistManager";	
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.jalrorex.eltohamy.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used only when a LOAD intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy, or the other way round.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance. The load and expand broadcasts set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_1612645794_3d534331ac_PlaylistManager() {
		super(Audioplayer_1612645794_3d534331ac_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service. EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Busy means a save or an expansion is under way. LOADING alone does not count.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1612645794_3d534331ac_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 switches off the staleness check in loadPlaylist, so this intent accepts
		// a saved file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh enough. Otherwise it returns null and leaves the reason in status. A cancelled loader
     * that has not failed leaves status at LOADING here, and onHandleIntent turns that into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		    		// Age runs from the start of this load back to the loader's timestamp. With
		    		// the 86,400,000 ms default, a file stamped 90,000,000 ms before startTime
		    		// gives STALE and null, and onHandleIntent then sends PLAYLIST_NOT_LOADED
		    		// carrying STALE. A timestamp later than startTime also counts as STALE.
		    		long age = startTime - loader.timestamp;
		    		// a non-positive maximum age accepts a saved playlist of any age
			    	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
			    		setStatus(PlaylistStatus.STALE);
			    	} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the fresh playlist before onHandleIntent broadcasts
						// it.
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
     * Writes the playlist through a loader built from it. A null playlist, a null or empty file
     * name, or an IOException each end as ERROR_SAVING with an error broadcast. Success ends as
     * SAVED with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean ok = false;
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	if (!ok) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);    		
    	}
    }
    
    /**
     * Set the status before calling broadcastError or broadcastPlaylistNotLoaded, because both
     * send the field's current name. The status is also persisted so the static readers see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// The loader is left alone while a save is in progress, so the write is not marked
		// cancelled. Otherwise a pending or running load is marked cancelled, and so is a pending
		// or running expansion.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) 
				expander.cancel();
		}		
		super.onDestroy();
	}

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
        		// stopSelf leads to onDestroy, which also cancels pending or running work unless a
        		// save is in progress.
        		stopSelf();
        	}
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoading reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means the 24-hour default. An explicit 0 or negative value
            	// accepts any age.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			DEFAULT_MAX_AGE_MILLISECS);
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
            	} else {
            		Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            		// Any of the three cancel signals overrides the result: the load ends as
            		// CANCELLED_LOADING with an error broadcast, even if a playlist was read and
            		// AudioService was already told.
            		if (!cancelled 
            				&& (loader == null || !loader.isCancelled())
            				&& (expander == null || !expander.isCancelled())) {
            			if (playlist != null) {
            	    		broadcastPlaylistLoaded(fileName, playlist);
            			} else {
            	    		// Reached with status STALE, NOT_FOUND or ERROR_LOADING, which the
            	    		// broadcast carries.
            	    		broadcastPlaylistNotLoaded(fileName);
            			}
            		} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileName, null);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The source is the static playlist set by an earlier load or expand broadcast, or
            	// by setLoadedPlaylist. Without one, expansion fails at once.
            	Playlist sourcePlaylist = loadedPlaylist;
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String sourcePlaylistId = sourcePlaylist.id;
        		// Missing resource-id extras default to 0. getStringArray rejects 0 with
        		// NotFoundException, which ends as ERROR_EXPANDING.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// A null file name still passes the empty check here, and savePlaylist then
        		// reports ERROR_SAVING.
        		boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
        		// A CANCEL that arrived before this point stops the expansion before any resources
        		// are read.
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, sourcePlaylistId);        			
        			return;
        		} else {
        			Resources res = getResources();
        			if (res != null) {
        	    		// The expander starts from the source's id and title, and the description,
        	    		// artist, album and artwork are copied onto it before tracks are added.
        	    		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
        	    		if (expander != null) {
        	    			try {
        	    				String [] files = res.getStringArray(filesResId);
        	    				String [] titles = res.getStringArray(titlesResId);
        	    				String [] descriptions = res.getStringArray(descResId);
        	    				String [] trackTypes = res.getStringArray(trackTypesResId);
        		    			expander.description = sourcePlaylist.description;
        		    			expander.artist = sourcePlaylist.artist;
        		    			expander.album = sourcePlaylist.album;
        		    			expander.artwork = sourcePlaylist.artwork;
	        		    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        	    			} catch (Resources.NotFoundException e) {
        	    				// a missing array leaves no playlist: ERROR_EXPANDING below
        	    			}
        		    	}
        			}
        		}
        		
	    		// A cancel during addTracks or build is checked first, so it is reported as
	    		// CANCELLED_EXPANDING even when a playlist was built.
	    		if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, sourcePlaylistId);        			
	    		} else {
	    			if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService is told before the broadcast. broadcastPlaylistExpanded
	        			// then replaces the static playlist, so a later SAVE writes the expanded
	        			// one.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
            			if (expandedPlaylist != null) {
            				broadcastPlaylistExpanded(expandedPlaylist);
            			}
	    				// Saving runs after EXPANDED is set, so status moves on to SAVING and then
	    				// to SAVED or ERROR_SAVING.
	    				if (save) {
	    					savePlaylist(expandedPlaylist, fileName);
	    				}
				    } else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    			broadcastError(null, sourcePlaylistId);	    	    		
            		}
	    		}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever the static playlist holds. With none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes synchronously, so the new value is stored by the time setStatus
        		// returns.
        		editor.commit();
        	}
        }
    }        
	
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
    	if (playlist != null) {
	    	final Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_LOADED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        // Storing the playlist here makes it the source for later EXPAND and SAVE requests.
	        loadedPlaylist = playlist;                			        			                	        
	    	i.putExtra(EXTRA_FILENAME, fileName);
	        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(i);
    	}
    }
	
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
	    	final Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = playlist;                			        			                	        
	        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(i);
    	}
    }
	
    private void broadcastPlaylistSaved(String fileName) {
    	final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }
	
    private void broadcastPlaylistNotLoaded(String fileName) {
    	final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn from the status name why nothing was loaded.
        i.putExtra(EXTRA_STATUS, status.name());
    	i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }
	
    /**
     * Sends the current status. The file name and playlist id are added only when non-null, so
     * load and save errors carry the file name and expansion errors carry the source playlist id.
     */
    private void broadcastError(String fileName, String sourcePlaylistId) {
    	final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (sourcePlaylistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }
	
}
