/*
 * Runs playlist loading, track expansion and saving on a background queue, one request at a time,
 * and reports each outcome through in-process broadcasts. onHandleIntent routes LOAD, EXPAND and
 * SAVE requests to loadPlaylist, the expansion block and savePlaylist. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static query helpers can read
 * it from other components. The static currentPlaylist is set by successful load and expand
 * broadcasts and read by later EXPAND and SAVE requests. Cancel requests bypass the queue in
 * onStartCommand and set volatile flags that the worker thread checks.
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

public class PlaylistManager extends
		IntentService {

	private static final String ACTION_PREFIX = "com.example.audio.Audioplayer_1612646075_2f0796711d.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.example.audio.PlaylistManager.";

	private static final String PREFERENCES_ID = "com.example.audio.Audioplayer_1612646075_2f0796711d.PlaylistManager";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on whatever it holds when
	 * their request is handled.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true by a cancel request and never reset, so every later LOAD or EXPAND handled by
	 * this instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public PlaylistManager() {
		super("Audioplayer_1612646075_2f0796711d_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * reference to a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(
				PlaylistManager.ACTION_LOAD,
				null, context,
				PlaylistManager.class);
		loadIntent.putExtra(
				PlaylistManager.EXTRA_FILENAME,
				filename);
		loadIntent
				.putExtra(
						PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is left alone and only
		// a load in progress is marked cancelled; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no max age.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check if playlist loading was cancelled.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The broadcast carries the status loadPlaylist left behind, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing extra gives 0, which names no resource, so getStringArray throws
					// NotFoundException and the playlist stays null, leading to ERROR_EXPANDING.
					int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null
							&& (resources = getResources()) != null) {
						this.expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.title);
						if (this.expander != null) {
							try {
								String[] files = resources.getStringArray(arrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources
										.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesArrayResId);
								Playlist.PlaylistExpander expander = this.expander;
								// These settings are copied from the current playlist so the
								// expanded one keeps its description, loop, shuffle and position.
								expander.description = playlistToExpand.description;
								expander.loop = playlistToExpand.loop;
								expander.shuffle = playlistToExpand.shuffle;
								expander.currentIndex = playlistToExpand.currentIndex;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// a missing array leaves no playlist: ERROR_EXPANDING below
							}
						}
					}

					// A cancel from onStartCommand or onDestroy may land while tracks are being
					// added; it wins over a built playlist, so no EXPANDED broadcast follows.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving happens only after the expanded playlist has been published, so
						// listeners see EXPANDED before SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the broadcasts below, and the preference feeds readStatus in other
		// components.
		saveStatus(PREF_STATUS, status);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_ID, Context.MODE_PRIVATE);
		// Without a stored value the status is UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus issued right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so how long the load takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns without a status change, and onHandleIntent then
				// records CANCELLED_LOADING from the loader's state; a failed load records
				// ERROR_LOADING here.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// For example, with now at 10,000, a timestamp of 4,000 and a max age of 5,000,
				// the age is 6,000, which is too old, so the status is STALE and null is returned.
				// A timestamp later than now gives a negative age, which is also treated as STALE.
				long fileAge = now - loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// The playlist is handed to AudioService only when it is fresh;
					// currentPlaylist is set later, by the broadcast.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
		// writing anything.
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel arriving during the save targets this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error report at the end, which is reached only on
				// invalid input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is updated before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist gets the new one.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(
				PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// LocalBroadcastManager delivers only within this app's process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(
				PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always attached, while filename and playlist id are added only when known,
		// so receivers must allow for either extra being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they are queued for
		// onHandleIntent().
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy, which is how a
				// long load or expansion learns it should stop.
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
		// The cancel intent is still queued by super, and onHandleIntent ignores it when its turn
		// comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
