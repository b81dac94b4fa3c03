package com.jalrorex.eltohamy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A series' playlist: its tracks and the metadata the playlist managers carry from one version of
 * it to the next. PlaylistLoader keeps it in a private file; PlaylistExpander builds a new one from
 * the series' resource arrays.
 */
public class Playlist implements Serializable {
    /**
     * Saved playlists are read back with readObject, so changing this value makes every file
     * already written fail to load.
     */
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    /** The playlist's image. */
    String artwork;
    String author;
    String category;
    String subtitle;
    String artist;
    String album;
    String genre;
    String published;
    String webUrl;
    String baseUrl;
    String storagePath;
    String streamPath;
    boolean downloadAllowed;
    String source;
    String folder;
    String trackType;
    /** AudioService starts over from the first track after the last one when this is set. */
    boolean loop;
    boolean shuffle;
    int currentIndex;
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies every field. A field added to Playlist must be added here too, or build() drops it.
     * The new list holds the same AudioItem objects as other's.
     */
    private Playlist(Playlist other) {
        this(other.id, other.title);
        description = other.description;
        artwork = other.artwork;
        author = other.author;
        category = other.category;
        subtitle = other.subtitle;
        artist = other.artist;
        album = other.album;
        genre = other.genre;
        published = other.published;
        webUrl = other.webUrl;
        baseUrl = other.baseUrl;
        storagePath = other.storagePath;
        streamPath = other.streamPath;
        downloadAllowed = other.downloadAllowed;
        source = other.source;
        folder = other.folder;
        trackType = other.trackType;
        loop = other.loop;
        shuffle = other.shuffle;
        currentIndex = other.currentIndex;
        tracks.addAll(other.tracks);
    }

    /**
     * Writes a playlist to a file in the app's private files, or reads one back with the time the
     * file was written. Another thread may set state to CANCELLED; a load then keeps nothing.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved under filename. A missing file throws FileNotFoundException; a
         * file that holds no playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader returns here without opening the file or throwing.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // Set before the read, so it keeps the file's time even when the read then fails.
                timestamp = context.getFileStreamPath(filename).lastModified();
                Playlist read = (Playlist) in.readObject();
                // A cancel that arrives during the read drops the result, and playlist stays null.
                if (moveTo(LoaderState.COMPLETE)) {
                    playlist = read;
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                // This also catches FileNotFoundException from opening the file, since the
                // resource is opened inside the try.
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load, or null when it was cancelled or failed. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist under filename; a save that has started is not cut short. */
        void save(Context context, String filename) throws IOException {
            // The result is not checked, so a cancelled loader still writes the file, and its
            // state stays CANCELLED.
            moveTo(LoaderState.RUNNING);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeObject(playlist);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // Reached only when writing and closing the stream both succeeded.
            moveTo(LoaderState.COMPLETE);
        }

        /** A cancelled loader stays cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a new playlist with the given id and title, the metadata set on it and one track per
     * entry of the files, titles, descriptions and track types arrays.
     */
    static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        /**
         * Kept apart from the Playlist fields, so the copy made in build() does not carry it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            // titles, descriptions and trackTypes must be at least as long as files. A cancel is
            // seen before each track, so the list may be left part-filled.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        /** The new playlist, or null when the expansion was cancelled. */
        Playlist build() {
            // Gives a plain Playlist copy rather than this expander, so a saved file holds a
            // Playlist.
            return moveTo(PlaylistLoader.LoaderState.COMPLETE) ? new Playlist(this) : null;
        }

        synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
