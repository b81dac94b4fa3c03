/*
 * Handles load, expand and save requests one intent at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Loading reads a playlist file through
 * Playlist.PlaylistLoader, checks its age against a limit and publishes it as the static current
 * playlist. Expanding builds a new playlist from that current playlist plus four string-array
 * resources through Playlist.PlaylistExpander, then can save the result. Each setStatus call also
 * writes the status to private SharedPreferences, so the static is* helpers can read it from other
 * components. Cancel intents are caught in onStartCommand, which flags the service and stops the
 * running loader or expander.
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

/**
 * Pobiera listę odtwarzania, rozwija ją i zapisuje do pliku bieżącą listę, wysyłając komunikaty o postępie
 */
public class Audioplayer_1612643112_92408a4cb0_PlaylistManager extends IntentService {

  /* Akcje dla Intentów adresowanych dla PlaylistManager */
  private static final String ACTION_LOAD =
      getPrefix() + "action.LOAD";
  /**
   * Each action string is getPrefix() plus a suffix, and onHandleIntent and onStartCommand match
   * intents against these with equals.
   */
  private static final String ACTION_EXPAND =
      getPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE =
      getPrefix() + "action.SAVE";
  /**
   * Never reaches a branch of onHandleIntent; onStartCommand acts on it before the intent is
   * queued.
   */
  private static final String ACTION_CANCEL =
      getPrefix() + "action.CANCEL";
  /* Parametry Intentów adresowanych do PlaylistManager */
  /** Nazwa pliku do załadowania lub zapisania */
  private static final String EXTRA_FILENAME =
      "com.example.audioapp.PlaylistManager.extra.FILENAME";
  /** Czas w milisekundach, po którym zapisana lista odtwarzania jest uznawana za nieaktualną */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** Id resource'a z listą plików audio */
  private static final String EXTRA_FILES_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
  /** Id resource'a z tytułami plików audio */
  private static final String EXTRA_TITLES_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
  /** Id resource'a z opisami plików audio */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Id resource'a z typami ścieżek audio */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** Czy listę należy zapisać po rozwinięciu */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /* Akcje i parametry dla rozgłaszanych komunikatów informacji o postępie pracy PlaylistManager */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent with EXTRA_STATUS, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getPrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * Used both for failures and for cancellations; the EXTRA_STATUS value distinguishes them.
   */
  private static final String BROADCAST_ERROR =
      getPrefix() + "broadcast.ERROR";
  /** Parametry rozgłaszanych komunikatów PlaylistManager */
  private static final String EXTRA_STATUS =
      "com.example.audioapp.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";

  /* Parametry klucza tablicy asocjacyjnej dla preferencji PlaylistManager */
  private static final String SHARED_PREFERENCES_NAME =
      "com.example.audioapp.Audioplayer_1612643112_92408a4cb0.PlaylistManager";
  /**
   * Key under which storeStatus writes the enum name and readStatus reads it back.
   */
  private static final String SHARED_PREF_PLAYLIST_STATUS = "STATUS";

  /**
   * The action and broadcast constants call this method in their static initializers, so it must
   * return a constant and use no instance state.
   */
  public static String getPrefix() {
    return "com.example.audioapp.Audioplayer_1612643112_92408a4cb0.PlaylistManager.";
  }

  /** Aktualna lista odtwarzania */
  private static Playlist currentPlaylist = null;

  /** Aktualny status PlaylistManager */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** Flaga twardego żądania zatrzymania pobierania listy */
  private volatile boolean cancelled = false;

