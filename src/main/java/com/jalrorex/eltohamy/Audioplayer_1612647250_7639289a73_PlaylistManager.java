/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. The intent action picks
 * the branch in onHandleIntent, while cancel requests are caught in onStartCommand on the main
 * thread so they can set the volatile flags and loader or expander state while a job is running.
 * Results go out as local broadcasts and as AudioService callbacks, and the loaded or expanded
 * playlist is kept in a static field that every instance shares. Each status change is also
 * written to private shared preferences, so the static query helpers work without a service
 * instance.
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

public class Audioplayer_1612647250_7639289a73_PlaylistManager extends IntentService {

   // Inputs
   
   // - Actions
   static final String ACTION_PREFIX = "com.example.app.Audioplayer_1612647250_7639289a73.";
   /**
    * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL takes effect in
    * onStartCommand, and its branch in onHandleIntent does nothing.
    */
   static final String ACTION_LOAD = ACTION_PREFIX+"PlaylistManager.action.LOAD";
   static final String ACTION_EXPAND = ACTION_PREFIX+"PlaylistManager.action.EXPAND";
   static final String ACTION_SAVE = ACTION_PREFIX+"PlaylistManager.action.SAVE";
   static final String ACTION_CANCEL = ACTION_PREFIX+"PlaylistManager.action.CANCEL";

   // - Extras
   static final String EXTRA_PREFIX = "com.example.app.PlaylistManager.";
   static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
   static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
   /**
    * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
    * onHandleIntent uses 1000*60*60*24 = 86,400,000 ms, one day.
    */
   static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
   /**
    * Read only by EXPAND, and ignored when the filename extra is the empty string.
    */
   static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
   
   /**
    * Volatile because onStartCommand and onDestroy read and change them on the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   // Outputs
   
   // - Current playlist
   private static Playlist currentPlaylist;
   
   // - Broadcasts
   static final String BROADCAST_PREFIX = ACTION_PREFIX+"PlaylistManager.broadcast.";
   static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
   /**
    * ERROR broadcasts carry the status name in EXTRA_STATUS, plus the filename or playlist id when
    * the caller passes them.
    */
   static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
   
   // - Broadcast extras
   static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
   
   // - Broadcast manager
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Set by a CANCEL request; checked after a load and before an expansion is built.
    */
   private volatile boolean cancelled;
   
