/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD intent reads a stored playlist
 * and checks its age; an EXPAND intent builds a larger playlist from string-array resources; a
 * SAVE intent writes the playlist held in the static currentPlaylist. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read it from other components without a service instance. Cancellation arrives through
 * onStartCommand on the main thread and is seen by the worker through volatile fields.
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

public class Audioplayer_1612648028_10a1cdc55e_PlaylistManager extends IntentService  {
  private static final String ACTION_LOAD   = "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE   = "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.action.SAVE";
  /**
   * The CANCEL intent is not waited on in the worker queue: onStartCommand sees it first and
   * raises the flags, and onHandleIntent treats it as a no-op when it reaches it.
   */
  private static final String ACTION_CANCEL = "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.action.CANCEL"; // note: this is done via flag within onStartCommand

  private static final String EXTRA_FILENAME          = "com.jalrorex.eltohamy.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID      = "com.jalrorex.eltohamy.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID     = "com.jalrorex.eltohamy.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrorex.eltohamy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.jalrorex.eltohamy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLIS    = "com.jalrorex.eltohamy.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS            = "com.jalrorex.eltohamy.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrorex.eltohamy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID       = "com.jalrorex.eltohamy.PlaylistManager.extra.PLAYLIST_ID";

  private static final String STATUS = "STATUS";

  /**
   * Used only when a LOAD intent carries no max-age extra, so such a load counts a file older than
   * one day as stale.
   */
  private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

  public static final String ACTION_PLAYLIST_LOADED =
      "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED =
      "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED =
      "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR =
      "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.broadcast.ERROR";

  /**
   * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
   * Nothing resets it, so once a CANCEL arrives every later LOAD or EXPAND handled by the same
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared by every instance of the service and by callers of
   * getCurrentPlaylist/setCurrentPlaylist. It is replaced on each successful load or expansion and
   * read by SAVE and EXPAND.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1612648028_10a1cdc55e_PlaylistManager() { super("Audioplayer_1612648028_10a1cdc55e_PlaylistManager"); }

  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612648028_10a1cdc55e_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the staleness test in loadPlaylist off, so the file loads however old
    // it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L); // always load playlist, even if file is stale
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when the file is stale, missing, failed to load or the
   * load was cancelled; in each of those cases the status tells which. The player is told of the
   * new playlist only on the fresh path.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist resultPlaylist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        long startTime = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) { // success; else already cancelled or an error occurred
          // The age is measured from the moment before loading started. Example: with a max age of
          // one day, a timestamp two days old gives an age above the limit, so the result is STALE
          // and null is returned. A timestamp later than the start gives a negative age, which
          // also counts as stale.
          long fileAge = startTime - playlistStore.timestamp;
          if (maxAgeMilliseconds > 0L && (fileAge < 0L || fileAge > maxAgeMilliseconds)) {
            // file exists but is too old
            setStatus(PlaylistStatus.STALE);
          } else {
            resultPlaylist = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // update the player's copy of the playlist
            AudioService.onPlaylistLoaded(resultPlaylist);
          }
        } else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return resultPlaylist;
  }

  /**
   * Reads the value that saveStatusPref wrote with name(), so valueOf maps it back to the enum. It
   * yields UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(
        "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() { return "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager."; }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is only saving is left alone, so destroying the service does not mark a save
    // in progress as cancelled.
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, so a cancel that arrives late still
          // ends in CANCELLED_LOADING and an error broadcast, even though loadPlaylist may already
          // have handed a fresh playlist to AudioService.
          if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A null or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist was last loaded or expanded. If there is none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // note: this is done via flag within onStartCommand
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // Kept so that the error broadcasts below name the playlist that was being expanded, not
          // the result.
          String unexpandedPlaylistId = playlist.id;
          // Missing resource ids default to 0. getStringArray then throws
          // Resources.NotFoundException, which leaves expansion null and ends in ERROR_EXPANDING.
          int filesResId =              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId =             intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =       intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId =         intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename =             intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string turns the save off here. A null filename still sets the flag, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
          Playlist expansion = null;
          if (cancelled) { // user cancelled before we started expanding
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                try {
                  String[] fileNames =                     resources.getStringArray(filesResId);
                  String[] titles =                        resources.getStringArray(titlesResId);
                  String[] descriptions =                  resources.getStringArray(descriptionsResId);
                  String[] trackTypes =                    resources.getStringArray(trackTypesResId);
                  playlistExpander.description = playlist.description;
                  playlistExpander.category = playlist.category;
                  playlistExpander.author = playlist.author;
                  playlistExpander.artwork = playlist.artwork;
                  expansion = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                } catch (Resources.NotFoundException e) {
                  // a missing array leaves no playlist: ERROR_EXPANDING below
                }
              }
            }
          }
          // The cancel test comes before the success test, so a cancel raised while building wins
          // even if build returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) { // cancelled along the way
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylistId);
          } else if (expansion != null) { // completed successfully
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expansion);  // update player's copy of the playlist
            broadcastPlaylistExpanded(expansion);
            // The save runs only after the EXPANDED broadcast, so listeners see the expansion
            // before any SAVED or save-error broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expansion, filename);
            }
          } else { // error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, unexpandedPlaylistId);
          }
        } else { // nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
    }
  }

  /**
   * Succeeds only with a non-null playlist and a non-empty filename. Every other path, including
   * an IOException from save, falls through to ERROR_SAVING and an error broadcast carrying the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and the stored copy together. commit writes synchronously, so getStatus
   * called from another component sees the change as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusPref(STATUS, status);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is replaced before the broadcast goes out, so a receiver that calls
      // getCurrentPlaylist gets the playlist named in the intent.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status name, which lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    // Loads and saves report a filename, expansions report a playlist id, and either extra is left
    // out when it is null.
    if (filename != null)   { intent.putExtra(EXTRA_FILENAME, filename); }
    if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist expansion) {
    if (expansion != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, the static playlist is set before sending, so later SAVE and EXPAND
      // intents work on the expansion.
      currentPlaylist = expansion;
      intent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void saveStatusPref(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String intentAction = intent.getAction();
      if (ACTION_CANCEL.equals(intentAction)) {
        // Marking the current loader and expander cancelled lets them stop early, and stopSelf
        // ends the service once its queue is done.
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These checks read the persisted status rather than a live instance, so they work while no
   * service is running. A status left at LOADING or EXPANDING by a service that stopped midway
   * still reads as busy.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