  /**
   * Assigned in onCreate, so every broadcast method depends on the service having been created
   * first.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
   * the main thread. savePlaylist also replaces it, so after a save it holds the saving loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  // ustawia Intent dla pobierania listy odtwarzania
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent aimed at this service. The max age of 0 means no age limit in
    // loadPlaylist, so the one-day default in onHandleIntent only applies to intents without this
    // extra.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1612643112_92408a4cb0_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader finishes uncancelled and without failure, and the
   * saved timestamp is within the limit. For example, with a limit of 86,400,000 ms and a file
   * saved two hours earlier, the age is 7,200,000 ms, so the status becomes FRESH. A timestamp in
   * the future gives a negative age, which makes it STALE. On every other path it returns null
   * with the status set.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
    PlaylistStatus loadErrorStatus = PlaylistStatus.UNKNOWN;
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (null != loader) {
      try {
        // The time is taken before load, so the time spent loading does not count toward the
        // playlist's age.
        long timeMilliseconds = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMilliseconds = timeMilliseconds - loader.timestamp;
          // A non-positive limit accepts any age.
          if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 & ageMilliseconds <= maxAgeMilliseconds)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent stores it as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        loadErrorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        loadErrorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // UNKNOWN marks that no exception occurred, so only the exception paths overwrite the status
      // here.
      if (!PlaylistStatus.UNKNOWN.equals(loadErrorStatus)) {
        setStatus(loadErrorStatus);
      }
    }
    return playlist;
  }

  /**
   * Gives UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException for a name
   * that is not a constant, so stored names must match the current PlaylistStatus constants.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
        MODE_PRIVATE);
    if ((null != sharedPreferences) && (sharedPreferences.contains(SHARED_PREF_PLAYLIST_STATUS))) {
      result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_PLAYLIST_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Sets the static playlist that later expand and save intents will use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
   * broadcast before any file work starts.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (null == playlist || null == filename || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replacing the shared loader means a cancel arriving during the save sets the state on this
    // saving loader.
    loader = new Playlist.PlaylistLoader(playlist);
    if (null == loader) return;

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the in-memory copy for broadcasts and the persisted copy for the static readers in step.
   */
  private void setStatus(PlaylistStatus theStatus) {
    status = theStatus;
    storeStatus(SHARED_PREF_PLAYLIST_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void storeStatus(String name, PlaylistStatus theStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (null == sharedPreferences) {
      return;
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (null == editor) {
      return;
    }
    editor.putString(name, theStatus.name());
    // commit writes synchronously, so a readStatus call made right after this one sees the new
    // value.
    editor.commit();
  }

  /**
   * Wysyła komunikat informujący o błędzie lub anulowaniu żądanej operacji
   * (pobranie, rozwinięcie, zapisanie) wraz z bieżącym statusem.
   * @param filename nazwa pliku z listą odtwarzania
   * @param playlistId identyfikator listy odtwarzania
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status, so every caller calls setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than an instance field, so it works without a reference to
   * the running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return PlaylistStatus.EXPANDING.equals(readStatus(contextWrapper));
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (PlaylistStatus.LOADING.equals(playlistStatus) ||
        PlaylistStatus.EXPANDING.equals(playlistStatus));
  }

  /**
   * EXPANDING also counts as saving, because an expansion can end with a save.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (PlaylistStatus.SAVING.equals(playlistStatus) ||
        PlaylistStatus.EXPANDING.equals(playlistStatus));
  }

  public Audioplayer_1612643112_92408a4cb0_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audioplayer_1612643112_92408a4cb0_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // LocalBroadcastManager delivers these broadcasts only to receivers inside the app process.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is cancelled unless a save is in progress, so a running save is left to finish.
    // The expander is cancelled only while it is running or pending.
    if (!PlaylistStatus.SAVING.equals(status) && (null != loader)) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((null != expander) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The system can redeliver a null intent, and a null intent carries no action to handle.
    if (null == intent) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMilliseconds =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if (null == fileName || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

      // The cancelled flag, set from onStartCommand, or a cancelled loader or expander turns the
      // result into CANCELLED_LOADING, even when a playlist was loaded.
      if (cancelled || (null != loader && loader.isCancelled()) ||
          (null != expander && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }

      // currentPlaylist is updated before the broadcast, so a receiver calling getCurrentPlaylist
      // sees the new playlist.
      if (null != playlist) {
        if (null != playlist) {
          Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          outIntent.putExtra(EXTRA_FILENAME, fileName);
          outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(outIntent);
        }
      } else {
        // Reached after a STALE, NOT_FOUND or ERROR_LOADING outcome, and the status is passed on.
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        outIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(outIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Reads the static field once, so the whole expansion works from a single playlist even if
      // setCurrentPlaylist runs meanwhile.
      Playlist originalPlaylist = currentPlaylist;
      if (null == originalPlaylist) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = originalPlaylist.id;
      // A missing resource id stays 0, so getStringArray throws NotFoundException and the
      // expansion ends as ERROR_EXPANDING.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off. A null filename still allows it, and savePlaylist then
      // reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist destination = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      } else if (null != originalPlaylist) {
        Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
          if (expander != null) {
            try {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              // The new playlist keeps the original's metadata; only the tracks come from the
              // resources.
              expander.author = originalPlaylist.author;
                  expander.published = originalPlaylist.published;
                  expander.description = originalPlaylist.description;
                  expander.artwork = originalPlaylist.artwork;
              destination = expander.addTracks(files, titles, descriptions, trackTypes).build();
            } catch (Resources.NotFoundException e) {
              // a missing array leaves no playlist: ERROR_EXPANDING below
            }
          }
        }
      }
      // Checked after the build, so a cancel during expansion reports CANCELLED_EXPANDING even
      // when a playlist was built.
      if ((null != expander) && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (null != destination) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified first, then currentPlaylist is replaced and the expansion is
        // broadcast. Only after that can the save run and move the status from EXPANDED to SAVED
        // or ERROR_SAVING.
        AudioService.onPlaylistExpanded(destination);
        if (null != destination) {
          Intent outIntent = new Intent();
          outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          outIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = destination;
          outIntent.putExtra(EXTRA_PLAYLIST_ID, destination.id);
          broadcaster.sendBroadcast(outIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(destination, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // SAVING is set before savePlaylist validates its input, which replaces it with ERROR_SAVING
      // if there is no current playlist or filename.
      setStatus(PlaylistStatus.SAVING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, fileName);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so a
    // cancel takes effect during a running load or expansion.
    if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (null != loader) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != expander) {
        expander.cancel();
      }
      // The cancel intent still passes to super.onStartCommand and is queued, but onHandleIntent
      // matches no branch for it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
