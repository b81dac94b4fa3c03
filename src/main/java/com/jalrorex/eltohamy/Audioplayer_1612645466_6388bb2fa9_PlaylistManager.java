/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step goes through setStatus,
 * which writes a volatile field and a private SharedPreferences entry, so the static helpers
 * readStatus, isLoading, isExpanding and isSaving can check progress from any ContextWrapper. A
 * loaded or expanded playlist is kept in the static loadedPlaylist, which later expand and save
 * intents use as their source, so a load or setLoadedPlaylist call must come first. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the current loader and expander
 * that the worker checks.
 */
package com.jalrorex.eltohamy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612645466_6388bb2fa9_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is set by a successful load, a
	 * successful expand or setLoadedPlaylist, and it is read as the source by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/* 
	 * intent actions that this service handles
	 */
	private static final String ACTION_LOAD 		= "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE 		= "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 		= "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND		= "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.action.EXPAND";

	/*
	 * actions that this service broadcasts
	 */
	private static final String BROADCAST_ERROR 	= "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/*
	 * So we can read/write preferences
	 */
	private static final String PREFS_NAME = "com.example.player.Audioplayer_1612645466_6388bb2fa9.PlaylistManager";
	private static final String STATUS = "STATUS";

	/*
	 * intent extras
	 */
	static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";  // string
	static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";  // int
	static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";  // int
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // int
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // int
	/**
	 * A load intent without this extra gets the 24-hour default; a value of 0 or less turns off
	 * the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";  // long
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID"; // String
	static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS"; // String

	/*
	 * default maximum age of a cached playlist when the load intent gives none
	 */
	private static final long playlistMaxAgeMillisecs = 24 * 60 * 60 * 1000;

	/*
	 * I need a loader while I'm loading, ditto while expanding
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the work the
	 * worker thread is doing.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never reset, so any later load or expand handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled; // ask the loaders to cancel
	/**
	 * Holds the last value given to setStatus; the error and not-loaded broadcasts copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1612645466_6388bb2fa9_PlaylistManager() {
		super("Audioplayer_1612645466_6388bb2fa9_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a cached file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent load = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1612645466_6388bb2fa9_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, fileName);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Returns null when loading is cancelled or fails, when the file is stale, when it is not
	 * found, or on an I/O error. Status is set on every outcome except a cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader for each call replaces the field, so a cancel only reaches the load in
		// progress.
		storage = new Playlist.PlaylistLoader();
		if (null == storage) { return null; }
		long startTime = System.currentTimeMillis();
		try {
			storage.load(this, fileName);
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Age is measured from when this call started, not from when the load finished.
			// Example: start 100000, timestamp 40000 gives an age of 60000 ms, fresh under the
			// 86400000 default; a timestamp after the start gives a negative age, which counts as
			// stale when a max age is set.
			long ageMillis = startTime - storage.timestamp;
			if (maxAgeMillisecs > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
				// don't load stale cache file
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = storage.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores loadedPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS)) {
			// The stored text must be a PlaylistStatus constant name, which is what
			// writeStatusPref writes.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		// The action and broadcast constants all start with this string, so a receiver can match
		// them by prefix; the extra keys use a different prefix.
		return PREFS_NAME + ".";
	}
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	/**
	 * A null playlist or a null or empty name goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException; only a successful save returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (null == storage) { return; }
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}

	/**
	 * Updates the field first, then the preference, so broadcasts sent afterwards carry the same
	 * status that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS, status);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, which is acceptable here because callers run on the worker
	 * thread.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so each caller sets the error status just before calling this.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (null != fileName) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading; isSaving treats it the same way, since an expand may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise a pending or running loader
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && storage != null && 
				(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the 24-hour default when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, playlistMaxAgeMillisecs);
				if ((fileName != null) && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancel overrides even a
					// playlist that did load; the expander check also sees a cancel left over from
					// an earlier expand.
					if (cancelled || 
							((storage != null) && (storage.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist gets this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty file name is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Resource ids default to 0. getStringArray throws Resources.NotFoundException
					// on an invalid id, and the expansion then ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty check when the flag is true; savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = !"".equals(saveName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if ((sourcePlaylist != null) &&
							(null != getResources())) {
						final Resources resources = getResources();
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							try {
								// All four arrays are read before addTracks, so one missing array
								// leaves playlist null.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							} catch (Resources.NotFoundException e) {
								// a missing array leaves no playlist: ERROR_EXPANDING below
							}
						}
					} 
					// A cancel from onStartCommand wins over a playlist that was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before loadedPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast and moves the stored status
						// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (save) { savePlaylist(playlist, saveName); }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is no id to report, so the error broadcast
					// carries neither name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent is delivered, so a cancel reaches a job the
		// worker is busy with instead of waiting in the queue behind it.
		if ( (null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