   /**
    * In-memory copy of the last status, read when building broadcasts; the copy in preferences is
    * what the static helpers read.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   // Create intent for action LOAD
   static Intent createLoadIntent(Context packageContext, String filename) {
      // The max age is set to 0, so loads started through this intent skip the freshness check.
      Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1612647250_7639289a73_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   // Load playlist from file
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      // Returns null for a stale, missing, failed or cancelled load; each case except cancellation
      // sets its status here, and onHandleIntent reports cancellation.
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      PlaylistStatus newStatus;
      if (loader != null) {
         try {
            // The time is taken before loading, so age is measured from the request. Example: a
            // timestamp two hours old gives age 7,200,000, under one day's 86,400,000, so the
            // playlist counts as fresh; a timestamp in the future gives a negative age and counts
            // as stale.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               boolean fresh = true;
               if (maxAgeMillisecs > 0) {

                  // Calculate file age
                  long age = now - loader.timestamp;
                  
                  // Load playlist only if not too old
                  if ((age < 0) || (age > maxAgeMillisecs)) {
                     fresh = false;
                     setStatus(PlaylistStatus.STALE);
                  }
               }
               if (fresh) {
                  playlist = loader.toPlaylist(this);                  
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told before onHandleIntent sends the LOADED broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // This catch has to stay before the IOException one, since FileNotFoundException is a
            // subclass of it.
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
         } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
         }
      }
      return playlist;
   }
   
   // Read status from shared preferences
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      // Falls back to UNKNOWN when no status has been stored; valueOf throws
      // IllegalArgumentException if the stored string is not a constant name.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final String stringStatus = PlaylistStatus.UNKNOWN.name();
      final String key = "STATUS";
      // This preference file name must match the one used in saveStatus.
      final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX+"PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(key)) {
            status = PlaylistStatus.valueOf(prefs.getString(key, stringStatus));
         }
      }
      return status;
   }
   
   public static String getActionPrefix() {
      // The common start of every ACTION_* string.
      return ACTION_PREFIX+"PlaylistManager.";
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   // Save file
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
      // broadcast.
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               // Returning here skips the error path, so it is reached only through invalid
               // arguments or an IOException.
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
    * The field is updated first, then persisted, so a broadcast built right after sees the same
    * value that is stored.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus("STATUS", status);
   }
   
   private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   private void saveStatus(String key, PlaylistStatus status) {
      final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX+"PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so a status query made just after
            // this returns sees the new value.
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the field, so callers must call setStatus before this.
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * The status helpers read the persisted value, which holds the last status set by any instance,
    * even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus s = readStatus(contextWrapper);
      return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus s = readStatus(contextWrapper);
      return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The broadcast helpers rely on this manager, created before any intent is handled.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      PlaylistStatus newStatus;
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // LOADING is stored at once so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            if ((filename == null) || ("".equals(filename))) {
               newStatus = PlaylistStatus.ERROR_LOADING;
               setStatus(newStatus);
               broadcastError(filename, null);
            } else {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation wins even over a playlist that loaded, and an expander kept from an
               // earlier EXPAND that was cancelled also counts.
               if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                  newStatus = PlaylistStatus.CANCELLED_LOADING;
                  setStatus(newStatus);
                  broadcastError(filename, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        broadcastPlaylist(playlist, filename);
                     }
                  } else {
                     // Report the failure with the status left by loadPlaylist
                     Intent broadcastIntent = new Intent();
                     // NOT_LOADED carries the status left by loadPlaylist, such as STALE or
                     // NOT_FOUND.
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on a snapshot of the shared current playlist, so a change to the
            // static field during the job doesn't affect it.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
               final String playlistId = playlist.id;
               // A missing id stays 0, so getStringArray throws NotFoundException, which ends in
               // ERROR_EXPANDING.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding =  (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               Playlist newPlaylist;
               if (cancelled) {
                  newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                  setStatus(newStatus);
                  broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources res = this.getResources();
                  if (res != null) {
                     // The expander takes id and title here, and the other metadata is copied
                     // before addTracks so the new playlist keeps them.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null) {
                        try {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           expander.description = playlist.description;
                           expander.category = playlist.category;
                           expander.author = playlist.author;
                           expander.artwork = playlist.artwork;
                           newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                           newPlaylist = null;
                        }
                     } else {
                        newPlaylist = null;
                     }
                  } else {
                     newPlaylist = null;
                  }
               } else {
                  newPlaylist = null;
               }
               // Checked after building, so a cancel that comes in during addTracks discards the
               // result.
               if ((expander != null) && (expander.isCancelled())) {
                  newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                  setStatus(newStatus);
                  broadcastError(null, playlistId);
               } else {
                  if (newPlaylist != null) {
                     newStatus = PlaylistStatus.EXPANDED;
                     setStatus(newStatus);
                     
                     // Order: AudioService is told, the broadcast replaces currentPlaylist, then
                     // the optional save writes the new playlist.
                     AudioService.onPlaylistExpanded(newPlaylist);

                     if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                     }
                     if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                     }
                  } else {
                     newStatus = PlaylistStatus.ERROR_EXPANDING;
                     setStatus(newStatus);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               newStatus = PlaylistStatus.ERROR_EXPANDING;
               setStatus(newStatus);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current in the shared static field.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }
   
   private void broadcastPlaylistExpanded(Playlist newPlaylist) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaced before sending so receivers calling getCurrentPlaylist get the expanded playlist.
      currentPlaylist = newPlaylist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   private void broadcastPlaylist(Playlist playlist, String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending for the same reason: receivers read it through getCurrentPlaylist.
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   public Audioplayer_1612647250_7639289a73_PlaylistManager() {
      // The name is given to the IntentService worker thread.
      super("Audioplayer_1612647250_7639289a73_PlaylistManager");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handle cancel
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // Runs on the main thread as soon as the intent arrives, not queued behind the running
            // job, so the job sees the flag and states when it next checks them.
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // The intent is still passed to super below, so it also reaches onHandleIntent.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy() {
      // The loader is not cancelled while SAVING so a save in progress can finish; only a running
      // or pending loader is marked cancelled.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }
}
