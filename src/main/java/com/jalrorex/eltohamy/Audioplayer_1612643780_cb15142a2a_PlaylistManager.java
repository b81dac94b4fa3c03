/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and in private shared preferences, so other components can read progress
 * through the static getStatus helpers. A successful load or expansion stores its result in the
 * static currentPlaylist. Expansion and a plain save both start from that playlist, so it must be
 * set first, by a load or by setCurrentPlaylist. Cancel intents are acted on in onStartCommand on
 * the main thread while the worker may still be busy.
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

public class Audioplayer_1612643780_cb15142a2a_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only through setStatus on the worker thread and read on the main thread by onDestroy;
	 * volatile so that thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared in this instance, so each load or expand this
	 * instance handles after a cancel reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Both are kept in fields so the main thread can cancel whatever the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private static final String ACTION_LOAD =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
		"com.jalrorex.eltohamy.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.jalrorex.eltohamy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID =
		"com.jalrorex.eltohamy.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
		"com.jalrorex.eltohamy.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"com.jalrorex.eltohamy.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.jalrorex.eltohamy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.jalrorex.eltohamy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS =
		"com.jalrorex.eltohamy.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.jalrorex.eltohamy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_STORE_NAME =
		"com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when a load intent has no max-age extra;
	 * createLoadIntent always sends 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/** Creates a new PlaylistManager instance. */
	public Audioplayer_1612643780_cb15142a2a_PlaylistManager() {
		super("Audioplayer_1612643780_cb15142a2a_PlaylistManager");
		
	}
	
	public static String getPackagePrefix() {
		return "com.jalrorex.eltohamy.Audioplayer_1612643780_cb15142a2a.PlaylistManager.";		
	}
	
	/*
	 * Creates an intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1612643780_cb15142a2a_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/*
	 * Returns the playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Defaults to UNKNOWN when no status has ever been stored. Stored strings come only from
		// putStatus, which writes name(), so valueOf reads them back as the same enum constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFERENCES_STORE_NAME, Context.MODE_PRIVATE);
		
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/*
	 * Loads the playlist from the specified file. Returns null if the file
	 * is missing, older than the allowed age, or cannot be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so the age is measured from when the
				// request began, not from after the file was read.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: a timestamp 1,000 ms before now with a max age of 500 gives 1000 >
					// 500, so the result is STALE and null is returned. A timestamp in the future
					// gives a negative age and is also treated as stale.
					long playlistAgeMillisecs = (currentTimeMillisecs - playlistLoader.timestamp);
					
					if ((maxAgeMillisecs > 0) &&
						((playlistAgeMillisecs < 0) ||
						(playlistAgeMillisecs > maxAgeMillisecs))) {
						
						// Playlist is older than the allowed age
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Returns true if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Returns true if the playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, because an expand intent can end with a
		// save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/*
	 * Returns true if the playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop loading unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see the attempt
				// even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation takes precedence over any playlist that was loaded, so a load
					// cancelled at the last moment is still reported as an error.
					if (cancelled ||
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (playlist == null) {						
						// The broadcast carries the status loadPlaylist left behind, such as STALE
						// or NOT_FOUND, so receivers can tell why nothing was loaded.
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Taking a snapshot of the static field keeps the whole expansion working on one
				// playlist, even if setCurrentPlaylist is called meanwhile.
				Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;
				
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = loadedPlaylist.id;
					
					// A missing resource id defaults to 0. getStringArray then throws
					// NotFoundException, which leaves playlist null and leads to ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename makes the first test true, so save can be requested with no
					// name. savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = ((!"".equals(saveFilename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					// A cancel that arrives before expansion starts returns at once, without
					// building an expander.
					if (cancelled) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist == null) {		
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {					
						Resources resources = this.getResources();
						
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.title);
							
							if (playlistExpander != null) {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
								
									// Only the metadata is copied from the loaded playlist. The
									// track list comes entirely from the four resource arrays.
									playlistExpander.description = loadedPlaylist.description;
									playlistExpander.author = loadedPlaylist.author;
									playlistExpander.artwork = loadedPlaylist.artwork;
									playlistExpander.webUrl = loadedPlaylist.webUrl;
								
									playlist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// a missing array leaves no playlist: ERROR_EXPANDING below
								}
							}
						}
					}
										
					// A cancel during the build takes precedence even when a playlist was
					// produced, so the expanded result is dropped.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, so the stored status moves on
						// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, saveFilename);
						}
					} else {						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread, so this reaches a load or expansion already
			// running in onHandleIntent. The intent is still queued through super, where
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel any running load or expansion
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels a loader or expander
				// again unless a save is in progress.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field and the stored preference are updated together, so getStatus and the broadcast
	 * extras agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				PREFERENCES_STORE_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus called from another thread sees the
				// new value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the extra names the specific failure or
		// cancellation.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Setting SAVING before the loader is stored means onDestroy will not cancel the save.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				// Returning here skips the error status and error broadcast that follow.
				return;
			} catch (IOException e) {			
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

}
