/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each job records its progress through setStatus,
 * which keeps it in a field and in shared preferences, so the static readStatus helpers can answer
 * from any component. broadcastError reads that field, so every caller sets a status before
 * sending an error. A loaded or expanded playlist becomes the static currentPlaylist, which later
 * expand and save jobs work on. A cancel intent is acted on in onStartCommand, setting volatile
 * flags that the worker checks around its load and expand steps.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last setStatus call; volatile because the worker thread writes it and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared here, so later load jobs in the same service
	 * instance end as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest loader and expander, kept so onStartCommand and onDestroy can cancel work the worker
	 * thread is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance of this service in the process; replaced on a
	 * successful load or expand and read by expand and save jobs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any readable file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_Service_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the load is cancelled; the
	 * status field then holds the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load itself takes is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;

					// A negative age, meaning a timestamp ahead of the clock, also counts as
					// stale. Example: with a max of 86,400,000 and a timestamp 90,000,000 ms old,
					// 90,000,000 > 86,400,000 gives STALE and a null playlist.
					if (maxAgeMillis > 0 &&
						(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Returns UNKNOWN when nothing is stored; stored values come from saveStatus via name(), so
	 * valueOf finds the matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusString =
				prefs.getString(
					PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
	}

	public Audioplayer_Service_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audioplayer_1612647521_4f465a61d0_PlaylistManager");
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; the return on success skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* playlistId */);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, not a parameter, so callers must call setStatus
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(
		String filename,
		String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so other components can ask without a reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set here before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left as it is; otherwise a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		// IntentService delivers intents here one at a time on its worker thread; a cancel intent
		// also arrives here but matches no branch.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so isLoadingOrExpanding is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation by intent, by the loader or by a leftover expander each end the
					// job as CANCELLED_LOADING.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (this.expander == null || !this.expander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										Intent newIntent = new Intent();
										newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										newIntent.addCategory(Intent.CATEGORY_DEFAULT);

										// Stored before the broadcast so receivers calling
										// getCurrentPlaylist see the new playlist.
										Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
										newIntent.putExtra(EXTRA_FILENAME, filename);
										newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

										broadcastManager.sendBroadcast(newIntent);
									}
								} else {
									Intent newIntent = new Intent();
									newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									newIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Carries the reason set in loadPlaylist, such as STALE,
									// NOT_FOUND or ERROR_LOADING.
									newIntent.putExtra(EXTRA_STATUS, status.name());
									newIntent.putExtra(EXTRA_FILENAME, filename);

									broadcastManager.sendBroadcast(newIntent);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null /* playlistId */);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null /* playlistId */);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* playlistId */);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /* playlistId */);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
				// change the source mid-expand.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					Playlist playlist = null;
					// A missing resource id defaults to 0, for which getStringArray throws
					// NotFoundException; that leaves no playlist and the job ends as
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that came first skips the
					// work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* filename */, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null) {
								try {
									// Four parallel arrays, one entry per track, handed to the
									// expander together.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copies the source playlist's metadata so the expanded
									// playlist keeps it.
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expander.author = playlistToExpand.author;
									expander.artwork = playlistToExpand.artwork;

									playlist =
										this.expander.addTracks(
											files,
											titles,
											descriptions,
											trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// a missing array leaves no playlist: ERROR_EXPANDING below
								}
							}
						}
					}
					// A cancelled expander wins even if build produced a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* filename */, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static playlist is replaced and the
						// broadcast sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(newIntent);
						}

						// Runs on the same worker thread, so receivers get the expanded broadcast
						// before the saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /* filename */, playlistId);
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* filename */, null /* playlistId */);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; null ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier job.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop, after which onDestroy cancels any pending or running
				// loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening to long;
	 * used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS =
		24 * 60 * 60 * 1000; // 24 hours


	/**
	 * Every action starts with the getActionPrefix string.
	 */
	public static final String ACTION_LOAD = "com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.action.CANCEL";

	/**
	 * Keys for intent extras, shared by the request intents and the broadcasts.
	 */
	public static final String EXTRA_FILENAME =
		"com.example.player.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
		"com.example.player.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
		"com.example.player.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
		"com.example.player.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.example.player.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
		"com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file that holds the persisted status under PREFS_KEY_STATUS.
	 */
	private static final String PREFS_NAME =
		"com.example.player.Audioplayer_1612647521_4f465a61d0.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";
}
